/*
 * Wraps a button, narrows its margin at construction, and reports FIXED.
 */
package com.velnonex.ibis.configuration.ui.dialog.cells;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.AbstractButton;

public class DlgCellSmallButton implements DlgCell {
	private final AbstractButton component;

	public DlgCellSmallButton(AbstractButton component) {
		this.component = component;
		// Sets zero top and bottom and 4 pixels left and right on the caller's own button object.
		this.component.setMargin(new Insets(0, 4, 0, 4));
	}

	@Override
	public Component getComponent() {
		return component;
	}

	@Override
	public int getLayoutExpansion() {
		return FIXED;
	}
}
