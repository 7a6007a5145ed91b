/*
 * Tree node for a root folder owned by one user; it reports itself as a root user or usergroup
 * folder, and both its persisted path value and its display label carry the user name.
 */
package com.velnonex.ibis.configuration.workflowtool.trees;

import com.velnonex.ibis.configuration.ui.PersistablePathEnabledTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;

/**
 * represents a root folder - can be a user or a usergroup folder 
 */
public class UserWorkflowTreeNode extends WorkflowTreeNode implements PersistablePathEnabledTreeNode
{
  public UserWorkflowTreeNode (String user)
  {
    super();
    myUser = user;
  }

  public boolean isRootUserOrUsergroupFolder()
  {
    return true;
  }

  public String getPersistablePathValue ()
  {
    // The prefix is joined directly to the user name, so a user named u1 gives "UWTN:u1".
    return "UWTN:"+myUser;
  }

  public String toString ()
  {
    return BasePanel.getLangString("WorkflowFromUser")+myUser;
  }
}
