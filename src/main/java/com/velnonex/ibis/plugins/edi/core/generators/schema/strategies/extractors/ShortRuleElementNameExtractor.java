/*
 * Builds a short name for a rule element from a prefix chosen by its XML tag name plus its id
 * attribute, so a Segment with id BGM becomes S_BGM.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.extractors;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.RuleElementNameExtractor;

import org.dom4j.Element;

public class ShortRuleElementNameExtractor implements RuleElementNameExtractor {
	
	@Override
	public String getRuleElementName(Element ruleElement) {
		String id = ruleElement.attributeValue("id", "");
		return getRuleElementPrefix(ruleElement) + id;
	}
	
	private String getRuleElementPrefix(Element element) {
		String name = element.getName();
		if (name.equals("SegmentGroup")) return "G_";
		if (name.equals("Segment")) return "S_";
		if (name.equals("CompositeElement")) return "C_";
		if (name.equals("Element")) return "D_";
		if (name.equals("SubElement")) return "B_";
		// Any other tag gets no prefix, so the name is the bare id, and a missing id leaves just
		// the prefix.
		return "";
	}

}
