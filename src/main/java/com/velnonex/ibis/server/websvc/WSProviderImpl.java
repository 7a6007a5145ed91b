/*
 * Receives whole SOAP messages on a JAX-WS provider endpoint, finds the registered endpoint for
 * the WSDL service and port, and passes the message to the listener matched by operation name. In
 * invoke the order is fixed: endpoint lookup, optional closing of the HTTP back channel, setting
 * user and tag on the current thread, authorization, operation identification, validation, the
 * listener call, then response header copying and response validation. The static helpers read
 * WS-Addressing ReplyTo, FaultTo, MessageID, RelatesTo and Action from the runtime header list in
 * the message context. The injected wsContext is the state shared by invoke and the addressing
 * helpers.
 */
package com.velnonex.ibis.server.websvc;

import com.velnonex.ibis.plugins.webservice.WebServiceConnectorUtil;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.sun.xml.ws.addressing.model.InvalidAddressingHeaderException;
import com.sun.xml.ws.api.SOAPVersion;
import com.sun.xml.ws.api.addressing.AddressingVersion;
import com.sun.xml.ws.api.addressing.WSEndpointReference;
import com.sun.xml.ws.api.message.Header;
import com.sun.xml.ws.api.message.HeaderList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.annotation.Resource;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.stream.XMLStreamException;
import javax.xml.ws.EndpointReference;
import javax.xml.ws.Provider;
import javax.xml.ws.RespectBinding;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.SOAPFaultException;

/**
 * Implementation of the serverside web service provider.
 */
@WebServiceProvider()
@RespectBinding
@ServiceMode(value = Service.Mode.MESSAGE)
public class WSProviderImpl implements Provider<SOAPMessage> {
 
    /**
     * One tracer per class, shared by all instances, for the debug and error output of the
     * dispatch path.
     */
    private static final IBISTracer Tracer = IBISTracer
    .getTracer(WSProviderImpl.class);
    
    /**
     * Filled in by the JAX-WS container; invoke and isSendResponseOverSeparateHTTPConnection read
     * the current request's message context and endpoint reference through it.
     */
    @Resource
    WebServiceContext wsContext;
       
    /**
     * Processes a client call and returns a response.
     * This method implements the serverside web service provider. 
     * @param requestSoapMessage Client request.
     * @return The response message, or null for one-way calls.
     * @throws SOAPFaultException
     */
    @Override
    public SOAPMessage invoke (SOAPMessage requestSoapMessage) throws SOAPFaultException {         
        // Stays null on the one-way, output-message and separate-recipient paths; returning null
        // means this call sends no SOAP response.
        SOAPMessage responseMessage;  
        Tracer.debug("invoke: Received web service call...");
        // Everything below is read from this per-request context: the request headers for
        // authorization, the WSDL service and port for the endpoint lookup, and the attachments
        // that are passed unchanged to the listener.
        MessageContext context = wsContext.getMessageContext();
        Map<String, List<String>> requestHeaders = (Map<String, List<String>>) context.get(MessageContext.HTTP_REQUEST_HEADERS);
        QName wsdlService = (QName) context.get(MessageContext.WSDL_SERVICE);
        QName wsdlPort = (QName) context.get(MessageContext.WSDL_PORT);
        Map<String, DataHandler> attachments = (Map<String, DataHandler>) context.get(MessageContext.INBOUND_MESSAGE_ATTACHMENTS);
        
        //------------------------------------------------------
        // Get the corresponding endpoint for the wsdlPort name
        //------------------------------------------------------
        WebServiceEndpoint endpoint = WebServiceRegistry.getInstance().getWebServiceEndpoint(
                wsdlService, wsdlPort.getLocalPart());
        // The lookup is keyed by the service QName and only the local part of the port, so an
        // unregistered port becomes a Server fault before any listener runs.
        if (endpoint == null) {
            Tracer.error("invoke: No endpoint definition found for port " + wsdlPort.toString());
            throw SOAPUtil.createSOAPFaultException("No endpoint definition found for port " + wsdlPort.toString(), "Server", null);
        }
        
        // True only when both ReplyTo and FaultTo name non-anonymous addresses; the HTTP output
        // stream is then closed before any processing, so the caller gets no body and replies must
        // go to those addresses.
        boolean sendResponseOverSeparateHTTPConnection = isSendResponseOverSeparateHTTPConnection(endpoint);
        if (sendResponseOverSeparateHTTPConnection) {
            closeTransportBackChannel(context);
        }
        
        // User and tag are set on the current thread before authorization and before the listener
        // is invoked, so all later steps run with this endpoint's context.
        IBISController.getInstance().getCurrentThreadThreadLocalData().setUser(endpoint.getUserContext());
        IBISController.getInstance().getCurrentThreadThreadLocalData().setTag(endpoint.getTagContext());
        //-------------------------------------------------------------------------------
        // Check whether the request needs to be authenticated and authentication failed
        //-------------------------------------------------------------------------------
        checkAuthorizationAndThrowExceptionIfNeeded(context, endpoint, requestHeaders);       
        
        //-------------------------------------------
        // Try to identify requested operation name
        //-------------------------------------------
        boolean isOutputMessageReceived = endpoint.getEndpointProperties().getEndpointPropertyHandler().getBoolProperty("isReceiveOperationOutputMessages", false);
        // Only the exact value "1.2" selects SOAP 1.2; any other value, including null, falls back
        // to 1.1. The version matters only when the Action is read from the addressing headers.
        SOAPVersion soapVersion = "1.2".equals(endpoint.getEndpointProperties().getSOAPVersion()) ? SOAPVersion.SOAP_12 : SOAPVersion.SOAP_11;
        // For output messages the action comes from the WS-Addressing Action header and is null
        // when there are no headers; otherwise it is the transport SOAPAction with surrounding
        // quotes removed, or "" when absent.
        String soapAction = isOutputMessageReceived ? getAction(wsContext, soapVersion) : getSOAPAction(context);
        Tracer.debug("invoke: using soapAction:" + soapAction);
        String operationName;
        if (isOutputMessageReceived) {
            Tracer.debug("invoke: received message is expected to be an operation response message");
            // Output messages are matched against the operation whose output message fits the body
            // and action.
            operationName = endpoint.getResponseOperationName(requestSoapMessage, soapAction);
        } else {
            // The WSDL operation reported by the runtime takes precedence; only when it is null
            // does the endpoint infer the name from the body child element and the SOAPAction.
            operationName = getOperationQName(context)!=null ? getOperationQName(context).getLocalPart() : 
                                            endpoint.getRequestOperationName(requestSoapMessage, soapAction);
        }
        Tracer.debug("invoke: got operation name:" + operationName);
        // An unknown operation is fatal only for request messages on endpoints that have one-way
        // operations, because there the code cannot decide whether a reply is owed; otherwise a
        // null name goes on to the listener lookup.
        if ((operationName == null) && !isOutputMessageReceived && endpoint.containsOneWayOperations()) {
            Tracer.error("invoke: request operation name could not be identified and endpoint contains one-way operations -> throw exception");
            // The fault text separates a missing SOAPAction, when the endpoint needs one, from an
            // invalid body; for RPC-style bindings the SOAPAction is left out of the message,
            // since the body element decides.
            if (endpoint.isRequestSOAPActionNeeded() && StringUtil.isNotSet(soapAction)) {
                throw SOAPUtil.createSOAPFaultException(
                        "Invalid request: missing SOAPAction. Therefore it can not be decided whether or not a one-way operation is to be called.", 
                        "Server", endpoint.getSOAPProtocolString());
            } else {
                // SOAPAction is not needed OR not missing -> thus the child element of soap body had to be invalid
                throw SOAPUtil.createSOAPFaultException("Invalid request: invalid SOAP Body child element" +
                		(!endpoint.hasRPCStyleBinding() ? " or invalid SOAPAction (\"" + soapAction + "\")" : "") + 
                				". Therefore it can not be decided whether or not a one-way operation is to be called.", 
                        "Server", endpoint.getSOAPProtocolString());
            }
        }
        
        //-----------------------------------------
        // Get the listener to use for an invoke
        //-----------------------------------------
        WebServiceListener webService = endpoint.getListenerForRequest(operationName);
        // Any of these three conditions means no response is returned from this invoke call, and
        // this flag drives both the fault decisions and the choice between the synchronous and
        // one-way listener methods.
        boolean oneWayOrOtherRecipient = isOutputMessageReceived || 
                        endpoint.isOneWayOperation(operationName) || sendResponseOverSeparateHTTPConnection;
        // A missing listener is a fault only when a synchronous reply is expected; otherwise the
        // message is dropped and null is returned.
        if (webService == null) {
            Tracer.error("invoke: No matching listener found for invoked wsdlPort " + wsdlPort.toString());
            if (!oneWayOrOtherRecipient) {
                throw SOAPUtil.createSOAPFaultException(
                    "No matching listener found on port " + wsdlPort.toString(), "Server", endpoint.getSOAPProtocolString());
            }
            // In fact there is no listener that consumes the request message as input
            // because of one of the following reasons:
            // 1) The received message is a SOAP Response (Body is mapped to operation OUTPUT message)
            // 2) The request operation is a one-way operation 
            // 3) The client has WS-Addressing ReplyTo/FaultTo endpoints pointing to 
            //    other recipient than the original request sender
            // However no response is returned over "this.invoke" SOAPMessage.
        }
        
        responseMessage = null;
        if (webService != null) {
            // Set only when validation fails; it then decides whether the listener still receives
            // the failed message as error input.
            boolean invokeWithExceptionMessage = false;
            VelnonexException exceptionInput = null;
            try {
                //-------------------------------------------------------
                // Validate the received message against the specified schema
                //-------------------------------------------------------
                if (isOutputMessageReceived) {
                    // A received SOAP Fault is not validated and, if nothing else fails, reaches
                    // the listener like an ordinary message.
                    if (SOAPUtil.isSoapFaultMessage(requestSoapMessage)) {
                        Tracer.debug("invoke: received message is a SOAP Fault - skipping validation");
                    } else {
                        // The received output message is passed as both the response and the
                        // request argument, as no separate request exists on this path.
                        endpoint.validateResponse(requestSoapMessage, requestSoapMessage, operationName, soapAction);
                    }
                } else {
                    endpoint.validateRequest(requestSoapMessage, operationName, soapAction);
                }
            } catch (SOAPFaultException e) {
                // A validation fault is turned into an exception input. It is rethrown to the
                // client only when a reply is expected and the listener cannot take error input;
                // on the one-way paths without error-input support nothing is invoked and null is
                // returned.
                exceptionInput = SOAPUtil.createVelnonexExceptionFromSOAPFaultException(e);
                invokeWithExceptionMessage = webService.canBeInvokedWithErrorInput();
                if (!oneWayOrOtherRecipient && !invokeWithExceptionMessage) throw e;
            }
            // Four outcomes: valid and one-way, valid and synchronous, invalid with error input
            // one-way, invalid with error input synchronous; only the synchronous ones set
            // responseMessage.
            if (exceptionInput == null) {
                // Invoke service
                if (oneWayOrOtherRecipient) {
                    webService.invokeOneWay(wsContext, requestSoapMessage, attachments);
                } else {
                    responseMessage = webService.invoke(wsContext, requestSoapMessage, attachments);    
                }
            } else if (invokeWithExceptionMessage) {
                // Invoke the listener with the exception as input
                Tracer.debug("invoke: invoking with error input");
                if (oneWayOrOtherRecipient) {
                    webService.invokeOneWayWithErrorInput(wsContext, requestSoapMessage, exceptionInput);
                } else {
                    responseMessage = webService.invokeWithErrorInput(wsContext, requestSoapMessage, exceptionInput);
                }
            }   
        }
        
        //response headers
        if (responseMessage != null) {
            // HTTP response headers placed in the context, for example by the listener, are copied
            // as MIME headers of the response, taking one value per header name.
            Map<String, List<String>> responseHeaders = (Map<String, List<String>>) 
                                    context.get(MessageContext.HTTP_RESPONSE_HEADERS);
            if (responseHeaders != null) 
                for (String headerName : responseHeaders.keySet()) {
                    responseMessage.getMimeHeaders().addHeader(headerName, 
                        WebServiceConnectorUtil.getSingleHttpHeaderValue(responseHeaders, headerName));
                }
            // The outgoing response is validated after the header copy, with the original request
            // and operation name as its context, so an invalid response fails here instead of
            // being returned.
            endpoint.validateResponse(responseMessage, requestSoapMessage, operationName, soapAction);
            Tracer.debug("invoke: return responseMessage");
        } else {
            Tracer.debug("invoke: done (one-way call, nothing is returned)");
        }
        return responseMessage;     
    }

    /**
     * Closes the output stream of the current HTTP response, so that no response
     * is sent back over the request connection.
     *
     * @param context
     */
    private void closeTransportBackChannel(MessageContext context) {
        // Closing the servlet output stream ends the synchronous HTTP reply; an IOException is
        // only logged, so processing goes on and the listener is still invoked.
        HttpServletResponse response = (HttpServletResponse) context.get(MessageContext.SERVLET_RESPONSE);
        try {
            response.getOutputStream().close();
        } catch (IOException ex) {
            Tracer.debug("invoke: error closing transport back channel");
        }
    }

    /**
     * Checks the Authorization header of the request and throws a SOAP Fault
     * if the request is not authorized.
     * @param context
     * @param endpoint
     * @param requestHeaders
     * @throws SOAPFaultException
     */
    public static void checkAuthorizationAndThrowExceptionIfNeeded(
            Map<String, Object> context,
            WebServiceEndpoint endpoint,
            Map<String, List<String>> requestHeaders) throws
            SOAPFaultException {
        // Only one value of the Authorization header is passed; the endpoint alone decides whether
        // it is accepted, and an absent header is handed on as the helper returns it.
        if (!endpoint.checkAuthorization(WebServiceConnectorUtil.getSingleHttpHeaderValue(requestHeaders, "Authorization"))) 
        {
            Tracer.debug("invoke: Not authorized");
            // With the property at its default of false a failed check yields only the SOAP fault;
            // when true the HTTP status and challenge header are set in the context before the
            // fault is thrown.
            if (endpoint.getEndpointProperties().getEndpointPropertyHandler().getBoolProperty("AuthFailureUse401Status", false)) {
                context.put(MessageContext.HTTP_RESPONSE_CODE, 401);
                // Replaces any response headers in the context with a single Basic challenge, so
                // earlier entries are not kept.
                Map<String, List<String>> responseHeaders = 
                                Collections.singletonMap("WWW-Authenticate", 
                                Collections.singletonList("Basic realm=\"Secured web service\""));
                context.put(MessageContext.HTTP_RESPONSE_HEADERS, responseHeaders);
            }
            // Thrown in both cases with fault code Client, which stops invoke before the operation
            // is identified or any listener runs.
            throw SOAPUtil.createSOAPFaultException("Authentication required", "Client", endpoint.getSOAPProtocolString());
        }
    }
    
    /**
     * Example: ReplyTo names a callback address and FaultTo is absent; getFaultTo falls back to
     * ReplyTo, both are non-anonymous and the result is true. With no ReplyTo header both are
     * anonymous and the result is false.
     */
    private boolean isSendResponseOverSeparateHTTPConnection(WebServiceEndpoint endpoint) {
        SOAPVersion soapVersion = SOAPVersion.SOAP_11;
        // Only the exact protocol string for SOAP 1.2 switches the version; anything else reads
        // the headers as SOAP 1.1.
        if (endpoint.getSOAPProtocolString().equals("SOAP 1.2 Protocol")) 
            soapVersion = SOAPVersion.SOAP_12;
        if (!WSProviderImpl.getReplyTo(wsContext, soapVersion).isAnonymous() &&
            !WSProviderImpl.getFaultTo(wsContext, soapVersion).isAnonymous()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * The operation QName placed in the context by the runtime; it may be null, and callers handle
     * that case.
     */
    private static QName getOperationQName(MessageContext context) {
        return (QName) context.get(MessageContext.WSDL_OPERATION);
    }
    
    /**
     * Quotes are stripped only when the value has at least two characters and starts and ends with
     * a quote: "\"urn:op\"" becomes "urn:op", a lone quote character stays as is, and a null
     * property becomes "".
     */
    public static String getSOAPAction(MessageContext context) {
        String soapAction = (String)context.get(BindingProvider.SOAPACTION_URI_PROPERTY);
        if (soapAction != null) {
            if (soapAction.length() > 1 && 
                    soapAction.charAt(0) == '"' &&
                    soapAction.charAt(soapAction.length()-1) == '"') {
                soapAction = soapAction.substring(
                        1, soapAction.length()-1);
            }
        } else {
            soapAction = "";
        }
        return soapAction;
    }

    /**
     * Gets the WS-Addressing ReplyTo EndpointReference extracted from the
     * SOAP Header of the current message context. 
     * @param wsContext
     * @param soapVersion 1.1/1.2.
     * @return May return an "anonymous EPR" indicating that the reply should be sent
     * over the existing TCP connection. An "anonymous EPR" is also returned
     * if no headers or no ReplyTo header exist.
     */
    public static WSEndpointReference getReplyTo (WebServiceContext wsContext, SOAPVersion soapVersion) {
        // Each addressing helper first picks W3C or member-submission addressing from the endpoint
        // reference, then reads the runtime's header list from the message context.
        AddressingVersion addressingVersion = getAddressingVersion(wsContext);
        HeaderList headerList = (HeaderList) wsContext.getMessageContext().get("com.sun.xml.ws.api.message.HeaderList");
        if (headerList == null || headerList.isEmpty()) return addressingVersion.anonymousEpr;
        WSEndpointReference replyTo = headerList.getReplyTo(addressingVersion, soapVersion);
        // A missing ReplyTo is treated like an anonymous address, so callers can test isAnonymous
        // without a null check.
        if (replyTo == null) return addressingVersion.anonymousEpr;
        return replyTo;
    }
    
    /**
     * Gets the WS-Addressing FaultTo EndpointReference extracted from the
     * SOAP Header of the current message context. 
     * @param wsContext
     * @param soapVersion 1.1/1.2.
     * @return May return an "anonymous EPR" indicating that the reply should be sent
     * over the existing TCP connection. If no FaultTo header exists, the ReplyTo
     * EndpointReference is returned.
     */
    public static WSEndpointReference getFaultTo (WebServiceContext wsContext, SOAPVersion soapVersion) {
        AddressingVersion addressingVersion = getAddressingVersion(wsContext);
        HeaderList headerList = (HeaderList) wsContext.getMessageContext().get("com.sun.xml.ws.api.message.HeaderList");
        if (headerList == null || headerList.isEmpty()) return addressingVersion.anonymousEpr;
        WSEndpointReference faultTo = headerList.getFaultTo(addressingVersion, soapVersion);
        // Falls back to ReplyTo, which reads the header list again and may itself return the
        // anonymous reference.
        if (faultTo == null) return getReplyTo(wsContext, soapVersion);
        return faultTo;
    }
    
    /**
     * Gets the WS-Addressing MessageID extracted from the SOAP Header of the 
     * current message context. 
     * @param wsContext
     * @param soapVersion 1.1/1.2.
     * @return Null if header is empty
     */
    public static String getMessageID (WebServiceContext wsContext, SOAPVersion soapVersion) {
        AddressingVersion addressingVersion = getAddressingVersion(wsContext);
        HeaderList headerList = (HeaderList) wsContext.getMessageContext().get("com.sun.xml.ws.api.message.HeaderList");
        // Unlike ReplyTo and FaultTo, which default to the anonymous reference, a missing header
        // list here gives null.
        if (headerList == null || headerList.isEmpty()) return null;
        return headerList.getMessageID(addressingVersion, soapVersion);
    }
    
    /**
     * Gets the WS-Addressing RelatesTo extracted from the SOAP Header of the 
     * current message context.
     * @param wsContext
     * @param soapVersion 1.1/1.2.
     * @return Null if header is empty 
     */
    public static String getRelatesTo (WebServiceContext wsContext, SOAPVersion soapVersion) {
        AddressingVersion addressingVersion = getAddressingVersion(wsContext);
        HeaderList headerList = (HeaderList) wsContext.getMessageContext().get("com.sun.xml.ws.api.message.HeaderList");
        // Null when the message carries no headers at all.
        if (headerList == null || headerList.isEmpty()) return null;
        return headerList.getRelatesTo(addressingVersion, soapVersion);
    }
    
    /**
     * Gets the Action URI extracted from the WS-Addressing SOAP Header of the 
     * current message context.
     * @param wsContext
     * @param soapVersion 1.1/1.2.
     * @return Null if no such header exists 
     */
    public static String getAction (WebServiceContext wsContext, SOAPVersion soapVersion) {
        AddressingVersion addressingVersion = getAddressingVersion(wsContext);
        HeaderList headerList = (HeaderList) wsContext.getMessageContext().get("com.sun.xml.ws.api.message.HeaderList");
        if (headerList == null || headerList.isEmpty()) return null;
        // Null when there are no headers; invoke then logs and matches the output operation with a
        // null action.
        return headerList.getAction(addressingVersion, soapVersion);
    }
    
    /**
     * W3C is the default; member-submission addressing is chosen only when the endpoint reference
     * class has that exact simple name, so the check does not depend on the class's package.
     */
    private static AddressingVersion getAddressingVersion(WebServiceContext wsContext) {
        AddressingVersion addressingVersion = AddressingVersion.W3C;
        // Identify WSA version (W3C vs. Member Submission)
        if (wsContext.getEndpointReference().getClass().getSimpleName().equals("MemberSubmissionEndpointReference")) {
            addressingVersion = AddressingVersion.MEMBER;
        }
        return addressingVersion;
    }

    /**
     * True when either the request Content-Type or the Accept header contains the XOP media type;
     * the Content-Type check runs first and returns at once when it matches.
     */
    public static boolean isClientSupportingMTOM(MessageContext context) {
        // check HttpServletRequest Content-Type: application/xop+xml
        // check HTTP Accept header: contains application/xop+xml
        HttpServletRequest request = (HttpServletRequest)context.get(
                MessageContext.SERVLET_REQUEST);
        if (StringUtil.isSet(request.getContentType()) && 
                request.getContentType().contains("application/xop+xml")) {
            return true;
        }
        Map<String, List<String>> requestHeaders =  (Map<String, List<String>>) context.get(MessageContext.HTTP_REQUEST_HEADERS);
        String contentType = WebServiceConnectorUtil.getSingleHttpHeaderValue(requestHeaders, "Accept");
        if (StringUtil.isSet(contentType) && 
                contentType.contains("application/xop+xml")) {
            return true;
        }
        return false;
    }
    
    private void dumpSOAPMessage(SOAPMessage msg) {
        if (msg == null) {
            System.out.println("SOAP Message is null");
            return;
        }
        
        System.out.println("");
        System.out.println("--------------------");
        System.out.println("DUMP OF SOAP MESSAGE");
        System.out.println("--------------------");
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            msg.writeTo(baos);
            System.out.println(baos.toString(getMessageEncoding(msg)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private String getMessageEncoding(SOAPMessage msg) throws SOAPException {
        String encoding = "utf-8";
        if (msg.getProperty("javax.xml.soap.character-set-encoding") != null) 
            encoding = msg.getProperty("javax.xml.soap.character-set-encoding").toString();
        return encoding;
    }
    
    private void printContextInfo() {
        // Print some debugging info
        MessageContext context = wsContext.getMessageContext();
        Map<String, List<String>> requestHeaders = (Map<String, List<String>>) context.get(MessageContext.HTTP_REQUEST_HEADERS);
        System.out.println("HTTP_REQUEST_HEADERS: " + requestHeaders);
        System.out.println("WSDL_DESCRIPTION: " + context.get(MessageContext.WSDL_DESCRIPTION));
        System.out.println("WSDL_SERVICE: " + context.get(MessageContext.WSDL_SERVICE));
        System.out.println("WSDL_PORT: " + context.get(MessageContext.WSDL_PORT));
        System.out.println("WSDL_INTERFACE: " + context.get(MessageContext.WSDL_INTERFACE));
        System.out.println("WSDL_OPERATION: " + context.get(MessageContext.WSDL_OPERATION));
        EndpointReference epr = wsContext.getEndpointReference();
        System.out.println("EndpointReference: " + epr.toString());
       
        ServletContext sc = (ServletContext)context.get(
                MessageContext.SERVLET_CONTEXT);
        System.out.println("ServletContextName: " + sc.getServletContextName());
        Enumeration initParamNames = sc.getInitParameterNames();
        if (initParamNames.hasMoreElements())
            System.out.println("servletContext - InitParameterNames: ");
        while (initParamNames.hasMoreElements()) {
            String attributeName = (String)initParamNames.nextElement();
            System.out.println(" attributeName: " + 
                    attributeName + "; value: " + sc.getInitParameter(attributeName));
        }
        
        HeaderList headerList = (HeaderList) wsContext.getMessageContext().get("com.sun.xml.ws.api.message.HeaderList");
        try {
            WSEndpointReference replyTo = headerList.getReplyTo(
                    AddressingVersion.W3C, 
                    SOAPVersion.SOAP_11);
            System.out.println("ReplyTo: " + (replyTo!=null ? replyTo.getAddress() : "null"));
            
            WSEndpointReference faultTo = headerList.getFaultTo(
                    AddressingVersion.W3C, 
                    SOAPVersion.SOAP_11); 
            System.out.println("FaultTo: " + (faultTo!=null ? faultTo.getAddress() : "null"));
        } catch (InvalidAddressingHeaderException e) {
            System.out.println("InvalidAddressingHeaderException " + e.getMessage());
        }
        for (Header header : headerList) {
            if (header.getLocalPart().equals("ReplyTo") || header.getLocalPart().equals("FaultTo")) {
                try {
                    WSEndpointReference endpointReference = header.readAsEPR(
                            AddressingVersion.W3C);
                    System.out.println(" - Header: " + header.getLocalPart() + "; value: " + endpointReference.getAddress());
                } catch (XMLStreamException e) {
                    System.out.println(" - Error parsing Header " + header.getLocalPart() + ":" + e.getMessage());
                }
                
            } else {
                System.out.println(" - Header: " + header.getLocalPart() + "; value: " + header.getStringContent());
            }
        }
        HttpServletRequest request = (HttpServletRequest)context.get(
                MessageContext.SERVLET_REQUEST);
        System.out.println("AUTH_TYPE: " + request.getAuthType());
        System.out.println("CONTENT_LENGTH: " + request.getContentLength());
        System.out.println("CONTENT_TYPE: " + request.getContentType());
        System.out.println("DOCUMENT_ROOT: " + sc.getRealPath("/"));
        System.out.println("PATH_INFO: " + request.getPathInfo());
        System.out.println("PATH_TRANSLATED: " + request.getPathTranslated());
        System.out.println("QUERY_STRING: " + request.getQueryString());
        System.out.println("REMOTE_ADDR: " + request.getRemoteAddr());
        System.out.println("REMOTE_HOST: " + request.getRemoteHost());
        System.out.println("REMOTE_USER: " + request.getRemoteUser());
        System.out.println("REQUEST_METHOD: " + request.getMethod());
        System.out.println("SCRIPT_NAME: " + request.getServletPath());
        System.out.println("SERVER_NAME: " + request.getServerName());
        System.out.println("SERVER_PORT: " + request.getServerPort());
        System.out.println("SERVER_PROTOCOL: " + request.getProtocol());
        System.out.println("SERVER_SOFTWARE: " + sc.getServerInfo());
        
        
    }

}
