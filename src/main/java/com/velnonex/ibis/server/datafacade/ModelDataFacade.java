package com.velnonex.ibis.server.datafacade;

import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.GlobalVariableContainer;
import com.velnonex.ibis.server.data.ModuleVersionData;
import com.velnonex.ibis.server.data.Version;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowVersionData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.workflow.GlobalVariableName;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.keymanager.UpdateTaskData;
import com.velnonex.ibis.utils.workflow.variable.GlobalVariableDefinition;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Stores workflow and module model data: current data, version specific data and version
 * histories, the attic for removed module versions, global variables, active tags and key manager
 * update tasks. Tag lookups such as getWorkflowVersionForTag and getActiveTag return null when
 * nothing matches, while getWorkflowVersionHistory returns an empty history. Several module
 * getters take a createNew flag that decides whether missing data is created.
 * getModulePropertiesForVersion accepts only "LATEST" or a real version code.
 * updateModulePropertiesForEveryVersion stores a version's properties only when the
 * PropertiesUpdater returns true, and the module itself must be updated afterwards.
 */
public interface ModelDataFacade {

  /**
   * Moves the workflows and modules which belong to one user to another user.
   *
   * @param from
   * @param to
   */
  void resetUserInWorkflowAndModuleData(final IBISUserEntity from, final IBISUserEntity to);

  /**
   * Returns the workflow data.
   *
   * @param name
   *
   * @return
   */
  WorkflowData getWorkflowData(final WorkflowName name);

  /**
   * Sets the workflow data.
   *
   * @param wfData
   */
  void setWorkflowData(final WorkflowData wfData);

  /**
   * Returns the workflow names for a given user name without having to
   * fetch the workflow data.
   *
   * @param userEntity
   *
   * @return
   */
  Set<WorkflowName> getWorkflowNamesForUser(final String userEntity);

  /**
   * This will put or delete workflows from the user.
   *
   * @param wfName
   * @param oldUser
   * @param newUser
   */
  void changeUserInWorkflowNamesCacheAndDeleteAllTags(final WorkflowName wfName, final IBISUserEntity oldUser,
                                                      final IBISUserEntity newUser);

  /**
   * Removes the workflow data and optionally moves it to the workflow attic.
   *
   * @param wfData
   * @param moveToAttic
   */
  void removeWorkflow(final WorkflowData wfData, boolean moveToAttic);

  /**
   * Deletes a workflow version including its input stream and its properties.
   *
   * @param workflowName
   * @param version
   */
  void removeWorkflowDataForVersion(WorkflowName workflowName, Version version);

  /**
   * Deletes a module version including its input stream and its properties.
   *
   * @param moduleName
   * @param version
   */
  void removeModuleDataForVersion(ModuleName moduleName, Version version);

  /**
   * Deletes a modules attic version including its input stream and its properties.
   *
   * @param moduleName
   * @param version
   */
  void removeAtticModuleDataForVersion(ModuleName moduleName, String version);

  /**
   * Returns the workflow data for a given user name.
   *
   * @param entityName
   *
   * @return
   */
  Set<WorkflowData> getWorkflowsForUser(String entityName);

  /**
   * Returns the workflow groups belonging to the given username and
   * all workflows that do not have an assigned group
   *
   * @param user
   *
   * @return
   */
  WorkflowsAndGroupsContainer getWorkflowsAndGroupsContainer(String user);


  /**
   * Returns the workflow groups belonging to the given username.
   *
   * @param user
   *
   * @return
   */
  WorkflowsAndGroupsContainer getWorkflowAndGroupContainer(String user);

  /**
   * Returns a WorkflowGroup for a given WorkflowData if one exists or creates one.
   *
   * @param data
   *
   * @return
   */
  WorkflowGroupData getOrCreateWorkflowGroup(WorkflowData data);

  /**
   * Sets a workflow group.
   *
   * @param data
   */
  void setWorkflowGroup(WorkflowGroupData data);

  /**
   * Returns a workflow group for a given name.
   *
   * @param workflowGroupName
   *
   * @return
   */
  WorkflowGroupData getWorkflowGroup(String workflowGroupName);

  /**
   * This will return the versioned workflow data for a given workflowDataKey.
   *
   * @param wfName
   * @param versionCode
   *
   * @return
   */
  WorkflowVersionData getWorkflowVersionData(final WorkflowName wfName, final String versionCode);

  /**
   * This will return the version-code for a given workflow name and tag.
   * If the name or the tag does not exist this method will return null.
   *
   * @param wfName
   * @param tag
   * @param fromAttic
   *
   * @return
   */
  String getWorkflowVersionForTag(final WorkflowName wfName, final String tag, boolean fromAttic);

  /**
   * This will set a versioned workflow data for a given workflowData.
   *
   * @param wfVersionData
   */
  void setWorkflowDataForVersion(final WorkflowVersionData wfVersionData);

  /**
   * This will rename the versioned workflow input stream and its properties.
   *
   * @param oldWorkflowDataKey
   * @param newWorkflowDataKey
   */
  void renameWorkflowDataVersions(final WorkflowName oldWorkflowDataKey,
                                  final WorkflowName newWorkflowDataKey);

  /**
   * This will return the version history for a given workflowName.
   * If the version history does not exist an empty history will be returned.
   *
   * @param wfName
   *
   * @return
   */
  VersionHistory getWorkflowVersionHistory(final WorkflowName wfName);

  /**
   * This will store the new VersionHistory of the workflow in the workflow model data.
   *
   * @param cacheKey history cache key
   * @param history  history to set
   */
  void setWorkflowVersionHistory(final WorkflowName cacheKey,
                                 final VersionHistory history);

  /**
   * This will return the next workflow version.
   *
   * @param cacheKey
   *
   * @return
   */
  String getNextWorkflowVersion(final WorkflowName cacheKey);

  /**
   * Returns the module data.
   *
   * @param name
   *
   * @return
   */
  GlobalModuleData getModuleData(final ModuleName name);

  /**
   * Returns the global module data for all modules.
   *
   * @return
   */
  Collection<GlobalModuleData> getModuleDataForAllModules();

  /**
   * Returns the module data. If a module with the given name does not exist, null is returned.
   * If the version code is either SNAPSHOT or LATEST, the data of the input stream with the greatest version is returned.
   * Otherwise the mapping between version and version code is computed and the module data
   * for this version code is returned. If the version does not exist however, null is returned.
   *
   * @param name
   * @param versionCode
   * @param createNew   true, if a new GlobalModuleData object will be created if one could not be found.
   *
   * @return
   */
  GlobalModuleData getModuleDataForVersion(final ModuleName name,
                                           final String versionCode, final boolean createNew);

  /**
   * Sets the module data.
   *
   * @param data
   */
  void setModuleData(final GlobalModuleData data);

  /**
   * This will put or delete modules from the user.
   *
   * @param moduleName
   * @param oldUser
   * @param newUser
   */
  void changeUserInModuleNamesCacheAndDeleteAllTags(final ModuleName moduleName,
                                                    final IBISUserEntity oldUser,
                                                    final IBISUserEntity newUser);

  /**
   * Returns a collection of module data of all modules of the given user.
   *
   * @param entity
   *
   * @return
   */
  Set<GlobalModuleData> getModulesForUser(final String entity);

  /**
   * Returns a collection of module names of all modules of the given user.
   *
   * @param userName
   *
   * @return
   */
  Set<ModuleName> getModuleNamesForUser(String userName);

  /**
   * Removes the module data with the given name and move it to the attic.
   *
   * @param moduleName
   */
  void removeModule(final ModuleName moduleName);

  /**
   * Returns the version code of the mapped tag.
   *
   * @param cacheKey
   * @param tag
   *
   * @return
   */
  String getModuleVersionForTag(final ModuleName cacheKey,
                                final String tag, boolean getVersionDataFromAttic);

  /**
   * This will return the module data for a given name and tag.
   *
   * @param cacheKey
   * @param tag
   *
   * @return
   */
  GlobalModuleData getModuleDataForTag(final ModuleName cacheKey,
                                       final String tag, boolean createNew);

  /**
   * Gets the module version data.
   *
   * @param name
   * @param versionCode
   *
   * @return
   */
  ModuleVersionData getModuleVersionData(final ModuleName name,
                                         final String versionCode, boolean createNew);

  /**
   * Sets the version data of a module.
   *
   * @param data
   */
  void setModuleDataForVersion(final ModuleVersionData data);

  /**
   * Gets the Module version history.
   *
   * @param name
   *
   * @return
   */
  VersionHistory getModuleVersionHistory(final ModuleName name, boolean createNew);

  /**
   * Sets the version history of a module.
   *
   * @param key
   * @param history
   */
  void setModuleVersionHistory(final ModuleName key,
                               final VersionHistory history);

  /**
   * Gets the next module version.
   *
   * @param name
   *
   * @return
   */
  String getNextModuleVersion(final ModuleName name);

  /**
   * Gets the module version data. If there is no module version data with
   * that version code, return null.
   *
   * @param key
   * @param versionCode
   *
   * @return
   */
  ModuleVersionData getAtticModuleDataForVersion(final ModuleName key,
                                                 final String versionCode);

  /**
   * Sets the version data of a module.
   *
   * @param data
   */
  void setAtticModuleDataForVersion(final ModuleVersionData data);

  /**
   * Gets the Module version history stored in the attic.
   *
   * @param name
   *
   * @return
   */
  VersionHistory getAtticModuleVersionHistory(final ModuleName name);

  /**
   * Sets the version history of a module stored in the attic.
   *
   * @param name
   * @param history
   */
  void setAtticModuleVersionHistory(final ModuleName name,
                                    final VersionHistory history);

  /**
   * Removes a module from the attic.
   *
   * @param name
   */
  void removeModuleFromAttic(final ModuleName name);

  /**
   * This will get the data properties for a module.
   * If the properties are for a complete module data the properties will be created.
   *
   * @param name
   *
   * @return
   */
  IBISPropertyHandler getModuleProperties(final ModuleName name);

  /**
   * This will return the properties of the latest
   * version which has been deployed at least (not in SNAPSHOT or LATEST version).
   * If the given data is a version specific one, the latest deployed specific version
   * is taken.
   *
   * @param data
   *
   * @return
   *
   * @deprecated properties should bound to a version
   */
  @Deprecated
  IBISPropertyHandler getModuleProperties(final GlobalModuleData data);

  /**
   * This will return the properties for the given DEPLOYED module data.
   * The properties are deployed only if their version is deployed, if it's in snapshot mode
   * there are no properties.
   *
   * @param data
   *
   * @return
   */
  IBISPropertyHandler getModulePropertiesForActiveTag(final GlobalModuleData data);

  /**
   * Sets the module properties.
   *
   * @param name
   * @param prop
   */
  void setModuleProperties(final ModuleName name, final IBISPropertyHandler prop);

  /**
   * This will return the properties for the given module data.
   * If the data is global it will return the properties of the active deployed version.
   * If the data is version specific it will return the beloging properties (in snapshot mode).
   *
   * @param data
   *
   * @return
   */
  IBISPropertyHandler getModulePropertiesForVersion(final GlobalModuleData data);

  /**
   * This will return a configurationhandler for a given name and versionCode.
   *
   * @param name
   * @param versionCode   Only "LATEST" or a real version code is allowed.
   * @param createNew     true, if properties will be created if not already present.
   *
   * @return
   */
  IBISPropertyHandler getModulePropertiesForVersion(final ModuleName name,
                                                    final String versionCode,
                                                    final boolean createNew);

  /**
   * This will set properties for a given module data.
   * If the given data is a global data it will set the properties only if the data is mapped
   * to a personal tag meaning that one version is in snapshot mode. If no tag is in
   * snapshot mode it will be ignored.
   *
   * @param data
   * @param props
   */
  void setModulePropertiesForVersion(final GlobalModuleData data,
                                     final IBISPropertyHandler props);

  /**
   * This will set module properties for a given name and versionCode.
   *
   * @param name
   * @param props
   * @param versionCode
   */
  void setModulePropertiesForVersion(ModuleName name,
                                     IBISPropertyHandler props, String versionCode);

  /**
   * This will delete the properties for a given name and versionCode.
   *
   * @param name
   * @param versionCode
   */
  void removeModulePropertiesForVersion(final ModuleName name, final String versionCode);

  /**
   * This will delete the properties for a given name and versionCode in the attic.
   *
   * @param name
   * @param versionCode
   */
  void removeAtticModulePropertiesForVersion(final ModuleName name,
                                             final String versionCode);

  /**
   * This will get the properties for given name and versionCode in the attic.
   *
   * @param name
   * @param versionCode
   */
  IBISPropertyHandler getAtticModulePropertiesForVersion(final ModuleName name,
                                                         final String versionCode);

  /**
   * This will set properties for a given module data.
   * The data has to be a version specific data. If it's no version specific
   * data the properties will be ignored.
   *
   * @param name
   * @param props
   * @param versionCode
   */
  void setAtticModulePropertiesForVersion(final ModuleName name,
                                          final IBISPropertyHandler props,
                                          final String versionCode);

  /**
   * Iterates through all versions which handlers are created.
   * This allows adding or modifying of properties in all requested versions.
   * Additionally the module itself must be updated after calling this.
   *
   * @param name          - the ModuleName
   * @param propsUpdater  - the properties which should be updated.
   */
  void updateModulePropertiesForEveryVersion(final ModuleName name,
                                             final PropertiesUpdater propsUpdater);

  /**
   * This will return the latest version of the given global variable.
   *
   * @param varName
   *
   * @return
   */
  GlobalVariableDefinition getGlobalVariableData(final String varName);

  /**
   * This will set a new global variable.
   *
   * @param globalVar
   */
  void setGlobalVariableData(final GlobalVariableDefinition globalVar);

  /**
   * This will update the workflow cache for all occurrences of the given variableName.
   *
   * @param variableName
   */
  void updateWorkflowCache(final String variableName);

  /**
   * This will return the hole global variable container.
   *
   * @return
   */
  GlobalVariableContainer getGlobalVariableContainer();

  /**
   * This will remove a given global variable from the store.
   *
   * @param variableData the name and version code of the variable which should be removed.
   */
  void removeGlobalVariableData(final GlobalVariableName variableData);

  /**
   * This will rename a given global variable.
   *
   * @param oldName
   * @param newName
   */
  void renameGlobalVariableData(final String oldName, final String newName);

  /**
   * This will return the version of the currently active tag by a given name of the
   * workflow or module. If no active tag is found null will be returned.
   *
   * @param name
   *
   * @return
   */
  String getActiveTag(final String name);

  /**
   * This will set the given tag active for the name of a modelData object.
   *
   * @param name    the module or workflow name
   * @param tagName the tag name
   */
  void setActiveTag(final String name, final String tagName);

  /**
   * This will remove the active tag name from a model data object.
   *
   * @param name
   */
  void removeActiveTag(final String name);

  /**
   * Allows to get {@link UpdateTaskData} which can be used to schedule jobs.
   *
   * @param nodeName Unique key to lookup {@code UpdateTaskData} by node name
   * @return the {@code UpdateTaskData} for the given key
   */
  UpdateTaskData getKeyManagerUpdateTaskData(final String nodeName);

  /**
   * Allows to retrieve a list of scheduled update task keys
   *
   * @return set of scheduled update task keys
   */
  Set<String> getKeyManagerUpdateTaskKeys();

  /**
   * Allows to cache {@link UpdateTaskData}
   *
   * @param data {@link UpdateTaskData} which should be unique to the {@link UpdateTaskData#getNodeName()}
   */
  void setKeyManagerUpdateTaskData(final UpdateTaskData data);

  /**
   * This will remove the UpdateTaskData from the cache.
   *
   * @param nodeName
   */
  void removeKeyManagerUpdateTaskData(final String nodeName);

  /**
   * @return the the modelLockCache
   */
  Cache<?> getModelLockCache();

  /**
   * Initialize all listeners.
   */
  void addListeners();

  /**
   * Removes all files / entries from all caches / maps.
   */
  void clear();

  /**
   * This will perform an clear operation on the attic.
   * This will remove all data related to the given users.
   * If no users are provided all data of all users will be removed.
   *
   * @param users
   */
  void clearAttic(List<IBISUserEntity> users);

  /**
   * This will return the last workflow version.
   *
   * @param cacheKey
   *
   * @return
   */
  String getLastWorkflowVersion(final WorkflowName cacheKey);

  /**
   * Interface to update the properties of a module version.
   * This is together with {@link ModelDataFacade#updateModulePropertiesForEveryVersion(ModuleName, PropertiesUpdater)}
   * to update properties in every version.
   */
  interface PropertiesUpdater {
    /**
     * Allows to modify the given properties.
     *
     * @param props the properties for a version which could be null.
     * @return <code>true</code> if you want to modify the properties and store them in the
     * data facade and <code>false</code> otherwise.
     */
    boolean updateProperties(final IBISPropertyHandler props);
  }
}
