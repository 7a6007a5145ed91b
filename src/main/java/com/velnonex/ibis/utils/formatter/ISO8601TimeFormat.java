/*
 * SimpleDateFormat for 24-hour time of day to whole seconds, with no date part and no zone.
 */
package com.velnonex.ibis.utils.formatter;

import java.text.SimpleDateFormat;

/**
 * An implementation of the ISO8601 TimeFormat
 *
 */
public class ISO8601TimeFormat extends SimpleDateFormat {

	private static final long serialVersionUID = 1L;
	private static final String format = "HH:mm:ss";

	public ISO8601TimeFormat() {
		super(format);
	}
}
