/*
 * Names a rule element by its xmlTag attribute and finds the first element in a list whose name
 * matches a given one, ignoring case.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.extractors;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.RuleElementNameExtractor;

import java.util.List;

import org.dom4j.Element;

public class LongRuleElementNameExtractor implements RuleElementNameExtractor {
	
	@Override
	public String getRuleElementName(Element ruleComposite) {
		return ruleComposite.attributeValue("xmlTag", "");
	}

	public Element getRuleElementWithName(String name,
			List<Element> ruleElements) {
		for (Element ruleElement : ruleElements) {
			String elementName = getRuleElementName(ruleElement);
			// A null name never matches, because equalsIgnoreCase returns false for null, and an
			// element without xmlTag gets an empty name.
			if (elementName.equalsIgnoreCase(name)) {
				return ruleElement;
			}
		}
		return null;
	}

}
