package com.velnonex.ibis.portal;

import com.velnonex.ibis.external.systems.PortalBackupEntity;
import com.velnonex.ibis.external.systems.PortalRestoreEntity;
import com.velnonex.ibis.external.systems.PortletArchiveDescription;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Interface for a generic portal system.
 *
 */
public interface PortalInterface {

  /**
   * Initialization of the portal connection
   * @param url The URL of the portal server
   * @param login The login of a superuser
   * @param password The related password
   */
  public void initialize(String url, String login, String password);

  /**
   * Retrieving of the URL of the portal server
   * @return The URL of the portal server
   */
  public String getPortalURL();

  /**
   * Retrieving of the login of a super user
   * @return The login of the super user
   */
  public String getPortalLogin();

  /**
   * Retrieving of the password of a super user
   * @return The password of the super user
   */
  public String getPortalPassword();

  /**
   * Retrieving of the clear text password of the super user
   * @return The clear text password of the super user
   */
  public String getPortalUnencryptedPassword();

  /**
   * Check if the portal knows user
   * @param username Username of the user to be checked
   * @return 'true' if 'username' is an existing portal user, 'false' if not
   */
  public boolean isPortalUserLoginValid(String username, String password) throws VelnonexException;

  /**
   * Retrieving of a list of existing portal users
   * @return List of existing portal users
   */
  public List<String> getAllUsers() throws VelnonexException;

    /**
   * Retrieve a portal user object for the provided user name.
   * @param userName userName of a user for whom data should be collected
   * @return portal user object containing the collected detail data of the user.
   * @throws VelnonexException
   */
  public IBISUserEntity getPortalUserByName(String userName) throws VelnonexException;

  /**
   * Retrieve a list of all existing portal users
   * @return list of user objects
   * @throws VelnonexException
   */
  public List<IBISUserEntity> getPortalUserList() throws VelnonexException;

  /**
   * Retrieving of all roles from portal server
   * @return list of role names
   * @throws VelnonexException
   */
  public List<String> getAllRoles() throws VelnonexException;

  /**
   * Retrieving of a list of roles from a portal user entity.
   * @param username User to check
   * @return List of role names
   */
  public List<String> getAllRolesForUser(String username) throws VelnonexException;

  /**
   * Retrieving of a user list from a role that is clear text.
   * @param rolename
   * @return List of Users
   */
  public List<IBISUserEntity> getAllUsersForRole(String rolename) throws VelnonexException;

  /**
   * Creating a Portal Role, if it does not yet exist.
   * @param roleName Name of the role to be created. It is important to look at specific length restrictions.
   * @param roleDesc Description of the role that will be created.
   * @return Unique Name of the portal role.
   */
  public String createRoleIfNotExisting(String roleName, String roleDesc) throws VelnonexException;

  /**
   * Assigning of Role to a list of Users.
   * @param portalRoleName Unique role name of the role to be assigned to the Users
   * @param userNames List of user logins
   * @throws VelnonexException
   */
  public void assignRoleToUsers( String portalRoleName, List<String> userNames) throws VelnonexException;

  /**
   * Checks, if a user has a certain role.
   * @param username User to check
   * @param rolename Role to be checked
   * @return true if the user has the role
   */
  public boolean isPortalUserInRole(String username, String rolename) throws VelnonexException;

  /**
   * Same check as the two-argument form, with an extra serviceName argument whose use is left to
   * the implementing class.
   */
  public boolean isPortalUserInRole(String username, String rolename, String serviceName) throws VelnonexException;

  /**
   * Deployment of a portlet application to the portal
   * @param archive The portlet application as a war ByteArray
   * @param portletAppName The Name of the portlet application
   */
  public void deployPortlet(byte[] archive, String portletAppName) throws VelnonexException;

  /**
   * Deploy a Portlet to the portal
   * @param portletName  name of the portlet
   * @param warFile      content of the war file
   * @param portletRoles array with the roles names allowed to access the portlet
   * @param contextPath  context path
   * @param resourceURI  OSID of the new portlet, to be used in the portal after deployment
   * @param props        additional properties for the portlet parsed from portlet.xml
   * @param forceRedeploy
   * @throws VelnonexException
   */
  public void deployPortletCached(String portletName, byte[] warFile, String[] portletRoles, String contextPath,
                            String resourceURI, HashMap<String, List<String>> props, boolean forceRedeploy) throws VelnonexException;

  /**
   * Undeployment of a portlet application from the portal
   * @param portletApps Array of names of the portlet applications to be undeployed
   */
  public void undeployPortletArchivesCached(String[] portletApps, HashMap<String, String> configProperties) throws VelnonexException;

  /**
   * Retrieval of the description of the portlet applications deployed to the portal
   * @return An array of portlet archive descriptions
   */
  public PortletArchiveDescription[] describeDeployedArchives() throws VelnonexException;

  /**
   * Retrieving the description of the additional portlet information for the last portlet deployed
   * @return The portlet archive description
   */
  public PortletArchiveDescription describeNewDeploymentArchive() throws VelnonexException;

  /**
   * Provides the properties of the portal
   * @return object containing capabilities of portal
   * @throws VelnonexException
   */
  public PortalCapabilities getCapabilities() throws VelnonexException;

  /**
   * List the possible portal entities of the portal, which can be backed up.
   * @return List of {@link PortalBackupEntity} (empty in case of portal does not support backup)
   * @throws VelnonexException
   */
  public List<PortalBackupEntity> listBackupEntities() throws VelnonexException;

  /**
   * Back up of selected portal entities
   * @param selectedBackupEntities List of {@link PortalBackupEntity} to be included in the backup
   * @param availableReferenceEntities List of available referenced portal entities.
   * @return File handle for the saved zip file on disk
   * @throws VelnonexException
   */
  public File backupEntities(List<PortalBackupEntity> selectedBackupEntities,
				             List<PortalRestoreEntity> availableReferenceEntities) throws VelnonexException;

   /**
   * List the possible portal entities of a backup , which can be restored.
   * @param backup The file handle of the backup to be used for the restore.
   * @return List of {@link PortalRestoreEntity}
   * @throws VelnonexException
   */
  public List<PortalRestoreEntity> listRestoreEntities(File backup) throws VelnonexException;

  /**
   * Restore of selected portal entities
   * @param backup The file handle of the backup to be used for the restore.
   * @param selectedRestoreEntities List of {@link PortalRestoreEntity} to be restored
   * @return List of {@link PortalRestoreEntity} containing the errors of each entity object
   * @throws VelnonexException
   */
  public List<PortalRestoreEntity> restoreEntities(File backup,
		     List<PortalRestoreEntity> selectedRestoreEntities)  throws VelnonexException;

}
