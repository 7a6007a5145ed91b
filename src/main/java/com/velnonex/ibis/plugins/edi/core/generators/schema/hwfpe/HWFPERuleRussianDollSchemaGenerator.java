/*
 * Builds an XSD document describing an HWFPE rule document in the Russian Doll style, where each
 * declaration nests its child types inline. generate creates the schema root, adds the enveloper
 * reference, declares one element named after the rule root, and fills its sequence by walking the
 * rule tree through appendElements. Each rule node becomes an XSD node through a strategy chosen
 * by its name. Leaves receive a simple type, and nodes with children receive a nested complexType
 * and sequence built by the same recursion.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.hwfpe;

import com.velnonex.ibis.plugins.edi.core.generators.schema.EDIRuleSchemaGenerator;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendNodeStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendRussianDollEnveloperReferenceStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.CreateElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.RuleElementNameExtractor;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwfpe.AppendHWFPEMessageElementAttributesStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwfpe.russiandoll.AppendHWFPERuleCompositeElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwfpe.russiandoll.AppendHWFPERuleElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwfpe.russiandoll.AppendHWFPERuleSegmentGroupStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwfpe.russiandoll.AppendHWFPERuleSegmentStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwfpe.russiandoll.AppendHWFPERussianDollSimpleTypeStrategy;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Generates a Rule Message XSD for HWFPE EDI message in the
 * Russian Doll structure.
 */
@SuppressWarnings("unchecked")
public class HWFPERuleRussianDollSchemaGenerator implements EDIRuleSchemaGenerator {

   private static final String SCHEMA = "schema";
   private static final String ELEMENT = "element";
   private static final String COMPLEX_TYPE = "complexType";
   private static final String SEQUENCE = "sequence";
   
   /**
    * Rule document read by generate; the name of its root becomes the name of the top-level
    * declaration.
    */
   private final Document ediRule;
   /**
    * Handed to every rule-node strategy; this class never calls it itself.
    */
   private final RuleElementNameExtractor extractor;
   
   public HWFPERuleRussianDollSchemaGenerator(Document ediRule, RuleElementNameExtractor extractor) {
      this.ediRule = ediRule;
      this.extractor = extractor;
   }

   @Override
   public Document generate() throws VelnonexException {
      Element ediRuleRoot = ediRule.getRootElement();
      String ediRuleRootName = ediRuleRoot.getName();
      
      // The schema root has no parent, so the one-argument applyTo passes null.
      Element root = (Element) applyTo(new CreateElementStrategy(SCHEMA));
      applyTo(new AppendRussianDollEnveloperReferenceStrategy(ediRuleRootName), root);
      
      // For a rule root named Msg this gives an element named Msg, with a complexType and sequence
      // beneath it that receive the root's children.
      Element xsdElement = (Element) applyTo(new AppendElementStrategy(ELEMENT), root);
      xsdElement.addAttribute("name", ediRuleRootName);
      
      Element complexTypeElement = (Element) applyTo(new AppendElementStrategy(COMPLEX_TYPE), xsdElement);
      Element sequenceElement = (Element) applyTo(new AppendElementStrategy(SEQUENCE), complexTypeElement);
      
      // Only the root's children are declared here, because the root itself is the element created
      // above.
      appendElements(ediRuleRoot.elements(), sequenceElement);
      // Given the rule root itself rather than its children, and run only after the sequence has
      // been filled.
      applyTo(new AppendHWFPEMessageElementAttributesStrategy(ediRuleRoot), complexTypeElement);
      
      return DocumentHelper.createDocument(root);
   }
   
   // Appends XSD declarations for the given rule elements, recursing into their children.
   private void appendElements(List<Element> elements, Element parentElement) throws VelnonexException {
      // An empty list ends the recursion; the loop below would do nothing for it anyway.
      if (elements.isEmpty()) {
         return;
      }
      
      for (Element ruleElement : elements) {
         Element xsdElement = (Element) applyTo(getApplyRuleElementStrategy(ruleElement), parentElement);

         // A strategy may return null, and then this rule node and its whole subtree are left out
         // of the schema.
         if (xsdElement == null) {
            continue;
         }

         parentElement.add(xsdElement);

         List<Element> ruleElementChildren = ruleElement.elements();
         // A rule node with no child elements is a leaf, so it gets a simple type and no nested
         // content.
         if (ruleElementChildren.isEmpty()) {
            applyTo(getSimpleTypeStrategy(ruleElement), xsdElement);
            continue;
         }
         
         // For example, SegmentGroup > Segment > Element yields a complexType/sequence under the
         // group's node, another under the segment's node, and a simple type on the element's
         // node.
         Element sequenceElement = createComplexTypeSequence(xsdElement);
         // Now for its children
         appendElements(ruleElementChildren, sequenceElement);
      }
   }
   
   /**
    * Chooses by the exact, case-sensitive rule node name; any other name throws and aborts
    * generate.
    */
   private AppendNodeStrategy getApplyRuleElementStrategy(Element ruleElement) throws VelnonexException {
      String name = ruleElement.getName();
      switch (name) {
      case "SegmentGroup":
         return new AppendHWFPERuleSegmentGroupStrategy(ruleElement, extractor);
      case "Segment":         
         return new AppendHWFPERuleSegmentStrategy(ruleElement, extractor);
      case "CompositeElement":
         return new AppendHWFPERuleCompositeElementStrategy(ruleElement, extractor);         
      case "Element":         
         return new AppendHWFPERuleElementStrategy(ruleElement, extractor);
      default:
         throw new VelnonexException("Unknown rule element [" + name + "]!");
      }
   }

   private AppendNodeStrategy getSimpleTypeStrategy(Element ruleElement) {
      return new AppendHWFPERussianDollSimpleTypeStrategy(ruleElement);
   }

   private Node applyTo(AppendNodeStrategy strategy) throws VelnonexException {
      return applyTo(strategy, null);
   }

   /**
    * Every strategy call goes through here; the parent may be null.
    */
   private Node applyTo(AppendNodeStrategy strategy, Element parentElement) throws VelnonexException {
      return strategy.apply(parentElement);
   }
   
   /**
    * Returns the inner sequence rather than the complexType, so callers can add children to it
    * directly.
    */
   private Element createComplexTypeSequence(Element parentElement) throws VelnonexException {
      Element complexTypeElement = (Element) applyTo(new AppendElementStrategy(COMPLEX_TYPE), parentElement);
      return (Element) applyTo(new AppendElementStrategy(SEQUENCE), complexTypeElement);
   }

}
