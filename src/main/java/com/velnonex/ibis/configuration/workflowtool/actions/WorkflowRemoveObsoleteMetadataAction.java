/*
 * After the user confirms, clears deprecated metadata from every selected workflow inside a
 * progress dialog. perform saves the open diagram, snapshots the selection into a
 * RemoveMetadataRunnable and shows the dialog. The runnable handles one workflow per progress step
 * and marks a workflow modified when metadata was removed. Afterwards it posts a tree refresh and,
 * if the first selected workflow is on screen, a diagram redraw to the Swing event queue.
 * canPerform requires a non-empty selection made up only of workflows; canUseClearing is a
 * separate check against the diagrams' metadata.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.MetadataManagerHelper;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public abstract class WorkflowRemoveObsoleteMetadataAction extends AbstractToolsetAction {

    public WorkflowRemoveObsoleteMetadataAction() {
        super(BasePanel.getLangString("BusinessWorkflowMenuMetadataClear") + "...");
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        int result = IBISMessage.getInstance().showQuestion(
                getLangString("BusinessWorkflowMenuMetadataClearInfo"), JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION) {
            // The open diagram is saved synchronously before the runnable reads the workflows.
            ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");

            // The selection is captured here, so changes made while the dialog runs do not affect
            // which workflows are processed.
            ProgressDialogRunnable removeMetadataRunnable = new RemoveMetadataRunnable(getWorkflowTree().getSelectedNodes());
            // The anonymous subclass only supplies the component name and a title taken from the
            // outer action's language strings.
            ProgressDialog dialog = new ProgressDialog(getWorkflowTree(), removeMetadataRunnable) {
                @Override
                public String getComponentName() {
                    return "RemoveMetadataProgress";
                }

                @Override
                protected String getDialogTitle() {
                    return WorkflowRemoveObsoleteMetadataAction.this.getLangString("BusinessWorkflowMenuMetadataClear");
                }
            };
            dialog.pack();
            dialog.pack();
            dialog.setLocationRelativeToOwner();
            dialog.setVisible(true);
        }
    }

    @Override
    public boolean canPerform() {
        // One selected node that is not a workflow disables the action.
        if (super.canPerform() && getWorkflowTree() != null && getWorkflowTree().getSelectedNodeCount() > 0) {
            return containsOnlyWorkflows(getWorkflowTree().getSelectedNodes());
        }
        return false;
    }

    /**
     * Not an override; it only reports what BaseWorkflowTree.isDiagramWithMetadata says for the
     * current selection, and is false without a tree.
     */
    public boolean canUseClearing() {
        if (getWorkflowTree() != null) {
            return BaseWorkflowTree.isDiagramWithMetadata(getWorkflowTree().getSelectedNodes());
        }
        return false;
    }

    private boolean containsOnlyWorkflows(List<WorkflowTreeNode> nodes) {
        for (WorkflowTreeNode node : nodes) {
            if (!node.isWorkflow()) {
                return false;
            }
        }
        return true;
    }

    public abstract BaseWorkflowTree getWorkflowTree();

    private static class RemoveMetadataRunnable extends ProgressDialogRunnable {

        /**
         * Holds the selection captured at construction; each entry is one progress step.
         */
        private List<WorkflowTreeNode> fWorkflowTreeNodes;

        public RemoveMetadataRunnable(List<WorkflowTreeNode> workflowNodes) {
            fWorkflowTreeNodes = workflowNodes;
        }

        @Override
        public int getMaximumStepSize() {
            // Three selected workflows give a maximum of 3, matched by one setNextStep and
            // setNextStepFinished pair per node in startProgress.
            return fWorkflowTreeNodes.size();
        }

        @Override
        public void startProgress() {
            // treeChanged becomes true only when metadata was removed and setStatus("modified")
            // returns true; otherwise no tree refresh is posted.
            boolean treeChanged = false;
            WorkflowTreeNode treeNode = null;
            for (WorkflowTreeNode workflowTreeNode : fWorkflowTreeNodes) {
                setNextStep(workflowTreeNode.getWorkflow().getName());
                boolean deprecatedMetadataRemoved = MetadataManagerHelper.clearDeprecatedMetadata(
                        workflowTreeNode.getWorkflow(), true);
                if (deprecatedMetadataRemoved) {
                    if ((workflowTreeNode.getWorkflow()).setStatus("modified")) {
                        treeChanged = true;
                    }
                }
                // Only the first node in the list is remembered, and only that workflow is checked
                // for a redraw.
                if (treeNode == null) {
                    treeNode = workflowTreeNode;
                }
                setNextStepFinished();
            }
            if (treeChanged) {
                // The refresh is posted through invokeLater, so it runs later on the Swing event
                // thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        BasePanel.getWorkflowPanel().getLocalWorkflowTree().treeDidChange();
                    }
                });
            }
            // The redraw does not depend on treeChanged; if the first workflow is on screen it is
            // redrawn even when nothing was removed.
            if (treeNode != null
                    && BasePanel.getWorkflowPanel().isDiagramInDisplay()
                    && BasePanel.getWorkflowPanel().getCurrentDiagramSurface().isThisWorkflowInDisplay(treeNode)) {
                final WorkflowTreeNode node = treeNode; // final copy for use in the Runnable
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        BasePanel.getWorkflowPanel().showWorkflow(node, false, false, true, null);
                    }
                });
            }
        }
    }
}
