/*
 * Applies an uploaded server configuration on behalf of one login user, given either as IBIS
 * property content in bytes or as JSON. Both entry points turn the input into an IBISProperty
 * array and pass it to setProperties. That method drops names that are not among the property
 * objects in static fields of ServerConfiguration, and strips excluded blocks or sub-properties.
 * It then writes each remaining property with a non-null value through the configuration data
 * facade and audit-logs the old-to-new difference. The deployed list and the counters are instance
 * state that feed the JSON result message and the restart notification to system administrators,
 * so each instance is meant for one deployment.
 */
package com.velnonex.ibis.server.rest.serverconfig;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.messages.ISMessage;
import com.velnonex.ibis.server.rest.DeployHelper;
import com.velnonex.ibis.server.rest.RESTEndpointUtility;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.BPCAPIKeyProperty;
import com.velnonex.ibis.utils.property.type.BPCBackendConnProperty;
import com.velnonex.ibis.utils.property.type.BPCIdentityProviderProperty;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.CustomLoggerProperty;
import com.velnonex.ibis.utils.property.type.DateTimeProperty;
import com.velnonex.ibis.utils.property.type.DocumentationModuleProperty;
import com.velnonex.ibis.utils.property.type.FileSizeProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.LanguageProperty;
import com.velnonex.ibis.utils.property.type.LanguagesProperty;
import com.velnonex.ibis.utils.property.type.LoggerProperty;
import com.velnonex.ibis.utils.property.type.LoggersProperty;
import com.velnonex.ibis.utils.property.type.LongProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.MonitorPortletsProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.SSLStoreProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.TLSVersionsProperty;
import com.velnonex.ibis.utils.property.type.TasklistsProperty;
import com.velnonex.ibis.utils.property.type.TenantMapProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;
import com.velnonex.ibis.utils.property.type.TimePeriodProperty;
import com.velnonex.ibis.utils.property.type.WorkflowSelectProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConfDeployHelper extends DeployHelper {
    private final Logger logger = LoggerFactory.getLogger(ServerConfDeployHelper.class);
    public static final String EXCEPTION_WHILE_PARSING_JSON_INPUT = "Exception while parsing JSON input";
    /**
     * Identifier of the requesting user; it is recorded as the actor in audit entries and as the
     * sender of the restart notification.
     */
    final String loginUser;
    /**
     * Holds, in write order, the properties that were actually written. It is never cleared, so
     * its count covers every deployment made through this instance.
     */
    final List<IBISProperty> deployedProperties = new ArrayList<>();
    /**
     * Count of input properties before any filtering, so it can exceed the deployed count. For
     * JSON input it is the number of keys under ServerConfiguration.
     */
    int numberOfProperties;
    /**
     * Appended to by getStandardPropertyNames on every setProperties call and never cleared.
     */
    final List<String> standardPropertyNames = new ArrayList<>();

    public ServerConfDeployHelper(String user) {
        loginUser = user;

    }

    /**
     * Parses the bytes with IBISPropertyHandler. Any failure there is reported through throwError
     * with a fixed message, and nothing is written.
     */
    public void deployServerConfiguration(byte[] serverConfContent) throws VelnonexException {
        logger.info("Invoked deployServerConfiguration by {} user", loginUser);

        final IBISProperty[] properties;

        try {
            final IBISPropertyHandler propertyHandler = new IBISPropertyHandler(
                    new FastByteArrayInputStream(serverConfContent));
            properties = propertyHandler.getPropertyArray();
        } catch (final Exception exception) {
            throwError("Could not obtain properties from request.", exception);
            // Lets the compiler treat the final local properties as definitely assigned after the
            // try, and stops the method if throwError returns.
            return;
        }

        // save this to set the count of total properties while building the JSON
        // response
        numberOfProperties = properties.length;
        setProperties(properties);
    }

    /**
     * Order matters here. The standard names must be loaded before filtering, and the result
     * message is built after the loop so it lists every written property. An exception from any
     * single write ends the loop; this method does nothing to undo writes made before it.
     */
    private void setProperties(IBISProperty[] properties) throws VelnonexException {
        logger.debug("Server properties to be updated : {}", properties.length);
        getStandardPropertyNames();
        final ConfigurationDataFacade configurationDataFacade = ServerComponentRegistry.getInstance().getDataFacade()
                .getConfigurationDataFacade();
        try {
            // remove unknown properties and information which may not be uploaded (like license, passwords etc).
            final List<IBISProperty> propertyListToDeploy = removeExcludedAndInvalidProperties(properties,
                    getExcludedProperties());

            for (IBISProperty theProperty : propertyListToDeploy) {
                // Properties with a null value are skipped with a warning and are not counted as
                // deployed.
                if (null != theProperty.getValue()) {
                    logger.debug("Setting property {}", theProperty.getName());
                    // Read before the write, so the audit text compares against the value in
                    // effect before this deployment.
                    IBISProperty oldProp = ServerConfiguration.getProperty(theProperty.getName());
                    configurationDataFacade.setProperty(theProperty);
                    deployedProperties.add(theProperty);
                    // The audit text is empty when nothing changed or there was no previous
                    // property, but the audit entry is still logged.
                    RESTEndpointUtility.doAuditLogging("AuditLogModifyConfiguration", theProperty.getName(), true,
                            getTheChangedValuesForAuditLog(oldProp, theProperty), loginUser);
                } else {
                    logger.warn("Invalid value {} set for property {}", theProperty.getValue(), theProperty.getName());
                }
            }
            // Builds the result from the total input count and the names written; see
            // getJSONResponse for the shape.
            setResultMessage(getJSONResponse());
            logger.info("Server properties are updated");
            // check if server restart required notification should be sent
            notifySystemAdmins(deployedProperties);
        } catch (final Exception exception) {
            throwError("Exception while deploying server configuration", exception);
        }
    }

    /**
     * Removes unknown properties and properties to be ignored while the deployment, also see
     * getExcludedProperties.
     *
     * @param properties IBIS properties.
     * @param excludedProperties Excluded properties.
     * @return List<IBISProperty>
     */
    private List<IBISProperty> removeExcludedAndInvalidProperties(IBISProperty[] properties,
            Map<String, String[]> excludedProperties) {

        final List<IBISProperty> propertyList = new ArrayList<>();
        for (IBISProperty theProperty : properties) {
            final String propertyName = theProperty.getName();
            logger.debug("Check if property name {} is valid", propertyName);
            // Names are matched exactly against standardPropertyNames, and unknown names are only
            // logged and dropped, not reported as errors. Excluded names either drop the whole
            // property or, for map blocks with listed fragments, add a filtered copy.
            if (!standardPropertyNames.contains(propertyName)) {
                logger.warn("Invalid property {}", propertyName);
            } else if (!excludedProperties.containsKey(propertyName)) {
                propertyList.add(theProperty);
            } else {
                removeExcludedSubProperty(theProperty, excludedProperties, propertyList);
            }
        }
        logger.debug("Properties to be deployed after exclusion {}", propertyList.size());
        return propertyList;
    }

    /**
     * Adds a copy of the map property without its excluded sub properties. Properties without excluded sub
     * properties are dropped completely.
     */
    private void removeExcludedSubProperty(IBISProperty theProperty, Map<String, String[]> excludedProperties,
            List<IBISProperty> propertyList) {
        // An empty array means the whole property is excluded, so the condition fails and nothing
        // is added. A non-map property with a non-empty array is dropped as well.
        String[] excludedSubProperties = excludedProperties.get(theProperty.getName());
        if (excludedSubProperties != null && excludedSubProperties.length > 0
                && theProperty instanceof MapProperty mapProperty) {

            // A new MapProperty is filled instead of removing entries, so the uploaded property
            // itself is left as it was.
            MapProperty mapPropertyCopy = new MapProperty(theProperty.getName());

            for (IBISProperty subProperty : mapProperty.getPropertyArray()) {
                // Substring match, case-sensitive: a sub-property is dropped if its name contains
                // any listed fragment. For ProcessUserServer with "ApiKey", sub-properties named
                // "ApiKey" or "BackendApiKey" are dropped, while "apikey" is kept.
                if (Arrays.stream(excludedSubProperties).noneMatch(subProperty.getName()::contains)) {
                    mapPropertyCopy.setProperty(subProperty);
                } else {
                    logger.debug("Not adding this property {} ", subProperty.getName());
                }
            }
            propertyList.add(mapPropertyCopy);
        }
    }

    /**
     * @return a Map containing property blocks/names that may not be imported
     */
    private static Map<String, String[]> getExcludedProperties() {
        // One shared empty array marks blocks that are excluded entirely. A non-empty array
        // instead lists name fragments of sub-properties to strip from a map block.
        final String[] subProperties = new String[0];
        final HashMap<String, String[]> map = new HashMap<>();

        map.put("ServerLicense", subProperties);
        map.put("ServerName", subProperties);
        map.put("ServerID", subProperties);
        map.put("ServerExternalPassword", subProperties);
        map.put("TasksInDB", subProperties);// activation of TasksInDB should not be
        // imported
        map.put("PortalDeployment", subProperties);

        // Only sub-properties containing this fragment are stripped; the rest of the PortalServer
        // block is still deployed.
        map.put("PortalServer", new String[] { "BPCPortalServerApiKey" });
        // secret
        map.put("ProcessUserServer", new String[] { "ApiKey" });
        map.put("UserClientPortAllowed", subProperties);
        map.put("UserClientPortFilter", subProperties);
        map.put("ClusterKnownNodes", subProperties);

        return map;
    }

    /**
     * Build the response as JSON structure.
     *
     * @return JSON representation of the deployed properties
     */
    private String getJSONResponse() {
        // Produces a three-element array. For example, 5 uploaded and 2 written gives [{"Total
        // properties":5},{"Deployed properties count":2},{"Deployed properties":["A","B"]}].
        final JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Total properties", numberOfProperties);
        jsonArray.add(jsonObject);

        JSONObject jsonObjectCount = new JSONObject();
        jsonObjectCount.put("Deployed properties count", deployedProperties.size());

        JSONObject jsonObjectList = new JSONObject();
        JSONArray jsonPropertyArray = new JSONArray();
        for (final IBISProperty theProperty : deployedProperties) {
            jsonPropertyArray.add(theProperty.getName());
        }

        jsonObjectList.put("Deployed properties", jsonPropertyArray);
        jsonArray.add(jsonObjectCount);
        jsonArray.add(jsonObjectList);

        return jsonArray.toString();
    }

    /**
     * fetch all the standard property names from ServerConfiguration
     */
    private void getStandardPropertyNames() {
        // Only static fields are read, so the names collected are those of the property objects
        // held statically in ServerConfiguration.
        final List<Field> validProperties = Arrays.stream(ServerConfiguration.class.getDeclaredFields())
                .filter(field -> Modifier.isStatic(field.getModifiers()))
                .toList();

        // The type check uses Class equality. A static field declared as a subclass, or as
        // IBISProperty itself, is not recognised, and uploads of that property are then dropped as
        // invalid. A new property type has to be listed here to be deployable.
        final List<Class<?>> list = new ArrayList<>(
                Arrays.asList(StringProperty.class, BooleanProperty.class, IntegerProperty.class, TimePeriodProperty.class,
                        MapProperty.class, FileSizeProperty.class, StringListProperty.class, SelectProperty.class,
                        LoggerProperty.class, PasswordProperty.class, WorkflowSelectProperty.class,
                        InternalDocumentProperty.class, LanguageProperty.class, DateTimeProperty.class,
                        CustomLoggerProperty.class, LongProperty.class, SSLStoreProperty.class, BPCAPIKeyProperty.class,
                        BPCBackendConnProperty.class, BPCIdentityProviderProperty.class, TasklistsProperty.class,
                        DocumentationModuleProperty.class, TLSVersionsProperty.class, LanguagesProperty.class,
                        LoggersProperty.class, TenantMapProperty.class, MonitorPortletsProperty.class,
                        TextProperty.class));

        for (Field field : validProperties) {
            Class<?> type = field.getType();
            if (list.contains(type)) {
                try {
                    // For a static field Field.get ignores its argument, so this reads the static
                    // value. A field holding null would throw NullPointerException at getName,
                    // which setProperties turns into a deployment error.
                    final IBISProperty standardProperty = (IBISProperty) field.get(type.getClass());
                    standardPropertyNames.add(standardProperty.getName());
                } catch (IllegalAccessException e) {
                    logger.error("Field is not accessible", e);
                }
            } else {
                logger.debug("Invalid name {}", field.getName());
            }
        }
    }

    /**
     * Send notification to system admins if changes to server configuration requires restart of velnonex server.
     *
     * @param deployedProperties Properties that are deployed.
     */
    private void notifySystemAdmins(List<IBISProperty> deployedProperties) {
        // ServerConfigurationUtils decides from the written properties whether a restart is
        // needed; otherwise nothing is sent.
        if (ServerConfigurationUtils.checkForServerRestart(deployedProperties)) {
            logger.info("Send notification");
            // One message object is reused, and only its recipient changes before each save.
            final ISMessage message = new ISMessage();
            message.setSubject(IBISUtilsHandler.getLangString("ServerConfig.Deployment.Subject"));
            message.setSender(loginUser);
            message.setMessageText(IBISUtilsHandler.getLangString("ServerConfig.Deployment.Message"));

            for (IBISUserEntity theUser : IBISUserEngine.getInstance().getUsersList()) {
                // The role match is exact and case-sensitive.
                if ("System Administrator".equals(theUser.getRole())) {
                    message.setRecipient(theUser.getUserName());
                    try {
                        // Each notification is stored as an ISMessageUser object created for the
                        // login user. A failure for one administrator is logged and the loop
                        // continues with the next one.
                        IBISController.getInstance().createObject(null, loginUser, "", "ISMessageUser",
                                new IBISPropertyHandler(message.toMapProperty(false)).saveToString());
                    } catch (final VelnonexException exception) {
                        logger.warn("Sending notification failed.", exception);
                    }
                }
            }
        }
    }

    /**
     * get the Changed Values For AuditLog
     */
    private String getTheChangedValuesForAuditLog(IBISProperty oldProp, IBISProperty newProp) {
        if (logger.isDebugEnabled()) {
            logger.debug("getTheChangedValuesForAuditLog");
        }
        String propertyName = newProp.getName();
        // A map old value is compared entry by entry. Other types compare whole values as strings
        // ignoring case, so "true" to "TRUE" is not reported. A missing old property gives an
        // empty string. Example: old 10 and new 20 for X gives "X Value:- 10 changed to :-20".
        if (oldProp instanceof MapProperty) {
            return handleMapProperties(oldProp, newProp, propertyName);
        } else if (null != oldProp) {
            String oldDisplayValue = String.valueOf(oldProp.getValue());
            String newDisplayValue = String.valueOf(newProp.getValue());
            if (!newDisplayValue.equalsIgnoreCase(oldDisplayValue)) {
                return propertyName + " Value:- " + oldDisplayValue + " changed to :-" + newDisplayValue;
            }
        }
        return "";

    }

    /**
     * handles the map properties for getting the audilogging
     */
    private String handleMapProperties(IBISProperty oldProp, IBISProperty newProp, String propertyName) {
        // Both values are cast to LinkedHashMap keyed by sub-property name. A value of any other
        // type throws ClassCastException, which setProperties turns into a deployment error.
        LinkedHashMap<String, IBISProperty> oldValueMap = (LinkedHashMap<String, IBISProperty>) oldProp.getValue();
        LinkedHashMap<String, IBISProperty> newValueMap = (LinkedHashMap<String, IBISProperty>) newProp.getValue();
        StringBuilder builder = new StringBuilder();
        // Only keys present in the new map are examined, so sub-properties left out of the upload
        // produce no audit line.
        for (Map.Entry<String, IBISProperty> entrySet : newValueMap.entrySet()) {
            generateDisplayMessage(oldValueMap, builder, entrySet);
        }
        // A map with no changed entries yields an empty audit text rather than just the property
        // name.
        if (StringUtil.isNotSet(builder.toString())) {
            return "";
        } else {
            return new StringBuilder(propertyName).append(" :- \n ").append(builder).toString();
        }
    }

    /**
     * generates the displaymessage by comparing both old and new values
     */
    private void generateDisplayMessage(LinkedHashMap<String, IBISProperty> oldValueMap, StringBuilder builder,
            Map.Entry<String, IBISProperty> entrySet) {
        String newkey = entrySet.getKey();
        String newValue = entrySet.getValue().getStringValue();
        String newDisplayValue = StringUtil.isSet(newValue) ? newValue : "";
        // Keys are matched against the old map ignoring case, by a linear scan, and a new key with
        // no old counterpart adds nothing. Unset values show as empty, so null to empty is not a
        // change. Example: key Port changing from 80 to 8080 appends "Port Value:- 80 changed to
        // :- 8080" plus a newline.
        for (Map.Entry<String, IBISProperty> oldSet : oldValueMap.entrySet()) {
            if (newkey.equalsIgnoreCase(oldSet.getKey())) {
                String oldValue = oldSet.getValue().getStringValue();
                String oldDisplayValue = StringUtil.isSet(oldValue) ? oldValue : "";
                if (!newDisplayValue.equalsIgnoreCase(oldDisplayValue)) {
                    builder.append(newkey).append(" Value:- ").append(oldDisplayValue).append(" changed to :- ")
                            .append(newDisplayValue).append("\n ");
                }
            }
        }
    }

    /**
     * Method to deploy properties. This method will parse the JSON input and
     * updates server configuration based on the values given
     *
     * @param inputStream stream of ServerConfiguration JSON
     * @throws VelnonexException if the input cannot be parsed or the deployment fails
     */
    public void deployServerConfigurationFromJson(InputStream inputStream)
            throws VelnonexException {
        try {
            JSONParser parser = new JSONParser();
            // The body is decoded as UTF-8. A top-level value that is not a JSON object fails this
            // cast and ends in the generic Deployment error branch.
            JSONObject jsonObject = (JSONObject) parser.parse(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            JSONObject serverConfiguration = (JSONObject) jsonObject.get(ServerConfDeployRestlet.SEVER_CONFIGURATION);
            // The result message is set before throwError so the caller can use it as the error
            // body.
            if (null == serverConfiguration) {
                setResultMessage("Server configuration details not found");
                throwError(EXCEPTION_WHILE_PARSING_JSON_INPUT, null);
            } else {
                // Counts the top-level keys under ServerConfiguration before conversion and
                // filtering.
                numberOfProperties = serverConfiguration.size();
                IBISProperty[] properties = ServerConfigurationUtils
                        .getIBISPropertiesFromJson(serverConfiguration.entrySet());
                // When no properties are converted nothing is written, but a response reporting
                // zero deployed is still built.
                if (properties.length > 0) {
                    setProperties(properties);
                    logger.info("Server configuration properties are updated");
                    // check if server restart required notification should be sent
                    notifySystemAdmins(deployedProperties);
                }
                // Built here as well so a result message exists even when setProperties was
                // skipped.
                setResultMessage(getJSONResponse());
            }
        } catch (IOException | ParseException exception) {
            // Every failure branch sets the result message before throwError, because the restlet
            // reads it for the error response.
            setResultMessage(EXCEPTION_WHILE_PARSING_JSON_INPUT);
            throwError(EXCEPTION_WHILE_PARSING_JSON_INPUT, exception);
        } catch (Exception exception) {
            setResultMessage("Deployment error");
            throwError("Deployment error", exception);
        }

    }

}
