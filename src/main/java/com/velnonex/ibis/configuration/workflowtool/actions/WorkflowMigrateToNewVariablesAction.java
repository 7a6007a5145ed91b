/*
 * Migrates a single technical workflow to the new variable assignments after the user confirms.
 * perform saves the open diagram synchronously, runs AssignmentsMigrator on the selected workflow,
 * redraws the diagram if it shows that workflow, and reports success. canUseAction offers the
 * action only for technical workflows that do not yet use the new data assignments, and canPerform
 * further requires exactly one selected workflow. Subclasses supply the tree.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentsMigrator;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public abstract class WorkflowMigrateToNewVariablesAction extends AbstractToolsetAction {

    private static final long serialVersionUID = 1L;

    public WorkflowMigrateToNewVariablesAction() {
        super(BasePanel.getLangString("TechnicalWorkflowMenuMigrateToNewVariables"));
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        int result = IBISMessage.getInstance().showQuestion(
                BasePanel.getLangString("TechnicalWorkflowMenuMigrateToNewVariables.Info"));
        // Any answer other than yes leaves the workflow and diagram untouched.
        if (result == JOptionPane.YES_OPTION) {
            ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
            WorkflowTreeNode workflowTreeNode = getWorkflowTree().getSelectedNode();
            I_Workflow workflow = workflowTreeNode.getWorkflow();
            new AssignmentsMigrator().migrateWorkflow(workflow);
            // The redraw happens only when a diagram is open and it shows this workflow, so the
            // displayed diagram reflects the migrated data.
            if (BasePanel.getWorkflowPanel().isDiagramInDisplay()
                    && BasePanel.getWorkflowPanel().getCurrentDiagramSurface().isThisWorkflowInDisplay(workflowTreeNode)) {
                BasePanel.getWorkflowPanel().showWorkflow(workflowTreeNode, false, false, true, null);
            }
            IBISMessage.getInstance().showInformation(
                    BasePanel.getLangString("TechnicalWorkflowMenuMigrateToNewVariables.Success"));
        }
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform() && getWorkflowTree().getSelectedNodeCount() == 1) {
            return getWorkflowTree().getSelectedNode().isWorkflow();
        }
        return false;
    }

    @Override
    public boolean canUseAction() {
        if (super.canUseAction()) {
            // Unlike canPerform, this does not check the selection count; it tests whichever node
            // getSelectedNode returns.
            return BaseWorkflowTree.isTechnicalWorkflow(getWorkflowTree().getSelectedNode())
                    && !getWorkflowTree().getSelectedNode().getWorkflow().isNewDataAssignmentsInUse();
        }
        return false;
    }

    /**
     * Supplies the tree that all three overridden methods read their selection from.
     */
    public abstract BaseWorkflowTree getWorkflowTree();
}
