/*
 * Opens an edit wizard for the properties of one selected workflow and applies the result to the
 * tree. Metadata with defaults applied is passed to the wizard through a WorkflowDialogModel. Only
 * after the wizard finishes are the defaults stripped from the workflow's own metadata and the
 * node moved under the group folder for the workflow's current group and type. Listeners are then
 * notified, all local workflows saved, and the node shown. A former group folder left empty is
 * deleted later on the event thread. Subclasses supply the tree.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.wizards.diagrams.AbstractEditDiagramWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.DiagramWizardFactory;
import com.velnonex.ibis.configuration.workflowtool.WorkflowPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.MetadataManagerHelper;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public abstract class WorkflowPropertiesEditAction extends AbstractToolsetAction {

    private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowPropertiesEditAction.class);

    public WorkflowPropertiesEditAction() {
        super(BasePanel.getLangString("Properties") + "...");
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        WorkflowPanel workflowPanel = BasePanel.getWorkflowPanel();
        WorkflowTreeNode workflowTreeNode = getWorkflowTree().getSelectedNode();
        I_Workflow workflow = workflowTreeNode.getWorkflow();
        MapProperty originalMetadata = workflow.getMetadata().toMapProperty();
        // Default metadata is added to this map, not to originalMetadata.
        MapProperty metadata = originalMetadata.copy();
        MetadataManagerHelper.applyDefaultMetadata(MetadataManagerHelper.getDiagramObjectTypeWorkflow(workflow.getType()),
                metadata);

        // Only constraints diagrams save the open diagram before the wizard opens.
        if ("constraintsdiagram".equals(workflow.getType())) {
            ObservationManager.notifySync("SAVE_CURRENT_DIAGRAM");
        }

        WorkflowDialogModel model = new WorkflowDialogModel(workflow, metadata, workflow.isActive());
        AbstractEditDiagramWizard wizard = DiagramWizardFactory.createEditInstance(model);

        wizard.initializeAndOpenWizard();

        // If the wizard is not finished, the tree, metadata and saved state stay as they were.
        if (wizard.finished()) {
            // Defaults are removed from the workflow's own metadata, not from the map that was
            // shown in the wizard.
            MetadataManagerHelper.removeDefaultMetadata(MetadataManagerHelper.getDiagramObjectTypeWorkflow(workflow.getType()),
                    workflow.getMetadata());

            // The group may have changed in the wizard, so the node is re-parented under the
            // folder for the current group and type. The old parent is captured first because
            // removing the node detaches it. If the group did not change, the node returns to the
            // same folder, and that folder keeps a child and is not deleted.
            WorkflowTreeNode workflowGroupNode = getWorkflowTree().getOrCreateWorkflowGroupNode(workflow.getGroup(), "", "",
                    workflow.getType());
            WorkflowTreeNode parentNode = (WorkflowTreeNode) workflowTreeNode.getParent();
            getWorkflowTree().getTreeModel().removeNodeFromParent(workflowTreeNode);
            getWorkflowTree().appendNode(workflowGroupNode, workflowTreeNode);
            removeParentNode(parentNode);

            // Listeners run synchronously before all local workflows are saved and the node is
            // shown again.
            ObservationManager.notifySync("WORKFLOW_PROPERTIES_UPDATED_EVENT", workflowTreeNode);
            workflowPanel.saveAllLocalWorkflows(true);
            getWorkflowTree().showTreeNode(workflowTreeNode);
        }
    }

    /**
     * Deferred with invokeLater, so the check runs after the current event has finished. Moving
     * the last workflow out of group "G1" leaves G1 a leaf, and it is deleted; a folder that still
     * has children stays.
     */
    private void removeParentNode(WorkflowTreeNode parentNode) {
        SwingUtilities.invokeLater(() -> {
            // drop the former group folder once it has become empty
            if (parentNode.isWorkflowGroupFolder() && parentNode.isLeaf()) {
                getWorkflowTree().getTreeModel().deleteNode(parentNode);
            }
        });
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform() && getWorkflowTree() != null && getWorkflowTree().getSelectedNodeCount() == 1) {
            return (getWorkflowTree().getSelectedNode()).isWorkflow();
        }
        return false;
    }

    public abstract BaseWorkflowTree getWorkflowTree();
}
