/*
 * Keeps users, user groups and their login data in six caches taken from the CacheManager: user
 * entities, group entities, per-user metadata, LDAP passwords by DN, wrong-login counters, and
 * password and salt pairs. User, group, metadata and login entries are keyed with
 * CacheKey.cacheKey of the name, while LDAP and wrong-login entries use new CacheKey directly, so
 * each lookup must build its key the same way as its put. Passwords are moved out of user entities
 * into the login cache when a user is added and again whenever a user is read. initialize, which
 * also runs after clear, makes sure the admin group and root user exist and then drops system
 * users.
 */
package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.datafacade.DefaultUsersFactory;
import com.velnonex.ibis.server.datafacade.UserDataFacade;
import com.velnonex.ibis.server.utils.UserMetaData;
import com.velnonex.ibis.server.utils.shutdown.ShutdownHelper;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUserPasswordEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * DataCacheFacade holding and managing user data.
 */
public class UserDataCacheFacade extends AbstractDataCacheFacade implements UserDataFacade {

    private static final IBISTracer Tracer = IBISTracer.getTracer(UserDataCacheFacade.class);

    /**
     * User Cache. Key is the cache key of the username.
     */
    private final Cache<IBISUserEntity> userCache;
    /**
     * Group Cache. Key is the cache key of the groupname.
     */
    private final Cache<IBISUserEntity> userGroupCache;
    /**
     * metadata cache for a user
     * key: cache key of the userName
     * value: IBISPropertyHandler with metadata for the user
     */
    private final Cache<IBISPropertyHandler> userMetaDataCache;
    /**
     * LDAP Cache.
     * Caches password for LDAP Users.
     * Key: Cache Key created from User DN.
     * Value: Password of LDAP User.
     */
    private final Cache<String> ldapLoginCache;

    /**
     * cache wrong login counter.
     * Key contains only the user name.
     */
    private final Cache<Integer> wrongLoginCounter;

    /**
     * Contains for each user its password and salt.
     */
    private final Cache<IBISUserPasswordEntity> userLoginCache;

    /**
     * All six caches are obtained once, and the final fields keep every method working on the same
     * cache instances.
     */
    public UserDataCacheFacade(CacheManager cm) {
        super(cm);
        this.userCache = getCacheAndAddToCachesList(CacheConfigurations.USER);
        this.userGroupCache = getCacheAndAddToCachesList(CacheConfigurations.USERGROUP);
        this.userMetaDataCache = getCacheAndAddToCachesList(CacheConfigurations.USER_METADATA);
        this.ldapLoginCache = getCacheAndAddToCachesList(CacheConfigurations.LDAP_LOGINS);
        this.wrongLoginCounter = getCacheAndAddToCachesList(CacheConfigurations.WRONG_LOGIN_COUNTER);
        this.userLoginCache = getCacheAndAddToCachesList(CacheConfigurations.USER_LOGINS);
    }

    /**
     * Default users are created before system users are removed. If creation fails, the fatal
     * message is logged and a node shutdown is requested. System-user removal still runs
     * afterwards, because the catch block does not return.
     */
    @Override
    public void initialize() {
        try {
            createDefaultUsersIfNotPresent();
        } catch (VelnonexException e) {
            Tracer.fatal("===========================================================================");
            Tracer.fatal("Unable to create root user. " + e.getMessage());
            Tracer.fatal("===========================================================================");
            ShutdownHelper shutdownHelper = new ShutdownHelper();
            shutdownHelper.shutdownNode(IBISController.getNodeConfiguration().getNodeName());
        }
        //remove all existing system users
        removeSystemUsers();
    }

    /**
     * Names are collected in a first pass and removed in a second, so the cache is not changed
     * while its values are being iterated. The entity and its password entry are removed, but its
     * metadata is left in place.
     */
    private void removeSystemUsers() {
        List<String> systemUsers = new ArrayList<String>();
        for (IBISUserEntity userEntity : userCache.values()) {
            if (userEntity != null && userEntity.isSystemUser()) {
                systemUsers.add(userEntity.getUserName());
            }
        }
        for (String systemUser : systemUsers) {
            userCache.remove(CacheKey.cacheKey(systemUser));
            userLoginCache.remove(CacheKey.cacheKey(systemUser));
        }
    }

    /**
     * Looks up the admin group and root user through the public getters and adds whichever is
     * missing. An existing root user gets the bpcadmin process role appended when it lacks it. A
     * factory failure for root is replaced by an exception whose message points at the missing
     * initial password.
     */
    private void createDefaultUsersIfNotPresent() throws VelnonexException {
        IBISUserEntity adminUserGroup = this.getUserGroup("admin");
        if (adminUserGroup == null) {
            adminUserGroup = DefaultUsersFactory.createDefaultAdminGroup();
            this.addUserEntity(adminUserGroup);
        }

        IBISUserEntity rootUser = this.getUser("root");
        if (rootUser == null) {
            try {
                rootUser = DefaultUsersFactory.createDefaultRootUser();
            } catch (VelnonexException e) {
                throw new VelnonexException("INITIAL ROOT USER PASSWORD IS MISSING IN IBIS.XML");
            }
            this.addUserEntity(rootUser);
        } else {  //Ensure that root has admin role
            List<String> processRoles = rootUser.getProcessRoles();
            if (!processRoles.contains("bpcadmin")) {
                processRoles.add("bpcadmin");
                rootUser.setProcessRoles(processRoles);
            }
        }
    }

    /**
     * Groups go into the group cache unchanged. For a user, the password and salt are first copied
     * to the login cache and then blanked on the passed entity itself, so the caller's object
     * loses them. Example: user anna with password p and salt s ends as a login entry (p, s) and a
     * user entry with both fields empty. A blank password leaves any existing login entry
     * untouched.
     */
    @Override
    public void addUserEntity(IBISUserEntity userEntity) {
        if (userEntity.isGroup()) {
            userGroupCache.put(CacheKey.cacheKey(userEntity.getUserName()), userEntity);
        } else {
            putUserPassword(userEntity.getUserName(), userEntity.getPassword(), userEntity.getPasswordSalt());
            if (StringUtil.isSet(userEntity.getPassword())) {
                userEntity.setPassword(""); //dont save password here
                userEntity.setPasswordSalt(""); //dont save password here
            }
            userCache.put(CacheKey.cacheKey(userEntity.getUserName()), userEntity);
        }
    }

    /**
     * Removing a user also clears its metadata and password entries; removing a group touches only
     * the group cache.
     */
    @Override
    public void removeUserEntity(IBISUserEntity userEntity) {
        if (userEntity.isGroup()) {
            removeUserGroup(userEntity.getUserName());
        } else {
            removeUser(userEntity.getUserName());
        }
    }

    @Override
    public void removeUser(String userName) {
        userCache.remove(CacheKey.cacheKey(userName));
        //remove also the metadata of the user
        userMetaDataCache.remove(CacheKey.cacheKey(userName));
        //remove also the passsword
        userLoginCache.remove(CacheKey.cacheKey(userName));
    }

    @Override
    public void removeUserGroup(String groupName) {
        userGroupCache.remove(CacheKey.cacheKey(groupName));
    }

    @Override
    public int getUserCount() {
        // Counts only users; groups live in a separate cache and are not included.
        return userCache.size();
    }

    @Override
    public Set<String> getUserNames() {
        // Names come from the cache keys through CacheFacadeUtil, not from the stored entities.
        return CacheFacadeUtil.getCacheKeyNames(userCache);
    }

    @Override
    public Set<String> getUserGroupNames() {
        return CacheFacadeUtil.getCacheKeyNames(userGroupCache);
    }

    /**
     * Each returned user is normalised on the way out. A missing user directory is filled in, and
     * any password still inside the entity is moved to the login cache and the blanked entity
     * written back. An empty cache yields an empty list rather than the cache's values.
     */
    @Override
    public Collection<IBISUserEntity> getUsers() {
        if (userCache.isEmpty()) {
            return Collections.emptyList();
        }
        Collection<IBISUserEntity> values = userCache.values();
        for (IBISUserEntity userEntity : values) {
            ensureUserDirectoryFieldIsSet(userEntity);
            ensureUserPasswordIsInCache(userEntity);
        }
        return values;
    }

    /**
     * Migrates a password still stored inside a cached entity. For entities stored through
     * addUserEntity it does nothing, since their password is already blank.
     */
    private void ensureUserPasswordIsInCache(IBISUserEntity userEntity) {
        if (StringUtil.isSet(userEntity.getPassword())) {
            putUserPassword(userEntity.getUserName(), userEntity.getPassword(), userEntity.getPasswordSalt());
            userEntity.setPassword("");
            userEntity.setPasswordSalt("");
            userCache.put(CacheKey.cacheKey(userEntity.getUserName()), userEntity);
        }
    }

    @Override
    public Collection<IBISUserEntity> getUserGroups() {
        if (userGroupCache.isEmpty()) {
            return Collections.emptyList();
        }
        Collection<IBISUserEntity> values = userGroupCache.values();
        for (IBISUserEntity userGroupEntity : values) {
            // Groups only get their directory filled in; they have no password entry to migrate.
            ensureUserDirectoryFieldIsSet(userGroupEntity);
        }
        return values;
    }

    /**
     * Returns null for a blank name or an unknown user; a user that is found is normalised as in
     * getUsers.
     */
    @Override
    public IBISUserEntity getUser(String userName) {
        if (StringUtil.isNotSet(userName)) {
            return null;
        }
        IBISUserEntity userEntity = userCache.get(CacheKey.cacheKey(userName));
        if (userEntity != null) {
            ensureUserDirectoryFieldIsSet(userEntity);
            ensureUserPasswordIsInCache(userEntity);
        }
        return userEntity;
    }

    @Override
    public IBISUserEntity getUserGroup(String userGroup) {
        if (StringUtil.isNotSet(userGroup)) {
            return null;
        }
        IBISUserEntity userGroupEntity = userGroupCache.get(CacheKey.cacheKey(userGroup));
        if (userGroupEntity != null) {
            ensureUserDirectoryFieldIsSet(userGroupEntity);
        }
        return userGroupEntity;
    }

    /**
     * The directory is set only on the entity object and is not written back to the cache by this
     * method; the assignment runs while synchronized on this facade.
     */
    private void ensureUserDirectoryFieldIsSet(IBISUserEntity userEntity) {
        if (StringUtil.isNotSet(userEntity.getUserDirectory())) {
            synchronized (this) {
                userEntity.setUserDirectory(IBISUserEngine.getDefaultUserDirectory(userEntity));
            }
        }
    }

    @Override
    public void persistUserData(IBISUserEntity userEntity) throws IOException {
        // Persisting is just addUserEntity, so it also strips the password from the passed entity.
        addUserEntity(userEntity);
    }

    @Override
    public void prepareUserCreation(IBISUserEntity userEntity, IBISUserEntity userGroupEntity) {
        // nothing to do
    }

    /**
     * The old key is removed before the new entity is added, so a rename leaves nothing under the
     * old name. If the new user carries no password, the old password entry is kept under the new
     * name.
     */
    @Override
    public void replaceUserEntity(IBISUserEntity oldUserEntity, IBISUserEntity newUserEntity) {
        // Old and new entities must both be users or both be groups; otherwise
        // IllegalArgumentException is thrown before anything is removed.
        if (oldUserEntity.isGroup() != newUserEntity.isGroup()) {
            throw new IllegalArgumentException("UserTypes are different");
        }
        var cacheToUse = oldUserEntity.isGroup() ? userGroupCache : userCache;

        cacheToUse.remove(CacheKey.cacheKey(oldUserEntity.getUserName()));
        if (!oldUserEntity.isGroup()) {
            // Example: renaming bob to rob with no password on the new entity moves bob's password
            // entry to rob, and addUserEntity then skips the blank password. If the new entity
            // carries a password, the old entry is dropped and the new one is stored.
            IBISUserPasswordEntity oldPasswordEntity = userLoginCache.remove(CacheKey.cacheKey(oldUserEntity.getUserName()));
            if (oldPasswordEntity != null && StringUtil.isNotSet(newUserEntity.getPassword())) {
                userLoginCache.put(CacheKey.cacheKey(newUserEntity.getUserName()), oldPasswordEntity);
            }
        }
        addUserEntity(newUserEntity);

        //fix the metadata object, if users are renamed
        if (!oldUserEntity.isGroup() && !oldUserEntity.getUserName().equals(newUserEntity.getUserName())) {
            // Metadata is moved only for users whose name changed; groups are never given metadata
            // by this facade.
            IBISPropertyHandler properties = userMetaDataCache.remove(CacheKey.cacheKey(oldUserEntity.getUserName()));
            if (properties != null) {
                userMetaDataCache.put(CacheKey.cacheKey(newUserEntity.getUserName()), properties);
            }
        }
    }

    @Override
    public UserMetaData getUserMetaData(IBISUserEntity userEntity) {
        // A user without stored metadata gets a fresh empty handler. It is not written to the
        // cache and is stored only through saveUserMetaData.
        IBISPropertyHandler properties = this.userMetaDataCache.get(CacheKey.cacheKey(userEntity.getUserName()));
        if (properties == null) {
            properties = new IBISPropertyHandler();
        }
        return new UserMetaData(properties);
    }

    @Override
    public void saveUserMetaData(UserMetaData userMetaData, IBISUserEntity userEntity) {
        // Metadata for a group is ignored without any error.
        if (userEntity.isGroup()) {
            return;
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Store user metadata");
        }
        var key = CacheKey.cacheKey(userEntity.getUserName());
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Store user metadata: got cache key");
        }
        IBISPropertyHandler properties = userMetaData.getProperties();
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Store user metadata: got properties");
        }
        // The previous value is not needed, so the put is flagged not to return it.
        userMetaDataCache.withFlags(Cache.Flag.IGNORE_RETURN_VALUES).put(key, properties);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("User metadata stored");
        }
    }

    @Override
    public void clear() {
        // After the inherited clear, initialize runs again so the admin group and root user are
        // recreated.
        super.clear();
        initialize();
    }

    /**
     * gets LDAP Password value for cache key
     * If no entry is found in cache, null is returned
     *
     * @param userDN distinguished name of LDAP user
     * @return Cached password, or null, if no cache element is found
     */
    @Override
    public String getLdapPassword(String userDN) {
        return ldapLoginCache.get(new CacheKey(userDN));
    }

    /**
     * put LDAP password into cache.
     *
     * @param userDN   distinguished name of LDAP user
     * @param password Password of LDAP User
     */
    @Override
    public void putLdapPassword(String userDN, String password) {
        ldapLoginCache.put(new CacheKey(userDN), password);
    }

    @Override
    public void clearLdapLogins() {
        ldapLoginCache.clear();
    }

    @Override
    public Integer getWrongLoginCount(String userName) {
        // Returns the stored count unchanged. This facade does no counting; the caller writes the
        // new value through putUpdatedWrongLoginCount.
        return wrongLoginCounter.get(new CacheKey(userName));
    }

    @Override
    public void putUpdatedWrongLoginCount(String userName, Integer loginFailCount) {
        wrongLoginCounter.put(new CacheKey(userName), loginFailCount);
    }

    @Override
    public Integer removeWrongLoginEntry(String userName) {
        return wrongLoginCounter.remove(new CacheKey(userName));
    }

    /**
     * Separates two empty cases: null for a blank user name, and an empty string for a user with
     * no password entry.
     */
    @Override
    public String getUserPassword(String userName) {
        if (StringUtil.isNotSet(userName)) {
            return null;
        }
        IBISUserPasswordEntity passwordEntity = userLoginCache.get(CacheKey.cacheKey(userName));
        return (passwordEntity != null) ? passwordEntity.getPassword() : "";
    }

    @Override
    public void putUserPassword(String userName, String password, String passwordSalt) {
        // A blank password is ignored rather than stored, so it never overwrites or deletes an
        // existing entry.
        if (StringUtil.isSet(password)) {
            userLoginCache.put(CacheKey.cacheKey(userName), new IBISUserPasswordEntity(password, passwordSalt));
        }
    }

    /**
     * Follows the same rules as getUserPassword: null for a blank name, and an empty string when
     * no entry exists.
     */
    @Override
    public String getUserPasswordSalt(String userName) {
        if (StringUtil.isNotSet(userName)) {
            return null;
        }
        IBISUserPasswordEntity passwordEntity = userLoginCache.get(CacheKey.cacheKey(userName));
        return (passwordEntity != null) ? passwordEntity.getSalt() : "";
    }
}
