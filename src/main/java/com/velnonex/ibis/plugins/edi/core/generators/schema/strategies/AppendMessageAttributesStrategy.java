package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies;

import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.Element;

/**
 * Adds the XSD attributes <code>type, version, release, agency</code> and <code>association</code> to a {@link xsd:complexType} element having the 
 * <code>name</code> attribute set to a message.
 */
public abstract class AppendMessageAttributesStrategy implements AppendNodeStrategy {
	
	private final Element ruleElement;
	
	/**
	 * Creates an instance of the {@link AppendMessageAttributesStrategy} for an EDI rule element.
	 * 
	 * @param ruleElement The EDI rule message element {@link Element}.
	 */
	public AppendMessageAttributesStrategy(Element ruleElement) {
		this.ruleElement = ruleElement;
	}
	
	/**
	 * Adds the XSD attributes {type, version, release, agency} and {association} to the passed {@link xsd:complexType} element.
	 * 
	 * @param parentElement The previously defined {@link xsd:complexType} parent element.
	 * @return The EDI rule message element.
	 */
	@Override
	public Element apply(Element parentElement) throws VelnonexException {
		// Add the type attribute.
		appendTypeAttribute(ruleElement, parentElement);
		// Add the version of the message.
		appendVersionAttribute(ruleElement, parentElement);
		// Add the release of the message.
		appendReleaseAttribute(ruleElement, parentElement);
		// Add the agency name of the message.
		appendAgencyAttribute(ruleElement, parentElement);
		// Add the association name of the message.
		appendAssociationAttribute(ruleElement, parentElement);
		return ruleElement;
	}
	
	abstract protected void appendNameAttribute(Element ruleElement, Element parentElement);

	/*
	 * Appends the XSD attribute {association} to the {@link xsd:complexType} element having the {name} attribute 
	 * which is set equal to a message in an EDI rule.
	 */
	abstract protected void appendAssociationAttribute(Element ruleElement, Element parentElement) throws VelnonexException;
	
	/*
	 * Appends the XSD attribute {agency} to the {@link xsd:complexType} element having the {name} attribute 
	 * which is set equal to a message in an EDI rule.
	 */
	abstract protected void appendAgencyAttribute(Element ruleElement, Element parentElement) throws VelnonexException;
	
	/*
	 * Appends the XSD attribute {release} to the {@link xsd:complexType} element having the {name} attribute 
	 * which is set equal to a message in an EDI rule.
	 */
	abstract protected void appendReleaseAttribute(Element ruleElement, Element parentElement) throws VelnonexException;
	
	/*
	 * Appends the XSD attribute {version} to the {@link xsd:complexType} element having the {name} attribute 
	 * which is set equal to a message in an EDI rule.
	 */
	abstract protected void appendVersionAttribute(Element ruleElement, Element parentElement) throws VelnonexException;
	
	/*
	 * Appends the XSD attribute {type} to the {@link xsd:complexType} element having the {name} attribute 
	 * which is set equal to a message in an EDI rule.
	 */
	abstract protected void appendTypeAttribute(Element ruleElement, Element parentElement) throws VelnonexException;
	
	/*
	 * Sets name, required use and string type on the given attribute element.
	 */
	protected void appendMandatoryAttribute(Element attributeElement, String attributeName) {
		attributeElement.addAttribute("name", attributeName);
		attributeElement.addAttribute("use", "required");
		attributeElement.addAttribute("type", "xsd:string");
	}
	
	/*
	 * Sets name, required use, string type and a fixed value on the given attribute element.
	 */
	protected void appendMandatoryAttributeWithFixedValue(Element attributeElement, String attributeName, String value) {
		attributeElement.addAttribute("name", attributeName);
		attributeElement.addAttribute("use", "required");
		attributeElement.addAttribute("type", "xsd:string");
		attributeElement.addAttribute("fixed", value);
	}
	
	/*
	 * Sets name, optional use and string type on the given attribute element.
	 */
	protected void appendOptionalAttribute(Element attributeElement, String attributeName) {
		attributeElement.addAttribute("name", attributeName);
		attributeElement.addAttribute("use", "optional");
		attributeElement.addAttribute("type", "xsd:string");
	}
}
