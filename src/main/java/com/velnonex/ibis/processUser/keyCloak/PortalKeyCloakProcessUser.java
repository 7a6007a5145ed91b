/*
 * Connects the server's process user layer to a Keycloak realm. initProcessUserSystemAccess stores
 * the system configuration and takes a KeyCloakContext snapshot. From then on, each lookup builds
 * a new Keycloak admin client from that snapshot with the configured login, queries users or
 * roles, and maps the results into User objects or name lists. REST authentication takes another
 * route: the caller's X-AUTH-TOKEN header goes to the realm's OpenID Connect userinfo endpoint,
 * and the returned role claims are stored on the request as Unit objects, where getProcessUserRole
 * later reads them. Caching, groups, role creation and multitenancy are stubbed out.
 */
package com.velnonex.ibis.processUser.keyCloak;

import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerProcessUserTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.SwingWorker;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.external.systems.ExternalSystemUtils;
import com.velnonex.ibis.external.systems.ProcessUserSystemInterface;
import com.velnonex.ibis.external.systems.processUserCapabilities.ProcessUserSystemCapabilities;
import com.velnonex.ibis.external.systems.systemConfiguration.SystemConfiguration;
import com.velnonex.ibis.external.user.User;
import com.velnonex.ibis.external.userGroup.UserGroup;
import com.velnonex.ibis.server.task.Unit;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.ActionProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.AccessTokenType;
import com.nimbusds.openid.connect.sdk.UserInfoErrorResponse;
import com.nimbusds.openid.connect.sdk.UserInfoRequest;
import com.nimbusds.openid.connect.sdk.UserInfoResponse;
import com.nimbusds.openid.connect.sdk.UserInfoSuccessResponse;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.KeycloakBuilder;
import org.keycloak.admin.client.resource.UsersResource;
import org.keycloak.representations.AccessTokenResponse;
import org.keycloak.representations.idm.AbstractUserRepresentation;
import org.keycloak.representations.idm.ClientRepresentation;
import org.keycloak.representations.idm.RoleRepresentation;
import org.keycloak.representations.idm.UserRepresentation;
import org.restlet.Request;

public class PortalKeyCloakProcessUser implements ProcessUserSystemInterface {

    static final IBISTracer TRACER = IBISTracer.getTracer(PortalKeyCloakProcessUser.class);

    public static final String TEST_CONNECTION_FAILED = "testProcessUserSystemConnection() failed.";
    /**
     * Request attribute key: isUserLoginValid(Request) writes the role list under it and
     * getProcessUserRole reads it back, so both sides depend on this one key.
     */
    public static final String PROCESS_USER_ROLES = "processUserRoles";
    /**
     * Userinfo claim names whose list values are merged into the caller's roles, realm roles first
     * and then client roles.
     */
    public static final String BPC_REALM_ROLES = "bpc_realm_roles";
    public static final String BPC_CLIENT_ROLES = "bpc_client_roles";
    private SystemConfiguration systemConfigProcessUserSystem = null;
    /**
     * Set only by initProcessUserSystemAccess; getKeyCloakBuilder dereferences it, so every
     * Keycloak call made before initialisation throws NullPointerException.
     */
    private KeyCloakContext keyCloakContext = null;

    public static final String IBIS_REST = "/ibis/rest/";
    public static final String IBIS_REST_TASK = "ibis/rest/task";

    public PortalKeyCloakProcessUser() {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("New Keycloak process user instance created");
        }
    }

    /**
     * Must run before any Keycloak call. The context is read from the server configuration, not
     * from the passed SystemConfiguration, and is not refreshed afterwards, so changed settings
     * need another call.
     */
    @Override
    public void initProcessUserSystemAccess(SystemConfiguration systemConfiguration) {
        systemConfigProcessUserSystem = systemConfiguration;
        keyCloakContext = KeyCloakContext.getInstance();
    }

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

    @Override
    public boolean hasEntityCaching() {
        return false;
    }

    @Override
    public boolean isCachingPortalEntitiesEnabled() {
        return false;
    }

    @Override
    public void setEntityCachingTimeout(int timeoutSecs) {
    }

    /**
     * Caching is off and setEntityCachingTimeout ignores its argument, so this always reports
     * Integer.MIN_VALUE.
     */
    @Override
    public int getEntityCachingTimeout() {
        return Integer.MIN_VALUE;
    }

    @Override
    public void resetEntityCache() {
    }

    @Override
    public String getName() {
        return this.getClass().getName();
    }

    @Override
    public void resetInitialization() {
    }

    /**
     * Reports false even after initProcessUserSystemAccess, because no initialisation state is
     * kept.
     */
    @Override
    public boolean isInitialized() {
        return false;
    }

    @Override
    public SystemConfiguration getProcessUserSystemConfiguration() {
        return systemConfigProcessUserSystem;
    }

    /**
     * Builds a client with the configured login and asks it for a token. A null token becomes the
     * TEST_CONNECTION_FAILED exception; an exception from the token request itself propagates
     * unchanged because there is no catch here.
     */
    @Override
    public void testProcessUserSystemConnection() throws VelnonexExternalException {
        Keycloak keyCloak = getKeyCloakInstance();
        if (keyCloak.tokenManager().getAccessToken() == null) {
            throw new VelnonexExternalException(TEST_CONNECTION_FAILED);
        }
    }

    /**
     * Checks a user's own credentials by building a client with them in place of the configured
     * login and requesting a token. It returns true or throws: a null token and any failure in
     * building or fetching end as TEST_CONNECTION_FAILED, and the cause is dropped. The null-token
     * exception also passes through the catch.
     */
    @Override
    public boolean isUserLoginValid(String userName, String password) throws VelnonexExternalException {
        KeycloakBuilder keycloakBuilder = getKeyCloakBuilder();
        try {
            keycloakBuilder.username(userName).password(password);
            Keycloak keyCloak = keycloakBuilder.build();

            AccessTokenResponse accessToken = keyCloak.tokenManager().getAccessToken();
            if (accessToken == null) {
                throw new VelnonexExternalException(TEST_CONNECTION_FAILED);
            }
            return true;
        } catch (Exception e) {
            throw new VelnonexExternalException(TEST_CONNECTION_FAILED);
        }
    }

    /**
     * Maps the boolean check onto 4 for success and -1 otherwise; an exception from the check is
     * logged and also gives -1.
     */
    @Override
    public int isLoginValid(Request request) {
        try {
            if (isUserLoginValid(request)) {
                // authentication succeeded
                return 4;
            }
        } catch (Exception ex) {
            TRACER.error("Error in REST authentication as Keycloak process user!", ex);
        }
        TRACER.info("REST-Login was not successful!");
        // authentication denied
        return -1;
    }

    /**
     * Validates a REST caller by sending its X-AUTH-TOKEN to the userinfo endpoint and, on
     * success, attaching the caller's roles to the request for getProcessUserRole. Any exception,
     * including an error response from the endpoint, is logged and yields false. A missing or
     * malformed header also yields false.
     */
    public boolean isUserLoginValid(Request incomingRequest) {

        TRACER.debugf("isUserLoginValid()");

        List<Unit> roleAndUnitList = new ArrayList<>();

        try {
            MapProperty processUserServerMap = (MapProperty) ServerConfiguration.
                    getProperty("ProcessUserServer");
            String processUserUrl = processUserServerMap.get(ServerConfiguration.KeycloakProcessUserServerUrl).getStringValue();
            // Plain concatenation with the realm bpc written literally, independent of the
            // context's realm; a configured value "host:8080/" gives
            // "host:8080/auth/realms/bpc/protocol/openid-connect/userinfo".
            String userInfoUrl = processUserUrl + "auth/realms/bpc/protocol/openid-connect/userinfo";
            URI userInfoEndpoint = new URI(userInfoUrl);

            AccessToken accessToken = getAccessToken(incomingRequest);
            if (accessToken == null) {
                return false;
            }

            // The status is checked before parsing so that the 401 case below can return before
            // any parse is attempted.
            HTTPResponse httpResponse = new UserInfoRequest(userInfoEndpoint, accessToken).toHTTPRequest().send();

            // 401:Unauthorized is accepted for session instances calls
            if (401 == httpResponse.getStatusCode()) {
                // A 401 on any other path falls through to parsing and ends as an error response,
                // so false. On the accepted path the method returns without setting the roles
                // attribute.
                String resourcePath = incomingRequest.getResourceRef().getPath();
                if (resourcePath != null && resourcePath.contains("/session/instances")) {
                    return true;
                }
            }

            UserInfoResponse userInfoResponse = UserInfoResponse.parse(httpResponse);

            if (userInfoResponse instanceof UserInfoErrorResponse) {
                TRACER.info("Found UserInfoErrorResponse");
                ErrorObject error = ((UserInfoErrorResponse) userInfoResponse).getErrorObject();
                throw new VelnonexException(error.getCode() + " - " + error.getDescription());
            }

            UserInfoSuccessResponse userInfoSuccessResponse = (UserInfoSuccessResponse) userInfoResponse;
            UserInfo userInfo = userInfoSuccessResponse.getUserInfo();
            // When the endpoint answers with a signed or encrypted JWT instead of plain JSON, the
            // claims are built from the token's claim set.
            if (userInfo == null && userInfoSuccessResponse.getUserInfoJWT() != null) {
                userInfo = new UserInfo(userInfoSuccessResponse.getUserInfoJWT().getJWTClaimsSet());
            }

            if (userInfo != null) {
                List<String> roles = new ArrayList<>();

                // Each claim is cast to ArrayList, so a claim of another type raises
                // ClassCastException and the method returns false. A role present in both claims
                // is added twice.
                if (userInfo.getClaim(BPC_REALM_ROLES) != null) {
                    roles.addAll((ArrayList<String>) userInfo.getClaim(BPC_REALM_ROLES));
                }
                if (userInfo.getClaim(BPC_CLIENT_ROLES) != null) {
                    roles.addAll((ArrayList<String>) userInfo.getClaim(BPC_CLIENT_ROLES));
                }
                for (int i = 0; i < roles.size(); i++) {
                    roleAndUnitList.add(new Unit(roles.get(i), Unit.Type.Role));
                }
                // putIfAbsent keeps a list already stored under PROCESS_USER_ROLES, so validating
                // the same request again does not replace it. If userInfo is null, no attribute is
                // set, yet the method still returns true.
                ConcurrentMap<String, Object> attributes = incomingRequest.getAttributes();
                attributes.putIfAbsent(PROCESS_USER_ROLES, roleAndUnitList);
                incomingRequest.setAttributes(attributes);
            }
        } catch (Exception e) {
            TRACER.warn("An exception occurred.", e);
            return false;
        }
        return true;
    }

    /**
     * Splits the header on spaces into a type and a value; for example, "Bearer abc123" gives type
     * Bearer and value abc123, and anything after a second space is dropped. A null, empty or
     * space-free header returns null. The override makes the outgoing Authorization header the
     * received type, a space, then the value.
     */
    private AccessToken getAccessToken(Request incomingRequest) {
        TRACER.debugf("getAccessToken()");
        String authToken = incomingRequest.getHeaders().getFirstValue("X-AUTH-TOKEN", true);
        TRACER.debug("X-AUTH-TOKEN present : " + (authToken != null));
        if (authToken == null || authToken.isEmpty()) {
            TRACER.warn("X-AUTH-TOKEN is empty or null.");
            return null;
        } else if (authToken.contains(" ")) {
            String[] token = authToken.split(" ");
            String accessTokenType = token[0];
            return new AccessToken(new AccessTokenType(accessTokenType), token[1]) {
                @Override
                public String toAuthorizationHeader() {
                    return accessTokenType + " " + this.getValue();
                };
            };
        } else {
            TRACER.warn("Invalid X-AUTH-TOKEN. Expected format is <accessTokenType> <accessToken>");
            return null;
        }
    }

    /**
     * Returns true when the configured client's application session count list has at least one
     * entry. It returns false when that list is empty or the call fails, with the failure logged.
     */
    @Override
    public boolean isUserSessionInValid(String sessionId) {
        Keycloak keyCloak = getKeyCloakInstance();
        boolean sessionValidity = false;
        try {
            // If there are any application sessions, return true, else false
            sessionValidity = !keyCloak.realm(keyCloakContext.getRealm()).clients().get(keyCloakContext.getClientId())
                    .getApplicationSessionCount().isEmpty();
        } catch (Exception e) {
            TRACER.error("isUserSessionInValid() failed.", e);
        }
        return sessionValidity;
    }

    /**
     * Collects each realm user's first name, not the username, so a user without a first name adds
     * a null entry. Any failure is rethrown as VelnonexExternalException carrying only the cause's
     * message.
     */
    @Override
    public List<String> getAllUsers() throws VelnonexExternalException {
        Keycloak keyCloak = getKeyCloakInstance();
        try {
            return keyCloak.realm(keyCloakContext.getRealm())
                    .users()
                    .list().parallelStream().map(AbstractUserRepresentation::getFirstName).collect(Collectors.toList());
        } catch (Exception ex) {
            throw new VelnonexExternalException("IError - getAllUsers: " + ex.getMessage());
        }
    }

    /**
     * Scans the realm's user list for an exact, case-sensitive username match; with several
     * matches, the parallel stream may return any of them. No match throws InvalidUserName, and
     * every exception is logged and rethrown as is.
     */
    @Override
    public User getUserByName(String userName) throws VelnonexExternalException {
        Keycloak keyCloak = getKeyCloakInstance();
        try {
            Optional<User> optionalUser = keyCloak.realm(keyCloakContext.getRealm())
                    .users()
                    .list()
                    .parallelStream()
                    .filter(user -> user.getUsername().equals(userName))
                    .findAny()
                    .map(this::createUser);

            if (!optionalUser.isPresent()) {
                throw new VelnonexExternalException("InvalidUserName");
            } else {
                return optionalUser.get();
            }
        } catch (Exception ex) {
            TRACER.error("getUserByName: ", ex);
            throw ex;
        }
    }

    /**
     * Converts every user in the realm's list through createUser; any failure is wrapped with the
     * Keycloak message appended.
     */
    @Override
    public List<User> getUserList() throws VelnonexExternalException {
        Keycloak keyCloak = getKeyCloakInstance();
        try {
            return keyCloak.realm(keyCloakContext.getRealm())
                    .users()
                    .list().parallelStream().map(this::createUser).collect(Collectors.toList());
        } catch (Exception ex) {
            throw new VelnonexExternalException("Error fetching user list from Keycloak. Keycloak returns error " + ex.getMessage());
        }
    }

    /**
     * Any exception is logged and rethrown with its message. If the message contains "403
     * Forbidden", every "403" in it is bracketed; for example, "HTTP 403 Forbidden" becomes "HTTP
     * (403) Forbidden".
     */
    @Override
    public List<String> getAllRoles() throws VelnonexExternalException {
        Keycloak keyCloak = getKeyCloakInstance();
        List<String> allRoles = new ArrayList<>();
        try {
            allRoles = keyCloak.realm(keyCloakContext.getRealm())
                    .roles()
                    .list().parallelStream().map(RoleRepresentation::getName).collect(Collectors.toList());
            return allRoles;
        } catch (Exception e) {
            TRACER.error("getAllRoles: ", e);
            if (e.getMessage()!=null && e.getMessage().contains("403 Forbidden")) {
                throw new VelnonexExternalException("Error fetching roles list from Keycloak. Keycloak returns error "+e.getMessage().replace("403", "(403)"));
            }
            throw new VelnonexExternalException("Error fetching roles list from Keycloak. Keycloak returns error " + e.getMessage());
        }
    }

    /**
     * Combines the user's effective realm roles with the effective roles on the configured client,
     * deduplicated through a HashSet, so the result order is not defined. The user is found by
     * exact search, and the first hit is used. No hit, a missing client (get(0) on an empty list)
     * or any Keycloak error is wrapped with the "IError - getAllRolesForUser" prefix, including
     * the "Invalid Keycloak user" exception raised inside the try.
     */
    @Override
    public List<String> getAllRolesForUser(String portalUserIdName) throws VelnonexExternalException {
        Keycloak keyCloak = getKeyCloakInstance();
        Set<String> allRolesForUser = new HashSet<>();
        try {
            UsersResource users = keyCloak.realm(keyCloakContext.getRealm()).users();
            if (users.search(portalUserIdName, true).isEmpty()) {
                throw new VelnonexExternalException("Invalid Keycloak user: " + portalUserIdName);
            }
            String userId = users.search(portalUserIdName, true).get(0).getId();
            List<RoleRepresentation> realmRoles = users.get(userId).roles().realmLevel().listEffective();
            allRolesForUser.addAll(realmRoles.stream().map(RoleRepresentation::getName).collect(Collectors.toList()));

            ClientRepresentation client = keyCloak.realm(keyCloakContext.getRealm()).clients().findByClientId(keyCloakContext.getClientId()).get(0);
            List<RoleRepresentation> clientRoles = users.get(userId).roles().clientLevel(client.getId()).listEffective();
            allRolesForUser.addAll(clientRoles.stream().map(RoleRepresentation::getName).collect(Collectors.toList()));
        } catch (Exception e) {
            throw new VelnonexExternalException("IError - getAllRolesForUser: " + e.getMessage());
        }
        return new ArrayList<>(allRolesForUser);
    }

    /**
     * Delegates to the single-argument form without passing portalInstance.
     */
    @Override
    public List<String> getAllRolesForUser(String portalInstance, String portalUserIdName) throws VelnonexExternalException {
        return getAllRolesForUser(portalUserIdName);
    }

    /**
     * Looks up the named realm role and maps its user members through createUser; an error raised
     * for an unknown role is wrapped in VelnonexExternalException.
     */
    @Override
    public List<User> getAllUsersForRole(String portalRoleName) throws VelnonexExternalException {
        Keycloak keyCloak = getKeyCloakInstance();
        try {
            return keyCloak
                    .realm(keyCloakContext.getRealm())
                    .roles()
                    .get(portalRoleName)
                    .getRoleUserMembers()
                    .parallelStream()
                    .map(this::createUser)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new VelnonexExternalException("IError - getAllUsersForRole: " + e.getMessage());
        }
    }

    /**
     * Returns the names of the Unit list that isUserLoginValid(Request) stored on this request, in
     * stored order. The list is read without a null check, so the request must have passed that
     * validation with user info present.
     */
    @Override
    public List<String> getProcessUserRole(Request request, String portalUserIdName) {
        ConcurrentMap<String, Object> reqAttributes = request.getAttributes();
        List<String> userRoleList = new ArrayList<>();
        List<Unit> unitList = (List<Unit>) reqAttributes.get(PROCESS_USER_ROLES);
        for (Unit unit : unitList) {
            userRoleList.add(unit.getName());
        }
        return userRoleList;
    }

    /**
     * Exact, case-sensitive match against the combined realm and client roles, fetched fresh from
     * Keycloak on each call.
     */
    @Override
    public boolean isUserInRole(String portalUserIdName, String portalRoleName) throws VelnonexExternalException {
        return getAllRolesForUser(portalUserIdName).contains(portalRoleName);
    }

    @Override
    public boolean isUserInRole(String portalInstance, String portalUserIdName,
            String portalRoleName) throws VelnonexExternalException {
        return isUserInRole(portalUserIdName, portalRoleName);

    }

    @Override
    public String createRoleIfNotExisting(String portalRoleName, String description) throws VelnonexExternalException {
        // Not supported
        return null;
    }

    @Override
    public void assignRoleToUsers(String portalRoleName, List<String> portalUserNames) throws VelnonexExternalException {
        // Not supported
    }

    @Override
    public ProcessUserSystemCapabilities getProcessUserSystemCapabilities() throws VelnonexExternalException {
        // Not supported
        return null;
    }

    /**
     * The group queries each return a new empty list rather than null, so callers can iterate the
     * result without a check.
     */
    @Override
    public List<UserGroup> getAllUserGroups() throws VelnonexExternalException {
        // Not supported
        return new ArrayList<>();
    }

    @Override
    public List<String> getAllRolesForUserGroup(String userGroupID) throws VelnonexExternalException {
        // Not supported
        return new ArrayList<>();
    }

    @Override
    public List<UserGroup> getAllUserGroupsForUser(String userID) throws VelnonexExternalException {
        // Not supported
        return new ArrayList<>();
    }

    @Override
    public List<User> getAllUsersForUserGroup(String userGroupID) throws VelnonexExternalException {
        // Not supported
        return new ArrayList<>();
    }

    /**
     * Always throws, so no tenant can be selected on this system.
     */
    @Override
    public void setTenant(String tenantIdentifier) throws VelnonexExternalException {
        throw (new VelnonexExternalException("Multitenancy is not supported"));
    }

    /**
     * Shared base for every client: configured realm, client id and secret, with "auth" appended
     * directly to the stored URL, so a value ending in "/" becomes ".../auth". Callers add a
     * username and password before build().
     */
    private KeycloakBuilder getKeyCloakBuilder() {
        return KeycloakBuilder.builder()
                .realm(keyCloakContext.getRealm())
                .clientId(keyCloakContext.getClientId())
                .clientSecret(keyCloakContext.getClientCredential())
                .serverUrl(keyCloakContext.getKeyCloakUrl() + "auth");
    }

    /**
     * Builds a new client with the configured login on each call; nothing is reused between calls.
     */
    private Keycloak getKeyCloakInstance() {
        KeycloakBuilder keycloakBuilder = getKeyCloakBuilder();
        keycloakBuilder.username(keyCloakContext.getUserName()).password(keyCloakContext.getPassword());
        return keycloakBuilder.build();
    }

    /**
     * The Keycloak username goes into the display name; first and last name, email and id are
     * copied field for field.
     */
    private User createUser(UserRepresentation user) {
        User userInstance = new User();
        userInstance.setDisplayName(user.getUsername());
        userInstance.setFirstName(user.getFirstName());
        userInstance.setLastName(user.getLastName());
        userInstance.setEmail(user.getEmail());
        userInstance.setId(user.getId());
        return userInstance;
    }

    /**
     * Registers the seven settings that KeyCloakContext.getInstance reads, all under one category.
     * It then adds a test-connection action, which runs tree.testConnection(map) inside a
     * SwingWorker started on each click, and a process-roles action.
     */
    @Override
    public void applyProcessUserServerConfigurationTree(ServerProcessUserTreeNode tree, MapProperty map, List<IBISProperty> props) {
        tree.applyMapSetting(map, props, ServerConfiguration.KeycloakProcessUserServerUrl)
                .setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));
        tree.applyMapSetting(map, props, ServerConfiguration.KeyCloakRealm)
                .setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));
        tree.applyMapSetting(map, props, ServerConfiguration.KeyCloakClientId)
                .setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));
        tree.applyMapSetting(map, props, ServerConfiguration.KeyCloakClientCredential)
                .setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));
        tree.applyMapSetting(map, props, ServerConfiguration.KeyCloakLogin)
                .setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));
        tree.applyMapSetting(map, props, ServerConfiguration.KeyCloakLoginId)
                .setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));
        tree.applyMapSetting(map, props, ServerConfiguration.KeyCloakPassword)
                .setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));
        ActionProperty testConnection = new ActionProperty("testKeyCloak", "ProcessUserKeyCloakTestConnection", "ProcessUserKeyCloakTestConnectionDesc") {
            @Override
            public void actionPerformed() {
                (new SwingWorker(false) {
                    public Object construct() {
                        return tree.testConnection(map);
                    }
                }).start();
            }
        };
        testConnection.setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));
        props.add(testConnection);
        // ProcessRolesActionProperty is an inner class, so it needs an enclosing instance; a new
        // ServerProcessUserTreeNode provides it here, not the passed tree.
        ServerProcessUserTreeNode newtreeNode = new ServerProcessUserTreeNode();
        ServerProcessUserTreeNode.ProcessRolesActionProperty actionProp = newtreeNode.new ProcessRolesActionProperty();
        actionProp.setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));
        props.add(actionProp);
    }

}
