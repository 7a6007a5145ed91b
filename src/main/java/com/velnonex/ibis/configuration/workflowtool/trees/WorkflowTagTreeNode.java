/*
 * Tree node for a named tag of a workflow, with the tag name stored as its user object. The owner
 * and owner name are read from the parent node. The tagged workflow version is fetched lazily from
 * ServerWorkflows, using data from the grandparent node.
 */
package com.velnonex.ibis.configuration.workflowtool.trees;

import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.utils.workflow.I_Workflow;

public class WorkflowTagTreeNode extends WorkflowTreeNode
{
  public WorkflowTagTreeNode(String tagName)
  {
    super();
    userObject = tagName;
  }

  public boolean isWorkflowTag()
  {
    return true;
  }
  
  public String getTagName()
  {
    return (String)getUserObject();
  }
  
  public WorkflowAndModuleOwner getOwner()
  {
    // The parent must be a WorkflowTreeNode, or the cast fails.
    return ((WorkflowTreeNode)getParent()).getOwner();
  }
  
  public String getOwnerName()
  {
    return ((WorkflowTreeNode)getParent()).getOwnerName();
  }
  
  public I_Workflow getWorkflow()
  {
    // Looked up on the first call and cached in myWorkflow; the grandparent must already hold a
    // workflow, because its name is used as the lookup key.
    if (myWorkflow == null)
    {
      WorkflowTreeNode parentWorkflowTreeNode =
        (WorkflowTreeNode)getParent().getParent();
      String workflowName = 
        parentWorkflowTreeNode.getWorkflow().getName();
      String ownerName = parentWorkflowTreeNode.getOwnerName();
      // Both usergroup and superuser-group owners count as groups for the lookup; a personal owner
      // gives false.
      boolean ownerIsGroup = parentWorkflowTreeNode.getOwner().isUserGroup()
        || parentWorkflowTreeNode.getOwner().isSuperUserGroup();
      myWorkflow = ServerWorkflows.getInstance()
        .getWorkflowTagVersion(workflowName, ownerName, ownerIsGroup, getTagName());
    }
    return myWorkflow;
  }

  public String toString()
  {
    return getTagName();
  }
}
