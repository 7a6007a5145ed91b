/*
 * Tree node for one stored version of a workflow, placed under a workflow node. Its user object is
 * a VersionData. Owner, owner name and user group all come from the parent node. The workflow
 * itself is downloaded from the server on first request, using the parent's workflow name and
 * owner, and is cached in the inherited myWorkflow field from then on.
 */
package com.velnonex.ibis.configuration.workflowtool.trees;

import com.velnonex.ibis.configuration.versioning.VersionData;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.utils.workflow.I_Workflow;

public class WorkflowVersionTreeNode extends WorkflowTreeNode {

  public WorkflowVersionTreeNode(VersionData data){
    super();
    userObject = data;
  }

  @Override
  public boolean isWorkflowVersion() {
    return true;
  }

  public VersionData getVersionData(){
    return ((VersionData)userObject);
  }

  /**
   * The parent must be a WorkflowTreeNode; the cast assumes it.
   */
  @Override
  public WorkflowAndModuleOwner getOwner() {
    return ((WorkflowTreeNode)getParent()).getOwner();
  }

  @Override
  public String getOwnerName() {
    return((WorkflowTreeNode)getParent()).getOwnerName();
  }

  @Override
  public String getUserGroup() {
    // A node without a parent yields an empty group name instead of asking the parent.
    if (getParent() != null) {
      return ((WorkflowTreeNode)getParent()).getUserGroup();
    }
    return "";
  }

  @Override
  public I_Workflow getWorkflow() {
    // The download runs only while the cache is empty, so later calls return the same instance.
    // The owner counts as a group when it is a user group or a super-user group, and that flag is
    // passed to the download.
    if (myWorkflow == null) {
      VersionData workflowVersionData = getVersionData();
      WorkflowTreeNode parentWorkflowTreeNode = (WorkflowTreeNode)getParent();
      String workflowName = parentWorkflowTreeNode.getWorkflow().getName();
      String ownerName = parentWorkflowTreeNode.getOwnerName();
      boolean ownerIsGroup = (parentWorkflowTreeNode.getOwner().isUserGroup()) || (parentWorkflowTreeNode.getOwner().isSuperUserGroup());
      myWorkflow = ServerWorkflows.getInstance().downloadWorkflowVersion(workflowName, ownerName, ownerIsGroup, workflowVersionData);
    }
    return myWorkflow;
  }

  @Override
  public int compareTo(Object o) {
    // Version nodes are ordered by their VersionData, and any other object compares as equal.
    if (o instanceof WorkflowVersionTreeNode) {
      return getVersionData().compareTo(((WorkflowVersionTreeNode)o).getVersionData());
    }
    return 0;
  }

  @Override
  public String toString() {
    VersionData versionData = getVersionData();

    // The tree label is the plain version string.
    return versionData.getVersion();
  }

}
