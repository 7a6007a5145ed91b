/*
 * Action that opens the XPDL export wizard for the workflow node a subclass supplies. It is
 * offered only when the base check passes, the current user may use the "BPD" plugin and the node
 * is a "bpd" workflow. It is enabled only when WorkflowUtils also allows that node to be exported.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.exports.xpdl.ExportXPDLWizard;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.WorkflowUtils;

import java.awt.event.ActionEvent;

public abstract class ExportXPDLAction extends AbstractToolsetAction {

	public ExportXPDLAction() {
		super(BasePanel.getLangString("WorkflowExportXPDL"));
	}

	protected abstract WorkflowTreeNode getWorkflowTreeNode();

	public void perform(ActionEvent event) throws VelnonexException {
		ExportXPDLWizard expXPDLWiz = new ExportXPDLWizard(getWorkflowTreeNode());
		expXPDLWiz.showWizard();
	}
	
	public boolean canUseAction() {
		// Because this depends on the node, whether the action is offered follows the current
		// selection.
		return (super.canUseAction() && CurrentUser.canUsePlugin("BPD") && isBPD(getWorkflowTreeNode()));
	}

	public boolean canPerform() {
		// Short-circuiting means canExport is called only for "bpd" workflow nodes.
		return super.canPerform() && isBPD(getWorkflowTreeNode())
				&& WorkflowUtils.canExport(getWorkflowTreeNode());
	}

	private boolean isBPD(WorkflowTreeNode node) {
		// A null or non-workflow node is rejected before getWorkflow is called.
		if (node != null && node.isWorkflow()) {
			return (node.getWorkflow().isOfType("bpd"));
		}
		return false;
	}
}
