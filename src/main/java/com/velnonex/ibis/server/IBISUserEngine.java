/*
 * Keeps the registry of users and user groups and decides whether a login succeeds. Build the
 * single instance with createSingletonInstance before any call to getInstance. The constructor
 * chooses the backing store. If the node property IdentityProvider equals KEYCLOAK in any case,
 * users and groups are copied from an external provider into the users and userGroups maps and the
 * isExternalIdentityProvider flag is set. Otherwise every lookup goes to the UserDataFacade. The
 * login methods check the password through LoginVerifier, count failed attempts in the data facade
 * and apply workflow and password-age rules. The remaining methods walk the parent-group chain,
 * where each entity's getUserGroup names its parent and chains end at the admin group.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.UserDataFacade;
import com.velnonex.ibis.server.user.UserChangeEvent;
import com.velnonex.ibis.server.user.UserChangeListener;
import com.velnonex.ibis.server.user.UserChangeSupport;
import com.velnonex.ibis.server.user.UserGroupIdentityProvider;
import com.velnonex.ibis.server.user.UserIdentityProvider;
import com.velnonex.ibis.server.user.UserRoleIdentityProvider;
import com.velnonex.ibis.server.user.keycloak.KeycloakIdentityProviderImpl;
import com.velnonex.ibis.server.user.keycloak.KeycloakProviderFactory;
import com.velnonex.ibis.server.utils.UserMetaData;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.SystemUserToWorkflowMap;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.VelnonexWrongUserOrPasswordException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.oro.text.perl.MalformedPerl5PatternException;

/*
 *  This program controls the access rights of IBIS.
 */
@SuppressWarnings("serial")
public class IBISUserEngine implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISUserEngine.class);

	/**
	 * Account name treated specially: handleWrongPassword never locks it, and isRootUser and
	 * getAdminUserEmailAddress look it up.
	 */
	public static final String MY_ADMIN_NAME = "root";
	/**
	 * Name of the top group that ends every parent chain followed by getGroupsForUserToAdmin.
	 * loginUserInternal refuses it as a login name in any case. getUserGroupName returns it when a
	 * name is unknown.
	 */
	public static final String MY_ADMIN_GROUP_NAME = "admin";
	public static final String TUTORIAL_GROUP_NAME = "tutorial";
	public static final String MY_ADMIN_GROUP_BPC = "BusinessProcessCenter";
	public static final String PROCESS_ROLE_BPC_ADMIN = "bpcadmin";

	/**
	 * Message keys passed to VelnonexException. The same key covers a missing name and an empty
	 * name, so callers cannot tell those two cases apart.
	 */
	private static final String EMPTY_USER_NAME = "EmptyUserName";
	private static final String WRONG_CREDENTIALS = "WrongPassword";
	private static final String USER_IS_NOT_REGISTERED = "UserIsNotRegistered";

	/**
	 * System property read by isMinorVersionCheckEnabled. When it is absent the stricter
	 * minor-version check applies.
	 */
	private static final String FEATURE_DEPLOYMENT_CHECK_MINOR_VERSION = "feature.deployment.checkMinorVersion";

    /**
     * Each entry is a regular expression that isForbiddenUserName matches against the whole name.
     * The dots in entries such as user.xml therefore match any character, and the case-insensitive
     * entry rejects every name that starts with cluste in any case.
     */
    private static final String[] FORBIDDEN_USER_NAMES = {
               "branches", "conf", "log", "module", "workflow", "tasks", "tmp",
               "error", "vartmp", "ibis_data",
               "user.xml", "usertags.xml",
               "adminEntities.txt", "portalBackup.zip", "__RepositoryExport",
               "__MonitoringDBExport", "__Timeouts", "__TasksDB", "__lib", "(?i)cluste.*", "__AS4"};
	/**
	 * Verifies passwords for every login path and holds the LDAP user cache that
	 * clearCachedLdapUsers empties.
	 */
	private final LoginVerifier loginVerifier;
    private enum ExternalIdP {KEYCLOAK, LDAP}
    /**
     * Message key thrown by throwExceptionIfUserHasNotGivenAdditionalUserGroup when a user has the
     * named group neither as primary nor as additional group.
     */
    public static final String ADDITIONAL_GROUP_NOT_VALID_FOR_USER = "AdditionalUserNotValidForUser";
	private static final String NOT_FOUND_RETURNING_EMPTY_STRING = "' not found, returning empty string";
	private static final int PBKDF2_ITERATIONS = 20000;
	/**
	 * Fallback when the node configuration has no IdentityProvider property. Any value other than
	 * KEYCLOAK (compared ignoring case) selects the local data facade.
	 */
	private static final String DEFAULT_IDP = "velnonex";

	/**
	 * Holds the single instance. createSingletonInstance sets it, destroyInstance clears it, and
	 * getInstance throws while it is null.
	 */
	private static IBISUserEngine ibisUserEngine = null;

	// key is a name of a client
	private Map<String, IBISUserEntity> users;

	// key is a name of a userGroup
	private Map<String, IBISUserEntity> userGroups;
	/**
	 * Set only after the provider maps have been filled. It switches getUser, getUserGroup, the
	 * name sets and the list methods between the in-memory maps and the data facade.
	 */
	private boolean isExternalIdentityProvider;

	/**
	 * Transient, so these provider references are not serialized with the engine. They are only
	 * assigned when the external provider is selected, and all three point to the same provider
	 * object.
	 */
	private transient UserIdentityProvider identityProviderUser;
	private transient UserRoleIdentityProvider identityProviderRole;
	private transient UserGroupIdentityProvider identityProviderUserGroup;

	/**
	 * holds a list of all registered {@link UserChangeListener}s
	 */
	private final UserChangeSupport userChangeSupport = new UserChangeSupport();

	/**
	 * Persistent store for users, groups, passwords, metadata and wrong-login counters. It is used
	 * even in external mode, for counters and metadata.
	 */
	private final UserDataFacade dataFacade;

	public static final String USER_GROUP = "user_group";
	public static final String USER = "user";
	public static final String ALIAS = "alias";

	/**
	 * Key derivation algorithm used by pbkdf2KeyGenerator. SALT_BYTES and HASH_BYTES give 24 bytes
	 * each, which toHex turns into two 48-character hex strings.
	 */
	private static final String PKKDF2_ALGO = "PBKDF2WithHmacSHA256";
	private static final int SALT_BYTES = 24;
	private static final int HASH_BYTES = 24;


	/**
	 * This constructor creates a new user object
	 * @param dataFacade
	 */
	private IBISUserEngine(UserDataFacade dataFacade, LoginVerifier loginVerifier) {
		super();
		// Rejected early because the local path and the wrong-login counters always go through the
		// facade.
		if (dataFacade == null) {
			throw new IllegalArgumentException("dataFacade must not be null");
		}

		this.dataFacade = dataFacade;
		this.loginVerifier = loginVerifier;

		// set class variables
		setUsers(new HashMap<String, IBISUserEntity>());
		setUserGroups(new HashMap<String, IBISUserEntity>());

		// Without a node runtime the node configuration cannot be read, so the local store is
		// used.
		String identityProviderType = "velnonex";
		if(ServerComponentRegistry.getInstance().getRuntime()== null ) {
			identityProviderType = "velnonex";
		} else {
			identityProviderType = ServerComponentRegistry.getInstance().getRuntime().getNodeConfiguration().
					getProperties().getProperty("IdentityProvider", DEFAULT_IDP);
		}

		Tracer.info("Instantiate identity provider: " + identityProviderType);
		// The provider type is compared to the enum name ignoring case, so keycloak and KEYCLOAK
		// both select the external provider, whose single object serves the user, group and role
		// roles.
		if (identityProviderType.equalsIgnoreCase(ExternalIdP.KEYCLOAK.toString())) {
		    KeycloakIdentityProviderImpl identityProvider = KeycloakProviderFactory.createForDefaultConfiguration().createKeycloakIdentityProvider();
            setIdentityProviderUser(identityProvider);
            setIdentityProviderUserGroup(identityProvider);
            setIdentityProviderRole(identityProvider);

			// Both maps are filled before the external flag is set. getUsersFromIdentityProvider
			// keeps only users whose role is one of the provider's profile names.
			getUserGroupsFromIdentityProvider();
			getUsersFromIdentityProvider();

            setExternalIdentityProvider(true);
        } else {
			// initialize data store
			dataFacade.initialize();

			// read all user entities into engine
			getUsersList();

			// read all usergroup entities into engine
			getUserGroupsList();

			// Only in local mode, each stored user and group passes its process-role string to
			// initializeTaskProcessRoles, so roles named by stored entities are registered with
			// the profile engine at startup.
			for(IBISUserEntity userEntity : getUsersAndGroupsList()) {
				initializeTaskProcessRoles(userEntity.getProcessRole());
			}
		}

		// react on user changes
		addUserChangeListener(this::userChanged);
	}

	/**
	 * Engine's own listener, registered last in the constructor. When a user is deleted, the
	 * wrong-login counter of the old entity's name is removed so a new user with that name starts
	 * at zero failures. Every other event type is ignored.
	 */
	private void userChanged(UserChangeEvent event) {
		switch (event.getType()) {
			case USER_DELETED:
				// remove wrong password entry
				dataFacade.removeWrongLoginEntry(event.getOldValue().getUserName());
				break;
			default:
				break;
		}
	}

	/**
	 * Idempotent: once an instance exists, later calls return at once and the passed dataFacade is
	 * not used. The LoginVerifier always gets the default configuration's authentication provider,
	 * whatever identity provider type the node selects.
	 */
	public static void createSingletonInstance(UserDataFacade dataFacade) {
		if(ibisUserEngine != null) {
			//other infrastructure may call the same code to be sure engine exists
			return;
		}
		Tracer.debug("getInstance: initialize IBISUserEngine");
		ibisUserEngine = new IBISUserEngine(dataFacade, new LoginVerifier(KeycloakProviderFactory.createForDefaultConfiguration()
				.createAuthenticationIdentityProvider()));

		Tracer.debug(ibisUserEngine.getUserCount() + " users initialized");
    }

	public static IBISUserEngine getInstance() {
		if (ibisUserEngine == null) {
			throw new IllegalStateException("IBISUserEngine not initialized");
		}
		return ibisUserEngine;
	}

	private IBISWorkflowEngine getWorkflowEngine() {
		return IBISController.getInstance().getWorkflowEngine();
	}

	/**
	 * Writes only to the data facade. In external mode the in-memory maps are not updated by this
	 * call.
	 */
	private void putUserEntityInternal(IBISUserEntity userEntity) {
		dataFacade.addUserEntity(userEntity);
	}

	/**
	 * @see com.velnonex.ibis.server.datafacade.UserDataFacade#getUserCount()
	 */
	private int getUserCount() {
		return dataFacade.getUserCount();
	}

    /**
     * @see com.velnonex.ibis.server.datafacade.UserDataFacade#getUserNames()
     */
	private Set<String> getUserNames() {
        // In external mode this returns a copy of the map's keys, so callers may iterate while the
        // maps are cleared and refilled.
        if (isExternalIdentityProvider() && getUsers() != null) {
            return new HashSet<>(getUsers().keySet());
        }
        return dataFacade.getUserNames();
    }

    /**
     * @see com.velnonex.ibis.server.datafacade.UserDataFacade#getUserGroupNames()
     */
	private Set<String> getUserGroupNames() {
        if (isExternalIdentityProvider() && getUserGroups() != null) {
            return new HashSet<>(getUserGroups().keySet());
        }
        return dataFacade.getUserGroupNames();
    }

	public static boolean isCreated() {
		return ibisUserEngine != null;
	}

	/**
	 * After this, getInstance throws until createSingletonInstance builds a new engine with a new
	 * facade.
	 */
	public static void destroyInstance() {
		ibisUserEngine = null;
	}



	/**
	 * Adds the given {@link UserChangeListener} for getting informed about any user change.
	 * Does nothing if <code>listenerUserChange</code> is null
	 * @param listenerUserChange
	 */
	public void addUserChangeListener(UserChangeListener listenerUserChange) {
		// Null listeners are ignored here and in removeUserChangeListener, so callers need not
		// check.
		if (listenerUserChange == null) {
			return;
		}
		Tracer.debug("addUserChangeListener " + listenerUserChange.getClass().getName());
		userChangeSupport.addUserChangeListener(listenerUserChange);
	}

	public void removeUserChangeListener(
			UserChangeListener listenerUserChange) {
		if (listenerUserChange == null) {
			return;
		}
		Tracer.debug("removeUserChangeListener " + listenerUserChange.getClass().getName());
		userChangeSupport.removeUserChangeListener(listenerUserChange);
	}

	/**
	 * Informs every registered listener, including the engine's own userChanged, which reacts to
	 * USER_DELETED.
	 */
	public void fireUserChange(final UserChangeEvent event) {
		Tracer.debug("User change event " + event.getType());
		userChangeSupport.fireUserChange(event);
	}

	/**
     * returns the complete list of all registered users
     */
	public Collection<IBISUserEntity> getUsersList() {
	    // In external mode this returns the live values view of the users map, which changes when
	    // getUsersFromIdentityProvider refills the map.
	    if(isExternalIdentityProvider()) {
            return getUsers().values();
        }
		return dataFacade.getUsers();
	}

	/**
     * returns the complete list of all user groups
     */
	public Collection<IBISUserEntity> getUserGroupsList() {
        if(isExternalIdentityProvider()) {
            return getUserGroups().values();
        }
		return dataFacade.getUserGroups();
	}

    /**
     * returns the complete list of all user and user groups
     */
	public Collection<IBISUserEntity> getUsersAndGroupsList() {
		// New list with all users first and then all groups, so changes to it do not reach either
		// source.
		Collection<IBISUserEntity> usersList = getUsersList();
		List<IBISUserEntity> usersGroupsList = new ArrayList<IBISUserEntity>(usersList);
		usersGroupsList.addAll(getUserGroupsList());
		return usersGroupsList;
	}



	public static List<String> initializeTaskProcessRoles(String processRolesString) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("initializeTaskProcessRoles(processRolesString=" + processRolesString + ")");
		}

		List<String> listOfAddedProcessRoles = new ArrayList<String>();

		if (processRolesString == null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("processRolesString == null");
			}
			return listOfAddedProcessRoles;
		}
		try {
			if (processRolesString.contains("@@@")) {
				StringTokenizer st = new StringTokenizer(processRolesString, "@@@");
				while (st.hasMoreTokens()) {
					String tmpProcessRole = st.nextToken();
					if (ServerComponentRegistry.getInstance().getProfileEngine().initializeNewProcessRole(tmpProcessRole)) {
						listOfAddedProcessRoles.add(tmpProcessRole);
					}
				}
			} else {
				if (ServerComponentRegistry.getInstance().getProfileEngine().initializeNewProcessRole(processRolesString)) {
					listOfAddedProcessRoles.add(processRolesString);
				}
			}
		} catch (Exception ex) {
			Tracer.log(ex);
		}
		return listOfAddedProcessRoles;
	}

	/**
	 * Same splitting rules as initializeTaskProcessRoles, but it keeps the roles the profile
	 * engine's checkUserRoles accepts. A null string gives an empty list, and a failure mid-way
	 * returns the partial list.
	 */
	public static List<String> checkUserRoles(String userRolesString) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("checkUserRoles(userRolesString=" + userRolesString + ")");
		}

		List<String> listOfAddedUserRoles = new ArrayList<String>();

		if (userRolesString == null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("userRolesString == null");
			}
			return listOfAddedUserRoles;
		}
		try {
			if (userRolesString.contains("@@@")) {
				StringTokenizer st = new StringTokenizer(userRolesString, "@@@");
				while (st.hasMoreTokens()) {
					String tmpUserRole = st.nextToken();
					if (ServerComponentRegistry.getInstance().getProfileEngine().checkUserRoles(tmpUserRole)) {
						listOfAddedUserRoles.add(tmpUserRole);
					}
				}
			} else {
				if (ServerComponentRegistry.getInstance().getProfileEngine().checkUserRoles(userRolesString)) {
					listOfAddedUserRoles.add(userRolesString);
				}
			}
		} catch (Exception ex) {
			Tracer.error("Exception during userRole update", ex);
		}
		return listOfAddedUserRoles;
	}

	public String getAdminUserEmailAddress() {
		// Used when no root user exists. If root exists but has no email, its null email is
		// returned instead.
		String emailAddressAdmin = "root@localhost";
		IBISUserEntity rootUser = getUser(MY_ADMIN_NAME);
		if (rootUser != null) {
			emailAddressAdmin = rootUser.getEmail();
		}
		return emailAddressAdmin;
	}

	/**
	 * Matches process roles ignoring case against the @-separated tokens of the user's role
	 * string. A null role string is tokenized as empty, and an unknown user gives false.
	 */
	public boolean checkIfUserIsAssignedToProcessRole(String userName, String processRoleName) {
		boolean userIsAssigned = false;
		IBISUserEntity clientUserEntity = getUser(userName);

		if(clientUserEntity!=null){
			String clientProcessRole = clientUserEntity.getProcessRole();

			StringTokenizer st = new StringTokenizer(clientProcessRole == null ? "" : clientProcessRole, "@@@");
			while(st.hasMoreTokens()){
				String tmpProcessRole = st.nextToken();
				if(tmpProcessRole.equalsIgnoreCase(processRoleName)){
					userIsAssigned = true;
					break;
				}
			}
		} else {
			Tracer.debug("clientUserEntity == null");
		}
		return userIsAssigned;
	}



	/////////////////////////////////////////////////////////
	// Methods in the following block deal with login name //
	/////////////////////////////////////////////////////////

	@Deprecated
	public boolean checkIfEmailExists(String userName) throws VelnonexException {
		// Despite the name, this accepts any registered user or group name. Email addresses are
		// not examined.
		if (StringUtil.isNotSet(userName)) {
			throw new VelnonexException(EMPTY_USER_NAME);
		}
		return isUserOrUserGroup(userName);
	}


    /**
     * login the given user, using the given password.
     * Please use this method instead of {@link #loginUser(String, String, String)}
     * if the version is available
     * @param suParentUserName
     * @param userName
     * @param password
     * @param version
     * @return object containing the user's ID
     * @throws VelnonexException if the login failed
     */
    public long loginUserWithVersion(String suParentUserName, String userName, String password, String version) throws VelnonexException {
    	// The client version is validated before any credential check, so a mismatched client
    	// fails even with a correct password.
    	Tracer.log("loginUserWithVersion(... version=" + version + ")");
    	validateLoginClientVersion(version);
    	// call method for login internal usage
    	return loginUserInternal(suParentUserName, userName, password, false);
    }

	protected void validateLoginClientVersion(String version) throws VelnonexException {
		// A null or empty version skips the check entirely.
		if (StringUtil.isSet(version)) {
			IBISVersion clientVersion = IBISVersion.valueOf(version);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("validateLoginClientVersion: serverVersion=" + IBISVersion.getActualVersion() +
						", clientVersion=" + clientVersion);
			}
			// With the flag on (the default), the versions must pass equalsIgnorePatchlevel and a
			// mismatch raises WrongClientVersion. With the flag off, only equalsIgnoreMinorlevel
			// is required and a mismatch raises WrongClientMajorVersion. Both report the server
			// and client versions.
			if (isMinorVersionCheckEnabled()) {
				if (!IBISVersion.getActualVersion().equalsIgnorePatchlevel(clientVersion)) {
					throw new VelnonexException("WrongClientVersion",
							IBISVersion.getActualVersion().toString(), version);
				}
			} else {
				if (!IBISVersion.getActualVersion().equalsIgnoreMinorlevel(clientVersion)) {
					throw new VelnonexException("WrongClientMajorVersion",
							IBISVersion.getActualVersion().toString(), version);
				}
			}
		}
	}

	/**
	 * login the given user, using the given password.
	 * @param suParentUserName
	 * @param userName
	 * @param password
	 * @return object containing the user's ID
	 * @throws VelnonexException if the login failed
	 */
	public long loginUser(String suParentUserName, String userName, String password) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("loginUser(userName=" + userName + ")");
		}
		// call method for login internal usage
		return loginUserInternal(suParentUserName, userName, password, false);
	}

	/**
	 * Differs from loginUser only by isCli=true, which additionally requires the cli_login use
	 * right of the user's role.
	 */
	public long loginUserCli(String suParentUserName, String userName, String password) throws VelnonexException {

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("loginUserCli(userName=" + userName + ")");
		}
		// call method for login internal usage
		return loginUserInternal(suParentUserName, userName, password, true);
	}

	//Fast version that does not bother about workflow user and maintenance mode checks
	public long loginUserFast(String userName, String password) throws VelnonexException{

		// The order is null check, existence, password, active flag. Wrong passwords here throw
		// without touching the wrong-login counter, so failures on this path never lead to
		// locking.
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("loginUserFast(userName=" + userName + ")");
		}

		if (userName == null || password == null) {
			throw new VelnonexWrongUserOrPasswordException(USER_IS_NOT_REGISTERED, userName);
		}

		IBISUserEntity userEntity;

		userEntity = getUser(userName);

		if (userEntity == null) {
			throw new VelnonexWrongUserOrPasswordException(USER_IS_NOT_REGISTERED, userName);
		}

		if (!loginVerifier.checkPassword(userEntity, password)) {

			throw new VelnonexWrongUserOrPasswordException(WRONG_CREDENTIALS, userName);
		}

		if (!userEntity.isActive()) {
			throw new VelnonexException("UserIsDeactivated", userName);
		}

		long userId = userEntity.getUserId();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("loginUser -> userId=" + userId);
		}
		return userId;
	}


	/**
	 * Steps: null checks, a sentinel name, rejection of the admin group name, user lookup, the CLI
	 * right, workflow system-user checks, password, active flag, counter reset, then metadata
	 * rules for non-system users. The workflow checks run before the password is verified.
	 */
	private long loginUserInternal(String suParentUserName, String userName, String password, Boolean isCli) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("loginUserInternal(...)");
		}

		// The password is checked before the user name, so when both are null the caller gets
		// WRONG_CREDENTIALS.
		if (password == null) {
			throw new VelnonexWrongUserOrPasswordException(WRONG_CREDENTIALS);
		}

		if(userName == null) {
			throw new VelnonexWrongUserOrPasswordException(USER_IS_NOT_REGISTERED);
		}

		// watchdog special case, does not exist is user registry
		if ("NotExistedUserNotExistedUserNotExistedUser".equals(userName)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("loginUserInternal: WatchdogCallReceived");
			}
			// Returns 0 without any lookup or password check.
			return 0;
		}

		// The group name compared ignoring case is refused and reported as an unregistered user,
		// so a group can never log in under the admin name.
		if (userName.equalsIgnoreCase(MY_ADMIN_GROUP_NAME)) {
			throw new VelnonexWrongUserOrPasswordException(USER_IS_NOT_REGISTERED, userName);
		}

		IBISUserEntity userEntity;

		userEntity = getUser(userName);

		if (userEntity == null) {
			throw new VelnonexWrongUserOrPasswordException(USER_IS_NOT_REGISTERED, userName);
		}

		// Checked before the password, so a user without the right is refused whatever password
		// was given.
		if(isCli && !ServerComponentRegistry.getInstance().getProfileEngine().getUseRights(userEntity.getRole()).contains("cli_login")) {
			throw new VelnonexException("User does not have access to CLI");
		}
		// now check if it is a workflow system user and check if the workflow and the module is deactivated
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("UserGroup = " + userEntity.getUserGroup());
		}

		//get Workflow engine instance for system users
		IBISWorkflowEngine workflowEngine = getWorkflowEngine();

		// Only users mapped to a workflow are system users here. Maintenance mode blocks them, and
		// their workflow and connector module must both exist and be active.
		SystemUserToWorkflowMap workflowMap = workflowEngine.getSystemUserToWorkflowMap();
		String workflowName = workflowMap.getWorkflowForSystemUser(userName);
		if (workflowName != null) {
			boolean isMaintenanceMode = ServerConfiguration.getBoolProperty(ServerConfiguration.ServerMaintenanceMode);
			if (isMaintenanceMode) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("loginUserInternal: MaintenanceMode, throw exception");
				}
				throw new VelnonexException("MaintenanceMode");
			}
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("System user login for workflow = " + workflowName);
			}
			throwExceptionIfWorkflowAndSystemConnectorNotActive(userName, workflowName);
		}

		// handleWrongPassword increments the counter and may lock the account before the exception
		// is thrown. Users with an empty DN, or any user when LDAP auto-sync is off, get
		// WRONG_CREDENTIALS; otherwise (DN set and auto-sync on) the result is LDAPWrongPassword.
		if (!loginVerifier.checkPassword(userEntity, password)) {
			handleWrongPassword(suParentUserName, userName, userEntity);
			if("".equals(userEntity.getWholeUserDN())|| !ServerConfiguration.isLDAPAutoSynchronizing()){
				throw new VelnonexWrongUserOrPasswordException(WRONG_CREDENTIALS);
			}
			//If asynchronous ldap update is activated upon request
			//If the update is successful the user has a new ldap password for sure (because of DN)
			//The user must be locked against bruteforce attack on ldap server as well
			//User is NOT locked on velnonex server
			else if("".equals(userEntity.getWholeUserDN())||ServerConfiguration.isLDAPAutoSynchronizing()){
				throw new VelnonexException("LDAPWrongPassword");
			}

		}

		// Checked only after a correct password, so a locked account reports UserIsDeactivated
		// only to callers who know the password.
		if (!userEntity.isActive()) {
			throw new VelnonexException("UserIsDeactivated", userName);
		}

		// password is correct: reset the wrong login counter
		Integer wrongLoginCounterInteger = dataFacade.getWrongLoginCount(userName);

		if (wrongLoginCounterInteger != null) {
			dataFacade.removeWrongLoginEntry(userName);
		}


		// Metadata rules such as the initial password, last login and password age apply to
		// non-system users only. System users skip straight to the user id.
		if (userEntity.isNonSystemUser()) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("loginUserInternal: handle user metadata only for administrative IS users");
			}
			UserMetaData md = getUserMetaData(userEntity);

			// Last login date
			Date lastLoginDate = md.getLastLoginDate();

			// The user has never logged in, a creation date exists and the initial-password option
			// is on. The last login is not written here, so every login keeps throwing until
			// setNewPassword records one through updateLastLogin.
			if ((lastLoginDate == null) && (md.getCreationDate() != null) &&
				ServerConfiguration.getBoolProperty(ServerConfiguration.UserInitialPassword)) {

				throw new ChangePasswordInitialException();
			}

			Date newLastLoginDate = new Date();

			// Metadata is saved only when there was no previous login or it is more than 60
			// seconds old. For example, logins 45 seconds apart store only the first date, which
			// limits metadata writes for frequent logins.
			if (    (lastLoginDate == null) ||
					(
						((newLastLoginDate.getTime() - lastLoginDate.getTime()) / 1000) > 60
					)
				) {

				md.setLastLoginDate(newLastLoginDate);
				saveUserMetaData(md, userEntity);
			}

			if (ServerConfiguration.getBoolProperty(ServerConfiguration.UserPasswordTimeout) &&
				md.getPassword() != null) {

				// daysLimit is a long, so the millisecond product is computed in long arithmetic.
				// For example 90 days gives 90*86,400,000 = 7,776,000,000 ms, which would overflow
				// an int. A password created before now minus that span forces
				// ChangePasswordTimeoutException.
				long daysLimit = ServerConfiguration.getIntProperty(ServerConfiguration.UserPasswordTimeoutValue);

				long currTime = new Date().getTime();
				long pwdTime = md.getPassword().getCreatedDate().getTime();
				long limit = (currTime - (daysLimit * 24 * 60 * 60 * 1000));

				if (Tracer.isDebugEnabled()) {
					Tracer.debug("Check pwd timeout. Days limit: " + daysLimit + " Curr time:" +
							currTime + " Pwd time:" +  pwdTime + " Limit time:" + limit);
				}

				if (pwdTime < limit) {
					throw new ChangePasswordTimeoutException();
				}
			}
		}
		long userId = userEntity.getUserId();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("loginUser -> userId=" + userId);
		}
		return userId;

	}

	/**
	 * The workflow is checked first, then the connector module mapped to the same system user.
	 * Each must exist and be active, and each has its own message key.
	 */
	private void throwExceptionIfWorkflowAndSystemConnectorNotActive(String userName,
			String workflowName) throws VelnonexException {
		throwExceptionIfWorkflowNotActive(workflowName);

		String moduleName = getWorkflowEngine().getSystemUserToModuleMap().getModuleForSystemUser(userName);
		if (moduleName == null) {
			throw new VelnonexException("MissingConnector");
		}

		throwExceptionIfModuleNotActive(moduleName);
	}

	private void throwExceptionIfModuleNotActive(final String moduleName) throws VelnonexException {
		// The module is looked up by name through the workflow engine. A missing module and an
		// inactive module get different message keys.
		WorkflowModuleData mData = getWorkflowEngine().getModuleFromWorkflow(moduleName);
		if (mData == null) {
			throw new VelnonexException("MissingConnectorWithName", moduleName);
		}
		if (!mData.getIsActive()) {
			throw new VelnonexException("LoginErrorDeactivatedConnector", moduleName);
		}
	}

	private void throwExceptionIfWorkflowNotActive(String workflowName) throws VelnonexException {
		// A missing workflow raises MissingWorkflowWithName. An existing but inactive one raises
		// LoginErrorDeactivatedWorkflow.
		WorkflowData wData = getWorkflowEngine().getWorkflowData(workflowName);
		if (wData == null) {
			throw new VelnonexException("MissingWorkflowWithName", workflowName);
		}
		if (wData != null && !wData.getIsActive()) {
			throw new VelnonexException("LoginErrorDeactivatedWorkflow", workflowName);
		}
	}

    public boolean isExternalIdentityProvider() {
        return isExternalIdentityProvider;
    }

    public void setExternalIdentityProvider(boolean externalIdentityProvider) {
        isExternalIdentityProvider = externalIdentityProvider;
    }

    public UserIdentityProvider getIdentityProviderUser() {
        return this.identityProviderUser;
    }

    public void setIdentityProviderUser(UserIdentityProvider identityProvider) {
        this.identityProviderUser = identityProvider;
    }

    public UserGroupIdentityProvider getIdentityProviderUserGroup() {
        return this.identityProviderUserGroup;
    }

    public void setIdentityProviderUserGroup(UserGroupIdentityProvider identityProvider) {
        this.identityProviderUserGroup = identityProvider;
    }

    /**
     * Returns the live map itself, so callers who modify it change the engine's external-mode user
     * set directly.
     */
    public Map<String, IBISUserEntity> getUsers() {
        return this.users;
    }

    public void setUsers(Map<String, IBISUserEntity> users) {
        this.users = users;
    }

    public Map<String, IBISUserEntity> getUserGroups() {
        return this.userGroups;
    }

    public void setUserGroups(Map<String, IBISUserEntity> userGroups) {
        this.userGroups = userGroups;
    }

    public UserRoleIdentityProvider getIdentityProviderRole() {
        return this.identityProviderRole;
    }

    public void setIdentityProviderRole(UserRoleIdentityProvider identityProviderRole) {
        this.identityProviderRole = identityProviderRole;
    }

    /**
     * Thrown by loginUserInternal only after the password was verified and the counter reset.
     * setNewPassword catches it so the password change can go on.
     */
    public static class ChangePasswordInitialException extends VelnonexException {
		private static final long serialVersionUID = 1L;

		public ChangePasswordInitialException() {
			super("UserForcePasswordChangeInitial");
		}
	}

	/**
	 * Thrown by loginUserInternal when the current password is older than the configured number of
	 * days. setNewPassword also catches it.
	 */
	public static class ChangePasswordTimeoutException extends VelnonexException {
		private static final long serialVersionUID = 1L;

		public ChangePasswordTimeoutException() {
			super("UserForcePasswordChangeTimeout");
		}
	}

	/**
	 * Counts the failure, may lock the account, and always writes an audit entry.
	 */
	private void handleWrongPassword(String suParentUserName, String userName, IBISUserEntity userEntity) {
		// login NOT successful because of wrong password
		Integer wrongLoginCounterInteger = dataFacade.getWrongLoginCount(userName);


		// The first failure stores 1. For example, with UserFailedLoginLimit 3 the third
		// consecutive wrong password reaches the limit. With a limit of 0 or less, the first
		// failure already qualifies.
		if (wrongLoginCounterInteger == null) {
			wrongLoginCounterInteger = 1;
		} else {
			wrongLoginCounterInteger++;
		}

		dataFacade.putUpdatedWrongLoginCount(userName, wrongLoginCounterInteger);

		VelnonexException tmpEx;

		int failedLoginLimit = ServerConfiguration.getIntProperty(ServerConfiguration.UserFailedLoginLimit);

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("Failed login limit: " + failedLoginLimit);
			Tracer.debug("Number of failed logins: " + wrongLoginCounterInteger);
		}

		// Only non-system users other than root (compared ignoring case) can be locked. Once the
		// count reaches the limit the audit message changes even when no lock is applied.
		if (userEntity.isNonSystemUser() && !MY_ADMIN_NAME.equalsIgnoreCase(userName) &&
			(wrongLoginCounterInteger >= failedLoginLimit)) {

			tmpEx = new VelnonexException("AuditLogWrongPasswordUserLocked");

			if (Tracer.isDebugEnabled()) {
				Tracer.debug("handleWrongPassword: lock user=" + userName);
			}


			// Locks only an active account whose DN is empty or, when LDAP auto-sync is off, any
			// active account. The deactivation is persisted and published through deactivateUser.
			if (userEntity.isActive() && ("".equals(userEntity.getWholeUserDN())|| !ServerConfiguration.isLDAPAutoSynchronizing())) {
				// lock user
				deactivateUser(suParentUserName, userEntity, UserChangeEvent.EventType.USER_LOCKED_WRONG_PASSWORD);
			}
		} else {
			tmpEx = new VelnonexException("AuditLogWrongPassword");
		}

		String userGroup = null;
		// The group is fetched again through the singleton so the audit entry records the user's
		// group, or null if the lookup fails.
		IBISUserEntity user = getInstance().getUser(userName);
		if (user != null) {
			userGroup = user.getUserGroup();
		}

		IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLogLoginUser(userName, userGroup,
			System.currentTimeMillis(), false, tmpEx.getFormattedMessageForLog());
	}

	/**
	 * Synchronized on the engine. Only registered users are accepted, so a group name raises
	 * IllegalArgumentException. A write failure is traced and ignored, and the change event and
	 * the published event still go out. The event carries the same entity as both old and new
	 * value.
	 */
	public synchronized void deactivateUser(String suParentUserName, IBISUserEntity user, final UserChangeEvent.EventType reason) {
		if (!isUser(user.getUserName())) {
			throw new IllegalArgumentException("User not found: " + user.getUserName() );
		}
		user.deactivate();

		try {
			writeUserConfig(user);
		} catch (IOException ex) {
			Tracer.debug("deactivateUser: ignore IOException here ...");
		}
		fireUserChange(new UserChangeEvent(reason, user, user));

		ServerComponentRegistry.getInstance().getEventManager().publishEvent(
				new EventData("UserEvent", "ObjectModification", user.getUserName(), "-1", user.getUserName(), "user", ClientUID.undefinedClientUID()));

    // the AuditLogLockInactiveUser entry is only written if the user was
    // deactivated for inactivity and the controller was created.
        if (IBISController.isControllerCreated() && (reason == UserChangeEvent.EventType.USER_LOCKED_INACTIVE)) {
          IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogLockInactiveUser", user.getUserName(),
              System.currentTimeMillis(), true, "", user.getUserName(), suParentUserName);
        }
	}

	/**
	 * logs the logout of the given user
	 * @param user
	 */
	public void logoutUser(String user) {
		// Only traces the logout. No session or counter state changes.
		Tracer.log("logoutUser ---> user=" + user);
	}


	/**
	 * Sets the password of another user.
	 * @param executingUser
	 * @param userName
	 * @param newPassword
	 * @throws VelnonexException iff password has not allowed pattern or the user is not registered
	 */
	public void setNewPasswordForOtherUser(String executingUser, String userName, String newPassword) throws VelnonexException {
		Tracer.debug("Change password for another user -> " + userName);

		// The order is pattern first, then existence, so an invalid password is reported even for
		// an unknown name. Unlike setNewPassword, the old password is not asked for, and the audit
		// entry names the executing user.
		validatePasswordAgainstPattern(newPassword);

		if (!isUserOrUserGroup(userName)) {
			throw new VelnonexException(USER_IS_NOT_REGISTERED, userName);
		}

		setPassword(userName, newPassword);
		IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogModifyPassword", userName,
			System.currentTimeMillis(), true, "", userName, executingUser);
	}

	/**
	 * Both new passwords must be equal. The old password is then verified through loginUser, which
	 * counts a wrong old password toward locking like any failed login.
	 */
	public void setNewPassword(String suParentUserName, String userName, String oldPassword, String newPassword1, String newPassword2) throws VelnonexException {
		Tracer.log("setNewPassword ---> userName = " + userName);

		if (!newPassword1.equals(newPassword2)) {
			throw new VelnonexException("WrongNewPasswords");
		}

		validatePasswordAgainstPattern(newPassword1);

		// throws exception if old password is wrong
		try {
			// A correct old password that only triggers a forced-change exception is accepted, and
			// the last login is recorded so the initial-password rule stops firing. Every other
			// login error propagates and aborts the change.
			loginUser(suParentUserName, userName, oldPassword);
		} catch (ChangePasswordInitialException | ChangePasswordTimeoutException ex) {
			updateLastLogin(userName);
		}

		setPassword(userName, newPassword1);
		IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogModifyPassword", userName,
			System.currentTimeMillis(), true, "", userName, suParentUserName);
	}

	private void updateLastLogin(String userName) throws VelnonexException {
		IBISUserEntity user = getUserWithCheck(userName);

		UserMetaData md = getUserMetaData(user);

		md.setLastLoginDate(new Date());
		saveUserMetaData(md, user);
	}

	/**
	 * Does nothing unless the UserPasswordLimit option is on. With UserPasswordLimitNegative the
	 * match result is inverted, so the pattern then describes forbidden passwords. A pattern the
	 * regular-expression library cannot compile becomes UserPasswordPatternConfigInvalid.
	 */
	public void validatePasswordAgainstPattern(String passwordToCheck) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("Pwd limited: " +
					ServerConfiguration.getBoolProperty(ServerConfiguration.UserPasswordLimit));
			Tracer.debug("Pwd pattern: " +
					ServerConfiguration.getStringProperty(ServerConfiguration.UserPasswordLimitPattern));
		}

		if (ServerConfiguration.getBoolProperty(ServerConfiguration.UserPasswordLimit)) {
			Tracer.debug("Check password pattern");
			String regExp = ServerConfiguration.getStringProperty(ServerConfiguration.UserPasswordLimitPattern);

			try {
				boolean match = IBISRegExp.match(regExp, passwordToCheck);

				if (ServerConfiguration.getBoolProperty(ServerConfiguration.UserPasswordLimitNegative)) {
					match = !match;
				}

				if (!match) {
					throw new VelnonexException("UserPasswordPatternInvalid");
				}
			} catch (MalformedPerl5PatternException ex) {
				throw new VelnonexException("UserPasswordPatternConfigInvalid", ex);
			}
		}
	}

	/**
	 * Stores the given string as the password without hashing it. In external mode the call is a
	 * no-op.
	 */
	public void setPasswordWithoutEncryption(String userName, String encryptedPassword) throws VelnonexException {
		Tracer.log("setPasswordWithoutEncryption");
		if(!this.isExternalIdentityProvider()) {
			setPasswordInternal(userName, null, encryptedPassword);
		}
	}

	/**
	 * Local mode stores a PBKDF2 hash. External mode sends the plain password to the provider,
	 * keyed by the user's UUID attribute, and stores nothing locally.
	 */
	public void setPassword(String userName, String notEncryptedPassword)throws VelnonexException {
		Tracer.log("setPassword");
		if(!this.isExternalIdentityProvider()) {
			setPasswordInternal(userName, notEncryptedPassword, null);
		} else {
			IBISUserEntity user = this.getUser(userName);
			identityProviderUser.changePassword(user.getAttr("UUID"), notEncryptedPassword);
		}
	}

	/**
	 * A plain password becomes the string iterations:saltHex:hashHex, while a pre-encrypted one is
	 * stored as given. The separate salt field is always set to the empty string; for PBKDF2
	 * values the salt is inside the stored string.
	 */
	private void setPasswordInternal(String userName, String notEncryptedPassword, String encryptedPassword) throws VelnonexException {
		Tracer.log("setPasswordInternal");
		String newPassword = "";
		String strSalt = "";

		if (notEncryptedPassword != null) {
			newPassword = getSaltedHashWithPbkdf2(notEncryptedPassword.toCharArray());
		} else {
			newPassword = encryptedPassword;
		}
		IBISUserEntity userEntity = getUser(userName);

		// Only non-system users keep the password history in their metadata. The entity itself is
		// updated for every user.
		if (userEntity.isNonSystemUser()) {
			UserMetaData md = getUserMetaData(userEntity);
			md.addPassword(newPassword);
			saveUserMetaData(md, userEntity);
		}
		userEntity.setPassword(newPassword);
		userEntity.setPasswordSalt(strSalt);
		putUserEntityInternal(userEntity);
	}

	/**
	 * encodes a given text (password) with the {@link Encoder}
	 *
	 * @param notEncryptedPassword the text to encode
	 * @return the encoded text, or the given text if encoding fails
	 */
	public static String getEncryptedPasswordString(String notEncryptedPassword) {
		// Used for system-user passwords. If encoding throws IOException, the plain input is
		// returned unchanged.
		String newPassword = notEncryptedPassword;
		try {
			newPassword = new String(Encoder.encode(
					notEncryptedPassword.getBytes(ServerConfiguration.getServerEncoding()),
					9));
		} catch (IOException ex) {
			Tracer.log(ex);
		}
		return newPassword;
	}

	/**
	 * External mode does an exact, case-sensitive map lookup. Local mode tries the exact name
	 * first and then checkUserIgnoreCase, so Alice finds a stored alice.
	 */
	public IBISUserEntity getUser(String userName) {
		Tracer.debugf("getUser for user = %s", userName);
		IBISUserEntity userEntity = null;
		if(isExternalIdentityProvider()) {
			if(getUsers() != null) {
				userEntity = getUsers().get(userName);
			}
		} else {
			userEntity = dataFacade.getUser(userName);
			if (userEntity == null) {
				userEntity = checkUserIgnoreCase(userName);
			}
		}
		return userEntity;
	}

	/**
	 * Clears the users map and refills it from the provider. Users whose role is null or not among
	 * the provider's profile names are dropped. Returns the live values view.
	 */
	public Collection<IBISUserEntity> getUsersFromIdentityProvider() {

		if(null != this.getUsers() && !getUsers().isEmpty()) {
			this.getUsers().clear();
		}
		List<IBISUserEntity> usersList = this.getIdentityProviderUser().getUsers();
		Set<String> userRoles = this.getIdentityProviderRole().getProfileNames();

		for(IBISUserEntity ibisUserEntity : usersList) {

			if(null != userRoles && null != ibisUserEntity.getRole() && userRoles.contains(ibisUserEntity.getRole())) {
				this.getUsers().put(ibisUserEntity.getUserName(), ibisUserEntity);

			}
		}
		return this.getUsers().values();
	}

	/**
	 * Clears the groups map and refills it with every provider group keyed by name. A later group
	 * with the same name replaces an earlier one.
	 */
	public void getUserGroupsFromIdentityProvider() {

		if(null != this.getUserGroups() && !getUserGroups().isEmpty()) {
			this.getUserGroups().clear();
		}
		List<IBISUserEntity> userGroupsList = this.getIdentityProviderUserGroup().getUserGroups();

		for(IBISUserEntity ibisUserEntity : userGroupsList) {
			this.getUserGroups().put(ibisUserEntity.getUserName(), ibisUserEntity);
		}
	}

	/**
	 * The facade's stored password wins. Only when it is empty is the password of the user entity
	 * used.
	 */
	public String getUserPassword(String userName) {
		Tracer.debugf("getUserPassword for user = %s", userName);
		String userPassword = dataFacade.getUserPassword(userName);

		if (StringUtil.isNotSet(userPassword)) {
			// get password from instantiated user object
			userPassword = getUser(userName).getPassword();
		}

		return userPassword;
	}

	public String getUserPasswordSalt(String userName) {
		Tracer.debugf("getUserPasswordSalt for user = %s", userName);
		// External users keep no local salt, so null is returned without touching the facade.
		if (isExternalIdentityProvider()) {
			return null;
		}
		String userPasswordSalt = dataFacade.getUserPasswordSalt(userName);

		if (StringUtil.isNotSet(userPasswordSalt)) {
			// get password salt from instantiated user object
			userPasswordSalt = getUser(userName).getPasswordSalt();
		}

		return userPasswordSalt;
	}

	/**
	 * Linear scan over all user names. The first case-insensitive match is returned, read again
	 * from the facade under its stored spelling.
	 */
	private IBISUserEntity checkUserIgnoreCase(String userName) {
		Tracer.debugf("getUser for user ignore case = %s", userName);
		IBISUserEntity returnEntity = null;
		// now check, if there is a user with different UPPER/lower case
		Set<String> userNameList = getUserNames();
		for (String user : userNameList) {
			if (user.equalsIgnoreCase(userName)) {
				// user exists but with different UPPER/lower case
				returnEntity = dataFacade.getUser(user);
				break;
			}
		}
		return returnEntity;
	}

	public IBISUserEntity getUserWithCheck(String userName) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getUserWithCheck for user = " + userName);
		}

		if (StringUtil.isNotSet(userName)) {
			throw new VelnonexException(EMPTY_USER_NAME);
		}

		IBISUserEntity userEntity = getUser(userName);
		// A miss in external mode triggers one refresh of the users map and a retry, so users
		// created in the provider after startup are found.
		if (this.isExternalIdentityProvider() && userEntity == null) {
			this.getUsersFromIdentityProvider();
			userEntity = this.getUser(userName);
		}

		if (userEntity == null) {
			throw new VelnonexException(USER_IS_NOT_REGISTERED, userName);
		}
		return userEntity;
	}

	public IBISUserEntity getUserGroup(String userGroup) {
		if (Tracer.isDebugEnabled()) {
			Tracer.log("getUserGroup for userGroup = " + userGroup);
		}
		if(isExternalIdentityProvider()) {
			return this.getUserGroups().get(userGroup);
		}
		return dataFacade.getUserGroup(userGroup);
	}

	/**
	 * Same flow as getUserWithCheck, but only the groups map is refreshed, and an empty name still
	 * uses the EMPTY_USER_NAME key.
	 */
	public IBISUserEntity getUserGroupWithCheck(String userGroupName) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getUserGroupWithCheck for user = " + userGroupName);
		}

		if (StringUtil.isNotSet(userGroupName)) {
			throw new VelnonexException(EMPTY_USER_NAME);
		}

		IBISUserEntity userGroupEntity = getUserGroup(userGroupName);
		if (this.isExternalIdentityProvider() && userGroupEntity == null) {
			this.getUserGroupsFromIdentityProvider();
			userGroupEntity = this.getUserGroup(userGroupName);
		}

		if (userGroupEntity == null) {
			throw new VelnonexException("MissingUserGroupName", userGroupName);
		}
		return userGroupEntity;
	}

	public IBISUserEntity getUserOrUserGroup(String userOrUserGroup) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getUserOrUserGroup(userOrUserGroup=" + userOrUserGroup + ")");
		}

		IBISUserEntity returnEntity = getUser(userOrUserGroup);

		if (returnEntity == null) {
			returnEntity = getUserGroup(userOrUserGroup);
		}
		return returnEntity;
	}

	public IBISUserEntity getUserOrUserGroupWithCheck(String userOrUserGroup) throws VelnonexException {

		if (StringUtil.isNotSet(userOrUserGroup)) {
			throw new VelnonexException(EMPTY_USER_NAME);
		}

		IBISUserEntity returnEntity = getUserOrUserGroup(userOrUserGroup);
		// Both maps are refreshed, groups before users, and the lookup is then retried once.
		if (this.isExternalIdentityProvider() && returnEntity == null) {
			this.getUserGroupsFromIdentityProvider();
			this.getUsersFromIdentityProvider();
			returnEntity =this.getUserOrUserGroup(userOrUserGroup);
		}
		if (returnEntity == null) {
			throw new VelnonexException(USER_IS_NOT_REGISTERED, userOrUserGroup);
		}
		return returnEntity;
	}

	/**
	 * Falls back to admin for unknown names. For example, an unknown name gives admin, while a
	 * user bob in group sales gives sales.
	 */
	public String getUserGroupName(String userOrUserGroupName) {
		String userGroupName = MY_ADMIN_GROUP_NAME;

		IBISUserEntity userEntity = getUserOrUserGroup(userOrUserGroupName);
		if (userEntity != null) {
			userGroupName = userEntity.getUserGroup();
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getUserOrUserGroupName for userOrUserGroupName=" +
					userOrUserGroupName + ", return userGroupName=" + userGroupName);
		}
		return userGroupName;
	}


	/**
	 * Reads the password-manager entries from the configuration data facade. The user store is not
	 * involved.
	 */
	public Collection<PasswordManagerData> getAliases() throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getAliases ");
		}
		return ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordManagerList();
	}

	@Deprecated
	public String getDirectoryForUserOrUserGroup(String user) {
		// Anything that is not a user, including unknown names, is resolved as a group, and an
		// unknown group gives the empty string.
		Tracer.log("getDirectoryForUserOrUserGroup for user/user group = " + user);
		if (isUser(user)) {
			return getUserDirectory(user);
		} else {
			// --> user group or this method was called with a non existing user group
			return getUserGroupDirectory(user);
		}
	}

	@Deprecated
	public String getUserDirectory(String user) {
		IBISUserEntity userEntity = getUser(user);
		if (userEntity == null) {
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("getUserDirectory: user '" + user + NOT_FOUND_RETURNING_EMPTY_STRING);
			}
			return "";
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getUserDirectory: returning '" + userEntity.getUserDirectory() +
				"' for user '" + user + "'");
		}

		return userEntity.getUserDirectory();
	}

	/**
	 * System-group entities get an empty directory. An entity named admin gets the root directory
	 * itself. Every other entity gets the root plus separator plus its name, for example bob gives
	 * root/bob.
	 */
	public static String getDefaultUserDirectory(IBISUserEntity userEntity) {
		if ("system".equals(userEntity.getUserGroup())) {
			return "";
		} else {
			if (MY_ADMIN_GROUP_NAME.equals(userEntity.getUserName())) {
				return IBISController.getIBISRootDirectory();
			} else {
				return IBISController.getIBISRootDirectory() + File.separator + userEntity.getUserName();
			}
		}
	}

	public boolean isUser(String userName) {
		return this.getUser(userName) != null;
	}

	/**
	 * Requires a non-system entity named exactly root. A system entity with that name does not
	 * count.
	 */
	public static boolean isRootUser(IBISUserEntity entity) {
		return entity != null && entity.isNonSystemUser() && MY_ADMIN_NAME.equals(entity.getUserName());
	}

	public boolean isUserGroup(String groupName) {
		return groupName != null && this.getUserGroup(groupName) != null;
	}

	/**
	 * Requires a group entity named exactly admin, so a user with that name is not the admin
	 * group.
	 */
	public static boolean isAdminGroup(IBISUserEntity entity) {
		return entity != null && entity.isGroup() && MY_ADMIN_GROUP_NAME.equals(entity.getUserName());
	}

	public boolean isUserOrUserGroup(String userName) {
		return isUser(userName) || isUserGroup(userName);
	}

	@Deprecated
	public String getUserGroupDirectory(String userGroup) {
		IBISUserEntity userEntity = this.getUserGroup(userGroup);
		if (userEntity == null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getUserGroupDirectory: userGroup '" + userGroup + NOT_FOUND_RETURNING_EMPTY_STRING);
			}
			return "";
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getUserGroupDirectory: returning '" + userEntity.getUserDirectory() +
					"' for userGroup '" + userGroup + "'");
		}
		return userEntity.getUserDirectory();
	}

	@Deprecated
	public String getUserDirectoryWF(String user) throws VelnonexException {
		IBISUserEntity userEntity = getUser(user);
		if (userEntity == null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getUserDirectoryWF: user '" + user + NOT_FOUND_RETURNING_EMPTY_STRING);
			}
			return "";
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getUserDirectoryWF for user=" + user);
		}
		String userDir;
		// System users resolve to their workflow's folder, for example a workflow directory /d and
		// workflow wf give /d/workflow/wf with the platform separator. Other users use their
		// stored directory.
		if (userEntity.isSystemUser()) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("SystemUser found");
			}
			String workflowName = getWorkflowEngine().getSystemUserToWorkflowMap().getWorkflowForSystemUser(user);
			if (workflowName == null) {
				throw new VelnonexException("MissingWorkflow");
			}

			WorkflowData wData = getWorkflowEngine().getWorkflowData(workflowName);
			if (wData == null) {
				throw new VelnonexException("MissingWorkflowWithName", workflowName);
			}

			userDir = wData.getUserDirectory() + File.separator + "workflow" +
					File.separator + workflowName;
		} else {
			userDir = userEntity.getUserDirectory();
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getUserDirectoryWF: Found userDirectoryWF=" + userDir);
		}
		return userDir;
	}


	/**
	 * Loads the stored entity, copies the changed fields and persists it. Because getUser falls
	 * back to a case-insensitive match, a name that differs only in case rewrites the stored
	 * spelling.
	 */
	public void setUser(IBISUserEntity newUser) throws VelnonexException  {
		String userName = newUser.getUserName();
		Tracer.log("setUser ---> userName = " + userName);
		// check if user has changed user data
		IBISUserEntity userEntity = getUser(userName);
		// check email
		if (!userEntity.getEmail().equals(newUser.getEmail())) {
			userEntity.setEmail(newUser.getEmail());
		}
		// check user name
		if (!userEntity.getUserName().equals(newUser.getUserName())) {
			userEntity.setUserName(newUser.getUserName());
		}
		// check role
		if (!userEntity.getRole().equals(newUser.getRole())) {
			userEntity.setRole(newUser.getRole());
		}
		// check user group
		if (!userEntity.getUserGroup().equals(newUser.getUserGroup())) {
			userEntity.setUserGroup(newUser.getUserGroup());
		}

		// check DN
		if (StringUtil.isSet(userEntity.getWholeUserDN()) && StringUtil.isSet(newUser.getWholeUserDN()) &&
				!userEntity.getWholeUserDN().equals(newUser.getWholeUserDN())) {
			userEntity.setWholeUserDN(newUser.getWholeUserDN());
		}

		String userGroup = userEntity.getUserGroup();
		// The resulting group must exist, otherwise MissingUserGroupName is thrown before anything
		// is persisted. The directory is then recomputed from the entity's name and group.
		this.getUserGroupWithCheck(userGroup);

		userEntity.setUserDirectory(getDefaultUserDirectory(userEntity));

		try {
			// A write failure is only traced, so the caller sees success even if nothing was
			// persisted.
			writeUserConfig(userEntity);
		} catch (IOException ex) {
			Tracer.debug("setUser: IOException serializing UserEntity: " + ex.getMessage());
		}

	}

	/**
	 * A name that is not a user is treated as a group name, even if no such group exists. For user
	 * bob in sales with parent admin the result is {bob, sales, admin}. For a group, the result
	 * holds the name and its parent.
	 */
	public Set<String> getUserAndUserGroupAndSuperUserGroup(String userOrUserGroupName) {
		Set<String> setToReturn = new HashSet<String>();
		String userName = "";
		String userGroupName;
		IBISUserEntity userEntity = getUser(userOrUserGroupName);
		if (userEntity == null) {
			// --> it is possible that the given name is the name of a user group
			userGroupName = userOrUserGroupName;
			setToReturn.add(userGroupName);
		} else {
			userName = userOrUserGroupName;
			setToReturn.add(userName);
			userGroupName = userEntity.getUserGroup();
			setToReturn.add(userGroupName);
		}
		String userSuperGroupName = "";
		IBISUserEntity userGroupEntity = getUserGroup(userGroupName);
		if (userGroupEntity != null) {
			userSuperGroupName = userGroupEntity.getUserGroup();
			setToReturn.add(userSuperGroupName);
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getUserAndUserGroupAndSuperUserGroupForUserOrGroupName ---> return : userName=" +
					userName + ", userGroupName=" + userGroupName + ", userSuperGroupName=" + userSuperGroupName);
		}
		return setToReturn;
	}

	/**
	 * Depth-first walk: each group whose parent equals the given group and that is not yet in
	 * alreadyFoundUserGroups is added and then expanded. The shared set stops cycles, and the self
	 * check avoids recursing into a group that is its own parent. Direct users of the given group
	 * are added last.
	 */
	private void addChildUsersAndGroupsOfGivenGroupToList(  String userGroup,
			List<IBISUserEntity> userList,
			Set<String> alreadyFoundUsers,
			Set<String> alreadyFoundUserGroups) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("addChildUsersAndGroupsOfGivenGroupToList(userList.size()=" + userList.size() +
					", alreadyFoundUsers.size()=" + alreadyFoundUsers.size() +
					", alreadyFoundUserGroups.size()=" + alreadyFoundUserGroups.size() +
					", userGroup=" + userGroup + ")");
		}

		Set<String> userGroupEntities = getUserGroupNames();
		for (String tmpUserGroup: userGroupEntities) {
			IBISUserEntity userGroupEntity = getUserGroup(tmpUserGroup);

			if (userGroupEntity.getUserGroup().equals(userGroup) && !alreadyFoundUserGroups.contains(tmpUserGroup)) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("addChildUsersAndGroupsOfGivenGroupToList: add userGroup=" + tmpUserGroup +
							", parentUserGroup=" + userGroupEntity.getUserGroup());
				}
				userList.add(userGroupEntity);
				alreadyFoundUserGroups.add(tmpUserGroup);

				if(!userGroup.equals(tmpUserGroup)) {
					// call recursively for further admin groups
					addChildUsersAndGroupsOfGivenGroupToList(tmpUserGroup, userList, alreadyFoundUsers, alreadyFoundUserGroups);
				}
			}
		}

		addChildUsersOfGivenGroupToList(userGroup, userList, alreadyFoundUsers);
	}

	/**
	 * Adds direct members only: non-system users whose primary group equals the given name exactly
	 * and who are not yet in alreadyFoundUsers. Every other user name reaches the trace below.
	 */
	private void addChildUsersOfGivenGroupToList(String userGroup, List<IBISUserEntity> userList,
			Set<String> alreadyFoundUsers) {

		Set<String> userEntities = getUserNames();
		for (String tmpUser: userEntities) {
			IBISUserEntity userEntity = getUser(tmpUser);
			if (userEntity != null && userEntity.getUserGroup().equals(userGroup) && !userEntity.isSystemUser()
					&& !alreadyFoundUsers.contains(tmpUser)) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("addChildUsersAndGroupsOfGivenGroupToList: add user=" + tmpUser +
							", parentUserGroup=" + userEntity.getUserGroup());
				}
				userList.add(userEntity);
				alreadyFoundUsers.add(tmpUser);
				continue;
			}
			Tracer.debugf(" User entity is NULL for : %s", tmpUser);
		}
	}

	/**
	 * Looks only two levels up from the inner entity: its group and that group's parent, both
	 * compared ignoring case. For bob in sales under emea, emea matches, but emea's own parent
	 * does not. The outer group must exist.
	 */
	public boolean checkIfUserOrUserGroupIsInGroupOrSuperGroup(String innerUserOrGroupName,
			String outerGroupOrSuperGroupName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("checkIfUserOrUserGroupIsInGroupOrSuperGroup innerUserOrGroupName=" +
					innerUserOrGroupName + ", outerGroupOrSuperGroupName=" + outerGroupOrSuperGroupName);
		}
		IBISUserEntity innerUser = getUser(innerUserOrGroupName);
		if (innerUser == null) {
			// check, if userGroup exists
			innerUser = getUserGroup(innerUserOrGroupName);
		}
		if (innerUser == null) {
			Tracer.debug("checkIfUserOrUserGroupIsInGroupOrSuperGroup: User '" + innerUserOrGroupName +
					"' (innerUserOrGroupName) does not exist");
			return false;
		}

		IBISUserEntity outerGroup = getUserGroup(outerGroupOrSuperGroupName);
		if (outerGroup == null) {
			Tracer.debug("checkIfUserOrUserGroupIsInGroupOrSuperGroup: Group '" + outerGroupOrSuperGroupName +
					"' (outerGroupOrSuperGroupName) does not exist");
			return false;
		}

		String groupNameOfInnerUser = innerUser.getUserGroup();

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("groupNameOfInnerUser=" + groupNameOfInnerUser);
		}

		boolean returnValue = false;
		if (groupNameOfInnerUser.equalsIgnoreCase(outerGroupOrSuperGroupName)) {
			returnValue = true;
		} else {
			IBISUserEntity groupOfInnerUser = getUserGroup(groupNameOfInnerUser);
			if (groupOfInnerUser != null) {
				String superGroupNameOfInnerUser = groupOfInnerUser.getUserGroup();
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("superGroupNameOfInnerUser=" + superGroupNameOfInnerUser);
				}
				if (superGroupNameOfInnerUser.equalsIgnoreCase(outerGroupOrSuperGroupName)) {
					returnValue = true;
				}
			}
		}

		Tracer.debug("checkIfUserOrUserGroupIsInGroupOrSuperGroup -> returnValue=" + returnValue);
		return returnValue;
	}

	public boolean checkIfUserOrUserGroupIsInGroupOrSuperGroupOrAddUserGroup(String innerUserOrGroupName,
			String outerOrSuperOrAdditionalGroupName) {
		boolean returnValue = checkIfUserOrUserGroupIsInGroupOrSuperGroup(innerUserOrGroupName,
				outerOrSuperOrAdditionalGroupName);

		// Additional groups are checked only for users, by exact name. A group as inner entity
		// gives false here.
		if (!returnValue) {
			// check additional
			IBISUserEntity innerUser = getUser(innerUserOrGroupName);
			if (innerUser == null) {
				Tracer.debug("checkIfUserOrUserGroupIsInGroupOrSuperGroupOrAddUserGroup: User '" + innerUserOrGroupName +
						"' (innerUserOrGroupName) does not exist");
				return false;
			}

			List<String> additionalUserGroups = innerUser.getAdditionalUserGroups();
			if (additionalUserGroups.contains(outerOrSuperOrAdditionalGroupName)) {
				returnValue = true;
			}
		}

		return returnValue;
	}

	public boolean hasUserAdditionalUserGroupWithoutUserCheck(String userName,
			String userGroupName) {
		IBISUserEntity user = getUser(userName);
		if (user != null) {
			return user.getAdditionalUserGroups().contains(userGroupName);
		}
		return false;
	}

	/**
	 * Counts the primary group as well. An unknown or empty name throws through getUserWithCheck
	 * instead of returning false.
	 */
	public boolean hasUserAdditionalUserGroup(String userName,
			String userGroupName) throws VelnonexException {
		IBISUserEntity user = getUserWithCheck(userName);
		boolean isAddUserGrp = false;
		if (user.getAdditionalUserGroups().contains(userGroupName)) {
		isAddUserGrp = true;
		} else if (user.getUserGroup().equals(userGroupName)) {
			isAddUserGrp = true;
		}
		return isAddUserGrp;

	}

	public void throwExceptionIfUserHasNotGivenAdditionalUserGroup(String userName, String userGroupNameToCheck)
			throws VelnonexException {
		if (!hasUserAdditionalUserGroup(userName, userGroupNameToCheck)) {
			throw new VelnonexException(ADDITIONAL_GROUP_NOT_VALID_FOR_USER, userName, userGroupNameToCheck);
		}
	}

	/**
	 * Returns a copy of the user's additional group names, or an empty set for an unknown user.
	 */
	public Set<String> getAdditionalGroupsForUser(String userName) {
		IBISUserEntity userEntity = getUser(userName);
		if (userEntity == null) {
			return Collections.emptySet();
		}
		return new HashSet<String>(userEntity.getAdditionalUserGroups());
	}

	/**
	 * returns the chain of parent groups of the given user group up to the admin group
	 * @param userGroupName
	 * @return
	 */
	public Vector<String> getGroupsForUserGroupToAdmin(String userGroupName) {
		Tracer.debug("getGroupsForUserGroupToAdmin: userGroupName = " + userGroupName);
		Vector<String> groups = new Vector<String>();

		IBISUserEntity userGroupEntity = getUserGroup(userGroupName);
		if (userGroupEntity != null) {
			String group = userGroupEntity.getUserGroup();
			groups.add(group);
			while (true) {
				if (!group.equals(MY_ADMIN_GROUP_NAME)) {
					IBISUserEntity groupEntity = getUserGroup(group);
					group = groupEntity.getUserGroup();
					groups.add(group);
				} else {
					break;
				}
			}
		} else {
			// do nothing, groups vector is still empty
		}

		return groups;
	}

	/**
	 * Like getGroupsForUserGroupToAdmin, but the start may be a user or a group, and the first
	 * element is that entity's own group.
	 */
	public Vector<String> getGroupsForUserToAdmin(String userName) {
		Tracer.debug("getGroupsForUserToAdmin: userName = " + userName);
		Vector<String> groups = new Vector<String>();

		IBISUserEntity userEntity = getUserOrUserGroup(userName);
		if (userEntity != null) {
			String group = userEntity.getUserGroup();
			groups.add(group);
			while (true) {
				if (!group.equals(MY_ADMIN_GROUP_NAME)) {
					IBISUserEntity groupEntity = getUserGroup(group);
					group = groupEntity.getUserGroup();
					groups.add(group);
				} else {
					break;
				}
			}
		} else {
			// do nothing, groups vector is still empty
		}

		return groups;
	}

	/**
	 * By default the user, the members of its group and the members of each additional group are
	 * visible. With checkMonitoringRight, and when the profile engine has group monitoring rights,
	 * the two use rights decide whether group and super-group members are read. A group name as
	 * input throws IllegalArgumentException.
	 */
	public HashSet<String> getVisibleUserSet(String username, boolean checkMonitoringRight) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getVisibleUserSet(user=" + username + ", checkMonitoringRight=" + checkMonitoringRight + ")");
		}

		HashSet<String> usersToReturn = new HashSet<String>();

		IBISUserEntity user = getUserOrUserGroup(username);
		if (user == null) {
			Tracer.debug("getVisibleUserSet: userEntity==null");
			return usersToReturn;
		}

		if (user.isGroup()) {
			throw new IllegalArgumentException("Requires user but caller supplied group=" + user.getUserName());
		}

		boolean readUsersInGroupDirectory = true;
		boolean readUsersInSuperGroupDirectory = false;

		if (checkMonitoringRight) {
			if (ServerComponentRegistry.getInstance().getProfileEngine().isGroupMonitoringRightAvailable()) {
				readUsersInGroupDirectory = false;
				readUsersInSuperGroupDirectory = false;
				if (ServerComponentRegistry.getInstance().getProfileEngine().existsUseRight(user.getRole(),
						"monitoring_in_groupdirectory")) {
					readUsersInGroupDirectory = true;
				}
				if (ServerComponentRegistry.getInstance().getProfileEngine().existsUseRight(user.getRole(),
						"monitoring_in_supergroupdirectory")) {
					readUsersInSuperGroupDirectory = true;
				}
			} else {
				Tracer.debug("Monitoring profile does not exist in IS profiles");
			}
		}

		usersToReturn.add(user.getUserName());
		usersToReturn.addAll(getVisibleUsersAndGroupsForGroup(
				user.getUserGroup(),
				readUsersInGroupDirectory,
				readUsersInSuperGroupDirectory));


		for (String groupName : user.getAdditionalUserGroups()) {
			usersToReturn.addAll(getVisibleUsersAndGroupsForGroup(groupName,
					readUsersInGroupDirectory,
					readUsersInSuperGroupDirectory));
		}

		// Without the monitoring check, only the name of the super group is added, not its
		// members. This step is skipped when the user's own group is admin.
		if (!checkMonitoringRight && isUser(username)) {
			String group = user.getUserGroup();
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getVisibleUserSet: found user group=" + group);
			}
			if (!group.equals(MY_ADMIN_GROUP_NAME)) {
				IBISUserEntity userGroup = getUserGroup(group);
				if (userGroup != null) {
					String superGroupName = userGroup.getUserGroup();
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("getVisibleUserSet: add super user group=" + superGroupName);
					}
					usersToReturn.add(superGroupName);
				}
			}
		}

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getVisibleUserSet: usersToReturn=" + usersToReturn);
		}
		return usersToReturn;
	}

	/**
	 * An unknown group gives an empty set. If reading the group, the result holds the group name
	 * and its direct members; if reading the super group, its name and direct members are added
	 * too. When the super group is missing, the result holds only what the group step added.
	 */
	private Set<String> getVisibleUsersAndGroupsForGroup(String userGroupName,
			boolean readUsersInGroupDirectory,
			boolean readUsersInSuperGroupDirectory) {

		IBISUserEntity group = getUserGroup(userGroupName);
		if (group == null) {
			return Collections.emptySet();
		}

		Set<String> foundGroups = new HashSet<String>();
		if (readUsersInGroupDirectory) {
			foundGroups.addAll(getUsersInGroup(group));
		}
		IBISUserEntity superGroup = getUserGroup(group.getUserGroup());
		if (superGroup == null) {
			return foundGroups;
		}
		if (readUsersInSuperGroupDirectory) {
			foundGroups.addAll(getUsersInGroup(superGroup));
		}

		return foundGroups;
	}

	/**
	 * Holds the group's own name plus its direct non-system members. Nested groups are not
	 * expanded.
	 */
	private Set<String> getUsersInGroup(IBISUserEntity group) {
		Set<String> usersInGrp = new HashSet<String>();
		String groupName = group.getUserName();
		usersInGrp.add(groupName);
		for (IBISUserEntity userEntity : getUserListForGroup(groupName)) {
			usersInGrp.add(userEntity.getUserName());
		}
		return usersInGrp;
	}

	public Vector<IBISUserEntity> getUserAndGroupsListForGroup(String userGroupName) {
		Tracer.log("getUserAndGroupsListForGroup(userGroupName=" + userGroupName + ")");
		Vector<IBISUserEntity> userList = new Vector<IBISUserEntity>();

		Set<String> alreadyFoundUsers = new HashSet<String>();
		Set<String> alreadyFoundUserGroups = new HashSet<String>();
		// The start group is pre-marked as found, so it is not added itself and a group that is
		// its own parent is not revisited.
		alreadyFoundUserGroups.add(userGroupName);
		addChildUsersAndGroupsOfGivenGroupToList(userGroupName, userList, alreadyFoundUsers, alreadyFoundUserGroups);
		Tracer.log("Found user entries = " + userList.size());
		return userList;
	}

	/**
	 * Direct non-system members only, without subgroups or their users.
	 */
	public Vector<IBISUserEntity> getUserListForGroup(String userGroupName) {
		Tracer.log("getUserAndGroupsListForGroup(userGroupName=" + userGroupName + ")");
		Vector<IBISUserEntity> userList = new Vector<IBISUserEntity>();

		Set<String> alreadyFoundUsers = new HashSet<String>();
		addChildUsersOfGivenGroupToList(userGroupName, userList, alreadyFoundUsers);
		Tracer.log("Found user entries = " + userList.size());
		return userList;
	}

	public Vector<IBISUserEntity> getUserAndGroupsListForUser(String user) {
		Tracer.log("getUserAndGroupsListForUser(user=" + user + ")");
        // External maps are refreshed first. Then the user, its group and that group's whole
        // subtree are collected, without the super group and without additional groups.
        if(isExternalIdentityProvider()) {
            getUserGroupsFromIdentityProvider();
            getUsersFromIdentityProvider();
        }
		return getUserAndGroupsListForUser(user, true, false);

	}


	public Set<String> getGroupNamesForUserOrGroup(IBISUserEntity userOrGroup) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getGroupNamesForUserOrGroup(userOrGroup='" + userOrGroup.getUserName() + "')");
		}

		Set<String> groupNames = new HashSet<String>(1);

		// The admin group has no parents. Any other entity gives its primary group plus its
		// additional groups, with duplicates merged by the set.
		if (MY_ADMIN_GROUP_NAME.equals(userOrGroup.getUserName())) {
			// admin has no parent groups
			return groupNames;
		}

		groupNames.add(userOrGroup.getUserGroup());
		groupNames.addAll(userOrGroup.getAdditionalUserGroups());

		return groupNames;
	}


	public Vector<IBISUserEntity> getUserAndGroupsListForUser(String user, boolean readUsersInGroupDirectory,
			boolean readUsersInSuperGroupDirectory) {
		return getUserAndGroupsListForUser(user, readUsersInGroupDirectory, readUsersInSuperGroupDirectory, false);
	}

	/**
	 * The list starts with the user. Then come its group and subtree, the super group and its
	 * subtree if requested, and finally each additional group's tree if requested. The shared
	 * found-sets keep users and subgroups from being added twice.
	 */
	public Vector<IBISUserEntity> getUserAndGroupsListForUser(String user, boolean readUsersInGroupDirectory,
			boolean readUsersInSuperGroupDirectory, boolean readAdditionalUserGroups) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getUserAndGroupsListForUser(user=" + user +
					", readUsersInGroupDirectory=" + readUsersInGroupDirectory +
					", readUsersInSuperGroupDirectory=" + readUsersInSuperGroupDirectory +
					", readAdditionalUserGroups=" + readAdditionalUserGroups + ")");
		}

		IBISUserEntity userEntity = getUser(user);
		if(userEntity == null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("userEntity == null ... return empty user list");
			}
			return new Vector<IBISUserEntity>();
		}
		Vector<IBISUserEntity> userList = new Vector<IBISUserEntity>();

		Set<String> alreadyFoundUsers = new HashSet<String>();
		Set<String> alreadyFoundUserGroups = new HashSet<String>();

		userList.add(userEntity);
		alreadyFoundUsers.add(userEntity.getUserName());
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("Add start user = " + userEntity.getUserName());
		}

		getUserGroupsInternal(userEntity.getUserGroup(), readUsersInGroupDirectory, readUsersInSuperGroupDirectory,
				userList, alreadyFoundUsers, alreadyFoundUserGroups);

		// check additionalUserGroups
		if (readAdditionalUserGroups) {
			List<String> additionalUserGroups = userEntity.getAdditionalUserGroups();
			for (String additionalUserGroup : additionalUserGroups) {
				getUserGroupsInternal(additionalUserGroup, readUsersInGroupDirectory, readUsersInSuperGroupDirectory,
				userList, alreadyFoundUsers, alreadyFoundUserGroups);
			}
		}

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getUserAndGroupsListForUser: Found user entries = " + userList.size());
		}
		return userList;
	}

	private void getUserGroupsInternal(String userGroup, boolean readUsersInGroupDirectory,
			boolean readUsersInSuperGroupDirectory, Vector<IBISUserEntity> userList,
			Set<String> alreadyFoundUsers, Set<String> alreadyFoundUserGroups) {
		IBISUserEntity userGroupEntity = null;
		// The super-group step below needs the group entity fetched in this branch, so the super
		// group is read only when readUsersInGroupDirectory is also true.
		if (readUsersInGroupDirectory) {
			userGroupEntity = getUserGroup(userGroup);
			if (userGroupEntity != null) {
				userList.add(userGroupEntity);
				alreadyFoundUserGroups.add(userGroup);
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("getUserGroupsInternal: add start userGroup = " + userGroup);
				}
				addChildUsersAndGroupsOfGivenGroupToList(userGroup, userList, alreadyFoundUsers, alreadyFoundUserGroups);
			} else {
				Tracer.debug("getUserGroupsInternal: userGroupEntity == null");
			}
		}

		if (readUsersInSuperGroupDirectory) {
			if (userGroupEntity != null) {
				// get super group and add it
				String superUserGroup = userGroupEntity.getUserGroup();

				IBISUserEntity superUserGroupEntity = getUserGroup(superUserGroup);
				if (superUserGroupEntity != null) {
					userList.add(superUserGroupEntity);
					alreadyFoundUserGroups.add(superUserGroup);
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("getUserGroupsInternal: add start superUserGroup = " + superUserGroup);
					}
					addChildUsersAndGroupsOfGivenGroupToList(superUserGroup, userList, alreadyFoundUsers, alreadyFoundUserGroups);
				} else {
					Tracer.debug("getUserGroupsInternal: superUserGroupEntity == null");
				}
			}
		}
	}

	/**
	 * List.remove(Object) removes only the first occurrence of the primary group from the
	 * additional list.
	 */
	public void ensureThatAdditionalGroupsDoNotContainTheUsersGroup(IBISUserEntity newUser) {
		List<String> additionalGroupNames = newUser.getAdditionalUserGroups();
		String groupName = newUser.getUserGroup();
		if (additionalGroupNames.contains(groupName)) {
			additionalGroupNames.remove(groupName);
			newUser.setAdditionalUserGroups(additionalGroupNames);
		}
	}

	/**
	 * Rewrites every user whose additional groups contain the old name. The old name is removed
	 * once, and unless isDeleteFlag is set, the new name is appended at the end. Write failures
	 * are ignored per user.
	 */
	public void refreshAdditionalUserGroups(String userGroupName, String newUserGroupNameName, boolean isDeleteFlag) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("refreshAdditionalUserGroups: userGroupName=" + userGroupName +
					", newUserGroupNameName=" + newUserGroupNameName + ", isDeleteFlag=" + isDeleteFlag);
		}

		Collection<IBISUserEntity> usersList = getUsersList();

		for (IBISUserEntity tmpUE : usersList) {
			List<String> additionalUserGroups = tmpUE.getAdditionalUserGroups();
			if (additionalUserGroups.contains(userGroupName)) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("refreshAdditionalUserGroups: userName=" + tmpUE.getUserName() +
							", change userGroupName in additionalUserGroups=" + tmpUE.getAdditionalUserGroupsValue());
				}
				additionalUserGroups.remove(userGroupName);
				if (!isDeleteFlag) {
					// replace
					additionalUserGroups.add(newUserGroupNameName);
				}
				tmpUE.setAdditionalUserGroups(additionalUserGroups);

				try {
					writeUserConfig(tmpUE);
				} catch (IOException ex) {
					Tracer.debug("refreshAdditionalUserGroups: ignore IOException for additionalUserGroups here ...");
				}
			}
		}
	}

	/**
	 * The password is encoded with getEncryptedPasswordString, not PBKDF2, and written only when
	 * it differs from the stored value. Unknown users are silently ignored.
	 */
	public void setSystemUserPassword(String user, String notEncryptedPassword) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("setSystemUserPassword(user=" + user + ", ...)");
		}
		String encryptedPassword = getEncryptedPasswordString(notEncryptedPassword);
		IBISUserEntity userEntity = getUser(user);
		if (userEntity != null) {
			String oldPassword = getUserPassword(user);
			if (!oldPassword.equals(encryptedPassword)) {
				userEntity.setPassword(encryptedPassword);
				putUserEntityInternal(userEntity);
			}
		}
	}

	/**
	 * adds the velnonex ISPortal user to the user's list
	 *
	 */
	public void registerISPortalUser(String password) {
		// Adds the fixed internal system user. Unlike addSystemUser, it does not first check
		// whether the name is already registered.
		addSystemUserInternal("velnonexISPortalUser@@@intern", password);
	}


	/**
	 * Refuses names already registered as users. Group names are not checked.
	 */
	public void addSystemUser(String user, String password) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.log("addSystemUser(user=" + user + ", ...)");
		}
		if (isUser(user)) {
			throw new VelnonexException("UserAlreadyRegistered", user);
		}
		addSystemUserInternal(user, password);
	}

	/**
	 * System entities get the group and user type system, an empty directory and an encoded
	 * password. No PBKDF2 hash and no metadata are involved.
	 */
	private void addSystemUserInternal(String user, String password) {
		IBISUserEntity userEntity = new IBISUserEntity(user);
		userEntity.setPassword(getEncryptedPasswordString(password));
		userEntity.setUserGroup("system");
		userEntity.setUserType("system");
		userEntity.setUserDirectory("");
		putUserEntityInternal(userEntity);
	}

	/**
	 * Pattern.matches needs the whole name to match, so tmp is forbidden but tmp2 is allowed, and
	 * Cluster1 is forbidden by the case-insensitive entry.
	 */
	public static boolean isForbiddenUserName(String name) {
        for(String forbiddenUserName :FORBIDDEN_USER_NAMES) {
            if (Pattern.matches(forbiddenUserName, name)) {
                return true;
            }
        }
        return false;
	}


	/**
	 * Before persisting, empty password and salt fields are filled from the store. A partially
	 * filled entity therefore does not overwrite the stored credentials with empty values.
	 */
	private void writeUserConfig(IBISUserEntity userEntity) throws IOException {

		if (StringUtil.isNotSet(userEntity.getPassword())) {
			// no password in the user entity: take the stored password before persisting
			userEntity.setPassword(getUserPassword(userEntity.getUserName()));
		}

		if (StringUtil.isNotSet(userEntity.getPasswordSalt())) {
			// no passwordSalt in the user entity: take the stored passwordSalt before persisting
			userEntity.setPasswordSalt(getUserPasswordSalt(userEntity.getUserName()));
		}

		dataFacade.persistUserData(userEntity);
	}


	public void clearCachedLdapUsers() {
		this.loginVerifier.clearCachedLdapUsers();
	}

	/**
	 * Direct, non-system members only, matched by exact group name. Subgroups are not expanded.
	 */
	public List<IBISUserEntity> getUsersByGroup(IBISUserEntity group) {
		List<IBISUserEntity> list = new ArrayList<IBISUserEntity>();
		for (IBISUserEntity ue : getUsersList()) {
			if (group.getUserName().equals(ue.getUserGroup())) {
				if(ue.isNonSystemUser()) {
					list.add(ue);
				}
			}
		}
		return list;
	}

	/**
	 * Matches the user type ignoring case and keys the result by user name. A later user with the
	 * same name replaces an earlier one.
	 */
	public Hashtable<String, IBISUserEntity> getUsers(String typeOfUser) {
		Hashtable<String, IBISUserEntity> ret = new Hashtable<String, IBISUserEntity>();
		for (IBISUserEntity ue : getUsersList())
			if (ue.getUserType().equalsIgnoreCase(typeOfUser))
				ret.put(ue.getUserName(), ue);
		return ret;
	}

	/**
	 *
	 * @param typeOfUser type of the users to count
	 * @return count of active users of the given type
	 */
	public int getActiveUserCount(String typeOfUser) {
		// Counts users of the given type, compared ignoring case, that are also active. Groups
		// from getUserGroupsList are not counted.
		int userCnt = 0;
		for (IBISUserEntity user : this.getUsersList()) {
			if ((user.getUserType().equalsIgnoreCase(typeOfUser)) && (user.isActive()))
				userCnt++;
		}
		return userCnt;
	}

	public UserMetaData getUserMetaData(IBISUserEntity userEntity) {
		return dataFacade.getUserMetaData(userEntity);
	}

	public void saveUserMetaData(UserMetaData userMetaData, IBISUserEntity userEntity) {
		dataFacade.saveUserMetaData(userMetaData, userEntity);
	}

	/**
	 *
	 * Returns null if not multitenant or unknown group/user for the username.
	 *
	 * Returns the group for this user if the provided {@code userOrGroup} is not a group nor null. This does not imply the group
	 * exists
	 *
	 * When {@code userOrGroup} is null then null is returned.
	 *
	 * Any other cases to a group returning the group name, where group is the name of the provided {@code userOrGroup} iff isGroup(userOrGroup) is true
	 *
	 * @param userOrGroup userOrGroup
	 * @return
	 */
	public String getTenant(String userOrGroup) {
		return getTenant(userOrGroup, null);
	}


	/**
	 * Returns null if not multitenant or unknown group/user for the username.
	 *
	 * Returns the group for this user if the provided {@code userOrGroup} is not a group nor null. This does not imply the group
	 * exists
	 *
	 * When {@code userOrGroup} is null then null is returned.
	 *
	 * Any other cases to a group returning the group name, where group is the name of the provided {@code userOrGroup} iff isGroup(userOrGroup) is true
	 *
	 * If non-null, {@code addUserGroup} is used instead of {@code userOrGroup}.
	 *
	 * @param userOrGroup userOrGroup
	 * @param addUserGroup user or group to use instead of {@code userOrGroup} if not null
	 * @return
	 */
	public String getTenant(String userOrGroup, String addUserGroup) {
		if (userOrGroup == null) {
			return null;
		}

		if (addUserGroup != null) {
			userOrGroup = addUserGroup;
		}

		String tenant = null;
		// With multitenancy off the result is always null. With it on, a group is its own tenant,
		// a user maps to its primary group, and a name that is neither gives null. For example bob
		// in sales gives sales, and with addUserGroup emea the result is emea.
		if(ServerConfiguration.getBoolProperty(ServerConfiguration.ServerTasksMultitenancy)) {
			if(isUserGroup(userOrGroup)) {
				tenant = userOrGroup;
			} else if(isUser(userOrGroup)) {
				IBISUserEntity ent = getUserOrUserGroup(userOrGroup);
				if (ent == null) {
					return null;
				}
				tenant = ent.getUserGroup();
			}
		}
		return tenant;
	}

	/**
	 * Returns 16 bytes from a SHA1PRNG generator. getSaltedHashWithPbkdf2 makes its own 24-byte
	 * salt and does not use this method.
	 */
	public static byte[] getSalt() throws NoSuchAlgorithmException
	{
		SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");

		byte[] salt = new byte[16];
		secureRandom.nextBytes(salt);
		return salt;
	}

	/**
	 * The iteration count comes from the node configuration and is written first, so a later check
	 * can read it back. The result has the form iterations:saltHex:hashHex with two 48-character
	 * hex parts. A non-numeric count throws NumberFormatException.
	 */
	public static String getSaltedHashWithPbkdf2(char[] pwd) {
		SecureRandom rand = new SecureRandom();
		byte[] salt = new byte[SALT_BYTES];
		rand.nextBytes(salt);
		int iter = Integer.parseInt(ServerComponentRegistry.getInstance().getRuntime().getNodeConfiguration().getIterationCount());
		byte[] hash = pbkdf2KeyGenerator(pwd, salt, iter, HASH_BYTES);
		return iter + ":" + toHex(salt) + ":" + toHex(hash);
	}

	/**
	 * Feeds the salt first, then the password bytes in the platform default charset. If the
	 * algorithm is missing, an empty array is returned, never null.
	 */
	public static byte[] getSaltedHashSHA512(String pass, byte[] salt)
	{
		byte[] byteData = new byte[0];
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");

			messageDigest.update(salt);
			byteData = messageDigest.digest(pass.getBytes());
			messageDigest.reset();
		} catch (NoSuchAlgorithmException ex) {
			Tracer.debug("SHA-512 is not a valid algorithm name", ex);
		}

		return byteData;
	}

	public static String toHex(byte[] salt)
	{
		// Generate hex string
		BigInteger bigInteger = new BigInteger(1, salt);
		String hex = bigInteger.toString(16);

		int paddingLength = (salt.length * 2) - hex.length();
		if(paddingLength > 0) {
			return String.format("%0" + paddingLength + "d", 0) + hex;
		} else {
			return hex;
		}
	}

	/**
	 * Reads two hex characters per byte, so a trailing odd character is ignored. For example 0fa
	 * gives the single byte 0x0f, and any non-hex pair throws NumberFormatException.
	 */
	public static byte[] fromHex(String hexPassword) {
		byte[] binary = new byte[hexPassword.length()/2];
		for (int i = 0; i < binary.length; i++)
		{
			binary[i] = (byte)Integer.parseInt(hexPassword.substring(2*i, 2*i+2), 16);
		}
		return binary;
	}

	/**
	 * The salt is given in hex and decoded, the password is hashed with SHA-512, and the 64-byte
	 * digest is returned as 128 hex characters.
	 */
	public static String getPasswordWithSalt(String encryptedPassword, String salt) {
		String strDigestPassword = "";

		byte[] bytSalt = fromHex(salt);
		byte[] byteDigestPassword = getSaltedHashSHA512(encryptedPassword, bytSalt);

		if(byteDigestPassword != null){
			strDigestPassword = toHex(byteDigestPassword);
		}
		return strDigestPassword;
	}

	public boolean userUsingUnSaltedPassword(IBISUserEntity userEntity) {
		// True for active users with no stored salt. In external mode the salt is always null, so
		// every active user qualifies.
		return userEntity.isActive() && !StringUtil.isSet(getUserPasswordSalt(userEntity.getUserName()));
	}

	/**
	 * Folds the length difference into diff and compares the overlapping bytes without returning
	 * early. For example {1,2} and {1,3} give 0, then 2^3 = 1, so the result is false.
	 */
	public static boolean slowEquals(byte[] a, byte[] b)
	{
		int diff = a.length ^ b.length;
		for(int i = 0; i < a.length && i < b.length; i++)
			diff |= a[i] ^ b[i];
		return diff == 0;
	}

	public static byte[] pbkdf2KeyGenerator(char[] pwd, byte[] salt, int iter, int bytes) {
		// The key length is given in bits, so 24 bytes become 192. If the algorithm or key spec
		// fails, the stack trace is printed and an empty array is returned.
		PBEKeySpec spec = new PBEKeySpec(pwd, salt, iter, bytes * 8);
		SecretKeyFactory skf = null;
		try {
			skf = SecretKeyFactory.getInstance(PKKDF2_ALGO);
			return skf.generateSecret(spec).getEncoded();
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			e.printStackTrace();
		}
		return new byte[0];
	}

	private boolean isMinorVersionCheckEnabled() {
		// An absent property counts as true. Any value other than true, ignoring case, turns the
		// minor check off.
		String minorVersionCheckFeatureFlag = System.getProperty(FEATURE_DEPLOYMENT_CHECK_MINOR_VERSION, "true");
		return Boolean.parseBoolean(minorVersionCheckFeatureFlag);
	}

}
