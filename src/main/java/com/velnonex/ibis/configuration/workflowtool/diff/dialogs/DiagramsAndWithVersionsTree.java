/*
 * Server workflow tree for the diagram chooser. Its type filter is built from the selected
 * diagram's type and I_Workflow.ALL_TYPES, and it keeps versions and tags under the diagrams it
 * shows. The children of a server node load only when that node is about to expand. Nodes that
 * hold workflow data don't toggle when clicked.
 */
package com.velnonex.ibis.configuration.workflowtool.diff.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.tree.actions.SelectAllNodesAction;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeModel;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class DiagramsAndWithVersionsTree extends BaseWorkflowTree implements TreeWillExpandListener {

  private static final long serialVersionUID = 1L;

  public DiagramsAndWithVersionsTree(String theTreeName,
      WorkflowTreeNode selectedNode) {
    super(theTreeName);
    addTreeWillExpandListener(this);

    // The filter is set before the server workflows are loaded into the tree.
    WorkflowTreeModel workflowTreeModel = getTM();
    workflowTreeModel.setFilter(new DiagramTypesFilterIncludeVersions(StringUtil.remainder(
            new String[]{selectedNode.getWorkflow().getType()
        }, I_Workflow.ALL_TYPES)));

    // Fills the tree with the server workflows for the current user, group and super group.
    setServerWorkflowsToTree(CurrentUser.getName(), CurrentUser.getGroup(),
        CurrentUser.getSuperGroup());
  }

  @Override
  public final int getToggleClickCount() {
    TreePath path = getLeadSelectionPath();
    // With no lead selection, the normal click count applies.
    if (path == null) {
      return toggleClickCount;
    } else {
      WorkflowTreeNode selectedNode = (WorkflowTreeNode) path
          .getLastPathComponent();
      // No click count can equal -1, so clicking a node with workflow data never expands or
      // collapses it.
      return selectedNode.isNodeWithWorkflowData() ? -1 : toggleClickCount;
    }
  }

  @Override
  public void treeWillCollapse(TreeExpansionEvent event)
      throws ExpandVetoException {
  }

  @Override
  public final void treeWillExpand(TreeExpansionEvent event)
      throws ExpandVetoException {
    WorkflowTreeNode nodeToExpand = (WorkflowTreeNode) event.getPath()
        .getLastPathComponent();
    // A server node loads its children here, right before they are shown.
    if (nodeToExpand instanceof ServerWorkflowTreeNode) {
      ((ServerWorkflowTreeNode) nodeToExpand).loadChildren(this);
    }
  }

  /**
   * Returns null, so this tree offers no select-all action.
   */
  @Override
    public SelectAllNodesAction<WorkflowTreeNode> getSelectAllAction() {
        //not needed...
        return null;
    }

    @Override
    public String getComponentName() {
        return "DiagramsWithVersions";
    }		
}
