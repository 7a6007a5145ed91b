/*
 * Adapts the message-attribute steps of the base strategy for the HL7 variant. Each step appends a
 * new xsd attribute declaration to the parent through AppendElementStrategy and fills it with
 * helpers from the base class. The name, association, agency, release and version declarations
 * come out the same for every rule element and are optional. Only the type declaration reads the
 * rule element.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hl7;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendMessageAttributesStrategy;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import org.dom4j.Element;

public class AppendHL7HWEDMessageAttributesStrategy extends
		AppendMessageAttributesStrategy {
	
	private static final String ATTRIBUTE = "attribute";
	private static final String TYPE = "type";

	public AppendHL7HWEDMessageAttributesStrategy(Element ruleElement) {
		super(ruleElement);
	}
	
	@Override
	protected void appendNameAttribute(Element ruleElement, Element parentElement) {
		// Unlike the type step below, this declaration does not depend on the rule element passed
		// in.
		Element nameAttribute = new AppendElementStrategy(ATTRIBUTE).apply(parentElement);
		appendOptionalAttribute(nameAttribute, "name");
	}
	
	@Override
	protected void appendAssociationAttribute(Element ruleElement,
			Element parentElement) throws VelnonexException {
		Element associationAttribute = new AppendElementStrategy(ATTRIBUTE).apply(parentElement);
		appendOptionalAttribute(associationAttribute, "assoc_assigned");
	}
	
	@Override
	protected void appendAgencyAttribute(Element ruleElement,
			Element parentElement) throws VelnonexException {
		Element agencyAttribute = new AppendElementStrategy(ATTRIBUTE).apply(parentElement);
		appendOptionalAttribute(agencyAttribute, "agency");
	}
	
	@Override
	protected void appendReleaseAttribute(Element ruleElement,
			Element parentElement) throws VelnonexException {
		Element releaseAttribute = new AppendElementStrategy(ATTRIBUTE).apply(parentElement);
		appendOptionalAttribute(releaseAttribute, "release");
	}
	
	@Override
	protected void appendVersionAttribute(Element ruleElement,
			Element parentElement) throws VelnonexException {
		Element versionAttribute = new AppendElementStrategy(ATTRIBUTE).apply(parentElement);
		appendOptionalAttribute(versionAttribute, "version");
	}
	
	@Override
	protected void appendTypeAttribute(Element ruleElement,
			Element parentElement) throws VelnonexException {
		Element typeAttribute = new AppendElementStrategy(ATTRIBUTE).apply(parentElement);
		// A missing type attribute reads as an empty string.
		String type = ruleElement.attributeValue(TYPE, "");
		// When StringUtil.isSet accepts the value, say ADT, the attribute is made mandatory with
		// that fixed value; otherwise it is mandatory with any value.
		if (StringUtil.isSet(type)) {
			appendMandatoryAttributeWithFixedValue(typeAttribute, TYPE, type);
		} else {
			appendMandatoryAttribute(typeAttribute, TYPE);
		}
	}

}
