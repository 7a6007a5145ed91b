/*
 * Builds a nested schema for an HL7 HWED rule. The schema root first gets an enveloper reference
 * keyed by the rule root name, then an element of that name whose complexType holds a sequence.
 * The rule tree is walked recursively under that sequence, choosing a segment, segment group,
 * composite or element strategy by each node's tag. Leaf nodes get a simple type, while nodes with
 * children get their own complexType and sequence, so the output mirrors the rule's depth. Message
 * attributes are appended to the top complexType only after the walk finishes.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.hl7hwed;

import com.velnonex.ibis.plugins.edi.core.generators.schema.EDIRuleSchemaGenerator;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendNodeStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendRussianDollEnveloperReferenceStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.CreateElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.RuleElementNameExtractor;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hl7.AppendHL7HWEDMessageAttributesStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hl7.russiandoll.AppendHL7HWEDRuleCompositeElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hl7.russiandoll.AppendHL7HWEDRuleElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hl7.russiandoll.AppendHL7HWEDRuleSegmentGroupStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hl7.russiandoll.AppendHL7HWEDRuleSegmentStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hl7.russiandoll.AppendHL7RussianDollSimpleTypeStrategy;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Generator for HL7 HWED rule validation schema. The generated schema follows the russian doll strategy, which means
 * that <code>complexType</code> elements are members of each other. Example:
 * 	 <xs:element name="PatientDemographics">
 * 	  <xs:complexType>
 * 	   <xs:sequence>
 * 	 	   <xs:element name="Patient" minOccurs="1" maxOccurs="1">
 * 	 	     <xs:complexType>
 * 	 	 	    <xs:sequence>
 * 	 	 		  <xs:element name="Code" type="xs:string" minOccurs="0" maxOccurs="1"/>
 * 	 	  	      <xs:element name="Name" minOccurs="1" maxOccurs="1">
 * 	 	 	       <xs:complexType>
 * 	 	 		    <xs:sequence>
 * 	 	            ...
 */
public class HL7HWEDRuleRussianDollSchemaGenerator implements EDIRuleSchemaGenerator {

    private final static String SCHEMA = "schema";
    private final static String ELEMENT = "element";
    private final static String COMPLEX_TYPE = "complexType";
    private final static String SEQUENCE = "sequence";

    private final Document ediRule;
    private final RuleElementNameExtractor extractor;

    public HL7HWEDRuleRussianDollSchemaGenerator(final Document ediRule,
                                                       RuleElementNameExtractor extractor) {
        this.ediRule = ediRule;
        this.extractor = extractor;
    }

    @Override
    public Document generate() throws VelnonexException {
        final Element ediRuleRoot = ediRule.getRootElement();
        final String ediRuleRootName = ediRuleRoot.getName();

        final Element root = (Element) applyTo(new CreateElementStrategy(SCHEMA));
        // Appended before the message element, so it precedes that element among the schema root's
        // children.
        applyTo(new AppendRussianDollEnveloperReferenceStrategy(ediRuleRootName), root);

        final Element xsdElement = (Element) applyTo(new AppendElementStrategy(ELEMENT), root);
        xsdElement.addAttribute("name", ediRuleRootName);
        final Element complexTypeElement = (Element) applyTo(new AppendElementStrategy(COMPLEX_TYPE), xsdElement);
        final Element sequenceElement = (Element) applyTo(new AppendElementStrategy(SEQUENCE), complexTypeElement);

        appendElements(ediRuleRoot.elements(),  sequenceElement);
        // Runs after the sequence is filled. In XSD, a complexType's attribute declarations must
        // follow its sequence, so calling this earlier would put any attribute nodes it appends
        // ahead of the sequence.
        applyTo(new AppendHL7HWEDMessageAttributesStrategy(ediRuleRoot),  complexTypeElement);

        return DocumentHelper.createDocument(root);
    }

    private void appendElements(List<Element> elements, Element parentElement) throws VelnonexException {
        // Empty input ends the recursion at leaf nodes.
        if (elements.isEmpty()) {
            return;
        }

        for (Element ruleElement: elements) {
            // A null result means the strategy produced nothing for this node, and the node's
            // whole subtree is then skipped.
            final Element xsdElement = (Element) applyTo(getApplyRuleElementStrategy(ruleElement), parentElement);
            if (xsdElement != null) {
                // The element is added to the parent here even though the strategy already
                // received that parent. dom4j's add throws if the node already has a parent, so
                // this relies on the strategy returning an element it has not attached.
                parentElement.add(xsdElement);
                final List ruleElementChildren = ruleElement.elements();
                // Any child, whatever its tag, turns the element into a complexType with its own
                // sequence. For example, a CompositeElement with two childless Element nodes
                // yields element, complexType, sequence, then two elements that each carry a
                // simple type.
                if (ruleElementChildren.isEmpty()) {
                    applyTo(getSimpleTypeStrategy(ruleElement), xsdElement);
                } else {
                    final Element sequenceElement = createComplexTypeSequence(xsdElement);
                    appendElements(ruleElementChildren, sequenceElement);
                }
            }
        }
    }

    private AppendNodeStrategy getSimpleTypeStrategy(Element ruleElement) {
        return new AppendHL7RussianDollSimpleTypeStrategy(ruleElement);
    }

    /**
     * Element and SubElement share one strategy. Any other tag, such as a misspelled one, throws,
     * and because the walk recurses, an unknown tag at any depth aborts the whole generation.
     */
    private AppendNodeStrategy getApplyRuleElementStrategy(Element ruleElement) throws VelnonexException {
        final String name = ruleElement.getName();
        switch (name) {
            case "Segment":
                return new AppendHL7HWEDRuleSegmentStrategy(ruleElement, extractor);
            case "SegmentGroup":
                return new AppendHL7HWEDRuleSegmentGroupStrategy(ruleElement, extractor);
            case "CompositeElement":
                return new AppendHL7HWEDRuleCompositeElementStrategy(ruleElement, extractor);
            case "Element":
            case "SubElement":
                return new AppendHL7HWEDRuleElementStrategy(ruleElement, extractor);
            default:
                throw new VelnonexException("Unknown rule element [" + name + "]!");
        }
    }

    private Node applyTo(AppendNodeStrategy strategy) throws VelnonexException {
        return applyTo(strategy, null);
    }

    private Node applyTo(AppendNodeStrategy strategy, Element parentElement) throws VelnonexException {
        return strategy.apply(parentElement);
    }

    /**
     * Returns the sequence rather than the complexType, because that is where child elements are
     * appended.
     */
    private Element createComplexTypeSequence(Element parentElement) throws VelnonexException {
        Element complexTypeElement = (Element) applyTo(new AppendElementStrategy(COMPLEX_TYPE), parentElement);
        return (Element) applyTo(new AppendElementStrategy(SEQUENCE), complexTypeElement);
    }
}
