/*
 * Shows the decision rule of a tag, restricted to the DECISION_RULE type passed to the parent
 * panel, with its repository path, version and XPath in read-only rows. The rule name rows come
 * from the inherited ruleNameComponentContainer. Each updateRuleDataFields call lets the parent
 * refresh first, then resets and refills this panel's own fields from the selected rule.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JLabel;

public class TWFDecisionRulePanel extends AbstractRulePanel {
    private static final long serialVersionUID = 1L;

    /**
     * One-element set handed to the parent constructor so the panel offers decision rules only.
     */
    private static final Set<RuleData.Type> RULE_TYPES = new HashSet<>(1);
    static {
        RULE_TYPES.add(RuleData.Type.DECISION_RULE);
    }

    private JLabel ruleVersionLabel;
    private JLabel ruleVersionField;
    private IBISJTextField ruleRepositoryPathField = IBISComponentFactory
        .createTextField().withName("RuleRepositoryPath");
    private IBISJTextArea ruleXPathTextArea;

    public TWFDecisionRulePanel(String tagName, boolean ruleUsedInGroupContext, Component owner) {
        super(RULE_TYPES, tagName, ruleUsedInGroupContext, owner);

        // Path and XPath are displayed, never edited here; their text comes only from
        // updateRuleDataFields.
        this.ruleRepositoryPathField.setEditable(false);
        this.ruleVersionLabel = new JLabel(BasePanel.getLangString("RulePanel.UsedRuleVersion"));
        // The version row starts hidden and appears only for a rule with a tag name.
        this.ruleVersionLabel.setVisible(false);
        this.ruleVersionField = new JLabel();
        this.ruleVersionField.setIcon(VERSION_TAGS_ICON);
        this.ruleVersionField.setVisible(false);

        this.ruleXPathTextArea = IBISComponentFactory.createTabTextArea(3, 0).withName("RuleXPath");
        this.ruleXPathTextArea.setEditable(false);

        // Rows are laid out in this order: rule name, repository path, version, XPath.
        addAsRow("RulePanel.DecisionRule", this.ruleNameComponentContainer);
        addAsRow("RulePanel.RuleRepositoryPath", this.ruleRepositoryPathField);
        addAsRow(this.ruleVersionLabel, this.ruleVersionField);
        addAsRow("RulePanel.RuleXPath", ScrollPaneFactory.createScrollPane(this.ruleXPathTextArea));
    }

    @Override
    protected void updateRuleDataFields() {
        super.updateRuleDataFields();

        // initialize hidden components
        this.ruleVersionLabel.setVisible(false);
        this.ruleVersionField.setVisible(false);
        this.ruleVersionField.setText("");
        // With a selected rule, the path and XPath are filled. Without one, both are cleared, and
        // the version row stays hidden from the reset above.
        if (hasSelectedBpmRule()) {
            BpmRule selectedBpmRule = getSelectedBpmRule();
            this.ruleRepositoryPathField.setText(selectedBpmRule.getRepositoryObject().getPath());
            // version display only possible with tag version
            if (StringUtil.isSet(selectedBpmRule.getRepositoryObject().getTagName())) {
                this.ruleVersionLabel.setVisible(true);
                this.ruleVersionField.setVisible(true);
                this.ruleVersionField.setText(selectedBpmRule.getRepositoryObject().getVersion());
            }
            this.ruleXPathTextArea.setText(getSelectedBpmRule().getActualXPath());
        }
        else {
            this.ruleRepositoryPathField.setText("");
            this.ruleXPathTextArea.setText("");
        }

        // Revalidation is needed because the version row's visibility may have changed the layout.
        revalidate();
    }

    @Override
    public String getComponentName() {
        return "TWFDecisionRule";
    }

}
