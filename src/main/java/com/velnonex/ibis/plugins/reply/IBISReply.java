/*
 * Turns the workflow's reply data into a SOAP response and delivers it either back over the
 * request's own output stream or as a one-way post to a WS-Addressing ReplyTo/FaultTo address.
 * execute checks the streams, reads module properties from propertyMessages[0] and workflow system
 * properties from propertyMessages[1], then takes one of two paths. When the module names an
 * incoming message variable, the response is built from that variable's content. Otherwise the raw
 * input stream is either parsed into a SOAP message for posting or copied unchanged to the output.
 * Variable definitions must be injected through setVariableDefinitions before execute takes the
 * variable path, and the system properties are finally saved, minus one helper entry, to
 * propertyOutputMessages[1].
 */
package com.velnonex.ibis.plugins.reply;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.I_IBIS_VariableDefinitionsAccess;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.plugins.webservice.Correlation;
import com.velnonex.ibis.plugins.webservice.WSConnectorProperties;
import com.velnonex.ibis.plugins.webservice.WSConnectorPropertiesImpl;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.websvc.CorrelationRegistry;
import com.velnonex.ibis.server.websvc.SOAPUtil;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.WSDLMessageProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.sun.xml.ws.api.addressing.AddressingVersion;
import com.sun.xml.ws.api.addressing.WSEndpointReference;
import com.sun.xml.ws.api.message.Header;
import com.sun.xml.ws.developer.WSBindingProvider;
import com.sun.xml.ws.message.StringHeader;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.soap.SOAPBinding;

/**
 * <p>
 * The reply plugin handles a "reply to web service request" task.</p> 
 * <p>
 * Depending on the workflow system properties (e.g. written by the incoming
 * request module), the SOAP response is either written to the output stream,
 * which returns it to the requesting client, or it is posted to the
 * WS-Addressing ReplyTo/FaultTo endpoint over a separate HTTP connection.</p>
 * <p>
 * If correlations are configured, they are handled at the
 * {@link CorrelationRegistry} for the built response.</p>
 */
public class IBISReply implements I_IBISPluginInterface, I_IBIS_VariableDefinitionsAccess {

    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISReply.class);

    /**
     * Injected by the host through setVariableDefinitions; execute looks up the incoming message
     * variable here, so it must be set before a module with IncomingMsgVariable runs.
     */
    private VariableDefinitions variableDefinitions;

	/**
	 * The first input and first output stream are required, exactly one input stream is accepted,
	 * and both property streams must be present. The branch taken depends on whether
	 * IncomingMsgVariable is set and on isReplyOverSeparateHTTPConnection.
	 */
	@Override
	public void execute(InputStream[] inputMessages,
						InputStream[] propertyMessages,
						OutputStream[] outputMessages,
                        OutputStream[] propertyOutputMessages) throws VelnonexException {

	    Tracer.log("IBISReply.execute");
		
        if (inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null) {
            throw new VelnonexException ("MissingInputMessage");
        }

        if (outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null) {
            throw new VelnonexException ("MissingOutputMessage");
        }

        // Runs after the null/empty test, so an empty array reports MissingInputMessage rather
        // than this error, while two or more streams are rejected even when the first is valid.
        if (inputMessages.length != 1) {
            throw new VelnonexException ("OnlyOneInputMessageSupported");
        }

        // Index 0 carries the module's own settings and index 1 the workflow system properties;
        // both are parsed just below.
        if (propertyMessages == null || propertyMessages[0] == null || propertyMessages[1] == null) {
            throw new VelnonexException ("MissingPropertyMessage");
        }

        ModulePropertyHandler moduleProperties = new ModulePropertyHandler(propertyMessages[0]);
        IBISPropertyHandler ibisSystemProperties = new IBISPropertyHandler(propertyMessages[1]);

        // The workflow name is used to fetch the workflow data that getWSConnectorProperties
        // needs.
        String currentWorkflow = ibisSystemProperties.getProperty("ISWorkflowName");

        String incomingMessageVariable = moduleProperties.getProperty("IncomingMsgVariable");
        if (incomingMessageVariable != null) {

            // get WorkflowData
            WorkflowData workflowData = getWorkflowData(currentWorkflow);

            // get WSConnectorProperties
            WSConnectorProperties wsConnectorProperties =
                getWSConnectorProperties(moduleProperties, workflowData, ibisSystemProperties);
            // A null result means the module had no PartnerLink and no listener module ID was
            // recorded; getWSConnectorProperties only logs that case, so it is turned into an
            // error here.
            if (wsConnectorProperties == null || wsConnectorProperties.isEndpointPropertiesNull()) {
                //Service properties N.A.
                throw new VelnonexException ("Reply.EndpointPropertiesNull");
            }

            String operation = moduleProperties.getProperty("Operation");

            // Build the reply message from the given IBIS variable content.
            Tracer.debug("execute: building reply from variable " + incomingMessageVariable
                + "; operation: " + operation);
            // WSDLMessageProperty combines the variable definition with the system properties to
            // obtain the variable's current content.
            VariableDefinition vd = variableDefinitions.getVariableDefinition(incomingMessageVariable);
            WSDLMessageProperty responseMessageProperty = new WSDLMessageProperty(vd, ibisSystemProperties);
            // Empty reply content is raised as an uninitialized-variable fault, with the variable
            // name carried in the nested cause.
            if (responseMessageProperty.valueIsNull()) {
                //Incoming message variable is null
                throw new VelnonexException(ELConstants.FAULT_UNINITIALIZED_VARIABLE.toString(),
                                          new VelnonexException("Reply.InputVariableNull",
                                                              incomingMessageVariable));
            }

            SOAPMessage responseMessage;
            // When StringUtil.isSet accepts the Fault value, that value is passed on to the fault
            // builder; otherwise a normal response is built for the operation.
            String isFault = moduleProperties.getProperty("Fault");
            if (StringUtil.isSet(isFault)) {
                responseMessage =
                    SOAPUtil.buildSoapFaultMessage(responseMessageProperty, isFault,
                        wsConnectorProperties.getEndpointProperties(), operation);
            } else {
                responseMessage =
                    SOAPUtil.buildSoapResponseMessage(responseMessageProperty, wsConnectorProperties
                        .getEndpointProperties(), operation);
            }

            if (responseMessage == null) {
                throw new VelnonexException(
                    "Could not create response SOAP message");
            }

            // handle correlation(s) if available
            List<Correlation> correlations = wsConnectorProperties.getCorrelations();
            // Correlation handling runs only after the response message exists, because the
            // registry receives both the variable content and the built message.
            if (!correlations.isEmpty()) {
                CorrelationRegistry.getInstance().handleCorrelationSets(wsConnectorProperties,
                    workflowData, responseMessageProperty, responseMessage, false, ibisSystemProperties);
            }

            // The reply goes over a separate connection only when the incoming request module
            // recorded all three addressing properties; otherwise the response is written to the
            // request's own stream.
            if (isReplyOverSeparateHTTPConnection(ibisSystemProperties)) {
                //Set reply to a separate HTTP connection (variable was set by the
                //incoming request module).
                postReplyOverSeparateHTTPConnection(responseMessage, ibisSystemProperties, wsConnectorProperties);

            } else {
                // Write all data back to main stream - this sends the reply to the
                // requesting client:
                writeSOAPMessageToOutputStream(responseMessage, outputMessages[0]);
            }

        } else {
            // Without a reply variable, the module's input stream itself is the reply content.
            if (isReplyOverSeparateHTTPConnection(ibisSystemProperties)) {
                // Reply does not use a variable with the reply content, but the direct
                // input as its content
                WSConnectorProperties wsConnectorProperties = getWSConnectorProperties(moduleProperties,
                            getWorkflowData(currentWorkflow), ibisSystemProperties);

                // The connector properties here are used without a null check, since the
                // separate-connection test already requires a listener module ID.
                SOAPMessage responseMessage = createSOAPMessageFromInputDataStream(inputMessages[0], wsConnectorProperties);
                //Set reply to a separate HTTP connection (variable was set by the
                //incoming request module).
                postReplyOverSeparateHTTPConnection(responseMessage, ibisSystemProperties, wsConnectorProperties);
            } else {
                // NORMAL HANDLING: Copy input stream to output stream
                try {
                    // Pass-through case: the input is copied byte for byte and the output is
                    // closed, and any failure is logged and wrapped.
                    IBISPluginStreamUtils.readStream(inputMessages[0], outputMessages[0]);
                    outputMessages[0].close();
                } catch (Exception ex) {
                    Tracer.error(ex);
                    throw new VelnonexException("Error", ex);
                }
            }
        }

        // System properties are written back only after the reply has been sent or posted.
        if (propertyOutputMessages[1] != null) {

            saveWorkflowSystemPropertiesWithCleanup(ibisSystemProperties, propertyOutputMessages[1]);
        }
	}

    /**
     * Turns the raw input into a SOAPMessage using the endpoint's SOAP version, where "1.2"
     * selects the SOAP 1.2 protocol and any other value SOAP 1.1. If isReadWriteSoapBodyContent is
     * true, the stream holds only body content and an envelope is built around it; otherwise it is
     * parsed as a complete SOAP message. Parse failures and a null result both raise
     * VelnonexException.
     */
    private SOAPMessage createSOAPMessageFromInputDataStream(InputStream inputDataStream,
        WSConnectorProperties wsConnectorProperties) throws VelnonexException {

        SOAPMessage responseMessage = null;
        boolean soapVersion12Used = wsConnectorProperties.getEndpointProperties()
              .getSOAPVersion().equals("1.2");
        if (wsConnectorProperties.isReadWriteSoapBodyContent()) {
            //write/read as soap body contents
            Tracer.debug("createSOAPMessageFromInputDataStream(): getting input from inputstream soap body content");
            // use SOAP protocol as defined in the WSDL binding
            String messageFactoryProtocol = soapVersion12Used ? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL;

            // in order to build a SOAP Message, first parse input stream as
            // SOAP Body and then build the outgoing SOAP around this body
            try {
                responseMessage = SOAPUtil.buildSoapMessageAroundSoapBodyContent(inputDataStream, messageFactoryProtocol);
            } catch (Exception e) {
                Tracer.debug("createSOAPMessageFromInputDataStream", e);
                throw new VelnonexException("Could not build SOAP message with content from input message", e);
            }
        } else {
            Tracer.debug("createSOAPMessageFromInputDataStream(): getting input from inputstream");
            // use SOAP protocol as defined in the WSDL binding
            String messageFactoryProtocol = soapVersion12Used ? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL;

            try {
                responseMessage = SOAPUtil.getSoapMessage(inputDataStream, messageFactoryProtocol);
            } catch (Exception e) {
                Tracer.debug("createSOAPMessageFromInputDataStream", e);
                throw new VelnonexException("Could not parse input message as SOAP message", e);
            }
        }

        if (responseMessage == null) {
            throw new VelnonexException("Could not create SOAP message from input message");
        }

        return responseMessage;
    }

    /**
     * Picks the source of the endpoint settings. A PartnerLink on this reply module means its own
     * properties describe the endpoint; otherwise the incoming request listener module recorded in
     * the system properties is loaded and its settings are used. Returns null, after logging an
     * error, when neither source exists.
     */
    private WSConnectorProperties getWSConnectorProperties(IBISPropertyHandler moduleProperties,
        WorkflowData workflowData, IBISPropertyHandler currentWorkflowSystemProperties) throws VelnonexException {

        WSConnectorProperties wsConnectorProperties = null;
        String wsConnectorModuleName = currentWorkflowSystemProperties.getProperty("ISModuleName");
        String relatedPluginName = currentWorkflowSystemProperties.getProperty("_hidden.WSRelatedPluginName");
        String partnerLink = moduleProperties.getProperty("PartnerLink");
        if (partnerLink != null) {
            wsConnectorProperties = new WSConnectorPropertiesImpl(moduleProperties, workflowData, wsConnectorModuleName,
                relatedPluginName, true);
        } else {
            if (currentWorkflowSystemProperties
                    .getProperty("_hidden.WSIncomingRequestListenerModuleID") != null) {

                String wsListenerModuleId = currentWorkflowSystemProperties
                    .getProperty("_hidden.WSIncomingRequestListenerModuleID");
                String wsListenerWorkflowName = currentWorkflowSystemProperties
                    .getProperty("_hidden.WSIncomingRequestListenerWorkflowName");

                // reuse the current workflow data if the incoming request module
                // belongs to the same workflow
                WorkflowData wsListenerWorkflowData = null;
                // Reuses the already loaded workflow data when the listener lives in the current
                // workflow, so only a different workflow triggers a second lookup.
                if (workflowData.getWorkflowName().equals(wsListenerWorkflowName)) {
                    wsListenerWorkflowData = workflowData;
                } else {
                    wsListenerWorkflowData = getWorkflowData(wsListenerWorkflowName);
                }

                // Looks up the listener module by workflow name and module ID; a null result stops
                // the reply with an error naming the ID.
                WorkflowModuleData wsListenerModuleData = IBISController.getInstance()
                        .getWorkflowEngine().getModuleDataForWorkflowAndModuleId(
                            wsListenerWorkflowName,
                            wsListenerModuleId, false, null);
                if (wsListenerModuleData == null) {
                    //Could not retrieve ModuleData for workflow instance: {0}
                    throw new VelnonexException("error getting module with ID " + wsListenerModuleId);
                }

                String tagName = null;
                IBISPropertyHandler wsListenerModuleProperties = IBISController.getInstance()
                    .getPropertyHandlerForModule(wsListenerModuleData.getModuleName(), null, tagName);

                // merge the incoming request module's properties with its workflow module settings
                WSConnectorPropertiesImpl.mergeModuleAndWFModuleProperties(
                    wsListenerModuleProperties, wsListenerModuleData, wsListenerWorkflowData);

                // take over the correlations configured at this reply module
                IBISProperty correlations = moduleProperties.get("Correlations");
                if (correlations != null) {
                    wsListenerModuleProperties.setProperty(correlations);
                }

                // The current workflow's data is passed here, not the listener's.
                wsConnectorProperties = new WSConnectorPropertiesImpl(wsListenerModuleProperties, workflowData,
                    wsConnectorModuleName, relatedPluginName, true);
            } else {
                Tracer.error("getWSConnectorProperties() cannot create WSConnectorProperties: "
                    + "Variable '_hidden.WSIncomingRequestListenerModuleID' not set!");
            }
        }

        return wsConnectorProperties;
    }

    /**
     * Only presence is tested, so a property that exists but is empty still selects this path;
     * postReplyOverSeparateHTTPConnection then rejects an unset target address.
     */
    private boolean isReplyOverSeparateHTTPConnection(
            IBISPropertyHandler ibisSystemProperties) {

        return ibisSystemProperties.containsProperty("WSReplyTo")
               && ibisSystemProperties.containsProperty("WSFaultTo")
               && ibisSystemProperties.containsProperty("_hidden.WSIncomingRequestListenerModuleID");
    }
    /**
     * Builds a JAX-WS Service with no WSDL from the endpoint's service name, adds a port at the
     * ReplyTo or FaultTo address, and sends the finished message through a MESSAGE-mode Dispatch
     * as a one-way call with WS-Addressing headers.
     */
    private void postReplyOverSeparateHTTPConnection(SOAPMessage responseMessage,
        IBISPropertyHandler ibisSystemProperties, WSConnectorProperties wsConnectorProperties)
        throws VelnonexException {

        Tracer.debug("postReplyOverSeparateHTTPConnection");

        // create a service for the reply endpoint from the endpoint properties
        javax.xml.ws.Service service =
                javax.xml.ws.Service.create(wsConnectorProperties.getEndpointProperties()
                        .getServiceName());

        String replyToAddress = null;
        // A fault response goes to the FaultTo address and every other response goes to ReplyTo.
        if (SOAPUtil.isSoapFaultMessage(responseMessage)) {
            replyToAddress = ibisSystemProperties.getProperty("WSFaultTo");
        } else {
            replyToAddress = ibisSystemProperties.getProperty("WSReplyTo");
        }

        if (StringUtil.isNotSet(replyToAddress)) {
            //Cannot post reply: Target endpoint address not defined
            throw new VelnonexException("cannot post reply: Target endpoint address "
                +"not defined (variables 'WSReplyTo'/'WSFaultTo' not set)");
        }

        // due to we create a new service here we have to set the SOAP protocol for 
        // this service
        String bindingId = "";
        // Without a WSDL the service cannot infer the binding, so the SOAP version decides it:
        // "1.2" uses the SOAP 1.2 HTTP binding and anything else the SOAP 1.1 HTTP binding.
        if (wsConnectorProperties.getEndpointProperties().getSOAPVersion().equals("1.2")) {
            bindingId = SOAPBinding.SOAP12HTTP_BINDING; // "http://www.w3.org/2003/05/soap/bindings/HTTP/"
        } else {
            bindingId = SOAPBinding.SOAP11HTTP_BINDING; // "http://schemas.xmlsoap.org/wsdl/soap/http"
        }

        service.addPort(wsConnectorProperties.getEndpointProperties().getPortName(),
                        bindingId,
                        replyToAddress);

        // MESSAGE mode sends the whole SOAPMessage, envelope included, exactly as it was built.
        javax.xml.ws.Dispatch<SOAPMessage> dispatch =
                service.createDispatch(wsConnectorProperties.getEndpointProperties().getPortName(),
                        javax.xml.soap.SOAPMessage.class,
                        javax.xml.ws.Service.Mode.MESSAGE);

        // W3C addressing is the default, and the MEMBER version is used only when the endpoint's
        // addressing namespace equals MEMBER's namespace URI; the version decides the header
        // element names below.
        AddressingVersion addressingVersion = AddressingVersion.W3C;
        if (wsConnectorProperties.getEndpointProperties().getAddressingNamespaceURI().equals(
                AddressingVersion.MEMBER.nsUri)) {
            addressingVersion = AddressingVersion.MEMBER;
        }

        // set headers for this request:
        // 1: set wsa:RelatesTo
        // 2: set specific Action header
        // 3: set wsa:ReplyTo to anonymous (no reply to a separate place)
        // 4: set messageID

        List<Header> headers = new ArrayList<Header>();

        // set RelatesTo header with the MessageID of the original request
        String relatesTo = ibisSystemProperties.getProperty("WSMessageID");

        // WSMessageID holds the original request's message ID; without it the RelatesTo header is
        // left out and only a warning is logged.
        if (relatesTo != null) {
            Tracer.debug("postReplyOverSeparateHTTPConnection: " +
                    "set 'wsa:RelatesTo' header with value: " + relatesTo);
            StringHeader relatesToHeader = new StringHeader(addressingVersion.relatesToTag, relatesTo);
            headers.add(relatesToHeader);
        } else {
            Tracer.warn("postReplyOverSeparateHTTPConnection: " +
                    "'wsa:RelatesTo' header can not be set since the " +
                    "variable \"WSMessageID\" has no value!");
        }

        // set Action header as propagated from the original request
        StringHeader actionHeader = new StringHeader(addressingVersion.actionTag,
                ibisSystemProperties.getProperty("_hidden.WSIncomingRequestAction"));
        headers.add(actionHeader);
        // ReplyTo is set to the addressing version's none URI, so the receiver is told not to send
        // anything back.
        WSEndpointReference epr = new WSEndpointReference(addressingVersion.noneUri, addressingVersion);
        Header replyToHeader = epr.createHeader(addressingVersion.replyToTag);
        headers.add(replyToHeader);
        // Each post gets a fresh message ID made of "uuid:" and a random UUID.
        Header messageIDHeader = new StringHeader(addressingVersion.messageIDTag, "uuid:" + UUID.randomUUID());
        headers.add(messageIDHeader);
        ((WSBindingProvider) dispatch).setOutboundHeaders(headers);

        try {
            // One-way: no response is awaited, and a WebServiceException is rethrown with only its
            // message, not its cause.
            dispatch.invokeOneWay(responseMessage);
        } catch (javax.xml.ws.WebServiceException e) {
            throw new VelnonexException("Error posting reply: "+e.getMessage());
        }
    }

    /**
     * Returns the active workflow data for the name, or the head data, as the workflow engine
     * resolves it.
     */
    private WorkflowData getWorkflowData(String workflowName){
        return IBISController.getInstance().getWorkflowEngine()
            .getActiveOrHeadWorkflowData(workflowName);
    }

    /**
     * Saves only when both the handler and the stream are present. Before saving,
     * _hidden.WSRelatedPluginName is removed so it is not carried further in the workflow; all
     * other entries, including the other hidden addressing entries, are kept.
     */
    private void saveWorkflowSystemPropertiesWithCleanup(IBISPropertyHandler ibisSystemProperties,
                                       OutputStream systemPropertiesOutput) {

        if (ibisSystemProperties != null && systemPropertiesOutput != null) {
            //CLEANUP-HANDLING: remove utility props which are not used anymore
            ibisSystemProperties.removeProperty("_hidden.WSRelatedPluginName");
            
            ibisSystemProperties.save(systemPropertiesOutput);
        }
    }

    /**
     * Any write failure is logged and wrapped in a generic VelnonexException.
     */
    private void writeSOAPMessageToOutputStream (SOAPMessage installPackageDownloadResponse, OutputStream outputStream) throws VelnonexException {
        try {
            SOAPUtil.writeToOutputStream(installPackageDownloadResponse, outputStream);
        } catch (Exception e) {
            Tracer.error("execute: error writing SOAPMessage to OutputStream", e);
            throw new VelnonexException("Error", e);
        }
    }

    @Override
    public void setVariableDefinitions(VariableDefinitions vdefs) {
        this.variableDefinitions = vdefs;
    }
}
