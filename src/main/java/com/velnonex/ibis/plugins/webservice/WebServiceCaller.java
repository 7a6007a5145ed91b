/*
 * Performs one outgoing SOAP call for a workflow step through a JAX-WS Dispatch in MESSAGE mode.
 * executeWithMetro builds the request from a workflow message variable or from the first input
 * stream, and validates it if the endpoint asks for that. It then resolves the target address,
 * creates or reuses a Dispatch, and fills its request context with cookies, headers, WS-Addressing
 * headers, SOAPAction, WS-Security keys, a TLS socket factory, timeouts and credentials. After
 * invoke or invokeOneWay it turns SOAP faults and transport errors into VelnonexException and
 * writes the response to the output stream or a variable. It also stores cookies, response headers
 * and the HTTP status back into the workflow properties. The cookieManager and the pwdData and
 * keyData fields are per-instance state shared by the calls made through one instance.
 */
package com.velnonex.ibis.plugins.webservice;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.EndpointPropertiesWSDLDefinition;
import com.velnonex.ibis.plugins.IBISRemoteConnector;
import com.velnonex.ibis.plugins.utils.RelaxedHostNameVerifier;
import com.velnonex.ibis.plugins.webservice.wsx.security.SecureConversationSessionPool;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.CredentialType;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.utils.DefaultAuthenticator;
import com.velnonex.ibis.server.utils.ServerConfigurationHandler;
import com.velnonex.ibis.server.websvc.CorrelationRegistry;
import com.velnonex.ibis.server.websvc.InterceptTubelineDecorator;
import com.velnonex.ibis.server.websvc.SOAPUtil;
import com.velnonex.ibis.server.websvc.WSSSLSocketFactory;
import com.velnonex.ibis.server.websvc.WebServiceSOAPMessageValidator;
import com.velnonex.ibis.servlets.JAXWSServlet;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.WSDLMessageProperty;
import com.velnonex.ibis.utils.property.type.X509Property;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.partnerlink.SOAPBodyChildElementsMap;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;
import com.velnonex.ibis.xsltext.Misc;
import com.sun.xml.ws.api.ComponentFeature;
import com.sun.xml.ws.api.addressing.AddressingVersion;
import com.sun.xml.ws.api.addressing.WSEndpointReference;
import com.sun.xml.ws.api.message.Header;
import com.sun.xml.ws.api.model.wsdl.WSDLBoundOperation;
import com.sun.xml.ws.api.security.trust.client.STSIssuedTokenConfiguration;
import com.sun.xml.ws.client.ClientTransportException;
import com.sun.xml.ws.developer.WSBindingProvider;
import com.sun.xml.ws.dump.MessageDumpingFeature;
import com.sun.xml.ws.message.StringHeader;
import com.sun.xml.ws.protocol.soap.MessageCreationException;
import com.sun.xml.ws.security.trust.STSIssuedTokenFeature;
import com.sun.xml.ws.security.trust.impl.client.DefaultSTSIssuedTokenConfiguration;
import com.sun.xml.wss.SubjectAccessor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import javax.activation.DataHandler;
import javax.security.auth.Subject;
import javax.wsdl.PortType;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Dispatch;
import javax.xml.ws.EndpointReference;
import javax.xml.ws.RespectBindingFeature;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.AddressingFeature;
import javax.xml.ws.soap.MTOMFeature;
import javax.xml.ws.soap.SOAPBinding;
import javax.xml.ws.soap.SOAPFaultException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.w3c.dom.Node;

/**
 * All request building, dispatching and response mapping runs inside executeWithMetro; the
 * protected methods are hooks a subclass can override, and the private ones are its steps.
 */
public class WebServiceCaller {
	/** Tracer for this class */
	private static final IBISTracer TRACER = IBISTracer.getTracer(WebServiceCaller.class);
	/**
	 * Process-wide sequence used only to give temporary WSDL files distinct names such as
	 * tmp_0.wsdl and tmp_1.wsdl; AtomicLong keeps the names unique when threads write at the same
	 * time.
	 */
	private static final AtomicLong counter = new AtomicLong();

	/**
	 * Name of the workflow variable that holds the cookies as an XML document;
	 * initCookieManagerFromVariable reads it before the call and writeResponseCookiesToVariable
	 * rewrites or removes it afterwards.
	 */
	public static final String WS_CALLER_COOKIES = "WSCallerCookies";

	/**
	 * Checked as a substring of the response content-type, so a value like "text/html;
	 * charset=iso-8859-1" also counts as HTML when a 5xx transport error is classified.
	 */
	public static final String TEXT_HTML = "text/html";

	/**
	 * Module property flag: when true, the request goes out through invokeOneWay, ReplyTo, FaultTo
	 * and MessageID headers are added by hand, and the plain AddressingFeature is left out.
	 */
	public static final String INVOKE_ASYNC = "invokeAsync";

	/**
	 * System property names for the proxy host; traceProxySettings reads the same keys, choosing
	 * the https one for https addresses.
	 */
	public static final String HTTPS_PROXY_HOST = "https.proxyHost";
	public static final String HTTP_PROXY_HOST = "http.proxyHost";

	/**
	 * Module property keys that switch on secure conversation session pooling, callback mode
	 * (address from WSReplyTo, RelatesTo header) and the WS-Trust token feature.
	 */
	public static final String USE_SECURE_CONVERSATION = "useSecureConversation";
	public static final String IS_CALLBACK = "isCallback";
	public static final String USE_TRUST = "useTrust";
	/**
	 * Workflow property holding the workflow name; it is used for the WorkflowData lookup and in
	 * error messages about undefined variables.
	 */
	public static final String IS_WORKFLOW_NAME = "ISWorkflowName";

	/**
	 * Name of the child of an override document's root that wraps the endpoint reference;
	 * ServiceReferenceWrapper looks for Address and Metadata below it.
	 */
	public static final String ENDPOINT_REFERENCE = "EndpointReference";
	
	/**
	 * Alias records from the most recent configureTrustStore and configureKeyStore calls that used
	 * the aliasText option; other options leave them as they were.
	 */
	PasswordManagerData pwdData;
	PasswordManagerData keyData;

	
	/**
	 * Resolves workflow message variables by name, for the request (IncomingMsgVariable) and for
	 * the response (OutgoingMsgVariable).
	 */
	private final VariableDefinitions variableDefinitions;
	/**
	 * Holds this instance's cookies: seeded from the WSCallerCookies variable, copied into the
	 * request headers for the target URI, then extended from the response header map.
	 */
	private final WSCookieManager cookieManager = new WSCookieManager();
	/**
	 * Source of alias-based credentials (passwords, keystores, certificates) and of the table of
	 * running local test workflows.
	 */
	private final ServerComponentRegistry serverComponentRegistry;
	
	
	/**
	 * Construct a WebServiceCaller object 
	 * 
	 * @param variableDefinitions - variable definitions of the workflow
	 * @param serverComponentRegistry - source of server components and configuration data
	 */
	public WebServiceCaller(VariableDefinitions variableDefinitions,
			ServerComponentRegistry serverComponentRegistry)
	{
		this.variableDefinitions = variableDefinitions;
		this.serverComponentRegistry = serverComponentRegistry;
	}
	


	/**
	 * metro based execute method
	 * 
	 * @param inputMessages
	 * @param moduleProperties
	 * @param workflowProperties
	 * @param outputMessages
	 * @param outputPropertiesMessages
	 * @throws VelnonexException
	 */
	@SuppressWarnings("unchecked")
	public void executeWithMetro(InputStream[] inputMessages,
	                             ModulePropertyHandler moduleProperties,
	                             IBISPropertyHandler workflowProperties,
	                             OutputStream[] outputMessages,
	                             OutputStream[] outputPropertiesMessages)
	throws VelnonexException
	{			
    // Called first so the default activation command map is in place before any message is built
    // or sent.
    JAXWSServlet.ensureDefaultCommandMapInUse();
    
		// The workflow data is needed for the connector properties, for correlation handling and
		// for async registration, so a null result stops the call at once.
		WorkflowData workflowData = getWorkflowData(workflowProperties);
    if (workflowData == null) {
      throw new VelnonexException("execute(): workflowData is null");
    }
		
    String moduleName = workflowProperties.getProperty("ISModuleName");
    String pluginName = workflowProperties.getProperty("_hidden.WSRelatedPluginName");
    
    // Wraps the module properties together with the workflow's endpoint data; every later step
    // reads the service, port, WSDL, SOAP version and flags through this object.
    WSConnectorProperties wsConnectorProperties = new WSConnectorPropertiesImpl(
        moduleProperties, workflowData, moduleName, pluginName, true);
    
    if (wsConnectorProperties.isEndpointPropertiesNull()) {
      throw new VelnonexException("WebServiceConnector.ErrorEndpointPropertiesNull", moduleName);
    }
    
    // Read once here and used again after the invoke: a SOAP fault drops the pooled session, and a
    // successful call stores the dispatch with the requester subject.
    boolean useSecureConversation = moduleProperties.getBoolProperty(USE_SECURE_CONVERSATION, false);
    
		TRACER.debug("executeWithMetro: creating Client service for service " + 
				wsConnectorProperties.getEndpointProperties().getServiceName() + "; port " +
				wsConnectorProperties.getEndpointProperties().getPortName());
		
		// Both QNames are required because createDispatchObject builds the Service from the
		// service name and the Dispatch from the port name.
		if (wsConnectorProperties.getEndpointProperties().getServiceName() == null ||
		    wsConnectorProperties.getEndpointProperties().getPortName() == null) {
			throw new VelnonexException("Error calling WebService: "  + 
					"Service or Port information missing");
		}
		
		// Stays null when the request comes from the input stream, and correlation handling then
		// receives null as the message property.
		WSDLMessageProperty msgProperty = null;
    SOAPMessage request;
    // There are two request sources: a named message variable plus the Operation property, or the
    // first input stream, which holds either a whole SOAP envelope or only the body content.
    String incomingVariable = moduleProperties.getProperty("IncomingMsgVariable");
    if (incomingVariable != null) {
      String operation = moduleProperties.getProperty("Operation");
      TRACER.debug("executeWithMetro: getting input from variable " + incomingVariable + "; operation to be called: " + operation);
      if (operation == null) {
        throw new VelnonexException("can not create SOAP message: no operation name defined");
      } else {
        VariableDefinition messageVariable =  variableDefinitions.getVariableDefinition(incomingVariable);
        msgProperty = new WSDLMessageProperty(messageVariable, workflowProperties);
        // property does not possess a value
        if (msgProperty.valueIsNull()) {
          throw new VelnonexException(ELConstants.FAULT_UNINITIALIZED_VARIABLE.toString(), new VelnonexException(
              "WSCErrorInputVariableNull", incomingVariable));
        }
        
        // Builds the envelope from the variable's parts for the named operation; a null result is
        // reported as an error that names the variable.
        request = SOAPUtil.buildSoapRequestMessage(msgProperty, wsConnectorProperties.getEndpointProperties(), operation);
        if (request == null) {
          throw new VelnonexException("Could not create request SOAP message from variable '" + incomingVariable + "'");
        }
      }
	  } else {
      // Any endpoint SOAP version other than exactly "1.2" produces a SOAP 1.1 message; "1.2"
      // selects the "SOAP 1.2 Protocol" string passed to SOAPUtil.
      boolean useSOAP12 = wsConnectorProperties.getEndpointProperties().getSOAPVersion().equals("1.2");
	    try {
	      if (wsConnectorProperties.isReadWriteSoapBodyContent()) {
	        TRACER.debug("executeWithMetro: getting input from inputstream soap body content");
	        request = SOAPUtil.buildSoapMessageAroundSoapBodyContent(inputMessages[0], useSOAP12 ? "SOAP 1.2 Protocol" : "SOAP 1.1 Protocol");	        
	      } else {
	        TRACER.debug("executeWithMetro: getting input from inputstream");
	        request = SOAPUtil.getSoapMessage(inputMessages[0], useSOAP12 ? "SOAP 1.2 Protocol" : "SOAP 1.1 Protocol");
	      }
      } catch (Exception e) {
        throw new VelnonexException("Could not create request SOAP message from input message", e);
      }
	  }
		
    // A null body stops the call, but a SOAPException thrown while reading the body is only logged
    // and processing goes on.
    try {
      if (request.getSOAPBody() == null) {
        TRACER.error("executeWithMetro() : Invalid Soap Body");
        throw new VelnonexException("WebService.Caller.InvalidSOAPBody");
      }
    } catch (SOAPException e) {
      TRACER.error("getSoapBodyChildQName", e);
    }
		
		// Correlation sets are evaluated on the outgoing message here with the flag true;
		// handleSOAPMessageResponse repeats this on the response with false.
		List<Correlation> correlations = wsConnectorProperties.getCorrelations();
		if (!correlations.isEmpty()) {
      CorrelationRegistry.getInstance().handleCorrelationSets(wsConnectorProperties, workflowData, msgProperty, request, true, workflowProperties);
		}
			
		// Validation runs before any feature or dispatch is created, so an invalid request fails
		// without any network activity.
		if (wsConnectorProperties.getEndpointProperties().isValidateRequest()) {
		  TRACER.debug("executeWithMetro: validateRequest");
		  validateRequestSOAPMessage(request, wsConnectorProperties);
		}
		
		List<WebServiceFeature> wsFeatures = new ArrayList<WebServiceFeature>();
		
		// The plain AddressingFeature is added only for synchronous, non-callback calls; in
		// callback and async modes the addressing headers are set by hand further below.
		if (moduleProperties.getBoolProperty("useAddressing", false)
		    && !moduleProperties.getBoolProperty(IS_CALLBACK, false)
		    && !moduleProperties.getBoolProperty(INVOKE_ASYNC, false)) {
		  wsFeatures.add(new AddressingFeature());  // WS-Addressing                                                          
		} 
		
		wsFeatures.add(new RespectBindingFeature());
		
		if (wsConnectorProperties.getEndpointProperties().isMTOMEnabled()) {
      // A threshold of 0 bytes makes every binary payload eligible for MTOM optimization, whatever
      // its size.
      wsFeatures.add(new MTOMFeature(0)); // message size independent.
    }
		
		if (moduleProperties.getBoolProperty(USE_TRUST, false)) {
      // WS-Trust use token cache.
	    TRACER.debug("executeWithMetro: (WSX) enable sts token cache");
      // The token configuration lets threads share one issued token and renew it once it expires;
      // the LifeTime product is 3*60*60*4*1000 = 43,200,000 ms.
      STSIssuedTokenConfiguration config = new DefaultSTSIssuedTokenConfiguration();
      config.getOtherOptions().put("shareToken", "true"); // shared token for multiple threads.
      config.getOtherOptions().put("renewExpiredToken", "true"); // enable renewal.
      config.getOtherOptions().put("LifeTime", 3*60*60*4*1000); // 12 hours
      wsFeatures.add(new STSIssuedTokenFeature(config));
    }
		
		// The log delegate is set up before the dumping feature is added, so the messages dumped
		// at INFO under "webservice.caller" reach a handler.
		boolean enableMessageLogging = moduleProperties.getBoolProperty("enableMessageLogging", false);
		if (enableMessageLogging) {
		  initWebServicesLogHandlerIfNeeded();
		  wsFeatures.add(new MessageDumpingFeature("webservice.caller", Level.INFO, false));
    }
			
		// A partner-link override document, if present, can supply the address and also the
		// endpoint reference that the dispatch is built from.
		ServiceReferenceWrapper overridingServiceReference = getOverridingServiceReference(wsConnectorProperties, workflowProperties);

    String serviceAddressURL = getServiceAddressURL(moduleProperties, overridingServiceReference, workflowProperties);
		// The session key depends on the final address, so it is computed after
		// getServiceAddressURL and before createDispatchObject looks up the pool with it.
		String secureConversationSessionKey = getSecureConversationSessionKey(serviceAddressURL, moduleProperties);
		
		// Features are fixed when a dispatch is created; a dispatch reused from the secure
		// conversation pool keeps the features of the call that created it.
		Dispatch<SOAPMessage> dispatch = createDispatchObject(
		    wsConnectorProperties, 
		    wsFeatures.toArray(new WebServiceFeature[0]),
        serviceAddressURL, 
        overridingServiceReference,
        secureConversationSessionKey);

		// All per-call settings below go into this dispatch's request context; for a pooled
		// dispatch this is the map of the dispatch being reused.
		Map<String, Object> requestContext = dispatch.getRequestContext();

		// An explicit address takes precedence over the address of the WSDL port.
		if (serviceAddressURL != null) {
			requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, serviceAddressURL);
			TRACER.debug("executeWithMetro: using serviceAddressURL: " + serviceAddressURL);
		}
		
		// Cookies have to be loaded from the variable before setRequestCookiesAndOtherHeaders
		// copies them into the request headers.
		initCookieManagerFromVariable(workflowProperties);
		setRequestCookiesAndOtherHeaders(requestContext, serviceAddressURL, workflowProperties);
		
		// For callback and async calls the WS-Addressing headers are built by hand; the version is
		// W3C unless the endpoint's addressing namespace equals the member submission URI.
		if (moduleProperties.getBoolProperty(IS_CALLBACK, false) || moduleProperties.getBoolProperty(INVOKE_ASYNC, false)) {
		  List<Header> outboundHeaders = new ArrayList<Header>();
		  AddressingVersion addressingVersion = AddressingVersion.W3C; // W3C unless the member submission namespace is configured
		  if (wsConnectorProperties.getEndpointProperties().getAddressingNamespaceURI().equals(AddressingVersion.MEMBER.nsUri)) {
		    addressingVersion = AddressingVersion.MEMBER;
		  }
		  
		  // A callback answers an earlier request, so the message ID from WSMessageID becomes
		  // wsa:RelatesTo; if that variable is empty the call still goes out and only a warning is
		  // logged.
		  if (moduleProperties.getBoolProperty(IS_CALLBACK, false)) {
		    String relatesToMessageID = workflowProperties.getProperty("WSMessageID");
		    if (relatesToMessageID != null) {
		      TRACER.debug("executeWithMetro: set 'wsa:RelatesTo' header with value: " + relatesToMessageID);
		      outboundHeaders.add(new StringHeader(addressingVersion.relatesToTag, relatesToMessageID));
		    } else {
		      TRACER.warn("executeWithMetro: connector is defined to do a callback invocation but no 'wsa:RelatesTo' header can be set since " +
                  "the \"WSMessageID\" variable has no value!");
		    }
		  }
		  
		  // An async call sets ReplyTo (with a warning if it is not set), FaultTo only when
		  // configured, and a new MessageID, then registers the process ID and workflow name under
		  // that ID in the CorrelationRegistry.
		  if (moduleProperties.getBoolProperty(INVOKE_ASYNC, false)) {
		    String replyToURL = moduleProperties.getProperty("invokeAsyncReplyTo");
		    if (StringUtil.isSet(replyToURL)) {
		      TRACER.debug("executeWithMetro: set 'wsa:ReplyTo' header with value: " + replyToURL);
		      WSEndpointReference replyTo = new WSEndpointReference(replyToURL, addressingVersion);
		      outboundHeaders.add(replyTo.createHeader(addressingVersion.replyToTag));
		    } else {
		      TRACER.warn("executeWithMetro: connector is defined to do an asynchronous invocation but no 'wsa:ReplyTo' header can be set since " +
		                  "the ReplyTo address (\"invokeAsyncReplyTo\" module property) is not defined");
		    }
		    String faultToURL = moduleProperties.getProperty("invokeAsyncFaultTo");
		    if (StringUtil.isSet(faultToURL)) {
		      TRACER.debug("executeWithMetro: set 'wsa:FaultTo' header with value: " + faultToURL);
		      WSEndpointReference faultTo = new WSEndpointReference(faultToURL, addressingVersion);
		      outboundHeaders.add(faultTo.createHeader(addressingVersion.faultToTag));
		    }

		    // The value is "uuid:" followed by a random UUID in 8-4-4-4-12 hexadecimal form, so
		    // each call gets a distinct message ID.
		    String uuid = "uuid:" + UUID.randomUUID();
        TRACER.debug("executeWithMetro: set 'wsa:MessageId' header with value: " + uuid);
        outboundHeaders.add(new StringHeader(addressingVersion.messageIDTag, uuid));
        String workflowProcessID = workflowProperties.getProperty("ISProcessId");
        CorrelationRegistry.getInstance().registerWorkflowInstance(workflowProcessID, workflowData.getWorkflowNameObject().getName(), uuid);
		  }
		  
		  // Headers are attached only when at least one was built; the cast relies on the Metro
		  // Dispatch implementing WSBindingProvider.
		  if (!outboundHeaders.isEmpty()) {
		    ((WSBindingProvider)dispatch).setOutboundHeaders(outboundHeaders);
		  }
		}
		
		// Attachments are taken from the workflow properties only for MTOM endpoints, after the
		// headers are set and before the invoke.
		if (wsConnectorProperties.getEndpointProperties().isMTOMEnabled()) {
		  WebServiceConnectorUtil.createOutgoingAttachments(workflowProperties, request);
		}
		
		// Matching needs the dispatch's WSDL port; the result decides the SOAPAction, whether the
		// call is one-way, and which error is chosen when no operation matches.
		WSDLBoundOperation matchingBoundOperation = getMatchingBoundOperation((WSBindingProvider)dispatch, request);
		String soapActionToUse = getSOAPAction(matchingBoundOperation, wsConnectorProperties, request);
		
		// When no action is resolved, no SOAPAction properties are set and the runtime's default
		// applies.
		if (StringUtil.isSet(soapActionToUse)) {
			TRACER.debug("executeWithMetro: set SOAPAction to " + soapActionToUse);
			requestContext.put(BindingProvider.SOAPACTION_USE_PROPERTY, Boolean.TRUE);
			requestContext.put(BindingProvider.SOAPACTION_URI_PROPERTY, soapActionToUse);
		}
		
		// Puts the WS-Security keys into the request context and, for secure conversation,
		// restores the requester subject cached for this session key.
		setWSXRequestContextProperties(requestContext, moduleProperties, secureConversationSessionKey);
		// Only https addresses get a custom socket factory, built from the optional trust store
		// and client key store; a null store is passed on unchanged, and any failure here becomes
		// WebServiceConnectorError.
		if (serviceAddressURL != null && serviceAddressURL.startsWith("https")) {
		  TRACER.debug("executeWithMetro: https in serviceAddressURL = " + serviceAddressURL);
		  try {
        KeyStore trustStore = configureTrustStore(moduleProperties);
		    KeyStoreAndPassword keyStoreData = configureKeyStore(moduleProperties);
        String hostName = new URL(serviceAddressURL).getHost();
        WSSSLSocketFactory socketFactory = new WSSSLSocketFactory(trustStore, keyStoreData.keyStore, keyStoreData.keyStorePassword, hostName);
		    requestContext.put("com.sun.xml.ws.transport.https.client.SSLSocketFactory", socketFactory);
		    if (RelaxedHostNameVerifier.isEnabled()) {
		      requestContext.put("com.sun.xml.ws.transport.https.client.hostname.verifier", new RelaxedHostNameVerifier());
		    }
      } catch (Exception ex) {
        TRACER.error("executeWithMetro:", ex);
        throw new VelnonexException("WebServiceConnectorError", ex);
      }

		}
		
		// The interval is in seconds and is converted to milliseconds for both the connect and the
		// request timeout, so 30 becomes 30000; an unset interval gives 0.
		if (moduleProperties.getBoolProperty("Timeout", false)) {
			int timeout = moduleProperties.getIntProperty("TimeoutInterval", 0) * 1000;

			requestContext.put("com.sun.xml.ws.connect.timeout", timeout);
			requestContext.put("com.sun.xml.ws.request.timeout", timeout);
		}
		
		// Only writes debug output; no proxy is configured here.
		traceProxySettings(serviceAddressURL);
		
		// Credentials come either from a stored alias, whose password is deciphered, or from the
		// Login and Password properties; a selected alias with no stored record leaves both as
		// empty strings.
		if (moduleProperties.getBoolProperty("Auth", false)) {
			// get user name and password
			String login = "";
			String password = "";
			if (moduleProperties.getBoolProperty("IsAliasSelected", false) && StringUtil.isSet(moduleProperties.getProperty("Alias"))) {
			  String alias = moduleProperties.getProperty("Alias", "");
			  PasswordManagerData pmData = serverComponentRegistry.getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(alias);
			  if (pmData != null) {
			    login = pmData.getUserName();
			    password = PropertyHelper.decipherPassword(pmData.getPassword());
			  }			  
			} else {
			  login = moduleProperties.getProperty("Login");
			  password = moduleProperties.getProperty("Password");
			}
			
			TRACER.debug("executeWithMetro: set Authentication");
			// Any scheme other than basic goes through the thread-level default authenticator; a
			// basic or unset scheme puts the username and password into the request context
			// instead.
			if ((moduleProperties.getProperty("AuthScheme") != null) && (!moduleProperties.getProperty("AuthScheme").equalsIgnoreCase("basic"))) {
			  TRACER.debug("executeWithMetro: using authenticator");
			  String user = login;
			  String authDomain = moduleProperties.getProperty("AuthDomain");
			  if (StringUtil.isSet(authDomain)) {
			    // For example, domain CORP and login jdoe give the user "CORP\jdoe"; the NTLM
			    // handler is added to the chain only when a domain is set.
			    user = authDomain + "\\" + user;
			    WSDisableTransparentNTLMAuthHandler.addInstanceToHandlerChainIfNeeded(dispatch.getBinding());
			  }
			  
			  // remove previously cached credentials in any case
			  clearAuthCache();
			  // The credentials are bound to the current thread and cleared in the finally block
			  // after the invocation.
			  DefaultAuthenticator.getInstance().setThreadDefaultServerCredentials(user, password);
			} else {
			  requestContext.put(BindingProvider.USERNAME_PROPERTY, login);
			  requestContext.put(BindingProvider.PASSWORD_PROPERTY, password);
			}
    } else if (moduleProperties.getBoolProperty("isOAuth2Selected", false)) {
      // OAuth2 is considered only when the Auth flag is false.
      generateAccessAndRefreshTokensOnGrantType(requestContext, moduleProperties, workflowProperties);
    }

		// Response debugging is never switched on for one-way operations; the thread registration
		// made below is undone in the finally block.
		boolean responseDebuggingEnabled = moduleProperties.getBoolProperty("enableResponseDebugging", false)
		    && !wsConnectorProperties.operationIsOneWay();
		
		if (responseDebuggingEnabled) {
		  HTTPTransportPipeDumpInterceptor.getInstance().registerCurrentThread();
		}
		
    // Marks the case where addressing is on but no WSDL operation matched the body, so that a
    // missing SOAPAction error can be reported as operation-not-found.
    boolean operationMatchNeededButNotFound = matchingBoundOperation == null && moduleProperties.getBoolProperty("useAddressing", false);
		
		boolean serviceReturnedFault = false;
		try {
		  // A synchronous request/response invoke happens only when the operation is not one-way
		  // and async invocation is off; otherwise invokeOneWay sends without waiting for a SOAP
		  // reply.
		  if (!isOneWayCall(matchingBoundOperation, wsConnectorProperties, request) && !moduleProperties.getBoolProperty(INVOKE_ASYNC, false)) {
        SOAPMessage responseMessage;
		    try {
		      TRACER.debug("executeWithMetro: invoking service...");
          boolean enableDigestBypassCheck = moduleProperties.getBoolProperty("bypassMetroDigestVerification", false);
          TRACER.debug("executeWithMetro: enableDigestBypassCheck..." + enableDigestBypassCheck);
          // The digest bypass flag is a JVM-wide system property; it is set just before the invoke
          // and cleared in the finally block.
          System.setProperty("velnonex.digest.value.bypass", String.valueOf(enableDigestBypassCheck));
          responseMessage = dispatch.invoke(request);
          TRACER.debug("executeWithMetro: received response");
        } catch (SOAPFaultException soapFaultException) {
          TRACER.debug("executeWithMetro: service returned SoapFault.");
          if (useSecureConversation) {
            // remove secure conversation session 
            SecureConversationSessionPool.getInstance().removeSession(secureConversationSessionKey);
          }
          
          SOAPFault soapFault = soapFaultException.getFault();
          SOAPUtil.fixSOAPFaultChildOrder(soapFault);
          
          // With throwResponseCodeFromHTTP the fault code is replaced by the HTTP status as text,
          // for example "500"; a failure to set it is ignored and the original code stays.
          if (wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler().getBoolProperty("throwResponseCodeFromHTTP", false)) {
            try {
              soapFault.setFaultCode(String.valueOf(getHttpResponseCodeFromResponseContext(dispatch)));
            } catch (SOAPException e) {
              // ignore exception
            }
          }

          if (wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler().getBoolProperty("throwExceptionOnSOAPFault", true)) {
            throw createExceptionForSOAPFault(soapFault, wsConnectorProperties);
          } else {
            responseMessage = createSOAPMessageFromSOAPFault(soapFault, wsConnectorProperties);
            // Marks the call as faulted so that the secure conversation session is not added again
            // after the call.
            serviceReturnedFault = true;
          }
        } catch (WebServiceException e) {
          TRACER.debug("executeWithMetro: error invoking service", e);
          String responseDebugOutput = null;
          // The captured HTTP dump is framed by dashed lines, or replaced by a placeholder text
          // when it is empty; it is collected only when response debugging is on.
          if (responseDebuggingEnabled) {
            responseDebugOutput = HTTPTransportPipeDumpInterceptor.getInstance().unregisterAndGetOutput();
            responseDebugOutput = StringUtil.isSet(responseDebugOutput) ?
                "----------------------------\n" + responseDebugOutput + "\n----------------------------"
              : "(Response output could not be retrieved)";
          }
          
          throw createVelnonexExceptionFromWebServiceException(e,
              getHttpResponseCodeFromResponseContext(dispatch),
              getHttpResponseContentType(dispatch),
              responseDebugOutput,
              operationMatchNeededButNotFound);
        }
		    
	      // Response handling (validation, attachments, output variable, correlations) runs before
	      // the message is written to the first output stream.
	      handleSOAPMessageResponse(responseMessage, dispatch.getResponseContext(), request, workflowProperties, wsConnectorProperties);
        saveResponseMessage(responseMessage, outputMessages[0], wsConnectorProperties);
		  } else {
		    TRACER.debug("executeWithMetro: invoking service one way...");
        try {
          dispatch.invokeOneWay(request);
        } catch (WebServiceException e) {
          throw createVelnonexExceptionFromWebServiceException(e,
              getHttpResponseCodeFromResponseContext(dispatch),
              getHttpResponseContentType(dispatch),
              null,
              operationMatchNeededButNotFound);
        }
		
        // For one-way calls the HTTP status is checked through WebServiceCallerUtil against the
        // workflow properties; a rejected status such as 500 raises "Http Code 500".
        Integer httpResponseCode = getHttpResponseCodeFromResponseContext(dispatch);
        TRACER.debug("executeWithMetro: response statusCode = " + httpResponseCode);
        if (!WebServiceCallerUtil.isStatusCodeOk(httpResponseCode, workflowProperties)) {
          throw new VelnonexException("Http Code " + httpResponseCode);
        }
      }
		} finally {
		  System.clearProperty("velnonex.digest.value.bypass");
		  
		  if (responseDebuggingEnabled) {
		    HTTPTransportPipeDumpInterceptor.getInstance().unregister();
		  }
		  
      DefaultAuthenticator.getInstance().clearThreadDefaultServerCredentials();
		}
		
		// Only a call that did not return a fault stores the dispatch and the current requester
		// subject, so the next call with the same key can reuse the session.
		if (useSecureConversation && !serviceReturnedFault) {
      Subject subject = SubjectAccessor.getRequesterSubject();
		  SecureConversationSessionPool.getInstance().addSession(
		      secureConversationSessionKey, dispatch, subject);
		}
		
		// Cookies and headers are written for one-way calls as well, whenever the dispatch has a
		// response context.
		writeResponseCookiesToVariable(dispatch, serviceAddressURL, workflowProperties);
		writeResponseHeadersToVariable(dispatch, workflowProperties);
		
		Integer httpResponseCode = getHttpResponseCodeFromResponseContext(dispatch);
		TRACER.debug("httpResponseCode = " + httpResponseCode);
		// The status is stored as text; when there is no code, an empty string is stored.
		workflowProperties.setProperty("ISHttpResponseCode", httpResponseCode != null ? httpResponseCode.toString() : "");
		    
    // Only index 1 of the properties output array is used, so that array needs at least two slots.
    if (outputPropertiesMessages[1] != null) {
      TRACER.debug("executeWithMetro: save workflowProperties");
      WebServiceCallerUtil.saveWorkflowSystemPropertiesWithCleanup(workflowProperties, outputPropertiesMessages[1]);
    }
	}
	

  /**
   * Returns null unless server authentication is on with the option keyFile (store built from
   * property data) or aliasText (store from the alias record, with SSLAliasNotFound if none
   * exists); the option is compared ignoring case.
   */
  protected KeyStore configureTrustStore(ModulePropertyHandler moduleProperties) throws CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException, VelnonexException {
    KeyStore trustStore = null;
    if (moduleProperties.getBoolProperty("SSLAuthServer") && "keyFile".equalsIgnoreCase(moduleProperties.getProperty("SSLServerAuthOption"))){      
      trustStore = IBISRemoteConnector.createKeyStore(moduleProperties.getProperty("SSLTrustStoreRemoteConnector"));
      
    } else if (moduleProperties.getBoolProperty("SSLAuthServer") && "aliasText".equalsIgnoreCase(moduleProperties.getProperty("SSLServerAuthOption"))) {
      pwdData = serverComponentRegistry.getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(moduleProperties.getProperty("SSLTruststoreAlias"));
      if (pwdData == null) {
        throw new VelnonexException("SSLAliasNotFound", moduleProperties.getProperty("SSLTruststoreAlias"));
      }
      trustStore = IBISRemoteConnector.createKeyStore(pwdData.getTruststore());
    }
    return trustStore;
  }
  
  /**
   * Returns both fields null unless client authentication is on; the keyFile option uses the
   * configured password, or an empty one if none is set, and aliasText uses the keystore password
   * of the alias record.
   */
  protected KeyStoreAndPassword configureKeyStore(ModulePropertyHandler moduleProperties) throws CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException, VelnonexException {
    KeyStore keyStore = null;
    char[] keyStorePwd = null;
    if (moduleProperties.getBoolProperty("SSLAuthClient") && "keyFile".equalsIgnoreCase(moduleProperties.getProperty("SSLClientAuthOption"))){      
      keyStore = IBISRemoteConnector.createKeyStore(moduleProperties.getProperty("SSLKeyStoreRemoteConnector"));
      keyStorePwd = moduleProperties.getProperty("SSLKeyStorePasswordRemoteConnector", "").toCharArray();
    } else if (moduleProperties.getBoolProperty("SSLAuthClient") && "aliasText".equalsIgnoreCase(moduleProperties.getProperty("SSLClientAuthOption"))) {
      keyData = serverComponentRegistry.getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(moduleProperties.getProperty("SSLKeystoreAlias"));
      if (keyData == null) {
        throw new VelnonexException("SSLAliasNotFound", moduleProperties.getProperty("SSLKeystoreAlias"));
      }
      keyStore = IBISRemoteConnector.createKeyStore(keyData.getKeystore());
      keyStorePwd = keyData.getKeystorePassword().toCharArray();
    }
    return new KeyStoreAndPassword(keyStore, keyStorePwd);
  }
  
  /**
   * Pairs the client key store with its password so both can be handed to the socket factory
   * together; both are null when client authentication is off.
   */
  protected static class KeyStoreAndPassword {
    public final KeyStore keyStore;
    public final char[] keyStorePassword;
    public KeyStoreAndPassword(final KeyStore keyStore, final char[] keyStorePassword) {
      this.keyStore = keyStore;
      this.keyStorePassword = keyStorePassword;
    }
  }

  
	
	/**
	 * Any reflection failure, for example on a JDK without these internal classes, is only traced
	 * at debug level and the call goes on.
	 */
	private void clearAuthCache() {
	  // reset the JDK's HTTP authentication cache via reflection so that no cached credentials are reused
	  try {
      Class<?> authCacheValueClass = Class.forName("sun.net.www.protocol.http.AuthCacheValue");
        Method setAuthCacheMethod = authCacheValueClass.getMethod("setAuthCache", Class.forName("sun.net.www.protocol.http.AuthCache"));
        Class<?> authCacheImplClass = Class.forName("sun.net.www.protocol.http.AuthCacheImpl");
        Object authCacheImpl = authCacheImplClass.getConstructor().newInstance();
        setAuthCacheMethod.invoke(null, authCacheImpl);
    } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException
        | InvocationTargetException e) {
      TRACER.debug("Authentication error" + e.getMessage());
    }       
  }

  private void initWebServicesLogHandlerIfNeeded() {
		ServerConfigurationHandler.initWebServiceJuliLogDelegateIfNeeded();
  }

  /**
   * Gets an access token from the module's OAuth2 settings and sets a new request header map
   * holding "Authorization: Bearer <token>"; the token is also stored in WSCaller.accessToken for
   * later workflow steps.
   */
  private void generateAccessAndRefreshTokensOnGrantType(Map<String, Object> requestContext, ModulePropertyHandler moduleProperties, IBISPropertyHandler workflowProperties) throws VelnonexException {
    WSCOAuth2TokenGeneratorUtil tokenGeneratorUtil = new WSCOAuth2TokenGeneratorUtil();
    String accessToken = tokenGeneratorUtil.generateAccessToken(moduleProperties);
    
    Map<String, List<String>> headers = new HashMap<>();
    headers.put("Authorization", Collections.singletonList("Bearer " + accessToken));   
     
    requestContext.put(MessageContext.HTTP_REQUEST_HEADERS, headers);  
    
    // set the access token to variable 
    workflowProperties.setProperty("WSCaller.accessToken", accessToken);
  }

  /**
   * Debug-only diagnostics. With the JDK default selector it reports whether system proxies are in
   * use, or which proxy system properties apply to the address's scheme; any exception is
   * swallowed so tracing cannot stop the call.
   */
  private static void traceProxySettings(String serviceAddressURL) {
		if (!TRACER.isDebugEnabled()) {
			return;
		}
		
		try {
			ProxySelector defaultProxySelector = ProxySelector.getDefault();
			
			if (defaultProxySelector == null) {
				TRACER.debug("ProxySelector.getDefault() is null");
				return;
			}
		
			if (!defaultProxySelector.getClass().getName().equals("sun.net.spi.DefaultProxySelector")) {
				TRACER.debug("using non-default ProxySelector " + defaultProxySelector.getClass().getName());
			} else {
		    if (Boolean.getBoolean("java.net.useSystemProxies")) {
		      TRACER.debug("using system proxy settings (SystemProperty 'java.net.useSystemProxies' is true)");
		    } else {
  				// The scheme decides the keys: an https address reads https.proxyHost and
  				// https.proxyPort, anything else (null included) reads the http ones, and
  				// http.nonProxyHosts is shared by both.
  				boolean useHttps = serviceAddressURL != null && serviceAddressURL.startsWith("https");
  	      String currentProxyHost = System.getProperty(useHttps ? "https.proxyHost" : "http.proxyHost");
	  	      
	  			if (!StringUtil.isSet(currentProxyHost)) {
	  			  TRACER.debug("no proxy configured (SystemProperty '" + (useHttps ? "https.proxyHost" : "http.proxyHost") + "' not set)" );
	  			} else {
	  				traceSystemProperty(useHttps ? "https.proxyHost" : "http.proxyHost");
	  				traceSystemProperty(useHttps ? "https.proxyPort" : "http.proxyPort");
	  				traceSystemProperty("http.nonProxyHosts");
	  			}
		    }
			}
		} catch (Exception e) {
			// ignore exception
		}
	}


	private static void traceSystemProperty(String systemPropertyName) {
		TRACER.debug("SystemProperty '" + systemPropertyName + "': " + System.getProperty(systemPropertyName));
	}


	/**
	 * Service.create needs a WSDL URL, so the stored WSDL text is written as UTF-8 to a file in
	 * the root's tmp directory; createDispatchObject deletes it once the Service is built.
	 */
	protected File writeWsdlToFile(String wsdl) {
		// write WSDL to temp file
	  TRACER.debug("writeWsdlToFile:");

	  String ibisRootDirectory = IBISController.getIBISRootDirectory();
		
		File tmpDirFile = new File(ibisRootDirectory 
				+ File.separator + "tmp" + File.separator + "wsdlTmp");
		
		if (!tmpDirFile.exists()) {
			tmpDirFile.mkdirs();
		}
		
		// The counter keeps names distinct within the process; for example the third file written
		// is tmp_2.wsdl.
		File wsdlFile = new File(tmpDirFile.getParentFile(), "tmp_" + counter.getAndIncrement() + ".wsdl");
					
		IBISFileHandler.writeStringToFileUTF8(wsdlFile, wsdl);
	  
	  return wsdlFile;
	}
	
	
	/**
	 * In local test mode the workflow is looked up by its lower-cased name in that run's table;
	 * otherwise, or if it is not found there, the engine's active or head version is used, and the
	 * result can still be null.
	 */
	protected WorkflowData getWorkflowData(IBISPropertyHandler workflowProperties) {
		
		WorkflowData workflowData = null;
		String workflowName = workflowProperties.getProperty(IS_WORKFLOW_NAME);
		String localTestModeRunIdentifier = workflowProperties.getProperty("_hidden.ISStartLocalTestMode");

		if (localTestModeRunIdentifier != null) {
			Hashtable<String, WorkflowData> runningLocalTestWorkflows = 
					serverComponentRegistry.getIBISCore().myRunningLocalTestWorkflows.get(localTestModeRunIdentifier);
			if (runningLocalTestWorkflows != null) {
				workflowData = runningLocalTestWorkflows.get(workflowName.toLowerCase());
			}
		}
		
		if (workflowData == null) {
			workflowData = IBISController.getInstance().getWorkflowEngine().getActiveOrHeadWorkflowData(workflowName);
		}
		return workflowData;
	}


  /**
   * Returns null when there is no response context or no status in it, and callers treat null as
   * "no HTTP response".
   */
  private static Integer getHttpResponseCodeFromResponseContext(BindingProvider dispatch) {
    if (dispatch.getResponseContext() == null){
      return null;
    } else {
      return (Integer)dispatch.getResponseContext().get(MessageContext.HTTP_RESPONSE_CODE);
    }
  }
  
  /**
   * Takes the first value under the exact key "content-type" in the response headers; returns null
   * if the context, the header map or the value is absent.
   */
  private static String getHttpResponseContentType(BindingProvider dispatch) {
    if (dispatch.getResponseContext() == null){
      return null;
    }
    
    @SuppressWarnings("unchecked")
    Map<String, List<String>> responseHeaders = (Map<String, List<String>>) dispatch.getResponseContext().get(MessageContext.HTTP_RESPONSE_HEADERS);
    if (responseHeaders != null) {
      List<String> valueList = responseHeaders.get("content-type");
      if (valueList != null && !valueList.isEmpty()) {
        return valueList.get(0);
      }
    } 
    return null;
  }

  
  /**
   * Looks for the workflow property "_hidden_overridePartnerLink_" plus the partner link name; no
   * partner link or no property means no override, and a property that is not an XML document is
   * an error.
   */
  private ServiceReferenceWrapper getOverridingServiceReference(
      WSConnectorProperties wsConnectorProperties,
      IBISPropertyHandler workflowProperties) throws VelnonexException {
    String partnerLinkName = wsConnectorProperties.getPartnerLink();
    if (partnerLinkName == null) {
      return null;
    }
    
    IBISProperty eprOverrideProperty = workflowProperties.get("_hidden_overridePartnerLink_" + partnerLinkName);
    if (eprOverrideProperty == null) {
      return null;
    }
    
    if (! (eprOverrideProperty instanceof XMLDocumentProperty)) {
      throw new VelnonexException("The overriding EndpointReference has the wrong format (not XML)");
    }
    
    return new ServiceReferenceWrapper((Document) eprOverrideProperty.getValue());

  }

  /**
   * @param moduleProperties
   * @param overridingServiceReference
   * @param workflowProperties
   * @throws VelnonexException
   */
  private String getServiceAddressURL(ModulePropertyHandler moduleProperties,
      ServiceReferenceWrapper overridingServiceReference,
      IBISPropertyHandler workflowProperties) throws VelnonexException {
    // Order of precedence: a callback uses WSReplyTo, which must be set; otherwise the override
    // address is used if present; any remaining null falls back to the module's configured server
    // address.
    String serviceAddressURL = null;
    if (moduleProperties.getBoolProperty(IS_CALLBACK, false)) {
      serviceAddressURL = workflowProperties.getProperty("WSReplyTo");
      if (StringUtil.isNotSet(serviceAddressURL)) {
        
        throw new VelnonexException("cannot invoke service as a callback - 'WSReplyTo' variable is not set");
      }
      TRACER.debug("executeWithMetro: using service address from 'WSReplyTo' variable: " + serviceAddressURL);
    } else if (overridingServiceReference != null) {
      // allow overriding of endpoint data evaluated from wsdl via partner link
      String overridingAddress = overridingServiceReference.getAddress();
      if (overridingAddress != null) {
        TRACER.debug("executeWithMetro: override of endpoint reference data; new endpoint address: " + overridingAddress);
        serviceAddressURL = overridingAddress;
      }
    } 
    
    if (serviceAddressURL == null) {
      serviceAddressURL = WebServiceCallerUtil.getServerAddress(moduleProperties);
      TRACER.debug("executeWithMetro: using service address: " + serviceAddressURL);
    }
    return serviceAddressURL;
  }
  
  /**
   * Builds the Service either without WSDL (loading disabled, or the override carries its own WSDL
   * metadata) or from the stored WSDL through a temp file, in both cases with the intercept
   * tubeline; then creates a MESSAGE-mode Dispatch or reuses a pooled one.
   */
  private Dispatch<SOAPMessage> createDispatchObject(
      WSConnectorProperties wsConnectorProperties,
      WebServiceFeature[] wsFeatureArray,
      String serviceAddressURL,
      ServiceReferenceWrapper overridingServiceReference,
      String secureConversationSessionKey) throws VelnonexException {
    IBISPropertyHandler moduleProperties = wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler();
    boolean useSecureConversation = moduleProperties.getBoolProperty(USE_SECURE_CONVERSATION, false);
    boolean useTrust = moduleProperties.getBoolProperty(USE_TRUST, false);
    
    boolean wsdlLoadingDisabled = moduleProperties.getBoolProperty("disableWSDLLoading", false);
    // create an dispatch object with the current desired feature and try to reuse it in next call.
    QName wsdlService = wsConnectorProperties.getEndpointProperties().getServiceName();
    QName wsdlPort = wsConnectorProperties.getEndpointProperties().getPortName();
    Service service = null;
    
    // if WSDL loading is disabled or the partner link brings its own wsdl metadata, the stored WSDL is not used
    if (wsdlLoadingDisabled || (overridingServiceReference != null && overridingServiceReference.hasWsdlMetaData())) {
      TRACER.debug("executeWithMetro: creating Service object for service " + wsdlService);
      service = Service.create(wsdlService, new ComponentFeature(new InterceptTubelineDecorator(moduleProperties)));
      
      // Without WSDL the port has to be added by hand, with the binding for the SOAP version and
      // the given address; when the override carries WSDL metadata no port is added, and the
      // dispatch is created from the endpoint reference.
      if (wsdlLoadingDisabled) {
        service.addPort(wsdlPort,
            wsConnectorProperties.getEndpointProperties().getSOAPVersion().equals("1.2") ? 
                SOAPBinding.SOAP12HTTP_BINDING : SOAPBinding.SOAP11HTTP_BINDING,
                serviceAddressURL);
      }
      
    } else {
      String wsdlXml = wsConnectorProperties.getEndpointProperties().getWSDLDocumentString();
      if (wsdlXml == null) { 
        throw new VelnonexException("Error: WSDL data empty");
      }
      
      File wsdlFile = writeWsdlToFile(wsdlXml);
      TRACER.debug("executeWithMetro: wsdlFile = " + wsdlFile);

      // A file that is missing, not a regular file or zero bytes long stops the call before
      // Service.create.
      if (wsdlFile == null || !wsdlFile.isFile() || wsdlFile.length() == 0) {
        throw new VelnonexException("Error: could not write WSDL temp file");
      }
      
      URL wsdlURL = null;
      try {
        wsdlURL = wsdlFile.toURI().toURL();
      } catch (MalformedURLException e1) {
        TRACER.error("executeWithMetro: error getting wsdl url", e1);
        throw new VelnonexException("Error: could not get wsdlURL");
      }
      
      TRACER.debug("executeWithMetro: creating Service object for service " + wsdlService + " (WSDL URL given)");
      service = Service.create(wsdlURL, wsdlService, new ComponentFeature(new InterceptTubelineDecorator(moduleProperties)));
      
      // try to delete temporary WSDL File
      try {
				// Deletion follows right after Service.create; if it fails, only a warning is
				// logged and the file stays.
				Files.delete(wsdlFile.toPath());
			} catch (IOException e) {
				TRACER.warn("Failed to delete file : " + wsdlFile);
			}
    }
    
    Dispatch<SOAPMessage> dispatch = null;
    // re-use dispatch object if SecureConversation is used.
    if (useSecureConversation && ! useTrust) {
      TRACER.debug("executeWithMetro: try to get session from SecureConversationsPool(" + 
        SecureConversationSessionPool.getInstance().getHoldSize() + " sessions)"); 
      
      SecureConversationSessionPool.SecureConversationSession session = SecureConversationSessionPool.getInstance().getSession(secureConversationSessionKey);
      
      if (session != null && session.dispatcher != null) {
        dispatch = session.dispatcher;
      }
      
      if (dispatch == null) {
        // A null key cannot index the pool, so creating a pooled dispatcher is refused.
        if (secureConversationSessionKey == null) {
          throw new VelnonexException("Error: Can not add to SecureConversationSessionPool");
        }
        TRACER.debug("executeWithMetro: creating new dispatcher" +
            " - and adding to SecureConversations for service:" + secureConversationSessionKey);
        if (overridingServiceReference != null) {
          dispatch = service.createDispatch(overridingServiceReference.getEndpointReference(), SOAPMessage.class, javax.xml.ws.Service.Mode.MESSAGE, wsFeatureArray);
        } else {
          dispatch = service.createDispatch(wsdlPort, SOAPMessage.class, javax.xml.ws.Service.Mode.MESSAGE, wsFeatureArray);
        }
        
        // The subject is null at this point; executeWithMetro adds the session again after a
        // successful call, this time with the requester subject.
        SecureConversationSessionPool.getInstance().addSession(secureConversationSessionKey, dispatch, null);
      }
    } else { // create new dispatch object if needed
      TRACER.debug("executeWithMetro: creating Dispatch object for port " + wsdlPort);
      if (overridingServiceReference != null) {
        dispatch = service.createDispatch(overridingServiceReference.getEndpointReference(), SOAPMessage.class, javax.xml.ws.Service.Mode.MESSAGE, wsFeatureArray);
      } else {
        dispatch = service.createDispatch(wsdlPort, SOAPMessage.class, javax.xml.ws.Service.Mode.MESSAGE, wsFeatureArray);
      }
    }
    return dispatch;
  }
  
  /**
   * When the variable is absent, the cookie manager is left as it is; the cast expects the
   * variable to be an XML document property.
   */
  private void initCookieManagerFromVariable(IBISPropertyHandler workflowProperties) {
    if (!workflowProperties.containsProperty(WS_CALLER_COOKIES)) {
      return;
    }
    Document cookiesDocument = ((XMLDocumentProperty)workflowProperties.get(WS_CALLER_COOKIES)).documentValue();
    cookieManager.addCookiesFromCookiesDocument(cookiesDocument);
  }
  
  /**
   * Merges the cookies for the request URI and the headers from the WSCaller.requestHeaders XML
   * variable into the existing header map, and puts the map back only if something was added.
   */
  @SuppressWarnings("unchecked")
  private void setRequestCookiesAndOtherHeaders(Map<String, Object> requestContext, String requestURI, IBISPropertyHandler workflowProperties) {
    Map<String, List<String>> map = (Map<String, List<String>>)requestContext.get(MessageContext.HTTP_REQUEST_HEADERS);
    if (map == null) {
      map = new HashMap<String, List<String>>();
    }
    
    boolean cookiesAdded = cookieManager.putCookiesInRequestHeadersMap(requestURI, map);
    
    boolean headersAdded = false;
    IBISProperty requestHeadersVariable = workflowProperties.get("WSCaller.requestHeaders");
    if (requestHeadersVariable instanceof XMLDocumentProperty) {
      headersAdded = WebServiceConnectorUtil.putXMLDocumentElementsInHTTPHeadersMap(
          ((XMLDocumentProperty)requestHeadersVariable).documentValue(), map);
    }
    
    if (cookiesAdded || headersAdded) {
      requestContext.put(MessageContext.HTTP_REQUEST_HEADERS, map);
    }
  }
  
  /**
   * Fills Metro's security keys: username and password for a UsernameToken, privatekey and
   * certificate for the client, and server-certificate from either the service helper or the STS
   * helper; their useTrust conditions exclude each other, so only one of them writes that key.
   */
  private void setWSXRequestContextProperties(final Map<String, Object> requestContext,
      final ModulePropertyHandler moduleProperties, final String secureConversationSessionKey) throws VelnonexException {
    boolean useTrust = moduleProperties.getBoolProperty(USE_TRUST, false);
    boolean useSecureConversation = moduleProperties.getBoolProperty(USE_SECURE_CONVERSATION, false);

    // ws-security usernametoken
    if (StringUtil.isSet(moduleProperties.getProperty("WS-Security.Client.UsernameToken.Username"))) {
      TRACER.debug("executeWithMetro: (WSX) set ws-security usernameToken - user:" 
                   + moduleProperties.getProperty("WS-Security.Client.UsernameToken.Username", ""));
      requestContext.put("username", 
                         moduleProperties.getProperty("WS-Security.Client.UsernameToken.Username", ""));
      requestContext.put("password", 
                         moduleProperties.getProperty("WS-Security.Client.UsernameToken.Password", ""));
    }
    
    // sign / encrypt
    requestContext.putAll(getClientAuthenticationRequestContextProperties(moduleProperties));
    
    // verification certificate to service
    requestContext.putAll(getServiceAuthenticationRequestContextProperties(moduleProperties, useTrust));
    
    // single verification certificate to sts
    requestContext.putAll(getSTSAuthenticationRequestContextProperties(moduleProperties, useTrust));

    // re-set requesterSubject - if secureConversation and session is active.
    if (useSecureConversation) {
      SecureConversationSessionPool.SecureConversationSession session = SecureConversationSessionPool.getInstance().getSession(secureConversationSessionKey);
      if (session != null && session.subject != null) {
        TRACER.debug("executeWithMetro: (WSX) set requeterSubject:" + session.subject);
        SubjectAccessor.setRequesterSubject(session.subject);
      } else {
        TRACER.debug("executeWithMetro: (WSX) no requeterSubject cached..");
      }
    } else {
      TRACER.debug("executeWithMetro: (WSX) SecureConversation disabled..");
    }
  }

  /**
   * Works only with trust on: a selected alias loads the certificate from the credential store,
   * otherwise a configured X509 property is used; a certificate parse error is logged and the key
   * is left unset.
   */
  private Map<String, Object> getSTSAuthenticationRequestContextProperties(final ModulePropertyHandler moduleProperties, boolean useTrust) throws VelnonexException {
    Map<String, Object> requestContext = new HashMap<String, Object>();
    if (useTrust && moduleProperties.getBoolProperty("WS-Security.Client.ISSTSTrustCertificateAliasSelected")) {
      String privateKeyAlias = moduleProperties.getProperty("WS-Security.Client.STSTrustCertificateAlias");
      try {
        X509Certificate myCert = getX509CertificateForAlias(privateKeyAlias);
        requestContext.put("server-certificate", (new X509Property("WS-Security.Client.STSTrustCertificate",
            myCert)).getCertificate());
      } catch (CertificateException e) {
        TRACER.error("Exception: while getting X509 STS Trust certificate: ", e);
      }
    } else if (useTrust && moduleProperties.containsProperty("WS-Security.Client.STSTrustCertificate")) {
      TRACER.debug("executeWithMetro: (WSX) set sts certificate");
      requestContext.put("server-certificate", 
          ((X509Property) moduleProperties.get("WS-Security.Client.STSTrustCertificate")).getCertificate());
    }
    return requestContext;
  }

  /**
   * Mirror of the STS helper for trust off: the service's trust certificate comes from an alias or
   * from the configured X509 property, and a parse error leaves server-certificate unset.
   */
  private Map<String, Object> getServiceAuthenticationRequestContextProperties(final ModulePropertyHandler moduleProperties, boolean useTrust) throws VelnonexException {
    Map<String, Object> requestContext = new HashMap<String, Object>();
    if (!useTrust && moduleProperties.getBoolProperty("WS-Security.Client.ISServerTrustCertificateAliasSelected")) {
      String privateKeyAlias = moduleProperties.getProperty("WS-Security.Client.TrustCertificateAlias");
      try {
        X509Certificate myCert = getX509CertificateForAlias(privateKeyAlias);
        requestContext.put("server-certificate", 
            (new X509Property("WS-Security.Client.TrustCertificate", myCert)).getCertificate());
      } catch (CertificateException e) {
        TRACER.error("Exception: while getting X509 server Trust certificate ", e);
      }
    } else if (!useTrust && moduleProperties.containsProperty("WS-Security.Client.TrustCertificate")) {
      TRACER.debug("executeWithMetro: (WSX) set service certificate");
      requestContext.put("server-certificate", 
          ((X509Property) moduleProperties.get("WS-Security.Client.TrustCertificate")).getCertificate());
    }
    return requestContext;
  }

  /**
   * There are two sources for the signing key: a keystore card named by alias in the credential
   * store (an unknown alias throws), or a KeyStore property with its own alias and password; key
   * store errors are logged and an empty map is returned, so the call goes on without client keys.
   */
  private Map<String, Object> getClientAuthenticationRequestContextProperties(final ModulePropertyHandler moduleProperties)
      throws VelnonexException {
    if (moduleProperties.getBoolProperty("WS-Security.Client.ISServerClientKeystoreAliasCMSSelected")) {
      try {
        String privateKeyAlias = moduleProperties.getProperty("WS-Security.Client.KeyStore.AliasCM");
        // get client keystore via alias from the configuration data
        PasswordManagerData privateKeyData = serverComponentRegistry.getDataFacade().getConfigurationDataFacade()
            .getPasswordDataFromAlias(privateKeyAlias, CredentialType.KEYSTORE_CARD).orElseThrow(
                () -> new VelnonexException("PasswordManagerData not found for alias: " + privateKeyAlias));

        KeyStore keyStore =
            IBISRemoteConnector.createKeyStore(privateKeyData.getKeystore());
        return addPrivateCertificatePropertyFromKeystoreToRequestContext(
           keyStore, privateKeyAlias, privateKeyData.getKeystorePassword().toCharArray());

      } catch (CertificateException | IOException | UnrecoverableKeyException | NoSuchAlgorithmException
          | KeyStoreException e) {
        TRACER.error("Exception:", e);
      }
    } else if (moduleProperties.containsProperty("WS-Security.Client.KeyStore")) {
      TRACER.debug("executeWithMetro: (WSX) set consumer certificate");
      try {
        KeyStore keyStore = ((KeyStoreProperty) moduleProperties.get(
            "WS-Security.Client.KeyStore")).getKeyStore();
        return addPrivateCertificatePropertyFromKeystoreToRequestContext(
            keyStore,
            moduleProperties.getProperty("WS-Security.Client.KeyStore.Alias"),
            moduleProperties.getProperty("WS-Security.Client.KeyStore.Password").toCharArray());
      } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException e) {
        TRACER.error("Exception: ", e);
      }
    }
    return Collections.emptyMap();
  }

  /**
   * Reads the key and the certificate under one alias; an alias not present in the store gives
   * null values in the map rather than an exception.
   */
  private Map<String, Object> addPrivateCertificatePropertyFromKeystoreToRequestContext(
      final KeyStore keyStore,
      final String aliasKey,
      final char[] keyPassword) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
    Key privkey = keyStore.getKey(aliasKey, keyPassword);
    X509Certificate cert = (X509Certificate) keyStore.getCertificate(aliasKey);
    
    // create requestContext
    Map<String, Object> requestContext = new HashMap<String, Object>();
    requestContext.put("privatekey", privkey);
    requestContext.put("certificate",    cert );
    return requestContext;
  }


  /**
   * Accepts truststore and certificate cards; the card type decides which field holds the encoded
   * data, which Encoder decodes before it is parsed as X.509, and null decoded data is rejected.
   */
  private X509Certificate getX509CertificateForAlias(final String alias) throws VelnonexException, CertificateException {
    PasswordManagerData privateKeyData = serverComponentRegistry.getDataFacade().getConfigurationDataFacade()
        .getPasswordDataFromAlias(alias, Arrays.asList(CredentialType.TRUSTSTORE_CARD, CredentialType.CERTIFICATE_CARD))
        .orElseThrow(() -> new VelnonexException("PasswordManagerData not found for alias: " + alias));
    String certData = CredentialType.TRUSTSTORE_CARD.getName()
        .equalsIgnoreCase(privateKeyData.getType()) ? privateKeyData.getTruststore() : privateKeyData.getCertificate();
    
    byte[] decodedCertificateData = Encoder.decode(certData.getBytes(StandardCharsets.US_ASCII));
    if(null == decodedCertificateData) {
      throw new VelnonexException("Certificate data is null");
    }
    ByteArrayInputStream baIS = new ByteArrayInputStream(decodedCertificateData);
    
    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
    return (X509Certificate) certificateFactory.generateCertificate(baIS);
  }
  
  // createMD5 from property-values that configure server and certificates
  private String getSecureConversationSessionKey(String targetServiceURI, ModulePropertyHandler moduleProperties) {
    // Without trust, the key is the target URI followed by all module properties serialized, so
    // any configuration change starts a new session; with trust, only the consumer certificate,
    // user name, password display value, STS address and STS certificate count, and the URI is
    // left out; the text is then MD5-encoded.
    String key = "";
    if (!moduleProperties.getBoolProperty(USE_TRUST, false)) {
      // if no trust is used provide key based on connection properties.
      key = targetServiceURI + moduleProperties.saveToString();
    } else {
      // if simple trust is used provide key based on only relevant properties
      if (moduleProperties.containsProperty("WS-Security.Client.KeyStore")) {
        try {
          KeyStore keystore = ((KeyStoreProperty)moduleProperties
                  .get("WS-Security.Client.KeyStore")).getKeyStore();
          key += " ConsumerCert:" + keystore.getCertificate(
                             moduleProperties.getProperty("WS-Security.Client.KeyStore.Alias")).toString();
        } catch (KeyStoreException e) {
          TRACER.error(e);
        }
      }
      
      key += " User:" + moduleProperties.getProperty("WS-Security.Client.UsernameToken.Username");
      key += " Password:" + ((PasswordProperty) moduleProperties
          .get("WS-Security.Client.UsernameToken.Password")).getDisplayValue();
      key += " STSADR:" + moduleProperties.getProperty("WS-Security.Client.STSAddress");
      key += " STSCert:" + moduleProperties.getProperty("WS-Security.Client.STSTrustCertificate");
    }    
    return Misc.encodeMD5(key);
  }
  
  
	
	/**
	 * @param wsConnectorProperties
	 * @return SOAP Protocol Constant
	 */
	protected final String getSOAPProtocolString(WSConnectorProperties wsConnectorProperties) {
		// Defaults to SOAP 1.1 when the endpoint handler is null or SOAPVersion is anything other
		// than "1.2"; the result is a MessageFactory protocol name.
		String protocolString = "SOAP 1.1 Protocol";
		if (wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler() != null && 
		    "1.2".equals(wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler().getProperty("SOAPVersion"))){
				protocolString = "SOAP 1.2 Protocol";
		}
		return protocolString;
	}
  
  /**
   * Compares the request's body child QName with each binding operation's request payload name;
   * returns null when there is no WSDL port, no body child or no match, or when two operations
   * share one element.
   */
  private WSDLBoundOperation getMatchingBoundOperation(WSBindingProvider dispatch, SOAPMessage soapMessage) {
    if (dispatch.getPortInfo() == null || dispatch.getPortInfo().getPort() == null) {
      TRACER.debug("getMatchingBoundOperation(): no wsdl given");
      return null;
    }
    QName soapBodyChildQName = SOAPUtil.getSoapBodyChildQName(soapMessage);
    if (soapBodyChildQName == null) {
      TRACER.debug("getMatchingBoundOperation(): could not fetch SOAPBody child");
      return null;
    }
    
    WSDLBoundOperation matchingBoundOperation = null;
    for (WSDLBoundOperation boundOperation : dispatch.getPortInfo().getPort().getBinding().getBindingOperations()) {
      if (soapBodyChildQName.equals(boundOperation.getRequestPayloadName())) {
        if (matchingBoundOperation == null) {
          matchingBoundOperation = boundOperation;
        } else {
          // multiple bound operations with the same element QName exist
          TRACER.debug("getMatchingBoundOperation(): multiple operations with the same element QName exist - matchingBoundOperation cannot be clearly determined");
          return null;
        }
      }
    }
    return matchingBoundOperation;
  }
	
	  
	
	/**
	 * Order of precedence: the endpoint's SOAPAction property, then the matched operation's
	 * action, then the cached body element map looked up by the body child QName; the result can
	 * still be null or empty.
	 */
	private String getSOAPAction(WSDLBoundOperation matchingBoundOperation,
	                             WSConnectorProperties wsConnectorProperties,
	                             SOAPMessage request) {
		// try to use SOAPAction from the endpoint properties first
		IBISPropertyHandler endpointPropertyHandler = wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler();
		String soapActionToUse = endpointPropertyHandler.getProperty("SOAPAction");
		if (StringUtil.isNotSet(soapActionToUse) && matchingBoundOperation != null) {
		  soapActionToUse = matchingBoundOperation.getSOAPAction();
		}
		
		if (StringUtil.isNotSet(soapActionToUse) && endpointPropertyHandler.get("SOAPBodyChildElementsInfoCache") instanceof MapProperty) {
		  QName soapBodyChildQName = SOAPUtil.getSoapBodyChildQName(request);
		  SOAPBodyChildElementsMap elementsMap = SOAPBodyChildElementsMap.createFromContainedProperties(endpointPropertyHandler, "namespacesMap");
      soapActionToUse = elementsMap.getSOAPAction(soapBodyChildQName);
      if (soapActionToUse == null) {
        TRACER.debug("getSOAPAction() could not find a SOAP action matching the soap:Body child element " + soapBodyChildQName);
      }
		}
		return soapActionToUse;
  }
  

  /**
   * Order of precedence: an explicit OperationIsOneWay instance property (only "true", ignoring
   * case, counts as one-way), then whether the matched WSDL operation has no output, then the
   * cached element map; the default false means request/response.
   */
  private boolean isOneWayCall(WSDLBoundOperation matchingBoundOperation,
                               WSConnectorProperties wsConnectorProperties,
                               SOAPMessage request) {
    String oneWayOp = wsConnectorProperties.getWSConnectorInstanceProperty("OperationIsOneWay");
    if (oneWayOp != null) {
      return Boolean.parseBoolean(oneWayOp);
    }
    
    if (matchingBoundOperation != null && matchingBoundOperation.getOperation() != null) {
      return matchingBoundOperation.getOperation().getOutput() == null;
    }
    
    IBISPropertyHandler endpointPropertyHandler = wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler();
    if (endpointPropertyHandler.get("SOAPBodyChildElementsInfoCache") instanceof MapProperty) {
      QName soapBodyChildQName = SOAPUtil.getSoapBodyChildQName(request);
      SOAPBodyChildElementsMap elementsMap = SOAPBodyChildElementsMap.createFromContainedProperties(endpointPropertyHandler, "namespacesMap");
      return elementsMap.matchingOperationIsOneWay(soapBodyChildQName);
    }
    
    return false;
  }

  
	/**
	 * Wraps the fault in a new envelope of the endpoint's SOAP version by importing a deep copy
	 * into the new body, so the workflow receives an ordinary response message.
	 */
	protected SOAPMessage createSOAPMessageFromSOAPFault(SOAPFault soapFault,
	                                                     WSConnectorProperties wsConnectorProperties)
  throws VelnonexException {
		TRACER.debug("soapFault:");
		try {
			SOAPMessage faultMessage = MessageFactory.newInstance(
					getSOAPProtocolString(wsConnectorProperties)).createMessage();
			SOAPBody soapBody = faultMessage.getSOAPBody();
			Node importedFaultNode = soapBody.getOwnerDocument().importNode(
					soapFault, true);
			soapBody.appendChild(importedFaultNode);
			return faultMessage;
		} catch (SOAPException e) {
			TRACER.error("error handling soapFault", e);
			throw new VelnonexException("error handling soapFault", e);
		}
	}
	

  /**
   * By default the fault code QName is the name and the fault string is the detail; the first
   * detail entry that maps to a WSDL fault of the port type replaces both, with a QName in the
   * port type namespace and the serialized entry; if serialization fails, the WSDL name stays with
   * the fault string.
   */
  protected VelnonexException createExceptionForSOAPFault(SOAPFault soapFault, WSConnectorProperties wsConnectorProperties) {
    String exceptionName = SOAPUtil.getFaultCodeQName(soapFault).toString();
    String exceptionDetailData = soapFault.getFaultString();
    Detail faultDetail = soapFault.getDetail();
    if (faultDetail != null) {
      EndpointPropertiesWSDLDefinition wsdlDefinition = wsConnectorProperties.getEndpointProperties().getWSDLDefinition();
      if (wsdlDefinition!= null && wsdlDefinition.getPortType() != null) {
        PortType wsdlPortType = wsdlDefinition.getPortType();
        Iterator<DetailEntry> detailEntryIterator = faultDetail.getDetailEntries();
        while (detailEntryIterator.hasNext()) {
          DetailEntry detailEntry = detailEntryIterator.next();
          TRACER.debug("createExceptionForSOAPFault(): trying to find a matching soap fault for detail entry " + detailEntry.getElementQName());
          String soapFaultName = DefinitionUtil.getSOAPFaultNameByElementName(wsdlPortType, detailEntry.getElementQName());
          if (soapFaultName != null) {
            exceptionName = new QName(wsdlPortType.getQName().getNamespaceURI(), soapFaultName).toString();
            TRACER.debug("createExceptionForSOAPFault(): retrieved soapFaultName '" + exceptionName + "' from WSDL");
            try {
              exceptionDetailData = XmlW3CUtil.convertToString(detailEntry);
              break;
            } catch (TransformerException e1) {
              TRACER.warn("createExceptionForSOAPFault(): exception serializing detail element data", e1);
              break;
            }
          } else {
            TRACER.debug("createExceptionForSOAPFault(): could not retrieve a soap fault name matching faultDetailEntryElementQName " + detailEntry.getElementQName());
          }
        }
      } else {
        TRACER.warn("createExceptionForSOAPFault(): Could not get soap fault name: WSDLDefinition is null or WSDL PortType not found");
      }
    }
    
    return VelnonexException.newInstanceWithUnlocalizedMsg(exceptionName, exceptionDetailData);
  }
    
	/**
	 * Order: validate against the request's operation, extract binary data from the inbound
	 * attachments, write the body into OutgoingMsgVariable (which must be a message-kind
	 * variable), then run correlations on the response.
	 */
	@SuppressWarnings("unchecked")
	protected void handleSOAPMessageResponse(SOAPMessage responseMessage, 
			Map<String, Object> responseContext, SOAPMessage requestMessage, 
			IBISPropertyHandler workflowProperties,
			WSConnectorProperties wsConnectorProperties)
	throws VelnonexException {

	  TRACER.debug("handleSOAPMessageResponse:" + responseContext);
	  
    if (wsConnectorProperties.getEndpointProperties().isValidateResponse()) {
      TRACER.debug("handleSOAPMessageResponse: validateResponse");
      validateResponseSOAPMessage(responseMessage, requestMessage, wsConnectorProperties);
    }
    
    if (wsConnectorProperties.getEndpointProperties().isExtractIncomingBinaryData()) {
      Map<String, DataHandler> attachments = (Map<String, DataHandler>)
                responseContext.get(MessageContext.INBOUND_MESSAGE_ATTACHMENTS);
      WebServiceCallerUtil.extractXmimeBase64BinaryData(responseMessage, attachments, workflowProperties);
    }

    // Without an output variable, the response reaches the workflow only through the output stream
    // written by saveResponseMessage.
    String outgoingVariable = wsConnectorProperties.getWSConnectorInstanceProperty("OutgoingMsgVariable");
	  
	  if (outgoingVariable != null) {
			TRACER.debug("Writing output to message variable " + outgoingVariable);
			VariableDefinition messageVariable = variableDefinitions.getVariableDefinition(outgoingVariable);
	    if (messageVariable == null || !messageVariable.getVariableType().isOfMessageKind()) {
	      TRACER.error("Can not initialize messageVariable " + outgoingVariable + "; variable not defined in the workflow " 
	                   + workflowProperties.getProperty(IS_WORKFLOW_NAME));
	      throw new VelnonexException("Can not initialize messageVariable '" + outgoingVariable  + 
	                                "; variable not defined in workflow " + workflowProperties.getProperty(IS_WORKFLOW_NAME));
	    }
		  try {
        SOAPUtil.setMessageVariableContent(responseMessage, messageVariable, wsConnectorProperties.getEndpointProperties().hasRPCStyleBinding(), workflowProperties);
      } catch (VelnonexException e) {
        TRACER.error(e);
        throw new VelnonexException("Error setting content of output message variable: " + e.getShortMessage());
      }
    }
	  
    List<Correlation> correlations = wsConnectorProperties.getCorrelations();
    if (!correlations.isEmpty()) {
      WorkflowData workflowData = getWorkflowData(workflowProperties);
      WSDLMessageProperty msgProperty = null;
      if (outgoingVariable != null) {
        // Read back after setMessageVariableContent has run, so correlation handling works on the
        // variable as it was filled from the response.
        msgProperty = (WSDLMessageProperty)workflowProperties.get(outgoingVariable);
      }

      CorrelationRegistry.getInstance().handleCorrelationSets(wsConnectorProperties, workflowData, msgProperty, responseMessage, false, workflowProperties);
    }
	}
	

	/**
	 * Merges the response cookies for the address; the variable is replaced with the full cookie
	 * document, or removed when the manager holds no cookies at all.
	 */
	@SuppressWarnings("unchecked")
	private void writeResponseCookiesToVariable(Dispatch<SOAPMessage> dispatch, 
	                                            String serviceAddressURL,
	                                            IBISPropertyHandler workflowProperties) {
	  Map<String, Object> responseContext = dispatch.getResponseContext();
	  if (responseContext == null) {
	    return;
	  }
	  
    Map<String, List<String>> responseHeaders = (Map<String, List<String>>)responseContext.get(MessageContext.HTTP_RESPONSE_HEADERS);
    cookieManager.addCookiesFromHeadersMap(responseHeaders, serviceAddressURL);
    
    if (!cookieManager.isEmpty()) {
      workflowProperties.setProperty(new XMLDocumentProperty(WS_CALLER_COOKIES, cookieManager.getCookiesDocument()));
    } else {
      workflowProperties.removeProperty(WS_CALLER_COOKIES);
    }
	}
	
  /**
   * Stores all response headers as an XML document with root name ResponseHeaders in
   * WSCaller.responseHeaders, replacing the previous value.
   */
  @SuppressWarnings("unchecked")
  private void writeResponseHeadersToVariable(Dispatch<SOAPMessage> dispatch, IBISPropertyHandler workflowProperties) {
    Map<String, Object> responseContext = dispatch.getResponseContext();
    if (responseContext == null) {
      return;
    }
    
    Map<String, List<String>> responseHeadersMap = (Map<String, List<String>>)responseContext.get(MessageContext.HTTP_RESPONSE_HEADERS);
    Document responseHeadersDocument = WebServiceConnectorUtil.createHTTPHeadersDocument(responseHeadersMap, "ResponseHeaders");
    workflowProperties.setProperty(new XMLDocumentProperty("WSCaller.responseHeaders", responseHeadersDocument));
  }


  /**
   * Checks in order: the "No response returned." message; no HTTP code, reported as a preparation
   * error, or as operation-not-found when addressing found no match; then 5xx codes split into
   * unparsable, HTML body or generic server error; other codes give unparsable or generic invoke
   * errors. Each WithResponseContent variant adds the debug dump.
   */
  protected VelnonexException createVelnonexExceptionFromWebServiceException(WebServiceException e, Integer httpResponseCode,
      String responseContentType, String responseDebugOutput, boolean operationMatchNeededButNotFound) {
    if ("No response returned.".equalsIgnoreCase(e.getMessage())) {
      return new VelnonexException("WebServiceConnector.NoResponseReceived", e);
    }
    if (httpResponseCode == null) {
      if (operationMatchNeededButNotFound) {
        if (e.getMessage().startsWith("A valid SOAPAction should be set in the RequestContext")) {
          // ClientTransportException: sending request via HTTP failed. 
          // Code: 500
          // A valid SOAPAction should be set in the RequestContext
          return new VelnonexException("WebServiceConnector.ErrorPreparingRequest.WSDLOperationNotFound");
        } else {
          return new VelnonexException("WebServiceConnector.ErrorPreparingRequest.WSDLOperationNotFound", e);
        }
      } else {
        return new VelnonexException("WebServiceConnector.ErrorPreparingRequest", e);
      }
    }
    
    // For example, a 503 with content-type "text/html; charset=..." and a ClientTransportException
    // maps to ServerErrorTextResponseReceived with "503" and "text/html".
    if ((httpResponseCode >= 500) && (httpResponseCode < 600)) {
      if (e instanceof MessageCreationException) {
        // Invalid content was found starting with element 'html'......
        if (responseDebugOutput != null) {
          return new VelnonexException("WebServiceConnector.ServerErrorNonParsableResponseReceived.WithResponseContent", e, httpResponseCode.toString(), responseDebugOutput);
        } else {
          return new VelnonexException("WebServiceConnector.ServerErrorNonParsableResponseReceived", e, httpResponseCode.toString());
        }
      } else if ((e instanceof ClientTransportException) && (responseContentType != null) && (responseContentType.contains(TEXT_HTML))) {
        // ClientTransportException: sending request via HTTP failed. 
        // Code: 500 
        // content-type: text/html; charset=iso-8859-1
        if (responseDebugOutput != null) {
          return new VelnonexException("WebServiceConnector.ServerErrorTextResponseReceived.WithResponseContent", httpResponseCode.toString(), "text/html", responseDebugOutput);
        } else {
          return new VelnonexException("WebServiceConnector.ServerErrorTextResponseReceived", httpResponseCode.toString(), "text/html");
        }
      } else {
        if (responseDebugOutput != null) {
          return new VelnonexException("WebServiceConnector.ServerErrorResponseReceived.WithResponseContent", e, httpResponseCode.toString(), responseDebugOutput);
        } else {
          return new VelnonexException("WebServiceConnector.ServerErrorResponseReceived", e, httpResponseCode.toString());
        }
      }
    } 

    if (e instanceof MessageCreationException) {
      if (responseDebugOutput != null) {
        return new VelnonexException("WebServiceConnector.NonParsableResponseReceived.WithResponseContent", e, responseDebugOutput);
      } else {
        return new VelnonexException("WebServiceConnector.NonParsableResponseReceived", e);
      }
    } else {
      if (responseDebugOutput != null) {
        return new VelnonexException("WebServiceConnector.ErrorInvokingService.WithResponseContent", e, responseDebugOutput);
      } else {
        return new VelnonexException("WebServiceConnector.ErrorInvokingService", e);
      }
    }
  }
	
	/**
	 * Writes either the body content only or the whole envelope, following the same flag that
	 * chose how the request was read; any failure becomes WebServiceConnectorError.
	 */
	protected void saveResponseMessage(SOAPMessage responseMessage, OutputStream outputMessage,	WSConnectorProperties wsConnectorProperties) throws VelnonexException
	{
  	try {
      if (wsConnectorProperties.isReadWriteSoapBodyContent()) {
        TRACER.debug("saveResponseMessage: write response soap body child to outputMessage[0]");
        SOAPUtil.writeSoapBodyContentToStream(responseMessage, outputMessage);
      } else {
        TRACER.debug("saveResponseMessage: write response to outputMessage[0]");
        SOAPUtil.writeToOutputStream(responseMessage, outputMessage);
      }
  	} catch (Exception e) {
  		TRACER.error("saveResponseMessage: error writing SOAPMessage to OutputStream", e);
  		throw new VelnonexException("WebServiceConnectorError", e);
  	}
	}
	
	/**
	 * Requires the parsed WSDL and a schema; works out the operation from the message and the
	 * configured SOAPAction, then validates against it, and errors from either step produce a
	 * request validation exception.
	 */
	private void validateRequestSOAPMessage(SOAPMessage requestSoapMessage, 
						                              WSConnectorProperties wsConnectorProperties) throws VelnonexException
	{
		EndpointPropertiesWSDLDefinition wsdlDefinition;
		try {
			wsdlDefinition = wsConnectorProperties.getEndpointProperties().getWSDLDefinitionThrowing();
		} catch (WSDLException e1) {
			throw new VelnonexException("Error reading WSDL", e1);
		}
		Schema validationSchema = wsConnectorProperties.getEndpointProperties().getValidationSchema();
		if (validationSchema == null) {
			throw new VelnonexException("Error getting schema for validation");
		}
		 
		String soapAction = wsConnectorProperties.getWSConnectorInstanceProperty("SOAPAction");

		String operationName;
		try {
			operationName = WebServiceSOAPMessageValidator.getRequestOperationName(
							                    requestSoapMessage, soapAction, wsdlDefinition);
		} catch (WebServiceSOAPMessageValidator.ValidationError e) {
			throw createExceptionForValidationError(e, requestSoapMessage, false);
		} 
		WebServiceSOAPMessageValidator msgValidator = new WebServiceSOAPMessageValidator(wsdlDefinition, validationSchema);
		try {
			msgValidator.validateRequestMessage(requestSoapMessage, operationName);
		} catch (WebServiceSOAPMessageValidator.ValidationError e) {
			throw createExceptionForValidationError(e, requestSoapMessage, false);
		}
	}
	
	/**
	 * The operation is derived from the request message; a failure in that step reports the
	 * request document, while a failed response validation reports the response.
	 */
	private void validateResponseSOAPMessage(SOAPMessage responseSoapMessage, SOAPMessage requestSoapMessage, 
							                             WSConnectorProperties wsConnectorProperties) throws VelnonexException
	{
		EndpointPropertiesWSDLDefinition wsdlDefinition;
    try {
      wsdlDefinition = wsConnectorProperties.getEndpointProperties().getWSDLDefinitionThrowing();
    } catch (WSDLException e1) {
      throw new VelnonexException("Error reading WSDL", e1);
    }
    Schema validationSchema = wsConnectorProperties.getEndpointProperties().getValidationSchema();
		if (validationSchema == null) {
			throw new VelnonexException("Error getting schema for validation");
		}
		
		String soapAction = wsConnectorProperties.getWSConnectorInstanceProperty("SOAPAction");
		
		String operationName;
		try {
			operationName = WebServiceSOAPMessageValidator.getRequestOperationName(requestSoapMessage, soapAction, wsdlDefinition);
		} catch (WebServiceSOAPMessageValidator.ValidationError e) {
			throw createExceptionForValidationError(e, requestSoapMessage, false);
		}

		WebServiceSOAPMessageValidator msgValidator = new WebServiceSOAPMessageValidator(wsdlDefinition, validationSchema);
		try {
			msgValidator.validateResponseMessage(responseSoapMessage, operationName);
		} catch (WebServiceSOAPMessageValidator.ValidationError e) {
			throw createExceptionForValidationError(e, responseSoapMessage, true);
		}
	}
	
	
  /**
   * Builds "<Validation>", the errors document, "<OriginalDocument>" around the message text, then
   * the closing tags, as the exception argument; isResponse picks the message key.
   */
  private VelnonexException createExceptionForValidationError(WebServiceSOAPMessageValidator.ValidationError e, SOAPMessage soapMessage, boolean isResponse) {
    StringBuilder validationDocumentStringBuffer = new StringBuilder();
    validationDocumentStringBuffer.append("<Validation>");
    validationDocumentStringBuffer.append(e.getErrorsDocumentString());
    validationDocumentStringBuffer.append("\n<OriginalDocument>\n");
    validationDocumentStringBuffer.append(SOAPUtil.getStringValue(soapMessage, true));
    validationDocumentStringBuffer.append("\n</OriginalDocument>\n");
    validationDocumentStringBuffer.append("</Validation>");
    return new VelnonexException(isResponse ? "WebServiceConnector.ResponseValidationErrors"
        : "WebServiceConnector.RequestValidationErrors", validationDocumentStringBuffer.toString());
	}
	

    
  /**
   * Read-only view of an override document whose root has an EndpointReference child;
   * executeWithMetro uses it for the address and createDispatchObject for WSDL metadata and the
   * endpoint reference.
   */
  private static class ServiceReferenceWrapper {
    private final Document serviceRefDocument;
    
    public ServiceReferenceWrapper(Document serviceRefDocument) {
      this.serviceRefDocument = serviceRefDocument;
    }
    
    public String getAddress() {
      Element eprElement = serviceRefDocument.getRootElement().element(WebServiceCaller.ENDPOINT_REFERENCE);
      if (eprElement == null) {
        return null;
      }
      
      Element addressElement = eprElement.element("Address");
      if (addressElement == null) {
        return null;
      }
      
      return addressElement.getText();
    }
    
    /**
     * True only when EndpointReference/Metadata/definitions exists, which makes
     * createDispatchObject skip the stored WSDL.
     */
    public boolean hasWsdlMetaData() {
      Element eprElement = serviceRefDocument.getRootElement().element(WebServiceCaller.ENDPOINT_REFERENCE);
      if (eprElement == null) {
        return false;
      }
      
      Element metadataElement = eprElement.element("Metadata");
      if (metadataElement == null) {
        return false;
      }
      
      Element definitionsElement = metadataElement.element("definitions");
      return definitionsElement != null;
    }
    
    public EndpointReference getEndpointReference() throws VelnonexException {
      // serialize only the EndpointReference element and read it as endpoint reference
      Element eprElement = serviceRefDocument.getRootElement().element(WebServiceCaller.ENDPOINT_REFERENCE);
      // Unlike getAddress, which returns null, a missing element is an error here because a
      // dispatch cannot be built without it.
      if (eprElement == null) {
        throw new VelnonexException("Error parsing endpoint reference data: document does not contain an EndpointReference element");
      }
      
      // Any serialization or parse error is wrapped with its cause into one connector exception.
      try {
          ByteArrayInputStream bais  =new ByteArrayInputStream(XmlUtil.documentToByteArray(eprElement));
        Source eprInfoset = new StreamSource(bais);
        return EndpointReference.readFrom(eprInfoset);
      }catch(Exception ex) {
        throw new VelnonexException("Error parsing endpoint reference data", ex);
      }
    }
  }  
}
