/*
 * Wraps one "Segment" node and gives its "Element" children as RuleElement objects, in document
 * order.
 */
package com.velnonex.ibis.plugins.edi.core.generators.testdatas.edirule;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class RuleSegment {

	private final Element segment;
	
	public RuleSegment(Element segment) {
		this.segment = segment;
	}
	
	public List<RuleElement> getElements() {
		// Only direct children named "Element" are taken, and every call builds fresh wrappers
		// around them.
		final List<Element> elements = segment.elements("Element");
		final List<RuleElement> ruleElements = new ArrayList<>(elements.size());
		for (Element element : elements) {
			ruleElements.add(new RuleElement(element));
		}
		return ruleElements;
	}
}
