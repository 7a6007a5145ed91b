package com.velnonex.ibis.server;

import com.velnonex.ibis.protocols.inubitrepository.Handler;
import com.velnonex.ibis.server.comm.ibissoap.DefaultRequestHandlersFactory;
import com.velnonex.ibis.server.comm.ibissoap.RequestDispatcher;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionResult;
import com.velnonex.ibis.server.repository.ServerSideRepositoryURLHandler;
import com.velnonex.ibis.server.utils.ServerSideModuleURLHandler;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngineBuilder;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PlaceHolderProperty;
import com.velnonex.ibis.utils.scheduler.IBISScheduler;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.channels.FileLock;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;

public class IBISController implements Serializable {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISController.class);

	/**
	 * Zero means the server has not started yet in this JVM. initialize() sets it once, so a later
	 * reinitialization keeps the first start time.
	 */
	private static Long myLastStartTime = Long.valueOf(0);

	public static final String myServerVersion = IBISVersion.getActualVersion().toString();

	/** The build branch of the server */
	public static String myServerBuildBranch = null;

	/** The build time stamp of the server */
	public static String myServerBuildTime = null;

	/**
	 * Last issued id per counter name, kept in memory. Every read and write happens inside
	 * synchronized (MY_ID_TABLES), so two callers never get the same id.
	 */
	private static final Map<String, String> MY_ID_TABLES = new HashMap<String, String>();

	private ServerComponentRegistry registry;
	private RequestDispatcher requestDispatcher;

	/**
	 * Sends an e-mail about a link change in a diagram.
	 * @param diagramName
	 * @param changedDiagramName
	 * @param diagramType
	 * @param objectName
	 * @param user
	 * @param reason
	 * @param time
	 * @param responsibleEmail
	 */
	public static void sendMessageLinkChange(WorkflowName diagramName, WorkflowName changedDiagramName, String diagramType, String objectName, String user, String reason, String time, String responsibleEmail) {
		// Unlike sendMessage, this sends synchronously on the calling thread, to the single
		// address responsibleEmail.
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("sendMessageLinkChange(...)");
		}

		// create email
		final String subjectText = "velnonex-IS <" + ServerConfiguration.getServerName() + ">: Link change in diagram \"" + changedDiagramName.getName() + "\"";

		// The reason is looked up as "LinkChanges.Reason." + reason. diagramType is used directly
		// as a language key.
		final String messageText = "Server:        " +
				ServerConfiguration.getServerName() + "\n" +
				"Server-ID:     " +
				ServerConfiguration.getServerID() + "\n\n" +
				"Reason:        " +
				IBISUtilsHandler.getLangString("LinkChanges.Reason." + reason) + "\n" +
				"Diagram-Name:  " +
				diagramName.getName() + "\n" +
				"Diagram-Type:  " +
				IBISUtilsHandler.getLangString(diagramType) + "\n" +
				"Object-Name:   " +
				objectName + "\n" +
				"User:          " +
				user + "\n" +
				"Date:          " +
				time;

		final String protocolType = "email";

		final Vector<String> receiverEmailList = new Vector<String>();
		receiverEmailList.add(responsibleEmail);

		// send email
		IBISMsgInterfaceHandler.sendMessage(IBISUserEngine.getInstance().getAdminUserEmailAddress(),
											"root",
											protocolType,
											receiverEmailList,
											subjectText,
											messageText,
											ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPropertiesDefault));
	}//sendMessageLinkChange

	/**
	 * Send a message to inform about the error situation
	 * @param workflowName
	 * @param processId
	 * @param moduleNameAndId
	 * @param receiverEmailList
	 * @param errorTimeDate
	 * @param errorMessage
	 * @param smtpProperty
	 * @param workflowSystemProperties
	 */
	public static void sendMessage(final String workflowName, final String processId, final String moduleNameAndId, final Vector<String> receiverEmailList, final String errorTimeDate, final String errorMessage, final MapProperty smtpProperty, final IBISPropertyHandler workflowSystemProperties) {

		Tracer.debug("sendMessage(...)");

		// start a new thread to send the email
		new Thread() {

			@Override
			public void run() {

				try {
					String eTimeDate = errorTimeDate;

					// The text after the last "_" is read as epoch milliseconds and reformatted,
					// e.g. "x_1700000000000" becomes a formatted date. If there is no "_", the
					// string is used unchanged. A non-numeric suffix throws NumberFormatException,
					// which the IllegalArgumentException handler logs, and no mail is sent.
					final int index = eTimeDate.lastIndexOf("_");
					if (index != -1) {
						final Date errorDate = new Date(Long.valueOf(eTimeDate.substring(index + 1, eTimeDate.length())).longValue());
						eTimeDate = TimestampValidatorUtil.getDateFormatted(errorDate);
					}

					final String serverName = ServerConfiguration.getServerName();

					final String subjectText = "velnonex-IS <" + serverName + ">: Error in Workflow \"" + workflowName + "\" [" + eTimeDate + "]";

					final String protocolType = "email";

					final String messageText = "Server:      " + serverName + "\n" + "Server-ID:   " + ServerConfiguration.getServerID() + "\n" + "Date:        " + eTimeDate + "\n" + "Workflow:    " + workflowName + "\n" + "Process-ID:  " + processId + "\n" + "Module:      " + moduleNameAndId + "\n" + "Error:       " + errorMessage;

					String emailTitle = "";
					String emailContent = "";

					final Optional<IBISPropertyHandler> workflowSystemPropertiesHolder = Optional.ofNullable(workflowSystemProperties);
					if(workflowSystemPropertiesHolder.isPresent()) {
						final IBISPropertyHandler workflowSystemPropertiesInternal = workflowSystemPropertiesHolder.get();

						// These two values are written into the caller's property handler, so the
						// title and content placeholders can refer to ServerID and CurrentTime.
						workflowSystemPropertiesInternal.setProperty("ServerID", ServerConfiguration.getServerID());
						workflowSystemPropertiesInternal.setProperty("CurrentTime", eTimeDate);
						
						// smtpProperty must be non-null here, and these entries must be
						// PlaceHolderProperty. Otherwise the general catch logs the error and
						// nothing is sent.
						if(smtpProperty.get("ErrorWorkFlowEmailTitle") != null) {
							emailTitle = ((PlaceHolderProperty) smtpProperty.get("ErrorWorkFlowEmailTitle")).getReplacedValue(workflowSystemPropertiesInternal);
						}
						if(smtpProperty.get("ErrorWorkFlowEmailContent") != null) {
							emailContent = ((PlaceHolderProperty) smtpProperty.get("ErrorWorkFlowEmailContent")).getReplacedValue(workflowSystemPropertiesInternal);
						}
					}

					// send email
					IBISMsgInterfaceHandler.sendMessage(IBISUserEngine.getInstance().getAdminUserEmailAddress(),
														"root",
														protocolType,
														receiverEmailList,
														StringUtil.isSet(emailTitle) ? emailTitle : subjectText,
														StringUtil.isSet(emailContent) ? emailContent : messageText,
														smtpProperty);
				}
				catch (IllegalArgumentException e) {
					Tracer.error("Cannot sent the email message.", e);
				}
				catch (Exception t) {
					Tracer.error("run: error in sendMessage thread: ", t);
				}
			}//run
		}.start();
	}//sendMessage

	public WorkflowExecutionResult executeWorkflow(boolean ignoreFirstModule, InputStream[] inputMessageStream, OutputStream outputMessageStream, OutputStream outputMessageStream2, String messageFileName, String email, String workflowName, WorkflowModuleData inputModuleData, String processId, boolean isInModuleTimeout, boolean isSynchronCall, IBISPropertyHandler workflowSystemProperties, boolean testWorkflowMode,
																																																																																														   String timeoutKey, ProcessingData d) {
		// Calls from here never carry a scheduler input directory. The starting exception comes
		// from d, so d must not be null.
		final String inputFileDirNameFromScheduler = null;
		Throwable parmErrorException = d.getExceptionToStartWith();

		return ServerComponentRegistry.getInstance().getIBISCore().executeWorkflow(ignoreFirstModule, inputMessageStream, outputMessageStream, outputMessageStream2, messageFileName, email, workflowName, inputModuleData, processId, isInModuleTimeout, isSynchronCall, workflowSystemProperties, testWorkflowMode, timeoutKey, inputFileDirNameFromScheduler, d,  parmErrorException);
	}//executeWorkflow

	public WorkflowExecutionResult processModuleTimeout(WorkflowData workflowData, WorkflowModuleData inputModuleData, String processId, String globalProcessId, InputStream[] inputMessageStream, IBISPropertyHandler workflowSystemProperties, String timeoutKey,
						ProcessingData d) {
		final WorkflowExecutionResult result = new WorkflowExecutionResult(processId,globalProcessId);

		// If either the module or the workflow is missing, the result holds only the two ids and
		// no workflow is run.
		if (inputModuleData == null) {

			if (Tracer.isDebugEnabled()) {
				Tracer.debug("processModuleTimeout --> inputModuleData == null, return ...");
			}

			return result;
		}//if

		if (workflowData == null) {

			if (Tracer.isDebugEnabled()) {
				Tracer.debug("processModuleTimeout --> workflowData == null, return ...");
			}

			return result;
		}//if

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("processModuleTimeout(workflowName=" + workflowData.getWorkflowName() + ", moduleNameAndId=" + inputModuleData.getModuleNameAndId() + ", processId=" + processId + ", timeoutKey=" +
						 timeoutKey + ")");
		}

		// A timeout run has no output streams and an empty file name. It is marked as an in-module
		// timeout and runs asynchronously. The workflow user is passed in the email position.
		return executeWorkflow(false, inputMessageStream, null, null, "", workflowData.getUser(), workflowData.getWorkflowName(), inputModuleData, processId, true, false, workflowSystemProperties, false, timeoutKey,
							   d);
	}//processModuleTimeout

	/**
	 * add a module time out
	 * @param workflowName
	 * @param moduleName
	 * @param moduleId
	 * @param processId
	 * @param timeout
	 * @param globalProcessId
	 * @param timeoutKey
	 */
	public void addModuleTimeout(final String workflowName, final String moduleName, final String moduleId, final String processId, final long timeout, final String globalProcessId,
								 final String timeoutKey, final boolean createTransientTask, final String tagName) {
		// Fixed-timeout variant: the handler is null, so the timeout value is used.
		addModuleTimeout(workflowName, moduleName, moduleId, processId, timeout, null,
						 globalProcessId,
						 timeoutKey, createTransientTask, tagName);
	}

	/**
	 * add a module time out
	 * @param workflowName
	 * @param moduleName
	 * @param moduleId
	 * @param processId
	 * @param modulePropertyHandler
	 * @param globalProcessId
	 * @param timeoutKey
	 */
	public void addModuleTimeout(final String workflowName, final String moduleName, final String moduleId, final String processId,
								 final IBISPropertyHandler modulePropertyHandler, final String globalProcessId,
								 final String timeoutKey, final boolean createTransientTask, final String tagName) {
		// Handler variant: the timeout is 0L, and the handler takes precedence in the shared
		// method.
		addModuleTimeout(workflowName, moduleName, moduleId, processId, 0L, modulePropertyHandler,
						 globalProcessId,
						 timeoutKey, createTransientTask, tagName);
	}

	/**
	 * add a module time out
	 * @param workflowName
	 * @param moduleName
	 * @param moduleId
	 * @param processId
	 * @param timeout
	 * @param modulePropertyHandler
	 * @param globalProcessId
	 * @param timeoutKey
	 */
	private void addModuleTimeout(final String workflowName, final String moduleName, final String moduleId, final String processId,
								  final long timeout, final IBISPropertyHandler modulePropertyHandler, final String globalProcessId,
								  final String timeoutKey, final boolean createTransientTask, final String tagName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("addModuleTimeout(workflowName=" + workflowName + ", moduleName=" + moduleName + ", moduleId=" + moduleId + ", processId=" + processId + ", timeout=" + timeout +
						 ", globalProcessId=" + globalProcessId + ", timeoutKey=" + timeoutKey + ", tagName="+tagName+")");
		}

		WorkflowData workflowData = null;
		// A tag other than "head" (compared case-insensitively) selects the tagged workflow
		// version. If that version is not found, the head version is used.
		if (tagName != null && !tagName.equalsIgnoreCase("head")){
			workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowDataForTag(workflowName, tagName);
		}

		if (workflowData == null){
			workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowName);
		}
		// A missing workflow or module only logs a warning, and no timeout is scheduled.
		if (workflowData != null) {
			final WorkflowModuleData moduleData = IBISWorkflowEngine.getCompleteModuleDataForWorkflow(workflowData, moduleName, moduleId);

			if (moduleData != null) {
				// A non-null modulePropertyHandler wins over the timeout value.
				if (modulePropertyHandler != null) {
					IBISController.getInstance().getCronJobInstance().startTimeOut(workflowData, moduleData, processId, modulePropertyHandler, globalProcessId,
																				  timeoutKey, createTransientTask, tagName);
				}//if
				else {
					IBISController.getInstance().getCronJobInstance().startTimeOut(workflowData, moduleData, processId, timeout, globalProcessId,
																				  timeoutKey, createTransientTask, tagName);
				}//else
			}//if
			else {
				Tracer.warnf("addModuleTimeout: moduleData == null; workflowName=%s, moduleName=%s", workflowName, moduleName);
			}//else
		}//if
		else {
			Tracer.warnf("addModuleTimeout: workflowData == null; workflowName=%s", workflowName);
		}//else
	}//addModuleTimeout

	/**
	 * remove a module time out
	 * @param moduleName
	 * @param moduleId
	 * @param processId
	 * @param timeoutKey
	 */
	public void removeModuleTimeout(final String moduleName, final String moduleId, final String processId,
									final String timeoutKey) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("removeModuleTimeout(...)");
		}

		IBISController.getInstance().getCronJobInstance().stopTimeOut(moduleName, moduleId, processId, timeoutKey);
	}//removeModuleTimeout

	/**
	 * @param pathToIbisRoot
	 * @return true if the lock on the velnonex-IS lock file could be acquired
	 */
	public static boolean acquireISLock(String pathToIbisRoot) {
		FileLock lock = null;
		try {
			// The lock file is <root>/ibis_data/velnonex.lock.
			RandomAccessFile f = new RandomAccessFile(pathToIbisRoot + File.separator + "ibis_data" + File.separator + "velnonex.lock", "rw");

			// try to get an exclusive file lock, returns null if an overlapping lock is held by another program
			// If the lock is already held by this program, an OverlappingFileLockException is thrown
			lock = f.getChannel().tryLock();
			if (lock == null) {
				Tracer.debug("acquireISLock - already locked by another program");
				return false;
			}
			Tracer.debug("acquireISLock - new lock");
			return true;
		}
		catch (Exception ex) {
			Tracer.debug("acquireISLock - already locked by this program");
			return false;
		}
	}

	//-----------------------------------------------------------------------------------------------------------------------
	// "High Level Method" ----------------------------------------------------------------------------------------------------
	//-----------------------------------------------------------------------------------------------------------------------
	private void initialize() {

		final String ibisRootDirectory = IBISController.getIBISRootDirectory();

		// The returned lock state is not checked here, and initialization continues either way.
		acquireISLock(ibisRootDirectory);

		Tracer.debug("initialize ---> ibisRootDirectory = " + ibisRootDirectory);

		// set up the server component registry
		this.registry = ServerComponentRegistry.getInstance();

		registry.setSystemScheduler(new IBISScheduler());

		// initializing ClassPathManager - needed for plugins
		registry.getClassPathManager();

		Tracer.debug("myServerVersion=" + myServerVersion + ", myEncoding=" + ServerConfiguration.getServerEncoding());

		try {
			Tracer.log("myServerRunTimeMode=" + getLicenseReader().isRuntimeLicense());

			// The scheduler thread count is capped at the licensed thread count. If the license
			// cannot be read, the error is logged and the configured count stays as it is.
			if (ServerConfiguration.getSchedulerThreadsCount() > getLicenseReader().getThreadCount()) {
				ServerConfiguration.setSchedulerThreadsCount(getLicenseReader().getThreadCount());
			}//if

			Tracer.log("mySchedulerThreadsCount = " + ServerConfiguration.getSchedulerThreadsCount());
		}
		catch (Exception ex) {
			Tracer.log(ex);
		}//catch

		// register velnonex-URL Stream Handlers
		registerVelnonexURLHandlers();

		registry.setIBISCore(new IBISCore(ibisRootDirectory, this));

		registry.setFileManager(new IBISFileManager(this));


		requestDispatcher = new RequestDispatcher(DefaultRequestHandlersFactory.createDefaultRequestHandlers());

		// reinitializeEngines() calls initialize() again, so the build branch and time are read
		// and printed only once per JVM.
		if (IBISController.myLastStartTime.longValue() == 0) {
			// set correct Time and Date ONLY for the FIRST (java application) start
			IBISController.myLastStartTime = Long.valueOf(System.currentTimeMillis());
			initServerBuildBranchAndTime();
		}//if

		Tracer.log("Initialize finished");

	}//initialize

	/**
	 * 	init the server build branch and build time stamp and write it to syso and to logger.
	 */
	private void initServerBuildBranchAndTime() {
		// get current server build branch
		IBISController.myServerBuildBranch = IBISUtilsHandler.getLangString("BuildBranch");
		// A single space from the language lookup means no value was set.
		if (IBISController.myServerBuildBranch.equals(" ")) {
			IBISController.myServerBuildBranch = "Head";
		}//if

		IBISController.myServerBuildTime = IBISUtilsHandler.getLangString("BuildTimeStamp");
		if (IBISController.myServerBuildTime.equals(" ")) {
			IBISController.myServerBuildTime = "N.D.";
		}//if

		System.out.println("Build branch:     " + IBISController.myServerBuildBranch);
		System.out.println("Build time stamp: " + IBISController.myServerBuildTime);

		// write to logger
		Tracer.log("Build branch:     " + IBISController.myServerBuildBranch);
		Tracer.log("Build time stamp: " + IBISController.myServerBuildTime);
	}//initServerBuildBranchAndTime

	private void registerVelnonexURLHandlers() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("registering URL Handlers...");
		}//if

		// register "inubitrepository" URL Stream Handler
		if (Handler.class.getClassLoader() == IBISController.class.getClassLoader()) {

			Tracer.error("registerVelnonexURLHandlers(): Handler for 'inubitrepository' URL scheme loaded by wrong class loader");
			return;
		}//if

		Handler.setRepositoryURLHandler(ServerSideRepositoryURLHandler.getInstance());
		com.velnonex.ibis.protocols.inubitmodule.Handler.setModuleURLHandler(ServerSideModuleURLHandler.getInstance());

		// add handlers
		String handlerPkgs = System.getProperty("java.protocol.handler.pkgs");
		if (handlerPkgs == null) {
			handlerPkgs = "";
		}//if
		else if (!handlerPkgs.isEmpty()) {
			handlerPkgs += "|";
		}//else
		handlerPkgs += "com.velnonex.ibis.protocols";
		System.setProperty("java.protocol.handler.pkgs", handlerPkgs);
	}//registerVelnonexURLHandlers

	public static String generateNewProcessId() throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("generateNewProcessId:");
		}

		// Process ids come from the configuration data facade, not from MY_ID_TABLES.
		return Long.toString(ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getNextProcessId());
	}//generateNewProcessId

	/**
	 * generate a new id and store it to the controller configuration file
	 * @param tagXMLName
	 * @return the generate id
	 * @throws VelnonexException
	 */
	private static String generateNewId(final String tagXMLName) throws VelnonexException {
		long lastId;
		String idString = "0";

		synchronized (MY_ID_TABLES) {
			try {
				// get the last used id
				String lastIdString = MY_ID_TABLES.get(tagXMLName);

				// Only "UserIdCounter" is seeded from the server configuration on first use. Any
				// other name, such as "WorkflowIdCounter", starts at "0", so its first id in each
				// JVM is "1".
				if (lastIdString == null) {
					if (tagXMLName.equalsIgnoreCase("UserIdCounter")) {
						lastIdString = String.valueOf(ServerConfiguration.getUserIdCounter());
					}//if

					if (lastIdString != null) {
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("generateNewId: read xmlValue=" + lastIdString + " for tagXMLName=" + tagXMLName);
						}
					}
					else {
						lastIdString = "0";
					}
				}

				// An unparsable stored value is logged and treated as 0, so the next id becomes
				// "1". For example, a stored "41" yields "42".
				try {
					lastId = Long.parseLong(lastIdString);
				}
				catch (final Exception ex) {
					Tracer.error("Invalid number format ...", ex);
					lastId = 0;
				}//catch

				// increment by 1
				lastId++;

				// check overflow
				if (lastId == Long.MAX_VALUE) {
					lastId = 1;
				}

				idString = String.valueOf(lastId);

				// store the new max id in the configuration file
				MY_ID_TABLES.put(tagXMLName, idString);
				IBISLogging.updateCounterInConfigFile(tagXMLName, idString);
			}
			catch (final Exception ex) {
				Tracer.error("generateNewId: ", ex);
				throw new VelnonexException("MissingControllerConf", ex);
			}
		}// synchronized

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("generateNewId ---> generated id = " + idString);
		}

		return idString;
	}//generateNewId

	//-----------------------------------------------------------------------------------------------------------------------
	// Fassaden-Methoden (Delegates) ------------------------------------------------------------------------------------------
	//-----------------------------------------------------------------------------------------------------------------------
	public static String generateNewProcessIdOld() throws VelnonexException {
		// This uses the in-memory counter, which restarts at 1 in each JVM because
		// "WorkflowIdCounter" is not seeded from the configuration.
		return generateNewId("WorkflowIdCounter");
	}

	public static String generateNewUserId() throws VelnonexException {
		return generateNewId("UserIdCounter");
	}

	public static Long generateNewWorkflowSequenceId() {
		final Long newSectionId = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getNextSequenceId();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("generateNewWorkflowSequenceId - id:" + newSectionId);
		}
		return newSectionId;
	}

	public void reinitializeEngines() {
		Tracer.debug("reinitializeEngines");
		// Initialize everything again in this specific order
		if (registry.getTaggingEngine() != null) {
			registry.getTaggingEngine().shutdown();
		}
		registry.destroyPluginEngine();
		registry.destroyProfileEngine();
		registry.destroyWorkflowEngine();
		registry.destroyTaggingEngine();
		this.initialize();
		registry.getPluginEngine();
		registry.getProfileEngine();

		registry.setTaggingEngine(new IBISTaggingEngine(registry.getDataFacade().getUserTagsFacade()));
		initAndRegisterWorkflowEngine();

	}

	private void initAndRegisterWorkflowEngine() {
		try {
			registry.setWorkflowEngine(IBISWorkflowEngineBuilder.getInstance().build());
		}
		catch (final Exception ex) {
			Tracer.error("WorkflowEngine init failed", ex);
			throw new RuntimeException(ex);
		}
	}

	public IBISWorkflowEngine getWorkflowEngine() {
		return registry.getWorkflowEngine();
	}

	public boolean isWorkflowEngineInitialized() {
		// This is false until initAndRegisterWorkflowEngine() succeeds, and again after
		// destroyWorkflowEngine().
		return registry.getWorkflowEngine() != null;
	}

	public IBISTaggingEngine getTaggingEngine() {
		return registry.getTaggingEngine();
	}

}//class IBISController
