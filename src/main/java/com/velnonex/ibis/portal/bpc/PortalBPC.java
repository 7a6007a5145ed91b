/*
 * Connects the administration tool to a BPC portal server over REST and implements both the
 * portal-access and the permission-system contracts for it. Most operations build a URL from the
 * portal server URL held in one shared server POJO, send the request through BPCPortalService, and
 * check the status before parsing. Module deployment runs in a fixed order: check the server
 * status, deploy any pending bundles, collect each module instance into the shared
 * instancesObject, and post that JSON to the deployment import endpoint. The identity-provider
 * rights step runs after that. Permission checks instead use this class's own Restlet client cache
 * and the "ProcessUserServer" configuration.
 */
package com.velnonex.ibis.portal.bpc;

import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerPortalTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.SwingWorker;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.external.systems.ExternalSystemUtils;
import com.velnonex.ibis.external.systems.PermissionSystemInterface;
import com.velnonex.ibis.external.systems.PortalAccessInterface;
import com.velnonex.ibis.external.systems.PortalBackupEntity;
import com.velnonex.ibis.external.systems.PortalRestoreEntity;
import com.velnonex.ibis.external.systems.PortletArchiveDescription;
import com.velnonex.ibis.external.systems.portalCapabilities.PortalCapabilities;
import com.velnonex.ibis.external.systems.systemConfiguration.SystemConfiguration;
import com.velnonex.ibis.portal.PortletDeployment;
import com.velnonex.ibis.portal.bpc.pojo.BPCAPIKeyPOJO;
import com.velnonex.ibis.portal.bpc.pojo.BPCDeployedInstancesPOJO;
import com.velnonex.ibis.portal.bpc.pojo.BPCIdentityProviderPOJO;
import com.velnonex.ibis.portal.bpc.pojo.BPCPortalServerPOJO;
import com.velnonex.ibis.portal.bpc.pojo.ModuleInstancePOJO;
import com.velnonex.ibis.portal.bpc.service.BPCBackendConnectionPOJO;
import com.velnonex.ibis.portal.bpc.service.BPCPortalService;
import com.velnonex.ibis.utils.BPCVersion;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.ActionProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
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
import org.restlet.data.Method;
import org.restlet.data.Protocol;
import org.restlet.representation.EmptyRepresentation;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.Representation;

/**
 * Many interface methods here are fixed answers (null, false, zero or empty lists) because
 * caching, backup, restore and undeployment are not offered for this portal type. The real work is
 * in deployment, instance management, API keys, backend connections, identity providers and
 * hasPermission.
 */
public class PortalBPC implements  PortalAccessInterface, PermissionSystemInterface{

	/**
	 * {@link IBISTracer} of this class
	 */
	public static final IBISTracer TRACER = IBISTracer.getTracer(PortalBPC.class);
	/**
	 * Holds the portal URL, API key, user name, selected backend connection, parsed process engine
	 * URL, uuid and userId. Several methods overwrite uuid and userId before service calls, so the
	 * values seen by a call are those from the latest operation.
	 */
	private final BPCPortalServerPOJO bpcPortalServerPOJO;
	private final BPCPortalService bpcPortalService;
	
	/**
	 * Versions of the modules bundled with this tool, read from the class loader at construction.
	 * getPortalCapabilities and getBPCModuleDetails compare these against the versions the server
	 * reports.
	 */
	private final BPCVersion bpcVersion;
	
	/**
	 * This one map is handed to every getDeployedModulesInBPC call made by this object, so
	 * anything the service stores in it stays across archives and calls.
	 */
	Map<String, String> deployedBPCModuleVersions;
	
	/**
	 * getPortalCapabilities fills in and returns this same object on every call, so callers share
	 * and see later updates.
	 */
	private final PortalCapabilities capabilities;
	
	
	/**
	 * Accumulator for one deployment post: bundleIDs and settings are reset, the
	 * prepareJSONArray... service calls add instance entries, and deployBPCModules() posts it. As
	 * a single field, one reset-build-post sequence must finish before another starts, or the
	 * entries mix.
	 */
	JSONObject instancesObject = new JSONObject();
	
	public static final String MODULE_INSTANCE_VALUE = "Module instance values: ";
	
	/**
	 * Static, so every PortalBPC object in the JVM shares the same Restlet clients; getClient keys
	 * them by a string.
	 */
	private static final Map<String, Client> CLIENTS = new ConcurrentHashMap<>();
	
	/**
	 * Standard constructor
	 */

	public PortalBPC() {
		// All collaborators are created here with defaults; the POJO is populated elsewhere before
		// any REST method can build a usable URL.
		bpcPortalServerPOJO = new BPCPortalServerPOJO();
		bpcPortalService = new BPCPortalService();
		// Reads the bundled module versions once, using the class loader that loaded BPCVersion.
		bpcVersion=BPCVersion.fetchActualBPCVersion(BPCVersion.class.getClassLoader());
		deployedBPCModuleVersions = new HashMap<String, String>();
		capabilities = new PortalCapabilities();
	}

	/**
	 * Chooses the probe by whether an API key is configured: with a key it GETs the status
	 * endpoint and sends the key, and without one it tests user credentials against the
	 * authentication endpoint. MalformedURLException is caught before IOException because it is a
	 * subclass, and Java would reject the reverse order. Failures become a
	 * VelnonexExternalException whose message includes the local time.
	 */
	@Override
	public void testPortalAccessConnection() throws VelnonexExternalException {
		TRACER.info("Start: testPortalAccessConnection: Check for the BPC portal server access");
		String apiKeyForTestConnection = bpcPortalServerPOJO.getApikey();
		try {
			if (StringUtil.isSet(apiKeyForTestConnection)) {
				// Wrapping the string in URL validates its syntax early; toString gives back the
				// same text. The portal URL is expected to end with a slash, because the path is
				// appended directly.
				String requestUri = new URL(bpcPortalServerPOJO.getPortalServerUrl() + "cxf/bpc-core/status").toString();
				Response response = getPortalServerStatus(requestUri);
				TRACER.debugf("Requested uri is "+requestUri );
				bpcPortalService.validateRestletClientResponseStatusForGet(response,
						"Reason: Error while performing the test connection");
			} else {

				String requestUri = new URL(bpcPortalServerPOJO.getPortalServerUrl() + "cxf/bpc-core/authentication")
						.toString();
				HttpResponse httpResponse = bpcPortalService.testBackendConnWithUserCredentials(requestUri,
						bpcPortalServerPOJO);
				bpcPortalService.validateHttpClientResponse(httpResponse,
						"Reason: Error while performing the test connection", "");
			}
		}catch (MalformedURLException ex){
			throw new VelnonexExternalException("URL is not proper "+ex.getMessage());
		}
		catch (IOException e) {
			TRACER.error("Error while performing test connection to BPC:" + e.getMessage());
			throw new VelnonexExternalException(
					"Error while performing test connection to BPC" + e.getMessage() + "\nTimestamp :" + LocalDateTime.now());
		}
		TRACER.info("End: Test portal connection is successful");
	}

	/**
	 * Every status request sends the current API key, so a null key sends no key header.
	 */
	private Response getPortalServerStatus(String requestUri) {
		return bpcPortalService.handle(requestUri, Method.GET, null, bpcPortalServerPOJO.getApikey());
	}

	/**
	 * Activation is posted to the _core noinstance configuration with instanceType=none; the
	 * service call receives the instance id to set as the active identity provider.
	 */
	private HttpResponse invokeToActivateIdentityProvider(String instanceId) throws IOException {
		String requestUri = bpcPortalServerPOJO.getPortalServerUrl()
				+ "cxf/bpc-core/configuration/_core/noinstance?instanceType=none";
		return bpcPortalService.invokeActivateIdentityProviderForBackendConnection(requestUri, instanceId, bpcPortalServerPOJO);
	}

	/**
	 * The validation message mentions the API key because this is the first call that uses it.
	 * With createNewConnection, the "http_velnonex" connection is created and the list is then read
	 * again so it includes the new connection. The first list is discarded.
	 */
	public List<BPCBackendConnectionPOJO> getPortalBackendConnectionIds(boolean createNewConnection) throws VelnonexExternalException {
		TRACER.info("Start: getPortalBackendConnectionIds(): Get the list of  backend connections");
		String requestUri;
		try {
			requestUri = new URL(bpcPortalServerPOJO.getPortalServerUrl() + "cxf/bpc-core/configuration").toString();
		} catch (MalformedURLException e) {
			throw new VelnonexExternalException("URL is not proper "+e.getMessage());
		}
		TRACER.debugf("Requested uri is %s",requestUri);

		// The GET on the configuration root returns every configured instance; backend connections
		// are picked out of this response below.
		Response response = bpcPortalService.handle(requestUri, Method.GET, null, bpcPortalServerPOJO.getApikey());
		bpcPortalService.validateRestletClientResponseStatusForGet(response,
				"Reason: Error while validating the API key");
		// The raw process engine URL is parsed into a normalised form on the POJO before
		// filtering, because the service matches connections against getParsedProcessEngineUrl.
		// Skipping this leaves a stale or null value for the match.
		bpcPortalServerPOJO.parseAndSetProcessEngineUrl(bpcPortalServerPOJO.getProcessEngineUrl());
		List<BPCBackendConnectionPOJO> backendKeyIds = bpcPortalService.getBackendConnectionIdsFromBPC(response,
				bpcPortalServerPOJO.getParsedProcessEngineUrl());
		TRACER.debugf("Create new backend connection is: %s",createNewConnection);
		if (createNewConnection) {
			TRACER.debugf("This method is to invoke create new backend connection:"+createNewConnection);
			boolean isCreateBackendConnection = createBackendConnectionForProcessEngine();
			if (!isCreateBackendConnection) {
				TRACER.error("Failed to get the portal backend connection ids associated with the: "
						+ bpcPortalServerPOJO.getPortalServerUrl());
				throw new VelnonexExternalException("Failed to get the portal backend connection ids associated with the: "
						+ bpcPortalServerPOJO.getPortalServerUrl());
			}
			// The list is read again because only a fresh read contains the connection created
			// just above.
			backendKeyIds = getCreatedPortalBackendConnectionIds();
		}
		TRACER.info("End: getPortalBackendConnectionIds(): Get the list of  backend key's");
		return backendKeyIds;
	}

	/**
	 * Logs in with the stored credentials to get a session and CSRF token, reads the _core
	 * configuration, and turns each entry under "value" into a BPCAPIKeyPOJO. If the login step
	 * returns null, empty session and token strings are sent. Despite the log text, nothing is
	 * created here.
	 */
	public List<BPCAPIKeyPOJO> getAPIkeyInPortalBPC() throws VelnonexExternalException,IOException {
		TRACER.info("Start: createNewAPIkeyInPortalBPC: Method to create the API key for the given username and password");

		List<BPCAPIKeyPOJO>  bpcapiKeyPOJOList = new ArrayList<>();

		String sessionId = "";
		String csrfToken = "";

		Map<String, String> apiKeyAndCsrfTokenMap = generateCookiesAndCsrfToken();

		if(null!=apiKeyAndCsrfTokenMap){
			// The map entry named "apiKey" carries the session id returned by the login step, not
			// an API key.
			sessionId = apiKeyAndCsrfTokenMap.get("apiKey");
			csrfToken = apiKeyAndCsrfTokenMap.get("csrfToken");
		}

		String requestApiCreationUri = bpcPortalServerPOJO.getPortalServerUrl()
				+ "cxf/bpc-core/configuration/_core";

		JSONObject existingAPIJsonObj = bpcPortalService.getExistingAPIKeyFromBPC(requestApiCreationUri, sessionId,csrfToken);

		composeMatchingApiKey(existingAPIJsonObj,bpcapiKeyPOJOList);

		return bpcapiKeyPOJOList;
	}

	/**
	 * Creates a key named apiName using a fresh session and CSRF token. When the login step
	 * returns null no request is made and null is returned. An IOException during creation is
	 * reported as an invalid session; any other exception keeps only its message.
	 */
	public BPCAPIKeyPOJO createNewAPIkeyInPortalBPC(String apiName) throws VelnonexExternalException {
		TRACER.info("Start: createNewAPIkeyInPortalBPC: Method to create the API key for the given username and password");

		String sessionId="";


		Map<String, String> apiKeyAndCsrfTokenMap = generateCookiesAndCsrfToken();

		BPCAPIKeyPOJO  bpcapiKeyPOJO=null;

		if(null!=apiKeyAndCsrfTokenMap){
			sessionId = apiKeyAndCsrfTokenMap.get("apiKey");
			String csrfToken = apiKeyAndCsrfTokenMap.get("csrfToken");

			// This URI is built only for the debug log; the creation call below uses the _core
			// configuration URI.
			String requestUri =
					bpcPortalServerPOJO.getPortalServerUrl() + "cxf/bpc-core/authentication";
			TRACER.debugf("Requested uri is %s",requestUri);
			TRACER.debugf(" Create new API key using csrfToken");
			try {
				bpcapiKeyPOJO = createAPIKeyAndSettingInBPC(sessionId,csrfToken,apiName);
				return bpcapiKeyPOJO;
			} catch (IOException ex){
				TRACER.error("Invalid Session for the given credentials"+ex.getMessage());
				throw new VelnonexExternalException("Invalid session for the given credentials:"+ex.getMessage());
			}
			catch (Exception ex) {
				TRACER.error("Failed to create the API key"+ex.getMessage());
				throw new VelnonexExternalException(ex.getMessage());
			}
		}
		TRACER.debugf("Method createNewAPIkeyInPortalBPC, New API key created: %s",StringUtil.isSet(sessionId));
		TRACER.info("End:createNewAPIkeyInPortalBPC ");
		return bpcapiKeyPOJO;

	}

	/**
	 * Reads the existing keys first and passes them to the creation call, so the service gets the
	 * current key set together with the new name. Both requests use the same session and CSRF
	 * token.
	 */
	private BPCAPIKeyPOJO createAPIKeyAndSettingInBPC(String sessionId,String csrfToken,String apiName)
			throws VelnonexExternalException,IOException {

		TRACER.info("Start: createAPIKeyAndSettingInBPC: Method to create new API key");

		String requestApiCreationUri = bpcPortalServerPOJO.getPortalServerUrl()
				+ "cxf/bpc-core/configuration/_core";
		TRACER.debugf("Requested uri is %s",requestApiCreationUri);

		JSONObject existingAPIJsonObj = bpcPortalService.getExistingAPIKeyFromBPC(requestApiCreationUri, sessionId,csrfToken);

		BPCAPIKeyPOJO newAPIKeyJson = bpcPortalService.invokeBPCToCreateAPIKey(requestApiCreationUri, sessionId,csrfToken, existingAPIJsonObj,apiName);

		TRACER.debugf(
				"Create an API key " + bpcPortalServerPOJO.getPortalServerUrl() + ", With username and password provided"
						+ bpcPortalServerPOJO.getPortalServerUserName());
		TRACER.info("End: createAPIKeyAndSettingInBPC: Method to create new API key");
		return newAPIKeyJson;
	}


	/**
	 * Expects {"value": {id: {name?, issuedOn, expiresOn}}}. Each map key becomes the POJO id, and
	 * name is copied only when present. Missing issuedOn or expiresOn makes get throw a
	 * JSONException, and an unparseable timestamp makes OffsetDateTime.parse throw.
	 * toLocalDateTime drops the offset without converting: the wall-clock time as written is kept.
	 * Entries are added to the caller's list in the JSON object's key order.
	 */
	private void composeMatchingApiKey(JSONObject existingAPIJsonObj, List<BPCAPIKeyPOJO> bpcapiKeyPOJOList) {
		JSONObject jsonMap = (JSONObject)existingAPIJsonObj.get("value");
		for( String entry :jsonMap.keySet()){
			BPCAPIKeyPOJO bpcapiKeyPOJO=new BPCAPIKeyPOJO();
			JSONObject ob =(JSONObject) jsonMap.get(entry);
			if(ob.has("name")){
				bpcapiKeyPOJO.setName((String)ob.get("name"));
			}
			OffsetDateTime tempDate = OffsetDateTime.parse((String) ob.get("issuedOn"));
			LocalDateTime tempOnLocal = tempDate.toLocalDateTime();
			bpcapiKeyPOJO.setIssuedOn(tempOnLocal);
			tempDate = OffsetDateTime.parse((String) ob.get("expiresOn"));
			tempOnLocal = tempDate.toLocalDateTime();



			bpcapiKeyPOJO.setValidUntil(tempOnLocal);
			bpcapiKeyPOJO.setId(entry);
			bpcapiKeyPOJOList.add(bpcapiKeyPOJO);
		}
	}

	//This method gets the session cookie and the x csrf token required for api creation
	private Map<String,String> generateCookiesAndCsrfToken() throws VelnonexExternalException {
		TRACER.info("Start : generateCookiesAndCsrfToken() method generate the XCsrf token");
		try {

			String requestUri = new URL(bpcPortalServerPOJO.getPortalServerUrl() + "cxf/bpc-core/authentication")
					.toString();
			TRACER.debugf("Requested uri is %s",requestUri);
			TRACER.debugf("Creating X-CSRF token for the user name: %s",bpcPortalServerPOJO.getPortalServerUserName());
			// The service posts the stored user name and password to the authentication endpoint;
			// its map supplies the "apiKey" (session) and "csrfToken" entries that the
			// key-management methods read.
			Map<String,String> apiKeyAndCsrfTokenMap = bpcPortalService.generateCookiesConfToCreateNewAPIkey(requestUri, bpcPortalServerPOJO);
			TRACER.info("End : generateCookiesAndCsrfToken() method generate the XCsrf token");
			return apiKeyAndCsrfTokenMap;
		} catch (MalformedURLException ex){
			throw new VelnonexExternalException("URL is not proper "+ex.getMessage());
		}
		catch (IOException e) {
			TRACER.error("Invalid credential's to create the API Key");
			throw new VelnonexExternalException(
					"Error while creating getting X-CSRF token:" + e.getMessage() );
		}
	}

	/**
	 * Same read as getPortalBackendConnectionIds(false), without URL syntax validation. It is used
	 * after a connection is created so the result includes the new one.
	 */
	public List<BPCBackendConnectionPOJO> getCreatedPortalBackendConnectionIds() throws VelnonexExternalException {
		TRACER.info("Start: getCreatedPortalBackendConnectionIds(): Get the list of  backend key's");
		String requestUri = bpcPortalServerPOJO.getPortalServerUrl() + "cxf/bpc-core/configuration";
		TRACER.debugf("Requested uri is %s",requestUri);
		Response response = bpcPortalService.handle(requestUri, Method.GET, null, bpcPortalServerPOJO.getApikey());
		TRACER.debugf("Get the list of associated Backend connections: " + bpcPortalServerPOJO.getPortalServerUrl());
		bpcPortalService.validateRestletClientResponseStatusForGet(response,
				"Error while getting the list of Backend Connections associated with the url");
		bpcPortalServerPOJO.parseAndSetProcessEngineUrl(bpcPortalServerPOJO.getProcessEngineUrl());
		List<BPCBackendConnectionPOJO> backendKeyIds = bpcPortalService.getBackendConnectionIdsFromBPC(response,
				bpcPortalServerPOJO.getParsedProcessEngineUrl());
		TRACER.info("End: getCreatedPortalBackendConnectionIds(): Get the list of  backend key's");
		return backendKeyIds;
	}

	/**
	 * Uses the fixed instance id "http_velnonex" and posts it through the deployment import
	 * endpoint. Returns true or throws, and every exception becomes an VelnonexExternalException.
	 */
	private boolean createBackendConnectionForProcessEngine() throws VelnonexExternalException {
		TRACER.info("Start: create backend connection id for Process Engine");
		boolean isNewBackendConnectionCreated;
		try {
			// The id is fixed, so each call posts an import for the same instance id
			// "http_velnonex".
			final String newInstanceID = "http_velnonex";
			//Creating the backend connection of type http_proxy
			HttpResponse backEndConnectionHttpProxyTypeResponse = invokeBPCToCreateBackendConnectionOfTypeHttpProxy(newInstanceID);
			// Status validation throws on failure, so the flag below is only set to true after a
			// successful post. The method therefore never returns false.
			bpcPortalService.validateHttpClientResponseHttpProxy(backEndConnectionHttpProxyTypeResponse,
					"Error while creating the new Backend connection of type http_proxy in BPC");
			TRACER.debugf("Step 3: Successfully created the backend connection of type http_proxy, instance id %s",newInstanceID);
			isNewBackendConnectionCreated = true;
		} catch (IOException e) {
			TRACER.error("Error while creating the BackEnd Connection:" + e.getMessage());
			throw new VelnonexExternalException("Error while creating the BackEnd Connection:" + e.getMessage());
		}catch(Exception ex){
			TRACER.error("Error while creating the BackEnd Connection:" + ex.getMessage());
			throw new VelnonexExternalException(ex.getMessage());
		}
		TRACER.info("End: create backend connection id for Process Engine");
		return isNewBackendConnectionCreated;
	}

	/**
	 * When isCreateAndUpdate is true the identity-provider backend connection is imported first
	 * and then activated; otherwise only activation runs for the given id. Activation must follow
	 * creation, because it points the _core setting at that instance. Every exception, checked or
	 * not, is rethrown with only its message kept.
	 */
	private void createAndSetIdentityProviderAsVelnonex(String identityProviderInstanceID, boolean isCreateAndUpdate) throws VelnonexExternalException {
		TRACER.info("Start: Create and set velnonex as a identity provider for BPC");
		try{
			TRACER.debugf("Selected to create and update: "+isCreateAndUpdate);
			if (isCreateAndUpdate) {
				createIdpVelnonexIdentityProvider(identityProviderInstanceID);
			}
			HttpResponse activateIdentityProviderResponse = invokeToActivateIdentityProvider(identityProviderInstanceID);
			bpcPortalService.validateHttpClientResponseHttpProxy(activateIdentityProviderResponse,
					"Error while activating the identify provider");
			TRACER.debugf("Step 2: Successfully activated the identity-provider, instance id %s",identityProviderInstanceID);
			TRACER.info("End: Create and set velnonex as a identity provider for BPC");
	}catch(Exception ex){
			throw new VelnonexExternalException(ex.getMessage());
		}
	}

	/**
	 * Re-parses the process engine URL on the POJO first, because the service builds the
	 * identity-provider import from the POJO's state.
	 */
	private void createIdpVelnonexIdentityProvider(String identityProviderInstanceID) throws VelnonexExternalException, IOException{
		bpcPortalServerPOJO.parseAndSetProcessEngineUrl(bpcPortalServerPOJO.getProcessEngineUrl());
		HttpResponse backEndConnectionIdentityProviderResponse = invokeBPCToCreateBackendConnectionOfTypeIdentityProvider(identityProviderInstanceID);
		bpcPortalService.validateHttpClientResponseHttpProxy(backEndConnectionIdentityProviderResponse,
				"Error while creating the new Backend connection of type identity provider in BPC");
		TRACER.debugf("Step 1: Successfully created the backend connection of type identity-provider, instance id %s",identityProviderInstanceID);
	}

	/**
	 * Backend connections are created through the deployment import endpoint with maintenance mode
	 * off, the same endpoint used for module instances.
	 */
	private HttpResponse invokeBPCToCreateBackendConnectionOfTypeHttpProxy(String newInstanceID) throws VelnonexExternalException, IOException {
		String requestUri = bpcPortalServerPOJO.getPortalServerUrl()
				+ "cxf/bpc-deployment/deployment/import?enableMaintenanceMode=false";
		TRACER.debugf("Requested uri is %s",requestUri);
		return bpcPortalService.invokeBPCToCreateBackEndConnection(
				requestUri, newInstanceID, bpcPortalServerPOJO);
	}

	/**
	 * Same import endpoint as the http_proxy connection, but the service builds an
	 * identity-provider payload for the given id.
	 */
	private HttpResponse invokeBPCToCreateBackendConnectionOfTypeIdentityProvider(String newInstanceID) throws IOException{
		String requestUri = bpcPortalServerPOJO.getPortalServerUrl()
				+ "cxf/bpc-deployment/deployment/import?enableMaintenanceMode=false";
		TRACER.debugf("Requested uri is %s",requestUri);
		return bpcPortalService.invokeBPCToCreateIdentityProvider(requestUri,newInstanceID,bpcPortalServerPOJO);
	}

	/**
	 * The status response is fetched once and shared by every archive to work out which bundles
	 * are pending. With a null array no instances are created, but the idp_velnonex step still runs.
	 * Errors from the identity-provider lookup occur outside the try block and propagate
	 * unchanged.
	 */
	public boolean deployBPCModules(String uuid, String userId, PortletArchiveDescription[] archiveDescription)
			throws VelnonexExternalException {
		TRACER.info("Start: deployBPCPortletsAndModules: Check for the BPC portal server access");
      	try {
			String requestUri = bpcPortalServerPOJO.getPortalServerUrl() + "cxf/bpc-core/status";
      		TRACER.debugf("Requested uri is %s",requestUri);
			// This one status response goes to every archive and every module check below, so
			// bundle pending state is judged against the server state at the start of deployment,
			// not after earlier bundle imports.
			Response response = getPortalServerStatus(requestUri);
			bpcPortalService.validateRestletClientResponseStatusForGet(response,
					"Reason: Error while performing the status check");

			// A null array skips instance creation without an error. An empty array does the same.
			if (archiveDescription != null) {
				for (PortletArchiveDescription description : archiveDescription) {
					createBPCModuleInstanceForDeployedModule(description, response, uuid, userId, deployedBPCModuleVersions);
				}
				TRACER.debugf("Successfully created the deployed module instances in BPC");
			}
		}catch(IOException ex){
			TRACER.error("Error While deploying BPC Modules "+ex.getMessage());
			throw new VelnonexExternalException("Error while deploying BPC modules "+ex.getMessage());
		}
		catch (Exception ex) {
			TRACER.error("Error while deploying the bpc fe and be modules:"+ex.getMessage());
			throw new VelnonexExternalException(ex.getMessage());
		}

		// Runs only when the server already has a connection with id "idp_velnonex", compared
		// case-insensitively; the rights refresh then happens once even if several entries match.
		List<BPCIdentityProviderPOJO> bpcIdentityProviderPOJOS=getIdentityProviderListFromBPC();
		for(BPCIdentityProviderPOJO idpPojo : bpcIdentityProviderPOJOS){
			if(idpPojo.getId().equalsIgnoreCase("idp_velnonex")) {
				updateVelnonexIdpBPCUserRights();
				break;
			}
		}
		TRACER.info("End: deployBPCPortletsAndModules: Successful for the BPC portal server access");
		// Returns false on every path that does not throw, so callers learn of failure only
		// through the exception.
		return false;
	}

	/**
	 * Each entry of "SelectedTaskListNameToDeployed" is "name,content", split at the first comma.
	 * Content starting with "<Tasklist" is an interaction instance; otherwise the name picks
	 * documentation ("DocumentationPortlets") or web application ("WebApplicationModules"),
	 * compared case-insensitively. Other entries are skipped. instancesObject is reset at the
	 * start, so the single post after the loop carries only this archive's instances. Without that
	 * metadata key or with an empty array, nothing is reset to a post and nothing is sent.
	 */
	private void createBPCModuleInstanceForDeployedModule(PortletArchiveDescription archiveDescription, Response response,
			String uuid, String userId, Map<String, String> deployedBPCModuleVersions)
			throws VelnonexExternalException,IOException {

		TRACER.info("Start : createBPCModuleInstanceForDeployedModule method to create the deployed BPC Module instance");

		instancesObject.put("bundleIDs",new JSONArray("[]"));
		instancesObject.put("settings",new JSONObject());

		Map<String, String[]> deployedBPCPortletMetaData = archiveDescription.getMetaData();
		String[] portletListToDeploy = deployedBPCPortletMetaData
				.get("SelectedTaskListNameToDeployed");

		if (portletListToDeploy != null && portletListToDeploy.length > 0) {
			for (String bpcDeployInstance : portletListToDeploy) {
				ModuleInstancePOJO moduleInstancePOJO = new ModuleInstancePOJO();
				// Example: "Orders,<Tasklist id=\"t1\">...</Tasklist>" gives comma index 6, name
				// "Orders" and content "<Tasklist id=\"t1\">...</Tasklist>". An entry with no
				// comma gives -1, and substring(0, -1) throws StringIndexOutOfBoundsException.
				int tasklistNameLen = bpcDeployInstance.indexOf(",");
				int tasklistNameStartPos = bpcDeployInstance.indexOf(",") + 1;
				int tasklistNameEndPos = bpcDeployInstance.length();

				String bpcTaskListInstanceName = bpcDeployInstance.substring(0, tasklistNameLen);
				bpcDeployInstance = bpcDeployInstance.substring(tasklistNameStartPos, tasklistNameEndPos);
				if (bpcDeployInstance.startsWith("<Tasklist")) {
					// Creating the interaction module instance
					TRACER.debug("Creating the interaction module instance: "+bpcDeployInstance);
					// Pending bundles for the module are imported before the instance is added, so
					// the instance entry goes to a server that already has its module.
					checkDeployedModule(response, uuid, userId, "Process Interaction", deployedBPCModuleVersions);
					moduleInstancePOJO.setName(bpcTaskListInstanceName);
					createOrUpdateBPCInteractionModuleInstance(moduleInstancePOJO, bpcDeployInstance);
				} else if (bpcTaskListInstanceName.equalsIgnoreCase("DocumentationPortlets")) {
					// creating the documentation module instance
					TRACER.debug("Creating the documentation module instance: "+bpcDeployInstance);
					checkDeployedModule(response, uuid, userId, "Process Documentation",
							deployedBPCModuleVersions);
					ModuleInstancePOJO docModuleInstancePOJO = bpcPortalService.parseDocXmlToInstance(bpcDeployInstance, moduleInstancePOJO);
					createOrUpdateBPCDocumentationModuleInstance(docModuleInstancePOJO);
				} else if (bpcTaskListInstanceName.equalsIgnoreCase("WebApplicationModules")) {
					// create the web application module instance
					TRACER.debug("Creating the web application module instance: "+bpcDeployInstance);
					checkDeployedModule(response, uuid, userId, "velnonex WebApp", deployedBPCModuleVersions);
					// The web-app service call reads uuid and userId from the POJO, so they are
					// stored on it before the call.
					bpcPortalServerPOJO.setUuid(uuid);
					bpcPortalServerPOJO.setUserId(userId);
					ModuleInstancePOJO webAppModuleInstance = bpcPortalService.updateWebAppToInstance(bpcDeployInstance,
							moduleInstancePOJO, bpcPortalServerPOJO);

					// New web-app instances always get view reload, view reinit and the module
					// header switched on, whatever the parsed content says.
					webAppModuleInstance.setViewReload("true");
					webAppModuleInstance.setViewReinit("true");
					webAppModuleInstance.setModuleHeaderEnabled("true");
					createOrUpdateBPCWebApplicationModuleInstance(webAppModuleInstance);
				}
			}
			// One post per archive sends every instance collected in the loop above.
			deployBPCModules();
		}
		TRACER.info("End : createBPCModuleInstanceForDeployedModule method has successfully created the deployed BPC Module instance");
	}

	/**
	 * The service compares the shared status response with the named module and returns the
	 * bundles still to deploy. An empty set skips the import request entirely.
	 */
	private void checkDeployedModule(Response response, String uuid, String userId, String deployedModule,
			Map<String, String> deployedBPCModuleVersions) throws IOException, VelnonexExternalException {
		Set<String> pendingJarAndWars = bpcPortalService.getDeployedModulesInBPC(response, deployedModule,
				deployedBPCModuleVersions);
		if (!pendingJarAndWars.isEmpty()) {
			TRACER.debug("Deploying the pending BPC jar's and war's ");
			deployBPCJarAndWar(uuid, userId, pendingJarAndWars);
		}
	}

	/**
	 * Imports the given jar and war bundles through the bundles import endpoint. uuid and userId
	 * are written to the shared POJO first because the service call takes the POJO. An IOException
	 * is reported with a fixed message that does not include its cause.
	 */
	public void deployBPCJarAndWar(String uuid, String userId, Set<String> pendingJarAndWars)
			throws VelnonexExternalException {
		TRACER.info("Start :deployBPCJarAndWar deploying war's and jar's");
		try {
			String requestUri = bpcPortalServerPOJO.getPortalServerUrl() + "cxf/bpc-deployment/deployment/bundles/import";
			TRACER.debugf("Requested uri is %s",requestUri);
			TRACER.debugf("Target bpc url to deploy war's and jar's:" + bpcPortalServerPOJO.getPortalServerUrl());
			bpcPortalServerPOJO.setUserId(userId);
			bpcPortalServerPOJO.setUuid(uuid);
			HttpResponse deploymentResponse = bpcPortalService.invokeToDeployJarsAndWarsToBPC(requestUri,
					bpcPortalServerPOJO, pendingJarAndWars);
			bpcPortalService.validateHttpClientResponse(deploymentResponse,
					"Failed to deploy the bpc-fe-interaction.war and  bpc-be-interaction.jar", "");
			TRACER.debugf("Successfully deployed war's and jar's");
		}catch(IOException ex){
			TRACER.error("Error while deploying the bpc fe and be modules:"+ex.getMessage());
			throw new VelnonexExternalException("Error while deploying the bpc fe and be modules");
		}
	}


	/**
	 * The tasklist id is the text between the first id=" and the next quote: for <Tasklist id="t1"
	 * name="x"> that is "t1". Because this id is set on the POJO, the first branch below wins
	 * whenever the tag has a non-empty id, even in a redeploy where an instance id was passed in.
	 * A tag without id=" makes taskListID[1] throw, which is wrapped like the other errors.
	 */
	private void createOrUpdateBPCInteractionModuleInstance(ModuleInstancePOJO moduleInstancePOJO,
			String bpcDeployInstance) throws VelnonexExternalException {
		TRACER.info("Start: createInstanceOfBPCInteractionModule method to create instance of deployed BPC module");

		String[] taskListID = bpcDeployInstance.split("id=\"");
		String id = taskListID[1].trim().split("\"")[0];
		moduleInstancePOJO.setId(id);

		// strip the opening Tasklist tag and its closing tag
		int startPos = bpcDeployInstance.indexOf('>') + 1;
		int tasklistXmlLen = bpcDeployInstance.length();
		// For <Tasklist id="t1">body</Tasklist> the first '>' is at index 17, so the substring
		// from 18 is "body</Tasklist>" and the replace leaves "body".
		bpcDeployInstance = bpcDeployInstance.substring(startPos, tasklistXmlLen);
		bpcDeployInstance = bpcDeployInstance.replace("</Tasklist>", "");
		try {
			// The selected backend connection is stored as a composite value on the POJO; the
			// service extracts the id that the instance will reference.
			String backendKeyId = bpcPortalService.parseBackendConnectionId(bpcPortalServerPOJO.getBackendConnectionSelectedId());
			TRACER.debugf("Selected backend connection id is:" +backendKeyId);

			String instanceID;

			if (StringUtil.isSet(moduleInstancePOJO.getId())) {
				instanceID = moduleInstancePOJO.getId();
				moduleInstancePOJO.setInstanceId(instanceID);
			} else if (moduleInstancePOJO.isRedeploy() && StringUtil.isSet(moduleInstancePOJO.getInstanceId())) {
				instanceID = moduleInstancePOJO.getInstanceId();
			} else {
				instanceID = getNewInstanceIDByModuleIdAndInstanceType("interaction/", "none/");
				moduleInstancePOJO.setInstanceId(instanceID);
			}

			// The interaction instance carries the backend connection id as its value;
			// documentation and web-app instances pass it as a separate argument instead.
			moduleInstancePOJO.setValue(backendKeyId);

			TRACER.debug("Module instance values:"+moduleInstancePOJO);

			// This only adds the instance entry to instancesObject. Nothing is sent until the
			// caller runs deployBPCModules().
			bpcPortalService.prepareJSONArrayToCreateProcessInteractionModuleInstance(moduleInstancePOJO,
					bpcDeployInstance,instancesObject);

			String requestUri = bpcPortalServerPOJO.getPortalServerUrl() + "cxf/bpc-deployment/deployment/import?enableMaintenanceMode=false";
			TRACER.debugf("Requested uri is %s",requestUri);
			TRACER.debugf("Target bpc url to create module instance in:" + bpcPortalServerPOJO.getPortalServerUrl());

		} catch (Exception ex) {
			TRACER.error("Error while creating the Process Interaction instance for:"+bpcDeployInstance);
			throw new VelnonexExternalException(ex.getMessage());
		}
	}

	/**
	 * A fresh instance id is requested only for a new deployment without an id. A redeploy, or a
	 * POJO that already has an instance id from the parsed XML, keeps its id, so the import
	 * updates that instance instead of creating one. Like the interaction path, it only adds to
	 * instancesObject.
	 */
	private void createOrUpdateBPCDocumentationModuleInstance(ModuleInstancePOJO
			moduleInstancePOJO) throws VelnonexExternalException {
		TRACER.info("Start: createInstanceOfBPCMonitoringModuleInstance method to create instance of deployed BPC module");

		try {

			String backendKeyId = bpcPortalService.parseBackendConnectionId(bpcPortalServerPOJO.getBackendConnectionSelectedId());
			TRACER.debugf("Selected backend connection id is:" +backendKeyId);

			if (!moduleInstancePOJO.isRedeploy() && StringUtil.isNotSet(moduleInstancePOJO.getInstanceId())) {
				String instanceID = getNewInstanceIDByModuleIdAndInstanceType("documentation/", "none/");
				moduleInstancePOJO.setInstanceId(instanceID);
			}
			TRACER.debug(MODULE_INSTANCE_VALUE+ moduleInstancePOJO);

			bpcPortalService.prepareJSONArrayToCreateDocumentationModuleInstance(moduleInstancePOJO,backendKeyId,instancesObject);

			String requestUri = bpcPortalServerPOJO.getPortalServerUrl() + "cxf/bpc-deployment/deployment/import?enableMaintenanceMode=false";
			TRACER.debugf("Requested uri is %s",requestUri);

		} catch (Exception ex) {
			TRACER.error("Error while creating/updating the instance of deployed BPC Modules:" + ex.getMessage());
			throw new VelnonexExternalException(ex.getMessage());
		}
	}

	/**
	 * The instance id is the POJO's portal id when set, else a new id from the server. Unlike the
	 * documentation path, the redeploy flag is not checked, and the instance id is always
	 * overwritten.
	 */
	private void createOrUpdateBPCWebApplicationModuleInstance(ModuleInstancePOJO moduleInstancePOJO)
			throws VelnonexExternalException {
		TRACER.info("Start: createOrUpdateBPCWebApplicationModuleInstance method to create instance of deployed BPC module");
		try {
			String backendKeyId = bpcPortalService.parseBackendConnectionId(bpcPortalServerPOJO.getBackendConnectionSelectedId());
			TRACER.debugf("Selected backend connection id is:" +backendKeyId);

			String instanceID;

			if (StringUtil.isSet(moduleInstancePOJO.getPortalId())) {
				instanceID = moduleInstancePOJO.getPortalId();
			} else {
				instanceID = getNewInstanceIDByModuleIdAndInstanceType("inubitwebapp/", "none/");
			}
			moduleInstancePOJO.setInstanceId(instanceID);

			TRACER.debug("createOrUpdateBPCWebApplicationModuleInstance: module instance="+ MODULE_INSTANCE_VALUE +moduleInstancePOJO);

			bpcPortalService.prepareJSONArrayToCreateWebApplicationModuleInstance(moduleInstancePOJO,backendKeyId,instancesObject);
		} catch (Exception ex) {
			TRACER.error("Error while creating the instance of deployed BPC Modules:" + ex.getMessage());
			throw new VelnonexExternalException(ex.getMessage());
		}
	}

	/**
	 * Always returns an empty array, so this portal type reports no deployed archives through this
	 * contract.
	 */
	@Override
	public PortletArchiveDescription[] describeDeployedArchives() throws VelnonexExternalException {
		if (TRACER.isDebugEnabled()) {
			TRACER.debugf("describeDeployedArchives(...)");
		}
		try {
			return new PortletArchiveDescription[0];
		} catch (Exception ex) {
			TRACER.error("deployPortlet: ", ex);
			throw new VelnonexExternalException("", ex);
		}
	}

	/**
	 * Requires a parseable selected backend connection id before any request is made. The
	 * configuration response is then grouped by the service into lists keyed by group. Every
	 * exception, including the missing-id one thrown here, is rethrown with only its message.
	 */
	public Map<String, List<BPCDeployedInstancesPOJO>> getDeployedModuleInstancesFromBPC() throws VelnonexExternalException {
		TRACER.info("Start: getDeployedModuleInstancesFromBPC");
		try {

			Response response;
			Map<String, List<BPCDeployedInstancesPOJO>> instancesMap;
			TRACER.info("Start: getDeployedModuleInstancesFromBPC(): Get the list of process interaction module instances available in BPC.");
			String backendKeyId = bpcPortalService.parseBackendConnectionId(bpcPortalServerPOJO.getBackendConnectionSelectedId());

			if (StringUtil.isNotSet(backendKeyId)) {
				TRACER.error("Error while parsing Backend connection id, Choose valid backend connection in PortalServer screen");
				throw new VelnonexExternalException(
						"Error while parsing Backend connection id, Choose valid backend connection in PortalServer screen");
			}

			response = getBPCModulesFromConfiguration();
			instancesMap = bpcPortalService.getDeployedModuleInstancesFromBPC(response);
			return instancesMap;
		} catch (Exception ex) {
			TRACER.error("Error while getting the instances from BPC:" + ex.getMessage());
			throw new VelnonexExternalException(ex.getMessage());
		}
	}

	/**
	 * Besides returning the configuration response, this calls
	 * getPortalBackendConnectionIds(false) and discards its list. That call issues a second
	 * configuration GET, validates the API key and re-parses the process engine URL on the POJO.
	 */
	private Response getBPCModulesFromConfiguration() throws VelnonexExternalException {

		String requestUri = bpcPortalServerPOJO.getPortalServerUrl() + "cxf/bpc-core/configuration";
		TRACER.debugf("Requested uri is %s",requestUri);

		Response response;
		response = bpcPortalService.handle(requestUri, Method.GET, null, bpcPortalServerPOJO.getApikey());

		bpcPortalService.validateRestletClientResponseStatusForGet(response,
				"Error while invoking the BPC configuration, to get the Backend Connections");
		TRACER.debugf("Get the backend connections associated with the process engine url");

		getPortalBackendConnectionIds(false);
		return response;
	}




	/**
	 * Delegates to the PortletDeployment singleton and wraps VelnonexException.
	 */
	@Override
	public PortletArchiveDescription describeNewDeploymentArchive() throws VelnonexExternalException {
		TRACER.info("Start :PortletArchiveDescription describeNewDeploymentArchive ");

		PortletArchiveDescription pda;
		try {
			// The archive description comes from the shared PortletDeployment instance, not from
			// the server.
			pda = PortletDeployment.getInstance().describeDeployment();
		} catch (VelnonexException e) {
			throw new VelnonexExternalException(e);
		}
		TRACER.info("End :PortletArchiveDescription describeNewDeploymentArchive ");
		return pda;
	}

	/**
	 * Backup is not offered, so there are never entities to list.
	 */
	@Override
	public List<PortalBackupEntity> listBackupEntities() {
		return Collections.emptyList();
	}

	/**
	 * Configuration reaches this class through the POJO and ServerConfiguration instead, so init
	 * and reset do nothing and isInitialized always reports false.
	 */
	@Override
	public void initPortalAccess(SystemConfiguration pac) {
	}

	@Override
	public void resetInitialization() {
	}

	@Override
	public boolean isInitialized() {
		return false;
	}

	/**
	 * When the POJO reports that an API key is required, the shared object is returned unchanged
	 * without any request. Otherwise the server status gives module versions, and the portal URL
	 * is read from the "PortalServer" configuration map and made to end with a slash, so
	 * "host/portal" becomes "host/portal/". The bundled core version is recorded when
	 * compareBPCVersions(bundled, server) is positive. IOExceptions are reported with a fixed
	 * message; other exceptions keep only their message.
	 */
	@Override
	public PortalCapabilities getPortalCapabilities() throws VelnonexExternalException {
		TRACER.info("Start : getPortalCapabilities method to check the actual values");
		PortalCapabilities pc=capabilities;
		try {
		if(!bpcPortalServerPOJO.isApiRequired()){
		    String requestUri = bpcPortalServerPOJO.getPortalServerUrl() + "cxf/bpc-core/status";
			Response response = getPortalServerStatus(requestUri);
			TRACER.debugf("Requested uri is %s",requestUri);

			bpcPortalService.validateRestletClientResponseStatusForGet(response,
					"Error while performing API key validation");

			Map<String,String> bpcVersionsMap=bpcPortalService.getModuleVersion(response);
			MapProperty processUserServerMap = (MapProperty) ServerConfiguration
					.getProperty("PortalServer");

			String portalServerUrl = processUserServerMap.get(ServerConfiguration.BPCPortalServerUrl)
					.getStringValue();
			portalServerUrl=portalServerUrl.endsWith("/") ? portalServerUrl : portalServerUrl+"/";

			String apikey=bpcPortalServerPOJO.getApikey();

			// The capabilities carry the API key currently on the POJO, so callers can read it
			// from the capabilities.
			pc.setBpcPortalNewAPIKey(apikey);
			pc.setAppServer("Karaf");
			pc.setBackupSupport(false);
			pc.setCacheSupport(false);
			pc.setNeedsJsAddonsForDeployment(false);
			pc.setRolesSupport(true);
			pc.setPortalUrl(portalServerUrl);

			String bpcCoreVersion=bpcVersionsMap.get("_core");
			pc.setPortalVersion(bpcCoreVersion);

			if(0<BPCPortalUtil.compareBPCVersions(bpcVersion.getBpcVersion(),bpcCoreVersion)){
				pc.setBpcCoreVersion(bpcVersion.getBpcVersion());
			}

			// BPCPortalUtil fills in the remaining per-module version fields of pc from the server
			// map and the bundled versions.
			BPCPortalUtil.getBPCVersionAndModuleName(bpcVersionsMap,bpcVersion,pc);

			pc.setSupportedPortletStandardVersion(2);
			pc.setClassFormatMajorVersion(50);
			pc.setPortalVendor("Virtimo BPC");
		}
		TRACER.info("End : getPortalCapabilities");
		return pc;
	}catch(IOException ex){
			TRACER.error("Error while getting the karaf version"+ex.getMessage());
			throw new VelnonexExternalException("Error while getting the karaf version");
		}
		catch(Exception ex)
		{
			TRACER.error("Error while getting portal capabilities of BPC");
			throw new VelnonexExternalException(ex.getMessage());
		}
	}

	@Override
	public void resetEntityCache() {
		//Do nothing when BPC is used
	}

	@Override
	public String getPortalURL() {
		return null;
	}

	@Override
	public String getPortalLogin() {
		return null;
	}

	@Override
	public String getPortalPassword() {
		return null;
	}

	@Override
	public String getPortalUnencryptedPassword() {
		return null;
	}


	/**
	 * Uses only archiveDescription[0]; an empty array throws and is wrapped like other errors.
	 * Each "AvailableModulesToDeployed" entry is split at its first comma, and the name before it
	 * is compared exactly with every deployed instance's module name across all groups. Unmatched
	 * entries keep only the part after the comma. Example: "Shop,WebApplicationModules,details" is
	 * kept as "WebApplicationModules,details" when no instance is named "Shop", and
	 * deployBPCModules later routes it by "WebApplicationModules".
	 */
	@Override
	public void deployPortlet(byte[] deployWAR, String portletContextName, HashMap<String, List<String>> deploymentMetaData,
			PortletArchiveDescription[] archiveDescription) throws VelnonexExternalException {
		try{
			Map<String, List<BPCDeployedInstancesPOJO>> deployedModuleInstancesFromBPC = getDeployedModuleInstancesFromBPC();
			// Reading deployed instances first means a missing backend connection selection fails
			// here, before any metadata is changed.
			Map<String, String[]> deployedBPCPortletMetaData = archiveDescription[0].getMetaData();
			String[] portletListToDeploy = deployedBPCPortletMetaData.get("AvailableModulesToDeployed");
			List<String> bpcModulesToBeDeployed=new ArrayList<>();

			if (portletListToDeploy != null && portletListToDeploy.length > 0) {
				for (String bpcDeployInstance : portletListToDeploy) {
					int tasklistNameLen = bpcDeployInstance.indexOf(",");
					int tasklistNameStartPos = bpcDeployInstance.indexOf(",") + 1;
					int tasklistNameEndPos = bpcDeployInstance.length();

					String bpcTaskListInstanceName = bpcDeployInstance.substring(0, tasklistNameLen);
					bpcDeployInstance = bpcDeployInstance.substring(tasklistNameStartPos, tasklistNameEndPos);

					boolean isDeployed=false;
					for(Map.Entry<String, List<BPCDeployedInstancesPOJO>> bpcDeployedInstanceMap : deployedModuleInstancesFromBPC.entrySet()){
						for(BPCDeployedInstancesPOJO bpcDeployedInstancesPOJO : bpcDeployedInstanceMap.getValue()){
							if(bpcTaskListInstanceName.equals(bpcDeployedInstancesPOJO.getModuleName())){
							   isDeployed = true;
							   // This break leaves only the inner loop; the outer loop keeps
							   // scanning the other groups, so the result is the same either way.
							   break;
							}
						}
					}

					if(!isDeployed){
						bpcModulesToBeDeployed.add(bpcDeployInstance);
					}
				}
			}
        // List.toArray returns Object[], so Arrays.copyOf with String[].class builds the String[]
        // the metadata map needs.
        Object[] bpcModulesToBeDeployedObj=bpcModulesToBeDeployed.toArray();
        String[] bpcModulesToBeDeployedStr = Arrays.copyOf(bpcModulesToBeDeployedObj, bpcModulesToBeDeployedObj.length, String[].class);
        // Overwriting this key in the first archive's metadata is how the filtered list reaches
        // createBPCModuleInstanceForDeployedModule, which reads it back from the archive.
        archiveDescription[0].getMetaData().put("SelectedTaskListNameToDeployed", bpcModulesToBeDeployedStr);
        // The stored portal user name is passed as userId, together with the uuid already on the
        // POJO.
        deployBPCModules(bpcPortalServerPOJO.getUuid(), bpcPortalServerPOJO.getPortalServerUserName(), archiveDescription);
		}catch (Exception ex) {
			TRACER.error("deployPortlet: ", ex);
			throw new VelnonexExternalException("", ex);
		}
	}

	@Override
	public void undeployPortletArchivesCached(String[] archiveNames, HashMap<String, String> options) {
		//undeployment not supported
	}

	@Override
	public void setExternalSystemUtils(ExternalSystemUtils utils) {
		//new external system utils are not used
	}

	/**
	 * Returns the live POJO, so callers change the connection settings this object uses in later
	 * requests.
	 */
	public BPCPortalServerPOJO getBpcPortalServerPOJO() {
		return bpcPortalServerPOJO;
	}

	/************************************************* Permission system interface methods implementation ******************************/

	@Override
	public void initPermissionSystemAccess(SystemConfiguration psc) {
		//do nothing
	}

	/**
	 * Permission system configuration and connection test have no effect; hasPermission reads its
	 * settings directly from ServerConfiguration.
	 */
	@Override
	public SystemConfiguration getPermissionSystemConfiguration() {
		return null;
	}

	@Override
	public void testPermissionSystemConnection() {
	}

	/**
	 * tenant and portalServer are not used. The URL and API key come from the "ProcessUserServer"
	 * configuration, not from this class's POJO. A non-2xx status throws an exception carrying the
	 * code and reason. Otherwise the method returns true when permissionName occurs as a whole
	 * quoted string in the JSON response body.
	 */
	@Override
	public boolean hasPermission(String tenant, String portalUserIdName, String permissionName, String portalServer) throws VelnonexExternalException {
		TRACER.debug("hasPermission()");

		// The map is cast without a check; a missing or differently typed "ProcessUserServer"
		// property fails here with a ClassCastException or NullPointerException, not a
		// VelnonexExternalException.
		MapProperty processUserServerMap = (MapProperty) ServerConfiguration.getProperty("ProcessUserServer");
        String apikey = processUserServerMap.get(ServerConfiguration.BPCProcessUserServerApiKey).getStringValue();
        // The stored value is passed through BPCPortalUtil.getApikey before use, so what is sent
        // may differ from what is stored.
        apikey = BPCPortalUtil.getApikey(apikey);

        String processUserUrl = processUserServerMap.get(ServerConfiguration.BPCProcessUserServerUrl).getStringValue();
        processUserUrl =  processUserUrl.endsWith("/") ? processUserUrl : (processUserUrl + "/");

        String requestUri = processUserUrl + "cxf/bpc-core/im/users/" + portalUserIdName + "/rights";
		// Uses this class's own handle and shared client cache, not BPCPortalService, and sends
		// the key as the X-APIKey header.
		Response response = handle(requestUri, Method.GET, null, apikey);

		if (! isSuccessOperationCode(response.getStatus().getCode())) {
		    TRACER.error("hasPermission: " + response.getStatus().getReasonPhrase());
			// The response is released before throwing so its connection resources are freed even
			// though the body is never read.
			response.release();
			throw new VelnonexExternalException("Error fetching permission list from BPC. BPC returns error " + response.getStatus().getCode() + " with message " + response.getStatus().getReasonPhrase());
		}

		// A plain text search, not JSON parsing: permission "read" matches a body containing
		// "read" in quotes but not "reader", and it also matches if that quoted string appears
		// anywhere else in the body.
		return response.getEntityAsText().contains("\"" + permissionName + "\"");

	}

	/**
	 * Permissions are not pushed to the server; every call reports success without a request.
	 */
	@Override
	public boolean deployPermission(Map<String, List<String>> contextWithPermissions) {
	    return true;
	}

	/************************************************* Permission system interface methods implementation End ***************************/


	public Response handle(String requestUri, Method method, InputStream inputStream, String apiKey) {
		// Builds a Restlet request. With a non-null apiKey it carries the key in an X-APIKey
		// header and a basic challenge response that is given no credentials here; with a null key
		// no authentication is attached at all.
		final Request request = new Request(method, requestUri);

		if (apiKey != null) {
			final ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC);
			request.setChallengeResponse(authentication);
			request.getHeaders().add("X-APIKey", apiKey);
		}
		final Representation o;
		// A null stream sends an empty entity instead of leaving the entity unset.
		if (inputStream != null) {
			o = new InputRepresentation(inputStream);
		} else {
			o = new EmptyRepresentation();
		}
		request.setEntity(o);

		// The key is a fixed string, so every request made through handle shares one client
		// regardless of its URL.
		final Client client = getClient("bpc-core/im/");
		// Sets readTimeout on the shared client's context before each request; set with ignoreCase
		// false replaces an existing parameter of the exact same name.
		client.getContext().getParameters().set("readTimeout", String.valueOf(0), false);
		return client.handle(request);
	}

	/**
	 * Returns the cached client for the key or creates one for HTTP and HTTPS with Apache's
	 * DefaultHostnameVerifier. If two threads both miss, each builds a client, but putIfAbsent
	 * keeps the first stored one and the get that follows returns that winner to both. The extra
	 * client is dropped.
	 */
	protected Client getClient(String baseUrlAsKey) {

	    final Map<String, Client> clients = CLIENTS;

		Client client = clients.get(baseUrlAsKey);
		if (client == null) {
			List<Protocol> protocols = new ArrayList<Protocol>();
			protocols.add(Protocol.HTTP);
			protocols.add(Protocol.HTTPS);
			client = new Client(new Context(), protocols);
			client.getContext().getAttributes().put("hostnameVerifier", new DefaultHostnameVerifier());
			clients.putIfAbsent(baseUrlAsKey, client);
			client = clients.get(baseUrlAsKey);
		}

		return client;
	}

	/**
	 * checks if an operation has been executed successfully (using the operation code sent as response)
	 *
	 * @param httpResponseCode
	 *
	 * @return true if the operation has been executed successfully on the server side, false otherwise
	 */
	public static boolean isSuccessOperationCode(int httpResponseCode){
		return httpResponseCode >= 200 && httpResponseCode < 300;
	}

	/***********************************************************************************************************/

	@Override
	public int getMajorVersion() {
		return 0;
	}

	@Override
	public int getMinorVersion() {
		return 0;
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
		//no caching
	}

	@Override
	public int getEntityCachingTimeout() {
		return 0;
	}

	@Override
	public File backupEntities(List<PortalBackupEntity> backupEntities, List<PortalRestoreEntity> entitiesContained) {
		//no backup possible
		return null;
	}

	@Override
	public List<PortalRestoreEntity> listRestoreEntities(File backupArchive) {
		return Collections.emptyList();
	}

	@Override
	public List<PortalRestoreEntity> restoreEntities(File backupFile, List<PortalRestoreEntity> entitiesToRestore) {
		return Collections.emptyList();
	}

	@Override
	public SystemConfiguration getPortalAccessSystemConfiguration() {
		return null;
	}


	/**
	 * Adds the BPC portal settings to the configuration tree, all in one category. The first six
	 * are applied by key name and the backend-key and identity-provider entries by the property
	 * objects taken from the map. The test-connection action is added last.
	 */
	@Override
	public void applyPortalServerConfigurationTree(ServerPortalTreeNode tree, MapProperty map, List<IBISProperty> props) {
		tree.applyMapSetting(map, props, ServerConfiguration.BPCPortalServerUrl)
				.setCategory(BasePanel.getLangString("ServerConfigurationNodePortal"));
		tree.applyMapSetting(map, props, ServerConfiguration.BPCPortalServerLogin)
				.setCategory(BasePanel.getLangString("ServerConfigurationNodePortal"));
		tree.applyMapSetting(map, props, ServerConfiguration.BPCPortalServerPwd)
				.setCategory(BasePanel.getLangString("ServerConfigurationNodePortal"));
		tree.applyMapSetting(map, props, ServerConfiguration.BPCPortalISServerUrl)
				.setCategory(BasePanel.getLangString("ServerConfigurationNodePortal"));
		tree.applyMapSetting(map, props, ServerConfiguration.BPCPortalServerSessionIdCookieName)
				.setCategory(BasePanel.getLangString("ServerConfigurationNodePortal"));
		tree.applyMapSetting(map, props, ServerConfiguration.BPCPortalServerApiKey)
				.setCategory(BasePanel.getLangString("ServerConfigurationNodePortal"));

		tree.applyMapSetting(map, props, map.get(ServerConfiguration.BPCPortalServerBackendKey))
				.setCategory(BasePanel.getLangString("ServerConfigurationNodePortal"));

		tree.applyMapSetting(map, props, map.get(ServerConfiguration.BPCIdentityProviders))
				.setCategory(BasePanel.getLangString("ServerConfigurationNodePortal"));


		addPortalBPCConnectionSpecificConfiguration(tree, map, props);
	}


	/**
	 * The action runs the tree's backend connection test inside a SwingWorker, so the click
	 * returns at once and the request does not block the UI thread. Any Exception or Throwable
	 * while building the action is only logged, so the rest of the configuration tree is still
	 * shown.
	 */
	private void addPortalBPCConnectionSpecificConfiguration(ServerPortalTreeNode tree, MapProperty map, List<IBISProperty> props) {
		try{

			ActionProperty testConnection =
					new ActionProperty("testBPCBackendConnection", "ProcessUserBPCTestConnection", "ProcessUserBPCTestConnectionDesc") {
			@Override
			public void actionPerformed() {
					new SwingWorker(false) {
						@Override
						public Object construct() {
							tree.testBackendConnectionFunction(map, props);
							return "";
						}
					}.start();
				}
			};
    testConnection.setCategory(BasePanel.getLangString("ServerConfigurationNodePortal"));
		props.add(testConnection);

	}catch (Exception e) {
		TRACER.error("exception caught in addPortalBPCConnectionSpecificConfiguration", e);
	} catch (Throwable t) {
		TRACER.error("throwable caught in addPortalBPCConnectionSpecificConfiguration", t);
	}
	}

	/**
	 * Returns indented JSON mapping each client module to [server version, bundled version, flag].
	 * "_core" is removed first. If fewer than four entries remain, BPCPortalUtil adds placeholder
	 * entries for modules the server lacks. The flag is "false" only when the server version is
	 * not "NA" and compares equal to the bundled one: server "NA" gives "true", and equal versions
	 * give "false".
	 */
	public String getBPCModuleDetails() throws VelnonexExternalException {
		TRACER.debugf("Start : getBPCModuleDetails ");
		JSONObject bpcVersionsObj=new JSONObject();
		try {
			String requestUri = bpcPortalServerPOJO.getPortalServerUrl() + "cxf/bpc-core/status";
			Response response = getPortalServerStatus(requestUri);

			Map<String,String> bpcClientModulesVersions=bpcPortalService.getModuleVersion(response);
			// _core is reported by getPortalCapabilities, so it is left out of this per-module
			// list.
			bpcClientModulesVersions.remove("_core");

			if(bpcClientModulesVersions.size()<4){
				bpcClientModulesVersions=BPCPortalUtil.checkUndeployedBPCmodules(bpcClientModulesVersions);
			}

			for (Map.Entry<String, String> entry : bpcClientModulesVersions.entrySet()) {

				final String key = entry.getKey();

				final ArrayList<String> eachModules=new ArrayList<String>();

				switch(key){
				case "documentation":
					eachModules.add(entry.getValue());
					eachModules.add(bpcVersion.getDocumentationBEVersion());
					break;
				case "interaction":
					eachModules.add(entry.getValue());
					eachModules.add(bpcVersion.getInteractionBEVersion());
					break;
				case "inubitwebapp":
					eachModules.add(entry.getValue());
					eachModules.add(bpcVersion.getWebAppBEVersion());
					break;
				default:
					break;
				}
				if(!eachModules.get(0).equals("NA") && BPCPortalUtil.compareBPCVersions(eachModules.get(0),eachModules.get(1))==0){
					eachModules.add("false");
				}
				else{
					eachModules.add("true");
				}
				bpcVersionsObj.put(key,eachModules);
			}
		}catch(IOException ex){
			TRACER.error("getBPCModuleDetails : Error while fetching BPC module details"+ex.getMessage());
			throw new VelnonexExternalException("Error while fetching BPC module details");
		}
		// The argument 3 makes toString indent nested levels by three spaces.
		return bpcVersionsObj.toString(3);
	}

	/**
	 * Asks the server for an unused instance id. Example: moduleId "interaction/" and instanceType
	 * "none/" request .../cxf/bpc-core/configuration/interaction/none/newInstanceId. A
	 * JSONException while reading the id is reported as a missing role on the API key; any other
	 * failure keeps its message.
	 */
	private String getNewInstanceIDByModuleIdAndInstanceType(String moduleId, String instanceType)
			throws VelnonexExternalException {
		TRACER.info("Start : getNewInstanceIDByModuleIdAndInstanceType");

		String requestUri = bpcPortalServerPOJO.getPortalServerUrl() + "cxf/bpc-core/configuration/" + moduleId
				+ instanceType + "newInstanceId";

		TRACER.debugf("Requested uri is %s",requestUri);
		String newInstanceID;
		try {
			TRACER.debugf("Requested uri is %s",requestUri);
			Response createBackendKeyResponse = bpcPortalService.handle(requestUri, Method.GET, null, bpcPortalServerPOJO.getApikey());
			bpcPortalService.validateRestletClientResponseStatusForGet(createBackendKeyResponse,
					"Error while getting the new instance id from BPC");
			TRACER.debugf("Module id:"+moduleId+", instance Type:"+instanceType);
			newInstanceID = bpcPortalService.getCreatedInstanceIDFromResponse(createBackendKeyResponse);
		}catch(JSONException e){
			throw new VelnonexExternalException(
					"Error while invoking the service, API key doesn't have proper role.");
		}catch(Exception e){
			TRACER.error(
					"Error while invoking the service to get the new instance id:"+e.getMessage());
			throw new VelnonexExternalException(
					"Error while invoking the service to get the new instance id:"+e.getMessage());
		}
		TRACER.debugf("Created instance id is :"+newInstanceID);
		return newInstanceID;
	}


	/**
	 * Sends DELETE for configuration/interaction/<instanceId> and validates with the delete status
	 * rules. The id is appended as given.
	 */
	public void  deleteProcessInteractionModuleInstance(String instanceId) throws VelnonexExternalException {
		TRACER.info(
				"Start & End: deleteProcessInteractionModuleInstance method is to delete the process interaction module instance");
		String requestUri = bpcPortalServerPOJO.getPortalServerUrl() + "cxf/bpc-core/configuration/interaction/"
				+ instanceId;
		TRACER.debugf("Requested uri is %s",requestUri);
		final Response deleteModuleInstanceResponse = bpcPortalService.handle(requestUri, Method.DELETE, null,
				bpcPortalServerPOJO.getApikey());
		bpcPortalService.validateRestletClientResponseStatusForDelete(deleteModuleInstanceResponse,
				"Error while deleting process interaction module instance");
	}

	/**
	 * Same as the interaction delete, under configuration/documentation/.
	 */
	public void deleteDocumentationModuleInstance(String instanceId) throws VelnonexExternalException {
		TRACER.info(
				"Start & End: deleteDocumentationModuleInstance method is to delete the documentation module instance");
		String requestUri = bpcPortalServerPOJO.getPortalServerUrl() + "cxf/bpc-core/configuration/documentation/"
				+ instanceId;
		TRACER.debugf("Requested uri is %s",requestUri);
		final Response deleteModuleInstanceResponse = bpcPortalService.handle(requestUri, Method.DELETE, null,
				bpcPortalServerPOJO.getApikey());
		bpcPortalService.validateRestletClientResponseStatusForDelete(deleteModuleInstanceResponse,
				"Error while deleting documentation module instance");
	}

	/**
	 * Same as the other deletes, under configuration/inubitwebapp/.
	 * redeployWebApplicationModuleInstance calls this between reading the old settings and posting
	 * the new instance.
	 */
	public void deleteBPCWebAppModuleInstance(String instanceId) throws VelnonexExternalException {
		TRACER.info(
				"Start & End: deleteBPCWebAppModuleInstance method is to delete the web app module instance");
		String requestUri = bpcPortalServerPOJO.getPortalServerUrl() + "cxf/bpc-core/configuration/inubitwebapp/"
				+ instanceId;
		TRACER.debugf("Requested uri is %s",requestUri);
		final Response deleteModuleInstanceResponse = bpcPortalService.handle(requestUri, Method.DELETE, null,
				bpcPortalServerPOJO.getApikey());
		bpcPortalService.validateRestletClientResponseStatusForDelete(deleteModuleInstanceResponse,
				"Error while deleting web-application module instance");
	}

	/**
	 * PUTs a boolean local setting with force=true through the query string. The response is
	 * validated with the delete status rules.
	 */
	public void enableVelnonexBPCIntegration() throws VelnonexExternalException {
		TRACER.debugf("Enable velnonex and BPC integration");
		String requestUri = bpcPortalServerPOJO.getPortalServerUrl() + 
				 "cxf/bpc-core/configuration/local/de.virtimo.bpc.velnonex.integration.enable?value=true&type=boolean&force=true";
		TRACER.debugf("Requested uri is %s",requestUri);
		final Response enableVelnonexBPCIntegrationResponse = bpcPortalService.handle(requestUri, Method.PUT, null,
				bpcPortalServerPOJO.getApikey());
		bpcPortalService.validateRestletClientResponseStatusForDelete(enableVelnonexBPCIntegrationResponse,
				"Error while updating velnonex url");
	
	}
	
	/**
	 * velnonexUrl is appended to the query string as given.
	 */
	public void updateVelnonexURLInBPC(String velnonexUrl) throws VelnonexExternalException {
		TRACER.debugf("Setting url :%s", velnonexUrl);
		// The value is placed into the query string without encoding, so characters such as & or #
		// in velnonexUrl change how the query is read.
		String requestUri = bpcPortalServerPOJO.getPortalServerUrl() + 
				 "cxf/bpc-core/configuration/local/de.virtimo.bpc.velnonex.integration.licenseCheckUrl?value=" +
				 velnonexUrl + 
				 "&type=string&force=true";
		TRACER.debugf("Requested uri is %s",requestUri);
		final Response updateVelnonexURLResponse = bpcPortalService.handle(requestUri, Method.PUT, null,
				bpcPortalServerPOJO.getApikey());
		bpcPortalService.validateRestletClientResponseStatusForDelete(updateVelnonexURLResponse,
				"Error while updating velnonex url");
	}

	/**
	 * Only "idp_velnonex", case-insensitive, is created before activation. Any other id is only
	 * activated.
	 */
	public void updateBPCIdentityProvider(String identityProvider) throws VelnonexExternalException {
		TRACER.info("Start: Updating the identity provider in BPC");
		TRACER.debugf("Selected identity provider is: "+identityProvider);

		try{
			// A null identityProvider gives false here, so only activation is attempted.
			boolean isCreateAndUpdate = "idp_velnonex".equalsIgnoreCase(identityProvider);
			createAndSetIdentityProviderAsVelnonex(identityProvider, isCreateAndUpdate);
		}
		catch(VelnonexExternalException ex){
			// The rethrow keeps only the message.
			throw new VelnonexExternalException(ex.getMessage());
		}
		TRACER.debugf("End: Updated the selected identity provider in BPC");
	}

	/**
	 * GETs every backend connection and lets the service pick out the identity providers. A failed
	 * status check is logged and rethrown with only its message.
	 */
	public List<BPCIdentityProviderPOJO> getIdentityProviderListFromBPC() throws VelnonexExternalException {
		TRACER.info("Start: Getting the list of Identity providers from BPC");

		try{
	        String requestUri = bpcPortalServerPOJO.getPortalServerUrl()
					+ "cxf/bpc-core/configuration/backendconnection";
			TRACER.debugf("Requested uri is %s",requestUri);
			Response response =bpcPortalService.handle(requestUri, Method.GET, null,
					bpcPortalServerPOJO.getApikey());

			bpcPortalService.validateRestletClientResponseStatusForGet(response,
					"Error while getting the list of identity providers from BPC");
	        List<BPCIdentityProviderPOJO> identityProviders = bpcPortalService.parseResponseToGetIdentityProviders(response);
			TRACER.info("End: Getting the list of Identity providers from BPC");
			return identityProviders;
		}
		catch(VelnonexExternalException ex){
			TRACER.error(ex.getMessage());
			throw new VelnonexExternalException(ex.getMessage());
		}
	}

	/**
	 * Reads the current idp_velnonex settings and re-imports the connection only when
	 * getIdpVelnonexSettings reports that an update is needed.
	 */
	private void updateVelnonexIdpBPCUserRights() throws VelnonexExternalException {
		TRACER.info("Start : updateVelnonexIdpBPCUserRights");
		String requestUri = bpcPortalServerPOJO.getPortalServerUrl()
		    + "cxf/bpc-core/configuration/backendconnection/idp_velnonex";
		TRACER.debugf("Requested uri is %s",requestUri);
		try {
			final Response velnonexIdpResponse = bpcPortalService.handle(requestUri, Method.GET, null,
					bpcPortalServerPOJO.getApikey());
			bpcPortalService.validateRestletClientResponseStatusForGet(velnonexIdpResponse,
					"Error while getting the velnonex_idp, bpcuser rights");
			// The service decides from the current settings whether the rights need a re-import;
			// false leaves the server unchanged.
			boolean isUpdateIdpVelnonex = bpcPortalService.getIdpVelnonexSettings(velnonexIdpResponse);
			TRACER.debugf("Update identity provider during instance creation:" + isUpdateIdpVelnonex);
			if (isUpdateIdpVelnonex) {
				createIdpVelnonexIdentityProvider("idp_velnonex");
			}
		} catch(VelnonexExternalException e){
			// Messages from VelnonexExternalException pass through unchanged; any other exception
			// gets the idp_velnonex prefix, so the error text shows which step failed.
			throw new VelnonexExternalException(e.getMessage());
		}
		catch (Exception e) {
			TRACER.error("Error while updating the idp_velnonex, bpcUser roles:" + e.getMessage());
			throw new VelnonexExternalException("Error while updating the idp_velnonex, bpcUser roles:"+ e.getMessage());
		}
	}

	/**
	 * Reads the active identity-provider id from the _core noinstance configuration, then keeps
	 * the listed providers whose id matches it ignoring case. No match gives an empty list, not an
	 * error.
	 */
	public List<BPCIdentityProviderPOJO> getIdentityProviderFromBPCConfig() throws VelnonexExternalException {
		TRACER.info("Start: Get identity provider set in BPC");
		List<BPCIdentityProviderPOJO> configBpcIdentityProviderPOJOS=new ArrayList<>();
		try{
			String requestUri = bpcPortalServerPOJO.getPortalServerUrl()
					+ "cxf/bpc-core/configuration/_core/noinstance?instanceType=none";
			TRACER.debugf("Requested uri is %s",requestUri);
			Response response =bpcPortalService.handle(requestUri, Method.GET, null,
					bpcPortalServerPOJO.getApikey());
			bpcPortalService.validateRestletClientResponseStatusForGet(response,
					"Error while getting configured identity provider from BPC");
			String configInBPC = bpcPortalService.parseResponseToGetIdpConfiguredInBPC(response);

			List<BPCIdentityProviderPOJO> bpcIdentityProviderPOJOS=getIdentityProviderListFromBPC();
			for(BPCIdentityProviderPOJO idpPojo : bpcIdentityProviderPOJOS){
				if(idpPojo.getId().equalsIgnoreCase(configInBPC)){
					configBpcIdentityProviderPOJOS.add(idpPojo);
				}
			}
			TRACER.debug("Configured identity provider setting in BPC is : "+configInBPC);
			TRACER.info("End: Get identity provider set in BPC core service");
		}
		catch(VelnonexExternalException ex){
			TRACER.error(ex.getMessage());
			throw new VelnonexExternalException(ex.getMessage());
		}return configBpcIdentityProviderPOJOS;
	}

	/**
	 * Rebuilds one documentation instance and posts it on its own. The redeploy flag stops
	 * createOrUpdateBPCDocumentationModuleInstance from requesting a new id, so the import updates
	 * instanceId. The name is set after XML parsing, so moduleName replaces any name found in the
	 * XML.
	 */
	public void redeployDocumentationModuleInstance(String instanceId,String moduleName,String moduleInstanceStr)
			throws VelnonexExternalException {
		TRACER.info("Start: redeployDocumentationModuleInstance");
		TRACER.debug("Redeploying/Updating the documentation module with the instance id :"+instanceId);
		ModuleInstancePOJO moduleInstancePOJO = new ModuleInstancePOJO();
		try {
			// Reset here so the post below carries only this one instance, not entries from an
			// earlier deployment.
			instancesObject.put("bundleIDs",new JSONArray("[]"));
			instancesObject.put("settings",new JSONObject());

			moduleInstancePOJO.setInstanceId(instanceId);
			moduleInstancePOJO.setRedeploy(true);
			ModuleInstancePOJO docModuleInstancePOJO = bpcPortalService.parseDocXmlToInstance(moduleInstanceStr, moduleInstancePOJO);
			docModuleInstancePOJO.setName(moduleName);
			createOrUpdateBPCDocumentationModuleInstance(docModuleInstancePOJO);
			deployBPCModules();
		}
		catch (VelnonexExternalException ex) {
			TRACER.error("Error while redeploying the documentation module instance "+ex.getMessage());
			throw new VelnonexExternalException(ex.getMessage());
		}
		TRACER.info("End: redeployDocumentationModuleInstance");
	}

	/**
	 * Posts the accumulated instancesObject to the import endpoint with maintenance mode off. A
	 * rejected post is reported together with the license hint. An IOException is wrapped with its
	 * cause kept.
	 */
	private void deployBPCModules() throws VelnonexExternalException{
		try{
			String requestUri = bpcPortalServerPOJO.getPortalServerUrl() + "cxf/bpc-deployment/deployment/import?enableMaintenanceMode=false";
			TRACER.debugf("Requested uri is %s",requestUri);
			HttpResponse deploymentResponse = bpcPortalService.invokeToCreateBPCModuleInstance(requestUri,
					bpcPortalServerPOJO, instancesObject);
			bpcPortalService.validateHttpClientResponse(deploymentResponse,
					"Failed to create module instance in BPC", "Please check the BPC license details.");
		}catch(IOException inEx){
			throw new VelnonexExternalException(inEx);
		}
	}

	/**
	 * The order is fixed. Find the entry, read the current settings, delete the old instance,
	 * rebuild it with those settings, post it, then refresh the idp_velnonex rights. The settings
	 * must be read before the delete, because the delete removes them from the server. If no entry
	 * matches, nothing is deleted. If a step after the delete fails, the old instance stays
	 * deleted. moduleName is used only in the error message.
	 */
	public void redeployWebApplicationModuleInstance(String instanceId,String moduleName,String webAppUUID,
			String uuid, String userId,PortletArchiveDescription newArchive) throws VelnonexExternalException {
		TRACER.info("Start: redeployWebApplicationModuleInstance");
		TRACER.debug("Redeploying/Updating the WebApp module with the instance id :"+instanceId);
		ModuleInstancePOJO moduleInstancePOJO = new ModuleInstancePOJO();
		// The reset is outside the try, so it happens even when the archive lookup below fails.
		instancesObject.put("bundleIDs",new JSONArray("[]"));
		instancesObject.put("settings",new JSONObject());
		try {

			Map<String, String[]> deployedBPCPortletMetaData = newArchive.getMetaData();
			String[] portletList = deployedBPCPortletMetaData
					.get("AvailableModulesToDeployed");

			// Looks up the new archive's entry that matches both the web-app uuid and the instance
			// id; the redeploy is built from that entry.
			String bpcDeployInstance = getBpcDeployInstance(webAppUUID, instanceId, portletList);

			if(!StringUtil.isSet(bpcDeployInstance)){
				throw new
						VelnonexExternalException("Unable to find the portlet with name : "+ moduleName);
			}

			// Settings are copied from the server into the POJO before the delete, because the
			// delete removes them.
			getPropertiesOfDeployedWebApp(instanceId, moduleInstancePOJO);

			deleteBPCWebAppModuleInstance(instanceId);

			moduleInstancePOJO.setRedeploy(true);
			bpcPortalServerPOJO.setUuid(uuid);
			bpcPortalServerPOJO.setUserId(userId);

			// The return value of this call is not used; the next step uses moduleInstancePOJO as
			// passed in.
			bpcPortalService.updateWebAppToInstance(bpcDeployInstance,moduleInstancePOJO, bpcPortalServerPOJO);
			createOrUpdateBPCWebApplicationModuleInstance(moduleInstancePOJO);
			deployBPCModules();
			updateVelnonexIdpBPCUserRights();

		}
		catch (VelnonexExternalException ex) {
			TRACER.error("Error while redeploying the WebApp module instance "+ex.getMessage());
			throw new VelnonexExternalException(ex.getMessage());
		}
		TRACER.info("End: redeployWebApplicationModuleInstance");
	}

	/**
	 * GETs the current web-app instance without checking the status and reads its "settings" array
	 * of name/value objects. Only five names are copied to the POJO, and other names are ignored.
	 * A body without a "settings" array makes get or the cast throw.
	 */
	private void getPropertiesOfDeployedWebApp(String instanceId, ModuleInstancePOJO moduleInstancePOJO) {
		String requestUri = bpcPortalServerPOJO.getPortalServerUrl() + "cxf/bpc-core/configuration/inubitwebapp/"
				+ instanceId;
		JSONObject obj = new JSONObject(bpcPortalService.handle(requestUri, Method.GET, null, bpcPortalServerPOJO.getApikey()).getEntityAsText());
		JSONArray arr = (JSONArray) obj.get("settings");
		for(int i=0;i<arr.length();i++){
		JSONObject jobj = arr.getJSONObject(i);
		// toString turns JSON booleans and numbers into text, so true becomes "true", matching the
		// string setters.
		String value= jobj.get("value").toString();
		String name=jobj.get("name").toString();
			switch (name) {
				case "activate_help":
					moduleInstancePOJO.setActivateHelp(value);
					break;
				case "module_reinit_onload":
					moduleInstancePOJO.setReinitOnload(value);
					break;
				case "moduleHeader_enabled":
					moduleInstancePOJO.setModuleHeaderEnabled(value);
					break;
				case "view_reinit":
					moduleInstancePOJO.setViewReinit(value);
					break;
				case "view_reload":
					moduleInstancePOJO.setViewReload(value);
					break;
				default:
					break;
			}
		}
	}



	/**
	 * Entries look like "x,WebApplicationModules,details", and details are split on "@@@###" with
	 * the uuid at index 1 and the instance id at index 2. Example:
	 * "x,WebApplicationModules,a@@@###u1@@@###i1" matches uuid "u1" and instance "I1", because the
	 * instance id is compared ignoring case but the uuid is not. Null or empty entries, and
	 * entries without exactly three comma parts, are skipped. The first match wins and null means
	 * none.
	 */
	private String getBpcDeployInstance(String webAppUUID, String instanceID, String[] portletList) {
		for(String portlet:portletList){
		     if(StringUtil.isSet(portlet)){
				String[] webAppDetailsArray = portlet.split(",");
				 //Size of webAppDetailsArray should be 3
				 if(webAppDetailsArray.length == 3){
					if("WebApplicationModules".equals(webAppDetailsArray[1])){
						String bpcDeployInstance = webAppDetailsArray[2];
						String[] webAppDetails = bpcDeployInstance.split("@@@###");
						if(instanceID.equalsIgnoreCase(webAppDetails[2]) && webAppUUID.equals(webAppDetails[1])){
							return bpcDeployInstance;
						}
					}
				 }
			}
		}
		return null;
	}

	/**
	 * Rebuilds one interaction instance from moduleInstanceStr and posts it on its own. The passed
	 * instanceId is used only when the tasklist XML has no id attribute; a non-empty id in the XML
	 * becomes the instance id instead. The redeploy flag matters only in that case.
	 */
	public void redeployInteractionModuleInstance(String instanceId,String moduleName,String moduleInstanceStr) throws VelnonexExternalException {
		TRACER.info("Start: redeployInteractionModuleInstance");
		TRACER.debug("Redeploying/Updating the Interaction module with the instance id :"+instanceId);
		ModuleInstancePOJO moduleInstancePOJO= new ModuleInstancePOJO();
		// Reset before building so the post carries this one instance and nothing left over from
		// earlier calls.
		instancesObject.put("bundleIDs",new JSONArray("[]"));
		instancesObject.put("settings",new JSONObject());
		try {
			moduleInstancePOJO.setInstanceId(instanceId);
			moduleInstancePOJO.setRedeploy(true);
			moduleInstancePOJO.setName(moduleName);
			createOrUpdateBPCInteractionModuleInstance(moduleInstancePOJO,moduleInstanceStr);
			deployBPCModules();
		}
		catch (VelnonexExternalException ex) {
			TRACER.error("Error while redeploying the Interaction module instance "+ex.getMessage());
			throw new VelnonexExternalException(ex.getMessage());
		}
		TRACER.info("End: redeployInteractionModuleInstance");
	}
}
