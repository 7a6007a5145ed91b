/*
 * List cell renderer that looks up the language string under keyPrefix plus the item's string
 * form, then lets the default renderer draw that text in place of the item.
 */
package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows each item of a combo box as the language string whose key is the prefix followed by the
 * item, e.g. "WorkflowPriority_" and "low" show the text of "WorkflowPriority_low".
 */
public class LangStringComboBoxRenderer extends DefaultListCellRenderer {

	private final String keyPrefix;

	public LangStringComboBoxRenderer(String keyPrefix) {
		this.keyPrefix = keyPrefix;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// A null item stays null, so an empty selection is never looked up under a key ending in
		// "null".
		Object text = value == null ? null : BasePanel.getLangString(keyPrefix + value);
		return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
	}
}
