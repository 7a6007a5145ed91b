/*
 * Builds an XSD document in the Russian Doll style for an MSWED rule document, together with
 * declarations drawn from a separate enveloper document. The enveloper must be supplied through
 * setEnveloper before generate, because generate passes it to the reference strategy and inspects
 * it to pick the enveloper segment strategy. The top-level rule nodes go into a repeatable choice.
 * Deeper levels are built by appendElements, which maps each rule node to an XSD node through a
 * strategy chosen by name, recursing into children with nested complexType and sequence pairs. The
 * enveloper segment strategies reuse this same name-to-strategy mapping.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.mswed;

import com.velnonex.ibis.plugins.edi.core.generators.schema.EDIRuleSchemaGenerator;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendNodeStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendRussianDollEnveloperReferenceStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.CreateElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.RuleElementNameExtractor;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll.AppendHWEDRuleCompositeElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll.AppendHWEDRuleElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll.AppendHWEDRuleQualifierElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll.AppendHWEDRuleSegmentGroupStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll.AppendHWEDRuleSegmentStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.russiandoll.AppendRussianDollEnveloperSegmentsStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.mswed.russiandoll.AppendMSWEDEnveloperFixedLengthRussianDollSimpleTypeStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.mswed.russiandoll.AppendMSWEDMessageElementAttributesStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.mswed.russiandoll.AppendMSWEDRussianDollSimpleTypeStrategy;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Generates a Rule Message XSD for MSWED EDI message in the
 * Russian Doll structure.
 */
@SuppressWarnings("unchecked")
public class MSWEDRuleRussianDollSchemaGenerator implements EDIRuleSchemaGenerator {

   private static final String SCHEMA = "schema";
   private static final String ELEMENT = "element";
   private static final String COMPLEX_TYPE = "complexType";
   private static final String SEQUENCE = "sequence";
   private static final String CHOICE = "choice";
   private static final String MIN_OCCURS = "minOccurs";
   private static final String MAX_OCCURS = "maxOccurs";
   private static final String UNBOUNDED = "unbounded";

   /**
    * Used together with the next constant to locate the first Segment and its first Element inside
    * the enveloper.
    */
   private static final String RULE_SEGMENT = "Segment";
   private static final String RULE_ELEMENT = "Element";
   
   private final Document ediRule;
   private final RuleElementNameExtractor extractor;
   
   /**
    * Not set by the constructor; setEnveloper must be called before generate, which reads this
    * document's root.
    */
   private Document enveloper;
   
   public MSWEDRuleRussianDollSchemaGenerator(Document ediRule, RuleElementNameExtractor extractor) {
      this.ediRule = ediRule;
      this.extractor = extractor;
   }
   
   public void setEnveloper(Document enveloper) {
      this.enveloper = enveloper;
   }

   @Override
   public Document generate() throws VelnonexException {
      Element ediRuleRoot = ediRule.getRootElement();
      String ediRuleRootName = ediRuleRoot.getName();
      
      Element root = applyTo(new CreateElementStrategy(SCHEMA));
      // Besides the rule root name, the reference strategy also receives the enveloper and the
      // extractor.
      applyTo(new AppendRussianDollEnveloperReferenceStrategy(ediRuleRootName, enveloper, extractor), root);
      // The strategy returned depends on whether the enveloper is fixed length; see
      // isFixedLengthEnveloper.
      applyTo(getAppendEnveloperSegmentsStrategy(), root);
      
      Element xsdElement = applyTo(new AppendElementStrategy(ELEMENT), root);
      xsdElement.addAttribute("name", ediRuleRootName);
      
      Element complexTypeElement = applyTo(new AppendElementStrategy(COMPLEX_TYPE), xsdElement);
      // With minOccurs 1 and maxOccurs unbounded, the top-level declarations may appear in any
      // order and any number of times, as long as one is present. For example, declarations A and
      // B accept A, B A, or A A B.
      Element choiceElement = applyTo(new AppendElementStrategy(CHOICE), complexTypeElement);
      choiceElement.addAttribute(MIN_OCCURS, "1");
      choiceElement.addAttribute(MAX_OCCURS, UNBOUNDED);
     
      // Only the top level uses the choice; every deeper level gets a sequence from
      // createComplexTypeSequence.
      appendElements(ediRuleRoot.elements(), choiceElement);
      // Receives the rule root itself and runs on the complexType after the choice has been
      // filled.
      applyTo(new AppendMSWEDMessageElementAttributesStrategy(ediRuleRoot), complexTypeElement);
      
      return DocumentHelper.createDocument(root);
   }
   
   // Appends XSD declarations for the given rule elements, recursing into their children.
   private void appendElements(List<Element> elements, Element parentElement) throws VelnonexException {
      // An empty child list ends the recursion.
      if (elements.isEmpty()) {
         return;
      }
      
      for (Element ruleElement : elements) {
         Element xsdElement = applyTo(getApplyRuleElementStrategy(ruleElement), parentElement);

         // A null result drops this rule node and every node below it from the schema.
         if (xsdElement == null) {
            continue;
         }

         parentElement.add(xsdElement);

         List<Element> ruleElementChildren = ruleElement.elements();
         // Leaf rule nodes get a simple type from the MSWED simple type strategy instead of nested
         // content.
         if (ruleElementChildren.isEmpty()) {
            applyTo(getSimpleTypeStrategy(ruleElement), xsdElement);
            continue;
         }     
         
         Element sequenceElement = createComplexTypeSequence(xsdElement);
         // Now for its children
         appendElements(ruleElementChildren, sequenceElement);
      }
   }

   private AppendNodeStrategy getSimpleTypeStrategy(Element ruleElement) {
      return new AppendMSWEDRussianDollSimpleTypeStrategy(ruleElement);
   }
   
   /**
    * Qualifier is the only name whose strategy is built without the extractor; any unlisted name
    * throws.
    */
   private AppendNodeStrategy getApplyRuleElementStrategy(Element ruleElement) throws VelnonexException {
      String name = ruleElement.getName();
      switch (name) {
      case "SegmentGroup":
         return new AppendHWEDRuleSegmentGroupStrategy(ruleElement, extractor);
      case "Segment":
         return new AppendHWEDRuleSegmentStrategy(ruleElement, extractor);
      case "CompositeElement":
         return new AppendHWEDRuleCompositeElementStrategy(ruleElement, extractor);         
      case "Element":         
         return new AppendHWEDRuleElementStrategy(ruleElement, extractor);
      case "Qualifier":
         return new AppendHWEDRuleQualifierElementStrategy(ruleElement);
      default:
         throw new VelnonexException("Unknown rule element [" + name + "]!");
      }
   }
   
   /**
    * Both anonymous subclasses map enveloper rule nodes with this generator's own name-to-strategy
    * mapping. They differ only in the simple type given to leaves, which is the fixed-length
    * variant when the enveloper qualifies.
    */
   private AppendNodeStrategy getAppendEnveloperSegmentsStrategy() {
      AppendNodeStrategy enveloperStrategy;
      if (isFixedLengthEnveloper(enveloper)) {
         enveloperStrategy = new AppendRussianDollEnveloperSegmentsStrategy(enveloper) {
            
            @Override
            protected AppendNodeStrategy getSimpleTypeStrategy(Element ruleElement) throws VelnonexException {
               return new AppendMSWEDEnveloperFixedLengthRussianDollSimpleTypeStrategy(ruleElement);
            }
            
            @Override
            protected AppendNodeStrategy getApplyRuleElementStrategy(Element ruleElement) throws VelnonexException {
               // The qualified this calls the outer generator's method rather than the overriding
               // method itself, which would otherwise recurse without end.
               return MSWEDRuleRussianDollSchemaGenerator.this.getApplyRuleElementStrategy(ruleElement);
            }
           
         };
      } else {
         enveloperStrategy = new AppendRussianDollEnveloperSegmentsStrategy(enveloper) {
            
            @Override
            protected AppendNodeStrategy getSimpleTypeStrategy(Element ruleElement) {
               // A non-fixed-length enveloper gets the same leaf simple type as the message body.
               return MSWEDRuleRussianDollSchemaGenerator.this.getSimpleTypeStrategy(ruleElement);
            }
            
            @Override
            protected AppendNodeStrategy getApplyRuleElementStrategy(Element ruleElement) throws VelnonexException {
               return MSWEDRuleRussianDollSchemaGenerator.this.getApplyRuleElementStrategy(ruleElement);
            }
           
         };
      }
     
      
      return enveloperStrategy;
   }
   /*
    * The enveloper is treated as fixed length if the first Element of its
    * first Segment has a "posStart" attribute.
    */
   private boolean isFixedLengthEnveloper(Document enveloper) {
      // dom4j's element(name) returns the first child with that name, or null. So the enveloper
      // root needs a Segment child that itself has an Element child.
      Element element = enveloper
            .getRootElement()
            .element(RULE_SEGMENT)
            .element(RULE_ELEMENT);      
      // Only the presence of posStart matters; its value is never read.
      return element.attribute("posStart") != null;
   }
   
   /**
    * Passes null as the parent; it is called only for the schema root.
    */
   private Element applyTo(AppendNodeStrategy strategy) throws VelnonexException {
      return applyTo(strategy, null);
   }

   private Element applyTo(AppendNodeStrategy strategy, Element parentElement) throws VelnonexException {
      return strategy.apply(parentElement);
   }
   
   /**
    * Returns the inner sequence so that the recursion can add children to it directly.
    */
   private Element createComplexTypeSequence(Element parentElement) throws VelnonexException {
      Element complexTypeElement = applyTo(new AppendElementStrategy(COMPLEX_TYPE), parentElement);
      return applyTo(new AppendElementStrategy(SEQUENCE), complexTypeElement);
   }
}
