/*
 * Renderer that centres each cell and shows it in a monospaced font with the style and size of the
 * table's font.
 */
package com.velnonex.ibis.configuration.utils.hex;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the offset and byte columns of the {@link HexTable}: centred, in a monospaced font so
 * the hex digits line up.
 */
class HexColumnCellRenderer extends DefaultTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		setHorizontalAlignment(SwingConstants.CENTER);
		// The default rendering resets the font to the table's on every call, so the monospaced
		// font is derived again each time from that font's style and size.
		setFont(new Font(Font.MONOSPACED, getFont().getStyle(), getFont().getSize()));
		return component;
	}
}
