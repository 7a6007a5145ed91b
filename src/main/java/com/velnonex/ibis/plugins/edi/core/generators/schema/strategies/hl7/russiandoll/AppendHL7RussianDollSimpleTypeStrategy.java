/*
 * Picks the simple type for an HL7 rule element. A type of RX gets a regular-expression simple
 * type built from the rule element, and any other value becomes a plain xsd:string type attribute
 * on the parent. apply replaces the inherited path outright.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hl7.russiandoll;

import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.RegularExpressionSimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.SimpleType;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendRussianDollSimpleTypeStrategy;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.Element;

public class AppendHL7RussianDollSimpleTypeStrategy extends AppendRussianDollSimpleTypeStrategy {
	
	private static final String TYPE = "type";
	
	private final Element ruleElement;

	public AppendHL7RussianDollSimpleTypeStrategy(Element ruleElement) {
		super(ruleElement);
		this.ruleElement = ruleElement;
	}
	
	@Override
	public Element apply(Element parentElement) throws VelnonexException {
		// A missing type reads as empty and so falls through to the string case.
		if (ruleElement.attributeValue(TYPE, "").equals("RX")) {
			return new RegularExpressionSimpleType(ruleElement).appendSimpleType(parentElement);
		}
		return parentElement.addAttribute(TYPE, "xsd:string");
	}

	@Override
	protected SimpleType getSimpleType(String type) {
		return null;
	}

}
