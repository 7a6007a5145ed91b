/*
 * Runs one file transfer per call, and also reports connection identifiers and module variables
 * for the server side. execute builds the property handler ph from the module properties stream
 * and reads workflow variables from the second stream; startup then resolves credentials and
 * builds the VFSFileSystem that vfs.protocol selects. Control then goes to VFSUtils, which reads
 * matching files into outputMessages[0] for an input connector or writes inputMessages[0] into a
 * directory for an output connector, and shutdown releases fs in a finally block. Because ph, fs,
 * fileName and vfsDirectory are per-call fields, startup must run only after ph is assigned, and
 * getFileList needs the directory that execute's output branch stores.
 */
package com.velnonex.ibis.plugins.vfs;

import com.enterprisedt.net.ftp.pro.ProFTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.ftp.FTPConnector;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IFileListWildcard;
import com.velnonex.ibis.plugins.vfs.api.VFSFile;
import com.velnonex.ibis.plugins.vfs.api.VFSFileSystem;
import com.velnonex.ibis.plugins.vfs.api.cifs.CIFSFileSystem;
import com.velnonex.ibis.plugins.vfs.api.ftp.FTPFileSystem;
import com.velnonex.ibis.plugins.vfs.api.repository.RepositoryFileSystem;
import com.velnonex.ibis.plugins.vfs.api.samba.SambaFileSystem;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;

/**
 * VFS connector that reads and writes files via CIFS, Samba2, FTP or the repository.
 */
public class VFSConnector implements I_IBIS_SC_PluginInterface, VFSStatics, I_IBIS_ModuleVariablesInfoProvider , IFileListWildcard{
	
	private final static IBISTracer TRACER = IBISTracer.getTracer(VFSConnector.class);
	 
	/**
	 * Labels that startup puts into its debug traces of the connection settings.
	 */
	public static final String LOGIN1 = "Login: ";
	public static final String HOST1 = " Host:";
	public static final String PORT1 = " Port:";
	
	/**
	 * Built by startup for the selected protocol and released by shutdown; it stays null until the
	 * first startup.
	 */
	private VFSFileSystem fs;

	/**
	 * Assigned by testConnection or execute before startup, which reads every connection setting
	 * from it.
	 */
	private IBISPluginPropertyHandler ph;
	/**
	 * The vfs.file value, which getFileList uses as a wildcard pattern.
	 */
	private String fileName;
	/**
	 * Set only by execute's output branch; getFileList lists this directory.
	 */
	private VFSFile vfsDirectory; 
	/**
	 * Credentials default to empty. If an alias lookup finds no password manager entry, startup
	 * resets them to empty.
	 */
	private String user = "";
	private String userSecKey = "";
	

	/**
	 * Creates new VFSConnector
	 */
	public VFSConnector(){
		// Sets up FTP client logging through FTPConnector and lowers the SMB library's logging to
		// WARN.
		FTPConnector.initFtpLogging();
		switchOffSMBJLogging();

	}

	private static void switchOffSMBJLogging() {
		// The cast to the core Logger is needed because the log4j API Logger has no setLevel.
		Logger vfsLogger = (Logger) LogManager.getLogger("com.hierynomus");
		Logger log4jLogger = (Logger) LogManager.getLogger("com.hierynomus");
		log4jLogger.setLevel(Level.WARN);
		vfsLogger.setLevel(Level.WARN);
	}
	
	/**
	 * Builds "VFS_<protocol>_<host>" with cifs as the default protocol; for example, host "srv"
	 * and no protocol give "VFS_cifs_srv". Returns null for repository, which has no host.
	 */
	public String getSystemConnectionIdentifier(String moduleId, String moduleName, IBISPluginPropertyHandler propertyHandler) {
		String protocol = propertyHandler.getProperty("vfs.protocol", "cifs");
		String si = null;
		if (!"repository".equals(protocol)) {
			si = "VFS_" + propertyHandler.getProperty("vfs.protocol", "cifs") + "_" + propertyHandler.getProperty("vfs.host");
		}
		TRACER.debug("getSystemConnectionIdentifier: " + si );
		return si;
	}

	/**
	 * serverUrl is "<protocol>_<host>" without the VFS_ prefix and is left out for repository;
	 * userName is always taken from vfs.login.
	 */
	public HashMap<String, String> getSystemConnectionServerDetails(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
		HashMap<String, String> serverDetails = new HashMap<String, String>();
		String protocol = propertyHandler.getProperty("vfs.protocol", "cifs");
		if (!"repository".equals(protocol)) {
			serverDetails.put("serverUrl", propertyHandler.getProperty("vfs.protocol", "cifs") + "_" + propertyHandler.getProperty("vfs.host"));
		}
		serverDetails.put("userName", propertyHandler.getProperty("vfs.login"));
		return serverDetails;
	}

	/**
	 * Changes the given map in place and returns it. A vfs.host setting keeps the protocol prefix
	 * before the first "_" and replaces the rest, so "ftp_old" with host "new" becomes "ftp_new";
	 * a missing or underscore-free serverUrl gives "_new".
	 */
	public HashMap<String, String> updateSystemConnectorResourceSettings(HashMap<String, String> linkedSCDetails, MapProperty resourceSettingsProperty) throws VelnonexException {
		List<String> settingsList = resourceSettingsProperty.getPropertyNames();
		for (int i = 0; i < settingsList.size(); i++) {
			String propertyName = settingsList.get(i);
			IBISProperty property = resourceSettingsProperty.get(propertyName);
			String propertyValue = property.getStringValue();
			TRACER.debug(i + ".)found propertyName=" + propertyName + ", propertyValue=" + propertyValue);
			if("vfs.host".equals(propertyName)){
				String serverName = linkedSCDetails.get("serverUrl");
				String protocol = "";
				if (StringUtil.isSet(serverName) && serverName.contains("_")) {
					protocol = serverName.split("_")[0];
				}
				serverName = protocol + "_" + propertyValue; 
				linkedSCDetails.put("serverUrl", serverName);
			}
			if("vfs.login".equals(propertyName)){
				linkedSCDetails.put("userName", propertyValue);
			}
		}

		return linkedSCDetails;
	}

	/**
	 * shutdown runs in finally, so the file system that startup built is released whether or not
	 * the test passes.
	 */
	public void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
		TRACER.debug("testConnection");
		try {
			ph =  propertyHandler;
			startup();
			fs.testConnection();
		} finally {
			shutdown();
		}
	}

	public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException {
		TRACER.debug("execute");
		try {
			// propertyMessages[0] holds the module settings and propertyMessages[1] the workflow
			// variables, which VFSUtils may update through sph.
			ph = new IBISPluginPropertyHandler(propertyMessages[0]);
			IBISPluginPropertyHandler sph = new IBISPluginPropertyHandler(propertyMessages[1]);

			startup();
			fileName = ph.getProperty("vfs.file", "");
			TRACER.debug("File: " + fileName);
			String directoryPattern = ph.getProperty("vfs.directory" , "");
			// For samba2 a trailing "/" is added to the directory, so "in/data" becomes
			// "in/data/".
			if (ph.getProperty("vfs.protocol").equals("samba2") && StringUtil.isSet(directoryPattern)) {
				directoryPattern = directoryPattern.endsWith("/") ? directoryPattern : directoryPattern + "/";
			}
			TRACER.debug("Directory: " + directoryPattern);
			if (ph.isInputConnector()) {
				// Reading needs a file name pattern; an empty vfs.file fails with
				// VFS.MissingFileName.
				if (!StringUtil.isSet(fileName)) {
					throw new VelnonexException("VFS.MissingFileName");
				}
				int wcIndex = directoryPattern.indexOf("*");
				VFSFile baseDir;
				if(wcIndex != -1) {
					baseDir = fs.createFile(directoryPattern.substring(0,directoryPattern.substring(0,wcIndex).lastIndexOf("/")));
				} else {
					baseDir = fs.createFile(directoryPattern);
				}

				if("samba2".equalsIgnoreCase(ph.getProperty("vfs.protocol"))) {
					VFSUtils.processSamba2Input(ph, sph, baseDir, directoryPattern, fileName, outputMessages[0]);
				} else {
					VFSUtils.processInput(ph, sph, baseDir, directoryPattern, fileName, outputMessages[0]);
				}
			} else if (ph.isOutputConnector()) {
				// An output directory must be a literal path, so any "*" is rejected.
				if (directoryPattern.indexOf("*") != -1) {
					throw new VelnonexException("VFS.DirectoryUnsupportedWildcards");
				}
				// Kept in a field so that getFileList can list this directory later.
				vfsDirectory = fs.createFile(directoryPattern);
				if("samba2".equalsIgnoreCase(ph.getProperty("vfs.protocol"))) {
					// The connector passes itself so that VFSUtils can use it as the
					// IFileListWildcard.
					VFSUtils.processSamba2Output(this, ph, sph, fs, vfsDirectory, fileName, inputMessages[0]);
				} else {
					VFSUtils.processOutput(this, ph, sph, fs, vfsDirectory, fileName, inputMessages[0]);
				}
			}
			TRACER.debug("Storing workflow variables...");
			// Workflow variables are written back only after the transfer succeeds.
			sph.writeAsXml(propertyOutputMessages[1]);
		}
		catch (VelnonexException ex) {
			// VelnonexException goes up unchanged, while any other exception is wrapped as
			// VFS.ConnectorError.
			throw ex;
		}
		catch (Exception ex) {
			TRACER.debug(ex);
			throw new VelnonexException("VFS.ConnectorError", ex);
		} finally {
			shutdown();
		}
		TRACER.debug("execute finished.");
	}
	
	/**
	 * Credentials are chosen in this order: explicit alias credentials, then a password manager
	 * entry for the alias, then vfs.login and vfs.password. Alias passwords are deciphered, but
	 * vfs.password is used as given.
	 */
	private void startup() throws VelnonexException {
		TRACER.debug("Protocol:"+ph.getProperty("vfs.protocol"));
		if (ph.getBoolProperty("IsAliasSelected") && StringUtil.isSet(ph.getProperty("Alias"))) {
			if (StringUtil.isSet(ph.getProperty("AliasUserName", ""))) {
				user = ph.getProperty("AliasUserName");
				userSecKey = PropertyHelper.decipherPassword(ph.getProperty("AliasPassword"));
			} else {
				String alias = ph.getProperty("Alias", "");
				PasswordManagerData pmData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(alias);
				if (pmData != null) {
					user = pmData.getUserName();
					userSecKey = PropertyHelper.decipherPassword(pmData.getPassword());
				} else {
					user = "";
					userSecKey = "";
				}
			}
		} else {
			user = ph.getProperty("vfs.login", "");
			userSecKey = ph.getProperty("vfs.password", "");
		}
		if (ph.isProperty("vfs.protocol", "cifs")) {
			String domain = ph.getProperty("vfs.domain", "");
			boolean isDFS = ph.getBoolProperty("vfs.dfs");
			TRACER.debug(LOGIN1 + getLogin() + " Domain: " + domain + HOST1 + getHost() + PORT1 + getPort() + " isDFS:" + isDFS);
			fs = new CIFSFileSystem(domain, getHost(), getPort(), getLogin(), getPassword(), isDFS);
		} else if (ph.isProperty("vfs.protocol", "repository")) {
			// The repository protocol works only while the controller exists and is not shutting
			// down.
			if(!IBISController.isControllerCreated() || IBISController.shutdownInProgress()) {
				throw new VelnonexException("Plugin works only inside running IBIS.");
			}
			// Login stays anonymous when vfs.anonymous is set. Otherwise vfs.executionUser takes
			// the user of the current thread; failing that, the resolved login is authenticated
			// before the repository session opens.
			String login = "anonymous";
			if (!ph.getBoolProperty("vfs.anonymous")) {
				if (ph.getBoolProperty("vfs.executionUser") && IBISController.isControllerCreated()) {
					login = IBISController.getInstance().getCurrentThreadThreadLocalData().getUser();
				} else { 
					login = getLogin();
					IBISUserEngine.getInstance().loginUserFast(login, getPassword());
				}
			}
			fs = new RepositoryFileSystem(ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS(login));
		} else if (ph.isProperty("vfs.protocol", "ftp")) {
			// Any failure during FTP setup, connect or login is rethrown as a VelnonexException
			// carrying the cause's class name and message.
			try {
				String login = getLogin();
				String loginKey = getPassword();
				if (ph.getBoolProperty("vfs.anonymous")) {
					login = "anonymous";
					loginKey = "anonymous@example.com";
				} 
				TRACER.debug(LOGIN1 + login + HOST1 + getHost() + PORT1 + getPort());
				ProFTPClient client = new ProFTPClient();
				client.setParserLocales(
						new Locale[] { new Locale(ph.getProperty("vfs.ftp.locale")) });
				client.setControlEncoding(ph.getProperty("vfs.ftp.encoding"));
				// TimeoutInterval is in seconds, so 30 gives 30000 ms; when Timeout is off, or no
				// interval is set, the value is 600 s.
				if(ph.getBoolProperty("Timeout")) {
					client.setTimeout(ph.getIntProperty("TimeoutInterval", 600) * 1000);
				} else {
					client.setTimeout(600000);
				}
				client.setRemoteHost(getHost());
				client.setRemotePort(getPort());
				client.connect();
				TRACER.debug("Login...");
				client.login(login, loginKey);
				
				if(ph.getBoolProperty("vfs.ftp.speed.enable")) {
					// vfs.ftp.speed must parse as an int. A NumberFormatException is rethrown by
					// the catch below as an VelnonexException.
					int networkSpeed = Integer.parseInt(ph.getProperty("vfs.ftp.speed"));
					TRACER.debug("Setting the networkSpeed, = " + ph.getProperty("vfs.ftp.speed") + " : " + networkSpeed);
					client.setNetworkBufferSize(networkSpeed);
				}
				
				TRACER.debug("Connect mode: " + ph.getProperty("vfs.ftp.mode"));
				// A mode other than active or passive leaves the client's default connect mode.
				if( ph.isProperty("vfs.ftp.mode","active")) {
					client.setConnectMode(FTPConnectMode.ACTIVE);
				} else if (ph.isProperty("vfs.ftp.mode","passive")) {
					client.setConnectMode(FTPConnectMode.PASV);
				} 
				TRACER.debug("Transfer type: " + ph.getProperty("vfs.ftp.type"));
				// Automatic detection is turned off so the configured type applies; a type other
				// than binary or ascii leaves the client default.
				client.setDetectTransferMode(false);
				if(ph.isProperty("vfs.ftp.type", "binary")) {
					client.setType(FTPTransferType.BINARY);
				} else if (ph.isProperty("vfs.ftp.type","ascii")) {
					client.setType(FTPTransferType.ASCII);
				}
				fs = new FTPFileSystem(client);
			}
			catch (Exception ex) {
				TRACER.debug(ex);
				throw new VelnonexException(ex.getClass().getName() + ": " + ex.getMessage());
			}
		} else if (ph.isProperty("vfs.protocol", "samba2")) {
			String domain = ph.getProperty("vfs.domain", "");
			TRACER.debug(LOGIN1 + getLogin() + " Domain: " + domain + HOST1 + getHost() + PORT1 + getPort());
			TRACER.debug("Is Encryption Enabled : " + ph.getBoolProperty("vfs.encryption", true));
			// The Samba file system gets the whole property handler along with the resolved
			// credentials.
			fs = new SambaFileSystem(ph,getLogin(), getPassword());
		} else {
			// Any other vfs.protocol value fails here.
			throw new VelnonexException("Unkown protocol: " + ph.getProperty("vfs.protocol"));
		}
	}
	
	
	private String getHost() {
		return ph.getProperty("vfs.host", "");
	}
	
	private String getLogin() {
		return user;
	}
	
	private String getPassword() {
		return userSecKey;
	}
	
	private int getPort() {
		// No default is given, so the port is whatever the handler returns for a missing vfs.port.
		return ph.getIntProperty("vfs.port");
	}
	
	private String getDirectory() {
		return ph.getProperty("vfs.directory", "");
	}
	
	private void shutdown() {
		TRACER.debug("shutdown");
		// The null check lets shutdown run even when startup never built a file system.
		if (fs != null) {
			fs.shutdown();
		}
	}
	
	
	/**
	 * No variables are offered for the XML or ZIP data styles. A pure input connector offers Read*
	 * variables and a pure output connector offers Write* variables; if both flags are set, or
	 * neither, the list is empty. The size variables are typed as xsd long.
	 */
	public List<IBISModuleVariableInfo> getModuleVariables(IBISPropertyHandler moduleProperties) {
		List<IBISModuleVariableInfo> varDefs = new ArrayList<>();
		if(!moduleProperties.isProperty("vfs.dataStyle", "XML") &&
		   !moduleProperties.isProperty("vfs.dataStyle", "ZIP")){
				if(moduleProperties.getBoolProperty("InputConnector") &&
				   !moduleProperties.getBoolProperty("OutputConnector")){
					varDefs.add(new IBISModuleVariableInfo("ReadFileName"));
					varDefs.add(new IBISModuleVariableInfo("ReadFileDate"));
					varDefs.add(new IBISModuleVariableInfo("ReadFileSize", XsdConstants.QNAME_XSD_LONG));
				} else if(moduleProperties.getBoolProperty("OutputConnector") &&
						!moduleProperties.getBoolProperty("InputConnector")){
					varDefs.add(new IBISModuleVariableInfo("WriteFileName"));
					varDefs.add(new IBISModuleVariableInfo("WriteFileDir"));
					varDefs.add(new IBISModuleVariableInfo("WriteFileDate"));
					varDefs.add(new IBISModuleVariableInfo("WriteFileSize", XsdConstants.QNAME_XSD_LONG));
				}
			
		}
		return varDefs;
	}

	/**
	 * Returns all seven variable names whatever the configuration is.
	 */
	public Set<String> getModuleVariableNames() {
		Set<String> varNames = new HashSet<>();
		varNames.add("ReadFileName");
		varNames.add("ReadFileDate");
		varNames.add("ReadFileSize");
		varNames.add("WriteFileName");
		varNames.add("WriteFileDir");
		varNames.add("WriteFileDate");
		varNames.add("WriteFileSize");
		return varNames;
	}

	/**
	 * Lists the names of the files in vfsDirectory that match fileName as a wildcard; execute's
	 * output branch must have set vfsDirectory first.
	 */
	public List<String> getFileList() throws VelnonexException {
		Wildcard wc = new Wildcard(fileName);
		List<VFSFile> fileList = vfsDirectory.listFiles(new WildcardValueFilter(wc));
		List<String> result = new ArrayList<String>();
		for (VFSFile vfsFile : fileList) {
			result.add(vfsFile.getName());
		}
		return result;
	}

	
	public boolean isCounterCached() {
		return true;
	}

	
}
