package com.velnonex.ibis.configuration.workflowtool.bpmrules;

import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Map;
import java.util.Set;

import org.dom4j.Document;

/**
 * is either a single rule or a composite rule composed by multiple rule.
 */
public interface RuleData {

  /**
   * defines a right based set of process roles.
   * 
   */
  enum PortalRight {
    /**
     * Constant names are stored in the portalRights type attribute and matched case-insensitively.
     * Renaming one makes stored rights be skipped.
     */
    VIEW, EDIT
  }

  enum Type {
    /**
     * Constant names are the stored type attribute. Renaming one makes existing rule documents
     * fail to parse.
     */
    TASK_RULE, DECISION_RULE, DATA_RULE, ACTION_RULE
  }

  public static class Factory {
    /**
     * construct a RuleData object from a given rule definition.
     */
    public static RuleData newInstance(Document ruleDocument, LinkedRuleDataLoader ruleDataLoader) throws VelnonexException {
      // Dispatches on the root element name. "ruleSet" gives a RuleSetData, and "rule" gives
      // instance or master single-rule data. Any other root throws VelnonexException. ruleDataLoader
      // is passed on only for instance data.
      if (RuleSetData.ROOT_ELEMENT_NAME.equals(ruleDocument.getRootElement().getName())) {
        return new RuleSetData(ruleDocument.getRootElement());
      } else if ("rule".equals(ruleDocument.getRootElement().getName())) {
        if (SingleRuleInstanceData.isSingleRuleInstanceDataElement(ruleDocument.getRootElement())) {
          return new SingleRuleInstanceData(ruleDocument.getRootElement(), ruleDataLoader);
        } else {
          return new SingleRuleMasterData(ruleDocument.getRootElement());
        }
      }

      throw new VelnonexException("invalid rule data");
    }
  }

  /**
   * is true if the data element contains a set of rules.
   */
  boolean isRuleSet();

  /**
   * is true if the data element represents a single rule.
   */
  boolean isSingleRule();

  String getName();

  void setName(String name);

  TranslatableText getTranslatableName();

  void setTranslatableName(TranslatableText translatableName);

  /**
   *
   * @return abstract text in default language
   */
  String getAbstract();

  /**
   * @return all languages abstract text
   */
  TranslatableText getTranslatableAbstract();

  Type getRuleType();

  Set<String> getPortalProcessRoles(PortalRight portalRight);

  void setPortalProcessRoles(PortalRight portalRight, Set<String> portalProcessRoles);

  /**
   * get all processRoles defined in this Rule
   */
  Map<PortalRight, Set<String>> getAllPortalProcessRoles();

  void setAllPortalProcessRoles(Map<PortalRight, Set<String>> portalProcessRoles);

  /**
   * converts the rule tree to a dom4j document
   */
  public Document asDom4JDocument();
}
