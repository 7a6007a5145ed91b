/*
 * Wraps a BPDRulePanel for the business-rule dialogs and exchanges rules with them only as
 * BpmRuleLink objects that hold a repository UUID. The constructor works out whether the current
 * workflow is owned by a group, not a user, and passes that flag, the rule types and the workflow
 * tag to the inner panel. Loading, saving, change detection and enabling are all delegated to that
 * inner panel.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.bpd.BpmRuleLink;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.dialogs.BPDRulePanel;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Set;

import javax.swing.JPanel;

public class BpmRulePanel extends JPanel{

	private static final long serialVersionUID = 1L;

	private BPDRulePanel rulePanel;

	public BpmRulePanel(DrawSurface drawSurface, Set<RuleData.Type> ruleTypes, Component owner){
		setLayout(new BorderLayout());
		setBorder(AbstractDialog.INPUT_PANE_BORDER);

		// This stays false when there is no current workflow tree node, when ServerWorkflows knows
		// no owner for the workflow, or when the owner is a user.
		boolean ruleUsedInGroupContext = false;

		if(drawSurface.getCurrentWorkflowTreeNode()!=null){
			String currentWorkflowName = drawSurface.getCurrentWorkflowTreeNode().getWorkflow().getName();
			WorkflowAndModuleOwner wfOwner = ServerWorkflows.getInstance().getOwner(currentWorkflowName);
			ruleUsedInGroupContext = wfOwner!=null && !wfOwner.isUser();
		}

		rulePanel = new BPDRulePanel(ruleTypes, drawSurface, drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag(), ruleUsedInGroupContext, owner);
		add(rulePanel, BorderLayout.CENTER);
	}

	public void setBpmRuleLink(BpmRuleLink bpmRuleLink){
		// Only the link's repository UUID is used. The rule content itself is loaded into the
		// inner panel.
		rulePanel.loadBpmRule(bpmRuleLink.getRepositoryUUID());//Load the rule data
	}

	public BpmRuleLink getBpmRuleLink(){
		// The returned link carries only the selected rule's UUID.
		BpmRuleLink bpmRuleLink = new BpmRuleLink();
		bpmRuleLink.setRepositoryUUID(rulePanel.getSelectedRuleUUID()); // Store the selected rule in the link
		return bpmRuleLink;
	}
	
	public void saveBpmRule(){
		//Saves the data (collected from the userinput) to the repository
		rulePanel.saveBpmRule();
	}

	public boolean dataChanged(){
		return rulePanel.dataChanged();
	}

	/**
	 * Mainly used to open a bpm rule in view only mode.
	 */
	@Override
    public void setEnabled(boolean enabled){
	    // super.setEnabled is not called, so only the inner rule panel changes state and this
	    // wrapper's own enabled flag keeps its value.
	    rulePanel.setEnabled(enabled);
    }


}
