/*
 * Base checkbox node of the workflow tree, holding the owner user and group, folder name and type,
 * and an optional workflow. Subclasses override the is… checks to mark their own kind.
 * isNodeWithWorkflowData combines three of those checks to decide whether the folder type comes
 * from the workflow or from the stored field. The owner kind is worked out from the user and group
 * fields through WorkflowAndModuleOwner, and nodes sort by their label without regard to case.
 */
package com.velnonex.ibis.configuration.workflowtool.trees;

import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

/**
 * stores a workflow folder - basis-class for specialisations
 * @see WorkflowGroupTreeNode
 */
public class WorkflowTreeNode extends CheckBoxTreeNode implements Comparable
{
  /**
   * These fields start as empty strings rather than null, so equalsTo can call equals on them
   * directly unless a subclass stores null.
   */
  protected String myUser = "";
  protected String myUserGroup= "";
  protected String myFolderName = "";
  protected String myFolderType = "";
  protected I_Workflow myWorkflow = null;
  
  public WorkflowTreeNode()
  {
    super(null);
  }
  
  public WorkflowTreeNode(Object userObject)
  {
    super(userObject);
  }

  public boolean isRootUserOrUsergroupFolder()
  {
    return false;
  }
  
  public boolean isWorkflowTypeFolder()
  {
    return false;
  }
  
  public boolean isWorkflowGroupFolder()
  {
    return false;
  }
  
  public boolean isWorkflow()
  {
    return false;
  }
  
  public boolean isWorkflowVersion()
  {
    return false;
  }
  
  public boolean isWorkflowTag()
  {
    return false;
  }
  
  public boolean isNodeWithWorkflowData()
  {
    return isWorkflow() || isWorkflowVersion() || isWorkflowTag();
  }
  
  public WorkflowAndModuleOwner getOwner()
  {
    // Worked out again on every call, so the result follows the current user's group at the time
    // of the call.
    return WorkflowAndModuleOwner.getOwner(myUser, myUserGroup);
  }
  
  public String getOwnerName()
  {
    // Owners of kind group and superuser group both report the group name.
    if (getOwner().isUser())
    {
      return getUser();
    }
    else
    {
      return getUserGroup();
    }
  }
  
  public String getUser()
  {
    return myUser;
  }
  
  public String getUserGroup()
  {
    return myUserGroup;
  }
  
  public String getFolderName()
  {
    return myFolderName;
  }
  
  public String getFolderType()
  {
    // Workflow, version and tag nodes take their type from their workflow, which must then be
    // non-null; a tag node, for example, fetches it on demand through its own getWorkflow.
    if (isNodeWithWorkflowData())
    {
      return getWorkflow().getType();
    }
    else
    {
      return myFolderType;
    }
  }
  
  public boolean isFolderOfType(String... folderTypes)
  {
    return StringUtil.isOneOf(getFolderType(), folderTypes);
  }

  public void setWorkflow (I_Workflow workflow)
  {
    myWorkflow = workflow;
  }

  public I_Workflow getWorkflow ()
  {
    return myWorkflow;
  }
  
  /**
   * get the version of the workflow
   * if there is no workflow, it returns "-".
   * If called on a WorkflowVersionTreeNode, it returns the version of the workflow
   * version instead of the version of the workflow of its parent
   * 
   * @see WorkflowVersionTreeNode#getVersionData()
   * 
   * @return the workflow's or version's version
   */
  public String getVersion()
  {
    if (isWorkflowVersion())
    {
      return ((WorkflowVersionTreeNode)this).getVersionData().getVersion();
    }
    else
    {
      return ((myWorkflow==null)? "-":myWorkflow.getVersion());
    }
  }
  
  public boolean equalsTo(
    String user, String userGroup, String folderType, String folderName)
  {
    // All four values must match exactly, and the comparison is case-sensitive; a null argument
    // simply makes the result false.
    if (!myUser.equals(user))
    {
      return false;
    }
    if (!myUserGroup.equals(userGroup))
    {
      return false;
    }
    if (!myFolderType.equals(folderType))
    {
      return false;
    }
    if (!myFolderName.equals(folderName))
    {
      return false;
    }
    return true;
  }
  
  public int compareTo(Object o)
  {
    // Order follows the display label without regard to case, so "alpha" sorts before "Beta", and
    // equal labels compare as 0. o must be a WorkflowTreeNode, or the cast throws.
    return toString().compareToIgnoreCase(((WorkflowTreeNode)o).toString());
  }
}
