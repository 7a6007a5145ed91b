/*
 * Builds the xsd:element for a rule segment. The name comes from the extractor applied to the
 * stored segment, and an AppendLoopStrategy over that same segment is then run on the new element.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwfpe.russiandoll;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendLoopStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendNodeStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.RuleElementNameExtractor;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class AppendHWFPERuleSegmentStrategy implements AppendNodeStrategy {

  private final Namespace namespace = new Namespace("xsd", "http://www.w3.org/2001/XMLSchema");
  private static final String ELEMENT = "element";
  private final Element ruleSegment;
  private final RuleElementNameExtractor extractor;

  public AppendHWFPERuleSegmentStrategy(Element ruleSegment, RuleElementNameExtractor extractor) {
    this.ruleSegment = ruleSegment;
    this.extractor = extractor;
  }

  @Override
  public Element apply(Element parentElement) throws VelnonexException {
    // A fresh element is created on every call and returned. An VelnonexException from the extractor
    // or the loop strategy is not caught here and reaches the caller.
    Element xsdSegment = createElement(ELEMENT);
    // The name attribute is set before the loop strategy runs, so that strategy already sees the
    // final name on the element it receives.
    xsdSegment.addAttribute("name", extractor.getRuleElementName(ruleSegment));
    (new AppendLoopStrategy(ruleSegment)).apply(xsdSegment);
    return xsdSegment;
  }

  private Element createElement(String name) {
    return DocumentHelper.createElement(new QName(name, namespace));
  }

}
