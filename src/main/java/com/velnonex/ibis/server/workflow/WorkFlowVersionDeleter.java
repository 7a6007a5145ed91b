/*
 * Deletes chosen versions from the version histories of one or more workflows, then removes
 * technical modules and unit tests that only those versions referenced. deleteWorkflowVersions
 * drives the work. For each workflow it loads the workflow data, name and version history into
 * instance fields, checks ownership, picks versions under one of five policies named in a
 * parameter map, removes each version's stored data and saves the trimmed history. The helper
 * methods read those per-workflow fields instead of taking parameters, so they are only meaningful
 * after the fields have been set for the current workflow. Change events are collected and
 * published only after every workflow has succeeded.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.Version;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowVersionData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.LinkedListSet;
import com.velnonex.ibis.xsltext.Formatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds mutable per-workflow state in parentWorkFowName, parentWorkFlowData and history. Every
 * call on one instance shares these fields.
 */
public class WorkFlowVersionDeleter {  
  
  private static final Logger LOGGER = LoggerFactory.getLogger(WorkFlowVersionDeleter.class);
  /**
   * Both collaborators are looked up from the registry when the instance is created, not on each
   * call.
   */
  private final IBISWorkflowEngine workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
  private final ModelDataFacade modelDataFacade = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
  /**
   * The five KEEP_/DELETE_ constants are policy names given as the value of the versionDeletionKey
   * entry. They are compared ignoring case, and any other value selects no versions.
   */
  private static final String KEEP_LATEST_VERISON_AMOUNT="keepLatestVersionAmount";
  private static final String KEEP_ALL_TAGGED="keepAllTagged";
  private static final String KEEP_YOUNGER_THAN_DATE="keepYoungerThanDate";
  private static final String KEEP_YOUNGER_THAN_VERSION="keepYoungerThanVersion";
  private static final String DELETE_GIVEN_VERSION="deleteGivenVersion";
  /**
   * Map keys read from versionDeletionParam. A missing entry yields null.
   */
  private static final String FILE_TYPE_PART_WITH_VERISONS_DELETION_KEY="versionDeletionKey";
  private static final String FILE_TYPE_PART_WITH_VERISONS_DELETION_VALUE="versionDeletionValue";
  private static final String DELETE_WITH_MODULES_FLAG="deleteWithModulesFlag";
  private final String suParentUserName;
  private final IBISUserEntity userEntity;
  private final boolean doAuditLogging;
  private final boolean sendEvents;
  private final ModelChangeContext context;
  /**
   * Reassigned on every loop pass of deleteWorkflowVersions and read by the private helpers.
   */
  private WorkflowName parentWorkFowName;
  private WorkflowData parentWorkFlowData;
  private VersionHistory history;
  
  public WorkFlowVersionDeleter(String suParentUserName, IBISUserEntity userEntity, boolean doAuditLogging,
                                boolean sendEvents, ModelChangeContext context){
    if(LOGGER.isDebugEnabled()) {
      LOGGER.debug("WorkFlowVersionDeleter:");
    }
    this.suParentUserName = suParentUserName;
    this.userEntity = userEntity; 
    this.doAuditLogging = doAuditLogging;
    this.sendEvents = sendEvents;
    this.context = context;
  }

  /**
   * Sets only the history. userEntity, context and parentWorkFlowData stay null, so only
   * history-based methods such as validateAndUpdateVersionToBeDeleted can work on such an
   * instance.
   */
  WorkFlowVersionDeleter(final VersionHistory versionHistory) {
    this.suParentUserName = null;
    this.userEntity = null;
    this.doAuditLogging = false;
    this.sendEvents = false;
    this.context = null;
    this.history = versionHistory;
   }
  
  /**
   *  
   * @param versionToBeDeletedWFNameLC
   * @param versionDeletionParam
   * @param deleteReferencedRepositoryFiles
   */
  public void deleteWorkflowVersions(Collection<String> versionToBeDeletedWFNameLC, 
                                      Map<String,String> versionDeletionParam,
                                      boolean deleteReferencedRepositoryFiles) throws VelnonexException{

    // Runs before any data is read or changed.
    CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator(this.context);

    String versionDeletionKey = versionDeletionParam.get(FILE_TYPE_PART_WITH_VERISONS_DELETION_KEY);
    String versionDeletionValue = versionDeletionParam.get(FILE_TYPE_PART_WITH_VERISONS_DELETION_VALUE);
    // Boolean.parseBoolean returns false for a missing or non-"true" value, so module deletion is
    // skipped unless the entry is "true" in any case.
    boolean deleteWithModulesFlag = Boolean.parseBoolean(versionDeletionParam.get(DELETE_WITH_MODULES_FLAG));
    String user = this.userEntity.getUserName();
    String userDir = ServerComponentRegistry.getInstance().getEventManager().getUserOrUserGroupDir(user);
    
    LOGGER.debug("deleteWorkflowVersions(..., deleteWithModulesFlag={}, sendEvents={}, doAuditLogging={}," +
                    "versionDeletionKey={}, versionDeletionValue={}" +
                    "userName{}, userDir{})",
            deleteWithModulesFlag,sendEvents,doAuditLogging,versionDeletionKey,versionDeletionValue,user,userDir);
    
    // Saved so the finally block can restore the thread's user after both success and failure.
    final String origThreadLocalUser = IBISController.getInstance().getCurrentThreadThreadLocalData().getUser();
    try {
      // Downstream calls during deletion see the deleting user as the thread-local user.
      IBISController.getInstance().getCurrentThreadThreadLocalData().setUser(this.userEntity.getUserName());
      List<EventData> eventDataList = new ArrayList<EventData>();
      // Workflows are processed one after another. An exception on one aborts the rest, and this
      // method does not undo changes already saved for earlier workflows.
      for(String wfNameLC: versionToBeDeletedWFNameLC) {

        LOGGER.debug("deleteWorkflowVersions: found workflow={}", wfNameLC);

        parentWorkFlowData = workflowEngine.getWorkflowData(wfNameLC);
        parentWorkFowName = parentWorkFlowData.getWorkflowNameObject();
        history = this.modelDataFacade.getWorkflowVersionHistory(this.parentWorkFowName);

        // checkPermissionToDelete throws on an owner mismatch itself. A false result only comes
        // from missing workflow data.
        if(!checkPermissionToDelete(user,wfNameLC)) {
          throw new VelnonexException("NoVersionDeleted. No permission to delete");
         }

          LOGGER.debug("deleteWorkflowVersions: delete versions for the workflow {}",parentWorkFowName.getName());

          if(history == null){
            LOGGER.debug("deleteWorkflowVersions: versionHistory doesnot exist, internal error");
            throw new VelnonexException("NoVersionDeleted. No version history to delete");
          }
          // An empty result, including one caused by an unknown policy key, ends in the exception
          // below and fails the whole call.
          List<Version> versionsTobeDeleted = generateVersionsTobeDeleted(versionDeletionKey, versionDeletionValue);
          if(!versionsTobeDeleted.isEmpty()) {

              List<WorkflowModuleData> wfVersionModuleDeleteMap = new ArrayList<WorkflowModuleData>();
              LinkedListSet<String> wfVersionUnitTests = new LinkedListSet<String>();

              // Module and test references are read from each version's data before that data is
              // removed, because the removal makes them unreadable.
              for(Version version: versionsTobeDeleted){
                generateModulesUTsFromVersion(wfVersionModuleDeleteMap, wfVersionUnitTests, version);
                this.modelDataFacade.removeWorkflowDataForVersion(this.parentWorkFowName, version);
                // Only the in-memory history changes here. It is persisted once, after the loop.
                this.history.removeVersion(version);
              }

              this.modelDataFacade.setWorkflowVersionHistory(this.parentWorkFowName, this.history);
              // Must run after the versions are removed from history, because the usage checks
              // scan the remaining versions.
              deleteUnusedModules(wfVersionModuleDeleteMap, deleteWithModulesFlag);

              //deletes the unit test cases if not used by other versions
              removeUTSchmesUsedByOtherVersion(parentWorkFowName, this.history, wfVersionUnitTests);
              // By now the set holds only tests that no remaining version references.
              deleteUnitTests(wfVersionUnitTests, deleteReferencedRepositoryFiles);

              doAuditLogging(versionsTobeDeleted);

              if (this.sendEvents){
               // One event per workflow, published after all workflows are done.
               eventDataList.add(new EventData("WorkflowEvent", "ObjectModification", parentWorkFowName.getName(), "-1", parentWorkFlowData.getUser(), null, context.getClientUID()));
              }
          }
          else {
            throw new VelnonexException("NoVersionDeleted. No versions to delete");
          }
      }
      publishEvent(eventDataList);
      LOGGER.debug("deleteWorkflowVersions -> return OK");
    }
    catch(Exception e) {
      LOGGER.error("Error while deleting versions", e);
      throw new VelnonexException("Version Deletion Failed", e);
    }
    finally {
      IBISController.getInstance().getCurrentThreadThreadLocalData().setUser(origThreadLocalUser);
    }
  }


  private void doAuditLogging(List<Version> versionsTobeDeleted) {
    if(this.doAuditLogging){
      // Uses the first and last entries in selection order, not sorted order. The amount policy
      // builds its list newest first, so deleting entries for 3, 2 and 1 gives "[3-1]". The caller
      // guarantees a non-empty list.
      String versionsInAuditLog = "["+versionsTobeDeleted.get(0).getVersion()+"-"+versionsTobeDeleted.get(versionsTobeDeleted.size()-1).getVersion()+"]";
      workflowEngine.writeAuditLogEntry("AuditLogDeleteWorkflowVersion", 
                                  parentWorkFowName.getName()+versionsInAuditLog, 
                                  context.getLoginUser(), 
                                  this.suParentUserName, 
                                  parentWorkFlowData.getUser(), true, null);
    }
  
  }


  private List<Version> generateVersionsTobeDeleted(String versionDeletionKey, String versionDeletionValue) throws VelnonexException {
    List<Version> versionsTobeDeleted = new ArrayList<Version>();
    // The active tag belongs to the workflow's owner, or to the login user when the owner is null.
    // Versions carrying that tag are protected by most policies.
    String userOrUserGroupName = this.parentWorkFlowData.getUser() != null ? this.parentWorkFlowData.getUser() : this.context.getLoginUser();
    String activeTagName = this.modelDataFacade.getActiveTag(userOrUserGroupName);
    if (LOGGER.isDebugEnabled()){
        LOGGER.debug("generateVersionsTobeDeleted(..., sendEvents=%s{}, doAuditLogging=%s{}," +
                "versionDeletionKey=%s{}, versionDeletionValue=%s{})",
              this.sendEvents,this.doAuditLogging,versionDeletionKey,versionDeletionValue);
    }

    if(versionDeletionKey.equalsIgnoreCase(KEEP_LATEST_VERISON_AMOUNT)){
      LOGGER.debug("deleteWorkflowVersions: inside KEEP_LATEST_VERISON_AMOUNT");
        //deletion based on the number of latest versions to keep
        long keepLatestVersions = Long.parseLong(versionDeletionValue);
        // Runs only for a positive count not above the last version number. For example, a keep
        // count of 7 with last version "5" selects nothing.
        if(keepLatestVersions > 0 && (Long.parseLong(history.getLastVersion()) >= keepLatestVersions)){
          extarctVersionsForVersionAmount(versionsTobeDeleted, activeTagName, keepLatestVersions);
        }
      }
      else if(versionDeletionKey.equalsIgnoreCase(KEEP_YOUNGER_THAN_DATE)){
        LOGGER.debug("deleteWorkflowVersions: inside KEEP_YOUNGER_THAN_DATE");
        extarctVersionsForVersionDate(versionDeletionValue, versionsTobeDeleted, activeTagName);
      }
      else if(versionDeletionKey.equalsIgnoreCase(KEEP_ALL_TAGGED)){
        LOGGER.debug("deleteWorkflowVersions: inside KEEP_ALL_TAGGED");
        extarctVersionsForVersionTags(versionsTobeDeleted);
      }
      else if(versionDeletionKey.equalsIgnoreCase(KEEP_YOUNGER_THAN_VERSION)){
        LOGGER.debug("deleteWorkflowVersions: inside KEEP_YOUNGER_THAN_VERSION");
        long keepYoungerThanVersion = Long.parseLong(versionDeletionValue);
        // The same guard applies: the threshold must be positive and not above the last version
        // number, otherwise nothing is selected.
        if(keepYoungerThanVersion>0 && (Long.parseLong(history.getLastVersion()) >= keepYoungerThanVersion)){
          extarctVersionsForYoungerThanVersion(versionsTobeDeleted, activeTagName, keepYoungerThanVersion);
        }

      }
      // delete the diagram version only given in the argument
      else if(versionDeletionKey.equalsIgnoreCase(DELETE_GIVEN_VERSION)){
        LOGGER.debug("deleteWorkflowVersions: inside DELETE_GIVEN_VERSION");
        // This policy always yields exactly one version, or throws.
        Version versionToDelete = validateAndUpdateVersionToBeDeleted(versionDeletionValue, activeTagName);
        versionsTobeDeleted.add(versionToDelete);
      }
      return versionsTobeDeleted;
}
  /**
   * Expects the version number to delete as versionDeletionValue.
   * @param versionDeletionValue
   * @param activeTagName
   * @return
   * @throws VelnonexException 
   */
  protected Version validateAndUpdateVersionToBeDeleted(String versionDeletionValue,String activeTagName) throws VelnonexException {
    // The first version is taken from index 0, so an empty version list throws here.
    List<Version> versions = history.getVersions();
    String lastVersion = history.getLastVersion();
    String firstVersion = history.getVersions().get(0).getVersion();
    Version version = getSelectedDiagramVersion(versionDeletionValue, versions);
    validateIsVersionCanBeDeleted(versionDeletionValue, firstVersion,lastVersion, activeTagName, version);
    return version;
  }
  private Version getSelectedDiagramVersion(String versionDeletionValue, List<Version> versions) throws VelnonexException {
    // Matches the version string exactly, so "3" does not match "03".
    Optional<Version> versionToDelete = versions.stream().filter(version -> version.getVersion().equals(versionDeletionValue)).findFirst();
    if(versionToDelete.isEmpty()) {
      throw new VelnonexException("Version not found in the diagram.");
    }
    return versionToDelete.get();
  }


  private void validateIsVersionCanBeDeleted(String versionDeletionValue,String firstVersion,String lastVersion, String activeTagName, Version version)
          throws VelnonexException {
    // The first version, the history's last version and any version with the active tag can never
    // be deleted this way.
    if(version.getVersion().equals(firstVersion)  || version.getVersion().equals(lastVersion) || version.getTags().contains(activeTagName)){
      throw new VelnonexException("Diagram version "+versionDeletionValue +" cannot be deleted, as it is the first, latest, or an active "
              + "tagged version.");
    }
  }


  private void extarctVersionsForYoungerThanVersion(List<Version> versionsTobeDeleted, String activeTagName,
          long keepYoungerThanVersion) {
    // The loop stops at the first version whose number is at or above the threshold, so it relies
    // on ascending order. With versions 1, 2, 3, 4 and threshold 3, it picks 1 and 2, skipping
    // either if it carries the active tag.
    for (Version version: history.getVersions()) {
      long versionNumber=Long.parseLong(version.getVersion());
      if(versionNumber<keepYoungerThanVersion) {
          if(!version.getTags().contains(activeTagName)) {
            versionsTobeDeleted.add(version);
        }
      }
      else break;
    }
    
  }


  private void extarctVersionsForVersionTags(List<Version> versionsTobeDeleted) {
    String lastVersion = history.getLastVersion();
    for (Version version: history.getVersions()) {
      // Any tag protects a version here, not just the active one. The last version is always kept,
      // even when untagged.
      if(version.getTags().isEmpty() && !version.getVersion().equalsIgnoreCase(lastVersion)) {
        versionsTobeDeleted.add(version);
      }
    }
  }


  private void extarctVersionsForVersionDate(String versionDeletionValue, List<Version> versionsTobeDeleted,
                                            String activeTagName) throws VelnonexException {
    String lastVersion = history.getLastVersion();
    for (Version version: this.history.getVersions()) {
      String dateString = version.getCheckInDateTime();
      // The check-in time must be in "dd.MM.yyyy HH:mm:ss" format. The cutoff in
      // versionDeletionValue is compared as milliseconds since 1970.
      String createdVersionOnDate = Formatter.getMilliSecondsSince1970(dateString, "dd.MM.yyyy HH:mm:ss");
      long createdVersionOnDateLong = Long.parseLong(createdVersionOnDate);
      long keepCreatedDateAfterLong = Long.parseLong(versionDeletionValue);
      // The comparison is inclusive, so a version checked in exactly at the cutoff is deleted. The
      // last version and active-tagged versions are kept.
      if(createdVersionOnDateLong <= keepCreatedDateAfterLong &&
              !version.getVersion().equalsIgnoreCase(lastVersion)
              && !version.getTags().contains(activeTagName)){
        versionsTobeDeleted.add(version);

      }
    }
  }


  private void extarctVersionsForVersionAmount(List<Version> versionsTobeDeleted, String activeTagName,
          long keepLatestVersions) {
    List<Version> versions = history.getVersions();
    // Counts entries from the end of the list. With 5 entries and keep 2, indices 4 and 3 are kept
    // and 2, 1 and 0 become candidates.
    int versionCount = 1;
    for (int i=versions.size()-1; i >= 0; i--) {
      if(versionCount > keepLatestVersions){
        Version version = versions.get(i);
        // An active-tagged version is skipped but still counted, so fewer than the computed number
        // may be deleted.
        if(!version.getTags().contains(activeTagName)) {
          versionsTobeDeleted.add(version);
        }
      }
      versionCount++;
    }
  }


  private boolean checkPermissionToDelete(String user, String wfNameLC) throws VelnonexException {

    // This is the only path that returns false.
    if (this.parentWorkFlowData == null) {
      LOGGER.warn("deleteWorkflowVersions: workflow '{}' not found in workflowEngine", wfNameLC);
      return false;
    }

    String exceptionKey;
    LOGGER.debug("deleteWorkflowVersions: WorkflowData.getUser()={}", parentWorkFlowData.getUser());
    // The comparison is case-sensitive. A mismatch throws, with a message key chosen by whether
    // the owner is a single user or a group.
    if (!parentWorkFlowData.getUser().equals(user)) {

      LOGGER.debug("Set exceptionKey to WorkflowNameAlreadyExistsForUser");
      exceptionKey = IBISUserEngine.getInstance().isUser(parentWorkFlowData.getUser()) ?
              "WorkflowNameAlreadyExistsForUser" :
              "WorkflowNameAlreadyExistsForUserGroup";

      throw new VelnonexException(exceptionKey, parentWorkFlowData.getWorkflowNameObject().getName(),
              parentWorkFlowData.getUser());
    }
    else{
      return true;
    }

  }

  private void publishEvent(List<EventData> eventDataList) {

    for(EventData eventData: eventDataList) {
      // The timestamp is set at publish time, not when the event was created.
      eventData.setEventTimeDateToCurrentDate();
      ServerComponentRegistry.getInstance().getEventManager().publishEvent(context.getClientUID(), eventData);
    }
  }

  private void generateModulesUTsFromVersion(List<WorkflowModuleData> wfVersionModuleDeleteMap, LinkedListSet<String> wfVersionUnitTests, Version version) {

    WorkflowVersionData versionData = this.modelDataFacade.getWorkflowVersionData(this.parentWorkFowName, version.getVersion());
    WorkflowData versionWorkFlowData = versionData.getWorkflowData();
    // The module list may gather the same module from several versions. Test IDs go into a
    // LinkedListSet.
    wfVersionModuleDeleteMap.addAll(versionWorkFlowData.getModuleList());
    wfVersionUnitTests.addAll(versionWorkFlowData.getTestCases());
  }


  /**
   * @param workflowNameObject
   * @param history
   * @param unitTests
   */
  private void removeUTSchmesUsedByOtherVersion(WorkflowName workflowNameObject, VersionHistory history, LinkedListSet<String> unitTests) {

    if (LOGGER.isDebugEnabled()){
      LOGGER.debug("deleteWorkflowVersions: removeUnittestsUsedByOtherVersion");
    }

    // Scans the history after removal, so a test still used by any surviving version is dropped
    // from the candidate set.
    for (Version version: history.getVersions()) {

      WorkflowVersionData versionData = this.modelDataFacade.getWorkflowVersionData(workflowNameObject, version.getVersion());
      WorkflowData versionWorkFlowData = versionData.getWorkflowData();

      Collection<String> utUsedByOtherVersion = CollectionUtils.intersection(versionWorkFlowData.getTestCases(),unitTests);
      unitTests.removeAll(utUsedByOtherVersion);
    }
  }

  /**
   * @param unitTests
   * @param deleteReferencedRepositoryFiles
   */
  public void deleteUnitTests(LinkedListSet<String> unitTests, boolean deleteReferencedRepositoryFiles) {
    if (LOGGER.isDebugEnabled()){
      LOGGER.debug("deleteUnitTests: unitTests.size()={}", unitTests == null ? 0 : unitTests.size());
    }
    // Nothing is deleted unless the caller asks for referenced repository files to be removed.
    if(unitTests!=null && !unitTests.isEmpty() && deleteReferencedRepositoryFiles){
      IBISWorkspaceHandler wsh = null;
      try{
        // One workspace session serves all deletions, and logoff in finally always closes it.
        wsh = ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS(context.getLoginUser());
        for( String unitTestUUID: unitTests){
          LOGGER.debug("deleteWorkflowVersions: Trying to delete unit test [{}]", unitTestUUID);
          IBISNode node = wsh.getObjectNodeByUUID(unitTestUUID, null, null);
          wsh.deleteObject(node, null);
          // Each deletion is committed separately. An error stops the loop, leaving earlier
          // deletions committed and the rest untouched, and is only logged.
          wsh.commit();
          LOGGER.debug("deleteWorkflowVersions: deleted unit test [{}]", unitTestUUID);
        }
      }
      catch(Exception e) {
        LOGGER.warn("deleteWorkflowVersions: unable to delete unit test!", e);
      }
      finally {
        if (wsh!=null){
          wsh.logoff();
        }
      }

    }
  }

  /**
   * @param wfVersionModuleDeleteMap
   * @param deleteFlag
   */
  private void deleteUnusedModules(List<WorkflowModuleData> wfVersionModuleDeleteMap, boolean deleteFlag) {
    LOGGER.debug("deleteWorkflowVersions: delete modules if possible");
    
    // With the flag off, no module is touched.
    if(deleteFlag){
      String user = this.userEntity.getUserName();
      Map<ModuleName,WorkflowModuleData> wfModuleDeleteMap = new HashMap<ModuleName,WorkflowModuleData>();
      for(WorkflowModuleData wfModuleData: wfVersionModuleDeleteMap){
        // Only technical modules are candidates for deletion.
        if(wfModuleData.isModuleTypeTechnical()){
          LOGGER.debug("deleteWorkflowVersions: wfModuleName= {}",wfModuleData.getModuleNameObject().getName());
          // Unused means no other workflow and no remaining version of this workflow references
          // the module.
          if(!isUsedByOtherWFOrVersions(history, wfModuleData)){
            wfModuleDeleteMap.put(wfModuleData.getModuleNameObject(),wfModuleData);
          }
        }
      }
   
      if( !wfModuleDeleteMap.isEmpty() ){
        deleteModulesUnderUser(user, wfModuleDeleteMap);
      }
    }
  }

  
  /**
   * Sorts the modules by their owner (user, group or super group) and deletes them there.
   * Errors are logged and ignored.
   * @param user
   * @param wfModuleDeleteMap
   */
  private void deleteModulesUnderUser(String user, Map<ModuleName, WorkflowModuleData> wfModuleDeleteMap) {
    // Any exception is logged and swallowed, so a failed module cleanup never fails the version
    // deletion itself.
    try {
      
      String userGroup = this.userEntity.getUserGroup();
      IBISUserEntity userGroupEntity = IBISUserEngine.getInstance().getUserGroup(userGroup);
      // The group's own group is treated as the super group. Its entity may be null, and then no
      // module is assigned to it.
      String userSuperGroup = userGroupEntity.getUserGroup();
      IBISUserEntity userSuperGroupEntity = IBISUserEngine.getInstance().getUserGroup(userSuperGroup);
      
      if(LOGGER.isDebugEnabled()){
        LOGGER.debug("deleteWorkflowVersions: delete ... userGroup={}, userSuperGroup={}", userGroup, userSuperGroup);
      }
      
      Set<ModuleName> modulesToDeleteInUser = new HashSet<ModuleName>();
      Set<ModuleName> modulesToDeleteInGroup = new HashSet<ModuleName>();
      Set<ModuleName> modulesToDeleteInSuperGroup = new HashSet<ModuleName>();
      
      // check user of each module, and seggregate into user/group/supergroup lists ..
      for (WorkflowModuleData tmpModuleData : wfModuleDeleteMap.values()) {
        
        ModuleName tmpModuleName = tmpModuleData.getModuleNameObject();
        GlobalModuleData globalModuleData = this.workflowEngine.getModuleData(tmpModuleName.getNameLowerCase());
        if( globalModuleData != null ){
          String userOfTmpModule = globalModuleData.getUser();
          
          // add modules to the relevant list
          if( userOfTmpModule.equalsIgnoreCase(userGroup) ){
            modulesToDeleteInGroup.add(tmpModuleName);
          }
          else if( userSuperGroupEntity != null && userOfTmpModule.equalsIgnoreCase(userSuperGroup) ){
            modulesToDeleteInSuperGroup.add(tmpModuleName);
          }      
          else {
            modulesToDeleteInUser.add(tmpModuleName);
          }
          
          String userNameNullOrNot = CurrentUser.getName() == null ? user : CurrentUser.getName();
          // The global variable key is "<user>@<module name>". It uses the current user's name, or
          // the deleting user when that is null.
          GlobalVariableUtil.deleteGlobalVariableFromModule(userNameNullOrNot+"@"+tmpModuleName.getName(), user);
        } 
        else {
          
          // could not find module in either (group/supergroup/user), put it into user's list
          modulesToDeleteInUser.add(tmpModuleName);   
        }
      }
    
      // The three deletions run in order. An exception in one skips the later ones and lands in
      // the catch below.
      deleteModulesUnderUserEntity(modulesToDeleteInUser, this.userEntity);
      deleteModulesUnderUserEntity(modulesToDeleteInGroup, userGroupEntity);
      deleteModulesUnderUserEntity(modulesToDeleteInSuperGroup, userSuperGroupEntity);
      
    }
    catch( Exception ex ){
   
      LOGGER.error("Ignore errors during delete unused modules ...", ex);
    }
  }


  /**
   * Utility function to do real modules delete
   * 
   * @param modulesToBeDeleted
   * @param userEntity
   * @throws VelnonexException 
   */
  private void deleteModulesUnderUserEntity(Set<ModuleName> modulesToBeDeleted, IBISUserEntity userEntity) throws VelnonexException{
    
    // Empty sets are skipped, so no ModuleDeleter is created for them.
    if( !modulesToBeDeleted.isEmpty() ){
      
      ModuleDeleter moduleDeleter = new ModuleDeleter();
      moduleDeleter.deleteModules(this.suParentUserName, userEntity, modulesToBeDeleted, true, true, false, this.context, this.sendEvents, false);
    }
  }

  
  
  /**
   * @param history
   * @param wfModuleData
   * @return 
   */
  private boolean isUsedByOtherWFOrVersions(VersionHistory history, WorkflowModuleData wfModuleData) {
    List<WorkflowData> otherWorkflowsModuleUsed = new ArrayList<WorkflowData>(this.workflowEngine.getAllTechnicalWorkflowsForModule(wfModuleData.getModuleNameObject().getName()));
    boolean moduleUsedByOtherVersions = false;
    // Remaining versions are scanned only when this workflow is the sole workflow reporting the
    // module. Names are compared ignoring case.
    if( otherWorkflowsModuleUsed.size()==1 && otherWorkflowsModuleUsed.get(0).getWorkflowNameObject().getName().equalsIgnoreCase(parentWorkFowName.getName())){
      
      for (Version version: history.getVersions()) {
        WorkflowVersionData versionData = this.modelDataFacade.getWorkflowVersionData(parentWorkFowName, version.getVersion());
        WorkflowData versionWorkFlowData = versionData.getWorkflowData();
        if(IBISWorkflowEngine.getFirstMatchingModule(versionWorkFlowData, wfModuleData.getModuleNameObject().getName()) != null){
          // The loop keeps going after a match. The result is the same as stopping at the first
          // one.
          moduleUsedByOtherVersions = true;
        }
      }
    }
    
    // Returns true if a remaining version uses the module or any other workflow does. An empty
    // workflow list returns false, so the module is deleted.
    if(moduleUsedByOtherVersions || otherWorkflowsModuleUsed.stream().anyMatch(wf -> !wf.getWorkflowNameObject().getName().equalsIgnoreCase(parentWorkFowName.getName()))){
      return true;
    }
    if(LOGGER.isDebugEnabled()){
      LOGGER.debug(" deleteWorkflowVersions: module not used in another WFs or other versions of the same workflow... delete the module");
    }
    return false;
  }
  
}
