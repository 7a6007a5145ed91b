/*
 * Context-menu action that opens a dialog for creating a new single rule backed by master rule
 * data. getAddDialog pairs a fresh RepositoryRule from getNewRepositoryObject with new master data
 * typed by getDefaultTypeForNewRule, then opens a SingleBpmRuleDialog on a frame derived from the
 * constructor's owner.
 */
package com.velnonex.ibis.configuration.repository.content.views.bpmrules.actions;

import com.velnonex.ibis.configuration.module.wizard.StandardPanelsModuleEditorWizard;
import com.velnonex.ibis.configuration.repository.content.SingleBpmRule;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.dialogs.SingleBpmRuleDialog;
import com.velnonex.ibis.configuration.repository.content.views.dialogs.AbstractRepositoryObjectEditDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.SingleRuleMasterData;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.Action;

public abstract class SingleBpmRuleAddAction extends AbstractBpmRuleAddAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Used to resolve the dialog's parent frame; expected to be a Frame or a
	 * StandardPanelsModuleEditorWizard.
	 */
	private Component owner;

	public SingleBpmRuleAddAction(Component owner) {
		this.owner = owner;
		putValue(Action.NAME, BasePanel
				.getLangString("Repository.businessRules.add.contextMenu"));
		putValue(
				Action.SMALL_ICON,
				ImageServer.getInstance().getScaledImageIcon(
						"16x16/colored/context-menu_rule-new_16.png", 16, 16));
	}

	@Override
	protected AbstractRepositoryObjectEditDialog getAddDialog() {
		RepositoryObject repObj = getNewRepositoryObject();
		SingleRuleMasterData ruleData = SingleRuleMasterData.createNewInstance();
		// With no selectable types set, or a set containing DECISION_RULE, the type is
		// DECISION_RULE; otherwise it is the first type the set's iterator yields.
		ruleData.setRuleType(getDefaultTypeForNewRule());
		SingleBpmRule bpmRule = new SingleBpmRule(ruleData, (RepositoryRule) repObj,
				null);
		Frame ownerFrame = null;
		// a wizard owner is not a frame itself: use its top level ancestor
		if (owner instanceof StandardPanelsModuleEditorWizard) {
			ownerFrame = (Frame) ((StandardPanelsModuleEditorWizard) owner)
					.getTopLevelAncestor();
		} else {
			// An owner that is neither a wizard nor a Frame makes this cast throw
			// ClassCastException; a null owner gives a null parent frame.
			ownerFrame = (Frame) owner;
		}
		return new SingleBpmRuleDialog(ownerFrame, bpmRule,
				getDefaultDirectoryPathForNewObject(), true, true, getSelectableRuleTypes());
	}

}
