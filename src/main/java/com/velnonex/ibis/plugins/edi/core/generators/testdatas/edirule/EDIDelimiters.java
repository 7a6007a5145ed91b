/*
 * Holds the two separator strings used to build a message: one between segments and one between
 * the elements inside a segment.
 */
package com.velnonex.ibis.plugins.edi.core.generators.testdatas.edirule;

public class EDIDelimiters {
	
	private String segmentDelimiter;
	private String elementDelimiter;
	
	public EDIDelimiters(String segmentDelimiter, String elementDelimiter) {
		this.segmentDelimiter = segmentDelimiter;
		this.elementDelimiter = elementDelimiter;
	}

	public String getElementDelimiter() {
		return this.elementDelimiter;
	}

	public String getSegmentDelimiter() {
		return this.segmentDelimiter;
	}
}
