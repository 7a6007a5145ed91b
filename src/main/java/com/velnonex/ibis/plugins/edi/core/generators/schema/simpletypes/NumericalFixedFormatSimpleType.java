/*
 * Restricts xsd:string for fixed-position numeric fields with a maxLength computed by
 * FixedFormatLength and a pattern chosen by the rule element's required attribute.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes;

import org.dom4j.Element;

public class NumericalFixedFormatSimpleType extends AbstractSimpleType {

	private final static String MAX_LENGTH = "maxLength";

	private final static String PATTERN = "pattern";

	protected static final String NUMERIC_MANDATORY_PATTERN = "(\\s*[+-]?[.,]?\\d+|\\s*[+-]?[.,]?\\d+\\s*|\\s*[+-]?[.,]?\\d+\\s*)";
	/**
	 * Unlike the mandatory pattern, this one starts with an optional digit run and an empty
	 * alternative, so it also matches an empty value.
	 */
	protected static final String NUMERIC_OPTIONAL_PATTERN = "\\d*(|\\s*[+-]?[.,]?\\d+|[+-]?[.,]?\\d+\\s*|\\s*[+-]?[.,]?\\d+\\s*)?";

	private final static String VALUE = "value";
	
	public NumericalFixedFormatSimpleType(Element ruleElement) {
		super(ruleElement);
	}

	@Override
	protected void appendRestriction(Element restrictionElement,
			Element ruleElement) {
		Element maxLengthElement = createElement(MAX_LENGTH);
		maxLengthElement.addAttribute(VALUE,
				new FixedFormatLength(ruleElement).getLength());
		restrictionElement.add(maxLengthElement);

		Element patternElement = createElement(PATTERN);
		patternElement.addAttribute(VALUE, getPatternValue(ruleElement));
		restrictionElement.add(patternElement);
	}

	private String getPatternValue(Element ruleElement) {
		if (isMandatory(ruleElement)) {
			return NUMERIC_MANDATORY_PATTERN;
		}
		return NUMERIC_OPTIONAL_PATTERN;
	}

	private boolean isMandatory(Element ruleElement) {
		// Only the exact value M selects the mandatory pattern; an absent attribute defaults to C,
		// and C or any other value gives the optional one.
		return ruleElement.attributeValue("required", "C").equals("M");
	}

	@Override
	protected String getBaseType() {
		return "xsd:string";
	}

}
