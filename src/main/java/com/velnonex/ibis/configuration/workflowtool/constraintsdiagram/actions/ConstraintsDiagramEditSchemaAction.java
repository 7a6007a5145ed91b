/*
 * Abstract menu action that opens the linked XSD schema of one selected resource diagram for
 * editing. Subclasses supply the tree through getWorkflowTree. canUseAction requires the selected
 * node to be a resource diagram. canPerform additionally requires exactly one selected node, which
 * must be a workflow with an XSD mapping. perform saves a confirmed dialog and reloads the diagram
 * if it is the one on screen.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs.LinkedSchemaDialog;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;

import java.awt.event.ActionEvent;

public abstract class ConstraintsDiagramEditSchemaAction extends AbstractToolsetAction {

  private static final long serialVersionUID = 1L;

  public ConstraintsDiagramEditSchemaAction() {
    super(BasePanel.getLangString("ConstraintsDiagram.EditLinkedSchema.Menu"));
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {

    WorkflowTreeNode workflowTreeNode =
        getWorkflowTree().getSelectedNode();

    // Only the first schema of the workflow is edited.
    WorkflowSchema workflowSchema =
        workflowTreeNode.getWorkflow().getSchemas().getSchemasIterator().next();

    LinkedSchemaDialog dialog =
        new LinkedSchemaDialog(BasePanel.getWorkflowPanel(), workflowSchema,
            workflowTreeNode.getWorkflow(), false);
    dialog.setLocationRelativeToOwner();
    dialog.saveAndShowFrame();
    if (!dialog.isCanceled()) {
      // Nothing is saved when the dialog was canceled.
      dialog.save();
      // Reloads only when this same workflow is displayed, so edits to a diagram that is not shown
      // leave the current view alone.
      if (BasePanel.getWorkflowPanel().isDiagramInDisplay() && BasePanel.getWorkflowPanel()
          .getCurrentDiagramSurface().isThisWorkflowInDisplay(workflowTreeNode)) {
        // Reload diagram
        BasePanel.getWorkflowPanel().showWorkflow(workflowTreeNode, false, false, true, null);
      }
    }
  }

  @Override
  public boolean canPerform() {
    // Multi-selection disables the action even when every selected node would qualify.
    if (super.canPerform() && getWorkflowTree().getSelectedNodeCount() == 1) {
      final WorkflowTreeNode workflowNode = getWorkflowTree().getSelectedNode();
      return workflowNode.isWorkflow() && ConstraintsDiagramDrawSurface.workflowHasXsdMapping(workflowNode.getWorkflow());
    }
    return false;
  }

  @Override
  public boolean canUseAction() {
    if (super.canUseAction()) {
      return BaseWorkflowTree.isResourceDiagram(getWorkflowTree().getSelectedNode());
    }
    return false;
  }

  /**
   * Subclasses decide which tree supplies the selected node.
   */
  public abstract BaseWorkflowTree getWorkflowTree();
}
