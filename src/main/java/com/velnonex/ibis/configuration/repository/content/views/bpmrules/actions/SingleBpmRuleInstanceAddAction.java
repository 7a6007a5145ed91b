/*
 * Context-menu action that opens a dialog for creating an instance of a single rule. getAddDialog
 * asks the subclass for the selected rule. If it carries master data, the new instance data refers
 * to that master's repository UUID and linked data loader and is initialised from it. With no
 * selection, the instance starts with an empty master UUID and a fresh loader built for the
 * current user. Either way the data is paired with a new RepositoryRule and shown in a
 * SingleBpmRuleDialog.
 */
package com.velnonex.ibis.configuration.repository.content.views.bpmrules.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.wizard.StandardPanelsModuleEditorWizard;
import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.SingleBpmRule;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.dialogs.SingleBpmRuleDialog;
import com.velnonex.ibis.configuration.repository.content.views.dialogs.AbstractRepositoryObjectEditDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.LinkedRuleDataLoader;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.SingleRuleInstanceData;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.SingleRuleMasterData;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.Action;

public abstract class SingleBpmRuleInstanceAddAction extends
		AbstractBpmRuleAddAction {

	private static final long serialVersionUID = 1L;

	private Component owner;

	public SingleBpmRuleInstanceAddAction(Component owner) {
		this.owner = owner;
		putValue(Action.NAME, BasePanel
				.getLangString("Repository.businessRules.addInstance.contextMenu"));
		putValue(
				Action.SMALL_ICON,
				ImageServer.getInstance().getScaledImageIcon(
						"16x16/colored/context-menu_rule-instance-new_16.png",
						16, 16));
		putValue(Action.ACCELERATOR_KEY, null);
	}

	@Override
	protected AbstractRepositoryObjectEditDialog getAddDialog() {
		BpmRule masterBpmRule = getSelectedBpmRule();
		SingleBpmRule bpmRule = null;
		if (masterBpmRule != null) {
			// A selected rule whose data is not SingleRuleMasterData cannot act as master, so no
			// dialog is returned and callers must cope with null.
			if (!(masterBpmRule.getRuleData() instanceof SingleRuleMasterData)) {
				return null;
			}
			RepositoryObject repObj = getNewRepositoryObject();
			SingleRuleInstanceData ruleData = new SingleRuleInstanceData(
					masterBpmRule.getRepositoryObject().getUUID(),
					masterBpmRule.getLinkedRuleDataLoader());
			// Called after construction, once the instance data holds the master's UUID and
			// loader.
			ruleData.initDefaultsFromMaster();
			bpmRule = new SingleBpmRule(ruleData, (RepositoryRule) repObj, null);
		} else {
			RepositoryObject repObj = getNewRepositoryObject();
			LinkedRuleDataLoader ruleDataLoader = new BpmRule.LinkedRuleDataLoaderImpl(
					null, CurrentUser.getName());
			// An empty master UUID is passed because no rule was selected; the loader is built
			// with null as its first argument and the current user's name.
			SingleRuleInstanceData ruleData = new SingleRuleInstanceData("",
					ruleDataLoader);
			bpmRule = new SingleBpmRule(ruleData, (RepositoryRule) repObj, null);
		}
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

	/**
	 * 
	 * @return currently selected rule; may be null!
	 */
	protected abstract BpmRule getSelectedBpmRule();

}
