package com.velnonex.ibis.server.user;

import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.model.ModelChangeFacade;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.server.workflow.CoordinatedClusterLock;
import com.velnonex.ibis.server.workflow.ModelChangeContext;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Either updates matching users from ldap to Velnonex or imports new users from ldap, depending on the task.
 * The work is only done on the coordinator node; a ModelChangeFacade is used for changing the user
 * details.
 */
public class LDAPSynchronizer {

    private static final IBISTracer Tracer = IBISTracer.getTracer(LDAPSynchronizer.class);

    private final IBISUserEngine userEngine;


    /**
     * Constructor of {@link com.velnonex.ibis.server.user.LDAPSynchronizer}
     *
     * @param userEngine an instance of the {@link com.velnonex.ibis.server.IBISUserEngine}
     */
    public LDAPSynchronizer(IBISUserEngine userEngine) {
        this.userEngine = userEngine;
    }

    /**
     * This method is responsible to update the users from Ldap to Velnonex that matches the Velnonex user.
     *
     * @throws VelnonexException if error occurs while updating the users from LDAP to Velnonex
     */
    public void updateUserDetails() throws VelnonexException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Staring the sync of users from LDAP to Velnonex.");
        }
        // Non-coordinator nodes return without touching LDAP, so only one node writes synchronized
        // user data.
        if (isCoordinator()) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Coordinator node is true.");
            }
            // The lock is taken only on the coordinator and released in the finally block, so an
            // LDAP or store failure never leaves it held.
            CoordinatedClusterLock.lock.lock();
            try {
                MapProperty ldapProperties = ServerConfiguration.getLDAPProperties();
                LDAPHandler ldapHandler = new LDAPHandler(ldapProperties);
                ldapHandler.initializeLdapContext();
                userEngine.clearCachedLdapUsers();
                List<IBISUserEntity> updatedUserList = ldapHandler.updateUsers(userEngine.getUsersList());
                // The LDAP connection is closed before the stores, so it is not held open while
                // each user is written.
                ldapHandler.close();
                for (final IBISUserEntity updatedUser : updatedUserList) {
                    // A failing user is logged and skipped, so the remaining users are still
                    // stored and the exception does not leave this method.
                    try {
                        String userName = updatedUser.getUserName();
                        Tracer.debug("Store: " + userName);
                        ModelChangeFacade modelChangeFacade = ServerComponentRegistry
                                .getInstance().getModelChangeFacade();
                        ModelChangeContext context = new ModelChangeContext("root");
                        // The old user name locates the stored user, so a user renamed in LDAP is
                        // renamed and updated in one call.
                        modelChangeFacade.renameUserOrUserGroup(null, context, updatedUser.getOldUserName(),
                                userName, updatedUser);
                    } catch (VelnonexException e) {
                        Tracer.debug("Sync for user failed:");
                        Tracer.debug(e.getDetailedMessage());
                        Tracer.log(e);
                    }
                }
            } finally {
                CoordinatedClusterLock.lock.unlock();
            }
        }
    }

    /**
     * This method is responsible to import the ldap user that does not exists in the Velnonex as new user.
     *
     * @throws VelnonexException if error occurs while importing the users from ldap to Velnonex
     */
    public void importNewLDAPUsers() throws VelnonexException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Staring the import of users from LDAP to Velnonex.");
        }
        if (isCoordinator()) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Coordinator node is true.");
            }
            CoordinatedClusterLock.lock.lock();
            LDAPHandler ldapHandler = null;
            try {
                MapProperty ldapProperties = ServerConfiguration.getLDAPProperties();
                ldapHandler = new LDAPHandler(ldapProperties);
                ldapHandler.initializeLdapContext();
                Map<String, String> ldapUsers = ldapHandler.getLDAPUsers();
                // Only Velnonex users that carry a DN take part; local users are never matched
                // against LDAP entries.
                List<IBISUserEntity> userList = getLDAPUserfromVelnonex(userEngine.getUsersList());
                MapProperty USER_ATTRIBUTES = ServerConfiguration.getUserAttributes();
                boolean found = false;
                for (String user : ldapUsers.keySet()) {
                    String userDN = ldapUsers.get(user);
                    for (IBISUserEntity userEntity : userList) {
                        // Users are matched by full DN, not by name.
                        if (userDN.equals(userEntity.getWholeUserDN())) {
                            found = true;
                            break;
                        }
                        found = false;
                    }
                    if (!found) {
                        // The DN is looked up again to fetch all attributes of that single entry.
                        Vector list = ldapHandler.getUser(new String[]{ldapUsers.get(user)});
                        Map<String, Object> selectedUser = applyAttributeValues(USER_ATTRIBUTES, ldapProperties, list);
                        IBISUserEntity ibisUserEntity = new IBISUserEntity(selectedUser);
                        ModelChangeFacade modelChangeFacade = ServerComponentRegistry
                                .getInstance().getModelChangeFacade();
                        ModelChangeContext context = new ModelChangeContext("root");
                        // Unlike the update path, a failure here leaves the loop and stops the
                        // remaining imports; the finally block still releases the lock.
                        modelChangeFacade.createUserOrUserGroup(null, context, ibisUserEntity.getUserName(),
                                ibisUserEntity.toXMLString(), true);
                    }
                }
            } finally {
                try {
                    if (ldapHandler != null) {
                        ldapHandler.close();
                    }
                } finally {
                    CoordinatedClusterLock.lock.unlock();
                }
            }
        }
    }

    /**
     * This method will only return the list of IBISUserEntity that are imported from LDAP.
     *
     * @param userList the user list
     * @return the users that are imported from the LDAP
     * @throws VelnonexException if error occurs while getting the users from Velnonex
     */
    private List<IBISUserEntity> getLDAPUserfromVelnonex(Collection<IBISUserEntity> userList)
            throws VelnonexException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Getting the list of users from Velnonex");
        }
        // Users whose whole DN is not set count as local users and are left out.
        List<IBISUserEntity> ldapUsers = new ArrayList<IBISUserEntity>();
        for (IBISUserEntity userEntity : userList) {
            if (StringUtil.isSet(userEntity.getWholeUserDN())) {
                ldapUsers.add(userEntity);
            }
        }
        return ldapUsers;
    }

    /**
     * This method applies the user Attributes in key value pair.
     *
     * @param userAttributes - the user specific attributes
     * @param ldapProperties the ldap properties
     * @param user           the ldap user properties
     * @return the key value pair of user attributes
     */
    private Map<String, Object> applyAttributeValues(MapProperty userAttributes, MapProperty ldapProperties,
                                                     List<Map<String, Object>> user) {
        // Only the last map of the list is used as the user's properties.
        Map<String, Object> userProperties = null;
        for (Map<String, Object> userAttr : user) {
            userProperties = userAttr;
        }
        for (String userAttribute : userAttributes.getPropertyNames()) {
            IBISProperty property = userAttributes.get(userAttribute);
            // Only attributes with a display name are filled. Role, UserGroup and
            // UserDefaultPassword fall back to the configured LDAP defaults when the entry lacks
            // them; any other attribute falls back to an empty string.
            if (property.getDisplayName() != null) {
                if (property.getName().equals("Role")) {
                    if (userProperties.get(property.getName()) == null) {
                        userProperties.put(property.getName(), ldapProperties.get(ServerConfiguration.LDAPUserRole).getStringValue());
                    }
                } else if (property.getName().equals("UserGroup")) {
                    if (userProperties.get(property.getName()) == null) {
                        userProperties.put(property.getName(), ldapProperties.get(ServerConfiguration.LDAPUserGroup).getStringValue());
                    }
                } else if (property.getName().equals("UserDefaultPassword")) {
                    if (userProperties.get(property.getName()) == null) {
                        userProperties.put(property.getName(), ldapProperties.get(ServerConfiguration.LDAPUserDefaultPassword).getStringValue());
                    }
                } else {
                    if (userProperties.get(property.getName()) == null) {
                        userProperties.put(property.getName(), "");
                    }
                }
            }
            // UserType is set to "admin" for every imported user, overwriting any LDAP value; it
            // is set only if at least one attribute is configured.
            userProperties.put("UserType", "admin");
        }

        return userProperties;
    }

    /**
     * An enquiry to know whether the current node is coordinator node or not.
     *
     * @return true if this engine runs on the coordinator, false otherwise
     */
    private boolean isCoordinator() {
        // The cast requires the data facade to be a CacheBasedDataFacade; any other facade throws
        // ClassCastException.
        return ((CacheBasedDataFacade) ServerComponentRegistry.getInstance().getDataFacade())
                .getCacheManager()
                .isCoordinator();
    }
}
