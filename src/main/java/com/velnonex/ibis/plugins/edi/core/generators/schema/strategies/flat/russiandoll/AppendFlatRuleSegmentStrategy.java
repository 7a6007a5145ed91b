/*
 * Writes the schema frame for one segment: an xsd:element named by the extractor that holds a
 * complexType with an empty sequence. apply returns that sequence rather than the element, so the
 * caller can append the segment's children into it. The parent receives the named element, and the
 * complexType is attached to it afterwards, so it is already in the tree when it fills.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.flat.russiandoll;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendNodeStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.RuleElementNameExtractor;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class AppendFlatRuleSegmentStrategy implements AppendNodeStrategy {
	
	private static final String SEQUENCE = "sequence";
	private static final String ELEMENT = "element";
	private static final String COMPLEX_TYPE = "complexType";
	
	private final Namespace namespace = new Namespace("xsd", "http://www.w3.org/2001/XMLSchema");
	
	private final Element segment;
	private final RuleElementNameExtractor extractor;
	
	public AppendFlatRuleSegmentStrategy(Element segment, RuleElementNameExtractor extractor) {
		this.segment = segment;
		this.extractor = extractor;
	}

	@Override
	public Element apply(Element parentElement) throws VelnonexException {
		return addSegment(segment, parentElement);
	}

	/**
	 * The element is added to the parent before its content exists, and the nested complexType is
	 * attached to it afterwards.
	 */
	private Element addSegment(Element ruleSegment, Element parentElement) throws VelnonexException {
		Element segmentElement = createElement(ELEMENT);
		appendName(ruleSegment, segmentElement);
		parentElement.add(segmentElement);
		return createComplexTypeSequence(segmentElement);
	}
	
	/**
	 * Builds a complexType that wraps a sequence, places it inside the given element and returns
	 * the inner sequence, which is the point where children go.
	 */
	private Element createComplexTypeSequence(Element parentElement) {
		Element sequenceElement = createElement(SEQUENCE);
		Element complexTypeElement = createElement(COMPLEX_TYPE);
		complexTypeElement.add(sequenceElement);
		parentElement.add(complexTypeElement);
		return sequenceElement;
	}
	
	private void appendName(Element ruleElement, Element segmentElement) {
		segmentElement.addAttribute("name", extractor.getRuleElementName(ruleElement));
	}
	
	private Element createElement(String name) {
		return DocumentHelper.createElement(new QName(name, namespace));
	}

}
