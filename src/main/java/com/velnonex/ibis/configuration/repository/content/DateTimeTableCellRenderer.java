package com.velnonex.ibis.configuration.repository.content;

import java.text.DateFormat;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a date-time value in the repository table cells using the short date
 * format and the medium time format.
 */
public class DateTimeTableCellRenderer extends DefaultTableCellRenderer {

	/**
	 * Uses the default locale at construction time. format accepts only a Date or Number and
	 * throws IllegalArgumentException for other values.
	 */
	private DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
	
	@Override
	public void setValue(Object value) {
		// A null value renders as an empty cell.
		setText((value == null) ? "" : formatter.format(value));
	}
}
