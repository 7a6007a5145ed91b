/*
 * Holds the settings used to read and write CSV lines: a segment delimiter, a string marker, a
 * line separator and a header flag. The defaults are semicolon, double quote and CRLF, and every
 * setter turns null into an empty string, so the getters never return null.
 */
package com.velnonex.ibis.utils.csv;

import java.util.Objects;

/**
 * Information about the csv format: Segment delimiter,
 * string marker and if a header is available can be
 * stored in this object
 *
 */
public class CSVFormat {

	private String segmentDelimiter = ";";
	private String stringMarker = "\"";
	private String lineSeparator = "\r\n";
	/**
	 * Defaults to false, so a header line must be announced explicitly.
	 */
	private boolean headerAvailable;


	public String getSegmentDelimiter() {
		return this.segmentDelimiter;
	}

	public void setSegmentDelimiter( String segmentDelimiter ) {
		// An empty delimiter makes CSVTokenizer return the whole line as a single segment.
		this.segmentDelimiter = Objects.requireNonNullElse(segmentDelimiter, "");
	}

	public String getStringMarker() {
		return this.stringMarker;
	}

	public void setStringMarker( String stringMarker ) {
		// An empty marker turns off quoted segments in CSVTokenizer.
		this.stringMarker = Objects.requireNonNullElse(stringMarker, "");
	}

	public boolean isHeaderAvailable() {
		return this.headerAvailable;
	}

	public void setHeaderAvailable( boolean headerAvailable ) {
		this.headerAvailable = headerAvailable;
	}

	public String getLineSeparator() {
		return this.lineSeparator;
	}

	public void setLineSeparator( String lineSeparator ) {
		this.lineSeparator = Objects.requireNonNullElse(lineSeparator, "");
	}

}
