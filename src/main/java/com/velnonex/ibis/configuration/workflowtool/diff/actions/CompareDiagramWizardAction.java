package com.velnonex.ibis.configuration.workflowtool.diff.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.diff.dialogs.ChooseDiagramWizard;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTagTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowVersionTreeNode;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * This action opens a wizard for selecting versions that shall be compared.
 */
public class CompareDiagramWizardAction extends AbstractToolsetAction {

    private static final long serialVersionUID = 1L;
    private final BaseWorkflowTree workflowTree;

    public CompareDiagramWizardAction(BaseWorkflowTree workflowTree) {
        super(BasePanel.getLangString("diff.diagram.treePopup"));
        this.workflowTree = workflowTree;
    }

    public BaseWorkflowTree getWorkflowTree() {
        return workflowTree;
    }

    @Override
    public final void perform(ActionEvent event)
                throws VelnonexException {

        // canPerform allows only one or two selected nodes, so two nodes go to the pair
        // constructor and the else branch handles the single selected node.
        if (getWorkflowTree().getSelectedNodeCount() == 2) {

            List<WorkflowTreeNode> nodes = getWorkflowTree().getSelectedNodes();
            new ChooseDiagramWizard(nodes.get(0), nodes.get(1), isLocalCompare());

        } else {
            ChooseDiagramWizard wizard = new ChooseDiagramWizard(getWorkflowTree().getSelectedNode(), isLocalCompare());
            wizard.showWizard();
        }
    }

    /**
     * Whether the compare is a local one.
     * 
     * @return <code>false</code>
     */
    public boolean isLocalCompare() {
        return false;
    }

    @Override
    public boolean canPerform() {

        if (super.canPerform()) {
            if (getWorkflowTree().getSelectedNodeCount() == 1) {
                return true;
            }

            // Two nodes are comparable only if both are workflows of the same type; any other
            // selection count disables the action.
            if (getWorkflowTree().getSelectedNodeCount() == 2) {
                return isSameDiagramType(getWorkflowTree().getSelectedNodes());
            }
        }
        return false;
    }

    /**
     * Checks to whether the given diagrams are of the same type as the first diagram in the list.
     * 
     * @param diagrams
     *            diagrams to check
     * @return <code>true</code> if diagrams are of same type; else <code>false</code>
     */
    private boolean isSameDiagramType(List<WorkflowTreeNode> diagrams) {

        // Fewer than two entries counts as not comparable, so a lone diagram never passes this
        // check.
        if (diagrams == null || diagrams.size() < 2) {
            return false;
        }

        if (!diagrams.get(0).isWorkflow()) {
            return false;
        }
        // The first diagram's type is the reference; every later entry must be a workflow that
        // isOfType accepts for it.
        String diagramType = diagrams.get(0).getWorkflow().getType();

        for (int i = 1; i < diagrams.size(); i++) {
            if (!diagrams.get(i).isWorkflow()) {
                return false;
            }
            I_Workflow diagram = diagrams.get(i).getWorkflow();
            if (!diagram.isOfType(diagramType)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks to whether this action should be disabled for the selected node
     * 
     * @param node
     *            node to check
     * @return <code>true</code> if the node can not be compared; else <code>false</code>
     */
    private boolean canNotCompareWithNode(WorkflowTreeNode node) {
        // Workflows, version nodes and tag nodes can be compared; any other node type disables the
        // action.
        return (!node.isWorkflow() && !(node instanceof WorkflowVersionTreeNode) && !(node instanceof WorkflowTagTreeNode));
    }

    @Override
    public boolean canUseAction() {

        if (super.canUseAction()) {

            List<WorkflowTreeNode> nodes = getWorkflowTree().getSelectedNodes();
            // A single non-comparable node disables the action for the whole selection, whatever
            // the count.
            for (WorkflowTreeNode node : nodes) {
                if (canNotCompareWithNode(node)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

}
