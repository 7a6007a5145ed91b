/*
 * Adds a rule type and a multi-language abstract to the shared rule data, reading both from a rule
 * XML element and writing them back out. The element constructor first lets the superclass check
 * the root name and read the name and portal rights. It then reads the abstract and maps the
 * required type attribute to a Type value. On output it extends the superclass document by putting
 * the type attribute and the abstract elements on the same root element.
 */
package com.velnonex.ibis.configuration.workflowtool.bpmrules;

import com.velnonex.ibis.configuration.utils.TranslatableText;

import org.dom4j.Document;
import org.dom4j.Element;

public abstract class AbstractMasterRuleData extends AbstractRuleData {

  private static final long serialVersionUID = 1L;

  private static final String ELEMENT_NAME_ABSTRACT = "abstract";

  protected Type ruleType;

  private TranslatableText translatableAbstract;

  public AbstractMasterRuleData() {
    super();
    this.translatableAbstract = new TranslatableText("");
    // A rule built without XML starts as a decision rule, and subclasses such as RuleSetData read
    // ruleType to pick their join operator.
    ruleType = Type.DECISION_RULE;
  }

  public AbstractMasterRuleData(Element ruleElement) {
    super(ruleElement);
    translatableAbstract = getTranslatableElementValue(ruleElement, ELEMENT_NAME_ABSTRACT);

    // Matching ignores case, so "task_rule" gives TASK_RULE, and "ROUTING_RULE" is read as
    // DECISION_RULE, so it is written back as DECISION_RULE.
    String ruletypeString = ruleElement.attributeValue("type");
    if (ruletypeString == null) {
      throw new IllegalArgumentException("Missing type attribute");
    } else if (ruletypeString.equalsIgnoreCase(Type.TASK_RULE.toString())) {
      ruleType = Type.TASK_RULE;
    } else if (ruletypeString.equalsIgnoreCase(Type.DECISION_RULE.toString())
        || ruletypeString.equalsIgnoreCase("ROUTING_RULE")) {
      ruleType = Type.DECISION_RULE;
    } else if (ruletypeString.equalsIgnoreCase(Type.DATA_RULE.toString())) {
      ruleType = Type.DATA_RULE;
    } else if (ruletypeString.equalsIgnoreCase(Type.ACTION_RULE.toString())) {
      ruleType = Type.ACTION_RULE;
    } else {
      throw new IllegalArgumentException("Illegal type value");
    }
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData#getRuleType()
   */
  @Override
  public Type getRuleType() {
    return ruleType;
  }

  public void setRuleType(Type type) {
    this.ruleType = type;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData#getAbstract()
   */
  @Override
  public String getAbstract() {
    return getTranslatableAbstract().getDefaultLanguageText();
  }

  public void setAbstract(String abstractText) {
    getTranslatableAbstract().setDefaultLanguageText(abstractText);
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData#getTranslatableAbstract()
   */
  @Override
  public TranslatableText getTranslatableAbstract() {
    return translatableAbstract;
  }

  public void setTranslatableAbstract(TranslatableText translatableAbstract) {
    this.translatableAbstract = translatableAbstract;
  }

  @Override
  public Document asDom4JDocument() {
    Document dom4JDocument = super.asDom4JDocument();
    Element rootElement = dom4JDocument.getRootElement();
    // The enum name written here is the same text the constructor matches when the document is
    // read back.
    rootElement.addAttribute("type", ruleType.toString());
    addTranslatableTextElements(rootElement, getTranslatableAbstract(), ELEMENT_NAME_ABSTRACT);
    return dom4JDocument;
  }
}
