/*
 * Maps a rule segment group to an xsd:element whose name comes from the extractor. Each apply call
 * creates the element fresh in the XML Schema namespace, gives it to an AppendLoopStrategy built
 * on the stored segment group, and returns it.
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

public class AppendHWFPERuleSegmentGroupStrategy implements AppendNodeStrategy {

  private final Namespace namespace = new Namespace("xsd", "http://www.w3.org/2001/XMLSchema");
  private static final String ELEMENT = "element";
  private final Element ruleSegmentGroup;
  private final RuleElementNameExtractor extractor;

  public AppendHWFPERuleSegmentGroupStrategy(Element ruleSegmentGroup, RuleElementNameExtractor extractor) {
    this.ruleSegmentGroup = ruleSegmentGroup;
    this.extractor = extractor;
  }

  @Override
  public Element apply(Element parentElement) throws VelnonexException {
    Element xsdSegmentGroup = createElement(ELEMENT);
    // If the extractor throws a VelnonexException, nothing after this runs and no element is
    // returned.
    xsdSegmentGroup.addAttribute("name", extractor.getRuleElementName(ruleSegmentGroup));
    (new AppendLoopStrategy(ruleSegmentGroup)).apply(xsdSegmentGroup);
    return xsdSegmentGroup;
  }

  private Element createElement(String name) {
    // Each instance builds its own Namespace object; only the ELEMENT constant is shared across
    // instances.
    return DocumentHelper.createElement(new QName(name, namespace));
  }

}
