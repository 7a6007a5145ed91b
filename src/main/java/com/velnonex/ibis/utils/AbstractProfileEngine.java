package com.velnonex.ibis.utils;

import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.data.Profile;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 *
 * This is the main class to manipulate use rights in the toolset. It provides
 * functionality like adding or modifying rights.
 *
 *
 *
 */
public abstract class AbstractProfileEngine {

  /**
   * Debug messages in this class are built inside isDebugEnabled checks. The string concatenation
   * is skipped when debug output is off.
   */
  private static final IBISTracer Tracer = IBISTracer
      .getTracer(AbstractProfileEngine.class);

  /**
   * The role which manages the system
   */
  public static final String SYSTEM_ROLE = "System Administrator";

  // ProcessProfile...

  public abstract Set<String> getProcessProfileNames();

  /**
   * Returns the internal collection of process profiles.
   * <p>
   * It is up to the concrete implementation to use appropriate copies.
   * <p>
   * Hint: it is recommended to use {@link Collections#unmodifiableCollection(Collection)}.
   *
   * @return the internal process profiles
   */
  protected abstract Collection<Profile> getProcessProfiles();

  /**
   * Returns the profile for the given name or <code>null</code> if no such profile exists.
   *
   * @param name
   * @return the profile for the given name, or <code>null</code>.
   */
  protected abstract Profile getProcessProfile(String name);

  /**
   * For a specified process profile the comment is returned. If the profile doesn't exist, null will be returned.
   * @param profileName
   * @return comment Returns the comment which a specified process profile has.
   */
  public String getProcessProfileComment(String profileName) {
    Profile p = getProcessProfile(profileName);
    if (p == null)  return null;
    return p.getComment();
  }

  public void addProcessRight(String name, String comment) {
    // Builds a process profile from the name and comment and passes it to setProcessProfile. What
    // happens to an earlier profile of the same name depends on that implementation.
    Profile p = Profile.Factory.createProcessProfile(name, comment);
    setProcessProfile(p);
  }

  /**
   * Stores the given process profile in the internal collection of process profiles.
   *
   * @param profile the process profile to store
   */
  protected abstract void setProcessProfile(Profile profile);

  public abstract void removeProcessRight(String profileName);


  protected boolean existsProcessProfile(String profileName) {
    return getProcessProfile(profileName) != null;
  }


  /**
   * Clears all process profiles.
   */
  protected abstract void clearProcessProfiles();


  // USER RIGHTS


  /**
   * Returns the internal collection of user profiles.
   * <p>
   * It is up to the concrete implementation to use appropriate copies.
   *
   * @return the internal user profiles
   */
  protected abstract Collection<Profile> getUserProfiles();


  public abstract Set<String> getUserProfileNames();

  /**
   * Returns the profile for the given name or <code>null</code> if no such profile exists.
   *
   * @param profileName
   * @return
   */
  protected abstract Profile getUserProfile(String profileName);

  /**
   * Stores the given user profile.
   *
   * @param profile the user profile
   */
  protected abstract void setUserProfile(Profile profile);

  /**
   *
   * @param profileName For the given profile all use rights will be set new..
   * @param useRights
   */
  public void setUseRights(String profileName, Set<String> useRights) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("setUseRights for " + profileName);
    }
    // Stores a newly created profile under the name instead of changing the existing one, so the
    // given set becomes the complete list of rights. Calling this with an unknown name creates the
    // profile.
    setUserProfile(Profile.Factory.createUserProfile(profileName, useRights));
  }

  public abstract void removeUserProfile(String profileName);

  /**
   * Clears all user profiles.
   */
  protected abstract void clearUserProfiles();


  protected boolean existsUserProfile(String profileName) {
    // A null or unset name gives false without calling getUserProfile. existsProcessProfile passes
    // every name on unchecked.
    return StringUtil.isSet(profileName) && getUserProfile(profileName) != null;
  }

  /**
   *
   * @return Returns <code>true</code> if the monitoring right in the scope of
   * group directory is available.
   */
  public boolean isGroupMonitoringRightAvailable() {
    Set<String> systemUseRights = getUseRights(SYSTEM_ROLE);
    for (String tmpProfileUseRight : systemUseRights) {
      // Unlike the other checks, this comparison ignores case. "Monitoring_In_GroupDirectory" held
      // by the System Administrator also counts.
      if (tmpProfileUseRight.equalsIgnoreCase(UserProfileRights.MONITORING_IN_GROUP))
        return true;
    }
    return false;
  }

  /**
   * Adds a right for the <code>System Administrator</code> if not already set.
   * @param right the right to add
   */
  public void addSystemRoleRight(String right) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("addSystemRoleRight ---> " + right);
    }
    // If the right is already present, nothing is written and the stored profile stays the same
    // object.
    Set<String> unmodifiableRightsSet = getUseRights(SYSTEM_ROLE);
    if (!unmodifiableRightsSet.contains(right)) {
      // The set from getUseRights may be the immutable empty set or a set owned by the profile. It
      // is copied before being changed. setUseRights then stores a freshly created profile for the
      // role. If no System Administrator profile exists yet, this creates one holding just this
      // right.
      HashSet<String> newRightsSet = new HashSet<String>(unmodifiableRightsSet);
      newRightsSet.add(right);
      setUseRights(SYSTEM_ROLE, newRightsSet);
      if (Tracer.isDebugEnabled()) {
        Tracer.debug(right + " added to systemUseRights.");
      }
    } else {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug(right + " already exists in systemUseRights.");
      }
    }
  }

  /**
   * Removes the given use right from the <code>System Administrator</code> profile.
   * @param useRight
   */
  public void removeSystemRoleRight(String useRight) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("removeSystemRoleRight ---> " + useRight);
    }
    // Removing a right here does not take it away from the System Administrator in existsUseRight.
    // Once removed, the right is no longer available, so the fallback grants it to this role
    // again. Other roles that hold the right keep it.
    Set<String> unmodifiableRightsSet = getUseRights(SYSTEM_ROLE);
    if (unmodifiableRightsSet.contains(useRight)) {
      HashSet<String> newRightsSet = new HashSet<String>(unmodifiableRightsSet);
      newRightsSet.remove(useRight);
      setUseRights(SYSTEM_ROLE, newRightsSet);
      if (Tracer.isDebugEnabled()) {
        Tracer.debug(useRight + " removed from systemUseRights.");
      }
    } else {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug(useRight + " not found in systemUseRights.");
      }
    }
  }

  /**
   * Returns the use rights for the given profile or an empty set 
   * if none are found.
   * @param profileName
   * @return the use rights for the profile
   */
  public Set<String> getUseRights(String profileName) {

    // A null or unset name and an unknown profile both give the immutable empty set, never null.
    // Callers that want to change the result must copy it first.
    if (StringUtil.isNotSet(profileName)) {
      return Collections.emptySet();
    }

    Profile profile = getUserProfile(profileName);
    if (profile == null)
      return Collections.emptySet();
    else
      return profile.getUseRights();
  }

  /**
   * Checks if there is an entry in the use rights for the given role and right.
   * For the <code>System Administrator</code> a right which is not yet available
   * counts as granted.
   */
  public boolean existsUseRight(String profileName, String useRightName) {

    return existsUseRightOrIsNew(profileName, useRightName);

  }

  private boolean existsUseRightOrIsNew(String profileName, String useRightName) {

    // check if the right was established; if not, check if it is a new right
    if (isSetRight(profileName, useRightName)) {
      return true;
    } else {
      // For the System Administrator a right it does not hold still counts as granted when the
      // right is not available. isAvailableRight mostly asks whether this same role holds the
      // right, so the role gets every right it lacks except MONITORING_DISPLAY_ONLY. Example: the
      // role lacks "tag_create", so isSetRight is false, isAvailableRight is false and the result
      // is true. Lacking "monitoring_display_only" gives false. Other roles get only rights that
      // are in their own set.
      return isSystemAdministrator (profileName) && !isAvailableRight(useRightName);
    }
  }

  private boolean isSystemAdministrator(String profileName) {
    // Only the exact role name "System Administrator" gets the fallback for rights that are not
    // available. A role with other spelling or case is treated like any other role.
    return SYSTEM_ROLE.equals(profileName);
  }

  private boolean isSetRight(String profileName, String useRightName) {
    Set<String> useRights = getUseRights(profileName);

    // Membership is an exact, case-sensitive string match. "view_BPD_in_userdirectory" does not
    // satisfy a check for "view_bpd_in_userdirectory".
    return useRights.contains(useRightName);
  }

  /**
   * A right counts as available when the System Administrator profile holds it.
   * MONITORING_DISPLAY_ONLY is always reported as available, so the fallback in
   * existsUseRightOrIsNew never grants this restricting right to the System Administrator
   * implicitly. rightKey must not be null, because equals is called on it when the System
   * Administrator does not hold it.
   */
  public boolean isAvailableRight(String rightKey) {
    return isSetRight(SYSTEM_ROLE, rightKey)
        || rightKey.equals(UserProfileRights.MONITORING_DISPLAY_ONLY);
  }

  /**
   * Checks if there is a use right for viewing workflows defined for single
   * users in ibis administration.
   *
   * @param userRole
   * @return
   */
  public boolean hasUseRightForViewingUserWorkflows(String userRole) {
    return hasUseRightForViewingUserWorkflows(userRole, I_Workflow.ALL_TYPES);
  }

  /**
   * Checks if there is a use right for viewing workflows defined for single
   * users in ibis administration.
   *
   * @param userRole the name of the user role
   * @param diagramTypes diagram types for which to check the use right:
   * "bpd", "tp", "organigram", "systemdiagram", etc.
   * @return true if the user role has at least one of the given use right
   */
  public boolean hasUseRightForViewingUserWorkflows(String userRole,
                                                    String[] diagramTypes) {
    // One matching diagram type is enough, and the search stops at the first hit. An empty array
    // gives false. Example: for "bpd" the key checked is "view_bpd_in_userdirectory". The key goes
    // through existsUseRight, so the System Administrator also passes for keys that are not
    // available.
    for (String diagramType : diagramTypes) {
      if (existsUseRight(userRole, UserProfileRights.getUseRightKeyForViewingUserWorkflow(diagramType))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if there is a use right for editing workflows defined for single
   * users in ibis administration.
   *
   * @param userRole
   * @return
   */
  public boolean hasUseRightForEditingUserWorkflows(String userRole) {
    return hasUseRightForEditingUserWorkflows(userRole, I_Workflow.ALL_TYPES);
  }

  /**
   * Checks if there is a use right for editing workflows defined for single
   * users in ibis administration.
   *
   * @param userRole the name of the user role
   * @param diagramTypes diagram types for which to check the use right:
   * "bpd", "tp", "organigram", "systemdiagram", etc.
   * @return true if the user role has at least one of the given use right
   */
  public boolean hasUseRightForEditingUserWorkflows(String userRole,
                                                    String[] diagramTypes) {
    for (String diagramType : diagramTypes) {
      if (existsUseRight(userRole, UserProfileRights.getUseRightKeyForEditingUserWorkflow(diagramType))) {
        return true;
      }
    }
    return false;
  }


  /**
   * Checks if there is a use right for viewing workflows defined for group
   * directory.
   * @param userRole
   * @return
   */
  public boolean hasUseRightForViewingGroupWorkflows(String userRole) {
    return hasUseRightForViewingGroupWorkflows(userRole, I_Workflow.ALL_TYPES);
  }

  /**
   * Checks if there is a use right for viewing workflows defined for group
   * directory.
   *
   * @param userRole the name of the user role
   * @param diagramTypes diagram types for which to check the use right:
   * "bpd", "tp", "organigram", "systemdiagram", etc.
   * @return true if the user role has at least one of the given use right
   */
  public boolean hasUseRightForViewingGroupWorkflows(String userRole,
                                                     String[] diagramTypes) {
    for (String diagramType : diagramTypes) {
      if (existsUseRight(userRole, UserProfileRights.getUseRightKeyForViewingGroupWorkflow(diagramType))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if there is a use right for editing workflows defined for group
   * directory.
   *
   * @param userRole
   * @return
   */
  public boolean hasUseRightForEditingGroupWorkflows(String userRole) {
    return hasUseRightForEditingGroupWorkflows(userRole, I_Workflow.ALL_TYPES);
  }

  /**
   * Checks if there is a use right for editing workflows defined for group
   * directory.
   *
   * @param userRole the name of the user role
   * @param diagramTypes diagram types for which to check the use right:
   * "bpd", "tp", "organigram", "systemdiagram", etc.
   * @return true if the user role has at least one of the given use right
   */
  public boolean hasUseRightForEditingGroupWorkflows(String userRole,
                                                     String[] diagramTypes) {
    for (String diagramType : diagramTypes) {
      if (existsUseRight(userRole, UserProfileRights.getUseRightKeyForEditingGroupWorkflow(diagramType))) {
        return true;
      }
    }
    return false;
  }


  /**
   * Checks if there is a use right for creating a bpmn 2.0 workflow in
   * group directory.
   *
   * @param userRole
   * @return
   */
  public boolean hasUseRightForCreatingGroupWorkflows(String userRole) {
    return hasUseRightForCreatingGroupWorkflows(userRole, I_Workflow.ALL_TYPES);
  }


  /**
   * Checks if there is a use right for creating a bpmn 2.0 workflow in
   * group directory.
   *
   * @param userRole the name of the user role
   * @param diagramTypes diagram types for which to check the use right:
   * "bpd", "tp", "organigram", "systemdiagram", etc.
   * @return true if the user role has at least one of the given use right
   */
  public boolean hasUseRightForCreatingGroupWorkflows(String userRole,
                                                      String[] diagramTypes) {
    for (String diagramType : diagramTypes) {
      if (existsUseRight(userRole, UserProfileRights.getUseRightKeyForCreatingGroupWorkflow(diagramType))) {
        return true;
      }
    }
    return false;
  }


  /**
   * Checks if there is a use right for deleting a bpmn 2.0 workflow in
   * group directory.
   * @param userRole
   * @return
   */
  public boolean hasUseRightForDeletingGroupWorkflows(String userRole) {
    return hasUseRightForDeletingGroupWorkflows(userRole, I_Workflow.ALL_TYPES);
  }

  /**
   * Checks if there is a use right for deleting a bpmn 2.0 workflow in
   * group directory.
   *
   * @param userRole the name of the user role
   * @param diagramTypes diagram types for which to check the use right:
   * "bpd", "tp", "organigram", "systemdiagram", etc.
   * @return true if the user role has at least one of the given use right
   */
  public boolean hasUseRightForDeletingGroupWorkflows(String userRole,
                                                      String[] diagramTypes) {
    for (String diagramType : diagramTypes) {
      if (existsUseRight(userRole, UserProfileRights.getUseRightKeyForDeletingGroupWorkflow(diagramType))) {
        return true;
      }
    }
    return false;
  }


  /**
   * Checks if there is a use right for viewing workflows defined for super
   * group directory.
   *
   * @param userRole
   * @return
   */
  public boolean hasUseRightForViewingSuperGroupWorkflows(String userRole) {
    return hasUseRightForViewingSuperGroupWorkflows(userRole, I_Workflow.ALL_TYPES);
  }

  /**
   * Checks if there is a use right for viewing workflows defined for super
   * group directory.
   *
   * @param userRole the name of the user role
   * @param diagramTypes diagram types for which to check the use right:
   * "bpd", "tp", "organigram", "systemdiagram", etc.
   * @return true if the user role has at least one of the given use right
   */
  public boolean hasUseRightForViewingSuperGroupWorkflows(String userRole,
                                                          String[] diagramTypes) {
    for (String diagramType : diagramTypes) {
      if (existsUseRight(userRole, UserProfileRights.getUseRightKeyForViewingSuperGroupWorkflow(diagramType))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if there is a use right for editing workflows defined for super
   * group directory.
   *
   * @param userRole
   * @return
   */
  public boolean hasUseRightForEditingSuperGroupWorkflows(String userRole) {
    return hasUseRightForEditingSuperGroupWorkflows(userRole, I_Workflow.ALL_TYPES);
  }

  /**
   * Checks if there is a use right for editing workflows defined for super
   * group directory.
   *
   * @param userRole the name of the user role
   * @param diagramTypes diagram types for which to check the use right:
   * "bpd", "tp", "organigram", "systemdiagram", etc.
   * @return true if the user role has at least one of the given use right
   */
  public boolean hasUseRightForEditingSuperGroupWorkflows(String userRole,
                                                          String[] diagramTypes) {
    for (String diagramType : diagramTypes) {
      if (existsUseRight(userRole, UserProfileRights.getUseRightKeyForEditingSuperGroupWorkflow(diagramType))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if there is a use right for creating a bpmn 2.0 workflow in
   * super group directory.
   *
   * @param userRole
   * @return
   */
  public boolean hasUseRightForCreatingSuperGroupWorkflows(String userRole) {
    return hasUseRightForCreatingSuperGroupWorkflows(userRole, I_Workflow.ALL_TYPES);
  }

  /**
   * Checks if there is a use right for creating a bpmn 2.0 workflow in
   * super group directory.
   *
   * @param userRole the name of the user role
   * @param diagramTypes diagram types for which to check the use right:
   * "bpd", "tp", "organigram", "systemdiagram", etc.
   * @return true if the user role has at least one of the given use right
   */
  public boolean hasUseRightForCreatingSuperGroupWorkflows(String userRole,
                                                           String[] diagramTypes) {
    for (String diagramType : diagramTypes) {
      if (existsUseRight(userRole, UserProfileRights.getUseRightKeyForCreatingSuperGroupWorkflow(diagramType))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if there is a use right for deleting a bpmn 2.0 workflow in
   * super group directory.
   * @param userRole
   * @return
   */
  public boolean hasUseRightForDeletingSuperGroupWorkflows(String userRole) {
    return hasUseRightForDeletingSuperGroupWorkflows(userRole, I_Workflow.ALL_TYPES);
  }

  /**
   * Checks if there is a use right for deleting a bpmn 2.0 workflow in
   * super group directory.
   *
   * @param userRole the name of the user role
   * @param diagramTypes diagram types for which to check the use right:
   * "bpd", "tp", "organigram", "systemdiagram", etc.
   * @return true if the user role has at least one of the given use right
   */
  public boolean hasUseRightForDeletingSuperGroupWorkflows(String userRole,
                                                           String[] diagramTypes) {
    for (String diagramType : diagramTypes) {
      if (existsUseRight(userRole, UserProfileRights.getUseRightKeyForDeletingSuperGroupWorkflow(diagramType))) {
        return true;
      }
    }
    return false;
  }


  /**
   * Checks if there is a use right for deploying super user group diagrams.
   *
   * @param userRole
   * @return
   */
  public boolean hasUseRightForDeployingSuperUserGroupDiagrams(String userRole) {
    return hasUseRightForDeployingSuperUserGroupDiagrams(userRole, I_Workflow.ALL_TYPES);
  }


  /**
   * Checks if there is a use right for deploying super user group bpmn 2.0 diagrams
   * to execution engine.
   *
   * @param userRole the name of the user role
   * @param diagramTypes diagram types for which to check the use right:
   * "bpd", "tp", "organigram", "systemdiagram", etc.
   * @return true if the user role has at least one of the given use right
   */
  public boolean hasUseRightForDeployingSuperUserGroupDiagrams(String userRole,
                                                               String[] diagramTypes) {
    for (String diagramType : diagramTypes) {
      if (existsUseRight(userRole, UserProfileRights.getUseRightKeyForDeployingSuperGroupWorkflow(diagramType))) {
        return true;
      }
    }
    return false;
  }


  /**
   * Checks if there is a use right for deploying user group diagrams.
   *
   * @param userRole
   * @return
   */
  public boolean hasUseRightForDeployingUserGroupDiagrams(String userRole) {
    return hasUseRightForDeployingUserGroupDiagrams(userRole, I_Workflow.ALL_TYPES);
  }

  /**
   * Checks if there is a use right for deploying user group bpmn 2.0 specific diagram types
   * to execution engine.
   *
   * @param userRole the name of the user role
   * @param diagramTypes diagram types for which to check the use right:
   * "bpd", "tp", "organigram", "systemdiagram", etc.
   * @return true if the user role has at least one of the given use rights
   */
  public boolean hasUseRightForDeployingUserGroupDiagrams(String userRole,
                                                          String[] diagramTypes) {
    for (String diagramType : diagramTypes) {
      if (existsUseRight(userRole, UserProfileRights.getUseRightKeyForDeployingGroupWorkflow(diagramType))) {
        return true;
      }
    }
    return false;
  }


  /**
   * Checks if there is a use right for deploying user bpmn 2.0 specific diagram types
   * to execution engine.
   *
   * @param userRole
   * @return
   */
  public boolean hasUseRightForDeployingUser(String userRole) {
    // Delegates to the deploy-from-user-directory keys for all types in I_Workflow.ALL_TYPES.
    return hasUseRightForDeployingUserDiagrams(userRole, I_Workflow.ALL_TYPES);
  }

  /**
   * Checks if there is a use right for deploying user bpmn 2.0 specific diagram types
   * to execution engine.
   *
   * @param userRole the name of the user role
   * @param diagramTypes diagram types for which to check the use right:
   * "bpd", "tp", "organigram", "systemdiagram", etc.
   * @return true if the user role has at least one of the given use rights
   */
  public boolean hasUseRightForDeployingUserDiagrams(String userRole,
                                                     String[] diagramTypes) {
    for (String diagramType : diagramTypes) {
      if (existsUseRight(userRole, UserProfileRights.getUseRightKeyForDeployingUserWorkflow(diagramType))) {
        return true;
      }
    }
    return false;
  }


  /**
   * Checks if there is a use right for exporting super user group diagrams.
   * The check is done against the deploy rights of the super group directory.
   *
   * @param userRole
   * @return
   */
  public boolean hasUseRightForExportingSuperUserGroupDiagrams(String userRole) {
    // Export of super group diagrams is decided by the deploy-from-super-group keys. Example:
    // "deploy_bpd_from_supergroupdirectory" is checked, not "export_bpd_from_supergroupdirectory".
    return hasUseRightForDeployingSuperUserGroupDiagrams(userRole, I_Workflow.ALL_TYPES);
  }

  /**
   * Checks if there is a use right for exporting user group diagrams.
   *
   * @param userRole
   * @return
   */
  public boolean hasUseRightForExportingUserGroupDiagrams(String userRole) {
    return hasUseRightForExportingUserGroupDiagrams(userRole, I_Workflow.ALL_TYPES);
  }

  /**
   * Checks if there is a use right for exporting user group diagrams.
   *
   * @param userRole the name of the user role
   * @param diagramTypes diagram types for which to check the use right:
   * "bpd", "tp", "organigram", "systemdiagram", etc.
   * @return true if the user role has at least one of the given use rights
   */
  public boolean hasUseRightForExportingUserGroupDiagrams(String userRole,
                                                          String[] diagramTypes) {
    for (String diagramType : diagramTypes) {
      if (existsUseRight(userRole, UserProfileRights.getUseRightKeyForExportingGroupWorkflow(diagramType))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if there is a use right for exporting user diagrams.
   *
   * @param userRole
   * @return
   */
  public boolean hasUseRightForExportingUserDiagrams(String userRole) {
    return hasUseRightForExportingUserDiagrams(userRole, I_Workflow.ALL_TYPES);
  }

  /**
   * Checks if there is a use right for exporting user workflows.
   *
   * @param userRole the name of the user role
   * @param diagramTypes diagram types for which to check the use right:
   * "bpd", "tp", "organigram", "systemdiagram", etc.
   * @return true if the user role has at least one of the given use rights
   */
  public boolean hasUseRightForExportingUserDiagrams(String userRole,
                                                     String[] diagramTypes) {
    for (String diagramType : diagramTypes) {
      if (existsUseRight(userRole, UserProfileRights.getUseRightKeyForExportingUserWorkflow(diagramType))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if there is a use right for modifying ibis users.
   *
   * @param userRole
   * @return
   */
  public boolean hasUseRightForModifyingUser(String userRole) {
    // Goes through existsUseRight, so the System Administrator also passes while no role has made
    // "User Manager" available.
    return existsUseRight(userRole,
        UserProfileRights.CONFIGURATION_USER_MANAGER);

  }


  /**
   * Checks if there is a use right for managing ibis plugins.
   *
   * @param userRole
   * @return
   */
  public boolean hasUseRightToManagePlugins(String userRole) {
    return existsUseRight(userRole,
        UserProfileRights.CONFIGURATION_PLUGIN_MANAGER);

  }

  /**
   * Checks if there is a use right for managing ibis configuration.
   *
   * @param userRole
   * @return
   */
  public boolean hasUseRightForSystemConfiguration(String userRole) {
    // The right checked is "Configuration", the same string listed in TOOLSET_TABS.
    return existsUseRight(userRole, UserProfileRights.CONFIGURATION);
  }

  /**
   * Checks if there is a use right for the scheduler manager.
   *
   * @param userRole of the user to be checked
   * @return true if the user has a use right for the scheduler manager
   */
  public boolean hasRightForSchedulerManager(String userRole) {
    return existsUseRight(userRole, UserProfileRights.MONITORING_SCHEDULER_MANAGER);
  }


  public static List<Profile> readProfiles(Document profileDocument) {

    List<Profile> result = new ArrayList<Profile>();

    // Only direct children of the root named "Profile" are read, in document order. Other children
    // are skipped, and the root element name is not checked. A root with no such children gives an
    // empty list.
    for (Iterator<Element> it = profileDocument.getRootElement().elementIterator(
        "Profile"); it.hasNext();) {

      Element profileElement = it.next();

      Profile profile = Profile.Factory.createFromElement(profileElement);

      result.add(profile);

    }

    return result;
  }

  /**
   * completely replaces the current set of profiles
   *
   * @param profiles
   */
  protected void setProfiles(Collection<Profile> profiles) {
    // Both collections are cleared first, so any profile missing from the input is gone
    // afterwards. An empty input leaves no profiles at all. Each profile is routed by
    // isProcessProfile, not by how it was read.
    clearUserProfiles();
    clearProcessProfiles();

    for (Profile p : profiles) {
      if (p.isProcessProfile()) {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("read process profile '" + p.getName() + "'");
        }
        setProcessProfile(p);
      } else {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("read user profile '" + p.getName() + "'; rights: "
              + StringUtil.implode(", ", new ArrayList<String>(p.getUseRights())));
        }
        setUserProfile(p);
      }
    }
  }

  public static void writeProfiles(Collection<Profile> profiles,
                                   OutputStream outXMLProfiles) throws VelnonexException {

    // The root element is "IBISProfile" with version "3.0". Profiles are added in the order the
    // collection yields them.
    Element rootElement = DocumentHelper.createElement("IBISProfile");
    rootElement.addAttribute("version", "3.0");
    for (Profile p : profiles) {
      rootElement.add(p.asXMLElement());
    }

    Document ibisProfileDoc = DocumentHelper.createDocument(rootElement);

    try {
      XmlUtil.documentToOutputStream(ibisProfileDoc, outXMLProfiles,
                                     XmlUtil.createPrettyPrintFormat(ibisProfileDoc));
    } catch (Exception ex) {
      // Any failure while writing, checked or unchecked, reaches the caller as an VelnonexException
      // with the original exception as its cause.
      throw new VelnonexException("IError", ex);
    }

  }

  /**
   * this method writes the use rights of the given user profile
   * as XML to the output stream.
   *
   * @param profileName name to identify the profile
   * @throws VelnonexException
   */
  public void writeProfilesForOneProfile(String profileName,
                                         OutputStream outXMLProfiles) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("writeProfilesForOneProfile(... profileName=" + profileName
          + ")");
    }

    // Only user profiles are looked up here. A process profile name or an unknown name produces a
    // document with the root element and no profiles, not an error.
    Profile profile = getUserProfile(profileName);
    Collection<Profile> profileListToWrite;
    if (profile != null) {
      profileListToWrite = Collections.singletonList(profile);
    } else {
      profileListToWrite = Collections.emptyList();
    }

    writeProfiles(profileListToWrite, outXMLProfiles);
  }

  /**
   * saves all Profiles to the OutputStream.
   * @param outXMLProfiles
   * @throws VelnonexException
   */
  public void writeProfiles(OutputStream outXMLProfiles)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("writeProfiles(..)");
    }

    Collection<Profile> profileListToWrite = new ArrayList<Profile>();
    // User profiles are written before process profiles. setProfiles sorts them again by
    // isProcessProfile, so reading back does not depend on this order.
    profileListToWrite.addAll(getUserProfiles());
    profileListToWrite.addAll(getProcessProfiles());

    writeProfiles(profileListToWrite, outXMLProfiles);
  }


  /**
   * Only acts on profile_idp.xml in the configuration directory. When that file does not exist,
   * the template is copied into its place and the given profile is not applied on this call. The
   * caller has to repeat the call after the copy.
   */
  public void updateProfileForExternalIdp(Profile profile, boolean isAdd) throws VelnonexException {
    ByteArrayOutputStream outStream = new ByteArrayOutputStream();

    File idpProfile = new File(IBISController.getIBISConfDirectory() + File.separator + "profile_idp.xml");

    if (idpProfile.exists() && idpProfile.isFile()) {
      // This is the collection returned by getUserProfiles, and the code below adds to it and
      // removes from it. The implementation must return a modifiable collection here, or those
      // calls throw UnsupportedOperationException. Any change also shows up in the engine if the
      // returned collection is its internal one.
      Collection<Profile> profiles = getUserProfiles();

      if (isAdd) {
        // Nothing is added when an equal profile is already present or when the profile is a
        // process profile. The file is still rewritten in both cases.
        if (!profiles.contains(profile) && !profile.isProcessProfile()) {
          // remove this profile to avoid duplications
          Optional<Profile> checkProfile = profiles.stream().filter(p -> p.getName().equals(profile.getName())).findFirst();

          if (checkProfile.isPresent()) {
            // A stored profile with the same name but different content is dropped first. This
            // keeps at most one entry per name. Example: an existing profile "Auditor" with other
            // rights is replaced by the given "Auditor".
            profiles.remove(checkProfile.get());
          }

          profiles.add(profile);
        }
      } else {
        // Removal uses equals on the whole profile, not the name. A profile with the same name but
        // different rights is not removed.
        profiles.remove(profile);
      }
      // Only user profiles are serialized, so the rewritten file never contains process profiles.
      // The XML is built in memory first. A serialization error then throws before the
      // FileOutputStream is opened, and opening that stream truncates the file.
      writeProfiles(profiles, outStream);

      // An IOException while writing the file is only logged and not rethrown. By that point the
      // file may already have been truncated.
      try (OutputStream outputStream = new FileOutputStream(idpProfile)) {
        outStream.writeTo(outputStream);
      } catch (IOException e) {
        Tracer.error("Error while loading file " + e.getMessage());
      }
    } else {
      FileUtil.copyFile(new File(IBISController.getIBISConfDirectory() + File.separator + "profile_template.xml"), idpProfile);
    }
  }

  /**
   * the returned String is utf-8 encoded
   * @return the profiles as XML
   * @throws VelnonexException
   */
  public String getProfilesAsXMLString() throws VelnonexException {
    // getProfilesAsXMLByteArray holds the serialized bytes, and they are decoded as UTF-8 here.
    return StringUtil.createStringUTF8(getProfilesAsXMLByteArray());
  }

  /**
   * @return the profiles as a byte array
   * @throws VelnonexException
   */
  public byte[] getProfilesAsXMLByteArray() throws VelnonexException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    this.writeProfiles(out);
    return out.toByteArray();
  }

  /**
   * Clients should access the configuration of available use rights (see {@link UserProfileRights#DIAGRAM_DESIGNER})
   * via this class.
   *
   * Usage of 'hard-coded' right names is highly deprecated.
   *
   */
  public static class UserProfileRights {

    /* For use right 'Designer'. */
    public static final String DIAGRAM_DESIGNER = "Designer";

    /**
     * Use right for unlocking checked-out diagrams and modules.
     */
    public static final String DIAGRAM_AND_MODULE_UNLOCK_CHECKOUT_BY_USER =
        "unlock_checkout_diagram";

    /**
     * Use right for saving files in the newest format on the server.
     */
    public static final String DIAGRAM_SAVE_FORMAT_ON_SERVER =
        "save_format_as_standard_on_server";

    // Modules from user directory
    public static final String MODULE_EDIT_USER = "edit_modules_in_userdirectory";
    public static final String MODULE_VIEW_USER = "view_modules_in_userdirectory";
    public static final String MODULE_EXPORT_FROM_USER = "export_modules_from_userdirectory";
    public static final String MODULE_DEPLOY_FROM_USER = "deploy_modules_from_userdirectory";
    public static final String MODULE_DEPLOY_TO_USER = "deploy_modules_to_userdirectory";

    // Modules from group directory
    public static final String MODULE_EDIT_GROUP = "edit_modules_in_groupdirectory";
    public static final String MODULE_CREATE_GROUP = "create_modules_in_groupdirectory";
    public static final String MODULE_DELETE_GROUP = "delete_modules_in_groupdirectory";
    public static final String MODULE_VIEW_GROUP = "view_modules_in_groupdirectory";
    public static final String MODULE_EXPORT_FROM_GROUP = "export_modules_from_groupdirectory";
    public static final String MODULE_DEPLOY_FROM_GROUP = "deploy_modules_from_groupdirectory";
    public static final String MODULE_DEPLOY_TO_GROUP = "deploy_modules_to_groupdirectory";

    // Modules from supergroup directory
    public static final String MODULE_EDIT_SUPERGROUP = "edit_modules_in_supergroupdirectory";
    public static final String MODULE_CREATE_SUPERGROUP = "create_modules_in_supergroupdirectory";
    public static final String MODULE_DELETE_SUPERGROUP = "delete_modules_in_supergroupdirectory";
    public static final String MODULE_VIEW_SUPERGROUP = "view_modules_in_supergroupdirectory";
    public static final String MODULE_EXPORT_FROM_SUPERGROUP = "export_modules_from_supergroupdirectory";
    public static final String MODULE_DEPLOY_FROM_SUPERGROUP = "deploy_modules_from_supergroupdirectory";
    public static final String MODULE_DEPLOY_TO_SUPERGROUP = "deploy_modules_to_supergroupdirectory";

    public static final String REPOSITORY = "Repository";
    public static final String REPOSITORY_EDIT_GLOBAL = "repository_edit_global";
    public static final String REPOSITORY_EXPORT_FROM_GLOBAL = "repository_export_from_global";
    public static final String REPOSITORY_DEPLOY_FROM_GLOBAL = "repository_deploy_from_global";
    public static final String REPOSITORY_DEPLOY_TO_GLOBAL = "repository_deploy_to_global";
    public static final String REPOSITORY_EDIT_USER = "repository_edit_user";
    public static final String REPOSITORY_VIEW_USER = "repository_view_user";
    public static final String REPOSITORY_EXPORT_FROM_USER = "repository_export_from_user";
    public static final String REPOSITORY_DEPLOY_FROM_USER = "repository_deploy_from_user";
    public static final String REPOSITORY_DEPLOY_TO_USER = "repository_deploy_to_user";
    public static final String REPOSITORY_EDIT_GROUP = "repository_edit_group";
    public static final String REPOSITORY_VIEW_GROUP = "repository_view_group";
    public static final String REPOSITORY_EXPORT_FROM_GROUP = "repository_export_from_group";
    public static final String REPOSITORY_DEPLOY_FROM_GROUP = "repository_deploy_from_group";
    public static final String REPOSITORY_DEPLOY_TO_GROUP = "repository_deploy_to_group";
    public static final String REPOSITORY_EDIT_SUPERGROUP = "repository_edit_supergroup";
    public static final String REPOSITORY_VIEW_SUPERGROUP = "repository_view_supergroup";
    public static final String REPOSITORY_EXPORT_FROM_SUPERGROUP = "repository_export_from_supergroup";
    public static final String REPOSITORY_DEPLOY_FROM_SUPERGROUP = "repository_deploy_from_supergroup";
    public static final String REPOSITORY_DEPLOY_TO_SUPERGROUP = "repository_deploy_to_supergroup";

    /**
     * Use right for managing rules in the toolset.
     */
    public static final String BPM_RULES_MANAGE_IN_TOOLSET = "bpm_rules_manage_in_toolset";

    public static final String MONITORING_IN_SUPERGROUP = "monitoring_in_supergroupdirectory";
    public static final String MONITORING_IN_GROUP = "monitoring_in_groupdirectory";

    /**
     * For use right:
     * Modules: Connection calculation is turned off
     * Modules: Some menu items in modules are disabled.
     * Repository: No deploy is possible. All edit functionality is disabled.
     * Monitoring: No killing possible. No resume/subscribe option.
     */
    public static final String MONITORING_DISPLAY_ONLY = "monitoring_display_only";

    /**
     * Checked by hasRightForSchedulerManager. The value contains a space and is matched exactly,
     * including case.
     */
    public static final String MONITORING_SCHEDULER_MANAGER = "Scheduler Manager";

    public static final String MONITORING_SYSTEM_CONNECTIONS = "System Connections";

    /**
     * Rights corresponding to tabs in the toolset monitoring.
     */
    public static final String UNITTESTS = "Unit Tests";

    /* ++++ versioning use rights ++++ */
    public static final String VERSIONING_GENERAL = "versioning_general";
    public static final String VERSIONING_USERDIRECTORY = "userdirectory";
    public static final String VERSIONING_GROUPDIRECTORY = "groupdirectory";
    public static final String VERSIONING_SUPERGROUPDIRECTORY = "supergroupdirectory";
    public static final String VERSIONING_TAG_CREATE = "tag_create";
    public static final String VERSIONING_TAG_DELETE = "tag_delete";
    public static final String VERSIONING_TAG_SETASACTIVE = "tag_setasactive";
    public static final String VERSIONING_REVISION = "revision";
    public static final String VERSIONING_TAG_RENAME = "tag_rename";
    /* ---- versioning use rights ---- */

    public static final String MODULE_EDITOR = "Module Editor";
    /**
     * A label only, not a right key. Checking it with existsUseRight will not find a profile that
     * holds MODULE_EDITOR.
     */
    public static final String MODULE_EDITOR_DISPLAY_VALUE = "ModuleEditor";

    public static final String REPORTING = "Report Generator";

    public static final String REPORTING_VIEW_USER = "reporting_view_userdirectory";
    public static final String REPORTING_EDIT_USER = "reporting_edit_userdirectory";
    public static final String REPORTING_EXPORT_FROM_USER = "reporting_export_from_userdirectory";

    public static final String REPORTING_VIEW_GROUP = "reporting_view_groupdirectory";
    public static final String REPORTING_EDIT_GROUP = "reporting_edit_groupdirectory";
    public static final String REPORTING_EXPORT_FROM_GROUP = "reporting_export_from_groupdirectory";

    public static final String REPORTING_VIEW_SUPERGROUP = "reporting_view_supergroupdirectory";
    public static final String REPORTING_EDIT_SUPERGROUP = "reporting_edit_supergroupdirectory";
    public static final String REPORTING_EXPORT_FROM_SUPERGROUP = "reporting_export_from_supergroupdirectory";

    public static final String TWF_RUN_TESTMODE = "run_technical_testmode";

    public static final String TASKLIST = "Tasklist";
    public static final String MONITORING = "Monitoring";
    public static final String CONFIGURATION = "Configuration";
    /**
     * A label only, not a right key. CONFIGURATION ("Configuration") is the value
     * hasUseRightForSystemConfiguration checks.
     */
    public static final String CONFIGURATION_DISPLAY_VALUE = "ConfigurationManager";

    public static final String CONFIGURATION_USER_MANAGER = "User Manager";
    public static final String CONFIGURATION_PLUGIN_MANAGER = "Plugin Manager";
    /**
     * A label only. The right held in profiles and checked by hasUseRightToManagePlugins is
     * "Plugin Manager".
     */
    public static final String CONFIGURATION_PLUGIN_MANAGER_DISPLAY_VALUE = "Plug-in Manager";
    public static final String EDI_RULE_MANAGEMENT = "edi_rule_management";
    public static final String REPOSITORY_VIEW_INSTANT_MESSAGES_DIRECTORY = "repository_view_instant_messages_directory";
    public static final String TOOLSET_TRACE_LOG = "Toolset Trace Log";
    public static final String WEBSERVICE_LOG = "Webservice Log";
    public static final String WEBSERVICE_MANAGER = "WebserviceManager";


    /**
     * Restrict read-only permissions for users.
     */
    public static final String[] READ_ONLY_RIGHTS = {

        MODULE_DEPLOY_FROM_GROUP,
        MODULE_DEPLOY_FROM_SUPERGROUP,
        MODULE_DEPLOY_FROM_USER,
        MODULE_DEPLOY_TO_GROUP,
        MODULE_DEPLOY_TO_SUPERGROUP,
        MODULE_DEPLOY_TO_USER,

        MODULE_VIEW_GROUP,
        MODULE_VIEW_SUPERGROUP,
        MODULE_VIEW_USER,

        REPORTING_VIEW_GROUP,
        REPORTING_VIEW_SUPERGROUP,
        REPORTING_VIEW_USER,

        REPOSITORY_DEPLOY_FROM_GLOBAL,
        REPOSITORY_DEPLOY_FROM_GROUP,
        REPOSITORY_DEPLOY_FROM_SUPERGROUP,
        REPOSITORY_DEPLOY_FROM_USER,
        REPOSITORY_DEPLOY_TO_GLOBAL,
        REPOSITORY_DEPLOY_TO_GROUP,
        REPOSITORY_DEPLOY_TO_SUPERGROUP,
        REPOSITORY_DEPLOY_TO_USER,
        REPOSITORY_VIEW_GROUP,
        REPOSITORY_VIEW_SUPERGROUP,
        REPOSITORY_VIEW_USER,

        MONITORING_DISPLAY_ONLY,
        DIAGRAM_DESIGNER,
        getUseRightKeyForViewingGroupWorkflow("bpd"),
        getUseRightKeyForViewingSuperGroupWorkflow("bpd"),
        getUseRightKeyForViewingUserWorkflow("bpd"),
        getUseRightKeyForViewingGroupWorkflow("organigram"),
        getUseRightKeyForViewingSuperGroupWorkflow("organigram"),
        getUseRightKeyForViewingUserWorkflow("organigram"),
        getUseRightKeyForViewingGroupWorkflow("processmap"),
        getUseRightKeyForViewingSuperGroupWorkflow("processmap"),
        getUseRightKeyForViewingUserWorkflow("processmap"),
        getUseRightKeyForViewingGroupWorkflow("constraintsdiagram"),
        getUseRightKeyForViewingSuperGroupWorkflow("constraintsdiagram"),
        getUseRightKeyForViewingUserWorkflow("constraintsdiagram"),
        getUseRightKeyForViewingGroupWorkflow("systemdiagram"),
        getUseRightKeyForViewingSuperGroupWorkflow("systemdiagram"),
        getUseRightKeyForViewingUserWorkflow("systemdiagram"),
        getUseRightKeyForViewingGroupWorkflow("technical"),
        getUseRightKeyForViewingSuperGroupWorkflow("technical"),
        getUseRightKeyForViewingUserWorkflow("technical")};

    /**
     * Use rights for all versioning operations.
     */
    public static final String[] VERSIONING_OPERATIONS = new String[] {
        VERSIONING_TAG_CREATE, // create tag
        VERSIONING_TAG_DELETE, // delete tag
        VERSIONING_TAG_SETASACTIVE, // set tag as active
        VERSIONING_REVISION, // revision
        VERSIONING_TAG_RENAME // set tag name
    };

  /**
   * The stored right names are the keys used in lookups. Example: the module editor tab is "Module
   * Editor". MODULE_EDITOR_DISPLAY_VALUE "ModuleEditor" is a different string and never matches a
   * held right.
   */
  public static final String[] TOOLSET_TABS = {
      DIAGRAM_DESIGNER,
      MODULE_EDITOR,
      REPOSITORY,
      REPORTING,
      TASKLIST,
      MONITORING,
      CONFIGURATION
  };


    /**
     *
     * Use rights which relate to viewing workflows stored in user directory (Build Time) must look like this:
     * <p>
     * view_XXX_in_userdirectory  (e.g. view_bpd_in_userdirectory)
     *
     * whereas XXX is to be replaced with the name of the BPMN 2.0 workflow. A list of possible types
     * could be retrieved through {@link I_Workflow#ALL_TYPES}.
     */
    public static String getUseRightKeyForViewingUserWorkflow(String diagramType) {
      // The key is plain concatenation with no check of the type. Example: "bpd" gives
      // "view_bpd_in_userdirectory". A null type gives "view_null_in_userdirectory".
      return "view_" + diagramType + "_in_userdirectory";
    }

    /*
     * -----------------------------------------------
     * ------- Use rights for user Workflows ---------
     * -----------------------------------------------
     */

    /**
     *
     * Use rights which relate to editing workflows stored in user directory (Build Time) must look like this:
     * <p>
     * edit_XXX_in_userdirectory  (e.g. edit_bpd_in_userdirectory)
     *
     * whereas XXX is to be replaced with the name of the BPMN 2.0 workflow. A list of possible types
     * could be retrieved through {@link I_Workflow#ALL_TYPES}.
     */
    public static String getUseRightKeyForEditingUserWorkflow(String diagramType) {
      return "edit_" + diagramType + "_in_userdirectory";
    }

    /**
     *
     * Use rights which relate to exporting workflows stored in user directory (Build Time) must look like this:
     * <p>
     * export_XXX_from_userdirectory  (e.g. export_bpd_from_userdirectory)
     *
     * whereas XXX is to be replaced with the name of the BPMN 2.0 workflow. A list of possible types
     * could be retrieved through {@link I_Workflow#ALL_TYPES}.
     */
    public static String getUseRightKeyForExportingUserWorkflow(String diagramType) {
      return "export_" + diagramType + "_from_userdirectory";
    }

    /**
     *
     * Use rights which relate to deploying a workflow stored in user directory (Build Time) must look like this:
     * <p>
     * deploy_XXX_from_userdirectory  (e.g. deploy_bpd_from_userdirectory)
     *
     * whereas XXX is to be replaced with the name of the BPMN 2.0 workflow. A list of possible types
     * could be retrieved through {@link I_Workflow#ALL_TYPES}.
     */
    public static String getUseRightKeyForDeployingUserWorkflow(String diagramType) {
      // Differs from getUseRightKeyForDeployingWorkflowToUser only in "from" versus "to". Example:
      // "deploy_bpd_from_userdirectory" versus "deploy_bpd_to_userdirectory".
      return "deploy_" + diagramType + "_from_userdirectory";
    }

    /**
     *
     * Use rights which relate to deploying a workflow to user directory (Build Time) must look like this:
     * <p>
     * deploy_XXX_to_userdirectory  (e.g. deploy_bpd_to_userdirectory)
     *
     * whereas XXX is to be replaced with the name of the BPMN 2.0 workflow. A list of possible types
     * could be retrieved through {@link I_Workflow#ALL_TYPES}.
     */
    public static String getUseRightKeyForDeployingWorkflowToUser(String diagramType) {
      return "deploy_" + diagramType + "_to_userdirectory";
    }


    /*
     * -----------------------------------------------
     * ------- Use rights for group Workflows -------
     * -----------------------------------------------
     */

    /**
     *
     * Use rights which relate to viewing workflows stored in group directory (Build Time) must look like this:
     * <p>
     * view_XXX_in_groupdirectory  (e.g. view_bpd_in_groupdirectory)
     *
     * whereas XXX is to be replaced with the name of the BPD/Workflow. A list of possible types
     * could be retrieved through {@link I_Workflow#ALL_TYPES}.
     */
    public static String getUseRightKeyForViewingGroupWorkflow(String diagramType) {
      return "view_" + diagramType + "_in_groupdirectory";
    }

    /**
     *
     * Use rights which relate to editing workflows stored in group directory (Build Time) must look like this:
     * <p>
     * edit_XXX_in_groupdirectory  (e.g. edit_bpd_in_groupdirectory)
     *
     * whereas XXX is to be replaced with the name of the BPD/Workflow. A list of possible types
     * could be retrieved through {@link I_Workflow#ALL_TYPES}.
     */
    public static String getUseRightKeyForEditingGroupWorkflow(String diagramType) {
      return "edit_" + diagramType + "_in_groupdirectory";
    }


    /**
     *
     * Use rights which relate to creating a workflow stored in group directory (Build Time) must look like this:
     * <p>
     * create_XXX_in_groupdirectory  (e.g. create_bpd_in_groupdirectory)
     *
     * whereas XXX is to be replaced with the name of the BPMN 2.0 workflow. A list of possible types
     * could be retrieved through {@link I_Workflow#ALL_TYPES}.
     */
    public static String getUseRightKeyForCreatingGroupWorkflow(String diagramType) {
      return "create_" + diagramType + "_in_groupdirectory";
    }

    /**
     *
     * Use rights which relate to deleting a workflow stored in group directory (Build Time) must look like this:
     * <p>
     * delete_XXX_in_groupdirectory  (e.g. delete_bpd_in_groupdirectory)
     *
     * whereas XXX is to be replaced with the name of the BPMN 2.0 workflow. A list of possible types
     * could be retrieved through {@link I_Workflow#ALL_TYPES}.
     */
    public static String getUseRightKeyForDeletingGroupWorkflow(String diagramType) {
      return "delete_" + diagramType + "_in_groupdirectory";
    }

    /**
     *
     * Use rights which relate to exporting workflows stored in group directory (Build Time) must look like this:
     * <p>
     * export_XXX_from_groupdirectory  (e.g. export_bpd_from_groupdirectory)
     *
     * whereas XXX is to be replaced with the name of the BPMN 2.0 workflow. A list of possible types
     * could be retrieved through {@link I_Workflow#ALL_TYPES}.
     */
    public static String getUseRightKeyForExportingGroupWorkflow(String diagramType) {
      // Used by hasUseRightForExportingUserGroupDiagrams. Example: "organigram" gives
      // "export_organigram_from_groupdirectory".
      return "export_" + diagramType + "_from_groupdirectory";
    }

    /**
     *
     * Use rights which relate to deploying a workflow stored in group directory (Build Time) must look like this:
     * <p>
     * deploy_XXX_from_groupdirectory  (e.g. deploy_bpd_from_groupdirectory)
     *
     * whereas XXX is to be replaced with the name of the BPMN 2.0 workflow. A list of possible types
     * could be retrieved through {@link I_Workflow#ALL_TYPES}.
     */
    public static String getUseRightKeyForDeployingGroupWorkflow(String diagramType) {
      // This "from" key is the one checked by hasUseRightForDeployingUserGroupDiagrams. Example:
      // "tp" gives "deploy_tp_from_groupdirectory".
      return "deploy_" + diagramType + "_from_groupdirectory";
    }

    /**
     *
     * Use rights which relate to deploying a workflow to group directory (Build Time) must look like this:
     * <p>
     * deploy_XXX_to_groupdirectory  (e.g. deploy_bpd_to_groupdirectory)
     *
     * whereas XXX is to be replaced with the name of the BPMN 2.0 workflow. A list of possible types
     * could be retrieved through {@link I_Workflow#ALL_TYPES}.
     */
    public static String getUseRightKeyForDeployingWorkflowToGroup(String diagramType) {
      return "deploy_" + diagramType + "_to_groupdirectory";
    }


    /*
     * -----------------------------------------------
     * ------- Use rights for Super Group Workflows ---
     * -----------------------------------------------
     */

    /**
     *
     * Use rights which relate to viewing workflows stored in super group directory (Build Time) must look like this:
     * <p>
     * view_XXX_in_supergroupdirectory  (e.g. view_bpd_in_supergroupdirectory)
     *
     * whereas XXX is to be replaced with the name of the BPMN 2.0 workflow. A list of possible types
     * could be retrieved through {@link I_Workflow#ALL_TYPES}.
     */
    public static String getUseRightKeyForViewingSuperGroupWorkflow(String diagramType) {
      return "view_" + diagramType + "_in_supergroupdirectory";
    }

    /**
     *
     * Use rights which relate to editing workflows stored in super group directory (Build Time) must look like this:
     * <p>
     * edit_XXX_in_supergroupdirectory  (e.g. edit_bpd_in_supergroupdirectory)
     *
     * whereas XXX is to be replaced with the name of the BPMN 2.0 workflow. A list of possible types
     * could be retrieved through {@link I_Workflow#ALL_TYPES}.
     */
    public static String getUseRightKeyForEditingSuperGroupWorkflow(String diagramType) {
      return "edit_" + diagramType + "_in_supergroupdirectory";
    }

    /**
     *
     * Use rights which relate to creating a workflow stored in super group directory (Build Time) must look like this:
     * <p>
     * create_XXX_in_supergroupdirectory  (e.g. create_bpd_in_supergroupdirectory)
     *
     * whereas XXX is to be replaced with the name of the BPMN 2.0 workflow. A list of possible types
     * could be retrieved through {@link I_Workflow#ALL_TYPES}.
     */
    public static String getUseRightKeyForCreatingSuperGroupWorkflow(String diagramType) {
      return "create_" + diagramType + "_in_supergroupdirectory";
    }

    /**
     *
     * Use rights which relate to deleting a workflow stored in super group directory (Build Time) must look like this:
     * <p>
     * delete_XXX_in_supergroupdirectory  (e.g. delete_bpd_in_supergroupdirectory)
     *
     * whereas XXX is to be replaced with the name of the BPMN 2.0 workflow. A list of possible types
     * could be retrieved through {@link I_Workflow#ALL_TYPES}.
     */
    public static String getUseRightKeyForDeletingSuperGroupWorkflow(String diagramType) {
      return "delete_" + diagramType + "_in_supergroupdirectory";
    }

    /**
     *
     * Use rights which relate to exporting workflows stored in super group directory (Build Time) must look like this:
     * <p>
     * export_XXX_from_supergroupdirectory  (e.g. export_bpd_from_supergroupdirectory)
     *
     * whereas XXX is to be replaced with the name of the BPMN 2.0 workflow. A list of possible types
     * could be retrieved through {@link I_Workflow#ALL_TYPES}.
     */
    public static String getUseRightKeyForExportingSuperGroupWorkflow(String diagramType) {
      return "export_" + diagramType + "_from_supergroupdirectory";
    }

    /**
     * Use rights which relate to deploying a workflow stored in super group directory (Build Time) must look like this:
     * <p>
     * deploy_XXX_from_supergroupdirectory  (e.g. deploy_bpd_from_supergroupdirectory)
     *
     * whereas XXX is to be replaced with the name of the BPMN 2.0 workflow. A list of possible types
     * could be retrieved through {@link I_Workflow#ALL_TYPES}.
     */
    public static String getUseRightKeyForDeployingSuperGroupWorkflow(String diagramType) {
      // The deploy and export checks for super group diagrams both use this "from" key. Example:
      // "bpd" gives "deploy_bpd_from_supergroupdirectory".
      return "deploy_" + diagramType + "_from_supergroupdirectory";
    }

    /**
     *
     * Use rights which relate to deploying a workflow to super group directory (Build Time) must look like this:
     * <p>
     * deploy_XXX_to_supergroupdirectory  (e.g. deploy_bpd_to_supergroupdirectory)
     *
     * whereas XXX is to be replaced with the name of the BPMN 2.0 workflow. A list of possible types
     * could be retrieved through {@link I_Workflow#ALL_TYPES}.
     */
    public static String getUseRightKeyForDeployingWorkflowToSuperGroup(String diagramType) {
      return "deploy_" + diagramType + "_to_supergroupdirectory";
    }

  }

}
