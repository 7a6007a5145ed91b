/*
 * Type-safe enumeration of the four kinds of owner a workflow or module can have, each a singleton
 * with a fixed int id. Equality and hash code go by id, valueOf maps an id back to its constant,
 * and readResolve sends deserialized copies through valueOf so that comparisons with the constants
 * keep working. The two getOwner factories work out the owner kind from names compared with the
 * current user's name, group and super group; neither of them returns ADDITIONAL_USER_GROUP.
 */
package com.velnonex.ibis.configuration.workflowtool.trees;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.utils.StringUtil;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class WorkflowAndModuleOwner implements Serializable
{

  /** workflow / module is assigned to an user - e.g. personal workflow / module */
  public static final WorkflowAndModuleOwner USER =
    new WorkflowAndModuleOwner(1);
  /** workflow / module is assigned to a usergroup */
  public static final WorkflowAndModuleOwner USER_GROUP =
    new WorkflowAndModuleOwner(2);
  /** workflow / module is assigned to the superuser of a usergroup */
  public static final WorkflowAndModuleOwner SUPERUSER_GROUP =
    new WorkflowAndModuleOwner(3);
  /** workflow / module is assigned to the additional usergroup */
  public static final WorkflowAndModuleOwner ADDITIONAL_USER_GROUP =
    new WorkflowAndModuleOwner(4);
  
  


  /**
   * Holds 1 to 4 for the four constants; equals, hashCode and valueOf all rely on this value.
   */
  private final int id;

  private WorkflowAndModuleOwner (int id)
  {
    this.id = id;
  }

  public int getId ()
  {
    return id;
  }

  public boolean isUser ()
  {
    return this.equals(USER);
  }

  public boolean isUserGroup ()
  {
    return this.equals(USER_GROUP);
  }

  public boolean isSuperUserGroup()
  {
    return this.equals(SUPERUSER_GROUP);
  }
  
  public boolean isAdditionalUserGroup()
  {
    return this.equals(ADDITIONAL_USER_GROUP);
  }

  public boolean equals (Object obj)
  {
    return this == obj
      || (obj instanceof WorkflowAndModuleOwner &&
      id == ((WorkflowAndModuleOwner)obj).id);
  }

  public int hashCode ()
  {
    return id;
  }

  /**
   * preserve singleton property when de-serializing
   */
  private Object readResolve ()
    throws ObjectStreamException
  {
    // An id outside 1 to 4 resolves to null here.
    return valueOf(id);
  }


  public static WorkflowAndModuleOwner valueOf(int id)
  {
    if (id == 1)
    {
      return USER;
    }
    else if (id == 2)
    {
      return USER_GROUP;
    }
    else if (id == 3)
    {
      return SUPERUSER_GROUP;
    }
    else if (id == 4)
    {
      return ADDITIONAL_USER_GROUP;
    }
    else
    {
      // Unknown ids give null rather than an exception, so callers must check the result.
      return null;
    }
  }

  public static WorkflowAndModuleOwner getOwner(
    String user, String usergroup)
  {
    // A set user name wins whatever the group is.
    if (StringUtil.isSet(user))
    {
      return WorkflowAndModuleOwner.USER;
    }
    else if (!CurrentUser.getGroup().equals(CurrentUser.getSuperGroup()) &&
      !usergroup.equals(CurrentUser.getGroup()))
    {
      // Reached when the current group is not the super group and the given group differs from the
      // current group; for example, current group g1, super group s and usergroup g2 give
      // SUPERUSER_GROUP, while usergroup g1 gives USER_GROUP. At this point usergroup must not be
      // null, or equals throws.
      return WorkflowAndModuleOwner.SUPERUSER_GROUP;
    }
    else
    {
      return WorkflowAndModuleOwner.USER_GROUP;
    }
  }
  
  public static WorkflowAndModuleOwner getOwner(
    String userOrUsergroupName)
  {
    // An unset name, or the current user's own name, means a personal owner; any other name goes
    // through the same group test as the two-argument form.
    if (StringUtil.isNotSet(userOrUsergroupName) ||
      userOrUsergroupName.equals(CurrentUser.getName()))
    {
      return WorkflowAndModuleOwner.USER;
    }
    else if (!CurrentUser.getGroup().equals(CurrentUser.getSuperGroup()) &&
      !userOrUsergroupName.equals(CurrentUser.getGroup()))
    {
      return WorkflowAndModuleOwner.SUPERUSER_GROUP;
    }
    else
    {
      return WorkflowAndModuleOwner.USER_GROUP;
    }
  }

}
