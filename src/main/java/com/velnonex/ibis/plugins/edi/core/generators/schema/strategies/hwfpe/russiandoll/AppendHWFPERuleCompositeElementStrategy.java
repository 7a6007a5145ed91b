/*
 * Turns a rule composite element into a standalone xsd:element. apply creates the element in the
 * XML Schema namespace and names it with the string the extractor derives from the stored rule
 * element. It then lets a new AppendLoopStrategy over that same rule element work on it. The
 * parentElement argument is never read, so the result comes back unattached and placing it in the
 * schema tree is up to the caller.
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

public class AppendHWFPERuleCompositeElementStrategy implements AppendNodeStrategy {

  private final Namespace namespace = new Namespace("xsd", "http://www.w3.org/2001/XMLSchema");
  private static final String ELEMENT = "element";
  private final Element ruleComplexElement;
  private final RuleElementNameExtractor extractor;

  public AppendHWFPERuleCompositeElementStrategy(Element ruleComplexElement, RuleElementNameExtractor extractor) {
    this.ruleComplexElement = ruleComplexElement;
    this.extractor = extractor;
  }

  @Override
  public Element apply(Element parentElement) throws VelnonexException {
    Element xsdComplexElement = createElement(ELEMENT);
    xsdComplexElement.addAttribute("name", extractor.getRuleElementName(ruleComplexElement));
    (new AppendLoopStrategy(ruleComplexElement)).apply(xsdComplexElement);
    return xsdComplexElement;
  }

  private Element createElement(String name) {
    // Pairing the local name with the namespace makes the element carry the xsd prefix.
    return DocumentHelper.createElement(new QName(name, namespace));
  }

}
