/*
 * Appends global schema definitions for the interchange header and trailer segments of an
 * enveloper document into one parent element. apply looks up both segments, then walks each
 * segment tree depth first. For every node it appends the definition produced by a
 * subclass-supplied strategy, and for a leaf it also appends a simple type. Subclasses supply the
 * strategies and an applied-name registry, so a name already defined is never appended twice.
 * Every definition goes flat into the same parent, and apply returns that parent unchanged.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwed.venetianblind;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendNodeStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendVenetianBlindEnveloperReferenceStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.VenetianBlindStrategy;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Base class for injecting the enveloper segments into the given parent
 * element. <p>Usage: Invoke <code>apply(Element parentElement)</code>
 * to inject the enveloper segments into the given parent element.</p>
 */
public abstract class AppendVenetianBlindEnveloperSegmentsStrategy implements AppendNodeStrategy {

  private final AppendVenetianBlindEnveloperReferenceStrategy referenceStrategy;
  private final Document enveloper;

  public AppendVenetianBlindEnveloperSegmentsStrategy(Document enveloper) {
    // Built with an empty argument and used only to locate the header and trailer segments in the
    // enveloper.
    referenceStrategy = new AppendVenetianBlindEnveloperReferenceStrategy("");
    this.enveloper = enveloper;
  }

  @Override
  public Element apply(Element parentElement) throws VelnonexException {
    appendEnveloperHeaderSegments(parentElement);
    // Returns the parent itself rather than a new node, because the definitions are added directly
    // beneath it.
    return parentElement;
  }

  private void appendEnveloperHeaderSegments(Element parentElement) throws VelnonexException {
    // A null enveloper appends nothing.
    if(enveloper != null) {
      // Header comes before trailer, and a segment that the reference strategy does not find is
      // skipped.
      List<Element> segments = new ArrayList<>(2);
      Element headerElement = referenceStrategy.getInterchangeHeaderElement(enveloper);
      if(headerElement != null) {
        segments.add(headerElement);
      }
      Element trailerElement = referenceStrategy.getInterchangeTrailerElement(enveloper);
      if(trailerElement != null) {
        segments.add(trailerElement);
      }
      appendElements(segments, parentElement);
    }
  }

  private void appendElements(List<Element> elements, Element parentElement) throws VelnonexException {
    if(elements.isEmpty()) {
      return;
    }

    for(Element ruleElement : elements) {
      VenetianBlindStrategy strategy = getApplyRuleElementStrategy(ruleElement);
      // An already applied name is skipped along with its whole subtree, so a shared segment or
      // composite is walked once.
      if(isNotApplied(strategy.getRuleElementName())) {
        Element xsdElement = applyTo(strategy, parentElement);
        // A null result leaves the name unregistered and skips the children, so a later node with
        // the same name can try again.
        if(xsdElement != null) {
          // Registered before recursing, so a descendant with the same name is not appended again.
          setRuleElementApplied(strategy.getRuleElementName());
          List<Element> ruleElementChildren = ruleElement.elements();
          if(ruleElementChildren.isEmpty()) {
            appendSimpleTypeElement(ruleElement, parentElement);
          }
          else {
            appendElements(ruleElementChildren, parentElement);
          }
        }
      }
    }
  }

  private Element applyTo(AppendNodeStrategy strategy, Element parentElement) throws VelnonexException {
    return strategy.apply(parentElement);
  }

  private void appendSimpleTypeElement(Element ruleElement, Element parentElement) throws VelnonexException {
    VenetianBlindStrategy simpleTypeStrategy = getSimpleTypeStrategy(ruleElement);

    if(isNotApplied(simpleTypeStrategy.getRuleElementName())) {
      applyTo(simpleTypeStrategy, parentElement);
      setRuleElementApplied(simpleTypeStrategy.getRuleElementName());
    }
  }

  protected abstract VenetianBlindStrategy getSimpleTypeStrategy(Element ruleElement) throws VelnonexException;

  protected abstract VenetianBlindStrategy getApplyRuleElementStrategy(Element ruleElement) throws VelnonexException;

  protected abstract void setRuleElementApplied(String ruleElementName);

  protected abstract boolean isNotApplied(String ruleElementName);
}
