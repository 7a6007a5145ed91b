/*
 * Renders ReportTypeItem entries in a list with their text and icon, and forces a plain font so
 * that they are not drawn bold or italic.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

public class ReportTypeCellRenderer extends DefaultListCellRenderer {

	/*
	 * First draw standard ListElement, and then
	 * put in a picture before ListEntry
	 */
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {

		if (value instanceof ReportTypeItem) {
			ReportTypeItem item = (ReportTypeItem) value;

			// The default rendering is given the item's text rather than the item itself, then the
			// item's icon is added.
			JLabel label = (JLabel) super.getListCellRendererComponent(list,
					item.getText(), index, isSelected, cellHasFocus);

			label.setIcon(item.getIcon());

			Font font = label.getFont();
			if (font != null && !font.isPlain()) {
				font = font.deriveFont(Font.PLAIN);
				label.setFont(font);
			}
		}
		return this;
	}
}
