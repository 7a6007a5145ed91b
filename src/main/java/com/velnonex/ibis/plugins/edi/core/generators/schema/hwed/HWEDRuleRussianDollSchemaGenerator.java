/*
 * Builds an XML Schema document from an HWED rule document in nested form, where each rule element
 * becomes an element declaration whose anonymous complex type holds its children. generate creates
 * the schema root and lets strategies add the enveloper reference and enveloper segments. It then
 * declares the message element, named after the rule root, and walks the rule tree recursively
 * into that element's sequence. Every node comes from an AppendNodeStrategy applied to a parent,
 * and the name-based strategy choice is shared with the enveloper segment strategy through
 * overridden hooks. generate reads the enveloper field, which stays null until setEnveloper is
 * called.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.hwed;

import com.velnonex.ibis.plugins.edi.core.generators.schema.EDIRuleSchemaGenerator;
import com.velnonex.ibis.plugins.edi.core.generators.schema.EDIRuleWithEnveloper;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendNodeStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendRussianDollEnveloperReferenceStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.CreateElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.RuleElementNameExtractor;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.AppendHWEDMessageAttributesStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll.AppendHWEDRuleCompositeElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll.AppendHWEDRuleElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll.AppendHWEDRuleQualifierElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll.AppendHWEDRuleSegmentGroupStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll.AppendHWEDRuleSegmentStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll.AppendHWEDRussianDollSimpleTypeStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll.AppendRussianDollEnveloperSegmentsStrategy;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class HWEDRuleRussianDollSchemaGenerator implements EDIRuleSchemaGenerator, EDIRuleWithEnveloper {
	
	private static final String SCHEMA = "schema";
	private static final String ELEMENT = "element";
	private static final String COMPLEX_TYPE = "complexType";
	private static final String SEQUENCE = "sequence";
	
	/**
	 * Rule document read by generate; its root element's name becomes the message element name,
	 * and its child elements drive the recursion.
	 */
	private final Document ediRule;
	private final RuleElementNameExtractor extractor;
	
	/**
	 * Not final and null until setEnveloper runs; generate passes it as is to both enveloper
	 * strategies.
	 */
	private Document enveloper;
	
	public HWEDRuleRussianDollSchemaGenerator(Document ediRule, RuleElementNameExtractor extractor) {
		this.ediRule = ediRule;
		this.extractor = extractor;
	}
	
	@Override
	public void setEnveloper(Document enveloper) {
		this.enveloper = enveloper;
	}
	
	@Override
	public Document generate() throws VelnonexException {
		Element ediRuleRoot = this.ediRule.getRootElement();
		String ediRuleRootName = ediRuleRoot.getName();
		// Created with no parent, so the schema element starts a new tree that is finally wrapped
		// into the returned document.
		Element root = (Element) this.applyTo(new CreateElementStrategy(SCHEMA));

		// The enveloper parts are applied to the root before the message element declaration is
		// added below.
		this.applyTo(new AppendRussianDollEnveloperReferenceStrategy(ediRuleRootName, this.enveloper, this.extractor), root);
		this.applyTo(this.getAppendEnveloperSegmentsStrategy(), root);
		
		Element xsdElement = (Element) this.applyTo(new AppendElementStrategy(ELEMENT), root);
		xsdElement.addAttribute("name", ediRuleRootName);
		
		Element complexTypeElement = (Element) this.applyTo(new AppendElementStrategy(COMPLEX_TYPE), xsdElement);
		Element sequenceElement = (Element) this.applyTo(new AppendElementStrategy(SEQUENCE), complexTypeElement);
		
		// Fills the sequence with one declaration per top-level rule element; for example, a root
		// holding a SegmentGroup and a Segment yields two entries, each recursing into its own
		// children.
		appendElements(ediRuleRoot.elements(), sequenceElement);
		
		// Applied last, to the complex type rather than the sequence, once all body declarations
		// are in place.
		this.applyTo(new AppendHWEDMessageAttributesStrategy(ediRuleRoot), complexTypeElement);
		
		return DocumentHelper.createDocument(root);
		}
	
	private AppendNodeStrategy getAppendEnveloperSegmentsStrategy() {
		// The anonymous subclass routes the segment strategy's per-element hooks back to this
		// generator, so enveloper segments are mapped by the same name switch and simple type
		// strategy as the message body.
		return new AppendRussianDollEnveloperSegmentsStrategy(this.enveloper) {
			@Override
			protected AppendNodeStrategy getSimpleTypeStrategy(Element ruleElement) throws VelnonexException {
				return HWEDRuleRussianDollSchemaGenerator.this.getSimpleTypeStrategy(ruleElement);
			}
			
			@Override
			protected AppendNodeStrategy getApplyRuleElementStrategy(Element ruleElement) throws VelnonexException {
				return HWEDRuleRussianDollSchemaGenerator.this.getApplyRuleElementStrategy(ruleElement);
			}
		};
	}
		
	/**
	 * Depth-first walk in which each rule element becomes a declaration under parentElement;
	 * leaves get a simple type, and elements with children get a complexType/sequence that the
	 * recursion fills.
	 */
	private void appendElements(List<Element> elements, Element parentElement) throws VelnonexException {
			
		if (elements.isEmpty()) { // if no child within specific element
			return;
		}
		
		for (Element ruleElement : elements) {
			Element xsdElement = (Element) this.applyTo(this.getApplyRuleElementStrategy(ruleElement), parentElement);
			
			// A null result from the chosen strategy drops this rule element and its whole subtree
			// from the schema.
			if (xsdElement != null) {
				parentElement.add(xsdElement);
				List ruleElementChildren = ruleElement.elements();
				if (ruleElementChildren.isEmpty()) {
					// A rule element without child elements gets its value type from the simple
					// type strategy, applied to the new declaration.
					this.applyTo(this.getSimpleTypeStrategy(ruleElement), xsdElement);
				} else {
					// For example, a Segment with two Element children yields
					// element/complexType/sequence holding two child declarations.
					Element sequenceElement = this.createComplexTypeSequence(xsdElement);
					this.appendElements(ruleElementChildren, sequenceElement);
				}
			}
		}
	}
	
	private AppendNodeStrategy getSimpleTypeStrategy(Element ruleElement) {
		return new AppendHWEDRussianDollSimpleTypeStrategy(ruleElement);
	}
	
	/**
	 * Matches the rule element's exact, case-sensitive name; only the Qualifier strategy is built
	 * without the extractor.
	 */
	private AppendNodeStrategy getApplyRuleElementStrategy(Element ruleElement) throws VelnonexException {
		String name = ruleElement.getName();

		switch (name) {
		case "SegmentGroup":
			return new AppendHWEDRuleSegmentGroupStrategy(ruleElement, this.extractor);
		case "Segment":
			return new AppendHWEDRuleSegmentStrategy(ruleElement, this.extractor);
		case "CompositeElement":
			return new AppendHWEDRuleCompositeElementStrategy(ruleElement, this.extractor);
		case "Element":
			return new AppendHWEDRuleElementStrategy(ruleElement, this.extractor);
		case "Qualifier":
			return new AppendHWEDRuleQualifierElementStrategy(ruleElement);
		default:
			// Any other name aborts generation with this exception, so no document is returned.
			throw new VelnonexException("Unknown rule element [" + name + "]!");
		}
}
	
	/**
	 * Parentless form, used only to create the schema root.
	 */
	private Node applyTo(AppendNodeStrategy strategy) throws VelnonexException {
		return this.applyTo(strategy, null);
	}
	
	private Node applyTo(AppendNodeStrategy strategy, Element parentElement) throws VelnonexException {
		return strategy.apply(parentElement);
	}

	/**
	 * Returns the inner sequence, not the complex type, so callers can add child declarations
	 * straight into it.
	 */
	private Element createComplexTypeSequence(Element parentElement) throws VelnonexException {
		Element complexTypeElement = (Element) this.applyTo(new AppendElementStrategy(COMPLEX_TYPE), parentElement);
		return (Element) this.applyTo(new AppendElementStrategy(SEQUENCE), complexTypeElement);
	}
}
