/*
 * Deletes workflows from the server engines, the model store and linked diagrams, and can also
 * delete their now-unused technical modules and the repository files they reference.
 * deleteWorkflows takes each named workflow through a fixed chain of engine and facade calls,
 * collecting removed data, changed link details and events. Only after that loop does it update
 * dependent workflows and publish the events. deleteWorkflowCacheEvent reuses the same path with
 * the context flagged as a cache event, which skips the queue, persistence, audit, event and
 * repository steps. The thread-local user is swapped for the whole call and restored in a finally
 * block.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.DiagramTWFLinkDetails;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.utils.QueueManager;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.LinkedListSet;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.jcr.RepositoryException;

public class WorkflowDeleter {
    private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowDeleter.class);
    /**
     * Both collaborators are looked up once, from the registry singleton, when the instance is
     * built.
     */
    private final IBISWorkflowEngine workflowEngine;
    private final ModelDataFacade modelDataFacade;

    public WorkflowDeleter() {
        workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
        modelDataFacade = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
    }

    /**
     * Names are matched against the engine in lower case; a name the engine doesn't know is only
     * logged. A workflow owned by a different user aborts the call with an exception, but
     * workflows handled earlier in the same collection stay deleted.
     */
    public void deleteWorkflows(String suParentUserName, IBISUserEntity userEntity, Collection<String> workflowNamesToBeDeletedLC, boolean doAuditLogging, boolean deleteWithModulesFlag, ModelChangeContext context, boolean sendEvents, boolean deleteReferencedRepositoryFiles, boolean deleteWorkflowGroupIfEmpty) throws VelnonexException {
        // This check runs before any state changes, so a failing context leaves everything
        // untouched.
        CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator(context);
        boolean isCacheEvent = context.isCacheEvent();
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("deleteWorkflows(..., deleteWithModulesFlag=" + deleteWithModulesFlag + ", " + context + ", sendEvents=" + sendEvents + ", doAuditLogging=" + doAuditLogging + ")");
        }
        // The previous thread-local user is saved here so the finally block at the end can put it
        // back, even when a deletion throws.
        String origThreadLocalUser = IBISController.getInstance().getCurrentThreadThreadLocalData().getUser();
        try {
            IBISController.getInstance().getCurrentThreadThreadLocalData().setUser(userEntity.getUserName());
            List<WorkflowData> removedWorkflowDataList = new ArrayList();
            Vector<DiagramTWFLinkDetails> changedLinkedTWFLinkDetails = new Vector();
            List<EventData> eventDataList = new ArrayList();
            String user = userEntity.getUserName();
            String userDir = ServerComponentRegistry.getInstance().getEventManager().getUserOrUserGroupDir(user);
            boolean updateISEngines = true;
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("deleteWorkflows: userName=" + user + ", userDir=" + userDir + ", updateISEngines=" + updateISEngines);
            }
            boolean deleteFlagAlwaysTrue = true;
            for (String wfNameLC : workflowNamesToBeDeletedLC) {
                Tracer.debugf("deleteWorkflows: found workflow=%s", wfNameLC);
                WorkflowData workflowDataToRemove = this.workflowEngine.getWorkflowData(wfNameLC);
                if (workflowDataToRemove != null) {
                    Tracer.debugf("deleteWorkflows: testWorkflowData.getUser()=%s", workflowDataToRemove.getUser());
                    // Ownership is an exact, case-sensitive comparison with the acting user's
                    // name. The exception key depends on whether the actual owner is a single user
                    // or a user group.
                    if (!workflowDataToRemove.getUser().equals(user)) {
                        Tracer.debug("Set exceptionKey to WorkflowNameAlreadyExistsForUser");
                        String exceptionKey = IBISUserEngine.getInstance().isUser(workflowDataToRemove.getUser()) ? "WorkflowNameAlreadyExistsForUser" : "WorkflowNameAlreadyExistsForUserGroup";
                        throw new VelnonexException(exceptionKey, new String[]{workflowDataToRemove.getWorkflowName(), workflowDataToRemove.getUser()});
                    }
                }

                if (workflowDataToRemove != null) {
                    String wfName = workflowDataToRemove.getWorkflowNameObject().getName();
                    Tracer.debugf("deleteWorkflows: delete workflow '%s'", wfName);
                    // The data is kept in this list so the post-loop pass can still read each
                    // removed workflow's type and links after it is gone from the engine.
                    removedWorkflowDataList.add(workflowDataToRemove);
                    this.workflowEngine.deleteWorkflowInServerEngines(workflowDataToRemove, context);
                    // For cache events, this step is skipped, as are the persistent removal, audit
                    // log, events and repository cleanup below. The in-memory engine removals
                    // still run.
                    if (!isCacheEvent) {
                        QueueManager.deleteProcessByWorkflowName(suParentUserName, workflowDataToRemove.getUser(), workflowDataToRemove.getWorkflowName());
                    }

                    // deleteLinks fills changedLinkedTWFLinkDetails. That vector is only used
                    // after the loop, to update the linked diagrams.
                    this.workflowEngine.getWFLinks().deleteLinks(workflowDataToRemove, changedLinkedTWFLinkDetails, context.getLoginUser());
                    Set<String> modulesChangedDuringModuleRename = new HashSet<>();
                    this.workflowEngine.deleteSelectWorkflow(user, wfName, context.getClientUID(), modulesChangedDuringModuleRename);
                    this.workflowEngine.getActiveWorkflows().removeActiveWorkflow(workflowDataToRemove.getUser(), wfName);
                    this.workflowEngine.removeFromWorkflowTables(wfName, workflowDataToRemove.getWorkflowType(), true);
                    if (!isCacheEvent) {
                        this.modelDataFacade.removeWorkflow(workflowDataToRemove, deleteWorkflowGroupIfEmpty);
                    }

                    // Removing the empty group from the engine's group map also happens for cache
                    // events. Only the persistent removal above depends on the flag.
                    if (deleteWorkflowGroupIfEmpty && this.workflowEngine.checkIfWorkflowGroupIsEmpty(workflowDataToRemove)) {
                        Tracer.debugf("removing now empty workflow group with identifier '%s'", workflowDataToRemove.getWorkflowGroupIdentifier());
                        this.workflowEngine.getWorkflowGroups().remove(workflowDataToRemove.getWorkflowGroupIdentifier());
                    }

                    if (doAuditLogging && !isCacheEvent) {
                        this.workflowEngine.writeAuditLogEntry("AuditLogDeleteWorkflow", workflowDataToRemove.getWorkflowName(), context.getLoginUser(), suParentUserName, workflowDataToRemove.getUser(), true, null);
                    }

                    if (sendEvents && !isCacheEvent) {
                        // Events are only collected here. They get their timestamp and are
                        // published after every workflow and dependent diagram has been processed.
                        eventDataList.add(new EventData("WorkflowEvent", "ObjectDeletion", workflowDataToRemove.getWorkflowName(), "-1", workflowDataToRemove.getUser(), null, context.getClientUID()));
                    }

                    if (deleteWithModulesFlag) {
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("deleteWorkflows: delete modules if possible");
                        }

                        // The map is keyed by module name, so a module that appears several times
                        // in the workflow's module list is considered only once.
                        Map<ModuleName, WorkflowModuleData> wfModuleDeleteMap = new HashMap();
                        for (WorkflowModuleData wfModuleData : workflowDataToRemove.getModuleList()) {
                            if (wfModuleData.isModuleTypeTechnical() && !wfModuleDeleteMap.containsKey(wfModuleData.getModuleNameObject())) {
                                if (Tracer.isDebugEnabled()) {
                                    Tracer.debug("deleteWorkflows: wfModuleName=" + wfModuleData.getModuleName());
                                }

                                // This lookup happens after the workflow was taken out of the
                                // engine tables above. An empty result marks the module for
                                // deletion.
                                Collection technicalWFSet = this.workflowEngine.getAllTechnicalWorkflowsForModule(wfModuleData.getModuleName());
                                if (technicalWFSet.isEmpty()) {
                                    if (Tracer.isDebugEnabled()) {
                                        Tracer.debug(" deleteWorkflows: module not used in another WFs ... delete the module");
                                    }

                                    wfModuleDeleteMap.put(wfModuleData.getModuleNameObject(), wfModuleData);
                                }
                            }
                        }

                        if (!wfModuleDeleteMap.isEmpty()) {
                            // Any failure while deleting modules is logged and swallowed, so the
                            // workflow deletion and the remaining steps still go ahead.
                            try {
                                String userGroup = userEntity.getUserGroup();
                                // userSuperGroup starts as an empty string and may become null if
                                // the group has no parent group. The entity checks below guard
                                // both cases.
                                String userSuperGroup = "";
                                IBISUserEntity userGroupEntity = null;
                                IBISUserEntity userSuperGroupEntity = null;
                                if (userGroup != null) {
                                    userGroupEntity = IBISUserEngine.getInstance().getUserGroup(userGroup);
                                    if (userGroupEntity != null) {
                                        userSuperGroup = userGroupEntity.getUserGroup();
                                        if (userSuperGroup != null) {
                                            userSuperGroupEntity = IBISUserEngine.getInstance().getUserGroup(userSuperGroup);
                                        }

                                        if (Tracer.isDebugEnabled() && userSuperGroupEntity == null) {
                                            Tracer.debug("deleteWorkflows: userSuperGroupEntity == null");
                                        }
                                    } else if (Tracer.isDebugEnabled()) {
                                        Tracer.debug("deleteWorkflows: userGroupEntity == null");
                                    }
                                }

                                if (Tracer.isDebugEnabled()) {
                                    Tracer.debug("deleteWorkflows: delete ... userGroup=" + userGroup + ", userSuperGroup=" + userSuperGroup);
                                }

                                Set<ModuleName> modulesToDeleteInUser = new HashSet();
                                Set<ModuleName> modulesToDeleteInGroup = new HashSet();
                                Set<ModuleName> modulesToDeleteInSuperGroup = new HashSet();
                                for (WorkflowModuleData tmpModuleData : wfModuleDeleteMap.values()) {
                                    ModuleName tmpModuleName = tmpModuleData.getModuleNameObject();
                                    GlobalModuleData globalModuleData = this.workflowEngine.getModuleData(tmpModuleName.getNameLowerCase());
                                    if (globalModuleData != null) {
                                        String userOfTmpModule = globalModuleData.getUser();
                                        if (Tracer.isDebugEnabled()) {
                                            Tracer.debug("deleteWorkflows: module '" + tmpModuleName.getName() + "' has user '" + userOfTmpModule + "'");
                                        }

                                        // The owner is compared case-insensitively, with the group
                                        // checked first, then the super group; anything else lands
                                        // in the user's set. Example: for a user in group g1 under
                                        // sg, a module owned by "G1" goes to the group set and one
                                        // owned by "sg" to the super-group set.
                                        if (userGroupEntity != null && userOfTmpModule.equalsIgnoreCase(userGroup)) {
                                            modulesToDeleteInGroup.add(tmpModuleName);
                                        } else if (userSuperGroupEntity != null && userOfTmpModule.equalsIgnoreCase(userSuperGroup)) {
                                            modulesToDeleteInSuperGroup.add(tmpModuleName);
                                        } else {
                                            modulesToDeleteInUser.add(tmpModuleName);
                                        }

                                        // The global variable key is "<name>@<module>". Example:
                                        // with no CurrentUser name, user "alice" and module "Mod",
                                        // the key is "alice@Mod".
                                        String userNameNullOrNot = CurrentUser.getName() == null ? user : CurrentUser.getName();
                                        GlobalVariableUtil.deleteGlobalVariableFromModule(userNameNullOrNot + "@" + tmpModuleName.getName(), user);
                                    } else {
                                        // A module the engine has no global data for is still
                                        // deleted, in the user's own scope.
                                        modulesToDeleteInUser.add(tmpModuleName);
                                    }
                                }

                                // Each owner scope gets its own ModuleDeleter call with the
                                // matching entity, so modules are deleted under the user, group or
                                // super group that owns them.
                                ModuleDeleter moduleDeleter;
                                if (!modulesToDeleteInUser.isEmpty()) {
                                    moduleDeleter = new ModuleDeleter();
                                    moduleDeleter.deleteModules(suParentUserName, userEntity, modulesToDeleteInUser, true, true, false, context, sendEvents, false);
                                }

                                if (!modulesToDeleteInGroup.isEmpty()) {
                                    moduleDeleter = new ModuleDeleter();
                                    moduleDeleter.deleteModules(suParentUserName, userGroupEntity, modulesToDeleteInGroup, true, true, false, context, sendEvents, false);
                                }

                                if (!modulesToDeleteInSuperGroup.isEmpty()) {
                                    moduleDeleter = new ModuleDeleter();
                                    moduleDeleter.deleteModules(suParentUserName, userSuperGroupEntity, modulesToDeleteInSuperGroup, true, true, false, context, sendEvents, false);
                                }
                            } catch (Exception ex) {
                                Tracer.error("Ignore errors during delete unused modules ...", ex);
                            }
                        }
                    }

                    if (!isCacheEvent) {
                        LinkedListSet<String> unitTests = workflowDataToRemove.getTestCases();
                        String repositoryPath;
                        IBISNode node;
                        // Each unit test is deleted and committed on its own. A
                        // RepositoryException only skips that test, while any other exception ends
                        // the whole unit-test loop. In every case the workspace is logged off.
                        if (unitTests != null && !unitTests.isEmpty() && deleteReferencedRepositoryFiles) {
                            IBISWorkspaceHandler wsh = null;

                            try {
                                wsh = ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS(context.getLoginUser());

                                for (String unitTestUUID : unitTests) {
                                    try {
                                        node = wsh.getObjectNodeByUUID(unitTestUUID, null, null);
                                        wsh.deleteObject(node, null);
                                        wsh.commit();
                                        Tracer.debug("deleteWorkflows: deleted unit test [" + unitTestUUID + "]");
                                    } catch (RepositoryException e) {
                                        Tracer.warn("deleteWorkflows: unable to delete unit test [" + unitTestUUID + "]", e);
                                    }
                                }
                            } catch (Exception e) {
                                Tracer.warn("deleteWorkflows: error deleting unit tests!", e);
                            } finally {
                                if (wsh != null) {
                                    wsh.logoff();
                                }

                            }
                        }

                        // Schemas of a constraints diagram are deleted by repository path. Here
                        // only RepositoryException is caught per schema, so any other exception
                        // leaves deleteWorkflows after the logoff.
                        if (workflowDataToRemove.getWorkflowType().equals("constraintsdiagram") && deleteReferencedRepositoryFiles) {
                            IBISWorkspaceHandler wsh = ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS(context.getLoginUser());
                            try {
                                repositoryPath = "";

                                for (WorkflowSchema path : workflowDataToRemove.getSchemas()) {
                                    try {
                                        if (null != path.getRepositoryObject()) {
                                            repositoryPath = path.getRepositoryObject().getPath();
                                            node = wsh.getObjectNodeByPath(repositoryPath, null, null);
                                            wsh.deleteObject(node, null);
                                            wsh.commit();
                                            Tracer.debug("deleteWorkflows: deleted xsd schema from repository[" + repositoryPath + "]");
                                        } else {
                                            Tracer.warn("deleteWorkflows: unable to delete xsd schema of BOD [" + repositoryPath + "]");
                                        }
                                    } catch (RepositoryException e) {
                                        Tracer.warn("deleteWorkflows: unable to delete xsd schema of BOD [" + repositoryPath + "]", e);
                                    }
                                }
                            } finally {
                                wsh.logoff();
                            }
                        }
                    }
                } else {
                    Tracer.warn("deleteWorkflows: workflow '" + wfNameLC + "' not found in workflowEngine");
                }
            }

            // Keys from several result maps are merged here. A later map overwrites an earlier
            // entry with the same key, so each dependent workflow is saved only once below.
            Hashtable<String, WorkflowData> changedDependentWFs = new Hashtable();
            for (WorkflowData wfData : removedWorkflowDataList) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("deleteWorkflows: post-update ..." + wfData.getWorkflowName());
                }

                // For removed system diagrams and organigrams, swim-lane links in BPDs are
                // renamed. For removed BPDs and process maps, the BPD links are deleted instead.
                if (wfData.getWorkflowType().equals("systemdiagram") || wfData.getWorkflowType().equals("organigram")) {
                    Hashtable<String, WorkflowData> tmpChangedWFs = this.workflowEngine.getWFLinks().renameSystemResourceNameInBPDSwimLaneLinks(suParentUserName, user, wfData, true, context);
                    changedDependentWFs.putAll(tmpChangedWFs);
                }

                if (wfData.getWorkflowType().equals("bpd") || wfData.getWorkflowType().equals("processmap")) {
                    Hashtable<String, WorkflowData> tmpChangedWFs = this.workflowEngine.getWFLinks().deleteBPDLinks(suParentUserName, user, wfData, context);
                    changedDependentWFs.putAll(tmpChangedWFs);
                }
            }

            // Linked diagrams are updated only when link-change visualisation is configured and
            // deleteLinks actually reported changes.
            if (!isCacheEvent && ServerConfiguration.isVisualizeLinkChanges() && !changedLinkedTWFLinkDetails.isEmpty()) {
                Hashtable<String, WorkflowData> tmpChangedWFs = this.workflowEngine.getWFLinks().updateChangedLinkedDiagrams(changedLinkedTWFLinkDetails, suParentUserName, user, context, false);
                changedDependentWFs.putAll(tmpChangedWFs);
            }

            if (!isCacheEvent) {
                for (WorkflowData wfData : changedDependentWFs.values()) {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("deleteWorkflows: updating workflow data in cache for changed dependent workflow " + wfData.getWorkflowName());
                    }

                    // Dependent workflows changed by the link updates are written back through the
                    // AAC model facade, and only outside cache events.
                    IBISCore.getAACModelDataFacade().setWorkflowData(wfData);
                }
            }

            if (sendEvents && !isCacheEvent) {
                for (EventData eventData : eventDataList) {
                    // The timestamp is set at publish time, not when the event was collected
                    // inside the loop.
                    eventData.setEventTimeDateToCurrentDate();
                    ServerComponentRegistry.getInstance().getEventManager().publishEvent(context.getClientUID(), eventData);
                }
            }

            if (Tracer.isDebugEnabled()) {
                Tracer.debug("deleteWorkflows -> return OK");
            }
        } finally {
            // This runs whether the deletion succeeded or threw, so the thread never keeps the
            // acting user as its current user.
            IBISController.getInstance().getCurrentThreadThreadLocalData().setUser(origThreadLocalUser);
        }

    }

    /**
     * Replays a workflow deletion received as a cache event. It runs deleteWorkflows without audit
     * logging, module deletion, events or repository cleanup, and it logs any exception instead of
     * passing it on.
     */
    public void deleteWorkflowCacheEvent(String key, WorkflowData workflowData) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("deleteWorkflowCacheEvent(key=" + key + " ...)");
        }

        // This is only a warning; the deletion still goes ahead while the engine is initialising.
        if (this.workflowEngine.isInitInProgress()) {
            Tracer.warn("deleteWorkflowCacheEvent called while init in progress");
        }

        try {
            String wfUser = workflowData.getUser();
            IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(wfUser);
            // The name is lower-cased because deleteWorkflows looks workflows up in the engine by
            // lower-case name.
            List<String> wfNamesToBeDeletedLC = Collections.singletonList(workflowData.getWorkflowName().toLowerCase());
            WorkflowDeleter workflowDeleter = new WorkflowDeleter();
            ModelChangeContext context = new ModelChangeContext(wfUser);
            // This flag is what makes deleteWorkflows skip its persistence, queue, audit, event
            // and repository steps.
            context.setCacheEvent(true);
            // The group is removed from the engine only if the AAC facade no longer knows the
            // workflow's group.
            boolean deleteWorkflowGroupIfEmpty = IBISCore.getAACModelDataFacade().getWorkflowGroup(workflowData.getWorkflowGroupIdentifier()) == null;
            workflowDeleter.deleteWorkflows(null, userEntity, wfNamesToBeDeletedLC, false, false, context, false, false, deleteWorkflowGroupIfEmpty);
        } catch (Exception ex) {
            Tracer.error("deleteWorkflowCacheEvent: exception ignored ...", ex);
        }

    }
}
