/*
 * Wraps workflow XML into multi-part MIME business messages, optionally signed or encrypted, and
 * unwraps received ones, handing every outbound message to the inherited HTTP execute for
 * transport. In output mode execute takes a business document, a retry document it produced
 * earlier, or an exception signal. It stores each sent message under the working directory and
 * returns a small XML document that says what to retry. In input mode it parses the received
 * message, sends back a receipt acknowledgement or an exception, and returns result XML.
 * Per-message state lives in instance fields that parseRosettaNetConnectorMimeMessage fills and
 * that createRosettaNetConnectorMessage and createDeliveryHeader read later, so parsing must run
 * first in the same call.
 */
package com.velnonex.ibis.plugins.rosettanet;

import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StreamDataSource;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.mime.IBISMimeMessage;
import com.velnonex.ibis.utils.mime.IBISSMIME;
import com.velnonex.ibis.utils.mime.MIMEUtils;
import com.velnonex.ibis.utils.mime.SMIMEKeyHandler;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.xsltext.Misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.MimeType;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.XMLWriter;
import org.xml.sax.InputSource;

/**
 * Each execute call overwrites the per-message fields below and replaces the rnId handler, so an
 * instance holds the state of one message at a time. Two concurrent calls on the same instance
 * would share and overwrite these fields.
 */
public class RosettaNetConnector extends RosettaNetHTTPConnector implements I_IBIS_SC_PluginInterface, I_RosettaNetPropertyNames
{

		/** logging TRACER **/
		private static final IBISTracer                                           TRACER                         = IBISTracer.getTracer(RosettaNetConnector.class);

		/**
		 * Property key under which the inherited HTTP connector reports the HTTP status. After
		 * each business or failure-notification send it is copied from outputPropertyHandler into
		 * the workflow variables, so the workflow can read it.
		 */
		public static final String																HTTPSTATUS_RESPONSE = "httpstatus.response";
		
		/**
	     * Header name for 'Content Transfer Encoding'.
	     */
	    public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
	    
	    /**
	     * Name fragment placed between the temp directory and the date when the debug dumps of the
	     * signed message are written.
	     */
	    public static final String ROSETTA_NET = "/RosettaNet-";
		
		public static final String RELATED = "related";
		
		/** digest for the receipt acknowledge */
		private String recAckDigest;

		/**
		 * Default schema type for service content when no PIP_DTD_TYPE.<pipCode> property is
		 * configured.
		 */
		public static final String SCHEMA_TYPE_DTD = "DTD";

	    public static final String SCHEMA_TYPE_XSD = "XSD";
		
		/** The name of the connector plugin. */
		public static final String ROSETTANET_CONNECTOR_PLUGIN_NAME = "RosettaNet HTTPS Connector";
		
		/**
		 * The same content type is set on all four body parts: preamble, delivery header, service
		 * header and service content.
		 */
		private static final String CONTENT_TYPE_APPLICATION_XML = "Application/XML";
		
		/**
	     * RosettaNet MessageHeader fields
	     */

		protected static final String CONTENT_LOCATION_HEADER = "Content-Location";
	    protected static final String CONTENT_ID              = "Content-ID";
	    protected static final String CONTENT_TYPE            = "Content-Type";

	    /**
	     * RosettaNet Message structure
	     */
	    protected static final String PREAMBLE_HEADER         = "RN-Preamble";
	    /**
	     * Values written into the Content-Location header of the four body parts. The same strings
	     * are also passed to getDtd to select which schema properties to load.
	     */
	    protected static final String DELIVERY_HEADER         = "RN-Delivery-Header";
	    protected static final String SERVICE_HEADER          = "RN-Service-Header";
	    protected static final String SERVICE_CONTENT         = "RN-Service-Content";
	    
	    /**
	     * RosettaNet exception names
	     */
	    protected static final String RN_EXCEPTION            = "Exception";
	    /**
	     * These names select, in getDtd, the schema for failure notifications, receipt
	     * acknowledgements and PIP service content.
	     */
	    protected static final String RN_NOF                  = "Pip0A1FailureNotification";
	    protected static final String RN_ACK                  = "AcknowledgeOfReceipt";
	    protected static final String RN_PIP                  = "PIP_DTD";
	    
		/**
		 * Absolute path from the ServiceHeader root to the PIP code. It only matches a
		 * namespace-free header, which is why the received headers are stripped of namespaces
		 * before they are evaluated.
		 */
		protected static final String PIP_CODE_NODE = "/ServiceHeader/ProcessControl/pipCode/GlobalProcessIndicatorCode";
		protected static final String INSTANCE_ID_SERVICE_HEADER_PIP_INSTANCE_ID_NODE = "/ServiceHeader/ProcessControl/pipInstanceId/InstanceIdentifier";
		protected static final String INSTANCE_ID_SERVICE_HEADER_INREPLYTO_TRACKINGID_NODE = "/ServiceHeader/ProcessControl/ActivityControl/MessageControl/inReplyTo/ActionControl/messageTrackingID/InstanceIdentifier";

		/**
		 * The pipCode (e.g. 3A4) of the inner document extracted out of the
		 * service header
		 */
		private String pipCodeRetryField = "";

		/**
		 * The inReplyTo tracking id of the inner document extracted out of the service header 
		 */
		private String inReplyToMessageTrackingID = "";

		/**
		 * The tracking id of the inner document extracted out of the service
		 * header
		 */
		private String messageTrackingID;

		/**
		 * The pip instance id of the inner document extracted out of the service
		 * header
		 */
		private String pipInstanceID = "";
		
		/**
		 * Does the current message require a receipt acknowledge message?
		 */
		private boolean sendAck;
		
		/**
		 * Is the current message a receipt acknowledge message?
		 */
		private boolean isRecAck;
		
		/**
		 * Is the current message an exception message?
		 */
		private boolean isException;
		
		/**
		 * Set from the parsed incoming message. When true, no receipt acknowledgement is sent even
		 * if one was requested.
		 */
		private boolean errorOccurred;
		
		/**
		 * Set from the parsed incoming message. When true, the input branch builds an exception
		 * message from exceptionMessageDoc and sends it or stores it for later sending.
		 */
		private boolean sendException;
		
		/**
		 * Set from the parsed incoming message. When true, the input branch replaces its result
		 * with a MessageAllreadyProcessed document.
		 */
		private boolean messAlreadyProc;
		
		/**
		 * The delivery header of the received message.
		 */
		private Document recAckDelHeader;
		
		/**
		 * The service header of the received message.
		 */
		private Document recAckSerHeader;
		
		/**
		 * Element names of the connector documents
		 */
		private static final String RN_CON_DOC_ROOT_EL = "RosettaNetConnector";
		/**
		 * Element names of the retry and result documents that this connector returns to the
		 * workflow and later receives back. A business send yields RosettaNetConnector with a
		 * Retry child (MessageFile, Pip, InstanceIdentifier, UniquePipInstance, MessageTrackingID)
		 * and a NoF child with the data needed for a later failure notification.
		 */
		private static final String RN_CON_SIGNAL_EL = "RN_Signal";
		private static final String RN_CON_DOC_RETRY_EL = "Retry";
		private static final String RN_CON_DOC_MESSAGE_FILE = "MessageFile";
		private static final String RN_CON_DOC_PIP_EL = "Pip";
		private static final String RN_CON_DOC_INSTANCE_ID_EL = "InstanceIdentifier";
		private static final String RN_CON_DOC_UNIQUE_PIP_INSTANCE_EL = "UniquePipInstance";
		private static final String RN_CON_DOC_ERROR_MESSAGE_EL = "ErrorMessage";
		private static final String RN_CON_DOC_NOF_EL = "NoF";
		private static final String RN_CON_DOC_USAGE_CODE_EL = "UsageCode";
		private static final String RN_CON_DOC_ACTION_CODE_EL = "GlobalBusinessActionCode";
		private static final String RN_CON_DOC_MESSAGE_TRACKING_ID_EL = "MessageTrackingID";
		private static final String RN_CON_EXCEPTION_EL = "Exception";
		private static final String RN_CON_DOC_DATETIME_EL = "OriginalDateTime";
		private static final String RN_CON_DOC_DOCUMENTIDENTIFIER_EL = "DocumentIdentifier";
		private static final String RN_CON_DOC_VERSION_IDENTIFIER_EL = "VersionIdentifier";
		
		/**
		 * The default input directory to store RN messages into.
		 */
		protected static final String DEFAULT_INPUT_MESSAGE_DIR = "input";

		/**
		 * The default output directory to store RN messages into.
		 */
		protected static final String DEFAULT_OUTPUT_MESSAGE_DIR = "output";

		/**
		 * The default output directory to store RN messages into in case of an error
		 * in their processing.
		 */
		protected static final String DEFAULT_ERROR_MESSAGE_DIR = "error";

		/**
		 * An exception document which might have been extracted from a workflow
		 * message.
		 */
		private Document exceptionMessageDoc;

		/**
		 * The business message part in a saved message file.
		 */
		protected static final String BUSINESS_MESSAGE = "BusinessMessage";

		/**
		 * The exception message part in a saved message file.
		 */
		protected static final String EXCEPTION_MESSAGE = "ExceptionMessage";

		/**
		 * The acknowledgement message part in a saved message file.
		 */
		protected static final String ACKNOWLEDGE_MESSAGE = "RecAckMessage";

		/**
		 * The erneous message part in a saved message file.
		 */
		protected static final String ERRONEOUS_MESSAGE = "ErroneousMessage";

		/**
		 * The notification of failure message part in a saved message file.
		 */
		protected static final String NOF_MESSAGE = "NoF";
				
		/**
	     * Usage code test
	     */
	    public static final String USAGE_CODE_TEST = "Test";
	    
	    /**
	     * Usage code production
	     */
	    public static final String USAGE_CODE_PROD = "Production";

		/**
		 * Read from the ErrorCheck property on every execute, defaulting to true. When false, a
		 * missing service content is only traced and the message is sent with an empty content
		 * part instead of failing.
		 */
		private boolean errorCheck = true;

		/**
		 * The tracer message if error checks are disabled but an error occurred.
		 */
		protected static final String TRACE_ERROR_MESSAGE = "Error checks are disabled but the following error occurred:";

		/**
		 * PIP code used for failure notifications. Retries of a message with this code are capped
		 * at 3 whatever the configuration says.
		 */
		private static final String PIP_CODE_0A1 = "0A1";

		/**
		 * Created anew on every execute from the working directory. Used to ask whether an
		 * acknowledgement already arrived, whether another retry is allowed, and to record errors
		 * per PIP code and tracking id.
		 */
		private RosettaNetIDHandler rnId;

		/**
		 * Sent as the x-RN-Version header value, prefixed with "RosettaNet/".
		 */
		public static final String STANDARD_VERSION = "V02.00";

		/**
		 * Workflow variable names. ASYNC_WF_RESPONSE_MSG carries an acknowledgement or exception
		 * message, encoded with Encoder, from the input connector to a later output-connector run
		 * that sends it.
		 */
		public static final class WfVars {
			public static final String ASYNC_WF_RESPONSE_MSG = "RN.asyncWFResponseMsg";

			private WfVars() {
			}
		}

		/**
		 * RETRY_DELAY is in seconds, and INPUT_DELETE_MESSAGES_DAYS is the age after which saved
		 * message files are purged. VALIDATE_SERVICE_CONTENT applies when no
		 * ValidateServiceContent property is set.
		 */
		public static final class Defaults {
			public static final int RETRY_DELAY = 30;
			public static final int INPUT_DELETE_MESSAGES_DAYS = 14;
			public static final boolean VALIDATE_SERVICE_CONTENT = true;

			private Defaults() {
			}
		}

		/**
		 * Property names read from the connector configuration to switch asynchronous responses,
		 * error checks and service-content validation.
		 */
		public static class Options {

			public static final String ASYNC_WF_RESPONSE = "RN.asyncWFResponse";

			public static final String ERROR_CHECK_PROP = "ErrorCheck";

			public static final String VALIDATE_SERVICE_CONTENT = "ValidateServiceContent";

			private Options() {
			}
		}
		
		
		/**
		 * Builds the identifier from the RecipientDUNS property. For example, RecipientDUNS "123"
		 * gives "ROSETTANET_123". An empty or missing value with moduleId "7" gives "ROSETTANET7",
		 * with no underscore.
		 */
		@Override
		public String getSystemConnectionIdentifier(String moduleId,
				String moduleName, IBISPluginPropertyHandler propertyHandler)
				throws VelnonexException
		{
			String scIdentifier = "ROSETTANET";
			
			String serverName = propertyHandler.getProperty("RecipientDUNS");
			if (serverName == null || "".equalsIgnoreCase(serverName)){
				scIdentifier += moduleId;
			} else {
				scIdentifier += "_" + serverName;
			}
			
			TRACER.debug("getSystemConnectionIdentifierk: return scIdentifier=" + scIdentifier);
			
			return scIdentifier;
		}

		/**
		 * Returns a one-entry map whose serverUrl holds the RecipientDUNS property as read, which
		 * can be null when it is not configured.
		 */
		@Override
		public HashMap<String, String> getSystemConnectionServerDetails(
				IBISPluginPropertyHandler propertyHandler) throws VelnonexException
		{
			HashMap<String, String> serverDetails = new HashMap<String, String>();
			serverDetails.put("serverUrl", propertyHandler.getProperty("RecipientDUNS"));
			return serverDetails;
		}

		/**
		 * Validates the stream arrays and builds a property set for the inherited HTTP execute. It
		 * then branches into output mode (business send, retry, failure notification, exception
		 * signal, async response) or input mode (parse, acknowledge or raise an exception,
		 * report). Every send goes through super.execute with the same HTTP properties.
		 */
		@Override
		public void execute(InputStream[] inputMessages, InputStream[] propertyMessages,
				OutputStream[] outputMessages, OutputStream[] propertyOutputMessages)
				throws VelnonexException
		{
			TRACER.log("RosettaNet Connector execute()");

			String prefix;
			String serverName; 
			String authentification;
			String login;
			String password; 
			String base64;
			String synchronMode;
			String sslKeyStore;
			
			// Each guard checks that an array is present, non-empty and has a first element. A
			// failing level throws its matching Missing* exception from the else branches at the
			// end of the method.
			if (inputMessages != null && inputMessages.length != 0
					&& inputMessages[0] != null) {
				if (propertyMessages != null && propertyMessages.length != 0
						&& propertyMessages[0] != null) {
					if (outputMessages != null && outputMessages.length != 0
							&& outputMessages[0] != null) {
						// Exactly one input message is accepted. A longer array is rejected even
						// when every stream in it is valid.
						if (inputMessages.length != 1) {
							throw new VelnonexException("OnlyOneInputMessageSupported");
						}
						IBISPluginPropertyHandler propertyHandler = new IBISPluginPropertyHandler(
								propertyMessages[0]);
						// The second property stream holds the workflow variables. It is read here
						// and written back to propertyOutputMessages[1] at the end of each branch,
						// so changes such as the HTTP status reach the workflow.
						IBISPropertyHandler systemPropertyHandler = new IBISPropertyHandler(
								propertyMessages[1]);
						boolean isInputConnector = propertyHandler.isInputConnector();
						
						TRACER.debug("is InputConnector:" + isInputConnector);
						
						errorCheck = propertyHandler.getBoolProperty(Options.ERROR_CHECK_PROP, true);
						// A separator is appended, so saved paths and the ID handler see a
						// directory prefix such as "work/" for the value "work".
						String workingDir = propertyHandler.getProperty("WorkingDirectory","") + File.separator;
						
						if ("".equalsIgnoreCase(workingDir)) {
							throw new VelnonexException("No working directory configured for the connector.");
						}
						
						// The ID handler keeps its tracking data below the working directory. It
						// is recreated on each call, so it must not be reused from an earlier
						// message.
						rnId = new RosettaNetIDHandler(workingDir);
						
						// Copies the RN_Out_-prefixed settings into the unprefixed names the
						// inherited HTTP connector expects. For example, RN_Out_ServerName becomes
						// ServerName, and a missing setting is copied as an empty string.
						IBISPropertyHandler httpOut = new IBISPropertyHandler();
						
						prefix = "RN_Out_";
						serverName = "ServerName"; 
						authentification = "Auth";
						login = "Login";
						password = "Password"; 
						base64 = "Base64";
						synchronMode = "SynchronMode";
						sslKeyStore = "SSLKeyStore";
						
						httpOut.setProperty(serverName, propertyHandler.getProperty(prefix+serverName,""));
						httpOut.setProperty(authentification, propertyHandler.getProperty(prefix+authentification,""));
						httpOut.setProperty(login, propertyHandler.getProperty(prefix+login,""));
						httpOut.setProperty(password, propertyHandler.getProperty(prefix+password,""));
						httpOut.setProperty(base64, propertyHandler.getProperty(prefix+base64,""));
						httpOut.setProperty(synchronMode, propertyHandler.getProperty(prefix+synchronMode,""));
						
						// The key store is copied only when configured, so an unconfigured key
						// store stays absent instead of being set to an empty string.
						if (propertyHandler.getProperty(prefix+sslKeyStore) != null) {
							httpOut.setProperty(sslKeyStore, propertyHandler.getProperty(prefix+sslKeyStore,""));
						}
						
						// set http plugin specific mandatory parameter
						httpOut.setProperty("SendRosettaNetConnectorMessage", true);
						// Fixed flags present the transport to the superclass as an active output
						// connector with RetryNumber 0. Retries are handled by this class through
						// retry documents returned to the workflow, not by the HTTP layer.
						httpOut.setProperty("RemoteConnector", false);
						httpOut.setProperty("OutputConnector", true);
						httpOut.setProperty("InputConnector", true);
						httpOut.setProperty("ListenerConnector", false);
						httpOut.setProperty("IsActive", true);
						httpOut.setProperty("RetryInterval", "300");
						httpOut.setProperty("TimeoutInterval", "600");
						httpOut.setProperty("RetryNumber", "0");
						
						// An input connector also passes isInputConnector to the HTTP layer, which
						// is used when acknowledgements or exceptions are sent back from the input
						// branch.
						if (isInputConnector){
							httpOut.setProperty("isInputConnector", true);
						}
						
						// A failure to serialize the HTTP properties is only logged. The
						// superclass then receives whatever bytes were written, possibly none.
						ByteArrayOutputStream httpPropBaos = new ByteArrayOutputStream();
						try {
							httpOut.writeAsXml(httpPropBaos);
						} catch (IOException e){
							TRACER.warn("error saving to file ", e);
						}
						
						// The HTTP call gets an empty second property stream, so workflow
						// variables are not passed to the transport layer.
						InputStream[] httpPropertyStr = new InputStream[2];
						httpPropertyStr [0] = new ByteArrayInputStream(httpPropBaos.toByteArray());
						httpPropertyStr[1] = new FastByteArrayInputStream(new byte[0]);
						
						// These streams collect the superclass output. The HTTP status is later
						// read back through the inherited outputPropertyHandler rather than from
						// these streams.
						OutputStream[] httpOutputProperties = new OutputStream[2];
						httpOutputProperties[0]  = new FastByteArrayOutputStream();
						httpOutputProperties[1]  = new FastByteArrayOutputStream();
						
						OutputStream[] httpOutStr = new OutputStream[1];
						httpOutStr[0] = new ByteArrayOutputStream();
						
						// Output mode. The incoming document is either an exception signal, a
						// retry document produced by an earlier call, or a new business document.
						if (!isInputConnector){
							
							TRACER.debug("Output Connector...");
							
							// handle asynchronous responses
							if (propertyHandler.isOutputConnector()
									&& propertyHandler.getBoolProperty(Options.ASYNC_WF_RESPONSE)) {
								// Asynchronous mode: the acknowledgement or exception was prepared
								// by an input-connector run and stored encoded in a workflow
								// variable. It is decoded and sent as is, without building a new
								// message.
								TRACER.debug("Asynchronous response");
								
								OutputStream[] propertyOutputMsgs = new OutputStream[2];
								propertyOutputMsgs[0] = new FastByteArrayOutputStream();
								propertyOutputMsgs[1] = new FastByteArrayOutputStream();
								
								FastByteArrayInputStream[] inStrAck = new FastByteArrayInputStream[1];
								inStrAck[0] = new FastByteArrayInputStream(
										Encoder.decode(systemPropertyHandler
												.getProperty(WfVars.ASYNC_WF_RESPONSE_MSG, "")
												.getBytes()));
								
								super.execute(inStrAck, httpPropertyStr, httpOutStr, httpOutputProperties);
								
								// The variable is removed before the workflow variables are
								// written back, so the same message is not sent again on a later
								// run.
								systemPropertyHandler.removeProperty(WfVars.ASYNC_WF_RESPONSE_MSG);
							    
							    try
								{
									systemPropertyHandler.writeAsXml(propertyOutputMessages[1]);
								} catch (IOException e)
								{
									TRACER.warn("error saving to file ", e);
								}      
							    
									try {
										IBISPluginStreamUtils.readStream(inStrAck[0], outputMessages[0], true);
									} catch ( Exception t) {
										throw new VelnonexException("", t);
									}  
									return;
							}
							
							// if not async: incomming message = sent message + retry-elements
						
							// initialize variables
							
							boolean isRetry = false;
							// These flags decide the branch taken after parsing: retryPossible
							// resends, ackReceived reports success, isRetry with neither flag
							// means retries are exhausted, and none of them means a new business
							// document.
							boolean retryPossible = false;
							boolean ackReceived = false;
							File retryMessage = null;
							Document receivedDoc = null;
							Document retryDoc = null;
							String pipCode = "";
							String messageTrackingID =  null;
							
							byte[] outputMessage = null;
							
							// XPath Expressions
							String retryElementXpath = RN_CON_DOC_ROOT_EL + "/" + RN_CON_DOC_RETRY_EL + "/" + RN_CON_DOC_ROOT_EL + "/" + RN_CON_DOC_RETRY_EL;
							// A retry arrives as the earlier output document nested inside a new
							// RosettaNetConnector/Retry wrapper, so the incoming paths have two
							// levels. pipCodeXpath, retryMsgFileXpath and messageTrackingIDXPath
							// apply to retryDoc, which is rebuilt with a single level.
							String retryNofElementXpath = RN_CON_DOC_ROOT_EL + "/" + RN_CON_DOC_RETRY_EL + "/" + RN_CON_DOC_ROOT_EL + "/" + RN_CON_DOC_NOF_EL;
							String nofElementXpath = RN_CON_DOC_ROOT_EL + "/" + RN_CON_DOC_NOF_EL + "/";
							String pipCodeXpath = RN_CON_DOC_ROOT_EL + "/" + RN_CON_DOC_RETRY_EL + "/" + RN_CON_DOC_PIP_EL;
							String excUniquePipXpath = RN_CON_DOC_ROOT_EL + "/" + RN_CON_SIGNAL_EL + "/" + RN_CON_DOC_ROOT_EL +"/" + RN_CON_EXCEPTION_EL + "/" + RN_CON_DOC_UNIQUE_PIP_INSTANCE_EL;
							String retryMsgFileXpath = "RosettaNetConnector/Retry/MessageFile";
							String messageTrackingIDXPath = "RosettaNetConnector/Retry/MessageTrackingID";

							// read stream into byte-array in order to reuse input and not read the whole stream multiple times.
							byte[] readBytes;
							// The input is read once into bytes because it is parsed here and, for
							// a business document, parsed again by
							// createRosettaNetConnectorMessage from a fresh stream.
							try {
								readBytes = IBISUtilsHandler.readStream(inputMessages[0]).toByteArray();
							} catch (IOException ioExc) {
								throw new VelnonexException(ioExc.getMessage());
							}
					
							try {
								// Parses the XML in memory. A non-XML business document fails
								// here, before any classification.
								receivedDoc = XmlUtil.getDocument(readBytes);
								
								// remove inner namespaces in order to evaluate xpaths
								Set<String> excludePrefixes = new HashSet<String>();
								// All namespace declarations except the xml prefix are removed so
								// that the unprefixed XPath expressions below can match elements
								// that had a default namespace.
								excludePrefixes.add("xml");
								XmlUtil.removeAllDeclaratedNamespaces(receivedDoc.getRootElement(), excludePrefixes);
								
								// An exception signal is checked first and takes precedence over
								// the retry check, so a document holding both is treated as an
								// exception.
								if (receivedDoc.selectSingleNode(excUniquePipXpath) != null) {
									// incomming message is an exception
									
									// retry elements must be available
									TRACER.debug("An exception message has been received.");
									// An exception signal is accepted only if the wrapped retry
									// data has UniquePipInstance, Pip and InstanceIdentifier;
									// otherwise InvalidExcStructure is thrown.
									if (receivedDoc.selectSingleNode(retryElementXpath + "/" + RN_CON_DOC_UNIQUE_PIP_INSTANCE_EL) != null &&
											receivedDoc.selectSingleNode(retryElementXpath + "/" + RN_CON_DOC_PIP_EL) != null &&
											receivedDoc.selectSingleNode(retryElementXpath + "/" + RN_CON_DOC_INSTANCE_ID_EL) != null){ 
										
										// build new exception message document for workflow
										Document emptyDoc = DocumentHelper.createDocument();
										// The workflow gets an ExceptionReceived marker with the
										// unique PIP instance and tracking id taken from the
										// signal. Nothing is sent to the partner in this case.
										Element root = emptyDoc.addElement(RN_CON_DOC_ROOT_EL);
										root.addElement(RN_CON_EXCEPTION_EL + "Received");
										root.addElement(RN_CON_DOC_UNIQUE_PIP_INSTANCE_EL).setText(receivedDoc.selectSingleNode(excUniquePipXpath).getText());
										root.addElement(RN_CON_DOC_MESSAGE_TRACKING_ID_EL).setText(receivedDoc.selectSingleNode(RN_CON_DOC_ROOT_EL + "/" + RN_CON_SIGNAL_EL + "/" + RN_CON_DOC_ROOT_EL + "/" + RN_CON_DOC_MESSAGE_TRACKING_ID_EL).getText());
										
										// prepare the ouput
										XmlUtil.documentToOutputStream(emptyDoc, outputMessages[0]);
										return;				
									} else {
										throw new VelnonexException("InvalidExcStructure");
									}
								} else if (receivedDoc.selectSingleNode(retryElementXpath) != null) {
									// incomming message is a retry
									TRACER.debug("Received message is a retry...");
									// The retry document is rebuilt from copies of the inner Retry
									// element and, when present, the inner NoF element. This lets
									// the single-level paths work and lets the result be returned
									// again for a further round.
									retryDoc = DocumentHelper.createDocument();
									Element rootNode = retryDoc.addElement(RN_CON_DOC_ROOT_EL);
									rootNode.add(((Element)(receivedDoc.selectSingleNode(retryElementXpath))).createCopy());
									if (receivedDoc.selectSingleNode(retryNofElementXpath) != null) {
										rootNode.add(((Element)(receivedDoc.selectSingleNode(retryNofElementXpath))).createCopy());
									}
									isRetry = true;
									// isRetry is set before the ids are read. If MessageTrackingID
									// or Pip is missing, the NullPointerException below leaves
									// isRetry true and the call takes the exhausted-retries path.
									messageTrackingID = retryDoc.selectSingleNode(messageTrackingIDXPath).getText();
									pipCode = retryDoc.selectSingleNode(pipCodeXpath).getText();
									
									// If the partner already acknowledged this PIP code and
									// tracking id, no resend happens and an acknowledgement result
									// is built instead.
									if (!rnId.ackReceived(pipCode, messageTrackingID)) {
										String maxRetry = propertyHandler.getProperty("Retries." + pipCode, "");
										
										// The per-PIP limit comes from the Retries.<pipCode>
										// property, for example Retries.3A4. For failure
										// notifications the value is forced to "3".
										if (PIP_CODE_0A1.equals(pipCode)) {
											maxRetry = "3";
										}
					
										// The ID handler decides whether another attempt is
										// allowed from the PIP code, tracking id and limit string.
										// The saved message file named in the retry data is
										// prepared for resending.
										retryPossible = rnId.retryPossible(pipCode, messageTrackingID, maxRetry);
										String retryMessageFileName = retryDoc.selectSingleNode(retryMsgFileXpath).getText();
										retryMessage = new File(retryMessageFileName);
									} else {
										ackReceived = true;
									}
								}
							} catch (NullPointerException ex) {
								// A missing node during classification is only traced. The flags
								// set so far then choose the branch, so a signal lacking its
								// tracking id falls through to the business-document path with the
								// original bytes.
								TRACER.debug("Error parsing retry/exception message.");
							}
							
							// Resend: wait, send the saved MIME file unchanged, and return the
							// same retry document so the workflow can loop again.
							if (retryPossible) {
								TRACER.debug("Retry possbile, sending retry");
								
								// if necessary, retry message after a default delay of 30 seconds.
								int retryDelay = 
										propertyHandler.getIntProperty(
												"RN.retryMessageDelaySeconds",
												Defaults.RETRY_DELAY);
			
								TRACER.debug("Waiting... retry delay(s): " + retryDelay);
								try {
									// Multiplying by 1000L keeps the product in long arithmetic;
									// for example, the default of 30 gives 30000 ms. An interrupt
									// is swallowed, so the wait ends early and the retry still
									// goes ahead.
									Thread.sleep(retryDelay * 1000L);
								} catch (InterruptedException e) {
									// ignore
								}
								
								TRACER.debug("Waiting finished. Sending retry.");
								
								InputStream[] inStr = new InputStream[1];
								
								try {
									// The saved file must still exist. A missing or unreadable
									// file aborts with "Error sending retry".
									inStr[0] = new FileInputStream(retryMessage);
								} catch (Exception ex) {
									TRACER.log(ex);
									throw new VelnonexException("Error sending retry", ex);
								}
								
								super.execute(inStr, httpPropertyStr, httpOutStr, httpOutputProperties);
								
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								XmlUtil.documentToOutputStream(retryDoc, baos);
								outputMessage = baos.toByteArray();
								
								
							} else if (ackReceived)	{
								TRACER
										.debug("Acknowledge already received. No retry necessary.");
								// build an acknowledgement document for the
								// workflow
								try {
									// The success result carries an AcknowledgeReceived marker and
									// the tracking id. The unique PIP instance is read from an
									// RN_Signal path of the incoming document, and its absence
									// surfaces as "Error creating result".
									Document emptyDoc = DocumentHelper.createDocument();
									Element root = emptyDoc.addElement(RN_CON_DOC_ROOT_EL);
									root.addElement("AcknowledgeReceived");
									String uniquePipXpath = RN_CON_DOC_ROOT_EL + "/" + RN_CON_SIGNAL_EL + "/"
										+ RN_CON_DOC_ROOT_EL + "/" + "AcknowledgeReceived" + "/"
										+ RN_CON_DOC_UNIQUE_PIP_INSTANCE_EL;
									String uniquePipInstance = receivedDoc.selectSingleNode(uniquePipXpath).getText();
									root.addElement(RN_CON_DOC_UNIQUE_PIP_INSTANCE_EL).setText(uniquePipInstance);
									root.addElement(RN_CON_DOC_MESSAGE_TRACKING_ID_EL).setText(messageTrackingID);
									
									// prepare the ouput
									
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									XmlUtil.documentToOutputStream(emptyDoc, baos);
									outputMessage = baos.toByteArray();
									
								} catch (Exception ex) {
									TRACER.log(ex);
									throw new VelnonexException("Error creating result:", ex);
								}
							} else if (!retryPossible && isRetry && !ackReceived) {
								// Retries are exhausted. A failure notification is sent only if
								// the retry data still carries the NoF section recorded when the
								// business message was first sent.
								TRACER.debug("No more retries possible. Sending NoF (if needed).");
					
								TRACER.debug(retryDoc.asXML());
								
							  // Retry documents written for a failure notification have no NoF
							  // section, so when the notification's own retries run out the call
							  // ends with RetrysExceeded2 instead of notifying again.
							  if (retryDoc.selectSingleNode(nofElementXpath + RN_CON_DOC_MESSAGE_TRACKING_ID_EL) != null) {
							
								TRACER.debug("No more retries possible... Initiating a Notification of Failure message.");
									
								RosettaNetMessage rnMessage = new RosettaNetMessage();
								
								TRACER.debug("Creating Nof preamble");
								// The preamble is generated from the configured preamble schema. A
								// missing configuration throws PrmbNotConf from getDtd.
								String preambleHeader = rnMessage.createPreamble(getDtd(propertyHandler, PREAMBLE_HEADER, ""));
								
								TRACER.debug("Creating Nof service header");
								InputSource serHeaderDtd = getDtd(propertyHandler, SERVICE_HEADER, ""); 
								// The usage code comes from the NoF section, which recorded the
								// UsageCode.<pipCode> property at send time.
								String globalUsageCode = retryDoc.selectSingleNode(nofElementXpath + RN_CON_DOC_USAGE_CODE_EL).getText();
								Document serHdrDoc = rnMessage.createServiceHeaderDoc();
								String serviceHeader = rnMessage.setNofSerHeaderValues(serHdrDoc, propertyHandler, globalUsageCode, serHeaderDtd, null, null);
								
								TRACER.debug("Creating Nof delivery header");
								// Passing no delivery header makes createDeliveryHeader build a
								// new one for PIP 0A1, as long as the sendAck field is false.
								String deliveryHeader = createDeliveryHeader(null, rnMessage, propertyHandler, PIP_CODE_0A1);
								
								InputSource dtdNameNoF = getDtd(propertyHandler,RN_NOF, "");
								// The notification content is built against the configured
								// failure-notification schema; a missing one throws NofNotConf.
								RosettaNetException rnException = new RosettaNetException(null, dtdNameNoF);
								
								// The action code of the failed PIP is looked up from the
								// BusinessAction.<pipCode> property; an unconfigured PIP gives an
								// empty string.
								String pipGlobalBusinessActionCode = propertyHandler.getProperty("BusinessAction" + "." + pipCode,"");
								
								String pipInstanceIdentifier =
										retryDoc.selectSingleNode(
													RN_CON_DOC_ROOT_EL + "/" + RN_CON_DOC_RETRY_EL + "/"
												+ RN_CON_DOC_INSTANCE_ID_EL).getText();
								String failedInitiatingDocumentDateTime = retryDoc.selectSingleNode(nofElementXpath + RN_CON_DOC_DATETIME_EL ).getText();
								String failedInitiatingDocumentIdentifier = retryDoc.selectSingleNode(nofElementXpath + RN_CON_DOC_DOCUMENTIDENTIFIER_EL).getText();
								// The notification's own document identifier reuses the PIP
								// instance identifier of the failed message.
								String thisDocumentIdentifier = pipInstanceIdentifier;
								String pipCodeOriginalMessage = retryDoc.selectSingleNode(RN_CON_DOC_ROOT_EL + "/" + RN_CON_DOC_RETRY_EL + "/"
											+ RN_CON_DOC_PIP_EL ).getText();
								String pipVersionIdentifier = retryDoc.selectSingleNode(nofElementXpath + RN_CON_DOC_VERSION_IDENTIFIER_EL ).getText();
								String originalMessageTrackingID = retryDoc.selectSingleNode(RN_CON_DOC_ROOT_EL + "/" + RN_CON_DOC_RETRY_EL + "/"
											+ RN_CON_DOC_MESSAGE_TRACKING_ID_EL).getText();
					
								
								String errorMessage = "Retries exhausted";
								TRACER.debug("Creating Nof service content");
								String nofContent = rnException.buildNofDocument(propertyHandler,
												pipCodeOriginalMessage,
												pipGlobalBusinessActionCode,
												pipVersionIdentifier,
												pipInstanceIdentifier,
												failedInitiatingDocumentDateTime,
												failedInitiatingDocumentIdentifier,
												originalMessageTrackingID,
												thisDocumentIdentifier,
												errorMessage);
								
								TRACER.debug("Creating Nof mime message");
								
								try {
									// The notification never includes workflow attachments, since
									// withAttachments is false.
									MimeMessage msg = createRosettaNetConnectorMimeMessage(propertyHandler, systemPropertyHandler,
										preambleHeader, deliveryHeader, serviceHeader, nofContent, false);
									
									FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
									msg.writeTo(bos);
									outputMessage = bos.toByteArray();
									
									// The notification is stored under <working dir>/0A1/output,
									// named with the tracking id just generated for it, before it
									// is sent.
									File storeFile = saveMessage(propertyHandler, PIP_CODE_0A1, rnMessage.getCurrentMessageTrackingID(), NOF_MESSAGE, DEFAULT_OUTPUT_MESSAGE_DIR);
									FileOutputStream fos = new FileOutputStream(storeFile);
									fos.write(outputMessage);
									fos.close();
									// The returned retry document now describes the notification
									// itself with PIP 0A1, so the workflow can retry the
									// notification under the fixed limit of 3.
									retryDoc = DocumentHelper.createDocument();
									Element root = retryDoc.addElement(RN_CON_DOC_ROOT_EL);
									Element retry = DocumentHelper.createElement(RN_CON_DOC_RETRY_EL);
									retry.addElement(RN_CON_DOC_MESSAGE_FILE).add(DocumentHelper.createText(storeFile.getAbsolutePath()));
									retry.addElement(RN_CON_DOC_PIP_EL).setText(PIP_CODE_0A1);
									retry.addElement(RN_CON_DOC_INSTANCE_ID_EL).setText(rnMessage.getCurrentInstanceId());
									retry.addElement(RN_CON_DOC_UNIQUE_PIP_INSTANCE_EL).setText(PIP_CODE_0A1 + "_" + rnMessage.getCurrentInstanceId());
									retry.addElement(RN_CON_DOC_MESSAGE_TRACKING_ID_EL).setText(rnMessage.getCurrentMessageTrackingID());
									root.add(retry);
									
									
									TRACER.debug("Sending Notification of Failure message...");
									InputStream[] inStr = new InputStream[1];
									// The MIME bytes are captured into the send stream before
									// outputMessage is overwritten with the retry document, so the
									// order of these two steps matters.
									inStr[0] = new ByteArrayInputStream(outputMessage);
									
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									XmlUtil.documentToOutputStream(retryDoc, baos);
									outputMessage = baos.toByteArray();
									
									// The HTTP properties are re-serialized because
									// httpPropertyStr[0] was built before the isNofMessage flag
									// existed. Without this step the transport would not see the
									// flag.
									httpOut.setProperty("isNofMessage", true);
									
									httpPropBaos = new ByteArrayOutputStream();
									httpOut.writeAsXml(httpPropBaos);
									httpPropertyStr [0] = new ByteArrayInputStream(httpPropBaos.toByteArray());
									
									super.execute(inStr, httpPropertyStr, httpOutStr, httpOutputProperties);
									
									// Copies the HTTP status reported by the superclass into the
									// workflow variables.
									systemPropertyHandler.setProperty(HTTPSTATUS_RESPONSE, outputPropertyHandler.getProperty(HTTPSTATUS_RESPONSE));
								} catch (Exception ex) {
									TRACER.debug(ex);
									throw new VelnonexException(
											"Error sending/storing Mime message.", ex);
								}
								
							} else {
								// Retries are exhausted and no failure notification can be built
								// from the retry data.
								throw new VelnonexException("RetrysExceeded2", PIP_CODE_0A1);
							}
							} else {
								// incomming message is a normal business document
								try {
									// build MIME message
									OutputMessage outmessage = createRosettaNetConnectorMessage(
											new ByteArrayInputStream(readBytes),
											propertyHandler, systemPropertyHandler,
											true);
									// New business document. The message is built with workflow
									// attachments, and its PIP code, instance id and tracking id
									// feed the file name and the retry document.
									pipCode = outmessage.getPipCodeRetry();
									String pipInstanceIdentifier = outmessage.getPipInstanceID();
									IBISMimeMessage createdRnMessage = outmessage
											.getMimeMessage();
								
									// The message is stored before sending so that a later retry
									// can resend exactly the same bytes from this file.
									File storeFile = saveMessage(
											propertyHandler, pipCode,
											outmessage.getMessageTrackingID(),
											RosettaNetConnector.BUSINESS_MESSAGE,
											DEFAULT_OUTPUT_MESSAGE_DIR);
									FileOutputStream fos = new FileOutputStream(storeFile);
									createdRnMessage.writeTo(fos);
									fos.close();
									
									// Example retry data for PIP 3A4 with instance id X:
									// MessageFile holds the absolute stored path, Pip is 3A4, and
									// UniquePipInstance is "3A4_X".
									retryDoc = DocumentHelper.createDocument();
									Element root = retryDoc.addElement(RN_CON_DOC_ROOT_EL);
									Element retry = DocumentHelper.createElement(RN_CON_DOC_RETRY_EL);
									retry.addElement(RN_CON_DOC_MESSAGE_FILE).add(DocumentHelper.createText(storeFile.getAbsolutePath()));
									retry.addElement(RN_CON_DOC_PIP_EL).setText(pipCode);
									retry.addElement(RN_CON_DOC_INSTANCE_ID_EL).setText(pipInstanceIdentifier);
									retry.addElement(RN_CON_DOC_UNIQUE_PIP_INSTANCE_EL).setText(pipCode + "_" + pipInstanceIdentifier);
									retry.addElement(RN_CON_DOC_MESSAGE_TRACKING_ID_EL).setText(outmessage.getMessageTrackingID());
									root.add(retry);
									
									// The NoF section keeps the original document date,
									// identifier, version, usage code, action code and tracking
									// id, which are the inputs needed to build a failure
									// notification once retries run out.
									Element nof = DocumentHelper.createElement(RN_CON_DOC_NOF_EL);
									nof.addElement(RN_CON_DOC_DATETIME_EL).setText(outmessage.getThisDocumentGenerationDateTime());
									nof.addElement(RN_CON_DOC_DOCUMENTIDENTIFIER_EL).setText(outmessage.getThisDocumentIdentifier());
									nof.addElement(RN_CON_DOC_VERSION_IDENTIFIER_EL).setText(outmessage.getVersionIdentifier());
									nof.addElement(RN_CON_DOC_USAGE_CODE_EL).setText(propertyHandler.getProperty("UsageCode" + "." + pipCode,""));
									nof.addElement(RN_CON_DOC_ACTION_CODE_EL).setText(outmessage.getGlobalBusinessActionCode());
									nof.addElement(RN_CON_DOC_MESSAGE_TRACKING_ID_EL).setText(outmessage.getMessageTrackingID());
									root.add(nof);
									
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									XmlUtil.documentToOutputStream(retryDoc, baos);
									outputMessage = baos.toByteArray();
									
									InputStream[] inStr = new InputStream[1];
									// The stored file is sent rather than the in-memory message,
									// so the first attempt and any retry carry identical bytes.
									inStr[0] = new FileInputStream(storeFile);
									
									
									TRACER.debug("Sending RosettaNet business message");
									super.execute(inStr, httpPropertyStr, httpOutStr, httpOutputProperties);
									
									systemPropertyHandler.setProperty(HTTPSTATUS_RESPONSE, outputPropertyHandler.getProperty(HTTPSTATUS_RESPONSE));
								} catch (Exception ex) {
									TRACER.debug(ex);
									throw new VelnonexException(
											"Error sending/storing Mime message.", ex);
								}
							}
							
							// Writes the workflow variables and then the result. Write errors are
							// only traced, so the call still returns normally.
							try {
								systemPropertyHandler.writeAsXml(propertyOutputMessages[1]);
								outputMessages[0].write(outputMessage);
								outputMessages[0].flush();
								outputMessages[0].close();
								
							} catch (IOException ioExc) {
								TRACER.debug("Error writing to output stream.\n"
										+ ioExc.getMessage());
							}
							return;
						} else {
							try {
								// Input mode: the listener has already received the HTTP request,
								// and the input stream holds the raw MIME message.
								TRACER.debug("Input Connector...");
								
								TRACER.debug("Asynchronous Response in WF: "+propertyHandler.getBoolProperty(Options.ASYNC_WF_RESPONSE)); 
								
								/**
								 * check if an error was reported from the
								 * listener
								 */
								if (systemPropertyHandler
										.containsProperty("RN.UNP.exception")) {
									TRACER
											.debug("Error inside listener.");
									// The listener can pass a serialized exception in
									// RN.UNP.exception. Only a RosettaNetFailureException stops
									// processing here; any other kind is ignored and parsing
									// continues.
									RosettaNetGeneralException ex = RosettaNetUtils
											.deserializeException(systemPropertyHandler
													.getProperty("RN.UNP.exception"));
									if (ex instanceof RosettaNetFailureException) {
										throw ex;
									}
								}
								
								byte[] readBytes;
								
								try {
									readBytes = IBISUtilsHandler.readStream(inputMessages[0]).toByteArray();
								} catch (Exception ioExc) {
									throw new VelnonexException(ioExc.getMessage());
								}
								
								// Parsing sets the flags and ids in the instance fields that every
								// block below depends on. It also returns the business XML that is
								// the result unless a later block replaces it.
								byte[] parsedRnMessage = parseRosettaNetConnectorMimeMessage(
										readBytes, propertyHandler,
										systemPropertyHandler);

								/* send exceptions if necessary */
								if (!isException && !isRecAck && sendException) {

									// The exception message reuses the received headers and takes
									// its content from exceptionMessageDoc, because sendException
									// is set.
									TRACER.debug("Creating RosettaNet exception message... for "+messageTrackingID);
									// A single-byte stream makes createRosettaNetConnectorMessage
									// skip XML parsing, since its available() check treats one
									// byte as "no document".
									byte[] exceptionByte = new byte[1];

									OutputMessage outmessage = createRosettaNetConnectorMessage(
											new ByteArrayInputStream(
													exceptionByte),
											propertyHandler,
											systemPropertyHandler, false);

									MimeMessage mimeMsg = outmessage
											.getMimeMessage();

									FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
									mimeMsg.writeTo(bos);
									byte[] createdException = bos.toByteArray();

									TRACER.debug("Sending RosettaNet exception...");
									
									
									// With asynchronous responses the encoded exception is stored
									// in a workflow variable for a later output-connector run;
									// otherwise it is sent at once.
									if ( propertyHandler.getBoolProperty(Options.ASYNC_WF_RESPONSE)) {
										TRACER.debug("Async sending, storing exception data into wf-vars");
										systemPropertyHandler.setProperty(WfVars.ASYNC_WF_RESPONSE_MSG, 
												new String(Encoder.encode(createdException)));
									} else {

										InputStream[] inStrExc = new InputStream[1];
										inStrExc[0] = new FastByteArrayInputStream(
												createdException);
										super.execute(inStrExc, httpPropertyStr,
												httpOutStr, httpOutputProperties);
										
									}
									
									// The exception is archived under the error directory of the
									// received PIP. Archive failures are only traced.
									saveMessage(propertyHandler, pipCodeRetryField,
											this.messageTrackingID,
											RosettaNetConnector.EXCEPTION_MESSAGE,
											DEFAULT_ERROR_MESSAGE_DIR, createdException);
									
									// Records the error for this PIP code and tracking id in the
									// ID handler.
									rnId.setMessageTrackingIDError(pipCodeRetryField, this.messageTrackingID);

									// The workflow result becomes an Error document in place of
									// the parsed business XML.
									Document emptyDoc = DocumentHelper.createDocument();
									Element root = emptyDoc.addElement(RN_CON_DOC_ROOT_EL);
									Element error = DocumentHelper.createElement("Error");
									error.addElement(RN_CON_DOC_ERROR_MESSAGE_EL).setText("An error occurred processing a pip and an error message was sent to your business partner.");
									error.addElement(RN_CON_DOC_PIP_EL).setText(pipCodeRetryField);
									error.addElement(RN_CON_DOC_MESSAGE_TRACKING_ID_EL).setText(this.messageTrackingID);
									error.addElement(RN_CON_DOC_INSTANCE_ID_EL).setText(pipInstanceID);
									root.add(error);
									
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									XmlUtil.documentToOutputStream(emptyDoc, baos);
									parsedRnMessage = baos.toByteArray();								
								}

								/* send acknowledgement if necessary */
								if (!isException && !isRecAck && sendAck
										&& !errorOccurred) {

									// An acknowledgement is built only for a business message that
									// requested one and raised no error. Its content is created
									// from the stored digest and the acknowledgement schema.
									TRACER.debug("Creating AcknowledgeOfReceipt");
									// The one-byte stream again tells the builder that no XML
									// document accompanies the call.
									byte[] recAckByte = new byte[1];

									OutputMessage outmessage = createRosettaNetConnectorMessage(
											new ByteArrayInputStream(recAckByte),
											propertyHandler,
											systemPropertyHandler, false);

									MimeMessage mimeMsg = outmessage.getMimeMessage();

									FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
									mimeMsg.writeTo(bos);
									byte[] createdAck = bos.toByteArray();

									TRACER.debug("Sending AcknowledgeOfReceipt");

									// Asynchronous responses defer sending exactly as for
									// exceptions, using the same workflow variable.
									if ( propertyHandler.getBoolProperty(Options.ASYNC_WF_RESPONSE)) {
										TRACER.debug("Async sending, storing receipt data into wf-vars");
										
										systemPropertyHandler.setProperty(WfVars.ASYNC_WF_RESPONSE_MSG, 
												new String(Encoder.encode(createdAck)));
									} else {
									
										InputStream[] inStrAck = new InputStream[1];
										inStrAck[0] = new ByteArrayInputStream(createdAck);
										super.execute(inStrAck, httpPropertyStr,
												httpOutStr, httpOutputProperties);
									
									}  
									
									// The acknowledgement sent is archived in the output directory
									// of the received PIP.
									saveMessage(propertyHandler, pipCodeRetryField,
											this.messageTrackingID,
											RosettaNetConnector.ACKNOWLEDGE_MESSAGE,
											DEFAULT_OUTPUT_MESSAGE_DIR, createdAck);

								}

								/* save message if necessary (allready processed) */
								if (messAlreadyProc) {
									// The later acknowledgement and exception blocks run after
									// this one and overwrite parsedRnMessage when their flags are
									// set, so the last block that applies decides the result.
									Document emptyDoc = DocumentHelper
											.createDocument();
									Element root = emptyDoc.addElement(RN_CON_DOC_ROOT_EL);
									root.addElement("MessageAllreadyProcessed");
									root.addElement(RN_CON_DOC_UNIQUE_PIP_INSTANCE_EL).setText(pipCodeRetryField + "_" + pipInstanceID);
									root.addElement(RN_CON_DOC_MESSAGE_TRACKING_ID_EL).setText(this.messageTrackingID);

									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									XmlUtil.documentToOutputStream(emptyDoc, baos);
									parsedRnMessage = baos.toByteArray();
									
									TRACER.debug("Message already received. It won't be processed again.");
								}

								/* prepare result for received acknowledge */
								if (isRecAck) {

									// For a received acknowledgement, the tracking id reported is
									// the inReplyTo id, which names the original message that is
									// being acknowledged.
									Document emptyDoc = DocumentHelper.createDocument();
									Element root = emptyDoc.addElement(RN_CON_DOC_ROOT_EL);
									Element ackReceived = DocumentHelper.createElement("AcknowledgeReceived");
									ackReceived.addElement(RN_CON_DOC_UNIQUE_PIP_INSTANCE_EL).setText(pipCodeRetryField + "_" + pipInstanceID);
									root.addElement(RN_CON_DOC_MESSAGE_TRACKING_ID_EL).setText(this.inReplyToMessageTrackingID);
									root.add(ackReceived);
									
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									XmlUtil.documentToOutputStream(emptyDoc, baos);
									parsedRnMessage = baos.toByteArray();

								}

								/* save exception for further processing (workflow) */
								if (isException) {
									
									// For a received exception, the result carries a copy of its
									// service header, the exception document with an added
									// UniquePipInstance, and the inReplyTo tracking id.
									Document emptyDoc = DocumentHelper.createDocument();
									Element root = emptyDoc.addElement(RN_CON_DOC_ROOT_EL);
									
									root.add(this.recAckSerHeader.getRootElement().createCopy());
									Element exceptionDoc = exceptionMessageDoc.getRootElement().createCopy();
									exceptionDoc.addElement(RN_CON_DOC_UNIQUE_PIP_INSTANCE_EL).setText(pipCodeRetryField + "_" + pipInstanceID);
									root.addElement(RN_CON_DOC_MESSAGE_TRACKING_ID_EL).setText(this.inReplyToMessageTrackingID);
									root.add(exceptionDoc);
									
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									XmlUtil.documentToOutputStream(emptyDoc, baos);
									parsedRnMessage = baos.toByteArray();
									
								}

								// Output write errors are only traced, while the workflow
								// variables are still written afterwards.
								try {
									outputMessages[0].write(parsedRnMessage);
									outputMessages[0].flush();
									outputMessages[0].close();
								} catch (IOException ioExc) {
									TRACER.debug("Error writing to output stream.\n"
											+ ioExc.getMessage());
								}

								systemPropertyHandler
										.writeAsXml(propertyOutputMessages[1]);

							} catch (VelnonexException ex) {
								// VelnonexException passes through unchanged; anything else is
								// wrapped as "Error input connector".
								throw ex;
							} catch (Exception t) {
								// Any other failure is logged and wrapped as "Error input
								// connector".
								TRACER.log(t);
								throw new VelnonexException(
										"Error input connector", t);
							}
						} 
					} else {
						// The output stream array is missing, empty or has a null first element.
						throw new VelnonexException("MissingOutputMessage");
					}
				} else {
					// The property stream array is missing, empty or has a null first element.
					throw new VelnonexException("MissingPropertyMessage");
				}
			} else {
				// The input stream array is missing, empty or has a null first element.
				throw new VelnonexException("MissingInputMessage");
			}
		}

		/**
		 * Handles the parsing of a RosettaNet Connector message sent by a
		 * plugin connected to the other side.
		 * 
		 * @param mimeMessage
		 *            The byte[] representation of the imported mime message.
		 * @param propertyHandler
		 *            The configured input and output properties.
		 * @param wfvHandler
		 *            The current workflow variables.
		 * @return The input message without any RosettaNet
		 *         specific header/content information. A byte[] is returned
		 *         because the whole document has to be read to check the output
		 *         content.
		 * @throws VelnonexException
		 *             Thrown if an error which cannot be handled or told occurs.
		 */
		private byte[] parseRosettaNetConnectorMimeMessage(
				byte[] mimeMessage,
				IBISPropertyHandler propertyHandler,
				IBISPropertyHandler wfvHandler)
				throws VelnonexException {
			TRACER.debug("parseRosettaNetConnectorMimeMessage()");
			
			// The parser does its work when constructed; the last argument is
			// ValidateServiceContent, which defaults to true.
			RosettaNetMimeMessage rnMessage = new RosettaNetMimeMessage(propertyHandler,
					wfvHandler, rnId, mimeMessage, 
					propertyHandler.getBoolProperty(Options.VALIDATE_SERVICE_CONTENT, Defaults.VALIDATE_SERVICE_CONTENT));
			
			// Copies the parser results into fields read later by execute,
			// createRosettaNetConnectorMessage and createDeliveryHeader. A new parse replaces
			// every value left by the previous message.
			this.sendAck = rnMessage.isSendAcknowledge();
			this.isRecAck = rnMessage.isRecAck();
			this.isException = rnMessage.isException();
			this.errorOccurred = rnMessage.isErrorOccurred();
			this.sendException = rnMessage.isSendException();
			this.messAlreadyProc = rnMessage.isMessAlreadyProc();
			this.pipCodeRetryField = rnMessage.getPipCodeRetry();
			this.inReplyToMessageTrackingID = rnMessage.getInReplyToMessageTrackingID();
			this.messageTrackingID =  rnMessage.getMessageTrackingID();
			this.pipInstanceID = rnMessage.getPIPInstanceID();
			this.recAckDelHeader = rnMessage.getRecAckDelHeader();
			this.recAckSerHeader = rnMessage.getRecAckSerHeader();
			this.exceptionMessageDoc = rnMessage.getExceptionDoc();
			
			/**
			 * digest for receipt acknowledge if necessary
			 */
			if (sendAck) {
				// The digest is computed only if NonRepudiationAcknowledge.<pipCode> is true;
				// otherwise the acknowledgement is built with an empty digest.
				if (!propertyHandler.getBoolProperty("NonRepudiationAcknowledge." + rnMessage.getPIPCode())) {
					TRACER.debug("No repudiation of receipt acknowledge required " +
							"-> creation of digest is not necessary.");
					this.recAckDigest = "";
				} else {
					TRACER.debug("Creating digest for acknowledge of receipt.");
					// SHA-1 over the complete received MIME bytes fills a 20-byte buffer, which is
					// then encoded with Encoder into the string placed in the acknowledgement.
					Digest dig = new SHA1Digest();
					byte[] resBuf = new byte[dig.getDigestSize()];
					dig.update(mimeMessage, 0, mimeMessage.length);
					dig.doFinal(resBuf, 0);
					this.recAckDigest = new String(Encoder.encode(resBuf));
				}
			}
			
			try {
	   			ByteArrayOutputStream baos = new ByteArrayOutputStream();			
				// The parser's XML document is pretty-printed into bytes and returned as the
				// workflow result. Any failure becomes ErrorDuringMimeMessageParsing.
				XMLWriter writer = new XMLWriter(baos, XmlUtil.createPrettyPrintFormat( rnMessage.getVelnonexXML(), false) );
				writer.write(rnMessage.getVelnonexXML());
				writer.flush();
				return baos.toByteArray();
			} catch (Exception ex) {
				TRACER.error("Exception caught ...", ex);
				throw new VelnonexException("ErrorDuringMimeMessageParsing", ex);	
			}

		}

		/**
		 * Builds one outgoing message, either a business message from workflow XML or an
		 * acknowledgement or exception in reply to the parsed message. It reads sendAck,
		 * sendException, the received headers, exceptionMessageDoc and recAckDigest from the
		 * fields set by parsing, and returns the MIME message with its tracking and NoF data.
		 */
		private OutputMessage createRosettaNetConnectorMessage(
				InputStream xmlMessage,
				IBISPropertyHandler propertyHandler,
				IBISPropertyHandler wfvHandler,
				boolean withAttachments)
				throws VelnonexException {

			TRACER.debug("createRosettaNetConnectorMessage()");
			try {
				// Only logs the number of available bytes; an IOException here is traced and
				// ignored.
				TRACER.debug("createRosettaNetConnectorMessage-xml-message-l\u00e4nge:" + xmlMessage.available());
			} catch (IOException ioExc) {
				TRACER.debug(ioExc.getMessage());
			}
			
			OutputMessage outMessage = new OutputMessage();
			
			try {

				Document preambleDoc = null;
				Document delHeaderDoc = null;
				Document serHeaderDoc = null;
				Document serContentDoc = null;

				//test if a RosettaNetXML File is received
				Document document = null;				
				// The callers pass in-memory streams, where available() is the full remaining
				// length. A one-byte stream therefore means "acknowledgement or exception, no
				// workflow XML" and skips parsing.
				if (xmlMessage.available() != 1) {
					document = XmlUtil.getDocument(xmlMessage);

					Set<String> excludePrefixes = new HashSet<String>();
					excludePrefixes.add("xml");
					// Namespace declarations are removed so the fixed /RosettaNetXML/... paths
					// below can match.
					XmlUtil.removeAllDeclaratedNamespaces(document.getRootElement(), excludePrefixes);
					
					// Each child of the root is classified: PipCode is skipped, Preamble,
					// DeliveryHeader and ServiceHeader are copied as prebuilt parts, and any other
					// element becomes the service content. If several unknown elements are
					// present, the last one wins.
					for (Iterator<?> it = document.getRootElement().elements().iterator(); it.hasNext();) {
						Element el = (Element) it.next();
						String elementName = el.getName();
						
						TRACER.debug("Found elementName = " + elementName);
						
						if ("PipCode".equalsIgnoreCase(elementName)) {
							continue;
						} else if ("Preamble".equals(elementName)) {
							preambleDoc = DocumentHelper.createDocument();
							Node rootNode = document.selectSingleNode("/" + "RosettaNetXML" + "/" + "Preamble");
							preambleDoc.add(((Element) rootNode).createCopy());
							TRACER.debug("Got preamble from workflow.");
						} else if ("DeliveryHeader".equalsIgnoreCase(elementName)) {
							delHeaderDoc = DocumentHelper.createDocument();
							Node rootNode = document.selectSingleNode("/" + "RosettaNetXML" + "/" + "DeliveryHeader");
							delHeaderDoc.add(((Element) rootNode).createCopy());
							TRACER.debug("Got delivery header from workflow.");
						} else if ("ServiceHeader".equalsIgnoreCase(elementName)) {
							serHeaderDoc = DocumentHelper.createDocument();
							Node rootNode = document.selectSingleNode("/" + "RosettaNetXML" + "/" + "ServiceHeader");
							serHeaderDoc.add(((Element) rootNode).createCopy());
							TRACER.debug("Got service header from workflow.");
						} else {
							serContentDoc = DocumentHelper.createDocument();
							TRACER.debug("/" + "RosettaNetXML" + "/" + elementName);
							serContentDoc.add(el.createCopy());
							TRACER.debug("Got service content from workflow. Content name:" + elementName);
						}
					}
				}
				
				/**
				 * Building RosettaNet MIME message.
				 */
				RosettaNetMessage rnMessage = new RosettaNetMessage();
				
				String preambleHeader;
				// Uses the preamble supplied by the workflow if present, else generates one from
				// the configured schema.
				if (preambleDoc == null) {
					preambleHeader = rnMessage.createPreamble(getDtd(propertyHandler,PREAMBLE_HEADER, ""));	
				} else {
					preambleHeader = preambleDoc.asXML();
				}
				
				/**
				 * if a receipt acknowledge or an exception is sent add the
				 * respective message header (out of the RN message exception
				 * received)
				 */
				if (sendAck || sendException) {
					// When replying, copies of the received delivery and service headers replace
					// any headers the workflow XML supplied.
					delHeaderDoc = DocumentHelper.createDocument();
					delHeaderDoc.add(this.recAckDelHeader.getRootElement().createCopy());
					
					serHeaderDoc = DocumentHelper.createDocument();
					serHeaderDoc.add(recAckSerHeader.getRootElement().createCopy());
				} 
				
				String rosettaNetXmlPipCodeXpath = "/" + "RosettaNetXML" + "/" + "PipCode";
				String pipCode;
				//If none Service Header has been received, create a new one
				String serviceHeader;
				// Without a supplied service header a new one is generated, which requires a
				// non-empty RosettaNetXML/PipCode element. A missing or empty one throws
				// ShdrMissingPip.
				if (serHeaderDoc == null && document != null) {
					Node rosettaNetXmlPipCodeEl = document.selectSingleNode(rosettaNetXmlPipCodeXpath);
					
					if (rosettaNetXmlPipCodeEl == null) {
						throw new VelnonexException("ShdrMissingPip");
					}
					
					if ("".equalsIgnoreCase(rosettaNetXmlPipCodeEl.getText())) {
							throw new VelnonexException("ShdrMissingPip");
					}
					
					TRACER.debug("Creating new ServiceHeader...");
					pipCode = rosettaNetXmlPipCodeEl.getText();
					serviceHeader = rnMessage.createServiceHeaderString(
						getDtd(propertyHandler, SERVICE_HEADER, ""), pipCode, propertyHandler, wfvHandler);
						
				} else {
					// A supplied or received service header must contain a non-empty PIP code;
					// otherwise CreateShdrPiperr is thrown.
					TRACER.debug("Using received service header...");
					if (serHeaderDoc.selectSingleNode(PIP_CODE_NODE) == null || 
							"".equalsIgnoreCase(serHeaderDoc.selectSingleNode(PIP_CODE_NODE).getText()))  {
							throw new VelnonexException("CreateShdrPiperr");
					}
					pipCode = serHeaderDoc.selectSingleNode(PIP_CODE_NODE).getText();	
					
					// The tracking id of the given delivery header is passed on as the inReplyTo
					// id, so a reply refers to the message it answers; without one an empty string
					// is used.
					String instIdentXpath = "/DeliveryHeader/messageTrackingID/InstanceIdentifier";
					String inReplyToMessageTrackingID = "";
					
					if (delHeaderDoc != null && delHeaderDoc.selectSingleNode(instIdentXpath) != null) {
						inReplyToMessageTrackingID = delHeaderDoc.selectSingleNode(instIdentXpath).getText();
					}
					
					serviceHeader = rnMessage.parseServiceHeader(serHeaderDoc, getDtd(propertyHandler, SERVICE_HEADER, ""),
							pipCode, sendAck, sendException, propertyHandler, inReplyToMessageTrackingID);
				}
				
				// The finished service header string is parsed again so that its business action
				// code can be read for the retry data.
				Document serHeaderDocTmp = XmlUtil.getDocument(new StringReader(serviceHeader));
					
				// evaluateXPath tries the path without a namespace and then with the rn prefix, so
				// headers with or without a namespace both yield the code; it returns null when
				// neither matches.
				String res = evaluateXPath(serHeaderDocTmp,
					"/ServiceHeader/ProcessControl/ActivityControl/MessageControl/Manifest/ServiceContentControl/ActionIdentity/GlobalBusinessActionCode");
					
				outMessage.setGlobalBusinessActionCode(res);
					
				String deliveryHeader;
				// The delivery header must be created before the tracking id is read, because
				// getCurrentMessageTrackingID reflects the header this call just produced.
				deliveryHeader = createDeliveryHeader(delHeaderDoc, rnMessage, propertyHandler, pipCode);
					
				outMessage.setMessageTrackingID(rnMessage.getCurrentMessageTrackingID());
					
					/* If file is empty, no service content will be created */
				String serviceContent = "";
				// The service content is chosen in order of precedence: exception document, then
				// receipt acknowledgement, then the workflow's business content.
				if (sendException) {
					TRACER.debug("Service content of exception.");
					serviceContent = XmlUtil.serializePretty( exceptionMessageDoc );
				} else if (sendAck) {
					TRACER.debug("Service content of acknowledge.");		
					serviceContent = rnMessage.createReceiptAcknowledge(recAckDigest, getDtd(propertyHandler, RN_ACK, ""));
				} else {
					TRACER.debug("Service content of action message");
					
					if (serContentDoc == null)
					{	
						// With error checks on, missing business content throws CreateScontrerr.
						// With them off, the message is sent with an empty content part.
						if ( errorCheck ) {
							throw new VelnonexException("CreateScontrerr");
						} else {
							TRACER.debug(TRACE_ERROR_MESSAGE + IBISUtilsHandler.getErrorLangString("CreateScontrerr"));
						} 
					} else { 
						// The content is checked against the schema for its PIP, for example
						// PIP_DTD.3A4. The schema type defaults to DTD and validation follows
						// ValidateServiceContent.
						serviceContent = rnMessage.parseServiceContent(serContentDoc, 
								getDtd(propertyHandler, RN_PIP, pipCode),
								propertyHandler.getProperty("PIP_DTD_TYPE."+pipCode,SCHEMA_TYPE_DTD), 
								propertyHandler.getBoolProperty(Options.VALIDATE_SERVICE_CONTENT, Defaults.VALIDATE_SERVICE_CONTENT));
						
						// The generation date and the document identifier are kept for a possible
						// failure notification. If missing they are only traced and stay empty
						// strings.
						Node dateTimeStamp = serContentDoc.selectSingleNode("/*/thisDocumentGenerationDateTime/DateTimeStamp");
						
						if ( dateTimeStamp != null ) {
							outMessage.setThisDocumentGenerationDateTime(dateTimeStamp.getText());
						} else {
							TRACER.debug("Couldn't find the the following node: "
									+ "/*/thisDocumentGenerationDateTime/DateTimeStamp. This will be needed for the nof message.");
						}
						
						Node documentIdentifier = serContentDoc.selectSingleNode("/*/thisDocumentIdentifier/ProprietaryDocumentIdentifier");
						
						if ( documentIdentifier != null ) {
							outMessage.setThisDocumentIdentifier(documentIdentifier.getText());
						} else {
							TRACER.debug("Couldn't find the the following node: "
									+ "/*/thisDocumentIdentifier/ProprietaryDocumentIdentifier. This will be needed for the nof message.");
						}
						
						// Retry-related values are filled only for business messages. For
						// acknowledgements and exceptions they keep their empty defaults.
						outMessage.setPipCodeRetry(pipCode);
						outMessage.setVersionIdentifier(propertyHandler.getProperty("PIP_Version." + pipCode,""));
						outMessage.setMessageTrackingIDRetry(rnMessage.getCurrentMessageTrackingID());
						outMessage.setPipInstanceID(rnMessage.getCurrentInstanceId());
					}
				}
				// Attachments are added only when the caller asks for them, which execute does for
				// new business documents.
				outMessage.setMimeMessage(createRosettaNetConnectorMimeMessage(propertyHandler, wfvHandler,
					preambleHeader, deliveryHeader, serviceHeader, serviceContent, withAttachments));
				return outMessage;
			} catch (VelnonexException ex) { 
				// A VelnonexException passes through unchanged; any other failure is logged and
				// wrapped as ErrorDuringMimeMessageCreation.
				throw ex;
			} catch (Exception t) { 
				TRACER.log(t);
				throw new VelnonexException("ErrorDuringMimeMessageCreation", t);
			}
		} 
		
		/**
		 * Evaluates a xml document using a given xPath expression.
		 * @param srcNode The xml document to be evaluated.
		 * @param xpath The xPath expression as String.
		 * @return The result or <code> null </code>in case of error.
		 */
		static String evaluateXPath(Node srcNode, String xpath) {
			// Tries the path as given and, if nothing matches, inserts the rn prefix after every
			// slash and binds it to the fixed namespace URI. For example,
			// "/ServiceHeader/ProcessControl" becomes "/rn:ServiceHeader/rn:ProcessControl". When
			// neither form matches, the source document is traced.
			TRACER.debug("Evaluate xpath: "+xpath);
			Node node = srcNode.selectSingleNode(xpath);
			String res = null;
			if (node != null) {
				res =  node.getText();
			} else {
				xpath = xpath.replace("/", "/rn:");
				XPath xp = srcNode.createXPath(xpath);
				Map<String,String> nsMap = new HashMap<String,String>(1);
				nsMap.put("rn", "http://www.rosettanet.org/RNIF/V02.00");
				xp.setNamespaceURIs(nsMap);
				node = xp.selectSingleNode(srcNode);
				if (node != null) {
					res = node.getText();
				}
			}
			
			TRACER.debug("Result: "+res);
			
			if (res == null) {
				TRACER.debug(srcNode.asXML());
			}
			return res;
		}

		/**
		 * Assembles the nested MIME structure: four XML parts in a multipart/related body,
		 * optional attachments, optional encryption of the payload, optional signing of the whole
		 * body, and an outer message with version headers.
		 */
		private IBISMimeMessage createRosettaNetConnectorMimeMessage(IBISPropertyHandler ph, IBISPropertyHandler wfv,
				String preambleHeader, String deliveryHeader, String serviceHeader,
				String serviceContent, boolean withAttachments) throws Exception {
			KeyStore keyStore = null;
			// The key store is loaded from the RN.smime.keystore property, decoded with Encoder,
			// only when that property exists. Encryption and signing read their certificate and
			// key from it.
			IBISProperty keyStoreProperty = ph.get("RN.smime.keystore");
			if (keyStoreProperty != null) {
				keyStore = KeyStore.getInstance("JKS");
				keyStore.load(new ByteArrayInputStream(Encoder.decode(keyStoreProperty.getStringValue())), null);
			}
			String contentType = CONTENT_TYPE_APPLICATION_XML;
			// Each part gets the XML content type, its Content-Location name, a fresh Content-ID
			// from Misc.guid, and a transfer encoding chosen from its content, and is then
			// canonicalized.
			MimeBodyPart mbp1 = new MimeBodyPart();
			mbp1.setText(preambleHeader);
			mbp1.setHeader(CONTENT_TYPE, contentType);
			mbp1.setHeader(CONTENT_LOCATION_HEADER, PREAMBLE_HEADER);
			mbp1.setHeader(CONTENT_ID, Misc.guid());
			// MimeUtility inspects the part's data to choose the transfer encoding, so parts
			// holding non-ASCII text are encoded accordingly.
			mbp1.setHeader(CONTENT_TRANSFER_ENCODING, MimeUtility.getEncoding(mbp1.getDataHandler()));
			mbp1 = MIMEUtils.canonicalize(mbp1);
			MimeBodyPart mbp2 = new MimeBodyPart();
			mbp2.setText(deliveryHeader); 
			mbp2.setHeader(CONTENT_TYPE, contentType);
			mbp2.setHeader(CONTENT_LOCATION_HEADER, DELIVERY_HEADER);
			mbp2.setHeader(CONTENT_ID, Misc.guid());
			mbp2.setHeader(CONTENT_TRANSFER_ENCODING, MimeUtility.getEncoding(mbp2.getDataHandler()));
			mbp2 = MIMEUtils.canonicalize(mbp2);
			MimeBodyPart mbp3 = new MimeBodyPart();
			mbp3.setText(serviceHeader); 
			mbp3.setHeader(CONTENT_TYPE, contentType);
			mbp3.setHeader(CONTENT_LOCATION_HEADER, SERVICE_HEADER);
			mbp3.setHeader(CONTENT_ID, Misc.guid());
			mbp3.setHeader(CONTENT_TRANSFER_ENCODING, MimeUtility.getEncoding(mbp3.getDataHandler()));
			mbp3 = MIMEUtils.canonicalize(mbp3);
			MimeBodyPart mbp4 = new MimeBodyPart();
			mbp4.setText(serviceContent);
			mbp4.setHeader(CONTENT_TYPE, contentType);
			mbp4.setHeader(CONTENT_LOCATION_HEADER, SERVICE_CONTENT);
			mbp4.setHeader(CONTENT_ID, Misc.guid());
			mbp4.setHeader(CONTENT_TRANSFER_ENCODING, MimeUtility.getEncoding(mbp4.getDataHandler()));
			mbp4 = MIMEUtils.canonicalize(mbp4);
			// Inner part layout. Without encryption: preamble, delivery header, service header,
			// content. Encrypting everything: service header and content go inside the envelope.
			// Encrypting only the payload (RN.smime.crypt.payload): only the content goes inside.
			MimeMultipart multipart = new MimeMultipart("related");
			
			if (ph.getBoolProperty("RN.smime.crypt")) {
				if (!ph.getBoolProperty("RN.smime.crypt.payload")) {
					multipart.addBodyPart(mbp3);
				}
			} else {
				multipart.addBodyPart(mbp1);
				multipart.addBodyPart(mbp2);
				multipart.addBodyPart(mbp3);
			}
			multipart.addBodyPart(mbp4);
			
			// Two kinds of attachment are read from workflow variables. RNAttachment.<key> holds
			// document content and RNAttachmentFileName.<key> holds a file path. Both need
			// RNAttachmentContent-ID.<key> and take RNAttachmentContent-Type.<key>, defaulting to
			// application/octet-stream.
			if (withAttachments) {
				TRACER.debug("Apply attachments");
				String attPropName = "RNAttachment.";
				for (String name : wfv.getPropertyNames()) {
					if (!name.startsWith(attPropName)) {
						continue;
					}
					String attKey = name.substring(attPropName.length());
					TRACER.debug("Found attachment:"+attKey);
					String cid = wfv.getProperty("RNAttachmentContent-ID."+attKey);
					// An attachment without a Content-ID aborts the whole message, naming the
					// attachment key.
					if (cid == null || "".equals(cid)) {
						throw new VelnonexException("Missing RNAttachmentContent-ID for attachment "+attKey);
					}
					
					MimeBodyPart attPart = new MimeBodyPart();
                    attPart.setContentID(cid);
                    // The variable is cast to InternalDocumentProperty so its content can be
                    // streamed; a variable of another property type fails here.
                    InternalDocumentProperty attachmentContent = (InternalDocumentProperty) wfv.get(name);
                    StreamDataSource dat = new StreamDataSource(attachmentContent.getInputStream());
                    String attContentType = wfv.getProperty("RNAttachmentContent-Type."+attKey);
                    if (attContentType != null && !"".equals(attContentType)) {
                    	TRACER.debug("Apply content-type "+attContentType);
                    	dat.setMimeType(new MimeType(attContentType));
                    } else {
                        dat.setMimeType(new MimeType("application/octet-stream"));
                    }
                    attPart.setDataHandler(new DataHandler(dat));
                    attPart.setHeader("Content-Transfer-Encoding", MimeUtility.getEncoding(attPart.getDataHandler()));
					multipart.addBodyPart(attPart);
				}
				attPropName = "RNAttachmentFileName.";
				for (String name : wfv.getPropertyNames()) {
					if (!name.startsWith(attPropName)) {
						continue;
					}
					String attKey = name.substring(attPropName.length());
					TRACER.debug("Found attachment:"+attKey);
					String cid = wfv.getProperty("RNAttachmentContent-ID."+attKey);
					if (cid == null || "".equals(cid)) {
						throw new VelnonexException("Missing RNAttachmentContent-ID for attachment "+attKey);
					}
					MimeBodyPart attPart = new MimeBodyPart();
                    attPart.setContentID(cid);
                    String fileName = wfv.get(name).getStringValue();
                    // For example, key "1" needs RNAttachmentFileName.1 to hold a non-blank path;
                    // a blank one throws an error naming the key.
                    if (fileName.trim().length() == 0) {
                    	throw new VelnonexException("Missing RNAttachmentFileName for attachment "+attKey);
                    }
                    File file = new File(fileName);
                    TRACER.debug("Source file: "+file.getAbsolutePath());
                    StreamDataSource dat = new StreamDataSource(file);
                    String attContentType = wfv.getProperty("RNAttachmentContent-Type."+attKey);
                    if (attContentType != null && !"".equals(attContentType)) {
                    	TRACER.debug("Apply content-type "+attContentType);
                    	dat.setMimeType(new MimeType(attContentType));
                    } else {
                        dat.setMimeType(new MimeType("application/octet-stream"));
                    }
                    attPart.setDataHandler(new DataHandler(dat));
                    attPart.setHeader("Content-Transfer-Encoding", MimeUtility.getEncoding(attPart.getDataHandler()));
					multipart.addBodyPart(attPart);
				}
			}

			if (ph.getBoolProperty("RN.smime.crypt")) {
				TRACER.debug("Crypt message.");
				MimeBodyPart cryptedPayload = new MimeBodyPart();
				cryptedPayload.setContent(multipart);

				// The configured algorithm name is looked up in ENCRYPTION_ALGORITHMS, and its
				// index selects the matching entry of ENCRYPTION_ALGORITHMS_BC_MAP. An unknown
				// name falls back to entry 0.
				String alg = ph.getProperty("RN.smime.crypt.alg", MIMEUtils.ENCRYPTION_ALGORITHMS[0]);
				int idx = StringUtil.search(alg, MIMEUtils.ENCRYPTION_ALGORITHMS);
				if (idx == -1) {
					alg = MIMEUtils.ENCRYPTION_ALGORITHMS_BC_MAP[0]; // s/mime default
				} else {
					alg = MIMEUtils.ENCRYPTION_ALGORITHMS_BC_MAP[idx];	
				}

				// The recipient certificate is taken from the key store under
				// RN.smime.crypt.alias.
				SMIMEKeyHandler smimeKeyHandler = new SMIMEKeyHandler(null, 
						(X509Certificate) keyStore
								.getCertificate(ph.getProperty("RN.smime.crypt.alias", "")), 
						alg, null, null, null, null);
				cryptedPayload = IBISSMIME.envelopPart(cryptedPayload, smimeKeyHandler);
				cryptedPayload.setContentID(Misc.guid());
				// After encryption a new related multipart is built: preamble and delivery header
				// in clear, the service header in clear only for payload-only encryption, then the
				// enveloped part.
				multipart = new MimeMultipart("related");

				multipart.addBodyPart(mbp1);
				multipart.addBodyPart(mbp2);
				if (ph.getBoolProperty("RN.smime.crypt.payload")) {
					TRACER.debug("Crypting only payload.");
					multipart.addBodyPart(mbp3);
				}
				multipart.addBodyPart(cryptedPayload);
			}

			// The message body is wrapped in one part with a fresh Content-ID, so signing can
			// cover it as a single unit.
			MimeBodyPart rnMessage = new MimeBodyPart();
			rnMessage.setHeader("MIME-Version", "1.0");
			rnMessage.setContent(multipart);
			rnMessage.setContentID(Misc.guid());
			rnMessage.setDescription("RosettaNet Business Message");
			MimeMultipart rnMP = new MimeMultipart("related");
			String rntype = "multipart/related";
			if (ph.getBoolProperty("RN.smime.sign")) {
				TRACER.debug("Sign message.");
				rntype = "multipart/signed";
				PrivateKey pk;
				X509Certificate cert;
				try {
					// The signing key and certificate come from the key store under
					// RN.smime.sign.alias. Any failure, including the missing-key check just
					// below, surfaces as the generic "Failed to fetch private key" error.
					pk = (PrivateKey) keyStore.getKey(
							ph.getProperty("RN.smime.sign.alias", ""), 
							ph.getProperty("RN.smime.sign.password", "").toCharArray());
					if (pk == null) {
						throw new VelnonexException("SMIMEErrorPKNotFound");
					}
					cert = (X509Certificate) keyStore.getCertificate(ph.getProperty("RN.smime.sign.alias", ""));
				} catch (Exception t) {
					TRACER.log(t);
					throw new VelnonexException("Failed to fetch private key and certificate for sign out of properties.");
				}
				// The type=application/xml parameter is set on the body before signPart, so the
				// part handed to signing already carries it.
				ContentType type = new ContentType(multipart.getContentType());
				type.setParameter("type", "application/xml");
				rnMessage.setHeader(CONTENT_TYPE, type.toString());
				// SHA-1 is the default MIC algorithm; MD5 is used only when RN.smime.sign.micalg
				// matches "MD5".
				IBISSMIME.Digest micAlg = IBISSMIME.Digest.SHA1;
				if (ph.isProperty("RN.smime.sign.micalg", "MD5")) {
					micAlg = IBISSMIME.Digest.MD5;
				}
				TRACER.debug("RN.dumpUnsigned="+ph.getBoolProperty("RN.dumpUnsigned"));
				// When RN.dumpUnsigned is set and the controller exists, intermediate forms are
				// written to the temp directory with .dbg suffixes. Dump failures are only traced.
				if (ph.getBoolProperty("RN.dumpUnsigned") && IBISController.isControllerCreated()) {
					try {
						String dmpName = IBISController.getIBISTempDirectory()+ROSETTA_NET+
								IBISUtilsHandler.getCurrentDateAsString()+"-"+Misc.guid()+".dbg.tmp";
						TRACER.debug("Dumping unsigned to:"+dmpName);
						FileOutputStream fos = new FileOutputStream(dmpName);
						rnMessage.writeTo(fos);
						fos.close();
					} catch (Exception t) {
						TRACER.debug(t);
					}
				}
				MimeMultipart signedMessage = IBISSMIME.signPart(rnMessage, pk, cert, micAlg);
				// In the signed multipart, body part 1 holds the signature, and it gets its own
				// Content-ID.
				signedMessage.getBodyPart(1).setHeader(CONTENT_ID, Misc.guid());
				if (ph.getBoolProperty("RN.dumpUnsigned") && IBISController.isControllerCreated()) {
					try {
						String dmpName = IBISController.getIBISTempDirectory()+ROSETTA_NET+
								IBISUtilsHandler.getCurrentDateAsString()+"-"+Misc.guid()+".dbg.sig.tmp";
						TRACER.debug("Dumping unsigned Signed to:"+dmpName);
						FileOutputStream fos = new FileOutputStream(dmpName);
						signedMessage.writeTo(fos);
						fos.close();
					} catch (Exception t) {
						TRACER.debug(t);
					}
				}
				MimeBodyPart bp = new MimeBodyPart();
				bp.setContent(signedMessage);
				bp.setContentID(Misc.guid());
				rnMP.addBodyPart(bp);
				if (ph.getBoolProperty("RN.dumpUnsigned") && IBISController.isControllerCreated()) {
					try {
						String dmpName = IBISController.getIBISTempDirectory()+ROSETTA_NET+
								IBISUtilsHandler.getCurrentDateAsString()+"-"+Misc.guid()+".dbg.mp.tmp";
						TRACER.debug("Dumping unsigned MultiPart to:"+dmpName);
						FileOutputStream fos = new FileOutputStream(dmpName);
						rnMP.writeTo(fos);
						fos.close();
					} catch (Exception t) {
						TRACER.debug(t);
					}
				}
			} else {
				// Unsigned messages still get the type=application/xml parameter on the body part.
				rnMP.addBodyPart(rnMessage);
				ContentType type = new ContentType(multipart.getContentType());
				type.setParameter("type", "application/xml");
				rnMessage.setHeader(CONTENT_TYPE, type.toString());
			}
			IBISMimeMessage httpMessage = new IBISMimeMessage((Session) null);
			httpMessage.setContent(rnMP);
			httpMessage.setHeader("x-IS-Version", IBISVersion.getActualVersion().toString());
			httpMessage.setHeader("x-RN-Version", "RosettaNet/"+STANDARD_VERSION);
			httpMessage.setHeader("x-RN-Response-Type", "async");
			// saveChanges computes the outer headers, including the multipart boundary, before the
			// content type is read and extended with the type parameter.
			httpMessage.saveChanges();
			ContentType type = new ContentType(httpMessage.getContentType());
			// The type parameter announces multipart/signed or multipart/related, depending on
			// whether the message was signed.
			type.setParameter("type", rntype);
			httpMessage.setHeader(CONTENT_TYPE, type.toString());
			if (ph.getBoolProperty("RN.smime.sign") && 
					ph.getBoolProperty("RN.dumpUnsigned") && IBISController.isControllerCreated()) {
				try {
					String dmpName = IBISController.getIBISTempDirectory()+ROSETTA_NET+
							IBISUtilsHandler.getCurrentDateAsString()+"-"+Misc.guid()+".dbg.http.tmp";
					TRACER.debug("Dumping unsigned Signed to:"+dmpName);
					FileOutputStream fos = new FileOutputStream(dmpName);
					httpMessage.writeTo(fos);
					fos.close();
				} catch (Exception t) {
					TRACER.debug(t);
				}
			}
			return httpMessage;
		}
		
		/**
		 * Manages the creation of the RosettaNet delivery header. Depending
		 * on whether a received delivery header was imported from a mime
		 * message, a received delivery header is used or a new one is created.
		 * 
		 * @param delHeaderDoc
		 *            The received delivery header represented as a org.dom4j
		 *            Document.
		 * @param rnMessage
		 *            The rnMessage creation object to access the related
		 *            methods.
		 * @param propertyHandler
		 *            The configured input/output properties.
		 * @param pipCode
		 *            The PiP code of the current message.
		 * 
		 * @return A RosettaNet delivery header as a string.
		 * @throws VelnonexException
		 *             Thrown if an error occurs which cannot be handled or told.
		 */
		private String createDeliveryHeader(Document delHeaderDoc,
				RosettaNetMessage rnMessage,
				IBISPropertyHandler propertyHandler, 
				String pipCode)
				throws VelnonexException {

			// A new delivery header is generated only when none is given and sendAck is false.
			// Otherwise the given header, which for replies is the received one, is passed to
			// parseDeliveryHeader together with the acknowledge flag.
			TRACER.debug("createDeliveryHeader()...delHeaderDoc, rnMessage, propertyHandler, pipCode:"+pipCode);
			
			String deliveryHeader;
			
			if (delHeaderDoc == null && !sendAck) {
				TRACER.debug("No delivery header received. Creating new delivery header");
				delHeaderDoc = rnMessage.createDeliveryHeader(getDtd(propertyHandler, DELIVERY_HEADER, ""),
							pipCode, false, propertyHandler);
				deliveryHeader = rnMessage.parseDeliveryHeader(delHeaderDoc,
						getDtd(propertyHandler, DELIVERY_HEADER, ""), pipCode, sendAck, propertyHandler);
			} else {
				TRACER.debug("Using received delivery header...");
				deliveryHeader = rnMessage.parseDeliveryHeader( delHeaderDoc,
						getDtd(propertyHandler, DELIVERY_HEADER, ""),
						pipCode, sendAck, propertyHandler);
	
			}
			
			
		
			return deliveryHeader;
			
		}

		/**
		 * Helper method which returns a DTD according to the message part for
		 * which it should return the DTD.
		 * 
		 * @param propertyHandler
		 *            The configured input/output properties.
		 * @param messagePart
		 *            The part of the message for which to return the DTD.
		 * @param pipCode
		 * 			  The pip code. (Only necessary for a service content)
		 * 
		 * @return The InputSource representation of the DTD.
		 * @throws VelnonexException
		 *             Thrown if the DTD of a known message part is not
		 *             configured.
		 */
		protected static InputSource getDtd(IBISPropertyHandler propertyHandler,
				String messagePart, String pipCode)
				throws VelnonexException {
			
			// Each message part maps to a name property and a _BASE64 content property. For
			// example, PIP 3A4 reads PIP_DTD.3A4 and PIP_DTD.3A4_BASE64. An empty name or
			// undecodable content throws the part's NotConf error. An unrecognized part returns
			// empty data with an empty system id.
			TRACER.debug("getDtd()... messagePart:"+messagePart+" pipCode:"+pipCode);
			
			String dtdName = "";
			byte[] data = new byte [0];

			if (messagePart.equalsIgnoreCase(PREAMBLE_HEADER)) {
				dtdName = propertyHandler.getProperty("Preamble_DTD", "");
				data = Encoder.decode(propertyHandler.getProperty("Preamble_DTD_BASE64"));
				if ("".equalsIgnoreCase(dtdName) || data == null) {
					throw new VelnonexException("PrmbNotConf");
				}
			} else if (messagePart.equalsIgnoreCase(DELIVERY_HEADER)) {
				dtdName = propertyHandler.getProperty("DeliveryHeader_DTD","");
				data = Encoder.decode(propertyHandler.getProperty("DeliveryHeader_DTD_BASE64"));
				if ("".equalsIgnoreCase(dtdName) || data == null) {
					throw new VelnonexException("DhdrNotConf");
				}
			} else if (messagePart.equalsIgnoreCase(SERVICE_HEADER)) {
				dtdName = propertyHandler.getProperty("ServiceHeader_DTD","");
				data = Encoder.decode(propertyHandler.getProperty("ServiceHeader_DTD_BASE64"));
				if ("".equalsIgnoreCase(dtdName) || data == null) {
					throw new VelnonexException("ShdrNotConf");
				}
			} else if (messagePart.equalsIgnoreCase(RN_ACK)) {
				dtdName = propertyHandler.getProperty("ReceiptAck_DTD","");
				data = Encoder.decode(propertyHandler.getProperty("ReceiptAck_DTD_BASE64"));
				if ("".equalsIgnoreCase(dtdName) || data == null) {
					throw new VelnonexException("RecAckNotConf");
				}
			} else if (messagePart.equalsIgnoreCase(RN_EXCEPTION)) {
				dtdName = propertyHandler.getProperty("Exception_DTD","");
				data = Encoder.decode(propertyHandler.getProperty("Exception_DTD_BASE64"));
				if ("".equalsIgnoreCase(dtdName) || data == null) {
					throw new VelnonexException("ExcNotConf");
				}
			} else if (messagePart.equalsIgnoreCase(RN_NOF)) {
				dtdName = propertyHandler.getProperty("NotificationOfFailure_DTD","");
				data = Encoder.decode(propertyHandler.getProperty("NotificationOfFailure_DTD_BASE64"));
				if ("".equalsIgnoreCase(dtdName) || data == null) {
					throw new VelnonexException("NofNotConf");
				}
			} else if (messagePart.equalsIgnoreCase(RN_PIP)) {
				dtdName = propertyHandler.getProperty("PIP_DTD."+pipCode,"");
				data = Encoder.decode(propertyHandler.getProperty("PIP_DTD."+pipCode+"_BASE64",""));
				// Traces the decoded PIP schema text.
				TRACER.debug("schema: "+new String(data));
				if ("".equalsIgnoreCase(dtdName) || data == null) {
					throw new VelnonexException("PipNotConf", pipCode);
				}
			}
			
			// The system id is set to the configured name so the XML parser can resolve relative
			// references from it.
			InputSource source = new InputSource(new FastByteArrayInputStream(data));
			source.setSystemId(dtdName);
			return source;
		}
		
		/**
		 * Convenience method for saving a RosettaNet Connector MIME message
		 * below the configured working directory.
		 * 
		 * @param propertyHandler
		 *            The configured connector properties.
		 * @param pipCode
		 *            The PiP code of the current PiP.
		 * @param instanceID
		 *            The currently used instance ID of the current PiP.
		 * @param kindOfMessage
		 *            The kind of message to save. Use static members of this
		 *            class for the creation of this string.
		 * @param outputDir
		 *            The directory as a String where to save the message to.
		 * @param sentMessage
		 *            The message as a byte[].
		 */
		protected static void saveMessage(
				IBISPropertyHandler propertyHandler, 
				String pipCode,
				String instanceID, 
				String kindOfMessage, 
				String outputDir,
				byte[] sentMessage) {

			// Resolves the target file with the overload below and writes the bytes. Any failure,
			// including a path rejected by checkInsideDirectory, is only traced and never thrown
			// to the caller.
			try (OutputStream os = new FileOutputStream(saveMessage(propertyHandler, pipCode, instanceID, kindOfMessage, outputDir));) {
				os.write(sentMessage);
				os.flush();
			} catch (Exception exc) {
				TRACER.log(exc);
				TRACER.debug("Error saving sent message .");
			}
		}
		
		/**
		 * Convenience method for saving a RosettaNet Connector MIME message to
		 * a configured directory. If there is no such directory configured for
		 * output messages there will be created a directory in the working
		 * directory 
		 * 
		 * @param propertyHandler
		 *            The configured connector properties.
		 * @param pipCode
		 *            The PiP code of the current PiP.
		 * @param instanceID
		 *            The currently used instance ID of the current PiP.
		 * @param kindOfMessage
		 *            The kind of message to save. Use static members of this
		 *            class for the creation of this string.
		 * @param outputDir
		 *            The directory as a String where to save the message to.
		 * @return File to save outstream of message.
		 */
		protected static File saveMessage(
			IBISPropertyHandler propertyHandler,
			String pipCode,
			String instanceID,
			String kindOfMessage,
			String outputDir) {
			
			TRACER.debug("saveMessage()...pipCode:"+pipCode+
					" instanceID:"+instanceID+" kindOfMessage:"+kindOfMessage+
					" outputDir:"+outputDir);
			
			// Layout: <WorkingDirectory>/<pipCode>/<outputDir>/. For example, work/3A4/output/ for
			// a business message of PIP 3A4.
			String workingDir = propertyHandler.getProperty("WorkingDirectory","") + File.separator;
			String outputMessageDir = workingDir + pipCode + File.separator+ outputDir + File.separator;
			// Rejects a PIP code whose path would resolve outside the working directory.
			checkInsideDirectory(workingDir, outputMessageDir);
			
			File tmp = new File(outputMessageDir);
			// A new directory is created; an existing one is purged of files older than
			// RN.deleteArchiveMessagesDays, 14 by default. Files that cannot be deleted are only
			// warned about.
			if (!tmp.exists()) {
				tmp.mkdirs();
			} else {
				// delete existing messages older than parameter RN.deleteArchiveMessagesDays
				int days = propertyHandler.getIntProperty("RN.deleteArchiveMessagesDays",Defaults.INPUT_DELETE_MESSAGES_DAYS);
				TRACER.debug("Delete messages older than days: " + days);
				File[] oldFiles = tmp.listFiles(new OldFileFilter(days));

				for (File oldFile : oldFiles) {
					TRACER.debug("Remove timestamp: " + oldFile.lastModified() + " file: " + oldFile.getAbsolutePath());
					try {
					  Files.delete(oldFile.toPath());
          } catch(java.io.IOException e) {
					  TRACER.warn("Failed to delete file : " + oldFile);
          }
				}
			}

			StringBuilder fileName = new StringBuilder(outputMessageDir);
			// Names are padded to fixed columns, for example "NoF___…" padded to 21 characters,
			// then the date padded, then the instance id and ".msg".
			fileName.append(RosettaNetConnector.fillFilenamePart(kindOfMessage,20));
			fileName.append(RosettaNetConnector.fillFilenamePart(IBISUtilsHandler.getCurrentDateAsString(),16));
			fileName.append(instanceID);
			fileName.append(".msg");
			
			// The full name is checked again, since the instance id is appended unchecked and
			// could contain path separators.
			checkInsideDirectory(outputMessageDir, fileName.toString());
			
			TRACER.debug("Saving message to: "+fileName.toString());
			
			return new File(fileName.toString());
		}

		/**
		 * Makes sure that the given path resolves to a location below the given
		 * base directory.
		 * @param baseDir The base directory.
		 * @param path The path to check.
		 */
		private static void checkInsideDirectory(String baseDir, String path) {
			// Both paths are made canonical and compared by path components, so "/a/bc" is not
			// inside "/a/b". Failing either check, or failing to resolve the paths, throws
			// IllegalArgumentException.
			try {
				if (!new File(path).getCanonicalFile().toPath()
						.startsWith(new File(baseDir).getCanonicalFile().toPath())) {
					throw new IllegalArgumentException("Path is outside of directory " + baseDir + ": " + path);
				}
			} catch (IOException e) {
				throw new IllegalArgumentException("Cannot resolve path: " + path, e);
			}
		}

		/**
		 * Helper method making sure that every String is as long as the second
		 * parameter.
		 * @param data The String to fill up if necessary.
		 * @param columns The number of columns the String should have.
		 * @return The in length corrected String.
		 */
		private static String fillFilenamePart(String data, int columns) {
			StringBuilder buf = new StringBuilder(data);
			// The loop runs up to and including columns, so the result has at least columns+1
			// characters. For example, "NoF" with 20 columns gets 18 underscores for a length of
			// 21, while strings that are already longer stay unchanged.
			for (int i = buf.length(); i <= columns; i++) {
				buf.append("_");
			}
			return buf.toString();
		}

		/**
		 * Accepts files whose modification time is at or before a cutoff fixed when the filter is
		 * constructed.
		 */
		private static class OldFileFilter implements FileFilter {
			final long lowerLimit;

			public OldFileFilter(int days) {

				// The long literals keep the arithmetic in long. For example, 14 days gives
				// 1,209,600,000 ms, and 0 days sets the cutoff to now, accepting every existing
				// file.
				long olderThan = days * 24l * 60l * 60l * 1000l;
				TRACER.debug("File must be older than millis: " + olderThan);

				this.lowerLimit = System.currentTimeMillis() - olderThan;
				TRACER.debug("Filter lower limit: " + this.lowerLimit);

			}

			@Override
			public boolean accept(File file) {
				long lastModified = file.lastModified();
				// The comparison is inclusive, so a file modified exactly at the cutoff is
				// accepted for deletion.
				boolean res = lastModified <= lowerLimit;
				if (res) {
					TRACER.debug("Accept: " + lastModified);
				}

				return res;
			}
		}

		/**
		 * Helper class for handling a created RosettaNet Connector business
		 * message.
		 * 
		 */
		private static class OutputMessage {
			/**
			 * The built MIME message as returned by createRosettaNetConnectorMimeMessage.
			 */
			private IBISMimeMessage mimeMessage;
			/**
			 * These values default to empty strings because only business messages set them.
			 * Acknowledgements and exceptions leave them empty, and the retry and NoF elements
			 * then get empty text.
			 */
			String thisDocumentGenerationDateTime = "";
			String thisDocumentIdentifier = "";
			String messageTrackingIDRetry = "";
			String pipCodeRetry = "";
			String pipInstanceID = "";
			String versionIdentifier = "";
			/**
			 * Set for every built message, right after the delivery header is created, unlike the
			 * retry fields above.
			 */
			String messageTrackingID;
			String globalBusinessActionCode;

			/**
			 * Gets the pip instance ID of the created business message.
			 * 
			 * @return The pip instance ID as a String.
			 */
			public String getPipInstanceID() {
				return pipInstanceID;
			}

			/**
			 * Sets the pip instance ID of the created business message.
			 * 
			 * @param pipInstanceID
			 *            The pip instance ID as String.
			 */
			public void setPipInstanceID(String pipInstanceID) {
				this.pipInstanceID = pipInstanceID;
			}

			/**
			 * Gets the message tracking ID of the created business message.
			 * 
			 * @return The message tracking ID as a String.
			 */
			public String getMessageTrackingIDRetry() {
				return messageTrackingIDRetry;
			}

			/**
			 * Sets the message tracking ID of the created business message.
			 * 
			 * @param instanceIdRetry
			 *            The message tracking ID as a String.
			 */
			public void setMessageTrackingIDRetry(String instanceIdRetry) {
				this.messageTrackingIDRetry = instanceIdRetry;
			}

			/**
			 * Retrieves the PiP code of the created business message.
			 * 
			 * @return The PiP code of the current PiP.
			 */
			public String getPipCodeRetry() {
				return pipCodeRetry;
			}

			/**
			 * Sets the PiP code of the created business message.
			 * 
			 * @param pipCodeRetry
			 *            The PiP code.
			 */
			public void setPipCodeRetry(String pipCodeRetry) {
				this.pipCodeRetry = pipCodeRetry;
			}

			/**
			 * Gets the This Document Generation Date Time of the Service Content
			 * 
			 * @return The This Document Generation Date Time as a String.
			 */
			public String getThisDocumentGenerationDateTime() {
				return thisDocumentGenerationDateTime;
			}

			/**
			 * Sets the This Document Generation Date Time of the Service
			 * Content
			 * 
			 * @param thisDocumentGenerationDateTime
			 *            The This Document Generation Date Time of the Service
			 *            Content as a String.
			 */
			public void setThisDocumentGenerationDateTime(
					String thisDocumentGenerationDateTime) {
				this.thisDocumentGenerationDateTime = thisDocumentGenerationDateTime;
			}

			/**
			 * Gets the This Document Identifier of the Service Content
			 * 
			 * @return The This Document Identifier as a String.
			 */
			public String getThisDocumentIdentifier() {
				return thisDocumentIdentifier;
			}

			/**
			 * Sets the This Document Identifier of the Service Content
			 * 
			 * @param thisDocumentIdentifier
			 *            The This Document Identifier of the Service Content
			 *            as a String.
			 */
			public void setThisDocumentIdentifier(String thisDocumentIdentifier) {
				this.thisDocumentIdentifier = thisDocumentIdentifier;
			}

			/**
			 * Returns the created mime message.
			 * 
			 * @return The created Mime message.
			 */
			public IBISMimeMessage getMimeMessage() {
				return mimeMessage;
			}

			/**
			 * Sets the created mime message.
			 * @param mimeMessage The created mime message.
			 */
			public void setMimeMessage(IBISMimeMessage mimeMessage) {
				this.mimeMessage = mimeMessage;
			}

			/**
			 * Returns the version identifier of the created mime message.
			 * 
			 * @return The version identifier.
			 */
			public String getVersionIdentifier() {
				return versionIdentifier;
			}

			/**
			 * Sets the version identifier of the created mime message.
			 * 
			 * @param versionIdentifier
			 *            The version identifier.
			 */
			public void setVersionIdentifier(String versionIdentifier) {
				this.versionIdentifier = versionIdentifier;
			}

			/**
			 * Returns the message tracking id.
			 * 
			 * @return The message tracking id.
			 */
			public String getMessageTrackingID() {
				return messageTrackingID;
			}

			/**
			 * Sets the message tracking id.
			 * 
			 * @param messageTrackingID
			 *            The message tracking id.
			 */
			public void setMessageTrackingID(String messageTrackingID) {
				this.messageTrackingID = messageTrackingID;
			}

			/**
			 * Returns the global business action code.
			 * 
			 * @return The global business action code.
			 */
			public String getGlobalBusinessActionCode() {
				return globalBusinessActionCode;
			}

			/**
			 * Sets the global business action code.
			 * 
			 * @param globalBusinessActionCode
			 *            The global business action code.
			 */
			public void setGlobalBusinessActionCode(
					String globalBusinessActionCode) {
				this.globalBusinessActionCode = globalBusinessActionCode;
			}

		}

		@Override
		public Set<String> getModuleVariableNames() {
			// Adds the variables this connector reads or writes to the inherited names. Entries
			// ending in ".*" stand for the per-attachment keyed families.
			Set<String> varNames = super.getModuleVariableNames();
			varNames.add(WfVars.ASYNC_WF_RESPONSE_MSG);
			varNames.add("RN.UNP.exception");
			varNames.add("RNAttachmentNumber");
			varNames.add("RNAttachmentFileName.*");
			varNames.add("RNAttachment.*");
			varNames.add("RNAttachmentContent-ID.*");
			varNames.add("RNAttachmentContent-Type.*");
			return varNames;
		}

		@Override
		public List<IBISModuleVariableInfo> getModuleVariables(IBISPropertyHandler moduleProperties) {
			List<IBISModuleVariableInfo> varDefs = super.getModuleVariables(moduleProperties);

			// Listener connectors declare neither the asynchronous-response variable nor
			// RN.UNP.exception. Others declare RN.UNP.exception, and the async variable when
			// asynchronous responses are enabled.
			if (!moduleProperties.getBoolProperty("ListenerConnector")) {
				if (moduleProperties.getBoolProperty(Options.ASYNC_WF_RESPONSE)) {
					// A pure input connector writes the async variable, since it stores the
					// prepared acknowledgement or exception. Any other configuration reads it,
					// matching the output branch that sends and removes it.
					IBISModuleVariableInfo.UsageMode usageMode =
							moduleProperties.getBoolProperty("InputConnector") &&
							!moduleProperties.getBoolProperty("OutputConnector") ?
									IBISModuleVariableInfo.UsageMode.WRITE : IBISModuleVariableInfo.UsageMode.READ;
					varDefs.add(new IBISModuleVariableInfo(WfVars.ASYNC_WF_RESPONSE_MSG, usageMode));
				}
				varDefs.add(new IBISModuleVariableInfo("RN.UNP.exception"));
			}

			// Attachment variables are declared for every configuration, with [number] standing
			// for the attachment key used in the variable names.
			varDefs.add(new IBISModuleVariableInfo("RNAttachmentNumber", XsdConstants.QNAME_XSD_INT));
			varDefs.add(new IBISModuleVariableInfo("RNAttachmentFileName.[number]"));
			varDefs.add(new IBISModuleVariableInfo("RNAttachment.[number]", XsdConstants.QNAME_XSD_BASE64BINARY));
			varDefs.add(new IBISModuleVariableInfo("RNAttachmentContent-ID.[number]"));
			varDefs.add(new IBISModuleVariableInfo("RNAttachmentContent-Type.[number]"));

			return varDefs;
		}

}
