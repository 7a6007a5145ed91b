/*
 * Produces the xsd:element for a single rule element by the same steps as the composite, segment
 * and segment-group variants. A new element in the XML Schema namespace is named through the
 * extractor and then passed to an AppendLoopStrategy built on the stored rule element.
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

public class AppendHWFPERuleElementStrategy implements AppendNodeStrategy {

  private final Namespace namespace = new Namespace("xsd", "http://www.w3.org/2001/XMLSchema");
  private static final String ELEMENT = "element";
  private final Element ruleElement;
  private final RuleElementNameExtractor extractor;

  public AppendHWFPERuleElementStrategy(Element ruleElement, RuleElementNameExtractor extractor) {
    this.ruleElement = ruleElement;
    this.extractor = extractor;
  }

  @Override
  public Element apply(Element parentElement) throws VelnonexException {
    Element xsdElement = createElement(ELEMENT);
    xsdElement.addAttribute("name", extractor.getRuleElementName(ruleElement));
    (new AppendLoopStrategy(ruleElement)).apply(xsdElement);
    return xsdElement;
  }

  private Element createElement(String name) {
    return DocumentHelper.createElement(new QName(name, namespace));
  }

}
