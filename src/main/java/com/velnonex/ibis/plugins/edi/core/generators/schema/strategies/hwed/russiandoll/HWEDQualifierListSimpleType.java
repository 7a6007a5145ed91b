package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll;

import com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes.SimpleType;

import org.dom4j.Element;

/**
 * An implementation of a {@link SimpleType} type class for HandWEDi but 
 * it's only for qualifier list values. It sets the element type of qualifier
 * list values to {@code xsd:string}.
 */
public class HWEDQualifierListSimpleType implements SimpleType {

	@Override
	public Element appendSimpleType(Element parentElement) {
		// Unlike the other simple types, this adds no simpleType child; it only sets
		// type="xsd:string" on the parent and returns that same parent.
		return parentElement.addAttribute("type", "xsd:string");
	}

}
