/*
 * Cell renderer for AbstractBaseList that replaces the default text with the list's
 * getEntryValueAt result for the row.
 */
package com.velnonex.ibis.configuration.ui.list;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class AbstractBaseListCellRenderer extends DefaultListCellRenderer {
	public Component getListCellRendererComponent(JList<?> list, Object value,
			int rowIndex, boolean isSelected, boolean cellHasFocus) {
		
		Component component = super.getListCellRendererComponent(list, value, rowIndex, 
				isSelected, cellHasFocus);
		if (component instanceof JLabel && list instanceof AbstractBaseList) {
			String entryText = ((AbstractBaseList) list).getEntryValueAt(rowIndex);
			// An empty string becomes a single space so the label keeps the height of one text
			// line.
			if (entryText.isEmpty()) {
				entryText =   " ";
			}
			((JLabel) component).setText(entryText);
		}
		return component;
	}
	
	
	
}
