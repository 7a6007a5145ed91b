/*
 * Lets the user pick a decision rule or a data rule and, below the rule row, shows the version of
 * the selected rule when its repository object has a tag name. The allowed rule types are fixed in
 * RULE_TYPES and passed to the superclass. The version row is refreshed each time the superclass
 * updates the rule data fields.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.panels.from;

import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;
import com.velnonex.ibis.configuration.workflowtool.dialogs.AbstractRulePanel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JLabel;

public class BpmRuleSelectionPanel extends AbstractRulePanel {

	private static final long serialVersionUID = 1L;
	/**
	 * The initial capacity of 2 matches the two rule types added in the static block; every
	 * instance shares this set.
	 */
	private static final Set<RuleData.Type> RULE_TYPES = new HashSet<RuleData.Type>(2);
	
	static {
		RULE_TYPES.add(RuleData.Type.DECISION_RULE);
		RULE_TYPES.add(RuleData.Type.DATA_RULE);
	}
	
	private final JLabel ruleVersionLabel = new JLabel(BasePanel.getLangString("RulePanel.UsedRuleVersion"));
	private final JLabel ruleVersionField;
	
	public BpmRuleSelectionPanel(final String tagName, final boolean ruleUsedInGroupContext, final Component owner) {
		super(RULE_TYPES, tagName, ruleUsedInGroupContext, owner);
		// The version row starts hidden, and only updateRuleDataFields shows it.
		ruleVersionLabel.setVisible(false);
		ruleVersionField = new JLabel();
		ruleVersionField.setIcon(VERSION_TAGS_ICON);
		ruleVersionField.setVisible(false);
		addAsRow("RulePanel.Rule", ruleNameComponentContainer);
		addAsRow(ruleVersionLabel, ruleVersionField);
	}

	@Override
	protected void updateRuleDataFields() {
		super.updateRuleDataFields();
		// Resetting first makes an earlier version disappear when no rule, or a rule without a
		// tag, is selected.
		ruleVersionLabel.setVisible(false);
		ruleVersionField.setVisible(false);
		ruleVersionField.setText("");
		if (hasSelectedBpmRule()) {
			BpmRule selectedBpmRule = getSelectedBpmRule();
			if (StringUtil.isSet(selectedBpmRule.getRepositoryObject().getTagName())) {
				ruleVersionLabel.setVisible(true);
				ruleVersionField.setVisible(true);
				ruleVersionField.setText(selectedBpmRule.getRepositoryObject().getVersion());
			}
		}
		// Revalidates so the layout takes in the rows whose visibility just changed.
		revalidate();
	}
}
