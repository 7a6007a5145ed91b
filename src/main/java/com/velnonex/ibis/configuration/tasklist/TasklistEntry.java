/*
 * Tree node describing one task list entry, with the task name held as the node's user object. The
 * constructor sets every field once; afterwards only the enabled flag and the locking user can
 * change.
 */
package com.velnonex.ibis.configuration.tasklist;

import javax.swing.tree.DefaultMutableTreeNode;

public class TasklistEntry extends DefaultMutableTreeNode
{
  /**
   * Action values a task can carry; TaskPanel compares against the same "Form" and "Info" strings.
   */
  public static final String ACTION_FORM = "Form";
  public static final String ACTION_INFO = "Info";
  public static final String ACTION_WEBAPP = "WebApp";
  
  private String _id;

  private String _description;
  private String _creation;
  private String _expiration;
  private String _action;
  private String _role;
  private String _formName;
  private String _lockedBy;
  private String _testUser;
  
  /**
   * Entries start enabled.
   */
  private boolean _enable = true;


  /**
   * Leaves every field null, so such an entry is not a test entry.
   */
  public TasklistEntry(String name)
  {
    super(name);
  }

  public TasklistEntry(
    String name,
    String id,
    String desciption,
    String creation,
    String expiration,
    String action,
    String role,
    String formName,
    String lockedBy,
    String testUser)
  {
    super(name);
    _id = id;
    _description = desciption;
    _creation = creation;
    _expiration = expiration;
    _action = action;
    _role = role;
    _formName = formName;
    _lockedBy = lockedBy;
    _testUser = testUser;
  }

  public boolean isEnabled()
  {
    return _enable;
  }
  
  public boolean isTest()
  {
    // Any non-null test user, even an empty string, marks the entry as a test.
    return _testUser != null;
  }
  
  public void setEnabled(boolean value)
  {
    _enable = value;
  }

  public String getName()
  {
    // Casts the user object, so it fails if a non-String was set through setUserObject.
    return (String) this.getUserObject();
  }

  public void setName(String name)
  {
    //no change of the name allowed
  }

  public String getId()
  {
    return _id;
  }

  public String getDescription()
  {
    return _description;
  }

  public String getCreation()
  {
    return _creation;
  }

  public String getExpiration()
  {
    return _expiration;
  }

  public String getAction()
  {
    return _action;
  }

  public String getRole()
  {
    return _role;
  }

  public String getFormName()
  {
    return _formName;
  }
  
  public String getLockingUser()
  {
    return _lockedBy; 
  }
  
  public String getTestUser()
  {
    return _testUser;
  }

  public void setLockingUser(String lockedBy)
  {
    this._lockedBy = lockedBy;
  }
}
