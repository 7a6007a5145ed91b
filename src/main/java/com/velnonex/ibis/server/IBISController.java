package com.velnonex.ibis.server;
import com.velnonex.ibis.licensing.VelnonexLicense;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.comm.ibissoap.RequestDispatcher;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.ThreadLocalData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionResult;
import com.velnonex.ibis.server.utils.QueueManager;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.io.TmpFileFactory;
import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Central class to access most of the functionality for subcomponents.
 * This class is singleton, so the method getInstance should be called in order
 * to retrieve a working instance of this controller.
 */
public class IBISController implements Serializable {

	private static final long serialVersionUID = 1L;

	//tracer
	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISController.class);

	//table definitions, constants
	public static final String myPluginBPDName = "BPD";
	public static final String myPluginOrganigramDesignerName = "Organigram Designer";
	public static final String myPluginResourceDiagramDesignerName = "Resource Diagram Designer";
  public static final String myPluginSystemDiagramDesignerName = "System Diagram Designer";

  public static final String myPluginTWFDesignerName = "Technical Workflows";
	public static final String myPluginProcessMapName = "Process Maps";

	//System connectors
	public static final String myPluginXSLTConverterName = "XSLT Converter";
	public static final String myPluginFOConverterName = "FO Converter";
	public static final String myPluginLookupTableName = "Lookup Table";
	public static final String myPluginComplexLookupTableName = "Complex Lookup Table";
	public static final String myPluginSplitterName = "Splitter";
  public static final String myPluginJoinerName = "Joiner";
  public static final String myPluginMultiplexerName = "Multiplexer";
  public static final String myPluginDemultiplexerName = "Demultiplexer";
	public static final String myPluginEncoderName = "Encoder";
	public static final String myPluginCompressorName = "Compressor";

	public static final String myPluginVelnonexISConnectorName = "velnonex IS Connector";
	public static final String myPluginWorkflowConnectorName = "Workflow Connector";
	public static final String myPluginTaskGeneratorName = "Task Generator";
	public static final String myPluginFormGeneratorName = "Form Generator";


  //Communication connectors
	public static final String myPluginFileConnectorName = "File Connector";
	public static final String myPluginMailConnectorName = "Mail Connector";
	public static final String myPluginCSVXMLAdapterName = "CSV-XML Adapter";
	public static final String myPluginXMLCSVAdapterName = "XML-CSV Adapter";
  public static final String myPluginXMLXLSAdapterName = "XML-XLS Adapter";
  public static final String myPluginXLSXMLAdapterName = "XLS-XML Adapter";
	public static final String myPluginEDIXMLAdapterName = "EDI-XML Adapter";
	public static final String myPluginXMLEDIAdapterName = "XML-EDI Adapter";
  public static final String myPluginFlatXMLAdapterName = "Flat-XML Adapter";
  public static final String myPluginXMLFlatAdapterName = "XML-Flat Adapter";
  public static final String myPluginXMLValidatorName = "XML Validator";
  public static final String myPluginXMLEnveloperName = "XML Enveloper";
  public static final String myPluginXMLFormatterName = "XML Formatter";
  public static final String myPluginXMLDiffName = "XML Diff";
	public static final String myPluginHTTPConnectorName = "HTTP Connector";
  public static final String myPluginFTPConnectorName = "FTP Connector";
	public static final String myPluginIGUASUConnectorName = "IGUASU Connector";
	public static final String myPluginBackupConnectorName = "Backup Connector";
	public static final String myPluginDBConnectorName = "Database Connector";
	public static final String myPluginLDAPConnectorName = "LDAP Connector";
	public static final String myPluginJMSConnectorName = "JMS Connector";
	public static final String myPluginWebServicesConnectorName = "Web Services Connector";
	public static final String myPluginAS2ConnectorName = "AS2 Connector";
  public static final String myPluginAS4ConnectorName = "AS4 Connector";
	public static final String myPluginRemoteConnectorName = "Remote Connector";
	public static final String myPluginRosettaNetConnectorName = "RosettaNet HTTPS Connector";
	public static final String myPluginSapConnectorName = "SAP Connector";
  public static final String myPluginExecutionConnector = "Execution Connector";

  public static final String myPluginSystemConnectorGroup = "System Connector";
	public static final String myPluginFormatAdapterGroup = "Format Adapter";

	public static final String myPluginDataConverterGroup = "Data Converter";
	public static final String myPluginWorkflowControlsGroup = "Workflow Controls";

	public static final String myPluginUtilitiesGroup = "Utilities";
	public static final String myPluginAdminToolsGroup = "Administration Tools";

	public static final String myPluginProcessDataLogger = "Process Data Logger";

	public static final String myPluginReportDataCollector = "Report Data Collector";

	//plugin constants
	public static final String myPluginSMIME = "S/MIME";
	public static final String myPluginReportGeneratorName = "Report Generator";
	public static final String myPluginVelnonexISConfigurationName = "velnonex IS Configuration";
	public static final String myPluginWorkflowStarterName = "Workflow Starter";
	public static final String myPluginTCPIPConnectorName = "TCP/IP Connector";
	public static final String myPluginJavaReflectionConnector = "Java Reflection Connector";
	public static final String myPluginJCAConnectorName = "JCA Connector";
  public static final String myPluginSTSConnectorName = "Security Token Service";

  public static final String PLUGIN_JSON_FORMATTER = "JSON Formatter";
  public static final String PLUGIN_M365 = "Microsoft 365 Connector";
  public static final String PLUGIN_BSI_AS4 = "BSI-AS4 Connector";


	public static final String myPluginBpmRulesName = "BPM Rules";

  public static final String myPluginUnitTestsName = "Unit Tests";
  public static final String myPluginRESTConnectorName = "REST Connector";

  public static final String myPluginBusinessObjectConnector = "Business Object Connector";
	public static final String myPluginOSCIConnector = "OSCI Connector";
	public static final String myPluginHL7TCPIPConnectorName = "HL7 TCP/IP Connector";
  public static final String myPluginVRExecutionConnectorName = "VR Execution Connector";
	public static final String myPluginRabbitMQConnectorName = "RabbitMQ Connector";
	public static final String myPluginUDPConnectorName = "UDP Connector";

	public static final String myPluginJSConnectorName = "JS Connector";


	public static final String myPluginAssign = "Assign";
	public static final String myPluginThrow = "Throw";
	public static final String myPluginRethrow = "Rethrow";
	public static final String myPluginCompensate = "Compensate";
	public static final String myPluginCompensateScope = "Compensate Scope";
	public static final String myPluginEmpty = "Empty";
	public static final String myPluginWait = "Wait";
	public static final String myPluginTerminate = "Terminate";
	public static final String myPluginExit = "Exit";
	public static final String myPluginReply = "Reply";
	public static final String myPluginValidate = "Validate";
	public static final String myPluginReceive = "Receive";
	public static final String myPluginOnMessage = "OnMessage";
	public static final String myPluginInvoke = "Invoke";
  public static final String myPluginMLU = "Message Logger Utility";
  public static final String myPluginWebApplicationConnector = "Web Application Connector";


  public static final String myPluginSwitchLoop = "SwitchLoop";
	public static final String myPluginWhileLoop = "WhileLoop";
	public static final String myPluginEndLoop = "endLoop";
	public static final String myPluginScope = "Scope";
	public static final String myPluginPartnerLoop = "PartnerManagement";
	public static final String myPluginRepeatUntilLoop = "RepeatUntilLoop";
	public static final String myPluginForEachLoop = "ForEachLoop";

	public static final String myPluginIf = "If";
	public static final String myPluginFlow = "Flow";
	public static final String myPluginPick = "Pick";

	public static final String myPluginProcess = "Process";
	public static final String myPluginTransaction = "TransactionScope";

	//license mode constants
	public static final String myRunTimeLicenseModeName = "Run Time License";

	public static final String CLUSTER_MANAGER = "ClusterManager";

	//file constants
	public static final String myControllerConfigFileName = "ibis_config.xml";
	public static final String myControllerIDFileName = "ibis_id.xml";
	public static final String myControllerSequenceIDFileName = "ibis_sequenceId.xml";

	public static final String myModuleConfigFileName = "module.xml";
	public static final String myWorkflowConfigFileName = "workflow.xml";
	public static final String myPluginConfigFileName = "plugin.xml";
	public static final String myProfileConfigFileName = "profile.xml";
	public static final String myPartnerManagementConfigFileName = "partnermanagement_config.xml";
  public static final String mySystemDiagramConfigFileName = "systemdiagram_config.xml";

  public static final String myLicenseFileName = "license.xml";
	public static final String myLogFileDescription = "ibis_log.xml";

	//workflow name constants
	public static final String mySystemStartWorkflowName = "System-Start";
	public static final String mySystemShutdownWorkflowName = "System-Shutdown";

  public static final String HIDDEN_ISUNIT_TEST_IS_ACTIVE = "_hidden.ISUnitTestIsActive";

	public static final String TAG_NAME_HEAD = "head";
	public static final String WORKFLOW_CONNECOTOR_PROPERTY_WORKFLOWNAME = "WorkflowName";

	public static final String ATATAT = "@@@";
	public static final String SWITCH_USER_GROUP = ATATAT+"SwitchUserGroup";


	public static final String ERROR_503 = "503";
	public static final String ERROR_401 = "401";

	private static final String LDAP = "ldap";

	public static final String PROCESS_ID = "Process_Id";
	private static final String JSCH = "JSCH_";
	private static final String SMTP_PROPERTIES = "SMTPProperties";

	private static final String IBIS_ROOT_DIRECTORY = "ibis.root.directory";
	private static final String IBIS_DATA = "ibis_data";
	private static final String CLASS_WAS_NOT_FOUND =  "ClassWasNotFound";

	private static final String TAG_NAME = "@TagName:";


	private String shared = "shared";

	private final String myHostAddress;

	/*
	* singleton reference of this controller class
	*/
	private static IBISController c_ibisController;

	/*
	 * ibis root directroy
	 */
	private static String myIbisRootDirectory = null;

	/* ibis root directory normalized */
	private static String myIbisRootDirectoryNormalized = null;

	private static Long myLastStartTime = 0L;
	/**
	 * volatile so that the unlocked check in getInstance sees writes made under the lock or in
	 * destroyInstance.
	 */
	private static volatile boolean initialized = false;
	/**
	 * volatile because it is read without locking in postProcessWorkflow.
	 */
	private static volatile boolean myShutdownFlag = false;

	private static NodeConfiguration nodeConfiguration;

	public static final String myServerVersion = IBISVersion.getActualVersion().toString();

	public static String myServerBuildBranch = null;

	public static String myServerBuildTime = null;

	private static final Map<String, String> MY_ID_TABLES = new HashMap<>();

  private boolean myFreeDiscSpaceIsOK = false;
  private long myFreeDiscSpaceLastReadTime = 0L;

  private long myMinimumFreeBytesOnDisk = 0;

  private ServerComponentRegistry registry;
  private RequestDispatcher requestDispatcher;

	private IBISController() {
		// Falls back to the loopback address when the host address cannot be determined.
		myHostAddress = IBISUtilsHandler.getHostAddressOrDefault("127.0.0.1");
		initialize();
		Tracer.log("New IBISController instance created");
	}

  /**
   * Is the server running run time / demo CPL.
   * Returns true if the license cannot be read.
   */
  public static boolean isServerRunTimeMode() {
    // Any failure to read the license, including an unset registry, counts as run time mode.
    try {
      return getLicenseReader().isRuntimeLicense();
    } catch (Exception ex) {
      // 	Exception ignored, run time license mode is not available
    }
    // Reached only when the license read threw.
    return true;
  }

  public static VelnonexLicense getLicenseReader() throws VelnonexException {
    return ServerComponentRegistry.getInstance()
        .getDataFacade().getConfigurationDataFacade().getLicense();
  }

  private static String getClientServerMode() {
    // Defaults to "true" when the license cannot be read.
    String returnValue = Boolean.TRUE.toString();
    try {
      returnValue = String.valueOf(getLicenseReader().isClientServerMode());
    } catch (Exception ex) {
      Tracer.error("Exception ignored in getClientServerMode ---> ", ex);
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getClientServerMode: returnValue = " + returnValue);
    }
    return returnValue;
  }

  public static int getMaxLicensedConnectors() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getMaxLicensedConnectors");
    }
    // Defaults to 0 licensed connectors when the license cannot be read.
    int returnValue = 0;
    try {
      returnValue = getLicenseReader().getConnectorsCount();
    } catch (Exception ex) {
      Tracer.error("Exception ignored in getMaxLicensedConnectors ---> ", ex);
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("returnValue = " + returnValue);
    }
    return returnValue;
  }

  /**
   * Returns the maximal allowed concurrent portal user (license). Returns 1
   * if the license cannot be read.
   */
  public static int getMaxConcurrentPortalUser() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getMaxConcurrentPortalUser");
    }
    // Defaults to 1 portal user when the license cannot be read.
    int returnValue = 1;
    try {
      returnValue = getLicenseReader().getConcurrentPortalUser();
    } catch (Exception ex) {
      Tracer.error("Exception ignored in getMaxConcurrentPortalUser ---> ", ex);
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getMaxConcurrentPortalUser: returnValue = " + returnValue);
    }
    return returnValue;
  }

  public static boolean checkIfFeatureAvailable(String featureName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkIfFeatureAvailable(" + "featureName=" + featureName + ")");
    }
    // An unreadable license makes every feature unavailable.
    boolean checkOK = false;
    try {
      checkOK = getLicenseReader().isPluginAvailable(featureName);
    } catch (Exception ex) {
      Tracer.error("Exception ignored in checkIfFeatureAvailable ---> ", ex);
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("return checkOK=" + checkOK);
    }
    return checkOK;
  }

  public static String getFeatureGroupValueFromLicense(String featureGroupName) {
    return "";
  }

  /**
   * Returns the IBIS_Controller instance.
   *
   * @return The IBIS_Controller
   */
  public static IBISController getInstance() {
		// Double-checked locking. The unlocked read is only sound because initialized is volatile
		// and is set after c_ibisController is assigned. Swapping the two assignments inside the
		// lock would let another thread see true and return null.
		if (!initialized) {
			// double-checked locking
			synchronized (myLastStartTime) {
				// Checked again under the lock so that two threads racing past the first check
				// build only one controller.
				if (!initialized) {
					// The constructor runs initialize() while the lock is held, so all other
					// callers of getInstance wait until it has finished.
					c_ibisController = new IBISController();
					// Must stay after the assignment above; see the note on the outer check.
					initialized = true;
				} else {
					return c_ibisController;
				}
			}
		}
		return c_ibisController;
	}

	private ThreadLocal<ThreadLocalData> threadLocalData;

	private ServletContext servletContext;

	public ServletContext getServletContext() {
		return servletContext;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public static boolean isControllerCreated() {
		return c_ibisController != null;
	}

	/**
	 * Clears the singleton so that the next getInstance builds a new controller, running the
	 * constructor and initialize() again. Static state such as the root directory, node
	 * configuration and temp file factory is kept.
	 */
	public static void destroyInstance() {
		Tracer.warn("destroyInstance:");
		c_ibisController = null;
		initialized = false;
	}

	public static String getIBISRootDirectory() {
		// The system property is read once and cached. Later changes to it are seen only through
		// setIBISRootDirectory or unsetIBISRootDirectory, which reset the cache.
		if (myIbisRootDirectory == null) {
			String ibisRootDirectory = System.getProperty(IBIS_ROOT_DIRECTORY);
			if (ibisRootDirectory == null) {
				// Everything built on the root directory (conf, log, data, temp, plugins) throws
				// this exception until the property is set.
				throw new IllegalStateException("System property " + IBIS_ROOT_DIRECTORY + " is not set.");
			} else {
				myIbisRootDirectory = ibisRootDirectory;
			}
		}
		return myIbisRootDirectory;
	}

	public static String getIBISRootDirectoryNormalized() {
		// Cached separately from the raw root; the setters reset it to null so that it is derived
		// again.
		if (myIbisRootDirectoryNormalized == null) {
			myIbisRootDirectoryNormalized = getIBISRootDirectory();
			if ((myIbisRootDirectoryNormalized != null) && (myIbisRootDirectoryNormalized.contains("\\"))) {
				// Backslashes become forward slashes, e.g. "C:\ibis\server" becomes
				// "C:/ibis/server".
				myIbisRootDirectoryNormalized = myIbisRootDirectoryNormalized.replace("\\", "/");
			}
		}
		return myIbisRootDirectoryNormalized;
	}

	public static void setIBISRootDirectory(String ibis_root_absolutePath) {
		System.setProperty(IBIS_ROOT_DIRECTORY, ibis_root_absolutePath);
		// The value is read back from the property, so the cache and the property agree.
		myIbisRootDirectory = System.getProperty(IBIS_ROOT_DIRECTORY);
		// Forces the normalized form to be derived again from the new root.
		myIbisRootDirectoryNormalized = null;
	}

	public static void unsetIBISRootDirectory() {
		System.clearProperty(IBIS_ROOT_DIRECTORY);
		myIbisRootDirectory = null;
		myIbisRootDirectoryNormalized = null;
	}

	public static String getIBISConfDirectory() {
		return getIBISRootDirectory() + File.separator + "conf";
	}

	public static String getIBISLogDirectory() {
		return getIBISRootDirectory() + File.separator + "log";
	}

	public static String getIBISPluginDirectory() {
		// The plugin directory is the "lib" next to the root's parent. For root "/opt/ibis/server"
		// the result is "/opt/ibis/server/../lib", which is not resolved.
		return getIBISRootDirectory() + File.separator + ".." + File.separator + "lib";
	}

	public static File getIBISDataDirectory() {
		return new File(getIBISRootDirectory(), "ibis_data");
	}

	public static String getIBISTempDirectory() {
		// The same path as getIBISDataDirectory plus "tmp", but built as a string with
		// File.separator.
		String path = getIBISRootDirectory() + File.separator + "ibis_data" + File.separator + "tmp";
		File checkDirs = new File(path);
		if (!checkDirs.exists()) {
			// Missing parent directories are created too. This is checked on every call.
			checkDirs.mkdirs();
		}
		return path;
	}

	/**
	 * The node configuration is set once. Setting null is always allowed, so it can be cleared,
	 * and a non-null value is accepted again after that. A second non-null value while one is set
	 * throws UnsupportedOperationException.
	 */
	public static synchronized void setNodeConfiguration(NodeConfiguration nodeConfig) {
		if (nodeConfiguration != null && nodeConfig != null) {
			throw new UnsupportedOperationException("NodeConfiguration already set");
		}
		nodeConfiguration = nodeConfig;
	}

	public static NodeConfiguration getNodeConfiguration() {
		return nodeConfiguration;
	}


	public static TmpFileFactory getTmpFileFactory() {
		return TmpFileFactorySingleton.getInstance();
	}

	/**
	 * Simple Singleton {@link TmpFileFactory}
	 */
	private static class TmpFileFactorySingleton {
		/**
		 * Lazy holder: the factory is built on the first getTmpFileFactory call, with the temp
		 * directory of that moment. The root directory must therefore be set before that call.
		 * Later calls to setIBISRootDirectory do not move an existing factory.
		 */
		private static final TmpFileFactory instance = new TmpFileFactory(new File(getIBISTempDirectory()), true);

		/**
		 * The one and only instance of the factory.
		 *
		 * @return an instance of the factory
		 */
		public static TmpFileFactory getInstance() {
			return instance;
		}

	}

	public void deleteProcess(String suParentUserName, String user,
			String workflowName, String processID, String moduleName,
			boolean onlyForOwner, long startTime, String node_name)
			throws VelnonexException {
		QueueManager.deleteProcess(suParentUserName,
        user, workflowName, processID, moduleName, onlyForOwner, startTime, node_name);
	}

	private String checkModuleDeactivation(String workflowName, String moduleName) {
		Tracer.log("checkModuleDeactivation: moduleName = " + moduleName);

		GlobalModuleData module = getInstance().getWorkflowEngine().getModuleData(moduleName);

		// Returns "input", "work" or "". An unknown module gives "".
		if (module != null) {
			// input-only connectors are reported as "input"; otherwise the workflow's
			// work directory is checked for files belonging to the module
			if (module.getIsInputConnector() && !module.getIsOutputConnector()) {
				return "input";
			} else {
				WorkflowData workflow = getInstance().getWorkflowEngine().getWorkflowData(workflowName);
				// For example, user directory "/u/alice" and workflow "Orders" give
				// "/u/alice/workflow/orders/work". The workflow name is lower-cased for the path.
				String dirName = workflow.getUserDirectory() + File.separator + "workflow" + File.separator + workflowName.toLowerCase() + File.separator
						 + "work";

				File dir = new File(dirName);
				if (dir.exists()) {
					String[] list = dir.list();
					for (String aList : list) {
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("checkModuleDeactivation: fileName = " + aList);
						}
						// Module names are compared ignoring case. The first matching file ends
						// the search with "work".
						if (moduleName.equalsIgnoreCase(IBISFileHandler.getModuleNameFromFileName(aList))) {
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("checkModuleDeactivation: return = work");
							}
							return "work";
						}
					}
				}
			}
		}
		return "";
	}

	/**
	 * Looks up the workflow data for the given workflow name and tag and post processes
	 * the workflow instance after the execution has finished.
	 * @param workflowName: the name of the executed workflow
	 * @param startModuleName: the module by which the workflow was executed. May be null.
	 * @param result: the result of the workflow execution
	 * @param tagName: the name of the tag of the workflow that was executed
	 * @param isAsynchronousProcess
	 * @throws VelnonexException
	 */
	public void postProcessWorkflow(String workflowName, String startModuleName, WorkflowExecutionResult result, String tagName, boolean isAsynchronousProcess)
			throws VelnonexException {
		if (Tracer.isDebugEnabled()) Tracer.debug("postProcessWorkflow(" + "workflowName=" + workflowName + ", startModuleName="
		+ startModuleName + ", tagName=" + tagName + ")");
		// During shutdown, finished workflows are not post processed.
		if (myShutdownFlag) {
			return;
		}

		WorkflowData workflowData = null;
		// A null tag or "head" (in any case) means the current version. Any other tag is looked up
		// first, and a tag with no data falls back to the current version below.
		if (tagName != null && !tagName.equalsIgnoreCase(TAG_NAME_HEAD)) {
			workflowData = getWorkflowEngine().getWorkflowDataForTag(workflowName, tagName);
		}
		if (workflowData == null) {
			// The current version is looked up by the lower-cased workflow name, while the tag
			// lookup above gets the name unchanged.
			workflowData = getWorkflowEngine().getWorkflowData(workflowName.toLowerCase());
		}
		// An unknown workflow is only logged as a warning; the caller gets no exception and no
		// post processing happens.
		if (workflowData == null) {
			Tracer.warn("postProcessWorkflow: workflow not found, return; workflowName=" + workflowName + ", tagName=" + tagName);
			return;
		}
		postProcessWorkflow(workflowData, startModuleName, result, tagName, isAsynchronousProcess, null);
	}


}
