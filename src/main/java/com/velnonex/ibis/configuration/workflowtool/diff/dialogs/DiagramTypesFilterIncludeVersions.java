/*
 * Tree filter that hides diagrams and folders of the given types, and keeps version and tag nodes
 * exactly when their parent is kept.
 */
package com.velnonex.ibis.configuration.workflowtool.diff.dialogs;

import com.velnonex.ibis.configuration.workflowtool.trees.TreeFilter;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;

import javax.swing.tree.DefaultMutableTreeNode;

public class DiagramTypesFilterIncludeVersions implements TreeFilter {

  private String[] workflowTypesToIgnore = null;

  public DiagramTypesFilterIncludeVersions(String[] workflowTypesToIgnore) {
    this.workflowTypesToIgnore = workflowTypesToIgnore;
  }

  @Override
  public final boolean accepts(DefaultMutableTreeNode treeNode) {
    if (treeNode instanceof WorkflowTreeNode) {
        WorkflowTreeNode workflowTreeNode = (WorkflowTreeNode) treeNode;
        // Version and tag nodes take the decision of their parent, climbing upward as far as
        // needed.
        if (!workflowTreeNode.isWorkflowVersion() && !workflowTreeNode.isWorkflowTag()) {
            if (workflowTreeNode.isWorkflow()) {
                return !workflowTreeNode.getWorkflow().isOfType(workflowTypesToIgnore);
            } else {
                return !workflowTreeNode.isFolderOfType(workflowTypesToIgnore);
            }
        } else {
            return accepts((DefaultMutableTreeNode)workflowTreeNode.getParent());
        }
    } else {
        // Any node that isn't a workflow tree node passes.
        return true;
    }
  }
}
