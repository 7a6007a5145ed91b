/*
 * Turns a rule element's posStart and posEnd attributes into an inclusive field length, returned
 * as a string for a facet value.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes;

import org.dom4j.Element;

public class FixedFormatLength {
	
	private final static String POSITION_START = "posStart";
	
	private final static String POSITION_END = "posEnd";
	
	private final static String DEFAULT_POSITION = "0";
	
	private final Element ruleElement;

	public FixedFormatLength(Element ruleElement) {
		this.ruleElement = ruleElement;
	}

	public String getLength() {
		int start = getStartPosition(ruleElement);
		int end = getEndPosition(ruleElement);
		int length = end - start;
		// An end before the start is clamped, so posStart 8 and posEnd 3 yield 1 rather than a
		// negative length.
		if(length < 0){
			length = 0;
		}
		return String.valueOf(length + 1); // length = End - Start + 1
	}

	private int getStartPosition(Element ruleElement) {
		String posStart = ruleElement.attributeValue(POSITION_START,
				DEFAULT_POSITION);
		return convertToInt(posStart);
	}

	private int getEndPosition(Element ruleElement) {
		String posEnd = ruleElement
				.attributeValue(POSITION_END, DEFAULT_POSITION);
		return convertToInt(posEnd);
	}

	private int convertToInt(String posEnd) {
		try {
			// Non-numeric text, including an empty value, becomes 0; with both attributes absent
			// the length is 1.
			return Integer.valueOf(posEnd);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
