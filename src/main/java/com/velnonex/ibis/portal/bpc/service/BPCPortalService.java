/*
 * Drives a portal server's deployment and configuration REST API: it builds JSON and multipart
 * request bodies, sends them with Apache HttpClient, and turns Restlet or HttpClient responses
 * back into POJOs, maps and id strings, rejecting non-2xx replies with VelnonexExternalException.
 * Module rollout runs in four steps. getDeployedModulesInBPC chooses the archives,
 * invokeToDeployJarsAndWarsToBPC uploads them, a prepareJSONArrayToCreate… method fills
 * settings.updateOrCreate, and an invokeToCreate… method posts that object. API keys start from a
 * form login, whose Set-Cookie value and CSRF token feed the key-creation request. The field
 * matchingBackendIds is filled by getBackendConnectionIdsFromBPC and read by
 * getDeployedModuleInstancesFromBPC, so the first call must come before the second on the same
 * object.
 */
package com.velnonex.ibis.portal.bpc.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.portal.bpc.BPCDeploymentUtil;
import com.velnonex.ibis.portal.bpc.BPCHelper;
import com.velnonex.ibis.portal.bpc.PortalBpcProcessUser;
import com.velnonex.ibis.portal.bpc.pojo.BPCAPIKeyPOJO;
import com.velnonex.ibis.portal.bpc.pojo.BPCDeployedInstancesPOJO;
import com.velnonex.ibis.portal.bpc.pojo.BPCIdentityProviderPOJO;
import com.velnonex.ibis.portal.bpc.pojo.BPCPortalServerPOJO;
import com.velnonex.ibis.portal.bpc.pojo.ModuleInstanceConstants;
import com.velnonex.ibis.portal.bpc.pojo.ModuleInstancePOJO;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.dom4j.Document;
import org.dom4j.Node;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Response;
import org.restlet.data.Status;

/**
 * Holds one BPCHelper, used for request headers, HTTP clients and JSON fragments, plus the
 * matchingBackendIds state shared between the backend-connection and deployed-instance lookups.
 */
public class BPCPortalService extends PortalBpcProcessUser {

    public static final IBISTracer TRACER = IBISTracer.getTracer(BPCPortalService.class);
    /**
     * Key under settings that holds the list of setting entries, giving bodies shaped
     * {"settings":{"updateOrCreate":[a,b]}}. It is used for the backend connection and identity
     * provider bodies and in the objects the prepare… methods fill.
     */
    public static final String UPDATE_OR_CREATE = "updateOrCreate";
    public static final String LIST_IS = "and the list is :";
    public static final String ATTRIBUTE_SEPRATOR = "###";
    private final BPCHelper bpcHelper;
    /**
     * Form field name for the password, shared by the URL-encoded login in
     * generateCookiesConfToCreateNewAPIkey and the hand-built body in
     * getUserCredForTestConnection.
     */
    public static final String BPC_PASS = "password";
    /**
     * Instance ids of backend connections whose configured URL equals the process engine URL. It
     * is null until getBackendConnectionIdsFromBPC runs and is replaced by a new list on each such
     * call. getDeployedModuleInstancesFromBPC keeps a module instance only if one of its settings
     * holds one of these ids, so while this is null it stores empty lists for the matching module
     * types. As a plain field it is shared by every call on one instance.
     */
    List<String> matchingBackendIds = null;

    public BPCPortalService() {
        bpcHelper = new BPCHelper();
    }

    /*
     * This method has to parse backend connection calling from BPC and compare
     * the Process Engine URL from iBPC and current running PE URL
     */
    public List<BPCBackendConnectionPOJO> getBackendConnectionIdsFromBPC(Response response, String iSServerUrl) {
        // Both lists are rebuilt on each call. backendIds is the return value, while
        // matchingBackendIds keeps only the id strings for the later deployed-instance lookup.
        // Both are filled by composeMatchingBackendIds for each setting of each instance.
        List<BPCBackendConnectionPOJO> backendIds = new ArrayList<>();
        matchingBackendIds = new ArrayList<>();

        TRACER.info("Start: getBackendConnectionIdsFromBPCConfig(): Get the backend key's from the BPC configuration");
        try {
            TRACER.debug("Getting backend key's from the BPC with the process engine: " + iSServerUrl);
            // Expects a body with a top-level modules array. A missing array throws JSONException,
            // which the generic catch below logs, so the result stays empty.
            final JSONObject jsonObject = new JSONObject(response.getEntityAsText());

            final JSONArray jsonArray = jsonObject.getJSONArray("modules");
            //  Filter the velnonex connection in the BPC module instances
            Map<String, Object> backEndKeysMap = bpcHelper.getBackendConnectionModule(jsonArray);
            String backendConnectionName = ModuleInstanceConstants.MODULE_NAME_VELNONEX_CONNECTION;

            // A null module map leaves both lists empty. The instances entry is cast straight to a
            // list of LinkedHashMaps, so the helper must supply that shape rather than org.json
            // objects.
            if (null != backEndKeysMap) {
                ArrayList<LinkedHashMap<String, Object>> moduleInstancesList = (ArrayList<LinkedHashMap<String, Object>>) backEndKeysMap.get("instances");
                TRACER.debug("Got the module instance of the backend connections:" + moduleInstancesList.size());

                //Iterate the backend connections list and check for instances.
                moduleInstancesList.forEach(moduleInstance -> {
                    // Null or empty instance maps are skipped, and an instance without a settings
                    // list adds nothing.
                    if (null != moduleInstance && 0 < moduleInstance.size()) {
                        final ArrayList<LinkedHashMap<String, Object>> moduleInstanceSettingsList = (ArrayList<LinkedHashMap<String, Object>>) moduleInstance.get("settings");

                        TRACER.debug("Got the settings module instance:");
                        //Iterate the settings under the module instance.
                        if (null != moduleInstanceSettingsList && !moduleInstanceSettingsList.isEmpty()) {
                            moduleInstanceSettingsList.forEach((LinkedHashMap<String, Object> moduleInstanceSettings) ->
                                    composeMatchingBackendIds(iSServerUrl, backendIds, backendConnectionName, moduleInstanceSettings));
                        }
                    }
                });
            }
            TRACER.debug("List of backend key's mapped to the process engine:" + iSServerUrl + "are " + backendIds.toString());
        } catch (IOException ex) {
            TRACER.error("IOException: while getting the backend keys from the BPC portal: " + ex.getMessage());
        } catch (Exception ex) {
            TRACER.error("Error while getting the backend keys from the BPC portal: " + ex.getMessage());
        }
        TRACER.info("End: getBackendConnectionIdsFromBPC(): Get the backend key's from the BPC configuration");
        return backendIds;
    }

    /**
     * Checks one setting of a backend connection instance. Its value is compared with the process
     * engine URL by exact, case-sensitive String.equals, so a value differing only by a trailing
     * slash does not match. Each match appends one POJO (id is the setting's instanceId, name is
     * the connection module name constant) and adds the same id to matchingBackendIds. A second
     * matching setting in the same instance therefore adds a second, duplicate entry.
     */
    private void composeMatchingBackendIds(String iSServerUrl, List<BPCBackendConnectionPOJO> backendIds,
                                           String backendConnectionName, LinkedHashMap<String, Object> moduleInstanceSettings) {
        String bpcConfiguredIsUrl = "";
        //  Capture the ProcessEngine URL
        if (null != moduleInstanceSettings.get("value")) {
            bpcConfiguredIsUrl = moduleInstanceSettings.get("value").toString();
        }
        /*  Once the Process engine url get matched with the BPC Module instance as part of connectors,
         * Capture the backend keys
         * */
        if (StringUtil.isSet(bpcConfiguredIsUrl) && iSServerUrl.equals(bpcConfiguredIsUrl)) {
            BPCBackendConnectionPOJO backendConnectionPOJO = new BPCBackendConnectionPOJO();
            backendConnectionPOJO.setId(moduleInstanceSettings.get("instanceId").toString());
            backendConnectionPOJO.setName(backendConnectionName);
            backendIds.add(backendConnectionPOJO);
            TRACER.debugf("Found the matching backend connection %s with the PE url %s ", backendIds.toString(), bpcConfiguredIsUrl);
            matchingBackendIds.add(moduleInstanceSettings.get("instanceId").toString());
        }
    }

    /**
     * Uploads the archives named in deployBPCModules in one multipart POST. getBPCKarafDeployPath
     * turns each name into a local file path, which is attached as a binary part; every part uses
     * the same name "file". For example, {bpc-be-core.jar, bpc-fe-core.war} yields two "file"
     * parts. An empty set still sends a request with no parts.
     */
    public HttpResponse invokeToDeployJarsAndWarsToBPC(String requestUri, BPCPortalServerPOJO bpcPortalServerPOJO, Set<String> deployBPCModules) throws IOException {
        TRACER.info("Start: invokeToDeployJarsAndWarsToBPC");
        MultipartEntityBuilder entitybuilder = MultipartEntityBuilder.create();

        entitybuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        deployBPCModules.forEach((bpcModule) -> {
            String deployModules = bpcHelper.getBPCKarafDeployPath(bpcModule);
            File deployModuleFile = new File(deployModules);
            FileBody deployFileBody = new FileBody(deployModuleFile, ContentType.DEFAULT_BINARY);
            entitybuilder.addPart("file", deployFileBody);
        });

        HttpEntity mutiPartHttpEntity = entitybuilder.build();
        RequestBuilder reqbuilder = RequestBuilder.post(requestUri);
        reqbuilder.setEntity(mutiPartHttpEntity);
        HttpUriRequest multipartRequest = bpcHelper.setRequestHeadersForDeployment(reqbuilder, bpcPortalServerPOJO);

        CloseableHttpClient httpclient = bpcHelper.getHttpClientWithTimeOutParams();
        // The response is returned with its status unchecked and its entity unread, so the caller
        // can pass it to validateHttpClientResponse.
        HttpResponse deploymentResponse = httpclient.execute(multipartRequest);
        TRACER.info("End: invokeToDeployProcessInteractionWarAndJar");
        return deploymentResponse;
    }

    /**
     * Posts instancesObj, such as the object filled by
     * prepareJSONArrayToCreateProcessInteractionModuleInstance, as a UTF-8 string with the
     * module-instance headers. The two methods below have the same body and differ only in their
     * log text; none of the three checks the status.
     */
    public HttpResponse invokeToCreateBPCModuleInstance(String requestUri, BPCPortalServerPOJO bpcPortalServerPOJO, JSONObject instancesObj) throws IOException {
        TRACER.info("Start: This method is to invoke the BPC service to create Process interaction module instance");
        RequestBuilder reqbuilder = RequestBuilder.post(requestUri);
        StringEntity requestEntity = new StringEntity(instancesObj.toString(), "UTF-8");
        reqbuilder.setEntity(requestEntity);
        HttpUriRequest uriRequest = bpcHelper.setRequestHeadersForDeployedModuleInstanceCreation(reqbuilder, bpcPortalServerPOJO);

        CloseableHttpClient httpclient = bpcHelper.getHttpClientWithTimeOutParams();
        HttpResponse deploymentResponse = httpclient.execute(uriRequest);
        TRACER.info("End: This method is to invoke the BPC service to create Process interaction module instance");
        return deploymentResponse;
    }

    /**
     * The object returned by prepareJSONArrayToCreateDocumentationModuleInstance fits the
     * instancesObj parameter here.
     */
    public HttpResponse invokeToCreateProcessDocumentationModuleInstance(String requestUri,
                                                                         BPCPortalServerPOJO bpcPortalServerPOJO, JSONObject instancesObj) throws IOException {
        TRACER.info("Start: This method is to invoke the BPC service to create Documentation module instance");
        RequestBuilder reqbuilder = RequestBuilder.post(requestUri);
        StringEntity requestEntity = new StringEntity(instancesObj.toString(), "UTF-8");
        reqbuilder.setEntity(requestEntity);
        HttpUriRequest uriRequest = bpcHelper.setRequestHeadersForDeployedModuleInstanceCreation(reqbuilder, bpcPortalServerPOJO);

        CloseableHttpClient httpclient = bpcHelper.getHttpClientWithTimeOutParams();
        HttpResponse deploymentResponse = httpclient.execute(uriRequest);
        TRACER.info("End: This method is to invoke the BPC service to create Documentation module instance");
        return deploymentResponse;
    }

    /**
     * The object returned by prepareJSONArrayToCreateWebApplicationModuleInstance fits the
     * instancesObj parameter here.
     */
    public HttpResponse invokeToCreateWebApplicationModuleInstance(String requestUri,
                                                                   BPCPortalServerPOJO bpcPortalServerPOJO, JSONObject instancesObj) throws IOException {
        TRACER.info("Start: This method is to invoke the BPC service to create web-application module instance");
        RequestBuilder reqbuilder = RequestBuilder.post(requestUri);
        StringEntity requestEntity = new StringEntity(instancesObj.toString(), "UTF-8");
        reqbuilder.setEntity(requestEntity);
        HttpUriRequest uriRequest = bpcHelper.setRequestHeadersForDeployedModuleInstanceCreation(reqbuilder, bpcPortalServerPOJO);

        CloseableHttpClient httpclient = bpcHelper.getHttpClientWithTimeOutParams();
        HttpResponse deploymentResponse = httpclient.execute(uriRequest);
        TRACER.info("End: This method is to invoke the BPC service to create web-application module instance");
        return deploymentResponse;
    }

    /**
     * Logs in with a URL-encoded form (tenantname fixed to DEFAULT, plus the portal user name and
     * password) and returns a map with the keys apiKey and csrfToken. apiKey is the first cookie
     * value in the first Set-Cookie header, parsed by getNewAPIKeyForUserSession. csrfToken is
     * read from the JSON body by getCSRFTokenIdForUserSession. A non-2xx reply surfaces as
     * ClientProtocolException, which is an IOException. The default client is closed when the
     * block ends.
     */
    public Map<String, String> generateCookiesConfToCreateNewAPIkey(String requestUri, BPCPortalServerPOJO bpcPortalServerPOJO) throws IOException {
        String apiKey = null;
        Map<String, String> newAPIKeyMap = new HashMap<>();
        // A one-element array, so that the response-handler lambda, which may only capture
        // effectively final locals, can hand the header text back out.
        String[] setCookieHeader = {""};
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(requestUri);
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

            List<NameValuePair> form = new ArrayList<>();
            form.add(new BasicNameValuePair("tenantname", "DEFAULT"));
            form.add(new BasicNameValuePair("username", bpcPortalServerPOJO.getPortalServerUserName()));
            form.add(new BasicNameValuePair(BPC_PASS, bpcPortalServerPOJO.getPortalServerPassword()));

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(form, Consts.UTF_8);
            httpPost.setEntity(entity);

            // Create a custom response handler
            ResponseHandler<String> responseHandler = response -> {
                int status = response.getStatusLine().getStatusCode();
                // Success needs a 2xx status and a non-null entity. The toString check looks at
                // the entity object's text, not at the body it carries. An empty body would then
                // fail later, in getCSRFTokenIdForUserSession's JSON parse.
                if (response.getStatusLine().getStatusCode() >= 200
                        && response.getStatusLine().getStatusCode() < 300 && null != response.getEntity() && !response.getEntity().toString().isEmpty()) {
                    // String.valueOf turns a missing header into the text "null". A present header
                    // gives its name and value, and getNewAPIKeyForUserSession strips the
                    // "Set-Cookie:" prefix from that text.
                    setCookieHeader[0] = String.valueOf(response.getFirstHeader("Set-Cookie"));
                    HttpEntity responseEntity = response.getEntity();
                    return responseEntity != null ? EntityUtils.toString(responseEntity) : null;
                } else {
                    throw new ClientProtocolException("Error while generating cookies : " + status);
                }
            };

            // The handler runs inside execute, so setCookieHeader[0] is already filled when this
            // returns the body text.
            String responseBody = httpclient.execute(httpPost, responseHandler);
            // When the header was missing the text is "null". Whether or not isSet accepts it,
            // apiKey ends up null, because "null" has no '=' to split on.
            if (StringUtil.isSet(setCookieHeader[0])) {
                apiKey = getNewAPIKeyForUserSession(setCookieHeader[0]);
            }

            String csrfToken = getCSRFTokenIdForUserSession(responseBody);
            newAPIKeyMap.put("apiKey", apiKey);
            newAPIKeyMap.put("csrfToken", csrfToken);
        }
        return newAPIKeyMap;
    }

    /**
     * Reads principals["X-Csrf-Token"][0] from the login body; for example,
     * {"principals":{"X-Csrf-Token":["t1"]}} gives "t1". A missing key or an empty array throws
     * JSONException, which propagates out of generateCookiesConfToCreateNewAPIkey.
     */
    private String getCSRFTokenIdForUserSession(String responseBody) {
        JSONObject csrfResponseJsonObject = new JSONObject(responseBody);
        JSONObject principalTokenElement = (JSONObject) csrfResponseJsonObject.get("principals");
        JSONArray csrfTokenElement = (JSONArray) principalTokenElement.get("X-Csrf-Token");
        return csrfTokenElement.get(0).toString();
    }

    /**
     * Posts the same tenant, user name and password fields as the login in
     * generateCookiesConfToCreateNewAPIkey, but as a hand-built string and with headers from
     * setRequestHeaderUserCredTestBackendConn. The response is returned unchecked.
     */
    public HttpResponse testBackendConnWithUserCredentials(String requestUri, BPCPortalServerPOJO bpcPortalServerPOJO) throws IOException {
        RequestBuilder reqbuilder = RequestBuilder.post(requestUri);
        String userCredential = getUserCredForTestConnection(bpcPortalServerPOJO);
        StringEntity requestEntity = new StringEntity(userCredential, "UTF-8");
        reqbuilder.setEntity(requestEntity);
        HttpUriRequest uriRequest = bpcHelper.setRequestHeaderUserCredTestBackendConn(reqbuilder);

        CloseableHttpClient httpclient = bpcHelper.getHttpClientWithTimeOutParams();
        return httpclient.execute(uriRequest);
    }

    /**
     * Yields tenantname=DEFAULT&username=<user>&password=<password>, with the values concatenated
     * as given. For example, user u1 with password p gives
     * tenantname=DEFAULT&username=u1&password=p.
     */
    private String getUserCredForTestConnection(BPCPortalServerPOJO portalServerPOJO) {
        StringBuilder userCredData = new StringBuilder();
        userCredData.append("tenantname").append("=").append("DEFAULT").append("&");
        userCredData.append("username").append("=").append(portalServerPOJO.getPortalServerUserName()).append("&");
        userCredData.append(BPC_PASS).append("=").append(portalServerPOJO.getPortalServerPassword());
        return userCredData.toString();
    }

    /**
     * Sends a DELETE to requestUri with headers carrying apiKey. A fresh default client is used,
     * and try-with-resources closes it as the method returns, so the caller receives the response
     * after its client has been closed.
     */
    public HttpResponse deleteBPCModuleInstance(String requestUri, String apiKey) throws IOException {
        TRACER.info("Start: deleteBPCModuleInstance() Delete the BPC Module Instance");
        TRACER.debugf("Requested uri:" + requestUri);
        RequestBuilder reqbuilder = RequestBuilder.delete(requestUri);
        HttpUriRequest uriRequest = bpcHelper.setRequestHeaderToDeleteModuleInstance(reqbuilder, apiKey);

        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpResponse newAPIResponse = httpclient.execute(uriRequest);
            TRACER.info("End: deleteBPCModuleInstance() Delete the BPC Module Instance");
            return newAPIResponse;
        }
    }

    /**
     * Takes the value of the first cookie in a Set-Cookie header text. For example, "Set-Cookie:
     * sid=abc; Path=/" loses its prefix, is split on ';' to " sid=abc", then on '=' to [" sid",
     * "abc"], giving "abc". Only the part between the first and second '=' is kept, so "k=a=b"
     * gives "a". Text with no '=' in its first segment returns null, and a null argument throws
     * NullPointerException.
     */
    public String getNewAPIKeyForUserSession(String cookieContent) {
        TRACER.info("Start: getNewAPIKeyForUserSession()");
        String apiKey;

        cookieContent = cookieContent.replace("Set-Cookie:", "");
        String[] cookieValues = cookieContent.split(";");
        if (cookieValues.length > 0 && cookieValues[0].split("=").length > 1) {
            apiKey = cookieValues[0].split("=")[1];
            return apiKey;
        }
        return null;
    }

    /*
     * Get the list of modules that still have to be deployed in BPC
     *
     * @param response
     * @param deploymentModule
     */
    public Set<String> getDeployedModulesInBPC(Response response, String deploymentModule,
                                               Map deployedBPCModuleVersions) throws IOException {
        TRACER.info("Start: getDeployedModulesInBPC");
        // bpcModules collects the archive names still to upload. bpcDeployedModules holds the
        // names the helper finds already deployed for deploymentModule.
        Set<String> bpcModules = new HashSet<>();
        TRACER.debug("Total modules should be in bpc from velnonex:" + bpcModules.size() + "and the list is :" + bpcModules.toString());

        Set<String> bpcDeployedModules = bpcHelper.parseAndGetDeployedModules(response, deploymentModule,
                deployedBPCModuleVersions);
        // With fewer than two deployed archives, only bpc-be-core.jar and bpc-fe-core.war are
        // returned, because getSelectedJarAndWarForDeployment adds nothing below two. For example,
        // nothing deployed with "Process Interaction" requested gives just the two core archives.
        // The interaction pair would be chosen by a call made once two or more archives are
        // deployed.
        if (bpcDeployedModules.size() < 2) {
            bpcModules.add("bpc-be-core.jar");
            bpcModules.add("bpc-fe-core.war");
        }

        getSelectedJarAndWarForDeployment(deploymentModule, bpcModules, bpcDeployedModules);

        TRACER.debug("Available deployed modules in bpc:" + bpcDeployedModules.size() + "and the list is :" + bpcDeployedModules.toString());
        return bpcModules;
    }

    /**
     * Adds the archive pair for the requested module when either half is missing, so both are
     * listed even if one is already present. For example, deployed {core jar, core war,
     * bpc-be-interaction.jar} with "Process Interaction" adds both interaction archives; with both
     * present nothing is added and the result is empty. Module names other than the three shown
     * add nothing, and the comparison is exact and case-sensitive.
     */
    private void getSelectedJarAndWarForDeployment(String deploymentModule, Set<String> bpcModules,
                                                   Set<String> bpcDeployedModules) {
        if (bpcDeployedModules.size() >= 2) {
            if (deploymentModule.equals("Process Interaction")
                    && (!bpcDeployedModules.contains("bpc-be-interaction.jar")
                    || !bpcDeployedModules.contains("bpc-fe-interaction.war"))) {
                bpcModules.add("bpc-be-interaction.jar");
                bpcModules.add("bpc-fe-interaction.war");
            } else if (deploymentModule.equals("Process Documentation")
                    && (!bpcDeployedModules.contains("bpc-be-documentation.jar")
                    || !bpcDeployedModules.contains("bpc-fe-documentation.war"))) {
                bpcModules.add("bpc-be-documentation.jar");
                bpcModules.add("bpc-fe-documentation.war");
            } else if (deploymentModule.equals("velnonex WebApp")
                    && (!bpcDeployedModules.contains("bpc-be-inubitwebapp.jar")
                    || !bpcDeployedModules.contains("bpc-fe-inubitwebapp.war"))) {
                bpcModules.add("bpc-be-inubitwebapp.jar");
                bpcModules.add("bpc-fe-inubitwebapp.war");
            }
        }
    }

    /**
     * This method is to prepare the json data using task/process list
     *
     * @param moduleInstancePOJO
     * @param xmlString
     * @param instancesObject
     * @return
     */
    public JSONObject prepareJSONArrayToCreateProcessInteractionModuleInstance(ModuleInstancePOJO moduleInstancePOJO,
                                                                               String xmlString, JSONObject instancesObject) {
        TRACER.info("Start: prepareJSONArrayToCreateProcessInteractionModuleInstance");
        Document xslDocument = XmlUtil.parseTextAsDocument(xmlString);
        JSONObject taskListParamsJsonObj = bpcHelper.constructTaskListJsonObj(xslDocument);
        JSONArray taskListBaseFilterJsonArray = bpcHelper.constructTaskListBaseFilterJsonArray(xslDocument);
        taskListParamsJsonObj.put("baseFilter", taskListBaseFilterJsonArray);

        JSONArray taskListCustomJsonArray = null;
        // Custom task-list entries are built only when the params carry a staticEntries value
        // whose text is "true" in any letter case. Otherwise null is passed on to
        // generateJsonToCreateModuleInstance.
        if (!taskListParamsJsonObj.isNull("staticEntries") && Boolean.parseBoolean(taskListParamsJsonObj.get("staticEntries").toString())) {
            taskListCustomJsonArray = bpcHelper.constructTaskListCustomJsonArray(xslDocument);
        }
        JSONArray moduleInstanceJsonArray = bpcHelper.generateJsonToCreateModuleInstance(moduleInstancePOJO,
                taskListParamsJsonObj, taskListCustomJsonArray);
        // instancesObject must already hold a settings object. get throws JSONException when it is
        // absent, and the cast fails if it is not a JSONObject. The object is changed in place,
        // and the same reference is returned.
        JSONObject updateOrCreateJsonObj = (JSONObject) instancesObject.get("settings");
        // JSONObject.append creates the updateOrCreate array on first use and adds to it
        // afterwards. Calling again on the same object therefore doubles up: three generated
        // entries added twice leave six. append throws if updateOrCreate already exists as a
        // non-array value.
        for (Object obj : moduleInstanceJsonArray) {
            updateOrCreateJsonObj.append(UPDATE_OR_CREATE, obj);
        }

        TRACER.info("End: prepareJSONArrayToCreateProcessInteractionModuleInstance");
        TRACER.debugf("Populated json array to create module instance :" + moduleInstanceJsonArray.toString());
        return instancesObject;

    }

    /**
     * Fills settings.updateOrCreate the same way as the task-list variant, but the entries come
     * from BPCDeploymentUtil using the backend connection id. Any JSONException, including a
     * missing settings object, is rethrown as VelnonexExternalException.
     */
    public JSONObject prepareJSONArrayToCreateDocumentationModuleInstance(ModuleInstancePOJO moduleInstancePOJO,
                                                                          String backendConnectionId, JSONObject instancesObject)
            throws VelnonexExternalException {
        TRACER.info("Start: prepareJSONArrayToCreateDocumentationModuleInstance");
        try {
            JSONArray moduleInstanceJsonArray = BPCDeploymentUtil.generateJsonToCreateDocumentationModuleInstance(moduleInstancePOJO,
                    backendConnectionId);

            JSONObject updateOrCreateJsonObj = (JSONObject) instancesObject.get("settings");
            for (Object obj : moduleInstanceJsonArray) {
                updateOrCreateJsonObj.append(UPDATE_OR_CREATE, obj);
            }

            TRACER.info("End: prepareJSONArrayToCreateDocumentationModuleInstance");
            TRACER.debugf("Populated json array to create Documentation module instance %s",
                    moduleInstanceJsonArray.toString());
            return instancesObject;
        } catch (JSONException ex) {
            throw new VelnonexExternalException("Error while parsing the JSON to while creating the "
                    + "documentation module instance");
        }
    }

    /**
     * Identical to the documentation variant except for the BPCDeploymentUtil generator it calls
     * and its messages.
     */
    public JSONObject prepareJSONArrayToCreateWebApplicationModuleInstance(ModuleInstancePOJO moduleInstancePOJO,
                                                                           String backendConnectionId, JSONObject instancesObject) throws VelnonexExternalException {
        TRACER.info("Start: prepareJSONArrayToCreateWebApplicationModuleInstance");
        try {
            JSONArray moduleInstanceJsonArray = BPCDeploymentUtil.generateJsonToCreateWebApplicationModuleInstance(moduleInstancePOJO,
                    backendConnectionId);
            JSONObject updateOrCreateJsonObj = (JSONObject) instancesObject.get("settings");
            for (Object obj : moduleInstanceJsonArray) {
                updateOrCreateJsonObj.append(UPDATE_OR_CREATE, obj);
            }

            TRACER.info("End: prepareJSONArrayToCreateWebApplicationModuleInstance");
            TRACER.debugf("Populated json array to create web-application module instance %s",
                    moduleInstanceJsonArray.toString());
            return instancesObject;
        } catch (JSONException ex) {
            throw new VelnonexExternalException("Error while parsing the JSON to while creating the "
                    + "web-application module instance");
        }
    }

    /**
     * Returns instanceId from a JSON creation response as text. A body without it throws
     * JSONException, which is unchecked and not wrapped here.
     */
    public String getCreatedInstanceIDFromResponse(Response response) {
        TRACER.info("Start & End: getCreatedInstanceIDFromResponse");
        final JSONObject jsonObject = new JSONObject(response.getEntityAsText());
        return jsonObject.get("instanceId").toString();
    }

    /**
     * Posts the backend connection module instance built by getBodyToCreateBackendConnection. A
     * null return means no request was sent. Serialisation failures surface as
     * VelnonexExternalException before any request is made.
     */
    public HttpResponse invokeBPCToCreateBackEndConnection(String requestUri, String instanceID,
                                                           BPCPortalServerPOJO bpcPortalServerPOJO) throws VelnonexExternalException, IOException {
        TRACER.info(
                "Start :invokeBPCToCreateBackEndConnection, This method is to create the new module instance of the type backend conncetion");
        HttpResponse deploymentResponse = null;
        JSONObject settingsJsonObject = getBodyToCreateBackendConnection(instanceID, bpcPortalServerPOJO);
        // The body has content whenever serialisation succeeded, because
        // generateJsonToCreateBackendConnectionsModuleInstance returns fourteen entries, giving
        // {"settings":{"updateOrCreate":[14 entries]}}.
        if (0 < settingsJsonObject.length()) {
            RequestBuilder reqbuilder = RequestBuilder.post(requestUri);
            StringEntity requestEntity = new StringEntity(settingsJsonObject.toString(), "UTF-8");
            reqbuilder.setEntity(requestEntity);
            HttpUriRequest uriRequest = bpcHelper.setRequestHeadersForDeployedModuleInstanceCreation(reqbuilder,
                    bpcPortalServerPOJO);

            CloseableHttpClient httpclient = bpcHelper.getHttpClientWithTimeOutParams();
            deploymentResponse = httpclient.execute(uriRequest);
        }
        TRACER.info(
                "End :invokeBPCToCreateBackEndConnection, This method is to create the new module instance of the type backend connection");
        return deploymentResponse;
    }

    /**
     * Posts four setting objects, all keyed to instanceID: the identity provider, its backend
     * mappings, its URL taken from the parsed process engine URL, and its module name. They are
     * wrapped as {"settings":{"updateOrCreate":[...]}}. The method returns null without sending
     * only if that array is empty.
     */
    public HttpResponse invokeBPCToCreateIdentityProvider(String requestUri, String instanceID,
                                                          BPCPortalServerPOJO bpcPortalServerPOJO) throws IOException {
        TRACER.info(
                "Start :invokeBPCToCreateIdentityProvider, This method is to create the new module instance in backend connection of type identity provider");
        HttpResponse identityProviderResponse = null;
        JSONObject settingsJsonObject = new JSONObject();
        JSONArray identityProvideJSONArray = getBodyToCreateIdentityProviderJSON(instanceID, bpcPortalServerPOJO);
        if (0 < identityProvideJSONArray.length()) {
            JSONObject updateOrCreateJsonObj = new JSONObject();
            updateOrCreateJsonObj.put(UPDATE_OR_CREATE, identityProvideJSONArray);
            settingsJsonObject.put("settings", updateOrCreateJsonObj);
            RequestBuilder reqbuilder = RequestBuilder.post(requestUri);
            StringEntity requestEntity = new StringEntity(settingsJsonObject.toString(), "UTF-8");
            reqbuilder.setEntity(requestEntity);
            HttpUriRequest uriRequest = bpcHelper.setRequestHeadersForDeployedModuleInstanceCreation(reqbuilder,
                    bpcPortalServerPOJO);

            CloseableHttpClient httpclient = bpcHelper.getHttpClientWithTimeOutParams();
            identityProviderResponse = httpclient.execute(uriRequest);
        }
        TRACER.info(
                "End :invokeBPCToCreateIdentityProvider, This method is to create the new module instance in backend connection of type identity provider");

        return identityProviderResponse;
    }

    public BPCAPIKeyPOJO invokeBPCToCreateAPIKey(String requestUri, String sessionId,
                                                 String csrfToken, JSONObject existingAPIJsonObj, String apiName)
            throws IOException, VelnonexExternalException {
        TRACER.info("Start :invokeBPCToCreateAPIKey, Method to create API keys");
        // The POJO reports the id, the given name and the issuedOn read back from the value
        // object, so it reflects what was sent, not anything parsed from the response.
        BPCAPIKeyPOJO bpcPojo = new BPCAPIKeyPOJO();
        HttpResponse apiKeyCreationResponse = null;
        // The key id is the session id with "velnonex_" in front. For example, session "abc" gives
        // "velnonex_abc". The same id is stored in the returned POJO.
        String apiKey = "velnonex_" + sessionId;
        // The helper builds the value object, which must contain an entry under apiKey with an ISO
        // offset date-time in issuedOn. existingAPIJsonObj, such as the entry found by
        // getExistingAPIKeyFromBPC, is passed in alongside. The resulting array is posted as-is
        // with the session and CSRF headers.
        JSONObject valueJsonObject = bpcHelper.constructValueObjectForAPICreation(apiKey, apiName,
                existingAPIJsonObj);
        JSONArray apiCreateDataJsonArrayObj = bpcHelper.generateJsonToCreateAPIKey(valueJsonObject);
        if (0 < apiCreateDataJsonArrayObj.length()) {
            RequestBuilder reqbuilder = RequestBuilder.post(requestUri);
            StringEntity requestEntity = new StringEntity(apiCreateDataJsonArrayObj.toString(), "UTF-8");
            reqbuilder.setEntity(requestEntity);
            HttpUriRequest uriRequest = bpcHelper.setRequestHeaderForAPICreationInBPC(reqbuilder, sessionId, csrfToken);

            CloseableHttpClient httpclient = bpcHelper.getHttpClientWithTimeOutParams();
            apiKeyCreationResponse = httpclient.execute(uriRequest);
        }
        // A non-2xx reply that has a body throws here, before the POJO is filled.
        validateHttpClientResponse(apiKeyCreationResponse, "Error while creating new API key in BPC", "");
        TRACER.info("End :invokeBPCToCreateAPIKey, Method to create API keys");
        bpcPojo.setId(apiKey);
        bpcPojo.setName(apiName);
        // toLocalDateTime keeps the wall-clock fields and drops the offset, so 10:00+02:00 becomes
        // 10:00 with no zone. validUntil is computed here as 365 days later at the same time of
        // day; it is not read from the portal.
        OffsetDateTime issuedOn = OffsetDateTime.parse((String) ((JSONObject) valueJsonObject.get(apiKey)).get("issuedOn"));
        LocalDateTime issuedOnLocalDateTime = issuedOn.toLocalDateTime();
        bpcPojo.setIssuedOn(issuedOnLocalDateTime);
        bpcPojo.setValidUntil(issuedOnLocalDateTime.plusDays(365));

        return bpcPojo;
    }

    /**
     * Posts the helper's activation array for instanceId directly as the body, without the
     * settings wrapper used elsewhere. When the array is empty it sends nothing and returns null.
     */
    public HttpResponse invokeActivateIdentityProviderForBackendConnection(String requestUri, String instanceId,
                                                                           BPCPortalServerPOJO bpcPortalServerPOJO) throws IOException {
        TRACER.info(
                "Start :invokeActivateIdentityProviderForBackendConnection, Method to activate the identity provider");
        HttpResponse activateIdentityProvResponse = null;
        JSONArray activateIdProvJsonArrayArr = bpcHelper.generateJsonToActivateIdProvider(instanceId);
        if (0 < activateIdProvJsonArrayArr.length()) {
            RequestBuilder reqbuilder = RequestBuilder.post(requestUri);
            StringEntity requestEntity = new StringEntity(activateIdProvJsonArrayArr.toString(), "UTF-8");
            reqbuilder.setEntity(requestEntity);
            HttpUriRequest uriRequest = bpcHelper.setRequestHeadersForDeployedModuleInstanceCreation(reqbuilder,
                    bpcPortalServerPOJO);

            CloseableHttpClient httpclient = bpcHelper.getHttpClientWithTimeOutParams();
            activateIdentityProvResponse = httpclient.execute(uriRequest);
        }
        TRACER.info(
                "End :invokeActivateIdentityProviderForBackendConnection, Method to activate the identity provider");
        return activateIdentityProvResponse;

    }

    /**
     * GETs requestUri with the same session and CSRF headers as invokeBPCToCreateAPIKey. It
     * returns the settings entry whose id is _core_noinstance_apiKeys, or null.
     */
    public JSONObject getExistingAPIKeyFromBPC(String requestUri, String sessionId, String csrfToken)
            throws IOException {
        TRACER.info("Start :getExistingAPIKeyFromBPC, Method to get the existing API keys");
        RequestBuilder reqbuilder = RequestBuilder.get(requestUri);
        HttpUriRequest uriRequest = bpcHelper.setRequestHeaderForAPICreationInBPC(reqbuilder, sessionId, csrfToken);

        CloseableHttpClient httpclient = bpcHelper.getHttpClientWithTimeOutParams();
        HttpResponse existingAPIResponse = httpclient.execute(uriRequest);
        TRACER.info("End :getExistingAPIKeyFromBPC, Method to get the existing API keys");

        return getExistingAPIJsonObject(existingAPIResponse);

    }

    private JSONObject getExistingAPIJsonObject(HttpResponse existingAPIResponse) throws IOException {
        TRACER.info("Start :getExistingAPIJsonObject, Method to get the existing API keys in JSONObject");
        HttpEntity clientEntity = existingAPIResponse.getEntity();
        InputStream jsonInStream = clientEntity.getContent();
        // The stream is decoded with the platform default charset and rebuilt line by line with
        // '\n' separators, which leaves the JSON parse unaffected.
        BufferedReader jsonReader = new BufferedReader(new InputStreamReader(jsonInStream));
        String line;
        StringBuilder jsonStringBuilder = new StringBuilder();

        while ((line = jsonReader.readLine()) != null) {
            jsonStringBuilder.append(line).append("\n");
        }

        // The body must be an object with a settings array. A missing key throws JSONException,
        // and a non-array value throws ClassCastException.
        JSONObject jsonStringObj = new JSONObject(jsonStringBuilder.toString());
        JSONArray jsonSettingsArray = (JSONArray) jsonStringObj.get("settings");

        if (null != jsonSettingsArray && jsonSettingsArray.length() > 0) {
            for (int i = 0; i < jsonSettingsArray.length(); i++) {
                JSONObject existingAPIJsonObj = jsonSettingsArray.getJSONObject(i);

                // Each entry is re-read into a HashMap only to compare its id. An entry without an
                // id throws NullPointerException.
                HashMap<String, Object> result = new ObjectMapper()
                        .readValue(existingAPIJsonObj.toString(), HashMap.class);
                if (result.get("id").equals("_core_noinstance_apiKeys")) {
                    TRACER.debug("Found Existing API keys");
                    return existingAPIJsonObj;
                }
            }
        }
        TRACER.info("End :getExistingAPIJsonObject, Method to get the existing API keys in JSONObject");
        // Reached when no entry matches or settings is empty; callers then get null.
        return null;
    }

    /**
     * Iterate through intsances json body, filter if the module instance is of type
     * "Process Interaction", "Process Documentation" or "velnonex WebApp".
     *
     * @param deployedInstanceReponse
     * @return
     * @throws IOException
     */
    public Map<String, List<BPCDeployedInstancesPOJO>> getDeployedModuleInstancesFromBPC(Response deployedInstanceReponse)
            throws IOException {
        TRACER.info("Start :getDeployedModuleInstancesFromBPC, Method to get the list of deployed mdoule instances");
        final JSONObject jsonStringObj = new JSONObject(deployedInstanceReponse.getEntityAsText());
        final JSONArray jsonSettingsArray = (JSONArray) jsonStringObj.get("modules");
        // These variables live outside both loops. deployedModuleInstances is replaced for each
        // matching module. moduleName, moduleDescription and moduleUUID keep the last value seen,
        // so an instance lacking one of those settings reports the previous instance's value.
        List<BPCDeployedInstancesPOJO> deployedModuleInstances = null;
        String currentProcessEngineBackendId;
        String moduleName = null;
        String moduleDescription = null;
        String moduleInstanceId = null;
        String moduleUUID = null;
        boolean isInstanceTypeMatching = false;
        Map<String, List<BPCDeployedInstancesPOJO>> instancesMap = new HashMap<>();

        if (null != jsonSettingsArray && jsonSettingsArray.length() > 0) {
            for (int i = 0; i < jsonSettingsArray.length(); i++) {
                final JSONObject moduleInstancesJsonObj = jsonSettingsArray.getJSONObject(i);
                final HashMap<String, Object> result = new ObjectMapper()
                        .readValue(moduleInstancesJsonObj.toString(), HashMap.class);
                final String instanceType = result.get("moduleName").toString();

                // Only the three module types shown are read; every other module is passed over.
                if (instanceType.equals("Process Interaction") || instanceType.equals("Process Documentation")
                        || instanceType.equals("velnonex WebApp")) {

                    isInstanceTypeMatching = true;

                    //Create a list of matching Module instance.
                    deployedModuleInstances = new ArrayList<>();
                    // Starts as null for each module and is cleared again after each kept
                    // instance, so a backend id found in one instance does not mark the next.
                    currentProcessEngineBackendId = null;
                    final ArrayList moduleInstancesArray = (ArrayList) result.get("instances");

                    for (Object o : moduleInstancesArray) {
                        final Map moduleSettingMap = (Map) o;
                        final ArrayList settingList = (ArrayList) moduleSettingMap.get("settings");
                        for (Object value : settingList) {
                            final Map moduleInstanceAttr = (Map) value;

                            /**
                             * BE compares the process engine id, fetched from matchingBackendIds
                             * and compares with the module instance id.*
                             */
                            if (null != matchingBackendIds
                                    && matchingBackendIds.contains(moduleInstanceAttr.get("value"))
                                    && moduleInstanceAttr.get("_linkedInstanceType").equals("http_proxy")) {
                                // An instance is kept when any of its settings links to an
                                // http_proxy instance whose id is in matchingBackendIds. If
                                // several settings do, the last one wins.
                                currentProcessEngineBackendId = moduleInstanceAttr.get("value").toString();
                            }

                            // Description and name are recognised by their _label. A null value
                            // becomes a single space, not null.
                            if (null != moduleInstanceAttr.get("_label") && moduleInstanceAttr.get("_label").equals("CORE_SETTING_LABEL_MODULEHEADER_DESCRIPTION")) {
                                moduleDescription = moduleInstanceAttr.get("value") != null
                                        ? moduleInstanceAttr.get("value").toString()
                                        : " ";
                            }
                            if (null != moduleInstanceAttr.get("_label") && moduleInstanceAttr.get("_label").equals("CORE_SETTING_LABEL_MODULE_NAME")) {
                                moduleName = moduleInstanceAttr.get("value") != null
                                        ? moduleInstanceAttr.get("value").toString()
                                        : " ";
                            }

                            // Overwritten by every setting, so the id kept is the instanceId of
                            // the instance's last setting, or a single space when that setting has
                            // none.
                            moduleInstanceId = moduleInstanceAttr.get("instanceId") != null
                                    ? moduleInstanceAttr.get("instanceId").toString()
                                    : " ";

                            // The UUID comes from the setting named web_application_id; a null
                            // value becomes a single space.
                            if (moduleInstanceAttr.get("name") != null && moduleInstanceAttr.get("name").equals("web_application_id")) {
                                moduleUUID = moduleInstanceAttr.get("value") != null
                                        ? moduleInstanceAttr.get("value").toString()
                                        : " ";
                            }
                        }

                        // An instance none of whose settings linked to a matching backend is
                        // dropped.
                        if (StringUtil.isSet(currentProcessEngineBackendId)) {
                            //  Add current processengine matching backend, to module instanceList
                            deployedModuleInstances.add(bpcHelper.getMatchingModuleInstanceFields(instanceType, moduleName,
                                    moduleDescription, currentProcessEngineBackendId, moduleInstanceId, moduleUUID));
                            currentProcessEngineBackendId = null;
                        }
                    }
                }

                //  Create a map containing matching module instances
                if (isInstanceTypeMatching) {
                    // Each matched module's list is stored under the id that BPCDeploymentUtil
                    // maps its module name to. For example, a Process Interaction module with one
                    // kept instance gives {id: [that instance]}. A later module of the same type
                    // replaces the earlier list. If no id is found, the list is not stored and the
                    // flag stays set.
                    final Optional<String> instanceId = BPCDeploymentUtil.getModuleIdByModuleName(instanceType);
                    if (instanceId.isPresent()) {
                        instancesMap.put(instanceId.get(), deployedModuleInstances);
                        isInstanceTypeMatching = false;
                    }
                }
            }
        }
        TRACER.info("End :getDeployedModuleInstancesFromBPC, Method to get the list of deployed mdoule instances");
        return instancesMap;
    }

    /**
     * The method generate and construct the JSON body to create the new module
     * instance. Each configuration field is going to mapped to the JSON body. The
     * module instance should set back to the Json Object and that to will be set
     * back to list of Json objects, so that it can server as the body of HTTP
     * client request.
     *
     * @param instanceID
     * @param bpcPortalServerPOJO
     * @return
     * @throws VelnonexExternalException
     */

    private JSONObject getBodyToCreateBackendConnection(String instanceID, BPCPortalServerPOJO bpcPortalServerPOJO)
            throws VelnonexExternalException {
        TRACER.info(
                "Start: getBodyToCreateBackendConnection, Construct the Json object to create the module instance.");

        // Returns an empty object when the list is empty, which makes
        // invokeBPCToCreateBackEndConnection skip the request.
        JSONObject settingsJsonObject = new JSONObject();
        try {
            //Get the list of parameter/config field to create the backend configuration
            List<ModuleInstancePOJO> moduleInstancePOJOList = generateJsonToCreateBackendConnectionsModuleInstance(instanceID,
                    bpcPortalServerPOJO);

            if (!moduleInstancePOJOList.isEmpty()) {

                //Convert the list to Json Array
                ObjectMapper result = new ObjectMapper();
                // Jackson serialises the POJOs to a JSON array string, and org.json re-parses that
                // text so it can be placed inside a JSONObject.
                String jsonArrayModuleInstances = result.writeValueAsString(moduleInstancePOJOList);

                JSONArray moduleInstancesJsonArray = new JSONArray(jsonArrayModuleInstances);

                //Construct the JSON Body .
                JSONObject updateOrCreateJsonObj = new JSONObject();
                updateOrCreateJsonObj.put(UPDATE_OR_CREATE, moduleInstancesJsonArray);
                settingsJsonObject.put("settings", updateOrCreateJsonObj);
            }
        } catch (JsonProcessingException ex) {
            throw new VelnonexExternalException("Error while parsing module instances Json object:" + ex.getMessage());
        }
        TRACER.info(
                "End: getBodyToCreateBackendConnection, Construct the Json object to create the module instance.");
        return settingsJsonObject;

    }

    /**
     * The four objects keep the order in which they are built below.
     * invokeBPCToCreateIdentityProvider wraps this array in the settings body.
     */
    private JSONArray getBodyToCreateIdentityProviderJSON(String instanceId,
                                                          BPCPortalServerPOJO bpcPortalServerPOJO) {
        TRACER.info("Start: Create json body to create identity provider");
        JSONArray identityProviderJsonArray = new JSONArray();
        //composing identity provider
        JSONObject identityProviderObj = bpcHelper.composeIdentityProvider(instanceId);
        identityProviderJsonArray.put(identityProviderObj);

        //composing identity provider mappings backend
        JSONObject ipMappingObj = bpcHelper.composeIdendityProvideMappings(instanceId);
        identityProviderJsonArray.put(ipMappingObj);

        //composing identity provide url
        JSONObject ipUrl = bpcHelper.composeIdentityProviderUrl(instanceId,
                bpcPortalServerPOJO.getParsedProcessEngineUrl());
        identityProviderJsonArray.put(ipUrl);

        //composing identity provider module name
        JSONObject moduleName = bpcHelper.composeIdentityProviderModuleName(instanceId);
        identityProviderJsonArray.put(moduleName);
        TRACER.info("End: Create json body to create identity provider");
        return identityProviderJsonArray;

    }

    /**
     * The method return list of the parameter/configuration field details POJO which
     * is going to mapped while create the backend configuration
     *
     * @param instanceID
     * @param bpcPortalServerPOJO
     * @return moduleInstancePOJOList
     */
    private List<ModuleInstancePOJO> generateJsonToCreateBackendConnectionsModuleInstance(String instanceID,
                                                                                          BPCPortalServerPOJO bpcPortalServerPOJO) {
        TRACER.info("Start: generateJsonToCreateBackendConnectionsModuleInstance");

        // Holds fourteen settings for a new backend connection instance, all bound to instanceID.
        // Only connectionBaseUrl depends on the portal POJO, taking its parsed process engine URL.
        // The numeric settings are fixed: the proxy port is 80 and the connection timeout is 180.
        List<ModuleInstancePOJO> moduleInstancePOJOList = new ArrayList<>();

        moduleInstancePOJOList.add(bpcHelper.getBooleanTypeModuleInstance(instanceID, "filterSessionCookie", false,
                ModuleInstanceConstants.BPC_ADMIN_ROLES, "security", "CORE_SETTING_LABEL_FILTERSESSIONCOOKIE"));

        moduleInstancePOJOList.add(bpcHelper.getTextTypeModuleInstance(instanceID, "proxyServer", "text", "",
                ModuleInstanceConstants.BPC_ADMIN_ROLES, "proxy", "CORE_SETTING_LABEL_PROXYSERVER"));

        moduleInstancePOJOList.add(bpcHelper.getHttpHeaderModuleInstance(instanceID));

        moduleInstancePOJOList.add(bpcHelper.getTextTypeModuleInstance(instanceID, "moduleHeader_description", "text",
                "", ModuleInstanceConstants.BPC_ADMIN_BPC_USER_ROLES, "module",
                "CORE_SETTING_LABEL_MODULEHEADER_DESCRIPTION"));

        moduleInstancePOJOList.add(bpcHelper.getBooleanTypeModuleInstance(instanceID, "allowUntrustedConnections",
                false, ModuleInstanceConstants.BPC_ADMIN_ROLES, "security",
                "CORE_SETTING_LABEL_ALLOWUNTRUSTEDCONNECTIONS"));

        moduleInstancePOJOList.add(bpcHelper.getBooleanTypeModuleInstance(instanceID, "moduleHeader_enabled", true,
                ModuleInstanceConstants.BPC_ADMIN_BPC_USER_ROLES, "module", "CORE_SETTING_LABEL_MODULEHEADER_ENABLED"));

        moduleInstancePOJOList.add(bpcHelper.getBooleanTypeModuleInstance(instanceID, "injectSessionJwt", false,
                ModuleInstanceConstants.BPC_ADMIN_ROLES, "security", "CORE_SETTING_LABEL_INJECT_SESSION_JWT"));

        moduleInstancePOJOList.add(bpcHelper.getTextTypeModuleInstance(instanceID, "connectionUsername", "text", "",
                ModuleInstanceConstants.BPC_ADMIN_ROLES, "connection", "CORE_SETTING_LABEL_CONNECTIONUSERNAME"));

        moduleInstancePOJOList.add(bpcHelper.getIntTypeModuleInstance(instanceID, "proxyServerPort", 80, "proxy",
                "CORE_SETTING_LABEL_PROXYSERVERPORT"));

        moduleInstancePOJOList.add(bpcHelper.getTextTypeModuleInstance(instanceID, "connectionPassword", "password",
                "******", ModuleInstanceConstants.BPC_ADMIN_ROLES, "connection",
                "CORE_SETTING_LABEL_CONNECTIONPASSWORD"));

        moduleInstancePOJOList.add(bpcHelper.getTextTypeModuleInstance(instanceID, "module_name", "text",
                ModuleInstanceConstants.MODULE_NAME_VELNONEX_CONNECTION,
                ModuleInstanceConstants.BPC_ADMIN_BPC_USER_ROLES, "module", "CORE_SETTING_LABEL_MODULE_NAME"));

        moduleInstancePOJOList.add(bpcHelper.getTextTypeModuleInstance(instanceID, "connectionBaseUrl", "text",
                bpcPortalServerPOJO.getParsedProcessEngineUrl(), ModuleInstanceConstants.BPC_ADMIN_ROLES, "target",
                "CORE_SETTING_LABEL_CONNECTIONBASEURL"));

        moduleInstancePOJOList.add(bpcHelper.getIntTypeModuleInstance(instanceID, "connectionTimeout", 180,
                "connection", "CORE_SETTING_LABEL_CONNECTIONTIMEOUT"));

        moduleInstancePOJOList.add(bpcHelper.getTextTypeModuleInstance(instanceID, "module_iconCls", "icon",
                "x-fa fa-square-o", ModuleInstanceConstants.BPC_ADMIN_BPC_USER_ROLES, "module",
                "CORE_SETTING_LABEL_MODULE_ICONCLS"));

        TRACER.info("End: generateJsonToCreateBackendConnectionsModuleInstance");

        return moduleInstancePOJOList;

    }

    /**
     * Method to get the version of different modules fetching from BPC
     * configurations
     *
     * @param response
     * @return
     * @throws IOException
     */
    public Map<String, String> getModuleVersion(Response response) throws IOException {
        TRACER.info("Start: getModuleVersion, Method to module version which will be displayed in PortalDeployment screen");
        // Reads the loadedModules array and keeps only the versions of modules with id _core,
        // interaction, documentation or inubitwebapp. For example,
        // {"id":"interaction","version":"v2"} adds interaction -> v2. Entries with other ids are
        // skipped. An entry without an id, or a kept entry without a version, throws
        // NullPointerException.
        final JSONObject jsonObject = new JSONObject(response.getEntityAsText());
        final JSONArray jsonArray = jsonObject.getJSONArray("loadedModules");
        Map<String, String> versionMap = new HashMap<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            final JSONObject jsonObject1 = jsonArray.getJSONObject(i);
            final HashMap<String, Object> result = new ObjectMapper()
                    .readValue(jsonObject1.toString(), HashMap.class);

            if (result.get("id").equals("_core")
                    || result.get("id").equals("interaction")
                    || result.get("id").equals("documentation")
                    || result.get("id").equals("inubitwebapp")) {
                versionMap.put(result.get("id").toString(), result.get("version").toString());
            }
        }
        TRACER.info("End: getModuleVersion");
        return versionMap;
    }

    /**
     * Throws unless the status is 2xx and the response has a non-empty entity, so a GET reply with
     * no body is rejected even when successful. The message is the custom text followed by the
     * reason phrase, the description and the current local time, each on its own line.
     */
    public void validateRestletClientResponseStatusForGet(Response response, String customErrorMessage)
            throws VelnonexExternalException {

        final Status responseStatus = response.getStatus();
        if (!(responseStatus.getCode() >= 200 && responseStatus.getCode() < 300)
                || (null == response.getEntity() || response.getEntity().isEmpty())) {
            TRACER.error("Response error code:" + responseStatus.getDescription() + "," + customErrorMessage);
            StringBuilder errorMessage = new StringBuilder(customErrorMessage);
            errorMessage.append("\nError :").append(responseStatus.getReasonPhrase());
            errorMessage.append("\nError description : ");
            errorMessage.append(responseStatus.getDescription());
            errorMessage.append("\nTimestamp : " + LocalDateTime.now());

            throw new VelnonexExternalException(errorMessage.toString());
        }
    }

    /**
     * Validate the http response status line to check the response status is
     * success. If the response has content and the status is not success, throw
     * an error built from the response content.
     *
     * @throws VelnonexExternalException
     * @params - response, errorMessage
     */
    public void validateHttpClientResponse(HttpResponse deploymentResponse, String defaultErrorMessage, String hintMessage) throws VelnonexExternalException {
        final StatusLine responseStatus = deploymentResponse.getStatusLine();
        final HttpEntity responseEntity = deploymentResponse.getEntity();

        // The condition reduces to a body being present with a non-2xx status. A response without
        // an entity returns normally whatever its status. For example, a 404 with body
        // {"error":{"message":"m"}} and hint h throws "<default>\nError: Not Found\nError
        // description: m\nh". If the body yields no message text, the status line text is used
        // instead.
        if (null != responseEntity && ((responseStatus.getStatusCode() < 200 || responseStatus.getStatusCode() >= 300) || (null == responseEntity))) {
            TRACER.error("Response error code: " + responseStatus.getReasonPhrase() + "," + defaultErrorMessage);
            String errorDescription = getErrorDiscription(responseEntity);

            if (StringUtil.isNotSet(errorDescription)) {
                errorDescription = responseStatus.toString();
            }
            StringBuilder errorMessage = new StringBuilder(defaultErrorMessage);

            errorMessage.append("\nError: ").append(responseStatus.getReasonPhrase());
            errorMessage.append("\nError description: ").append(errorDescription);
            if (StringUtil.isSet(hintMessage)) {
                errorMessage.append("\n").append(hintMessage);
            }

            TRACER.error(errorMessage.toString());
            throw new VelnonexExternalException(errorMessage.toString());
        }
    }

    /**
     * Runs the same check as validateHttpClientResponse, with no hint. The exception carries only
     * the error description, for example just "m" for the body above, while the full text goes to
     * the log.
     */
    public void validateHttpClientResponseHttpProxy(HttpResponse deploymentResponse, String defaultErrorMessage) throws VelnonexExternalException {
        final StatusLine responseStatus = deploymentResponse.getStatusLine();
        final HttpEntity responseEntity = deploymentResponse.getEntity();

        if (null != responseEntity && ((responseStatus.getStatusCode() < 200 || responseStatus.getStatusCode() >= 300) || (null == responseEntity))) {
            TRACER.error("Response error code: " + responseStatus.getReasonPhrase() + "," + defaultErrorMessage);

            String errorDescription = getErrorDiscription(responseEntity);
            if (StringUtil.isNotSet(errorDescription)) {
                errorDescription =  responseStatus.toString();
            }

            StringBuilder errorMessage = new StringBuilder(defaultErrorMessage);
            errorMessage.append("\nError: ").append(responseStatus.getReasonPhrase());
            errorMessage.append("\nError description: ").append(errorDescription);
            TRACER.error(errorMessage.toString());
            throw new VelnonexExternalException(errorDescription);
        }
    }

    /**
     * Reads the whole entity in the platform default charset and returns error.message. An
     * IOException yields an empty string, while a body that is not JSON of that shape throws
     * JSONException out of the calling validator.
     */
    private String getErrorDiscription(HttpEntity responseEntity) {
        String errorDescription = "";
        try {
            errorDescription = (String) ((JSONObject) new JSONObject(IOUtils.toString(responseEntity.getContent(), Charset.defaultCharset())).get("error")).get("message");
        } catch (IOException e) {
            TRACER.debug(" Could not get message from the response entity ");
        }
        return errorDescription;
    }


    /**
     * Unlike the GET check, only the status is tested, so a 2xx DELETE with an empty body passes.
     * The message carries no timestamp.
     */
    public void validateRestletClientResponseStatusForDelete(Response response, String customErrorMessage)
            throws VelnonexExternalException {
        final Status responseStatus = response.getStatus();
        if (!(responseStatus.getCode() >= 200 && responseStatus.getCode() < 300)) {
            TRACER.error("Response error code:" + responseStatus.getDescription() + "," + customErrorMessage);
            StringBuilder errorMessage = new StringBuilder(customErrorMessage);
            errorMessage.append("\nError :").append(responseStatus.getReasonPhrase());
            errorMessage.append("\nError description : ");
            errorMessage.append(responseStatus.getDescription());

            throw new VelnonexExternalException(errorMessage.toString());
        }
    }

    /**
     * Returns the text between the first '(' and the next ')'. For example, "Main connection
     * (a1b2)" gives "a1b2", and "x (a) (b)" gives "a". Without '(' the substring call throws,
     * which is rethrown as VelnonexExternalException. With '(' but no closing ')' the result is
     * null.
     */
    public String parseBackendConnectionId(String backendConnectionId) throws VelnonexExternalException {
        TRACER.debugf("Start parseBackendConnectionId : Parse the backend connection to long type ");
        try {
            final int actualInstanceStartPos = backendConnectionId.indexOf('(');
            final int backendConnectionDisplayLength = backendConnectionId.length();
            backendConnectionId = backendConnectionId.substring(actualInstanceStartPos, backendConnectionDisplayLength);
            backendConnectionId = StringUtils.substringBetween(backendConnectionId, "(", ")");
        } catch (Exception ex) {
            TRACER.error("Error while parsing Backend connection id, Choose valid backend connection in PortalServer screen");
            throw new VelnonexExternalException("Error while parsing Backend connection id, Choose valid backend connection in PortalServer screen");
        }
        TRACER.debugf("End : parseBackendConnectionId to the long format");
        return backendConnectionId;
    }

    public List<BPCIdentityProviderPOJO> parseResponseToGetIdentityProviders(Response response)
            throws VelnonexExternalException {
        List<BPCIdentityProviderPOJO> identityProviders = new ArrayList<>();
        TRACER.info("Start: parseResponseToGetIdentityProviders(): Get all Identity providers from BPC");

        try {
            final JSONObject responseJson = new JSONObject(response.getEntityAsText());

            // The body must have an instancesCompact array. Any failure, including a missing key,
            // becomes VelnonexExternalException.
            final JSONArray instanceArray = responseJson.getJSONArray("instancesCompact");

            // Keeps only entries whose instanceType is exactly identity_provider, each giving a
            // POJO with instanceId as its id and instanceName as its name. An entry lacking
            // instanceType throws, and the whole call fails with VelnonexExternalException.
            if (null != instanceArray && 0 < instanceArray.length()) {
                for (int i = 0; i < instanceArray.length(); i++) {
                    final JSONObject instanceJsonObj = instanceArray.getJSONObject(i);

                    final HashMap<String, Object> result = new ObjectMapper()
                            .readValue(instanceJsonObj.toString(), HashMap.class);

                    if (result.get("instanceType").equals("identity_provider")) {
                        final BPCIdentityProviderPOJO identityProviderPOJO = new BPCIdentityProviderPOJO();
                        identityProviderPOJO.setId(result.get("instanceId").toString());
                        identityProviderPOJO.setName(result.get("instanceName").toString());
                        identityProviders.add(identityProviderPOJO);
                    }
                }
            }
            TRACER.debugf("List of identity providers form BPC %s: ", identityProviders.toString());

        } catch (IOException ex) {
            throw new VelnonexExternalException(
                    "IOException: while getting the identity provider from BPC" + ex.getMessage());
        } catch (Exception ex) {
            throw new VelnonexExternalException("Error while parsing the list of identity providers form BPC"
                    + ex.getMessage());
        }
        TRACER.info("End: parseResponseToGetIdentityProviders(): Get all Identity providers from BPC");

        return identityProviders;
    }

    /**
     * Parses a connector string whose fields are separated by @@@###: name, web app id, portal id,
     * then the optional JS connector flag, portlet context, div id, object name and archive path.
     * For example, "Orders@@@###g1@@@###P1" sets name Orders, web app id g1 and portal id p1, with
     * no JS connector step. Fewer than three fields, or any failure in the JS connector
     * deployment, becomes VelnonexExternalException.
     */
    public ModuleInstancePOJO updateWebAppToInstance(String webAppStr, ModuleInstancePOJO moduleInstancePOJO,
                                                     BPCPortalServerPOJO bpcPortalServerPOJO) throws VelnonexExternalException {
        TRACER.info("Start: updateWebAppToInstance(): update webapp details to the POJO class");
        final String[] webAppDetails = webAppStr.split("@@@###");
        try {
            TRACER.debug("Parse the WebApp connector string with the delimiter :");
            final String name = webAppDetails[0];
            final String webAppId = webAppDetails[1];
            final String portalId = webAppDetails[2];

            // The JS connector step runs before the name, id and portal id are set. If it fails,
            // those stay unchanged, while any JS fields it already set remain on the POJO.
            deployJSConnectorRefFromWebAppConnectorInBPC(moduleInstancePOJO, bpcPortalServerPOJO, webAppDetails);
            moduleInstancePOJO.setName(name);
            moduleInstancePOJO.set_webAppId(webAppId);
            moduleInstancePOJO.setPortalId(portalId.toLowerCase());
            return moduleInstancePOJO;
        } catch (Exception ex) {
            throw new VelnonexExternalException("Error while parsing WebAppConnector string " + ex.getMessage());
        }
    }

    private void deployJSConnectorRefFromWebAppConnectorInBPC(ModuleInstancePOJO moduleInstancePOJO, BPCPortalServerPOJO bpcPortalServerPOJO, String[] webAppDetails) throws IOException {
        // Field 3 switches the JS connector. Any non-empty value is stored as the flag, but only
        // the exact text "true" triggers copying the context, div id and object name and uploading
        // the archive.
        if (webAppDetails.length > 3 && StringUtil.isSet(webAppDetails[3])) {
            String useJSConnector = webAppDetails[3];
            moduleInstancePOJO.setIsJSConnector(useJSConnector);

            if ("true".equals(useJSConnector)) {
                getJSConnectorPortletContext(moduleInstancePOJO, webAppDetails);
                getJSConnectorObjectName(moduleInstancePOJO, webAppDetails);
                getJSConnectorDivId(moduleInstancePOJO, webAppDetails);

                deployJSConnectorWarFile(webAppDetails, bpcPortalServerPOJO);
            }
        }
    }

    /**
     * Field 4 is the portlet context; deployJSConnectorWarFile also uses it to name the uploaded
     * archive.
     */
    private void getJSConnectorPortletContext(ModuleInstancePOJO moduleInstancePOJO, String[] webAppDetails) {
        if (webAppDetails.length > 4 && StringUtil.isSet(webAppDetails[4])) {
            String jsPortalContext = webAppDetails[4];
            moduleInstancePOJO.setJsPortletContext(jsPortalContext);
        }
    }

    /**
     * Field 6 is the JS object name.
     */
    private void getJSConnectorObjectName(ModuleInstancePOJO moduleInstancePOJO, String[] webAppDetails) {
        if (webAppDetails.length > 6 && StringUtil.isSet(webAppDetails[6])) {
            String jsObject = webAppDetails[6];
            moduleInstancePOJO.setJsObjectName(jsObject);
        }
    }

    /**
     * Field 5 is the div id. The three helpers are called in the order 4, 6, 5, but each reads
     * only its own field, so the order has no effect.
     */
    private void getJSConnectorDivId(ModuleInstancePOJO moduleInstancePOJO, String[] webAppDetails) {
        if (webAppDetails.length > 5 && StringUtil.isSet(webAppDetails[5])) {
            String divId = webAppDetails[5];
            moduleInstancePOJO.setJsDivId(divId);
        }
    }

    /**
     * Uploads the connector archive only when there is a server POJO and field 7 is non-empty. The
     * archive is read from the repository of the user named in the third element of its '/'-split
     * path: "/x/u1/c.war" splits to ["", "x", "u1", "c.war"], giving u1. A path with fewer
     * elements throws ArrayIndexOutOfBoundsException, which updateWebAppToInstance wraps.
     */
    private void deployJSConnectorWarFile(String[] webAppDetails, BPCPortalServerPOJO bpcPortalServerPOJO) throws IOException {
        if (null != bpcPortalServerPOJO) {
            if (webAppDetails.length > 7 && StringUtil.isSet(webAppDetails[7])) {
                // The upload's file name is field 4 plus .war: orders gives orders.war, and an
                // empty field 4 gives just .war.
                String portletContext = webAppDetails[4] != null ? webAppDetails[4] + ".war" : "test.war";
                String jsConnectorArchivePath = webAppDetails[7];
                String[] value = jsConnectorArchivePath.split("/");
                String userName = value[2];

                final InputStream warInputStream = GenericRepositoryAccess
                        .getInstance(userName)
                        .getInputStream(jsConnectorArchivePath, null);

                // The import path is appended directly, so the portal server URL must end with
                // '/'.
                String requestUri = bpcPortalServerPOJO.getPortalServerUrl() + "cxf/bpc-deployment/deployment/bundles/import";
                configureAndDeployJSConnectorWarFileInBPC(bpcPortalServerPOJO, requestUri,
                        warInputStream, portletContext);
            }
        }
    }

    /**
     * Wraps the repository stream as a single "file" part named after the archive. The stream is
     * read while the request is sent.
     */
    private void configureAndDeployJSConnectorWarFileInBPC(BPCPortalServerPOJO bpcPortalServerPOJO, String requestUri,
                                                           InputStream warInputStream, String fileName) throws IOException {
        final MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.addPart("file", new InputStreamBody(warInputStream, fileName));
        deployJarAndWarFilesInKaraf(bpcPortalServerPOJO, requestUri, entityBuilder);
    }

    /**
     * Shared multipart POST with deployment headers. It uses its own default client, which is
     * closed afterwards, and returns nothing, so only an IOException from sending reaches the
     * caller.
     */
    private void deployJarAndWarFilesInKaraf(BPCPortalServerPOJO bpcPortalServerPOJO, String requestUri,
                                             MultipartEntityBuilder entitybuilder) throws IOException {
        HttpEntity mutiPartHttpEntity = entitybuilder.build();
        RequestBuilder reqbuilder = RequestBuilder.post(requestUri);
        entitybuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        reqbuilder.setEntity(mutiPartHttpEntity);

        HttpUriRequest multipartRequest = bpcHelper.setRequestHeadersForDeployment(reqbuilder, bpcPortalServerPOJO);

        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            httpclient.execute(multipartRequest);
        }
    }

    /**
     * Reads the Portlet XML, where the name attribute, displayDiagramTypes and userGroup are
     * required. A missing one makes selectSingleNode return null and getStringValue throw, which
     * is wrapped as VelnonexExternalException. Diagram types go into _label and the user group
     * into _group. The default diagram attribute is optional and becomes an empty string when
     * absent.
     */
    public ModuleInstancePOJO parseDocXmlToInstance(String docXml, ModuleInstancePOJO moduleInstancePOJO)
            throws VelnonexExternalException {
        TRACER.info("Start: parseDocXmlToInstance(): Parse documentation module instance");
        try {
            Document xslDocument = XmlUtil.parseTextAsDocument(docXml);
            String name = xslDocument.selectSingleNode("/Portlet/@name").getStringValue();
            String diagramTypes = xslDocument.selectSingleNode("/Portlet/displayDiagramTypes").getStringValue();
            String userGroup = xslDocument.selectSingleNode("/Portlet/userGroup").getStringValue();
            String displayDiagram = "";

            // Check if the document xml contain the displayDiagram attribute
            Node node = xslDocument.selectSingleNode("/Portlet/displayDiagram/@diagramToDisplayByDefault");
            if (node != null) {
                displayDiagram = node.getStringValue();
            }
            moduleInstancePOJO.setName(name);
            moduleInstancePOJO.set_group(userGroup);
            moduleInstancePOJO.set_label(diagramTypes);
            moduleInstancePOJO.set_displayDiagram(displayDiagram);
            return moduleInstancePOJO;
        } catch (Exception ex) {
            throw new VelnonexExternalException("Error while parsing documentation module xml " + ex.getMessage());
        }
    }

    public boolean getIdpVelnonexSettings(Response response) throws VelnonexExternalException {

        // Returns true when at least one of the required rights is not granted to the velnonex
        // identity provider. It also returns true when settings is empty or no such provider
        // exists.
        TRACER.info("Start: parseResponseToGetIdentityProviders(): Get all Identity providers from BPC");

        // Copied into a LinkedList because the list from Arrays.asList is fixed-size, and
        // removeAll would throw UnsupportedOperationException when it has to remove an element.
        // Granted rights are removed below, so whatever remains is missing.
        List<String> staticArrayList = new LinkedList<>(Arrays.asList(ModuleInstanceConstants.IP_MAPPINGS_ASSIGNED_RIGHTS_VALUES));

        final JSONObject responseJson = new JSONObject(response.getEntityAsText());

        final JSONArray instanceArray = responseJson.getJSONArray("settings");

        if (null != instanceArray && 0 < instanceArray.length()) {

            Optional<JSONObject> idpIPJSONObj = bpcHelper.getVelnonexIdp(instanceArray);
            if (idpIPJSONObj.isPresent()) {
                final List<String> bpcUserRights = bpcHelper.parseIdpVelnonexToGetBPCUserRights(idpIPJSONObj.get());
                TRACER.debug("Available bpcuser rights are:" + bpcUserRights.toString());

                // For example, required rights {r1, r2} with granted {r1, r3} leave {r2}, so the
                // result is true; granting both leaves nothing and gives false.
                staticArrayList.removeAll(bpcUserRights);
            }
        }
        TRACER.info("End: parseResponseToGetIdentityProviders(): Get all Identity providers from BPC");
        return !staticArrayList.isEmpty();
    }

    /**
     * Returns the value of the first settings entry whose id matches
     * _core_noinstance_identityProviderBackendConnection ignoring case, or an empty string when
     * none does. Parsing failures become VelnonexExternalException. These include a missing
     * settings array, an entry without an id, and a matching entry with a null value.
     */
    public String parseResponseToGetIdpConfiguredInBPC(Response response) throws VelnonexExternalException {

        String idpValue = "";
        TRACER.info("Start: parseResponseToGetIdpConfiguredInBPC(): Get Configured idp from BPC core service");

        try {
            final JSONObject responseJson = new JSONObject(response.getEntityAsText());

            final JSONArray settingsJSONArray = responseJson.getJSONArray("settings");

            if (null != settingsJSONArray && 0 < settingsJSONArray.length()) {
                for (int i = 0; i < settingsJSONArray.length(); i++) {
                    final JSONObject setttingsJSONObj = (JSONObject) settingsJSONArray.get(i);
                    final HashMap<String, Object> settingMap = new ObjectMapper()
                            .readValue(setttingsJSONObj.toString(), HashMap.class);

                    if (settingMap.get("id").toString()
                            .equalsIgnoreCase("_core_noinstance_identityProviderBackendConnection")) {
                        idpValue = settingMap.get("value").toString();
                        return idpValue;
                    }
                }

            }
        } catch (IOException ex) {
            throw new VelnonexExternalException(
                    "IOException: while getting the configured identity provider from BPC core service:" + ex.getMessage());
        } catch (Exception ex) {
            throw new VelnonexExternalException(
                    "Error while getting the configured identity provider from BPC core service:" + ex.getMessage());

        }

        TRACER.debug("Configured identity provider in BPC is:" + idpValue);
        return idpValue;
    }

    /**
     * Searches the workflow engine's web application logins for a module whose name equals
     * bpcInstanceModuleName ignoring case, and returns that entry's key. It returns an empty
     * string when none matches or the map is null. With several matches, the first met in the
     * map's iteration order wins.
     */
    public String getWebApplicationModuleStr(String bpcInstanceModuleName) {

        final Map<String, WorkflowModuleData> webAppGUIDs = IBISController.getInstance().getWorkflowEngine()
                .getWebApplicationLogins();
        if (webAppGUIDs != null) {
            for (Iterator<Map.Entry<String, WorkflowModuleData>> it = webAppGUIDs.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, WorkflowModuleData> entry = it.next();
                String guid = entry.getKey();
                WorkflowModuleData moduleData = entry.getValue();
                if (bpcInstanceModuleName.equalsIgnoreCase(moduleData.getModuleNameObject().getName())) {
                    return guid;
                }
            }
        }
        return "";
    }

    /**
     * Drops the last two characters of the string from getVersionString(false), so abcdef gives
     * abcd. A string shorter than two characters makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public static String getVelnonexVersion() {
        IBISVersion ibisVersion = IBISVersion.getActualVersion();
        String velnonexVersion = ibisVersion.getVersionString(false);
        velnonexVersion = velnonexVersion.substring(0, velnonexVersion.length() - 2);
        return velnonexVersion;
    }
}
