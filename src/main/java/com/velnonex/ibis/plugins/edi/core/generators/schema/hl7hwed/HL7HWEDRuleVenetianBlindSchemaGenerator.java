/*
 * Builds a flat schema for an HL7 HWED rule in which each type is declared directly under the
 * schema root instead of being nested. After an enveloper reference, a complex type named t_ plus
 * the root name is appended for the message and given the message attributes. The rule tree is
 * then walked recursively, and each node's complex or simple type is appended to the same root.
 * The appliedRuleElement set is keyed by each strategy's rule element name and shared across the
 * walk, so the first node with a given name wins and later ones add nothing. Because the set lives
 * in the instance, a second generate call on the same object skips every name already recorded.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.hl7hwed;

import com.velnonex.ibis.plugins.edi.core.generators.schema.EDIRuleSchemaGenerator;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendNodeStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendVenetianBlindEnveloperReferenceStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.CreateElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.RuleElementNameExtractor;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.VenetianBlindStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hl7.AppendHL7HWEDMessageAttributesStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hl7.venetianblind.AppendHL7VenetianBlindComplexTypeStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hl7.venetianblind.AppendHL7VenetianBlindSimpleTypeStrategy;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.HashSet;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Generator for HL7 HWED rule validation schema. The generated schema follows the venetian
 * blind strategy, which means that <code>complexType</code> and <code>simpleType</code> definitions are
 * appended once to the schema root and reused during schema creation.
 */
public class HL7HWEDRuleVenetianBlindSchemaGenerator implements EDIRuleSchemaGenerator {

    private final static String SCHEMA = "schema";
    private final Document ediRule;
    private final RuleElementNameExtractor extractor;
    /**
     * Holds the names of types already appended. Each append is checked against the set first and
     * recorded after. The set is never cleared.
     */
    private final HashSet<String> appliedRuleElement = new HashSet<>();

    public HL7HWEDRuleVenetianBlindSchemaGenerator(final Document ediRule,
                                                   RuleElementNameExtractor extractor) {
        this.ediRule = ediRule;
        this.extractor = extractor;
    }

    @Override
    public Document generate() throws VelnonexException {
        final Element ediRuleRoot = ediRule.getRootElement();
        final String ediRuleRootName = ediRuleRoot.getName();

        final Element root = applyTo(new CreateElementStrategy(SCHEMA));
        applyTo(new AppendVenetianBlindEnveloperReferenceStrategy(ediRuleRootName), root);

        appendMessageElement(ediRuleRoot, root);

        appendElements(ediRuleRoot.elements(), root);

        return DocumentHelper.createDocument(root);
    }

    private void appendMessageElement(final Element ediRuleRoot, final Element parentElement) throws VelnonexException {
        // Anonymous subclass that overrides only the name. For example, a root named MSG_A01 gets
        // the type t_MSG_A01, and that name is never added to appliedRuleElement.
        final AppendHL7VenetianBlindComplexTypeStrategy strategy = new AppendHL7VenetianBlindComplexTypeStrategy
                (ediRuleRoot, this.extractor) {
            @Override
            public String getRuleElementName() {
                return "t_" + ediRuleRoot.getName();
            }
        };
        final Element complexTypeElement = applyTo(strategy, parentElement);
        // Attributes go onto the complex type returned for the message root, after the strategy
        // has built it.
        applyTo(new AppendHL7HWEDMessageAttributesStrategy(ediRuleRoot),  complexTypeElement);
    }

    private void appendElements(List<Element> elements, Element parentElement) throws VelnonexException {
        if (elements.isEmpty()) {
            return;
        }

        for (Element ruleElement: elements) {
            final VenetianBlindStrategy strategy = getApplyRuleElementStrategy(ruleElement);
            // A name already recorded skips the node together with its entire subtree. A second
            // segment with the same name is not descended into, so its children add nothing even
            // if they differ from the first.
            if (isNotApplied(strategy.getRuleElementName())) {
                final Element xsdElement = applyTo(strategy, parentElement);
                // The name is recorded only when the strategy returned an element. A null result
                // leaves the name free for a later node with the same name.
                if (xsdElement != null) {
                    setRuleElementApplied(strategy.getRuleElementName());

                    final List<Element> ruleElementChildren = ruleElement.elements();
                    if (ruleElementChildren.isEmpty()) {
                        // For a childless Element or SubElement, the strategy above was already a
                        // simple type strategy, so if this new one reports the same name, it is
                        // already recorded and nothing is added. For a childless Segment,
                        // SegmentGroup or CompositeElement, a simple type is added unless its name
                        // is already recorded.
                        appendSimpleTypeElement(ruleElement, parentElement);
                    } else {
                        // Children are appended to the same schema root, not nested, so every
                        // definition stays a sibling regardless of its depth in the rule.
                        appendElements(ruleElementChildren, parentElement);
                    }
                }
            }
        }
    }

    /**
     * An Element with children is treated as complex, while a SubElement is always simple. Any
     * unknown tag aborts the whole generation.
     */
    private VenetianBlindStrategy getApplyRuleElementStrategy(Element ruleElement) throws VelnonexException {
        final String name = ruleElement.getName();
        switch (name) {
            case "Segment":
            case "SegmentGroup":
            case "CompositeElement":
                return getComplexTypeStrategy(ruleElement);
            case "Element":
                final List<?> subElements = ruleElement.elements();
                return subElements.isEmpty() ? getSimpleTypeStrategy(ruleElement)
                        :  getComplexTypeStrategy(ruleElement);
            case "SubElement":
                return getSimpleTypeStrategy(ruleElement);
            default:
                throw new VelnonexException("Unknown rule element [" + name + "]!");
        }
    }

    private void appendSimpleTypeElement(Element ruleElement, Element parentElement) throws VelnonexException {
        final AppendHL7VenetianBlindSimpleTypeStrategy simpleTypeStrategy = getSimpleTypeStrategy(ruleElement);
        // Uses the same check-then-record guard as appendElements, so each simple type name is
        // appended at most once. Unlike there, the name is recorded even if applyTo returned null.
        if (isNotApplied(simpleTypeStrategy.getRuleElementName())) {
            applyTo(simpleTypeStrategy, parentElement);
            setRuleElementApplied(simpleTypeStrategy.getRuleElementName());
        }
    }

    private VenetianBlindStrategy getComplexTypeStrategy(Element ruleElement) {
        return new AppendHL7VenetianBlindComplexTypeStrategy(ruleElement, extractor);
    }

    /**
     * Typed to the concrete strategy so that appendSimpleTypeElement can read its name without a
     * cast.
     */
    private AppendHL7VenetianBlindSimpleTypeStrategy getSimpleTypeStrategy(Element ruleElement) {
        return new AppendHL7VenetianBlindSimpleTypeStrategy
                (ruleElement, extractor);
    }

    private void setRuleElementApplied(String elementName) {
        appliedRuleElement.add(elementName);
    }

    private boolean isNotApplied(String elementName) {
        return !appliedRuleElement.contains(elementName);
    }

    private Element applyTo(AppendNodeStrategy strategy) throws VelnonexException {
        return applyTo(strategy, null);
    }

    private Element applyTo(AppendNodeStrategy strategy, Element parentElement) throws VelnonexException {
        return  strategy.apply(parentElement);
    }
}
