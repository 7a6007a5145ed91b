/*
 * Reads the type and length of a single "Element" node from its XML attributes, for use by the
 * test data generators.
 */
package com.velnonex.ibis.plugins.edi.core.generators.testdatas.edirule;

import com.velnonex.ibis.utils.VelnonexException;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class RuleElement {

	private final Element element;
	
	public RuleElement(Element element) {
		this.element = element;
	}
	
	public RuleType getType() throws VelnonexException {
		// A missing attribute becomes "" and lands in the blank check below.
		final String type = element.attributeValue("type", "");
		if (StringUtils.isNotBlank(type)) {
			switch (type) {
			case "AN": return RuleType.ALPHANUMERICAL;
			case "N": return RuleType.NUMERICAL;
			case "D": return RuleType.DECIMAL;
			case "B": return RuleType.BINARY;
			case "RX": return RuleType.REGULAR_EXPRESSION;
			case "QL": return RuleType.QUALIFIER_LIST;
			// Any non-blank code not listed here, such as "X", is treated as alphanumeric and does
			// not cause an error.
			default: return RuleType.ALPHANUMERICAL;
			}
		} else {
			throw new VelnonexException("Unsupported type [" + type + "]!");
		}
	}
	
	/**
	 * Positions win over maxLength only when both are present and valid: posStart 3 and posEnd 10
	 * give 7; if either one is missing, maxLength applies, and if that is missing too, the result
	 * is 0.
	 */
	public int getMaxLength() {
		final int posStart = getInteger(element, "posStart");
		final int posEnd = getInteger(element, "posEnd");
		if (posStart > -1 && posEnd > -1) {
			return posEnd - posStart;
		} else {
			final int maxLength = getInteger(element, "maxLength");
			if (maxLength > -1) {
				return maxLength;
			}
			return 0;
		}
	}

	/**
	 * Missing attributes and values that fail to parse as integers both give -1, which the callers
	 * take to mean "not set".
	 */
	private int getInteger(Element element, String attributeName) {
		final String value = element.attributeValue(attributeName, "-1");
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
