/*
 * SimpleDateFormat for the RFC 1123 date with US English day and month names; the GMT suffix is
 * literal text and does not follow the formatter's time zone.
 */
package com.velnonex.ibis.utils.formatter;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * An implementation of the RFC1123 DateTimeFormat
 *
 */
public class RFC1123DateTimeFormat extends SimpleDateFormat {

	private static final long serialVersionUID = 1L;
	private static final String format = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

	public RFC1123DateTimeFormat() {
		super(format, Locale.US);
	}

}
