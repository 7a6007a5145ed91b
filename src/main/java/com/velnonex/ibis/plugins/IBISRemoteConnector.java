/*
 * Forwards plugin work and administrative requests from the server to a Remote Connector reached
 * over HTTP. Methods that send a request share one path: they read RemoteConnectorUrl (default
 * DEFAULT_RC_URL) and, except for the health check, TimeoutInterval (default "600") from a
 * property handler. They pass the URL through updateNewRCUrl and append an endpoint such as
 * /execute or /healthcheck. They then fill an RCConnectionData, let
 * IBISRemoteConnectorUtil.setHttpsProperties add HTTPS settings, and hand it to an
 * IBISRemoteConnectorUtil call. execute streams input and property messages as a multipart POST,
 * and IBISRemoteConnectorUtil writes the reply into the output streams. execute relies on the
 * handler kept by the IBISPropertyHandler constructor, while the other operations take their
 * handler as a parameter.
 */
package com.velnonex.ibis.plugins;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.ws.rs.core.Response;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.xmlrpc.XmlRpcClient;

/**
 * The main task of this class is to connect to a remote Connector,
 * to execute a job and return the result.
 * 
 * It processes input/output messages and hands them over to a Remote Connector,
 * that can be started on another machine.
 */
public class IBISRemoteConnector implements I_IBIS_SC_PluginInterface {
	
	/**
	 * Shared by the class and RemoteExecutionThread for all logging; two methods check
	 * isDebugEnabled first so their debug strings are only built when needed.
	 */
	static final IBISTracer TRACER = IBISTracer.getTracer(IBISRemoteConnector.class);
	/**
	 * Property keys read by setVariable(IBISPropertyHandler); REMOTE_CONNECTOR_URL is also read by
	 * every request method, and TIMEOUT_INTERVAL by all of them but the health check.
	 */
	public static final String TRUST_STORE = "SSLTrustStoreRemoteConnector";
	public static final String KEY_STORE = "SSLKeyStoreRemoteConnector";
	public static final String KET_STORE_PASSWORD = "SSLKeyStorePasswordRemoteConnector";
	public static final String REMOTE_CONNECTOR_URL = "RemoteConnectorUrl";
	public static final String TIMEOUT_INTERVAL = "TimeoutInterval";
	public static final String DEFAULT_RC_URL = "http://localhost:8585/rc";

	/**
	 * Filled by setVariable, which overwrites each of the three store fields only with a non-empty
	 * value, so a null or empty argument keeps the previous value.
	 */
	String trustStoreString;
	String keyStoreString;
	String keyStorePassword;
	/**
	 * Stays -1 when setVariable receives a null or empty timeout.
	 */
	long timeout = -1; //connection timeout to RemoteConnector
	/**
	 * Set by setVariable to the given URL, or to an empty string when that URL is null.
	 */
	String url;
	/**
	 * Stopped in finalize when it is non-null.
	 */
	RemoteExecutionThread thread;
	
	/**
	 * Read by the stream-based execute path for URL, timeout and HTTPS settings; only the
	 * IBISPropertyHandler constructor assigns it, so with any other constructor it is null there.
	 */
	IBISPropertyHandler propertyHandler;
	
	// set of old plugin class names mapped to new ones
	private static final Hashtable<String, String> oldPluginClassNames = new Hashtable<String, String>();
	static {
		// Keys are fully qualified plugin class names and values are the names to use instead; a
		// Hashtable rejects null keys and values, and a repeated put replaces the earlier entry.
		oldPluginClassNames.put("com.velnonex.ibis.plugins.file.FileConnector", "com.velnonex.ibis.plugins.IBISFileConnector");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.bmecat.BMEcat", "com.velnonex.ibis.plugins.IBISXMLXMLConverter");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.reflection.ReflectionConnector", "com.velnonex.ibis.plugins.IBISJavaReflectionConnector");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.joiner.IBISJoiner", "com.velnonex.ibis.plugins.IBISJoiner");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.inubitis.ISConnector", "com.velnonex.ibis.plugins.VelnonexISConnector");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.edi.IBISEDIXMLAdapter", "com.velnonex.ibis.plugins.IBISEDIXMLAdapter");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.edi.IBISXMLEDIAdapter", "com.velnonex.ibis.plugins.IBISXMLEDIAdapter");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.webservice.IBISWebServiceConnector", "com.velnonex.ibis.plugins.IBISWebServiceConnector");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.flat.IBISXMLFlatAdapter", "com.velnonex.ibis.plugins.IBISXMLFlatAdapter");
		// The key here equals the value of the previous entry, so one get on the flat package name
		// yields an intermediate name that is itself a key.
		oldPluginClassNames.put("com.velnonex.ibis.plugins.IBISXMLFlatAdapter", "com.velnonex.ibis.plugins.IBISFlatXMLAdapter");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.lookup.IBISLookupConverter", "com.velnonex.ibis.plugins.IBISLookupConverter");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupConverter", "com.velnonex.ibis.plugins.IBISComplexLookupConverter");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.xmlvalidator.IBISXMLValidator", "com.velnonex.ibis.plugins.IBISXMLValidator");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.reportdatacollector.IBISReportDataCollector", "com.velnonex.ibis.plugins.IBISReportDataCollector");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.ftp.FTPConnector", "com.velnonex.ibis.plugins.IBISFtpConnector");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.jca.JCAConnector", "com.velnonex.ibis.plugins.IBISJCAConnector");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.xmlformatter.IBISXMLFormatter", "com.velnonex.ibis.plugins.IBISXMLFormatter");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.workflowconnector.WorkflowConnector", "com.velnonex.ibis.plugins.WorkflowConnector");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.smime.IBISSMIME", "com.velnonex.ibis.plugins.IBISSMIME");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.xslt.IBISXMLXMLConverter", "com.velnonex.ibis.plugins.IBISXMLXMLConverter");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.db.DBConnector", "com.velnonex.ibis.plugins.IBISDBConnector");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.jms.JMSConnector", "com.velnonex.ibis.plugins.IBISJMSConnector");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.http.HTTPConnector", "com.velnonex.ibis.plugins.IBISHTTPConnector");
		// Key and value are equal here, so a lookup returns the same name.
		oldPluginClassNames.put("com.velnonex.ibis.plugins.compressor.IBISCompressor", "com.velnonex.ibis.plugins.compressor.IBISCompressor");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.encoder.IBISEncoder", "com.velnonex.ibis.plugins.IBISEncoder");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.csv.IBISCSVXMLAdapter", "com.velnonex.ibis.plugins.IBISCSVXMLAdapter");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.csv.IBISXMLCSVAdapter", "com.velnonex.ibis.plugins.IBISXMLCSVAdapter");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.sap.SapConnector", "com.velnonex.ibis.plugins.IBISSapConnector");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.execution.ExecutionConnector", "com.velnonex.ibis.plugins.IBISExecutor");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.foconverter.IBISFoConverter", "com.velnonex.ibis.plugins.IBISFoConverter");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.splitter.IBISSplitter", "com.velnonex.ibis.plugins.IBISSplitter");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.taskgenerator.TaskGenerator", "com.velnonex.ibis.plugins.TaskGenerator");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.mux.IBISMultiplexer", "com.velnonex.ibis.plugins.IBISMultiplexer");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.mail.MailConnector", "com.velnonex.ibis.plugins.IBISEmailConnector");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.backup.BackupConnector", "com.velnonex.ibis.plugins.IBISBackupConnector");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.demux.IBISDemultiplexer", "com.velnonex.ibis.plugins.IBISDemultiplexer");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.mime.IBISMIMEXMLAdapter", "com.velnonex.ibis.plugins.IBISMIMEXMLAdapter");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.mime.IBISXMLMIMEAdapter", "com.velnonex.ibis.plugins.IBISXMLMIMEAdapter");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.xmlenveloper.IBISXmlEnveloper", "com.velnonex.ibis.plugins.IBISXmlEnveloper");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.processdatalogger.IBISProcessDataLogger", "com.velnonex.ibis.plugins.IBISProcessDataLogger");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.thrower.IBISThrow", "com.velnonex.ibis.plugins.IBISThrow");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.compensate.IBISCompensate", "com.velnonex.ibis.plugins.IBISCompensate");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.empty.IBISEmpty", "com.velnonex.ibis.plugins.IBISEmpty");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.wait.IBISWait", "com.velnonex.ibis.plugins.IBISWait");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.terminate.IBISTerminate", "com.velnonex.ibis.plugins.IBISTerminate");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.assign.IBISAssign", "com.velnonex.ibis.plugins.IBISAssign");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.semantic.IBISSemantic", "com.velnonex.ibis.plugins.IBISSemantic");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.configuration.IBISConfiguration", "com.velnonex.ibis.plugins.IBISConfiguration");
		oldPluginClassNames.put("com.velnonex.ibis.plugins.datastreammodifier.IBISDataStreamModifier", "com.velnonex.ibis.plugins.IBISDataStreamModifier");
	}
	
	/**
	 * Set to true by stopRemoteConnector; no method here resets it.
	 */
	boolean shutdown;
	
	/**
	 * Leaves every field at its default: url and propertyHandler null, timeout -1.
	 */
	public IBISRemoteConnector(){
		//needed for dynamic instantiation of the plugin
	}
	
	/**
	 * Creates a RemoteConnector with the given URL.
	 * @param url
	 */
	public IBISRemoteConnector(String url){
		// Chains to the five-argument constructor with null stores, password and timeout, so
		// timeout stays -1.
		this(url, null);
	}
	
	/**
	 * Creates a RemoteConnector with the given URL and
	 * a Java Trust Store as encoded String.
	 * 
	 * @param url
	 * @param trustStoreString
	 */
	public IBISRemoteConnector(String url, String trustStoreString){
		// Passes null for key store, password and timeout; setVariable skips null values, so those
		// fields stay unset.
		this(url, trustStoreString, null, null, null);
	}
	
	/**
	 * Creates a RemoteConnector with the given URL, Java Trust Store, Java Key store, password for the Key store 
	 * as encoded String and a timeout to the Remote Connector.
	 * 
	 * 
	 * @param url The URL of the Remote Connector
	 * @param trustStoreString The encoded Trust store
	 * @param keyStoreString The encoded Key store
	 * @param keyStorePassword The password of the Key store
	 * @param timeout the connection timeout to the Remote Connector
	 */
	public IBISRemoteConnector(String url, String trustStoreString, String keyStoreString, String keyStorePassword, String timeout){
		// All values go through setVariable, which throws NumberFormatException from
		// Long.parseLong when timeout is non-empty but not numeric; propertyHandler stays null.
		setVariable(url, trustStoreString, keyStoreString, keyStorePassword, timeout);
	}
	
	/**
	 * Creates a RemoteConnector with the standard IBISPropertyHandler,
	 * in which the settings are saved.
	 * 
	 * @param propertyHandler
	 */
	public IBISRemoteConnector(IBISPropertyHandler propertyHandler){
		// Kept for the URL, timeout and HTTPS lookups of execute; setVariable copies the five
		// settings into fields right away.
		this.propertyHandler = propertyHandler;
		setVariable(propertyHandler);
	}
	
	protected void finalize() throws Throwable {
		// make sure that the thread is really finished, and not still running as zombie
		if(thread != null)
			thread.stop();
		super.finalize();
	}

	@Override
	public String getSystemConnectionIdentifier(String moduleId,
			String moduleName, IBISPluginPropertyHandler propertyHandler)
		throws VelnonexException {
		// Throws for every argument, so callers get a VelnonexException instead of an identifier.
		throw new VelnonexException("FunctionNotYetImplemented", "getSystemConnectionIdentifier");
	}

	@Override
	public void execute(InputStream[] inputMessages,
			InputStream[] propertyMessages, OutputStream[] outputMessages,
			OutputStream[] propertyOutputMessages) throws VelnonexException {
		// IOException is logged here and rethrown as VelnonexException.
		// VelnonexException from the call still reaches the caller.
		try{
			callRemoteConnector(inputMessages, propertyMessages, outputMessages, propertyOutputMessages);
		} catch (IOException e){
			TRACER.error("Error while executing Remote Connector" + e);
			throw new VelnonexException("Error while executing Remote Connector", e);
		}
	}
	
	
	/**
	 * Builds the multipart request for execute from the propertyHandler field and sends it;
	 * IOException and VelnonexException from building or sending go back to execute.
	 */
	private void callRemoteConnector(InputStream[] inputMessages,
			           InputStream[] propertyMessages, OutputStream[] outputMessages,
			           OutputStream[] propertyOutputMessages) throws IOException, VelnonexException {
		// The URL comes from the field handler, not a parameter, so that field must be set through
		// the IBISPropertyHandler constructor before execute runs.
		String rcUrl = propertyHandler.getProperty(IBISRemoteConnector.REMOTE_CONNECTOR_URL,
				IBISRemoteConnector.DEFAULT_RC_URL);
		// If old version of RC is used, then update URL
		rcUrl = updateNewRCUrl(rcUrl);
		rcUrl = rcUrl + "/execute";
		
		// Parsed with Integer.parseInt further down; a non-numeric value throws
		// NumberFormatException, which execute passes on unchanged because it only catches
		// IOException.
		String connTimeOut = propertyHandler.getProperty(IBISRemoteConnector.TIMEOUT_INTERVAL, "600");
		
		// create entity
		MultipartEntityBuilder entitybuilder = MultipartEntityBuilder.create();
		entitybuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		
		// The four array lengths go out as text parts before any stream; output arrays contribute
		// only their length, never data. For example, 2 inputs, 1 property, 1 output and 0 output
		// properties send 2, 1, 1 and 0.
		entitybuilder.addPart("inSize", new StringBody(Integer.toString(inputMessages.length), ContentType.TEXT_PLAIN));
        entitybuilder.addPart("inPropSize", new StringBody(Integer.toString(propertyMessages.length), ContentType.TEXT_PLAIN));
        entitybuilder.addPart("outSize", new StringBody(Integer.toString(outputMessages.length), ContentType.TEXT_PLAIN));
        entitybuilder.addPart("outPropSize", new StringBody(Integer.toString(propertyOutputMessages.length), ContentType.TEXT_PLAIN));
        
        // Every input shares the part name message and differs only by file name message0,
        // message1 and so on, so part order carries the index; with two inputs the parts are
        // message0 then message1.
        for (int i = 0; i < inputMessages.length; i++) {
        	InputStreamBody inputStreamBody = new InputStreamBody(inputMessages[i], "message" + i);
        	entitybuilder.addPart("message", inputStreamBody);
        }
        
        // Properties follow the messages in the same way, under the name property with file names
        // property0, property1 and so on. InputStreamBody reads its stream only when the entity is
        // written, so the streams must stay open until the request is sent.
        for(int i = 0; i < propertyMessages.length; i++) {
        	InputStreamBody inputStreamBody = new InputStreamBody(propertyMessages[i], "property" + i);
        	entitybuilder.addPart("property", inputStreamBody);
        }
        
        HttpEntity multiPartHttpEntity = entitybuilder.build();
		
		RCConnectionData connData = new RCConnectionData();
		connData.setServerURL(rcUrl);
		connData.setConnectionTimeOut(Integer.parseInt(connTimeOut));
		connData.setEntity(multiPartHttpEntity);
		connData.setHttpMethod("POST");
		
		// HTTPS settings from the same handler are applied last, after URL, timeout, entity and
		// method are set.
		IBISRemoteConnectorUtil.setHttpsProperties(propertyHandler, connData);
		
		// Sends the request and writes the reply into outputMessages and propertyOutputMessages;
		// how the reply is split across those streams is decided inside IBISRemoteConnectorUtil.
		IBISRemoteConnectorUtil.execute(connData, outputMessages, propertyOutputMessages);
	}
	
	// Check if old version of RC is used or not, i.e., we are updating to the newer version or not
	private String updateNewRCUrl(String rcUrl) {
		// If old version of RC is used as the using ThinClientRemoteConnector, then update URL to point to RC folder
		if (rcUrl.contains("axis/services/ThinClientRemoteConnector")) {
			rcUrl = rcUrl.replace("axis/services/ThinClientRemoteConnector", "rc");
		}
		
		return rcUrl;		
	}
	
	/**
	 * Only sets the shutdown flag and logs; it sends no request and returns true in every case.
	 * callRemoteConnector with operation stop is what calls the remote /stop endpoint.
	 */
	public boolean stopRemoteConnector() {
		TRACER.warn("stopRemoteConnector:");
		shutdown = true;
		return true;
	}

	/**
	 * Asks the Remote Connector to test a connection for the named plugin by posting the class
	 * name and the whole serialized handler to /testpluginconnection. Alias credentials are
	 * resolved first because they are written into the handler that saveToString serializes.
	 */
	public void testConnection(String className, IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
		TRACER.debug("testConnection: for remote execution, pluginName = " +
				className); 
		// The general alias wins; the WebDAV alias is used only when no general alias is selected
		// and className equals WebDAV Connector, ignoring case.
		if (propertyHandler.getBoolProperty("IsAliasSelected") && StringUtil
				.isSet(propertyHandler.getProperty("Alias"))) {
			// get the data using alias selected
			String alias = propertyHandler.getProperty("Alias", "");
			// Adds AliasUserName and AliasPassword to the caller's own handler, so the caller
			// still sees them after the call; an unknown alias leaves the handler unchanged.
			getPasswordManagerData(propertyHandler, alias);
		} else if (className.equalsIgnoreCase("WebDAV Connector") && (propertyHandler.getBoolProperty
				("webdav.AliasLogin")) && StringUtil.isSet(propertyHandler.getProperty("webdav.AliasName"))) {
			// get the data using alias selected for webdav
			String alias = propertyHandler.getProperty("webdav.AliasName");
			getPasswordManagerData(propertyHandler, alias);
		}
		
		String rcUrl = propertyHandler.getProperty(
				IBISRemoteConnector.REMOTE_CONNECTOR_URL,
				IBISRemoteConnector.DEFAULT_RC_URL);
		rcUrl = updateNewRCUrl(rcUrl);
		rcUrl = rcUrl + "/testpluginconnection";
		
		String connTimeOut = propertyHandler.getProperty(IBISRemoteConnector
				.TIMEOUT_INTERVAL, "600");
        
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("className", className));
		// saveToString runs after the alias lookup, so resolved credentials travel inside this
		// parameter.
		params.add(new BasicNameValuePair("propertyHandler",
				propertyHandler.saveToString()));
		
		RCConnectionData connData = new RCConnectionData();
		connData.setServerURL(rcUrl);
		connData.setConnectionTimeOut(Integer.parseInt(connTimeOut));
		connData.setParams(params);
		connData.setHttpMethod("POST");
		
		IBISRemoteConnectorUtil.setHttpsProperties(propertyHandler, connData);
		
        IBISRemoteConnectorResponse resp =
        		IBISRemoteConnectorUtil.testPluginConnection(connData);
		// A null response counts as success; only a non-null response whose status is not 200
		// fails, with the remote status message in the exception text.
		if (null != resp && resp.getStatusCode() != Response.Status.OK.getStatusCode()) {
			throw new VelnonexException("Test Plugin connection failed:" +
					resp.getStatusMessage());
		}
    }
	
	/**
	 * Looks up stored credentials for alias through the server's configuration data facade and
	 * copies user name and password into the handler. It returns that same handler object, and
	 * both callers here ignore the return value.
	 */
	private IBISPluginPropertyHandler getPasswordManagerData(
			IBISPluginPropertyHandler propertyHandler, String alias) {
		PasswordManagerData pmData = ServerComponentRegistry.getInstance()
				  .getDataFacade().getConfigurationDataFacade()
				  .getPasswordDataFromAlias(alias);
		if (null != pmData) {
			propertyHandler.setProperty("AliasUserName", pmData.getUserName());
			propertyHandler.setProperty("AliasPassword", pmData.getPassword());
		}
		return propertyHandler;
	}
	
	/**
	 * Posts the watchdog settings to /configurewatchdog, copying the four form values from the
	 * handler without defaults. The reply is not inspected, so only an exception from
	 * callRemoteConnector reports failure.
	 */
	public void configureWatchDog(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
		TRACER.debug("Start : configureWatchDog: "); 
		
		String rcUrl = propertyHandler.getProperty(
				IBISRemoteConnector.REMOTE_CONNECTOR_URL,
				IBISRemoteConnector.DEFAULT_RC_URL);
		// If old version of RC is used, then update URL
		rcUrl = updateNewRCUrl(rcUrl);
		rcUrl = rcUrl + "/configurewatchdog";
		
		String connTimeOut = propertyHandler.getProperty(IBISRemoteConnector.TIMEOUT_INTERVAL, "600");
        
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("ServerUrl", propertyHandler.getProperty("ServerUrl")));
		params.add(new BasicNameValuePair("WatchDogPort", propertyHandler.getProperty("WatchDogPort")));
		params.add(new BasicNameValuePair("PingTime", propertyHandler.getProperty("PingTime")));
		// This value is sent as stored, before updateNewRCUrl, while the request itself goes to
		// the rewritten URL.
		params.add(new BasicNameValuePair("RemoteConnectorUrl", 
				propertyHandler.getProperty("RemoteConnectorUrl")));
		
		boolean isHttps = false;
		
		RCConnectionData connData = new RCConnectionData();
		connData.setServerURL(rcUrl);
		connData.setConnectionTimeOut(Integer.parseInt(connTimeOut));
		// Plain HTTP is the default here; setHttpsProperties, called afterwards with the same
		// handler, may replace it.
		connData.setHttps(isHttps);
		connData.setParams(params);
		connData.setHttpMethod("POST");
		
		IBISRemoteConnectorUtil.setHttpsProperties(propertyHandler, connData);
		
		IBISRemoteConnectorUtil.callRemoteConnector(connData);
	}
	
	
	/**
	 * Uploads each file in fileMap as a binary part named by its map key and POSTs them to
	 * /updateJars. Returns true, held in needRestart, only when the status is 200; any other
	 * status returns false.
	 */
	public boolean uploadJars (IBISPropertyHandler propertyHandler,
			Map<String, File> fileMap) throws VelnonexException {
		TRACER.debug ("updateJars:");

		IBISRemoteConnectorResponse response = null;
		boolean needRestart = false;

		String rcUrl = propertyHandler.getProperty(
				IBISRemoteConnector.REMOTE_CONNECTOR_URL,
				IBISRemoteConnector.DEFAULT_RC_URL);
		// If old version of RC is used, then update URL
		rcUrl = updateNewRCUrl(rcUrl);
		rcUrl = rcUrl + "/updateJars";
		
		// create entity
		MultipartEntityBuilder entitybuilder = MultipartEntityBuilder.create();
		entitybuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		
		// Keys are used as part names as they stand, and an empty map sends a body with no parts.
		// FileBody reads each file only when the entity is written, so the files must exist until
		// the call returns.
		for (Map.Entry<String, File> entry : fileMap.entrySet()) {
			entitybuilder.addPart(entry.getKey(), new FileBody(entry.getValue(),
					ContentType.DEFAULT_BINARY));
		}
		
		HttpEntity multiPartHttpEntity = entitybuilder.build();
		
		RCConnectionData connData = new RCConnectionData();
		connData.setServerURL(rcUrl);
		connData.setConnectionTimeOut(Integer.parseInt(propertyHandler
				.getProperty(IBISRemoteConnector.TIMEOUT_INTERVAL, "600")));
		connData.setHttps(false);
		connData.setHttpMethod("POST");
		connData.setEntity(multiPartHttpEntity);
		
		IBISRemoteConnectorUtil.setHttpsProperties(propertyHandler, connData);
		
		response = IBISRemoteConnectorUtil.callRemoteConnector(connData);
		// response must be non-null here, since getStatusCode is called on it without a check.
		if(response.getStatusCode() != 200) return needRestart; // HTTP_OK == 200
		
		needRestart = true;
		
		return needRestart;
	}
	
	/**
	 * Runs the health check against the settings in oldPH, wrapped in an
	 * IBISPluginPropertyHandler. A failing check throws RemoteConnectionTestFailed before the
	 * final exception is reached, so the two cases differ by message.
	 */
	public void updateKeyStore (IBISPropertyHandler oldPH) throws VelnonexException {
		TRACER.debug("updateKeyStore: try test connection with old settings");
		testConnection(new IBISPluginPropertyHandler(oldPH));
		TRACER.debug ("updateKeyStore: ... the test connection with old settings was OK");
		
		throw new VelnonexException("Functionality to be implemented in the revamped remote connector");
	}
	
	/**
	 * Sends GET /buildbranch through callRemoteConnector and returns the reply data as a string;
	 * on success the value is also logged.
	 */
	public String getBuildBranch (IBISPluginPropertyHandler ph) throws VelnonexException {
		TRACER.debug ("getBuildBranch:");
		String s = "";
		try {
			// Any failure, including a null result from toString(), is rethrown as VelnonexException
			// with the original message and cause.
			s = callRemoteConnector(ph, "getBuildBranch").toString();
		}
		catch(Exception ex) {
			TRACER.debug("getBuildBranch: ignore", ex);
			throw new VelnonexException(ex.getMessage(), ex);
		}
		
		TRACER.debug ("getBuildBranch: version = " + s);
		return s;
	}
	
	/**
	 * Asks /ibisToolsJarSize and turns the reply into a property handler. A plain number becomes
	 * the single property ibis_tools.jar; e.g. the reply 00512 gives the value 512 after
	 * Long.parseLong and Long.toString. Any other text, even a number with spaces, is read as a
	 * serialized handler.
	 */
	public IBISPropertyHandler getIbisToolsJarSize (IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
		String value = callRemoteConnector(propertyHandler, "getIbisToolsJarSize").toString();
		IBISPropertyHandler pH;
		try {
			// answer is a plain size of ibis_tools.jar
			long l = Long.parseLong(value);
			pH = new IBISPropertyHandler();
			pH.setProperty(new StringProperty("ibis_tools.jar", Long.toString(l)));
		} catch(NumberFormatException ex) {
			// answer is a serialized property handler
			pH = new IBISPropertyHandler(new StringReader(value));
		}
		return pH;
	}
	
	/**
	 * Sends a GET to one of four endpoints chosen by operation, ignoring case: stop, restart,
	 * getBuildBranch to /buildbranch and getIbisToolsJarSize to /ibisToolsJarSize. Returns the
	 * reply's response data, or an empty string when no operation matches and no request is made.
	 */
	public Object callRemoteConnector (IBISPluginPropertyHandler propertyHandler, String operation) throws VelnonexException {
		TRACER.debug("callRemoteConnector: operation = " + operation);
		
		String remoteConnectorUrl = propertyHandler.getProperty(
				IBISRemoteConnector.REMOTE_CONNECTOR_URL,
				IBISRemoteConnector.DEFAULT_RC_URL);
		// If old version of RC is used, then update URL
		remoteConnectorUrl = updateNewRCUrl(remoteConnectorUrl);
		
		// Parsed before the operation is matched, so a non-numeric TimeoutInterval throws
		// NumberFormatException even for an unknown operation.
		String connTimeOut = propertyHandler.getProperty(IBISRemoteConnector.TIMEOUT_INTERVAL, "600");
		
		// HTTP by default; each branch calls setHttpsProperties after setting the URL, and that
		// call may switch to HTTPS.
		boolean isHttps = false;
		
		RCConnectionData connData = new RCConnectionData();
		connData.setConnectionTimeOut(Integer.parseInt(connTimeOut));
		connData.setHttps(isHttps);
		connData.setHttpMethod("GET");
		
		IBISRemoteConnectorResponse response = null;
		
		if("stop".equalsIgnoreCase(operation)) {
			remoteConnectorUrl = remoteConnectorUrl + "/stop";
			
			connData.setServerURL(remoteConnectorUrl);
			
			IBISRemoteConnectorUtil.setHttpsProperties(propertyHandler, connData);
			
			response = IBISRemoteConnectorUtil.callRemoteConnector(connData);
		} else if("restart".equalsIgnoreCase(operation)) {
			remoteConnectorUrl = remoteConnectorUrl + "/restart";
			
			connData.setServerURL(remoteConnectorUrl);
			
			IBISRemoteConnectorUtil.setHttpsProperties(propertyHandler, connData);
			
			response = IBISRemoteConnectorUtil.callRemoteConnector(connData);
		} else if ("getBuildBranch".equalsIgnoreCase(operation)) {
			remoteConnectorUrl = remoteConnectorUrl + "/buildbranch";
			
			connData.setServerURL(remoteConnectorUrl);
			
			IBISRemoteConnectorUtil.setHttpsProperties(propertyHandler, connData);
			
			response = IBISRemoteConnectorUtil.callRemoteConnector(connData);
		} else if ("getIbisToolsJarSize".equalsIgnoreCase(operation)) {
			remoteConnectorUrl = remoteConnectorUrl + "/ibisToolsJarSize";
			
			connData.setServerURL(remoteConnectorUrl);
			
			IBISRemoteConnectorUtil.setHttpsProperties(propertyHandler, connData);
			
			response = IBISRemoteConnectorUtil.callRemoteConnector(connData);
		}
	    
	    // Only a matched operation sets response; its data object is returned unchanged, with no
	    // status check here.
	    if(null != response) {
	    	return response.getResponseData();
	    }
		
	    // unknown operation
	    return "";
	}




	/**
	 * Decodes store with Encoder.decode and loads it as a JKS key store. Null or empty input
	 * returns null instead of a key store, so callers must check the result.
	 */
	public static KeyStore createKeyStore(String store) throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {
		if(TRACER.isDebugEnabled())
			TRACER.debug("createKeyStore: store length = " + (store != null ? store.length() : 0));
		KeyStore ks = null;
		if(store != null && ! store.isEmpty()) {
			ks = KeyStore.getInstance("jks");
			// A null password is passed, so the store's integrity is not checked against a
			// password while loading.
			ks.load(new ByteArrayInputStream(Encoder.decode(store)), null);
		}
		return ks;
	}
	
	/**
	 * Health check of the Remote Connector itself: a GET to /healthcheck that reads no
	 * TimeoutInterval. Every exception inside, including the status failure thrown below, is
	 * wrapped again as RemoteConnectionTestFailed with its cause kept.
	 */
	@Override
	public void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
		TRACER.debug("testConnection: to remote connector");
		
		try{
			// first check the connection to the remote connector
			TRACER.debug("testConnection: call ... ");
		
			String remoteUrl = propertyHandler.getProperty (IBISRemoteConnector.REMOTE_CONNECTOR_URL,
														    IBISRemoteConnector.DEFAULT_RC_URL);
			
			remoteUrl = updateNewRCUrl(remoteUrl);
		
			remoteUrl = remoteUrl + "/healthcheck";
			
			
			RCConnectionData connData = new RCConnectionData();
			connData.setServerURL(remoteUrl);
			connData.setHttpMethod("GET");
			connData.setHttps(false);
			
			IBISRemoteConnectorUtil.setHttpsProperties(propertyHandler, connData);
		
			IBISRemoteConnectorResponse resp = IBISRemoteConnectorUtil.callRemoteConnector(connData);
			
			// As in the plugin test, a null response passes and any non-200 status fails.
			if(null != resp && resp.getStatusCode() != Response.Status.OK.getStatusCode()) {
				throw new VelnonexException("RemoteConnectionTestFailed");
			}
			
			if(null != resp) {
				TRACER.debug("testConnection: ... call OK" + resp.getResponseData());
			}
		}
		catch(Exception ex) {
			TRACER.error("testConnection: ", ex);
			throw new VelnonexException("RemoteConnectionTestFailed", ex);
		}
	}
	
	/**
	 * Reads the five settings without defaults and passes them to the string overload, so that
	 * overload's null and empty rules apply to each one.
	 */
	private void setVariable(IBISPropertyHandler propertyHandler){
		setVariable(propertyHandler.getProperty(REMOTE_CONNECTOR_URL), propertyHandler.getProperty(TRUST_STORE), propertyHandler.getProperty(KEY_STORE), propertyHandler.getProperty(KET_STORE_PASSWORD), propertyHandler.getProperty(TIMEOUT_INTERVAL));
	}
	
	/**
	 * url is always replaced, with an empty string when remoteUrl is null, while the store,
	 * password and timeout fields change only for non-empty values. For example, timeout "30" sets
	 * 30, and a null timeout keeps the previous value, which is -1 for a new object.
	 */
	private void setVariable(String remoteUrl, String trustStoreString, String keyStoreString, String keyStorePassword, String timeout){
		TRACER.debug("setVariable: ");
		if(remoteUrl != null)
			this.url = remoteUrl;
		else
			this.url = "";
		if(trustStoreString != null && ! trustStoreString.isEmpty()) {
			this.trustStoreString = trustStoreString;
		}
		if(keyStoreString != null && ! keyStoreString.isEmpty()) {
			this.keyStoreString = keyStoreString;
		}
		if(keyStorePassword != null && ! keyStorePassword.isEmpty()) {
			this.keyStorePassword = keyStorePassword;
		}
		if(timeout != null && ! timeout.isEmpty()) {
			// A non-numeric timeout throws NumberFormatException here, after url and the stores
			// are already set, leaving the object partly updated.
			this.timeout = Long.parseLong (timeout);
		}
		if(TRACER.isDebugEnabled())
			TRACER.debug("setVariable: url = " + remoteUrl + ", trustStoreString = " + trustStoreString + ", keyStoreString set = " + (keyStoreString != null && ! keyStoreString.isEmpty()));
	}
	
	/**
	 * Decodes keyStoreData and writes the bytes to the file path name, overwriting any existing
	 * file. Failures are only logged and name is returned in every case, so a returned name does
	 * not prove the file was written.
	 */
	public static String saveKeyStore(String name, String keyStoreData){
		TRACER.debug("saveKeyStore: name = " + name);
		try{
			ByteArrayInputStream stream = new ByteArrayInputStream(Encoder.decode(keyStoreData));
	
			FileOutputStream out = new FileOutputStream(name);
			IBISPluginStreamUtils.readStream(stream, out);
			out.close();
		}catch (Exception e) {
			TRACER.error("saveKeyStore", e);
		}
		return name;
	}
	
	/**
	 * Runs one XML-RPC call on its own thread and hands the outcome back through returnVector,
	 * which is also the monitor notified when the call ends.
	 */
	static class RemoteExecutionThread extends Thread {
		Vector args;
		Vector returnVector;
		XmlRpcClient client;
		
		public RemoteExecutionThread(Vector args, Vector returnVector, XmlRpcClient client){
			this.args = args;
			this.returnVector = returnVector;
			this.client = client;
		}
		
		public void run(){
			TRACER.debug("run: ");
			try {
				TRACER.debug("run: args = " + args);
				// The remote result is cast to Vector and appended, so returnVector keeps any
				// entries it already held; a non-Vector result throws ClassCastException and takes
				// the error path.
				returnVector.addAll((Vector)client.execute("ThinClientRemoteConnector.execute", args));
			} catch (Exception e) {
				// On any failure the vector holds the exception as its only element, so a waiter
				// can tell success from failure by checking for an Exception element.
				returnVector.clear();
				returnVector.add(e);
			}
			
			TRACER.debug("run: remote call finished");
			
			// notify must run while holding the lock on returnVector, the object a waiter waits
			// on; it wakes a single waiting thread.
			synchronized (returnVector) {
				returnVector.notify();
			}
		}
	}
}
