package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hl7.venetianblind;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.RuleElementNameExtractor;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.VenetianBlindStrategy;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.Element;

/**
 * A {@link VenetianBlindStrategy} to generate an xsd simpleType element for the following EDI message rule elements:
 * <ul>
 *    <li>{@code Element} - the current element rule element has no children</li>
 *    <li>{@code SubElement} - the current subelement rule element</li>
 * </ul>
 * </p>
 * <b>The simpleType xsd element has the following format:</b><br/>
 * <code>&lt;xsd:simpleType name={st_RULE_ELEMENT_NAME}&gt;
 *    &lt;xsd:restriction base="xsd:string"/&gt;
 * &lt;/xsd:simpleType&gt;</code>
 */
public class AppendHL7VenetianBlindSimpleTypeStrategy implements VenetianBlindStrategy {

	private static final String SIMPLE_TYPE = "simpleType";
	
	private static final String RESTRICTION = "restriction";

	private Element ruleElement;

	private RuleElementNameExtractor extractor;

	
	/**
	 * The constructor to create a new {@link AppendHL7VenetianBlindSimpleTypeStrategy} instance.
	 * 
	 * @param ruleElement The current rule element to be handled.
	 * @param extractor The rule element name extractor to be used.
	 */
	public AppendHL7VenetianBlindSimpleTypeStrategy(Element ruleElement, RuleElementNameExtractor extractor) {
		this.ruleElement = ruleElement;
		this.extractor = extractor;
	}

	@Override
	public Element apply(Element parentElement) throws VelnonexException {
		// The simpleType is attached to the parent before its name and restriction are set.
		Element simpleTypeElement = new AppendElementStrategy(SIMPLE_TYPE).apply(parentElement);
		
		simpleTypeElement.addAttribute("name", getRuleElementName());
		
		Element restrictionElement = new AppendElementStrategy(RESTRICTION).apply(simpleTypeElement);
		// Every generated simple type restricts xsd:string with no facets, so any text value
		// validates.
		restrictionElement.addAttribute("base", "xsd:string");
		
		return simpleTypeElement;
	}

	@Override
	public String getRuleElementName() {
		// Must match the "st_" prefix used by AppendHL7VenetianBlindComplexTypeStrategy when it
		// references this type, or the xsd type reference does not resolve.
		return "st" + "_" + extractor.getRuleElementName(ruleElement);
	}

}
