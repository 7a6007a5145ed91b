/*
 * Manages users, user groups and user profiles on top of a UserDataFacade and the shared
 * IBISUserEngine. addUser and addGroup resolve the entity's parent group, let the facade prepare
 * the entity, then persist it. updateUser and updateGroup both run through updateUserOrGroupName,
 * which keeps stored password data, swaps the stored entity, and resets workflow and module data
 * when a name or group changes. setVariables sets two flags on this instance that later addUser
 * calls read, so it must run first for them to have effect. Profiles live in userProfilesCache
 * under keys built from the profile name.
 */
package com.velnonex.ibis.server.user;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.data.Profile;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.datafacade.UserDataFacade;
import com.velnonex.ibis.server.datafacade.cache.CacheFacadeUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.VelnonexWrongUserOrPasswordException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class VelnonexIdentityProviderImpl implements AuthenticationIdentityProvider,
    UserGroupIdentityProvider, UserIdentityProvider, UserRoleIdentityProvider {

  /**
   * Backing store for user and group entities, wrong-login entries and persistence; every write
   * path goes through it.
   */
  private UserDataFacade userDataFacade;
  /**
   * setUserProfile only ever adds profiles for which isProcessProfile() is false; keys come from
   * CacheKey.cacheKey of the name.
   */
  private Cache<Profile> userProfilesCache; // profile name -> profile
  /**
   * Taken from the engine singleton in the constructor; used for group lookups, user/group
   * detection and password checks.
   */
  private final IBISUserEngine userEngine;
  /**
   * Both flags start false and change only through setVariables; when this one is false, addUser
   * skips password validation, id generation and hashing.
   */
  private boolean createUserVelnonex;
  /**
   * Read only when createUserVelnonex is true and no salt is set; it picks
   * getEncryptedPasswordString instead of the PBKDF2 salted hash.
   */
  private boolean isImportVelnonex;

  private final static IBISTracer Tracer = IBISTracer.getTracer(VelnonexIdentityProviderImpl.class);

  public VelnonexIdentityProviderImpl(UserDataFacade userDataFacade) {
    userEngine = IBISUserEngine.getInstance();
    this.userDataFacade = userDataFacade;
  }

  @Override
  public void authenticate(BasicCredential credential) throws VelnonexWrongUserOrPasswordException {

  }

  /* User Management */

  @Override
  public List<IBISUserEntity> getUsers() {
    // The facade's result is returned under an unchecked raw cast, so element types are not
    // verified here.
    return (List) userDataFacade.getUsers();
  }

  @Override
  public void changePassword(String userId, String password) {

  }

  /* Group Management */

  @Override
  public List<IBISUserEntity> getUserGroups() {
    return null;
  }

  /* Role/Profile Management */

  @Override
  public void setUserProfile(String userRole) {
    // The name must already be cached: the entry is read back from the same cache, and
    // isProcessProfile is called on it.
    final Profile profile = getProfile(userRole);
    // Process profiles are rejected before the cache is written, so a failed call leaves the cache
    // unchanged.
    if (profile.isProcessProfile()) {
      throw new IllegalArgumentException("not a user profile");
    }
    // The key is rebuilt from profile.getName(), not from the userRole argument.
    userProfilesCache.put(CacheKey.cacheKey(profile.getName()), profile);
  }

  @Override
  public void removeUserProfile(String profileName) {
    userProfilesCache.remove(CacheKey.cacheKey(profileName));
  }

  @Override
  public Set<String> getProfileNames() {
    return CacheFacadeUtil.getCacheKeyNames(userProfilesCache);
  }

  @Override
  public Profile getProfile(String profileName) {
    return userProfilesCache.get(CacheKey.cacheKey(profileName));
  }

  @Override
  public Collection<Profile> getProfiles() {
    return userProfilesCache.values();
  }

  /**
   * Password validation runs on the plain text before any hashing below, so the pattern check
   * never sees a hash.
   */
  @Override
  public void addUser(IBISUserEntity userEntity, IBISUserEntity groupEntity) throws VelnonexException {
    if (createUserVelnonex) {
      userEngine.validatePasswordAgainstPattern(userEntity.getPassword());
    }
    String userGroup = userEntity.getUserGroup();
    IBISUserEntity userGroupEntity = userEngine.getUserGroupWithCheck(userGroup);
    userDataFacade.prepareUserCreation(userEntity, userGroupEntity);
    if (createUserVelnonex) {
      // The generated id arrives as a String and is parsed, so a non-numeric value throws
      // NumberFormatException before anything is persisted.
      userEntity.setUserId(Integer.parseInt(IBISController.generateNewUserId()));
      // hash the provided password only if no salt is set yet
      if (StringUtil.isNotSet(userEntity.getPasswordSalt())) {
    	  // With a salt already present the password is kept as given; otherwise the import flag
    	  // chooses between the two encodings.
    	  if (isImportVelnonex) {
              userEntity.setPassword(IBISUserEngine.getEncryptedPasswordString(userEntity
                      .getPassword()));
    	  } else {
    		  userEntity.setPassword(IBISUserEngine.getSaltedHashWithPbkdf2(userEntity
                      .getPassword().toCharArray()));
    	  }
      }
    }

    // An IOException from persisting is only logged, so addUser returns normally and the caller
    // gets no exception.
    try {
      userDataFacade.persistUserData(userEntity);
    } catch (IOException e) {
      Tracer.log(e);
    }
  }

  /**
   * State is kept across calls: for example, setVariables(true, false) makes every later addUser
   * validate, assign an id and PBKDF2-hash, until it is called again.
   */
  public void setVariables(boolean createUser, boolean isImport) {
    this.createUserVelnonex = createUser;
    this.isImportVelnonex = isImport;
  }

  public void updateUser(IBISUserEntity newUserEntity, IBISUserEntity oldUser, IBISUserEntity newGroupEntity,
      IBISUserEntity oldGroupEntity) throws VelnonexException {
    // check if user or user group
    boolean modifyingUser = userEngine.isUser(oldUser.getUserName());
    // modifyingUser comes from the old name, so the same rename path serves both users and groups.
    String newUserName = newUserEntity.getUserName();
    String oldUserName = oldUser.getUserName();
    updateUserOrGroupName(newUserEntity, oldUser, modifyingUser, newUserName, oldUserName);
  }

  /**
   * Ordering matters: both group checks, the root checks and the child lookup all come before
   * replaceUserEntity, so a failure there leaves the stored entity untouched.
   */
  private void updateUserOrGroupName(IBISUserEntity newUserEntity, IBISUserEntity oldUser,
      boolean modifyingUser, String newUserName, String oldUserName) throws VelnonexException {
    /* if user rename occurs, reset workflow and module data for the user*/
    String userGroup = newUserEntity.getUserGroup();
    String oldUserGroup = oldUser.getUserGroup();
    if(Tracer.isDebugEnabled()) {
      Tracer.debug("userGroup=" + userGroup + ", oldUserGroup=" + oldUserGroup);
    }
    // Both the target and the current group are looked up, so an unknown group on either side is
    // caught before any change.
    userEngine.getUserGroupWithCheck(userGroup);
    userEngine.getUserGroupWithCheck(oldUserGroup);
    newUserEntity.setUserDirectory(IBISUserEngine.getDefaultUserDirectory(newUserEntity));

    // The password and salt of newUserEntity are always overwritten for users: the engine's stored
    // value wins, and the old entity's value is the fallback when that is not set.
    if(modifyingUser){
      // keep the stored password and salt, falling back to the values of the old entity
      String userPassword = IBISUserEngine.getInstance().getUserPassword(oldUser.getUserName());
      if(StringUtil.isNotSet(userPassword)){
        userPassword = oldUser.getPassword();
      }
      newUserEntity.setPassword(userPassword);
      String userPasswordSalt = IBISUserEngine.getInstance().getUserPasswordSalt(oldUser.getUserName());
      if (StringUtil.isNotSet(userPasswordSalt)) {
        userPasswordSalt = oldUser.getPasswordSalt();
      }
      newUserEntity.setPasswordSalt(userPasswordSalt);
    }

    // Stays empty for users; for a group it is filled with its member users and groups, looked up
    // under the old name before the rename is stored.
    Vector<IBISUserEntity> userChildList = new Vector<IBISUserEntity>();

    if(!modifyingUser){
      userChildList = userEngine.getUserAndGroupsListForGroup(oldUserName);
    }

    // Reset needed when the name changes within the same group, or whenever the group changes:
    // moving user "alice" from group A to B gives true, while keeping name and group gives false.
    boolean reinitializeModuleAndWorkflowsForUser = false;
    // if user rename occurs, reset workflow and module data for the user
    if (userGroup.equals(oldUserGroup)) {
      if (!oldUserName.equals(newUserName)) {
        // The "root" entity may not be renamed or moved; the exception key depends on whether it
        // is the user or the group.
        if (oldUserName.equals("root")) {
          throw new VelnonexException(modifyingUser ? "NoAdminUserModify" : "NoAdminUserGroupModify");
        }
        reinitializeModuleAndWorkflowsForUser = true;
      }
    } else {
      if (oldUserName.equals("root")) {
        throw new VelnonexException(modifyingUser ? "NoAdminUserModify" : "NoAdminUserGroupModify");
      }
      reinitializeModuleAndWorkflowsForUser = true;
    }

    if(Tracer.isDebugEnabled()) {
      Tracer.debug("renameUserOrUserGroup: reinitializeModuleAndWorkflowsForUser = " +
          reinitializeModuleAndWorkflowsForUser);
    }

    // in the cache we have to remove the old entry and add a new one with the new name
    userDataFacade.replaceUserEntity(oldUser, newUserEntity);

    // make sure we have the right email for notf.
    if(modifyingUser && newUserEntity.getUserName().equals("root")){
      // When the root user is saved, the watchdog's email setup is refreshed so it uses the
      // updated address.
      if(Tracer.isDebugEnabled()) {
        Tracer.debug("Set myAdminEMailAddress to " + newUserEntity.getEmail());
      }
      ServerComponentRegistry.getInstance().getWatchDogController().configureEmail();
    }

    // if we have an active user of now and he has a logged count entry
    // we delete it to enable him again
    if (newUserEntity.isActive() &&
        userDataFacade.getWrongLoginCount(newUserEntity.getUserName()) != null) {
      // An active entity with a wrong-login entry has it removed, so a reactivated account can log
      // in again.
      userDataFacade.removeWrongLoginEntry(newUserEntity.getUserName());
    }

    // Runs only after replaceUserEntity, so the reset works against the already stored new entity.
    if (reinitializeModuleAndWorkflowsForUser) {
      reinitializeModuleAndWorkflowsForRenamedUser(oldUser, newUserEntity, userChildList,
          modifyingUser);
    }

    // after we handle module and workflow data for the user we rename registrations
    // of this user in the waiting lists
    try {
      // Waiting-list entries are found by the old user directory with a trailing separator and
      // given the new name; an IOException is logged and the update still completes.
      ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade()
          .updateUserNameInWaitStreamStore(
              StringUtil.appendFileSeparatorIfNeeded(oldUser.getUserDirectory()), newUserName);
    } catch (IOException ex) {
      Tracer.error("renameUserOrUserGroup: Error renaming waiting list entries: ", ex);
    }

    // Only group renames propagate to additional-group memberships.
    if (!modifyingUser) {
      userEngine.refreshAdditionalUserGroups(oldUserName, newUserName, false);
    }
  }

  /**
   * Delegates deletion by id to the logger's DAO with false, the same call removeGroup makes.
   */
  public void removeUser(String userId) {
    IBISController.getInstance().getLoggerInstance().logsDAO.deleteUser(userId, false);
  }

  /**
   * Same flow as addUser minus password validation, id generation and hashing; I/O failures are
   * likewise only logged.
   */
  public void addGroup(IBISUserEntity groupEntity) throws VelnonexException {

    String userGroup = groupEntity.getUserGroup();
    IBISUserEntity userGroupEntity = userEngine.getUserGroupWithCheck(userGroup);
    userDataFacade.prepareUserCreation(groupEntity, userGroupEntity);

    try {
      userDataFacade.persistUserData(groupEntity);
    } catch (IOException e) {
      Tracer.log(e);
    }
  }

  /**
   * Identical to updateUser except that a VelnonexException is logged here before being rethrown.
   */
  public void updateGroup(IBISUserEntity newGroup, IBISUserEntity oldGroup) throws VelnonexException {
    // check if user or user group
    boolean modifyingUser = userEngine.isUser(oldGroup.getUserName());
    String newUserName = newGroup.getUserName();
    String oldUserName = oldGroup.getUserName();
    // now delegate to method which changes user or user group name in DB
    try {
      updateUserOrGroupName(newGroup, oldGroup, modifyingUser, newUserName, oldUserName);
    } catch (VelnonexException e) {
      // The exception is logged and then rethrown unchanged.
      Tracer.log(e);
      throw e;
    }
  }

  public void removeGroup(String groupId) {
    IBISController.getInstance().getLoggerInstance().logsDAO.deleteUser(groupId, false);
  }

  /**
   * For a group, every child is updated and reset before the group itself; for a user, only the
   * user's own data is reset.
   */
  private void reinitializeModuleAndWorkflowsForRenamedUser(IBISUserEntity oldUserEntity,
      IBISUserEntity userEntity, List<IBISUserEntity> userChildList, boolean modifyUser) {
    if(Tracer.isDebugEnabled()) {
      Tracer.debug("reinitializeModuleAndWorkflowsForRenamedUser:");
    }

    if (!modifyUser) {
      String oldUserName = oldUserEntity.getUserName();
      String newUserName = userEntity.getUserName();

      if(Tracer.isDebugEnabled()) {
        Tracer.debug("reinitializeModuleAndWorkflowsForRenamedUser: oldUserDirString=" +
            oldUserEntity.getUserDirectory() + ", newUserDirString=" + userEntity.getUserDirectory() +
            "objectName=" + oldUserName + ", newObjectName=" + newUserName);
      }

      // we cycle through the list of users that belong to this group,
      // and adjust their module and workflow data to the renamed user name
      // and we substitute the the old group name with the new one
      for (IBISUserEntity childUserEntity : userChildList) {
        if(Tracer.isDebugEnabled()) {
          Tracer.debug("post-process child user = " + childUserEntity.getUserName());
        }
        // find out if this user belongs to the group which is renamed
        // if so we rename the user group
        if (childUserEntity.getUserGroup().equals(oldUserName)) {
          // Only direct members switch group name: renaming group "sales" to "east" changes a
          // child whose group is "sales", while members of nested subgroups keep theirs.
          childUserEntity.setUserGroup(newUserName);
        }
        // Every child is stored again, even when its group name did not change.
        userDataFacade.addUserEntity(childUserEntity);
        resetUserInWorkflowAndModuleData(childUserEntity, childUserEntity);
      }
    }
    // Always runs, for users and groups, mapping the old entity to the new one.
    resetUserInWorkflowAndModuleData(oldUserEntity, userEntity);
  }

  
private void resetUserInWorkflowAndModuleData(IBISUserEntity oldUserOrUserGroup,
      IBISUserEntity newUserOrUserGroup) {
    if(Tracer.isDebugEnabled()) {
      Tracer.debug("resetUserInWorkflowAndModuleData:");
    }
    // The reset itself is done by the model data facade.
    getAACModelDataFacade().resetUserInWorkflowAndModuleData(oldUserOrUserGroup, newUserOrUserGroup);
  }

  /**
   * Resolved from the registry on each call rather than stored in a field.
   */
  private ModelDataFacade getAACModelDataFacade() {
    return ServerComponentRegistry.getInstance()
        .getDataFacade().getModelDataFacade();
  }

}
