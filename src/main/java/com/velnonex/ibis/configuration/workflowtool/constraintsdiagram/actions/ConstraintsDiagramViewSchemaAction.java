/*
 * Menu action that shows the linked XSD schema of one selected resource diagram without saving
 * anything. It uses the tree given at construction as both selection source and dialog owner.
 * canUseAction requires exactly one selected node that is a resource diagram. canPerform further
 * requires management rights on that node, a workflow node and an XSD mapping.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs.LinkedSchemaDialog;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;

import java.awt.event.ActionEvent;

public class ConstraintsDiagramViewSchemaAction extends AbstractToolsetAction {

  private static final long serialVersionUID = 1L;

  private final AbstractBaseTree<WorkflowTreeNode> workflowTree;

  public ConstraintsDiagramViewSchemaAction(AbstractBaseTree<WorkflowTreeNode> workflowTree) {
    super(BasePanel.getLangString("ConstraintsDiagram.ViewLinkedSchema.Menu"));
    this.workflowTree = workflowTree;
  }

  public AbstractBaseTree<WorkflowTreeNode> getWorkflowTree() {
    return workflowTree;
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {

    WorkflowTreeNode workflowTreeNode = getWorkflowTree().getSelectedNode();

    WorkflowSchema workflowSchema =
        workflowTreeNode.getWorkflow().getSchemas().getSchemasIterator().next();

    LinkedSchemaDialog dialog =
        new LinkedSchemaDialog(getWorkflowTree(), workflowSchema, workflowTreeNode.getWorkflow(), true);
    dialog.setLocationRelativeToOwner();
    // The dialog is only shown; unlike the edit action, cancel state is not checked and nothing is
    // saved or reloaded.
    dialog.setVisible(true);
  }

  @Override
  public boolean canPerform() {
    if (super.canPerform() && getWorkflowTree().getSelectedNodeCount() == 1) {
      final WorkflowTreeNode workflowNode = getWorkflowTree().getSelectedNode();

      // Viewing requires management rights on the node, a check the edit action's canPerform does
      // not make.
      return BaseWorkflowTree.hasCurrentUserManagementRightsForNode(workflowNode)
          && workflowNode.isWorkflow()
          && ConstraintsDiagramDrawSurface.workflowHasXsdMapping(workflowNode.getWorkflow());
    }
    return false;
  }

  @Override
  public boolean canUseAction() {
    // Unlike the edit action, visibility here also requires exactly one selected node.
    if (super.canUseAction() && getWorkflowTree().getSelectedNodeCount() == 1) {
      return BaseWorkflowTree.isResourceDiagram(getWorkflowTree().getSelectedNode());
    }
    return false;
  }
}
