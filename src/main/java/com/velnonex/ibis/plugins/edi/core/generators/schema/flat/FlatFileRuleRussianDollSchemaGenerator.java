/*
 * Builds an XSD-shaped dom4j document for a flat-file rule. The document has a schema root holding
 * one element named after the rule root, and that element's complexType wraps a choice allowed
 * from one to unbounded times. Each child of the rule root becomes a segment under that choice
 * through AppendFlatRuleSegmentStrategy. Each Element child of a segment becomes a field under the
 * segment's returned node through AppendFlatRuleElementStrategy. Every node is produced by an
 * AppendNodeStrategy through applyTo, and the shared extractor is handed to the flat strategies.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.flat;

import com.velnonex.ibis.plugins.edi.core.generators.schema.EDIRuleSchemaGenerator;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendNodeStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.CreateElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.RuleElementNameExtractor;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.flat.russiandoll.AppendFlatRuleElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.flat.russiandoll.AppendFlatRuleSegmentStrategy;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Generator for flat rule validation schema. The generated schema follows the russian doll strategy, which means
 * that <code>complexType</code> elements are nested in each other.
 * Example:
 * 	 <xs:element name="NameOfRuleRoot">
 * 	 	<xs:complexType>
 * 	 	  <xs:choice minOccurs="1" maxOccurs="unbounded">
 * 	 	 	<xs:element name="Segment1">
 * 	 	 	  ...
 *        </xs:choice>
 *      </xs:complexType>
 */
public class FlatFileRuleRussianDollSchemaGenerator implements EDIRuleSchemaGenerator {

    private final static String SCHEMA = "schema";
    private final static String ELEMENT = "element";
    private final static String COMPLEX_TYPE = "complexType";
    private final static String CHOICE = "choice";

    private final static String MIN_OCCURS = "minOccurs";
    private final static String MAX_OCCURS = "maxOccurs";
    private final static String UNBOUNDED = "unbounded";

    /**
     * Only segment children with exactly this tag are turned into fields. Any other child kind
     * inside a segment produces nothing.
     */
    private final static String RULE_ELEMENT = "Element";

    private final Document ediRule;
    private final RuleElementNameExtractor extractor;

    public FlatFileRuleRussianDollSchemaGenerator(final Document ediRule, RuleElementNameExtractor extractor) {
        this.ediRule = ediRule;
        this.extractor = extractor;
    }

    @Override
    public Document generate() throws VelnonexException {
        // The rule root's own tag name becomes the name attribute of the top schema element.
        Element ediRuleRoot = ediRule.getRootElement();
        String ediRuleRootName = ediRuleRoot.getName();

        // The schema root is made by a strategy that receives a null parent. It becomes the
        // document root at the end.
        final Element root = applyTo(new CreateElementStrategy(SCHEMA));
        final Element xsdElement =  applyTo(new AppendElementStrategy(ELEMENT), root);
        xsdElement.addAttribute("name", ediRuleRootName);
        final Element choiceElement = createComplexTypeChoice(xsdElement);

        // Every child of the rule root is read regardless of its tag, unlike the venetian blind
        // generator, which takes only Segment children.
        appendElements(ediRuleRoot.elements(), choiceElement);

        return DocumentHelper.createDocument(root);
    }

    private void appendElements(List<Element> ruleSegments, Element parentElement) throws VelnonexException {
        for (Element ruleSegment: ruleSegments) {
            // The node returned for a segment is passed as parent to each of its fields, so fields
            // nest inside their own segment rather than beside it.
            final Element xsdSegment = applyTo(new AppendFlatRuleSegmentStrategy(ruleSegment, extractor), parentElement);

            final List<Element> ruleElements = ruleSegment.elements(RULE_ELEMENT);
            for (Element ruleElement: ruleElements) {
                applyTo(new AppendFlatRuleElementStrategy(ruleElement, extractor), xsdSegment);
            }
        }
    }

    private Element createComplexTypeChoice(Element parentElement) throws VelnonexException {
        Element complexTypeElement = applyTo(new AppendElementStrategy(COMPLEX_TYPE), parentElement);
        Element choiceElement = applyTo(new AppendElementStrategy(CHOICE), complexTypeElement);
        // With minOccurs 1 and maxOccurs unbounded, the choice may repeat in any order but must
        // occur at least once. For example, segments A, B and C in the rule permit an instance
        // sequence A A C B, but not an empty message.
        choiceElement.addAttribute(MIN_OCCURS, "1");
        choiceElement.addAttribute(MAX_OCCURS, UNBOUNDED);

        return choiceElement;
    }

    /**
     * Overload for strategies that need no parent; it passes null as the parent element.
     */
    private Element applyTo(AppendNodeStrategy strategy) throws VelnonexException {
        return applyTo(strategy, null);
    }

    private Element applyTo(AppendNodeStrategy strategy, Element parentElement) throws VelnonexException {
        return strategy.apply(parentElement);
    }
}
