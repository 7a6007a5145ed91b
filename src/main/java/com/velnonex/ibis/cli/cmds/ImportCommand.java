/*
 * Implements the "import" command: it reads the command-line options, picks one import mode
 * through an if/else chain with a fixed precedence, and sends the named archive to the engine.
 * Workflow, module, user, user group, metadata and repository modes each run a
 * MultipartUploadThread to completion through executeMultipartUpload. That method turns a
 * report-type failure into a WizardProtocol. The LDAP modes instead check server properties read
 * from an XML file and store them, or ask the server to sync. When returnProtocol is set and a
 * protocol came back, the results are printed as a four-column table; otherwise a fixed OK line is
 * returned.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.cmds.protocol.ProtocolColumnIndex;
import com.velnonex.ibis.cli.cmds.protocol.ProtocolValueFormatter;
import com.velnonex.ibis.cli.utils.CLIRolesUtils;
import com.velnonex.ibis.cli.utils.CLITable;
import com.velnonex.ibis.cli.utils.CLITableColumn;
import com.velnonex.ibis.cli.utils.CLITableModel;
import com.velnonex.ibis.configuration.admin.metadataregistry.MetadataClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.ui.panels.security.KeyStoreLoaderStrategy;
import com.velnonex.ibis.configuration.ui.panels.security.TrustStoreFileLoaderStrategy;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.configuration.utils.io.MultipartEventListener;
import com.velnonex.ibis.configuration.utils.io.MultipartTransferEvent;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadThread;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.SSLStoreProperty;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.protocol.WizardProtocolResult;
import com.velnonex.ibis.utils.ssl.readers.EmptyKeyStoreException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyStore;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Vector;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.dom4j.Document;
import org.dom4j.Element;

public class ImportCommand implements Command {
	
	/** The tracer to use */
	public static final IBISTracer Tracer = IBISTracer.getTracer(ImportCommand.class);
	
	/**
	 * Each constant is a long option name, used both to register the option in getOptions and to
	 * query it in execute.
	 */
	public static final String OPTION_IMPORT_WORKFLOW_ACTIVE = "importWorkflowActive";
	public static final String OPTION_IMPORT_WORKFLOW_INACTIVE = "importWorkflowInactive";
	public static final String OPTION_IMPORT_WORKFLOW = "importWorkflow";
	public static final String OPTION_IMPORT_REPOSITORY_PATH = "importRepositoryPath";
	public static final String OPTION_IMPORT_METADATA = "importMetadata";
	public static final String OPTION_IMPORT_FILE = "importFile";
	public static final String OPTION_IMPORT_USER = "importUser";
	public static final String OPTION_OVERWRITE_ROLES = "overwriteUserRoles";
	public static final String OPTION_IMPORT_USER_GROUP = "importUserGroup";
	public static final String OPTION_IMPORT_LDAP_DETAILS = "importLDAPDetails";
	public static final String OPTION_SYNC_LDAP_USERS = "syncLDAPUsers";
	public static final String OPTION_IMPORT_MODULE = "importModule";
	public static final String IS_PROTOCOL = "returnProtocol";
	private static final String EMPTY_STRING = "";
	/**
	 * Scratch widths for the protocol table. getColumnWidth fills them and createResultTableModel
	 * reads them right after, so that call order must be kept.
	 */
	private int typeColumnWidth;
	private int descriptionColumnWidth;
	private int diagramColumnWidth;
	private int groupColumnwidth;
	public static final String TYPE_COLUMN = "TYPE";
	public static final String DESCRIPTION_COLUMN = "DESCRIPTION";
	public static final String DIAGRAM_COLUMN = "DIAGRAM/MODULE";
	public static final String GROUP_COLUMN = "GROUP/USER";
	/**
	 * Size of the repository archive in megabytes. It is set before the progress listener is
	 * attached, and the listener reads it on every event.
	 */
	private double importFileSize;
	/**
	 * Prints at most two decimals with no grouping, e.g. 2.5 prints as "2.5" and 3.0 as "3".
	 */
	private static DecimalFormat mbFormatter = new DecimalFormat("####.##");

	public String getName() {
		return "import";
	}
	
	public String getUsage() {
		return "[OPTIONS]";
	}

	public String getDescription() {
		return "Capability to import workflows, metadata, repository files, "+
				"user, and user groups into the velnonex Process Engine.";
	}
	
	/**
	 * Every option is long-only because the short name is null. Only importRepositoryPath,
	 * importFile, importUser, importUserGroup and overwriteUserRoles take an argument; the rest
	 * are flags. importUser and importUserGroup carry a parent group in user modes but a target in
	 * workflow and module modes.
	 */
	@SuppressWarnings("static-access")	public Options getOptions() {
		Options opts = new Options();
		opts.addOption(null, OPTION_IMPORT_WORKFLOW_ACTIVE,
				false,"Optional for workflow mode: If set, imported workflows are" +
						" activated.");
		opts.addOption(null, OPTION_IMPORT_WORKFLOW_INACTIVE,
				false,"Optional for workflow mode: If set, imported workflows are" +
						" deactivated.");
		opts.addOption(null, OPTION_IMPORT_WORKFLOW,
				false,"Enable workflow mode.");
		opts.addOption(null, OPTION_IMPORT_REPOSITORY_PATH,
				true,"Enable repository mode, argument is path to the owner e.g." +
						" /Root/<user>.");
		opts.addOption(null, OPTION_IMPORT_METADATA,
				false,"Enable metadata mode.");
		opts.addOption(null, OPTION_IMPORT_FILE,
				true,"File path to the import archive: Mandatory for user mode, " +
						"repository mode, metadata mode, and workflow mode.");
		opts.addOption(null, OPTION_IMPORT_USER,
				true,"Enables user mode: argument specifies parent group\'s name, " +
						"or: if workflow mode is set: specifies target user of workflow.");
		opts.addOption(null, OPTION_IMPORT_USER_GROUP,
				true,"Enables user group mode: argument specifies parent group\'s name, " +
						"or if workflow mode is set: specifies target user group of workflow.");
		opts.addOption(null, OPTION_OVERWRITE_ROLES,
				true,"Optional for user/user group mode: If true, roles that are already" +
						" present in the Process Engine will be overwritten by roles in the imported file.");
		opts.addOption(null, IS_PROTOCOL,
		        false, "Returns the list of protocol result.");
		opts.addOption(null, OPTION_IMPORT_LDAP_DETAILS,
                false, "Enables user to import LDAP server details");
		opts.addOption(null, OPTION_SYNC_LDAP_USERS,
                false, "Enables user to sync LDAP user details with velnonex");
		opts.addOption(null, OPTION_IMPORT_MODULE,
                false, "Enable module mode.");
		return opts;
	}
	
	/**
	 * Exceptions thrown inside the try are caught below. Those that are not payload exceptions
	 * become an ERROR result whose text is "2-NOK: " followed by the exception string.
	 */
	public CommandResult execute(Session session, CommandLine line) {
		try {
			CommandUtils.debugLineOptions(line.getOptions());
            File inputFile = null;
            // Only the LDAP sync mode needs no file. For every other mode a missing importFile, or
            // a path that is not a regular file, fails here before any mode is checked.
            if (!line.hasOption(OPTION_SYNC_LDAP_USERS)) {
                inputFile = getFile(line.getOptionValue(OPTION_IMPORT_FILE));
            }
			WizardProtocol protocol = null;
			//check sequence: metadata -> repository -> LDAP details -> LDAP sync -> workflow -> module -> user -> user group
			if (line.hasOption(OPTION_IMPORT_METADATA)){
				protocol = importMetadata(session,inputFile);
			}else if (line.hasOption(OPTION_IMPORT_REPOSITORY_PATH)){
				protocol = importRepository(session,inputFile,line.getOptionValue(OPTION_IMPORT_REPOSITORY_PATH));
			} else if (line.hasOption(OPTION_IMPORT_LDAP_DETAILS)) {
                // This mode produces no protocol, so returnProtocol has no effect for it.
                syncLDAPServerDetails(session, inputFile);
            } else if (line.hasOption(OPTION_SYNC_LDAP_USERS)) {
                // Sync mode reads no file and just sends the "update_server_details" action to the
                // server, with empty strings in the remaining arguments.
                session.getIBISClient().modifyObject(session.getUser(), EMPTY_STRING, "update_server_details", EMPTY_STRING, EMPTY_STRING);
            } else {
			    boolean importWorkflowActive = line.hasOption(OPTION_IMPORT_WORKFLOW_ACTIVE);
			    boolean importWorkflowInactive = line.hasOption(OPTION_IMPORT_WORKFLOW_INACTIVE);
				// Both flags together are rejected before anything is uploaded.
				if(importWorkflowActive && importWorkflowInactive){
					throw new Exception("Specify either of the option for workflow mode: Active or Inactive");
				}
				// Either activation flag on its own turns on workflow mode, even when
				// importWorkflow is absent.
				if(line.hasOption(OPTION_IMPORT_WORKFLOW) ||
						importWorkflowActive || importWorkflowInactive){
					// In workflow mode only importUser is read, as the target owner;
					// importWorkflow rejects a blank value.
					String importUser = line.getOptionValue(OPTION_IMPORT_USER);
					protocol = importWorkflow(
                            session,inputFile,importUser,importWorkflowActive, importWorkflowInactive);
				} else if (line.hasOption(OPTION_IMPORT_MODULE)) {
                    String importUser = line.getOptionValue(OPTION_IMPORT_USER);
                    protocol = importModule(session, inputFile, importUser);
                } else if (line.hasOption(OPTION_IMPORT_USER)){
					String importUser = line.getOptionValue(OPTION_IMPORT_USER);
					// This is null when overwriteUserRoles is absent, which later adds no flag to
					// the upload type.
					Boolean overwriteRoles = getOverwriteUserRoles(line);
					protocol = importUser(session, inputFile, importUser, overwriteRoles);
				} else if (line.hasOption(OPTION_IMPORT_USER_GROUP)){
					String importUserGroup = line.getOptionValue(OPTION_IMPORT_USER_GROUP);
					Boolean overwriteRoles = getOverwriteUserRoles(line);
					protocol = importUserGroup(session,inputFile,importUserGroup,overwriteRoles);
				} else {
					throw new Exception("Missing import option!");
				}
			}
			// A protocol exists only when the upload failed with a report-type exception. A
			// successful upload returns null and falls through to the OK result.
			if(null != protocol && line.hasOption(IS_PROTOCOL)){
			    return getProtocolResult(protocol);
			}
		}catch(Exception ex){
			if(!CommandUtils.isPayloadException(ex)){
				return new CommandResult("ERROR", "2-NOK: " + ex.toString());
			}
		}
		return getOkCommandResult();
	}

	/**
	 * Returns a three-state value: null when the option is absent, otherwise Boolean.parseBoolean
	 * of its argument. Any text other than "true" in any letter case, e.g. "yes", gives false.
	 */
	private Boolean getOverwriteUserRoles(CommandLine line) {
		Boolean overwriteRoles = null;
		if (line.hasOption(OPTION_OVERWRITE_ROLES)){
			overwriteRoles = Boolean.parseBoolean(line.getOptionValue(OPTION_OVERWRITE_ROLES));
		}
		return overwriteRoles;
	}

	private CommandResult getOkCommandResult() {
		return  new CommandResult("OK", "1-OK: Imported successfully");
	}

	 private WizardProtocol importUser(Session session, File inputFile, String parentUserGroup, Boolean overwriteRoles) throws Exception{
		if (StringUtil.isNotSet(parentUserGroup)){
			throw new VelnonexException("Missing parent user group!");
		}
		String fileType = "user_import" + "@@@" + parentUserGroup + getOverwriteRolesFlag(overwriteRoles);
		MultipartUploadThread uploadThread = new MultipartUploadThread(
				session.getIBISClient(), session.getUser(), session.getClientUID(),
				"cli.user.zip", fileType);
		uploadThread.setInputFile(inputFile);
		return executeMultipartUpload(uploadThread);
	}

	/**
	 * Properties are first checked and completed, then stored in ServerConfiguration, and only
	 * then is the server asked for "update_user_details". Any failed check therefore leaves the
	 * configuration unchanged.
	 */
	private void syncLDAPServerDetails(Session session, File inputFile) throws Exception {
	    MapProperty ldapProperties = validateLDAPServerDetails(inputFile, session);
        ServerConfiguration.setProperty(ldapProperties);
        session.getIBISClient().getObject(session.getUser(), EMPTY_STRING, "update_user_details");
	}

    private MapProperty validateLDAPServerDetails(File inputFile, Session session) throws VelnonexException {
        // The whole file is parsed as XML and its root element is turned into a MapProperty; the
        // cast expects the root to describe a map.
        Document outputXML = XmlUtil.getDocument(inputFile);
        MapProperty ldapProperties = (MapProperty) PropertyHelper.fromElement(outputXML.getRootElement());
        Document profileXMLDocument;
        try {
            // Profile data is loaded before any attribute is checked, because the user role check
            // below needs it. A read failure becomes its own error key.
            profileXMLDocument = CLIRolesUtils.getProfileData(session);
        } catch (IOException e) {
            throw new VelnonexException("LDAPUserProfileReadError");
        }
        // Required attributes are checked one by one in this order, and the first blank one aborts
        // with its own key.
        String host = ldapProperties.get(ServerConfiguration.LDAPHost).getStringValue();
        if (StringUtil.isNotSet(host)) {
            throw new VelnonexException("LDAPUserAttrHostMissing");
        }

        String port = ldapProperties.get(ServerConfiguration.LDAPPort).getStringValue();
        if (StringUtil.isNotSet(port)) {
            throw new VelnonexException("LDAPUserAttrPortMissing");
        }
        
        String login = ldapProperties.get(ServerConfiguration.LDAPLogin).getStringValue();
        if (StringUtil.isNotSet(login)) {
            throw new VelnonexException("LDAPUserAttrLoginMissing");
        }
        
        String password = ldapProperties.get(ServerConfiguration.LDAPPassword).getStringValue();
        if (StringUtil.isNotSet(password)) {
            throw new VelnonexException("LDAPUserAttrPasswordMissing");
        }
        
        boolean isAutoSync = Boolean.parseBoolean(ldapProperties.get(ServerConfiguration.LDAPAutoSyncronization).getStringValue());
        // The interval is parsed even when auto sync is off, so a non-numeric value fails with
        // NumberFormatException either way. A value of zero or below is rejected only when auto
        // sync is true.
        long syncInterval = Long.parseLong(ldapProperties.get(ServerConfiguration.LDAPUpdateInterval).getStringValue());
        if (isAutoSync && syncInterval <= 0) {
            throw new VelnonexException("LDAPUserSyncIntervalInvalid");
        }
        
        String userRole = ldapProperties.get(ServerConfiguration.LDAPUserRole).getStringValue();
        if (StringUtil.isNotSet(userRole)) {
            throw new VelnonexException("LDAPUserAttrUserRoleMissing");
        }
        // The role must already exist in the profile data loaded above; it is not created here.
        if (!CLIRolesUtils.checkIfRoleAlreadyExists(profileXMLDocument, userRole)) {
            throw new VelnonexException("LDAPUserAttrUserRoleNotExisting");
        }
        
        String userGroup = ldapProperties.get(ServerConfiguration.LDAPUserGroup).getStringValue();
        if (StringUtil.isNotSet(userGroup)) {
            throw new VelnonexException("LDAPUserAttrUserGroupMissing");
        }
        // The group must appear in the server's user group list. If the server returns null, this
        // membership check is skipped.
        Vector<String> userGroupList = session.getIBISClient().getObjectList(session.getUser(), "", "get_user_group");
        if (userGroupList != null && !userGroupList.contains(userGroup)) {
            throw new VelnonexException("LDAPUserAttrUserGroupNotExisting");
        }
        
        String defaultPassword = ldapProperties.get(ServerConfiguration.LDAPUserDefaultPassword).getStringValue();
        if (StringUtil.isNotSet(defaultPassword)) {
            throw new VelnonexException("LDAPUserAttrUserDefaultPasswordMissing");
        }
        
        boolean isServerAuth = Boolean.parseBoolean(ldapProperties.get(ServerConfiguration.LDAPCLISERVERAUTH).getStringValue());
        String serverCertPath = ldapProperties.get(ServerConfiguration.LDAPCLICERTIFICATEPATH).getStringValue();
        // With server authentication on, the certificate path is required and loaded as a trust
        // store. With it off, the SSL entry is set to a property named after LDAPSSLConfig with
        // empty store values.
        if (isServerAuth) {
            if (StringUtil.isNotSet(serverCertPath)) {
                throw new VelnonexException("LDAPUserCertPathNotFound");
            }
            updateKeyStoreDetails(ldapProperties, serverCertPath);
        } else {
            SSLStoreProperty sslStoreProperty = new SSLStoreProperty(ServerConfiguration.LDAPSSLConfig.getStringValue(), EMPTY_STRING, EMPTY_STRING);
            ldapProperties.setProperty(sslStoreProperty);
        }
        // These three entries are taken from the current ServerConfiguration, not from the
        // imported file.
        ldapProperties.setProperty(ServerConfiguration.getProperty(ServerConfiguration.LDAPDNAttrib));
        ldapProperties.setProperty(ServerConfiguration.getProperty(ServerConfiguration.LDAPWholeDNAttrib));
        ldapProperties.setProperty(ServerConfiguration.getProperty(ServerConfiguration.LDAPNamingContextFactory));
        return ldapProperties;
    }

    /**
     * The path must name an existing, readable regular file, otherwise it fails with
     * LDAPUserCertError. Because of that check, loadKeyStoreFile never returns null from here. The
     * loaded trust store is wrapped in SSLConnectionData with server authentication on, copied
     * into the map of the current LDAPSSLConfig property, and that property is set on
     * ldapProperties.
     */
    private void updateKeyStoreDetails(MapProperty ldapProperties, String serverCertPath) throws VelnonexException {
        File serverCertificate = new File(serverCertPath);
        if (serverCertificate.exists() && serverCertificate.isFile() && serverCertificate.canRead()) {
            KeyStore keyStore = loadKeyStoreFile(serverCertificate, new TrustStoreFileLoaderStrategy());
            SSLConnectionData connectionData = new SSLConnectionData();
            connectionData.setServerTrustStore(keyStore);
            connectionData.setServerAuth(true);
            SSLStoreProperty sslStoreProperty = ServerConfiguration.getProperty(ServerConfiguration.LDAPSSLConfig);
            SSLStoreProperty.copyProperties(connectionData, sslStoreProperty.getMapValue());
            ldapProperties.setProperty(sslStoreProperty);
        } else {
            throw new VelnonexException("LDAPUserCertError");
        }
    }
    
    /**
     * Returns null without loading when the file is null, missing or not a regular file. A null
     * result from the strategy, or an empty key store, is turned into an VelnonexException.
     */
    public KeyStore loadKeyStoreFile(File keyStoreFile, KeyStoreLoaderStrategy strategy) throws VelnonexException {
        KeyStore keyStore = null;
        if (keyStoreFile != null && keyStoreFile.isFile() && keyStoreFile.exists()) {
            try {
                keyStore = strategy.loadKeyStoreFromFile(keyStoreFile);
                if (keyStore == null) {
                    throw new VelnonexException("LDAPUserCertInvalid");
                }
            } catch (EmptyKeyStoreException e) {
                throw new VelnonexException("LDAPUserInvalidJavaCert");
            }
            
        }
        return keyStore;
    }
    
    /**
     * Works like importUser but uses the "user_group_import" type prefix and the archive name
     * "cli.user_group.zip".
     */
    private WizardProtocol importUserGroup(Session session, File inputFile, String parentUserGroup, Boolean overwriteRoles) throws Exception{
		if (StringUtil.isNotSet(parentUserGroup)){
			throw new VelnonexException("Missing parent user group!");
		}
		String fileType = "user_group_import" + "@@@" + parentUserGroup + getOverwriteRolesFlag(overwriteRoles);
		MultipartUploadThread uploadThread = new MultipartUploadThread(
				session.getIBISClient(), session.getUser(), session.getClientUID(),
				"cli.user_group.zip", fileType);
		uploadThread.setInputFile(inputFile);
		return executeMultipartUpload(uploadThread);
	}

	protected String getOverwriteRolesFlag(Boolean overwriteRoles) {
		String flag = EMPTY_STRING;
		if (overwriteRoles != null){
			if (overwriteRoles){
				flag = "@@@OverwriteUserRoles";
			} else {
				flag = "@@@IgnoreUserRoles";
			}
		}
		return flag;
	}

	private WizardProtocol importWorkflow(Session session, File inputFile, 
	        String importUser, boolean importWorkflowActive, 
	        boolean importWorkflowInactive) throws Exception{
		if (StringUtil.isNotSet(importUser)){
			throw new VelnonexException("Missing user or group!");
		}
		String fileType;
		if(importWorkflowActive){
			fileType = "workflow_import_activateAll" + 
					"@@@" + importUser + "###" + session.getClientUID();
		} else if(importWorkflowInactive){
			fileType = "workflow_import_deactivateAll" + 
					"@@@" + importUser + "###" + session.getClientUID();
		} else {
			fileType = "workflow_import" + 
					"@@@" + importUser + "###" + session.getClientUID();
		}
		MultipartUploadThread uploadThread = new MultipartUploadThread(
				session.getIBISClient(), session.getUser(), session.getClientUID(),
				"cli.diagram.zip", fileType);
		uploadThread.setInputFile(inputFile);
		return executeMultipartUpload(uploadThread);
	}

	/**
	 * Same type layout as workflow import, with the prefix "module_import". It also reuses the
	 * archive name "cli.diagram.zip".
	 */
	private WizardProtocol importModule(Session session, File inputFile, String importUser) throws Exception{
        if (StringUtil.isNotSet(importUser)){
            throw new VelnonexException("Missing user or group!");
        }
        String fileType = "module_import" + "@@@" + importUser + "###" + session.getClientUID();
        MultipartUploadThread uploadThread = new MultipartUploadThread(session.getIBISClient(), session.getUser(), session.getClientUID(),
                "cli.diagram.zip", fileType);
        uploadThread.setInputFile(inputFile);
        return executeMultipartUpload(uploadThread);
    }
	
	/**
	 * MetadataClient builds the upload thread itself, using the session's additional user group.
	 * Here it is only run and its outcome interpreted.
	 */
	private WizardProtocol importMetadata(Session session, File inputFile) throws Exception{
	    MetadataClient mc = new MetadataClient(session.getIBISClient(), 
					session.getUser(), session.getClientUID(), session.getUsedAdditionalUserGroup());
		MultipartUploadThread t = mc.importMetadata(inputFile, false);
		return executeMultipartUpload(t);
	}
	
	/**
	 * The path argument is the repository owner path given on the command line. Progress is
	 * printed to standard output while the upload runs.
	 */
	private WizardProtocol importRepository(Session session, File inputFile,
			String path) throws Exception{
		RepositoryClient client = new RepositoryClient(session.getIBISClient(),session.getUser(), session.getClientUID(), session.getUsedAdditionalUserGroup());
		
		MultipartUploadThread t = client.importElement(path, inputFile);
		// Bytes are converted to megabytes, e.g. 5,242,880 bytes gives 5.0.
		importFileSize = (double)inputFile.length() / 1024.0 / 1024.0; 
		t.addListener(new MultipartEventListener() {
			
			public void eventOccured(MultipartTransferEvent transferEvent) {
				// The leading carriage return makes each event overwrite the previous line. With
				// 2,621,440 bytes done of a 5 MB file it prints "Completed = 2.5 MB / 5 MB ".
				System.out.print("\rCompleted = " + mbFormatter.format((double)transferEvent.getBytesProcessed() / 1024.0 / 1024.0) + " MB / " + mbFormatter.format(importFileSize) + " MB ");
			}
		});        
		return executeMultipartUpload(t);
	}
	
	/**
	 * start followed by join runs the upload synchronously, so the caller sees its outcome.
	 * Success returns null. A report-type VelnonexException is wrapped as a WizardProtocol, and
	 * any other exception is rethrown to execute, which turns it into an ERROR result.
	 */
	private WizardProtocol executeMultipartUpload(MultipartUploadThread t) throws Exception {
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("executeMultipartUpload()");
		}
		
		t.start();
		t.join();

		if (t.exceptionOccured()) {
			Exception e = t.getException();
			if (isReport(e)) {
				return new WizardProtocol((VelnonexException) e);
			} else {
				throw e;
			}
		}
		return null;
	}
	
	/**
	 * Only a VelnonexException can be a report, and WizardProtocol.isReport decides which ones
	 * are.
	 */
	private boolean isReport(Exception result) {
		if (result instanceof VelnonexException) {
			VelnonexException exception = (VelnonexException) result;
			return WizardProtocol.isReport(exception);
		}
		return false;
	}
	
	/**
	 * isFile is false both for directories and for paths that do not exist, so both fail with the
	 * second message. Readability is not checked here.
	 */
	private File getFile(String filePath) throws IOException {
		if (StringUtil.isNotSet(filePath)){
			throw new IOException("Missing input file name.");
		}
		File res = new File(filePath);
		if (!res.isFile()) {
			throw new IOException("Input file name must denote a file.");
		}
		return res;
	}
	
	/**
	 * Column widths and the model are built before any rows are added. Any VelnonexException
	 * passes straight through to execute.
	 */
	private CommandResult getProtocolResult(WizardProtocol report) throws VelnonexException {
        CLITableModel tableModel = createResultTableModel(report);
        CommandResult result = null;
        try
        {
        fillTable(tableModel, report);
        result = printOutput(tableModel);
        }
        catch (VelnonexException e)
        {
            throw e;
        }
        return result;
    }
	
	/**
	 * A null or empty result list adds no rows, and null entries are skipped. Each row is built
	 * from one result's protocol XML through the shared formatter.
	 */
	private void fillTable(CLITableModel model, WizardProtocol report) throws VelnonexException
    {
        ProtocolValueFormatter valueFormatter = new ProtocolValueFormatter();
        if(null != report.getResultList() && 0 < report.getResultList().size()){
            for (WizardProtocolResult wizardProtocolResult: report.getResultList()) {
                if(null != wizardProtocolResult){
                    model.addRow(wizardProtocolResult.asProtocolXML(), valueFormatter);
                }
            }
        }
    }
	
	/**
	 * The table is rendered into memory with CSV output off and a total line on, and the text
	 * becomes the message of an OK result. A write failure is wrapped in a VelnonexException with
	 * an empty message.
	 */
	private CommandResult printOutput(CLITableModel tableModel) throws VelnonexException
    {
        try
        {
            StringWriter writer = new StringWriter();
            CLITable table = new CLITable(tableModel);
            table.enableCSV(false);
            table.enableTotal();
            table.print(writer);
            return new CommandResult("OK", writer.toString());
        }
        catch(IOException e)
        {
            throw new VelnonexException("", e);
        }
    }
	
	/**
	 * getColumnWidth has to run first because the columns read the width fields it sets. Each
	 * column is placed at the index given by ProtocolColumnIndex.
	 */
	private CLITableModel createResultTableModel(WizardProtocol report) throws VelnonexException
    {
	    getColumnWidth(report);
        CLITableModel model = new CLITableModel();
        model.addColumn(ProtocolColumnIndex.TYPE.getIndex(), new CLITableColumn(TYPE_COLUMN, typeColumnWidth));
        model.addColumn(ProtocolColumnIndex.DESCRIPTION.getIndex(), new CLITableColumn(DESCRIPTION_COLUMN, descriptionColumnWidth));
        model.addColumn(ProtocolColumnIndex.DIAGRAM.getIndex(), new CLITableColumn(DIAGRAM_COLUMN, diagramColumnWidth));
        model.addColumn(ProtocolColumnIndex.GROUP.getIndex(), new CLITableColumn(GROUP_COLUMN, groupColumnwidth));
        return model;
    }
	
	/**
	 * Each width starts at its header length: TYPE is 4, DESCRIPTION 11, DIAGRAM/MODULE 14 and
	 * GROUP/USER 10. It then grows to the longest trimmed text found at child positions 0 to 3 of
	 * each result's protocol XML. For example, descriptions "ok" and "Group already exists" give
	 * 20.
	 */
	private void getColumnWidth(WizardProtocol report) throws VelnonexException
    {
	    typeColumnWidth =  TYPE_COLUMN.length();
        descriptionColumnWidth = DESCRIPTION_COLUMN.length();
        diagramColumnWidth = DIAGRAM_COLUMN.length();
        groupColumnwidth = GROUP_COLUMN.length();
        if(null != report.getResultList() && 0 < report.getResultList().size()){
            for (WizardProtocolResult wizardProtocolResult: report.getResultList()) {
                List<Element> elements = wizardProtocolResult.asProtocolXML().elements();
                
                typeColumnWidth =  getMaxStringLength(elements,
                        0, typeColumnWidth); 
                descriptionColumnWidth =  getMaxStringLength(elements,
                        1, descriptionColumnWidth);
                diagramColumnWidth =  getMaxStringLength(elements,
                        2, diagramColumnWidth);
                groupColumnwidth =  getMaxStringLength(elements,
                        3, groupColumnwidth);
            }
        }
    }

    /**
     * Returns the larger of the current width and the trimmed text length at the index; a null or
     * empty list leaves the width unchanged. For example, width 4 and text " WARNING " return 7.
     */
    private int getMaxStringLength(List<Element> elements, int index, int width) {
       if (null != elements && 0 < elements.size()) {
            if (width < elements.get(index).getText().trim().length()) {
                width = elements.get(index).getText().trim().length();
            }
        }
        return width;
    }

}
