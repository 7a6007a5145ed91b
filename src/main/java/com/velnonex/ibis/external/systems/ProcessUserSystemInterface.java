/*
 * Contract for a user directory adapter that also carries the ExternalSystem version and cache
 * members. It is initialised from a SystemConfiguration, with an initialised state that can be
 * queried and reset. It validates logins and sessions, and it lists users, roles and user groups,
 * with optional tenant variants. It can also create and assign roles and apply a server
 * configuration tree. Almost every lookup throws a checked exception, so callers must handle
 * connection failures at each call.
 */
package com.velnonex.ibis.external.systems;

import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerProcessUserTreeNode;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.external.systems.processUserCapabilities.ProcessUserSystemCapabilities;
import com.velnonex.ibis.external.systems.systemConfiguration.SystemConfiguration;
import com.velnonex.ibis.external.user.User;
import com.velnonex.ibis.external.userGroup.UserGroup;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.List;

import org.restlet.Request;

public interface ProcessUserSystemInterface extends ExternalSystem {

    public String getName();

    public void initProcessUserSystemAccess(SystemConfiguration sc);

    public void resetInitialization();

    public boolean isInitialized();

    public SystemConfiguration getProcessUserSystemConfiguration();

    public void testProcessUserSystemConnection() throws VelnonexExternalException;

    public boolean isUserLoginValid(String userName, String password) throws VelnonexExternalException;

    /**
     * Returns an int rather than a boolean and may throw either of two exception types, so callers
     * must interpret the number themselves.
     */
    public int isLoginValid(Request request) throws VelnonexException, VelnonexExternalException;

    /**
     * Takes only the session key string, returns a boolean and declares no checked exception,
     * unlike the other login checks.
     */
    public boolean isUserSessionInValid(String portalSessionIdKey);

    public List<String> getAllUsers() throws VelnonexExternalException;

    public User getUserByName(String name) throws VelnonexExternalException;

    public List<User> getUserList() throws VelnonexExternalException;

    public List<String> getAllRoles() throws VelnonexExternalException;

    public List<String> getAllRolesForUser(String login) throws VelnonexExternalException;

    /**
     * This tenant overload sits beside the tenant-less one. A null tenant still selects this
     * method when passed as a typed String variable, so callers should pick the overload
     * deliberately.
     */
    public List<String> getAllRolesForUser(String login, String tenant) throws VelnonexExternalException;

    public List<String> getProcessUserRole(Request request, String login) throws VelnonexExternalException;

    public List<User> getAllUsersForRole(String role) throws VelnonexExternalException;

    public boolean isUserInRole(String login, String role) throws VelnonexExternalException;

    public boolean isUserInRole(String login, String role, String tenant) throws VelnonexExternalException;

    /**
     * Returns a String rather than void, so callers receive a value for the role whether it was
     * created or already present.
     */
    public String createRoleIfNotExisting(String role, String tenant) throws VelnonexExternalException;

    public void assignRoleToUsers(String role, List<String> users) throws VelnonexExternalException;

    public ProcessUserSystemCapabilities getProcessUserSystemCapabilities() throws VelnonexExternalException;

    public List<UserGroup> getAllUserGroups() throws VelnonexExternalException;

    public List<String> getAllRolesForUserGroup(String userGroupName) throws VelnonexExternalException;

    public List<UserGroup> getAllUserGroupsForUser(String login) throws VelnonexExternalException;

    public List<User> getAllUsersForUserGroup(String userGroupName) throws VelnonexExternalException;

    /**
     * Sets a tenant on the adapter itself, so later calls on the same instance can depend on the
     * order in which this was invoked.
     */
    public void setTenant(String tenantInfo) throws VelnonexExternalException;

    /**
     * Declares no checked exception, in contrast to the directory lookups above.
     */
    public void applyProcessUserServerConfigurationTree(ServerProcessUserTreeNode root, MapProperty properties,
            List<IBISProperty> availableFeatureToggles);

}
