/*
 * A label cell that stores only a translation key and always reports FIXED.
 */
package com.velnonex.ibis.configuration.ui.dialog.cells;

import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.Component;

import javax.swing.JLabel;

public class DlgCellLabel implements DlgCell {

	private final String i18nKey;

	public DlgCellLabel(String i18nKey) {
		this.i18nKey = i18nKey;
	}

	@Override
	public Component getComponent() {
		// Each call builds a new JLabel from the looked-up text, so the same cell never returns
		// the same component twice.
		return new JLabel(getLangString(i18nKey));
	}

	protected String getLangString(String i18nKey) {
		return BasePanel.getLangString(i18nKey);
	}

	@Override
	public int getLayoutExpansion() {
		return FIXED;
	}
}
