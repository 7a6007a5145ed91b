/*
 * Tree node for a workflow group folder that keeps the group object together with the owner fields
 * and folder type, and shows the group's name as its label.
 */
package com.velnonex.ibis.configuration.workflowtool.trees;

import com.velnonex.ibis.utils.workflow.I_WorkflowGroup;

/**
 * represents a workflow group folder
 * 
 * @see I_WorkflowGroup
 */
public class WorkflowGroupTreeNode extends WorkflowTreeNode
{
  private I_WorkflowGroup myWorkflowGroup = null;
  
  public WorkflowGroupTreeNode (String user, String userGroup, 
    I_WorkflowGroup workflowGroup, String folderType)
  {
    super();
    myUser = user;
    myUserGroup = userGroup;
    // The name is copied only once here, so after the group is renamed, refreshData must run
    // before the label changes.
    myFolderName = workflowGroup.getName();
    myFolderType = folderType;
    myWorkflowGroup = workflowGroup;
  }

  public boolean isWorkflowGroupFolder()
  {
    return true;
  }
  
  /**
   * Swapping in a different group leaves the cached folder name stale until refreshData is called.
   */
  public void setWorkflowGroup (I_WorkflowGroup workflowGroup)
  {
    myWorkflowGroup = workflowGroup;
  }
  
  public I_WorkflowGroup getWorkflowGroup()
  {
    return myWorkflowGroup;
  }
  
  public void refreshData()
  {
    myFolderName = myWorkflowGroup.getName();
  }
  
  public String toString()
  {
    return myFolderName;
  }
}
