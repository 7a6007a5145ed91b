/*
 * Carries the choices for publishing a workflow: whether it is new, the tree node being published
 * and the owner it goes to. The target directory is derived from that owner using the current
 * user's group names, and only the owner can be changed after construction.
 */
package com.velnonex.ibis.configuration.workflowtool;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;

public class PublishWorkflowData{
  private boolean newWorkflow;
  private WorkflowTreeNode workflowTreeNode;
  private WorkflowAndModuleOwner targetOwner = null;

  public PublishWorkflowData(boolean newWorkflow, WorkflowTreeNode workflowTreeNode, WorkflowAndModuleOwner targetOwner) {

    this.newWorkflow = newWorkflow;
    this.workflowTreeNode = workflowTreeNode;
    this.targetOwner = targetOwner;
  }

  public boolean isNewWorkflow() {

    return newWorkflow;
  }

  public WorkflowTreeNode getWorkflowTreeNode() {

    return workflowTreeNode;
  }

  /**
   * Gives the current user's group for a user-group owner, else the super group for a
   * super-user-group owner; a null owner or any other owner kind gives the empty string. The
   * user-group check runs first, so it wins if both flags are set.
   */
  public String getTargetDirectory() {
    String result = "";

    if (getTargetOwner() != null) {
      if (getTargetOwner().isUserGroup())
        result = CurrentUser.getGroup();
      else if (getTargetOwner().isSuperUserGroup())
        result = CurrentUser.getSuperGroup();
    }
    return result;
  }

  public WorkflowAndModuleOwner getTargetOwner() {

    return targetOwner;
  }

  public void setTargetOwner(WorkflowAndModuleOwner targetOwner) {

    this.targetOwner = targetOwner;
  }

  /**
   * Prints the owner as its three kind flags rather than through its own toString, for example
   * "(user=true| usergroup=false| super=false)".
   */
  @Override
  public String toString() {

    String owner = targetOwner == null ? "null"
            : "(user=" + targetOwner.isUser() + "| usergroup=" + targetOwner.isUserGroup() + "| super=" + targetOwner.isSuperUserGroup() + ")";
    return "PublishWorkflowData{" +
            "newWorkflow=" + newWorkflow +
            ", workflowTreeNode=" + workflowTreeNode +
            ", targetOwner=" + owner + "}";
  }

}
