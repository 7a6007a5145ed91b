/*
 * Restricts xsd:base64Binary with no facets; the rule element is stored but never read, so only
 * the base type sets this apart.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes;

import org.dom4j.Element;

public class BinarySimpleType extends AbstractSimpleType {

	public BinarySimpleType(Element ruleElement) {
		super(ruleElement);
	}

	@Override
	protected void appendRestriction(Element restrictionElement,
			Element ruleElement) {
		// no additional restrictions
	}

	@Override
	protected String getBaseType() {
		return "xsd:base64Binary";
	}

}
