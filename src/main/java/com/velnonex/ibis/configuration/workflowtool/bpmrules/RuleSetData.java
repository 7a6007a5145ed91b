/*
 * Represents a set of rules as one expression string in which each member rule appears as
 * ruleUUID('...'). The element constructor builds that string from a list of rule uuid elements
 * when present, and otherwise takes a stored xPath element's text unchanged. Member uuids are
 * recovered by pattern matching the string. On output only the xPath element is written, so a list
 * that is read in is written back as an expression.
 */
package com.velnonex.ibis.configuration.workflowtool.bpmrules;

import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * has an xPath expression that holds references to contained SingleRules by UUIDs
 * is used when we have rule sets in the rule service.
 */
public class RuleSetData extends AbstractMasterRuleData {

  private static final long serialVersionUID = 1L;

  public static final String ROOT_ELEMENT_NAME = "ruleSet";

  private static final String ELEMENT_NAME_RULES = "rules";

  private static final String ELEMENT_NAME_CONTAINED_RULE = "rule";

  private static final String ATTRIBUTE_NAME_UUID = "uuid";

  private static final String ELEMENT_NAME_XPATH = "xPath";

  /**
   * Group 1 captures the word characters and hyphens between the quotes, so ruleUUID('ab-12')
   * yields ab-12, while a uuid with any other character is not matched at all.
   */
  public static final Pattern XPATH_RULE_UUID_PATTERN = Pattern.compile("ruleUUID\\('([\\w-]+)'\\)");

  private String xPathWithRuleUUIDs = "";

  /**
   * the default constructor
   */
  public RuleSetData() {
  };

  public RuleSetData(Element ruleElement) {
    // The superclass reads the type attribute first, so ruleType is already set when
    // setContainedRuleUUIDs picks the join operator from it.
    super(ruleElement);
    Element containedRulesElement = ruleElement.element(ELEMENT_NAME_RULES);
    // When a rules element exists, any xPath element is ignored, even if both are present.
    if (containedRulesElement != null) {
      List<String> containedRuleUUIDs = new ArrayList<>();
      @SuppressWarnings("unchecked")
      List<Element> containedRuleElements = containedRulesElement.elements(ELEMENT_NAME_CONTAINED_RULE);
      for (Element containedRuleElement : containedRuleElements) {
        String uuid = containedRuleElement.attributeValue(ATTRIBUTE_NAME_UUID);
        if (StringUtil.isSet(uuid)) {
          containedRuleUUIDs.add(uuid);
        }
      }

      setContainedRuleUUIDs(containedRuleUUIDs);
    } else {
      Element xPathElement = ruleElement.element(ELEMENT_NAME_XPATH);
      if (xPathElement != null) {
        xPathWithRuleUUIDs = xPathElement.getText();
      }
    }
  }

  /**
   * This creates a new RuleSetData instance.
   */
  public static RuleSetData createNewInstance() {
    return new RuleSetData();
  }

  /*
   * @see com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData#isRuleSet()
   */
  @Override
  public boolean isRuleSet() {
    return true;
  }

  /*
   * @see com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData#isSingleRule()
   */
  @Override
  public boolean isSingleRule() {
    return false;
  }

  public Set<String> getContainedRuleUUIDs() {
    // Recomputed from the expression on each call, and the returned set loses both order and
    // duplicates.
    return getUUIDsInXPathWithRuleUUIDsString(xPathWithRuleUUIDs);
  }

  public static Set<String> getUUIDsInXPathWithRuleUUIDsString(String xPathWithRuleUUIDs) {
    Set<String> containedRuleUUIDs = new HashSet<>();
    Matcher matcher = XPATH_RULE_UUID_PATTERN.matcher(xPathWithRuleUUIDs);
    while( matcher.find()) {
      containedRuleUUIDs.add(matcher.group(1));
    }
    return containedRuleUUIDs;
  }

  /**
   * @param uuids
   */
  public void setContainedRuleUUIDs(List<String> uuids) {

    // For uuids a, b, c, a task or data rule set gives ruleUUID('a') | ruleUUID('b') |
    // ruleUUID('c'), any other type joins them with and, and an empty list gives an empty string.
    String joinOperator = "and"; //this is the default join operator for rule sets
    if (ruleType == Type.TASK_RULE || ruleType == Type.DATA_RULE) {
      joinOperator = "|";
    }
    StringBuilder combinedExpressionBuilder = new StringBuilder();
    Iterator<String> iterator = uuids.iterator();
    while (iterator.hasNext()) {
      String ruleUUID = iterator.next();
      combinedExpressionBuilder.append("ruleUUID('").append(ruleUUID).append("')");
      if (iterator.hasNext()) {
        combinedExpressionBuilder.append(" ").append(joinOperator).append(" ");
      }
    }

    xPathWithRuleUUIDs = combinedExpressionBuilder.toString();
  }

  public String getXPathWithRuleUUIDs() {
    return xPathWithRuleUUIDs;
  }

  public void setXPathWithRuleUUIDs(String xPathWithRuleUUIDs) {
    this.xPathWithRuleUUIDs = xPathWithRuleUUIDs;
  }

  @Override
  protected String getRootElementName() {
    return ROOT_ELEMENT_NAME;
  }

  @Override
  public Document asDom4JDocument() {
    Document dom4JDocument = super.asDom4JDocument();
    // Appended after the name, portal rights, type and abstract that the superclass chain has
    // already added.
    Element xPathWithRuleUUIDsElement = dom4JDocument.getRootElement().addElement(ELEMENT_NAME_XPATH);
    xPathWithRuleUUIDsElement.setText(xPathWithRuleUUIDs);
    return dom4JDocument;
  }
}
