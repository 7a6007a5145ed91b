/*
 * Context-menu action that opens a dialog for creating a new rule set. getAddDialog takes a fresh
 * RepositoryRule from the inherited getNewRepositoryObject and wraps it with new rule set data
 * typed by getDefaultTypeForNewRule. It then opens a BpmRuleSetDialog on a frame derived from the
 * owner given at construction.
 */
package com.velnonex.ibis.configuration.repository.content.views.bpmrules.actions;

import com.velnonex.ibis.configuration.module.wizard.StandardPanelsModuleEditorWizard;
import com.velnonex.ibis.configuration.repository.content.BpmRuleSet;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.dialogs.BpmRuleSetDialog;
import com.velnonex.ibis.configuration.repository.content.views.dialogs.AbstractRepositoryObjectEditDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleSetData;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.Action;

public abstract class BpmRuleSetAddAction extends AbstractBpmRuleAddAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Used to resolve the dialog's parent frame; expected to be a Frame or a
	 * StandardPanelsModuleEditorWizard.
	 */
	private Component owner;

	public BpmRuleSetAddAction(Component owner) {
		this.owner = owner;
		putValue(Action.NAME, BasePanel
				.getLangString("Repository.businessRuleSets.add.contextMenu"));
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
		// The cast holds as long as getNewRepositoryObject returns the RepositoryRule the base
		// class creates.
		BpmRuleSet bpmRule = new BpmRuleSet(ruleData, (RepositoryRule) repObj,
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
		return new BpmRuleSetDialog(ownerFrame, bpmRule,
				getDefaultDirectoryPathForNewObject(), true, true, getSelectableRuleTypes());
	}

}
