/*
 * Restricts xsd:token with one pattern facet copied verbatim from the rule element's regex
 * attribute.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes;

import org.dom4j.Element;

public class RegularExpressionSimpleType extends AbstractSimpleType {

	private final static String PATTERN = "pattern";
	
	private final static String VALUE = "value";

	public RegularExpressionSimpleType(Element ruleElement) {
		super(ruleElement);
	}

	@Override
	protected void appendRestriction(Element restrictionElement,
			Element ruleElement) {
		Element patternElement = createElement(PATTERN);
		patternElement.addAttribute(VALUE, getPatternValue(ruleElement));
		restrictionElement.add(patternElement);
	}

	private String getPatternValue(Element ruleElement) {
		// An absent regex attribute still produces a pattern facet, and its text is not validated
		// here.
		return ruleElement.attributeValue("regex", "");
	}

	@Override
	protected String getBaseType() {
		return "xsd:token";
	}
}
