/*
 * SimpleDateFormat for date and time joined by a literal T, to whole seconds, with no zone offset.
 */
package com.velnonex.ibis.utils.formatter;

import java.text.SimpleDateFormat;

/**
 * An implementation of the ISO8601 DateTime
 *
 */
public class ISO8601DateTimeFormat extends SimpleDateFormat {

	private static final long serialVersionUID = 1L;
	private static final String format = "yyyy-MM-dd'T'HH:mm:ss";

	public ISO8601DateTimeFormat() {
		super(format);
	}
}
