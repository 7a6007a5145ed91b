package com.velnonex.ibis.common;

import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.licensing.License;
import com.velnonex.ibis.utils.AbstractProfileEngine.UserProfileRights;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.StringUtil;

import java.net.InetAddress;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Holds the static data of the currently logged in user.
 */
public class CurrentUser {

  private static final IBISTracer TRACER = IBISTracer.getTracer(CurrentUser.class);
  
  /**
   * Shared empty result for getPluginGroups. It is a mutable list, so callers must not add to it.
   */
  public static final List<String> NO_PLUGIN_GROUPS = new ArrayList<String>();
  /**
   * Shared empty result for getPluginNames, with the same rule as above.
   */
  public static final List<String> NO_PLUGINS = new ArrayList<String>();
  
  public static final String GUI_TOOLSET = "Toolset";
  public static final String GUI_WEBCLIENT = "Webclient";
  public static final String GUI_WEBCLIENT_PORTLET = "Webclient (Portlet)";
  public static final String GUI_PORTAL = "Portal";
  
  private static String targetURL = null;

  private static String hijackerName = null;
  private static String hijackerPassword = null;
  
  private static String previousName = null;
  private static String previousPassword = null;
  private static String previousHijackerName = null;
  private static String previousHijackerPassword = null;
  
  private static String group = "";
  private static String superGroup = "";
  private static String role = "";
  private static String email = "";
  
  private static List<String> additionalGroups = null;
  
  private static List<String> processRoles = null;
  
  private static String primaryUserGroup = null;
  private static String usedAdditionalUserGroup = null;
  private static boolean loginAdditionalUserGroupSet;
  
  private static boolean isLDAPUser = false;
  
  /**
   * The empty starting value means no ID has been created yet; getClientUID fills it on first use.
   */
  private static String clientUID = "";

  private static String guiName = GUI_TOOLSET;
  
  private static boolean isSpecialUser = false;

  private static ConnectionData connectionData = new ConnectionData();
  
  private static List<String> columnList = null;
  private static List<String> filterList = null;
  
  /**
   * Maps group name to the plugin names registered under it. The dummy class never adds a group
   * here.
   */
  private static final HashMap<String,List<String>> serverPluginGroups = new HashMap<String,List<String>>();
  /**
   * Maps plugin name to plugin class, dummy plugins included.
   */
  private static final HashMap<String,String> serverPlugins = new HashMap<String,String>();
  
  /**
   * Only static members; no instances are created.
   */
  private CurrentUser() {
    super();
  }

  /**
   * @param guiName the guiName to set
   */
  public static void setGUIName(String guiName) {
    TRACER.debug("setGUIName(" + guiName + ")");
    CurrentUser.guiName = guiName;
  }

  /**
   * @return the connectionData
   */
  public static ConnectionData getConnectionData() {
    return connectionData;
  }

  /**
   * Sets the ConnectionData
   * @param connectionData Not allowed to be null
   */
  public static void setConnectionData(ConnectionData connectionData) {
    
    // This field is never null, so the getters below can call the connection data without
    // checking.
    if (connectionData == null) {
      throw new NullPointerException("connection data must not be null");
    }
    
    CurrentUser.connectionData = connectionData;
  }
  
  /**
   * @return the name
   */
  public static String getName() {
    // While hijacking, this returns the hijacked user's name.
    return connectionData.getUserName();
  }

  /**
   * @return just password
   */
  public static String getPassword() {
    return connectionData.getPassword();
  }
  
  /**
   * @return the url
   */
  public static String getUrl() {
    return connectionData.getServerURL();
  }
  
  /**
   * @return the target URL
   */
  public static String getTargetURL() {
    return targetURL;
  }

  /**
   * @return the isLDAPUser
   */
  public static boolean isLDAPUser() {
    return isLDAPUser;
  }

  /**
   * @param isLDAPUser the isLDAPUser to set
   */
  public static void setIsLDAPUser(boolean isLDAPUser) {
    CurrentUser.isLDAPUser = isLDAPUser;
  }

  /**
   * @return the email
   */
  public static String getEmail() {
    return email;
  }

  /**
   * @param email the email to set
   */
  public static void setEmail(String email) {
    CurrentUser.email = email;
  }

  /**
   * @return the group
   */
  public static String getGroup() {
    return group;
  }

  /**
   * @param group the group to set
   */
  public static void setGroup(String group) {
    CurrentUser.group = group;
  }

  /**
   * @return the superGroup
   */
  public static String getSuperGroup() {
    return superGroup;
  }

  /**
   * @param superGroup the superGroup to set
   */
  public static void setSuperGroup(String superGroup) {
    CurrentUser.superGroup = superGroup;
  }

  /**
   * @return the primary user group
   */
  public static String getPrimaryUserGroup() {
    return primaryUserGroup;
  }

  /**
   * @param primaryUserGroup the primary user group to set
   */
  public static void setPrimaryUserGroup(String primaryUserGroup) {
    CurrentUser.primaryUserGroup = primaryUserGroup;
  }
  
  /**
   * @return true if current user has any additional user groups, false otherwise
   */
  public static boolean hasAdditionalGroups() {
    // Null and empty are both treated as no additional groups.
    return additionalGroups != null && ! additionalGroups.isEmpty();
  }

  /**
   * @return the additionalUserGroups
   */
  public static List<String> getAdditionalGroups() {
    return additionalGroups;
  }

  /**
   * @param additionalUserGroups the additionalUserGroups to set
   */
  public static void setAdditionalGroups(List<String> additionalUserGroups) {
    // Sorts the caller's list in place, case-insensitively, and keeps that same list object, so
    // the caller sees the new order. A null or empty list is stored unsorted.
    additionalGroups = additionalUserGroups;
    if (hasAdditionalGroups()) {
      Collections.sort(additionalGroups, String.CASE_INSENSITIVE_ORDER);
    }
  }

  /**
   * True if the user got logged in with a different user group than his primary user group
   * 
   * @return true if an additional user group other than the primary one is used, false otherwise
   */
  public static boolean isUsingAdditionalUserGroup() {
    // Only counts when a group is set and it differs from the primary group, ignoring case.
    // Picking the primary group under another spelling counts as not using an additional group.
    return StringUtil.isSet(usedAdditionalUserGroup) && ! usedAdditionalUserGroup.equalsIgnoreCase(primaryUserGroup);
  }
  
  /**
   * @return the additional user group to use
   */
  public static String getUsedAdditionalUserGroup() {
    return usedAdditionalUserGroup;
  }
  
  /**
   * Logins the user with this additional user group (if allowed to)
   * 
   * @param additionalUserGroupName
   */
  public static void setAdditionalUserGroupToUse(String additionalUserGroupName) {
    // Needs primaryUserGroup to be set first; the call is made on it, so a null primary group
    // throws. Choosing the primary group, ignoring case, clears the choice instead of storing it.
    if (primaryUserGroup.equalsIgnoreCase(additionalUserGroupName)) {
      resetUsingAdditionalUserGroup();
    } else {
      usedAdditionalUserGroup = additionalUserGroupName;
    }
  }
  
  /**
   * Login the user want use his primary user group instead.
   */
  public static void resetUsingAdditionalUserGroup() {
    usedAdditionalUserGroup = null;
  }

  /**
   * @return the role
   */
  public static String getRole() {
    return role;
  }

  /**
   * @param role the role to set
   */
  public static void setRole(String role) {
    CurrentUser.role = role;
  }

  /**
   * @return true if the current user is a system administrator (role), false otherwise
   */
  public static boolean isSystemAdministrator() {
    // Exact, case-sensitive match on the role name, while isUserRoot ignores case.
    return "System Administrator".equals(role);
  }
  
  /**
   * @return true if the current user is named root, false otherwise
   */
  public static boolean isUserRoot() {
    // Uses the name in the connection data, so while hijacking this checks the hijacked user, not
    // the hijacker.
    return "root".equalsIgnoreCase(getName());
  }
  
  /**
   * @return true if current user has any process roles, false otherwise
   */
  public static boolean hasProcessRoles() {
    // Null and empty are both treated as no process roles.
    return processRoles != null && ! processRoles.isEmpty();
  }

  /**
   * @return the process roles of the current user
   */
  public static List<String> getProcessRoles() {
    return processRoles;
  }

  /**
   * @param processRoles the process roles to set
   */
  public static void setProcessRoles(List<String> processRoles) {
    CurrentUser.processRoles = processRoles;
  }
  
  /**
   * Checks, if the current user has the process role with the given name
   * 
   * @param processRoleName Name of the process role to check
   * @return true if current user is in that process role, false otherwise
   */
  public static boolean isInProcessRole(String processRoleName) {
    
    TRACER.debug("isInProcessRole(processRoleName=" + processRoleName + ")");
    
    if (hasProcessRoles()) {
      
      for(String processRole : processRoles) {
        // Process role names are compared ignoring case. A null name never matches.
        if (processRole.equalsIgnoreCase(processRoleName)) {
          return true;
        }
      }
      
    } else {
      TRACER.debug("CurrentUser has no processRoles set!");
    }
    
    return false;
    
  }
  
  public static boolean isHijacker() {
    // Hijacking is detected by the saved hijacker name alone; killHijacker ends it.
    return hijackerName != null;
  }

  public static String getHijackerName() {
    return hijackerName;
  }

  public static String getHijackerPassword() {
    return hijackerPassword;
  }

  public static void switchBackHijacking() {
    // Restores before clearing. killHijacker nulls the fields read here, so swapping these steps
    // would set a null user name and password.
    connectionData.setUserName(hijackerName);
    connectionData.setPassword(hijackerPassword);
    killHijacker();
  }

  public static void killHijacker() {
    hijackerName = null;
    hijackerPassword = null;
  }

  /**
   * Saves the current name and password as the hijacker's before switching to the other user. The
   * password in the connection data is left as it was, so requests go out under the new name with
   * the hijacker's password.
   */
  public static void hijackUser(String hijackName) {
    hijackerName = getName();
    hijackerPassword = getPassword();
    connectionData.setUserName(hijackName);
  }

  /**
   * Example: user "u2" hijacked by "u1" gives "u2 (u1)". Without hijacking, only the name is
   * returned.
   */
  public static String getNameWithHijacker() {
    
    StringBuilder result = new StringBuilder(getName());
    
    if (isHijacker()) {
      result.append(" ").append("(").append(hijackerName).append(")");
    }
    
    return result.toString();
  }
  
  /**
   * Logs in to another server (on a second web app server) temporarily (while still be 
   * connected to another one). While this is the case, {@link #isOnOtherServer()} returns
   * <tt>true</tt> until {@link #clearPreviousServer()} is called.
   * 
   * @param otherUserName User Name to login with
   * @param otherPassword Password to login with
   * @param otherServerUrl Url pointing to the webapp server to use
   */
  public static void loginToOtherServer(String otherUserName, String otherPassword, String otherServerUrl) {
    // The order matters. The current name, password and hijacker are saved before killHijacker
    // clears them, so switchBackToPreviousServer can bring them back. The additional user group is
    // reset but not saved, so switching back does not restore it.
    TRACER.debug("loginToOtherServer(otherUserName=" + otherUserName + ", otherServerUrl=" + otherServerUrl + ")");

    // store the current values 
    previousName = getName();
    previousPassword = getPassword();
    previousHijackerName = hijackerName;
    previousHijackerPassword = hijackerPassword;

    // terminate hijacking
    killHijacker();
    
    // use the primary user group
    resetUsingAdditionalUserGroup();
    
    // use new ones
    connectionData.setUserName(otherUserName);
    connectionData.setPassword(otherPassword);
    targetURL = otherServerUrl;
  }
  
  public static boolean isOnOtherServer() {
    
    // All three values must be set. clearPreviousServer clears the target URL, name and password,
    // which makes this false again.
    boolean returnValue = StringUtil.isSet(previousName) && StringUtil.isSet(previousPassword) && StringUtil.isSet(targetURL);
    
    TRACER.debug("isOnOtherServer: returning " + returnValue);
    
    return returnValue;
    
  }

  public static void switchBackToPreviousServer() {
    
    // Restores first, because clearPreviousServer nulls the saved name and password read here. The
    // saved hijacker fields are not cleared; the next loginToOtherServer overwrites them.
    TRACER.debug("switchBackToPreviousServer()");
    
    // set previous configuration
    connectionData.setUserName(previousName);
    connectionData.setPassword(previousPassword);
    hijackerName = previousHijackerName;
    hijackerPassword = previousHijackerPassword;
    
    // clear cached values
    clearPreviousServer();
    
  }
  
  public static void clearPreviousServer() {
    TRACER.debug("clearPreviousServer()");
    
    targetURL = null;

    previousPassword = null;
    previousName = null;
  }
  
  /*****************************************************************************
   *                                                                           *
   *                                Server Plugin Access                       *
   *                                                                           * 
   ****************************************************************************/
  
  /**
   * Register the server plugin names and classes for easier access by the editor
   * 
   * @param pluginGroup Group of the plugin
   * @param pluginName Name of the plugin
   * @param pluginClass Class name for the plugin 
   */
  public static void keepServerPluginData(String pluginGroup, String pluginName, String pluginClass) {
    
    // A new list is put into the map only when the class is not the dummy class. For a group that
    // already exists, the stored list is changed in place, so the name is appended even for the
    // dummy class. A dummy plugin therefore never creates a group but can join an existing one.
    // Registering a name twice lists it twice in its group.
    List<String> serverPluginNames = serverPluginGroups.get(pluginGroup);
    
    if (serverPluginNames == null) {
      serverPluginNames = new Vector<String>();
    }
    
    serverPluginNames.add(pluginName);
    
    if (! "com.velnonex.ibis.plugins.dummy".equals(pluginClass)) {
      serverPluginGroups.put(pluginGroup, serverPluginNames);
    }
    
    // Every plugin is recorded here, including dummy ones. A repeated name replaces the earlier
    // class.
    serverPlugins.put(pluginName, pluginClass);
    
  }
  
  /**
   * Removes all stored plugin data
   */
  public static void clearPluginData() {
    serverPluginGroups.clear();
    serverPlugins.clear();
  }
  
  /**
   * @return true if the user has at least one plugin group, false otherwise
   */
  public static boolean hasPluginGroups() {
    return ! serverPluginGroups.isEmpty();
  }
  
  /**
   * @return a list of all plugin group names, an empty list if there aren't any
   */
  public static List<String> getPluginGroups() {
    
    if (hasPluginGroups()) {
      
      // Returns a new sorted copy, so callers cannot change the map's key set through it.
      List<String> sortedPluginGroups = new ArrayList<String>(serverPluginGroups.keySet());
      Collections.sort(sortedPluginGroups, String.CASE_INSENSITIVE_ORDER);
      
      return sortedPluginGroups;
      
    } 
    
    // This is the shared constant list, not a copy. Adding to it would make every later empty
    // result non-empty.
    return NO_PLUGIN_GROUPS;
    
  }
  
  /**
   * Returns a list of names of all plugins part of a certain plugin group
   * 
   * @param pluginGroup The plugin group to filter on
   * @return a list of plugin names, an empty list if there aren't any
   */
  public static List<String> getPluginNames(String pluginGroup) {
    
    if (hasPluginGroups()) {
      
      List<String> plugins = serverPluginGroups.get(pluginGroup);
      
      if (plugins != null && ! plugins.isEmpty()) {
        // Sorts a copy, so the stored list keeps its insertion order and stays shared with
        // keepServerPluginData.
        List<String> sortedPlugins = new ArrayList<String>(plugins);
        Collections.sort(sortedPlugins, String.CASE_INSENSITIVE_ORDER);
        
        return sortedPlugins;
      }
      
    }
    
    return NO_PLUGINS;
    
  }
  
  /**
   * Returns the plugin group of a given plugin name or and empty string if not found
   * 
   * @param pluginName Name of the plugin to look for
   * @return Name of the plugin group, an empty string if there isn't any
   */
  public static String getPluginGroupOfPlugin(String pluginName) {
    
    // Groups are searched in case-insensitive order, so a plugin listed in several groups reports
    // the first one in that order. Plugin names are matched exactly, including case.
    for (String pluginGroupName : getPluginGroups()) {
      List<String> pluginNames = getPluginNames(pluginGroupName);
      if (pluginNames.contains(pluginName)) {
        return pluginGroupName;
      }
    }
    
    return "";
    
  }
  
  /**
   * @param pluginName
   * @return true if there is such a plugin, false otherwise
   */
  public static boolean hasPlugin(String pluginName) {
    // A name mapped to a null class counts as absent, the same as a name never registered.
    return serverPlugins.get(pluginName) != null;
  }
  
  /**
   * @param pluginName Name of the plugin to get the class for
   * @return the class name of the given Plugin or <tt>null</tt>
   */
  public static String getPluginClass(String pluginName) {
    return serverPlugins.get(pluginName);
  }

  /**
   * Checks if there is a plugin and the current user is allowed to use it
   * 
   * @param pluginName Name of the plugin
   * @return true if the user may use it, false otherwise
   */
  public static boolean canUsePlugin(String pluginName) {
    // The plugin name itself is used as the use right key. Both registration and that right are
    // required.
    return hasPlugin(pluginName) && hasUseRight(pluginName);
  }

  /**
   * Checks if the current user has a certain use right. Returns false,
   * if this information is currently not available at him.
   * 
   * @param forSubject Name of the right to look for
   * @return true if available, false otherwise
   */
  public static boolean hasUseRight(String forSubject) {
    // Rights are looked up for the current role, not the user name. Before the profile engine is
    // loaded, every right check returns false.
    return BasePanel.myProfileEngine != null ? BasePanel.myProfileEngine.existsUseRight(role, forSubject) : false;
  }
  
  /**
   * Checks if the current user has a certain use right. Returns false,
   * if this information is currently not available at him.
   * 
   * @param right Name of the right to look for
   * @return true if available, false otherwise
   */
  public static boolean isAvailableRight(String right) {
    // Checks membership in the role's use right collection, while hasUseRight asks the engine
    // directly.
    return BasePanel.myProfileEngine != null ? BasePanel.myProfileEngine.getUseRights(role).contains(right) : false;
  }

  /**
   * @return <tt>true</tt> if this user may view workflows of the given diagram type in his user
   */
  public static boolean canViewWorkflowsInHisUser(String diagramType) {
    return hasUseRight(UserProfileRights.getUseRightKeyForViewingUserWorkflow(diagramType));
  }
  /**
   * @return <tt>true</tt> if this user may edit workflows of the given diagram type in his user
   */
  public static boolean canEditWorkflowsInHisUser(String diagramType) {
    return hasUseRight(UserProfileRights.getUseRightKeyForEditingUserWorkflow(diagramType));
  }
  
  /**
   * @return <tt>true</tt> if this user may view workflows of the given diagram type in his user group
   */
  public static boolean canViewWorkflowsInHisUserGroup(String diagramType) {
    return hasUseRight(UserProfileRights.getUseRightKeyForViewingGroupWorkflow(diagramType));
  }
  /**
   * @return <tt>true</tt> if this user may edit workflows of the given diagram type in his user group
   */
  public static boolean canEditWorkflowsInHisUserGroup(String diagramType) {
    return hasUseRight(UserProfileRights.getUseRightKeyForEditingGroupWorkflow(diagramType));
  }
  /**
   * @return <tt>true</tt> if this user may create workflows of the given diagram type in his user group
   */
  public static boolean canCreateWorkflowsInHisUserGroup(String diagramType) {
    return hasUseRight(UserProfileRights.getUseRightKeyForCreatingGroupWorkflow(diagramType));
  }
  /**
   * @return <tt>true</tt> if this user may delete workflows of the given diagram type in his user group
   */
  public static boolean canDeleteWorkflowsInHisUserGroup(String diagramType) {
    return hasUseRight(UserProfileRights.getUseRightKeyForDeletingGroupWorkflow(diagramType));
  }

  /**
   * @return <tt>true</tt> if this user may view workflows of the given diagram type in his super user group
   */
  public static boolean canViewWorkflowsInHisSuperUserGroup(String diagramType) {
    return hasUseRight(UserProfileRights.getUseRightKeyForViewingSuperGroupWorkflow(diagramType));
  }
  /**
   * @return <tt>true</tt> if this user may edit workflows of the given diagram type in his super user group
   */
  public static boolean canEditWorkflowsInHisSuperUserGroup(String diagramType) {
    return hasUseRight(UserProfileRights.getUseRightKeyForEditingSuperGroupWorkflow(diagramType));
  }
  /**
   * @return <tt>true</tt> if this user may create workflows of the given diagram type in his super user group
   */
  public static boolean canCreateWorkflowsInHisSuperUserGroup(String diagramType) {
    return hasUseRight(UserProfileRights.getUseRightKeyForCreatingSuperGroupWorkflow(diagramType));
  }
  /**
   * @return <tt>true</tt> if this user may delete workflows of the given diagram type in his super user group
   */
  public static boolean canDeleteWorkflowsInHisSuperUserGroup(String diagramType) {
    return hasUseRight(UserProfileRights.getUseRightKeyForDeletingSuperGroupWorkflow(diagramType));
  }

  /**
   * @return <tt>true</tt> if this user may edit workflows in his user
   */
  public static boolean canManageWorkflowsInHisUser() {
    return BasePanel.myProfileEngine != null ? BasePanel.myProfileEngine.hasUseRightForEditingUserWorkflows(role) : false;
  }

  /**
   * @return <tt>true</tt> if this user may edit workflows in his user group
   */
  public static boolean canManageWorkflowsInHisUserGroup() {
    return BasePanel.myProfileEngine != null ? BasePanel.myProfileEngine.hasUseRightForEditingGroupWorkflows(role) : false;
  }

  /**
   * @return <tt>true</tt> if this user may edit workflows in his super user group
   */
  public static boolean canManageWorkflowsInHisSuperUserGroup() {
    return BasePanel.myProfileEngine != null ? BasePanel.myProfileEngine.hasUseRightForEditingSuperGroupWorkflows(role) : false;
  }

  /**
   * @return <tt>true</tt> if this user may create workflows in his user group
   */
  public static boolean canCreateWorkflowsInHisUserGroup() {
    return BasePanel.myProfileEngine != null ? BasePanel.myProfileEngine.hasUseRightForCreatingGroupWorkflows(role) : false;
  }

  
  /**
   * @return <tt>true</tt> if this user may create workflows in his super user group
   */
  public static boolean canCreateWorkflowsInHisSuperUserGroup() {
    return BasePanel.myProfileEngine != null ? BasePanel.myProfileEngine.hasUseRightForCreatingSuperGroupWorkflows(role) : false;
  }
  
  /**
   * @return <tt>true</tt> if this user may delete workflows in his user group
   */
  public static boolean canDeleteWorkflowsInHisUserGroup() {
    return BasePanel.myProfileEngine != null ? BasePanel.myProfileEngine.hasUseRightForDeletingGroupWorkflows(role) : false;
  }

  /**
   * @return <tt>true</tt> if this user may delete workflows in his super user group
   */
  public static boolean canDeleteWorkflowsInHisSuperUserGroup() {
    return BasePanel.myProfileEngine != null ? BasePanel.myProfileEngine.hasUseRightForDeletingSuperGroupWorkflows(role) : false;
  }

  /**
   * @return true if the user is on a server with runtime license, false otherwise
   */
  public static boolean isOnServerWithRuntimeLicense() {
    return License.getInstance().isRuntimeLicense();
  }
  

  /**
   * @return true if the versioning feature is licensed, false otherwise
   */
  public static boolean hasVersioningLicensed() {
    
    // Versioning is treated as licensed when the "Tagging" feature is available.
    return checkIfFeatureIsAvailable("Tagging");
    
  }
  
  /**
   * @param featureName Name of the feature to check
   * @return true if the user has the feature enabled, false otherwise
   */
  public static boolean checkIfFeatureIsAvailable(String featureName) {
    
    License license = License.getInstance(); 
    
    // The feature must be enabled in the license and also appear in its plugin list; either alone
    // is not enough.
    return License.getInstance().isFeature(featureName) && license.getPluginList().contains(featureName);
    
  }
  
  /**
   * @param pluginName Name of the plugin to check for
   * @return true if the given plugin is available on the server 
   */
  public static boolean checkIfPluginIsAvailable(String pluginName) {
    
    License license = License.getInstance(); 
    
    // Unlike checkIfFeatureIsAvailable, this checks only the license's plugin list, not the
    // feature flag.
    return license.getPluginList().contains(pluginName);
    
  }
  
  /**
   * Checks if the current user has the necessary use right for the given versioning
   * feature in every of the given workflowTreeNodes (to its repository directory).
   * 
   * @param versioningFeature The actual versioning feature, e.g. "Tagging"
   * @param workflowTreeNodes List of {@link WorkflowTreeNode} objects to be checked for
   * @return true if all of them can, false otherwise
   */
  public static boolean hasVersioningUseRight(String versioningFeature, List<WorkflowTreeNode> workflowTreeNodes) {
    
    // A null list gives false, but an empty list gives true, because no node fails the check.
    if (workflowTreeNodes != null) {
      
      for(WorkflowTreeNode workflowTreeNode : workflowTreeNodes) {
        
        if (! hasVersioningUseRight(versioningFeature, workflowTreeNode)) {
          return false;
        }
        
      }
      
      return true;
    }
    
    return false;
    
  }
  
  /**
   * Checks if the current user has the necessary use right for the given versioning
   * feature on the given workflow tree node (to its repository directory).
   *  
   * @param versioningFeature The actual versioning feature, e.g. "Tagging"
   * @param workflowTreeNode The {@link WorkflowTreeNode} to be checked for
   * @return true if he can, false otherwise
   */
  public static boolean hasVersioningUseRight(String versioningFeature, WorkflowTreeNode workflowTreeNode) {
    // A null node gives false without consulting the owner.
    return (workflowTreeNode != null && hasVersioningUseRight(versioningFeature, workflowTreeNode.getOwner()));
  }
  
  /**
   * Checks if the current user has the necessary use right for the given versioning
   * feature on the given module tree node (to its repository directory).
   *  
   * @param versioningFeature The actual versioning feature, e.g. "Tagging"
   * @param moduleTreeNode The {@link ModuleTreeNode} to be checked for
   * @return true if he can, false otherwise
   */
  public static boolean hasVersioningUseRight(String versioningFeature, ModuleTreeNode moduleTreeNode) {
    return (moduleTreeNode != null && hasVersioningUseRight(versioningFeature, moduleTreeNode.getOwner()));
  }
  
  /**
   * Checks if the current user has the necessary use right for the given versioning
   * feature within the given repositories directories.
   * 
   * @param versioningFeature The actual versioning feature, e.g. "Tagging"
   * @param repositoryTreeNodes List of {@link RepositoryTreeNode} objects to be checked for
   * @return true if all of them can, false otherwise
   */
  public static boolean hasVersioningUseRightInRepository(String versioningFeature, List<RepositoryTreeNode> repositoryTreeNodes) {
    
    // Same rule as for workflow nodes: null gives false, an empty list gives true.
    if (repositoryTreeNodes != null) {
      
      for(RepositoryTreeNode repositoryTreeNode : repositoryTreeNodes) {
        
        if (! hasVersioningUseRightInRepository(versioningFeature, repositoryTreeNode)) {
          return false;
        }
        
      }
      
      return true;
    }
    
    return false;
    
  }
  
  /**
   * Checks if the current user has the necessary use right for the given versioning
   * feature within the given repositories directory.
   *  
   * @param versioningFeature The actual versioning feature, e.g. "Tagging"
   * @param repositoryTreeNode The {@link RepositoryTreeNode} to be checked for
   * @return true if he can, false otherwise
   */
  public static boolean hasVersioningUseRightInRepository(String versioningFeature, RepositoryTreeNode repositoryTreeNode) {
    return (repositoryTreeNode != null && hasVersioningUseRight(versioningFeature, repositoryTreeNode.getOwner()));
  }

  /**
   * Checks if the current user has the necessary use right for the given versioning
   * feature within the given repository owner.
   *  
   * @param versioningFeature The actual versioning feature, e.g. "Tagging"
   * @param owner The {@link WorkflowAndModuleOwner} to be checked
   * @return true if he can, false otherwise
   */
  public static boolean hasVersioningUseRight(String versioningFeature, WorkflowAndModuleOwner owner) {
    
    // check for registered directory - if the feature is activated on the server
    if (hasVersioningLicensed() && owner != null && StringUtil.isSet(versioningFeature)) {
      
      // check for use right
      if (owner.isUser()) {
        return hasUseRight(versioningFeature + "_userdirectory");
      } else if (owner.isUserGroup()) {
        return hasUseRight(versioningFeature + "_groupdirectory");
      } else if (owner.isSuperUserGroup()) {
        return hasUseRight(versioningFeature + "_supergroupdirectory");
      }
      
    } 
    
    // Also reached when the owner is not a user, user group or super user group.
    return false;
    
  }
  
  
  
  
  
  /**
   * @return <tt>true</tt> if this user may deploy diagrams from his super user group
   */
  public static boolean canManageDeployingDiagramsFromHisSuperUserGroup() {
    return BasePanel.myProfileEngine != null ? BasePanel.myProfileEngine.hasUseRightForDeployingSuperUserGroupDiagrams(role) : false;
  }

  /**
   * @return <tt>true</tt> if this user may deploy diagrams from his user group
   */
  public static boolean canManageDeployingDiagramsFromHisUserGroup() {
    return BasePanel.myProfileEngine != null ? BasePanel.myProfileEngine.hasUseRightForDeployingUserGroupDiagrams(role) : false;
  }

  /**
   * @return <tt>true</tt> if this user may deploy diagrams from his user
   */
  public static boolean canManageDeployingDiagramsFromHisUser() {
    return BasePanel.myProfileEngine != null ? BasePanel.myProfileEngine.hasUseRightForDeployingUser(role) : false;
  }

  /**
   * @return <tt>true</tt> if this user may deploy diagrams of the given type from his super user group
   */
  public static boolean canDeployDiagramsFromHisSuperUserGroup(String diagramType) {
    return hasUseRight(UserProfileRights.getUseRightKeyForDeployingSuperGroupWorkflow(diagramType));
  }
  /**
   * @return <tt>true</tt> if this user may deploy diagrams of the given type from his user group
   */
  public static boolean canDeployDiagramsFromHisUserGroup(String diagramType) {
    return hasUseRight(UserProfileRights.getUseRightKeyForDeployingGroupWorkflow(diagramType));
  }
  /**
   * @return <tt>true</tt> if this user may deploy diagrams of the given type from his user
   */
  public static boolean canDeployDiagramsFromHisUser(String diagramType) {
    return hasUseRight(UserProfileRights.getUseRightKeyForDeployingUserWorkflow(diagramType));
  }




  /**
   * @return <tt>true</tt> if this user may export diagrams from his super user group
   */
  public static boolean canManageExportingDiagramsFromHisSuperUserGroup() {
    return BasePanel.myProfileEngine != null ? BasePanel.myProfileEngine.hasUseRightForExportingSuperUserGroupDiagrams(role) : false;
  }

  /**
   * @return <tt>true</tt> if this user may export diagrams from his user group
   */
  public static boolean canManageExportingDiagramsFromHisUserGroup() {
    return BasePanel.myProfileEngine != null ? BasePanel.myProfileEngine.hasUseRightForExportingUserGroupDiagrams(role) : false;
  }

  /**
   * @return <tt>true</tt> if this user may export diagrams from his user
   */
  public static boolean canManageExportingDiagramsFromHisUser() {
    return BasePanel.myProfileEngine != null ? BasePanel.myProfileEngine.hasUseRightForExportingUserDiagrams(role) : false;
  }

  /**
   * @return <tt>true</tt> if this user may export diagrams of the given type from his super user group
   */
  public static boolean canExportDiagramsFromHisSuperUserGroup(String diagramType) {
    return hasUseRight(UserProfileRights.getUseRightKeyForExportingSuperGroupWorkflow(diagramType));
  }
  /**
   * @return <tt>true</tt> if this user may export diagrams of the given type from his user group
   */
  public static boolean canExportDiagramsFromHisUserGroup(String diagramType) {
    return hasUseRight(UserProfileRights.getUseRightKeyForExportingGroupWorkflow(diagramType));
  }
  /**
   * @return <tt>true</tt> if this user may export diagrams of the given type from his user
   */
  public static boolean canExportDiagramsFromHisUser(String diagramType) {
    return hasUseRight(UserProfileRights.getUseRightKeyForExportingUserWorkflow(diagramType));
  }
  
  /**
   * Gets the clientUID string field.
   *
   * @return the clientUID string field.
   */
  public static synchronized String getClientUID() {
    
    // Created on the first call and then kept for the session. guiName is read only at that point,
    // so a later setGUIName does not change the ID. Synchronized so that concurrent first calls do
    // not create two different IDs.
    if (StringUtil.isNotSet(clientUID)) {
      clientUID = createClientUID();
    }

    return clientUID;
  }

  public static boolean isMyClientUID(String clientUIDToCheck) {
    // Case-insensitive comparison; a null argument gives false. Creates the ID if none exists yet.
    return getClientUID().equalsIgnoreCase(clientUIDToCheck);
  }

  public static String createClientUID() {
    
    TRACER.debug("createClientUID");
    
    // Layout is gui@uid@@@host###branch, for example "Toolset@<uid>@@@host1###Head". The "@@@" and
    // "###" separators mark where the host and branch parts start.
    StringBuilder clientUIDBuilder = new StringBuilder();
    
    UID uid = new UID(); 
    
    clientUIDBuilder.append(guiName).append("@").append(uid);
    
    String localhostNameOrAddress = getLocalhostNameOrAddress();
    
    clientUIDBuilder.append("@@@").append(localhostNameOrAddress);
    
    String buildBranch;
    
    // The toolset takes the branch from its version string; other GUIs take it from the
    // "BuildBranch" language string.
    if (guiName.equalsIgnoreCase(GUI_TOOLSET)) {
      buildBranch = IBISVersion.getActualVersion().getVersionString(true);
    } else {
      buildBranch =  IBISUtilsHandler.getLangString("BuildBranch");
    }
    
    TRACER.debug("VERSION_BUILD:" + buildBranch + ":");
    
    // Only a branch of exactly one space is replaced by "Head".
    if (buildBranch.equals(" ")) {
      buildBranch = "Head";
    }
    
    clientUIDBuilder.append("###").append(buildBranch);

    return clientUIDBuilder.toString();
      
  }

  /**
   * @return the local host name, its address if the name is "localhost",
   *         or "localhost" if it cannot be determined
   */
  private static String getLocalhostNameOrAddress() {
    try {
      InetAddress inetAddress = InetAddress.getLocalHost();
      
      String hostName = inetAddress.getHostName();
      String hostAddress = inetAddress.getHostAddress();
      
      TRACER.debug("hostName=" + hostName + ", hostAddress=" + hostAddress);
      
      // A host named "localhost" is replaced by its address, so that IDs from different machines
      // still differ.
      if (hostName.equalsIgnoreCase("localhost")) {
        return hostAddress;
      }
        
      return hostName;
        
    } catch (Exception e) {
      // Any failure in the host lookup is only traced, and the ID falls back to "localhost".
      TRACER.debug("Exception getLocalHost ... ignored", e);
    }
    
    return "localhost";
  }

  public static void setLoginAdditionalUserGroup(String userGroup) {
    // Unlike setAdditionalUserGroupToUse, this stores the group without comparing it to the
    // primary group. The flag records only whether a group was given at login.
    loginAdditionalUserGroupSet = userGroup != null;
    usedAdditionalUserGroup = userGroup;
  }
  
  /**
   * @return the loginAdditionalUserGroupSet
   */
  public static boolean isLoginAdditionalUserGroupSet() {
    return loginAdditionalUserGroupSet;
  }

  public static List<String> getFilterList() {
    return filterList;
  }

  public static void setFilterList(List<String> filterList) {
    CurrentUser.filterList = filterList;
  }

  public static List<String> getColumnList() {
    return columnList;
  }

  public static void setColumnList(List<String> columnList) {
    CurrentUser.columnList = columnList;
  }

  public static boolean isSpecialUser() {
    return isSpecialUser;
  }

  public static void setIsSpecialUser(boolean isSpecialUser) {
    CurrentUser.isSpecialUser = isSpecialUser;
  }
  
}
