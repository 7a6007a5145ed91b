package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendMessageAttributesStrategy;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import org.dom4j.Element;

/**
 * The {@link AppendMessageAttributesStrategy} implementation to generate a optional
 * or mandatory message attribute for HandWEDi-specific message attributes.
 */
public class AppendHWEDMessageAttributesStrategy extends AppendMessageAttributesStrategy {
	
	private static final String ATTRIBUTE = "attribute";
	
	public AppendHWEDMessageAttributesStrategy(Element ruleElement) {
		super(ruleElement);
	}

	/**
	 * Appends an optional name attribute.
	 * 
	 * @param ruleElement The message rule element.
	 * @param parentElement The parent to append the name attribute to.
	 */
	@Override
	protected void appendNameAttribute(Element ruleElement, Element parentElement) {
		// All attributes except type are optional, so messages lacking them still validate.
		Element nameAttribute = new AppendElementStrategy(ATTRIBUTE).apply(parentElement);
		appendOptionalAttribute(nameAttribute, "name");
	}
	
	/**
	 * Appends an optional association attribute.
	 * 
	 * @param ruleElement The message rule element.
	 * @param parentElement The parent to append the association attribute to.
	 */
	@Override
	protected void appendAssociationAttribute(Element ruleElement, Element parentElement) throws VelnonexException {
		Element associationAttribute = new AppendElementStrategy(ATTRIBUTE).apply(parentElement);
		// The association attribute is declared as "assoc_assigned", not "association".
		String attributeName = "assoc_assigned";
		appendOptionalAttribute(associationAttribute, attributeName);
	}

	/**
	 * Appends an optional agency attribute.
	 * 
	 * @param ruleElement The message rule element.
	 * @param parentElement The parent to append the agency attribute to.
	 */
	@Override
	protected void appendAgencyAttribute(Element ruleElement, Element parentElement) throws VelnonexException {
		Element agencyAttribute = new AppendElementStrategy(ATTRIBUTE).apply(parentElement);
		appendOptionalAttribute(agencyAttribute, "agency");
	}

	/**
	 * Appends an optional release attribute.
	 * 
	 * @param ruleElement The message rule element.
	 * @param parentElement The parent to append the release attribute to.
	 */
	@Override
	protected void appendReleaseAttribute(Element ruleElement, Element parentElement) throws VelnonexException {
		Element releaseAttribute = new AppendElementStrategy(ATTRIBUTE).apply(parentElement);
		appendOptionalAttribute(releaseAttribute, "release");
	}

	/**
	 * Appends an optional version attribute.
	 * 
	 * @param ruleElement The message rule element.
	 * @param parentElement The parent to append the version attribute to.
	 */
	@Override
	protected void appendVersionAttribute(Element ruleElement, Element parentElement) throws VelnonexException {
		Element versionAttribute = new AppendElementStrategy(ATTRIBUTE).apply(parentElement);
		appendOptionalAttribute(versionAttribute, "version");
	}

	/**
	 * Appends a mandatory type attribute, fixed to the message type (the "type" attribute value) if it is set.
	 * 
	 * @param ruleElement The message rule element.
	 * @param parentElement The parent to append the type attribute to.
	 */
	@Override
	protected void appendTypeAttribute(Element ruleElement, Element parentElement) throws VelnonexException {
		// The type attribute is the only mandatory one among the HandWEDi message attributes.
		Element typeAttribute = new AppendElementStrategy(ATTRIBUTE).apply(parentElement);
		String attributeName = "type";
		// The attribute is declared mandatory first; a fixed value is added afterwards only when
		// available.
		appendMandatoryAttribute(typeAttribute, attributeName);
		// A missing type attribute defaults to an empty string, so it goes through the same
		// StringUtil.isSet check as an explicit empty value.
		String type = ruleElement.attributeValue("type", "");
		if (StringUtil.isSet(type)) {
			// With a fixed value, instance documents must carry exactly this message type; without
			// it, any type value is accepted.
			typeAttribute.addAttribute("fixed", type);
		}
	}

}
