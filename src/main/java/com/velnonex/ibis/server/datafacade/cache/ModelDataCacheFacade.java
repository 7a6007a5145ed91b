/*
 * Gives a single entry point to the distributed caches that hold workflow, workflow group, module,
 * module properties, global variable, active tag and key-manager task data. It keeps the per-user
 * name lists, the versioned entries and the attic entries consistent with the head entries. Object
 * names are lower-cased into keys, and versioned entries get a ".@@@." plus version suffix, so
 * every name lookup ignores letter case. Changes reach other nodes in one of two ways: ordinary
 * cache events, which the three listener classes at the end handle only when they come from a
 * remote node, or, for writes that skip eventing, tasks run on every node. addListeners must be
 * called after construction before any remote change reaches the local engines.
 */
package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheChangeEvent;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheListener;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.DistributedExecutorService;
import com.velnonex.ibis.server.cache.distexec.DistributedTaskBuilder;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.GlobalVariableContainer;
import com.velnonex.ibis.server.data.ModuleVersionData;
import com.velnonex.ibis.server.data.ThreadLocalData;
import com.velnonex.ibis.server.data.Version;
import com.velnonex.ibis.server.data.VersionData;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowVersionData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.workflow.AbstractObjectName;
import com.velnonex.ibis.server.workflow.ActiveTagUpdater;
import com.velnonex.ibis.server.workflow.GlobalVariableName;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.server.workflow.ModuleUpdater;
import com.velnonex.ibis.server.workflow.WorkflowDeleter;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.server.workflow.WorkflowUpdater;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.keymanager.UpdateTaskData;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.workflow.variable.GlobalVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * This is the Facade class that should be used to anything regarding the following Caches.
 * <ul>
 *   <li>workflowDataCache</li>
 *   <li>workflowGroupDataCache</li>
 *   <li>workflowDataVersionCache</li>
 *   <li>workflowVersionHistoryCache</li>
 *   <li>workflowNamesForUserCache</li>
 *   <li>moduleDataCache</li>
 *   <li>moduleDataVersionCache</li>
 *   <li>moduleVersionHistoryCache</li>
 *   <li>moduleNamesForUserCache</li>
 *   <li>modulePropertiesCache</li>
 *   <li>modulePropertiesVersionCache</li>
 *   <li>userActiveTagCache</li>
 *   <li>moduleDataVersionAtticCache</li>
 * </ul>
 *
 */
public class ModelDataCacheFacade extends AbstractDataCacheFacade implements ModelDataFacade {

  private static final IBISTracer Tracer = IBISTracer.getTracer(ModelDataCacheFacade.class);

  /**
   * Head (unversioned) workflow and group entries, keyed by getCacheKey, so the lower-cased
   * workflow name or group identifier.
   */
  private final Cache<WorkflowData> workflowDataCache;
  private final Cache<WorkflowGroupData> workflowGroupDataCache;
  /**
   * Per-user lists of lower-cased workflow names, keyed by the lower-cased user or group name; the
   * getWorkflowsForUser style lookups read these lists before resolving each name against
   * workflowDataCache.
   */
  private final Cache<StringListProperty> workflowNamesForUserCache;
  /**
   * Head module entries; updateModuleNamesForUserCache keeps moduleNamesForUserCache in line with
   * each put here.
   */
  private final Cache<GlobalModuleData> moduleDataCache;
  private final Cache<StringListProperty> moduleNamesForUserCache;
  /**
   * Head module properties keyed by lower-cased module name; the versioned counterpart is
   * modulePropertiesVersionCache.
   */
  private final Cache<IBISPropertyHandler> modulePropertiesCache;
  /**
   * Global variable definitions keyed by lower-cased variable name.
   */
  private final Cache<GlobalVariableDefinition> globalVariableDataCache;
  /**
   * Per-version entries keyed "<lower-cased name>.@@@.<version>", each value wrapped in
   * VersionData; the VersionHistory caches list which versions exist per name.
   */
  private final Cache<VersionData> moduleDataVersionCache;
  private final Cache<VersionHistory> moduleVersionHistoryCache;
  private final Cache<IBISPropertyHandler> modulePropertiesVersionCache;
  private final Cache<VersionData> workflowDataVersionCache;
  private final Cache<VersionHistory> workflowVersionHistoryCache;
  /**
   * Active tag per user or group; unlike the other caches, its keys are built from the raw name
   * without lower-casing, so "Alice" and "alice" are separate entries.
   */
  private final Cache<String> userActiveTagCache;
  /**
   * Attic caches use the same key formats as their live counterparts; lookups fall back to them
   * only when a checkAtticIfNotFound flag is set or through the explicit attic methods.
   */
  private final Cache<VersionData> moduleDataVersionAtticCache;
  private final Cache<VersionHistory> moduleVersionHistoryAtticCache;
  private final Cache<IBISPropertyHandler> modulePropertiesVersionAtticCache;
  /**
   * Key-manager update tasks, keyed by the task's raw key string without lower-casing.
   */
  private final Cache<UpdateTaskData> keyManagerUpdateTaskCache;



  /**
   * Creates a new ModelDataCacheFacade instance.
   *
   * @param cacheManager the CacheManager instance
   */
  public ModelDataCacheFacade(CacheManager cacheManager) {
    // The base class gets the cache manager first, because every cache below comes from it through
    // getCacheAndAddToCachesList.
    super(cacheManager);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("ModelDataCacheFacade:");
    }
    // Each field takes the cache named by its configuration constant; the assignment order has no
    // effect, but every final field must be set here.
    this.workflowDataCache = getCacheAndAddToCachesList(CacheConfigurations.WORKFLOW_DATA);
    this.workflowGroupDataCache = getCacheAndAddToCachesList(CacheConfigurations.WORKFLOW_GROUP_DATA);
    this.workflowDataVersionCache = getCacheAndAddToCachesList(CacheConfigurations.WORKFLOW_DATA_VERSION);
    this.workflowVersionHistoryCache = getCacheAndAddToCachesList(CacheConfigurations.WORKFLOW_VERSION_HISTORY);
    this.workflowNamesForUserCache = getCacheAndAddToCachesList(CacheConfigurations.WORKFLOW_NAMES_FOR_USER);
    this.globalVariableDataCache = getCacheAndAddToCachesList(CacheConfigurations.GLOBALVARIABLE_DATA);
    this.moduleDataVersionAtticCache = getCacheAndAddToCachesList(CacheConfigurations.MODULE_DATA_VERS_ATTIC);
    this.moduleVersionHistoryAtticCache = getCacheAndAddToCachesList(CacheConfigurations.MODULE_VERS_HIST_ATTIC);
    this.modulePropertiesVersionAtticCache =
        getCacheAndAddToCachesList(CacheConfigurations.MODULE_PROP_VERSION_ATTIC);
    this.moduleDataCache = getCacheAndAddToCachesList(CacheConfigurations.MODULE_DATA);
    this.moduleDataVersionCache = getCacheAndAddToCachesList(CacheConfigurations.MODULE_DATA_VERSION);
    this.moduleVersionHistoryCache = getCacheAndAddToCachesList(CacheConfigurations.MODULE_VERSION_HISTORY);
    this.moduleNamesForUserCache = getCacheAndAddToCachesList(CacheConfigurations.MODULE_NAMES_FOR_USER);
    this.modulePropertiesCache = getCacheAndAddToCachesList(CacheConfigurations.MODULE_PROPERTIES);
    this.modulePropertiesVersionCache = getCacheAndAddToCachesList(CacheConfigurations.MODULE_PROPERTIES_VERSION);
    this.userActiveTagCache = getCacheAndAddToCachesList(CacheConfigurations.USER_ACTIVE_TAG);
    this.keyManagerUpdateTaskCache = getCacheAndAddToCachesList(CacheConfigurations.KEYMANAGER_UPDATE_TASK_DATA);
  }

  /**
   * Adds cache listeners to the appropriate caches.
   */
  public void addListeners() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("addListeners:");
    }
    // Listeners go on just these three caches; changes to version, properties, attic or name-list
    // caches on other nodes trigger no engine update here.
    workflowDataCache.addListener(new ModelDataWorkflowDataCacheListener());
    moduleDataCache.addListener(new ModelDataModuleDataCacheListener());
    userActiveTagCache.addListener(new UserActiveTagCacheListener());
  }

  /**
   * Lower-cases without the file-separator check the AbstractObjectName overload makes, so user
   * names and group identifiers pass through unchecked; a null argument fails with a
   * NullPointerException rather than the IllegalArgumentException of throwIfNull.
   */
  static CacheKey getCacheKey(String mainKeyPart) {
    // allow names with different letter cases to match
    return CacheKey.cacheKey(mainKeyPart.toLowerCase());
  }
  /**
   * Creates a {@link CacheKey} from the name of the given <code>objectName</code> (e.g. the name of a {@link
   * ModuleName}).
   * <p>
   * Used in different caches where the type of the <code>objectName</code> is not yet known.
   * </p>
   * @param objectName the object name which is used as the key for the {@link CacheKey}
   * @return created {@link CacheKey}
   */
  public static CacheKey getCacheKey(AbstractObjectName objectName) {
    // Order matters: the null check must come before getNameLowerCase is called on the object.
    throwIfNull(objectName, "objectName");
    String nameLowerCase = objectName.getNameLowerCase();
    // Rejects names holding "/" or "\" so that a file path handed in by mistake never becomes a
    // cache key.
    throwExceptionIfStringContainsFileSeparator(nameLowerCase);
    return CacheKey.cacheKey(nameLowerCase);
  }

  /**
   * Unwraps the Version to its string; the key then matches one built from the same version string
   * through the public overload.
   */
  private static CacheKey getCacheKeyWithVersionSuffix(AbstractObjectName objectName, Version version) {
    throwIfNull(version, "version");
    return getCacheKeyWithVersionSuffix(objectName, version.getVersion());
  }

  /**
   * Creates a {@link CacheKey} from the name of the given <code>objectName</code> (e.g. the name of a {@link
   * ModuleName}) and given versions name.
   * <p>
   * Used in different caches where the type of the <code>objectName</code> is not yet known.
   * </p>
   * @param objectName the object name which is used for the {@link CacheKey} creation
   * @param version the version which is used for the {@link CacheKey} creation
   * @return created {@link CacheKey}
   */
  public static CacheKey getCacheKeyWithVersionSuffix(AbstractObjectName objectName, String version) {
    throwIfNull(objectName, "objectName");
    String nameLowerCase = objectName.getNameLowerCase();
    throwExceptionIfStringContainsFileSeparator(nameLowerCase);
    // Example: a module named "Billing" at version "3" gives the key "billing.@@@.3"; null, empty
    // or "head" versions throw in generateVersionIdWithCheck before any key exists.
    return CacheKey.cacheKey(nameLowerCase + generateVersionIdWithCheck(version));
  }

  @Override
  public Cache<?> getModelLockCache() {
    // The active tag cache also serves as the model lock cache, so callers that lock on it share
    // it with getActiveTag and setActiveTag.
    return userActiveTagCache;
  }

  @Override
  public void resetUserInWorkflowAndModuleData(IBISUserEntity oldUserOrUserGroup, IBISUserEntity newUserOrUserGroup) {
    // Both entities are checked up front, so a null never leaves modules changed while workflows
    // stay as they were.
    throwIfNull(oldUserOrUserGroup, "oldUserOrUserGroup");
    throwIfNull(newUserOrUserGroup, "newUserOrUserGroup");
    if (Tracer.isDebugEnabled()) {
      Tracer.debugf("-----CACHE----- resetUserInWorkflowAndModuleData: newUserOrUserGroup='%s'",
          newUserOrUserGroup.getUserName());
    }
    // Modules are moved first and workflows second; the workflow pass returns the group
    // identifiers read before the user was changed, and the group pass needs them to find the old
    // group entries.
    updateUserInModules(oldUserOrUserGroup, newUserOrUserGroup);
    Set<String> oldWorkflowGroupIdentifiers = updateUserInWorkflows(oldUserOrUserGroup, newUserOrUserGroup);
    updateUserInWorkflowGroups(oldWorkflowGroupIdentifiers, newUserOrUserGroup);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- done with resetUserInWorkflowAndModuleData");
    }
  }

  /**
   * For each module the old user owns, sets the new user name, writes the head entry without
   * eventing, asks every node to resync that module, and rewrites every live and attic version;
   * the per-user name list is moved last.
   */
  private void updateUserInModules(IBISUserEntity oldUserOrUserGroup, IBISUserEntity newUserOrUserGroup) {
    String oldUserName = oldUserOrUserGroup.getUserName();
    String newUserName = newUserOrUserGroup.getUserName();
    // The module set is taken before any user name changes, since it is read from the old user's
    // name list.
    Set<GlobalModuleData> modules = getModulesForUser(oldUserName);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug(modules.size() + " Modules for user found.");
    }
    for (GlobalModuleData moduleData : modules) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debugf("Updating module '%s'...", moduleData.getModuleNameObject().getName());
      }
      moduleData.setUser(newUserName);
      // SKIP_EVENTING keeps the module listener silent, so the explicit executeEverywhere task on
      // the next line is what brings other nodes' engines up to date.
      moduleDataCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES, Cache.Flag.SKIP_EVENTING)
        .put(getCacheKey(moduleData.getModuleNameObject()), moduleData);
      // Runs on every node, this one included, so the local engine also resyncs from the entry
      // just written.
      executeEverywhere(new SynchronizeModuleDataWithCache(moduleData.getModuleNameObject()));
      updateUserInModuleVersions(moduleData, newUserName);
    }
    // The name list moves from the old user key to the new one only after every module entry
    // points at the new user.
    updateUserName(getCacheKey(oldUserName), getCacheKey(newUserName), moduleNamesForUserCache);
  }

  /**
   * Update the user in module versions.
   * @param moduleData "the moduleData which has user to be should be updated"
   * @param newUserName the new user name
   */
  private void updateUserInModuleVersions(GlobalModuleData moduleData, String newUserName) {
    ModuleName moduleName = moduleData.getModuleNameObject();
    // false leaves out attic versions here; those are walked separately below using the attic
    // history and attic data caches.
    VersionHistory history = getModuleVersionHistory(moduleName, false);
    if (history != null) {
      for (Version version : history.getVersions()) {
        // Live versions only; a version listed in the history but with no cached data is skipped
        // without error.
        ModuleVersionData moduleVersionData = getModuleVersionData(moduleName, version.getVersion(), false);
        if(moduleVersionData != null) {
          moduleVersionData.getModuleData().setUser(newUserName);
          setModuleDataForVersion(moduleVersionData);
        }
      }
    }
    // Attic versions are updated in their own cache so that a later attic fallback still reports
    // the new owner.
    VersionHistory atticModuleVersionHistory = getAtticModuleVersionHistory(moduleName);
    if (atticModuleVersionHistory != null) {
      for (Version version : atticModuleVersionHistory.getVersions()) {
        ModuleVersionData moduleVersionData = getAtticModuleDataForVersion(moduleName, version.getVersion());
        if (moduleVersionData != null) {
          moduleVersionData.getModuleData().setUser(newUserName);
          setAtticModuleDataForVersion(moduleVersionData);
        }
      }
    }
  }

  /**
   * Returns the group identifiers of the moved workflows, each read before the user changed, so
   * updateUserInWorkflowGroups can remove the old group entries.
   */
  private Set<String> updateUserInWorkflows(IBISUserEntity oldUserOrUserGroup, IBISUserEntity newUserOrUserGroup) {
    String oldUserName = oldUserOrUserGroup.getUserName();
    String newUserName = newUserOrUserGroup.getUserName();
    // The container is built from the old user's name list, so only workflows listed for that user
    // are moved.
    WorkflowsAndGroupsContainer workflowsAndGroupsContainer = getWorkflowsAndGroupsContainer(oldUserName);
    Set<String> oldWorkflowGroupIdentifiers = new HashSet<>();
    for (WorkflowData workflowData : workflowsAndGroupsContainer.getWorkflows()) {
      if(Tracer.isDebugEnabled()) {
        Tracer.debugf("Updating workflow '%s'...", workflowData.getWorkflowNameObject().getName());
      }
      // Read before setUser; the identifier read after the change may differ, which is why the old
      // one is stored for the group pass.
      String oldWorkflowGroupIdentifier = workflowData.getWorkflowGroupIdentifier();
      workflowData.setUser(newUserName);
      // The user directory moves with the user, so later setUserDirectoryInWorkflowDataIfNeeded
      // calls find it already set.
      workflowData.setUserDirectory(newUserOrUserGroup.getUserDirectory());
      oldWorkflowGroupIdentifiers.add(oldWorkflowGroupIdentifier);
      // Written without eventing, so the workflow listener stays silent and the
      // SynchronizeWorkflowDataWithCache task on the next line updates every node's engine
      // instead.
      workflowDataCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES, Cache.Flag.SKIP_EVENTING)
          .put(getCacheKey(workflowData.getWorkflowNameObject()), workflowData);
      executeEverywhere(new SynchronizeWorkflowDataWithCache(workflowData.getWorkflowNameObject()));
      updateUserInWorkflowVersions(workflowData, newUserOrUserGroup);
    }
    // The HashSet collapses workflows that share a group, so the debug count below is the number
    // of distinct groups.
    updateUserName(getCacheKey(oldUserName), getCacheKey(newUserName), workflowNamesForUserCache);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug(oldWorkflowGroupIdentifiers.size() + " workflow groups for user found.");
    }
    return oldWorkflowGroupIdentifiers;
  }

  /**
   * Update the user in workflow versions.
   * @param workflowData "the workflowData which has user to be should be updated"
   * @param newUser the new user or user group
   */
  private void updateUserInWorkflowVersions(WorkflowData workflowData, IBISUserEntity newUser) {
    WorkflowName workflowName = workflowData.getWorkflowNameObject();
    VersionHistory history = getWorkflowVersionHistory(workflowName);
    if (history != null) {
      for (Version version : history.getVersions()) {
        WorkflowVersionData workflowVersionData = getWorkflowVersionData(workflowName, version.getVersion());
        if(workflowVersionData != null){
          workflowVersionData.getWorkflowData().setUser(newUser.getUserName());
          workflowVersionData.getWorkflowData().setUserDirectory(newUser.getUserDirectory());
          setWorkflowDataForVersion(workflowVersionData);
        }
      }
    }
  }

  /**
   * Update the workflow groups. Remove work flow groups with oldWFGroupIdentifier from cache.
   * Add workflow groups with newWFGroupIdentifier to cache
   * @param oldWorkflowGroupIdentifiers old Workflow Group Identifier
   * @param newUserOrUserGroup new user name
   */
  private void updateUserInWorkflowGroups(Set<String> oldWorkflowGroupIdentifiers, IBISUserEntity newUserOrUserGroup) {
    // Each old group entry is removed and stored again under the identifier the new owner yields;
    // a group absent from the cache is logged as an error and skipped.
    for (String oldWFGroupIdentifier : oldWorkflowGroupIdentifiers) {
      // remove returns the previous value, which supplies the fields copied into the re-keyed
      // group.
      WorkflowGroupData removedWFGroupData = workflowGroupDataCache.remove(getCacheKey(oldWFGroupIdentifier));
      if (removedWFGroupData != null) {
        // The copy constructor takes the new user name; the identifier it produces becomes the new
        // cache key.
        WorkflowGroupData newWorkflowGroupData = new WorkflowGroupData(removedWFGroupData, newUserOrUserGroup.getUserName());
        String newWfGroupIdentifier = newWorkflowGroupData.getWorkflowGroupIdentifier();
        Tracer.debugf("Updating workflow group '%s' to '%s'.", oldWFGroupIdentifier, newWfGroupIdentifier);
        workflowGroupDataCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES, Cache.Flag.SKIP_EVENTING)
            .put(getCacheKey(newWfGroupIdentifier), newWorkflowGroupData);
        // Tells every node's engine both identifiers so it can re-key its own group state to match
        // the cache.
        executeEverywhere(new SynchronizeWorkflowGroupDataWithCache(oldWFGroupIdentifier, newWfGroupIdentifier));
      } else {
        Tracer.error("Workflow group '" + oldWFGroupIdentifier + "' not found in cache.");
      }
    }
  }

  /**
   * Serializable-style task sent to every node; on each node it asks the local workflow engine to
   * reload the named module from the cache.
   */
  private static class SynchronizeModuleDataWithCache implements CacheCallable<Void> {

    private final ModuleName moduleName;

    public SynchronizeModuleDataWithCache(ModuleName moduleName) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("SynchronizeModuleDataWithCache: moduleName = " + moduleName.getName());
      }
      this.moduleName = moduleName;
    }

    @Override
    public Void call(CacheManager cm) throws Exception {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("call: moduleName = " + moduleName.getName());
      }
      // Only the module name travels with the task; each node reads current data through its own
      // engine.
      ServerComponentRegistry.getInstance().getWorkflowEngine().synchronizeModuleDataWithCache(moduleName);
      return null;
    }
  }

  /**
   * Task run on every node that looks the workflow up through the node's own facade and, if found,
   * hands it to that node's engine.
   */
  private static class SynchronizeWorkflowDataWithCache implements CacheCallable<Void> {

    private final WorkflowName workflowName;

    public SynchronizeWorkflowDataWithCache(WorkflowName workflowName) {
      throwIfNull(workflowName, "workflowName");
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("SynchronizeWorkflowDataWithCache: workflowName = " + workflowName.getName());
      }
      this.workflowName = workflowName;
    }

    @Override
    public Void call(CacheManager cm) throws Exception {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("call: workflowName = " + workflowName.getName());
      }
      ServerComponentRegistry registry = ServerComponentRegistry.getInstance();
      // Going through the facade means getWorkflowData's post-processing and user-directory fill
      // run on the receiving node too.
      WorkflowData workflowData = registry.getDataFacade().getModelDataFacade().getWorkflowData(workflowName);
      if (workflowData != null) {
        registry.getWorkflowEngine().synchronizeWorkflowDataWithCache(workflowData);
      }
      return null;
    }
  }

  /**
   * Carries both old and new group identifiers so each node's engine can move its group state from
   * one to the other.
   */
  private static class SynchronizeWorkflowGroupDataWithCache implements CacheCallable<Void> {

    private final String oldWFGroupIdentifier;
    private final String newWFGroupIdentifier;

    public SynchronizeWorkflowGroupDataWithCache(String oldWFGroupIdentifier, String newWFGroupIdentifier) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("SynchronizeWorkflowGroupDataWithCache:  oldWFGroupIdentifier = " + oldWFGroupIdentifier
            + ", newWFGroupIdentifier = " + newWFGroupIdentifier);
      }
      this.oldWFGroupIdentifier = oldWFGroupIdentifier;
      this.newWFGroupIdentifier = newWFGroupIdentifier;
    }

    @Override
    public Void call(CacheManager cm) throws Exception {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("call: oldWFGroupIdentifier = " + oldWFGroupIdentifier
            + ", newWFGroupIdentifier = " + newWFGroupIdentifier);
      }
      // Runs the group resync on whichever node this task lands on.
      ServerComponentRegistry.getInstance().getWorkflowEngine()
          .synchronizeWorkflowGroupWithCache(oldWFGroupIdentifier, newWFGroupIdentifier);
      return null;
    }
  }

  /**
   * Wraps a callable in a distributed task and runs it on all nodes through the cache manager's
   * executor service; used only after writes done with SKIP_EVENTING.
   */
  private void executeEverywhere(CacheCallable<Void> callable) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("executeEverywhere: begin");
    }
    DistributedExecutorService executorService = getCacheManager().getExecutorService();
    DistributedTaskBuilder<Void> taskBuilder = executorService.createDistributedTaskBuilder(callable);
    // executeEverywhere is given the built task, not the raw callable; the builder is where the
    // callable is turned into a task.
    executorService.executeEverywhere(taskBuilder.build());
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("executeEverywhere: end");
    }
  }

  /**
   * Moves a StringListProperty name list from one user key to another in the given cache; it does
   * nothing when the keys are equal or the old key is missing.
   */
  private void updateUserName(CacheKey oldUserName, CacheKey newUserName, Cache<StringListProperty> cache) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("updateUserName in cache '" + cache.getCacheConfiguration().getName() + "' with: oldUserName = "
          + oldUserName + ", newUserName = " + newUserName);
    }
    // Because the keys are lower-cased, a rename that changes only letter case (e.g. "Bob" to
    // "bob") counts as equal and leaves the list in place.
    if (!oldUserName.equals(newUserName) && cache.containsKey(oldUserName)) {
      StringListProperty namesForUser = cache.remove(oldUserName);
      if (namesForUser != null) {
        // The put replaces any list already under the new key instead of merging into it; it is
        // sent with normal eventing.
        cache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES)
            .put(newUserName, namesForUser);
      } else {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("updateUserName: namesForUser == null");
        }
      }
    } else {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("updateUserName: do nothing - the same user name or oldUser names were not in cache");
      }
    }
  }

  @Override
  public WorkflowData getWorkflowData(WorkflowName workflowName) {
    throwIfNull(workflowName, "workflowName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getWorkflowData: workflowName=" + workflowName.getName());
    }
    return getWorkflowDataInternal(workflowName.getName());
  }

  /**
   * Shared by every workflow lookup, so each result, from here or from the per-user lists, gets
   * the same post-processing.
   */
  private WorkflowData getWorkflowDataInternal(String workflowName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getWorkflowDataInternal: workflowName=" + workflowName);
    }
    // A null result passes straight through postProcessWorkflowDataIfNeeded, which checks for null
    // itself.
    WorkflowData workflowData = workflowDataCache.get(getCacheKey(workflowName));
    postProcessWorkflowDataIfNeeded(workflowData);
    return workflowData;
  }

  /**
   * Works on the object returned by the cache and does not write it back, so any change made here
   * stays in the returned instance.
   */
  private void postProcessWorkflowDataIfNeeded(WorkflowData workflowData) {
    setUserDirectoryInWorkflowDataIfNeeded(workflowData);
    // Post-processing runs only once per object and only after the controller exists and its
    // workflow engine is initialized; before that, callers get the data as stored.
    if (workflowData != null && !workflowData.isPostProcessingDone()
        && IBISController.isControllerCreated()
        && IBISController.getInstance().isWorkflowEngineInitialized()) {
      IBISController.getInstance().getWorkflowEngine().postProcessWorkflowData(workflowData, null, false, false);
    }
  }

  /**
   * Sets the user directory in the workflow data if it is not set.
   *
   * @param workflowData the data of the workflow in which to set the user directory if needed
   */
  private void setUserDirectoryInWorkflowDataIfNeeded(WorkflowData workflowData) {
    // Runs only when the directory is missing and the user engine exists; a user or group the
    // engine cannot resolve is logged and the directory stays null.
    if (workflowData != null && workflowData.getUserDirectory() == null && IBISUserEngine.isCreated()) {
      IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(workflowData.getUser());
      if (userEntity != null) {
        workflowData.setUserDirectory(userEntity.getUserDirectory());
      } else {
        Tracer.errorf("Error setting user directory in data of workflow '%s': user/group %s does not exist",
            workflowData.getWorkflowName(), workflowData.getUser());
      }
    }
  }

  @Override
  public void setWorkflowData(WorkflowData workflowData) {
    // The null check must come first, since the next line dereferences workflowData.
    throwIfNull(workflowData, "workflowName");
    WorkflowName workflowName = workflowData.getWorkflowNameObject();
    Tracer.debugf("-----CACHE----- setWorkflowData-begin: workflowName=%s, userOrUserGroupName=%s",
        workflowName.getName(), workflowData.getUser());
    // Written with eventing, so the workflow listener on other nodes sees the change and updates
    // their engines.
    workflowDataCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).put(getCacheKey(workflowName), workflowData);
    updateWorkflowNamesForUserCache(workflowData);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- setWorkflowData-end");
    }
  }

  /**
   * Appends the lower-cased workflow name to the owner's name list; the cache is written only when
   * the name is new, so repeated setWorkflowData calls do not rewrite the list.
   */
  private void updateWorkflowNamesForUserCache(WorkflowData workflowData) {
    String user = workflowData.getUser();
    throwIfNull(user, "user");
    CacheKey userKey = getCacheKey(user);
    // The internal getter never returns null; an unknown user yields a fresh empty list that is
    // saved only if a name gets added.
    StringListProperty wfList = getWorkflowNamesForUser_Internal(userKey);
    if(wfList == null) {
      wfList = new StringListProperty();
    }
    String workflowNameLC = workflowData.getWorkflowNameObject().getNameLowerCase();
    // Names are compared in lower case, matching how they are added, so the list never holds two
    // case variants of one name.
    if (!wfList.contains(workflowNameLC)) {
      wfList.add(workflowNameLC);
      workflowNamesForUserCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).put(userKey, wfList);
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("-----CACHE----- setWorkflowData: add workflow to workflowNamesForUserCache");
      }
    }
  }

  @Override
  public Set<WorkflowName> getWorkflowNamesForUser(String userOrUserGroupName) {
    throwIfNotSet(userOrUserGroupName, "userOrUserGroupName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getWorkflowNamesForUser: userOrUserGroupName=" + userOrUserGroupName);
    }
    Set<WorkflowName> workflowNames = new HashSet<>();
    for (WorkflowData workflowData : getWorkflowsForUser(userOrUserGroupName)) {
      workflowNames.add(workflowData.getWorkflowNameObject());
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getWorkflowNamesForUser: workflowNames.size = " + workflowNames.size());
    }
    return workflowNames;
  }

  /**
   * Gives an empty list instead of null when the user has no entry, so callers can iterate or add
   * without a null check.
   */
  private StringListProperty getWorkflowNamesForUser_Internal(CacheKey userKey) {
    throwIfNull(userKey, "userKey");
    StringListProperty stringListProperty = workflowNamesForUserCache.get(userKey);
    return stringListProperty != null ? stringListProperty : new StringListProperty();
  }

  @Override
  public void changeUserInWorkflowNamesCacheAndDeleteAllTags(WorkflowName workflowName,
      IBISUserEntity oldUserOrUserGroup, IBISUserEntity newUserOrUserGroup) {
    throwIfNull(workflowName, "workflowName");
    throwIfNull(oldUserOrUserGroup, "oldUserOrUserGroup");
    throwIfNull(newUserOrUserGroup, "newUserOrUserGroup");
    Tracer.debugf("-----CACHE----- changeUserInWorkflowNamesCacheAndDeleteAllTags-begin: workflowName=%s, oldUserOrUserGroup=%s, newUserOrUserGroup=%s",
        workflowName.getName(), oldUserOrUserGroup, newUserOrUserGroup);
    changeUserInWorkflowNamesCache(workflowName, oldUserOrUserGroup.getUserName(), newUserOrUserGroup.getUserName());
    // Runs after the name move; it touches only the version history and the engine's active tags,
    // not the name lists.
    deleteAllTagsFromWorkflow(workflowName);
    if(Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- changeUserInWorkflowNamesCacheAndDeleteAllTags-end");
    }
  }

  /**
   * Clears every tag on every version of the workflow; the history is stored back only when at
   * least one version held a tag, so a tag-free workflow causes no write.
   */
  private void deleteAllTagsFromWorkflow(WorkflowName workflowName) {
    Tracer.debugf("deleteAllTagsFromWorkflow: workflowName=%s", workflowName.getName());

    VersionHistory versionHistory = getWorkflowVersionHistory(workflowName);
    if (versionHistory != null) {
      boolean tagsChanged = false;
      for (Version version : versionHistory.getVersions()) {
        // A null or empty tag list leaves tagsChanged untouched for that version.
        List<String> tags = version.getTags();
        if (tags != null && !tags.isEmpty()) {
          tagsChanged = true;
          for(String tagName : tags) {
            // The engine call is keyed by workflow name alone, so it runs once per tag with the
            // same argument.
            IBISController.getInstance().getWorkflowEngine().removeActiveWorkflowTags(workflowName.getName());
            version.removeTag(tagName);
          }
        }
      }
      // Saving the mutated history is what makes the removal visible to other readers of the
      // cache.
      if(tagsChanged) {
        setWorkflowVersionHistory(workflowName, versionHistory);
      }
    } else {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("deleteAllTagsFromWorkflow: versionHistory not found, nothing to do");
      }
    }
  }

  private void changeUserInWorkflowNamesCache(WorkflowName workflowName, String oldUserOrUserGroupName, String newUserOrUserGroupName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("changeUserInWorkflowNamesCache: ");
    }
    changeUserInObjectNamesCache(workflowName.getName(), oldUserOrUserGroupName, newUserOrUserGroupName, workflowNamesForUserCache);
  }

  /**
   * Shared by the workflow and module variants; removes the lower-cased name from the old user's
   * list when the users differ and adds it to the new user's list if missing.
   */
  private static void changeUserInObjectNamesCache(String objectName, String oldUserOrUserGroupName,
      String newUserOrUserGroupName, Cache<StringListProperty> namesCache) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("changeUserInObjectNamesCache: objectName = " + objectName + ", oldUserOrUserGroupName = "
          + oldUserOrUserGroupName + ", newUserOrUserGroupName = " + newUserOrUserGroupName);
    }
    CacheKey oldUserKey = getCacheKey(oldUserOrUserGroupName);
    CacheKey newUserKey = getCacheKey(newUserOrUserGroupName);
    // The names in these lists are stored lower-cased, so the name is lower-cased here to match
    // for both remove and contains.
    String objectNameLC = objectName.toLowerCase();

    // remove from old user if user is changed
    if (!oldUserOrUserGroupName.equals(newUserOrUserGroupName)) {
      // The old list is written back only if the name was really in it; an absent list or name
      // leaves the cache as it was.
      StringListProperty oldNamesList = namesCache.get(oldUserKey);
      if (oldNamesList != null) {
        boolean removed = oldNamesList.remove(objectNameLC);
        if (removed) {
          namesCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).put(oldUserKey, oldNamesList);
        }
      }
    }

    // add to new user
    StringListProperty newNamesList = namesCache.get(newUserKey);
    // The add side runs even when the users are equal, which puts back a name missing from that
    // user's list.
    if (newNamesList == null) {
      newNamesList = new StringListProperty();
    }
    if (!newNamesList.contains(objectNameLC)) {
      newNamesList.add(objectNameLC);
      namesCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).put(newUserKey, newNamesList);
    }
  }

  @Override
  public void removeWorkflow(WorkflowData workflowData, boolean deleteWorkflowGroupIfEmpty) {
    throwIfNull(workflowData, "workflowData");
    if (Tracer.isDebugEnabled()) {
      Tracer.debugf("-----CACHE----- removeWorkflow: workflowName=%s", workflowData.getWorkflowNameObject().getName());
    }

    // Runs before the workflow is removed, while the workflow is still listed for its user; that
    // check skips the workflow itself by name, so only other workflows keep the group alive.
    if (deleteWorkflowGroupIfEmpty) {
      removeGroupOfGivenWorkflowIfOtherwiseEmpty(workflowData);
    }

    // workflow itself
    removeWorkflowData(workflowData);

    // remove from workflowNamesForUserCache
    removeWorkflowFromWorkflowNamesForUserCache(workflowData);

    // workflow versions
    VersionHistory history = getWorkflowVersionHistory(workflowData.getWorkflowNameObject());
    // Each listed version's data is removed before the history itself, since the history is the
    // only record of which version keys exist.
    if (history != null) {
      for (Version version : history.getVersions()) {
        removeWorkflowDataForVersion(workflowData.getWorkflowNameObject(), version);
      }
      removeWorkflowVersionHistory(workflowData.getWorkflowNameObject());
    }
  }

  // workflow itself
  private void removeWorkflowData(WorkflowData workflowData) {
    // Removes by the lower-cased name with normal eventing, so the workflow listener on other
    // nodes receives a removal event.
    workflowDataCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).remove(getCacheKey(workflowData.getWorkflowNameObject()));
  }

  /**
   * Removes the workflow's lower-cased name from its owner's list; if no user is set or the name
   * is absent, only a debug line is logged.
   */
  private void removeWorkflowFromWorkflowNamesForUserCache(WorkflowData workflowData) {
    if (workflowData != null) {
      String userOrUserGroupName = workflowData.getUser();
      // A null or empty user means no list can be found, so nothing is touched.
      if (StringUtil.isSet(userOrUserGroupName)) {
        CacheKey userKey = getCacheKey(userOrUserGroupName);
        StringListProperty wfList = getWorkflowNamesForUser_Internal(userKey);
        if (wfList != null) {
          boolean removed = wfList.remove(workflowData.getWorkflowNameObject().getNameLowerCase());
          if (removed) {
            workflowNamesForUserCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).put(userKey, wfList);
            return;
          }
        }
      }
    }
    Tracer.debug("removeWorkflowFromWorkflowNamesForUserCache: entry not found in cache; nothing removed");
  }

  @Override
  public Set<WorkflowData> getWorkflowsForUser(String userOrUserGroupName) {
    throwIfNotSet(userOrUserGroupName, "userOrUserGroupName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getWorkflowsForUser: userOrUserGroupName=" + userOrUserGroupName);
    }
    Set<WorkflowData> workflows = new HashSet<>();
    // The name list is the index; each name is then resolved to full data through
    // getWorkflowDataInternal.
    StringListProperty stringWorkflowList = getWorkflowNamesForUser_Internal(getCacheKey(userOrUserGroupName));
    if (stringWorkflowList != null) {
      for (String workflowNameString : stringWorkflowList) {
        // Each hit is post-processed as it is resolved, so the returned set holds prepared data.
        WorkflowData workflowData = getWorkflowDataInternal(workflowNameString);
        if (workflowData != null) {
          workflows.add(workflowData);
        } else {
          // A listed name with no workflow entry means the name list and the data cache disagree;
          // it is logged with a stack trace and left out, not removed from the list.
          Tracer.errorf("Workflow data not found, but entry exists in workflowNamesForUserCache for workflow '%s' " +
              "and user '%s'!\n%s", workflowNameString, userOrUserGroupName, IBISTracer.getStackTrace());
        }
      }
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getWorkflowsForUser: workflows.size = " + workflows.size());
    }
    return workflows;
  }

  @Override
  public WorkflowsAndGroupsContainer getWorkflowsAndGroupsContainer(String userOrUserGroupName) {
    throwIfNotSet(userOrUserGroupName, "userOrUserGroupName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debugf("-----CACHE----- getWorkflowsAndGroupsContainer: userOrUserGroupName=%s", userOrUserGroupName);
    }
    // An empty container is returned for a user with no workflows; a fresh list is always given,
    // so the null branch below is not taken.
    WorkflowsAndGroupsContainer workflowsAndGroupsContainer = new WorkflowsAndGroupsContainer();
    StringListProperty workflowNamesForUserListProperty = getWorkflowNamesForUser_Internal(getCacheKey(userOrUserGroupName));
    if(workflowNamesForUserListProperty == null) {
      return workflowsAndGroupsContainer;
    }
    Set<String> addedWorkflowGroupIdentifiers = new HashSet<>();
    for (String workflowName : workflowNamesForUserListProperty) {
      WorkflowData workflowData = getWorkflowDataInternal(workflowName);
      if (workflowData != null) {
        workflowsAndGroupsContainer.addWorkflow(workflowData);
        // HashSet.add returns true only on the first sight of an identifier, so each group joins
        // the container once even when several workflows share it.
        if (addedWorkflowGroupIdentifiers.add(workflowData.getWorkflowGroupIdentifier())) {
          workflowsAndGroupsContainer.addWorkflowGroup(getOrCreateWorkflowGroup(workflowData));
        }
      }
    }
    return workflowsAndGroupsContainer;
  }

  public WorkflowsAndGroupsContainer getWorkflowAndGroupContainer(String workflowName) {
    throwIfNotSet(workflowName, "workflowName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debugf("-----CACHE----- getWorkflowAndGroupContainer: workflowName=%s", workflowName);
    }
    WorkflowsAndGroupsContainer workflowAndGroupContainer = new WorkflowsAndGroupsContainer();
    // Looks up by workflow name, not by user; an unknown name returns an empty container.
    WorkflowData workflowData = getWorkflowDataInternal(workflowName);
    if (workflowData != null) {
      workflowAndGroupContainer.addWorkflow(workflowData);
      workflowAndGroupContainer.addWorkflowGroup(getOrCreateWorkflowGroup(workflowData));
    }
    return workflowAndGroupContainer;
  }

  @Override
  public WorkflowGroupData getOrCreateWorkflowGroup(WorkflowData workflowData) {
    throwIfNull(workflowData, "workflowData");
    String workflowGroupIdentifier = workflowData.getWorkflowGroupIdentifier();
    if(Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getOrCreateWorkflowGroup: wfGroupIdentifier=" + workflowGroupIdentifier);
    }
    // A cached group is returned as stored; otherwise a new group is built from the workflow's
    // group name, user and type but is not put into the cache.
    WorkflowGroupData workflowGroupData = getWorkflowGroup(workflowGroupIdentifier);
    if (workflowGroupData == null) {
      String workflowName = workflowData.getWorkflowNameObject().getName();
      Tracer.warn("No workflow group data found for workflow " + workflowName);
      // The last constructor argument is left null for this fallback group.
      workflowGroupData = new WorkflowGroupData(workflowData.getWorkflowGroupName(), workflowData.getUser(),
          workflowData.getWorkflowType(), null);
    }
    return workflowGroupData;
  }

  @Override
  public void setWorkflowGroup(WorkflowGroupData workflowGroup) {
    throwIfNull(workflowGroup, "workflowGroup");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- setWorkflowGroup: wfGroupIdentifier="
          + workflowGroup.getWorkflowGroupIdentifier());
    }
    // Keyed by the lower-cased group identifier, the same key updateUserInWorkflowGroups and
    // removeGroupOfGivenWorkflowIfOtherwiseEmpty use.
    workflowGroupDataCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).put(
        getCacheKey(workflowGroup.getWorkflowGroupIdentifier()), workflowGroup);
  }

  @Override
  public WorkflowGroupData getWorkflowGroup(String workflowGroupIdentifier) {
    throwIfNotSet(workflowGroupIdentifier, "workflowGroupIdentifier");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getWorkflowGroup: wfGroupIdentifier=" + workflowGroupIdentifier);
    }
    return workflowGroupDataCache.get(getCacheKey(workflowGroupIdentifier));
  }

  /**
   * Removes the workflow's group entry only when no other workflow of the same user has the same
   * group name and type.
   */
  private void removeGroupOfGivenWorkflowIfOtherwiseEmpty(WorkflowData workflowData) {
    if (workflowData == null) {
      Tracer.debug("removeGroupOfGivenWorkflowIfOtherwiseEmpty: given workflowData is null");
      return;
    }

    // check if group name is used by other workflows for a given user
    for (WorkflowData wDataInLoop : getWorkflowsForUser(workflowData.getUser())) {
      // A match needs all three: a different workflow name, the same group name and the same
      // workflow type, each compared ignoring case; one match keeps the group.
      if (    !wDataInLoop.getWorkflowNameObject().equalsIgnoreCase(workflowData.getWorkflowNameObject())
          &&  wDataInLoop.getWorkflowGroupName().equalsIgnoreCase(workflowData.getWorkflowGroupName())
          &&  wDataInLoop.getWorkflowType().equalsIgnoreCase(workflowData.getWorkflowType())) {
        if(Tracer.isDebugEnabled()) {
          Tracer.debug("removeGroupOfGivenWorkflowIfOtherwiseEmpty: workflow group is not empty; group '"
              + workflowData.getWorkflowGroupName() + "' is used in workflow '"
              + wDataInLoop.getWorkflowNameObject().getName() + "'");
        }
        return;
      }
    }
    String workflowGroupIdentifier = workflowData.getWorkflowGroupIdentifier();
    if (Tracer.isDebugEnabled()) {
      Tracer.debugf("-----CACHE----- removeGroupOfGivenWorkflowIfOtherwiseEmpty: wfGroupIdentifier=%s",
          workflowGroupIdentifier);
    }
    // Reached only when no other workflow uses the group; the key comes from the workflow's own
    // group identifier.
    workflowGroupDataCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).remove(getCacheKey(workflowGroupIdentifier));
  }

  /**{@inheritDoc}*/
  @Override
  public WorkflowVersionData getWorkflowVersionData(WorkflowName workflowName, String version) {
    throwIfNull(workflowName, "workflowName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getWorkflowVersionData: workflowName=" + workflowName.getName() + ", version=" + version);
    }
    // The key is "<lower-cased name>.@@@.<version>", so null, empty or "head" versions throw
    // before any lookup.
    VersionData versionData = workflowDataVersionCache.get(getCacheKeyWithVersionSuffix(workflowName, version));
    // A wrapper holding no workflow version data is treated the same as a missing entry.
    if (versionData != null && versionData.getWorkflowVersionData() != null) {
      WorkflowData workflowData = versionData.getWorkflowVersionData().getWorkflowData();
      postProcessWorkflowDataIfNeeded(workflowData);
      return versionData.getWorkflowVersionData();
    } else {
      return null;
    }
  }

  /**{@inheritDoc}*/
  @Override
  public String getWorkflowVersionForTag(WorkflowName workflowName, String tagName, boolean returnLastVersionIfTagNotFound) {
    throwIfNull(workflowName, "workflowName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getWorkflowVersionForTag(moduleName=" + workflowName.getName() + ", tagName=" + tagName
          + ", returnLastVersionIfTagNotFound=" + returnLastVersionIfTagNotFound + ")");
    }
    // Workflow histories have no attic, unlike the module lookup, so only the live history is
    // searched.
    VersionHistory versionHistory = getWorkflowVersionHistory(workflowName);
    if (versionHistory == null) {
      Tracer.warn("getWorkflowVersionForTag: version history for workflow '" + workflowName.getName() + "' not found");
      return null;
    } else {
      // The first version, in history order, whose tags contain the name wins; a null tag skips
      // the search and goes straight to the fallback.
      if (tagName != null) {
        for (Version version : versionHistory.getVersions()) {
          if (version.getTags().contains(tagName)) {
            return version.getVersion();
          }
        }
      }
    }
    // Example: tag "prod" on no version with the flag true returns the history's last version;
    // with the flag false it returns null.
    return returnLastVersionIfTagNotFound ? versionHistory.getLastVersion() : null;
  }

  @Override
  public void setWorkflowDataForVersion(WorkflowVersionData workflowVersionData) {
    throwIfNull(workflowVersionData, "workflowVersionData");
    WorkflowData workflowData = workflowVersionData.getWorkflowData();
    throwIfNull(workflowData, "workflowData");
    WorkflowName workflowName = workflowData.getWorkflowNameObject();
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- setWorkflowDataForVersion-begin: workflowName=" + workflowName.getName());
    }
    // The value is wrapped in VersionData, the shared type of the workflow and module version
    // caches.
    VersionData versionDataWrapper = new VersionData(workflowVersionData);
    workflowDataVersionCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES)
        .put(getCacheKeyWithVersionSuffix(workflowName, workflowVersionData.getVersion()), versionDataWrapper);
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("-----CACHE----- setWorkflowDataForVersion-end");
      }
  }

  /**{@inheritDoc}*/
  public void renameWorkflowDataVersions(WorkflowName oldWorkflowName, WorkflowName newWorkflowName) {
    throwIfNull(oldWorkflowName, "oldWorkflowName");
    throwIfNull(newWorkflowName, "newWorkflowName");
    Tracer.debugf("-----CACHE----- renameWorkflowDataVersions-begin: oldWorkflowName=%s, newWorkflowName=%s",
        oldWorkflowName.getName(), newWorkflowName.getName());
    // Moves every version of a workflow to a new name: the history is copied first, then each
    // version is renamed and re-keyed, and the old history is removed last.
    VersionHistory history = getWorkflowVersionHistory(oldWorkflowName);
    if (history != null) {
      // The new history must exist before the loop, because each rewrite is keyed by the new name
      // taken from the workflow data.
      setWorkflowVersionHistory(newWorkflowName, history);
      for (Version version : history.getVersions()) {
        WorkflowVersionData versionData = getWorkflowVersionData(oldWorkflowName, version.getVersion());
        // update workflow data
        WorkflowData workflowData = versionData.getWorkflowData();
        // The cached object is changed in place; the write below stores it under the new key.
        workflowData.setWorkflowName(newWorkflowName);
        // update workflow modules
        for (WorkflowModuleData workflowModuleData : workflowData.getModuleList()) {
          // Only technical module entries that point at the old workflow name are renamed; other
          // module references are kept.
          if (workflowModuleData.isModuleTypeTechnical()) {
            if (oldWorkflowName.getName().equals(workflowModuleData.getWorkflowName())) {
              workflowModuleData.setWorkflowName(newWorkflowName.getName());
            }
          }
        }
        // The key comes from the workflow data, now holding the new name, so this write lands on
        // the new key and the next line removes the old one.
        setWorkflowDataForVersion(versionData);
        removeWorkflowDataForVersion(oldWorkflowName, version);
      }
      // Removed last, so the old history stays readable while the loop still needs it.
      removeWorkflowVersionHistory(oldWorkflowName);
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- renameWorkflowDataVersions-end");
    }
  }

  @Override
  public void removeWorkflowDataForVersion(WorkflowName workflowName, Version version) {
    if (Tracer.isDebugEnabled()) {
      throwIfNull(workflowName, "workflowName");
      throwIfNull(version, "version");
      Tracer.debugf("-----CACHE----- removeWorkflowDataForVersion: workflowName=%s, version=%s",
          workflowName.getName(), version.getVersion());
    }
    // Removing a version that is not cached has no effect; a null or "head" version still throws
    // while the key is built.
    workflowDataVersionCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES)
        .remove(getCacheKeyWithVersionSuffix(workflowName, version));
  }

  /**
   * {@inheritDoc}
   *
   * @param workflowName The workflow name
   */
  @Override
  public VersionHistory getWorkflowVersionHistory(WorkflowName workflowName) {
    throwIfNull(workflowName, "workflowName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getWorkflowVersionHistory: workflowName=" + workflowName.getName());
    }
    // Returns the live history only; workflow histories are never merged with an attic.
    return workflowVersionHistoryCache.get(getCacheKey(workflowName));
  }

  /**{@inheritDoc}*/
  @Override
  public void setWorkflowVersionHistory(WorkflowName workflowName, VersionHistory versionHistory) {
    throwIfNull(workflowName, "workflowName");
    throwIfNull(versionHistory, "versionHistory");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- setWorkflowVersionHistory: workflowName=" + workflowName.getName());
    }
    // Replaces the whole history object under the workflow's lower-cased name.
    workflowVersionHistoryCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).put(getCacheKey(workflowName), versionHistory);
  }

  private void removeWorkflowVersionHistory(WorkflowName workflowName) {
    throwIfNull(workflowName, "workflowName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- removeWorkflowVersionHistory: workflowName=" + workflowName.getName());
    }
    workflowVersionHistoryCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).remove(getCacheKey(workflowName));
  }

  /**
   * {@inheritDoc}
   * <p>If the workflow has no version history, the returned version will be version 1.</p>
   *
   * @param workflowName The workflow name
   */
  @Override
  public String getNextWorkflowVersion(WorkflowName workflowName) {
    throwIfNull(workflowName, "workflowName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getNextWorkflowVersion: workflowName=" + workflowName.getName());
    }
    VersionHistory versionHistory = workflowVersionHistoryCache.get(getCacheKey(workflowName));
    // Example: with no history, "1" is returned; otherwise the history decides the next version
    // string.
    String nextWorkflowVersion = versionHistory != null ? versionHistory.getNextVersion() : "1";
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getNextWorkflowVersion: return nextWorkflowVersion=" + nextWorkflowVersion);
    }
    return nextWorkflowVersion;
  }

  /**{@inheritDoc}*/
  @Override
  public String getLastWorkflowVersion(WorkflowName workflowName) {
    throwIfNull(workflowName, "workflowName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getLastWorkflowVersion: workflowName=" + workflowName.getName());
    }
    VersionHistory versionHistory = workflowVersionHistoryCache.get(getCacheKey(workflowName));
    // Like getNextWorkflowVersion, this gives "1" when no history exists, so a new workflow
    // reports "1" as both last and next version.
    String lastWorkflowVersion = versionHistory != null ? versionHistory.getLastVersion() : "1";
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getLastWorkflowVersion: return lastWorkflowVersion=" + lastWorkflowVersion);
    }
    return lastWorkflowVersion;
  }

  /**{@inheritDoc}*/
  @Override
  public GlobalModuleData getModuleData(ModuleName moduleName) {
    throwIfNull(moduleName, "moduleName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getModuleData: moduleName=" + moduleName.getName());
    }
    // The lookup lower-cases the name, so it ignores letter case.
    return getModuleDataInternal(moduleName.getName());
  }

  private GlobalModuleData getModuleDataInternal(String moduleNameString) {
    // Post-processing changes the cached object in place and is not written back.
    GlobalModuleData globalModuleData = moduleDataCache.get(getCacheKey(moduleNameString));
    postProcessParsedModuleDataIfNeeded(globalModuleData);
    return globalModuleData;
  }

  /**
   * Returns the cache's value view directly, with no post-processing for any entry.
   */
  public Collection<GlobalModuleData> getModuleDataForAllModules() {
    return moduleDataCache.values();
  }

  private void postProcessParsedModuleDataIfNeeded(GlobalModuleData globalModuleData) {
    // Each of these checks makes the method end quietly: nothing to do, already done, or engine
    // not ready.
    if (globalModuleData == null || globalModuleData.isPostProcessingDone()) {
      // nothing to do
      return;
    }
    // Before the controller and engine exist, module data is returned as parsed.
    if (!IBISController.isControllerCreated() || !IBISController.getInstance().isWorkflowEngineInitialized()) {
      // can't do anything here
      return;
    }
    // Parsing is finished only for modules with an owner; a module without a user is logged and
    // left unprocessed.
    if (StringUtil.isSet(globalModuleData.getUser())) {
      IBISController.getInstance().getWorkflowEngine().getHelper().processModuleDataAfterParsing(globalModuleData, false, false);
    } else {
      Tracer.errorf("postProcessParsedModuleDataIfNeeded: user not set in ModuleData; moduleName=%s",
          globalModuleData.getModuleName());
    }
  }

  /**{@inheritDoc}*/
  public GlobalModuleData getModuleDataForVersion(ModuleName moduleName, String version, boolean checkAtticIfNotFound) {
    throwIfNull(moduleName, "moduleName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getModuleDataForVersion: moduleName=" + moduleName.getName()
          + ", version=" + version + ")");
    }
    // When the flag is set, getModuleVersionData already tries the attic; the attic lookup below
    // runs again only for a version still missing after that.
    ModuleVersionData versionData = getModuleVersionData(moduleName, version, checkAtticIfNotFound);
    if (versionData == null && checkAtticIfNotFound) {
      versionData = getAtticModuleDataForVersion(moduleName, version);
    }
    return versionData != null ? versionData.getModuleData() : null;
  }

  @Override
  public void setModuleData(GlobalModuleData moduleData) {
    throwIfNull(moduleData, "moduleData");
    throwIfNull(moduleData.getUser(), "moduleData.getUser()");
    ModuleName moduleName = moduleData.getModuleNameObject();
    Tracer.debugf("-----CACHE----- setModuleData-begin: module name=%s, user=%s",
        moduleName.getName(), moduleData.getUser());
    // Stored with normal eventing, so the module listener on other nodes picks up the change.
    moduleDataCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).put(getCacheKey(moduleName), moduleData);
    updateModuleNamesForUserCache(moduleData);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- setModuleData-end");
    }
  }

  private void updateModuleNamesForUserCache(GlobalModuleData moduleData) {
    String user = moduleData.getUser();
    throwIfNull(user, "user");
    CacheKey userKey = getCacheKey(user);
    StringListProperty moduleList = getModuleNamesForUser_Internal(userKey);
    String moduleNameLC = moduleData.getModuleNameObject().getNameLowerCase();
    // The list is written back only when a new lower-cased name is added.
    if (!moduleList.contains(moduleNameLC)) {
      moduleList.add(moduleNameLC);
      moduleNamesForUserCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).put(userKey, moduleList);
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("-----CACHE----- setModuleData: add module to moduleNamesForUserCache");
      }
    }
  }

  /**{@inheritDoc}*/
  @Override
  public void changeUserInModuleNamesCacheAndDeleteAllTags(ModuleName moduleName, IBISUserEntity oldUserOrUserGroup,
      IBISUserEntity newUserOrUserGroup) {
    throwIfNull(moduleName, "moduleName");
    throwIfNull(oldUserOrUserGroup, "oldUserOrUserGroup");
    throwIfNull(newUserOrUserGroup, "newUserOrUserGroup");
    Tracer.debugf("-----CACHE----- changeUserInModuleNamesCacheAndDeleteAllTags-begin: moduleName=%s, oldUserOrUserGroup=%s, newUserOrUserGroup=%s",
        moduleName.getName(), oldUserOrUserGroup, newUserOrUserGroup);
    // Moves the name list entry first, then clears every tag on every live module version.
    changeUserInModuleNamesCache(moduleName, oldUserOrUserGroup.getUserName(), newUserOrUserGroup.getUserName());
    deleteAllTagsFromModule(moduleName);
    if(Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- changeUserInModuleNamesCacheAndDeleteAllTags-end");
    }
  }

  private void deleteAllTagsFromModule(ModuleName moduleName) {
    Tracer.debugf("deleteAllTagsFromModule: moduleName=%s", moduleName.getName());

    // false skips the attic, so tags on attic-only versions are left as they are.
    VersionHistory versionHistory = getModuleVersionHistory(moduleName, false);
    if (versionHistory != null) {
      boolean tagsChanged = false;
      for (Version version : versionHistory.getVersions()) {
        List<String> tags = version.getTags();
        if (tags != null && !tags.isEmpty()) {
          tagsChanged = true;
          for(String tagName : tags) {
            // The engine call uses the lower-cased module name, unlike the workflow variant, which
            // passes the display name.
            IBISController.getInstance().getWorkflowEngine().removeActiveModuleTags(moduleName.getNameLowerCase());
            version.removeTag(tagName);
          }
        }
      }
      if(tagsChanged) {
        // The history is saved only if some version held tags.
        setModuleVersionHistory(moduleName, versionHistory);
      }
    } else {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("deleteAllTagsFromModule: versionHistory not found, nothing to do");
      }
    }
  }

  private void changeUserInModuleNamesCache(ModuleName moduleName, String oldUserOrUserGroupName,
      String newUserOrUserGroupName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("changeUserInModuleNamesCache: ");
    }
    // Shares the list-move logic with workflows, using the module names cache.
    changeUserInObjectNamesCache(moduleName.getName(), oldUserOrUserGroupName, newUserOrUserGroupName, moduleNamesForUserCache);
  }

  @Override
  public Set<GlobalModuleData> getModulesForUser(String userOrUserGroupName) {
    throwIfNotSet(userOrUserGroupName, "userOrUserGroupName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getModulesForUser: userOrUserGroupName=" + userOrUserGroupName);
    }
    Set<GlobalModuleData> modules = new HashSet<>();
    // Never null, since the internal getter returns an empty list for users with no modules.
    StringListProperty moduleList = getModuleNamesForUser_Internal(getCacheKey(userOrUserGroupName));
    for (String moduleNameString : moduleList) {
      GlobalModuleData moduleData = getModuleDataInternal(moduleNameString);
      if (moduleData != null) {
        modules.add(moduleData);
      } else {
        Tracer.errorf("Module data not found, but entry exists in moduleNamesForUserCache for module '%s' " +
            "and user '%s'!\n%s", moduleNameString, userOrUserGroupName, IBISTracer.getStackTrace());
      }
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getModulesForUser: moduleMap.size = " + modules.size());
    }
    return modules;
  }

  @Override
  public Set<ModuleName> getModuleNamesForUser(String userOrUserGroupName) {
    throwIfNotSet(userOrUserGroupName, "userOrUserGroupName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getModuleNamesForUser: userOrUserGroupName=" + userOrUserGroupName);
    }
    Set<ModuleName> moduleNames = new HashSet<>();
    // Derived from full module data, so names whose data is missing are not returned.
    for (GlobalModuleData moduleData : getModulesForUser(userOrUserGroupName)) {
      moduleNames.add(moduleData.getModuleNameObject());
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getModuleNamesForUser: moduleNames.size = " + moduleNames.size());
    }
    return moduleNames;
  }

  @Override
  public void removeModule(ModuleName moduleName) {
    if (Tracer.isDebugEnabled()) {
      throwIfNull(moduleName, "moduleName");
      Tracer.debugf("-----CACHE----- removeModule: moduleName=%s", moduleName.getName());
    }

    // module properties
    removeModuleProperties(moduleName);

    // module itself
    // special handling for removing of the module data from cache because we need the module data to remove
    // the entry from moduleNamesForUserCache
    CacheKey moduleDataCacheKey = getCacheKey(moduleName);
    // Data is read before removal because its user field decides which per-user name list loses
    // the entry; an uncached module skips both steps.
    GlobalModuleData moduleData = moduleDataCache.get(moduleDataCacheKey);
    if (moduleData != null) {
      moduleDataCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).remove(moduleDataCacheKey);
      removeModuleFromModuleNamesForUserCache(moduleData);
    }

    // module versions
    VersionHistory history = getModuleVersionHistory(moduleName, false);
    // Only live versions are removed; attic entries stay until removeModuleFromAttic is called.
    if (history != null) {
      for (Version version : history.getVersions()) {
        removeModuleDataForVersion(moduleName, version);
        // Version data and version properties share the same key, so both go for each listed
        // version.
        removeModulePropertiesForVersion(moduleName, version.getVersion());
      }
      removeModuleVersionHistory(moduleName);
    }
  }

  private void removeModuleFromModuleNamesForUserCache(GlobalModuleData moduleData) {
    if (moduleData != null) {
      String userOrUserGroupName = moduleData.getUser();
      if (StringUtil.isSet(userOrUserGroupName)) {
        CacheKey userKey = getCacheKey(userOrUserGroupName);
        StringListProperty moduleList = getModuleNamesForUser_Internal(userKey);
        // The internal getter never returns null, so no null check is needed before remove.
        boolean removed = moduleList.remove(moduleData.getModuleNameObject().getNameLowerCase());
        if (removed) {
          moduleNamesForUserCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).put(userKey, moduleList);
          return;
        }
      }
    }
    Tracer.debugf("removeModuleFromModuleNamesForUserCache: entry not found in cache; nothing removed");
  }

  private StringListProperty getModuleNamesForUser_Internal(CacheKey userKey) {
    throwIfNull(userKey, "userKey");
    StringListProperty stringListProperty = moduleNamesForUserCache.get(userKey);
    // Same empty-list fallback as the workflow variant, so callers can iterate without a null
    // check.
    return stringListProperty != null ? stringListProperty : new StringListProperty();
  }

  /**{@inheritDoc}*/
  @Override
  public String getModuleVersionForTag(ModuleName moduleName, String tagName, boolean returnLastVersionIfTagNotFound) {
    throwIfNull(moduleName, "moduleName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getModuleVersionForTag(moduleName=" + moduleName.getName() + ", tagName=" + tagName
          + ", returnLastVersionIfTagNotFound=" + returnLastVersionIfTagNotFound + ")");
    }
    // true merges attic versions into the search, so a tag set on an attic-only version is still
    // found.
    VersionHistory versionHistory = getModuleVersionHistory(moduleName, true);
    if (versionHistory == null) {
      Tracer.warn("getModuleVersionForTag: version history for module '" + moduleName.getName() + "' not found");
      return null;
    } else {
      if (tagName != null) {
        for (Version version : versionHistory.getVersions()) {
          if (version.getTags().contains(tagName)) {
            return version.getVersion();
          }
        }
      }
    }
    // Example: tag not found with the flag set gives the merged history's last version, the
    // longest version string and then the highest by text.
    return returnLastVersionIfTagNotFound ? versionHistory.getLastVersion() : null;
  }

  /**{@inheritDoc}*/
  @Override
  public GlobalModuleData getModuleDataForTag(ModuleName moduleName, String tagName, boolean returnLastVersionIfTagNotFound) {
    // A null version, from an unknown module or a missing tag with the flag false, gives null
    // without a data lookup.
    String version = getModuleVersionForTag(moduleName, tagName, returnLastVersionIfTagNotFound);
    if (version == null) {
      return null;
    } else {
      // true lets versions that exist only in the attic resolve to data.
      return getModuleDataForVersion(moduleName, version, true);
    }
  }

  /**
   * Gets the module version data.
   *
   * @param moduleName the module name
   * @param version the module version whose data to load
   * @return ModuleVersionData The ModuleVersionData Object which is contained in the cache
   */
  public ModuleVersionData getModuleVersionData(ModuleName moduleName, String version, boolean checkAtticIfNotFound) {
    throwIfNull(moduleName, "moduleName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getModuleVersionData: moduleName=" + moduleName.getName() + ", version=" + version);
    }
    // The live version cache is always tried first.
    VersionData versionData = moduleDataVersionCache.get(getCacheKeyWithVersionSuffix(moduleName, version));
    ModuleVersionData moduleVersionData;
    // Example: version "4" missing live with the flag true comes from the attic; with the flag
    // false the result is null.
    if (versionData == null && checkAtticIfNotFound) {
      // only check Attic when flag checkAtticIfNotFound is set!
      moduleVersionData = getAtticModuleDataForVersion(moduleName, version);
    } else {
      moduleVersionData = versionData != null ? versionData.getModuleVersionData() : null;
    }
    if (moduleVersionData != null) {
      // Post-processing applies to data from either source.
      postProcessParsedModuleDataIfNeeded(moduleVersionData.getModuleData());
    }
    return moduleVersionData;
  }

  /**
   * Sets a module data for a specific version.
   *
   * @param moduleVersionData the module version data object
   */
  @Override
  public void setModuleDataForVersion(ModuleVersionData moduleVersionData) {
    throwIfNull(moduleVersionData, "moduleVersionData");
    ModuleName moduleName = moduleVersionData.getModuleData().getModuleNameObject();
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- setModuleDataForVersion-begin: moduleName=" + moduleName.getName());
    }
    // The key comes from the module name in the data and the version in the wrapper, so both must
    // be set by the caller.
    VersionData versionDataWrapper = new VersionData(moduleVersionData);
    moduleDataVersionCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES)
        .put(getCacheKeyWithVersionSuffix(moduleName, moduleVersionData.getVersion()), versionDataWrapper);
    Tracer.debug("-----CACHE----- setModuleDataForVersion-end");
  }

  /**
   * Gets a module data for a specific version.
   *
   * @param moduleName the module name
   * @param version the module version whose data to load
   * @return ModuleVersionData The ModuleVersionData Object which is contained in the attic cache
   */
  public ModuleVersionData getAtticModuleDataForVersion(ModuleName moduleName, String version) {
    throwIfNull(moduleName, "moduleName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getAtticModuleDataForVersion: moduleName=" + moduleName.getName() + ", version=" + version);
    }
    // Attic data is returned without post-processing, unlike getModuleVersionData.
    VersionData versionData = moduleDataVersionAtticCache.get(getCacheKeyWithVersionSuffix(moduleName, version));
    return versionData != null ? versionData.getModuleVersionData() : null;
  }

  /**
   * Sets a module data for a specific version.
   *
   * @param moduleVersionData the module version data object
   */
  @Override
  public void setAtticModuleDataForVersion(ModuleVersionData moduleVersionData) {
    throwIfNull(moduleVersionData, "moduleVersionData");
    ModuleName moduleName = moduleVersionData.getModuleData().getModuleNameObject();
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- setAtticModuleDataForVersion-begin: moduleName=" + moduleName.getName());
    }
    VersionData versionDataWrapper = new VersionData(moduleVersionData);
    moduleDataVersionAtticCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES)
        .put(getCacheKeyWithVersionSuffix(moduleName, moduleVersionData.getVersion()), versionDataWrapper);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- setAtticModuleDataForVersion-end");
    }
  }

  /**
   * Remove module data for a specific version.
   *
   * @param moduleName
   * @param version
   */
  public void removeModuleDataForVersion(ModuleName moduleName, Version version) {
    if (Tracer.isDebugEnabled()) {
      throwIfNull(moduleName, "moduleName");
      throwIfNull(version, "version");
      Tracer.debug("-----CACHE----- removeModuleDataForVersion: moduleName=" + moduleName.getName() + ", version="
          + version.getVersion());
    }
    // Removes only the version data; the version's properties are removed separately by
    // removeModulePropertiesForVersion.
    moduleDataVersionCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES)
        .remove(getCacheKeyWithVersionSuffix(moduleName, version));
  }

  /**{@inheritDoc}*/
  @Override
  public VersionHistory getModuleVersionHistory(ModuleName moduleName, boolean checkAtticIfNotFound) {
      throwIfNull(moduleName, "moduleName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getModuleVersionHistory: moduleName=" + moduleName.getName()
          + "checkAtticIfNotFound = " + checkAtticIfNotFound);
    }
    // The attic history is read on every call, even when the flag is false and it goes unused.
    VersionHistory versionHistory = moduleVersionHistoryCache.get(getCacheKey(moduleName));
    VersionHistory atticVersionHistory = getAtticModuleVersionHistory(moduleName);
    // With no live history and the flag set, the attic history is returned as is, and it may be
    // null.
    if (versionHistory == null && checkAtticIfNotFound) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Attic Version history returning");
      }
      return atticVersionHistory;
    } else if (versionHistory != null && atticVersionHistory != null && checkAtticIfNotFound) {
      List<Version> versions = versionHistory.getVersions();
      List<Version> atticVersions = atticVersionHistory.getVersions();
      // The TreeSet orders versions by their natural order and drops duplicates; attic versions go
      // in first, so for equal versions the attic instance is kept.
      TreeSet<Version> mergedVersions = new TreeSet<>();
      mergedVersions.addAll(atticVersions);
      mergedVersions.addAll(versions);
      VersionHistory mergedVersionHistory = new VersionHistory();
      mergedVersionHistory.setVersions(new ArrayList<>(mergedVersions));
      // Compares length before text so numeric-looking strings sort right: between "9" and "10",
      // "10" wins by length where a plain text comparison would choose "9".
      Optional<Version> lastVersion = mergedVersionHistory.getVersions().stream().max(Comparator.comparing(
          (Version v) -> v.getVersion().length()).thenComparing(Version::getVersion));
      if(lastVersion.isPresent()) {
        mergedVersionHistory.setLastVersion(lastVersion.get().getVersion());
      }
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Merged Version history returning - " + mergedVersions.toString() +  " Last version+" +mergedVersionHistory.getLastVersion());
      }
      return mergedVersionHistory;
    }
    // With the flag false, or with no attic history, the live history is returned, and it may be
    // null.
    return versionHistory;
  }

  /**{@inheritDoc}*/
  @Override
  public void setModuleVersionHistory(ModuleName moduleName, VersionHistory versionHistory) {
    throwIfNull(moduleName, "moduleName");
    throwIfNull(versionHistory, "versionHistory");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- setModuleVersionHistory: moduleName=" + moduleName.getName());
    }
    // Replaces the live history only; the attic history is not affected.
    moduleVersionHistoryCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).put(getCacheKey(moduleName), versionHistory);
  }

  /**
   * {@inheritDoc}
   * <p>Returns the module version history of the old cache from the attic.</p>
   *
   * @param moduleName The module name
   * @return the version history from the attic, null if not found
   */
  public VersionHistory getAtticModuleVersionHistory(ModuleName moduleName) {
    throwIfNull(moduleName, "moduleName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getAtticModuleVersionHistory: moduleName=" + moduleName.getName());
    }
    return moduleVersionHistoryAtticCache.get(getCacheKey(moduleName));
  }

  /**
   * {@inheritDoc}
   * <p>Puts the module version history to the attic cache.</p>
   *
   * @param moduleName The module name
   * @param versionHistory The version history to write in the attic cache
   */
  public void setAtticModuleVersionHistory(ModuleName moduleName, VersionHistory versionHistory) {
    throwIfNull(moduleName, "moduleName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- setAtticModuleVersionHistory: moduleName=" + moduleName.getName());
    }
    // No null check on the history, so a null can be passed on to the cache put.
    moduleVersionHistoryAtticCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES)
        .put(getCacheKey(moduleName), versionHistory);
  }

  /**
   * {@inheritDoc}
   * <p>Removes the module from the attic.</p>
   *
   * @param moduleName The module name
   */
  public void removeModuleFromAttic(ModuleName moduleName) {
    throwIfNull(moduleName, "moduleName");
    Tracer.debugf("-----CACHE----- removeModuleFromAttic: moduleName=%s", moduleName.getName());
    // Clears a module's attic data, attic properties and attic history, in that order, driven by
    // the attic history's version list.
    VersionHistory history = getAtticModuleVersionHistory(moduleName);
    if (history != null) {
      for (Version version : history.getVersions()) {
        removeAtticModuleDataForVersion(moduleName, version.getVersion());
        removeAtticModulePropertiesForVersion(moduleName, version.getVersion());
      }
      removeAtticModuleVersionHistory(moduleName);
    }
  }

  /**
   * Delete the ModuleVersionHistory associated with the ModuleName from the Attic.
   *
   * @param moduleName the name of the module
   */
  void removeAtticModuleVersionHistory(ModuleName moduleName) {
    throwIfNull(moduleName, "moduleName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- removeAtticModuleVersionHistory: moduleName=" + moduleName.getName());
    }
    // Removed last so the history stays readable during the version loop.
    moduleVersionHistoryAtticCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).remove(getCacheKey(moduleName));
  }

  /**
   * Deletes a modules version data.
   *
   * @param moduleName the name of the module
   * @param version the modules version
   */
  public void removeAtticModuleDataForVersion(ModuleName moduleName, String version) {
    throwIfNull(moduleName, "moduleName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- removeAtticModuleDataForVersion: moduleName=" + moduleName.getName());
    }
    moduleDataVersionAtticCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES)
        .remove(getCacheKeyWithVersionSuffix(moduleName, version));
  }

  /**{@inheritDoc}*/
  @Override
  public void removeAtticModulePropertiesForVersion(ModuleName moduleName, String version) {
    throwIfNull(moduleName, "moduleName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- removeAtticModulePropertiesForVersion: moduleName=" + moduleName.getName());
    }
    modulePropertiesVersionAtticCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES)
        .remove(getCacheKeyWithVersionSuffix(moduleName, version));
  }

  /**
   * Delete the ModuleVersionHistory associated with the ModuleName.
   *
   * @param moduleName the name of the module
   */
  void removeModuleVersionHistory(ModuleName moduleName) {
    throwIfNull(moduleName, "moduleName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- removeModuleVersionHistory: moduleName=" + moduleName.getName());
    }
    moduleVersionHistoryCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).remove(getCacheKey(moduleName));
  }

  /**
   * {@inheritDoc}
   * <p>If the module has no previous version, the returned version will be version 1.</p>
   */
  @Override
  public String getNextModuleVersion(ModuleName moduleName) {
    throwIfNull(moduleName, "moduleName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getNextModuleVersion: moduleName=" + moduleName.getName());
    }
    VersionHistory versionHistory = moduleVersionHistoryCache.get(getCacheKey(moduleName));
    // Reads only the live history, so attic versions do not affect the next number; "1" when none
    // exists.
    String nextModuleVersion = versionHistory != null ? versionHistory.getNextVersion() : "1";
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getNextModuleVersion: return nextModuleVersion=" + nextModuleVersion);
    }
    return nextModuleVersion;
  }

  /** {@inheritDoc} */
  @Override
  public IBISPropertyHandler getModuleProperties(ModuleName moduleName) {
    throwIfNull(moduleName, "moduleName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getModuleProperties: moduleName=" + moduleName.getName());
    }
    // Head properties only; versioned properties use the ".@@@." keyed cache.
    return modulePropertiesCache.get(getCacheKey(moduleName));
  }

  /** {@inheritDoc} */
  @Override
  public IBISPropertyHandler getModuleProperties(GlobalModuleData moduleData) {
    throwIfNull(moduleData, "moduleData");
    ModuleName moduleName = moduleData.getModuleNameObject();
    Tracer.debugf("-----CACHE----- getModuleProperties: moduleName=%s", moduleName);
    return getModuleProperties(moduleName);
  }

  /** {@inheritDoc} */
  @Override
  public IBISPropertyHandler getModulePropertiesForActiveTag(GlobalModuleData moduleData) {
    throwIfNull(moduleData, "moduleData");
    ModuleName moduleName = moduleData.getModuleNameObject();
    Tracer.debugf("-----CACHE----- getModulePropertiesForActiveTag: moduleName=%s", moduleName);
    String userOrUserGroupName = moduleData.getUser();
    // The active tag is looked up only when the module has an owner; with none, the head
    // properties are returned.
    String tagName = StringUtil.isSet(userOrUserGroupName) ? getActiveTag(userOrUserGroupName) : null;
    if (StringUtil.isSet(tagName)) {
      // true falls back to the last version when the tag is on none of them.
      String version = getModuleVersionForTag(moduleName, tagName, true);
      if (StringUtil.isSet(version)) {
        // Once a version is resolved, its result is returned even when null, and the head
        // properties are not used as a fallback.
        return getModulePropertiesForVersion(moduleName, version, true);
      }
    }
    // Reached when there is no user, no active tag, or no version string.
    return getModuleProperties(moduleName);
  }

  /** {@inheritDoc} */
  @Override
  public void setModuleProperties(ModuleName moduleName, IBISPropertyHandler properties) {
    throwIfNull(moduleName, "moduleName");
    throwIfNull(properties, "properties");
    Tracer.debugf("-----CACHE----- setModuleProperties-begin: moduleName=%s", moduleName.getName());
    modulePropertiesCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).put(getCacheKey(moduleName), properties);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- setModuleProperties-end");
    }
  }

  void removeModuleProperties(ModuleName moduleName) {
    throwIfNull(moduleName, "moduleName");
    Tracer.debugf("-----CACHE----- removeModuleProperties: moduleName=%s", moduleName.getName());
    modulePropertiesCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).remove(getCacheKey(moduleName));
  }

  /** {@inheritDoc} */
  @Override
  public IBISPropertyHandler getModulePropertiesForVersion(GlobalModuleData versionModuleData) {
    throwIfNull(versionModuleData, "versionModuleData");
    // Head versions use the head properties cache; any other version goes to the versioned cache
    // with attic fallback.
    if (versionModuleData.isHeadVersion()) {
      return getModuleProperties(versionModuleData.getModuleNameObject());
    } else {
      return getModulePropertiesForVersion(versionModuleData.getModuleNameObject(), versionModuleData.getVersion(), true);
    }
  }

  /** {@inheritDoc} */
  @Override
  public IBISPropertyHandler getModulePropertiesForVersion(ModuleName moduleName, String version, boolean checkAtticIfNotFound) {
    throwIfNull(moduleName, "moduleName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getModulePropertiesForVersion: moduleName=" + moduleName.getName()
          + ", version=" + version);
    }
    // The live versioned cache first, the attic second and only on request.
    IBISPropertyHandler propertyHandler = modulePropertiesVersionCache.get(getCacheKeyWithVersionSuffix(moduleName, version));
    if (propertyHandler == null && checkAtticIfNotFound) {
      propertyHandler = getAtticModulePropertiesForVersion(moduleName, version);
    }
    return propertyHandler;
  }

  /** {@inheritDoc} */
  @Override
  public IBISPropertyHandler getAtticModulePropertiesForVersion(ModuleName moduleName, String version) {
    throwIfNull(moduleName, "moduleName");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getAtticModulePropertiesForVersion: moduleName=" + moduleName.getName()
          + ", version=" + version);
    }
    return modulePropertiesVersionAtticCache.get(getCacheKeyWithVersionSuffix(moduleName, version));
  }

  /** {@inheritDoc} */
  @Override
  public void setModulePropertiesForVersion(GlobalModuleData versionModuleData, IBISPropertyHandler properties) {
    throwIfNull(versionModuleData, "versionModuleData");
    // Chooses the target cache like getModulePropertiesForVersion, so a read after this write
    // finds the entry.
    if (versionModuleData.isHeadVersion()) {
      setModuleProperties(versionModuleData.getModuleNameObject(), properties);
    } else {
      setModulePropertiesForVersion(versionModuleData.getModuleNameObject(), properties, versionModuleData.getVersion());
    }
  }

  /** {@inheritDoc} */
  @Override
  public void setModulePropertiesForVersion(ModuleName moduleName, IBISPropertyHandler properties, String version) {
    throwIfNull(moduleName, "moduleName");
    throwIfNull(properties, "properties");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- setModulePropertiesForVersion-begin: moduleName=" + moduleName.getName()
          + ", version=" + version);
    }
    // Replaces any properties stored for that name and version.
    modulePropertiesVersionCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES)
        .put(getCacheKeyWithVersionSuffix(moduleName, version), properties);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- setModulePropertiesForVersion-end");
    }
  }

  /** {@inheritDoc} */
  @Override
  public void setAtticModulePropertiesForVersion(ModuleName moduleName, IBISPropertyHandler properties, String version) {
    throwIfNull(moduleName, "moduleName");
    throwIfNull(properties, "properties");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- setAtticModulePropertiesForVersion-begin: moduleName=" + moduleName.getName()
          + ", version=" + version + ", propertiesNotNull=" + (properties != null));
    }
    // Same key format as the live versioned cache, so an attic entry can replace a missing live
    // one on lookup.
    modulePropertiesVersionAtticCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES)
        .put(getCacheKeyWithVersionSuffix(moduleName, version), properties);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- setAtticModulePropertiesForVersion-end");
    }
  }

  /** {@inheritDoc} */
  @Override
  public void removeModulePropertiesForVersion(ModuleName moduleName, String version) {
    throwIfNull(moduleName, "moduleName");
    Tracer.debugf("-----CACHE----- removeModulePropertiesForVersion: moduleName=%s, version=%s",
        moduleName.getName(), version);
    modulePropertiesVersionCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES)
        .remove(getCacheKeyWithVersionSuffix(moduleName, version));
  }

  /** {@inheritDoc} */
  @Override
  public void updateModulePropertiesForEveryVersion(ModuleName moduleName,
      ModelDataFacade.PropertiesUpdater propertiesUpdater) {
    throwIfNull(moduleName, "moduleName");
    throwIfNull(propertiesUpdater, "propertiesUpdater");
    Tracer.debugf("updateModulePropertiesForEveryVersion: moduleName=%s", moduleName.getName());
    // Example: "Billing" gives the prefix "billing.@@@.", which matches "billing.@@@.3" but not
    // "billing2.@@@.3", because the separator follows the full name.
    String modulePrefix = moduleName.getNameLowerCase() + ".@@@.";
    for (CacheKey cacheKey : modulePropertiesVersionCache.keySet()) {
      // Scans every key of the versioned properties cache, so the cost grows with all versions of
      // all modules; attic and head properties are not touched.
      if (cacheKey.getName().startsWith(modulePrefix)) {
        IBISPropertyHandler properties = modulePropertiesVersionCache.get(cacheKey);
        // The updater edits the handler in place and reports whether it did; only changed entries
        // are written back.
        boolean updated = propertiesUpdater.updateProperties(properties);
        if (updated) {
          modulePropertiesVersionCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).put(cacheKey, properties);
        }
      }
    }
  }

  @Override
  public GlobalVariableDefinition getGlobalVariableData(String globalVariableName) {
    // Lower-cases the name without the file-separator check.
    return globalVariableDataCache.get(getCacheKey(globalVariableName));
  }

  @Override
  public void setGlobalVariableData(GlobalVariableDefinition globalVariableDefinition) {
    throwIfNull(globalVariableDefinition, "GlobalVariableDefinition");
    throwIfNull(globalVariableDefinition.getGlobalVariableName(), "Global Variable Name");
    GlobalVariableName globalVariableName = globalVariableDefinition.getGlobalVariableName();
    Tracer.debug("-----CACHE----- setGlobalVariableData-begin: globalVariableName=" + globalVariableName.getName());
    // Keyed through the AbstractObjectName overload, so the name is lower-cased and checked for
    // file separators.
    globalVariableDataCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).put(
        getCacheKey(globalVariableName), globalVariableDefinition);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- setGlobalVariableData-end");
    }
  }

  /**
   * Update all the workflows present in cache with the latest information commited in Global Variable Definition.
   *
   * @param globalVariableName
   */
  public void updateWorkflowCache(String globalVariableName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE--------updating all the workflows in server with the change in Global variable(s)");
    }
    // Spreads one global variable definition into every cached workflow: workflows already
    // defining it get its fields copied, others get it added subject to the group restriction;
    // nothing happens if the variable is not cached.
    GlobalVariableDefinition globalVariableDefinition = getGlobalVariableData(globalVariableName);
    if (globalVariableDefinition != null) {
      // The value view is read once and walked twice: once to change objects in place and once to
      // write each back.
      Collection<WorkflowData> workflowDatas = workflowDataCache.values();
      Long startTime = System.currentTimeMillis();
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("----Iterating through all the workflows from WorkflowCache and updating the Global Variable(s):: Start time: "
            + startTime);
      }
      for (WorkflowData workflowData : workflowDatas) {
        // Workflows with null or empty variable definitions are skipped in this pass.
        if (workflowData.getVariableDefinitions() != null && workflowData.getVariableDefinitions().size() > 0) {
          if (workflowData.getVariableDefinitions().containsVariableDefinition(globalVariableName)) {

            // Removing the removed module using GV from used in the GV definition
            if (globalVariableDefinition.getUsedInModulesNames().isEmpty()) {
              // Here the definition lists no modules, and removing the workflow's own set from
              // itself empties it.
              HashSet<String> usedModules =
                  ((WorkflowVariableDefinition) workflowData.getVariableDefinitions().getVariableDefinition(globalVariableName))
                      .getUsedInModulesNames();
              ((WorkflowVariableDefinition) workflowData.getVariableDefinitions().getVariableDefinition(globalVariableName))
                  .getUsedInModulesNames().removeAll(usedModules);
            } else {
              ((WorkflowVariableDefinition) workflowData.getVariableDefinitions().getVariableDefinition(globalVariableName))
                  .setUsedInModuleEmpty();
              // Otherwise the workflow's set is emptied and refilled with every module name from
              // the definition, so the two match afterwards.
              for (String moduleNames : globalVariableDefinition.getUsedInModulesNames()) {
                ((WorkflowVariableDefinition) workflowData.getVariableDefinitions().getVariableDefinition(globalVariableName))
                    .setUsedInModulesNames(moduleNames);
              }
            }

            // Removing the modules present in the unparsed WF and no more part of the GV definition
            if (globalVariableDefinition.getUsedWithInModules().isEmpty()) {
              HashSet<String> usedWithInModules =
                  ((WorkflowVariableDefinition) workflowData.getVariableDefinitions().getVariableDefinition(globalVariableName))
                      .getUsedWithInModules();
              ((WorkflowVariableDefinition) workflowData.getVariableDefinitions().getVariableDefinition(globalVariableName))
                  .getUsedWithInModules().removeAll(usedWithInModules);
            } else {
              ((WorkflowVariableDefinition) workflowData.getVariableDefinitions().getVariableDefinition(globalVariableName))
                  .setUsedWithInModuleEmpty();
              for (String moduleNames : globalVariableDefinition.getUsedWithInModules()) {
                ((WorkflowVariableDefinition) workflowData.getVariableDefinitions().getVariableDefinition(globalVariableName))
                    .setUsedWithInModules(moduleNames.trim());
              }
            }
            // Scalar fields are copied from the global definition so the workflow's copy agrees
            // with it.
            workflowData.getVariableDefinitions().getVariableDefinition(globalVariableName)
                .setGlobalVariable(globalVariableDefinition.isGlobalVariable());
            workflowData.getVariableDefinitions().getVariableDefinition(globalVariableName)
                .setVariableType(globalVariableDefinition.getVariableType());
            workflowData.getVariableDefinitions().getVariableDefinition(globalVariableName)
                .setComment(globalVariableDefinition.getComment());
            ((WorkflowVariableDefinition) workflowData.getVariableDefinitions().getVariableDefinition(globalVariableName))
                .setDefaultValue(globalVariableDefinition.getDefaultValue());
            ((WorkflowVariableDefinition) workflowData.getVariableDefinitions().getVariableDefinition(globalVariableName))
                .setRestrictedByWFG(globalVariableDefinition.isRestrictedByWFG());
            workflowData.getVariableDefinitions().getVariableDefinition(globalVariableName)
                .setFixedValue(globalVariableDefinition.isFixedValue());

          } else {
            // A group-restricted variable is added only to workflows whose group name matches,
            // ignoring case; an unrestricted one goes to every workflow that has definitions.
            if (globalVariableDefinition.isRestrictedByWFG()) {
              if (globalVariableDefinition.getWorkFlowGroupName().equalsIgnoreCase(workflowData.getWorkflowGroupName())) {
                workflowData.getVariableDefinitions().put(globalVariableDefinition);
              }
            } else {
              workflowData.getVariableDefinitions().put(globalVariableDefinition);
            }

          }
        }
      }
      Long endTime = System.currentTimeMillis();

      if (Tracer.isDebugEnabled()) {
        Tracer.debug("----Iterating through all the workflows from WorkflowCache and updating the Global Variable(s) - COMPLETED :: End time: "
            + endTime);
      }
      Tracer.debug("-----Total time taken to update the Global Variables in all the Workflows in Cache = "
          + (endTime - startTime));

      // Every workflow is put back with eventing, including unchanged ones, so other nodes get a
      // modify event for each.
      for (WorkflowData workflowData : workflowDatas) {

        workflowDataCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES)
            .put(getCacheKey(workflowData.getWorkflowName()), workflowData);

      }
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("----------CACHE--------updating all the workflows in server with the change in Global variable(s)----END");
    }
  }

  @Override
  public GlobalVariableContainer getGlobalVariableContainer() {
    GlobalVariableContainer globalVariableContainer = new GlobalVariableContainer();
    // Copies the values into a new list, so the container does not hold the cache's own view.
    Collection<GlobalVariableDefinition> globalVariableDefinitionList =
        globalVariableDataCache.values() != null ? globalVariableDataCache.values() : new ArrayList<>();
    globalVariableContainer.addGlobalVariables(new ArrayList<>(globalVariableDefinitionList));
    return globalVariableContainer;
  }

  public void removeGlobalVariableData(GlobalVariableName globalVariableName) {
    globalVariableDataCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).remove(getCacheKey(globalVariableName));
  }

  public void renameGlobalVariableData(String oldGVName, String newGVName) {
    // Renames by storing the definition under the new name and then removing the old key; a
    // missing old variable does nothing.
    GlobalVariableDefinition oldGlobalVar = getGlobalVariableData(oldGVName);
    if (oldGlobalVar != null) {
      oldGlobalVar.setGlobalVariableName(new GlobalVariableName(newGVName));
      setGlobalVariableData(oldGlobalVar);
      removeGlobalVariableData(new GlobalVariableName(oldGVName));
    }
  }

  protected static String generateVersionIdWithCheck(String versionName) {
    String errorString;
    // Null, empty and "head" in any letter case are rejected with a logged stack trace, so a head
    // version can never form a versioned key.
    if (versionName == null) {
      errorString = "versionName is null:";
    } else if (versionName.isEmpty()) {
      errorString = "versionName is empty:";
    } else if ("head".equalsIgnoreCase(versionName)) {
      errorString = "versionName is 'head':";
    } else {
      errorString = null;
    }

    if (errorString != null) {
      Tracer.error(errorString + "\n" + IBISTracer.getStackTrace());
      throw new IllegalArgumentException(errorString);
    }

    // Example: "3" becomes ".@@@.3", which callers append to the lower-cased name.
    return ".@@@." + versionName;
  }

  protected static void throwExceptionIfStringContainsFileSeparator(String moduleNameOrWorkflowName) {
    // Tests the platform separator and both slash characters, so "a/b" and "a\b" fail on any
    // operating system.
    if (                moduleNameOrWorkflowName.contains(File.separator)
        ||  moduleNameOrWorkflowName.contains("\\")
        ||  moduleNameOrWorkflowName.contains("/")) {
      Tracer.error("Method called with path instead of moduleName/workflowName (contains file separator): "
          + IBISTracer.getStackTrace());
      throw new IllegalArgumentException("moduleName/workflowName contains file separator!");
    }
  }


  @Override
  public String getActiveTag(String userOrUserGroupName) {
    Tracer.debugf("-----CACHE----- getActiveTag: userOrUserGroupName=%s", userOrUserGroupName);
    // Keyed by the raw name with no lower-casing or checks, so the lookup is case-sensitive.
    return userActiveTagCache.get(CacheKey.cacheKey(userOrUserGroupName));
  }

  @Override
  public void setActiveTag(String userOrUserGroupName, String tagName) {
    // Only the tag must be non-empty; the user name is not checked here.
    throwIfNotSet(tagName, "tagName");
    Tracer.debugf("-----CACHE----- setActiveTag: userOrUserGroupName=%s, tagName=%s", userOrUserGroupName, tagName);
    // Written with eventing, so UserActiveTagCacheListener on other nodes receives it.
    userActiveTagCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES)
        .put(CacheKey.cacheKey(userOrUserGroupName), tagName);
  }

  public void removeActiveTag(String userOrUserGroupName) {
    Tracer.debugf("-----CACHE----- removeActiveTag: userOrUserGroupName=%s", userOrUserGroupName);
    userActiveTagCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).remove(CacheKey.cacheKey(userOrUserGroupName));
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.server.datafacade.ModelDataFacade#getKeyManagerUpdateTaskData(java.lang.String)
   */
  @Override
  public UpdateTaskData getKeyManagerUpdateTaskData(String key) {
    if(Tracer.isDebugEnabled()) {
      Tracer.debugf("-----CACHE----- getKeyManagerUpdateTaskData: key=%s", key);
    }
    // The key is taken as given, case-sensitive.
    return keyManagerUpdateTaskCache.get(CacheKey.cacheKey(key));
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.server.datafacade.ModelDataFacade#getKeyManagerUpdateTaskKeys()
   */
  @Override
  public Set<String> getKeyManagerUpdateTaskKeys() {
    if(Tracer.isDebugEnabled()) {
      Tracer.debug("-----CACHE----- getKeyManagerUpdateTaskKeys");
    }
    // Key names are extracted by a shared helper for this cache.
    return CacheFacadeUtil.getCacheKeyNames(keyManagerUpdateTaskCache);
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.server.datafacade.ModelDataFacade#setKeyManagerUpdateTaskData(com.velnonex.ibis.utils.keymanager.UpdateTaskData)
   */
  @Override
  public void setKeyManagerUpdateTaskData(UpdateTaskData updateTaskData) {
    throwIfNull(updateTaskData, "updateTaskData");
    if(Tracer.isDebugEnabled()) {
      Tracer.debugf("-----CACHE----- setKeyManagerUpdateTaskData: updateTaskData=%s", updateTaskData.toString());
    }
    // Stored under the task's own key, so a later task with the same key replaces it.
    keyManagerUpdateTaskCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES)
        .put(CacheKey.cacheKey(updateTaskData.getKey()), updateTaskData);
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.server.datafacade.ModelDataFacade#removeKeyManagerUpdateTaskData(java.lang.String)
   */
  @Override
  public void removeKeyManagerUpdateTaskData(String key) {
    if(Tracer.isDebugEnabled()) {
      Tracer.debugf("-----CACHE----- removeKeyManagerUpdateTaskData: key=%s", key);
    }
    keyManagerUpdateTaskCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).remove(CacheKey.cacheKey(key));
  }

  /**
   * Logs the parameter name with a stack trace before throwing, so the failing call site shows in
   * the log.
   */
  protected static void throwIfNull(Object objectToCheck, String objectNameForLog) {
    if (objectToCheck == null) {
      String error = "Parameter is null: " + objectNameForLog;
      Tracer.error(error + "\n" + IBISTracer.getStackTrace());
      throw new IllegalArgumentException(error);
    }
  }

  protected static void throwIfNotSet(String value, String objectNameForLog) {
    throwIfNull(value, objectNameForLog);
    // null is reported as "Parameter is null"; a string that StringUtil counts as not set is
    // reported as "String is empty".
    if (StringUtil.isNotSet(value)) {
      String error = "String is empty: " + objectNameForLog;
      Tracer.error(error + "\n" + IBISTracer.getStackTrace());
      throw new IllegalArgumentException(error);
    }
  }

  @Override
  public void clearAttic(List<IBISUserEntity> users) {
    // A new cleaner is made per call and given this facade to work on.
    ClearAtticCache cleaner = new ClearAtticCache();
    cleaner.clearAttic(users, this);
  }

  /**
   * Package-private accessors expose raw keys and entries of the names and attic caches, and
   * deletion by key, with no lower-casing or checks.
   */
  Iterable<CacheKey> getModuleNamesForUserKeySet() {
    return moduleNamesForUserCache.keySet();
  }

  void removeModuleNamesForUser(CacheKey key) {
    moduleNamesForUserCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).remove(key);
  }

  Set<Map.Entry<CacheKey, VersionData>> getModuleDataVersionAtticEntrySet() {
    return moduleDataVersionAtticCache.entrySet();
  }

  void removeModuleDataVersionAttic(CacheKey key) {
    moduleDataVersionAtticCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).remove(key);
  }

  void removeModulePropertiesVersionAttic(CacheKey key) {
    modulePropertiesVersionAtticCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).remove(key);
  }

  Iterable<CacheKey> getModuleVersionHistoryAtticKeySet() {
    return moduleVersionHistoryAtticCache.keySet();
  }

  void removeModuleVersionHistoryAttic(CacheKey key) {
    moduleVersionHistoryAtticCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).remove(key);
  }

  /**
   * Cache listener for {@link WorkflowData} changes.
   *
   */
  static class ModelDataWorkflowDataCacheListener implements CacheListener<WorkflowData> {

    @Override
    public void entryCreated(CacheChangeEvent<WorkflowData> cacheChangeEvent) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("entryCreated:");
      }
      updateEngines(cacheChangeEvent, false);
    }

    @Override
    public void entryModified(CacheChangeEvent<WorkflowData> cacheChangeEvent) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("entryModified:");
      }
      updateEngines(cacheChangeEvent, false);
    }

    @Override
    public void entryRemoved(CacheChangeEvent<WorkflowData> cacheChangeEvent) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("entryRemoved:");
      }
      updateEngines(cacheChangeEvent, true);
    }

    /**
     * Shared by create, modify and remove; remove sets deleteFlag because the data then comes from
     * the engine rather than the event.
     */
    private void updateEngines(CacheChangeEvent<WorkflowData> cacheChangeEvent, boolean deleteFlag) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("updateEngines:");
      }
      // Events arriving before the controller exists or during shutdown are dropped.
      if (!IBISController.isControllerCreated() || IBISController.shutdownInProgress()) {
        Tracer.debug("-----CACHE----- IBISController not started. Ignore:  " + cacheChangeEvent);
        return;
      }

      // only events from other nodes are processed
      if (cacheChangeEvent.isOriginLocal()) {
        return;
      }

      // The key name is the lower-cased workflow name, and the engine lookup and updater below
      // receive it in that form.
      CacheKey key = cacheChangeEvent.getKey();
      WorkflowData workflowData;
      if (deleteFlag) {
        // on deletion the workflowData is looked up in the workflow engine
        workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(key.getName());
      } else {
        // On create or modify the new value travels with the event.
        workflowData = cacheChangeEvent.getValue();
      }

      if (workflowData != null) {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("-----CACHE----- updateWorkflowCacheEvent: key=" + key + ", deleteFlag=" + deleteFlag);
        }
        String tag = null;
        // The updater runs with thread-local data for the workflow's owner and no tag.
        IBISController.getInstance().setCurrentThreadLocalData(new ThreadLocalData(workflowData.getUser(), tag));
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("-----CACHE----- start call updateWorkflowCacheEvent()");
        }

        // Deletion and update use different classes; both get the key name and the data.
        if (deleteFlag) {
          WorkflowDeleter workflowDeleter = new WorkflowDeleter();
          workflowDeleter.deleteWorkflowCacheEvent(key.getName(), workflowData);
        } else {
          WorkflowUpdater workflowUpdater = new WorkflowUpdater();
          workflowUpdater.updateWorkflowCacheEvent(key.getName(), workflowData);
        }

        if (Tracer.isDebugEnabled()) {
          Tracer.debug("-----CACHE----- end call updateWorkflowCacheEvent()");
        }
      } else {
        Tracer.warn("-----CACHE----- workflowData for '" + key.getName() + "' not found, ignoring " + cacheChangeEvent);
      }
    }
  }

  /**
   * Cache listener for {@link GlobalModuleData} changes.
   *
   */
  static class ModelDataModuleDataCacheListener implements CacheListener<GlobalModuleData> {

    @Override
    public void entryCreated(CacheChangeEvent<GlobalModuleData> cacheChangeEvent) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("entryCreated:");
      }
      updateEngines(cacheChangeEvent, false);
    }

    @Override
    public void entryModified(CacheChangeEvent<GlobalModuleData> cacheChangeEvent) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("entryModified:");
      }
      updateEngines(cacheChangeEvent, false);
    }

    @Override
    public void entryRemoved(CacheChangeEvent<GlobalModuleData> cacheChangeEvent) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("entryRemoved:");
      }
      updateEngines(cacheChangeEvent, true);
    }

    /**
     * Follows the same steps as the workflow listener; a single ModuleUpdater handles both update
     * and delete through the flag.
     */
    private void updateEngines(CacheChangeEvent<GlobalModuleData> cacheChangeEvent, boolean deleteFlag) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("updateEngines:");
      }
      if (!IBISController.isControllerCreated() || IBISController.shutdownInProgress()) {
        Tracer.debug("-----CACHE----- IBISController not started. Ignore:  " + cacheChangeEvent);
        return;
      }

      // only events from other nodes are processed
      if (cacheChangeEvent.isOriginLocal()) {
        return;
      }

      CacheKey key = cacheChangeEvent.getKey();
      GlobalModuleData moduleData;
      if (deleteFlag) {
        // on deletion the moduleData is looked up in the workflow engine
        moduleData = IBISController.getInstance().getWorkflowEngine().getModuleData(key.getName());
      } else {
        moduleData = cacheChangeEvent.getValue();
      }

      if (moduleData != null) {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("-----CACHE----- updateModuleCacheEvent: key=" + key + ", deleteFlag=" + deleteFlag);
        }
        String tag = null;
        // Thread-local data is set to the module's owner with no tag before the updater runs.
        IBISController.getInstance().setCurrentThreadLocalData(new ThreadLocalData(moduleData.getUser(), tag));
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("-----CACHE----- start call updateModuleCacheEvent()");
        }

        ModuleUpdater moduleUpdater = new ModuleUpdater();
        moduleUpdater.updateModuleCacheEvent(key.getName(), moduleData, deleteFlag);

        if (Tracer.isDebugEnabled()) {
          Tracer.debug("-----CACHE----- end call updateModuleCacheEvent()");
        }
      } else {
        Tracer.warn("-----CACHE----- moduleData for '" + key.getName() + "' not found, ignoring " + cacheChangeEvent);
      }
    }
  }

  /**
   * Cache listener for userActiveTagCache changes.
   *
   */
  static class UserActiveTagCacheListener implements CacheListener<String> {

    @Override
    public void entryCreated(CacheChangeEvent<String> cacheChangeEvent) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("entryCreated:");
      }
      updateEngines(cacheChangeEvent, false);
    }

    @Override
    public void entryModified(CacheChangeEvent<String> cacheChangeEvent) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("entryModified:");
      }
      updateEngines(cacheChangeEvent, false);
    }

    @Override
    public void entryRemoved(CacheChangeEvent<String> cacheChangeEvent) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("entryRemoved:");
      }
      updateEngines(cacheChangeEvent, true);
    }

    /**
     * Handles active tag changes from remote nodes only; local events are traced but not acted on.
     */
    private void updateEngines(CacheChangeEvent<String> cacheChangeEvent, boolean deleteFlag) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("updateEngines:");
      }
      if (!IBISController.isControllerCreated() || IBISController.shutdownInProgress()) {
        Tracer.debug("-----CACHE----- IBISController not started. Ignore:  " + cacheChangeEvent);
        return;
      }

      boolean isLocalCacheEvent = cacheChangeEvent.isOriginLocal();
      String userOrUserGroupName = cacheChangeEvent.getKey().getName();
      // On removal the value may be null, and it is passed to the updater as it is.
      String tagName = cacheChangeEvent.getValue();

      if (Tracer.isDebugEnabled()) {
        Tracer.debug("-----CACHE----- updateActiveTagCacheEvent: userOrUserGroupName="
            + userOrUserGroupName + ", tagName=" + tagName
            + ", isLocalCacheEvent=" + isLocalCacheEvent + ", deleteFlag=" + deleteFlag);
      }

      // Only remote events reach the updater, since local writes have already changed this node's
      // state.
      if (!isLocalCacheEvent) {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("-----CACHE----- start call updateActiveTagCacheEvent()");
        }
        ActiveTagUpdater activeTagUpdater = new ActiveTagUpdater();
        activeTagUpdater.updateActiveTagCacheEvent(userOrUserGroupName, tagName);
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("-----CACHE----- end call updateActiveTagCacheEvent()");
        }
      }
    }
  }
}
