/*
 * Turns incoming SOAP requests for one connector module of a workflow into workflow runs, and
 * turns the workflow's result back into a SOAP response. Each entry point first builds a new
 * property handler from the HTTP, WS-Addressing and security context of the call. It then
 * serializes the request into workflow input bytes and starts the workflow. When correlations are
 * configured, a process id is generated first so correlation sets can be handled under that id
 * before the workflow starts. The synchronous paths then copy response headers from the property
 * handler into the HTTP response and wrap the returned bytes in a SOAPMessage. Failures reach the
 * caller as SOAP faults built for the endpoint's SOAP version.
 */
package com.velnonex.ibis.server.websvc;

import com.velnonex.ibis.plugins.certificatereader.X509CertificateInfo;
import com.velnonex.ibis.plugins.webservice.Correlation;
import com.velnonex.ibis.plugins.webservice.WSConnectorProperties;
import com.velnonex.ibis.plugins.webservice.WSConnectorPropertiesImpl;
import com.velnonex.ibis.plugins.webservice.WebServiceCallerUtil;
import com.velnonex.ibis.plugins.webservice.WebServiceConnectorUtil;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.ExceptionInfoStruct;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.WSDLMessageProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.sun.xml.ws.api.SOAPVersion;
import com.sun.xml.ws.api.addressing.WSEndpointReference;
import com.sun.xml.wss.SubjectAccessor;
import com.sun.xml.wss.XWSSecurityException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.xerces.dom.ElementNSImpl;
import org.dom4j.DocumentHelper;
import org.dom4j.io.DOMReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class implementing the <code>WebServiceListener</code> interface for a
 * WSConnector module inside a workflow.
 */
public class WSConnectorListener implements WebServiceListener {

    /**
     * One logger per listener instance, named after this class, used only for debug, info and
     * error tracing of the request flow.
     */
    private final Logger logger = LoggerFactory.getLogger(WSConnectorListener.class);

    /**
     * Keys under which initWorkflowSystemProperties records the listener's module id, its workflow
     * name and the WS-Addressing action in the property handler of every request.
     */
    public static final String VARIABLENAME_LISTENER_MODULE_ID = "_hidden.WSIncomingRequestListenerModuleID";
    public static final String VARIABLENAME_LISTENER_WORKFLOW_NAME = "_hidden.WSIncomingRequestListenerWorkflowName";
    public static final String VARIABLENAME_REQUEST_ACTION = "_hidden.WSIncomingRequestAction";

    /**
     * Source of the user, workflow name and module name passed to the workflow engine, and of the
     * identifier used by isBasedOnSameModule.
     */
    protected final WorkflowModuleData moduleData;
    /**
     * Supplies the endpoint settings (SOAP version, MTOM, binding style, body-only mode) and the
     * correlation list that every entry point consults.
     */
    protected final WSConnectorProperties wsConnectorProperties;
    /**
     * Name of the workflow variable that receives the request, read from the module's
     * "OutgoingMsgVariable" instance property; when null, the request is not copied into a
     * variable and handleCorrelationSets passes no message property.
     */
    protected String requestMessageVariableName;


    /**
     * Constructor
     * @param wsConnectorProperties a <code>WSConnectorProperties</code> to use
     * @param moduleData the module data
     */
    public WSConnectorListener(WSConnectorProperties wsConnectorProperties, WorkflowModuleData moduleData) {
        if (logger.isDebugEnabled()) {
            logger.debug(getClass().getSimpleName() + ": moduleData = " + moduleData);
        }
        this.wsConnectorProperties = wsConnectorProperties;
        this.moduleData = moduleData;
        // Resolved once here from the module's instance properties, so later changes to that
        // property do not reach an already built listener.
        requestMessageVariableName = WSConnectorPropertiesImpl.getWSConnectorInstanceProperty(
        		moduleData,
        		"OutgoingMsgVariable"
        		);
    }

    /**
     * Two listeners match when their identifiers are equal, so the rules in getIdentifier decide
     * whether modules in different workflows count as the same.
     */
    public boolean isBasedOnSameModule(WorkflowModuleData otherModuleData, String workflowName) {
        return getIdentifier().equals(getIdentifier(otherModuleData, workflowName));
    }

    /**
     * The workflow name comes from the connector properties rather than moduleData, while the
     * other side of the comparison uses the caller's workflowName.
     */
    private String getIdentifier() {
        return getIdentifier(moduleData, wsConnectorProperties.getWorkflowName());
    }

    /**
     * For the two named plugins (compared case-insensitively) only the module name counts, so a
     * module "Order" matches any "Order" module of those plugins in any workflow. For other
     * plugins module 7 in workflow "Billing" yields "Order#7#Billing".
     */
    private static String getIdentifier(WorkflowModuleData moduleData, String workflowName) {
        if (moduleData.getPluginName().equalsIgnoreCase("Web Services Connector") ||
            moduleData.getPluginName().equalsIgnoreCase("Security Token Service")) {
            return moduleData.getModuleName();
        } else {
            return moduleData.getModuleName() + "#" + moduleData.getModuleId() + "#" + workflowName;
        }
    }

    
    @Override
	public SOAPMessage invoke(WebServiceContext wsContext, SOAPMessage request, Map<String, DataHandler> attachments)
    		throws SOAPFaultException {

    	// The order matters: the property handler must exist before extractDataFromRequest writes
    	// into it, and the correlation branch needs the process id in it before correlation sets
    	// are handled.
    	logger.debug("invoke:");
        byte[] responseBytes;
	    	IBISPropertyHandler workflowSystemProperties = initWorkflowSystemProperties(wsContext);

        extractDataFromRequest(wsContext, request, attachments, workflowSystemProperties);

        byte[] workflowInput;
        try {
            // A request that cannot be serialized is reported as a "Client" fault, unlike workflow
            // failures, which become "Server" faults.
            workflowInput = buildWorkflowInputMessage(request);
        } catch (VelnonexException e) {
            throw SOAPUtil.createSOAPFaultException("Error building workflow input: " + e.getMessage(), "Client", getSOAPProtocolString());
        }

        List<Correlation> correlations = wsConnectorProperties.getCorrelations();
        // With correlations, the id is generated here and stored as "ISProcessId" first, so the
        // correlation registry sees it among the properties; the workflow is then started under
        // that same id.
        if (!correlations.isEmpty()) {
            String processID;
            try {
                processID = IBISController.generateNewProcessId();
            } catch (VelnonexException e) {
                throw SOAPUtil.createSOAPFaultException("Error starting workflow", "Server", getSOAPProtocolString());
            }
            workflowSystemProperties.setProperty("ISProcessId", processID);
            handleCorrelationSets(request, attachments, workflowSystemProperties);
            responseBytes = startWorkflowWithID(workflowInput, workflowSystemProperties, processID);
        } else {
            responseBytes = startWorkflow(workflowInput, workflowSystemProperties);
        }

        // Runs after the workflow has returned, so it reads the property handler as it stands
        // after the run.
        writeCustomResponseHeaders(workflowSystemProperties, wsContext);

	    return buildResponseSOAPMessage(responseBytes, workflowSystemProperties, wsContext);
    }

    /**
     * Copies the headers from the response headers variable into the HTTP response headers.
     * @param workflowSystemProperties the workflow system properties
     * @param wsContext the web service context
     */
    protected void writeCustomResponseHeaders(
            IBISPropertyHandler workflowSystemProperties,
            WebServiceContext wsContext) {

        // Reuses any header map already in the message context so headers set elsewhere are kept;
        // a new map is used only when none exists.
        MessageContext context = wsContext.getMessageContext();

        //noinspection unchecked
        Map<String, List<String>> map = (Map<String, List<String>>) context.get(MessageContext.HTTP_RESPONSE_HEADERS);
        if (map == null) {
            map = new HashMap<String, List<String>>();
        }

        boolean headersAdded = false;
        // Only an XMLDocumentProperty under "WSListener.responseHeaders" is used; a missing
        // property or one of another type leaves the response headers untouched.
        IBISProperty requestHeadersVariable = workflowSystemProperties.get("WSListener.responseHeaders");
        if (requestHeadersVariable instanceof XMLDocumentProperty) {
            XMLDocumentProperty xmlDocRequestHeadersVariable = (XMLDocumentProperty) requestHeadersVariable;
            headersAdded = WebServiceConnectorUtil.putXMLDocumentElementsInHTTPHeadersMap(xmlDocRequestHeadersVariable.documentValue(), map);
        }
        // The map is put back only when at least one header was added, so an empty new map is
        // never installed in the context.
        if (headersAdded) {
            context.put(MessageContext.HTTP_RESPONSE_HEADERS, map);
        }
    }


    private SOAPMessage buildResponseSOAPMessage(
            byte[] responseBytes,
            IBISPropertyHandler properties,
            WebServiceContext wsContext)
            throws SOAPFaultException {
    	
        // A null or zero-length workflow result cannot become a SOAP message, so it is reported as
        // a "Server" fault before any parsing.
        if (responseBytes == null || responseBytes.length == 0) {
            logger.debug("invoke: responseBytes == null, throw exception");
            throw SOAPUtil.createSOAPFaultException("Workflow returned empty result", "Server", getSOAPProtocolString());
        }

        SOAPMessage response;
        // The envelope protocol follows the endpoint's SOAP version: exactly "1.2" selects SOAP
        // 1.2, and any other value, including null, gives SOAP 1.1.
        boolean useSOAP12 = "1.2".equals(wsConnectorProperties.getEndpointProperties().getSOAPVersion());
        try {
            String connectorNameAndVersion;
            if (useSOAP12) {
                connectorNameAndVersion = "SOAP 1.2 Protocol";
            } else {
            	connectorNameAndVersion = "SOAP 1.1 Protocol";
            }
        	// In body-content mode the workflow returns only the body payload, which is wrapped in
        	// a new envelope; otherwise the bytes must already be a complete SOAP message.
        	if (wsConnectorProperties.isReadWriteSoapBodyContent()) {
            	//SOAP Message will be built around a new soap body document
            	ByteArrayInputStream inputStream = new ByteArrayInputStream(responseBytes);
                response = SOAPUtil.buildSoapMessageAroundSoapBodyContent(inputStream, connectorNameAndVersion);
        	} else {
            	response = SOAPUtil.getSoapMessage(responseBytes, connectorNameAndVersion);
        	}
        } catch (Exception e) {
            logger.debug("invoke() could not create response SOAPMessage", e);
            // The fault text includes the raw workflow output, decoded with the platform default
            // charset, to show what failed to parse.
            throw SOAPUtil.createSOAPFaultException(
                    "Workflow returned invalid value! Exception: '" + e.getMessage() + "'; Returned value:\n" + new String(responseBytes),
                    "Server", getSOAPProtocolString());
        }

        // Attachment variables are processed whenever MTOM is enabled on the endpoint; the client
        // check only chooses, through the flag passed below, whether MTOM encoding is used.
        if (wsConnectorProperties.getEndpointProperties().isMTOMEnabled()) {
        	try {
                //MTOM is only used for the response if the client has indicated support for it
                boolean isClientSupportingMTOM = WSProviderImpl.isClientSupportingMTOM(wsContext.getMessageContext());
        		if (!isClientSupportingMTOM) {
        			logger.info("will not use MTOM for the response: client has not indicated support for it " +
        					"(ie. neither an 'Accept' header containing 'application/xop+xml' has been set nor was the " +
        					"request MTOM encoded");
        		}
        		// File names are collected before the attachment variables are processed, and only
        		// when the endpoint property "deleteAttachmentFilesAfterUse" is true (default
        		// false).
        		boolean deleteAttachmentFilesAfterUse = wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler().getBoolProperty("deleteAttachmentFilesAfterUse", false);
				List<String> attachmentFileNames = Collections.emptyList();
				if (deleteAttachmentFilesAfterUse) {
					attachmentFileNames = WebServiceConnectorUtil.getAttachmentFileNamesFromVariables(properties);
				}
				WebServiceConnectorUtil.processAttachmentVariablesForOutgoingMessage(
        				properties,
        				response,
        				isClientSupportingMTOM);
				// The names are stored as the servlet request attribute
				// "attachmentsFilesToDelete", for code that reads that attribute after the
				// response is built; no attribute is set when the list is empty.
				if (deleteAttachmentFilesAfterUse && !attachmentFileNames.isEmpty()) {
					//register the files to delete as an attribute of the servlet request
					HttpServletRequest request = (HttpServletRequest) wsContext.getMessageContext().get(MessageContext.SERVLET_REQUEST);
					request.setAttribute("attachmentsFilesToDelete", attachmentFileNames);
				}
			} catch (VelnonexException e) {
				logger.error("Error creating attachments", e);
				throw SOAPUtil.createSOAPFaultException("Error creating attachments: " + e.getMessage(), "Server", getSOAPProtocolString());
			}
        }
        logger.debug("invoke: return response");
        return response;
    }
    
    @Override
    public void invokeOneWay(WebServiceContext wsContext, SOAPMessage request, Map<String, DataHandler> attachments){
    	
        // One-way calls send no response, so every exception, including SOAP faults from the steps
        // below, is logged at debug level and dropped. Unlike invoke, the input message is built
        // after correlation handling, and its errors end up in the same catch.
        logger.debug("invokeOneWay:");

        try {
        	IBISPropertyHandler workflowSystemProperties = initWorkflowSystemProperties(wsContext);
            extractDataFromRequest(wsContext, request, attachments, workflowSystemProperties);

            List<Correlation> correlations = wsConnectorProperties.getCorrelations();
            if (!correlations.isEmpty()) {
                String processID;
                try {
                    processID = IBISController.generateNewProcessId();
                } catch (VelnonexException e) {
                    throw SOAPUtil.createSOAPFaultException("Error starting workflow", "Server", getSOAPProtocolString());
                }
                workflowSystemProperties.setProperty("ISProcessId", processID);
                handleCorrelationSets(request, attachments, workflowSystemProperties);
                startWorkflowAsyncWithID(buildWorkflowInputMessage(request), workflowSystemProperties, processID);
            } else {
                startWorkflowAsync(buildWorkflowInputMessage(request), workflowSystemProperties);
            }

            // Reached only when the workflow started without an exception; a failure anywhere
            // above skips the response headers.
            writeCustomResponseHeaders(workflowSystemProperties, wsContext);
            
        } catch(Exception e) {
			logger.debug("invokeOneWay() exception caught: ", e);
		}		
		logger.debug("invokeOneWay: end");
    }

    @Override
	public boolean canBeInvokedWithErrorInput() {
		// True when the workflow engine finds an error branch or scope for this module in the
		// active or head version of the workflow; the error-input entry points below serve that
		// case.
		return ServerComponentRegistry.getInstance().getIBISCore().checkIfErrorBranchOrScopeExists(getWorkflowData(), this.moduleData.getModuleId());
	}

	@Override
	public SOAPMessage invokeWithErrorInput(WebServiceContext wsContext, SOAPMessage request,
			VelnonexException exceptionInput) throws SOAPFaultException {
		// The request is not copied into the message variable here and correlations are skipped. A
		// request that cannot be serialized becomes empty input so the error branch still starts,
		// and the null process id makes startWorkflowWithErrorInput generate a new one.
		logger.debug("invokeWithErrorInput:");

		IBISPropertyHandler workflowSystemProperties = initWorkflowSystemProperties(wsContext);
		List<Correlation> correlations = wsConnectorProperties.getCorrelations();
		if (!correlations.isEmpty()) {
			//TODO: generate process id like for normal messages??
			// what happens if no process id can be found when handling the correlations in the error branch?
			logger.debug("invokeWithErrorInput: correlations will not be taken into account here");
		}
		byte[] responseBytes = startWorkflowWithErrorInput(buildWorkflowInputMessageIgnoreError(request), exceptionInput, workflowSystemProperties, null);

		writeCustomResponseHeaders(workflowSystemProperties, wsContext);
		return buildResponseSOAPMessage(responseBytes, workflowSystemProperties, wsContext);
	}

	@Override
	public void invokeOneWayWithErrorInput(WebServiceContext wsContext, SOAPMessage request,
			VelnonexException exceptionInput) {
		// Same flow as invokeWithErrorInput without a response: failures of the error-branch run
		// are logged at debug, and response headers are written either way.
		logger.debug("invokeOneWayWithErrorInput:");

			IBISPropertyHandler workflowSystemProperties = initWorkflowSystemProperties(wsContext);
			List<Correlation> correlations = wsConnectorProperties.getCorrelations();
			if (!correlations.isEmpty()) {
				//TODO: generate process id like for normal messages??
				// what happens if no process id can be found when handling the correlations in the error branch?
				logger.debug("invokeOneWayWithErrorInput: correlations will not be taken into account here");
			}
			try {
				startWorkflowAsyncWithErrorInput(buildWorkflowInputMessageIgnoreError(request), exceptionInput, workflowSystemProperties, null);
			} catch (VelnonexException e) {
				logger.debug("invokeOneWayWithErrorInput: error processing error branch", e);
			}

		writeCustomResponseHeaders(workflowSystemProperties, wsContext);
	}

	/**
	 * The variable must be defined in the workflow and be of a message kind; otherwise a "Server"
	 * fault names the variable, module and workflow. A failure to fill it is a "Client" fault
	 * because it comes from the request content.
	 */
	protected void extractDataFromRequest(WebServiceContext wsContext, SOAPMessage request, Map<String, DataHandler> attachments,
			IBISPropertyHandler workflowSystemProperties) throws SOAPFaultException {
		if (requestMessageVariableName != null) {
			VariableDefinition messageVariable = getWorkflowData().getVariableDefinitions().getVariableDefinition(requestMessageVariableName);
			if (messageVariable == null
					||!messageVariable.getVariableType().isOfMessageKind()) {
				logger.error("Can not initialize messageVariable {} for module {}; variable not defined in the workflow", requestMessageVariableName, moduleData);
				throw SOAPUtil.createSOAPFaultException("Can not initialize messageVariable '" + requestMessageVariableName +"' for module '"
						+ moduleData + "'; variable not defined in workflow '" + getWorkflowName() + "'", "Server", getSOAPProtocolString());
			}

			try {
			    // The binding style is passed through because RPC-style bodies are laid out
			    // differently from document-style bodies when mapped into the variable.
			    SOAPUtil.setMessageVariableContent(
			            request,
			            messageVariable,
			            wsConnectorProperties.getEndpointProperties().hasRPCStyleBinding(),
			            workflowSystemProperties); // TODO: maybe initialization with SOAP request could be improved...
			} catch (VelnonexException e) {
				logger.error("Error in extractDataFromRequest: ", e);
				throw SOAPUtil.createSOAPFaultException(
						"Error setting content of input message variable: " + e.getShortMessage(),
						"Client", getSOAPProtocolString());
			}
		}
		
		//TODO: detect unused attachments?
		
        if (wsConnectorProperties.getEndpointProperties().isExtractIncomingBinaryData()) {
            WebServiceCallerUtil.extractXmimeBase64BinaryData(request, attachments, workflowSystemProperties);
        }
	}

	/**
	 * Builds a new property handler for each call, so nothing from one request carries over into
	 * the next.
	 */
	protected IBISPropertyHandler initWorkflowSystemProperties(WebServiceContext wsContext) {
		IBISPropertyHandler workflowSystemProperties = new IBISPropertyHandler();
		
		MessageContext context = wsContext.getMessageContext();

		// The servlet request is read from the context under its standard key and used for the
		// remote address and the server name and port, e.g. "host:8080".
		HttpServletRequest request = (HttpServletRequest) context.get("javax.xml.ws.servlet.request");

		String soapAction = WSProviderImpl.getSOAPAction(context);
        String remoteAddress = request.getRemoteAddr();
        String serverNameAndPort = request.getServerName() + ":" + request.getServerPort();
        workflowSystemProperties.setProperty("httpheader.request.SOAPAction", soapAction);
        // A missing remote address is stored as an empty string so the property is present in
        // every run.
        workflowSystemProperties.setProperty("httpheader.request.remoteAddress", remoteAddress != null ? remoteAddress : "");
        workflowSystemProperties.setProperty("WSServerNameAndPort", serverNameAndPort);

        @SuppressWarnings("unchecked")
        Map<String, List<String>> requestHeadersMap = (Map<String, List<String>>) context.get(MessageContext.HTTP_REQUEST_HEADERS);
        org.dom4j.Document requestHeadersDocument = WebServiceConnectorUtil.createHTTPHeadersDocument(requestHeadersMap, "RequestHeaders");
        // The Authorization header value is masked in the document before it is stored, so the
        // workflow never sees the credential in clear text.
        WebServiceConnectorUtil.obfuscateAuthorizationParameter(requestHeadersDocument.getRootElement());
        workflowSystemProperties.setProperty(new XMLDocumentProperty("WSListener.requestHeaders", requestHeadersDocument));
	
		//Tags this listener
		workflowSystemProperties.setProperty(VARIABLENAME_LISTENER_MODULE_ID, moduleData.getModuleId());
        workflowSystemProperties.setProperty(VARIABLENAME_LISTENER_WORKFLOW_NAME, moduleData.getWorkflowName());

		// determine the action depending on the SOAP version of the connector
		SOAPVersion soapVersion = SOAPVersion.SOAP_11;
		if ("1.2".equals(wsConnectorProperties.getEndpointProperties().getSOAPVersion())) {
			soapVersion = SOAPVersion.SOAP_12;
		}
		workflowSystemProperties.setProperty(VARIABLENAME_REQUEST_ACTION, WSProviderImpl.getAction(wsContext, soapVersion));
		WSEndpointReference replyTo = WSProviderImpl.getReplyTo(wsContext, soapVersion);
		WSEndpointReference faultTo = WSProviderImpl.getFaultTo(wsContext, soapVersion);
		// The addressing properties are set together: if either address is non-anonymous, both
		// addresses and the message id are stored, even when one of them is anonymous.
		if (!replyTo.isAnonymous() || !faultTo.isAnonymous()) {
			// we only set the WS Addressing related system variables if either replyTo or faultTo are set to something other than anonymous
			workflowSystemProperties.setProperty("WSReplyTo", replyTo.getAddress());
			workflowSystemProperties.setProperty("WSFaultTo", faultTo.getAddress());
			workflowSystemProperties.setProperty("WSMessageID", WSProviderImpl.getMessageID(wsContext, soapVersion));
		}

        Subject subject = null;
        try {
            // A failure to read the requester subject is logged and the request goes on without
            // authentication properties.
            subject = SubjectAccessor.getRequesterSubject(context);//get the subject
        } catch (XWSSecurityException ex) {
            // no subject object -- no authentication
            logger.error("error getting subject from MessageContext", ex);
        }
        if (subject != null) {
        	addWSAuthSubjectVariable(subject, workflowSystemProperties);
	        // Only the first public credential that is a DOM "Assertion" element in one of the
	        // three SAML namespaces is used. Its whole owner document, not only the element, is
	        // converted to dom4j and stored as "SAMLAssertion".
	        for (Object credential : subject.getPublicCredentials()) {
	            if ((credential instanceof ElementNSImpl) && (((ElementNSImpl) credential).getLocalName().equals("Assertion"))) {
	                String credentialElementNSURI = ((ElementNSImpl) credential).getNamespaceURI();
	
	                if (   ("urn:oasis:names:tc:SAML:1.0:assertion".equals(credentialElementNSURI))
	                    || ("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1".equals(credentialElementNSURI))
	                    || ("urn:oasis:names:tc:SAML:2.0:assertion".equals(credentialElementNSURI)))
	                {
	                    org.dom4j.Document samlAssertion = new DOMReader().read(((ElementNSImpl) credential).getOwnerDocument());
	                    workflowSystemProperties.setProperty(new XMLDocumentProperty("SAMLAssertion", samlAssertion));
	                    break;
	                }
	            }
	        }
        }
        
        return workflowSystemProperties;
	}

	/**
     * Add a variable that contains the saved subject.
     *
     * @param subject the authenticated subject
     * @param workflowSystemProperties the workflow system properties
     */
    private void addWSAuthSubjectVariable(Subject subject, IBISPropertyHandler workflowSystemProperties) {
        // Only X509 certificates among the public credentials count; with none, no "WSAuthSubject"
        // variable is created at all.
        Set<X509Certificate> publicCredentials = subject.getPublicCredentials(X509Certificate.class);
        if (publicCredentials.isEmpty()) {
        	return;
        }

        String subjectElementName = "subject";
        // Result shape: a "subject" root with one "publicCredentials" child, holding one converted
        // certificate element per certificate, e.g. two child elements for two certificates.
        org.dom4j.Document subjectDocument = DocumentHelper.createDocument(DocumentHelper.createElement(subjectElementName));

        org.dom4j.Element publicCredentialsElement = subjectDocument.getRootElement().addElement("publicCredentials");

        for (X509Certificate x509Certificate : publicCredentials) {
            X509CertificateInfo x509CertificateInfo = new X509CertificateInfo(x509Certificate);
            // Each certificate element is detached from its own document before it is added, since
            // an element can belong to only one dom4j parent.
            publicCredentialsElement.add(x509CertificateInfo.getAsXerXml().getRootElement().detach());
        }

        // TODO: extract private credentials and principals?

        String subjectVariableName = "WSAuthSubject";
        XMLDocumentProperty subjectProperty = new XMLDocumentProperty(subjectVariableName, subjectDocument);
        workflowSystemProperties.setProperty(subjectProperty);
    }

    /**
     * The message variable is fetched from the property handler and cast to WSDLMessageProperty;
     * with no configured variable name, null is passed and the registry works only from the raw
     * request.
     */
    private void handleCorrelationSets(SOAPMessage request, Map<String, DataHandler> attachments, IBISPropertyHandler properties)
            throws SOAPFaultException {
        List<Correlation> correlations = wsConnectorProperties.getCorrelations();
        if (!correlations.isEmpty()) {

        	WSDLMessageProperty msgProperty = null;
        	if (this.requestMessageVariableName != null) {
        		msgProperty = (WSDLMessageProperty) properties.get(this.requestMessageVariableName);
        	}
            try {
            	// TODO: maybe attachments could be added to the msgProperty variable here???
                CorrelationRegistry.getInstance().handleCorrelationSets(
                		wsConnectorProperties,
                		getWorkflowData(),
                		msgProperty,
                		request,
                		false,
                		properties);
            } catch (VelnonexException e) {
                // Failures to initiate or check correlation sets are "Server" faults and stop the
                // request before the workflow starts.
                throw SOAPUtil.createSOAPFaultException("Error initiating/checking CorrelationSets: " + e.getShortMessage(), "Server", getSOAPProtocolString());
            }
        }
    }
    
	/**
	 * Looked up by name on each call, so the active or head version current at that moment is
	 * used, not one fixed when the listener was built.
	 */
	protected WorkflowData getWorkflowData() {
		return IBISController.getInstance().getWorkflowEngine().getActiveOrHeadWorkflowData(getWorkflowName());
	}

    /**
     * Starts the workflow
     * @param workflowInput the workflow input data
     * @param workflowSystemProperties the workflow system properties
     * @return the workflow result data
     * @throws SOAPFaultException if an exception occurs during workflow execution
     */
    private byte[] startWorkflow(byte[] workflowInput, IBISPropertyHandler workflowSystemProperties) throws SOAPFaultException {

        // Synchronous start by module name without a process id; engine errors become a "Server"
        // fault whose text is the localized "WSCErrorProcessingWorkflow" string followed by
        // getExceptionMessage.
        logger.debug("startWorkflow:");
        byte[] responseBytes;

        try {
            responseBytes = IBISController.getInstance().processMessage(
            		getUserName(),
            		getWorkflowName(),
            		getModuleName(),
            		workflowInput,
            		workflowSystemProperties);
        } catch (VelnonexException e) {
            logger.error("invoke: error calling processMessage", e);
            String exceptionString = getExceptionMessage(e);
            throw SOAPUtil.createSOAPFaultException(IBISUtilsHandler.getErrorLangString("WSCErrorProcessingWorkflow") + exceptionString, "Server", getSOAPProtocolString());
        }

        return responseBytes;
    }

    /**
     * Starts the workflow with a certain workflow ID
     * @param workflowInput the workflow input data
     * @param properties the workflow system properties
     * @param workflowProcessID the process ID to use
     * @return the workflow result data
     * @throws SOAPFaultException if an exception occurs during workflow execution
     */
    private byte[] startWorkflowWithID(byte[] workflowInput, IBISPropertyHandler properties, String workflowProcessID) throws SOAPFaultException {
        // Unlike startWorkflow, this addresses the module through moduleData and passes the
        // pre-generated process id, so the run uses the id under which correlation sets were
        // registered.
        logger.debug("startWorkflowWithID: processID = {}", workflowProcessID);

        byte[] responseBytes;
        try {
            InputStream[] inStreams = new InputStream[1];
            inStreams[0] = new ByteArrayInputStream(workflowInput);
            responseBytes = (IBISController.getInstance().convertMessage(
            		getUserName(),
            		getWorkflowName(),
            		moduleData,
            		true,
            		inStreams,
            		workflowProcessID,
            		properties));
        } catch (VelnonexException e) {
            logger.error("invoke: error calling processMessage", e);
            String exceptionString = getExceptionMessage(e);
            throw SOAPUtil.createSOAPFaultException(IBISUtilsHandler.getErrorLangString("WSCErrorProcessingWorkflow") + exceptionString, "Server", getSOAPProtocolString());
        }

        return responseBytes;
    }

	private byte[] startWorkflowWithErrorInput(byte[] workflowInput, VelnonexException exceptionInput,
			IBISPropertyHandler workflowSystemProperties, String processId) throws SOAPFaultException {
		// An unset id or the value "0" counts as no id and gets a newly generated one;
		// invokeWithErrorInput passes null, so it always lands here.
		String processIdToUse = processId;
		if (StringUtil.isNotSet(processIdToUse) || (processIdToUse != null && processIdToUse.equalsIgnoreCase("0"))) {
			try {
				processIdToUse = IBISController.generateNewProcessId();
			} catch (VelnonexException e) {
				logger.error("startWorkflowWithErrorInput: could not generate new workflow id", e);
				String exceptionString = getExceptionMessage(e);
				String originalExceptionString = getExceptionMessage(exceptionInput);

				// If id generation fails, both the generation error and the original error that
				// triggered the branch go into the fault text.
				throw SOAPUtil.createSOAPFaultException(
						IBISUtilsHandler.getErrorLangString("WSCErrorProcessingErrorBranch", exceptionString, originalExceptionString),
						"Server", getSOAPProtocolString());
			}
		}

		 InputStream[] inStreams = new InputStream[1];
         inStreams[0] = new ByteArrayInputStream(workflowInput);

		try {
				// Starts the error branch with the original exception as input; engine errors are
				// reported together with the original exception, as in the id-generation case.
				return IBISController.getInstance().convertMessage(
						getUserName(), getWorkflowName(), moduleData,
						true ,
						 inStreams, null, processIdToUse, false, workflowSystemProperties, false, "", false,
						exceptionInput, "");
			} catch (VelnonexException e1) {
				String exceptionString = getExceptionMessage(e1);
				String originalExceptionString = getExceptionMessage(exceptionInput);

				throw SOAPUtil.createSOAPFaultException(
						IBISUtilsHandler.getErrorLangString("WSCErrorProcessingErrorBranch", exceptionString, originalExceptionString),
						"Server", getSOAPProtocolString());
			}
	}

	protected void startWorkflowAsyncWithErrorInput(byte[] workflowInput, VelnonexException exceptionInput,
			IBISPropertyHandler workflowSystemProperties, String processId)
			throws VelnonexException {
        ProcessingData processingData = new ProcessingData();
        
        String processIdToUse = processId;
        // Same rule as the synchronous variant: an unset id or "0" is replaced by a newly
        // generated one.
        if (StringUtil.isNotSet(processIdToUse) || processIdToUse.equalsIgnoreCase("0")) {
            processIdToUse = IBISController.generateNewProcessId();
            processingData.setProcessId(processIdToUse);
        }

		 InputStream[] inStreams = new InputStream[1];
         inStreams[0] = new ByteArrayInputStream(workflowInput);
		// Passed to the engine to start the error branch without waiting for its result; any
		// VelnonexException goes back to the caller.
		boolean isSynchronousMode = false;

		IBISController.getInstance().convertMessage(
				getUserName(), getWorkflowName(), moduleData, false, inStreams, null, processIdToUse,
				isSynchronousMode, workflowSystemProperties,
				false, "", false,
				exceptionInput, "");
	}

	/**
     * Starts the workflow asynchronously
     * @param workflowInput the workflow input data
     * @param workflowSystemProperties the workflow system properties
     * @throws VelnonexException if an exception occurs during workflow execution
     */
    private void startWorkflowAsync(byte[] workflowInput, IBISPropertyHandler workflowSystemProperties) throws VelnonexException {
		// Fire-and-forget start by module name, used by invokeOneWay when no correlations are
		// configured.
		logger.debug("startWorkflowAsync:");
		IBISController.getInstance().processMessageAsynchron(
				getUserName(),
				getWorkflowName(),
				getModuleName(),
				workflowInput,
				workflowSystemProperties);
    }

    /**
     * Starts the workflow asynchronously with the given ID 
     * @param workflowInput the workflow input data
     * @param workflowSystemProperties the workflow system properties
     * @param workflowProcessID the process ID to use
     * @throws VelnonexException if an exception occurs during workflow execution
     */
    protected void startWorkflowAsyncWithID(byte[] workflowInput, IBISPropertyHandler workflowSystemProperties, String workflowProcessID)
    		throws VelnonexException {
        logger.debug("startWorkflowAsyncWithID: processID = {}", workflowProcessID);
        // Unlike the other start methods, this prefers an "ISUserName" value in the properties and
        // falls back to the module's user only when that value is absent.
        String userName = workflowSystemProperties.getProperty("ISUserName", getUserName());
        InputStream[] inStreams = new InputStream[1];
        inStreams[0] = new ByteArrayInputStream(workflowInput);
		boolean isSynchronousMode = false;
        IBISController.getInstance().convertMessage(
        		userName,
        		getWorkflowName(),
        		moduleData,
        		false,
        		inStreams,
        		workflowProcessID,
        		workflowSystemProperties);
    }

	
	/**
	 * Any failure yields an empty input array instead of an exception, so the error paths can
	 * still start their branch.
	 */
	protected byte[] buildWorkflowInputMessageIgnoreError(SOAPMessage request) {
		try {
			return buildWorkflowInputMessage(request);
		} catch (Exception e) {
			// error is ignored
			return new byte[0];
		}
	}

    /**
     * Body-content mode hands the workflow only the SOAP body content; otherwise the whole
     * serialized SOAP message is passed.
     */
    protected byte[] buildWorkflowInputMessage(SOAPMessage request) throws VelnonexException {
        if (wsConnectorProperties.isReadWriteSoapBodyContent()) {
        	//only SOAP body content is read:
        	ByteArrayOutputStream outputMessage = new ByteArrayOutputStream();
            try {
				SOAPUtil.writeSoapBodyContentToStream(request, outputMessage);
			} catch (Exception e) {
				logger.error("buildWorkflowInputMessage(): error writing soap body content to stream", e);
				// Wrapped as VelnonexException so invoke can report it as a "Client" fault.
				throw new VelnonexException("error writing soap body content to stream", e);
			}
            return outputMessage.toByteArray();
        } else {
        	//the full SOAP message is read
            return SOAPUtil.getBytes(request);
        }
    }

    protected static String getExceptionMessage(VelnonexException e) {
        if (e == null) {
            return "";
        }
        String exceptionMsg = e.getShortMessage();
        int i = exceptionMsg.indexOf("@Start@");
        if (i > -1) {
            String preText = exceptionMsg.substring(0, i-1);
            String velnonexExceptionString = exceptionMsg.substring(i);
            exceptionMsg = preText + "\n";

            Vector<ExceptionInfoStruct> exceptionStructs = VelnonexException.parseExceptionMessage(velnonexExceptionString);
            for (ExceptionInfoStruct exceptionInfoStruct : exceptionStructs) {
                exceptionMsg += exceptionInfoStruct.shortServerMessage + "\n";
            }
        }
        return exceptionMsg;
    }

    /**
     * User under which every start method runs the workflow, except startWorkflowAsyncWithID,
     * which prefers "ISUserName".
     */
    public String getUserName() {
        return moduleData.getUser();
    }
    public String getWorkflowName() {
        return moduleData.getWorkflowName();
    }
    public String getModuleName() {
        return moduleData.getModuleName();
    }
    public String getModuleNameAndId() {
        return moduleData.getModuleNameAndId();
    }
    public String getDescription() {
        return wsConnectorProperties.getDescription();
    }

    /**
     * Builds the protocol string for every SOAP fault from the endpoint property "SOAPVersion":
     * "1.2" selects SOAP 1.2, while any other value or a null property handler gives SOAP 1.1.
     */
    protected final String getSOAPProtocolString() {
        String protocolString = "SOAP 1.1 Protocol";
        if (wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler() != null &&
            "1.2".equals(wsConnectorProperties.getEndpointProperties().getEndpointPropertyHandler().getProperty("SOAPVersion"))) {
            protocolString = "SOAP 1.2 Protocol";
        }
        return protocolString;
    }

    @Override
    public String toString() {
        // Includes only the module data, which is enough to tell listeners apart in log output.
        return "[Listener; Module: " + moduleData + "]";
    }
}
