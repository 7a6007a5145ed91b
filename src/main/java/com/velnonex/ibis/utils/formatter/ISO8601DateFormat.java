/*
 * SimpleDateFormat preset to yyyy-MM-dd: four-digit year, then two-digit month and day, in the
 * default zone.
 */
package com.velnonex.ibis.utils.formatter;

import java.text.SimpleDateFormat;

/**
 * An implementation of ISO8601 Date Format
 *
 */
public class ISO8601DateFormat extends SimpleDateFormat {

	private static final long serialVersionUID = 1L;
	private static final String format = "yyyy-MM-dd";

	public ISO8601DateFormat() {
		super(format);
	}
}
