/*
 * Turns one rule element into an xsd:element and attaches it under a given parent. apply creates
 * the element and names it with the supplied extractor. It then lets AppendLoopStrategy and the
 * flat simple-type strategy decorate it from the same rule element, adds it to the parent and
 * returns it.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.flat.russiandoll;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendLoopStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendNodeStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.RuleElementNameExtractor;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class AppendFlatRuleElementStrategy implements AppendNodeStrategy {
	
	private static final String ELEMENT = "element";
	
	/**
	 * Names that are built here are qualified in the XML Schema namespace under the xsd prefix.
	 */
	private final Namespace namespace = new Namespace("xsd", "http://www.w3.org/2001/XMLSchema");
	
	private final Element ruleElement;
	private final RuleElementNameExtractor extractor;
	
	public AppendFlatRuleElementStrategy(Element ruleElement, RuleElementNameExtractor extractor) {
		this.ruleElement = ruleElement;
		this.extractor = extractor;
	}
	
	@Override
	public Element apply(Element parentElement) throws VelnonexException {
		Element xsdElement = createElement(ELEMENT);
		appendName(xsdElement, ruleElement);
		new AppendLoopStrategy(ruleElement).apply(xsdElement);
		new AppendFlatRuleRussianDollSimpleTypeStrategy(ruleElement).apply(xsdElement);
		// The element is attached only after it is fully built, so an exception from either
		// strategy leaves the parent unchanged.
		parentElement.add(xsdElement);
		return xsdElement;
	}

	private void appendName(Element element, Element ruleElement) {
		element.addAttribute("name", extractor.getRuleElementName(ruleElement));
	}
	
	private Element createElement(String name) {
		return DocumentHelper.createElement(new QName(name, namespace));
	}

}
