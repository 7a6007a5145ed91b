/*
 * Builds an XML Schema document from an HWED rule document in flat form, where each rule element's
 * type is defined once as a top-level definition under the schema root. generate creates the root
 * and lets strategies add the enveloper reference and enveloper segments. It then adds the message
 * complex type with its attributes and walks the rule tree. A set of already emitted rule element
 * names is shared between the enveloper segment strategy, through overridden hooks, and the body
 * walk, so a name reached again is skipped along with its children. generate reads the enveloper
 * field, which stays null until setEnveloper is called.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.hwed;

import com.velnonex.ibis.plugins.edi.core.generators.schema.EDIRuleSchemaGenerator;
import com.velnonex.ibis.plugins.edi.core.generators.schema.EDIRuleWithEnveloper;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendNodeStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendVenetianBlindEnveloperReferenceStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.CreateElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.RuleElementNameExtractor;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.VenetianBlindStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.AppendHWEDMessageAttributesStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.venetianblind.AppendHWEDVenetianBlindComplexTypeStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.venetianblind.AppendHWEDVenetianBlindSimpleTypeStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.venetianblind.AppendVenetianBlindEnveloperSegmentsStrategy;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.HashSet;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class HWEDRuleVenetianBlindSchemaGenerator implements EDIRuleSchemaGenerator, EDIRuleWithEnveloper {
	
	private static final String SCHEMA = "schema";

	/**
	 * Holds the names reported by the strategies' getRuleElementName once their node was emitted;
	 * it is never cleared, so within one generate call it spans both the enveloper segments and
	 * the message body.
	 */
	private final HashSet<String> appliedRuleElement = new HashSet<>();
	private final Document ediRule;
	private final RuleElementNameExtractor extractor;
	
	private Document enveloper;
	
	public HWEDRuleVenetianBlindSchemaGenerator(Document ediRule, RuleElementNameExtractor extractor) {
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
		Element root = this.applyTo(new CreateElementStrategy(SCHEMA));
		
		this.applyTo(new AppendVenetianBlindEnveloperReferenceStrategy(ediRuleRootName, this.enveloper, this.extractor), root);
		this.applyTo(this.getAppendEnveloperSegmentsStrategy(), root);

		// The message type is added before the body walk, and its name is not recorded in the
		// applied set.
		this.appendMessageElement(ediRuleRoot, root);
		this.appendElements(ediRuleRoot.elements(), root);
		
		return DocumentHelper.createDocument(root);
	}
	
	private AppendNodeStrategy getAppendEnveloperSegmentsStrategy() {
		// Besides the strategy choice, these hooks expose the applied-name set, so names emitted
		// for enveloper segments are skipped later in the message body.
		return new AppendVenetianBlindEnveloperSegmentsStrategy(this.enveloper) {
			@Override
			protected VenetianBlindStrategy getSimpleTypeStrategy(Element ruleElement) throws VelnonexException {
				return HWEDRuleVenetianBlindSchemaGenerator.this.getSimpleTypeStrategy(ruleElement);
			}
			
			@Override
			protected VenetianBlindStrategy getApplyRuleElementStrategy(Element ruleElement) throws VelnonexException {
				return HWEDRuleVenetianBlindSchemaGenerator.this.getApplyRuleElementStrategy(ruleElement);
			}
			
			@Override
			protected boolean isNotApplied(String ruleElementName) {
				return HWEDRuleVenetianBlindSchemaGenerator.this.isNotApplied(ruleElementName);
			}
			
			@Override
			protected void setRuleElementApplied(String ruleElementName) {
				HWEDRuleVenetianBlindSchemaGenerator.this.setRuleElementApplied(ruleElementName);
			}
		};
	}
	
	private void appendMessageElement(Element ediRuleRoot, Element parentElement) throws VelnonexException {
		// Overrides the type name to t_ plus the rule root name; for example, a root named ORDERS
		// gives t_ORDERS.
		AppendHWEDVenetianBlindComplexTypeStrategy strategy = new AppendHWEDVenetianBlindComplexTypeStrategy(ediRuleRoot, this.extractor) {
			@Override
			public String getRuleElementName() {
				return "t_" + ediRuleRoot.getName();
			}
		};
		
		Element complexTypeElement = this.applyTo(strategy, parentElement);
		// The attributes go onto the complex type element that the strategy returned.
		this.applyTo(new AppendHWEDMessageAttributesStrategy(ediRuleRoot), complexTypeElement);
	}
	
	/**
	 * Every definition is appended to the same parentElement, the schema root, at every depth; the
	 * recursion never passes down a new parent.
	 */
	private void appendElements(List<Element> elements, Element parentElement) throws VelnonexException {
			
		if (elements.isEmpty()) { // if no child within specific element
			return;
		}
		
		for (Element ruleElement : elements) {
			VenetianBlindStrategy strategy = this.getApplyRuleElementStrategy(ruleElement);

			// A name already emitted is skipped together with its whole subtree, relying on the
			// children of its first occurrence; for example, a second Segment with an earlier
			// Segment's name adds nothing.
			if (this.isNotApplied(strategy.getRuleElementName())) {
				Element xsdElement = this.applyTo(strategy, parentElement);
				
				if (xsdElement != null) {
					// Recorded before descending, so the same name met inside its own subtree is
					// skipped too; a null result records nothing and leaves the children
					// unvisited.
					this.setRuleElementApplied(strategy.getRuleElementName());
					
					List<Element> ruleElementChildren = ruleElement.elements();
					if (ruleElementChildren.isEmpty()) {
						// Leaves also get a simple type definition. For an Element leaf, the
						// dispatch above already used a simple type strategy, so this one is
						// emitted only if its name is not yet recorded.
						this.appendSimpleTypeElement(ruleElement, parentElement);
					} else {
						this.appendElements(ruleElementChildren, parentElement);
					}
				}
			}
		}
	}
	
	/**
	 * Groups, segments and composites map to complex type definitions, and Element maps to a
	 * simple type; any other name, Qualifier included, throws and aborts generation.
	 */
	private VenetianBlindStrategy getApplyRuleElementStrategy(Element ruleElement) throws VelnonexException {
		String name = ruleElement.getName();

		switch (name) {
		case "SegmentGroup":
		case "Segment":
		case "CompositeElement":
			return this.getComplexTypeStrategy(ruleElement);
		case "Element":
			return this.getSimpleTypeStrategy(ruleElement);
		default:
			throw new VelnonexException("Unknown rule element [" + name + "]!");
		}
	}
	
	/**
	 * Emits the simple type at most once per name, recording the name only after the strategy was
	 * applied.
	 */
	private void appendSimpleTypeElement(Element ruleElement, Element parentElement) throws VelnonexException {
		VenetianBlindStrategy simpleTypeStrategy = this.getSimpleTypeStrategy(ruleElement);

		if (this.isNotApplied(simpleTypeStrategy.getRuleElementName())) {
			this.applyTo(simpleTypeStrategy, parentElement);
			this.setRuleElementApplied(simpleTypeStrategy.getRuleElementName());
		}		
	}

	private VenetianBlindStrategy getComplexTypeStrategy(Element ruleElement) {
		return new AppendHWEDVenetianBlindComplexTypeStrategy(ruleElement, this.extractor);
	}
	
	private VenetianBlindStrategy getSimpleTypeStrategy(Element ruleElement) {
		return new AppendHWEDVenetianBlindSimpleTypeStrategy(ruleElement, this.extractor);
	}
	
	private void setRuleElementApplied(String elementName) {
		this.appliedRuleElement.add(elementName);
	}
	
	/**
	 * True while the name has not been recorded; lookups are exact string matches in the hash set.
	 */
	private boolean isNotApplied(String elementName) {
		return !this.appliedRuleElement.contains(elementName);
	}
	
	private Element applyTo(AppendNodeStrategy strategy) throws VelnonexException {
		return this.applyTo(strategy, null);
	}
	
	private Element applyTo(AppendNodeStrategy strategy, Element parentElement) throws VelnonexException {
		return strategy.apply(parentElement);
	}
}
