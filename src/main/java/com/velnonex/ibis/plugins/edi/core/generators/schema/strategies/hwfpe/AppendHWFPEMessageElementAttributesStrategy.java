/*
 * Supplies the HWFPE form of the message attributes by overriding each hook of the inherited
 * message attributes strategy. Each hook appends an "attribute" child to the parent and passes the
 * attribute name to an inherited helper. Name, association, agency, release and version use the
 * optional helper, while type uses the mandatory one.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.hwfpe;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendMessageAttributesStrategy;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import org.dom4j.Element;

/**
 * Each override ignores the rule element except appendTypeAttribute.
 */
public class AppendHWFPEMessageElementAttributesStrategy extends AppendMessageAttributesStrategy {

  private static final String ATTRIBUTE = "attribute";

  public AppendHWFPEMessageElementAttributesStrategy(Element ruleElement) {
    super(ruleElement);
  }

  @Override
  protected void appendNameAttribute(Element ruleElement, Element parentElement) {
    Element nameAttribute = new AppendElementStrategy(ATTRIBUTE).apply(parentElement);
    appendOptionalAttribute(nameAttribute, "name");
  }

  @Override
  protected void appendAssociationAttribute(Element ruleElement, Element parentElement) throws VelnonexException {
    Element associationAttribute = new AppendElementStrategy(ATTRIBUTE).apply(parentElement);
    // The association hook writes the name "assoc_assigned" instead of a name derived from the
    // rule element.
    String attributeName = "assoc_assigned";
    appendOptionalAttribute(associationAttribute, attributeName);
  }

  @Override
  protected void appendAgencyAttribute(Element ruleElement, Element parentElement) throws VelnonexException {
    Element agencyAttribute = new AppendElementStrategy(ATTRIBUTE).apply(parentElement);
    appendOptionalAttribute(agencyAttribute, "agency");
  }

  @Override
  protected void appendReleaseAttribute(Element ruleElement, Element parentElement) throws VelnonexException {
    Element releaseAttribute = new AppendElementStrategy(ATTRIBUTE).apply(parentElement);
    appendOptionalAttribute(releaseAttribute, "release");
  }

  @Override
  protected void appendVersionAttribute(Element ruleElement, Element parentElement) throws VelnonexException {
    Element versionAttribute = new AppendElementStrategy(ATTRIBUTE).apply(parentElement);
    appendOptionalAttribute(versionAttribute, "version");
  }

  @Override
  protected void appendTypeAttribute(Element ruleElement, Element parentElement) throws VelnonexException {
    Element typeAttribute = new AppendElementStrategy(ATTRIBUTE).apply(parentElement);
    String attributeName = "type";
    appendMandatoryAttribute(typeAttribute, attributeName);
    // An absent type attribute is read as an empty string, so no fixed value is added. A rule
    // element with type="ORDERS" adds fixed="ORDERS".
    String type = ruleElement.attributeValue("type", "");
    if(StringUtil.isSet(type)) {
      typeAttribute.addAttribute("fixed", type);
    }
  }
}
