/*
 * Holds one deployed web service port. It keeps the connector listeners that serve the port, maps
 * incoming SOAP messages to WSDL operations, validates and authorizes requests, and builds the
 * JAX-WS endpoint. addListener runs testAddListener first, so port-wide and per-operation
 * listeners of different modules never overlap; getListenerForRequest later prefers the port
 * listener. addListener also sets the security token service flag that createServletAdapters reads
 * to pick the provider class, so listeners must be added before the adapters are created, and
 * removeWSDL deletes the file that createServletAdapters writes.
 */
package com.velnonex.ibis.server.websvc;

import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.plugins.webservice.WSConnectorProperties;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.websvc.WebServiceSOAPMessageValidator.ValidationError;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.WSBinding;
import com.sun.xml.ws.api.server.Container;
import com.sun.xml.ws.api.server.SDDocumentSource;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;
import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.soap.MTOMFeature;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.io.FileUtils;

import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.workflow.partnerlink.EndpointProperties;

/**
 * A web service port deployed on the JAX-WS servlet: its endpoint properties (WSDL, service, port,
 * authentication, validation), the user and tag it runs for, and the listeners of the modules that
 * serve it, either one listener for the whole port or one per operation.
 */
public class WebServiceEndpoint {

    private static final IBISTracer Tracer = IBISTracer.getTracer(WebServiceEndpoint.class);

    /**
     * Prefix of the adapter URL; a service named "OrderService" is served at /ws/OrderService.
     */
    private static final String URL_PREFIX = "/ws/";

    private final EndpointProperties endpointProperties;
    private final String userContext;
    private final String tagContext;

    /**
     * Listener for every operation of the port; testAddListener stops it from coexisting with
     * operation listeners of other modules.
     */
    private WebServiceListener portListener;
    /**
     * Maps operation names to listeners in insertion order, which getOperationListeners and
     * getListenerWithModuleName follow.
     */
    private final Map<String, WebServiceListener> operationListeners = new LinkedHashMap<String, WebServiceListener>();
    /**
     * Each addListener call sets this from the plugin name, so it reflects the module added last.
     */
    private boolean securityTokenService;
    /**
     * Set by createServletAdapters and read by removeWSDL; null until the endpoint is deployed.
     */
    private File wsdlFile;

    public WebServiceEndpoint(EndpointProperties endpointProperties, String userContext, String tagContext) {
        this.endpointProperties = endpointProperties;
        this.userContext = userContext;
        this.tagContext = tagContext;
    }

    public EndpointProperties getEndpointProperties() {
        return endpointProperties;
    }

    public String getUserContext() {
        return userContext;
    }

    public String getTagContext() {
        return tagContext;
    }

    public QName getServiceName() {
        return endpointProperties.getServiceName();
    }

    public QName getPortName() {
        return endpointProperties.getPortName();
    }

    /**
     * @return "SOAP 1.2 Protocol" for SOAP version 1.2, else "SOAP 1.1 Protocol"
     */
    public String getSOAPProtocolString() {
        // Any version other than "1.2", including null, counts as SOAP 1.1; the returned string
        // selects the protocol of the faults built below.
        return "1.2".equals(endpointProperties.getSOAPVersion()) ? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL;
    }

    public boolean hasRPCStyleBinding() {
        return endpointProperties.hasRPCStyleBinding();
    }

    /**
     * @return whether the port is served by a Security Token Service module
     */
    public boolean isSecurityTokenService() {
        return securityTokenService;
    }

    //--------------------------------------------------------------------------------------------
    // listeners
    //--------------------------------------------------------------------------------------------

    /**
     * Checks that the module's listener could be added; a listener of the same module that is
     * deployed already does not count, since it is replaced.
     */
    public void testAddListener(WorkflowModuleData moduleData, WSConnectorProperties wsConnectorProperties,
            WSConnectorListener existingListenerForModule) throws VelnonexException {
        String operation = wsConnectorProperties.getOperation();
        if (StringUtil.isSet(operation)) {
            // An operation listener is refused when another module holds the whole port or the
            // same operation; existingListenerForModule is exempt, so a module being redeployed
            // can replace its own listener.
            if (portListener != null && portListener != existingListenerForModule) {
                throw new VelnonexException("Module " + moduleData.getModuleName() + " cannot listen on " + this + ": another module handles the port");
            }
            WebServiceListener listener = operationListeners.get(operation);
            if (listener != null && listener != existingListenerForModule) {
                throw new VelnonexException("Module " + moduleData.getModuleName() + " cannot listen on " + this + ": another module handles operation " + operation);
            }
        } else {
            // A port listener needs the endpoint to itself. Example: with operation listeners {a:
            // L1, b: L2} and existingListenerForModule L1, the check still fails, because L2
            // belongs to another module.
            boolean otherListeners = (portListener != null && portListener != existingListenerForModule);
            for (WebServiceListener listener : operationListeners.values()) {
                otherListeners |= listener != existingListenerForModule;
            }
            if (otherListeners) {
                throw new VelnonexException("Module " + moduleData.getModuleName() + " cannot listen on " + this + ": another module handles the port");
            }
        }
    }

    /**
     * Adds the listener of a module: a WS connector that receives requests, or one that receives
     * callbacks, for its operation or, without one, for the whole port.
     */
    public void addListener(WorkflowModuleData moduleData, WSConnectorProperties wsConnectorProperties) throws VelnonexException {
        // Passing null exempts no listener, so any listener already on the operation, or on the
        // port, makes this throw.
        testAddListener(moduleData, wsConnectorProperties, null);
        // isListener selects a listener for incoming requests; otherwise the connector receives
        // callbacks.
        WebServiceListener listener = wsConnectorProperties.isListener()
                ? new WSConnectorListener(wsConnectorProperties, moduleData)
                : new WSConnectorCallbackListener(wsConnectorProperties, moduleData);
        // The plugin name is compared without regard to case.
        securityTokenService = IBISController.myPluginSTSConnectorName.equalsIgnoreCase(moduleData.getPluginName());
        String operation = wsConnectorProperties.getOperation();
        if (StringUtil.isSet(operation)) {
            operationListeners.put(operation, listener);
        } else {
            portListener = listener;
        }
    }

    /**
     * @return whether the listeners serve single operations
     */
    public boolean isOperationHandler() {
        // True only when there is no port listener and at least one operation has a listener; an
        // endpoint with no listeners at all returns false.
        return portListener == null && !operationListeners.isEmpty();
    }

    public WebServiceListener getPortListener() {
        return portListener;
    }

    public List<WebServiceListener> getOperationListeners() {
        // Returns a copy, so callers can change the list without touching the map.
        return new ArrayList<WebServiceListener>(operationListeners.values());
    }

    public Map<String, WebServiceListener> getOperationListenersMap() {
        // A read-only view that still reflects later additions and removals.
        return Collections.unmodifiableMap(operationListeners);
    }

    public WebServiceListener getOperationListener(String operationName) {
        return operationListeners.get(operationName);
    }

    public void removeOperationListener(WebServiceListener listener) {
        // Removing through the values view writes through to the map and drops one entry that maps
        // to this listener.
        operationListeners.values().remove(listener);
    }

    public boolean hasListeners() {
        return portListener != null || !operationListeners.isEmpty();
    }

    /**
     * @return the listener of the module, or null
     */
    public WebServiceListener getListenerWithModuleName(String moduleName) {
        List<WebServiceListener> listeners = getOperationListeners();
        // The copy also takes the port listener, which may be null; null and callback listeners
        // fail the instanceof test and are skipped.
        listeners.add(portListener);
        for (WebServiceListener listener : listeners) {
            if (listener instanceof WSConnectorListener && ((WSConnectorListener) listener).getModuleName().equals(moduleName)) {
                return listener;
            }
        }
        return null;
    }

    /**
     * @return the port listener, or the listener of the operation
     */
    public WebServiceListener getListenerForRequest(String operationName) {
        // The port listener takes precedence over any operation listener; without one, a null or
        // unknown operation finds no listener.
        if (portListener != null) {
            return portListener;
        }
        return operationName == null ? null : operationListeners.get(operationName);
    }

    //--------------------------------------------------------------------------------------------
    // operations
    //--------------------------------------------------------------------------------------------

    private EndpointWSDLDefinition getWSDLDefinition() {
        return endpointProperties.getWSDLDefinition();
    }

    /**
     * @return the operations of the binding by their SOAPAction, for the operations that have one
     */
    public static Map<String, String> getSoapActionToOperationMap(EndpointWSDLDefinition wsdlDefinition) {
        Map<String, String> soapActionToOperation = new HashMap<String, String>();
        Binding binding = wsdlDefinition.getBinding();
        if (binding != null) {
            for (Object bindingOperation : binding.getBindingOperations()) {
                String soapAction = DefinitionUtil.getSOAPAction((BindingOperation) bindingOperation);
                // Operations without a SOAPAction are left out; when two share one, the later one
                // in binding order replaces the earlier.
                if (StringUtil.isSet(soapAction)) {
                    soapActionToOperation.put(soapAction, ((BindingOperation) bindingOperation).getName());
                }
            }
        }
        return soapActionToOperation;
    }

    public boolean isOneWayOperation(String operationName) {
        // A null or unknown operation is not one-way; an operation is one-way when it has no
        // output message.
        if (operationName == null) {
            return false;
        }
        Operation operation = getWSDLDefinition().getOperation(operationName);
        return operation != null && operation.getOutput() == null;
    }

    public boolean containsOneWayOperations() {
        for (String operationName : getWSDLDefinition().getOperationNames()) {
            if (isOneWayOperation(operationName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether a request needs a SOAPAction to tell its operation, for any operation of the binding
     */
    public boolean isRequestSOAPActionNeeded() {
        EndpointWSDLDefinition wsdlDefinition = getWSDLDefinition();
        Binding binding = wsdlDefinition.getBinding();
        if (binding != null) {
            for (Object bindingOperation : binding.getBindingOperations()) {
                // One operation that needs a SOAPAction is enough to make the whole endpoint
                // require one.
                if (DefinitionUtil.isSOAPActionNeeded((BindingOperation) bindingOperation, binding, wsdlDefinition.getDefinition())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the operation the request calls, or null if it cannot be told
     */
    public String getRequestOperationName(SOAPMessage requestSoapMessage, String soapAction) {
        try {
            return WebServiceSOAPMessageValidator.getRequestOperationName(requestSoapMessage, soapAction, getWSDLDefinition());
        } catch (ValidationError e) {
            // When the operation cannot be determined, the caller gets null instead of an error,
            // and the reason is logged at debug level only.
            Tracer.debug("getRequestOperationName: " + e.getErrorsDocumentString());
            return null;
        }
    }

    /**
     * @return the operation whose output the received message is, or null; RPC style tells it by
     *         the body child "&lt;operation&gt;Response", document style by the body part's element
     */
    public String getResponseOperationName(SOAPMessage responseSoapMessage, String soapAction) {
        EndpointWSDLDefinition wsdlDefinition = getWSDLDefinition();
        Binding binding = wsdlDefinition.getBinding();
        QName bodyChild = SOAPUtil.getSoapBodyChildQName(responseSoapMessage);
        // Without a binding or a body element there is nothing to match against.
        if (binding == null || bodyChild == null) {
            return null;
        }
        for (Object item : binding.getBindingOperations()) {
            BindingOperation bindingOperation = (BindingOperation) item;
            Operation operation = bindingOperation.getOperation();
            // Operations without an output or a binding output can never be the source of a
            // response.
            if (operation == null || operation.getOutput() == null || bindingOperation.getBindingOutput() == null) {
                continue;
            }
            if (hasRPCStyleBinding()) {
                // Only the local name counts: the operation "getQuote" matches the body child
                // "getQuoteResponse" in any namespace.
                if ((operation.getName() + "Response").equals(bodyChild.getLocalPart())) {
                    return operation.getName();
                }
            } else {
                Message output = operation.getOutput().getMessage();
                if (output != null) {
                    List<Part> parts = DefinitionUtil.getPartsOfSOAPBody(wsdlDefinition.getDefinition(), output,
                            bindingOperation.getBindingOutput().getExtensibilityElements());
                    // A document-style output matches only when exactly one part goes into the
                    // body and its element QName, namespace included, equals the body child; the
                    // first such operation in binding order wins.
                    if (parts.size() == 1 && bodyChild.equals(parts.get(0).getElementName())) {
                        return operation.getName();
                    }
                }
            }
        }
        return null;
    }

    //--------------------------------------------------------------------------------------------
    // validation and authorization
    //--------------------------------------------------------------------------------------------

    /**
     * Validates the request against the WSDL's schemas when the endpoint asks for it.
     *
     * @throws SOAPFaultException a client fault with the validation errors
     */
    public void validateRequest(SOAPMessage requestSoapMessage, String operationName, String soapAction) throws SOAPFaultException {
        if (!endpointProperties.isValidateRequest()) {
            return;
        }
        // The operation may stay null when it cannot be determined, in which case the validator
        // receives null.
        String operation = operationName != null ? operationName : getRequestOperationName(requestSoapMessage, soapAction);
        try {
            createValidator().validateRequestMessage(requestSoapMessage, operation);
        } catch (ValidationError e) {
            // Schema errors in the request are the caller's fault and return as a Client fault;
            // other failures, such as loading schemas, return as a Server fault.
            throw SOAPUtil.createSOAPFaultException("Invalid request: " + e.getErrorsDocumentString(), "Client", getSOAPProtocolString());
        } catch (VelnonexException e) {
            throw SOAPUtil.createSOAPFaultException("Request validation failed: " + e.getMessage(), "Server", getSOAPProtocolString());
        }
    }

    /**
     * Validates a response of the request's operation when the endpoint asks for it.
     *
     * @throws SOAPFaultException a server fault with the validation errors
     */
    public void validateResponse(SOAPMessage responseSoapMessage, SOAPMessage requestSoapMessage, String operationName, String soapAction)
            throws SOAPFaultException {
        if (!endpointProperties.isValidateResponse()) {
            return;
        }
        // The operation is worked out from the request, since the response alone is not used to
        // name it.
        String operation = operationName != null ? operationName : getRequestOperationName(requestSoapMessage, soapAction);
        try {
            createValidator().validateResponseMessage(responseSoapMessage, operation);
        } catch (ValidationError e) {
            // An invalid response is the endpoint's own fault, hence the Server code.
            throw SOAPUtil.createSOAPFaultException("Invalid response: " + e.getErrorsDocumentString(), "Server", getSOAPProtocolString());
        } catch (VelnonexException e) {
            throw SOAPUtil.createSOAPFaultException("Response validation failed: " + e.getMessage(), "Server", getSOAPProtocolString());
        }
    }

    private WebServiceSOAPMessageValidator createValidator() throws VelnonexException {
        // A new validator is built for each message from the current WSDL definition and
        // validation schema.
        return new WebServiceSOAPMessageValidator(getWSDLDefinition(), endpointProperties.getValidationSchema());
    }

    /**
     * Without basic authentication every request is authorized; with it the Authorization header
     * must carry the endpoint's login and password, or those of its password alias.
     *
     * @param authorization the value of the HTTP Authorization header, e.g. "Basic dXNlcjpwdw=="
     */
    public boolean checkAuthorization(String authorization) {
        if (!endpointProperties.isBasicAuthEnabled()) {
            return true;
        }
        // The scheme is matched without regard to case, so "basic " is also accepted; a null
        // header or any other scheme is refused.
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        String credentials;
        try {
            // Malformed Base64 throws IllegalArgumentException, which is treated as a refusal.
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // The split is at the first colon: "admin:a:b" gives the login "admin" and the password
        // "a:b". Credentials without a colon are refused.
        int colon = credentials.indexOf(':');
        if (colon < 0) {
            return false;
        }
        String login = endpointProperties.getBasicAuthLogin();
        String password = endpointProperties.getBasicAuthPassword();
        // A selected, non-empty alias replaces the endpoint's own login and password; if the alias
        // has no stored data, every request is refused.
        if (endpointProperties.isAliasSelected() && StringUtil.isSet(endpointProperties.getAlias())) {
            PasswordManagerData data = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade()
                    .getPasswordDataFromAlias(endpointProperties.getAlias());
            if (data == null) {
                return false;
            }
            login = data.getUserName();
            password = PropertyHelper.decipherPassword(data.getPassword());
        }
        // The configured values are the arguments of equals, so a null login or password never
        // matches.
        return credentials.substring(0, colon).equals(login) && credentials.substring(colon + 1).equals(password);
    }

    //--------------------------------------------------------------------------------------------
    // deployment
    //--------------------------------------------------------------------------------------------

    /**
     * Checks that the WSDL and the schemas it imports can be loaded.
     */
    public void testWsdlAndSchemaImports() throws VelnonexException {
        try {
            // Called only for the exception it may throw; the loaded definition is discarded.
            endpointProperties.getWSDLDefinitionThrowing();
        } catch (Exception e) {
            throw new VelnonexException("WebServiceConnector.Deploy.ErrorLoadingWSDL", e, getPortName().getLocalPart());
        }
        // The result is unused; a VelnonexException from loading the schema reaches the caller
        // unwrapped, unlike the WSDL error above.
        endpointProperties.getValidationSchema();
    }

    /**
     * Publishes the WSDL under /WEB-INF/wsdl and creates the JAX-WS endpoint with its servlet
     * adapter at /ws/&lt;service local name&gt;.
     */
    public List<ServletAdapter> createServletAdapters() throws VelnonexException {
        final ServletContext servletContext = IBISController.getInstance().getServletContext();
        try {
            File wsdlDir = new File(servletContext.getRealPath(WebServiceRegistry.WEB_INF_WSDL));
            // The file is named <service>_<port>.wsdl, for example OrderService_OrderPort.wsdl,
            // and kept in wsdlFile for removeWSDL. It is written before the endpoint is created
            // because the endpoint reads its WSDL from this file's URL.
            wsdlFile = new File(wsdlDir, getServiceName().getLocalPart() + "_" + getPortName().getLocalPart() + ".wsdl");
            FileUtils.writeByteArrayToFile(wsdlFile, XmlUtil.documentToByteArray(endpointProperties.getWSDLDocument()));

            // Answers requests for the ServletContext SPI with the servlet's context and leaves
            // all other SPI types to the default container.
            Container container = new Container() {
                @Override
                public <S> S getSPI(Class<S> spiType) {
                    if (spiType == ServletContext.class) {
                        return spiType.cast(servletContext);
                    }
                    return super.getSPI(spiType);
                }
            };
            // Registers a tubeline decorator bound to this endpoint with the container the
            // endpoint is created in.
            container.getComponents().add(new InterceptTubelineDecorator(this));

            BindingID bindingID = "1.2".equals(endpointProperties.getSOAPVersion()) ? BindingID.SOAP12_HTTP : BindingID.SOAP11_HTTP;
            // MTOM is enabled only through the binding feature, and only when the endpoint asks
            // for it.
            WSBinding binding = endpointProperties.isMTOMEnabled() ? bindingID.createBinding(new MTOMFeature()) : bindingID.createBinding();
            // The flag set by addListener picks the provider class, so listeners must be added
            // before this runs.
            Class<?> implementation = securityTokenService ? WSSTSProviderImpl.class : WSProviderImpl.class;

            // The arguments mean: no handler annotation processing, the default invoker, the
            // written WSDL as primary document, no further metadata, no entity resolver, and
            // synchronous transport.
            WSEndpoint<?> endpoint = WSEndpoint.create(implementation, false, null, getServiceName(), getPortName(), container,
                    binding, SDDocumentSource.create(wsdlFile.toURI().toURL()), Collections.<SDDocumentSource>emptyList(),
                    (org.xml.sax.EntityResolver) null, true);
            ServletAdapterList adapters = new ServletAdapterList(servletContext);
            List<ServletAdapter> result = new ArrayList<ServletAdapter>();
            // A single adapter, named by the service's local name; the port name does not appear
            // in the URL.
            result.add(adapters.createAdapter(getServiceName().getLocalPart(), URL_PREFIX + getServiceName().getLocalPart(), endpoint));
            return result;
        } catch (Exception e) {
            // Any failure, including writing the file, is wrapped together with the port's local
            // name.
            throw new VelnonexException("WebServiceConnector.Deploy.ErrorDeployingEndpoint", e, getPortName().getLocalPart());
        }
    }

    /**
     * @return whether the adapter serves this endpoint's service and port
     */
    public boolean isMatchingServletAdapter(ServletAdapter servletAdapter) {
        // The service must match by its full QName, but the port only by its local name.
        return getServiceName().equals(servletAdapter.getEndpoint().getServiceName())
                && getPortName().getLocalPart().equals(servletAdapter.getEndpoint().getPortName().getLocalPart());
    }

    /**
     * Deletes the published WSDL.
     */
    public void removeWSDL() {
        // Nothing is deleted when the endpoint was never deployed or the file is already gone; a
        // failed delete is only logged.
        if (wsdlFile != null && wsdlFile.exists() && !wsdlFile.delete()) {
            Tracer.warn("removeWSDL: could not delete " + wsdlFile);
        }
    }

    @Override
    public String toString() {
        // Used in the messages that testAddListener throws.
        return "[WebServiceEndpoint " + getServiceName() + " " + getPortName() + "]";
    }
}
