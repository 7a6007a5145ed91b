/*
 * Moves files between a workflow and a remote server over FTP, FTPS or SFTP, configured only
 * through module properties. execute checks the properties and builds the matching client, either
 * an edtFTPj client or a JSch session with an sftp channel, and logs in. It changes to the target
 * directory, then either reads a file or a directory tree into the output (input mode) or writes
 * the input data (output mode), runs optional post commands and closes the connection. Connection
 * objects, dirName, fileName and the SFTP flags are instance fields that execute sets, so the
 * helpers only work during or after that call. Details of what was read or written go back through
 * workflow system properties.
 */
package com.velnonex.ibis.plugins.ftp;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPClientInterface;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPFileFactory;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.pro.ProFTPClient;
import com.enterprisedt.net.ftp.ssl.SSLFTPClient;
import com.enterprisedt.net.ftp.ssl.SSLFTPStandardValidator;
import com.enterprisedt.util.proxy.ProxySettings;
import com.enterprisedt.util.proxy.ProxyType;
import com.velnonex.ibis.plugins.IBISBaseConnector;
import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBIS_KeymanagerInterface;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.vfs.api.ftp.GSXFTPFileParser;
import com.velnonex.ibis.plugins.vfs.api.ftp.MarkIIIFTPFileParser;
import com.velnonex.ibis.plugins.vfs.api.ftp.OS400FTPFileParser;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ConfigRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.OpenSSHConfig;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.jce.HMACSHA1;
import com.jcraft.jsch.jce.HMACSHA196;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.exec.CommandLine;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * One instance handles one connection at a time. execute clears client, creates the client or
 * session for the configured protocol, and closes them again in its finally block, so the instance
 * fields describe only the call in progress.
 */
public final class FTPConnector extends IBISBaseConnector implements I_IBIS_SC_PluginInterface, FTPStatics, I_IBIS_KeymanagerInterface,I_IBIS_ModuleVariablesInfoProvider {



    /**
     * the module property key for the Login
     */
    public static final String LOGIN = "Login";
    
    /**
     * Message key used when deleting a processed file fails and DeleteFileError is set; the path
     * joined from dirName, the separator and the file name is passed as its argument.
     */
    public static final String FILE_CONNECTOR_ERROR_DELETE = "FileConnectorErrorDelete";


    /**
     * the tracer for this class
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(FTPConnector.class);
    /**
     * Every reply code from 100 to 599 as a string, filled in the static block; quote() for pre
     * and post commands receives this list, so no reply code in that range is treated as invalid
     * by the client.
     */
    private static final String[] allowedReturnCodes;

    /**
     * A prefix added to the file when file shall be renamed
     */
    public static final String PREFIX_NAME = "PrefixName";

    /**
     * A suffix added to the file when file shall be renamed
     */
    public static final String SUFFIX_NAME = "SuffixName";

    /**
     * Determine if the file shall be renamed
     */
    public static final String RENAME_FILE = "RenameFile";

    /**
     * Determine if the file shall be deleted
     */
    public static final String DELETE_FILE = "DeleteFile";

    /**
     * error in rename
     */
    public static final String FTP_CONNECTOR_ERROR_IN_RENAME = "FTPConnectorErrorInRename";

    /**
     * Determine if the plugin shall return a string that shows if the sought file exists
     */
    public static final String CHECK_NOT_EXIST = "CheckNotExists";

    /**
     * Like CheckNotExists, but an existing file is reported as a FileExists XML document holding
     * true instead of as an empty output.
     */
    public static final String CHECK_NOT_EXIST_XML = "CheckNotExistsXML";
    public static final String EXCEPTION_DURING_DETERMINE_THE_LAST_MODIFIED_DATE_OF_FILE_IGNORED = "Exception during determine the last modified date of file ignored:";

    /**
     * The server name
     */
    public static final String SERVER_NAME = "ServerName";
    /**
     * Log4j core logger for the edtftp category; it stays null until initFtpLogging first runs,
     * and that first run also copies the appenders of the plugin's base logger onto it.
     */
    private static Logger ftpLogger;

    /**
     * Position of the executable in the token list from getArgumentsCommand; every token from
     * ARGUMENTS_START_INDEX onward becomes an argument.
     */
    private static final int EXECUTABLE_INDEX = 0;

    private static final int ARGUMENTS_START_INDEX = 1;

    /**
     * Capture group numbers in ARGUMENTS_PATTERN: group 1 holds the text inside double quotes and
     * group 2 the text inside single quotes; a bare word fills neither group.
     */
    private static final int DOUBLE_QUOTED_GROUP = 1;

    private static final int SINGLE_QUOTED_GROUP = 2;

    /**
     * Tokenises a command line into a double-quoted run, a single-quoted run or a run of
     * non-whitespace. For mkdir "my dir" the matches are mkdir and "my dir", and
     * getArgumentsCommand keeps only the inner text my dir.
     */
    private static final Pattern ARGUMENTS_PATTERN = Pattern.compile("\"([^\"]*)\"|'([^']*)'|\\S+");



    /**
     * Runs once when the class loads: edtFTPj is told to log through log4j with the edtftp.
     * prefix, the edtftp logger is switched off and made non-additive, and allowedReturnCodes is
     * built. The logger used here is a local variable; the static ftpLogger field is assigned
     * later by initFtpLogging.
     */
    static
    {



	//Adjust apache FTP logger
	System.setProperty("edtftp.log.log4j", "true");
	System.setProperty("edtftp.log.prefix", "edtftp.");

	org.apache.logging.log4j.core.Logger ftpLogger = (org.apache.logging.log4j.core.Logger) org.apache.logging.log4j.LogManager.getLogger("edtftp");
	ftpLogger.setLevel(org.apache.logging.log4j.Level.OFF);
	ftpLogger.setAdditive(false);

	// Collects 500 codes, 100 up to 599 inclusive, so the array holds "100" at index 0 and "599"
	// at index 499.
	List<String> allowed = new ArrayList<>(500);
	for (int x = 100; x < 600; x++)
	{
	    allowed.add(String.valueOf(x));
	}
	allowedReturnCodes = new String[allowed.size()];
	allowed.toArray(allowedReturnCodes);

    }

    /**
     * The client
     */
    ProFTPClient client = null;

    /**
     * The directory name to work with
     */
    String dirName = null;

    /**
     * The file name to work with
     */
    String fileName = null;

    /**
     * The property with the skip files
     */
    List<String> skipFiles = new ArrayList<String>();
    /**
     * The SFTP client
     */
    JSch sftpClient = null;

    /**
     * The SFTP session
     */
    Session sftpSession = null;

    /**
     * The SFTP channel
     */
    ChannelSftp sftpChannel = null;

    /**
     * The boolean to determine if it is sftp
     */
    boolean isSFTP = false;

    /**
     * The SFTP permission
     */
    String sftpPermission = "";

    /**
     * The boolean to check if file permission is set
     */
    boolean filePermission = false;

    /**
     * The boolean to check if reuse of sftp session is set
     */
    boolean reuseSession = false;
    private static final String HIDDEN_PROPERTY_PREFIX = "_hidden.";
    PasswordManagerData pwdData;
    PasswordManagerData keyData;

    /**
     * The Prefix Value used as modifier for JSCH Connection Property
     */
    private static final String JSCH = "JSCH_";

    private final FtpURLParser ftpURLParser = FtpURLParser.createFTPServerNameURLParser();

    /**
     * Every new instance applies the log level again, so a change of this class's debug setting
     * takes effect for the edtftp logger the next time a connector is created.
     */
    public FTPConnector() {
	initFtpLogging();
    }

    /**
     * Appenders are copied only on the first call, while ftpLogger is still null; every call then
     * sets the edtftp level and the edtFTPj crypto and TLS trace system properties according to
     * whether this class traces at debug. These are JVM-wide system properties, so they affect
     * every connector in the process.
     */
    public static void initFtpLogging() {
	if(ftpLogger == null) {
	    Tracer.debug("Configure logging...");
	    ftpLogger =  (org.apache.logging.log4j.core.Logger) org.apache.logging.log4j.LogManager.getLogger("edtftp");
	    Logger ibisLogger =  (org.apache.logging.log4j.core.Logger) org.apache.logging.log4j.LogManager.getLogger("com.velnonex.ibis");
	    Collection<Appender> ibisAppenders = ibisLogger.getAppenders().values();
	    for (Appender appender : ibisAppenders) {
		Tracer.debug("Apply appender from ibis logging...");
		ftpLogger.addAppender(appender);
	    }
	}

	//Adjust apache FTP logger
	if(Tracer.isDebugEnabled()){
	    // Debug mode raises edtftp to DEBUG and turns every crypto and TLS trace switch on;
	    // otherwise only ERROR is logged and the traces are switched off.
	    Tracer.debug("Enable extended debug.");
	    ftpLogger.setLevel(org.apache.logging.log4j.Level.DEBUG);
	    //Also enable crypto logging
	    System.setProperty("edtftp.log.cryptix.trace", "true");
	    System.setProperty("edtftp.log.cryptix.debug", "true");
	    System.setProperty("edtftp.log.cryptix.slowdebug", "true");
	    System.setProperty("edtftp.log.puretls.level", "65535");

	}
	else {
	    ftpLogger.setLevel(org.apache.logging.log4j.Level.ERROR);
	    System.setProperty("edtftp.log.cryptix.trace", "false");
	    System.setProperty("edtftp.log.cryptix.debug", "false");
	    System.setProperty("edtftp.log.cryptix.slowdebug", "false");
	    System.setProperty("edtftp.log.puretls.level", "0");
	}
    }


    /**
     * Gets the system connection identifier for FTP plugin
     * @param moduleId
     * @param moduleName
     * @param propertyHandler
     * @return
     */
    @Override
    public final String getSystemConnectionIdentifier(String moduleId, String moduleName, IBISPluginPropertyHandler propertyHandler){
	// The identifier is FTP_ followed by the host that getHostName takes from ServerName, or FTP_
	// followed by moduleId when no server name is set; a module with id 17 and no server name
	// yields FTP_17.
	String scIdentifier = "FTP_";
	String serverName = propertyHandler.getProperty(SERVER_NAME);
	if (serverName == null || "".equalsIgnoreCase(serverName)) {
	    scIdentifier += moduleId;
	} else {
	    scIdentifier += getHostName(serverName);
	}
	if (Tracer.isDebugEnabled()) {
	    Tracer.debug(
		    "getSystemConnectionIdentifierk: return scIdentifier=" + scIdentifier);
	}
	return scIdentifier;
    }

    /**
     * returns system connection server details for RA
     * @param propertyHandler
     * @return
     */
    @Override
	public HashMap<String, String> getSystemConnectionServerDetails(IBISPluginPropertyHandler propertyHandler)
	throws VelnonexException {
	// Returns a new map with serverUrl taken from ServerName and userName from Login, the two
	// values the resource assignment shows for this connector.
	HashMap<String, String> serverDetails = new HashMap<String, String>();
	serverDetails.put("serverUrl", propertyHandler.getProperty(SERVER_NAME));
	serverDetails.put("userName", propertyHandler.getProperty(LOGIN));

	return serverDetails;
	}

    @Override
    public HashMap<String, String> updateSystemConnectorResourceSettings(
        HashMap<String, String> linkedSCDetails,
        MapProperty resourceSettingsProperty) throws VelnonexException {
	// Scans every resource setting and copies ServerName into serverUrl and Login into userName of
	// the given map, which is changed in place and returned. Other settings are only logged,
	// together with their values, at debug level.
	List<String> settingsList = resourceSettingsProperty
	        .getPropertyNames();

	for (int i = 0; i < settingsList.size(); i++) {
	    String propertyName = settingsList.get(i);
	    IBISProperty property = resourceSettingsProperty.get(propertyName);
	    String propertyValue = property.getStringValue();

	    Tracer.debug(
		    i+".)found propertyName="+propertyName+", propertyValue="+propertyValue);

	    if (SERVER_NAME.equals(propertyName)) {
		linkedSCDetails.put(
		        "serverUrl",
		        propertyValue);
	    }

	    if (LOGIN.equals(propertyName)) {
		linkedSCDetails.put(
		        "userName",
		        propertyValue);
	    }
	}
	return linkedSCDetails;
    }
    
    @Override
    public List<I_IBIS_KeymanagerInterface.Key> getActiveKeys(IBISPluginPropertyHandler modulePropertyHandler)
    {
        Tracer.debug("getActiveKeys:");
        // Lists the key properties the key manager must track, decided by the scheme at the start
        // of ServerName compared case-insensitively. For ftps the trust store counts only with
        // server authentication and the keyFile option, the key store only with client
        // authentication and keyFile; for sftp any non-empty SSHPrivateKey counts. Plain ftp or
        // any other prefix yields an empty list.
        List<I_IBIS_KeymanagerInterface.Key> myKeys = new ArrayList<>();
        if (modulePropertyHandler.getProperty(SERVER_NAME, "").toUpperCase().startsWith("FTPS"))
        {
            //Add key SSLTrustStore to the list of keys if it is set
            if (StringUtil.isSet(modulePropertyHandler.getProperty("SSLTrustStore", "")) && modulePropertyHandler.getBoolProperty("SSLAuthServer")
                    && "keyFile".equalsIgnoreCase(modulePropertyHandler.getProperty("SSLServerAuthOption")))
            {
                    myKeys.add(new I_IBIS_KeymanagerInterface.Key("SSLTrustStore", null, modulePropertyHandler.getProperty(SERVER_NAME)));
            }

            //Add key SSLKeyStore to the list of keys if it is set
            if (StringUtil.isSet(modulePropertyHandler.getProperty("SSLKeyStore", "")) && modulePropertyHandler.getBoolProperty("SSLAuthClient")
                    && "keyFile".equalsIgnoreCase(modulePropertyHandler.getProperty("SSLClientAuthOption")))
            {
                    myKeys.add(new I_IBIS_KeymanagerInterface.Key("SSLKeyStore", "SSLKeyStorePass", modulePropertyHandler.getProperty(SERVER_NAME)));
            }

            Tracer.debug("getActiveKeys: myKeys.size = " + myKeys.size());
        }
        else if (modulePropertyHandler.getProperty(SERVER_NAME, "").toUpperCase().startsWith("SFTP"))
        {

            //Add private key to the list of keys
            if (!(modulePropertyHandler.getProperty("SSHPrivateKey", "").isEmpty()))
            {
                myKeys.add(new I_IBIS_KeymanagerInterface.Key("SSHPrivateKey", "SSHPrivateKeyPassword", modulePropertyHandler.getProperty(SERVER_NAME)));
            }

            Tracer.debug("getActiveKeys: myKeys.size = " + myKeys.size());
        }

        return myKeys;
    }

    private void setupProxySettings(IBISPluginPropertyHandler propertyHandler,
	    String protocol) {
	// Start Setting up HTTP Proxy connection
	ProxySettings proxySettings = getProxySettingsForSpecificProtocol(protocol);
	// ftpproxyPort must hold an integer; Integer.parseInt throws otherwise, before the protocol is
	// looked at, and execute maps that to InternalPluginError. This method must run after client
	// exists and before connect, which is the order both FTP branches of execute keep.
	int proxyPort = Integer.parseInt(propertyHandler.getProperty("ftpproxyPort"));
	String proxyAddress = propertyHandler.getProperty("ProxyServerNameValue");
		Tracer.debug("Connecting to Proxy server, = " + proxyAddress + " : " + proxyPort);
	if (proxySettings != null) {
	    proxySettings.setProxyAddress(proxyAddress);
	    proxySettings.setProxyPort(proxyPort);
	    proxySettings.setProxyType(ProxyType.HTTP);

	    if (propertyHandler.getBoolProperty("ProxyAuthenticationRequired")) {
		proxySettings.setProxyUserName(propertyHandler.getProperty("ProxyLoginValue"));
		proxySettings.setProxyPassword(propertyHandler.getProperty("ProxyPValue"));
	    }
	}
	// End of Proxy Setup
    }

    private ProxySettings getProxySettingsForSpecificProtocol(String protocol) {
	// Only the exact strings FTPS and FTP are recognised; for FTPS, client must already be an
	// SSLFTPClient or the cast fails. Any other protocol is logged and gives null, which
	// setupProxySettings treats as nothing to configure.
	if("FTPS".equals(protocol)) {
	    return ((SSLFTPClient) client).getProxySettings();
	}
        if("FTP".equals(protocol)) {
            return ((ProFTPClient) client).getProxySettings();
        }
	Tracer.warn("Unsupported protocol or client type for proxy settings: " + protocol);
	return null;
    }

    /**
     * Sets the JSCH properties if any present for SFTP Session
     *
     * @param propertyHandler
     *            The IBISPluginPropertyHandler reference
     */
    private void setJSCHPropsToSFTPSession(
	    IBISPluginPropertyHandler propertyHandler) {
		/*
		 * This is to get all the connection properties under module
		 * properties and set it on sftp session
		 */
		List<String> propertyNames = propertyHandler.getPropertyNames();
		// Copies every non-empty module property whose name starts with JSCH_ onto the current
		// sftpSession, cutting the five-character prefix, so JSCH_PreferredAuthentications sets
		// PreferredAuthentications. Commas are stripped from the name before the prefix is cut.
		// sftpSession must already exist, which is why execute calls this only after
		// updateSFTPClient.
		for (String propertyName : propertyNames) {
		    if (propertyName.startsWith("JSCH_") && !(propertyHandler.getProperty(propertyName).isEmpty())) {
			Tracer.debug("execute: propertyHandler.getProperty(propertyName): " + propertyHandler.getProperty(propertyName));
			if (propertyName.contains(",")) {
			    propertyName = propertyName.replace(",", "");
			}
			String propName = propertyName.substring(5, propertyName.length());
			sftpSession.setConfig(propName, propertyHandler.getProperty(propertyName));
		    }
		}

    }

    /**
     * renames the file on FTP server
     *
     * @param propertyHandler
     * @param pathSeparator
     * @param readFileName
     * @throws VelnonexException
     */
    private void renameFileFTP(IBISPluginPropertyHandler propertyHandler,
	    String pathSeparator, String readFileName) throws VelnonexException {
	// Renames the file in the current working directory to PrefixName + name + SuffixName;
	// data.txt with prefix done_ and suffix .bak becomes done_data.txt.bak. An IOException always
	// becomes a rename error; an FTPException becomes one unless examineFTPException treats its
	// reply code as ignorable, in which case the method returns normally.
	try {
	    client.rename(readFileName, propertyHandler.getProperty(PREFIX_NAME) + readFileName + propertyHandler.getProperty(SUFFIX_NAME));
	} catch (IOException ex) {
	    throw new VelnonexException(FTPConnectorClient.getLangString(FTP_CONNECTOR_ERROR_IN_RENAME), dirName + pathSeparator + readFileName);
	} catch (FTPException ex) {
	    try {
		examineFTPException(ex);
	    } catch (FTPException ex1) {
		throw new VelnonexException(FTPConnectorClient.getLangString(FTP_CONNECTOR_ERROR_IN_RENAME), dirName + pathSeparator + readFileName);
	    }
	}

    }

    /**
     * writes the input file to output path on FTP server
     *
     * @param readBytes
     * @param storeFileName
     * @param isAppend
     * @param propertyHandler
     * @param ftpURL
     * @throws IOException
     * @throws FTPException
     * @throws VelnonexException
     * @throws SftpException
     */
    private void writeFile(InputStream readBytes, String storeFileName, boolean isAppend,
	    IBISPluginPropertyHandler propertyHandler, FtpURL ftpURL) throws IOException,
	    		FTPException, VelnonexException, SftpException {

	// Uploads one stream to storeFileName relative to the current directory. With SkipIfFileExist
	// an existing target is left untouched and its name added to skipFiles; with CreateTmp the
	// data goes to a .tmp file that then replaces the target; otherwise the data is written
	// directly, appended when isAppend is true. SFTP permissions are applied only when
	// filePermission is set.
	boolean isSkipFileExist = propertyHandler.getBoolProperty("SkipIfFileExist");
	boolean createTmpFile = propertyHandler.getBoolProperty("CreateTmp", false);
	if(ftpURL.isFTP() || ftpURL.isFTPS()) {
	    // existsFile is asked before any data is sent, so for a skipped file readBytes is never
	    // consumed.
	    if(isSkipFileExist && client.existsFile(storeFileName)) {
		skipFiles.add(storeFileName);
	    }
	    else {
		if(createTmpFile) {
		    safeWritingFTPOrFTPS(readBytes, storeFileName, isAppend);
		}
		else {
		     client.put(readBytes, storeFileName, isAppend);
		}
	    }
	}
	else if(ftpURL.isSFTP()) {
	    // A successful ls means the path exists, so the file is skipped; only the no-such-file and
	    // generic-failure status codes lead to the upload, which uses OVERWRITE because the target
	    // was found absent.
	    if (isSkipFileExist) {
		try {
		    sftpChannel.ls(storeFileName);
		    //File exist then skip uploading it
		    skipFiles.add(storeFileName);
		} catch (SftpException e) {
		    if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE || e.id == ChannelSftp.SSH_FX_FAILURE) {
			try {
			    sftpChannel.put(readBytes, storeFileName, ChannelSftp.OVERWRITE);
			    if (filePermission && StringUtil.isSet(sftpPermission)) {
				chmod(storeFileName, sftpPermission, sftpChannel);
			    }
			} catch (SftpException e1) {
			    throw new VelnonexException(e1.getMessage());
			}
		    }
		}
	    }
	    else if(createTmpFile){
		try {
		    // When appending, the current target content is first downloaded into memory and
		    // written to name.tmp, so the later APPEND put extends a copy of the old file; if the
		    // download fails it is only logged and the copy starts empty. Example: a target
		    // holding abc and input def leave name.tmp holding abcdef.
		    if(isAppend){
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
			    sftpChannel.get(storeFileName, out);
			} catch (SftpException ex) {
			    Tracer.debug("Exception while fetching existing file" + ex.getMessage());
			}
			sftpChannel.put(new ByteArrayInputStream(out.toByteArray()), storeFileName + ".tmp");
		    }
		    sftpChannel.put(readBytes, storeFileName + ".tmp", isAppend ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE);
		    // The old target is removed before the rename so the rename does not meet an existing
		    // name; a missing target only logs a debug line.
		    try {
			sftpChannel.rm(storeFileName);
		    } catch (SftpException ex) {
			Tracer.debug("Exception while deleting existing file" + ex.getMessage());
		    }
		    sftpChannel.rename(storeFileName + ".tmp", storeFileName);
		    // chmod runs only for a fresh write, never when appending, and only when
		    // filePermission was enabled in the output branch of execute.
		    if (StringUtil.isSet(storeFileName) && !isAppend && filePermission) {
			chmod(storeFileName, sftpPermission, sftpChannel);
		    }
		} catch (SftpException e1) {
		    // Any SFTP failure in this sequence tries to remove name.tmp and then reports
		    // FTPUnableToCreateTempFile, so the caller sees that key instead of the server
		    // message.
		    Tracer.debug("Error in writing and renaming file");
		    try {
			sftpChannel.rm(storeFileName + ".tmp");
		    } catch (SftpException ex) {
			Tracer.debug("Temp file not created or Unable to delete temp file");
		    }
		    throw new VelnonexException("FTPUnableToCreateTempFile");
		}
	    }
	    else {
		sftpChannel.put(readBytes, storeFileName, isAppend ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE);
		if (StringUtil.isSet(storeFileName) && !isAppend && filePermission) {
			chmod(storeFileName, sftpPermission, sftpChannel);
		    }
	    }
	}
    }

    private void safeWritingFTPOrFTPS(InputStream readBytes, String storeFileName, boolean isAppend) throws VelnonexException {
	try {
	    // Same temp-file scheme over FTP: the data lands in name.tmp, the target is deleted if
	    // present, then name.tmp is renamed to name. With isAppend and an existing target its
	    // whole content is first fetched into memory and uploaded as name.tmp, so the appended put
	    // extends it. Any failure, the rename included, triggers a best-effort delete of name.tmp
	    // and FTPUnableToCreateTempFile.
	    String renamedFile = storeFileName+".tmp";
	    if(isAppend && client.exists(storeFileName)) {
		//If append is selected we first append data to temporary file
		client.put(new ByteArrayInputStream(client.get(storeFileName)), renamedFile);
	    }
	    //Put the data into a temporary file
	    client.put(readBytes, renamedFile, isAppend);
	    //The target is deleted in any case
	    if(client.exists(storeFileName))
	         client.delete(storeFileName);

	    //Finally rename the file
	    client.rename(renamedFile, storeFileName);
	} catch (Exception ex) {
	    Tracer.error("Error in writing and renaming file");
	    try {
		client.delete(storeFileName + ".tmp");
	    } catch (Exception ex1) {
		Tracer.error("Temp file not created or Unable to delete temp file");
	    }
	    throw new VelnonexException("FTPUnableToCreateTempFile");
	}
    }

    @Override
    public final void execute(InputStream[] inputMessages,
                              InputStream[] propertyMessages,
                              OutputStream[] outputMessages,
                              OutputStream[] propertyOutputMessages) throws VelnonexException {
	Tracer.debug("IBISFtpConnector.execute");

	// Expects propertyMessages[0] with the module properties, [1] with the workflow system
	// properties and [2] with module and workflow data for wildcard, regex and output handling.
	// outputMessages[0] receives file data or the existence answer, and propertyOutputMessages[1]
	// receives the updated system properties.
	if (propertyMessages == null || propertyMessages.length == 0) {
	    throw new VelnonexException("MissingPropertyMessage");
	}
	// inputMessages may be empty but must not hold a null first entry; outputMessages and its
	// first slot must be set, and more than one input stream is refused.
	if (inputMessages == null || (inputMessages.length > 0 && inputMessages[0] == null)
	        || outputMessages == null || outputMessages[0] == null) {
	    throw new VelnonexException("MissingOutputInputMessage");
	}
	if (inputMessages != null && inputMessages.length > 1) {
	    throw new VelnonexException("OnlyOneInputMessageSupported");
	}

	// Clears a client left from an earlier call so the finally block only quits a client created
	// in this call; sftpChannel is kept and may be reused below if still connected.
	client = null;

	try {
	    /*
	     * create and load the IBISPluginPropertyHandler from the Input
	     */
	    IBISPluginPropertyHandler propertyHandler = new IBISPluginPropertyHandler(propertyMessages[0]);

	    //Load workflow system properties
	    IBISPropertyHandler systemPropertyHandler = new IBISPropertyHandler(propertyMessages[1]);
	    if (Tracer.isDebugEnabled() && propertyHandler.isRemoteConnector()) {
		Tracer.debug("execute: workflowSystemProperties:" + systemPropertyHandler);
	    }

        // Update the SFTP Connection Properties
        if (propertyHandler.isRemoteConnector())
        {
            // For a remote connector the JSCH_ properties go into JSch's static configuration,
            // which applies to every later session in the JVM, whereas setJSCHPropsToSFTPSession
            // sets them on one session only.
            List<String> propertyNames = propertyHandler.getPropertyNames();
            for (String propertyName : propertyNames)
            {
                if (propertyName.startsWith(JSCH) && !(propertyHandler.getProperty(propertyName).isEmpty()))
                {
                    Tracer.debug("execute: propertyHandler.getProperty(propertyName): " + propertyHandler.getProperty(propertyName));
                    if (propertyName.contains(","))
                    {
                        propertyName = propertyName.replace(",", "");
                    }
                    JSch.setConfig(propertyName.substring(5, propertyName.length()), propertyHandler.getProperty(propertyName));
                }
            }

        }

        // Mandatory settings are checked in this order before any network access: ServerName, then
        // FileName or a compilable RegExpExpression, Login, ConnectMode, a connector direction,
        // and Alias when IsAliasSelected is set.
        if (StringUtil.isNotSet(propertyHandler.getProperty(SERVER_NAME))) {
            throw new VelnonexException("FTPServerNameMissing");
        }

	if (!propertyHandler.getBoolProperty("RegExp")) {
	    if (propertyHandler.getProperty("FileName") == null) {
		throw new VelnonexException("FTPFileNameMissing");
	    }
	} else {
	    // Matching the expression against an empty string only proves that it compiles, so a
	    // syntax error surfaces as FileConnectorErrorRegExp before any connection is made.
	    try {
		IBISRegExp.match(
		        propertyHandler.getProperty("RegExpExpression", ""), "");
	    } catch (Exception ex) {
		throw new VelnonexException("FileConnectorErrorRegExp", ex);
	    }
	}


        if (propertyHandler.getProperty(LOGIN) == null) {
            throw new VelnonexException("FTPLoginNameMissing");
        }


	if (propertyHandler.getProperty("ConnectMode") == null) {
	    throw new VelnonexException("FTPConnectModeMissing");
	}
	if (propertyHandler.getProperty("InputConnector") == null
	        && propertyHandler.getProperty("OutputConnector") == null) {
	  throw new VelnonexException("ConnectorTypeMissing");
	}
        if (propertyHandler.getBoolProperty("IsAliasSelected") && StringUtil.isNotSet(propertyHandler.getProperty("Alias"))) {
            throw new VelnonexException("AliasNameMissing");
        }

	// The parser derives host, port and protocol from ServerName, with SSLModeImplicit passed in.
	// isSFTP is kept in a field because most later helpers branch on it.
	FtpURL ftpURL = ftpURLParser.parseUrl(propertyHandler.getProperty(SERVER_NAME,""),   propertyHandler.getBoolProperty("SSLModeImplicit"));

	String host = ftpURL.host();
	int port = ftpURL.port();
	final String protocol = ftpURL.protocol();
	isSFTP = ftpURL.isSFTP();

	Tracer.debug("Host:" + host + " Port:" + port);

	/*
	 * locale is set
	 */

	 Tracer.debug("Requested locale: " + propertyHandler.getProperty("Locale", FTPStatics.DEFAULT_LOCALE));

	 final Locale serverLocale;
	 // The Locale property must appear among the ISO language codes from Locale.getISOLanguages; a
	 // value not found there falls back to English. The locale is only handed to the FTP and FTPS
	 // listing parsers.
	 if(StringUtil.search(propertyHandler.getProperty("Locale", FTPStatics.DEFAULT_LOCALE), Locale.getISOLanguages()) >= 0) {
	    serverLocale = new Locale(propertyHandler.getProperty("Locale", FTPStatics.DEFAULT_LOCALE));
	 } else {
	    Tracer.debug("Unknown locale using en:");
	    serverLocale = Locale.ENGLISH;
	 }

	 Tracer.debug("Configured Locale: " + serverLocale.toString());

	 // Control-channel encoding for FTP and FTPS commands and file names, ISO-8859-1 when unset.
	 String encoding = propertyHandler.getProperty("ControlEncoding", "ISO-8859-1");

	 Tracer.debug("Encoding: " + encoding);



	 // TimeoutInterval is in seconds; the default 600 becomes 600000 ms, used as the socket
	 // timeout for FTP and FTPS and as the connect timeout for the SFTP session and channel.
	 int timeout = propertyHandler.getIntProperty("TimeoutInterval", 600)*1000;

	    /*
	     * if the defferent protocolls are used then the ? client are needed.
	     * All Clients are subclased from FTPClient so the usage is nearly the
	     * same
	     */
	    if ("FTPS".equals(protocol)) {
		// Each branch must leave a logged-in connection: FTPS does so inside updateFTPSClient,
		// SFTP only builds the session here and connects further below, and plain FTP connects and
		// logs in right in its branch.
		Tracer.debug("FTPS");
		client = new SSLFTPClient();
		
                /*
		 * select old encryption format
		 */
		if (propertyHandler.containsProperty("SSLOldVersion")&& propertyHandler.getBoolProperty("SSLOldVersion")) {
		    ((SSLFTPClient) client).setMinSSLVersion(0x300);
		    // The SSLOldVersion flag is turned into MinTLSVersion=SSLv3.0 and removed, so
		    // updateFTPSClient later applies the same minimum through its switch instead of
		    // replacing it with its default.
		    propertyHandler.setProperty("MinTLSVersion", "SSLv3.0");
		    propertyHandler.removeProperty("SSLOldVersion");
		}
		// Proxy settings go onto the new client before updateFTPSClient connects.
		if (propertyHandler.getBoolProperty("EnableProxySettings")) {
		    setupProxySettings(propertyHandler, protocol);
		}
		updateFTPSClient(propertyHandler, port,host, serverLocale, encoding, timeout);
	    } else if ("SFTP".equals(protocol)) {
		Tracer.debug("SFTP");
		// JSch's logger is static, so it is set or cleared on every SFTP call; clearing it drops a
		// logger installed by an earlier module.
		if (propertyHandler.getBoolProperty("EnableSSHLogger")) {
		    JSch.setLogger(new JschSFTPLogger());
		}
		else {
		    JSch.setLogger(null);
		}
		// A fresh JSch object per call; updateSFTPClient adds identities and known hosts to it and
		// creates sftpSession from it.
		sftpClient = new JSch();
		updateSFTPClient(propertyHandler, port, host, systemPropertyHandler);
	    } else {
		Tracer.debug("FTP");
		client = new ProFTPClient();

		// Parser locale, encoding, host, port and timeout must all be set before connect().
		client.setParserLocales(new Locale[] { serverLocale });
		client.setControlEncoding(encoding);
		client.setRemoteHost(host);
		client.setRemotePort(port);
		client.setTimeout(timeout);
		Tracer.debug("execute: timeout = " + timeout);

		if (propertyHandler.getBoolProperty("EnableProxySettings")) {
		    setupProxySettings(propertyHandler, protocol);
		}

		client.connect();

		Tracer.debug("Login.");


		String login = "";
		String password = "";

		String trustStore = "";
		String keyStore = "";
		String keyStorePass = "";
		// Credentials come from one of three sources: AliasUserName and the deciphered
		// AliasPassword when an alias is selected and AliasUserName is set, otherwise the password
		// manager entry for Alias, otherwise the plain Login and Password properties. An alias
		// without a password manager entry leaves both empty, so the login is attempted with empty
		// values.
		if(propertyHandler.getBoolProperty("IsAliasSelected") && StringUtil.isSet(propertyHandler.getProperty("Alias"))) {
		    //Support alias usage
		    if (StringUtil.isSet(propertyHandler.getProperty("AliasUserName",""))) {
			/*
			* The hidden properties are now use for the Alias settings
			*/
			login = propertyHandler.getProperty("AliasUserName");
			password = PropertyHelper
			        .decipherPassword(propertyHandler.getProperty("AliasPassword"));
		    }
		    else {
         		String alias = propertyHandler.getProperty("Alias","");
         		PasswordManagerData pmData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(alias);
         		if (pmData != null) {
         		    login = pmData.getUserName();
         		    password = PropertyHelper.decipherPassword(pmData.getPassword());
         		}
		    }
		}
		else {
		    login = propertyHandler.getProperty(LOGIN,"");
    	      	    password = propertyHandler.getProperty("Password","");
    		}

		((FTPClient) client).login(login, password);
	    }

	    // The transfer settings below apply only to FTP and FTPS; SFTP receives its session
	    // options, proxy and connection in the else branch instead.
	    if (!isSFTP) {
		/*
               * check if a networkspeed is defined and set it
		 */
		if (propertyHandler.getBoolProperty("ftp.speed.enable")) {
		    // ftp.speed is parsed as an integer and used as the client's network buffer size; a
		    // non-numeric value ends in InternalPluginError.
		    int networkSpeed = Integer.parseInt(propertyHandler.getProperty("ftp.speed"));
		    Tracer.debug("Setting the networkSpeed, = " + propertyHandler.getProperty("ftp.speed") + " : " + networkSpeed);
		    client.setNetworkBufferSize(networkSpeed);
		}

		// Automatic mode detection is switched off so TransferType alone decides: ascii in any
		// case selects ASCII, and anything else, an unset value included, selects BINARY.
		client.setDetectTransferMode(false);

		if ("ascii".equalsIgnoreCase(propertyHandler.getProperty("TransferType", "binary"))) {
		    client.setType(FTPTransferType.ASCII);
		} else {
		    client.setType(FTPTransferType.BINARY);
		}
		Tracer.debug("TransferType: " + client.getType());

		client.setTimeout(timeout);

		// ConnectMode is compared in lower case: active and passive are taken as given, and any
		// other value probes the server by listing in passive mode. A listing that fails with an
		// FTPException whose reply code is not 235, or with any other exception, switches to
		// active; a successful listing keeps passive.
		FTPConnectMode connectMode = FTPConnectMode.PASV;
		if ("active".equals(propertyHandler.getProperty("ConnectMode").toLowerCase())) {
		    connectMode = FTPConnectMode.ACTIVE;

		} else if ("passive".equals(propertyHandler.getProperty("ConnectMode").toLowerCase())) {
		    connectMode = FTPConnectMode.PASV;
		}  else {
		    Tracer.debug("Try to determine connect mode automatic.");
		    try {
			connectMode = FTPConnectMode.PASV;
			((FTPClient)client).setConnectMode(connectMode);
			client.dir();
		    } catch (FTPException ex) {
			Tracer.debug("Ignoring ftp server error: "
			        + ex.getReplyCode() + " Message: " + ex.getMessage());
			if (ex.getReplyCode() != 235) {
			    connectMode = FTPConnectMode.ACTIVE;
			}
		    }catch( Exception ex) {
			Tracer.debug("Ignoring ftp server error: " + ex.getMessage());
			connectMode = FTPConnectMode.ACTIVE;
		    }

		}

		((FTPClient)client).setConnectMode(connectMode);
		Tracer.debug("Connectmode: " + connectMode);

		// In passive mode, IsAutoSubstitution controls whether the address in the server's passive
		// reply is replaced by the control connection's address; it defaults to true.
		if (!connectMode.equals(FTPConnectMode.ACTIVE)) {
		    ((FTPClient)client).setAutoPassiveIPSubstitution(propertyHandler.getBoolProperty("IsAutoSubstitution", true));
		}

	    }
	    else {
		// JSCH_ options and the proxy must reach the session before it connects, so they are
		// applied first.
		setJSCHPropsToSFTPSession(propertyHandler);
		Tracer.debug("Connecting to server, timeout = " + timeout);
		if (propertyHandler.getBoolProperty("EnableProxySettings")) {
		    int proxyPort = Integer.parseInt(propertyHandler.getProperty("ftpproxyPort"));
                            Tracer.debug("Connecting to Proxy server, = " + propertyHandler.getProperty("ProxyServerNameValue") + " : " + proxyPort);
		    ProxyHTTP proxy = new ProxyHTTP(propertyHandler.getProperty("ProxyServerNameValue"), proxyPort);
		    if (propertyHandler.getBoolProperty("ProxyAuthenticationRequired")) {
			proxy.setUserPasswd(propertyHandler.getProperty("ProxyLoginValue"),
			        propertyHandler.getProperty("ProxyPValue"));
		    }
		    sftpSession.setProxy(proxy);
		}
		// A session that is already connected, as one taken from the reuse cache can be, is not
		// connected again; the channel is reopened only when missing or closed.
		if (!sftpSession.isConnected()) {
		    sftpSession.connect(timeout);
		}
		if (sftpChannel == null || !sftpChannel.isConnected()) {
		    sftpChannel = (ChannelSftp) sftpSession.openChannel("sftp");
		    sftpChannel.connect(timeout);
		}
	    }

	    /*
	     * The main reason for testmode is to check if ip/port/credentials are correct.
	     * A check of the filepath is deliberately omitted!
	    */
	    if(propertyHandler.getBoolProperty("TestMode")) {
		//The client is connected and logged in there are nothing more todo
		Tracer.debug("Testing connection.");
		// Returning here still runs the finally block, so the connection opened for the test is
		// closed again.
		return;
	    }

	    // DirectoryName is trimmed; FileName may itself carry a path, which is split off below and
	    // then replaces DirectoryName.
	    dirName = propertyHandler.getProperty("DirectoryName", "").trim();
	    fileName = propertyHandler.getProperty("FileName");

	    String pathSeparator = "/";

	    // The server's starting directory decides the separator: a pwd containing a backslash
	    // switches splitting and joining to backslashes. The same directory is where post commands
	    // start, and a reply of root is treated as /.
	    String originalWD = "";
	    if(!isSFTP){
		originalWD = client.pwd();
	    }
	    else {
		originalWD = sftpChannel.pwd();
	    }
		Tracer.debug("Original Working Directory: " + originalWD);

		if("root".equals(originalWD)) {
		    originalWD = "/";
	    }

	    if (fileName != null) {
		// Linux support '\' as valid filename character we do not
		// support
		// it
		if (originalWD.contains("\\")) {
		    fileName = fileName.replace('/', '\\');
		    int dirIndex = fileName.lastIndexOf('\\');
		    if (dirIndex != -1) {
			dirName = fileName.substring(0, dirIndex);
			fileName = fileName.substring(dirIndex + 1, fileName.length());
		    }
		} else {
		    fileName = fileName.replace('\\', '/');
		    // Example: FileName in/data.txt on a server whose pwd has no backslash gives dirName
		    // in and fileName data.txt, replacing any configured DirectoryName.
		    int dirIndex = fileName.lastIndexOf('/');
		    if (dirIndex != -1) {
			dirName = fileName.substring(0, dirIndex);
			fileName = fileName.substring(dirIndex + 1, fileName.length());
		    }
		}
	    }
	    // In output mode with UseFileNameFromWF, a non-empty ReadFileName from the workflow system
	    // properties, the value the input branch of this class records, replaces the configured
	    // file name while dirName stays.
	    if (propertyHandler.isOutputConnector() && propertyHandler.getBoolProperty("UseFileNameFromWF")) {
		Tracer.debug("Use ReadFileName from WF system properties");
		String lastReadFileName = systemPropertyHandler.getProperty("ReadFileName");
		if (lastReadFileName != null && !"".equals(lastReadFileName)) {
		    fileName = lastReadFileName;
		    Tracer.debug("Filename to use: " + fileName);
		} else {
		    Tracer.debug("ReadFileName is null or empty");
		}
	    }
	    // With InputStyle DATA and no regular expression a file name is required.
	    if (propertyHandler.getProperty("InputStyle") != null && propertyHandler.getProperty("InputStyle").equalsIgnoreCase("DATA")
	            && (!StringUtil.isSet(fileName))
	            && (!propertyHandler.getBoolProperty("RegExp"))) {
	        throw new VelnonexException("File name not set.");
	    }

	    // A bare * cannot be a target name. trim() here needs a non-null file name; a null one
	    // raises NullPointerException, which the outer handler maps to FTPInvalidFileType.
	    if ("*".equals(fileName.trim()) && propertyHandler.isOutputConnector()) {
		throw new VelnonexException("FTPConnectorInvalidFilename");
	    }

	    // dirName and fileName are joined again, avoiding a doubled separator when dirName already
	    // ends with one, so the split below works on one full path. Example: dirName out/ and
	    // fileName a.txt give out/a.txt.
	    if (!"".equals(dirName)) {
		if (dirName.endsWith("/") || dirName.endsWith("\\")) {
		    fileName = dirName + fileName;
		} else {
		    fileName = dirName + pathSeparator + fileName;
		}
	    }

	    /*
	     * This block is valid if reg expression are used.
	     */
	    if (propertyHandler.getBoolProperty("RegExp")) {
		Tracer.debug("Regular expression usage");
		dirName = fileName;
		if (originalWD.contains("\\")) {
		    dirName = dirName.replace('/', '\\');
		    pathSeparator = "\\";
		} else {
		    dirName = dirName.replace('\\', '/');
		}
	    } else {
		// Without a regular expression the full path is split once more at its last separator, so
		// dirName holds everything before it and fileName only the last segment.
		if (originalWD.contains("\\")) {
		    fileName = fileName.replace('/', '\\');
		    int dirIndex = fileName.lastIndexOf('\\');
		    if (dirIndex != -1) {
			dirName = fileName.substring(0, dirIndex);
			fileName = fileName.substring(dirIndex + 1, fileName.length());
		    }
		    pathSeparator = "\\";
		} else {
		    fileName = fileName.replace('\\', '/');
		    int dirIndex = fileName.lastIndexOf('/');
		    if (dirIndex != -1) {
			dirName = fileName.substring(0, dirIndex);
			fileName = fileName.substring(dirIndex + 1, fileName.length());
		    }
		}
		Tracer.debug("Original FileName: " + fileName);
		// ReadFileWildcardName from the workflow can replace the * when UseFileWildcardNameFromWF
		// is set; data_*.csv with 0042 becomes data_0042.csv. An empty value counts as absent.
		String lastFileWildcardName = systemPropertyHandler.getProperty("ReadFileWildcardName");
		if (lastFileWildcardName == null || "".equals(lastFileWildcardName)) {
		    lastFileWildcardName = null;
		}
		if (lastFileWildcardName != null && propertyHandler.getBoolProperty("UseFileWildcardNameFromWF")) {

		    Tracer.debug("Overwrite possible wildcard with known value from WF");
		    fileName = StringUtil.replace(fileName, "*", lastFileWildcardName);
		}
	    }
	    Tracer.debug("FileName: " + fileName);
	    Tracer.debug("SourceDirName: " + dirName);
	    Tracer.debug("OriginalDirName:" + originalWD);

	    /*
	     * if pre scripting configured then executing these command
	     */

	    String ftpPreScripting = propertyHandler.getProperty("FTPPreCommands");
	    // Pre commands are separated by ;; so SITE a;;SITE b gives two commands, run after login
	    // and before the directory change. FTP sends each raw through quote accepting any reply
	    // code; SFTP maps each to a ChannelSftp call in executeCommand. An FTPException passes
	    // only when examineFTPException ignores its code; other failures raise
	    // FTPWrongPreFTPCommand.
	    if (ftpPreScripting != null && ftpPreScripting.trim().length() > 0) {
		List commands = StringUtil.explode(";;", ftpPreScripting.trim());
		for (Iterator it = commands.iterator(); it.hasNext();) {
		    try {
			String cmd = (String) it.next();
			if (!isSFTP) {
			 String returnString = ((FTPClient)client).quote(cmd, allowedReturnCodes);
			 Tracer.debug("Ftp pre command - "+cmd+":" + returnString);
			}
			else {
				executeCommand(cmd);
			}
		    } catch (FTPException ex) {
			try{
			    examineFTPException(ex);
			}catch(Exception ex1) {
			    throw new VelnonexException("FTPWrongPreFTPCommand",ex);
			}
		    } catch(Exception e) {
			throw new VelnonexException("FTPWrongPreFTPCommand", e);
		    }
		}
	    }

	    if (dirName != null && dirName.length() != 0) {

	    // dirName is passed through processTimestampAndProcessIdPath together with the ISProcessId
	    // system property before any directory change uses it.
	    dirName = processTimestampAndProcessIdPath(systemPropertyHandler.getProperty("ISProcessId"), dirName);

	    // With mkDirs in output mode the path is walked one segment at a time, creating each
	    // missing directory. Example: /a/b splits into an empty first part, a and b; the empty
	    // part marks an absolute path, so the walk starts at the root and then handles a and b.
	    if (propertyHandler.isOutputConnector() && propertyHandler.getBoolProperty("mkDirs")) {
			Tracer.debug("Change to working dir and create all non-existent directories");
			List parts = StringUtil.explode(pathSeparator, dirName);
			int i = 0;
			if ("".equals(parts.get(0))) {
			    if (!isSFTP) {
				client.chdir(pathSeparator);
			    }
			    else {
				sftpChannel.cd(pathSeparator);
			    }
			    i = 1;
			}
			String pwd = ""; //In case of sftp to save current working directory
			for (; i < parts.size(); i++) {
			    String part = (String) parts.get(i);
			    try {
                Tracer.debug("Try change to dir:" + part);
                if (!isSFTP) {
                    client.chdir(part);

                }
                else {
                	// SFTP builds an absolute path from pwd for every step, so each segment is
                	// resolved against the directory reached so far, and the same path is reused
                	// if the directory has to be created.
                	pwd = sftpChannel.pwd();
                	sftpChannel.cd(pwd + pathSeparator + part);
                }

		    } catch (FTPException ex) {

			// Reply codes 550, 2 and 4 are taken as directory missing, so the part is created and
			// entered; any other code goes through examineFTPException, which may ignore it and
			// let the walk go on with the next part.
			if (ex.getReplyCode() == 550 ||
                ex.getReplyCode() == 2 ||
                ex.getReplyCode() == 4) {
                Tracer.debug(ex.getMessage());
                try {
				    Tracer.debug("Try creating");
				    client.mkdir(part);
				    client.chdir(part);
				} catch (FTPException ex1) {
				    examineFTPException(ex1);
				}
			    } else {
				examineFTPException(ex);
                        }


			if (Tracer.isDebugEnabled()) {
			    Tracer.debug("Current dir: " + client.pwd());
            }
        } catch (SftpException e) {
		        // Only no-such-file and generic failure lead to mkdir; every other SFTP status
		        // aborts with the server message.
		        if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE && e.id != ChannelSftp.SSH_FX_FAILURE) {
		            throw new VelnonexException(e.getMessage());
		        }
		        Tracer.debug(e.getMessage());
		        Tracer.debug("Try creating");
		        try {
		            sftpChannel.mkdir(pwd + pathSeparator + part);
		            sftpChannel.cd(pwd + pathSeparator + part);
		        } catch (SftpException e1) {
		            throw new VelnonexException(e1.getMessage());
		        }
		        if (Tracer.isDebugEnabled()) {
		            Tracer.debug("Current dir: " + sftpChannel.pwd());
		        }
		    }
		}
	    } else {
		// Without mkDirs the directory must already exist; FTP errors pass through
		// examineFTPException and SFTP errors become a VelnonexException with the server message.
		Tracer.debug("Change to working dir:" + dirName);
		try {
		    if (!isSFTP) {
            		    client.chdir(dirName);
		    }
		    else {
		            sftpChannel.cd(dirName);
		    }
		} catch (FTPException ex) {
		    examineFTPException(ex);
		} catch (SftpException e) {

		    throw new VelnonexException(e.getMessage());
		}
	    }
	    }

	    // Input mode: DirectoryMode archives many files; otherwise one file is selected and read,
	    // with SFTP handed to inputFilemodeSFTP and FTP handled inline below.
	    if (propertyHandler.isInputConnector()) {
		Tracer.debug("FTP connector in input mode");

		// WildcardSort=Timestamp sorts listings by modification time instead of by name ignoring
		// case, and WildcardOrder=Desc reverses the order; together they decide which file wins
		// when several match.
		boolean sortByTimestamp = propertyHandler.isProperty("WildcardSort", "Timestamp");
		boolean orderDesc = propertyHandler.isProperty("WildcardOrder", "Desc");

		/*
		 * Directory mode archive all files in subdirectories
		 */
		if (propertyHandler.getBoolProperty("DirectoryMode")) {
		    inputDirectoryMode(outputMessages[0], propertyHandler, pathSeparator, sortByTimestamp, orderDesc);
		}
		/*
		 * Filemode read only the file selection by regexpression or
		 * wildcard
		 */
		else if(isSFTP){
		    // SFTP file mode also needs the third property stream and the second property output
		    // slot.
		    inputFilemodeSFTP(outputMessages[0], propertyHandler, propertyMessages[2] ,propertyOutputMessages[1],systemPropertyHandler,pathSeparator,sortByTimestamp,orderDesc);
		}
		else {
		    boolean firstReading = true;
		    String readFileName = fileName;
		    if (propertyHandler.getBoolProperty("RegExp")) {
			Tracer.debug("Filename using regular expressions.");


			// The third property stream is passed to initializeModuleAndWorkflowNames only when it
			// still has data available.
			if (firstReading && propertyMessages[2].available() != 0) {
			    initializeModuleAndWorkflowNames(propertyHandler,
				    propertyMessages[2]);
			    firstReading = false;
			}
			// The first regex match in the sorted listing of the current directory is read; its
			// name, date, size and owner are stored in system properties and written to
			// propertyOutputMessages[1] at once. No match leaves readFileName null.
			FTPFile retFile = getFileNameWithLowestCounter(fileName,
			        dirName, pathSeparator, client, propertyHandler
			        .getProperty("RegExpExpression", ""),sortByTimestamp,orderDesc);
			if (retFile != null) {
			    readFileName = retFile.getName();
			    systemPropertyHandler.setProperty("ReadFileName", readFileName);
			    try {
				systemPropertyHandler.setProperty("ReadFileDate",TimestampValidatorUtil.getDateFormatted(retFile.lastModified()));

			    }
			    catch(Exception ex) {
	    			Tracer.debug(EXCEPTION_DURING_DETERMINE_THE_LAST_MODIFIED_DATE_OF_FILE_IGNORED);
	    			Tracer.debug(ex);
			    }
			    systemPropertyHandler.setProperty("ReadFileSize",String.valueOf(retFile.size()));
			    systemPropertyHandler.setProperty("ReadFileOwner",retFile.getOwner());
			    systemPropertyHandler.writeAsXml(propertyOutputMessages[1]);
			} else {
			    readFileName = null;
			}
		        } else if (fileName.contains("*")) {
			    Tracer.debug("Filename contains wildcards.");

			    if (firstReading && propertyMessages[2].available() != 0) {
				    initializeModuleAndWorkflowNames(propertyHandler,
					    propertyMessages[2]);
				    firstReading = false;
				}

		        // The first entry fitting the prefix and suffix around * is chosen, and
		        // getFileNameWithLowestCounter stores the part matched by * in lastWildcardName.
		        // With no match the output carries FileExists false when an existence check is
		        // set, or is just closed empty, and execute returns without running post commands.
		        FTPFile retFile = getFileNameWithLowestCounter(
		                fileName, dirName, pathSeparator, client, null,sortByTimestamp,orderDesc);

			if (retFile != null) {
			    readFileName = retFile.getName();
			}
			if (retFile == null) {
			    Tracer.debug("No files by wildcard found on ftp server");
			    if(propertyHandler.getBoolProperty(CHECK_NOT_EXIST)||propertyHandler.getBoolProperty(CHECK_NOT_EXIST_XML)) {
		    			writeFileExists(outputMessages[0],false);
			    }
			    else
			   	flushClose(outputMessages[0]);
			    return;

			}
			// A date that cannot be formatted is only logged; size and owner are always recorded,
			// and storeFileNameAndWildcardInSystemProperties writes name and wildcard part, with
			// true as on every read path and false on the write path.
			try {
			    systemPropertyHandler.setProperty("ReadFileDate", TimestampValidatorUtil.getDateFormatted(retFile.lastModified()));
			}
			catch(Exception ex) {
	    			Tracer.debug(EXCEPTION_DURING_DETERMINE_THE_LAST_MODIFIED_DATE_OF_FILE_IGNORED);
	    			Tracer.debug(ex);
			}
			systemPropertyHandler.setProperty("ReadFileSize",String.valueOf(retFile.size()));
			systemPropertyHandler.setProperty("ReadFileOwner", retFile.getOwner());
			storeFileNameAndWildcardInSystemProperties(readFileName,lastWildcardName, systemPropertyHandler, propertyOutputMessages[1], true);
		    } else {

		        Tracer.debug("Read single file.");
		        FTPFile file = null;

			try {
			    // Metadata for a single file comes from dirDetails on its name; if that throws,
			    // the parent listing is searched for the first name ending with fileName, so a.txt
			    // can also match data_a.txt. Missing metadata is only logged and the read still
			    // proceeds.
			    FTPFile[] files = client.dirDetails(fileName);
			    if (files != null && files.length > 0) {
				file = files[0];
				    }
			} catch (FTPException ftpex) {
			    Tracer.debug("Exceptions during detailed data detection ignored:");
			    Tracer.debug(ftpex);
			    try {
				FTPFile[] files = client.dirDetails(dirName);
				for (int i = 0; i < files.length; i++) {
				    if (files[i].getName().endsWith(fileName)) {
					file = files[i];
					break;
				    }
				}
			    } catch (Exception ftpex1) {
				Tracer.debug(ftpex1);
			    }
			}
			if (file != null) {
			    systemPropertyHandler.setProperty("ReadFileName", file.getName());
			    try {
				systemPropertyHandler.setProperty("ReadFileDate", TimestampValidatorUtil.getDateFormatted(file.lastModified()));
			    }
			    catch(Exception ex) {
	    			Tracer.debug(EXCEPTION_DURING_DETERMINE_THE_LAST_MODIFIED_DATE_OF_FILE_IGNORED);
	    			Tracer.debug(ex);
	    		}
			    systemPropertyHandler.setProperty("ReadFileSize", String.valueOf(file.size()));
			    systemPropertyHandler.setProperty("ReadFileOwner", file.getOwner());
			    systemPropertyHandler.writeAsXml(propertyOutputMessages[1]);

			} else {
			    Tracer.debug("Detailed file data could not be determined.");
			}
		    }

		    try {
		        boolean fileExist = true;
		        // Normal reading downloads the whole file into memory and copies it to the output.
		        // A 550 reply, or reply 2 when the protocol is SFTP, marks the file absent,
		        // leaving the output empty and skipping delete and rename; other replies go
		        // through examineFTPException.
		        if (!propertyHandler.getBoolProperty(CHECK_NOT_EXIST)&& (!propertyHandler.getBoolProperty(CHECK_NOT_EXIST_XML))) {


		            if (Tracer.isDebugEnabled()) {
			        Tracer.debug("PWD:" + client.pwd());
			        Tracer.debug("Read file:" + readFileName);
			    }
			    ByteArrayOutputStream output = null;
			    try {
				output = new ByteArrayOutputStream();
				client.get(output, readFileName);
				if (output.size() <= 0) {
				    outputMessages[0].write("".getBytes());
				} else {
				    outputMessages[0].write(output.toByteArray());
				}
				Tracer.debug("Read file finished.");
			    } catch (FTPException ex) {
				/*
				 * respond 550 - File nicht/keine Daten
				 * gefunden wg. Datei/Verzeichnis nicht
				 * gefunden. Schreibe stattdessen leere Datei
				 * respond 2 - in SFTP when sending get for
				 * folder
				 */
				if (550 == ex.getReplyCode()) {
				    fileExist = false;
				} else if ((2 == ex.getReplyCode()) && ("SFTP".equals(protocol))) {
				    fileExist = false;
				} else {
				    examineFTPException(ex);
				}
			    } catch (SocketTimeoutException exp) {
				// A socket timeout during the transfer is reported as InternalPluginError instead
				// of being ignored.
				throw new VelnonexException("InternalPluginError", exp, "Ftp Connector");
			    }
			    flushClose(outputMessages[0]);
			    flushClose(output);
		        } else {
			    /*
			     * The response will be "" or the WF starting
			     * string
			     */
			    fileExist = checkIfFileExists(readFileName, dirName, propertyHandler,outputMessages[0], client);

		    }

			// Delete and rename run only when the file was found. A failed delete becomes an error
			// only with DeleteFileError, while a failed rename always raises
			// FTPConnectorErrorInRename unless examineFTPException ignores its reply code.
			if (fileExist && propertyHandler.getBoolProperty(DELETE_FILE)) {
	        	try {
	        	    client.delete(readFileName);
	        	} catch (IOException ex) {
	        	    if (propertyHandler.getBoolProperty("DeleteFileError")) {
	        		throw new VelnonexException(FILE_CONNECTOR_ERROR_DELETE, dirName + pathSeparator + readFileName);
	        	    }
				} catch (FTPException ex) {
	        	    try {
	                examineFTPException(ex);
	        	    } catch (FTPException ex1) {
	                if (propertyHandler.getBoolProperty("DeleteFileError")) {
	        	    	    throw new VelnonexException(FILE_CONNECTOR_ERROR_DELETE, dirName + pathSeparator + readFileName);
	                	}
	        	    }
	        	}
		    }
		    if (fileExist && propertyHandler.getBoolProperty(RENAME_FILE)) {
			renameFileFTP(propertyHandler, pathSeparator, readFileName);
			} // end rename
		    } catch (VelnonexException ex) {
		    // VelnonexException passes unchanged; an IOException while writing the output is
		    // logged and the output closed, so the call still completes normally.
		    throw ex;
		} catch (IOException ex) {
		    Tracer.debug("IOException ignored ... " + ex.getMessage());
		    flushClose(outputMessages[0]);
		}

		} // end else (no directory mode)
	    } // end input connector
	    else if (propertyHandler.isOutputConnector()) {
		Tracer.debug("FTP connector in output mode");
            // For SFTP, PermissionValue defaults to 644. When FilePermission is absent but a value
            // other than 644 is configured, permissions are applied anyway; an explicit
            // FilePermission=false keeps them off.
            if(isSFTP){
                filePermission = propertyHandler.getBoolProperty("FilePermission", false);
                sftpPermission = StringUtil.isSet(propertyHandler.getProperty("PermissionValue")) ? propertyHandler.getProperty("PermissionValue") : "644";
                if(propertyHandler.getProperty("FilePermission") == null && !"644".equals(sftpPermission)){
                    filePermission = true;
                }
            }
            String storeFileName = fileName;
		    // A * in the target name is replaced through getFileNameWithNextFileCounter; the
		    // NextFileCounter property is emptied beforehand and read afterwards to learn the
		    // value used, which becomes lastWildcardName.
		    if (fileName.indexOf("*") != -1) {
			initializeModuleAndWorkflowNames(propertyHandler,
			        propertyMessages[2]);
			propertyHandler.setProperty(
			        "ISFileConnector@@@NextFileCounter", "");
			storeFileName = getFileNameWithNextFileCounter(
			        storeFileName, propertyHandler);
			lastWildcardName = propertyHandler.getProperty("ISFileConnector@@@NextFileCounter");
		    }
			// The property is emptied again before processTimestampAndProcessId builds the final
			// name from the system and module properties, and a non-null value left there
			// afterwards replaces lastWildcardName.
			propertyHandler.setProperty("ISFileConnector@@@NextFileCounter", "");
			storeFileName = processTimestampAndProcessId(
			        systemPropertyHandler, storeFileName,
			        propertyHandler);
			if(propertyHandler.getProperty("ISFileConnector@@@NextFileCounter")!=null) {
				lastWildcardName = propertyHandler.getProperty("ISFileConnector@@@NextFileCounter");
			}

		    Tracer.debug("Store file under " + dirName + pathSeparator + storeFileName);
		    try {
		    	// InputStyle XML expects a document whose root children describe files and
		    	// directories, uploaded by uploadFiles while storeFileName is not used; any other
		    	// style writes the whole input as one file. DataPassThrough copies the input bytes
		    	// unchanged to the output in both cases.
		    	if (propertyHandler.getProperty("InputStyle") != null
		    			&& propertyHandler.getProperty("InputStyle").equalsIgnoreCase(
		    					"XML")) {
		    		byte[] readBytes = IBISUtilsHandler.readStream(
		    				inputMessages[0]).toByteArray();
		    		Document doc = XmlUtil.getDocument(readBytes);
		    		List<Element> nodes = doc.getRootElement().elements();
		    		boolean isAppend = propertyHandler.getBoolProperty("AppendData");
		    		boolean isSkipFileExist = propertyHandler.getBoolProperty("SkipIfFileExist");
		    		uploadFiles(nodes, isAppend, isSkipFileExist);
		    		if (propertyHandler.getBoolProperty("DataPassThrough")) {
		    			Tracer.debug("Data pass through");
		    			outputMessages[0].write(readBytes);
		    		}
		    	} else {
		    		boolean isAppend = propertyHandler.getBoolProperty("AppendData");
		    		byte[] readBytes = IBISUtilsHandler.readStream(
		    				inputMessages[0]).toByteArray();
		    		writeFile(new ByteArrayInputStream(readBytes),storeFileName, isAppend,propertyHandler,ftpURL);
		    		if (propertyHandler.getBoolProperty("DataPassThrough")) {
		    			Tracer.debug("Data pass through");
		    			outputMessages[0].write(readBytes);
		    		}
		    	}

		    } catch (FTPException ex) {
		    	examineFTPException(ex);
		    }

		    /*
		     * set the dir name with the writed files for a later
		     * reference. Can be use with connect *->$read
		     */
		    systemPropertyHandler.setProperty("WriteFileDir", dirName);

		    if (!skipFiles.isEmpty()) {
			// Skipped names become the names of child elements of a SkippedFiles document, stored
			// as the XML system property ftpConnector.skippedFiles.
			Document headersDocument = DocumentHelper.createDocument();
			Element rootElement = DocumentHelper.createElement("SkippedFiles");
			for (String skipFile : skipFiles) {
		    rootElement.addElement(skipFile);
			}
			headersDocument.add(rootElement);
			XMLDocumentProperty headersProperty = new XMLDocumentProperty("ftpConnector.skippedFiles", headersDocument);
			systemPropertyHandler.setProperty(headersProperty);
	    }
		    // Records the stored name and counter part, with false for the write direction, in the
		    // system properties and their output slot.
		    storeFileNameAndWildcardInSystemProperties(storeFileName,lastWildcardName, systemPropertyHandler, propertyOutputMessages[1], false);
	    } else {
		throw new VelnonexException("FTPWrongConnectorType");
	    }

	    /* call after processing command to FTP */

	    String ftpPostScripting = propertyHandler.getProperty("FTPPostCommands");
	    // Post commands start from the original working directory: FTP returns there unless the
	    // SYST reply contains OS/400, where the current directory is kept, and SFTP always
	    // returns. Failures are handled as for pre commands but reported as
	    // FTPWrongPostFTPCommand.
	    if (ftpPostScripting != null && ftpPostScripting.trim().length() > 0) {
		if(!isSFTP){
			String system = null;
		if(client instanceof FTPClient){
				system = getSystem((FTPClient)client);
			    }
		    if(system == null || !system.contains("OS/400")){
			    try {
		    		Tracer.debug("Jump back to original dir.");
				client.chdir(originalWD);
			    } catch (FTPException ex) {
				examineFTPException(ex);
			    }
			}
	    }
		else {
		    sftpChannel.cd(originalWD);
		}

		List commands = StringUtil.explode(";;", ftpPostScripting.trim());
		for (Iterator it = commands.iterator(); it.hasNext();) {
		    try {
			String cmd = (String) it.next();
			if (!isSFTP) {
			    String returnString = ((FTPClient)client).quote(cmd, allowedReturnCodes);
			Tracer.debug("Ftp post command - "+cmd+":" + returnString);
			}
			else {
				executeCommand(cmd);
			}
		    } catch (FTPException ex) {
				try{
				    examineFTPException(ex);
				} catch(Exception ex1) {
				    throw new VelnonexException("FTPWrongPostFTPCommand",ex);
				}
		    } catch (Exception e) {
				throw new VelnonexException("FTPWrongPostFTPCommand", e);
				}
		}
	    }
	} catch (NoSuchElementException noSuchEleExp) {
	    // Each known failure type becomes a VelnonexException with its own message key; FTP
	    // replies 500 and 550 get dedicated keys, other replies carry code and text, and SFTP
	    // errors carry their status id. A NullPointerException anywhere in the call becomes
	    // FTPInvalidFileType, and anything else InternalPluginError.
	    Tracer.debug(noSuchEleExp);
	    throw new VelnonexException("FTPInvalidFileContent");
	} catch (ParseException ex) {
	    Tracer.debug(ex);
	    throw new VelnonexException("FTPConnectorParseError", ex);
	} catch (VelnonexException ex) {
	    Tracer.debug(ex);
	    throw ex;
	} catch (MalformedURLException ex) {
	    Tracer.debug(ex);
	    throw new VelnonexException("FTPConnectorUrlError", ex);
        } catch (UnknownHostException ex) {
            Tracer.debug(ex);
            throw new VelnonexException("UnknownHostException", ex);
        } catch (ConnectException ex) {
            Tracer.debug(ex);
            throw new VelnonexException("ConnectException", ex);
        } catch (FTPException ex) {
            Tracer.debug(ex);
            switch (ex.getReplyCode()) {
            case 500:
		throw new VelnonexException("FtpError500", ex);
            case 550:
                throw new VelnonexException("FtpError550", ex);
            default:
		throw new VelnonexException("FtpConnectorFtpServerError", String.valueOf(ex.getReplyCode()), ex.getMessage());

            }
        } catch (SftpException ex) {
            Tracer.debug(ex);
            throw new VelnonexException("FtpConnectorFtpServerError", String.valueOf(ex.id), ex.getMessage());
        } catch (Exception ex) {
            Tracer.debug(ex);
            if (ex instanceof NullPointerException) {
                throw new VelnonexException("FTPInvalidFileType");
            }
            throw new VelnonexException("InternalPluginError", ex, "Ftp Connector");
	} finally {
	    // Cleanup always runs, also after TestMode or an early return: a connected FTP client
	    // sends QUIT, the sftp channel is exited, and the session is disconnected unless it came
	    // from the reuse cache. Cleanup errors are only logged, so they never replace the real
	    // outcome.
	    try {
		if (client != null) {
		    Tracer.debug("Quit client.");
		    if (client.connected()) {
                client.quit();
			}
		    else {
			Tracer.debug("Client not connected.");
			}
		}
		if (sftpChannel != null) {
		    Tracer.debug("Quit client.");
		    sftpChannel.exit();
		}
		if (!reuseSession && sftpSession != null) {
		    sftpSession.disconnect();
		}
	    } catch (Exception e) {
		Tracer.warn(e);
	    }
	    Tracer.debug("Quit client finished.");
	}

    }

    /**
     * Splits a command line into executable and arguments, honouring quotes.
     *
     * @param cmdLine
     */
    private CommandLine parseSafely(String cmdLine) {
    	// Builds an Apache Commons Exec CommandLine from the tokens, adding arguments with quote
    	// handling off. Example: chmod 644 "a b.txt" gives executable chmod with arguments 644 and
    	// a b.txt. An empty command yields no tokens, so get(0) throws and the caller reports a
    	// wrong command.
    	List<String> arguments = getArgumentsCommand(cmdLine);
    	CommandLine commandLine = new CommandLine(arguments.get(EXECUTABLE_INDEX));
    	if (ARGUMENTS_START_INDEX < arguments.size()) {
    		arguments.stream().skip(ARGUMENTS_START_INDEX).forEach(token -> commandLine.addArgument(token, false));
    	}
    	return commandLine;
    }

    /**
     * Get arguments command.
     *
     * @param input string input
     * @return argument command
     */
    private List<String> getArgumentsCommand(String input) {
    	// Quoted runs may hold spaces and lose their quotes; a quote inside a bare word stays part
    	// of that word, because the non-whitespace alternative matches the whole run.
    	Matcher matcher = ARGUMENTS_PATTERN.matcher(input);
    	List<String> result = new ArrayList<>();
    	while (matcher.find()) {
    		if (null != matcher.group(DOUBLE_QUOTED_GROUP)) {
    			result.add(matcher.group(DOUBLE_QUOTED_GROUP));
    		} else if (null != matcher.group(SINGLE_QUOTED_GROUP)) {
    			result.add(matcher.group(SINGLE_QUOTED_GROUP));
    		} else {
    			result.add(matcher.group());
    		}
    	}
    	return result;
    }

    private void executeCommand(String cmd) {
	try {
		// Supports a fixed set of shell-like commands mapped onto ChannelSftp; unknown commands
		// are only logged. SftpExceptions are logged and swallowed, so a failing pre or post
		// command does not stop the workflow, whereas a missing argument throws
		// ArrayIndexOutOfBoundsException, which the caller reports as a wrong command.
		CommandLine commandLine = parseSafely(cmd);
		final String[] cmdArg = commandLine.getArguments();
		final String command = commandLine.getExecutable();

		switch (command) {
		case ("mkdir"):
		    sftpChannel.mkdir(cmdArg[0]);
		    break;
		case ("lcd"):
		    sftpChannel.lcd(cmdArg[0]);
		    break;
		case ("cd"):
		    sftpChannel.cd(cmdArg[0]);
		    break;
		case ("pwd"):
		    sftpChannel.pwd();
		    break;
		case ("lpwd"):
		    sftpChannel.lpwd();
		    break;
		case ("quit"):
		    sftpChannel.quit();
		    break;
		case ("chmod"):
		    // chmod reads the mode as octal, so 755 is sent as 493; chown and chgrp read their ids
		    // as decimal numbers.
		    sftpChannel.chmod(Integer.parseInt(cmdArg[0], 8), cmdArg[1]);
		    break;
		case ("chown"):
		    sftpChannel.chown(Integer.parseInt(cmdArg[0]), cmdArg[1]);
		    break;
		case ("chgrp"):
		    sftpChannel.chgrp(Integer.parseInt(cmdArg[0]), cmdArg[1]);
		    break;
		case ("rename"):
		    sftpChannel.rename(cmdArg[0], cmdArg[1]);
		    break;
		case ("readlink"):
		    sftpChannel.readlink(cmdArg[0]);
		    break;
		case ("symlink"):
		    sftpChannel.symlink(cmdArg[0], cmdArg[1]);
		    break;
		case ("hardlink"):
		    sftpChannel.hardlink(cmdArg[0], cmdArg[1]);
		    break;
		case ("rm"):
		    sftpChannel.rm(cmdArg[0]);
		    break;
		case ("rmdir"):
		    sftpChannel.rmdir(cmdArg[0]);
		    break;
		default:
		    Tracer.debug("The entered command is not supported");
		    break;
		}
	} catch (SftpException ex) {
	    Tracer.debug("The Command " + cmd + " is giving following error" + ex);
	}
    }

    /**
     * changes file permission of given file in ftp server
     *
     * @param file
     * @param chmod
     * @param channel
     * @throws SftpException
     */
    private static void chmod(String file, String chmod, ChannelSftp channel)
	    throws SftpException {
	try {
		// The permission text is parsed as octal, so 644 becomes 420. A missing file or denied
		// permission only logs a warning; any other SFTP error propagates, and a non-octal string
		// throws NumberFormatException.
		int chmodInt = Integer.parseInt(chmod, 8);
		channel.chmod(chmodInt, file);
	} catch (SftpException e) {
		if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE && e.id != ChannelSftp.SSH_FX_PERMISSION_DENIED) {
		    throw e;
		}
		Tracer.warn("File permissions cannot be set for the file - " + file + " : " + e.getMessage());
    }
    }

    private void inputFilemodeSFTP(OutputStream outputMessage,
            IBISPluginPropertyHandler propertyHandler,
            InputStream globalModuleDataAsXmlStream,
            OutputStream propertyOutputMessage,
            IBISPropertyHandler systemPropertyHandler, String pathSeparator,
            boolean sortByTimestamp, boolean orderDesc) throws IOException, VelnonexException, SftpException {
	// SFTP counterpart of the single-file input path in execute: select by regex, by wildcard or
	// by exact name in the current directory, record metadata, then download or check existence,
	// then delete or rename. Dates come from the entry's mtime in seconds multiplied by 1000.
	ChannelSftp.LsEntry retFile;
	boolean firstReading = true;
	String readFileName = fileName;
	if (propertyHandler.getBoolProperty("RegExp")) {
	    Tracer.debug("Filename using regular expressions.");

	    if (firstReading && globalModuleDataAsXmlStream.available() != 0) {
		initializeModuleAndWorkflowNames(propertyHandler, globalModuleDataAsXmlStream);
		firstReading = false;
	    }

	    retFile = getSFTPFileNameWithLowestCounter(fileName, sftpChannel, propertyHandler.getProperty("RegExpExpression", ""), sortByTimestamp, orderDesc);
	    if (retFile != null) {
		readFileName = retFile.getFilename();
		systemPropertyHandler.setProperty(
		        "ReadFileName",
		        readFileName);
		try {
		    systemPropertyHandler
			    .setProperty("ReadFileDate",
				    TimestampValidatorUtil
				            .getDateFormatted(new Date(
				                    retFile.getAttrs()
				                            .getMTime() * 1000L)));

		} catch (Exception ex) {
		    Tracer.debug("Exception during determine the last modified date of file ignored:");
		    Tracer.debug(ex);
		}
		systemPropertyHandler.setProperty(
		        "ReadFileSize", String
		                .valueOf(retFile.getAttrs().getSize()));
		String longName = retFile.getLongname();
		// The owner is the third whitespace-separated field of the long listing line; -rw-r--r-- 1
		// owner group 12 data.txt gives owner at index 2.
		String[] attrs = longName.split("\\s+");
		systemPropertyHandler.setProperty(
		        "ReadFileOwner", attrs[2]);
		systemPropertyHandler.writeAsXml(propertyOutputMessage);
	    } else {
		readFileName = null;
	    }
	} else if (fileName.contains("*")) {
	    Tracer.debug("Filename contains wildcards.");

	    if (firstReading && globalModuleDataAsXmlStream.available() != 0) {
		initializeModuleAndWorkflowNames(propertyHandler, globalModuleDataAsXmlStream);
		firstReading = false;
	    }

	    retFile = getSFTPFileNameWithLowestCounter(fileName, sftpChannel, null, sortByTimestamp, orderDesc);
	    if (retFile != null) {
		readFileName = retFile.getFilename();
	    }
	    if (retFile == null) {
		Tracer.debug("No files by wildcard found on ftp server");
		if (propertyHandler.getBoolProperty(CHECK_NOT_EXIST)
		        || propertyHandler.getBoolProperty(CHECK_NOT_EXIST_XML)) {
		    writeFileExists(outputMessage, false);
		} else {
		    flushClose(outputMessage);
		}
		return;

	    }
	    try {
		systemPropertyHandler.setProperty(
		        "ReadFileDate",
		        TimestampValidatorUtil.getDateFormatted(new Date(retFile
		                .getAttrs().getMTime() * 1000L)));
	    } catch (Exception ex) {
		Tracer.debug("Exception during determine the last modified date of file ignored:");
		Tracer.debug(ex);
	    }
	    systemPropertyHandler.setProperty(
		    "ReadFileSize",
		    String.valueOf(retFile.getAttrs().getSize()));
	    String longName = retFile.getLongname();
	    String[] attrs = longName.split("\\s+");
	    systemPropertyHandler.setProperty(
		    "ReadFileOwner", attrs[2]);
	    storeFileNameAndWildcardInSystemProperties(readFileName,
		    lastWildcardName, systemPropertyHandler,
		    propertyOutputMessage, true);
	} else {

	    Tracer.debug("Read single file.");
	    ChannelSftp.LsEntry file = null;

	    try {
		// ls of the name returns the matching entries and the first one is used; on error the
		// directory listing is searched for a name ending with fileName.
		List<ChannelSftp.LsEntry> files = sftpChannel.ls(fileName);
		if (files != null && files.size() > 0) {
		    file = files.get(0);
		}
	    } catch (SftpException ftpex) {
		Tracer.debug("Exceptions during detailed data detection ignored:");
		Tracer.debug(ftpex);
		try {
		    List<ChannelSftp.LsEntry> files = sftpChannel.ls(dirName);
		    for (int i = 0; i < files.size(); i++) {
			if (files.get(i).getFilename().endsWith(fileName)) {
			    file = files.get(i);
			    break;
			}
		    }
		} catch (Exception ftpex1) {
		    Tracer.debug(ftpex1);
		}
	    }
	    if (file != null) {
		systemPropertyHandler.setProperty(
		        "ReadFileName",
		        file.getFilename());
		try {
		    systemPropertyHandler
			    .setProperty("ReadFileDate",
				    TimestampValidatorUtil.getDateFormatted(new Date(file
				            .getAttrs().getMTime() * 1000L)));
		} catch (Exception ex) {
		    Tracer.debug("Exception during determine the last modified date of file ignored:");
		    Tracer.debug(ex);
		}
		systemPropertyHandler.setProperty(
		        "ReadFileSize",
		        String.valueOf(file.getAttrs().getSize()));
		String longName = file.getLongname();
		String[] attrs = longName.split("\\s+");
		systemPropertyHandler.setProperty(
		        "ReadFileOwner", attrs[2]);
		systemPropertyHandler.writeAsXml(propertyOutputMessage);
	    } else {
		Tracer.debug("Detailed file data could not be determined.");
	    }
	}

	try {
	    boolean fileExist = true;
	    if (!propertyHandler.getBoolProperty(CHECK_NOT_EXIST)
		    && (!propertyHandler.getBoolProperty(CHECK_NOT_EXIST_XML))) {
		/* it must be handled from here */

		if (Tracer.isDebugEnabled()) {
		    Tracer.debug("PWD:" + sftpChannel.pwd());
		    Tracer.debug("Read file:" + readFileName);
		}
		ByteArrayOutputStream output = null;
		try {
		    output = new ByteArrayOutputStream();
		    sftpChannel.get(readFileName, output);
		    if (output.size() <= 0) {
			outputMessage.write("".getBytes());
		    } else {
			outputMessage.write(output.toByteArray());
		    }
		    Tracer.debug("Read file finished.");
		} catch (SftpException ex) {
		    // Only no-such-file and generic failure mean the file is absent and leave the output
		    // empty; other SFTP errors become FileReadError.
		    if ((ex.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) && (ex.id != ChannelSftp.SSH_FX_FAILURE)) {
			throw new VelnonexException("FileReadError", ex);
		    }
		    fileExist = false;
		}
	flushClose(outputMessage);
	flushClose(output);
	    } else {
		/* The response will be "" or the WF starting string */
		fileExist = checkIfSFTPFileExists(readFileName, dirName, propertyHandler, outputMessage, sftpChannel);

	    }
	    // A failed delete is raised only with DeleteFileError, while a failed rename always raises
	    // FTPConnectorErrorInRename.
	    if (fileExist && propertyHandler.getBoolProperty(DELETE_FILE)) {
		try {
		sftpChannel.rm(readFileName);
		} catch (SftpException ex) {
		    if (propertyHandler.getBoolProperty("DeleteFileError")) {
			throw new VelnonexException(FILE_CONNECTOR_ERROR_DELETE,
                    dirName + pathSeparator + readFileName);
		    }
		}
	    }
	    if (fileExist && propertyHandler.getBoolProperty(RENAME_FILE)) {
		renameFileSFTP(propertyHandler, pathSeparator, readFileName);
	}
	} catch (VelnonexException ex) {
	    throw ex;
	} catch (IOException ex) {
	    Tracer.debug("IOException ignored ... " + ex.getMessage());
	    flushClose(outputMessage);
	}
    }

    /**
     * renames the file on SFTP server
     *
     * @param propertyHandler
     * @param pathSeparator
     * @param readFileName
     * @throws VelnonexException
     */
    private void renameFileSFTP(IBISPluginPropertyHandler propertyHandler,
	    String pathSeparator, String readFileName) throws VelnonexException {
	try {
        // Same naming as renameFileFTP, PrefixName + name + SuffixName in the current directory;
        // any SftpException becomes a rename error with the full path.
        sftpChannel.rename(readFileName, propertyHandler.getProperty(PREFIX_NAME) + readFileName + propertyHandler.getProperty(SUFFIX_NAME));

	} catch (SftpException ex) {
	    throw new VelnonexException(FTPConnectorClient.getLangString(FTP_CONNECTOR_ERROR_IN_RENAME), dirName + pathSeparator + readFileName);

	}
    }

    private void deleteEmptyDirectoriesSFTP(String dirName) {
	// Moves the channel to the parent of the current directory and lists the last segment of
	// dirName, so in/archive lists archive. The directory is removed only if the listing is empty
	// or holds exactly . and ..; every error, a failed rmdir included, is only logged, and the
	// channel stays in the parent.
	try {
	    boolean deleteDir = true;
	    sftpChannel.cd("..");
	    List<ChannelSftp.LsEntry> dirList = sftpChannel.ls(
		    dirName.substring(dirName.lastIndexOf('/') + 1, dirName.length()));
	    if (dirList.size() == 2 || dirList.isEmpty()) {
		for (ChannelSftp.LsEntry entry : dirList) {
    			if (!(entry.getFilename().equals(".") || entry.getFilename().equals(".."))) {
    			    deleteDir = false;
    			    break;
    			}
		}
		if (deleteDir) {
		    sftpChannel.rmdir(dirName.substring(dirName.lastIndexOf('/') + 1, dirName.length()));
		}
	    }
	} catch (Exception ex) {
	    Tracer.debug("Error in Deleting Directory ");
	    Tracer.debug(ex);
	}
    }

    private void deleteNonEmptyDirectoriesSFTP(String dirName)
	    throws SftpException {
	// Deletes a tree depth first: files are removed, each subdirectory is first tried with rmdir
	// and, when that fails because it still has content, emptied recursively; finally dirName
	// itself is removed. A failure on a file or on the final rmdir propagates to the caller.
	List<ChannelSftp.LsEntry> dirList = sftpChannel.ls(dirName);
	String pathSeparator = "/";
	for (ChannelSftp.LsEntry entry : dirList) {
		if (!entry.getAttrs().isDir()) {
		sftpChannel.rm(dirName + pathSeparator + entry.getFilename());
		}
		else if (!".".equals(entry.getFilename()) && !"..".equals(entry.getFilename())) {
		    try {
			sftpChannel.rmdir(dirName + pathSeparator + entry.getFilename());
		    } catch (Exception e) {
			deleteNonEmptyDirectoriesSFTP(dirName + pathSeparator + entry.getFilename());
		    }
		}
	}
	sftpChannel.rmdir(dirName);
    }

    private void deleteNonEmptyDirectoriesFTP(String parentDir)
            throws IOException, ParseException, FTPException {
        // FTP version of the depth-first delete using dirDetails; a null or empty listing goes
        // straight to removing parentDir.
        FTPFile[] dirList = client.dirDetails(parentDir);
        String pathSeparator = "/";

        if (dirList != null && dirList.length > 0) {
            for (FTPFile entry : dirList) {
                String currentFileName = entry.getName();
                if (!entry.isDir()) {
                    final String filePath = parentDir + pathSeparator + currentFileName;
                    client.delete(filePath);
                }
                else if (!".".equals(currentFileName) && !"..".equals(currentFileName)) {
                    try {
                        client.rmdir(parentDir + pathSeparator + currentFileName);
                    } catch (Exception e) {
                        deleteNonEmptyDirectoriesFTP(parentDir + pathSeparator + currentFileName);
                    }
                }
            }
        }
        // In case the directory is now empty, remove it.
        client.rmdir(parentDir);
    }

    private boolean checkIfSFTPFileExists(String readFileName, String dirName,
            IBISPluginPropertyHandler propertyHandler,
            OutputStream outputMessageStream, ChannelSftp sftpChannel)
                    throws IOException {
	// The file counts as present when ls on the name returns exactly one entry; if ls throws, the
	// directory listing is searched for a name ending with it. Absent writes FileExists false;
	// present writes FileExists true with CheckNotExistsXML, or just closes the output empty with
	// CheckNotExists.
	Tracer.debug("checkIfFileExists -> fileName=" + readFileName);
	boolean fileExistsFlag = false;
	try {
	    if (StringUtil.isSet(readFileName)) {
		List<ChannelSftp.LsEntry> res = sftpChannel.ls(readFileName);
		if (res.size() == 1) {
		fileExistsFlag = true;
		}
	    }
	} catch (Exception ex) {
	    /*
	     * Fallback for filenames with special chars like ( ):
	     * search the directory listing instead.
	     */
	    Tracer.error("checkIfFileExists: file '" + readFileName
	            + "' does not exist, ignore error", ex);
	    try {
		List<ChannelSftp.LsEntry> files = sftpChannel.ls(dirName);
		for (int i = 0; i < files.size(); i++) {
		    if (files.get(i).getFilename().endsWith(readFileName)) {
			fileExistsFlag = true;
			break;
		    }
		}
	    } catch (Exception ftpex1) {
		Tracer.debug(ftpex1);
	    }
	}

	Tracer.debug("checkIfFileExists: fileExistsFlag = " + fileExistsFlag);

	if (!fileExistsFlag) {
	    Tracer.debug("File does not exist, return XML string, i.e. start the WF processing");
	    writeFileExists(outputMessageStream, false);

	} else if (propertyHandler.getBoolProperty(CHECK_NOT_EXIST_XML)) {
	    Tracer.debug("File exists, return XML string");
	    writeFileExists(outputMessageStream, true);
	} else if (propertyHandler.getBoolProperty(CHECK_NOT_EXIST)) {
	    Tracer.debug("File exists, return empty string, i.e. nothing to do");
	    flushClose(outputMessageStream);
	}
	return fileExistsFlag;
    }

    private void uploadFiles(List<Element> subNodes, boolean isAppend, boolean isSkipFileExist) throws Exception {
	// Walks the XML tree recursively: a File element uploads its Data text under its name
	// attribute, any other element is a directory that is created if missing, entered, processed
	// and left again. Data marked encoding=base64 is decoded with Encoder and then gunzipped when
	// compression=gzip; compression without that encoding is ignored, and a File without Data
	// uploads an empty file.
	for(Element el : subNodes) {
	    String fileDirName = el.attributeValue("name");
	    // Example: a root holding a Dir element named in, which holds a File named a.txt with Data
	    // hi, creates in, writes a.txt inside it with hi and returns to the starting directory.
	    if(el.getName().equals("File")) {
		byte[] data = new byte[0];
		Element dataElement = el.element("Data");
		if (dataElement != null) {
		    data = dataElement.getText().getBytes();
		    if ("base64".equals(dataElement.attributeValue("encoding"))) {
			data = Encoder.decode(data);
			if ("gzip".equals(dataElement.attributeValue("compression"))) {
			    data = IBISFileCompressor.decompressGZIP(data);
			}
		    }
		}
		if(!isSFTP) {
		    if (isSkipFileExist) {
		        if (!client.existsFile(fileDirName)) {
		            client.put(data, fileDirName, isAppend);
		        } else {
		            skipFiles.add(fileDirName);
		        }
		    } else {
		        client.put(data, fileDirName, isAppend);
		    }
		}
		else {
		    if (isSkipFileExist) {
			    try {
				sftpChannel.ls(fileDirName);
				//File exist then skip uploading it
				skipFiles.add(fileDirName);
			    } catch (SftpException e) {
			    if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE || e.id == ChannelSftp.SSH_FX_FAILURE) {
				try {
				    sftpChannel.put(new ByteArrayInputStream(data), fileDirName, ChannelSftp.OVERWRITE);
				    if (filePermission && StringUtil.isSet(sftpPermission)) {
					chmod(fileDirName, sftpPermission,sftpChannel);
					    }
				} catch (SftpException e1) {
				   throw new VelnonexException(e1.getMessage());
				}
			    }
			}
		    }
		    else {
			sftpChannel.put(new ByteArrayInputStream(data), fileDirName, isAppend ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE);
			if (filePermission && StringUtil.isSet(sftpPermission)) {
	                        chmod(fileDirName, sftpPermission,sftpChannel);
			    }
		    }
		}

	    } else {
	    // SFTP creates the directory only on no-such-file or generic failure; cd before and cd ..
	    // after the recursion keep sibling elements in the parent directory.
	    if (isSFTP) {
		try {
			sftpChannel.ls(fileDirName);
		} catch (SftpException e) {
		    if ((e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE || e.id == ChannelSftp.SSH_FX_FAILURE)) {
		        try {
				sftpChannel.mkdir(fileDirName);
		        } catch(SftpException e1){
		            throw new VelnonexException(e1.getMessage());
		        }
		    }
		}
		sftpChannel.cd(fileDirName);
		uploadFiles(el.elements(), isAppend, isSkipFileExist);
		sftpChannel.cd("..");
	    }
	    else {
		// FTP reaches the same effect with existsDirectory, chdir and cdup.
		if (!client.existsDirectory(fileDirName)) {
		    client.mkdir(fileDirName);
		}
		client.chdir(fileDirName);
		uploadFiles(el.elements(), isAppend, isSkipFileExist);
		client.cdup();
	    }
	}
    }
    }

    private void inputDirectoryMode(OutputStream outputMessage, IBISPluginPropertyHandler propertyHandler,
            String pathSeparator, boolean sortByTimestamp, boolean orderDesc) throws IOException, XMLStreamException, FTPException, ParseException, VelnonexException, SftpException {
    	// Archives the matching files of the current directory, plus directories and
    	// subdirectories when DirectoriesInclusive and DirectoriesRecursive are set, into one XML
    	// document on the output. File count and size limits apply only when their switch is on,
    	// defaulting to 0. The names the archivister reports as read then drive delete and rename.
    	Tracer.debug("Directory mode");
    	/*
    	 * Determine settings and process.
    	 */
    	boolean includeDirs = propertyHandler.getBoolProperty("DirectoriesInclusive");
    	boolean includeSubDirs = propertyHandler.getBoolProperty("DirectoriesRecursive");

    	FTPFileFilter filter;
    	// RegExp selects files by expression; otherwise fileName is used as a wildcard pattern.
    	if (propertyHandler.getBoolProperty("RegExp")) {
    	    Tracer.debug("Filename using regular expressions.");
    		filter = new RegExpFileFilter(propertyHandler.getProperty("RegExpExpression", ""));
    	} else {
    		Tracer.debug("Filename maybe using wildcards.");
    	    filter = new WildcardFileFilter(fileName);
    	}
    	List<String> fileNames = new ArrayList<String>();
    	if(!isSFTP){
     	    XMLArchivister archivister = new XMLArchivister(client, outputMessage);
     	    archivister.setFileFilter(filter);
     	    if (propertyHandler.getBoolProperty("DirectoryFileLimit")) {
     	    	archivister.setLimitNumber(propertyHandler.getIntProperty("DirectoryFileLimitValue", 0));
     	    }
     	    if (propertyHandler.getBoolProperty("DirectorySizeLimit")) {
     	    	archivister.setLimitSize(propertyHandler.getIntProperty("DirectorySizeLimitvalue", 0));
     	    }
     	    archivister.setIncludeData(propertyHandler.getBoolProperty("XMLData", true));
     	    archivister.setSortByTimestamp(sortByTimestamp);
     	    archivister.setOrderDesc(orderDesc);
     	    archivister.setIncludeDirs(includeDirs);
     	    archivister.setIncludeSubDirs(includeSubDirs);
     	    archivister.start();
     	    fileNames = archivister.getReadFileNames();
    	}
    	else {
    	    SFTPXMLArchivister sftparchivister = new SFTPXMLArchivister(sftpChannel, outputMessage);
    	    sftparchivister.setFileFilter(filter);
    	    if (propertyHandler.getBoolProperty("DirectoryFileLimit")) {
    		sftparchivister.setLimitNumber(propertyHandler.getIntProperty("DirectoryFileLimitValue", 0));
    	    }
    	    if (propertyHandler.getBoolProperty("DirectorySizeLimit")) {
    		sftparchivister.setLimitSize(propertyHandler.getIntProperty("DirectorySizeLimitvalue", 0));
    	    }
    	    sftparchivister.setIncludeData(propertyHandler.getBoolProperty("XMLData", true));
    	    sftparchivister.setSortByTimestamp(sortByTimestamp);
    	    sftparchivister.setOrderDesc(orderDesc);
    	    sftparchivister.setIncludeDirs(includeDirs);
    	    sftparchivister.setIncludeSubDirs(includeSubDirs);
    	    sftparchivister.start();
    	    fileNames = sftparchivister.getReadFileNames();
    	}
    	// check delete file
    	if (propertyHandler.getBoolProperty(DELETE_FILE)) {
    	    // FTP deletes each reported name relative to the current directory; SFTP walks the
    	    // directory tree through deleteFilesInDirectoriesSFTP. Failures count only with
    	    // DeleteFileError.
    	    if (!isSFTP) {
    		for (String readFileName : fileNames) {
    		    try {
    			client.delete(readFileName);
    		    } catch (IOException ex) {
    			if (propertyHandler.getBoolProperty("DeleteFileError")) {
    			    throw new VelnonexException(FILE_CONNECTOR_ERROR_DELETE,
    				    dirName + pathSeparator + readFileName);
    			}
    		    } catch (FTPException ex) {
    			try {
    			    examineFTPException(ex);
    			} catch (FTPException ex1) {
    			    if (propertyHandler.getBoolProperty("DeleteFileError")) {
    				throw new VelnonexException(FILE_CONNECTOR_ERROR_DELETE,
    					dirName + pathSeparator + readFileName);
    			    }
    			}
    		    }
    		}
    	    } else {
    		try {
    		    if (fileNames != null && sftpChannel != null) {
    			boolean throwErrorIfDeleteFails = propertyHandler.getBoolProperty("DeleteFileError");
    			deleteFilesInDirectoriesSFTP(dirName, fileNames,throwErrorIfDeleteFails, includeDirs, includeSubDirs, sftpChannel);
    		    }
    		} catch (VelnonexException e) {
    		    Tracer.error("Error in Deleting Files. : " + e.getMessage());
    		    throw new VelnonexException(e.getMessage());
    		}
    	    }
    	}
    	    // check delete folder
    	if (propertyHandler.getBoolProperty("DeleteEmptyFolder")) {
    	    // DeleteEmptyFolder is handled for SFTP only, and deleteEmptyDirectoriesSFTP logs its
    	    // own errors instead of throwing.
    	    if (isSFTP) {
    		try {
    		    if (!dirName.isEmpty()) {
    			deleteEmptyDirectoriesSFTP(dirName);
    		    }
    		} catch (Exception ex) {
    		    if (propertyHandler.getBoolProperty("DeleteDirectory")) {
    			throw new VelnonexException("DirectoryDeleteError", dirName);
    		    }
    		}
    	    }

    	}

    	// DeleteNonEmptyFolder removes dirName with all its content on either protocol; any
    	// failure becomes DirectoryDeleteError, and an empty dirName is skipped.
    	if (propertyHandler.getBoolProperty("DeleteNonEmptyFolder")) {
            try {
        	if (!dirName.isEmpty()) {
        	    if (isSFTP) {
        		deleteNonEmptyDirectoriesSFTP(dirName);
        	    } else {
        		deleteNonEmptyDirectoriesFTP(dirName);
        	    }
        	}
            } catch (Exception ex) {
        	throw new VelnonexException("DirectoryDeleteError", dirName);
            }
    	}

    	// check rename file
    	if (propertyHandler.getBoolProperty(RENAME_FILE)) {
    	    // Renaming runs after the deletions, over the names the archivister reported.
    	    if (fileNames != null) {
        		for (String readFileName : fileNames) {
        	    renameFilesInDir(propertyHandler,pathSeparator, readFileName);
        	}
    	    }
    	}
    }

    void deleteFilesInDirectoriesSFTP(String dirName, List<String> fileName,
            boolean throwError,boolean includeDirs, boolean includeSubDirs, ChannelSftp sftpChannel)   throws SftpException, VelnonexException
        {
            // A relative dirName is resolved against the SFTP home directory, so in with home
            // /home/u becomes /home/u/in. Every regular file whose bare name is in the list is
            // deleted; subdirectories are visited only when includeDirs and includeSubDirs are
            // both true, and a listed name is then deleted at every level where it appears.
            Tracer.debug("Deleting Files in Directory using SFTP: "+ dirName);
            final String finalDirName = dirName.startsWith("/") ? dirName : sftpChannel.getHome() + "/" + dirName;
            List<ChannelSftp.LsEntry> dirList = sftpChannel.ls(finalDirName);
            String pathSeparator = "/";
            if (dirList != null) {
                for (ChannelSftp.LsEntry entry : dirList) {
                    final String entryFilename = entry.getFilename();
                if (!(".".equals(entryFilename) || "..".equals(entryFilename))) { //do not use ".":current dir"..":parent dir
                    if (!entry.getAttrs().isDir() && fileName.contains(entryFilename)) {
                        deleteFile(finalDirName, throwError, entryFilename, sftpChannel);
                    } else  {
                        if (includeDirs && includeSubDirs && entry.getAttrs().isDir() ) {
                            //and call the method for that directory
                            deleteFilesInDirectoriesSFTP(finalDirName + pathSeparator + entryFilename, fileName,
                                throwError, true, true, sftpChannel);
                        }
                    }
                }
            }
            }
        }

    void deleteFile(String dirName, boolean throwErrorIfDeleteFails,
            String entryFilename, ChannelSftp sftpChannel) throws VelnonexException {

        String pathSeparator = "/";

        // Deletes dirName/entryFilename; a failure is raised as FileConnectorErrorDelete only when
        // throwErrorIfDeleteFails is set, otherwise it is ignored.
        try {
    		sftpChannel.rm(dirName + pathSeparator + entryFilename);
        } catch(SftpException sftpex) {
    		if(throwErrorIfDeleteFails) {
    		    throw new VelnonexException(FILE_CONNECTOR_ERROR_DELETE,
                        dirName + pathSeparator + entryFilename);
    		}
        }
    }

    /**
     * @param propertyHandler
     * @param pathSeparator
     * @param readFileName
     * @throws VelnonexException
     */
    private void renameFilesInDir(IBISPluginPropertyHandler propertyHandler,
	    String pathSeparator, String readFileName) throws VelnonexException {
	// Protocol-neutral rename with the PrefixName + name + SuffixName scheme, applied to each file
	// read in directory mode; names are taken relative to the current directory.
	try {
	    if (!isSFTP) {
	        client.rename(readFileName, propertyHandler.getProperty(PREFIX_NAME) + readFileName + propertyHandler.getProperty(SUFFIX_NAME));
	    }
	    else {
	        sftpChannel.rename(readFileName,propertyHandler.getProperty(PREFIX_NAME) + readFileName + propertyHandler.getProperty(SUFFIX_NAME));
	    }

	} catch (IOException | SftpException ex) {
	    throw new VelnonexException(FTPConnectorClient.getLangString(FTP_CONNECTOR_ERROR_IN_RENAME), dirName + pathSeparator + readFileName);
	} catch (FTPException ex) {
	    try {
		examineFTPException(ex);
	    } catch (FTPException ex1) {
		throw new VelnonexException(FTPConnectorClient.getLangString(FTP_CONNECTOR_ERROR_IN_RENAME), dirName + pathSeparator + readFileName);
	    }
	}
    }

    private void updateSFTPClient(IBISPluginPropertyHandler propertyHandler,
	    int port, String host, IBISPropertyHandler systemPropertyHandler)
	            throws IOException, VelnonexException {
	try {
		// Resolves credentials the same three ways as the FTP branch of execute, then creates the
		// session and applies the host-key, MAC and DNS options.
		String login = "";
		String password = "";
		if (propertyHandler.getBoolProperty("IsAliasSelected") && StringUtil.isSet(propertyHandler.getProperty("Alias"))) {
		    // Support alias usage
		    if (StringUtil.isSet(propertyHandler.getProperty("AliasUserName",""))) {
			/*
			* The hidden properties are now use for the Alias settings
			*/
			login = propertyHandler.getProperty("AliasUserName");
			password = PropertyHelper.decipherPassword(propertyHandler
			        .getProperty("AliasPassword"));
		    } else {
			String alias = propertyHandler.getProperty("Alias","");
			PasswordManagerData pmData = ServerComponentRegistry
			        .getInstance().getDataFacade()
			        .getConfigurationDataFacade()
			        .getPasswordDataFromAlias(alias);
			if (pmData != null) {
			    login = pmData.getUserName();
			    password = PropertyHelper.decipherPassword(pmData.getPassword());
			}
		    }
		} else {
		    login = propertyHandler.getProperty(
		            LOGIN, "");
		    password = propertyHandler.getProperty(
		            "Password", "");
		}

	    // Session creation must come before setOtherJschConfig, which sets options on sftpSession;
	    // JSchException and ExecutionException both become FTPConnectorConfigurationError.
	    setSessionConfigParams(propertyHandler, port, host, systemPropertyHandler, login, password);
	    setOtherJschConfig(propertyHandler);
	} catch (JSchException e) {
	    throw new VelnonexException("FTPConnectorConfigurationError");
	} catch (ExecutionException e) {
	    throw new VelnonexException("FTPConnectorConfigurationError");
	}
    }

    /**
     * @param propertyHandler
     * @throws VelnonexException
     * @throws JSchException
     * @throws IOException
     */
    private void setOtherJschConfig(IBISPluginPropertyHandler propertyHandler)
	    throws VelnonexException, JSchException, IOException {
	// SSHDisableSHA1 removes the two SHA-1 MAC variants from JSch's static MAC lists, which
	// affects every later session in the JVM; EnableDnssec likewise sets VerifyHostKeyDNS
	// globally.
	if (propertyHandler.getBoolProperty("SSHDisableSHA1")) {
		disableMacAlgorithm(new HMACSHA196().getName());
		disableMacAlgorithm(new com.jcraft.jsch.jce.HMACSHA1().getName());
	}
	if (propertyHandler.getBoolProperty("EnableDnssec", false)) {
	    JSch.setConfig("VerifyHostKeyDNS", "yes");
	}
	// Without SSLAuthServer host keys are not checked. With it, known hosts must come from a
	// readable SSHKnownHostsFile or, failing that, the encoded SSHKnownHosts text; otherwise
	// FTPConnectorKnownHostNotAvailable is raised.
	if (!propertyHandler.getBoolProperty("SSLAuthServer")) {
	    Tracer.debug("Turning off server validation");
	    sftpSession.setConfig("StrictHostKeyChecking", "no");
	} else {
	    Tracer.debug("Server validation requested");
	    if (propertyHandler.getProperty("SSHKnownHostsFile", "").trim().length() > 0) {
		Tracer.debug("Known hosts inside file");
		File khFile = new File(propertyHandler
		        .getProperty("SSHKnownHostsFile"));
		if (!khFile.isFile()) {
		    throw new VelnonexException(
		            "FTPConnectorKnownHostFileIsNotFile",
		            propertyHandler.getProperty("SSHKnownHostsFile"));
		}
		if (!khFile.canRead()) {
		    throw new VelnonexException(
		            "FTPConnectorKnownHostFileNotReadable",
		            propertyHandler.getProperty("SSHKnownHostsFile"));
		}
		FileInputStream fis = new FileInputStream(khFile);
		sftpClient.setKnownHosts(fis);
		fis.close();
	    } else if (propertyHandler.getProperty("SSHKnownHosts", "").trim().length() > 0) {
		Tracer.debug("Known hosts inside properties");
		ByteArrayInputStream bis = new ByteArrayInputStream(
		        Encoder.decode(propertyHandler.getProperty(
		                "SSHKnownHosts", "")));
		sftpClient.setKnownHosts(bis);
	    } else {
		throw new VelnonexException("FTPConnectorKnownHostNotAvailable");
	    }
	}
    }

    /**
     * @param propertyHandler
     * @param port
     * @param host
     * @param systemPropertyHandler
     * @param login
     * @param password
     * @throws JSchException
     * @throws ExecutionException
     * @throws IOException
     */
    private void setSessionConfigParams(
	    IBISPluginPropertyHandler propertyHandler, int port, String host,
	    IBISPropertyHandler systemPropertyHandler, String login,
	    String password) throws JSchException, ExecutionException,
	    IOException {
	// With client authentication the private key text is decoded and added as an identity named
	// after the login, with SSHPrivateKeyPassword, possibly empty, as passphrase.
	if (propertyHandler.getBoolProperty("SSLAuthClient")|| propertyHandler.getBoolProperty("SSHAuthClient")) {
	    Tracer.debug("SSH private key load from properties");
	    sftpClient
	            .addIdentity(
	                    login,
	                    Encoder.decode(propertyHandler.getProperty("SSHPrivateKey")),
	                    null, propertyHandler.getProperty("SSHPrivateKeyPassword", "").getBytes());
	}
	// ReuseSFTPSession takes the session from a cache keyed by login, host and a process id, where
	// the hidden SFTPReuseProcessID wins over ISProcessId; PoolSize must be an integer. Sessions
	// taken this way are not disconnected in execute's finally block.
	reuseSession = propertyHandler.getBoolProperty("ReuseSFTPSession");
	if (reuseSession) {
	    int poolSize = Integer.parseInt(propertyHandler.getProperty("PoolSize"));
	    SFTPGuavaCacheUtil util = new SFTPGuavaCacheUtil(sftpClient, poolSize);
	    String processID = (systemPropertyHandler.getProperty(HIDDEN_PROPERTY_PREFIX + "SFTPReuseProcessID")) != null ? systemPropertyHandler.getProperty(HIDDEN_PROPERTY_PREFIX + "SFTPReuseProcessID") : systemPropertyHandler.getProperty("ISProcessId");
	    sftpSession = util.getCachedSFTPSession(login, host, processID);
	    Tracer.debug("SFTP SESSION REUSE: ModuleName --> " + systemPropertyHandler.getProperty("ISModuleName") + " SESSION VALUE --> " + sftpSession);
	} else {
	    // Otherwise a one-host OpenSSH config text is parsed and the session is obtained by its
	    // alias; user u and host h give Host sftpConnectionProperties, User u, Hostname h.
	    // Password and port are set on either kind of session afterwards.
	    String config = "Host sftpConnectionProperties\n" + "  User " + login + "\n" + "  Hostname " + host + "\n";
	    ConfigRepository configRepository = OpenSSHConfig.parse(config);
	    sftpClient.setConfigRepository(configRepository);
	    sftpSession = sftpClient.getSession("sftpConnectionProperties");
	}
	sftpSession.setPassword(password);
	sftpSession.setPort(port);

    }

    /**
     * Disables the Mac Algorithm provided if present in jcraft.jsch.JSch
     *
     * @param algorithmName
     */
    private void disableMacAlgorithm(String algorithmName) {
	// Removes the name from both the server-to-client and client-to-server MAC lists of JSch's
	// static configuration and collapses a doubled comma; a,b,c without b becomes a,,c and then
	// a,c.
	String macs2c = JSch.getConfig("mac.s2c");
	if (macs2c.contains(algorithmName)) {
	    macs2c = macs2c.replace(algorithmName, "");
	}
	if (macs2c.contains(",,")) {
	    macs2c = macs2c.replace(",,", ",");
	}
	JSch.setConfig("mac.s2c", macs2c);
	String macc2s = JSch.getConfig("mac.c2s");
	if (macc2s.contains(algorithmName)) {
	    macc2s = macc2s.replace(algorithmName, "");
	}
	if (macc2s.contains(",,")) {
	    macc2s = macc2s.replace(",,", ",");
	}
	JSch.setConfig("mac.c2s", macc2s);
    }

    private void updateFTPSClient(IBISPluginPropertyHandler propertyHandler,
	    int port, String host, Locale serverLocale, String encoding,
	    int timeout) throws FTPException, IOException, VelnonexException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
	// Configures, connects and logs in the SSLFTPClient in a fixed order: flags, implicit mode,
	// host, TLS range, validation and certificates before connect; AUTH in explicit mode and PBSZ
	// after connect; login after PBSZ; PROT last.
	client.setParserLocales(new Locale[] { serverLocale });
	client.setControlEncoding(encoding);

	// Each Disable or Allow property ORs its bit into configFlags. DisableSSLClosure defaults to
	// true and adds 1|2 = 3, so with no other option set 3 is sent; adding DisableWaitOnClose
	// gives 3|4|8 = 15. setConfigFlags is skipped only when the result is 0.
	int configFlags = 0;
	if (propertyHandler.getBoolProperty("DisableSSLClosure", true)) {
	    Tracer.debug("Option DisableSSLClosure");
	    configFlags |= 2 | 1;
	}
	if (propertyHandler.getBoolProperty("DisableControlSSLClosure")) {
	    Tracer.debug("Option DisableControlSSLClosure");
	    configFlags |= 1;
	}
	if (propertyHandler.getBoolProperty("DisableDataSSLClosure")) {
	    Tracer.debug("Option DisableDataSSLClosure");
	    configFlags |= 2;
	}
	if (propertyHandler.getBoolProperty("DisableControlWaitOnClose")) {
	    Tracer.debug("Option DisableControlWaitOnClose");
	    configFlags |= 4;
	}
	if (propertyHandler.getBoolProperty("DisableDataWaitOnClose")) {
	    Tracer.debug("Option DisableDataWaitOnClose");
	    configFlags |= 8;
	}
	if (propertyHandler.getBoolProperty("DisableWaitOnClose")) {
	    Tracer.debug("Option DisableWaitOnClose");
	    configFlags |= 4 | 8;
	}
	if (propertyHandler.getBoolProperty("AllowBasicConstraintsInNonCA")) {
	    Tracer.debug("Option AllowBasicConstraintsInNonCA");
	    configFlags |= 64;
	}
	if (configFlags != 0) {
	    ((SSLFTPClient) client).setConfigFlags(configFlags);
	}
	if (propertyHandler.getBoolProperty("SSLModeImplicit")) {
	    Tracer.debug("FTPS mode implicit");
	    ((SSLFTPClient)client).setImplicitFTPS(true);
	}

	client.setRemoteHost(host);
	client.setRemotePort(port);

	//If a different max ssl version than TLS1.2 is defined we use it
	String maxTlsVersionSelected = propertyHandler.getProperty("MaxTLSVersion","TLSv1.2");
	// MaxTLSVersion picks the upper bound from SSLv3.0, TLSv1 or TLSv1.1; any other value, the
	// TLSv1.2 default included, selects the TLSv1.2 setting.
	switch (maxTlsVersionSelected) {
	    case "SSLv3.0":
		((SSLFTPClient)client).setMaxSSLVersion(0x300);
	    break;
	    case "TLSv1":
		((SSLFTPClient)client).setMaxSSLVersion(0x301);
	    break;
	    case "TLSv1.1":
		((SSLFTPClient)client).setMaxSSLVersion(0x302);
	    break;
	    default:
		((SSLFTPClient)client).setMaxSSLVersion(0x303);//TLSv1.2
	    break;
	}

	//If a different min ssl version than TLS1.1 is defined we use it
	String minTlsVersionSelected = propertyHandler.getProperty("MinTLSVersion","TLSv1.1");
	// MinTLSVersion works the same way with TLSv1.1 as default; an unknown value, TLSv1.2
	// included, selects the TLSv1.2 setting.
	switch (minTlsVersionSelected) {
	    case "SSLv3.0":
		((SSLFTPClient)client).setMinSSLVersion(0x300);
	    break;
	    case "TLSv1":
		((SSLFTPClient)client).setMinSSLVersion(0x301);
	    break;
	    case "TLSv1.1":
		((SSLFTPClient)client).setMinSSLVersion(0x302);
	    break;
	    default:
		((SSLFTPClient)client).setMinSSLVersion(0x303);//TLSv1.2
	    break;
	}

	// Without SSLAuthServer the server certificate is not validated. With it a trust store is
	// required: loaded as JKS from the password manager entry named by SSLTruststoreAlias, which
	// wins when both are set, or else from the encoded SSLTrustStore property, without a store
	// password, and imported as root certificates.
	if (!propertyHandler.getBoolProperty("SSLAuthServer")) {
	    Tracer.debug("SSLAuthServer=false");
	    ((SSLFTPClient) client).setValidateServer(false);
	} else {
		Tracer.debug("SSLAuthServer=true");
	    ((SSLFTPClient) client).setCustomValidator(new SSLFTPStandardValidator(true));
	    ((SSLFTPClient) client).setValidateServer(true);
	    Tracer.debug("Import root certificates");
	    if ((!propertyHandler.containsProperty("SSLTrustStore") && (!propertyHandler.containsProperty("SSLTruststoreAlias")))) {
		throw new VelnonexException("FTPConnectorMissingMissingTruststore");
	    }
		KeyStore ks = KeyStore.getInstance("jks");
		FastByteArrayInputStream stream ;
		if (propertyHandler.containsProperty("SSLTruststoreAlias")) {
		    pwdData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(propertyHandler.getProperty("SSLTruststoreAlias"));
		    if (pwdData == null) {
			throw new VelnonexException("SSLAliasNotFound", propertyHandler.getProperty("SSLTruststoreAlias"));
		    }
		    stream =  new FastByteArrayInputStream(Encoder.decode(pwdData.getKeystore()));
		}
		else {
		    stream = new FastByteArrayInputStream(
			    Encoder.decode(propertyHandler
				    .getProperty("SSLTrustStore")));
		}
		ks.load(stream, null);
	    ((SSLFTPClient) client).getRootCertificateStore().importKeyStore(ks);
	}

	// With the keyFile option the first key entry of the encoded SSLKeyStore is used, its key
	// unlocked with SSLKeyStorePass; no key entry, or a key that is not a private key, raises
	// FTPConnectorMissingPrivateKey.
	if (propertyHandler.getBoolProperty("SSLAuthClient") && "keyFile".equalsIgnoreCase(propertyHandler.getProperty("SSLClientAuthOption"))
		                        && propertyHandler.containsProperty("SSLKeyStore")) {
	    Tracer.debug("Import client certificates and key");
		KeyStore ks = KeyStore.getInstance("jks");
		FastByteArrayInputStream stream = new FastByteArrayInputStream(
		        Encoder.decode(propertyHandler.getProperty("SSLKeyStore")));
		ks.load(stream, null);
	    String keyAlias = null;
	    for (Enumeration<String> en = ks.aliases(); en.hasMoreElements();) {
		String alias = en.nextElement();
	        if (ks.isKeyEntry(alias)) {
	            keyAlias = alias;
	            break;
	        }
	    }
	    if (keyAlias == null) {
	        throw new VelnonexException("FTPConnectorMissingPrivateKey");
	    }
	    java.security.Key key = ks.getKey(keyAlias, propertyHandler.getProperty("SSLKeyStorePass", "").toCharArray());
	    if (!(key instanceof PrivateKey)) {
	        throw new VelnonexException("FTPConnectorMissingPrivateKey");
	    }
	    ((SSLFTPClient) client).setClientCertificate(ks.getCertificate(keyAlias), (PrivateKey) key);
	}
	else if (propertyHandler.getBoolProperty("SSLAuthClient") && "aliasText".equalsIgnoreCase(propertyHandler.getProperty("SSLClientAuthOption")) && propertyHandler.containsProperty("SSLKeystoreAlias")) {
		// With the aliasText option the keystore is taken from the password manager entry named by
		// SSLKeystoreAlias; a missing entry raises SSLAliasNotFound.
		KeyStore ks = KeyStore.getInstance("jks");
	    keyData = ServerComponentRegistry.getInstance().getDataFacade()
		            .getConfigurationDataFacade()
		            .getPasswordDataFromAlias(propertyHandler.getProperty("SSLKeystoreAlias"));
	    if (keyData == null) {
	        throw new VelnonexException("SSLAliasNotFound", propertyHandler.getProperty("SSLKeystoreAlias"));
	    }
	    FastByteArrayInputStream stream = new FastByteArrayInputStream(
	            Encoder.decode(keyData.getKeystore()));
	    ks.load(stream, null);
	}

	client.setTimeout(timeout);
	Tracer.debug("connect, timeout = " + timeout);
        client.connect();
	Tracer.debug("connect done.");
	/*
         * only in FTPS use it, SSLFTPClient.isImplicitFTPS() can be used
	 */
	String sslProtocol = propertyHandler.getProperty("SSLProtocol", "SSL").toUpperCase();
	// SSLProtocol picks the AUTH argument: TLS_C sends TLS-C, TLS sends TLS, anything else SSL;
	// implicit FTPS skips AUTH because that connection is encrypted from the start.
	if (!((SSLFTPClient)client).isImplicitFTPS()) {
	    try {
		Tracer.debug("auth");
		if ("TLS_C".equals(sslProtocol)) {
		    Tracer.debug("SSL protocol: TLS_C");
		    ((SSLFTPClient) client).auth("TLS-C");
		} else if ("TLS".equals(sslProtocol)) {
		    Tracer.debug("SSL protocol: TLS");
		    ((SSLFTPClient) client).auth("TLS");
		} else {
		    Tracer.debug("SSL protocol: SSL");
		    ((SSLFTPClient) client).auth("SSL");
		}
		Tracer.debug("auth done.");
	    } catch (FTPException ex) {
		examineFTPException(ex);
	    }
	}
	/*
         * PBSZ is always sent.
	 */
        Tracer.debug("send pbsz(0)");
        ((SSLFTPClient) client).pbsz(0);
	try {
	    Tracer.debug("Login.");

	    String login = "";
	    String password = "";
	    // Credentials as in the plain FTP branch, except that a password manager entry is used
	    // only when its type is username/Password.
	    if (propertyHandler.getBoolProperty("IsAliasSelected")&& StringUtil.isSet(propertyHandler.getProperty("Alias"))) {
		/* Support alias usage */
		if (StringUtil.isSet(propertyHandler.getProperty("AliasUserName",""))) {
			    /*
			     * The hidden properties are now use for the Alias
			     * settings
			     */
		    login = propertyHandler.getProperty("AliasUserName");
		    password = PropertyHelper.decipherPassword(propertyHandler.getProperty("AliasPassword"));
		} else {
	    		    String alias = propertyHandler.getProperty("Alias","");
		    PasswordManagerData pmData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(alias);
			if (pmData != null && pmData.getType().equalsIgnoreCase("username/Password")) {
	        	    login = pmData.getUserName();
	        	    password = PropertyHelper.decipherPassword(pmData.getPassword());
	        	}
		    }
	    }
	    else {
	    	    login = propertyHandler.getProperty(LOGIN,"");
		    password = propertyHandler.getProperty("Password","");
	    }

	    ((SSLFTPClient) client).login(login, password);
	    Tracer.debug("Login done.");
	} catch (FTPException ex) {
	    examineFTPException(ex);
	}

	// ConnectionType PDC sends PROT P for an encrypted data channel; any other value, the CDC
	// default included, sends PROT C.
	String connectionType = propertyHandler.getProperty("ConnectionType", "CDC").toUpperCase();
	try {
	    /*
	     * check type of data connection (clear /private)
	     */
	    if ("PDC".equals(connectionType)) {
			Tracer.debug("ConnectionType: Private Data Connection (Default)");
		((SSLFTPClient) client).prot('P');
	    } else {
			Tracer.debug("ConnectionType: Clear Data Connection");
		((SSLFTPClient) client).prot('C');
	    }
	} catch (FTPException ex) {
	    examineFTPException(ex);
	}
    }


   static String getSystem(FTPClient client) {
       // Asks SYST, accepting 200, 213 or 215, and returns the reply text. When the server answers
       // 502, HELP is tried and a reply containing GXS yields GXS. Every failure is logged and
       // yields null, so callers must allow null.
       String system = null;
       try {
           // 215 is accepted as reply too
           system = client.quote("SYST", new String[] { "200", "213", "215" });
       } catch (FTPException ex) {
           if (502 == ex.getReplyCode()) {
               try {
            String help = client.quote("HELP", new String[] { "214" });
            if (help != null && help.contains("GXS")) {
                system = "GXS";
            }
        } catch (Throwable t) {
             Tracer.debug(t);
        }
           } else {
            Tracer.debug(ex);
        }
       } catch (Exception ex) {
           Tracer.debug(ex);
       }
       Tracer.debug("System: '" + system + "'");
       return system;
   }


   static FTPFile[] dirDetails(FTPClientInterface client, boolean sortByTimestamp, boolean orderDesc) throws java.text.ParseException, FTPException {
	// Lists the current directory. For an FTPClient the SYST reply first picks a listing parser
	// (MARK_III, OS/400 or GXS); other clients list ".". A ParseException propagates, FTP errors
	// pass through examineFTPException, and anything else leaves the listing empty.
	FTPFile[] filesInFtpDir = new FTPFile[]{};
	try {
	    if(client instanceof FTPClient){
		String system = getSystem((FTPClient)client);
		if("MARK_III".equalsIgnoreCase(system)) {
			FTPFileFactory fac = new FTPFileFactory(new MarkIIIFTPFileParser());
		    ((FTPClient)client).setFTPFileFactory(fac);
		} else if(system != null && system.contains("OS/400")) {
			FTPFileFactory fac = new FTPFileFactory(new OS400FTPFileParser());
		    ((FTPClient)client).setFTPFileFactory(fac);
		} else if(system != null && system.contains("GXS")) {
            FTPFileFactory fac = new FTPFileFactory(new GSXFTPFileParser());
            ((FTPClient) client).setFTPFileFactory(fac);
        }
		Tracer.debug("Fetching directory...");

		filesInFtpDir = client.dirDetails(null);
		Tracer.debug("Fetching finished.");
	    }
	    else {
		Tracer.debug("Fetching directory...");

		filesInFtpDir = client.dirDetails(".");
		Tracer.debug("Fetching finished.");
	    }
	} catch (java.text.ParseException ex) {
		throw ex;
	} catch (FTPException ex) {
	    examineFTPException(ex);
	} catch (Exception ex) {
	    Tracer.debug("Exception ignored ... ");
	    Tracer.debug(ex);
	}

	Tracer.debug("SortByTimeStamp=" + sortByTimestamp + " Order Desc: " + orderDesc);
	// Sorting by name ignores case; timestamp sorting throws a RuntimeException from
	// ByTimestampComparator when any entry lacks a modification date.
	if (sortByTimestamp) {
		Arrays.sort(filesInFtpDir, new ByTimestampComparator());
	}
	else {
		Arrays.sort(filesInFtpDir, new ByNameComparator());
	}
	if (orderDesc) {
		// Arrays.asList is backed by the array, so reversing the list reverses filesInFtpDir
		// itself; the copy only returns it as an array again.
		List<FTPFile> list = Arrays.asList(filesInFtpDir);
		Collections.reverse(list);
		filesInFtpDir = list.toArray(new FTPFile[list.size()]);
	}
	return filesInFtpDir;
   }

   /**
    * List FTP files applying a file filter.
    *
    * @param filter Filter to apply.
    * @param sortByTimestamp <code>True</code>if result shall be sorted by last mod date.
    * @param orderDesc <code>True</code>if result hsall be sorteob desc.
    * @return List of files.
    * @throws ParseException
    * @throws FTPException
    */
   static List<FTPFile> dirDetails(FTPClientInterface client, FTPFileFilter filter, boolean sortByTimestamp, boolean orderDesc,
	   boolean includeDirs) throws ParseException, FTPException {
	   // With includeDirs every directory bypasses the filter and is appended after all accepted
	   // files, keeping its sorted order; without it directories must pass the filter like files.
	   // A null filter returns the whole listing as a fixed-size list.
	   FTPFile[] files = dirDetails(client, sortByTimestamp, orderDesc);
	   List<FTPFile> res = new ArrayList<FTPFile>();
	   List<FTPFile> dirs = new ArrayList<FTPFile>();
	   if (filter != null) {
	       for (FTPFile file : files) {
		   if (includeDirs && file.isDir()) {
		       dirs.add(file);
		   }
		   else if (filter.accept(file)) {
		       res.add(file);
	}
    }
	       if (!dirs.isEmpty()) {
		res.addAll(dirs);
	    }
	   }
	   else {
	       res = Arrays.asList(files);
	   }
	   return res;
   }

   /**
     * returns the next filename and next counter
     *
     * @param fileName
     *            the configured filename (pattern)
     * @param dirName
     *            the directory to get the next file from
     * @param pathSeparator
     *            the used Separator in this directory
     * @param client
     *            the used ftp connector
     * @param regExp
     *            pattern that match exactly the sought files
     * @param sortByTimestamp
     * @param orderDesc
     * @return the next filename
     * @throws ParseException
     * @throws FTPException
    */
    private FTPFile getFileNameWithLowestCounter(String fileName,
	    String dirName, String pathSeparator,
	    FTPClientInterface client, String regExp, boolean sortByTimestamp, boolean orderDesc)
	    throws ParseException, FTPException {
	// Splits fileName at its first * into prefix and suffix, or with regExp keeps only the entries
	// matching the expression, and skips directories. The loop stops at the first eligible entry
	// of the sorted listing, so sorting decides the chosen file; the text standing for * is stored
	// in lastWildcardName. dirName and pathSeparator are not used; the client's current directory
	// is listed.
	Tracer.debug("getFileNameWithLowestCounter ---> fileName = " + fileName + " + regexp = " + regExp);

	FTPFile[] filesInFtpDir = dirDetails(client, sortByTimestamp, orderDesc);

	if (filesInFtpDir.length == 0) {
	    Tracer.debug("No files found on ftp server");
	    return null;
	}

	String startString = null;
	String endString = null;
	int indexWildcard = -1;
	int fileExtensionLength = 0;

	// Example: data*.txt gives startString data, endString .txt, indexWildcard 4 and
	// fileExtensionLength 4; for data007.txt, substring(4, 11 - 4) yields 007, parsed as 7.
	if (regExp == null) {
	    indexWildcard =  fileName.indexOf("*");
	    if (indexWildcard != -1) {
		startString = fileName.substring(0, indexWildcard);
		if (indexWildcard + 1 < fileName.length()) {
		    endString = fileName.substring(indexWildcard + 1,
			    fileName.length());
		    fileExtensionLength = endString.length();
		}
	    }
	    Tracer.debug("startString = " + startString + " --- endString = "
		    + endString + " --- indexWildcard = " + indexWildcard
		    + " --- fileExtensionLength = " + fileExtensionLength);
	} else {
	    Tracer.debug("Filter ftp files by reg exp");
	    List<FTPFile> files = new ArrayList<FTPFile>();
	    for (FTPFile tmpFile : filesInFtpDir) {
	    	if (IBISRegExp.match(regExp, tmpFile.getName())) {
	    	    files.add(tmpFile);
	    	}
	    }
	    filesInFtpDir = files.toArray(new FTPFile[files.size()]);
	}

	long lowestFileCounter = Long.MAX_VALUE;
	FTPFile retFile = null;

	for (int cnt = 0; cnt < filesInFtpDir.length; cnt++) {
	    FTPFile tmpFile = filesInFtpDir[cnt];
	    if(Tracer.isDebugEnabled())
	    	Tracer.debug(cnt + ".) found file = " + tmpFile.getName());

            if (tmpFile.isDir()) {
                //If current entry is a directory we just continue...
		continue;
		}

	    if (regExp != null) {
		// if the reg exp is set use the filename in this function
		Tracer.debug("Found next file: "+tmpFile.getName());
		return tmpFile;
	    }

	    if (startString != null && startString.length() > 0&& (!tmpFile.getName().startsWith(startString))) {
		Tracer.debug("File matches not startpattern, skipping");
		// file matches not startpattern
	    } else if (endString != null && endString.length() > 0 && (!tmpFile.getName().endsWith(endString))) {
		Tracer.debug("File matches not endpattern, skipping");
		// file matches not endpattern
	    } else {
		String numberString = tmpFile.getName().substring(indexWildcard,
			tmpFile.getName().length()
			- fileExtensionLength);
		Tracer.debug(cnt + ".) found numberString = " + numberString);

		try {
			    long currentFileCounter = Long.parseLong(numberString);
		    if (currentFileCounter < lowestFileCounter) {
			lowestFileCounter = currentFileCounter;
			retFile = tmpFile;
			lastWildcardName = numberString;

				Tracer.debug("Set new returnFileName=" + retFile.getName() + ", lastWildcardName=" + lastWildcardName);
		    }
		} catch (Exception ex) {
		    // A non-numeric wildcard part, like abc in dataabc.txt, still selects the file; only
		    // the counter comparison is skipped.
		    Tracer.debug("Exception ignored ... no numbers in fileName " + ex.getMessage());
		    retFile = tmpFile;
		    lastWildcardName = numberString;

		}
		if(retFile != null)
		    break;

	    }
	}

	if (retFile != null) {
	Tracer.debug("ReturnFileName=" + retFile.getName() + ", lastWildcardName=" + lastWildcardName);
	}
	else {
	    Tracer.debug("Returned FTPFile is null.");
	}
	return retFile;
    }

   /**
    * List SFTP files applying a file filter.
    *
    * @param fileFilter Filter to apply.
    * @param sortByTimestamp <code>True</code>if result shall be sorted by last mod date.
    * @param orderDesc <code>True</code>if result hsall be sorteob desc.
    * @return List of files.
    * @throws SftpException
    */
   static List<ChannelSftp.LsEntry> dirDetails(ChannelSftp client, FTPFileFilter fileFilter, boolean sortByTimestamp, boolean orderDesc,
	   boolean includeDirs) throws SftpException {
	   // Same as the FTP variant, but . and .. never count as directories to append and go through
	   // the filter instead; a null filter returns a copy of the listing.
	   List<ChannelSftp.LsEntry> files = dirDetails(client, sortByTimestamp, orderDesc);
	   List<ChannelSftp.LsEntry> res = new ArrayList<>();
	   List<ChannelSftp.LsEntry> dirs = new ArrayList<>();
	   if (fileFilter != null) {
	       for (ChannelSftp.LsEntry file : files) {
			if (includeDirs && file.getAttrs().isDir() && !file.getFilename().matches("\\.{1,2}")) {
				//add directories to list of Files with last position
		       dirs.add(file);
	       }
			else if (fileFilter.accept(file)) {
		       res.add(file);
	    }
		}
	       if (!dirs.isEmpty()) {
		res.addAll(dirs);
	    }
	}
	   else {
		res = new ArrayList<>(files);
	}
	   return res;
   }


   /**
    * returns the next filename and next counter
    *
    * @param fileName
    *            the configured filename (pattern)
    * @param client
    *            the used sftp channel
    * @param regExp
    *            pattern that match exactly the sought files
    * @param sortByTimestamp
    * @param orderDesc
    * @return the next filename
    * @throws SftpException
   */
   private ChannelSftp.LsEntry getSFTPFileNameWithLowestCounter(String fileName, ChannelSftp client, String regExp, boolean sortByTimestamp, boolean orderDesc)
	    throws SftpException {
	// SFTP version of getFileNameWithLowestCounter over the listing of the channel's current
	// directory, with the same prefix, suffix and first-match rules.
	Tracer.debug("getFileNameWithLowestCounter ---> fileName = " + fileName + " + regexp = " + regExp);

	List<ChannelSftp.LsEntry> filesInFtpDir = dirDetails(client, sortByTimestamp, orderDesc);

	if (filesInFtpDir.isEmpty()) {
	    Tracer.debug("No files found on ftp server");
	    return null;
	}

	String startString = null;
	String endString = null;
	int indexWildcard = -1;
	int fileExtensionLength = 0;

	if (regExp == null) {
	    indexWildcard = fileName.indexOf("*");
	    if (indexWildcard != -1) {
		startString = fileName.substring(0, indexWildcard);
		if (indexWildcard + 1 < fileName.length()) {
		    endString = fileName.substring(indexWildcard + 1,
			    fileName.length());
		    fileExtensionLength = endString.length();
		}
	    }
	    Tracer.debug("startString = " + startString + " --- endString = "
		    + endString + " --- indexWildcard = " + indexWildcard
		    + " --- fileExtensionLength = " + fileExtensionLength);
	} else {
	    Tracer.debug("Filter ftp files by reg exp");
	    List<ChannelSftp.LsEntry> files = new ArrayList<ChannelSftp.LsEntry>();
	    for ( ChannelSftp.LsEntry tmpFile : filesInFtpDir) {
		if (IBISRegExp.match(regExp, tmpFile.getFilename())) {
		    files.add(tmpFile);
		}
	    }
	    filesInFtpDir = new ArrayList<ChannelSftp.LsEntry>(files);
	}

	long lowestFileCounter = Long.MAX_VALUE;
	ChannelSftp.LsEntry retFile = null;

	for (int cnt = 0; cnt < filesInFtpDir.size(); cnt++) {
	    ChannelSftp.LsEntry tmpFile = filesInFtpDir.get(cnt);
	    if(Tracer.isDebugEnabled())
		Tracer.debug(cnt + ".) found file = " + tmpFile.getFilename());

			if (tmpFile.getAttrs().isDir()) {
				//If current entry is a directory we just continue...
		continue;
	    }

	    if (regExp != null) {
		// if the reg exp is set use the filename in this function
			Tracer.debug("Found next file: " + tmpFile.getFilename());
		return tmpFile;
	    }

			if (startString != null && startString.length() > 0 && (!tmpFile.getFilename().startsWith(startString))) {
		Tracer.debug("File matches not startpattern, skipping");
		// file matches not startpattern
			} else if (endString != null && endString.length() > 0 && (!tmpFile.getFilename().endsWith(endString))) {
		Tracer.debug("File matches not endpattern, skipping");
		// file matches not endpattern
	    } else {
			String numberString = tmpFile.getFilename().substring(indexWildcard, tmpFile.getFilename().length() - fileExtensionLength);
		Tracer.debug(cnt + ".) found numberString = " + numberString);

		try {
			    long currentFileCounter = Long.parseLong(numberString);
		    if (currentFileCounter < lowestFileCounter) {
			lowestFileCounter = currentFileCounter;
			retFile = tmpFile;
			lastWildcardName = numberString;

				Tracer.debug("Set new returnFileName=" + retFile.getFilename() + ", lastWildcardName=" + lastWildcardName);
		    }
		} catch (Exception ex) {
		    Tracer.debug("Exception ignored ... no numbers in fileName " + ex.getMessage());
		    retFile = tmpFile;
		    lastWildcardName = numberString;

		}
		if (retFile != null)
		    break;

	    }
	}

	if (retFile != null) {
			Tracer.debug("ReturnFileName=" + retFile.getFilename() + ", lastWildcardName=" + lastWildcardName);
	} else {
	    Tracer.debug("Returned FTPFile is null.");
	}
	return retFile;
    }

    /**
     * tests the connection
     *
     * @param propertyHandler
     *            the property with the connectionsParameters
     */
    @Override
    public final void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
	// Rewrites the module properties into a minimal input-mode run: no pre or post commands, no
	// delete or rename, no session reuse, and TestMode, so execute returns right after connecting
	// and logging in. execute then runs with an empty input stream and two property output slots,
	// since execute addresses the second one.
	Tracer.debug("joining testConnection()");
	propertyHandler.removeProperty("FTPPostCommands");
	propertyHandler.removeProperty("FTPPreCommands");
	propertyHandler.setProperty("RegExp", false);
	propertyHandler.setProperty("FileName", "*");
	propertyHandler.setProperty(DELETE_FILE, false);
	propertyHandler.setProperty(RENAME_FILE, false);
	propertyHandler.setProperty(CHECK_NOT_EXIST, false);
	propertyHandler.setProperty(CHECK_NOT_EXIST_XML, true);
	propertyHandler.setProperty("CheckExists", false);
	propertyHandler.setProperty("InputConnector", true);
	propertyHandler.setProperty("TestMode", true);
	propertyHandler.setProperty("ReuseSFTPSession", false);
	try {
	    // Slot 1 carries empty workflow system properties.
	    InputStream[] propertyStream = new InputStream[3];
	    propertyStream[0] = propertyHandler.getInputStream();
	    propertyStream[1] = new IBISPropertyHandler().getInputStream();
	    // A valid 3rd stream has to be provided here.
	    propertyStream[2] = new IBISPropertyHandler().getInputStream();
	    ByteArrayOutputStream[] outputStream = new ByteArrayOutputStream[1];
	    outputStream[0] = new ByteArrayOutputStream();
	    ByteArrayInputStream[] inputStream = new ByteArrayInputStream[1];
	    inputStream[0] = new ByteArrayInputStream(new byte[0]);
	    ByteArrayOutputStream[] propOutputStream = new ByteArrayOutputStream[2];
	    propOutputStream[0] = new ByteArrayOutputStream();
	    propOutputStream[1] = new ByteArrayOutputStream();
	    execute(inputStream, propertyStream, outputStream, propOutputStream);
	    Tracer.debug("Test connection finished.");
	} catch (VelnonexException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new VelnonexException("FtpConnectorGeneralException", ex);

	}
    }

    /**
     * Used to signal the WF if a desired file exists.
     *
     * @param outputMessageStream stream to write signal.
     * @param exists Flag to indicate whether the file exists. It is written as a small XML document.
     * @throws <code>IOException</code>
     */
    private static void writeFileExists(OutputStream outputMessageStream,
	    boolean exists) throws IOException {
	// Writes a FileExists element holding true or false after an XML declaration, then flushes and
	// closes the stream, so nothing can be written after it.
	StringBuffer buf = new StringBuffer(
	        "<?xml version='1.0' encoding='UTF-8'?><FileExists>");
	buf.append(String.valueOf(exists));
	buf.append("</FileExists>");
	outputMessageStream.write(buf.toString().getBytes());
	outputMessageStream.flush();
	outputMessageStream.close();
    }

    /**
     * @param fileName
     *            name of the sought file
     * @param dirName
     *            the current directory on Ftp Server
     * @param propertyHandler
     *            for writing the differend output of the method
     * @param outputMessageStream
     *            to write the output to the client
     * @param client
     *            the FTP client
     */
    private static boolean checkIfFileExists(String fileName,
            String dirName, IBISPropertyHandler propertyHandler,
            OutputStream outputMessageStream, FTPClientInterface client)
            throws IOException {
	// FTP existence test: dir on the name must return exactly one entry equal to the name ignoring
	// case, so data.TXT matches data.txt. On error the parent listing is searched for a name
	// ending with it. The output follows the same three cases as checkIfSFTPFileExists.
	Tracer.debug("checkIfFileExists -> fileName=" + fileName);
	boolean fileExistsFlag = false;
	try {
	    if (StringUtil.isSet(fileName)) {
		String[] res = client.dir(fileName);
		if (res.length == 1) {
		    /* check start comparing process */
		    if (fileName.equalsIgnoreCase(res[0])) {
			fileExistsFlag = true;
		    }
		}
	    }
	} catch (Exception ex) {
	    /* Fallback for filenames with special chars like ( ):
	     * search the directory listing instead. */
	    Tracer.error("checkIfFileExists: file '" + fileName + "' does not exist, ignore error", ex);
	    try {
		FTPFile[] files = client.dirDetails(dirName);
		for (int i = 0; i < files.length; i++) {
		    if (files[i].getName().endsWith(fileName)) {
			fileExistsFlag = true;
			break;
		    }
		}
	    } catch (Exception ftpex1) {
		Tracer.debug(ftpex1);
	    }
	}

	Tracer.debug("checkIfFileExists: fileExistsFlag = " + fileExistsFlag);

	if (!fileExistsFlag) {
	    Tracer.debug("File does not exist, return XML string, i.e. start the WF processing");
	    writeFileExists(outputMessageStream, false);
    	} else if (propertyHandler.getBoolProperty(CHECK_NOT_EXIST_XML)) {
			Tracer.debug("File exists, return XML string");
	    writeFileExists(outputMessageStream, true);
	} else if (propertyHandler.getBoolProperty(CHECK_NOT_EXIST)) {
	    Tracer.debug("File exists, return empty string, i.e. nothing to do");
	    flushClose(outputMessageStream);
	}
	return fileExistsFlag;
    }

    /**
     * Examines the <code>FTPException</code> and ignores some ftp server
     * messages. If the message cannot be ignored, the <code>FTPException</code>
     * will be thrown again.
     *
     * @param ex
     *            Exception to examine.
     * @throws FTPException
     *             If the exception cannot be ignored.
     */
    private static void examineFTPException(FTPException ex)
            throws FTPException {
	// A 250 reply, for example, returns normally so the caller continues as if the command
	// succeeded, while a 550 reply is rethrown unchanged.
	Tracer.debug("Message from server. Code:"
	        + ex.getReplyCode() + " Message:" + ex.getMessage());
	/*
	 * 530 is a permission denied, but it can be ignored at the UNLOCK
	 * command. It can be ignored at the chdir to a directory on FTP server
	 * But createDir creates it in a path notP1/P2 but P3 when writting:
	 * P1/P2/P3/file.text this is right!
	 *
	 * 534 is GSS Authentication failed
	 *
	 * 200...299 are all positive messages and can be ignored.
	 */

	/*
	 * we ignore 200 till 299.
	 */
	if ((ex.getReplyCode() == 530) || (ex.getReplyCode() == 534)|| (ex.getReplyCode() >= 200 && ex.getReplyCode() < 300)) {
	    Tracer.debug("Ignoring message.");
	    // ignore this messages
	} else {
	    // all others are error messages and will be thrown with the
	    // workflow
	    throw ex;
	}
    }

	/**
	 * to get the possible variables give back as result file.
	 */
	@Override
	public Set<String> getModuleVariableNames() {
		// The full set of variable names this module may produce, whatever its configuration.
		Set<String> varNames = new HashSet<String>();
		varNames.add("ReadFileDate");
		varNames.add("ReadFileSize");
		varNames.add("ReadFileName");
		varNames.add("ReadFileWildcardName");
		varNames.add("ReadFileOwner");
		varNames.add("WriteFileDir");
		varNames.add("WriteFileSize");
		varNames.add("WriteFileName");
		varNames.add("WriteFileWildcardName");

		return varNames;
	}

	@Override
	public List<IBISModuleVariableInfo> getModuleVariables(IBISPropertyHandler moduleProperties) {
		// Input modules expose the ReadFile variables except in DirectoryMode, which exposes none;
		// every module not marked InputConnector gets the WriteFile variables.
		List<IBISModuleVariableInfo> varDefs = new ArrayList<IBISModuleVariableInfo>();
	if (moduleProperties.getBoolProperty("InputConnector")) {
	    if (!moduleProperties.getBoolProperty("DirectoryMode")) {
		varDefs.add(new IBISModuleVariableInfo("ReadFileDate"));
		varDefs.add(new IBISModuleVariableInfo("ReadFileSize"));
		varDefs.add(new IBISModuleVariableInfo("ReadFileName"));
		varDefs.add(new IBISModuleVariableInfo("ReadFileWildcardName"));
		varDefs.add(new IBISModuleVariableInfo("ReadFileOwner"));
	    }
	} else {
		varDefs.add(new IBISModuleVariableInfo("WriteFileDir"));
		varDefs.add(new IBISModuleVariableInfo("WriteFileSize"));
		varDefs.add(new IBISModuleVariableInfo("WriteFileName"));
		varDefs.add(new IBISModuleVariableInfo("WriteFileWildcardName"));
	}
	return varDefs;
    }

    static List<ChannelSftp.LsEntry> dirDetails(ChannelSftp client, boolean sortByTimestamp, boolean orderDesc) throws SftpException {
		// Lists the channel's current directory, . and .. included, sorts it in place by name
		// ignoring case or by mtime, and reverses it for descending order.
		List<ChannelSftp.LsEntry> filesInFtpDir = new ArrayList<>();
		Tracer.debug("Fetching directory...");
		filesInFtpDir = client.ls(client.pwd());
		Tracer.debug("Fetching finished.");

		Tracer.debug("SortByTimeStamp=" + sortByTimestamp + " Order Desc: " + orderDesc);
		if (sortByTimestamp) {
			Collections.sort(filesInFtpDir, new SFTPByTimestampComparator());
		} else {
			Collections.sort(filesInFtpDir, new SFTPByNameComparator());
		}
		if (orderDesc) {
			Collections.reverse(filesInFtpDir);
		}
		return filesInFtpDir;
    }

    /**
     * Case-insensitive name order, so A.txt and a.txt compare equal and keep their listing order,
     * since the sorts used are stable.
     */
    private static final class SFTPByNameComparator implements Comparator {

	@Override
        public final int compare(final Object o1, final Object o2) {
	    return String.CASE_INSENSITIVE_ORDER.compare(((ChannelSftp.LsEntry) o1).getFilename(),
		    ((ChannelSftp.LsEntry) o2).getFilename());
	}
    }

    /**
     * Orders SFTP entries by mtime in seconds; an entry without an mtime string aborts the sort
     * with a RuntimeException wrapping FTPConnectorSortErrorWrongLocale.
     */
    private static final class SFTPByTimestampComparator implements Comparator {

	@Override
	public int compare(Object first, Object second) {
	    ChannelSftp.LsEntry a = ((ChannelSftp.LsEntry) first);
	    ChannelSftp.LsEntry b = ((ChannelSftp.LsEntry) second);
	    if (a.getAttrs().getMtimeString() != null
		    && b.getAttrs().getMtimeString() != null) {
		long diff = new Date(a.getAttrs().getMTime() * 1000L).getTime() - new Date(b.getAttrs().getMTime() * 1000L).getTime();
		if (diff > 0) {
		    return 1;
		} else if (diff < 0) {
		    return -1;
		} else {
		    return 0;
        }
	    } else {
		throw new RuntimeException(new VelnonexException("FTPConnectorSortErrorWrongLocale"));
	    }
	}
    }

    /**
     * Case-insensitive name order for FTPFile entries, used when WildcardSort is not Timestamp.
     */
    private static final class ByNameComparator implements Comparator {

	@Override
        public final int compare(final Object o1, final Object o2) {
	    return String.CASE_INSENSITIVE_ORDER.compare(((FTPFile) o1).getName(),
		    ((FTPFile) o2).getName());
	}
    }

    /**
     * Any entry with a null lastModified aborts the sort with a RuntimeException; equal dates
     * return 0 and keep their listing order.
     */
    private static final class ByTimestampComparator implements Comparator {

	@Override
	public int compare(Object first, Object second) {
	    FTPFile a = ((FTPFile) first);
	    FTPFile b = ((FTPFile) second);
	    if (a.lastModified() != null && b.lastModified() != null) {
		long diff = a.lastModified().getTime() - b.lastModified().getTime();
		if (diff > 0) {
		    return 1;
		} else if (diff < 0) {
		    return -1;
		} else {
		    return 0;
        }
	    } else {
		throw new RuntimeException(new VelnonexException("FTPConnectorSortErrorWrongLocale"));
	    }
	}
    }

    @Override
    public List<String> getFileList() {
	// Lists the names in dirName accepted by a wildcard filter built from fileName, using the
	// fields and connection left by execute; any failure is wrapped in an unchecked
	// RuntimeException.
	List<String> result = new ArrayList<String>();
	FTPFileFilter filter = new WildcardFileFilter(fileName);
	try {
	    if (isSFTP) {
		sftpChannel.cd(dirName);
		List<ChannelSftp.LsEntry> filesInSFTPDir = Collections.list(sftpChannel.ls(dirName).elements());
		for (ChannelSftp.LsEntry lsEntry : filesInSFTPDir) {
		    if (filter.accept(lsEntry)) {
			result.add(lsEntry.getFilename());
	}
    }
	    } else {
		FTPFile[] filesInFTPDir = client.dirDetails(dirName);
		for (FTPFile file : filesInFTPDir) {
		    if (filter.accept(file)) {
			result.add(file.getName());
        }
}
	    }

	    return result;
	} catch (Exception e) {
	    throw new RuntimeException("Cannot read from FTP directory", e);
	}
    }

    @Override
    public boolean isCounterCached() {
	return true;
  }
}
