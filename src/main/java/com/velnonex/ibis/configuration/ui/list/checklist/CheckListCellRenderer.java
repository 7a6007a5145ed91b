/*
 * One check box serves as the renderer for every cell and is set up from the cell's CheckListItem
 * on each call. A value of any other type makes the cast throw ClassCastException.
 */
package com.velnonex.ibis.configuration.ui.list.checklist;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Shows each {@link CheckListItem} as a check box with its label and checked state.
 */
public class CheckListCellRenderer extends JCheckBox implements ListCellRenderer<Object> {

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		CheckListItem item = (CheckListItem) value;
		setText(item.toString());
		setSelected(item.isSelected());
		// The check box takes the list's enabled state, so a disabled list paints every entry as
		// disabled.
		setEnabled(list.isEnabled());
		setFont(list.getFont());
		setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
		return this;
	}
}
