/*
 * Pairs a rule name with its EDIUserData and a modification time in epoch milliseconds, and
 * formats that time for display.
 */
package com.velnonex.ibis.server.data;

import java.text.SimpleDateFormat;

/**
 * It keeps the EDIUserData and other meta data
 * 
 */
public class EDIUserMetadata {

	private static final String DATE_FORMAT = "MMM dd, yyyy, hh:mm:ss.SSS a";

	private final String ruleName;
	private final EDIUserData ediUserData;
	private final long modifiedTime;

	public EDIUserMetadata(final String ruleName, final EDIUserData ediUserData, final long modifiedTime) {
		this.ruleName = ruleName;
		this.ediUserData = ediUserData;
		this.modifiedTime = modifiedTime;
	}

	public String getRuleName() {
		return ruleName;
	}

	public EDIUserData getEdiUserData() {
		return ediUserData;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	/**
	 * It returns modifiedTime in formatted string.
	 * @return String
	 */
	public String getModifiedDateTime() {
		// Zero gives an empty string rather than a formatted epoch start.
		if (modifiedTime == 0) {
			return "";
		}
		// A new formatter is built per call in the default locale, using a 12-hour clock with an
		// AM/PM marker.
		final SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);
		return dateFormatter.format(modifiedTime);
	}

	@Override
	public String toString() {
		// ediUserData must not be null here, or a NullPointerException is thrown.
		return "ruleName = " + ruleName + ", userName = " + ediUserData.getUserName() + ", modifiedTime  = " + modifiedTime;
	}
}
