/*
 * Action that opens the workflow export wizard for the list of nodes a subclass supplies. It is
 * enabled only when the list is non-empty and WorkflowUtils allows every node in it to be
 * exported.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.exports.workflow.ExportWorkflowWizard;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.WorkflowUtils;

import java.awt.event.ActionEvent;
import java.util.List;

public abstract class ExportWorkflowAction extends AbstractToolsetAction {

	
	public ExportWorkflowAction() {
		super(BasePanel.getLangString("WorkflowExport"));
	}
	
	public void perform(ActionEvent e) throws VelnonexException {
        ExportWorkflowWizard exportWorkflowWizard = new ExportWorkflowWizard(getWorkflowTreeNodes());
        exportWorkflowWizard.showWizard();
	}

    public boolean canPerform() {

        // An empty list disables the action before any node is examined.
        if (super.canPerform() && !getWorkflowTreeNodes().isEmpty()) {

            // The list is fetched a second time here, so the subclass should return the same nodes
            // on both calls.
            final List<WorkflowTreeNode> nodes = getWorkflowTreeNodes();

            // One node that cannot be exported disables the whole action.
            for (WorkflowTreeNode node : nodes) {
                if (!WorkflowUtils.canExport(node)) {
                    return false;
                }
            }

            return true;
        }
        return false;
	}


    public abstract List<WorkflowTreeNode> getWorkflowTreeNodes();
	
}
