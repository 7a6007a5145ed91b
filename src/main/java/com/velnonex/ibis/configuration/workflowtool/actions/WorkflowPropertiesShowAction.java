/*
 * Shows the properties of one workflow node in a view-only wizard. perform applies the default
 * metadata for the workflow's diagram type to its metadata map and hands that map, the workflow
 * and its active flag to a view wizard; nothing is read back afterwards. Subclasses supply the
 * node and the selection count.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.diagrams.AbstractViewDiagramWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.DiagramWizardFactory;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.MetadataManagerHelper;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.event.ActionEvent;

public abstract class WorkflowPropertiesShowAction extends AbstractToolsetAction {

    public WorkflowPropertiesShowAction() {
        super(BasePanel.getLangString("Properties") + "...");
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        I_Workflow workflow = getWorkflowTreeNode().getWorkflow();
        MapProperty originalMetadata = workflow.getMetadata().toMapProperty();
        // The map from toMapProperty receives the defaults directly, without the copy made by the
        // edit action.
        MetadataManagerHelper.applyDefaultMetadata(MetadataManagerHelper.getDiagramObjectTypeWorkflow(workflow.getType()),
                originalMetadata);
        WorkflowDialogModel model = new WorkflowDialogModel(workflow, originalMetadata, workflow.isActive());
        AbstractViewDiagramWizard wizard = DiagramWizardFactory.createViewInstance(model);
        wizard.initializeAndOpenWizard();
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform() && getWorkflowTreeNodeCount() == 1) {
            // Requires isNodeWithWorkflowData rather than isWorkflow, so it can accept more node
            // kinds than the edit action.
            return getWorkflowTreeNode().isNodeWithWorkflowData();
        }
        return false;
    }

    /**
     * Together with getWorkflowTreeNode, lets a subclass take its node from any source, not only a
     * BaseWorkflowTree.
     */
    public abstract int getWorkflowTreeNodeCount();

    public abstract WorkflowTreeNode getWorkflowTreeNode();
}
