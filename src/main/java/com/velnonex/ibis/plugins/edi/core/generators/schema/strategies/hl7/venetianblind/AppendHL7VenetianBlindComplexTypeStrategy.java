package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hl7.venetianblind;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendLoopStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendNodeStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.RuleElementNameExtractor;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.VenetianBlindStrategy;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

import org.dom4j.Element;

/**
 * A {@link VenetianBlindStrategy} to generate an xsd complexType element for the following EDI message rule elements:
 * <ul>
 *    <li>{@code SegmentGroup} - the current segment group rule element is a child
 *                               that has children</li>
 *    <li>{@code Segment} - the current segment rule element is a child
 *                          that has children</li>
 *    <li>{@code CompositeElement} - the current composite element rule element is a child
 *                                   that has children</li>
 *    <li>{@code Element} - the current element rule element has children</li>
 *    <li>{@code Message} - the current message rule element is a child</li>
 * </ul>
 * </p>
 * <b>The complexType xsd element has the following format:</b><br/>
 * <code>&lt;xsd:complexType name={ct_RULE_ELEMENT_NAME}&gt;
 *    &lt;xsd:sequence&gt;
 *       &lt;xsd:element name={CHILD_RULE_ELEMENT_NAME} type={CHILD_RULE_ELEMENT_REFERENCE_NAME}/&gt;
 *    &lt;/xsd:sequence&gt;
 * &lt;/xsd:complexType&gt;</code>
 */
public class AppendHL7VenetianBlindComplexTypeStrategy implements VenetianBlindStrategy {

	private static final String COMPLEX_TYPE = "complexType";
	
	private static final String SEQUENCE = "sequence";
	
	private static final String ELEMENT = "element";
	
	private static final String NAME = "name";

	private static final String TYPE = "type";
	
	private final Element ruleElement;
	
	private final RuleElementNameExtractor extractor;

	
	/**
	 * The constructor to create a new {@link AppendHL7VenetianBlindComplexTypeStrategy} instance.
	 * 
	 * @param ruleElement The current rule element to be handled.
	 * @param extractor The rule element name extractor to be used.
	 */
	public AppendHL7VenetianBlindComplexTypeStrategy(Element ruleElement, RuleElementNameExtractor extractor) {
		this.ruleElement = ruleElement;
		this.extractor = extractor;
	}

	
	@Override
	public Element apply(Element parentElement) throws VelnonexException {
		// The complexType is appended to the parent before it is named, so the parent keeps it
		// even if a child's type lookup later throws.
		Element complexTypeElement = applyTo(new AppendElementStrategy(COMPLEX_TYPE), parentElement);
		
		// The name carries the "ct_" prefix, matching what getRuleElementReferenceName returns for
		// this element when it appears as a child elsewhere.
		complexTypeElement.addAttribute(NAME, getRuleElementName());
		
		Element sequenceElement = applyTo(new AppendElementStrategy(SEQUENCE), complexTypeElement);
		// A rule element without children still yields a complexType holding an empty sequence.
		List<Element> children = ruleElement.elements();
		
		// Children are emitted in document order, so the xsd sequence order follows the rule tree.
		for (Element childElement : children) {
			Element element = applyTo(new AppendElementStrategy(ELEMENT), sequenceElement);
			element.addAttribute(NAME, extractor.getRuleElementName(childElement));
			// An unknown child rule element name throws here, leaving the complexType, sequence
			// and earlier children already appended.
			element.addAttribute(TYPE, getRuleElementReferenceName(childElement));
			applyTo(new AppendLoopStrategy(childElement), element);
		}
		
		return complexTypeElement;
	}

	/**
	 * Computes only the type name a child will be referenced by; the strategies built here are
	 * never applied, so nothing is appended.
	 */
	private String getRuleElementReferenceName(Element element) throws VelnonexException {
		String name = element.getName();
		
		switch (name) {
		case "SegmentGroup":
		case "Segment":
		case "CompositeElement":
			// These always become complex types. For example, if the extractor yields "MSH" for a
			// segment, the reference is "ct_MSH".
			return getComplexTypeStrategy(element).getRuleElementName();
		case "Element":
			// A plain Element is simple or complex depending on whether it has children; this must
			// agree with which strategy generates its type, or the reference dangles.
			if (element.elements().isEmpty()) {
				return getSimpleTypeStrategy(element).getRuleElementName();
			}
			else {
				return getComplexTypeStrategy(element).getRuleElementName();
			}
		case "SubElement":
			// SubElements are always leaves and always map to an "st_" simple type.
			return getSimpleTypeStrategy(element).getRuleElementName();
		case "Message":
			// Unlike the other cases, this ignores the extractor and always yields the literal
			// "t_Message".
			return "t" + "_" + name;
		default:
			// Any rule element name not listed above, including a different letter case, aborts
			// schema generation.
			throw new VelnonexException("Unknown rule element [" + name + "]!");
		}
	}
	
	
	private VenetianBlindStrategy getSimpleTypeStrategy(Element element) {
		return new AppendHL7VenetianBlindSimpleTypeStrategy(element, extractor);
	}

	
	private VenetianBlindStrategy getComplexTypeStrategy(Element element) {
		return new AppendHL7VenetianBlindComplexTypeStrategy(element, extractor);
	}

	
	@Override
	public String getRuleElementName() {
		// The "ct_" prefix keeps complex type names apart from "st_" simple type names built from
		// the same extracted name.
		return "ct" + "_" + extractor.getRuleElementName(ruleElement);
	}

	private Element applyTo(AppendNodeStrategy strategy, Element parentElement) throws VelnonexException {
		return strategy.apply(parentElement);
	}
	
}
