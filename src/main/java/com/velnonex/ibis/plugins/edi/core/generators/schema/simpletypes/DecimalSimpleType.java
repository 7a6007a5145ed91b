package com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes;

import org.dom4j.Element;

/**
 * Maps to xsd:decimal with no facets. The rule element's attributes are never read.
 */
public class DecimalSimpleType extends AbstractSimpleType {

	public DecimalSimpleType(Element ruleElement) {
		super(ruleElement);
	}

	@Override
	protected void appendRestriction(Element restrictionElement,
			Element ruleElement) {
		// no further restrictions
	}

	@Override
	protected String getBaseType() {
		return "xsd:decimal";
	}
}
