/*
 * Connects the server to a BPC Core over REST, using Restlet clients. Incoming REST requests are
 * checked against the BPC either with an X-AUTH-TOKEN or with a session id plus a user header, and
 * the roles that come back are stored as Unit objects in the request attributes, where
 * getProcessUserRole later reads them. Users and roles are fetched with GET calls that carry the
 * configured API key, and the JSON answers are mapped into User objects or string lists. The URL
 * and API key are read from the ProcessUserServer server property on each call, and the Restlet
 * clients sit in a static map shared by all instances. Group, tenant, caching and role-creation
 * operations return empty lists or null, do nothing, or throw, and the class also adds its
 * settings and actions to the configuration tree.
 */
package com.velnonex.ibis.portal.bpc;

import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerProcessUserTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.SwingWorker;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.external.systems.ExternalSystemUtils;
import com.velnonex.ibis.external.systems.ProcessUserSystemInterface;
import com.velnonex.ibis.external.systems.SystemUtils;
import com.velnonex.ibis.external.systems.processUserCapabilities.ProcessUserSystemCapabilities;
import com.velnonex.ibis.external.systems.systemConfiguration.SystemConfiguration;
import com.velnonex.ibis.external.user.User;
import com.velnonex.ibis.external.userGroup.UserGroup;
import com.velnonex.ibis.server.task.Unit;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.ActionProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.InputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Client;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.data.Reference;
import org.restlet.ext.json.JsonRepresentation;
import org.restlet.representation.EmptyRepresentation;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.Representation;

public class PortalBpcProcessUser implements ProcessUserSystemInterface{

	public static final IBISTracer TRACER = IBISTracer.getTracer(PortalBpcProcessUser.class);
	/**
	 * Relative path joined to the slash-terminated server URL; the GET calls send a session id as
	 * X-APIKey and read loginName, and in the request-based check also roles, from the JSON
	 * answer.
	 */
	public static final String BPC_CORE_AUTHENTICATION = "cxf/bpc-core/authentication";
	/**
	 * Token endpoint; the access token type is appended as one more path segment before /token,
	 * for example .../user/info/Bearer/token.
	 */
	public static final String BPC_CORE_AUTHENTICATION_TOKEN = "cxf/bpc-core/authentication/user/info";
	public static final String IBIS_REST_TASK = "ibis/rest/task";
	/**
	 * Request-attribute key shared by getProcessRoles, which writes the role list, and
	 * getProcessUserRole, which reads it.
	 */
	public static final String PROCESS_USER_ROLES = "processUserRoles";
	/**
	 * Used here only as the cache key passed to getClient, not as part of any request URL.
	 */
	public static final String IBIS_REST = "/ibis/rest/";
	public static final String X_APIKEY = "X-APIKey";
	
	/**
	 * Static, so every instance shares the same clients; the concurrent map lets getClient be
	 * called from several threads without external locking.
	 */
	private static final Map<String, Client> CLIENTS = new ConcurrentHashMap<>();
	
	/**
	 * configuration data for process user system access
	 */
	private SystemConfiguration systemConfigProcessUserSystem = null;

	/**
	 * Filled by initProcessUserSystemAccess from the system configuration; myPassword holds the
	 * encoded form of myUnencryptedPassword.
	 */
	protected String myPortalURL = null;
	protected String myLogin = null;
	protected String myPassword = null;
	protected String myUnencryptedPassword = null;

	//keeps the initial state of the portal connection
	private static boolean portalSystemInitialized = false;
	
	/**
	 * JSON keys read by the user mappers; a key is copied into a User only when objectHasProperty
	 * accepts it.
	 */
	private static final String FIRSTNAME = "firstName";
	private static final String LASTNAME = "lastName";
	private static final String DISPLAYNAME = "displayName";
	private static final String EMAIL = "email";
	private static final String ID = "id";
	
	public PortalBpcProcessUser() {
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("New PortalBpc instance created");
		}
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.external.systems.ProcessUserSystemInterface#resetInitialization()
	 */
	@Override
	public void resetInitialization(){
		// nothing to reset for BPC
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.external.systems.ProcessUserSystemInterface#isInitialized()
	 */
	@Override
	public boolean isInitialized() {
		return portalSystemInitialized ;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.external.systems.ProcessUserSystemInterface#initProcessUserSystemAccess(com.velnonex.ibis.external.systems.systemConfiguration.SystemConfiguration)
	 */
	@Override
	public void initProcessUserSystemAccess(SystemConfiguration sysConfig) {
		// The REST methods below take URL and API key from the ProcessUserServer server property,
		// not from these fields.
		this.systemConfigProcessUserSystem = sysConfig;
		this.myPortalURL = SystemUtils.getSystemConfigElem("accessEndpoint", sysConfig);
		this.myLogin = SystemUtils.getSystemConfigElem("accessUser", sysConfig);
		this.myUnencryptedPassword = SystemUtils.getSystemConfigElem("accessPassword", sysConfig);
		try {
			// Encoding runs only when a password is configured; if it fails the error is logged
			// and myPassword keeps its previous value, null on a fresh instance.
			if (this.myUnencryptedPassword != null) {
				this.myPassword = SystemUtils.passwordEncoding(this.myUnencryptedPassword);
			}
		} catch (VelnonexExternalException e) {
			//log error and continue
			TRACER.error(e);
		}
	}	
	
	/** 
	 * Sends a request to the BPC, authenticated by the X-APIKey header if an API key is given.
	 * 
	 * @param requestUri     target URI
	 * @param method         HTTP method
	 * @param requestBodyIn  request body, may be null
	 * @param apiKey         API key, may be null
	 * @return the response of the BPC server
	 */
	public Response handle(String requestUri, Method method, InputStream requestBodyIn, String apiKey) {
		
		Request request = new Request(method, requestUri);
		
		/* set apikey - if present */
		if (null != apiKey) {
			// The API key travels in the X-APIKey header together with an HTTP_BASIC challenge
			// response that has no identifier or secret; without a key the request carries
			// neither.
			ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC);
			request.setChallengeResponse(authentication);
			request.getHeaders().add(X_APIKEY, apiKey);
		}
		
		/* body */
		Representation entity;
		// A null body becomes an EmptyRepresentation; a stream is wrapped as given and is read
		// only when the request is sent.
		if (null == requestBodyIn) {
			entity = new EmptyRepresentation();
		}
		else {
			entity = new InputRepresentation(requestBodyIn);
		}
		request.setEntity(entity);

		/* operate request */
		Client client = getClient("bpc-core/im/"); 
		// The read timeout of 0 is set on the client. For Restlet HTTP clients, 0 means there
		// is no read limit, so the call waits as long as the server takes.
		client.getContext().getParameters().set("readTimeout", String.valueOf(0), false);
		// The Response goes back to the caller, which checks its status, parses its entity and
		// calls release().
		return client.handle(request);
	}
	
	/**
	 * This method gets the roles from the JSON representation of the response and adds them to the provided List. If nothing is found
	 * in the JSON representation of the response,  the list stays completely untouched.
	 * @param responseList		A List of roles
	 * @param _response			The response of the BPC server 
	 * @return Initial List + new roles (.add(roles)) 
	 */
	private List<String> getStringListFromJsonResponse(List<String> responseList, Response _response){
		org.restlet.representation.Representation mediaEntity = _response.getEntity();
		if(null != mediaEntity){
			try {
				// Wraps the entity as JSON; a body that is not a JSON array makes getJsonArray
				// throw JSONException, which is handled below.
				JsonRepresentation jsonRepresentation = new JsonRepresentation(mediaEntity);
				JSONArray jsonArray = jsonRepresentation.getJsonArray();
				// An empty array adds nothing; for ["admin","clerk"] the list gains "admin" then
				// "clerk", and a non-string element is added through toString(), so 5 becomes "5".
				if(jsonArray!= null && !jsonArray.isEmpty()){
					for (int i = 0; i < jsonArray.length(); i++) {
						responseList.add(jsonArray.get(i).toString());
					}
				}
			} catch (JSONException e) {
				// The parse failure is logged at debug level only; entries added before the
				// failure stay in the list and the caller sees no error.
				TRACER.debug(e.getMessage());
			}
		}
		return responseList;
	}
	
	
	/**
	 * This method gets all necessary properties from the JSON response and adds them into a new User - instance.
	 * If the response has no entity, the given user is returned unchanged.
	 * @param responseUser The user returned if the response has no entity.
	 * @param _response			The response of the BPC server 
	 * @return the user read from the response, or {@code responseUser}
	 */
	private User getUserFromJsonResponse(User responseUser,Response _response){
		User userInstance;
		org.restlet.representation.Representation mediaEntity = _response.getEntity();
		if(null != mediaEntity){
			// Parses the entity text as a single JSON object; there is no JSONException handler
			// here, so a malformed body propagates to the caller of getUserByName.
			JSONObject userJson = new JsonRepresentation(_response.getEntityAsText()).getJsonObject();
			userInstance = new User();
			// Only keys with a set value are copied; for {"id":"u1","email":""} the User gets id
			// u1 and no email.
			if (objectHasProperty(userJson, ID)) {
				userInstance.setId(userJson.getString(ID));
			}
			if (objectHasProperty(userJson, FIRSTNAME)) {
				userInstance.setFirstName(userJson.getString(FIRSTNAME));
			}
			if (objectHasProperty(userJson, LASTNAME)) {
				userInstance.setLastName(userJson.getString(LASTNAME));
			}
			if (objectHasProperty(userJson, DISPLAYNAME)) {
				userInstance.setDisplayName(userJson.getString(DISPLAYNAME));
			}
			if (objectHasProperty(userJson, EMAIL)) {
				userInstance.setEmail(userJson.getString(EMAIL));
			}
			// The passed user is replaced only when an entity exists; getUserByName passes null,
			// so a response without entity gives null.
			responseUser = userInstance;
		}
		return responseUser;
	}
	

	/**
	 * This method gets all necessary properties from the JSON response and adds them into a new User - instance which gets added into a List.
	 * If nothing is found in the JSON representation of the response,  the list stays completely untouched.
	 * @param responseList		A List of users.
	 * @param _response			The response of the BPC server 
	 * @return Initial List + new users (.add(user))
	 */
	private List<User> getUserListFromJsonResponse(List<User> responseList,Response _response){
		User userInstance;
		org.restlet.representation.Representation mediaEntity = _response.getEntity();
		if(null != mediaEntity){
			try {
				JsonRepresentation jsonRepresentation = new JsonRepresentation(mediaEntity);
				JSONArray jsonArray = jsonRepresentation.getJsonArray();
				if(jsonArray!= null && !jsonArray.isEmpty()){
					for (int i = 0; i< jsonArray.length(); i++){
						userInstance = new User();
						// Each element must be a JSON object; a non-object element throws
						// JSONException, which ends the loop and keeps the users already added.
						JSONObject userJson = jsonArray.getJSONObject(i);
						if (objectHasProperty(userJson, ID)) {
							userInstance.setId(jsonArray.getJSONObject(i).getString(ID));
						}
						if (objectHasProperty(userJson, FIRSTNAME)) {
							userInstance.setFirstName(jsonArray.getJSONObject(i).getString(FIRSTNAME));
						}
						if (objectHasProperty(userJson, LASTNAME)) {
							userInstance.setLastName(jsonArray.getJSONObject(i).getString(LASTNAME));
						}
						if (objectHasProperty(userJson, DISPLAYNAME)) {
							userInstance.setDisplayName(jsonArray.getJSONObject(i).getString(DISPLAYNAME));
						}
						if (objectHasProperty(userJson, EMAIL)) {
							userInstance.setEmail(jsonArray.getJSONObject(i).getString(EMAIL));
						}
						responseList.add(userInstance);
					}
				}
			} catch (JSONException e) {
				TRACER.debug(e.getMessage());
			}
		}
		return responseList;
	}
	/**
	 * This method checks whether a property is contained in a JSONObject with a non-empty value
	 */
	private boolean objectHasProperty(JSONObject object, String property) {
		// has() and isNull() come first, so a missing key or a JSON null is rejected before
		// getString is called.
		return object.has(property) && !object.isNull(property) && StringUtil.isSet(object.getString(property));
	}
	
	/**
	 * Creates a new Client for HTTP and HTTPS with a default hostname verifier.
	 * The clients are cached per key, so one is created for each key.
	 *
	 * @param baseUrlAsKey key of the client
	 * @return the client
	 */
	protected Client getClient(String baseUrlAsKey) {
		Map<String, Client> clients = CLIENTS;
		// The key only selects a cache slot; the request URI is set on each Request, so one client
		// serves any host.
		Client client = clients.get(baseUrlAsKey);
		if (client == null) {
			List<Protocol> protocols = new ArrayList<Protocol>();
			protocols.add(Protocol.HTTP);
			protocols.add(Protocol.HTTPS);
			// The client supports both plain HTTP and HTTPS, so the configured URL may use either
			// scheme.
			client = new Client(new Context(), protocols);

			Context context = client.getContext();
			// The verifier is stored as a context attribute, where the client's HTTP connector can
			// read it for HTTPS host checks.
			context.getAttributes().put("hostnameVerifier", new DefaultHostnameVerifier());
			// putIfAbsent followed by a re-read means concurrent first calls for one key all end
			// with the client that won the insert; a losing client is dropped unused.
			clients.putIfAbsent(baseUrlAsKey, client);
			client = clients.get(baseUrlAsKey);
		}
		return client;
	}	
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.external.systems.ProcessUserSystemInterface#getName()
	 */
	@Override
	public String getName() {
		return this.getClass().getName();
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.external.systems.ProcessUserSystemInterface#getProcessUserSystemConfiguration()
	 */
	@Override
	public SystemConfiguration getProcessUserSystemConfiguration() {
		return systemConfigProcessUserSystem;
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public void testProcessUserSystemConnection() throws VelnonexExternalException {
		
		/* test if config is there, BPC Core is available, and if authentication works */
		MapProperty processUserServerMap = (MapProperty) ServerConfiguration.getProperty("ProcessUserServer");
		// The configured API key is passed through BPCPortalUtil.getApikey before use; every
		// API-key request in this class repeats these two steps.
		String apikey = processUserServerMap.get(ServerConfiguration.BPCProcessUserServerApiKey).getStringValue();
		apikey = BPCPortalUtil.getApikey(apikey);
		
		String processUserUrl = getProcessUserUrlString(processUserServerMap);
		String requestUri = processUserUrl + "cxf/bpc-core/status";
		LocalDateTime start = LocalDateTime.now();
		Response response = handle(requestUri, Method.GET, null, apikey);
		TRACER.debug("PortalBpcProcessUser testProcessUserSystemConnection " + " url " + requestUri + " Duration " + Duration.between(start, LocalDateTime.now()).toMillis()  + " ms");
		
		// Success needs a 2xx status and a non-empty body, so a 204 without content counts as
		// failure; both branches release the response before returning or throwing.
		if(response.getStatus().getCode() >= 200 && response.getStatus().getCode() < 300
				&& response.getEntity() != null
				&& !response.getEntity().isEmpty()) {
			response.release();
			return; // connection successful
		}
		response.release();
		
		throw new VelnonexExternalException("testProcessUserSystemConnection() failed.");
	}

	private static String getProcessUserUrlString(MapProperty processUserServerMap) {
		String processUserUrl = processUserServerMap.get(ServerConfiguration.BPCProcessUserServerUrl).getStringValue();
		processUserUrl = processUserUrl.endsWith("/") ? processUserUrl : processUserUrl+"/";
		return processUserUrl;
	}
	
	/** Checks if the session given by its id belongs to the given user.
	 * 
	 * @param userName   the expected login name of the session user
	 * @param sessionId  the session id, sent as X-APIKey
	 * @return true if the session user equals {@code userName}
	 * @throws VelnonexExternalException
	 */
	@Override
	public boolean isUserLoginValid(String userName, String sessionId) throws VelnonexExternalException {
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("isUserLoginValid()");
		}
		
		// These guards return false instead of throwing, so a missing or unavailable configuration
		// makes this check fail without an exception.
		if (!ServerConfiguration.isProcessUserServerAvailable()) {
			TRACER.warn("isUserLoginValid(): ProcessUserServer is not available.");
			return false;
		}
		
		MapProperty processUserServerMap = (MapProperty) ServerConfiguration.getProperty("ProcessUserServer");
		if (null == processUserServerMap) {
			TRACER.warn("isUserLoginValid(): Server configuration not found.");
			return false;
		}
		
		String processUserUrl = getProcessUserUrlString(processUserServerMap);
		if (processUserUrl.isEmpty()) {
			TRACER.warn("isUserLoginValid(): Process user url not found.");
			return false;
		}
		
		/* URL */
		String authUrl = processUserUrl + PortalBpcProcessUser.BPC_CORE_AUTHENTICATION;
		Request request = new Request(Method.GET, authUrl);
		// The session id is the only credential on this request; the configured API key is not
		// sent.
		request.getHeaders().add(X_APIKEY, sessionId);
		
		// Uses the client cached under IBIS_REST, separate from the one handle() uses.
		Client client = getClient(IBIS_REST);
		LocalDateTime start = LocalDateTime.now();
		Response response = client.handle(request);
		TRACER.debug("PortalBpcProcessUser isUserLoginValid" + " url " + authUrl + " Duration " + Duration.between(start, LocalDateTime.now()).toMillis()  + " ms");
		
		if (PortalBpcProcessUser.isSuccessOperationCode(response.getStatus().getCode())) {
			// loginName from the JSON body must equal userName exactly; the comparison is
			// case-sensitive.
			String sessionUser = new JsonRepresentation(response.getEntityAsText()).getJsonObject().get("loginName").toString();
			return sessionUser.equals(userName);
		}
		response.release();
		
		return false;
	}
	
	@Override
	public int isLoginValid(Request request) {
		// The session id is optional here; which check runs depends on whether it exists and on
		// the request path.
		Optional<String> sessionId = new BPCSessionIdRetriever(request).getValue();
		try {
			//Session Check to test if session is valid
			if(sessionId.isPresent() && request.getResourceRef().getIdentifier().contains("/session/instances")) {	
					if(this.isUserSessionInValid(sessionId.get())) {
						// 4 is returned on a positive result; any exception in either check is
						// logged and falls through to -1.
						return 4;
					}
			}else {
				if(this.isUserLoginValid(request, sessionId)){
					return 4;
				}
			}
		} 
		catch (Exception ex) {
			TRACER.error("Error in REST authentication as BPC process user!", ex);
		}
		TRACER.info("REST-Login was not successful!");
		return -1;
	}
	
	/** This method Checks if the User is a valid Process User, either by X-AUTH-TOKEN or by session id and user header
	 * 
	 * @param incomingRequest  the request to authenticate; the process roles are stored in its attributes
	 * @param sessionId        the session id of the request, if any
	 * @return true if the user is authenticated
	 */
	private boolean isUserLoginValid(Request incomingRequest, Optional<String> sessionId) {
		TRACER.debugf("isUserLoginValid()");
		boolean isAuthenticated = false;
		// The X-AUTH-TOKEN lookup ignores case; the user header uses the default getFirstValue
		// lookup.
		String user = incomingRequest.getHeaders().getFirstValue("user");
		String authToken = incomingRequest.getHeaders().getFirstValue("X-AUTH-TOKEN",true);
		
		// A token header takes precedence: with a token, session id and user header are not
		// required; without one, both must be present.
		if(!validateSessionAndAuthToken(sessionId, user, authToken)) {
			return false;
		}
		
		if(!validateProcessUserConf()) {
			return false;
		}
		
		MapProperty processUserServerMap = 
				(MapProperty) ServerConfiguration.getProperty("ProcessUserServer");
		String processUserUrl = getProcessUserUrlString(processUserServerMap);
				
		/* URL */
		String authUrl;
		Client client = getClient(IBIS_REST);
		LocalDateTime start = LocalDateTime.now();
		Request request;
		
		if (StringUtil.isSet(authToken)) {
			
			// A token without a space cannot be split into type and value, so it is rejected
			// before any remote call.
			if (!authToken.contains(" ")) {
				TRACER.warn("Invalid X-AUTH-TOKEN. Expected format is <accessTokenType> <accessToken>");
				return false;
			}
			
			// "Bearer abc" gives type Bearer and token abc; with more spaces, as in "Bearer abc
			// def", only the second part abc is sent.
			String[] token = authToken.split(" ");
			String accessToken = token[1];
			
			// The type becomes a path segment, and "." or ".." are dot-segments that URL
			// resolution would collapse, changing the path that is addressed, so both are
			// rejected.
			if (".".equals(token[0]) || "..".equals(token[0])) {
				TRACER.warn("Invalid X-AUTH-TOKEN. Expected format is <accessTokenType> <accessToken>");
				return false;
			}
			
			authUrl = processUserUrl + PortalBpcProcessUser.BPC_CORE_AUTHENTICATION_TOKEN +"/" + Reference.encode(token[0]) +"/token";
			request = new Request(Method.POST, authUrl);
			
			
			// The token check is authorized by the server API key, and the access token goes
			// URL-encoded in a form body, for example accessToken=abc.
			String apikey = processUserServerMap.get(ServerConfiguration.BPCProcessUserServerApiKey).getStringValue();
			apikey = BPCPortalUtil.getApikey(apikey);
			
			request.getHeaders().add("X-ApiKey", apikey);
			request.getHeaders().add("Content-Type", "application/x-www-form-urlencoded");
			request.setEntity("accessToken=" + Reference.encode(accessToken), MediaType.APPLICATION_WWW_FORM);
		}
		else {
			
			// Session path: a GET with the session id as X-APIKey; when no token header exists,
			// validateSessionAndAuthToken has already ensured that the id is present.
			authUrl = processUserUrl + PortalBpcProcessUser.BPC_CORE_AUTHENTICATION;
			
			request = new Request(Method.GET, authUrl);
			
			request.getHeaders().add(X_APIKEY, sessionId.get());
		}
		
		Response response = client.handle(request);
		
		TRACER.debug("PortalBpcProcessUser isUserLoginValid" + " url " + authUrl + " Duration " + Duration.between(start, LocalDateTime.now()).toMillis()  + " ms");

		// isAuthenticated becomes true only on a 2xx status; any other status ends with false
		// after the response is released.
		if (PortalBpcProcessUser.isSuccessOperationCode(response.getStatus().getCode())) {
			isAuthenticated = true;
			JSONObject responseObject = new JsonRepresentation(response.getEntityAsText()).getJsonObject();

			String sessionUser = responseObject.get("loginName").toString();
			// Only the session path compares loginName with the user header; with a token, the
			// BPC's 2xx answer alone authenticates the request.
			if(!StringUtil.isSet(authToken)) {
				if (!sessionUser.equals(user)) {
					return false;
				}
			}
			// Roles are copied into the incoming request's attributes before the response is
			// released, so getProcessUserRole can read them later.
			getProcessRoles(incomingRequest, response);	
		}
		response.release();
		
		return isAuthenticated;
	}

	private boolean validateSessionAndAuthToken(Optional<String> sessionId, String user, String authToken) {
		// An empty token header is rejected outright; a missing one falls back to the session
		// rules below.
		if(authToken!=null) {
			if(authToken.isEmpty()) {
				TRACER.warn("validateSessionAndAuthToken(): Invalid X-AUTH-TOKEN value");
				return false;
			}
		}else {
			// Without a token, both a session id and a set user header are required; either one
			// missing returns false.
			if(sessionId.isEmpty() 
					|| StringUtil.isNotSet(user)) {
				TRACER.warn("validateSessionAndAuthToken(): User of Session is not available.");
				return false;
			}
		}
		return true;
	}

	/**
	 * Repeats the configuration guards of the String-based login check: server available,
	 * ProcessUserServer property present, URL not empty.
	 */
	private boolean validateProcessUserConf() {
		if (!ServerConfiguration.isProcessUserServerAvailable()) {
			TRACER.warn("validateProcessUserConf(): ProcessUserServer is not available.");
			return false;
		}
		
		MapProperty processUserServerMap = 
				(MapProperty) ServerConfiguration.getProperty("ProcessUserServer");
		
		if (null == processUserServerMap) {
			TRACER.warn("validateProcessUserConf(): Server configuration not found.");
			return false;
		}
		
		String processUserUrl = getProcessUserUrlString(processUserServerMap);
		if (processUserUrl.isEmpty()) {
			TRACER.warn("validateProcessUserConf(): Process user url not found.");
			return false;
		}
		return true;
	}
	
	private void getProcessRoles(Request incomingRequest,Response response) {
		List<Unit> roleAndUnitList = new ArrayList<>();
		JSONObject responseObject = new JsonRepresentation(response.getEntityAsText()).getJsonObject();
		// Reads the roles array from the same authentication answer that carried loginName.
		JSONArray roles = (JSONArray) responseObject.get("roles");
		if(roles!=null) {
			Unit roleAndUnit;
			for(int i = 0; i < roles.length(); i++) {
				// Each role string becomes a Unit of type Role; for ["admin","clerk"] two Units
				// named admin and clerk are stored.
				roleAndUnit = new Unit(roles.getString(i), Unit.Type.Role);
				roleAndUnitList.add(roleAndUnit);
			}
		}
		ConcurrentMap<String, Object> attributes = incomingRequest.getAttributes();
		// Roles from an earlier authentication of the same request are replaced, not merged.
		if(attributes.get(PROCESS_USER_ROLES)!=null) {
			attributes.remove(PROCESS_USER_ROLES);
		}
		attributes.put(PROCESS_USER_ROLES, roleAndUnitList);
		incomingRequest.setAttributes(attributes);
	}	
	
	/**
	 * This method checks if a process user session was removed; the session id is passed to the BPC Core  
	 * which answers with 401 for an invalid session.
	 * @param sessionId  the session id, sent as X-APIKey
	 * @return true if the BPC Core answered with 401
	 */
	@Override
	public boolean isUserSessionInValid(String sessionId) {
		boolean isUserSessionRemoved = false;
		TRACER.debugf("isUserSessionAvailable()");
		
		// Each guard failure returns false, so the session is not reported as invalid when the
		// configuration is missing.
		if(!ServerConfiguration.isProcessUserServerAvailable()){
			TRACER.warn("isUserSessionAvailable(): ProcessUserServer is not available.");
			return false;
		}
		
		MapProperty processUserServerMap = (MapProperty)ServerConfiguration.getProperty("ProcessUserServer");
		
		if(null == processUserServerMap){
			TRACER.warn("isUserSessionAvailable(): Server configuration not found.");
			return false;
		}
		
		String processUserUrl = getProcessUserUrlString(processUserServerMap);
		if(StringUtil.isNotSet(processUserUrl)){
			TRACER.warn("isUserSessionAvailable(): Process user url not found.");
			return false;
		}
		
		/* URL */
		String authUrl = processUserUrl + PortalBpcProcessUser.BPC_CORE_AUTHENTICATION;
		Request request = new Request(Method.GET, authUrl);
		request.getHeaders().add(X_APIKEY, sessionId);
		
		Client client = getClient(IBIS_REST);
		LocalDateTime start = LocalDateTime.now();
		Response response = client.handle(request);
		TRACER.debug("PortalBpcProcessUser isUserSessionInValid" + " url " + authUrl + " Duration " + Duration.between(start, LocalDateTime.now()).toMillis()  + " ms");
		// Only 401 counts as invalid; other failures, such as 403 or 500, leave the result false.
		if(response.getStatus().getCode() == 401){
			isUserSessionRemoved = true;
		}
		response.release();
		
		return isUserSessionRemoved;
	}
	
	/**
	 * Returns the http response code indication a "successful" operation.
	 *
	 * @param httpResponseCode  response code of the operation
	 *
	 * @return <b>true</b> if the {@code httpResponseCode} indicates success; otherwise {@code false}
	 */
	public static boolean isSuccessOperationCode(final int httpResponseCode) {
		// For example, 200 and 204 are true, while 199, 302 and 401 are false.
		return httpResponseCode >= 200 && httpResponseCode < 300;
	}


	@Override
	public List<String> getAllUsers() throws VelnonexExternalException {
		List<String> allUsers = new ArrayList<String>();
		
		MapProperty processUserServerMap = (MapProperty) ServerConfiguration.getProperty("ProcessUserServer");
		String apikey = processUserServerMap.get(ServerConfiguration.BPCProcessUserServerApiKey).getStringValue();
		apikey = BPCPortalUtil.getApikey(apikey);
				
		String processUserUrl = getProcessUserUrlString(processUserServerMap);
		String requestUri = processUserUrl + "cxf/bpc-core/im/users";
		LocalDateTime start = LocalDateTime.now();
		Response response = handle(requestUri, Method.GET, null, apikey);
		TRACER.debug("PortalBpcProcessUser getAllUsers " + " url " + requestUri + " Duration " + Duration.between(start, LocalDateTime.now()).toMillis()  + " ms");
		
		// A non-2xx status is logged, the response released and a VelnonexExternalException thrown
		// with the status code and reason phrase; the other fetch methods handle errors the same
		// way.
		if(!PortalBpcProcessUser.isSuccessOperationCode(response.getStatus().getCode())){
			TRACER.error("getAllUsers: " + response.getStatus().getReasonPhrase());
			response.release();
			throw new VelnonexExternalException("Error fetching users from BPC. BPC returns error "+response.getStatus().getCode()+ " with message "+ response.getStatus().getReasonPhrase());
		}
		
		// The list holds only the ids of the users this response contains.
		for (User user : getUserListFromJsonResponse(new ArrayList<User>(), response)) {
			allUsers.add(user.getId());
		}
		return allUsers;
	}

	@Override
	public User getUserByName(String userName) throws VelnonexExternalException {
		TRACER.debug("getUserByName()");
		User users = null;
		
		MapProperty processUserServerMap = (MapProperty) ServerConfiguration.getProperty("ProcessUserServer");
		String apikey = processUserServerMap.get(ServerConfiguration.BPCProcessUserServerApiKey).getStringValue();
		apikey = BPCPortalUtil.getApikey(apikey);

		String processUserUrl = getProcessUserUrlString(processUserServerMap);
		// userName becomes the last path segment as given, and a 2xx answer without an entity
		// returns null.
		String requestUri = processUserUrl + "cxf/bpc-core/im/users/"+ userName;
		LocalDateTime start = LocalDateTime.now();
		Response response = handle(requestUri, Method.GET, null, apikey);
		TRACER.debug("PortalBpcProcessUser getUserByName " + " url " + requestUri + " Duration " + Duration.between(start, LocalDateTime.now()).toMillis()  + " ms");

		if(!PortalBpcProcessUser.isSuccessOperationCode(response.getStatus().getCode())){
			TRACER.error("getUserByName: " + response.getStatus().getReasonPhrase());
			response.release();
			throw new VelnonexExternalException("Error fetching user from BPC. BPC returns error "+response.getStatus().getCode()+ " with message "+ response.getStatus().getReasonPhrase());
		}

		users = getUserFromJsonResponse(users,response);
		return users;
	}

	@Override
	public List<User> getUserList() throws VelnonexExternalException {
		TRACER.debug("getUserList()");
		List<User> users = new ArrayList<User>();
		
		MapProperty processUserServerMap = (MapProperty) ServerConfiguration.getProperty("ProcessUserServer");
		String apikey = processUserServerMap.get(ServerConfiguration.BPCProcessUserServerApiKey).getStringValue();
		apikey = BPCPortalUtil.getApikey(apikey);
		
		String processUserUrl = getProcessUserUrlString(processUserServerMap);
		String requestUri = processUserUrl + "cxf/bpc-core/im/users";
		LocalDateTime start = LocalDateTime.now();
		Response response = handle(requestUri, Method.GET, null, apikey);
		TRACER.debug("PortalBpcProcessUser getUserList " + " url " + requestUri + " Duration " + Duration.between(start, LocalDateTime.now()).toMillis()  + " ms");
		
		if(!PortalBpcProcessUser.isSuccessOperationCode(response.getStatus().getCode())){
			TRACER.error("getUserList: " + response.getStatus().getReasonPhrase());
			response.release();
			throw new VelnonexExternalException("Error fetching user list from BPC. BPC returns error "+response.getStatus().getCode()+ " with message "+ response.getStatus().getReasonPhrase());
		}
		
		// Same endpoint as getAllUsers, but the full User objects are returned rather than their
		// ids.
		users = getUserListFromJsonResponse(users,response);
		return users;
	}

	@Override
	public List<String> getAllRoles() throws VelnonexExternalException {
		
		TRACER.debug("getAllRoles()");

		List<String> roles = new ArrayList<String>();
		MapProperty processUserServerMap = (MapProperty) ServerConfiguration.getProperty("ProcessUserServer");
		String apikey = processUserServerMap.get(ServerConfiguration.BPCProcessUserServerApiKey).getStringValue();
		apikey = BPCPortalUtil.getApikey(apikey);
				
		String processUserUrl = getProcessUserUrlString(processUserServerMap);
		String requestUri = processUserUrl + "cxf/bpc-core/im/roles";
		LocalDateTime start = LocalDateTime.now();
		Response response = handle(requestUri, Method.GET, null, apikey);
		TRACER.debug("PortalBpcProcessUser getAllRoles " + " url " + requestUri + " Duration " + Duration.between(start, LocalDateTime.now()).toMillis()  + " ms");
		
		if(!PortalBpcProcessUser.isSuccessOperationCode(response.getStatus().getCode())){
			TRACER.error("getAllRoles: " + response.getStatus().getReasonPhrase());
			response.release();
			throw new VelnonexExternalException("Error fetching roles from BPC. BPC returns error "+response.getStatus().getCode()+ " with message "+ response.getStatus().getReasonPhrase());
		}
		
		// The roles endpoint answers with a JSON array whose elements are added as strings; a body
		// that is not an array gives an empty list.
		roles = getStringListFromJsonResponse(roles, response);
		return roles;
	}

	@Override
	public List<String> getAllRolesForUser(String portalUserIdName)	throws VelnonexExternalException {
		
		MapProperty processUserServerMap = (MapProperty) ServerConfiguration.getProperty("ProcessUserServer");
		String apikey = processUserServerMap.get(ServerConfiguration.BPCProcessUserServerApiKey).getStringValue();
		apikey = BPCPortalUtil.getApikey(apikey);
				
		String processUserUrl = getProcessUserUrlString(processUserServerMap);
		// Roles for one user come from the users/{name}/roles path, with the name inserted as
		// given.
		String requestUri = processUserUrl + "cxf/bpc-core/im/users/"+ portalUserIdName +"/roles";
		LocalDateTime start = LocalDateTime.now();
		Response response = handle(requestUri, Method.GET, null, apikey);
		TRACER.debug("PortalBpcProcessUser getAllRolesForUser " + " url " + requestUri + " Duration " + Duration.between(start, LocalDateTime.now()).toMillis()  + " ms");
		
		if(!PortalBpcProcessUser.isSuccessOperationCode(response.getStatus().getCode())){
			TRACER.error("getAllRolesForUser: " + response.getStatus().getReasonPhrase());
			response.release();
			throw new VelnonexExternalException("Error fetching user roles from BPC. BPC returns error "+response.getStatus().getCode()+ " with message "+ response.getStatus().getReasonPhrase());
		}
		
		List<String> roles = new ArrayList<String>();
		roles = getStringListFromJsonResponse(roles, response);
		return roles;
	}
	
	@Override
	public List<String> getAllRolesForUser(String portalInstance, String portalUserIdName) throws VelnonexExternalException {
		return this.getAllRolesForUser(portalUserIdName); // the portal instance is ignored
	}
	
	// reads the roles stored in the request attributes during authentication
	@Override
	public List<String> getProcessUserRole(Request request, String portalUserIdName) {
		// portalUserIdName is not used; the roles come from the PROCESS_USER_ROLES attribute set
		// by getProcessRoles, so a request without it gives an empty list.
		ConcurrentMap<String, Object> reqAttributes = request.getAttributes();
		List<String> userRoleList = new ArrayList<String>();
		List<Unit> unitList = (List<Unit>)reqAttributes.get(PROCESS_USER_ROLES);
		
		if(unitList!=null) {
			for(Unit unit: unitList) {
				userRoleList.add(unit.getName());
			}
		}
		return userRoleList;
	}

	@Override
	public List<User> getAllUsersForRole(String portalRoleName) throws VelnonexExternalException {

		// Throws on every call, so callers cannot get the users of a role from this system.
		TRACER.debugf("IError - getAllUsersForRole: no implementation available for BPC as Process User Server");
		throw new VelnonexExternalException("IError - MissingBPCImplementation");
		
	}

	@Override
	public boolean isUserInRole(String portalUserIdName, String portalRoleName) throws VelnonexExternalException {
		TRACER.debugf("isUserInRole: " + portalUserIdName);
		// Each call fetches the user's roles from the BPC; membership is an exact, case-sensitive
		// list match.
		return this.getAllRolesForUser(portalUserIdName).contains(portalRoleName);
	}

	@Override
	public boolean isUserInRole(String portalInstance, String portalUserIdName, String portalRoleName) throws VelnonexExternalException {
		TRACER.debugf("isUserInRole: " + portalUserIdName);
		// Delegates to the overload that ignores portalInstance, so the result is the same as the
		// two-argument form.
		return this.getAllRolesForUser(portalInstance, portalUserIdName).contains(portalRoleName);
	}

	@Override
	public String createRoleIfNotExisting(String portalRoleName, String description) throws VelnonexExternalException {
		//BPC does not support this function, so return null by default
		return null;
	}

	@Override
	public void assignRoleToUsers(String portalRoleName, List<String> portalUserNames) throws VelnonexExternalException {
		//BPC does not support this function, so do nothing by default
	}

	@Override
	public ProcessUserSystemCapabilities getProcessUserSystemCapabilities() throws VelnonexExternalException {
		// Callers receive null here, not an empty capabilities object.
		return null;
	}

	@Override
	public void setExternalSystemUtils(ExternalSystemUtils utils) {
	}

	/**
	 * Entity caching is off: both flags report false, the timeout setter and cache reset do
	 * nothing, and the timeout getter returns Integer.MIN_VALUE.
	 */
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

	@Override
	public int getEntityCachingTimeout() {
		return Integer.MIN_VALUE;
	}

	@Override
	public void resetEntityCache() {
	}

	@Override
	public List<UserGroup> getAllUserGroups() throws VelnonexExternalException {
		//user groups are not supported
		return new ArrayList<UserGroup>();
	}

	@Override
	public List<String> getAllRolesForUserGroup(String userGroupID) throws VelnonexExternalException {
		//user groups are not supported
		return new ArrayList<String>();
	}

	@Override
	public List<UserGroup> getAllUserGroupsForUser(String userID) throws VelnonexExternalException {
		//user groups are not supported
		return new ArrayList<UserGroup>();
	}

	@Override
	public List<User> getAllUsersForUserGroup(String userGroupID) throws VelnonexExternalException {
		//user groups are not supported
		return new ArrayList<User>();
	}
	
	@Override
	public void setTenant(String tenantIdentifier) throws VelnonexExternalException {
		// Throws on every call, whatever tenant identifier is passed.
		throw new VelnonexExternalException("Multitenancy is not supported");
	}
	
	@Override
	public void applyProcessUserServerConfigurationTree(ServerProcessUserTreeNode tree, MapProperty map, List<IBISProperty> props) {
		// The URL and API key settings are bound from the map and filed under the process user
		// server category, in that order, before the two actions are added.
		tree.applyMapSetting(map, props, ServerConfiguration.BPCProcessUserServerUrl).setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));
		tree.applyMapSetting(map, props, ServerConfiguration.BPCProcessUserServerApiKey).setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));
			ActionProperty testConnection = new ActionProperty("testBpc", "ProcessUserBPCTestConnection", "ProcessUserBPCTestConnectionDesc")
			{
				@Override
				public void actionPerformed()
				{
					// The action runs tree.testConnection(map) inside the worker's construct(),
					// using the tree and map passed to this method.
					SwingWorker sw = new SwingWorker(false)
					{
						@Override
						public Object construct()
						{
							return tree.testConnection(map);
						}
					};
					sw.start();
				}
			};
			testConnection.setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));
			props.add(testConnection);
			// ProcessRolesActionProperty is an inner class and needs an enclosing instance, so a
			// new ServerProcessUserTreeNode is created for it instead of using tree.
			ServerProcessUserTreeNode newtreeNode = new ServerProcessUserTreeNode();
			ServerProcessUserTreeNode.ProcessRolesActionProperty actionProp = newtreeNode.new ProcessRolesActionProperty();
			actionProp.setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));
			props.add(actionProp);
	}
}
