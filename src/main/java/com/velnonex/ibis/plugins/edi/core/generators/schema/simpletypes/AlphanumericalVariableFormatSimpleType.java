/*
 * Restricts xsd:string by the rule element's minLength and maxLength attributes, writing a single
 * length facet when both are equal and a minLength plus maxLength pair otherwise.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes;

import org.dom4j.Element;

public class AlphanumericalVariableFormatSimpleType extends AbstractSimpleType {

	private final static String MIN_LENGTH = "minLength";

	private final static String MAX_LENGTH = "maxLength";

	private final static String LENGTH = "length";

	private final static String VALUE = "value";

	public AlphanumericalVariableFormatSimpleType(Element ruleElement) {
		super(ruleElement);
	}

	@Override
	protected void appendRestriction(Element restrictionElement,
			Element ruleElement) {

		if (minMaxLengthEquals(ruleElement)) {
			appendLength(ruleElement, restrictionElement);
		} else {
			appendMinMaxLength(ruleElement, restrictionElement);
		}
	}

	protected boolean minMaxLengthEquals(Element ruleElement) {
		// The comparison is on the raw attribute strings, so 5 and 05 count as different and
		// produce the min/max pair; two absent attributes both default to 0 and produce a length
		// facet of 0.
		return getMinLength(ruleElement).equals(getMaxLength(ruleElement));
	}

	private void appendLength(Element ruleElement, Element parentElement) {
		parentElement.add(createLengthElement(ruleElement));
	}

	private Element createLengthElement(Element ruleElement) {
		Element lengthElement = createElement(LENGTH);
		// Max is used here, which equals min whenever this branch is reached.
		lengthElement.addAttribute(VALUE, getMaxLength(ruleElement));
		return lengthElement;
	}

	private void appendMinMaxLength(Element ruleElement, Element parentElement) {
		// For minLength 2 and maxLength 35 this adds minLength 2 then maxLength 35, in that order.
		parentElement.add(createMinLengthElement(ruleElement));
		parentElement.add(createMaxLengthElement(ruleElement));
	}

	private Element createMinLengthElement(Element ruleElement) {
		Element minLengthElement = createElement(MIN_LENGTH);
		minLengthElement.addAttribute(VALUE, getMinLength(ruleElement));
		return minLengthElement;
	}

	private Element createMaxLengthElement(Element ruleElement) {
		Element maxLengthElement = createElement(MAX_LENGTH);
		maxLengthElement.addAttribute(VALUE, getMaxLength(ruleElement));
		return maxLengthElement;
	}

	private String getMinLength(Element ruleElement) {
		// Attribute values are copied as given, unchecked, with 0 for an absent attribute.
		return ruleElement.attributeValue("minLength", "0");
	}

	private String getMaxLength(Element ruleElement) {
		return ruleElement.attributeValue("maxLength", "0");
	}

	@Override
	protected String getBaseType() {
		return "xsd:string";
	}

}
