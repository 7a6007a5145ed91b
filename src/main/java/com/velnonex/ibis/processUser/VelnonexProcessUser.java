/*
 * Implements the process user interface for the platform's own user store instead of an external
 * directory. Logins are checked against the user engine, or against the portal password for one
 * internal account name. Users come from the user engine and roles from the profile engine.
 * Caching settings are read from the SystemConfiguration passed to initProcessUserSystemAccess,
 * which must run before those getters. Most group, membership and role-assignment operations do
 * nothing and return empty lists, false or null, and tenant selection always fails.
 */
package com.velnonex.ibis.processUser;

import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerProcessUserTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.external.systems.ExternalSystemUtils;
import com.velnonex.ibis.external.systems.ProcessUserSystemInterface;
import com.velnonex.ibis.external.systems.processUserCapabilities.ProcessUserSystemCapabilities;
import com.velnonex.ibis.external.systems.systemConfiguration.SystemConfiguration;
import com.velnonex.ibis.external.user.User;
import com.velnonex.ibis.external.user.UserType;
import com.velnonex.ibis.external.userGroup.UserGroup;
import com.velnonex.ibis.portal.PortalFactory;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.server.IBISProfileEngine;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.restlet.Request;

/**
 * ProcessUserSystem for velnonex users 
 */
public class VelnonexProcessUser implements ProcessUserSystemInterface {
	
	final static IBISTracer TRACER = IBISTracer.getTracer(VelnonexProcessUser.class);

	private SystemConfiguration sc = null;
	
	@Override
	public int getMajorVersion() {
		return 0;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public void setExternalSystemUtils(ExternalSystemUtils utils) {
	}

	/**
	 * True only when "ecAvail" is present and equals "true", ignoring case; a missing value or any
	 * other text gives false.
	 */
	@Override
	public boolean hasEntityCaching() {
		String val = PortalUtil.getSystemConfigElem(
				this.sc, "ecAvail");
		if (val == null) {
			return false;
		}
		return Boolean.parseBoolean(val);
	}

	@Override
	public boolean isCachingPortalEntitiesEnabled() {
		String val = PortalUtil.getSystemConfigElem(
				this.sc, "ecActive");
		if (val == null) {
			return false;
		}
		return Boolean.parseBoolean(val);
	}

	@Override
	public void setEntityCachingTimeout(int timeoutSecs) {
	}

	/**
	 * Returns -1 when "ecTimeout" is absent. setEntityCachingTimeout ignores its argument, so
	 * configuration is the only source of this value.
	 */
	@Override
	public int getEntityCachingTimeout() {
		String val = PortalUtil.getSystemConfigElem(
				this.sc, "ecTimeout");
		if (val == null) {
			return -1;
		}
		return Integer.parseInt(val);
	}

	@Override
	public void resetEntityCache() {
	}

	@Override
	public String getName() {
		return this.getClass().getName();
	}

	@Override
	public void initProcessUserSystemAccess(SystemConfiguration pusc) {
    	this.sc = pusc;
	}

	@Override
	public void resetInitialization() {
    }

	@Override
	public boolean isInitialized() {
		return true;
	}

	@Override
	public SystemConfiguration getProcessUserSystemConfiguration() {
		// Always null; the configuration given to initProcessUserSystemAccess is read only by the
		// caching getters above.
		return null;
	}
	
	@Override
	public void testProcessUserSystemConnection() {
	}

	@Override
	public int isLoginValid(Request request) throws VelnonexExternalException {
		// There are three outcomes: 0 when the request has no credentials, 4 when the credentials
		// pass isUserLoginValid, and -1 when they fail. An X-AUTH-TOKEN header on its own is not
		// accepted and only produces a warning.
		if (request.getChallengeResponse() == null) {
			if (request.getHeaders().getFirstValue("X-AUTH-TOKEN", true) != null) {
				TRACER.warn("The header X-AUTH-TOKEN is not supported for " + ServerConfiguration.getProcessUserServerType());
			}
			return 0;
		}
		String userName = request.getChallengeResponse().getIdentifier();
		String password = new String(request.getChallengeResponse().getSecret());

		if(isUserLoginValid(userName, password)) {
			return 4;
		}

		// no successful login
		TRACER.info("REST-Login was not successful!");
		return -1; //tell REST-API that our login did not succeed

	}

	@Override
	public boolean isUserLoginValid(String userName, String password)throws VelnonexExternalException {
		TRACER.info("VelnonexRestVerifier REST-Login as: " + userName);
		
		boolean isvalid = false;
		// A leading "__velnonex_IS_" is removed before checking, so "__velnonex_IS_alice" is
		// verified as "alice". The trace above still shows the unstripped name.
		boolean isPrefix = userName.startsWith("__velnonex_IS_");
		if(isPrefix)
			userName = userName.substring("__velnonex_IS_".length());
		// This internal account name, with or without the prefix, is checked against the portal
		// user password instead of the user engine.
		if(userName.equals("velnonexISPortalUser@@@intern")){
			isvalid = verifyISVelnonexPortalUser(password);
		}
		else{
			isvalid = verifyLoginUserFast(userName, password);
		}
		
		// no successful login
		if(isvalid == false)
			TRACER.info("REST-Login was not successful!");
		return isvalid;
	}
	
	/**
	 * verify login for the internal IS portal user
	 * @param password for login
	 * @return valid login
	 */
	private boolean verifyISVelnonexPortalUser(String password) {
		boolean isValid = false;
		if(password.equals(PortalFactory.getVelnonexISPortalUserPassword()))
			isValid = true;
		return isValid;
	}

	/**
	 * Success means loginUserFast returned without throwing; any VelnonexException is traced at
	 * debug level and becomes false.
	 */
	private boolean verifyLoginUserFast(String identifier, String password) {
		 
		try {
			IBISUserEngine.getInstance().loginUserFast(identifier, password);
		} catch (VelnonexException e) {
			TRACER.debug(e);
			return false;
		}
		
		return true;
	}

	@Override
	public boolean isUserSessionInValid(String sessionId) {
		return false;
	}

	@Override
	public List<String> getAllUsers()
	throws VelnonexExternalException {
		return new ArrayList<String>();
	}

	@Override
	public User getUserByName(String userName)
	throws VelnonexExternalException {
		return null;
	}

	@Override
	public List<User> getUserList()
	throws VelnonexExternalException {
		// Users whose type is "system" are left out. Each remaining user gets an ID, an email and
		// the process engine user type. First and last names are copied only when StringUtil.isSet
		// accepts them; otherwise they keep the User defaults.
		Collection<IBISUserEntity> users = IBISUserEngine.getInstance().getUsersList();
		List<User> userList = new ArrayList<>();
		for (IBISUserEntity ibisUserEntity : users) {
			if (!ibisUserEntity.getUserType().equals("system")) {
				User user = new User();
				user.setId(ibisUserEntity.getUserName());
				user.setEmail(ibisUserEntity.getEmail());
				user.setType(UserType.PROCESS_ENGINE_USER);
				String firstName = ibisUserEntity.getAttr("FirstName");
				if (StringUtil.isSet(firstName)) {
					user.setFirstName(firstName);
				}
				String lastName = ibisUserEntity.getAttr("LastName");
				if (StringUtil.isSet(lastName)) {
					user.setLastName(lastName);
				}
				
				userList.add(user);
			}
		}	
		return userList;
	}

	@Override
	public List<String> getAllRoles()
	throws VelnonexExternalException {
		// Copies the profile names into a new mutable list.
		return new ArrayList<String>(IBISProfileEngine.createFromDefaultDataFacade().getProcessProfileNames());
	}

	@Override
	public List<String> getAllRolesForUser(String user)
	throws VelnonexExternalException {
		// An unknown user yields an empty list.
		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUser(user);
		List<String> processRoles = new ArrayList<String>();
		if (userEntity != null) {
			String processRole = userEntity.getProcessRole();
			// StringTokenizer treats each '@' as a delimiter and skips empty tokens, so
			// "Clerk@@@Manager" yields ["Clerk", "Manager"].
			StringTokenizer st = new StringTokenizer(processRole, "@@@");
			while (st.hasMoreTokens()) {
				String roleName = st.nextToken();
				processRoles.add(roleName);
			}
		}
		
		return processRoles;
	}

	@Override
	public List<String> getAllRolesForUser(String portalInstance, String portalUserIdName) 
	throws VelnonexExternalException {
		return Collections.<String>emptyList();
	}

	@Override
	public List<String> getProcessUserRole(Request request, String portalUserIdName) 
	throws VelnonexExternalException {
		// The request is ignored; roles come only from the user's stored process role string.
		return getAllRolesForUser(portalUserIdName);
	}
	
	@Override
	public List<User> getAllUsersForRole(String portalRoleName) 
	throws VelnonexExternalException {
		// Always empty, so role members cannot be listed through this system.
		return Collections.<User>emptyList();
	}
	
	@Override
	public boolean isUserInRole(String portalUserIdName, String portalRoleName) 
	throws VelnonexExternalException {
		return false;
	}

	@Override
	public boolean isUserInRole(String portalInstance, String portalUserIdName, String portalRoleName)
	throws VelnonexExternalException {
		return false;
	}
	
	@Override
	public String createRoleIfNotExisting(String portalRoleName, String description) 
	throws VelnonexExternalException {
		return null;
	}

	@Override
	public void assignRoleToUsers(String portalRoleName, List<String> portalUserNames)
	throws VelnonexExternalException {
	}

	@Override
	public ProcessUserSystemCapabilities getProcessUserSystemCapabilities() throws VelnonexExternalException {
		return null;
	}

	@Override
	public List<UserGroup> getAllUserGroups() 
	throws VelnonexExternalException {
		return Collections.<UserGroup>emptyList();
	}

	@Override
	public List<String> getAllRolesForUserGroup(String userGroupID)  
	throws VelnonexExternalException {
		return Collections.<String>emptyList();
	}

	@Override
	public List<UserGroup> getAllUserGroupsForUser(String userID) 
	throws VelnonexExternalException {
		return Collections.<UserGroup>emptyList();
	}

	@Override
	public List<User> getAllUsersForUserGroup(String userGroupID) 
	throws VelnonexExternalException {
		return Collections.<User>emptyList();
	}

	@Override
	public void setTenant(String tenantIdentifier) throws VelnonexExternalException {
		// Always throws; this system has no tenant support.
		throw new VelnonexExternalException("Multitenancy is not supported");
	}
	
	@Override
	public void applyProcessUserServerConfigurationTree(
			ServerProcessUserTreeNode tree, MapProperty map,
			List<IBISProperty> props) {
		// The new node exists only as the outer instance needed to create the inner
		// ProcessRolesActionProperty; tree and map are not used. One action property with a
		// localized category is appended to props.
		ServerProcessUserTreeNode newtreeNode = new ServerProcessUserTreeNode();
		ServerProcessUserTreeNode.ProcessRolesActionProperty actionProp = newtreeNode.new ProcessRolesActionProperty();
		actionProp.setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));
		props.add(actionProp);
	}
	

}
