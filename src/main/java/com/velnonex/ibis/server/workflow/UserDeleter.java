/*
 * Deletes a user or a user group together with what belongs to it: the processes it owns in the
 * queue log, its workflows and modules, its tags and its stored account. When asked, it also
 * rewrites references to the name in version histories, plugin records and logs, and clears the
 * name's repository files. The two shorter overloads fill in defaults and end in the six-argument
 * deleteUserOrUserGroup, which needs the coordinated cluster lock and branches on internal versus
 * external identity provider and on user versus group. Group deletion removes the matching members
 * directly and recurses into matching subgroups.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.server.data.Version;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.datafacade.UserDataFacade;
import com.velnonex.ibis.server.datafacade.UserTagsFacade;
import com.velnonex.ibis.server.log.IBISLogsDAO;
import com.velnonex.ibis.server.log.QueueLogRefresher;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.repository.RepositoryHandler;
import com.velnonex.ibis.server.user.VelnonexIdentityProviderImpl;
import com.velnonex.ibis.server.user.UserChangeEvent;
import com.velnonex.ibis.server.utils.QueueManager;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * implements the complex delete.
 * It removes all artifacts an ibis user has in the system including:
 * <li> all workflows </li>
 * <li> all modules </li>
 */
public class UserDeleter {

    private static final IBISTracer Tracer = IBISTracer.getTracer(UserDeleter.class);

    /**
     * Key passed to updateDeletedUserOrGroupInLogsDatabase when a deleted name is written into the
     * logs database.
     */
    private static final String UPDATE_DELETED_USER_IN_TABLE = "AuditLogDeletedUser";
    /**
     * Both engines are fetched once when the instance is created, so the registry must be
     * populated before a UserDeleter is constructed.
     */
    private final IBISUserEngine userEngine = IBISUserEngine.getInstance();
    private final IBISWorkflowEngine workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();

    /**
     * Placeholder written in place of a deleted user's name in version histories and plugin
     * last-update records.
     */
    private static final String DELETED_USER = "DELETED_USER";

    /**
     * Deletes a user or group and all artifacts belonging to him, such as
     * workflows and modules.
     *
     * @param suParentUserName   the su user
     * @param userOrGroupToBeDeleted the user or user group to be deleted
     * @param context the {@link ModelChangeContext} with additional infos
     * @throws VelnonexException
     */
    public void deleteUserOrUserGroup(String suParentUserName, IBISUserEntity userOrGroupToBeDeleted, ModelChangeContext context) throws VelnonexException {
        // Uses the USER_DELETED event type, which skips the extra inactive-user audit entry
        // written for USER_DELETED_INACTIVE.
        deleteUserOrUserGroup(suParentUserName, userOrGroupToBeDeleted, context, UserChangeEvent.EventType.USER_DELETED);
    }

    /**
     * Deletes a user or user group
     * @param suParentUserName   the su user
     * @param userOrGroupToBeDeleted the group or user to be deleted
     * @param context the model change context
     * @param eventType the event how the deletion was triggered. this information is needed
     * 				because the implementation differs for explicit deletion or
     * 				deleting inactive users
     * @throws VelnonexException
     */
    public void deleteUserOrUserGroup(String suParentUserName, IBISUserEntity userOrGroupToBeDeleted, ModelChangeContext context, UserChangeEvent.EventType eventType) throws VelnonexException{
        // With both flags false, references in histories, plugins and logs stay as they are, and
        // repository files are kept.
        deleteUserOrUserGroup(suParentUserName, userOrGroupToBeDeleted, context, eventType, false, false);
    }

    /**
     * Deletes a user or user group
     * @param suParentUserName   the su user
     * @param userOrGroupToBeDeleted the group or user to be deleted
     * @param context the model change context
     * @param eventType the event how the deletion was triggered. this information is needed
     * 				because the implementation differs for explicit deletion or
     * 				deleting inactive users
     * @param deleteReferences if set to true, all references to the user will be deleted
     * @param deleteRepoFiles if set to true, the repository files of the user will be cleaned up
     * @throws VelnonexException
     */
    public void deleteUserOrUserGroup(String suParentUserName, IBISUserEntity userOrGroupToBeDeleted, ModelChangeContext context, UserChangeEvent.EventType eventType, boolean deleteReferences, boolean deleteRepoFiles) throws VelnonexException{

        // A null entity is a silent no-op: no lock check, no event and no audit entry.
        if (userOrGroupToBeDeleted == null) {
            return;
        }

        String nameOfUserOrGroupToBeDeleted = userOrGroupToBeDeleted.getUserName();

        Tracer.debugf("deleteUserOrUserGroup: user=%s", nameOfUserOrGroupToBeDeleted);

        // Runs before name validation, so a missing lock or a non-coordinator node fails with no
        // audit entry.
        CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator(context);

        // Chosen once, because the same action key is used both for the failure entry below and
        // for the success entry at the end.
        String auditActionString = userOrGroupToBeDeleted.isGroup() ? "AuditLogDeleteUserGroup" : "AuditLogDeleteUser";

        // we don't allow to delete the root user, the admin group or the logged-in user
        try {
            // A rejected name is written to the audit log as unsuccessful, with the exception's
            // formatted message, and then rethrown, so nothing has been removed at that point.
            throwExceptionIfInvalidUserToBeDeleted(nameOfUserOrGroupToBeDeleted, context.getLoginUser());
        } catch (VelnonexException ex) {
            IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog(auditActionString, nameOfUserOrGroupToBeDeleted,
                System.currentTimeMillis(), false, ex.getFormattedMessageForLog(), context.getLoginUser(), suParentUserName);
            throw ex;
        }

        //fire user delete event
        this.userEngine.fireUserChange(new UserChangeEvent(eventType, userOrGroupToBeDeleted, null));

        // The change event for the entity itself has already been fired at this point, before
        // anything is removed. This branch handles the built-in identity provider, where accounts
        // live in the user data facade.
        if (!this.userEngine.isExternalIdentityProvider()) {

        // Wraps the user data facade and is used to remove accounts from the identity provider
        // storage.
        VelnonexIdentityProviderImpl velnonexIdentityProvider = new VelnonexIdentityProviderImpl(getUserDataFacade());

            if (!userOrGroupToBeDeleted.isGroup()) {
                Tracer.debugf("Delete user '%s'", nameOfUserOrGroupToBeDeleted);
                // this is a user deletion
                if (this.userEngine.isUser(nameOfUserOrGroupToBeDeleted) && userOrGroupToBeDeleted.isNonSystemUser()) {
                    // Workflows, modules and the identity provider entry are removed only for a
                    // known user that is not a system user, but tags and the stored record below
                    // are removed in every case.
                    removeWorkflowsAndModulesForUser(suParentUserName, userOrGroupToBeDeleted, deleteReferences);
                    // remove from IDP storage only if user also exists in repository
                    velnonexIdentityProvider.removeUser(nameOfUserOrGroupToBeDeleted);
                }

                removeTags(userOrGroupToBeDeleted);

                removeUserInternal(nameOfUserOrGroupToBeDeleted);

                // Repository cleanup happens only when requested, and only after the stored user
                // record is gone.
                if (deleteRepoFiles) {
                    userdataCleanUpInRepositoryForGDPR(nameOfUserOrGroupToBeDeleted);
                }

            } else {
                Tracer.debugf("Delete group '%s'", nameOfUserOrGroupToBeDeleted);
                // this is a group deletion. delete all assigned artifacts and users of the group
                List<IBISUserEntity> removedUsersAndGroups = new ArrayList<>();
                // Scans every stored user name and matches only users whose direct group equals
                // the deleted name. Members of nested groups are reached through the recursion
                // over subgroups below.
                for (String tmpUserName : getUserDataFacade().getUserNames()) {
                    IBISUserEntity tmpUserEntity = this.userEngine.getUser(tmpUserName);
                    if (tmpUserEntity != null && tmpUserEntity.getUserGroup().equals(nameOfUserOrGroupToBeDeleted)) {
                        // Each member gets its own removal steps and its own change event, and its
                        // name is always written into the logs database, even when
                        // deleteReferences is false.
                        Tracer.debugf("Delete group '%s': Remove contained user '%s'", nameOfUserOrGroupToBeDeleted, tmpUserName);
                        // remove workflows AND modules
                        removeWorkflowsAndModulesForUser(suParentUserName, tmpUserEntity, deleteReferences);
                        velnonexIdentityProvider.removeUser(tmpUserName);

                        removeTags(tmpUserEntity);

                        removeUserInternal(tmpUserName);

                        this.userEngine.fireUserChange(new UserChangeEvent(eventType, tmpUserEntity, null) );

                        // Members are collected so that the attic is cleared once for the whole
                        // group, after the loop.
                        removedUsersAndGroups.add(tmpUserEntity);

                        if (deleteRepoFiles) {
                            userdataCleanUpInRepositoryForGDPR(tmpUserName);
                        }

                        // Update the logs database
                        IBISController.getInstance().getLoggerInstance().logsDAO.updateDeletedUserOrGroupInLogsDatabase(tmpUserName, UPDATE_DELETED_USER_IN_TABLE);
                    }
                }
                // Each matching subgroup is deleted by a full recursive call, which repeats the
                // lock check and writes its own event, broadcast and audit entry. Only the
                // subgroup entity itself is added to this level's list.
                for (String tmpGroupName : getUserDataFacade().getUserGroupNames()) {
                    IBISUserEntity tmpGroupEntity = this.userEngine.getUserGroup(tmpGroupName);
                    if (tmpGroupEntity != null && tmpGroupEntity.getUserGroup().equals(nameOfUserOrGroupToBeDeleted)) {
                        Tracer.debugf("Delete group '%s': Remove contained group '%s'", nameOfUserOrGroupToBeDeleted, tmpGroupEntity.getUserName());
                        // recursively remove artifact for this sub-group
                        deleteUserOrUserGroup(suParentUserName, tmpGroupEntity, context, eventType, deleteReferences, deleteRepoFiles);
                        removedUsersAndGroups.add(tmpGroupEntity);
                    }
                }
                // now finally remove the group entity itself
                Tracer.debugf("Delete group '%s': Remove group itself", nameOfUserOrGroupToBeDeleted);
                // The group's own workflows and modules are removed with deleteReferences false,
                // so references to the group name in histories and logs are left in place.
                removeWorkflowsAndModulesForUser(suParentUserName, userOrGroupToBeDeleted, false);
                removedUsersAndGroups.add(userOrGroupToBeDeleted);
                // Example: for group g with users u1 and u2 and subgroup s, the list passed here
                // is [u1, u2, s, g]. Members of s were handled by the recursive call for s.
                getModelDataFacade().clearAttic(removedUsersAndGroups);

                removeTags(userOrGroupToBeDeleted);

                removeUserGroupInternal(nameOfUserOrGroupToBeDeleted);
            }
            // Extra entry only for inactive-user deletions, and only when the controller exists.
            // The deleted name is recorded as the acting user.
            if ((IBISController.isControllerCreated()) && (eventType == UserChangeEvent.EventType.USER_DELETED_INACTIVE)){
                IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogDeleteInactiveUser", nameOfUserOrGroupToBeDeleted,
                    System.currentTimeMillis(), true, "", nameOfUserOrGroupToBeDeleted, suParentUserName);

            }
            if (userOrGroupToBeDeleted.isGroup()) {
                // After a group deletion, the engine's additional group assignments are refreshed
                // for the removed group name.
                userEngine.refreshAdditionalUserGroups(nameOfUserOrGroupToBeDeleted, null, true);
            }
        } else {
            // External identity provider: members are found in the engine's user map instead of
            // the data facade, and there is no subgroup recursion or attic clearing here.
            if (userOrGroupToBeDeleted.isGroup()) {
                for (Map.Entry<String, IBISUserEntity> tmpUserEntity : this.userEngine.getUsers().entrySet()) {
                    if (tmpUserEntity != null && tmpUserEntity.getValue() != null && nameOfUserOrGroupToBeDeleted.equals(tmpUserEntity.getValue().getUserGroup())) {
                        Tracer.debugf("Delete group '%s': Remove contained user '%s'", nameOfUserOrGroupToBeDeleted, tmpUserEntity.getKey());
                        // remove workflows AND modules
                        removeWorkflowsAndModulesForUser(suParentUserName, tmpUserEntity.getValue(), deleteReferences);

                        removeTags(tmpUserEntity.getValue());

                        removeUserInternal(tmpUserEntity.getKey());
                        // The account is removed at the external provider after the local record,
                        // and a change event is fired for each member.
                        this.userEngine.getIdentityProviderUser().removeUser(tmpUserEntity.getKey());
                        this.userEngine.fireUserChange(new UserChangeEvent(eventType, tmpUserEntity.getValue(), null) );
                        if (deleteRepoFiles) {
                            userdataCleanUpInRepositoryForGDPR(tmpUserEntity.getKey());
                        }
                    }
                }
                // The provider identifies the group by its UUID attribute, not by its name. The
                // group and user lists are then reloaded from the provider so that the engine's
                // cached lists no longer contain removed entries.
                this.userEngine.getIdentityProviderUserGroup().removeGroup(userOrGroupToBeDeleted.getAttr("UUID"));
                // Refresh user list and user group list
                this.userEngine.getUserGroupsFromIdentityProvider();
                this.userEngine.getUsersFromIdentityProvider();
            } else {
                 // remove workflows AND modules
                removeWorkflowsAndModulesForUser(suParentUserName, userOrGroupToBeDeleted, deleteReferences);
                // The provider entry is removed, and the user list reloaded, before the tags and
                // the local record are removed.
                this.userEngine.getIdentityProviderUser().removeUser(nameOfUserOrGroupToBeDeleted);
                // Refresh user list
                this.userEngine.getUsersFromIdentityProvider();

                removeTags(userOrGroupToBeDeleted);

                removeUserInternal(nameOfUserOrGroupToBeDeleted);
                if (deleteRepoFiles) {
                    userdataCleanUpInRepositoryForGDPR(nameOfUserOrGroupToBeDeleted);
                }
            }
        }
        // broadcast change here
        ServerComponentRegistry.getInstance().getEventManager().publishEvent(
            new EventData("UserEvent", "ObjectDeletion", nameOfUserOrGroupToBeDeleted, "-1", context.getLoginUser(),
                "user", context.getClientUID()));

        // Reached from every branch once no exception has been thrown: the deletion has already
        // been broadcast as a UserEvent/ObjectDeletion with version "-1", and this writes the
        // success audit entry.
        IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog(auditActionString,
            nameOfUserOrGroupToBeDeleted, System.currentTimeMillis(), true, "", context.getLoginUser(), suParentUserName);
    }

    /**
     * Public, so it can also be called without a full deletion. It logs into the repository as
     * root and hands the name to the workspace handler's cleanup.
     */
    public void userdataCleanUpInRepositoryForGDPR(String nameOfUserOrGroupToBeDeleted) {
        Tracer.debugf("clear repository files of the user %s", nameOfUserOrGroupToBeDeleted);

        RepositoryHandler repositoryHandler = ServerComponentRegistry.getInstance().getRepositoryHandler();
        IBISWorkspaceHandler wsh = repositoryHandler.loginIBIS("root");
        wsh.userdataCleanUpInRepositoryForGDPR(nameOfUserOrGroupToBeDeleted);
    }

    /**
     * Comparisons are exact and case-sensitive. For example, "admin" fails with
     * NoAdminUserGroupDelete and "Root" passes this check. A user cannot delete the account they
     * are logged in with.
     */
    private void throwExceptionIfInvalidUserToBeDeleted (String nameOfUserOrGroupToBeDeleted, String loginUser) throws VelnonexException {

        if (nameOfUserOrGroupToBeDeleted.equals("root")) {
            throw new VelnonexException("NoAdminUserDelete");
        }

        if(nameOfUserOrGroupToBeDeleted.equals("admin")){
        	throw new VelnonexException("NoAdminUserGroupDelete");
        }

        if (nameOfUserOrGroupToBeDeleted.equals(loginUser)) {
            throw new VelnonexException("NoUserDelete", nameOfUserOrGroupToBeDeleted);
        }
    }


    /**
     * removes the processes, workflows and modules of the user/group
     * @param suParentUserName the name of the sudo user -> used for su identification
     * @param userEntity the entity of the user
     * @param deleteReferences if set to true, all references to the user will be deleted
     */
    private void removeWorkflowsAndModulesForUser(String suParentUserName, IBISUserEntity userEntity, boolean deleteReferences) {

        // Used for users and for groups alike, since workflows and modules are looked up by the
        // entity's name.
        String userName = userEntity.getUserName();
        Tracer.debugf("removeWorkflowsAndModulesForUser --> userName=%s", userName);

        // Every failure inside is traced and swallowed, so the caller goes on to remove the
        // account even when some artifacts could not be deleted.
        try {

            IBISLogsDAO logsDAO = IBISController.getInstance().getLoggerInstance().logsDAO;
            // The queue log is refreshed before it is queried by owner.
            QueueLogRefresher refresher = new QueueLogRefresher();
            refresher.refresh();
            // Several queue entries can share one process id. Example: entries with ids 7, 7 and 9
            // lead to deleting process 7 once and process 9 once.
            Set<Long> processIds = new HashSet<>();

            List<QueueData> queueDataList = logsDAO.getQueueLogDataByOwner(userName);

            for (QueueData qd : queueDataList) {
                long processId = qd.getProcessId();
                if (!processIds.contains(processId)) {
                    processIds.add(processId);
                    QueueManager.deleteProcessById(suParentUserName, userName, processId);
                }
            }

            // first delete all diagrams from user...
            List<WorkflowData> userWFs = this.workflowEngine.getWorkflowsForUserOrUserGroup(userName);

            WorkflowDeleter workflowDeleter  = new WorkflowDeleter();

            // Each workflow is deleted in its own call, by its lower-case name, with a fresh
            // ModelChangeContext built from the owner's name.
            for (int cnt = 0; cnt < userWFs.size(); ++cnt) {
                WorkflowData tmpWorkflowData = userWFs.get(cnt);
                Tracer.debugf("%s.) removeWorkflowsAndModulesForUser -> delete workflow %s", cnt, tmpWorkflowData);
                workflowDeleter.deleteWorkflows(
                    suParentUserName,
                    userEntity,
                    Collections.singletonList(tmpWorkflowData.getWorkflowNameObject().getNameLowerCase()),
                    true,
                    false,
                    new ModelChangeContext(userName),
                    true,
                    true,
                        true);
            }

            // ... then all modules from user
            Collection<GlobalModuleData> userModules = this.workflowEngine.getModulesForUserOrUserGroup(userName);
            // Modules are deleted after all workflows, one call per module, each with a new
            // ModelChangeContext for the owner.
            ModuleDeleter moduleDeleter = new ModuleDeleter();
            for (GlobalModuleData tmpModuleData : userModules) {
                Tracer.debugf("removeWorkflowsAndModulesForUser -> delete module %s", tmpModuleData);
                moduleDeleter.deleteModule(
                        suParentUserName,
                        userEntity,
                        tmpModuleData.getModuleNameObject(),
                        true,
                        false,
                        true,
                        new ModelChangeContext(userName),
                        true,
                        false);
            }

            // References are rewritten only after the owned artifacts are gone. A failure here is
            // swallowed by the same catch block.
            if (deleteReferences) {
                userDataCleanUpForGDPR(userName);
            }
        } catch (Exception ex) {
            Tracer.errorf(ex, "removeWorkflowsAndModulesForUser: error removing workflows/modules for user '%s'", userName);
        }

        Tracer.debugf("DONE with removeWorkflowsAndModulesForUser --> userName =%s", userName);
    }

    /**
     * Public entry for rewriting references without deleting anything else. It runs four rewrites
     * in turn, and the two history rewrites catch their own exceptions, so a failure there does
     * not stop the plugin and log updates.
     */
    public void userDataCleanUpForGDPR(String userName) {
        updateModuleVersionHistoryForUser(userName);
        updateDiagramVersionHistory(userName);
        updatePluginLastUpdateUser(userName);
        updateLogsDatabaseUserInformation(userName);
    }

    private void updateLogsDatabaseUserInformation(String userName) {
        IBISController.getInstance().getLoggerInstance().logsDAO.updateDeletedUserOrGroupInLogsDatabase(userName, UPDATE_DELETED_USER_IN_TABLE);
    }

    private void updatePluginLastUpdateUser(String userName) {
        ServerComponentRegistry.getInstance().getPluginEngine().updatePluginLastUpdateUser(userName, DELETED_USER);
    }

    private void updateModuleVersionHistoryForUser(String userName) {
        try {
            // Walks every module, not only those the user owned, because any module may have
            // versions checked in by the user.
            Enumeration<GlobalModuleData> allModules = workflowEngine.getAllModules();
            while (allModules.hasMoreElements()) {
                GlobalModuleData moduleData = allModules.nextElement();
                VersionHistory moduleVersionHistory = IBISCore.getAACModelDataFacade().getModuleVersionHistory(moduleData.getModuleNameObject(), false);
                if (moduleVersionHistory != null && moduleVersionHistory.getVersions() != null) {
                    // Example: versions checked in by alice, bob and ALICE, cleaned for "alice",
                    // become DELETED_USER, bob and DELETED_USER, and the history is stored back.
                    List<Version> newVersionHistory = moduleVersionHistory.getVersions().stream()
                        .map(version -> updateVersionForDeletedUser(version, userName))
                        .collect(Collectors.toList());
                    // Histories with no versions are not written back, but any non-empty history
                    // is saved even when no version changed.
                    if (!newVersionHistory.isEmpty()) {
                        moduleVersionHistory.setVersions(newVersionHistory);
                        IBISCore.getAACModelDataFacade().setModuleVersionHistory(moduleData.getModuleNameObject(), moduleVersionHistory);
                    }
                }
            }
        } catch (Exception e) {
            Tracer.errorf(e, "updateModuleVersionHistoryForUser: error updating references in module version history for user '%s'", userName);
        }
    }

    private void updateDiagramVersionHistory(String userName) {
        try {
            // Same rewrite as for modules, applied to the version history of every workflow.
            Enumeration<WorkflowData> allWorkflows = workflowEngine.getAllWorkflowsData();
            while (allWorkflows.hasMoreElements()) {
                WorkflowData workflowData = allWorkflows.nextElement();
                VersionHistory workflowVersionHistory = IBISCore.getAACModelDataFacade().getWorkflowVersionHistory(workflowData.getWorkflowNameObject());
                if (workflowVersionHistory != null && workflowVersionHistory.getVersions() != null) {
                    List<Version> newVersionHistory = workflowVersionHistory.getVersions().stream()
                        .map(version -> updateVersionForDeletedUser(version, userName))
                        .collect(Collectors.toList());
                    if (!newVersionHistory.isEmpty()) {
                        workflowVersionHistory.setVersions(newVersionHistory);
                        IBISCore.getAACModelDataFacade().setWorkflowVersionHistory(workflowData.getWorkflowNameObject(), workflowVersionHistory);
                    }
                }
            }
        } catch (Exception e) {
            Tracer.errorf(e, "updateDiagramVersionHistoryForUser: error updating references in diagram version history for user '%s'", userName);
        }
    }

    /**
     * Returns a new Version that copies the number, comments, date and tags and replaces only the
     * check-in user. Non-matching versions are returned as the same object.
     */
    private Version updateVersionForDeletedUser(Version version, String userName) {
        if (isDeletedUser(version, userName)) {
            Version modifiedVersion = new Version(
                version.getVersion(),
                version.getCheckInComment(),
                DELETED_USER,
                version.getCheckInDateTime(),
                version.getUserComment());
            // Tags are copied onto the new Version one by one, because the constructor does not
            // take them.
            version.getTags().forEach(modifiedVersion::addTag);
            return modifiedVersion;
        }
        return version;
    }

    private boolean isDeletedUser(Version version, String userName) {
        // The match ignores case, unlike the exact name checks used when validating a deletion.
        // For example, "Alice" matches a check-in user "alice".
        return userName.equalsIgnoreCase(version.getCheckInUser());
    }

    /**
     * Removes a user without checking any references or workflows
     * THIS IS FOR INTERNAL USER DELETION
     */
    public void removeSystemUser(String user) {

        // Skips the lock check, validation, events, audit log and artifact removal. Only the
        // stored user record is removed.
        Tracer.debugf("removeSystemUser: user=%s", user);
        removeUserInternal(user);
    }

// *************** internal implementation ******************************

    private void removeTags(IBISUserEntity userEntity) {
        // Clears the active tag held in model data by the user's name, then the user's tag entries
        // held by entity.
        getModelDataFacade().removeActiveTag(userEntity.getUserName());
        getUserTagsFacade().removeUserTags(userEntity);
    }

    private void removeUserInternal(String userName) { getUserDataFacade().removeUser(userName); }

    private void removeUserGroupInternal(String userGroupName) {
        getUserDataFacade().removeUserGroup(userGroupName);
    }

    /**
     * The facades are looked up from the registry on every call rather than cached in fields.
     */
    private static ModelDataFacade getModelDataFacade() {
        return ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
    }

    private static UserDataFacade getUserDataFacade() {
        return ServerComponentRegistry.getInstance().getDataFacade().getUserDataFacade();
    }

    private static UserTagsFacade getUserTagsFacade() {
        return ServerComponentRegistry.getInstance().getDataFacade().getUserTagsFacade();
    }

}
