package com.velnonex.ibis.plugins.inubitis;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.utils.IBISServerConnection;
import com.velnonex.ibis.plugins.IBISBaseConnector;
import com.velnonex.ibis.plugins.I_IBIS_KeymanagerInterface;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.inubitis.local.ISConnectorLocalCaller;
import com.velnonex.ibis.plugins.inubitis.remote.ISConnectorOutputHandler;
import com.velnonex.ibis.plugins.inubitis.remote.ISConnectorRemoteCaller;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISComplexWrapper;
import com.velnonex.ibis.server.IBISContext;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISInterfaceHandler;
import com.velnonex.ibis.server.IBISMsgInterfaceHandler;
import com.velnonex.ibis.server.IBISSecInterfaceHandler;
import com.velnonex.ibis.server.I_IBISInterfaceHandler;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.servlets.IBISXmlRpcServlet;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandlerUtil;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.ContentDisposition;
import org.apache.http.message.BasicNameValuePair;
import org.restlet.data.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Besides executing, the plugin answers system connection queries (identifier, server details,
 * resource settings, connection test) and key manager queries, all read from the same module
 * properties.
 */
public class ISConnector extends IBISBaseConnector implements I_IBIS_SC_PluginInterface, I_IBIS_KeymanagerInterface {
	
	private final Logger logger = LoggerFactory.getLogger(ISConnector.class);
	
	public static final String ERROR_WITHIN_VELNONEX_IS_CONNECTOR = "Error within VELNONEX IS Connector";
	
	/**
	 * Directory that passive input reads files from; initDirectoryFields sets it to the user
	 * directory plus workflow, the lowercased workflow name and import, and downloadFileInternal
	 * overwrites it with the export directory.
	 */
	protected String myWorkflowImportDirectory;
	
	/**
	 * Directory that passive output mode writes files to; initDirectoryFields sets it next to the
	 * import directory.
	 */
	protected String myWorkflowExportDirectory;
	
	/**
	 * Turns remote workflow results into output messages and output variables; final, so each
	 * instance keeps the handler its constructor chose.
	 */
	private final ISConnectorOutputHandler isConnectorOutputHandler;
	
	/**
	 * Creates its own output handler.
	 */
	public ISConnector() {
		isConnectorOutputHandler = new ISConnectorOutputHandler();
	}
	
	/**
	 * Uses the given output handler instead of creating one; it is stored as passed.
	 */
	public ISConnector(final ISConnectorOutputHandler theISConnectorOutputHandler) {
		isConnectorOutputHandler = theISConnectorOutputHandler;
	}

	/** 
	 * {@inheritDoc}
	 * 
	 * @see com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface#getSystemConnectionIdentifier(java.lang.String, java.lang.String, com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler)
	 */
	@Override
	public String getSystemConnectionIdentifier(final String moduleId, final String moduleName, final IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
		// The identifier is built by appending to this prefix: with ServerURL set it becomes
		// INUBITIS_URL_ plus the host name from getHostName, otherwise with Login user1 it becomes
		// INUBITIS_Login_user1, and with neither the module id is appended directly.
		String scIdentifier = "INUBITIS_";
		
		// Determine for the given module (id) the currently linked system connection and compute the unique identifier of the system connection.
		
		String serverName = propertyHandler.getProperty("ServerURL");
		// An empty URL counts as absent, so modules without a server fall through to the login or
		// the module id.
		if ((serverName != null) && (!serverName.equalsIgnoreCase(""))) {
			scIdentifier += "URL_" + getHostName(serverName);
		} else {
			// no server name given, use the login name if present
			String loginName = propertyHandler.getProperty("Login");
			// Only null is checked here, so an empty login still yields INUBITIS_Login_ with
			// nothing after it.
			if (loginName != null) {
				scIdentifier += "Login_" + loginName;
			} else {
				scIdentifier += moduleId;
			}
		}
		logger.debug("getSystemConnectionIdentifier: return scIdentifier={}", scIdentifier);
		return scIdentifier;
	}
	

	/** 
	 * {@inheritDoc}
	 * 
	 * @see com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface#getSystemConnectionServerDetails(com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler)
	 */
	@Override
	public HashMap<String, String> getSystemConnectionServerDetails(final IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
		// Return the server details as table/map.
		HashMap<String, String> serverDetails = new HashMap<>();
		// serverUrl is only put when the URL is set, so the computeIfAbsent below can fill in a
		// fallback.
		if (StringUtil.isSet(propertyHandler.getProperty("ServerURL"))) {
			serverDetails.put("serverUrl", propertyHandler.getProperty("ServerURL"));
		}
		// userName is put even when Login is absent, so it may map to null.
		serverDetails.put("userName", propertyHandler.getProperty("Login"));
		
		// Without a URL, serverUrl becomes Login_ plus the user name, for example Login_user1, or
		// Login_null when no login exists; updateSystemConnectorResourceSettings uses the same
		// shape.
		serverDetails.computeIfAbsent("serverUrl", __ -> "Login_" + serverDetails.get("userName"));
		
		return serverDetails;
	}

	/** 
	 * {@inheritDoc}
	 * 
	 * @see com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface#updateSystemConnectorResourceSettings(java.util.HashMap, com.velnonex.ibis.utils.property.type.MapProperty)
	 */
	@Override
	public HashMap<String, String> updateSystemConnectorResourceSettings(final HashMap<String, String> linkedSCDetails, final MapProperty resourceSettingsProperty) throws VelnonexException {
		// Walks every resource setting by index and copies only ServerURL and Login into the given
		// map, which is changed in place and returned.
		List<String> settingsList = resourceSettingsProperty.getPropertyNames();
		for (int i = 0; i < settingsList.size(); i++) {
			String propertyName = settingsList.get(i);
			IBISProperty property = resourceSettingsProperty.get(propertyName);
			String propertyValue = property.getStringValue();
			logger.debug("{}.)found propertyName={}, propertyValue={}", i, propertyName, propertyValue);
				
			// Later entries overwrite earlier ones under the same key; any other property name is
			// ignored.
			if ("ServerURL".equals(propertyName)) {
				linkedSCDetails.put("serverUrl", propertyValue);
			}
			if ("Login".equals(propertyName)) {
				linkedSCDetails.put("userName", propertyValue);
			}
		} // end for

		// The fallback applies only when neither the incoming map nor the settings supplied
		// serverUrl; a URL already present in linkedSCDetails is kept.
		linkedSCDetails.computeIfAbsent("serverUrl", __ -> "Login_" + linkedSCDetails.get("userName"));
		
		return linkedSCDetails;
	}

	/** 
	 * {@inheritDoc}
	 * 
	 * @see com.velnonex.ibis.plugins.I_IBIS_KeymanagerInterface#getActiveKeys(com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler)
	 */
	@Override
	public List<Key> getActiveKeys(final IBISPluginPropertyHandler modulePropertyHandler) {
		// Collects at most two keys, each tied to the module's ServerURL; a null handler gives an
		// empty list.
		final List<Key> myKeys = new ArrayList<>();
		if (modulePropertyHandler != null) {
			// The SSLKeyStore entry is reported only when its path is non-empty and the client
			// auth option is anything but aliasText; this entry carries no password property name.
			if (!modulePropertyHandler.getProperty("SSLKeyStore", "").isEmpty()) {
				
				String clientAuthOption = modulePropertyHandler.getProperty("SSLClientAuthOption", "");
				if (! "aliasText".equals(clientAuthOption)) {
					myKeys.add(new I_IBIS_KeymanagerInterface.Key("SSLKeyStore", null, modulePropertyHandler.getProperty("ServerURL")));
				}
			}
			// The client auth keystore is reported together with its password property name,
			// unless the server auth option is aliasText.
			if (! modulePropertyHandler.getProperty("SSLKeyStoreClientAuth", "").isEmpty()) {
				
				String serverAuthOption = modulePropertyHandler.getProperty("SSLServerAuthOption", "");
				if (! "aliasText".equals(serverAuthOption)) {
					myKeys.add(new I_IBIS_KeymanagerInterface.Key("SSLKeyStoreClientAuth", "SSLKeyStoreClientAuthPassword", modulePropertyHandler.getProperty("ServerURL")));
				}
			}
		}
		return myKeys;
	}

	private boolean isLocalConnection(String serverURL, String myLocalHostAddress) {
		boolean isLocalConnection = false;
		if (serverURL.contains("localhost") || serverURL.contains(myLocalHostAddress)) {
			isLocalConnection = true;
			// The localhost position is preferred; the host address is searched only when
			// localhost is absent.
			int tmpIndex = serverURL.indexOf("localhost");
			if (tmpIndex == -1) {
				tmpIndex = serverURL.indexOf(myLocalHostAddress);
			}
			if (tmpIndex != -1) {
				int portIndex = serverURL.indexOf(":", tmpIndex);
				if (portIndex != -1) {
					int portEndIndex = serverURL.indexOf("/", portIndex);
					if (portEndIndex != -1) {
						String serverURLPort = serverURL.substring(portIndex + 1, portEndIndex);
						
						Set<Integer> serverPorts = this.fetchServerPorts();
						try {
							// A port outside the server's own ports turns the result back to
							// false, so another process on the same host is called remotely.
							if (!serverPorts.contains(Integer.parseInt(serverURLPort))) {
								isLocalConnection = false;
							}
							logger.debug("Different portNr's ... no local connection");
						} catch (NumberFormatException e) {
							logger.error("Invalid port format in serverURLPort: " + serverURLPort, e);
						}
					}
				}
			}
		}
		return isLocalConnection;
	}
	
	/**
	 * Returns the ports known to IBISServerConnection, or a one-element set holding the XML-RPC
	 * servlet port when none are known, so the port check always has something to compare against.
	 */
	private Set<Integer> fetchServerPorts() {
		Set<Integer> serverPorts = IBISServerConnection.getServerPorts();
		
		// fall back to the XML-RPC port if no server ports are known
		return serverPorts.isEmpty() ? Set.of(IBISXmlRpcServlet.myServerXmlRpcPortNr) : serverPorts;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void execute(final InputStream[] inputMessages, final InputStream[] propertyMessages, final OutputStream[] outputMessages, final OutputStream[] propertyOutputMessages) throws VelnonexException {
		logger.debug("execute");
		// checkPropertyMessages covers indices 0 and 1; index 2 is read just below as well, so the
		// array must hold at least three entries.
		checkPropertyMessages(propertyMessages);
		// Every mode writes to outputMessages[0], so a missing first output stream is rejected
		// before any work is done.
		if ((outputMessages == null) || (outputMessages.length == 0) || (outputMessages[0] == null)) {
			throw new VelnonexException("MissingOutputMessage");
		}
		IBISPluginPropertyHandler moduleProperties = new IBISPluginPropertyHandler(propertyMessages[0]);
		// Names must be initialized first, because initDirectoryFields looks the workflow up by
		// myWorkflowName and fails with MissingWorkflowWithName when neither the engine nor the
		// local test workflows know it.
		initializeModuleAndWorkflowNames(moduleProperties, propertyMessages[2]);
		initDirectoryFields();
		
		// Resolved once per call and used only for the local connection check.
		String myLocalHostAddress = getMyLocalHostAddress();
		String serverURL = moduleProperties.getProperty("ServerURL", "");
		// A configured ServerURL selects active mode; without one the module works as a passive
		// file connector in the else branch.
		if (StringUtil.isSet(serverURL)) {
			logger.debug("velnonex IS Connector in active mode");
			// SOAP servlet URLs are cut back to their base so that the REST path can be appended.
			serverURL = adaptServerUrl(serverURL);

			//overwriting servlet name
			String serverISConURL = serverURL + "/ibis/rest/isconnector";
			boolean isLocalConnection = isLocalConnection(serverISConURL, myLocalHostAddress);
			// Case-insensitive scheme check that decides whether SSL settings are attached to the
			// remote request.
			boolean isHTTPS = serverURL.toLowerCase().startsWith("https");

			final String workflowName = moduleProperties.getProperty("WorkflowName");
			final String connectorName = moduleProperties.getProperty("SystemConnectorName");
			String loginName = "";
			String password = "";
			// Credentials come from the password manager when an alias is selected and set, and an
			// unknown alias leaves both as empty strings; otherwise Login and Password are read
			// directly and may be null.
			if (moduleProperties.getBoolProperty("IsAliasSelected")
					&& StringUtil.isSet(moduleProperties.getProperty("Alias"))) {
				final String alias = moduleProperties.getProperty("Alias", "");
				final PasswordManagerData pmData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(alias);
				if (pmData != null) {
					loginName = pmData.getUserName();
					password = PropertyHelper.decipherPassword(pmData.getPassword());
				}
			} else {
				loginName = moduleProperties.getProperty("Login");
				password = moduleProperties.getProperty("Password");
			}
			
			// For local runs the security, base and message handlers are combined behind one
			// I_IBISInterfaceHandler dynamic proxy whose calls go to IBISComplexWrapper; it stays
			// null for remote connections.
			I_IBISInterfaceHandler myComplexHandler = null;
			if (isLocalConnection) {
				IBISSecInterfaceHandler mySecHandler = new IBISSecInterfaceHandler();
				IBISInterfaceHandler myIbisHandler = new IBISInterfaceHandler();
				IBISMsgInterfaceHandler myMsgHandler = new IBISMsgInterfaceHandler();

				//OK pic together the interface handler
				final IBISComplexWrapper complexWrapper = new IBISComplexWrapper(mySecHandler,
						myIbisHandler, myMsgHandler);

				myComplexHandler = (I_IBISInterfaceHandler)Proxy.newProxyInstance(
						Thread.currentThread().getContextClassLoader(),
						new Class[]{I_IBISInterfaceHandler.class},
						complexWrapper);
			}
			logger.debug("ServerURL = {} --- loginName = {} --- workflowName = {} --- connectorName = {} --- myLocalHostAddress = {} --- isLocalConnection = {}",
					serverURL, loginName, workflowName, connectorName, myLocalHostAddress, isLocalConnection);
			// The proxy gets a context with the current user's name and user id 0; this depends on
			// the proxy created under the same condition above.
			if (isLocalConnection) {
				IBISContext myContext = new IBISContext();
				myContext.setUserName(CurrentUser.getName());
				myContext.setUserId(0L);
				myComplexHandler.setContext(myContext);
			}
			// Active mode only acts when WorkflowExecute is set; otherwise execute returns without
			// writing any output.
			if (moduleProperties.getBoolProperty("WorkflowExecute")) {
				// Check for workflow execution on remote engine or workflow-engine instance coded within this plugin! 
				logger.debug("isWorkflowExecute == true");
				
				// propertyMessages[1] carries the workflow variables; the connector's own entries
				// (user name, test client id, the connector, variable and section stacks with
				// their numbered entries, the current section id and the thread name) are removed
				// before the variables reach the target workflow.
				IBISPropertyHandler workflowSystemProperties = new IBISPropertyHandler(propertyMessages[1]);
				workflowSystemProperties.removeProperty("ISUserName");
				workflowSystemProperties.removeProperty("_hidden.ISTestClientUID");
				workflowSystemProperties.removeProperty("_hidden.ISWFConnectorStack");
				// The pattern also removes numbered entries such as _hidden.ISWFConnectorStack.0,
				// not just the plain key.
				IBISPropertyHandlerUtil.removePropertiesByNamePatternMatch(workflowSystemProperties, "_hidden.ISWFConnectorStack\\.[\\d]+");
				workflowSystemProperties.removeProperty("_hidden.ISWFConnectorVarStack");
				IBISPropertyHandlerUtil.removePropertiesByNamePatternMatch(workflowSystemProperties, "_hidden.ISWFConnectorVarStack\\.[\\d]+");
				workflowSystemProperties.removeProperty("_hidden.ISWFConnectorSectionStack");
				IBISPropertyHandlerUtil.removePropertiesByNamePatternMatch(workflowSystemProperties, "_hidden.ISWFConnectorSectionStack\\.[\\d]+");
				workflowSystemProperties.removeProperty("_hidden.ISWFConnector.SectionID.current");
				// The thread name is read before its removal because the local caller needs it.
				final String wfThreadName = workflowSystemProperties.getProperty("_hidden.ISWFThreadName");
				workflowSystemProperties.removeProperty("_hidden.ISWFThreadName");
				logger.debug("workflowSystemProperties={}", workflowSystemProperties);
				if (! isLocalConnection) {
					// ISTagName is dropped only for the remote call; local execution keeps it.
					workflowSystemProperties.removeProperty("ISTagName");
					
					logger.debug("call remote process engine for workflow execution ...");
					// workflowName and moduleName are sent both in the query string and as form
					// parameters below.
					serverISConURL = serverISConURL + "?workflowName="+ workflowName +"&moduleName="+ connectorName;
					
					final ISRestInput input = new ISRestInput();
					input.setHttpMethod("POST");
					input.setServerURL(serverISConURL);
					input.setUserName(loginName);
					input.setPassword(password);
					List<BasicNameValuePair> inputParams = new ArrayList<BasicNameValuePair>();
					inputParams.add(new BasicNameValuePair("type", "workflowExecute"));
					inputParams.add(new BasicNameValuePair("workflowName", workflowName));
					inputParams.add(new BasicNameValuePair("moduleName", connectorName));
					// inputMessageSize gives the receiver the message count, and inputMessages
					// holds all messages as one XStream-serialized attachment list from
					// getAttachments.
					inputParams.add(new BasicNameValuePair("inputMessageSize", String.valueOf(inputMessages.length)));
					inputParams.add(new BasicNameValuePair("inputMessages", getAttachments(inputMessages)));
					// The remaining variables travel as text in the variables parameter.
					inputParams.add(new BasicNameValuePair("variables", workflowSystemProperties.saveToString()));
					input.setParams(inputParams);
					input.setHttps(isHTTPS);
					// setHttpsInput also sets the https flag, so the line above matters only for
					// plain http.
					if (isHTTPS) {
						this.setHttpsInput(moduleProperties, input);
					}
					this.setTimeout(moduleProperties, input);

					this.setUserAuthentication(moduleProperties, input);
					// The remote caller returns the result attachments, which are handed with the
					// cleaned variables to the output handler that fills outputMessages.
					List<Attachment> attachmentList = new ISConnectorRemoteCaller().executeWorkflow(input, moduleProperties);
					isConnectorOutputHandler.process(outputMessages, workflowSystemProperties, attachmentList, moduleProperties);
				} else {
					// The local engine works on a copy so that the variables it sets can have
					// hidden and system variables removed before they are added to
					// workflowSystemProperties according to the module settings.
					IBISPropertyHandler targetProperties = workflowSystemProperties.copy();
					byte[] resultByteArray = new ISConnectorLocalCaller().execute(inputMessages, workflowName, connectorName, wfThreadName, targetProperties, loginName);
					IBISPropertyHandler outputVariables = isConnectorOutputHandler.removeHiddenAndSystemVariables(targetProperties);
					isConnectorOutputHandler.addOutputVariables(workflowSystemProperties, outputVariables, moduleProperties);
					
					// A null result leaves outputMessages[0] untouched.
					if (resultByteArray != null) {
						if (outputMessages[0] != null) {
							IBISFileHandler.writeBytesToStream(outputMessages[0], resultByteArray);
						}
					}
				}
				// Both the remote and the local branch end by writing the variables as XML to
				// propertyOutputMessages[1] when that stream is present.
				addOutputVariablesToOutputStream(propertyOutputMessages, workflowSystemProperties);
			}
		} else {
			// Passive output: a module that is an output but not an input connector copies the
			// first input message to the output stream and stores the same bytes as a file in the
			// export directory.
			if (!moduleProperties.isInputConnector() && moduleProperties.isOutputConnector()) {
				// File based output (passive) connector.
				logger.debug("Output connector in passive mode");
				if ((inputMessages == null) || (inputMessages.length == 0) || (inputMessages[0] == null)) {
					throw new VelnonexException("MissingInputMessage");
				}
				try {
					byte[] readBytes = IBISUtilsHandler.readStream(inputMessages[0]).toByteArray();
					outputMessages[0].write(readBytes);
					// The file name comes from FileName, or the module name plus *, with a
					// wildcard replaced by the next counter in getFileDirOutputName.
					uploadFile(moduleProperties, readBytes, myWorkflowExportDirectory);
				} catch (Exception ex) {
					throw new VelnonexException("VelnonexISConnectorError", ex);
				}
				// Returning here keeps the passive input branch below from also running.
				return;
			}
			// File based input (passive) connector.
			logger.debug("Input connector in passive mode");
			try {
				executeWithPropertyHandler(moduleProperties, outputMessages);
			} catch (Exception ex) {
				throw new VelnonexException("VelnonexISConnectorError", ex);
			}
		}
	}

	/**
	 * Index 1 is read without a length check, so the array must have at least two entries; a null
	 * second entry skips writing.
	 */
	private void addOutputVariablesToOutputStream(final OutputStream[] propertyOutputMessages, final IBISPropertyHandler workflowSystemProperties) throws VelnonexException {
		if (propertyOutputMessages[1] != null) {
			try {
				workflowSystemProperties.writeAsXml(propertyOutputMessages[1]);
			} catch (IOException e) {
				throw new VelnonexException("VelnonexISConnectorError", e);
			}
		}
	}

	private String adaptServerUrl(String serverURL) {
		if (serverURL.contains("IBISSoapServlet")) {
			serverURL = serverURL.substring(0, serverURL.indexOf("/ibis/servlet"));
		}
		return serverURL;
	}

	/**
	 * Wraps each input stream, in array order, as an Attachment named message with an attachment
	 * content disposition, and serializes the list with XStream into one string for a form
	 * parameter. Each stream is first turned into an in-memory stream by
	 * convertByteArrayToInputStream.
	 */
	String getAttachments(final InputStream[] inputMessages) throws VelnonexException {
		ContentDisposition cd = new ContentDisposition("attachment");
		final List<Attachment> atts = new LinkedList<Attachment>();
        for (final InputStream inputMessage : inputMessages) {
			Attachment att = new Attachment("message", convertByteArrayToInputStream(inputMessage), cd);
			atts.add(att);
		}
        return XStreamUtil.getSerializedObject(atts);
	}

	/**
	 * FastByteArrayInputStream is already in memory and passed through; any other stream is read
	 * fully, which consumes it, and replaced by a ByteArrayInputStream. A read failure becomes a
	 * VelnonexException that carries only the message text.
	 */
	private InputStream convertByteArrayToInputStream(InputStream inputStream) throws VelnonexException {
		if (inputStream instanceof FastByteArrayInputStream) {
			return inputStream;
		}
		
		byte[] byteArray;
	    try {
			byteArray = inputStream.readAllBytes();
		} catch (IOException e) {
			throw new VelnonexException("Error during convert from InputStream to ArrayInputStream " + e.getMessage());
		}
		return new ByteArrayInputStream(byteArray);
	}

	/**
	 * Any failure of downloadFileInternal, including its own VelnonexException, is rethrown as
	 * VelnonexISConnectorError.
	 */
	public byte[] downloadFile(final InputStream[] propertyMessages) throws VelnonexException {
		logger.debug("downloadFile");
		try {
			return downloadFileInternal(propertyMessages);
		} catch (Exception ex) {
			throw new VelnonexException("VelnonexISConnectorError", ex);
		}
	}

	/**
	 * Reads the next file as passive input mode does but from the export directory: after
	 * initDirectoryFields the import directory field is pointed at the export directory, so
	 * executeWithPropertyHandler looks there. The field stays changed until the next
	 * initDirectoryFields call. When no file is found or it was already read, the result is an
	 * empty array.
	 */
	protected byte[] downloadFileInternal(final InputStream[] propertyMessages) throws VelnonexException {
		checkPropertyMessages(propertyMessages);
		
		IBISPluginPropertyHandler propertyHandler = new IBISPluginPropertyHandler(propertyMessages[0]);
		initializeModuleAndWorkflowNames(propertyHandler, propertyMessages[2]);
		initDirectoryFields();
		myWorkflowImportDirectory = myWorkflowExportDirectory; 
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final OutputStream[] outputStreamArray = new OutputStream[1];
		outputStreamArray[0] = baos;
		byte[] returnBytes = null;
		try {
			executeWithPropertyHandler(propertyHandler, outputStreamArray);
			returnBytes = baos.toByteArray();
		} catch (Exception ex) {
			throw new VelnonexException("FileConnectorError", ex);
		} finally {
		    IBISPluginStreamUtils.close(baos);
		}
		return returnBytes;
	}

	private void initDirectoryFields() throws VelnonexException {
		// The workflow is looked up in the engine first and then among local test workflows; for
		// workflow OrderFlow with user directory /data/u this gives
		// /data/u/workflow/orderflow/import and /data/u/workflow/orderflow/export on a
		// slash-separated file system.
		WorkflowData wData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(myWorkflowName);
		if (wData == null) {
			// This could be a test workflow ...
			wData = IBISController.getInstance().getWorkflowDataFromLocalTestWorkflows(myWorkflowName);
		}
		if (null == wData) throw new VelnonexException("MissingWorkflowWithName", myWorkflowName);

		final String myWorkflowDirectory = wData.getUserDirectory() + File.separator + "workflow" + File.separator + myWorkflowName.toLowerCase();
		myWorkflowImportDirectory = myWorkflowDirectory + File.separator + "import";
		myWorkflowExportDirectory = myWorkflowDirectory + File.separator + "export";
	}

	/**
	 * Resolves FileName, defaulting to the module name plus *, to a concrete file in the import
	 * directory. A file whose full path equals myLastProcessedFileName is not read again;
	 * otherwise its content is copied to outputMessages[0] and the file is deleted. When nothing
	 * is read, the output stream is flushed and closed, so the caller gets an empty message.
	 */
	protected final void executeWithPropertyHandler(final IBISPropertyHandler propertyHandler, final OutputStream[] outputMessages) throws IOException {
		String fileName = propertyHandler.getProperty("FileName");
		if (null == fileName) {
            fileName = myModuleName + "*";

        }
		fileName = getFileNameWithLowestCounter(fileName, myWorkflowImportDirectory); // also sets lastWildcardName to the matched wildcard part
		if (null != fileName) {
			final String fileAndDirName = myWorkflowImportDirectory + File.separator + fileName;
			logger.debug("Read file from {}, myLastProcessedFileName= {}", fileAndDirName, myLastProcessedFileName);
			// Guards against reading the same path twice in a row; the path is recorded before the
			// copy, so a read that fails is skipped on the next call for the same file.
			if (!myLastProcessedFileName.equals(fileAndDirName)) {
				myLastProcessedFileName = fileAndDirName;
				IBISPluginStreamUtils.readStream(new FileInputStream(fileAndDirName), outputMessages[0]);
				File tmpFile = new File(fileAndDirName);
				// Deletion follows the copy, so a failing copy leaves the file in place;
				// Files.delete throws an IOException when the removal fails.
				Files.delete(tmpFile.toPath());
			}
			else
			{
				logger.debug("File already processed");
				flushClose(outputMessages[0]);
			}
		}
		else
		{
			logger.debug("fileName == null");
			flushClose(outputMessages[0]);
		}
	}
	
	/**
	 * Requires at least two entries with the first two non-null; index 2, which callers also read,
	 * is not checked here.
	 */
	protected static void checkPropertyMessages(final InputStream[] propertyMessages) throws VelnonexException {
		if ((propertyMessages == null) || (propertyMessages.length == 0) || (propertyMessages.length == 1) || (propertyMessages[0] == null) || (propertyMessages[1] == null)) {
			throw new VelnonexException("MissingPropertyMessage");
		}
	}

	/**
	 * Scans the directory for names that InputFilenameFilter matches against fileName and picks
	 * one; synchronized so concurrent calls on one connector cannot both choose a file before it
	 * is recorded as processed. The text from the wildcard position up to the length of the part
	 * after * is the counter, and the lowest numeric counter wins: for in_*.xml with in_7.xml and
	 * in_12.xml, indexWildcard is 3, the extension length is 4, the counters are 7 and 12, so
	 * in_7.xml is returned.
	 */
	protected final synchronized String getFileNameWithLowestCounter(final String fileName, final String directoryName) {
		logger.debug("getFileNameWithLowestCounter for fileName = {} --- directoryName = {}", fileName, directoryName);
		String returnString = null;
		int indexWildcard = fileName.indexOf("*");
		int fileExtensionLength = 0;
		// A * at the very end of the pattern leaves the extension length at 0.
		if ((-1 != indexWildcard) && (indexWildcard + 1 < fileName.length())) {
			String endString = fileName.substring(indexWildcard + 1);
			fileExtensionLength = endString.length();
		}
		logger.debug("indexWildcard = {} --- fileExtensionLength = {}", indexWildcard, fileExtensionLength);
		long lowestFileCounter = Long.MAX_VALUE;
		File file = new File(directoryName);
		// listFiles returns null for a missing or unreadable directory, in which case null is
		// returned.
		File[] fileList = file.listFiles(new InputFilenameFilter(fileName, false));
		if ((fileList != null) && (fileList.length > 0)) {
			for (int cnt = 0; cnt < fileList.length; cnt++) {
				String tmpFileName = fileList[cnt].getName();
				logger.debug("{}.) found file = {}", cnt, tmpFileName);
				
				// A file named exactly like the pattern is returned at once and is not added to
				// the processed set.
				if (fileName.equals(tmpFileName)) {
					return tmpFileName;
				}
				
				// Names handed out earlier are skipped, so each file is returned once.
				if (!checkIfFileAlreadyProcessed(tmpFileName)) {
					int tmpFileNameLength = tmpFileName.length();
					// The scan stops when a name is too short to hold the prefix and the
					// extension; the best counter found so far is kept.
					if ((tmpFileNameLength - fileExtensionLength) < indexWildcard) {
						logger.debug("Internal error: tmpFileNameLength = {}", tmpFileNameLength);
						break;
					}
					String numberString = tmpFileName.substring(indexWildcard, tmpFileNameLength - fileExtensionLength);
					// An empty counter, as in a name that is just prefix plus extension, is
					// accepted only when it is the sole listed file.
					if (numberString.isEmpty() && (fileList.length == 1)) {
						logger.debug("Only one file without * found");
						returnString = tmpFileName;
						break;
					}
	                int index1 = 0;
	                int index2 = 0;
	                // Two distinct @ positions mark a process id: the text between the last two @
	                // characters is stored by putLastProcessedProcessId for this module, and this
	                // file is returned at once without comparing counters. For the counter text
	                // 5@4711@ the stored id is 4711.
	                if ((numberString.contains("@")) && 
	                	((index1 = numberString.indexOf("@")) != (index2 = numberString.lastIndexOf("@")))) {
	                	// handle file names of the form myFileName_*@@@<masterProcessID>@@_xyz.txt as well
	                	logger.debug("@...@ found, return fileName ...");
                        String tmpProcessString = numberString.substring(0, index2);
                        int index3 = tmpProcessString.lastIndexOf("@");
                        if (-1 != index3) {
                            String processId = tmpProcessString.substring(index3 + 1);
                            logger.debug("Found processId = {}", processId);
                            putLastProcessedProcessId(myModuleName, processId);
                        }
	                	returnString = tmpFileName;
	                	break;
	                }
					logger.debug("{}.) found numberString = {}", cnt, numberString);
					try {
					// The lowest numeric counter wins; with equal counters the first listed file
					// is kept.
					long currentFileCounter = Long.parseLong(numberString);
					if (currentFileCounter < lowestFileCounter) {
						lowestFileCounter = currentFileCounter;
						returnString = tmpFileName;
						lastWildcardName = numberString;
						logger.debug("Set new returnString to {} --- lastWildcardName = {}", returnString, lastWildcardName);
					}
					} catch (Exception ex) {
						logger.error("Wildcard is no counter, exception ignored ... {}", ex.getMessage());
						returnString = tmpFileName;
						lastWildcardName = numberString;
						break;
					}
				}
				else
				{
					logger.debug("File already processed in getFileNameWithLowestCounter");
				}
			}
		}
		if (null != returnString) {
			// Recording the chosen file makes later scans skip it.
			addFileAlreadyProcessed(returnString);
		}
		logger.debug("returnString = {} --- lastWildcardName = {}", returnString, lastWildcardName);
		return returnString;
	}
	
	/**
	 * Stores the message bytes as a new file in the workflow's import directory, where passive
	 * input later reads files from; any failure is rethrown as VelnonexISConnectorError.
	 */
	public void uploadFile(final InputStream[] propertyMessages, final byte[] messageByteArray) throws VelnonexException {
		logger.debug("uploadFile (InputStream[], byte[])");
		checkPropertyMessages(propertyMessages);
		IBISPluginPropertyHandler propertyHandler = new IBISPluginPropertyHandler(propertyMessages[0]);
		initializeModuleAndWorkflowNames(propertyHandler, propertyMessages[2]);
		initDirectoryFields();
		try {
			uploadFile(propertyHandler, messageByteArray, myWorkflowImportDirectory);
		} catch (Exception ex) {
			throw new VelnonexException("VelnonexISConnectorError", ex);
		}
	}
	
	/**
	 * Builds the target path: a FileName containing * is expanded by
	 * getFileNameWithNextFileCounter, while a fixed name is used as it is.
	 */
	protected final String getFileDirOutputName(final IBISPluginPropertyHandler propertyHandler, final String fileDir) {
		String fileName = propertyHandler.getProperty("FileName");
		if (null == fileName) {
            fileName = myModuleName + "*";
        }
		if (fileName.contains("*")) {
            fileName = getFileNameWithNextFileCounter(fileName, propertyHandler);
        }
		final String fileDirName = fileDir + File.separator + fileName;
		logger.debug("getFileDirOutputName ---> store file in {}", fileDirName);
		return fileDirName;
	}

	/**
	 * Shared by passive output, which passes the export directory, and uploadFile, which passes
	 * the import directory; any failure becomes FileConnectorError.
	 */
	protected final void uploadFile(final IBISPluginPropertyHandler propertyHandler, final byte[] messageByteArray, final String fileDir) throws VelnonexException {
		logger.debug("uploadFile (IBISPropertyHandler, byte[], String) -> fileDir = {}", fileDir);
		try {
			final String fileDirName = getFileDirOutputName(propertyHandler, fileDir);
			IBISFileHandler.writeBytesToFile(fileDirName, messageByteArray);
		} catch (Exception ex) {
			throw new VelnonexException("FileConnectorError", ex);
		}
	}

	/** 
	 * {@inheritDoc}
	 * 
	 * @see com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface#testConnection(com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler)
	 */
	@Override
	public void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
		// Checks reachability with a GET to the base URL plus /ibis/rest/healthcheck; the URL and
		// method are set before the empty check, so a missing ServerURL only fails afterwards with
		// MissingServerURL. No user credentials are attached, unlike in validateWorkflowRemote.
		ISRestInput input = new ISRestInput();
		String serverURL = propertyHandler.getProperty("ServerURL", "");
		serverURL = adaptServerUrl(serverURL);
		String serverHealthCheckURL = serverURL + "/ibis/rest/healthcheck";
		input.setHttpMethod("GET");
		input.setServerURL(serverHealthCheckURL);
		
		if (StringUtil.isSet(serverURL)) {
			String tmpServerURL = serverURL.toLowerCase();
			if (tmpServerURL.startsWith("https")) {
				setHttpsInput(propertyHandler, input);
			}
			this.setTimeout(propertyHandler, input);	
			new ISConnectorRemoteCaller().validateWorkflowModule(input, propertyHandler);
		} else {
			throw new VelnonexException("MissingServerURL");
		}
	}

	/**
	 * Sets the https flag and the keystore and truststore paths and passwords; a missing path is
	 * null and a missing password an empty string.
	 */
	private void setHttpsInput(IBISPluginPropertyHandler propertyHandler, ISRestInput input) {
		input.setHttps(true);
		input.setKeyStore(getKeyStoreString(propertyHandler));
		input.setKeyStorePassword(getKeyStorePassword(propertyHandler));
		input.setTrustStore(getTrustStoreString(propertyHandler));
		input.setTrustStorePassword(getTrustStorePassword(propertyHandler));
	}
	
	/**
	 * Follows the same alias rule as execute and setUserAuthentication but returns only the user
	 * name; an unknown alias gives an empty string, and a missing Login gives null.
	 */
	private String getLoginName(IBISPluginPropertyHandler propertyHandler) {
		String loginName = "";
		if (propertyHandler.getBoolProperty("IsAliasSelected") &&
			StringUtil.isSet(propertyHandler.getProperty("Alias"))) {
			String alias = propertyHandler.getProperty("Alias", "");
			PasswordManagerData pmData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(alias);
			if (pmData != null) {
				loginName = pmData.getUserName();
			}
		} else {
			loginName = propertyHandler.getProperty("Login");
		}
		return loginName;
	}
	
	/**
	 * Local URLs are validated in-process for the resolved login name, and remote URLs through the
	 * REST endpoint; without a ServerURL it fails with MissingServerURL.
	 */
	public void validateWorkflowModule(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
		logger.debug("validateWorkflowModule");
		String serverURL = propertyHandler.getProperty("ServerURL", "");
		if (StringUtil.isSet(serverURL)) {
			serverURL = adaptServerUrl(serverURL);
			final String workflowName = propertyHandler.getProperty("WorkflowName", "");
			final String moduleName = propertyHandler.getProperty("SystemConnectorName", "");
			String myLocalHostAddress = getMyLocalHostAddress();
			//overwriting servlet name
			String serverISConURL = serverURL + "/ibis/rest/isconnector";
			boolean isLocalConnection = isLocalConnection(serverISConURL, myLocalHostAddress);
		
			if (isLocalConnection) {
				new ISConnectorValidator().checkIfWorkflowAndConnectorExists(getLoginName(propertyHandler), workflowName, moduleName);
			} else {
				validateWorkflowRemote(propertyHandler, serverURL, workflowName, moduleName, serverISConURL);
			}
		} else {
			throw new VelnonexException("MissingServerURL");
		}
	}

	/**
	 * Sends a GET with type validateWorkflow; a 401 status maps to the message key
	 * ISConntestConnection.testConnection.401, any other error status throws with the server's
	 * message, and success returns normally.
	 */
	private void validateWorkflowRemote(IBISPluginPropertyHandler propertyHandler, String serverURL, final String workflowName, final String moduleName, String serverISConURL)
			throws VelnonexException {
		final ISRestInput input = new ISRestInput();
		input.setHttpMethod("GET");
		input.setServerURL(serverISConURL);
		List<BasicNameValuePair> inputParams = new ArrayList<BasicNameValuePair>();
		inputParams.add(new BasicNameValuePair("workflowName", workflowName));
		inputParams.add(new BasicNameValuePair("moduleName", moduleName));
		inputParams.add(new BasicNameValuePair("type", "validateWorkflow"));
		input.setParams(inputParams);
		String tmpServerURL = serverURL.toLowerCase();
		if (tmpServerURL.startsWith("https")) {
			this.setHttpsInput(propertyHandler, input);
		}
		this.setTimeout(propertyHandler, input);
		this.setUserAuthentication(propertyHandler, input);

		ISRestOutput output = new ISConnectorRemoteCaller().validateWorkflowModule(input, propertyHandler);
		if (Status.isError(output.getStatus())) {
			if (Status.CLIENT_ERROR_UNAUTHORIZED.getCode() == output.getStatus()) {
				throw new VelnonexException("ISConntestConnection.testConnection.401");
			} else {
				throw new VelnonexException(output.getMessage());
			}
		}
	}

	/**
	 * A timeout is applied only when Timeout is true and TimeoutInterval exists; otherwise the
	 * connection timeout is left unset.
	 */
	private void setTimeout(IBISPluginPropertyHandler propertyHandler, ISRestInput input) {
		if (propertyHandler.getBoolProperty("Timeout", false) 
				&& null != propertyHandler.getProperty("TimeoutInterval")) {
			int timeout = propertyHandler.getIntProperty("TimeoutInterval");
			input.setConnectionTimeOut(timeout);
		}
	}

	/**
	 * With a selected alias the credentials come from the password manager and the password is
	 * deciphered; otherwise Login and Password are used, and either may be null.
	 */
	private void setUserAuthentication(IBISPluginPropertyHandler propertyHandler, ISRestInput input) {
		String loginName = "";
		String password = "";
		if (propertyHandler.getBoolProperty("IsAliasSelected") &&
			StringUtil.isSet(propertyHandler.getProperty("Alias"))) {
			String alias = propertyHandler.getProperty("Alias", "");
			PasswordManagerData pmData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(alias);
			if (pmData != null) {
				loginName = pmData.getUserName();
				password  = PropertyHelper.decipherPassword(pmData.getPassword());
			}
		} else {
			loginName = propertyHandler.getProperty("Login");
			password = propertyHandler.getProperty("Password");
		}
		input.setUserName(loginName);
		input.setPassword(password);
	}

	/**
	 * When the local host cannot be resolved an empty string is returned, and since every URL
	 * contains the empty string, the host check in isLocalConnection then passes for every URL.
	 */
	private String getMyLocalHostAddress() {
		try {
			InetAddress inetAddress = InetAddress.getLocalHost();
			return inetAddress.getHostAddress();
		} catch (Exception ex) {
			logger.error("Ignore exception ...", ex);
			return "";
		}
	}
	
    /**
     * Returns the SSLKeyStore property, or null; setHttpsInput uses it as the truststore path.
     */
    private String getTrustStoreString(IBISPropertyHandler propertyHandler)
    {
        if (propertyHandler.getProperty("SSLKeyStore") != null)
        {
            return propertyHandler.getProperty("SSLKeyStore");
        }
        else
        {
            return null;
        }
    }

    /**
     * An empty string when SSLTrustStoreClientAuthPassword is absent.
     */
    private String getTrustStorePassword(IBISPropertyHandler propertyHandler)
    {
        if (propertyHandler.getProperty("SSLTrustStoreClientAuthPassword") != null)
        {
            return propertyHandler.getProperty("SSLTrustStoreClientAuthPassword");
        }
        else
        {
            return "";
        }
    }

    /**
     * Returns the SSLKeyStoreClientAuth property, or null; setHttpsInput uses it as the keystore
     * path.
     */
    private String getKeyStoreString(IBISPropertyHandler propertyHandler)
    {
        if (propertyHandler.getProperty("SSLKeyStoreClientAuth") != null)
        {
            return propertyHandler.getProperty("SSLKeyStoreClientAuth");
        }
        else
        {
            return null;
        }
    }

    /**
     * An empty string when SSLKeyStoreClientAuthPassword is absent.
     */
    private String getKeyStorePassword(IBISPropertyHandler propertyHandler)
    {
        if (propertyHandler.getProperty("SSLKeyStoreClientAuthPassword") != null)
        {
            return propertyHandler.getProperty("SSLKeyStoreClientAuthPassword");
        }
        else
        {
            return "";
        }
    }
}
