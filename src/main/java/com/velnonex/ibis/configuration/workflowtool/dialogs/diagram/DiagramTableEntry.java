/*
 * Holds one table row: a workflow tree node and whether the user has checked it.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.diagram;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;

/**
 * This class represents one row in the DiagramTable .
 */
public class DiagramTableEntry {

  private Boolean selected;
  private WorkflowTreeNode workflowTreeNode;

  public DiagramTableEntry(WorkflowTreeNode workflowTreeNode) {
    // Every row starts checked, so all diagrams are chosen unless the user unchecks them.
    selected = Boolean.TRUE;
    this.workflowTreeNode = workflowTreeNode;
  }

  public void setSelected(Boolean selected) {
      this.selected = selected;
  }

  public Boolean isSelected() {
      return selected;
  }

  public WorkflowTreeNode getWorkflowTreeNode() {
    return workflowTreeNode;
  }

  public String getDiagramName() {
    return getWorkflowTreeNode().getWorkflow().getName();
  }

  public String getDiagramType() {
    // The workflow type is used as a language key and shown in translated form.
    return BasePanel.getLangString(getWorkflowTreeNode().getWorkflow().getType());
  }

}
