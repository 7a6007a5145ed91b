/*
 * Restricts xsd:string to a maximum length derived from the rule element's start and end
 * positions.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes;

import org.dom4j.Element;

public class AlphanumericalFixedFormatSimpleType extends AbstractSimpleType {
	
	private final static String MAX_LENGTH = "maxLength";
	
	private final static String VALUE = "value";
	
	public AlphanumericalFixedFormatSimpleType(Element ruleElement) {
		super(ruleElement);
	}

	@Override
	protected void appendRestriction(Element restrictionElement,
			Element ruleElement) {
		restrictionElement.add(createMaxLengthElement(ruleElement));
	}
	
	private Element createMaxLengthElement(Element ruleElement){
		Element maxLengthElement = createElement(MAX_LENGTH);
		// FixedFormatLength computes end minus start plus one, e.g. posStart 1 and posEnd 10 give
		// maxLength 10.
		maxLengthElement.addAttribute(VALUE,
				new FixedFormatLength(ruleElement).getLength());
		return maxLengthElement;
	}

	@Override
	protected String getBaseType() {
		return "xsd:string";
	}
}
