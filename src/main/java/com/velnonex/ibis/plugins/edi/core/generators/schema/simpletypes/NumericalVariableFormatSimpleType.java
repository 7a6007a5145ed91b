/*
 * Restricts xsd:string for variable-length numeric fields with a maxLength taken straight from the
 * rule element and a fixed numeric pattern.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes;

import org.dom4j.Element;

public class NumericalVariableFormatSimpleType extends AbstractSimpleType {

	private final static String MAX_LENGTH = "maxLength";

	private final static String PATTERN = "pattern";

	/**
	 * Allows surrounding whitespace and an optional sign; each digit run must end in a digit, so
	 * at least one digit is required.
	 */
	private final static String NUMERIC_PATTERN = "\\s*[+-]?\\d*[0-9](|.\\d*[0-9]|,\\d*[0-9])?\\s*";

	private final static String VALUE = "value";

	public NumericalVariableFormatSimpleType(Element ruleElement) {
		super(ruleElement);
	}

	@Override
	protected void appendRestriction(Element restrictionElement,
			Element ruleElement) {

		Element maxLengthElement = createElement(MAX_LENGTH);
		maxLengthElement.addAttribute(VALUE, getMaxLength(ruleElement));
		// maxLength is added before pattern, so the facets appear in that order.
		restrictionElement.add(maxLengthElement);

		Element patternElement = createElement(PATTERN);
		patternElement.addAttribute(VALUE, getPatternValue(ruleElement));
		restrictionElement.add(patternElement);
	}

	private String getMaxLength(Element ruleElement) {
		// The attribute text is copied without checking; an absent maxLength yields a facet value
		// of 0.
		return ruleElement.attributeValue("maxLength", "0");
	}

	private String getPatternValue(Element ruleElement) {
		if (isMandatory(ruleElement)) {
			return NUMERIC_PATTERN;
		}
		return NUMERIC_PATTERN;
	}

	private boolean isMandatory(Element ruleElement) {
		return ruleElement.attributeValue("required", "C").equals("M");
	}

	@Override
	protected String getBaseType() {
		return "xsd:string";
	}

}
