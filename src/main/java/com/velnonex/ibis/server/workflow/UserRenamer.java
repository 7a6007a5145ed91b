/*
 * Renames a user or a user group and carries the new name into monitoring records, cron job owners
 * and the audit log. The public method checks the cluster lock and runs the internal rename. It
 * then reassigns tasks and writes a success or failure audit entry, rethrowing any failure. The
 * internal rename checks rights, name rules and group visibility, updates the built-in store or
 * the external identity provider, and then publishes a modification event and a user change event.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCronJobEngine;
import com.velnonex.ibis.server.IBISProfileEngine;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cronJob.CronJobTask;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.datafacade.UserDataFacade;
import com.velnonex.ibis.server.user.VelnonexIdentityProviderImpl;
import com.velnonex.ibis.server.user.UserChangeEvent;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

class UserRenamer {

  private static final IBISTracer Tracer = IBISTracer.getTracer(UserRenamer.class); 
  private final IBISUserEngine userEngine;

  public UserRenamer() {
    this.userEngine = IBISUserEngine.getInstance();
  }

  /**
   * Modifies the User/UserGroup.
   * </p>
   * Do not modify username <code>root</code>.
   * 
   * 
   * @param suParentUserName - parent SU username. For key usage audit log.
   * @param context - context of request.
   * @param oldUserOrGroupName - username or user group name to be changed.
   * @param newUserOrGroupName - new username or user group name.
   * @param newUser - Changed user/user group.
   * @throws VelnonexException if user/user group with username <code>newUserOrGroupName</code> is already exist;
   * invalid <code>newUser</code> object parameters; access denied for login user
   */
  public void renameUserOrUserGroup(String suParentUserName, ModelChangeContext context, String oldUserOrGroupName, String newUserOrGroupName, IBISUserEntity newUser) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("modifyObject(" + context + ", oldUserOrGroupName=" + oldUserOrGroupName + ", newUserOrGroupName=" + newUserOrGroupName + ")");
    }
    // This check sits outside the try block, so a call rejected here writes no audit entry.
    CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator(context);
    
    // Decided from the old name before any change; it only selects the audit action key.
    boolean isModifyingUser = userEngine.isUser(oldUserOrGroupName);
    String auditActionString = isModifyingUser ? "AuditLogModifyUser" : "AuditLogModifyUserGroup";
    
    try {
      renameUserOrUserGroupInternal(oldUserOrGroupName, newUserOrGroupName, newUser, context);
      IBISController.getInstance().getLoggerInstance().logsDAO.updateUserInMonitoring(oldUserOrGroupName, newUserOrGroupName);

      IBISCronJobEngine ibisCronJobEngine = ServerComponentRegistry.getInstance().getCronJobEngine();
      // Without a cron job engine, task reassignment is skipped and the rename still succeeds.
      if (ibisCronJobEngine != null) {
        Map<String, CronJobTask> cronJobTasks = ibisCronJobEngine.getCronJobService().getCronJobTasks();
        for (CronJobTask cronJobTask : cronJobTasks.values()) {
          // The owner match is exact and case-sensitive, so tasks owned by any other spelling keep
          // their owner.
          if (cronJobTask.getUser().equals(oldUserOrGroupName)) {
            cronJobTask.setUser(newUserOrGroupName);
          }
        }
      }
      
      // A success entry is written only after the rename, the monitoring update and task
      // reassignment have all completed; its message is empty.
      IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog(auditActionString, oldUserOrGroupName, System.currentTimeMillis(),
              true,
              "",
              context.getLoginUser(),
              suParentUserName);
    }
    catch (VelnonexException ex) {
      // Only VelnonexException is logged as a failed action; it is rethrown unchanged, while other
      // exception types pass through with no audit entry.
      IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog(auditActionString, oldUserOrGroupName, System.currentTimeMillis(),
              false,
              ex.getFormattedMessageForLog(),
              context.getLoginUser(),
              suParentUserName);
      throw ex;
    }
  }
  
  private void renameUserOrUserGroupInternal(String oldUserOrGroupName, String newUserOrGroupName, IBISUserEntity newUser, ModelChangeContext ctx) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("renameUserOrUserGroup:");
    }
    IBISUserEntity loginUser = null;

    // The acting entity is looked up from the login name carried in the request context.
    loginUser = userEngine.getUserOrUserGroup(ctx.getLoginUser());

    // The role-based right check applies only to the built-in provider; with an external provider
    // it is skipped.
    if (!userEngine.isExternalIdentityProvider()) {
      IBISProfileEngine profileEngine = IBISProfileEngine.createFromDefaultDataFacade();
      if (!profileEngine.hasUseRightForModifyingUser(loginUser.getRole())) {
        throw new VelnonexException("UserModifyFailed");
      }
    }

    boolean modifyingUser = userEngine.isUser(oldUserOrGroupName);
    
    // Name rules are checked before the old entity is confirmed to exist, so an invalid new name
    // is reported first.
    throwIfNewUserOrGroupNameIsInvalid(loginUser, oldUserOrGroupName, newUserOrGroupName, modifyingUser);
    
    IBISUserEntity oldUser = userEngine.getUserOrUserGroup(oldUserOrGroupName);
    if (oldUser == null) {
      throw new VelnonexException("UserIsNotRegistered", oldUserOrGroupName);
    }
    
    userEngine.ensureThatAdditionalGroupsDoNotContainTheUsersGroup(newUser);

    // Both visibility checks run only for the built-in provider.
    if (!userEngine.isExternalIdentityProvider()) {
      throwIfLoginUserIsNotAllowedToManageUser(Objects.requireNonNull(loginUser), oldUser);
      throwIfLoginUserIsNotAllowedToSetGroups(loginUser, newUser, oldUser);
    }

    if (!modifyingUser) {
      String newUserGroupName = newUser.getUserGroup();
      // A group may not name itself as its parent; renaming group "sales" while newUser's group is
      // "sales" fails here.
      if (oldUserOrGroupName.equals(newUserGroupName)) {
        throw new VelnonexException("ParentUserGroupNameForbidden", newUserGroupName);
      }
    }

    String userGroup = newUser.getUserGroup();
    String oldUserGroup = oldUser.getUserGroup();
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("userGroup=" + userGroup + ", oldUserGroup=" + oldUserGroup);
    }

    // Both the target and the current parent group are passed through getUserGroupWithCheck; the
    // returned entities are not used.
    userEngine.getUserGroupWithCheck(userGroup);
    userEngine.getUserGroupWithCheck(oldUserGroup);

    // The new name is set before the directory is derived, because the default directory is
    // computed from this entity.
    newUser.setUserName(newUserOrGroupName);
    newUser.setUserDirectory(IBISUserEngine.getDefaultUserDirectory(newUser));

    if (!userEngine.isExternalIdentityProvider()) {
      // The stored record under the old name is passed to the provider as the previous state.
      IBISUserEntity oldUserName = getDataFacade().getUser(oldUserOrGroupName);

      VelnonexIdentityProviderImpl velnonexIdentityProvider = new VelnonexIdentityProviderImpl(getUserDataFacade());
      if (modifyingUser) {
        velnonexIdentityProvider.updateUser(newUser, oldUserName, null, null);
      }
      else {
        IBISUserEntity oldUsergroup = getDataFacade().getUserGroup(oldUserOrGroupName);
        velnonexIdentityProvider.updateGroup(newUser, oldUsergroup);
      }
    }
    else {
      // A group rename reloads both groups and users from the external provider, since users
      // reference their group; a user rename reloads users only.
      if (!modifyingUser) {
        userEngine.getIdentityProviderUserGroup().updateGroup(newUser, oldUser);
        userEngine.getUserGroupsFromIdentityProvider();
        userEngine.getUsersFromIdentityProvider();
      }
      else {
        // The external provider receives the resolved new and old primary group entities alongside
        // the user.
        IBISUserEntity newGroupEntity = userEngine.getUserGroup(newUser.getUserGroup());
        IBISUserEntity oldGroupEntity = userEngine.getUserGroup(oldUser.getUserGroup());
        userEngine.getIdentityProviderUser().updateUser(newUser, oldUser, newGroupEntity, oldGroupEntity);
        userEngine.getUsersFromIdentityProvider();
      }
    }

    // The event carries both names and the requesting client's id, and is published only after the
    // store update succeeded.
    ServerComponentRegistry.getInstance().getEventManager().publishEvent(
            new EventData("UserEvent", "ObjectModification", oldUserOrGroupName, newUserOrGroupName, ctx.getLoginUser(), "user", ctx.getClientUID()));

    userEngine.fireUserChange(new UserChangeEvent(oldUser, newUser));
  }

  private UserDataFacade getDataFacade() {
    return ServerComponentRegistry.getInstance().getDataFacade().getUserDataFacade();
  }
  
  private void throwIfNewUserOrGroupNameIsInvalid(IBISUserEntity loginUser, String oldUserOrGroupName, String newUserOrGroupName, boolean modifyingUser) throws VelnonexException {
    // An unchanged name returns at once, so no reserved-name, duplicate or forbidden-name check
    // applies.
    if (newUserOrGroupName.equals(oldUserOrGroupName)) {
      return;
    }
    
    if (oldUserOrGroupName.equals("root")) {
      throw new VelnonexException("NoAdminUserModify");
    }
    if (oldUserOrGroupName.equals("admin")) {
      throw new VelnonexException("NoAdminUserGroupModify");
    }
    
    // The existence check compares the exact name; the wider uniqueness check below runs only when
    // the names differ beyond letter case, so "bob" to "Bob" skips it.
    if (userEngine.isUserOrUserGroup(newUserOrGroupName)) {
      throw new VelnonexException(modifyingUser ? "UserAlreadyRegistered" : "UserGroupAlreadyRegistered", newUserOrGroupName);
    }
    
    if (!newUserOrGroupName.equalsIgnoreCase(oldUserOrGroupName)) {
      new UserCreator().ensureUserNameIsUnique(newUserOrGroupName);
    }
    
    if (IBISUserEngine.isForbiddenUserName(newUserOrGroupName)) {
      if (modifyingUser) {
        throw new VelnonexException("UserNameForbidden", newUserOrGroupName);
      }
      throw new VelnonexException("UserGroupNameForbidden", newUserOrGroupName);
    }
    
    // A group can't be renamed by a user whose own primary group it is.
    if (!modifyingUser) {
      String loginUserGroup = loginUser.getUserGroup();
      if (loginUserGroup.equals(oldUserOrGroupName)) {
        throw new VelnonexException("NoOwnUserGroupModify");
      }
    }   
  }

  /**
   * Visible entities are the members and subgroups of the login user's group plus that group
   * itself; the list the engine returns is extended in place.
   */
  protected void throwIfLoginUserIsNotAllowedToSetGroups(IBISUserEntity loginUser, IBISUserEntity modifiedUser, IBISUserEntity originalUser) throws VelnonexException {
    List<IBISUserEntity> groupAndSubGroups = userEngine.getUserAndGroupsListForGroup(loginUser.getUserGroup());
    groupAndSubGroups.add(userEngine.getUserGroup(loginUser.getUserGroup()));
    
    String newGroup = modifiedUser.getUserGroup();
    String oldGroup = originalUser.getUserGroup();
    // The primary group is checked only when it changes, so keeping an invisible group is allowed.
    if (!newGroup.equals(oldGroup)) {
      if (!groupAndSubGroups.contains(userEngine.getUserGroup(newGroup))) {
        throw new VelnonexException("GroupToAssignNotVisible");
      }
    }
    
    // Only newly added additional groups are checked; old [a, b] and new [b, c] checks only c.
    List<String> newAdditionalGroupNames = new ArrayList<>(modifiedUser.getAdditionalUserGroups());
    newAdditionalGroupNames.removeAll(originalUser.getAdditionalUserGroups());
    
    for (String newAdditionalGroupName : newAdditionalGroupNames) {
      IBISUserEntity newAdditionalGroup = userEngine.getUserGroup(newAdditionalGroupName);
      if (!groupAndSubGroups.contains(newAdditionalGroup)) {
        throw new VelnonexException("AdditionalGroupToAssignNotVisible", newAdditionalGroupName);
      }
    }
  }

  /**
   * Visibility is tested with contains, so it relies on the entities' equals over the login
   * group's members, subgroups and the group itself.
   */
  private void throwIfLoginUserIsNotAllowedToManageUser(IBISUserEntity loginUser, IBISUserEntity user) throws VelnonexException {
    List<IBISUserEntity> groupAndSubGroups = userEngine.getUserAndGroupsListForGroup(loginUser.getUserGroup());
    groupAndSubGroups.add(userEngine.getUserGroup(loginUser.getUserGroup()));
    if (!groupAndSubGroups.contains(user)) {
      throw new VelnonexException("ModifiedUserNotVisible");
    }

  }

  private UserDataFacade getUserDataFacade() {
    return ServerComponentRegistry.getInstance().getDataFacade().getUserDataFacade();
  }
  
}
