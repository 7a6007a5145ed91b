/*
 * Table cell renderer that turns numeric byte counts into text with Formatter.formatFileSize. The
 * right alignment is set once in the constructor because it is the same for every cell.
 */
package com.velnonex.ibis.configuration.repository.content;

import com.velnonex.ibis.xsltext.Formatter;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a size in bytes in the repository table cells in a human readable form ("2 KB"),
 * right-aligned.
 */
public class SizeTableCellRenderer extends DefaultTableCellRenderer {

	public SizeTableCellRenderer() {
		setHorizontalAlignment(SwingConstants.RIGHT);
	}

	/**
	 * Any Number subclass is accepted and narrowed to long, so a Double of 1536.7 is shown as the
	 * size of 1536 bytes.
	 */
	@Override
	public void setValue(Object value) {
		// A null or non-numeric value renders as an empty cell.
		setText((value instanceof Number) ? Formatter.formatFileSize(((Number) value).longValue()) : "");
	}
}
