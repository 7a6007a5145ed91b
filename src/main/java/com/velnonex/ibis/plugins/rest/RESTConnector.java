/*
 * Runs a configured REST call as a workflow step and describes the connector's configuration to
 * the hosting system. execute validates the stream arrays, builds RESTConnectorProperties from the
 * first property stream and skips all work for listener configurations. Otherwise a
 * RESTConnectorCaller sends the first input, and the updated workflow system properties and the
 * response body are written to the outputs. testConnection makes the same call but reports its
 * outcome by throwing. The remaining methods derive server URLs, connection identifiers, keystores
 * and module variables from the same properties, with listener configurations using URITemplate
 * where clients use the request URI.
 */
package com.velnonex.ibis.plugins.rest;

import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.plugins.IBISBaseConnector;
import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBIS_KeymanagerInterface;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.I_IBIS_VariableDefinitionsAccess;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.plugins.rest.caller.RESTConnectorCaller;
import com.velnonex.ibis.plugins.rest.caller.RESTConnectorRestletClient;
import com.velnonex.ibis.plugins.rest.caller.TestResultWrapper;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.restlet.Response;

/**
 * this Class can be used to call a REST Service
 */
public class RESTConnector implements I_IBIS_SC_PluginInterface, I_IBIS_VariableDefinitionsAccess, I_IBIS_KeymanagerInterface, I_IBIS_ModuleVariablesInfoProvider {

    private static final IBISTracer TRACER = IBISTracer.getTracer(RESTConnector.class);

    /** key for property value to return the result of the test connection call */
    public static final String TESTCONNECTION_RESULT_DATA = "TestConnectionResultData";

    /**
     * Expects exactly one input stream, at least one output, and a properties array whose entry 0
     * holds the module configuration and entry 1 the workflow system properties. When an error
     * response leads to an exception, propertiesOut[1] must be a ByteArrayOutputStream because it
     * is cast so it can be reset.
     */
    public void execute(InputStream[] input, InputStream[] properties, OutputStream[] output, OutputStream[] propertiesOut) throws VelnonexException {
        TRACER.debug("execute: ");
        //Do some Checks before processing
        if(input == null || input.length == 0 || input[0] == null) {
            throw new VelnonexException("MissingInputMessage");
        }

        if(output == null || output.length == 0 || output[0] == null){
            throw new VelnonexException("MissingOutputMessage");
        }

        // An array of two inputs passes the null and empty checks above and is rejected only here.
        if(input.length != 1){
            throw new VelnonexException("OnlyOneInputMessageSupported");
        }
        // Index 1 is read directly, so the array must have at least two entries before these
        // checks can apply.
        if((properties == null) || (properties[0] == null) || (properties[1] == null)){
            throw new VelnonexException("MissingPropertyMessage");
        }

        //Encapsulate RequestData
        IBISPluginPropertyHandler handler = new IBISPluginPropertyHandler(properties[0]);
        RESTConnectorProperties requestData = new RESTConnectorProperties(handler);
        // Returns before any caller is created, so nothing needs destroying and the outputs are
        // left unwritten.
        if (requestData.isListenerConnector()) {
            // no more processing, if this component has a listener connector
            return;
        }

        //Initialize Client
        RESTConnectorCaller caller = new RESTConnectorCaller(
                        requestData,
                        RESTConnectorRestletClient.getInstance(requestData));

        //Actual Call with Exception Handling
        try {
            //Call and Write to Properties
            IBISPropertyHandler workflowSystemProperties = new IBISPropertyHandler(properties[1]);
            // The system properties handler is passed into the call and then written out at once,
            // before the status check, so whatever the call records reaches propertiesOut[1] even
            // when the response is an error.
            Response resp = caller.execute(input[0], workflowSystemProperties);
            workflowSystemProperties.writeAsXml(propertiesOut[1]);

            //Check for Error Response
            if(resp.getStatus().isError() && requestData.getBoolProperty("ThrowExceptionOnErrorResponse", true)){
                // store response body in property
                ((ByteArrayOutputStream)propertiesOut[1]).reset();
                // The reset above discards the first write, so the rewrite yields a single XML
                // document that now also carries the response body. ThrowExceptionOnErrorResponse
                // defaults to true, so error statuses throw unless the configuration sets it to
                // false.
                workflowSystemProperties.setProperty("restConnector.responseBody", resp.getEntityAsText());
                workflowSystemProperties.writeAsXml(propertiesOut[1]);

                // Both branches use the status code as the exception key, for example 404 becomes
                // "404". When this flag is set, the message is the HTTP reason phrase; by default
                // it is whatever the helper extracts from the response.
                if (requestData.getBoolProperty("ReturnActualErrorMessageOnISErrorString", false)) {
                    String actualError = resp.getStatus().getReasonPhrase();
                    throw VelnonexException.newInstanceWithUnlocalizedMsg(Integer.toString(resp.getStatus().getCode()), actualError);
                } else {
                   String errorText = RESTConnectorHelper.extractErrorMessageFromErrorResponse(resp);
                   throw VelnonexException.newInstanceWithUnlocalizedMsg(Integer.toString(resp.getStatus().getCode()), errorText);
                }
            }

            // write response to response message
            if (resp.isEntityAvailable()) {
               try {
                  // Also reached for error responses when ThrowExceptionOnErrorResponse is false,
                  // in which case the error body is written to output[0] like a normal result.
                  resp.getEntity().write(output[0]);
               } catch (IOException e) {
                  throw new VelnonexException("error writing response to stream", e);
               }
            }
        }catch(IOException ex) {
            // Covers the writeAsXml calls; the entity write above wraps its IOException separately
            // with its own message.
            throw new VelnonexException("error writing workflow system properties to property output message", ex);
        }
        finally {
            // Runs after success, after an error-status exception and after any other failure
            // inside the try.
            caller.destroy();
        }
    }

    /**
     * Does nothing; the definitions passed in are not kept.
     */
    public void setVariableDefinitions(VariableDefinitions variableDefinitions) {
    }

    /**
     * Never returns normally. The test result is delivered as a VelnonexException keyed by
     * TESTCONNECTION_RESULT_DATA whose message is the XStream-serialized TestResultWrapper. The
     * call starts from an empty system properties handler, and a request body is sent only when
     * RequestData is an InternalDocumentProperty.
     */
    public void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
       TRACER.debug("testConnection called");
       RESTConnectorProperties requestData = new RESTConnectorProperties(propertyHandler);

       //Initialize Client
       RESTConnectorCaller caller = new RESTConnectorCaller(
                       requestData,
                       RESTConnectorRestletClient.getInstance(requestData));

       IBISPropertyHandler workflowSystemProperties = new IBISPropertyHandler();

       InputStream requestDataInputStream = null;
       IBISProperty requestDataProperty = requestData.get("RequestData");
       if (requestDataProperty instanceof InternalDocumentProperty) {
          requestDataInputStream = ((InternalDocumentProperty) requestDataProperty).getInputStream();
       }

       try {
          // requestDataInputStream is null here unless the RequestData property held a document.
          Response resp = caller.execute(requestDataInputStream, workflowSystemProperties);

          InputStream inputStream = null;
          if (resp.isEntityAvailable()) {
             try {
                inputStream = resp.getEntity().getStream();
             } catch (IOException e) {
                throw new VelnonexException("error reading response entity", e);
             }
          }

          // The wrapper receives the raw response stream, or null when there is no entity,
          // together with the properties the call recorded.
          TestResultWrapper result = new TestResultWrapper(inputStream, workflowSystemProperties);
          throw VelnonexException.newInstanceWithUnlocalizedMsg(TESTCONNECTION_RESULT_DATA, XStreamUtil.getSerializedObject(result));
       }
       finally {
          caller.destroy();
       }
    }

    @Override
    public String getSystemConnectionIdentifier(String id, String systemName, IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
       String scIdentifier;

       RESTConnectorProperties restProperties = new RESTConnectorProperties(propertyHandler);

       // For example, when the server name is not set according to StringUtil.isSet and id is
       // "42", the result is "REST_42". Otherwise the suffix is whatever
       // IBISBaseConnector.getHostName extracts from the URI.
       scIdentifier = "REST_";

       // Listener configurations identify themselves by URITemplate, and client configurations by
       // the request URI without extra query parameters.
       String serverName = restProperties.isListenerConnector() ?
           restProperties.getProperty("URITemplate") : restProperties.getRequestURIWithNoExtraQueryParams();

       if (StringUtil.isSet(serverName)) {
          scIdentifier += IBISBaseConnector.getHostName(serverName);
       }
       else {
          scIdentifier += id;
       }

       if (TRACER.isDebugEnabled()) { TRACER.debug("getSystemConnectionIdentifier: return scIdentifier=" + scIdentifier); }

       return scIdentifier;
    }

    @Override
    public HashMap<String, String> getSystemConnectionServerDetails(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
       HashMap<String, String> serverDetails = new HashMap<String, String>();

       RESTConnectorProperties restProperties = new RESTConnectorProperties(propertyHandler);

       String serverName = restProperties.isListenerConnector() ?
              restProperties.getProperty("URITemplate") : restProperties.getRequestURIWithNoExtraQueryParams();

       // serverUrl follows the same listener/client choice as the identifier. userName is read
       // from the raw handler's Login property.
       serverDetails.put("serverUrl", serverName);

       serverDetails.put("userName", propertyHandler.getProperty("Login"));

       return serverDetails;
    }

   @Override
   public HashMap<String, String> updateSystemConnectorResourceSettings(HashMap<String, String> linkedSCDetails, MapProperty resourceSettingsProperty) throws VelnonexException {
      // Updates and returns the same map it receives. Only Request.URI and Login are copied,
      // unchanged, into serverUrl and userName; every other setting is only traced.
      List<String> settingsList = resourceSettingsProperty.getPropertyNames();
      for( int i = 0; i < settingsList.size(); i++) {
         String propertyName = settingsList.get(i);
         IBISProperty property = resourceSettingsProperty.get(propertyName);
         String propertyValue = property.getStringValue();

         TRACER.debug(i + ".)found propertyName=" + propertyName);

         if("Request.URI".equals(propertyName)){
            linkedSCDetails.put("serverUrl", propertyValue);
         }

         if("Login".equals(propertyName)){
            linkedSCDetails.put("userName", propertyValue);
         }
      }
      return linkedSCDetails;
    }

    /** {@inheritDoc} */
    public List<Key> getActiveKeys(IBISPluginPropertyHandler modulePropertyHandler) {
       TRACER.debug("getActiveKeys:");

       // Client configurations can report up to two keys: the client-auth keystore with its
       // password property, and the trust keystore without one. Each key carries the request URI,
       // and listener configurations get an empty list.
       RESTConnectorProperties restProperties = new RESTConnectorProperties(modulePropertyHandler);

       List<Key> myKeys = new ArrayList<Key>();

       if (!restProperties.isListenerConnector()) {
          TRACER.debug("getActiveKeys: isListener");

          final String requestURI = restProperties.getRequestURIWithNoExtraQueryParams();

          // check whether a client certificate is configured to be used
          if (!restProperties.getProperty("SSLKeyStoreClientAuth","").isEmpty()) {
             String clientAuthOption = restProperties.getProperty("SSLClientAuthOption", "");
             // Empty or unset options default to "", so the key is added unless the option is
             // "aliasText" in any letter case.
             if (!"aliasText".equalsIgnoreCase(clientAuthOption)) {
                myKeys.add(new Key("SSLKeyStoreClientAuth", "SSLKeyStoreClientAuthPassword", requestURI));
             }
          }

          // check whether a server certificate for trust is checked
          if (!restProperties.getProperty("SSLKeyStore","").isEmpty()) {
             String serverAuthOption = restProperties.getProperty("SSLServerAuthOption", "");
             if (!"aliasText".equalsIgnoreCase(serverAuthOption)) {
                myKeys.add(new Key("SSLKeyStore", null, requestURI));
             }
          }
       }

       TRACER.debug("getActiveKeys: myKeys.size = " + myKeys.size());

       return myKeys;
    }

    /** {@inheritDoc} */
    public Set<String> getModuleVariableNames() {
       // Fixed names independent of any configuration. The trailing ".*" entry covers the
       // per-parameter names built in getModuleVariables under the same prefix.
       Set<String> varNames = new HashSet<String>();

       varNames.add("restConnector.clientAddress");
       varNames.add("restConnector.requestResourcePath");
       varNames.add("restConnector.requestHeaders");
       varNames.add("restConnector.requestMethod");
       varNames.add("restConnector.requestQueryParams");
       varNames.add("restConnector.requestAuthUser");

       varNames.add("restConnector.responseHeaders");
       varNames.add("restConnector.responseStatusCode");
       varNames.add("restConnector.responseStatusDescription");

       varNames.add("restConnector.requestURITemplateParam.*");

       return varNames;
    }

    /** {@inheritDoc} */
    public List<IBISModuleVariableInfo> getModuleVariables(IBISPropertyHandler moduleProperties) {
       // Listener configurations get the request variables, one variable per URI template
       // parameter and, optionally, the authenticated user. Every configuration gets the three
       // response variables in READ_WRITE mode.
       List<IBISModuleVariableInfo> varDefs = new ArrayList<IBISModuleVariableInfo>();

       if (moduleProperties.getBoolProperty("ListenerConnector")){
          // client address
          varDefs.add(new IBISModuleVariableInfo("restConnector.clientAddress"));

          // request resource path
          varDefs.add(new IBISModuleVariableInfo("restConnector.requestResourcePath"));

          // request headers
          varDefs.add(new IBISModuleVariableInfo("restConnector.requestHeaders", XsdConstants.QNAME_IS_ANYELEMENT));

          // request method
          varDefs.add(new IBISModuleVariableInfo("restConnector.requestMethod"));

          // request query parameters
          varDefs.add(new IBISModuleVariableInfo("restConnector.requestQueryParams", XsdConstants.QNAME_IS_ANYELEMENT));

          // If the helper returns the names id and version, this adds
          // restConnector.requestURITemplateParam.id and
          // restConnector.requestURITemplateParam.version. An unset URITemplate is passed as "".
          Set<String> uriTemplateParamNames = RESTConnectorHelper.getURITemplateParamNames(moduleProperties.getProperty("URITemplate", ""));
          for (String paramName : uriTemplateParamNames) {
             String variableName = "restConnector.requestURITemplateParam." + paramName;
             varDefs.add(new IBISModuleVariableInfo(variableName));
          }

          // Both flags default to false, so restConnector.requestAuthUser appears only when portal
          // or process engine user authentication is enabled.
          if (moduleProperties.getBoolProperty("AuthUsePortal", false) || moduleProperties.getBoolProperty("AuthUseProcessEngineUser", false)) {
             // authenticated user
             varDefs.add(new IBISModuleVariableInfo("restConnector.requestAuthUser"));
          }
       }

       // response headers
       varDefs.add(new IBISModuleVariableInfo("restConnector.responseHeaders", XsdConstants.QNAME_IS_ANYELEMENT, IBISModuleVariableInfo.UsageMode.READ_WRITE));

       // response status code
       varDefs.add(new IBISModuleVariableInfo("restConnector.responseStatusCode", XsdConstants.QNAME_XSD_INT, IBISModuleVariableInfo.UsageMode.READ_WRITE));

       // response status description
       varDefs.add(new IBISModuleVariableInfo("restConnector.responseStatusDescription", IBISModuleVariableInfo.UsageMode.READ_WRITE));

       return varDefs;
    }
}
