/*
 * Implements ProcessUserSystemInterface with fixed answers: user, role and group lookups return
 * null, isUserLoginValid returns false, both version numbers are 0, and the update methods do
 * nothing. The only state is the SystemConfiguration that initProcessUserSystemAccess keeps in sc.
 * The three entity-caching readers consult it through PortalUtil.getSystemConfigElem under the
 * keys ecAvail, ecActive and ecTimeout, so initialization should come before those calls.
 * getProcessUserRole forwards to the one-argument getAllRolesForUser, and setTenant always throws.
 */
package com.velnonex.ibis.processUser;

import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerProcessUserTreeNode;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.external.systems.ExternalSystemUtils;
import com.velnonex.ibis.external.systems.ProcessUserSystemInterface;
import com.velnonex.ibis.external.systems.processUserCapabilities.ProcessUserSystemCapabilities;
import com.velnonex.ibis.external.systems.systemConfiguration.SystemConfiguration;
import com.velnonex.ibis.external.user.User;
import com.velnonex.ibis.external.userGroup.UserGroup;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.List;

import org.restlet.Request;

/**
 * <p>
 * Placeholder template for a process user system plugin.
 * </p>
 */
public class ProcessUserSystemPluginTemplate implements ProcessUserSystemInterface {

  /**
   * Null until initProcessUserSystemAccess stores the configuration; nothing else in this class
   * writes it.
   */
  private SystemConfiguration sc = null;

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMajorVersion() {
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMinorVersion() {
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setExternalSystemUtils(ExternalSystemUtils utils) {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasEntityCaching() {
    // whether the plugin has an activated caching service for entities like Users,
    // Roles, UserGroups,...

    String val = PortalUtil.getSystemConfigElem(this.sc, "ecAvail");
    // Boolean.parseBoolean(null) would also give false, so this branch differs from the path below
    // only in the message it prints.
    if (val == null) {
      System.out.println("Has entity caching key not found returns: false");
      return false;
    }
    // parseBoolean accepts "true" in any letter case and gives false for anything else, so "TRUE"
    // yields true while "yes" or "1" yields false.
    Boolean bEca = Boolean.parseBoolean(val);
    // Prints on every call, to standard output rather than to a logger.
    System.out.println("Has entity caching returns:" + bEca);
    return bEca;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isCachingPortalEntitiesEnabled() {
    // is caching of User Roles UserGroups (entities) currently activated for the
    // plugin

    String val = PortalUtil.getSystemConfigElem(this.sc, "ecActive");
    // Same rule as in hasEntityCaching, applied to the ecActive key, which the LDAP configuration
    // defaults to "false".
    if (val == null) {
      return false;
    }
    Boolean bEca = Boolean.parseBoolean(val);
    return bEca;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setEntityCachingTimeout(int timeoutSecs) {
    // it might be helpful also to provide a timeout value for cache invalidation

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getEntityCachingTimeout() {
    // and it might be necessary to know at least what the timeoutvalue looks like
    String val = PortalUtil.getSystemConfigElem(this.sc, "ecTimeout");
    // -1 signals that no timeout key is present, or that it holds the empty default the LDAP
    // configuration gives this key.
    if (val == null || val.trim().isEmpty()) {
      return -1;
    }
    // Integer.parseInt throws NumberFormatException on any other non-numeric value.
    Integer iEct = Integer.parseInt(val);
    // For "300" this returns 300, but the trim above applies only to the emptiness test, so " 300"
    // with a leading space reaches parseInt unchanged and throws.
    return iEct;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void resetEntityCache() {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    // No name is provided; callers receive null.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void initProcessUserSystemAccess(SystemConfiguration pusc) {
    // store configuration for later access
    this.sc = pusc;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void resetInitialization() {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isInitialized() {
    // Reports initialized even before initProcessUserSystemAccess has stored a configuration, so
    // callers cannot use this to tell whether sc is set.
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SystemConfiguration getProcessUserSystemConfiguration() {
    // Returns null rather than sc; the stored configuration is read only by the entity-caching
    // methods above.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void testProcessUserSystemConnection() {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int isLoginValid(Request request) {
    // Returns -1 for every request without inspecting it.
    return -1;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isUserLoginValid(String userName, String password) throws VelnonexExternalException {
    // Rejects every user name and password pair.
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isUserSessionInValid(String sessionId) {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<String> getAllUsers() throws VelnonexExternalException {
    // Returns null, not an empty list, as do the other list lookups below, so callers that iterate
    // the result must check for null first.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public User getUserByName(String userName) throws VelnonexExternalException {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<User> getUserList() throws VelnonexExternalException {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<String> getAllRoles() throws VelnonexExternalException {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<String> getAllRolesForUser(String portalUserIdName) throws VelnonexExternalException {
    return null;
  }

  /**
   * Tenant-scoped overload; it ignores portalInstance and, like the other overload, returns null.
   */
  @Override
  public List<String> getAllRolesForUser(String portalInstance, String portalUserIdName) throws VelnonexExternalException {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<String> getProcessUserRole(Request request, String portalUserIdName) throws VelnonexExternalException {
    // Delegates to the one-argument overload and ignores the request, so here the result is null.
    return getAllRolesForUser(portalUserIdName);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<User> getAllUsersForRole(String portalRoleName) throws VelnonexExternalException {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isUserInRole(String portalUserIdName, String portalRoleName) throws VelnonexExternalException {
    return false;
  }

  /**
   * Denies membership regardless of portal instance, just as the two-argument form does.
   */
  @Override
  public boolean isUserInRole(String portalInstance, String portalUserIdName, String portalRoleName) throws VelnonexExternalException {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String createRoleIfNotExisting(String portalRoleName, String description) throws VelnonexExternalException {
    // No role is created, and the returned identifier is null.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void assignRoleToUsers(String portalRoleName, List<String> portalUserNames) throws VelnonexExternalException {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ProcessUserSystemCapabilities getProcessUserSystemCapabilities() throws VelnonexExternalException {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<UserGroup> getAllUserGroups() throws VelnonexExternalException {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<String> getAllRolesForUserGroup(String userGroupID) throws VelnonexExternalException {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<UserGroup> getAllUserGroupsForUser(String userID) throws VelnonexExternalException {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<User> getAllUsersForUserGroup(String userGroupID) throws VelnonexExternalException {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setTenant(String tenantIdentifier) throws VelnonexExternalException {
    // Thrown on every call, whatever tenant identifier is given.
    throw new VelnonexExternalException("Multitenancy is not supported");
  }
   
  /**
   * Leaves the tree, map and property list untouched.
   */
  @Override
  public void applyProcessUserServerConfigurationTree(ServerProcessUserTreeNode tree, MapProperty map, List<IBISProperty> props) {
    //NOOP

  }

}
