/*
 * Opens the organigram task rules dialog for the workflow selected in the tree given at
 * construction. canPerform allows the action only when exactly one node is selected, that node is
 * a workflow and the current user has management rights for it. canUseAction also requires the
 * selected node to be an organigram. perform reads the selected node without further checks and
 * shows the dialog placed over its owner.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.organigram.dialogs.OrganigramRulesDialog;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.event.ActionEvent;

public class TaskRulesViewAction extends AbstractToolsetAction {

    private final BaseWorkflowTree workflowTree;
    
    public TaskRulesViewAction(BaseWorkflowTree workflowTree) {
        super(BasePanel.getLangString("organigram.task.rules"));
        this.workflowTree = workflowTree;
    }
    
    public BaseWorkflowTree getWorkflowTree() {
        return workflowTree;
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {

        // Assumes a single selected workflow node, which is the case canPerform checks for.
        I_Workflow diagram = getWorkflowTree().getSelectedNode().getWorkflow();


        OrganigramRulesDialog dialog = new OrganigramRulesDialog(BasePanel.getWorkflowPanel(), diagram);
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);


    }

    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            if(getWorkflowTree().getSelectedNodeCount() == 1) {
                WorkflowTreeNode selectedNode = getWorkflowTree().getSelectedNode();
                // Both tests must pass, so a non-workflow node or a node the user cannot manage
                // leaves the action unavailable.
                return selectedNode.isWorkflow() && BaseWorkflowTree.hasCurrentUserManagementRightsForNode(selectedNode);
            }
        }
        
        return false;
    }

    @Override
    public boolean canUseAction() {
        return super.canUseAction() && BaseWorkflowTree.isOrganigram(getWorkflowTree().getSelectedNode());
    }

}
