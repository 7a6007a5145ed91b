/*
 * Walks an EDIRule segment by segment and turns it into one text message. Each element in a
 * segment gets a value from TestDataFactory, elements are joined by the element delimiter, and
 * segments by the segment delimiter. The text builds up in a reusable StringBuilder, which
 * getTestData reads after generate has run.
 */
package com.velnonex.ibis.plugins.edi.core.generators.testdatas;

import com.velnonex.ibis.plugins.edi.core.generators.testdatas.edirule.EDIDelimiters;
import com.velnonex.ibis.plugins.edi.core.generators.testdatas.edirule.EDIRule;
import com.velnonex.ibis.plugins.edi.core.generators.testdatas.edirule.RuleElement;
import com.velnonex.ibis.plugins.edi.core.generators.testdatas.edirule.RuleSegment;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

public class RuleTestDataGenerator {
	
	private EDIRule ediRule;
	private EDIDelimiters delimiters;
	private final StringBuilder builder;

	public RuleTestDataGenerator(final EDIRule ediRule, final EDIDelimiters delimiters) {
		this.builder = new StringBuilder();
		this.ediRule = ediRule;
		this.delimiters = delimiters;
	}
	
	public void generate() throws VelnonexException {
		// Clearing the buffer first keeps a second run from appending to the previous output; the
		// rule's segment position is not rewound, though, so that run starts wherever the rule now
		// stands.
		if (builder.length() > 0) {
			builder.delete(0, builder.length());
		}
		while (ediRule.hasMoreSegments()) {
			final RuleSegment segment = ediRule.getNextSegment();
			final List<RuleElement> elements = segment.getElements();
			for (RuleElement element : elements) {
				builder.append(TestDataFactory.createTestData(element));
				// A delimiter follows every element, and the trailing one is trimmed afterwards
				// rather than tracking whether an element is the last.
				builder.append(delimiters.getElementDelimiter());
			}
			// For elements "AB" and "12" with "+" and "'", the buffer goes from "AB+12+" to
			// "AB+12" and then to "AB+12'".
			removeLastDelimiter(builder, delimiters.getElementDelimiter());
			builder.append(delimiters.getSegmentDelimiter());
		}
		// Drops the segment delimiter after the final segment, so the message ends with the last
		// element value.
		removeLastDelimiter(builder, delimiters.getSegmentDelimiter());
	}

	/**
	 * Deletes the delimiter only when the buffer actually ends with it; a buffer shorter than the
	 * delimiter is left unchanged.
	 */
	void removeLastDelimiter(StringBuilder builder, String delimiter) {
		final int start = builder.length() - delimiter.length();
		if (start < 0) {
			return;
		}
		final String endsWith = builder.substring(start);
		if (endsWith.equals(delimiter)) {
			builder.delete(start, builder.length());
		}
	}
	
	public String getTestData() {
		return this.builder.toString();
	}
}
