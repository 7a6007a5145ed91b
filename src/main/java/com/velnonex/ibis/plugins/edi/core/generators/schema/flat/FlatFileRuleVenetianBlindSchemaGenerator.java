/*
 * Builds a schema for a flat-file rule without the complexType and choice wrapper used by the
 * nested generator. It creates a schema root with one element named after the rule root. Under
 * that element it adds one segment node per Segment child of the rule, and under each segment node
 * one field node per Element child. It uses the same flat segment and field strategies, fed with
 * the shared extractor.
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
import org.dom4j.Node;

/**
 * Generator for flat rule validation schema following the venetian blind strategy. Each <code>Segment</code>
 * of the rule root is appended to the root schema element, together with its <code>Element</code> children.
 */
public class FlatFileRuleVenetianBlindSchemaGenerator implements EDIRuleSchemaGenerator {

    private final static String SCHEMA = "schema";
    private final static String ELEMENT = "element";

    private final Document ediRule;
    private final RuleElementNameExtractor extractor;

    public FlatFileRuleVenetianBlindSchemaGenerator(final Document ediRule, RuleElementNameExtractor extractor) {
        this.ediRule = ediRule;
        this.extractor = extractor;
    }

    @Override
    public Document generate() throws VelnonexException {
        Element ediRuleRoot = ediRule.getRootElement();
        String ediRuleRootName = ediRuleRoot.getName();

        final Element root = (Element) applyTo(new CreateElementStrategy(SCHEMA));
        final Element schemaElement = (Element) applyTo(new AppendElementStrategy(ELEMENT), root);
        schemaElement.addAttribute("name", ediRuleRootName);

        // Only children tagged Segment are taken. Any other child of the rule root is ignored, so
        // a rule without Segment children yields just the named element.
        final List<Element> ruleSegments = ediRuleRoot.elements("Segment");
        for (Element ruleSegment: ruleSegments) {
            // The node returned here is the parent used for this segment's fields.
            final Element xsdSegment = (Element) applyTo(new AppendFlatRuleSegmentStrategy(ruleSegment, extractor),
                    schemaElement);

            // Fields are read only from children tagged Element. Other tags inside a segment
            // produce nothing.
            final List<Element> ruleElements = ruleSegment.elements("Element");
            for (Element ruleElement: ruleElements) {
                applyTo(new AppendFlatRuleElementStrategy(ruleElement, extractor), xsdSegment);
            }
        }

        // The document wraps the schema root, not the named element beneath it.
        return DocumentHelper.createDocument(root);
    }

    /**
     * Overloads are typed to Node, so each caller that needs an Element casts the result itself.
     */
    private Node applyTo(AppendNodeStrategy strategy) throws VelnonexException {
        return applyTo(strategy, null);
    }

    private Node applyTo(AppendNodeStrategy strategy, Element parentElement) throws VelnonexException {
        return strategy.apply(parentElement);
    }
}
