/*
 * Builds an xsd:simpleType element with one xsd:restriction child, attaches it to a caller's
 * parent element, and leaves the facets to subclasses. appendSimpleType creates and attaches the
 * simpleType, then createRestrictionElement sets the base from getBaseType, attaches the
 * restriction and calls appendRestriction with the rule element held since construction.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.simpletypes;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * The AbstractSimpleType is a template for specific type implementations.
 * Implementations only has to create additional restrictions.
 * 
 * 
 */
public abstract class AbstractSimpleType implements SimpleType {
	
	private final static String SIMPLE_TYPE = "simpleType";
	
	private final static String RESTRICTION = "restriction";
	
	/**
	 * Every element this class creates uses this prefix and namespace, so base values such as
	 * xsd:string resolve against the same xsd binding.
	 */
	private final Namespace namespace = new Namespace("xsd",
			"http://www.w3.org/2001/XMLSchema");
	
	private final Element ruleElement;
	
	protected AbstractSimpleType(Element ruleElement){
		this.ruleElement = ruleElement;
	}
	
	@Override
	public Element appendSimpleType(Element parentElement){
		Element simpleTypeElement = createSimpleTypeElement();
		parentElement.add(simpleTypeElement);
		// The restriction is returned rather than the simpleType so callers can add further
		// facets.
		return createRestrictionElement(simpleTypeElement);
	}

	protected Element createSimpleTypeElement(){
		return createElement(SIMPLE_TYPE);
	}

	private Element createRestrictionElement(Element simpleTypeElement) {
		Element restrictionElement = createElement(RESTRICTION);
		restrictionElement.addAttribute("base", getBaseType());
		simpleTypeElement.add(restrictionElement);
		appendRestriction(restrictionElement, ruleElement);
		return restrictionElement;
	}
	
	/**
	 * Append Restrictions to the restrictionElement.
	 */
	protected abstract void appendRestriction(Element restrictionElement,
			Element ruleElement);
	
	/**
	 * Returns a base type for this SimpleType e.g. xsd:string
	 */
	protected abstract String getBaseType();
	
	protected Element createElement(String name){
		return DocumentHelper.createElement(new QName(name, namespace));
	}

}
