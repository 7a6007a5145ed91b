package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JLabel;

/**
 * Panel showing the Task Rule of a TWF tag together with its abstract and version.
 *
 */
public class TWFTaskRulePanel extends AbstractRulePanel {

  private static final long serialVersionUID = 1L;
  /**
   * This panel offers task rules only; the set is passed to the superclass.
   */
  private static final Set<RuleData.Type> RULE_TYPES = new HashSet<RuleData.Type>(1);
  static {
    RULE_TYPES.add(RuleData.Type.TASK_RULE);
  }

  private JLabel ruleCommentLabel = new JLabel(getLangString("RulePanel.RuleAbstract"));
  private JLabel ruleVersionLabel;
  private JLabel ruleVersionField;
  private MultilineLabel ruleCommentField;

  /**
   * Panel for BpmRules used in a <b>TWFTag</b> (TaskRule)
   *
   * @param tagName
   *          TWFTag-Name to read the corresponding Rules from
   * @param ruleUsedInGroupContext
   *          Whether the Rule is used in a group context
   * @param owner
   *          The owner component; if null, the IBISConfigurationSuite is used
   */
  public TWFTaskRulePanel(String tagName, boolean ruleUsedInGroupContext, Component owner) {
    // A null owner falls back to BasePanel.myIBISConfigurationSuite.
    super(RULE_TYPES, tagName, ruleUsedInGroupContext, owner == null ? BasePanel.myIBISConfigurationSuite : owner);
    // The abstract and version rows start hidden and are shown in updateRuleDataFields only when
    // the selected rule has content for them.
    this.ruleCommentLabel.setVisible(false);
    this.ruleCommentField = new MultilineLabel();
    this.ruleCommentField.setVisible(false);
    this.ruleVersionLabel = new JLabel(BasePanel.getLangString("RulePanel.UsedRuleVersion"));
    this.ruleVersionLabel.setVisible(false);
    this.ruleVersionField = new JLabel();
    this.ruleVersionField.setIcon(VERSION_TAGS_ICON);
    this.ruleVersionField.setVisible(false);
    addAsRow("RulePanel.TaskRule", this.ruleNameComponentContainer);
    addAsRow(this.ruleCommentLabel, this.ruleCommentField);
    addAsRow(this.ruleVersionLabel, this.ruleVersionField);
  }

  @Override
  protected void updateRuleDataFields() {
    super.updateRuleDataFields();
    // initialize hidden Rule components
    this.ruleVersionLabel.setVisible(false);
    this.ruleVersionField.setVisible(false);
    this.ruleVersionField.setText("");
    if (hasSelectedBpmRule()) {
      BpmRule selectedBpmRule = getSelectedBpmRule();
      this.ruleCommentField.setText(selectedBpmRule.getActualAbstract());
      // The abstract row is shown only for a non-empty abstract, judged from the text the field
      // now holds.
      this.ruleCommentLabel.setVisible(StringUtil.isSet(this.ruleCommentField.getText()));
      this.ruleCommentField.setVisible(StringUtil.isSet(this.ruleCommentField.getText()));
      // version display only possible with tag version
      if (StringUtil.isSet(selectedBpmRule.getRepositoryObject().getTagName())) {
        this.ruleVersionLabel.setVisible(true);
        this.ruleVersionField.setVisible(true);
        this.ruleVersionField.setText(selectedBpmRule.getRepositoryObject().getVersion());
      }
    }
    else {
      // With no rule selected, the abstract is cleared and its row hidden.
      this.ruleCommentField.setText("");
      this.ruleCommentLabel.setVisible(false);
      this.ruleCommentField.setVisible(false);
    }
  }

}
