package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendNodeStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendRussianDollEnveloperReferenceStrategy;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The {@link AppendNodeStrategy} implementation to append the enveloper
 * segment rule elements (the interchange header and trailer segments).
 */
public abstract class AppendRussianDollEnveloperSegmentsStrategy implements AppendNodeStrategy {

	private static final String MIN_OCCURS = "minOccurs";

	private static final String MAX_OCCURS = "maxOccurs";

	private static final String COMPLEX_TYPE = "complexType";

	private static final String SEQUENCE = "sequence";

	private final AppendRussianDollEnveloperReferenceStrategy referenceStrategy = new AppendRussianDollEnveloperReferenceStrategy("");

	private final Document enveloper;
	
	
	/**
	 * Constructor to create a new {@link AppendRussianDollEnveloperSegmentsStrategy} 
	 * to instantiate the enveloper segments.
	 * 
	 * @param enveloper The enveloper instance.
	 */
	public AppendRussianDollEnveloperSegmentsStrategy(Document enveloper) {
		this.enveloper = enveloper;
	}
	
	
	/**
	 * Appends the enveloper segment elements to the parent element.
	 */
	@Override
	public Element apply(Element parentElement) throws VelnonexException {
		// Appends both header and trailer segments, not only the header.
		appendEnveloperHeaderSegments(parentElement);
		
		// Returns the parent itself; no new wrapper element is created.
		return parentElement;
	}
	
	/**
	 * Appends the enveloper header and trailer segment elements to the parent element 
	 * and removes the minOccurs and maxOccurs attributes of its children. 
	 * 
	 * @param parentElement The parent element to append to.
	 */
	@SuppressWarnings("unchecked")
	private void appendEnveloperHeaderSegments(Element parentElement) throws VelnonexException {
		// Without an enveloper nothing is appended and no occurrence attributes are removed.
		if (enveloper != null) {
			// The header is added before the trailer, so it comes first in the generated sequence.
			// Either one may be absent.
			List<Element> segments = new ArrayList<>(2);
			
			Element headerElement = referenceStrategy.getInterchangeHeaderElement(enveloper);
			if (headerElement != null) {
				segments.add(headerElement);
			}
			
			Element trailerElement = referenceStrategy.getInterchangeTrailerElement(enveloper);
			if (trailerElement != null) {
				segments.add(trailerElement);
			}
			
			appendElements(segments, parentElement);
			
			// This covers every direct child of the parent, including ones present before this
			// call, so each falls back to the xsd default of exactly one occurrence.
			List<Element> elements = parentElement.elements();
			for (Element element : elements) {
				Attribute minOccurs = element.attribute(MIN_OCCURS);
				if (minOccurs != null) {
					element.remove(minOccurs);
				}
				Attribute maxOccurs = element.attribute(MAX_OCCURS);
				if (maxOccurs != null) {
					element.remove(maxOccurs);
				}
			}
		}
	}

	
	/**
	 * Recursively appends the given elements to the parent element using the 
	 * strategy from {@link #getApplyRuleElementStrategy(Element)}. Rule elements
	 * without children get a simple type, the others get nested
	 * {@code xsd:complexType} and {@code xsd:sequence} elements for their children.
	 * 
	 * @param elements The list of elements to append.
	 * @param parentElement The parent element to append the rule elements to. 
	 */
	@SuppressWarnings("unchecked")
	private void appendElements(List<Element> elements, Element parentElement) throws VelnonexException {
		// The early return is also where the recursion stops for rule elements with no nested
		// children.
		if (elements.isEmpty()) {
			return;
		}
		
		for (Element ruleElement : elements) {
			Element xsdElement = applyTo(getApplyRuleElementStrategy(ruleElement), parentElement);
			// Strategies may return null, as the qualifier strategy does; such a rule element and
			// its whole subtree are then omitted.
			if (xsdElement != null) {
				parentElement.add(xsdElement);
				
				List ruleElementChildren = ruleElement.elements();
				// A leaf gets its simple type directly on its xsd element. Otherwise its children
				// nest one complexType/sequence level deeper, so nesting depth follows the rule
				// tree.
				if (ruleElementChildren.isEmpty()) {
					applyTo(getSimpleTypeStrategy(ruleElement), xsdElement);
				}
				else {
					Element sequenceElement = createComplexTypeSequence(xsdElement);
					appendElements(ruleElementChildren, sequenceElement);
				}
			}
		}
	}

	
	/**
	 * Adds the next level of xsd type to the given parent element. The new element has
	 * the following format:
	 * 
	 * <code>&lt;xsd:element&gt;
	 *     &lt;xsd:complexType&gt;
	 *        &lt;xsd:sequence/&gt;
	 *        ...
	 *     &lt;/xsd:complexType&gt;
	 * &lt;/xsd:element&gt;</code>
	 * 
	 * @param parentElement The parent element.
	 */
	private Element createComplexTypeSequence(Element parentElement) throws VelnonexException {
		Element complexTypeElement = applyTo(new AppendElementStrategy(COMPLEX_TYPE), parentElement);
		return applyTo(new AppendElementStrategy(SEQUENCE), complexTypeElement);
	}

	
	private Element applyTo(AppendNodeStrategy strategy, Element parentElement) throws VelnonexException {
		return strategy.apply(parentElement);
	}
	
	
	/**
	 * Gets the simple type strategy implementation for the given rule element.
	 * 
	 * @param ruleElement The rule element.
	 */
	protected abstract AppendNodeStrategy getSimpleTypeStrategy(Element ruleElement) throws VelnonexException;

	/**
	 * Gets the apply rule element strategy implementation for the given rule
	 * element.
	 * 
	 * @param ruleElement The rule element.
	 */
	protected abstract AppendNodeStrategy getApplyRuleElementStrategy(Element ruleElement) throws VelnonexException;
	
}
