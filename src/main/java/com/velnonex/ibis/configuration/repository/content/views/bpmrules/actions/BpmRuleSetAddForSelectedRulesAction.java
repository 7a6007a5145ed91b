/*
 * Action that opens a rule set dialog pre-filled with the single rules the user has selected.
 * getAddDialog builds a new rule set like the plain rule set action, but parents the dialog on the
 * shared configuration suite window. It then adds the single rules from the subclass-supplied
 * selection, and if any were added, takes the set's type from the first contained rule instead of
 * the default.
 */
package com.velnonex.ibis.configuration.repository.content.views.bpmrules.actions;

import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleSet;
import com.velnonex.ibis.configuration.repository.content.SingleBpmRule;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.dialogs.BpmRuleSetDialog;
import com.velnonex.ibis.configuration.repository.content.views.dialogs.AbstractRepositoryObjectEditDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleSetData;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

/**
 * Like {@link BpmRuleSetAddAction} plus: An implementing class has
 * to provide selected rules if there are any
 */
public abstract class BpmRuleSetAddForSelectedRulesAction extends
		AbstractBpmRuleAddAction {

	private static final long serialVersionUID = 1L;

	protected BpmRuleSetAddForSelectedRulesAction() {
		super();
		putValue(Action.NAME, BasePanel
				.getLangString("Repository.businessRuleSets.addForSelectedRules.contextMenu"));
		putValue(
				Action.SMALL_ICON,
				ImageServer.getInstance().getScaledImageIcon(
						"16x16/colored/context-menu_rule-set-new_16.png", 16,
						16));
		putValue(Action.ACCELERATOR_KEY, null);
	}

	@Override
	protected AbstractRepositoryObjectEditDialog getAddDialog() {
		RepositoryObject repObj = getNewRepositoryObject();
		RuleSetData ruleData = RuleSetData.createNewInstance();
		ruleData.setRuleType(getDefaultTypeForNewRule());
		BpmRuleSet bpmRule = new BpmRuleSet(ruleData, (RepositoryRule) repObj,
				null);
		BpmRuleSetDialog dialog = new BpmRuleSetDialog(
				BasePanel.myIBISConfigurationSuite, bpmRule,
				getDefaultDirectoryPathForNewObject(), true, true, getSelectableRuleTypes());
		// Entries for which isSingleRule is false are skipped; each kept entry is cast to
		// SingleBpmRule.
		List<SingleBpmRule> rulesToAdd = new ArrayList<SingleBpmRule>();
		for (BpmRule selectedRule : getSelectedRules()) {
			if (selectedRule.isSingleRule()) {
				rulesToAdd.add((SingleBpmRule) selectedRule);
			}
		}
		// With no single rules the dialog keeps the default type; the type update comes after
		// addRules because it depends on the rules already in the dialog.
		if (!rulesToAdd.isEmpty()) {
			dialog.addRules(rulesToAdd);
			dialog.setRuleTypeAccordingToFirstContainedRule();
		}
		return dialog;
	}

	/**
	 * 
	 * @return currently selected rules; may be empty!
	 */
	protected abstract List<BpmRule> getSelectedRules();

}
