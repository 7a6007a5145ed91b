/*
 * Sends one SOAP request through Axis2 and hands the reply back through the caller's streams.
 * executeWithAxis reads the request from inputMessages[0] and can validate it against a schema
 * first. It then builds the Axis2 Options: timeout, a proxy from initProxyProperties, and either
 * HTTP authentication or an OAuth2 bearer header. It parses the request into a SOAP 1.1 or 1.2
 * envelope and picks an out-only or out-in operation; for https it installs an HTTP client built
 * from configureTrustStore and configureKeyStore. After the call, getResponseStatusCode sets the
 * status properties, and the method returns, throws, or writes the response (validated if asked)
 * to outputMessages[0]. Attachment files cached on disk are tracked by populateAttachmentFileList
 * and removed in the finally block.
 */
package com.velnonex.ibis.plugins.webservice;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.plugins.IBISRemoteConnector;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISHTTPUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ReverseMessageFormatResult;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.axis.IBISAxis2Handler;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.attachments.Attachments;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPModelBuilder;
import org.apache.axiom.soap.impl.builder.StAXSOAPModelBuilder;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.NamedValue;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.i18n.Messages;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.axis2.transport.http.impl.httpclient4.HTTPClient4TransportSender;
import org.apache.axis2.transport.http.impl.httpclient4.HttpTransportPropertiesImpl;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * using axis2 for handling web service communication this class is executed as
 * part of a web service connector / event listener
 * 
 */
public class WebServiceAxis2Caller {

    public static final IBISTracer TRACER = IBISTracer.getTracer(WebServiceAxis2Caller.class);
    
    public static final String HTTPS = "https";
    /**
     * Prefix of the exception messages built after a failed call, e.g. "Http Code 500 Internal
     * Server Error".
     */
    public static final String HTTP_CODE = "Http Code ";
    public static final String SCHEMA_FILE_GENERATION_ERROR = "SchemaFileGenerationError";
    public static final String AUTH_SCHEME = "AuthScheme";
    public static final String AUTH_DOMAIN = "AuthDomain";
    public static final String MTOM_ATTACHMENTS = "MTOMAttachments";

    /**
     * Instance field rather than a local: configureTrustStore overwrites it with the alias entry
     * on each call that uses the aliasText option, and it keeps that value afterwards.
     */
    PasswordManagerData pwdData;
    /**
     * Same pattern as pwdData, but written by configureKeyStore for the client key store alias
     * entry.
     */
    PasswordManagerData keyData;


    /**
     * use axis2 for web service call
     * 
     * @param inputMessages
     * @param moduleProperties
     *            the module properties
     * @param properties
     *            used for replacing placeholders with values from workflow
     * @param outputMessages
     * @param propertyOutputMessages
     * @throws VelnonexException
     */
    public void executeWithAxis(InputStream[] inputMessages, ModulePropertyHandler moduleProperties, 
            IBISPropertyHandler properties, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) 
            throws VelnonexException {
        
        // Stays null until the client is constructed, so the finally block only cleans up a client
        // that actually exists.
        ServiceClient serviceClient = null;
        // Set only in the catch block; the finally block uses it to decide whether attachment
        // files referenced by workflow variables are deleted too.
        boolean exceptionOccurred = false;
        // Empty by default, so the cleanup loop in finally does nothing unless response
        // attachments were cached to files.
        List<AttachmentFile> attachmentFiles = Collections.emptyList();
        try {
            // Request validation reads the whole of inputMessages[0] into memory before anything
            // is sent.
            if (moduleProperties.getBoolProperty("ValidateRequest", false)) {
                TRACER.debug("execute: start validate in, ValidateRequest");
                // A recorded schema generation error makes validation impossible, so the request
                // fails instead of being sent unchecked.
                if (moduleProperties.containsProperty(SCHEMA_FILE_GENERATION_ERROR)) {
                    String schemaGenerationError = moduleProperties.getProperty(SCHEMA_FILE_GENERATION_ERROR);
                    throw new VelnonexException("WebServiceConnector.NoValidationBecauseSchemaGenerationFailed", 
                            schemaGenerationError);
                }
                ByteArrayOutputStream originalMsg = new ByteArrayOutputStream();
                IBISPluginStreamUtils.readStream(inputMessages[0], originalMsg);
                java.io.ByteArrayOutputStream validationResult = IBISAxis2Handler.validate(originalMsg.toByteArray(),
                        moduleProperties.getProperty("SchemaFile"), true);
                TRACER.debug("execute: validationResult = " + validationResult);
                if (validationResult != null) {
                    // With the default of true, an invalid request does not throw: the validation
                    // report becomes the output and no web service call is made at all.
                    if (moduleProperties.getBoolProperty("SuppressValidationException", true)) {
                        TRACER.debug("execute: validation error, write validationResult to outputMessages and return");
                        validationResult.writeTo(outputMessages[0]);
                        return;
                    } else {
                        TRACER.debug("execute: validation error, throw exception");
                        String errorDetail = validationResult.toString();
                        throw new VelnonexException("WebServiceConnector.RequestValidationErrors", errorDetail);
                    }
                } else {
                    TRACER.debug("execute: validate OK");
                }
                // readStream consumed the original stream, so it is replaced by a new stream over
                // the buffered bytes; without this the parser below would read nothing.
                inputMessages[0] = new ByteArrayInputStream(originalMsg.toByteArray());
            }

            Options options = new Options();
            //-- webservice endpoint timeout time in milliseconds
            Integer timeout = 0;
            // With the flag off the timeout stays 0; with it on, e.g. TimeoutInterval 30 gives
            // 30000 ms, which is set both on the options and as the SO_TIMEOUT property.
            if (moduleProperties.getBoolProperty("Timeout", false)) {
                // convert the interval specified in the UI to milliseconds
                timeout = moduleProperties.getIntProperty("TimeoutInterval", 0) * 1000;
            }

            TRACER.debug("execute: set timeout = " + timeout);

            options.setTimeOutInMilliSeconds(timeout);
            options.setProperty("SO_TIMEOUT", timeout);

            // An address that is not a valid URL makes new URL throw, which the outer catch wraps
            // as WebServiceConnectorError before any client is created.
            String address = WebServiceCallerUtil.getServerAddress(moduleProperties);
            URL addressURL = new URL(address);
            
            TRACER.debug("execute: address = " + address);

            // Stays null unless the Auth branch runs; only then is an explicit authorization
            // transport header added to the request.
            String authString = null;

            // set proxy properties
            HttpTransportProperties.ProxyProperties proxyProperties = initProxyProperties(moduleProperties, addressURL);
            // A null result means no proxy host was found or the endpoint host matched the
            // non-proxy list, so the call goes direct.
            if(proxyProperties != null) {
                TRACER.debug("execute: set proxy hostName = " + proxyProperties.getProxyHostName() + ", port = " +
                        proxyProperties.getProxyPort() + ", userName = " + proxyProperties.getUserName() +
                        ", domain = " + proxyProperties.getDomain());
                options.setProperty("PROXY", proxyProperties);
            }

            // Auth takes precedence: if both Auth and isOAuth2Selected are set, no bearer token is
            // generated.
            if (moduleProperties.getBoolProperty("Auth", false)) {
                HttpTransportPropertiesImpl.Authenticator authenticator = new HttpTransportPropertiesImpl.Authenticator();

                // For "auto" the authenticator's scheme list is left unset, but the header prefix
                // stays "Basic"; any other value, including a missing one, that is not ntlm or
                // digest selects Basic.
                String authScheme = "Basic";
                if (!"auto".equalsIgnoreCase(moduleProperties.getProperty(AUTH_SCHEME))) {
                    List<String> authSchemes = new ArrayList<String>();
                    if ("ntlm".equalsIgnoreCase(moduleProperties.getProperty(AUTH_SCHEME))) {
                        TRACER.debug("execute: set NTLM Authentication");
                        authSchemes.add("NTLM");
                        authScheme = "NTLM";
                    } else if ("digest".equalsIgnoreCase(moduleProperties.getProperty(AUTH_SCHEME))) {
                        TRACER.debug("execute: set Digest Authentication");
                        authSchemes.add("Digest");
                        authScheme = "Digest";
                    } else {
                        TRACER.debug("execute: set Basic Authentication");
                        authSchemes.add("Basic");
                        authScheme = "Basic";
                    }
                    authenticator.setAuthSchemes(authSchemes);
                } else {
                    TRACER.debug("execute: set Authentication");
                }

                String login = "";
                String password = "";
                // The alias is used only when the flag is set and Alias is non-empty; if the alias
                // has no entry, login and password remain empty strings.
                if (moduleProperties.getBoolProperty("IsAliasSelected", false)
                        && StringUtil.isSet(moduleProperties.getProperty("Alias"))) {
                    String alias = moduleProperties.getProperty("Alias", "");
                    PasswordManagerData pmData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade()
                            .getPasswordDataFromAlias(alias);
                    if (pmData != null) {
                        login = pmData.getUserName();
                        // The stored password is deciphered by PropertyHelper before it is handed
                        // to the authenticator and the header.
                        password = PropertyHelper.decipherPassword(pmData.getPassword());
                    }
                } else {
                    // get authentication options from module properties
                    login = moduleProperties.getProperty("Login");
                    password = moduleProperties.getProperty("Password");
                }
                authenticator.setUsername(login);
                authenticator.setPassword(password);
                // Preemptive mode sends the credentials with the first request rather than waiting
                // for the server's challenge.
                authenticator.setPreemptiveAuthentication(true);

                if (moduleProperties.containsProperty(AUTH_DOMAIN)) {
                    authenticator.setDomain(moduleProperties.getProperty(AUTH_DOMAIN));
                }

                // set up other NTLM authenticator properties
                if (moduleProperties.containsProperty("AuthHost")) {
                    authenticator.setHost(moduleProperties.getProperty("AuthHost"));
                } else if (moduleProperties.containsProperty(AUTH_DOMAIN)) {
                    authenticator.setHost(addressURL.getHost());
                    if (addressURL.getPort() > 0) {
                        authenticator.setPort(addressURL.getPort());
                    }
                }
                if (moduleProperties.containsProperty("AuthPort")) {
                    authenticator.setPort(moduleProperties.getIntProperty("AuthPort"));
                }
                if (moduleProperties.containsProperty("AuthRealm")) {
                    authenticator.setRealm(moduleProperties.getProperty("AuthRealm"));
                }
                if (moduleProperties.containsProperty("AuthAllowedRetry")) {
                    authenticator.setAllowedRetry(moduleProperties.getBoolProperty("AuthAllowedRetry"));
                }

                // encoded credentials for the authorization header
                String userPassword = login + ":" + password;
                // For login "u" and password "p" the bytes of "u:p" in the server encoding are
                // encoded, and authString becomes the chosen scheme, a space and that text; an
                // unknown alias gives just ":".
                String encoding = new String(Encoder.encode(userPassword.getBytes(ServerConfiguration.getServerEncoding()), 
                                        1));
                authString = authScheme + " " + encoding;

                options.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", authenticator);
            } else if(moduleProperties.getBoolProperty("isOAuth2Selected", false)) {
                // The OAuth2 path sends its Authorization header through the options' HTTP headers
                // instead of authString.
                generateAccessAndRefreshTokensOnGrantType(options, moduleProperties, properties);
            }

            options.setTo(new EndpointReference(address));

            serviceClient = new ServiceClient();
            serviceClient.setOptions(options);
            // Collects the envelope, chunking flag, SOAP action and authorization header; it must
            // be added to the operation client before execute, and after the call it carries the
            // HTTP status code.
            MessageContext requetMessageContext = new MessageContext();
            
            XMLInputFactory inputFactory = StAXUtils.getXMLInputFactory();
            // After validation this reads the buffered copy of the request, not the original
            // stream.
            XMLStreamReader parser = inputFactory.createXMLStreamReader(inputMessages[0]);

            TRACER.debug("execute: parser.getEncoding = " + parser.getEncoding() + ", parser.getCharacterEncodingScheme = " + 
                    parser.getCharacterEncodingScheme());
            
            SOAPModelBuilder builder = null;
            // Only the exact value "1.2" selects the SOAP 1.2 builder; an empty or any other value
            // parses with the SOAP 1.1 envelope namespace.
            if (moduleProperties.getProperty("SOAPVersion", "").equals("1.2")) {
                TRACER.debug("execute: build envelope for SOAP 1.2");
                builder = OMXMLBuilderFactory.createStAXSOAPModelBuilder(parser);
            } else {
                TRACER.debug("execute: build envelope for SOAP 1.1");
                builder = new StAXSOAPModelBuilder(parser, "http://schemas.xmlsoap.org/soap/envelope/");
            }
            SOAPEnvelope request = builder.getSOAPEnvelope();

            // Serializes the whole envelope to a string on every call, solely for the trace
            // output.
            String requestEnvelope = request.toString();
            TRACER.debug("execute: request.getCharacterEncodingScheme = " + request.getXMLStreamReader().
                    getCharacterEncodingScheme() + ", requestEnvelope = " + requestEnvelope);

            // the MTOMAttachments property, if present, controls both MTOM settings
            boolean enableMTOM = false;
            boolean extractIncomingBinaryData = false;
            // When present, MTOMAttachments drives both flags; e.g. MTOMAttachments=false disables
            // MTOM and extraction even if enableMTOM is true.
            if(moduleProperties.containsProperty(MTOM_ATTACHMENTS)) {
                enableMTOM = moduleProperties.getBoolProperty(MTOM_ATTACHMENTS);
                extractIncomingBinaryData = moduleProperties.getBoolProperty(MTOM_ATTACHMENTS);
            } else {
                enableMTOM = moduleProperties.getBoolProperty("enableMTOM", false);
                extractIncomingBinaryData = moduleProperties.getBoolProperty("extractIncomingBinaryData", false);
            }

            boolean hasAttachment = false;
            if (enableMTOM) {
                options.setProperty("enableMTOM", "true");
                TRACER.debug("execute: check attachments, workflowProperties = " + properties);
                // Returns whether any outgoing attachments were built from the workflow
                // properties, which decides chunking below.
                hasAttachment = IBISAxis2Handler.createOutgoingAttachments(request, properties);
            }

            // Chunked transfer encoding stays enabled only when outgoing attachments exist.
            if(!hasAttachment) {
                // disable chunked transfer encoding
                requetMessageContext.setProperty("__CHUNKED__", "false");
            }

            // cache incoming attachments in files
            if(extractIncomingBinaryData && moduleProperties.getBoolProperty("WSFileAttachments", false)){
                TRACER.debug("execute: WSFileAttachments = true");
                options.setProperty("cacheAttachments", "true");
                options.setProperty("sizeThreshold", 
                    moduleProperties.getProperty("WSFileAttachmentsThresholdSize", "4000"));
                File path = new File(IBISController.getIBISRootDirectory() + File.separator + "tmp" + 
                    File.separator + "attachmentsOut");
                if (!path.exists()) {
                    path.mkdirs();
                }  
                options.setProperty("attachmentDIR",
                    path.getAbsolutePath());
            } 

            requetMessageContext.setEnvelope(request);

            OperationClient opClient = null;
            boolean operationIsOneWay = moduleProperties.getBoolProperty("OperationIsOneWay", false);
            // One-way and asynchronous calls use an out-only operation, so no "In" message context
            // is expected; the same condition chooses the result handling after the call.
            if (operationIsOneWay || moduleProperties.getBoolProperty("AsynchronousMode", false)) {
                TRACER.debug("execute: AsynchronousMode = true");
                opClient = serviceClient.createClient(ServiceClient.ANON_OUT_ONLY_OP);
            } else {
                TRACER.debug("execute: AsynchronousMode = false");
                opClient = serviceClient.createClient(ServiceClient.ANON_OUT_IN_OP);
            }
            opClient.setOptions(options);

            String soapAction = moduleProperties.getProperty("SOAPAction", "");
            // The empty default means no SOAP action is set on the request.
            if (!soapAction.equals("")) {
                requetMessageContext.setSoapAction(soapAction);
            }

            // Only the Auth branch fills authString, so OAuth2 and unauthenticated calls add no
            // TRANSPORT_HEADERS map here.
            if (StringUtil.isSet(authString)) {
                HashMap<String, String> authMap = new HashMap<String, String>();
                authMap.put("authorization", authString);
                requetMessageContext.setProperty("TRANSPORT_HEADERS", authMap);
            }

            opClient.addMessageContext(requetMessageContext);

            // Reached through the operation context, which is available once the message context
            // has been added.
            AxisConfiguration axisConfig = opClient.getOperationContext().getConfigurationContext().getAxisConfiguration();
            HTTPClient4TransportSender httpClient4TransportSender = new HTTPClient4TransportSender();
            // The check is a case-sensitive prefix test on the address; anything else uses the
            // plain http transport.
            if (address.startsWith(HTTPS)) {
                TRACER.debug("execute: create service and set SSL");

                KeyStore trustStore = configureTrustStore(moduleProperties);
                // configureKeyStore always returns a wrapper, but both of its fields are null when
                // no client certificate is configured.
                KeyStoreAndPassword keyStoreData = configureKeyStore(moduleProperties);

                // With a configured trust store, a TLS socket factory is built from the optional
                // key store and password and the trust store, registered for https on port 443,
                // and cached under CACHED_HTTP_CLIENT for the transport to use.
                if (trustStore != null) {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    SSLSocketFactory sslSocketFactory = new SSLSocketFactory(SSLSocketFactory.TLS, 
                            keyStoreData.keyStore,
                            keyStoreData.keyStorePassword != null ? String.valueOf(keyStoreData.keyStorePassword) : null,
                            trustStore, new SecureRandom(), SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                    Scheme https = new Scheme(HTTPS, 443, sslSocketFactory);
                    httpClient.getConnectionManager().getSchemeRegistry().register(https);
                    requetMessageContext.getConfigurationContext()
                            .setProperty("CACHED_HTTP_CLIENT", httpClient);
                } else {
                    // no server authentication configured: use the platform's default trust settings
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    // The JVM's default SSL context supplies the key and trust managers in this
                    // branch, so no client certificate from configureKeyStore is used here.
                    SSLContext sslContext = SSLContext.getDefault();
                    
                    SSLSocketFactory sslSocketFactory = new SSLSocketFactory(sslContext, 
                            SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                    ClientConnectionManager clientConnectionManager = httpClient.getConnectionManager();
                    SchemeRegistry schemeRegistry = clientConnectionManager.getSchemeRegistry();
                    schemeRegistry.register(new Scheme(HTTPS, 443, sslSocketFactory));
                    // The new client reuses the connection manager and parameters, so the https
                    // scheme registered above carries over.
                    httpClient = new DefaultHttpClient(clientConnectionManager, httpClient.getParams());
                    
                    requetMessageContext.getConfigurationContext().setProperty("CACHED_HTTP_CLIENT", 
                            httpClient);
                }

                // A new sender is created per call, initialised only for SOAP 1.2, and then set as
                // the sender of the transport for this scheme.
                initHttpClient4TransportOut(moduleProperties, opClient, axisConfig, httpClient4TransportSender, HTTPS);
                axisConfig.getTransportOut(HTTPS).setSender(httpClient4TransportSender);

            } else {
                initHttpClient4TransportOut(moduleProperties, opClient, axisConfig, httpClient4TransportSender, "http");
                axisConfig.getTransportOut("http").setSender(httpClient4TransportSender);
            }

            // An AxisFault is kept rather than thrown so that the status code and any fault
            // response can still be examined.
            AxisFault soapEx = null;
            TRACER.debug("execute: ####### callWebService... #######");
            try {
                // invoke web service
                opClient.execute(true);
                TRACER.debug("execute: ####### ...callWebService OK #######");
            } catch (AxisFault ex) {
                // this could mean a soap fault, or response from other than http 200
                TRACER.debug("execute: ####### ...callWebService NOT OK ####### ignore ", ex);
                soapEx = ex;
            }

            // Returns -1 when neither the message context nor the fault message yields a status
            // code.
            int httpResponseCode = getResponseStatusCode(requetMessageContext, soapEx);
            // Reason text is looked up only for 100 to 599; e.g. 404 gives "Not Found", while -1
            // gives null, so a message reads "Http Code -1 null".
            String httpResponseText = (httpResponseCode >= 100 && httpResponseCode < 600)
                    ? EnglishReasonPhraseCatalog.INSTANCE.getReason(httpResponseCode, null) : null;
            TRACER.debug("execute: httpResponseCode = " + httpResponseCode + ", status text = " + httpResponseText);
            // Both properties are set before either result branch, so they are in place whenever
            // the workflow properties are saved below.
            properties.setProperty("ISHttpResponseCode", httpResponseCode);
            properties.setProperty("ISHttpResponseText", httpResponseText);

            // For out-only calls success depends only on isStatusCodeOk; no response body is read,
            // and the properties are saved only when a property stream was given.
            if (operationIsOneWay || moduleProperties.getBoolProperty("AsynchronousMode", false)) {
                TRACER.debug("execute: AsynchronousMode = true");
                if (propertyOutputMessages[1] != null) {
                    TRACER.debug("execute: save workflow system properties");
                    WebServiceCallerUtil.saveWorkflowSystemPropertiesWithCleanup(properties, propertyOutputMessages[1]);
                }

                if (WebServiceCallerUtil.isStatusCodeOk(httpResponseCode, properties)) {
                    TRACER.debug("execute: execution OK, return");
                    return;
                } else {
                    if (soapEx != null) {
                        TRACER.debug("execute: soapEx != null, throw soapEx");
                        throw new VelnonexException(HTTP_CODE + httpResponseCode + " " + httpResponseText, soapEx);
                    } else {
                        throw new VelnonexException(HTTP_CODE + httpResponseCode + " " + httpResponseText);
                    }
                }
            } else {
                // The "In" context holds the response; it is null when no response message was
                // built.
                MessageContext responseMsgCtx = opClient.getMessageContext("In");

                if(responseMsgCtx == null) {
                    WebServiceCallerUtil.saveWorkflowSystemPropertiesWithCleanup(properties, propertyOutputMessages[1]);
                    TRACER.debug("execute: responseMsgCtx == null");

                    // With no response context and no fault, the call counts as successful and
                    // nothing is written to outputMessages.
                    if (soapEx != null) {
                        throw new VelnonexException(HTTP_CODE + httpResponseCode + " " + httpResponseText, soapEx);
                    } else {
                        return;
                    }
                }
                
                // use the HTTP response code as fault code if requested
                if (soapEx != null && moduleProperties.containsProperty("throwResponseCodeFromHTTP") 
                        && moduleProperties.getBoolProperty("throwResponseCodeFromHTTP")) {
                    responseMsgCtx.getEnvelope().getBody().getFault().getCode().setText(String.valueOf(httpResponseCode));
                }

                SOAPEnvelope response = responseMsgCtx.getEnvelope();
                if (response == null) {
                    TRACER.debug("execute: responseEnvelope == null, there is no response envelope");
                    WebServiceCallerUtil.saveWorkflowSystemPropertiesWithCleanup(properties, propertyOutputMessages[1]);

                    if (soapEx != null) {
                        // no response body received
                        if (!operationIsOneWay && Messages.getMessage("inputstreamNull").equalsIgnoreCase(soapEx.getMessage())) {
                            throw new VelnonexException("WebServiceConnector.NoResponseReceived", soapEx);
                        } else {
                            throw new VelnonexException(HTTP_CODE + httpResponseCode + " " + httpResponseText, soapEx);
                        }
                    } else {
                        return;
                    }
                }

                // The response's own character encoding is reused for serializing it, so the
                // output keeps the charset the server sent.
                String encoding = response.getXMLStreamReader().getCharacterEncodingScheme();

                if (extractIncomingBinaryData) {
                    // The count of extracted binary parts is stored as WSAttachmentNumber; the
                    // file list is then built from the workflow properties as they stand after
                    // extraction.
                    int attachmentCount = IBISAxis2Handler.extractXmimeBase64BinaryData(response.getBody().getChildren(), properties, 0);
                    TRACER.debug("execute: found " + attachmentCount + " attachments");
                    properties.setProperty("WSAttachmentNumber", attachmentCount);
                    
                    if(moduleProperties.getBoolProperty("WSFileAttachments", false)) {
                        attachmentFiles = populateAttachmentFileList(responseMsgCtx.getAttachmentMap(), properties);
                    }
                }

                // Saved after the extraction, so the saved properties include WSAttachmentNumber.
                if (propertyOutputMessages[1] != null) {
                    TRACER.debug("execute: save workflow system properties");
                    WebServiceCallerUtil.saveWorkflowSystemPropertiesWithCleanup(properties, propertyOutputMessages[1]);
                }

                TRACER.debug("execute: responseEncoding = " + encoding + ", responseEnvelope = " + response.toString());

                OMOutputFormat format = new OMOutputFormat();
                format.setCharSetEncoding(encoding);
                // The response is serialized into a buffer first; when it is valid that buffer is
                // written out, otherwise either the validation report is written or an exception
                // is thrown.
                if (moduleProperties.getBoolProperty("ValidateResponse", false)) {
                    TRACER.debug("execute: start validation");
                    if (moduleProperties.containsProperty(SCHEMA_FILE_GENERATION_ERROR)) {
                        String schemaGenerationError = moduleProperties.getProperty(SCHEMA_FILE_GENERATION_ERROR);
                        throw new VelnonexException("WebServiceConnector.NoValidationBecauseSchemaGenerationFailed",
                                schemaGenerationError);
                    }
                    ByteArrayOutputStream originalMsg = new ByteArrayOutputStream();
                    response.serialize(originalMsg, format);
                    java.io.ByteArrayOutputStream validationResult = IBISAxis2Handler.validate(originalMsg.toByteArray(),
                            moduleProperties.getProperty("SchemaFile"), true);
                    TRACER.debug("execute: validationResult = " + validationResult);
                    if (validationResult == null) {
                        TRACER.debug("execute: validation OK, write original msg to outputMessages");
                        originalMsg.writeTo(outputMessages[0]);
                    } else {
                        if (moduleProperties.getBoolProperty("SuppressValidationException", true)) {
                            TRACER.debug("execute: validation error, write validationResult to outputMessages");
                            validationResult.writeTo(outputMessages[0]);
                        } else {
                            TRACER.debug("execute: validation error, throw exception");
                            String errorDetail = validationResult.toString();
                            throw new VelnonexException("WebServiceConnector.ResponseValidationErrors", errorDetail);
                        }
                    }
                } else {
                    TRACER.debug("execute: without validation, serialize response");
                    response.serialize(outputMessages[0], format);
                }
            }

            TRACER.debug("execute: WebServiceConnector end");

        } catch (Exception ex) {

            TRACER.error("execute:", ex);
            
            exceptionOccurred = true;

            throw new VelnonexException("WebServiceConnectorError", ex);

        } finally {
            
            // The two cleanups are tried separately and each failure is only logged, so the second
            // cleanup and the file deletion still run.
            if (serviceClient != null) {
                try {
                    serviceClient.cleanupTransport();
                } catch (AxisFault e) {
                    
                    TRACER.warn("error performing serviceClient cleanupTransport", e);
                }
                try {
                    serviceClient.cleanup();
                } catch (AxisFault e) {
                    
                    TRACER.warn("error performing serviceClient cleanup", e);
                }
            }
            
            // On success, files referenced by workflow variables are kept; after an exception,
            // every cached attachment file is deleted.
            deletedObsoleteAttachmentFiles(attachmentFiles, exceptionOccurred);
        }
    }
    
    
    /**
     * configures the trust store for the ssl connection
     * 
     * @param moduleProperties
     * @return the trust store, or null if no server authentication is configured
     * @throws CertificateException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws VelnonexException
     */
    protected KeyStore configureTrustStore(ModulePropertyHandler moduleProperties) throws CertificateException, 
            KeyStoreException, NoSuchAlgorithmException, IOException, VelnonexException {
        // Returns null when SSLAuthServer is off or the option is neither keyFile nor aliasText;
        // the caller then falls back to the default SSL context.
        KeyStore trustStore = null;
        
        // configure truststore
        if(moduleProperties.getBoolProperty("SSLAuthServer") && "keyFile".equalsIgnoreCase(
                moduleProperties.getProperty("SSLServerAuthOption"))) {
            trustStore = IBISRemoteConnector.createKeyStore(moduleProperties.getProperty(
                    "SSLTrustStoreRemoteConnector"));
        } else if(moduleProperties.getBoolProperty("SSLAuthServer") && "aliasText".equalsIgnoreCase(
                moduleProperties.getProperty("SSLServerAuthOption"))) {
            // Side effect: the looked-up entry stays in the pwdData field; an unknown alias raises
            // SSLAliasNotFound rather than silently using no trust store.
            pwdData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().
                getPasswordDataFromAlias(moduleProperties.getProperty("SSLTruststoreAlias"));
            if(pwdData != null) {
                trustStore = IBISRemoteConnector.createKeyStore(pwdData.getTruststore());
            } else {
                throw new VelnonexException("SSLAliasNotFound", moduleProperties.getProperty("SSLTruststoreAlias"));
            }
        } 
        
        return trustStore;
    }
    
    
    /**
     * Same two options as configureTrustStore, but for the client key store. The keyFile option
     * takes its password from a module property, defaulting to an empty array rather than null.
     * The aliasText option takes store and password from the entry and throws SSLAliasNotFound if
     * the entry is missing.
     */
    protected KeyStoreAndPassword configureKeyStore(ModulePropertyHandler moduleProperties) throws CertificateException, 
            KeyStoreException, NoSuchAlgorithmException, IOException, VelnonexException {
        KeyStore keyStore = null;
        char[]  keyStorePwd = null;
        
        // configure keystore ...
        if(moduleProperties.getBoolProperty("SSLAuthClient") && "keyFile".equalsIgnoreCase(
                moduleProperties.getProperty("SSLClientAuthOption"))) {
            keyStore = IBISRemoteConnector.createKeyStore(moduleProperties.getProperty(
                    "SSLKeyStoreRemoteConnector"));
            keyStorePwd = moduleProperties.getProperty("SSLKeyStorePasswordRemoteConnector", "").toCharArray();
        } else if(moduleProperties.getBoolProperty("SSLAuthClient") && "aliasText".equalsIgnoreCase(
                moduleProperties.getProperty("SSLClientAuthOption"))) {
            keyData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().
                getPasswordDataFromAlias(moduleProperties.getProperty("SSLKeystoreAlias"));
            if(keyData != null) {
                keyStore = IBISRemoteConnector.createKeyStore(keyData.getKeystore());
                keyStorePwd = keyData.getKeystorePassword().toCharArray();
            } else {
                throw new VelnonexException("SSLAliasNotFound", moduleProperties.getProperty("SSLKeystoreAlias"));
            }
        }
        
        return new KeyStoreAndPassword(keyStore, keyStorePwd);
    }
    
    
    /**
     * simple wrapper for two parameters to return: the keyStore object and its password
     */
    protected static class KeyStoreAndPassword {
        /**
         * Null when no client key store is configured; the SSL socket factory then presents no
         * client certificate.
         */
        final public KeyStore keyStore;
        /**
         * Null when no key store is configured, and an empty array for the keyFile option without
         * a password; the caller converts it to a String only when it is non-null.
         */
        final public char[] keyStorePassword;
        
        public KeyStoreAndPassword(KeyStore keyStore, char[] keyStorePassword) {
            this.keyStore = keyStore;
            this.keyStorePassword = keyStorePassword;
        }
    }


    /**
     * @param moduleProperties
     * @param opClient
     * @param axisConfig
     * @param httpClient4TransportSender
     * @param transportHttps
     * @throws AxisFault
     */
    private void initHttpClient4TransportOut(ModulePropertyHandler moduleProperties,
            OperationClient opClient, AxisConfiguration axisConfig,
            HTTPClient4TransportSender httpClient4TransportSender, String transportHttps) throws AxisFault {
        
        // Only SOAP 1.2 initialises the sender with the configuration context and the transport
        // description; for 1.1 it is installed as constructed.
        if (moduleProperties.getProperty("SOAPVersion", "").equals("1.2")) {
            httpClient4TransportSender.init(opClient.getOperationContext().getConfigurationContext(),
                    axisConfig.getTransportOut(transportHttps));
        }
    }


    /**
     * Prefers the status code the transport stored in the message context. Otherwise it matches
     * the fault message against Axis2's "transportError" message pattern and parses the first
     * argument, e.g. "503" gives 503. A mismatch or a non-numeric argument leaves -1.
     */
    private Integer getResponseStatusCode(MessageContext messageContext, AxisFault soapEx) {
        Object httpResponseCodeObj = messageContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
        int httpResponseCode = -1;
        if (httpResponseCodeObj != null) {
            httpResponseCode = (Integer) httpResponseCodeObj;
        } else {
            if (soapEx != null) {
                ReverseMessageFormatResult reverseMsgFormatResult = new ReverseMessageFormatResult(
                        Messages.getMessage("transportError"), soapEx.getMessage());
                if (reverseMsgFormatResult.isFormattedStringMatched()) {
                    try {
                        httpResponseCode = Integer.valueOf((reverseMsgFormatResult.getArguments())[0]);
                    } catch (Exception e) {
                        TRACER.debug("getResponseStatusCode: couldn't extract status code out of message '"
                                + soapEx.getMessage() + "'", e);
                    }
                }
            }
        }
        return httpResponseCode;
    }

    /**
     * A new access token is requested on every call; the header list set as HTTP_HEADERS holds
     * only the bearer header, and the token is also copied into the workflow property
     * WSCaller.accessToken.
     */
    private void generateAccessAndRefreshTokensOnGrantType(Options options, 
                                                           ModulePropertyHandler moduleProperties, 
                                                           IBISPropertyHandler workflowProperties) throws VelnonexException {
        WSCOAuth2TokenGeneratorUtil tokenGeneratorUtil = new WSCOAuth2TokenGeneratorUtil();
        String accessToken = tokenGeneratorUtil.generateAccessToken(moduleProperties);
        
        List<NamedValue> namedValuePairs = new ArrayList<>();
        namedValuePairs.add(new NamedValue("Authorization", "Bearer " + accessToken));
        options.setProperty("HTTP_HEADERS", namedValuePairs);
        workflowProperties.setProperty("WSCaller.accessToken", accessToken);
    }

    /**
     * @param attachmentFiles
     * @param alsoDeleteWFVariableAttachments
     *     true - delete both auto generated and wf variable attachments
     *     false - only delete the auto generated attachments
     */
    private void deletedObsoleteAttachmentFiles(List<AttachmentFile> attachmentFiles, boolean alsoDeleteWFVariableAttachments) {
        // Files referenced by a workflow variable are skipped unless the flag is set; a failed
        // delete is logged and the loop goes on with the next file.
        for (AttachmentFile attachmentFile : attachmentFiles) {
            if(attachmentFile.isReferencedByWFVariable() && !alsoDeleteWFVariableAttachments) {
                //only delete auto generated attachments
                continue;
            }
            TRACER.debug("deleting obsolete attachment file " + attachmentFile.getFile());
            try {
                Files.delete(attachmentFile.getFile().toPath());
            } catch (IOException e) {
                TRACER.warn("Failed to delete the attachment file");
            }
        }
    }

    /**
     *
     * @param attachmentMap
     * @param workflowProperties
     * @return the files backing the attachments
     */
    private List<AttachmentFile> populateAttachmentFileList(Attachments attachmentMap, 
                                                            IBISPropertyHandler workflowProperties) {
        // A null map means the response had no attachments, so nothing is tracked for deletion.
        if (attachmentMap == null) {
            return Collections.emptyList();
        }
        List<AttachmentFile> attachmentFilesList = new ArrayList<AttachmentFile>();
        Set<String> wfVariableAttachmentsContentIDs = fetchAttachmentContentID(workflowProperties);
        
        // Only attachments backed by a FileDataSource, i.e. cached on disk, are tracked; in-memory
        // parts need no deletion.
        for (String contentID : attachmentMap.getAllContentIDs()) {
            boolean isReferencedByWFVariable = wfVariableAttachmentsContentIDs.contains(contentID);
            DataHandler dataHandler = attachmentMap.getDataHandler(contentID);
            if (dataHandler != null) {
                try {
                    if (dataHandler.getDataSource() instanceof FileDataSource) {
                        FileDataSource fileDataSource = (FileDataSource) dataHandler.getDataSource();
                        attachmentFilesList.add(new AttachmentFile(fileDataSource.getFile(), isReferencedByWFVariable));
                    }
                } catch (IllegalStateException ex) {
                    // there are some cases where we need to ignore the corresponding content ID of the SOAP part 
                    if (ex.getMessage().contains("The content of the MIME part has already been consumed")) {
                        TRACER.debug("populateAttachmentFileList: Ignoring the content ID of the SOAP part");
                    } else {
                        throw ex;
                    }
                }
            }
        }
        return attachmentFilesList;
    }

    /**
     * Collects the values of all workflow properties named with the WSAttachmentContent-ID.
     * prefix; a content ID in this set marks its file as referenced by a workflow variable.
     */
    private Set<String> fetchAttachmentContentID(IBISPropertyHandler workflowProperties) {
        Set<String> wfVariableAttachmentsContentIDs = new HashSet<String>();
        for (IBISProperty property : workflowProperties.getPropertyArray()) {
            if(property.getName().startsWith("WSAttachmentContent-ID.")) {
                wfVariableAttachmentsContentIDs.add(property.getStringValue());
            }
        }
        return wfVariableAttachmentsContentIDs;
    }

    /**
     * Pairs a cached attachment file with whether a workflow variable refers to it, which
     * deletedObsoleteAttachmentFiles uses to decide whether the file is kept.
     */
    static class AttachmentFile {
        private final File file;
        private final boolean isReferencedByWFVariable;
        
        public AttachmentFile(File file, boolean isReferencedByWFVariable) {
            this.file = file;
            this.isReferencedByWFVariable = isReferencedByWFVariable;
        }
        
        public File getFile() {
            return file;
        }
        
        public boolean isReferencedByWFVariable() {
            return isReferencedByWFVariable;
        }
    }


    /**
     * create proxy settings (use jvm properties or module properties) if necessary
     *
     * @param moduleProperties
     * @param addressURL
     * @return the proxy properties, or null if no proxy is used
     */
    private HttpTransportProperties.ProxyProperties initProxyProperties(ModulePropertyHandler moduleProperties, URL addressURL) {
        // The scheme decides which JVM property names are consulted for host and port, https.*
        // versus http.*.
        boolean isHttpsUsed = addressURL.toString().startsWith("https");
        // The module property wins over JVM properties; a module value that is empty but not null
        // blocks the JVM fallback and then means no proxy.
        String proxyHost = moduleProperties.getProperty("http.proxyHost");
        // if no module property is available, also check jvm options (parameters)
        boolean proxyDefinedInModuleProperties = proxyHost != null;
        // '-Dhttp.proxyHost=' specifies the HTTP proxy server host name for HTTP protocol and '-Dhttps.proxyHost=' for HTTPS
        if(proxyHost == null) {
            proxyHost = System.getProperty(isHttpsUsed ? "https.proxyHost" : "http.proxyHost");
        }
        
        // ProxyHost not specified in module properties and in jvm options
        if(StringUtil.isNotSet(proxyHost)) {
            TRACER.debug("initProxyProperties: no ProxyHost module or system property set");
            return null;
        } else {
            // The module's non-proxy list comes first, with the JVM http.nonProxyHosts as fallback
            // for both http and https endpoints.
            String nonProxyHostsSetting = moduleProperties.getProperty("http.nonProxyHosts", 
                    System.getProperty("http.nonProxyHosts"));
            // check if web service server host matches one of non proxy hosts patterns, skip invoke in proxy mode if true
            TRACER.debug("initProxyProperties: checking nonProxyHosts: " + nonProxyHostsSetting);
            if(IBISHTTPUtils.isHostInNonProxyList(addressURL.getHost(), nonProxyHostsSetting)) {
                TRACER.debug("initProxyProperties: skipping proxy setting because of nonProxyHosts match");
                return null;
            }
        }

        HttpTransportProperties.ProxyProperties proxyProperties = new HttpTransportProperties.ProxyProperties();
        proxyProperties.setProxyName(proxyHost);
        
        // Same precedence as the host; a port that fails to parse is logged and the proxy is still
        // used without an explicit port.
        String proxyPort = moduleProperties.getProperty("http.proxyPort");
        if(proxyPort == null) {
            proxyPort = System.getProperty(isHttpsUsed ? "https.proxyPort" : "http.proxyPort");
        }
        if(proxyPort != null && !proxyPort.trim().isEmpty()) {
            try {
                proxyProperties.setProxyPort(Integer.parseInt(proxyPort.trim()));
            } catch (Exception ex) {
                TRACER.error("initProxyProperties: ignore, exception during setting proxy port (proxyPort = '" + 
                        proxyPort + "')", ex);
            }
        }

        // The proxy domain comes only from the module properties, never from JVM properties.
        proxyProperties.setDomain(moduleProperties.getProperty("http.proxyDomain"));

        String proxyAuthUser = null;
        String proxyAuthPW = null;
        // priority for authentication: first module props, afterwards server configuration
        if(proxyDefinedInModuleProperties) {
            proxyAuthUser = moduleProperties.getProperty("http.proxyUserName");
            proxyAuthPW = moduleProperties.getProperty("http.proxyPassword");
        } else if(ServerConfiguration.getBoolProperty(ServerConfiguration.SetProxy)) {
            proxyAuthUser = ServerConfiguration.getStringProperty(ServerConfiguration.ProxyUserName);
            proxyAuthPW = ServerConfiguration.getStringProperty(ServerConfiguration.ProxyUserPassword);
        }
        proxyProperties.setUserName(proxyAuthUser);
        proxyProperties.setPassWord(proxyAuthPW);

        return proxyProperties;
    }

}
