/*
 * Builds a named XSD complex type for a message, segment group, segment, composite element or
 * element that has children. apply adds a complexType named "ct_" plus the extracted rule name to
 * the parent and gives it a sequence. For each child rule element it adds an element declaration
 * whose type names a separate global "ct_" or "st_" type. Those referenced types are only named
 * here; this class never appends their definitions. A child with an unknown tag aborts generation
 * with a VelnonexException, and the nodes added before it stay in the parent.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.venetianblind;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendLoopStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendNodeStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.RuleElementNameExtractor;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.VenetianBlindStrategy;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

import org.dom4j.Element;

/**
 * Encapsulates the logic to create a XSD complex type element
 * for rule elements of type message, segment or composite element.
 * <p>Usage: Invoke <code>apply(Element xsdParent)</code> to create
 * the XSD complex type element as child of the provided parent element.</p>
 */
public class AppendHWEDVenetianBlindComplexTypeStrategy implements VenetianBlindStrategy {

  private static final String COMPLEX_TYPE = "complexType";
  private static final String SEQUENCE = "sequence";
  private static final String ELEMENT = "element";
  private static final String NAME = "name";
  private static final String TYPE = "type";

  /**
   * Rule element whose direct children become the sequence members, in document order.
   */
  private final Element ruleElement;
  private final RuleElementNameExtractor extractor;

  public AppendHWEDVenetianBlindComplexTypeStrategy(Element ruleElement, RuleElementNameExtractor extractor) {
    this.ruleElement = ruleElement;
    this.extractor = extractor;
  }

  @Override
  public Element apply(Element parentElement) throws VelnonexException {
    Element complexTypeElement = applyTo(new AppendElementStrategy(COMPLEX_TYPE), parentElement);
    complexTypeElement.addAttribute(NAME, getRuleElementName());
    Element sequenceElement = applyTo(new AppendElementStrategy(SEQUENCE), complexTypeElement);

    // Uses the children of the rule element, not of the XSD parent; a rule element with no
    // children yields an empty sequence.
    List<Element> children = ruleElement.elements();
    for(Element childElement : children) {
      Element element = applyTo(new AppendElementStrategy(ELEMENT), sequenceElement);
      element.addAttribute(NAME, extractor.getRuleElementName(childElement));
      element.addAttribute(TYPE, getRuleElementReferenceName(childElement));
      // Applied last, after the name and type attributes are already on the declaration it
      // receives.
      applyTo(new AppendLoopStrategy(childElement), element);
    }
    return complexTypeElement;
  }

  /**
   * Derives the type reference from a child's tag by building a throwaway strategy and asking only
   * for its name. For example, a Segment that the extractor names "X" gives "ct_X", and a
   * childless Element named "Y" gives "st_Y".
   */
  private String getRuleElementReferenceName(Element element) throws VelnonexException {
    String name = element.getName();

    switch(name) {
    case "SegmentGroup":
    case "Segment":
    case "CompositeElement":
      return getComplexTypeStrategy(element).getRuleElementName();
    case "Element":
      // A leaf Element refers to a simple type; an Element with children refers to a complex type.
      if(element.elements().isEmpty()) {
        return getSimpleTypeStrategy(element).getRuleElementName();
      }
      else {
        return getComplexTypeStrategy(element).getRuleElementName();
      }
    case "Message":
      // Uses the tag rather than the extractor, so every Message child refers to "t_Message".
      return "t_" + name;
    default:
      throw new VelnonexException("Unknown rule element [" + name + "]!");
    }
  }

  private VenetianBlindStrategy getSimpleTypeStrategy(Element element) {
    return new AppendHWEDVenetianBlindSimpleTypeStrategy(element, extractor);
  }

  private VenetianBlindStrategy getComplexTypeStrategy(Element element) {
    return new AppendHWEDVenetianBlindComplexTypeStrategy(element, extractor);
  }

  @Override
  public String getRuleElementName() {
    return "ct_" + extractor.getRuleElementName(ruleElement);
  }

  private Element applyTo(AppendNodeStrategy strategy, Element parentElement) throws VelnonexException {
    return strategy.apply(parentElement);
  }
}
