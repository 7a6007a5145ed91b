/*
 * Restricts xsd:string with no facets; the rule element is kept by the base class but not read, so
 * any string is accepted.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes;

import org.dom4j.Element;

public class QualifierListSimpleType extends AbstractSimpleType {

	public QualifierListSimpleType(Element ruleElement) {
		super(ruleElement);
	}

	@Override
	protected void appendRestriction(Element restrictionElement,
			Element ruleElement) {
		// no additional restrictions
	}

	@Override
	protected String getBaseType() {
		return "xsd:string";
	}

}
