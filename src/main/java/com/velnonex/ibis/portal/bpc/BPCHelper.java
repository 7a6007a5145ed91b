/*
 * Builds the HTTP requests and JSON payloads that deploy and configure modules on a BPC portal
 * server, and reads that server's JSON replies back into plain Java values. Request helpers take
 * an Apache HttpClient RequestBuilder, build it, and then set API-key and origin headers on the
 * finished request; a separate helper supplies the client and the timeouts those requests run
 * under. Setting builders produce objects of one shared shape (id, name, type, value, moduleId,
 * instanceId, instanceType, group, read and write roles, label), either as ModuleInstancePOJO
 * instances or directly as org.json objects. Task-list settings are read from an XSL stylesheet
 * parsed with dom4j, and server replies are converted through Jackson into maps before fields are
 * compared. The only mutable state is the deploy path kept in a field, and getBPCKarafDeployPath
 * overwrites it on each call.
 */
package com.velnonex.ibis.portal.bpc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.portal.bpc.pojo.BPCDeployedInstancesPOJO;
import com.velnonex.ibis.portal.bpc.pojo.BPCPortalServerPOJO;
import com.velnonex.ibis.portal.bpc.pojo.ModuleInstanceConstants;
import com.velnonex.ibis.portal.bpc.pojo.ModuleInstancePOJO;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISTracer;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.DefaultElement;
import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.Response;

/**
 * Apart from the file field, every method builds its result fresh from its arguments, fixed
 * strings and ModuleInstanceConstants, so the methods can be called in any order and do not depend
 * on each other's earlier calls.
 */
public class BPCHelper {
    /**
     * One static tracer is shared by all instances; most methods log their start and end at info
     * level and intermediate results at debug level.
     */
    public static final IBISTracer TRACER = IBISTracer.getTracer(BPCHelper.class);
    /**
     * Holds the path most recently returned by getBPCKarafDeployPath. It stays null until that
     * method first runs, and no other method in this class reads it.
     */
    String file = null;

    /**
     * Resolves the path of the given file in the BPC modules directory of the portal.
     *
     * @param fileName
     * @return the canonical or absolute path
     */
    public String getBPCKarafDeployPath(final String fileName) {
        TRACER.info("Start: getBPCKarafDeployPath");
        // Climbs two directories above the IBIS root and then descends into portal/bpc_modules.
        // For example, a root of /srv/a/b with fileName m.jar resolves to
        // /srv/portal/bpc_modules/m.jar. The string mixes a literal forward slash with
        // File.separator.
        final TFile karafDeployPath = new TFile(IBISController.getIBISRootDirectory() + "/../../portal"
                + File.separator + "bpc_modules" + File.separator + fileName);
        // TrueZIP returns the canonical path when it can be resolved and the absolute path
        // otherwise, so the ".." segments are collapsed only in the canonical case. The same value
        // is also stored in the field.
        file = karafDeployPath.getCanOrAbsPath();
        TRACER.debug("BPC modules deploy path :" + karafDeployPath.getCanOrAbsPath());
        TRACER.info("End: getBPCKarafDeployPath");
        return file;
    }

    /**
     * Get all the default task list params.
     */
    public List<String> getDefaultTaskListParams() {
        TRACER.info("Start : getDefaultTasklistParams");
        List<String> taskListProperties = new ArrayList<>();
        taskListProperties.add("pageRows");
        taskListProperties.add("directLockAndUnlock");
        taskListProperties.add("directDelegateToAll");
        taskListProperties.add("directToDelegate");
        taskListProperties.add("directSubmit");
        taskListProperties.add("refreshSeconds");
        taskListProperties.add("lockedTasksEnabled");
        taskListProperties.add("staticEntries");
        taskListProperties.add("timeoutWarningInPercent");
        taskListProperties.add("adHocStarter");
        taskListProperties.add("masterDetailView");
        taskListProperties.add("masterViewPosition");
        taskListProperties.add("masterViewSize");
        taskListProperties.add("pagingBarAtTop");
        taskListProperties.add("enableDIN5007Sort");
        taskListProperties.add("taskDetailView");
        taskListProperties.add("taskDetailPosition");
        taskListProperties.add("taskDetailSize");
        TRACER.info("End : getDefaultTasklistParams");
        return taskListProperties;
    }

    /**
     * Method to get the backend module from the list of module instances present in BPC portal server.
     *
     * @param jsonArray
     * @throws IOException
     */
    public Map<String, Object> getBackendConnectionModule(final JSONArray jsonArray) throws IOException {
        TRACER.info("Start : getBackendConnectionModule");
        // A null or empty array skips the loop and returns null, which is the same result as an
        // array in which no entry matches.
        if (null != jsonArray && 0 < jsonArray.length()) {
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                // Each element is converted to its JSON text and read back by Jackson into a plain
                // map, with nested objects as maps and arrays as lists. The map, not the original
                // JSONObject, is what the caller receives.
                final HashMap<String, Object> result = new ObjectMapper()
                        .readValue(jsonObject1.toString(), HashMap.class);
                // The first entry whose moduleId is backendconnection wins, and any later entries
                // with the same moduleId are never examined. The end trace below is reached only
                // when nothing matched.
                if (result.get("moduleId").equals("backendconnection")) {
                    TRACER.debug("Found Backend module instance");
                    return result;
                }
            }
        }
        TRACER.info("End : getBackendConnectionModule");
        return null;
    }

    /**
     * Method to create the CloseableHttpClient object and set the timeout parameters
     */
    public CloseableHttpClient getHttpClientWithTimeOutParams() {
        TRACER.info("Start :getHttpClientWithTimeOutParams ");
        int timeout = 20;
        // The timeout is given in seconds and converted to milliseconds: 20 × 1000 = 20000 ms. The
        // same value applies to opening a connection, to waiting for a connection from the pool,
        // and to the socket wait between incoming data packets.
        RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout * 1000)
                .setConnectionRequestTimeout(timeout * 1000).setSocketTimeout(timeout * 1000).build();
        // This config becomes the default for every request the client executes. The returned
        // client is a CloseableHttpClient, so the caller owns it and has to close it.
        CloseableHttpClient client = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
        TRACER.info("End :getHttpClientWithTimeOutParams ");
        return client;
    }

    /**
     * Method to set the required headers in request to deploy modules in bpc server.
     *
     * @param reqbuilder
     */
    public HttpUriRequest setRequestHeadersForDeployment(final RequestBuilder reqbuilder,
                                                         final BPCPortalServerPOJO bpcPortalServerPOJO) {
        TRACER.info("Start : setRequestHeadersForDeployment");
        // The builder is built first and the headers are set on the finished request. setHeader
        // replaces any header of the same name that the builder already carried.
        HttpUriRequest multipartRequest = reqbuilder.build();
        // All four headers are taken unchanged from the POJO: the API key, the initiating user,
        // the portal server URL and the server UUID. Unlike the instance-creation variant, this
        // method sets no Content-Type, so any content type comes from what the builder holds.
        multipartRequest.setHeader("X-APIKey", bpcPortalServerPOJO.getApikey());
        multipartRequest.setHeader("X-InitiatedByUser", bpcPortalServerPOJO.getUserId());
        multipartRequest.setHeader("X-InitiatedFromServerName",
                bpcPortalServerPOJO.getPortalServerUrl());
        multipartRequest.setHeader("X-InitiatedFromServerUUID",
                bpcPortalServerPOJO.getUuid());
        TRACER.info("End : setRequestHeadersForDeployment");
        return multipartRequest;
    }

    /**
     * Method to set the required headers in request to create the module instances in bpc server.
     *
     * @param requestBuilder
     */
    public HttpUriRequest setRequestHeadersForDeployedModuleInstanceCreation(final RequestBuilder requestBuilder,
                                                                             final BPCPortalServerPOJO bpcPortalServerPOJO) {
        TRACER.info("Start : setRequestHeadersForDeployedModuleInstanceCreation");
        HttpUriRequest multipartRequest = requestBuilder.build();
        // Only the API key and the server name are sent here, not the user or the UUID that the
        // deployment request carries.
        multipartRequest.setHeader("X-APIKey", bpcPortalServerPOJO.getApikey());
        multipartRequest.setHeader("X-InitiatedFromServerName",
                bpcPortalServerPOJO.getPortalServerUrl());
        // The JSON content type matches a JSON body, such as the setting arrays built by the
        // generate methods below.
        multipartRequest.setHeader("Content-Type", "application/json");
        TRACER.info("End : setRequestHeadersForDeployedModuleInstanceCreation");
        return multipartRequest;
    }

    /**
     * Method to set the required headers in request to check the user credential test for backend service connection.
     *
     * @param requestBuilder
     */
    public HttpUriRequest setRequestHeaderUserCredTestBackendConn(final RequestBuilder requestBuilder) {
        TRACER.info("Start : setRequestHeaderUserCredTestBackendConn");
        HttpUriRequest multipartRequest = requestBuilder.build();
        // Only the form content type is set on this request. No API key header is added.
        multipartRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
        TRACER.info("End : setRequestHeaderUserCredTestBackendConn");
        return multipartRequest;
    }

    /**
     * Method to set the required headers in request to forward the cookies to BPC Server protected rest services.
     *
     * @param requestBuilder
     */
    public HttpUriRequest setRequestHeadersForCookies(final RequestBuilder requestBuilder, final String apiKey) {
        TRACER.info("Start and End: setRequestHeadersForCookies");
        // No cookie header is set here; the only header added is X-APIKey. The body of this method
        // is identical to setRequestHeaderToDeleteModuleInstance.
        HttpUriRequest httpUriRequest = requestBuilder.build();
        httpUriRequest.setHeader("X-APIKey", apiKey);
        return httpUriRequest;
    }

    /**
     * Method to set the required headers in request to delete module instance from BPC Server protected rest services.
     *
     * @param requestBuilder
     */
    public HttpUriRequest setRequestHeaderToDeleteModuleInstance(final RequestBuilder requestBuilder,
                                                                 final String apiKey) {
        TRACER.info("Start and End: setRequestHeaderToDeleteModuleInstance");
        // Uses the same steps as the cookie variant: build the request, then set the key header.
        HttpUriRequest httpUriRequest = requestBuilder.build();
        httpUriRequest.setHeader("X-APIKey", apiKey);
        return httpUriRequest;
    }

    /**
     * Method to set the required headers in request to create the API Key for BPC Arbeitsschritt.
     *
     * @param requestBuilder
     */
    public HttpUriRequest setRequestHeaderForAPICreationInBPC(final RequestBuilder requestBuilder,
                                                              final String sessionId,
                                                              final String csrfTocken) {
        TRACER.info("Start and End: setRequestHeaderForAPICreationInBPC");
        HttpUriRequest multipartRequest = requestBuilder.build();
        // The X-APIKey header carries the session id passed in, not an API key. It is sent
        // together with a JSON content type and the X-Csrf-Token header holding the token passed
        // in.
        multipartRequest.setHeader("X-APIKey", sessionId);
        multipartRequest.setHeader("Content-Type", "application/json");
        multipartRequest.setHeader("X-Csrf-Token", csrfTocken);
        return multipartRequest;
    }

    /**
     * Method to create the module instance object with type as int.
     *
     * @param name
     * @param value
     */
    public ModuleInstancePOJO getIntTypeModuleInstance(final String instanceID,
                                                       final String name,
                                                       final int value,
                                                       final String proxyGroup,
                                                       final String proxyServerPortLabel) {
        TRACER.info("Start : getIntTypeModuleInstance ");
        // Every proxy-setting builder below fixes moduleId to backendconnection and instanceType
        // to http_proxy. Only name, type, value, group, roles and label differ between them.
        ModuleInstancePOJO intTypeModuleInstance = new ModuleInstancePOJO();
        intTypeModuleInstance.setName(name);
        intTypeModuleInstance.setType("int");
        intTypeModuleInstance.setValue(value);
        intTypeModuleInstance.setModuleId("backendconnection");
        intTypeModuleInstance.setInstanceId(instanceID);
        intTypeModuleInstance.setInstanceType("http_proxy");
        // Read and write roles are fixed to the admin constant in this builder, whereas the
        // boolean and text builders take the roles as an argument.
        intTypeModuleInstance.set_writeableByRoles(ModuleInstanceConstants.BPC_ADMIN_ROLES);
        intTypeModuleInstance.set_group(proxyGroup);
        intTypeModuleInstance.set_readableByRoles(ModuleInstanceConstants.BPC_ADMIN_ROLES);
        // The id is derived from values set earlier, so moduleId, instanceId and name have to be
        // set before this line. For example, instance x1 with name port gives
        // backendconnection_x1_port.
        intTypeModuleInstance
                .setId(intTypeModuleInstance.getModuleId() + "_"
                        + intTypeModuleInstance.getInstanceId()
                        + "_" + intTypeModuleInstance.getName());
        intTypeModuleInstance.set_label(proxyServerPortLabel);
        TRACER.info("End : getIntTypeModuleInstance ");
        return intTypeModuleInstance;
    }

    /**
     * Method to construct the module instance with name httpHeaderFilter and type as JSON.
     * @param instanceID
     */
    public ModuleInstancePOJO getHttpHeaderModuleInstance(final String instanceID) {
        TRACER.info("Start : getHttpHeaderModuleInstance");
        ModuleInstancePOJO httpHeaderFilter = new ModuleInstancePOJO();
        httpHeaderFilter.setName("httpHeaderFilter");
        httpHeaderFilter.setType("json");
        // The value is the header-filter constant from ModuleInstanceConstants. Name, group and
        // label are fixed, so only the instance id varies between calls.
        httpHeaderFilter.setValue(ModuleInstanceConstants.XFRAME_OPTIONS);
        httpHeaderFilter.setModuleId("backendconnection");
        httpHeaderFilter.setInstanceId(instanceID);
        httpHeaderFilter.setInstanceType("http_proxy");
        httpHeaderFilter.set_writeableByRoles(ModuleInstanceConstants.BPC_ADMIN_ROLES);
        httpHeaderFilter.set_group("proxy");
        httpHeaderFilter.set_readableByRoles(ModuleInstanceConstants.BPC_ADMIN_ROLES);
        // Because the name is fixed, the id is always
        // backendconnection_<instanceID>_httpHeaderFilter.
        httpHeaderFilter
                .setId(httpHeaderFilter.getModuleId() + "_"
                        + httpHeaderFilter.getInstanceId()
                        + "_" + httpHeaderFilter.getName());
        httpHeaderFilter
                .set_label("CORE_SETTING_LABEL_HTTPHEADERFILTER");
        TRACER.info("End :  getHttpHeaderModuleInstance");
        return httpHeaderFilter;
    }

    /**
     * Method to create the module instance object with type as boolean.
     *
     * @param name
     * @param isTrueOrFalse
     */
    public ModuleInstancePOJO getBooleanTypeModuleInstance(final String instanceID, final String name,
                                                           final boolean isTrueOrFalse,
                                                           final String[] bpcAdminRoles,
                                                           final String securityGroup,
                                                           final String allowUntrustedConnectionsLabel) {
        TRACER.info("Start : getBooleanTypeModuleInstance");
        ModuleInstancePOJO booleanTypeModuleInstance = new ModuleInstancePOJO();
        booleanTypeModuleInstance.setName(name);
        booleanTypeModuleInstance.setType("boolean");
        // The boolean is stored as given. Both the read and the write role lists receive the same
        // bpcAdminRoles array below.
        booleanTypeModuleInstance.setValue(isTrueOrFalse);
        booleanTypeModuleInstance.setModuleId("backendconnection");
        booleanTypeModuleInstance.setInstanceId(instanceID);
        booleanTypeModuleInstance.setInstanceType("http_proxy");
        booleanTypeModuleInstance.set_writeableByRoles(bpcAdminRoles);
        booleanTypeModuleInstance.set_group(securityGroup);
        booleanTypeModuleInstance.set_readableByRoles(bpcAdminRoles);
        // The id follows the same moduleId_instanceId_name pattern as the other builders, so two
        // settings with the same name and instance get the same id.
        booleanTypeModuleInstance
                .setId(booleanTypeModuleInstance.getModuleId() + "_"
                        + booleanTypeModuleInstance.getInstanceId()
                        + "_" + booleanTypeModuleInstance.getName());
        booleanTypeModuleInstance.set_label(allowUntrustedConnectionsLabel);
        TRACER.info("End : getBooleanTypeModuleInstance");
        return booleanTypeModuleInstance;
    }

    /**
     * Method to create the module instance object with type as text.
     *
     * @param name
     * @param value
     */
    public ModuleInstancePOJO getTextTypeModuleInstance(final String instanceID,
                                                        final String name,
                                                        final String type,
                                                        final String value,
                                                        final String[] bpcAdminRoles,
                                                        final String proxyGroup,
                                                        final String proxyServerLabel) {
        TRACER.info("Start : getTextTypeModuleInstance");
        ModuleInstancePOJO textTypeModuleInstance = new ModuleInstancePOJO();
        textTypeModuleInstance.setName(name);
        // The caller-chosen type string is stored unchanged. Only the value is restricted to a
        // String by this signature.
        textTypeModuleInstance.setType(type);
        textTypeModuleInstance.setValue(value);
        textTypeModuleInstance.setModuleId("backendconnection");
        textTypeModuleInstance.setInstanceId(instanceID);
        textTypeModuleInstance.setInstanceType("http_proxy");
        textTypeModuleInstance.set_writeableByRoles(bpcAdminRoles);
        textTypeModuleInstance.set_group(proxyGroup);
        textTypeModuleInstance.set_readableByRoles(bpcAdminRoles);
        // The id is derived the same way as in the other builders; for instance x1 and name host
        // it is backendconnection_x1_host.
        textTypeModuleInstance
                .setId(textTypeModuleInstance.getModuleId() + "_"
                        + textTypeModuleInstance.getInstanceId()
                        + "_" + textTypeModuleInstance.getName());
        textTypeModuleInstance.set_label(proxyServerLabel);
        TRACER.info("End : getTextTypeModuleInstance");
        return textTypeModuleInstance;
    }

    /**
     * Method to generate the complete JSON object to create all the required module instance in bpc portal server to
     * get the connection.
     *
     * @param moduleInstancePOJO
     * @param taskListParamsJsonObj
     */
    public JSONArray generateJsonToCreateModuleInstance(final ModuleInstancePOJO moduleInstancePOJO,
                                                        final JSONObject taskListParamsJsonObj,
                                                        final JSONArray customFieldsJsonArray) {
        TRACER.info("Start :generateJsonToCreateModuleInstance ");
        // Entries are appended in a fixed order: backend link, module name, task-list
        // configuration, and then the optional custom fields. All of them share the POJO's
        // instance id, moduleId interaction and instanceType none.
        JSONArray moduleInstancesArray = new JSONArray();
        JSONObject linkedModuleInstance = new JSONObject();
        // JSONObject.NULL keeps the id key present with a JSON null. Putting a plain Java null
        // would remove the key instead.
        linkedModuleInstance.put("id", JSONObject.NULL);
        linkedModuleInstance.put("name", "proxy_id");
        linkedModuleInstance.put("type", "linkedModuleInstance");
        linkedModuleInstance.put("moduleId", "interaction");
        // The POJO's value is stored as its string form, so a null value throws at this point. The
        // POJO's name is used further down as the module_name value.
        linkedModuleInstance.put("value", moduleInstancePOJO.getValue().toString());
        linkedModuleInstance.put("instanceId", moduleInstancePOJO.getInstanceId());
        linkedModuleInstance.put("instanceType",
                "none");
        linkedModuleInstance.put("_linkedInstanceType",
                "http_proxy");
        linkedModuleInstance.put("_linkedModuleId",
                "backendconnection");
        // This link is writable only by admins but readable by admins and users. The other entries
        // in this array can be written by users as well.
        linkedModuleInstance.put("_writeableByRoles", ModuleInstanceConstants.BPC_ADMIN_ROLES);
        linkedModuleInstance.put("_group", "config");
        linkedModuleInstance
                .put("_readableByRoles", ModuleInstanceConstants.BPC_ADMIN_BPC_USER_ROLES);
        linkedModuleInstance.put("_label",
                "INTERACTION_SETTING_LABEL_BACKEND_CONNECTION");
        moduleInstancesArray.put(linkedModuleInstance);

        JSONObject moduleNameInstance = new JSONObject();
        moduleNameInstance.put("id", JSONObject.NULL);
        moduleNameInstance.put("name", "module_name");
        moduleNameInstance.put("type", "text");
        moduleNameInstance.put("moduleId", "interaction");
        moduleNameInstance.put("value", moduleInstancePOJO.getName());
        moduleNameInstance.put("instanceId", moduleInstancePOJO.getInstanceId());
        moduleNameInstance.put("instanceType",
                "none");
        moduleNameInstance
                .put("_writeableByRoles",
                        ModuleInstanceConstants.BPC_ADMIN_BPC_USER_ROLES);
        moduleNameInstance.put("_group", "module");
        moduleNameInstance
                .put("_readableByRoles",
                        ModuleInstanceConstants.BPC_ADMIN_BPC_USER_ROLES);
        moduleNameInstance
                .put("_label", "CORE_SETTING_LABEL_MODULE_NAME");
        moduleInstancesArray.put(moduleNameInstance);

        JSONObject taskListConfigParams = new JSONObject();
        taskListConfigParams.put("id", JSONObject.NULL);
        taskListConfigParams.put("name", "tasklist_configuration_params");
        taskListConfigParams.put("type", "json");
        // The task-list parameter object is nested as a JSON object, not serialised into a string.
        taskListConfigParams.put("value", taskListParamsJsonObj);
        taskListConfigParams.put("moduleId", "interaction");
        taskListConfigParams.put("instanceId", moduleInstancePOJO.getInstanceId());
        taskListConfigParams.put("instanceType",
                "none");
        taskListConfigParams
                .put("_writeableByRoles",
                        ModuleInstanceConstants.BPC_ADMIN_BPC_USER_ROLES);
        taskListConfigParams.put("_group", "module");
        taskListConfigParams
                .put("_readableByRoles",
                        ModuleInstanceConstants.BPC_ADMIN_BPC_USER_ROLES);
        taskListConfigParams.put("_label",
                "INTERACTION_SETTING_LABEL_TASKLIST_CONFIGURATION");
        moduleInstancesArray.put(taskListConfigParams);

        // Only null skips the fourth entry. An empty array, which constructTaskListCustomJsonArray
        // returns when the stylesheet has no translations, still adds an entry whose value is
        // {"Fields": []}.
        if (null != customFieldsJsonArray) {
            TRACER.debugf("Construct the JSON object for Tasklist custom fields");
            JSONObject jsonObject = new JSONObject();
            // The custom-field array is wrapped under the key Fields, so the setting's value is an
            // object and not a bare array.
            jsonObject.put("Fields", customFieldsJsonArray);
            JSONObject taskListCustomFields = new JSONObject();
            taskListCustomFields.put("id", JSONObject.NULL);
            taskListCustomFields.put("name", "taskList_custom_field_params");
            taskListCustomFields.put("type", "json");
            taskListCustomFields.put("value", jsonObject);
            taskListCustomFields.put("moduleId", "interaction");
            taskListCustomFields.put("instanceId", moduleInstancePOJO.getInstanceId());
            taskListCustomFields.put("instanceType",
                    "none");
            taskListCustomFields
                    .put("_writeableByRoles",
                            ModuleInstanceConstants.BPC_ADMIN_BPC_USER_ROLES);
            taskListCustomFields.put("_group", "module");
            taskListCustomFields
                    .put("_readableByRoles",
                            ModuleInstanceConstants.BPC_ADMIN_BPC_USER_ROLES);
            taskListCustomFields.put("_label",
                    "INTERACTION_SETTING_LABEL_TASKLIST_CUSTOM_FIELDS");
            moduleInstancesArray.put(taskListCustomFields);
        }
        TRACER.info("End :generateJsonToCreateModuleInstance ");
        return moduleInstancesArray;
    }

    /**
     * Populate the default tasklist params in the json object.
     *
     * @param key
     * @param value
     */
    public void populateDefaultTaskListParams(final String key, final String value,
                                              final JSONObject taskListParams) {
        // Seven keys keep the raw string, for example pageRows "20" or masterViewPosition. The
        // other eleven are parsed with Boolean.parseBoolean, which gives true only for "true" in
        // any letter case, so "yes", "1", an empty string or null all become false. A null key
        // makes the switch throw NullPointerException.
        switch (key) {
            case "pageRows":
                taskListParams.put(key, value);
                break;
            case "directLockAndUnlock":
                taskListParams.put(key, Boolean.parseBoolean(value));
                break;
            case "directDelegateToAll":
                taskListParams.put(key, Boolean.parseBoolean(value));
                break;
            case "directToDelegate":
                taskListParams.put(key, Boolean.parseBoolean(value));
                break;
            case "directSubmit":
                taskListParams.put(key, Boolean.parseBoolean(value));
                break;
            case "refreshSeconds":
                taskListParams.put(key, value);
                break;
            case "lockedTasksEnabled":
                taskListParams.put(key, Boolean.parseBoolean(value));
                break;
            case "staticEntries":
                taskListParams.put(key, Boolean.parseBoolean(value));
                break;
            case "timeoutWarningInPercent":
                taskListParams.put(key, value);
                break;
            case "adHocStarter":
                taskListParams.put(key, Boolean.parseBoolean(value));
                break;
            case "masterDetailView":
                taskListParams.put(key, Boolean.parseBoolean(value));
                break;
            case "masterViewPosition":
                taskListParams.put(key, value);
                break;
            case "masterViewSize":
                taskListParams.put(key, value);
                break;
            case "pagingBarAtTop":
                taskListParams.put(key, Boolean.parseBoolean(value));
                break;
            case "enableDIN5007Sort":
                taskListParams.put(key, Boolean.parseBoolean(value));
                break;
            case "taskDetailView":
                taskListParams.put(key, Boolean.parseBoolean(value));
                break;
            case "taskDetailPosition":
                taskListParams.put(key, value);
                break;
            case "taskDetailSize":
                taskListParams.put(key, value);
                break;
            default:
                // Keys outside the 18 known names are only logged, and taskListParams is left
                // unchanged.
                TRACER.info("Invalid params selected:" + key);
        }
    }

    /**
     * Method to parse the response to get the already deployed modules(jars/war which contains the XSL's)
     * get the bpc susbtantial modules(bpc-be-core.jar)
     *
     * @param response
     * @param deploymentModule deployment module request
     */
    public Set<String> parseAndGetDeployedModules(final Response response, final String deploymentModule,
                                                  final Map deployedBPCModuleVersions) throws IOException {
        // Besides returning the set of file names, this method fills the caller's
        // deployedBPCModuleVersions map with dotted version strings under fixed keys.
        TRACER.info("Parse and get the list of deployed modules from BPC");
        final HashSet<String> deployedModulesInBPC = new HashSet<>();
        // The whole response body is parsed as one JSON object. getJSONArray throws JSONException
        // if allBpcModules is missing or is not an array, so the null check below only guards the
        // empty case.
        final JSONObject jsonObject = new JSONObject(response.getEntityAsText());
        final JSONArray jsonArray = jsonObject.getJSONArray("allBpcModules");
        if (null != jsonArray && 0 < jsonArray.length()) {
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                // Each module entry is converted to a Jackson map so that its filename and version
                // can be read as plain values.
                HashMap<String, Object> result =
                        new ObjectMapper().readValue(jsonObject1.toString(), HashMap.class);
                // The deploymentModule label chooses which module family's backend jar and
                // frontend war are recorded. An unknown label records none of them, but the core
                // check below still runs for every entry.
                if (deploymentModule.equals("Process Interaction")) {
                    getDeployedInteractionModule(deployedModulesInBPC, result, deployedBPCModuleVersions);
                } else if (deploymentModule.equals("Process Documentation")) {
                    getDeployedDocumentationModule(deployedModulesInBPC, result, deployedBPCModuleVersions);
                } else if (deploymentModule.equals("velnonex WebApp")) {
                    getDeployedWebAppsModule(deployedModulesInBPC, result, deployedBPCModuleVersions);
                }
                // Core files are recorded in every case, but without a version, so the versions
                // map never gets a core entry.
                getDeployedCoreModule(deployedModulesInBPC, result);
            }
        }
        TRACER.debug("List of deployed modules are:" + deployedModulesInBPC.toString());
        return deployedModulesInBPC;
    }

    /**
     * Get the deployed module version in BPC
     *
     * @param result
     */
    private String getBPCDeployedModuleVersion(final HashMap<String, Object> result) {
        // Jackson turns the nested version object into a LinkedHashMap, which is a HashMap
        // subclass, so this cast succeeds.
        HashMap<String, String> deployedBPCModuleVersion =
                (HashMap<String, String>) result.get("version");
        StringJoiner versionComposer = new StringJoiner(".");
        // The parts are joined with dots in the order major, minor, micro; for example, 2, 5 and 1
        // give "2.5.1".
        versionComposer.add(String.valueOf(
                deployedBPCModuleVersion.get("major")))
                .add(String.valueOf(
                        deployedBPCModuleVersion.get("minor")))
                .add(String.valueOf(
                        deployedBPCModuleVersion.get("micro")));
        return versionComposer.toString();
    }

    private void getDeployedCoreModule(final HashSet<String> deployedModulesInBPC,
                                @SuppressWarnings("unchecked") final HashMap<String, Object> result) {
        // The core check matches only the two exact file names. Any other filename leaves the set
        // unchanged.
        if (result.get("filename").equals("bpc-be-core.jar")) {
            deployedModulesInBPC.add("bpc-be-core.jar");
        } else if (result.get("filename").equals("bpc-fe-core.war")) {
            deployedModulesInBPC.add("bpc-fe-core.war");
        }
    }

    private void getDeployedWebAppsModule(final HashSet<String> deployedModulesInBPC,
                                          @SuppressWarnings("unchecked") final HashMap<String, Object> result,
                                          final Map deployedBPCModuleVersions) {
        // Each family helper matches the exact backend jar or frontend war name, stores its
        // version under a fixed key, and records the file name in the set. The set keeps one copy
        // of each name, while the map keeps the last version seen for a key.
        if (result.get("filename").equals(
                "bpc-be-inubitwebapp.jar")) {
            deployedBPCModuleVersions.put("deployedBPCWebAppBEModule",
                    getBPCDeployedModuleVersion(result));
            deployedModulesInBPC.add("bpc-be-inubitwebapp.jar");
        } else if (result.get("filename").equals(
                "bpc-fe-inubitwebapp.war")) {
            deployedBPCModuleVersions.put("deployedBPCWebAppFEModule",
                    getBPCDeployedModuleVersion(result));
            deployedModulesInBPC.add("bpc-fe-inubitwebapp.war");
        }
    }

    private void getDeployedDocumentationModule(final HashSet<String> deployedModulesInBPC,
                                                @SuppressWarnings("unchecked") final HashMap<String,
                                                            Object> result,final Map deployedBPCModuleVersions) {
        // Same pattern for the documentation files. Here the war is added to the set before its
        // version is stored, which does not change the outcome.
        if (result.get("filename").equals(
                "bpc-be-documentation.jar")) {
            deployedBPCModuleVersions.put("deployedBPCDocumentationBEModule",
                    getBPCDeployedModuleVersion(result));
            deployedModulesInBPC.add("bpc-be-documentation.jar");
        } else if (result.get("filename").equals(
                "bpc-fe-documentation.war")) {
            deployedModulesInBPC.add("bpc-fe-documentation.war");
            deployedBPCModuleVersions.put("deployedBPCDocumentationFEModule",
                    getBPCDeployedModuleVersion(result));
        }
    }

    private void getDeployedInteractionModule(final HashSet<String> deployedModulesInBPC,
                                              @SuppressWarnings("unchecked") final HashMap<String, Object> result,
                                              final Map deployedBPCModuleVersions) {
        // Same pattern for the interaction files. The BE and FE keys keep the jar and war versions
        // apart in the shared map.
        if (result.get("filename").equals(
                "bpc-be-interaction.jar")) {
            deployedBPCModuleVersions.put("deployedBPCInteractionBEModule",
                    getBPCDeployedModuleVersion(result));
            deployedModulesInBPC.add("bpc-be-interaction.jar");
        } else if (result.get("filename").equals(
                "bpc-fe-interaction.war")) {
            deployedBPCModuleVersions.put("deployedBPCInteractionFEModule",
                    getBPCDeployedModuleVersion(result));
            deployedModulesInBPC.add("bpc-fe-interaction.war");
        }
    }

    /**
     * Method to construct taskListParamsJsonObj.
     *
     * @param xslDocument
     * @return JSONObject
     */
    public JSONObject constructTaskListJsonObj(final Document xslDocument) {
        TRACER.info("Start: constructTaskListJsonObj");
        final List<String> taskListProperties = getDefaultTaskListParams();
        // Only the name attributes of top-level xsl:param elements are selected, so params
        // declared inside templates are not read.
        final List<Node> params = xslDocument.selectNodes("/xsl:stylesheet/xsl:param/@name");
        final JSONObject taskListParamsJsonObj = new JSONObject();
        params.forEach(list -> {
            // Names outside the default list are skipped silently here, without the log line that
            // populateDefaultTaskListParams writes for unknown keys.
            if (taskListProperties.contains(list.getStringValue())) {
                // The attribute's parent is the xsl:param element, and its string value is the
                // text content. For example, <xsl:param name="pageRows">20</xsl:param> gives
                // "pageRows": "20", and directSubmit with the text true gives the boolean true. A
                // param set only through select has empty text and so yields "" or false, and a
                // repeated name overwrites the earlier value.
                populateDefaultTaskListParams(list.getStringValue(), list.getParent().getStringValue(),
                        taskListParamsJsonObj);
            }
        });
        TRACER.info("End: constructTaskListJsonObj");
        return taskListParamsJsonObj;
    }

    /**
     * Construct the Array which contains the custom fields for TaskList.
     *
     * @param xslDocument
     * @return JSONArray
     */
    public JSONArray constructTaskListCustomJsonArray(final Document xslDocument) {
        TRACER.info("Start: constructTaskListCustomJsonArray");
        // Selects the single top-level variable named translations. If it is missing or has no
        // content, the result is an empty array and never null.
        final Element element =
                (Element) xslDocument.selectSingleNode("/xsl:stylesheet/xsl:variable[@name='translations']");
        final JSONArray customFieldsArray = new JSONArray();
        if (null != element && !element.content().isEmpty()) {
            final List translationElements = element.content();
            translationElements.forEach(contentElement -> {
                // Text and comment nodes between the child elements, such as indentation, are
                // skipped so that each element becomes exactly one entry.
                if (contentElement instanceof Element) {
                    JSONObject customFieldJsonObj = new JSONObject();
                    // Each child element becomes an object with name, de and en. A missing
                    // attribute becomes an empty string, so every entry has all three keys.
                    customFieldJsonObj.put("name",
                            ((DefaultElement) contentElement).attributeValue("name", ""));
                    customFieldJsonObj.put("de",
                            ((DefaultElement) contentElement).attributeValue("de", ""));
                    customFieldJsonObj.put("en",
                            ((DefaultElement) contentElement).attributeValue("en", ""));
                    customFieldsArray.put(customFieldJsonObj);
                }
            });
        }
        TRACER.info("End: constructTaskListCustomJsonArray");
        return customFieldsArray;
    }

    /**
     * Construct the array which contains the filter for baseFilter method.
     *
     * @param xslDocument
     * @return JSONArray
     */
    public JSONArray constructTaskListBaseFilterJsonArray(final Document xslDocument) {
        TRACER.info("Start: constructTaskListBaseFilterJsonArray");
        final List<Node> elements =
                xslDocument.selectNodes("/xsl:stylesheet/xsl:variable[@name='baseFilter']/values");
        final JSONArray customFieldsArray = new JSONArray();
        elements.forEach(element -> {
            // hasContent is true even for text that is only whitespace, so a values element with
            // no child elements still adds an empty object.
            if (null != element && element.hasContent()) {
                final List translationElements = ((Element) element).content();
                JSONObject customFieldJsonObj = new JSONObject();
                translationElements.forEach(contentElement -> {
                    if (contentElement instanceof Element) {
                        // Each child's name attribute becomes a key and its value attribute
                        // becomes the value; for example, <f name="state" value="open"/> adds
                        // "state": "open". A repeated name keeps the last value.
                        customFieldJsonObj.put(((DefaultElement) contentElement).attributeValue(
                                "name", ""),
                                ((DefaultElement) contentElement).attributeValue("value", ""));
                    }
                });
                customFieldsArray.put(customFieldJsonObj);
            }
        });
        TRACER.info("End: constructTaskListBaseFilterJsonArray");
        return customFieldsArray;
    }

    /**
     * Construct the Value Object for API creation in BPC.
     */
    public JSONObject constructValueObjectForAPICreation(final String apiKey,
                                                         final String apiName,
                                                         final JSONObject existingAPIJsonObj) {
        JSONObject apiValueFieldJsonObj = new JSONObject();
        JSONObject apiValueJsonObj = new JSONObject();
        // These empty arrays serialise as [], so the new key entry grants no organisations and no
        // rights, only the admin roles.
        String[] assignedOrganisations = new String[0];
        String[] assignedRights = new String[0];
        apiValueFieldJsonObj.put("name", apiName);
        // issuedOn and expiresOn are both derived from this one UTC reading, so expiresOn is
        // exactly 365 days after issuedOn.
        OffsetDateTime currentTime = OffsetDateTime.now(ZoneOffset.UTC);
        OffsetDateTime currentOffsetTime = currentTime.plusDays(365);
        // Parsing the toString output gives back the same instant and offset. The formatter then
        // prints milliseconds followed by a literal Z, which matches the offset only because the
        // time is in UTC.
        OffsetDateTime dtOffset = OffsetDateTime.parse(currentOffsetTime.toString());
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        apiValueFieldJsonObj.put("expiresOn", fmt.format(dtOffset));
        apiValueFieldJsonObj.put("issuedFor", "velnonex-installer");
        apiValueFieldJsonObj.put("assignedRoles", ModuleInstanceConstants.BPC_ADMIN_ROLES);
        apiValueFieldJsonObj.put("assignedOrganisations", assignedOrganisations);
        apiValueFieldJsonObj.put("issuedBy", "bpcadmin");
        apiValueFieldJsonObj.put("assignedRights", assignedRights);
        OffsetDateTime dt = OffsetDateTime.parse(currentTime.toString());
        apiValueFieldJsonObj.put("issuedOn", fmt.format(dt));
        // When an existing setting is passed, the new entry is added to its nested value object,
        // which org.json returns by reference, so the caller's object changes as well. Other keys
        // already in that object are kept, an entry under the same apiKey is replaced, and the
        // cast throws if value is not an object.
        if (null != existingAPIJsonObj) {
            apiValueJsonObj = (JSONObject) existingAPIJsonObj.get("value");
        }
        // The result maps apiKey to its field object. generateJsonToCreateAPIKey takes an object
        // of this shape as the setting value.
        apiValueJsonObj.put(apiKey, apiValueFieldJsonObj);
        return apiValueJsonObj;
    }

    /**
     * Method to map the POJO object fields with JSON fields
     *
     * @param instanceType
     * @param moduleName
     * @param moduleDescription
     * @param currentProcessEngineBackendId
     * @param moduleInstanceId
     * @param moduleUUID
     */
    public BPCDeployedInstancesPOJO getMatchingModuleInstanceFields(final String instanceType,
                                                                    final String moduleName,
                                                                    final String moduleDescription,
                                                                    final String currentProcessEngineBackendId,
                                                                    final String moduleInstanceId,
                                                                    final String moduleUUID) {
        TRACER.info("Start :getMatchingModuleInstanceFields, Method to compose getMatchingModuleInstanceFields "
                + " object");
        final BPCDeployedInstancesPOJO bpcInstancePojo = new BPCDeployedInstancesPOJO();
        // The process engine backend id is stored as the interaction proxy id; the remaining
        // fields are copied one to one.
        bpcInstancePojo.setModuleInteractionProxyID(currentProcessEngineBackendId);
        bpcInstancePojo.setModuleDescription(moduleDescription);
        bpcInstancePojo.setModuleName(moduleName);
        bpcInstancePojo.setModuleInstanceId(moduleInstanceId);
        bpcInstancePojo.setModuleUUID(moduleUUID);
        // The lookup maps instanceType to a module id. If it finds none, the module instance type
        // stays unset instead of failing.
        final Optional<String> instanceId = BPCDeploymentUtil.getModuleIdByModuleName(instanceType);
        instanceId.ifPresent(bpcInstancePojo::setModuleInstanceType);
        TRACER.debug("Populated module instances are :" + bpcInstancePojo.toString());
        return bpcInstancePojo;
    }

    /**
     * Method to generate the complete JSON object to create the API key in bpc portal server.
     *
     * @param valueListParamsJsonObj
     * @return JSONArray
     */
    public JSONArray generateJsonToCreateAPIKey(final JSONObject valueListParamsJsonObj) {
        TRACER.info("Start: generateJsonToCreateAPIKey");
        JSONArray apiValueParamsJsonArrayObj = new JSONArray();
        JSONObject apiValueParamsJsonObj = new JSONObject();
        // This fixed id follows the moduleId_instanceId_name pattern used by the POJO builders:
        // _core + _ + noinstance + _ + apiKeys.
        apiValueParamsJsonObj.put("id",
                "_core_noinstance_apiKeys");
        apiValueParamsJsonObj.put("name",
                "apiKeys");
        apiValueParamsJsonObj.put("moduleId",
                "_core");
        apiValueParamsJsonObj.put("instanceId",
                "noinstance");
        apiValueParamsJsonObj.put("instanceType",
                "none");
        apiValueParamsJsonObj.put("type", "json");
        // The value is the whole key map, such as the one returned by
        // constructValueObjectForAPICreation, nested as JSON rather than as a string.
        apiValueParamsJsonObj.put("value", valueListParamsJsonObj);
        apiValueParamsJsonObj.put("_group", "core");
        // Both users and admins can read the setting, but only admins can write it. These role
        // arrays are literals here, not the constants used elsewhere in this class.
        apiValueParamsJsonObj.put("_readableByRoles",
                new String[]{"bpcadmin", "bpcuser"});
        apiValueParamsJsonObj.put("_writeableByRoles",
                new String[]{"bpcadmin"});
        apiValueParamsJsonObj.put("_label", "CORE_SETTING_LABEL_API_KEYS");
        apiValueParamsJsonArrayObj.put(apiValueParamsJsonObj);
        TRACER.info("End: generateJsonToCreateAPIKey");
        return apiValueParamsJsonArrayObj;
    }

    /**
     * Method to generate the complete JSON object to activate the identity provider in bpc portal server.
     *
     * @param instanceId
     * @return JSONArray
     */
    public JSONArray generateJsonToActivateIdProvider(final String instanceId) {
        TRACER.info("Start: generateJsonToActivateIdProvider");
        final JSONArray activateIdProviderParamsJsonArrayObj = new JSONArray();
        // Unlike the full settings built elsewhere, this single entry carries only name, value and
        // type. The value is the instance id that the link points to.
        final JSONObject activateIdProviderParamsJsonObj = new JSONObject();
        activateIdProviderParamsJsonObj.put("name",
                "identityProviderBackendConnection");
        activateIdProviderParamsJsonObj.put("value", instanceId);
        activateIdProviderParamsJsonObj.put("type", "linkedModuleInstance");
        activateIdProviderParamsJsonArrayObj.put(activateIdProviderParamsJsonObj);
        TRACER.info("End: generateJsonToActivateIdProvider");
        return activateIdProviderParamsJsonArrayObj;
    }

    /**
     * Method to construct the module name of idp
     *
     * @param instanceId
     * @return JSONObject
     */
    public JSONObject composeIdentityProviderModuleName(final String instanceId) {
        TRACER.info("Start: composeIdentityProviderModuleName");
        // This is the first of four identity-provider settings that share the given instanceId,
        // moduleId backendconnection and instanceType identity_provider.
        final JSONObject ipModuleName = new JSONObject();
        ipModuleName.put("id", JSONObject.NULL);
        ipModuleName.put("name", "module_name");
        ipModuleName.put("type", "text");
        ipModuleName.put("value",
                "velnonex idp");
        ipModuleName.put("moduleId",
                "backendconnection");
        ipModuleName.put("instanceId", instanceId);
        ipModuleName.put("instanceType",
                "identity_provider");
        // Users and admins can both read and write this name, while the URL, mappings and provider
        // settings can be written only by admins.
        ipModuleName
                .put("_writeableByRoles", ModuleInstanceConstants.BPC_ADMIN_BPC_USER_ROLES);
        ipModuleName.put("_group", "module");
        ipModuleName
                .put("_readableByRoles", ModuleInstanceConstants.BPC_ADMIN_BPC_USER_ROLES);
        ipModuleName.put("_label",
                "CORE_SETTING_LABEL_MODULE_NAME");
        TRACER.info("End: composeIdentityProviderModuleName");
        return ipModuleName;
    }

    /**
     * Method to construct the module URL of idp
     *
     * @param instanceId
     * @param parsedPEUrl
     * @return JSONObject
     */
    public JSONObject composeIdentityProviderUrl(final String instanceId, final String parsedPEUrl) {
        TRACER.info("Start: composeIdentityProviderUrl");
        final JSONObject ipUrl = new JSONObject();
        ipUrl.put("id", JSONObject.NULL);
        ipUrl.put("name", "identityProvider.url");
        ipUrl.put("type", "text");
        // The path suffix has no leading slash, so parsedPEUrl has to end with one for the path to
        // join correctly. The provider query parameter is part of the fixed suffix.
        ipUrl.put("value", parsedPEUrl
                + "ibis/servlet/IBISHTTPUploadServlet/rest/authentication?provider=velnonex");
        ipUrl.put("moduleId",
                "backendconnection");
        ipUrl.put("instanceId", instanceId);
        ipUrl.put("instanceType",
                "identity_provider");
        ipUrl.put("_writeableByRoles", ModuleInstanceConstants.BPC_ADMIN_ROLES);
        ipUrl.put("_group", "config");
        ipUrl
                .put("_readableByRoles", ModuleInstanceConstants.BPC_ADMIN_BPC_USER_ROLES);
        ipUrl.put("_label",
                "CORE_SETTING_LABEL_IDENTITYPROVIDER_URL");
        TRACER.info("End: composeIdentityProviderUrl");
        return ipUrl;
    }

    /**
     * Method to construct the mapping details for idp
     *
     * @param instanceId
     */
    public JSONObject composeIdendityProvideMappings(final String instanceId) {
        TRACER.info("Start: composeIdendityProvideMappings");
        final JSONObject ipMapping = new JSONObject();
        ipMapping
                .put("id", JSONObject.NULL);
        ipMapping
                .put("name", "identityProvider_mappings");
        ipMapping
                .put("type", "json");
        ipMapping
                .put("moduleId", "backendconnection");
        ipMapping.put("instanceId", instanceId);
        ipMapping.put("instanceType",
                "identity_provider");
        // The value has three parts: organisations, with a DEFAULT entry that grants nothing;
        // roles, where bpcuser gets the rights constant and no roles; and an empty rights object.
        final JSONObject valueObj = new JSONObject();
        final JSONObject organisationObj = new JSONObject();
        final JSONObject defaultOb = new JSONObject();
        defaultOb.put("assignedRoles", new String[0]);
        defaultOb.put("assignedRights", new String[0]);
        defaultOb.put("assignedOrganisations", new String[0]);
        organisationObj.put("DEFAULT", defaultOb);
        valueObj.put("organisations", organisationObj);
        final JSONObject bpcUserValueObj = new JSONObject();
        final JSONObject bpcUserObj = new JSONObject();
        bpcUserValueObj.put("assignedRoles", new String[0]);
        // The parse method at the end of this class reads this list back through the path
        // value.roles.bpcuser.assignedRights.
        bpcUserValueObj.put("assignedRights",
                ModuleInstanceConstants.IP_MAPPINGS_ASSIGNED_RIGHTS_VALUES);
        bpcUserObj.put("bpcuser", bpcUserValueObj);
        valueObj.put("roles", bpcUserObj);
        valueObj.put("rights", new JSONObject());
        ipMapping.put("value", valueObj);
        ipMapping
                .put("_writeableByRoles", ModuleInstanceConstants.BPC_ADMIN_ROLES);
        ipMapping
                .put("_group", "config");
        ipMapping
                .put("_readableByRoles", ModuleInstanceConstants.BPC_ADMIN_BPC_USER_ROLES);
        ipMapping
                .put("_label",
                        "CORE_SETTING_LABEL_IDENTITYPROVIDER_MAPPINGS");
        TRACER.info("End: composeIdendityProvideMappings");
        return ipMapping;
    }

    /**
     * Method to construct the identity provider
     *
     * @param instanceId
     * @return JSONObject
     */
    public JSONObject composeIdentityProvider(final String instanceId) {
        TRACER.info("Start: composeIdentityProvider");
        final JSONObject identityProvider = new JSONObject();
        // As in the other compose methods, id is present with a JSON null value.
        identityProvider.put("id", JSONObject.NULL);
        identityProvider.put("name", "identityProvider");
        // A list setting whose chosen value "velnonex" is expected to be one of the entries in
        // _valueList.
        identityProvider.put("type", "list");
        identityProvider
                .put("value", "velnonex");
        identityProvider
                .put("moduleId", "backendconnection");
        identityProvider.put("instanceId", instanceId);
        identityProvider.put("instanceType",
                "identity_provider");
        identityProvider.put("_valueList",
                ModuleInstanceConstants.IDENTITY_PROVIDER_VALUE_LIST);
        identityProvider
                .put("_writeableByRoles", ModuleInstanceConstants.BPC_ADMIN_ROLES);
        identityProvider
                .put("_group", "config");
        identityProvider
                .put("_readableByRoles", ModuleInstanceConstants.BPC_ADMIN_BPC_USER_ROLES);
        identityProvider.put("_label",
                "CORE_SETTING_LABEL_IDENTITYPROVIDER");
        TRACER.info("End: composeIdentityProvider");
        return identityProvider;
    }

    /**
     * Method to get the idp_velnonex, identity provider mappings JSON from BPC modules Array.
     *
     * @param jsonArray
     * @return the matching JSON object, if any
     */
    public Optional<JSONObject> getVelnonexIdp(final JSONArray jsonArray) throws VelnonexExternalException {
        TRACER.info("Start: getVelnonexIdp");
        try {
            // Entries are scanned in order. The first one whose instanceId and name both match
            // exactly, including case, is returned as the original JSONObject rather than as the
            // map copy.
            for (int i = 0; i< jsonArray.length(); i++) {
                final JSONObject idpJSONObj = jsonArray.getJSONObject(i);
                // The Jackson round trip is used only for the comparison. An IOException from it
                // is logged with its message and rethrown as the external exception without the
                // cause attached.
                final HashMap<String, Object> result = new ObjectMapper().readValue(idpJSONObj.toString(), HashMap.class);
                if (result.get("instanceId").equals(
                        "idp_velnonex") &&
                        result.get("name").equals("identityProvider_mappings")) {
                        return Optional.of(idpJSONObj);
                    }
                }
            } catch (IOException ex) {
                TRACER.error("Error while parsing json to get the idp_velnonex, identity provider:"
                        + ex.getMessage());
                throw new VelnonexExternalException("Error while parsing json to get" +
                    " the idp_velnonex, identity provider");
            }
        // Reached when no entry matches, including when the array is empty.
        TRACER.info("End: getVelnonexIdp");
        return Optional.empty();
    }

    /**
     * Method to get the assigned BPC user rights from the idp_velnonex json object.
     *
     * @param idpIPJSONObj
     * @return List of assigned rights
     */
    public List<String> parseIdpVelnonexToGetBPCUserRights(final JSONObject idpIPJSONObj)
            throws VelnonexExternalException {
        TRACER.info("Start: parseIdpVelnonexToGetBPCUserRights ");
        List<String> bpcUserRightsList = new ArrayList<>();
        try {
            @SuppressWarnings("unchecked")
            final HashMap<String, Object> settingMap =
                    new ObjectMapper().readValue(idpIPJSONObj.toString(), HashMap.class);
            // The instanceId check ignores case here, unlike getVelnonexIdp. A different instance
            // yields an empty list.
            if (settingMap.get("instanceId").toString().equalsIgnoreCase(
                    "idp_velnonex")) {
                // This path mirrors the structure built by composeIdendityProvideMappings. Jackson
                // returns nested objects as LinkedHashMap and arrays as ArrayList, and the casts
                // depend on that.
                final LinkedHashMap rolesMap = (LinkedHashMap) settingMap.get("value");
                final LinkedHashMap userRoles = (LinkedHashMap) rolesMap.get("roles");
                final LinkedHashMap bpcUserRights = (LinkedHashMap) userRoles.get("bpcuser");
                // The list returned is the one Jackson built, holding whatever element types the
                // JSON array contained.
                bpcUserRightsList =  (ArrayList) bpcUserRights.get("assignedRights");
                return bpcUserRightsList;
            }
        } catch (IOException ex) {
            // A parse failure is logged with its message and rethrown as the external exception. A
            // result from a non-matching instance is the empty list created above.
            TRACER.error("Error while parsing the idp_velnonex json to get "
                    + "assigned bpcUser rights:" + ex.getMessage());
            throw new VelnonexExternalException("Error while parsing the idp_velnonex json to get " +
                    "assigned bpcUser rights");
        }
        TRACER.info("Start: parseIdpVelnonexToGetBPCUserRights");
        return bpcUserRightsList;
    }
}
