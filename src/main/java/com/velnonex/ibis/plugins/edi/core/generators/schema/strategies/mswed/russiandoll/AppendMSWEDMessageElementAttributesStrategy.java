/*
 * Adds the message-level xsd:attribute declarations for MSWED messages by overriding the
 * per-attribute hooks of AppendMessageAttributesStrategy. Each hook creates a new attribute
 * element through AppendElementStrategy with parentElement as the parent and marks it optional,
 * except type, which is marked mandatory. Only the type hook reads the rule element. The others
 * ignore their ruleElement argument and emit the same declaration every time.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.mswed.russiandoll;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendElementStrategy;
import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.AppendMessageAttributesStrategy;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import org.dom4j.Element;

public class AppendMSWEDMessageElementAttributesStrategy extends AppendMessageAttributesStrategy {

  private static final String ATTRIBUTE = "attribute";

  public AppendMSWEDMessageElementAttributesStrategy(Element ruleElement) {
    super(ruleElement);
  }

  @Override
  protected void appendNameAttribute(Element ruleElement, Element parentElement) {
    Element nameAttribute = (new AppendElementStrategy(ATTRIBUTE)).apply(parentElement);
    appendOptionalAttribute(nameAttribute, "name");
  }

  @Override
  protected void appendAssociationAttribute(Element ruleElement, Element parentElement) throws VelnonexException {
    Element associationAttribute = (new AppendElementStrategy(ATTRIBUTE)).apply(parentElement);
    String attributeName = "assoc_assigned";
    appendOptionalAttribute(associationAttribute, attributeName);
  }

  @Override
  protected void appendAgencyAttribute(Element ruleElement, Element parentElement) throws VelnonexException {
    Element agencyAttribute = (new AppendElementStrategy(ATTRIBUTE)).apply(parentElement);
    appendOptionalAttribute(agencyAttribute, "agency");
  }

  @Override
  protected void appendReleaseAttribute(Element ruleElement, Element parentElement) throws VelnonexException {
    Element releaseAttribute = (new AppendElementStrategy(ATTRIBUTE)).apply(parentElement);
    appendOptionalAttribute(releaseAttribute, "release");
  }

  @Override
  protected void appendVersionAttribute(Element ruleElement, Element parentElement) throws VelnonexException {
    Element versionAttribute = (new AppendElementStrategy(ATTRIBUTE)).apply(parentElement);
    appendOptionalAttribute(versionAttribute, "version");
  }

  @Override
  protected void appendTypeAttribute(Element ruleElement, Element parentElement) throws VelnonexException {
    Element typeAttribute = (new AppendElementStrategy(ATTRIBUTE)).apply(parentElement);
    String attributeName = "type";
    appendMandatoryAttribute(typeAttribute, attributeName);
    // A missing type attribute defaults to an empty string, so fixed is added only when
    // StringUtil.isSet accepts the text. For example, a rule with type="ORDERS" yields a
    // declaration with fixed="ORDERS", while a rule with no type gets no fixed value.
    String type = ruleElement.attributeValue("type", "");
    if (StringUtil.isSet(type)) {
      typeAttribute.addAttribute("fixed", type);
    }
  }

}
