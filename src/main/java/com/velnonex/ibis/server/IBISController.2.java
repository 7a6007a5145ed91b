package com.velnonex.ibis.server;

import com.velnonex.ibis.server.data.LogData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.execution.results.ServerShutdownExecutionErrorResult;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionErrorResult;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionResult;
import com.velnonex.ibis.server.observation.events.WorkFlowErrorDataObserver;
import com.velnonex.ibis.server.observation.events.WorkflowErrorData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PlaceHolderProperty;
import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;

/**
 * Post-processes workflow runs. It writes the system log, records errors in the error table, and
 * sends or stores error mails. For non-test runs it rethrows the execution exception.
 */
public class IBISController implements Serializable {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISController.class);

	/**
	 * Volatile so that a shutdown set on one thread is seen by workflow threads. While it is set,
	 * errors without an error file still get a table row, and no mail or exception follows.
	 */
	private static volatile boolean myShutdownFlag = false;

	/**
	 * called at the end of a workflow execution to handle any uncaught exceptions and logging
	 */
	public void postProcessWorkflow(WorkflowData workflowData, String startModuleName, WorkflowExecutionResult result, String tagName, boolean isAsynchronousProcess, IBISPropertyHandler workflowSystemProperties) throws VelnonexException {
		//check if list of log results is empty
		LinkedList<LogData> logDataList = result.getLogDataList();
		// An empty log list ends processing before anything else, even for an error result.
		// Nothing is logged, recorded or thrown.
		if (logDataList.isEmpty()) {
			Tracer.debug("postProcessWorkflow: given logDataList is empty, return ...");
			return;
		}

		if (workflowData == null) {
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("postProcessWorkflow: given workflowData is null, return ...");
			}
			return;
		}

		// Only asynchronous runs are skipped on shutdown, so no rows or mails are produced for
		// them. Synchronous shutdown results go through the normal path.
		if (result instanceof ServerShutdownExecutionErrorResult && isAsynchronousProcess) {
			Tracer.debug("postProcessWorkflow: In case of hard server shutdown do nothing here - workflow execution may be resumed after restart or on another node");
			return;
		}

		Tracer.debug("postProcessWorkflow(workflowName=" + workflowData + ", startModuleName=" + startModuleName +
				", tagName=" + tagName + ", isAsynchronousProcess=" + isAsynchronousProcess +
				", workflowSystemProperties=" + workflowSystemProperties + ")");

		// In transient mode the system log is written only if transient monitoring of the system
		// log is switched on.
		boolean isSystemLogActive = !workflowData.getIsTransientMode() ||
				workflowData.getIsTransientModeMonitoringSystemLog();
		String originalWorkflowName = workflowData.getWorkflowName();
		boolean exThrown = (result instanceof WorkflowExecutionErrorResult);
		String processId = result.getProcessID();
		String globalProcessId = result.getGlobalProcessID();

		if(Tracer.isDebugEnabled()) {
			Tracer.debug("postProcessWorkflow: isSystemLogActive=" + isSystemLogActive + ", exThrown=" + exThrown +
					", logDataList.size()=" + logDataList.size() + ", processId=" + processId + ", globalProcessId=" + globalProcessId +
					", tagName=" + tagName);
		}

		//system log
		if (isSystemLogActive) {
			logMessageToSystemLog(logDataList, workflowData, startModuleName);
		}

		//fill error table
		try {
			// A null or non-numeric processId throws NumberFormatException, which is caught below.
			// The error table is then skipped, but mails and the rethrow still happen. Rows are
			// only written for error results whose first log entry has no error WFC stack flag.
			long processIdLong = Long.valueOf(processId);

			//in case of exception thrown: insert entry in error table
			if (exThrown && !hasErrorWFCStack(logDataList)) {
				int listCnt = 0;
				String workflowUser = workflowData.getUser();
				Object o = null;

				//insert error data
				Set<String> alreadyProcessedFiles = new HashSet<>();
				// Tracks bare file names so that each error file gets at most one row per call,
				// even if several entries point to it.
				for (listCnt = 0; listCnt < logDataList.size(); listCnt++) {
					o = logDataList.get(listCnt);
					if (o instanceof LogData) {
						LogData lD = (LogData) o;

						if (lD.getErrorSuppression() == false) {
							String errorModuleName = lD.getReceiverProtocol();
							String errorKeyFileName = lD.getErrorKeyFileName();

							if (Tracer.isDebugEnabled()) {
								Tracer.debug("postProcessWorkflow: " + listCnt + ".) LogData found: receiverProtocol=" +
										lD.getReceiverProtocol() + ", success=" + lD.getSuccess() + ", message=" + lD.getMessage());
								Tracer.debug("postProcessWorkflow: moduleName=" +
										errorModuleName + ", processIdLong=" + processIdLong + ", errorKeyFileName=" + errorKeyFileName);
							}

							long fileSize = lD.getInputFileSizeLong();
							long fileDate = lD.getTimeProcessEndLong();
							if (errorKeyFileName != null) {
								// Strips the directory part using only File.separator. On a system
								// where the separator is '/', "in/err/x.xml" becomes "x.xml". Two
								// paths with the same name therefore count as one file.
								String errorFileName = getFilenameFromErrorKey(errorKeyFileName);
								if (Tracer.isDebugEnabled()) {
									Tracer.debug("postProcessWorkflow: insertErrorDAO for processId=" +
											processIdLong + ", fileName=" + errorFileName);
								}

								// existError keeps a row already in the table from being inserted
								// again. The name is marked as processed in either case.
								if (!alreadyProcessedFiles.contains(errorFileName)) {
									if (!getInstance().getLoggerInstance().logsDAO.existError(globalProcessId, processIdLong, originalWorkflowName,
											errorModuleName, fileDate, errorFileName, fileSize, workflowUser)) {
										getInstance().getLoggerInstance().logsDAO.insertError(globalProcessId, processIdLong, originalWorkflowName,
												errorModuleName, tagName, fileDate, errorFileName, fileSize, workflowUser, lD.getUserDefinedForQueue());
									}
									alreadyProcessedFiles.add(errorFileName);
								} else if(Tracer.isDebugEnabled()) {
									Tracer.debug("postProcessWorkflow: errorFileName already processed");
								}
							} else {
								//without error file, an error entry is only written during server shutdown
								if (myShutdownFlag) {
									// The row is written with an empty file name, since there is
									// no error file.
									getInstance().getLoggerInstance().logsDAO.insertError(globalProcessId, processIdLong, originalWorkflowName,
											errorModuleName, tagName, fileDate, "", fileSize, workflowUser, lD.getUserDefinedForQueue());
								}
								if (Tracer.isDebugEnabled()) {
									Tracer.debug("postProcessWorkflow: errorKeyFileName == null");
								}
							}
						} else {
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("postProcessWorkflow: errorSuppression active ...");
							}
						}
					} //end of getting LogData objects
				}  //end of for-loop over all data results
			}
		} catch (Exception ex) {
			// Any failure while writing rows is only traced, so that the mail and rethrow logic
			// below still runs.
			Tracer.error("postProcessWorkflow: exception during DAO error insert/delete ignored", ex);
		}

		// During shutdown no mails are sent and no exception is thrown.
		if (exThrown && !myShutdownFlag) {
			//exception was thrown
			boolean sendErrorMessage = true;
			boolean throwException = false;
			// Read before the error-key check so that check can clear it. For the listed keys, an
			// error WFC stack alone no longer causes a throw.
			boolean throwErrorWFCStackFound = hasErrorWFCStack(logDataList);
			// The cast holds because exThrown is true only for WorkflowExecutionErrorResult.
			VelnonexException tmpException = ((WorkflowExecutionErrorResult) result).getException();

			//for these error keys no email is sent and an error WFC stack does not cause a throw
			if ((tmpException != null) && (tmpException.getErrorKey().contains("WrongWFConfigurationMMInput") ||
					tmpException.getErrorKey().contains("WrongWFConfigurationMMInputRetry") ||
					tmpException.getErrorKey().contains("MissingOutputForSCWFTestStart") ||
					tmpException.getErrorKey().contains("WFProcessingCancelled"))) {
				if(Tracer.isDebugEnabled()) {
					Tracer.debug("postProcessWorkflow: ignore WrongWFConfigurationMMInput/Retry ... WFProcessingCancelled");
				}
				sendErrorMessage = false;
				throwErrorWFCStackFound = false;
			}

			// With an error WFC stack flagged on the first entry, no mails are sent here. Throwing
			// then depends only on throwErrorWFCStackFound.
			if (!hasErrorWFCStack(logDataList)) {
				LogData lD = null;
				for (int listCnt = 0; listCnt < logDataList.size(); listCnt++) {
					Object o = logDataList.get(listCnt);
					if (o instanceof LogData) {
						lD = (LogData) o;
						if(Tracer.isDebugEnabled()) {
							lD.debugLogData();
						}
						// Every failed, unsuppressed entry sets throwException, whether or not a
						// mail goes out.
						if (!lD.getSuccessBoolean() && lD.getErrorSuppression() == false) {
							//send message to root user, workflow user and workflow error email, or store it for aggregated mails
							if (ServerConfiguration.getMailMessagingIsActive() && sendErrorMessage) {
								// If mail messaging is off, or the error key is one of the ignored
								// ones, the entry falls through to the aggregated store when
								// aggregation is active.
								sendEmailToRootAndWorkflowOwner(workflowData, processId, lD, ServerConfiguration.getProperty(ServerConfiguration.SMTPPropertiesDefault), workflowSystemProperties);
							} else if (ServerConfiguration.getAggregateMailMessagingIsActive()) {
								insertWorkflowErrorData(workflowData, lD, ((WorkflowExecutionErrorResult) result).getException().getErrorKey(), workflowSystemProperties, processId);
							}
							throwException = true;
						}
					} else {
						if(Tracer.isDebugEnabled()) {
							Tracer.debug("postProcessWorkflow: errorData not instanceof LogData ...");
						}
					}
				}
			}

			//throw exception if no test was started on workflow or module
			if (workflowData.getStartPoints().isEmpty() && (throwException || throwErrorWFCStackFound)) {
				if(Tracer.isDebugEnabled()) {
					Tracer.debug("postProcessWorkflow: throw exception");
				}
				// Rethrows the original execution exception. Workflows with start points (test
				// runs) return normally instead.
				throw tmpException;
			}
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("postProcessWorkflow: throw no exception in testMode or if error suppression is active");
			}
		}

		if(Tracer.isDebugEnabled()) {
			Tracer.debug("postProcessWorkflow: normal return without exception");
		}
	}


	private void logMessageToSystemLog(LinkedList<LogData> logDataList, WorkflowData workflowData, String startModuleName) {
		if (logDataList.isEmpty()) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("logMessageToSystemLog: logDataList is empty");
			}
			return;
		}
		// A flagged error WFC stack occupies the first entry, which is left out of the system log.
		int startingListEntry = 0;
		if (hasErrorWFCStack(logDataList)) {
			startingListEntry = 1;
		}

		LinkedList<LogData> finalLogDataList = new LinkedList<>();
		for (int i = startingListEntry; i < logDataList.size(); i++) {
			finalLogDataList.add(logDataList.get(i));
		}

		// The sender email is taken from the first entry of the full list, even when that entry
		// was skipped above.
		String email = logDataList.getFirst().getSenderEmail();
		getInstance().getLoggerInstance().logMessage(email, finalLogDataList, workflowData, startModuleName);
	}

	private boolean hasErrorWFCStack(LinkedList<LogData> list) {
		if (list.isEmpty()) {
			return false;
		}
		LogData firstEntry = list.getFirst();
		if (Tracer.isDebugEnabled()) {
			firstEntry.debugLogData();
		}
		return firstEntry.getErrorWFCStackFound();
	}

	private String getFilenameFromErrorKey(String errorKeyFilePath) {
		String errorFileName;
		int index = errorKeyFilePath.lastIndexOf(File.separator);
		if (index != -1) {
			errorFileName = errorKeyFilePath.substring(index + 1, errorKeyFilePath.length());
		} else {
			errorFileName = errorKeyFilePath;
		}
		return errorFileName;
	}

	public boolean logSystemProblemAndSendMessageToRootAndWorkflowOwner(String user, Throwable ex, String workflowName,
																		WorkflowData workflowData, String inputModuleName, WorkflowModuleData moduleData, String processId) {
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("logSystemProblemAndSendMessageToRootAndWorkflowOwner(...)");
		}

		String logProcessId;
		// A null or empty processId is logged and mailed as "0".
		if(!(processId == null || processId.equals(""))) {
			logProcessId = processId;
		} else {
			logProcessId = "0";
		}

		boolean systemProblemLogged = getLoggerInstance().logSystemProblem(user, logProcessId, workflowData, inputModuleName, ex);

		if (systemProblemLogged) {
			// Mail goes out only if logSystemProblem reported success. moduleData must not be null
			// here.
			sendMessageToRootAndWorkflowOwner(workflowData, workflowName, logProcessId, moduleData.getModuleNameAndId(),
					IBISUtilsHandler.getCurrentDateAsStringPlusSeconds(), IBISLogging.getErrorStringFromException(ex),
					ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPropertiesDefault));
		}

		return systemProblemLogged;
	}

	/**
	 * Adds nothing if the root user is unknown or has no email. Callers add root first to an empty
	 * list, so no duplicate check is needed.
	 */
	private static void addRootUserToEmailList(Vector<String> receiverEmailList) {
		IBISUserEntity rEntity = IBISUserEngine.getInstance().getUser("root");
		if(rEntity != null) {
			String rootUserEmail = rEntity.getEmail();
			if (rootUserEmail != null && !rootUserEmail.equals("")) {
				receiverEmailList.add(rootUserEmail);
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("addRootUserToEmailList: add " + rootUserEmail + " to receiverEmailList");
				}
			}
		}
	}

	/**
	 * The owner is looked up as a user first, then as a group. An email already in the list is not
	 * added again. A null workflowData adds nothing.
	 */
	private static void addWorkflowUserToEmailList(Vector<String> receiverEmailList, WorkflowData workflowData) {
		if (workflowData != null) {
			String workflowUser = workflowData.getUser();
			IBISUserEntity uEntity;
			if (IBISUserEngine.getInstance().isUser(workflowUser)) {
				uEntity = IBISUserEngine.getInstance().getUser(workflowUser);
			} else {
				uEntity = IBISUserEngine.getInstance().getUserGroup(workflowUser);
			}
			if (uEntity != null) {
				String workflowUserEmail = uEntity.getEmail();
				if (workflowUserEmail != null && !workflowUserEmail.equals("") &&
						!receiverEmailList.contains(workflowUserEmail)) {
					receiverEmailList.add(workflowUserEmail);
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("addWorkflowUserToEmailList: add " + workflowUserEmail + " to receiverEmailList");
					}
				}
			}
		} else if(Tracer.isDebugEnabled()) {
			Tracer.debug("addWorkflowUserToEmailList: workflowData==null");
		}
	}

	/**
	 * send messages to the users of all crashed workflows and to the root user
	 */
	public static void sendMessageForServerCrash(Hashtable<String, String> crashedWorkflowNames, String workflowName,
												 String processId, String moduleNameAndId, String errorTimeDate, String errorMessage) {
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("sendMessageForServerCrash(...)");
		}
		// The root user is mailed only if MonitoringEmailRootUser is present and true.
		// smtpProperty may still be null when passed to sendMessage.
		MapProperty smtpProperty = ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPropertiesDefault);
		Vector<String> receiverEmailList = new Vector<String>();

		//root user
		if ((smtpProperty != null) && (smtpProperty.get("MonitoringEmailRootUser") != null)) {
			if (((BooleanProperty)smtpProperty.get("MonitoringEmailRootUser")).getBoolean()) {
				addRootUserToEmailList(receiverEmailList);
			}
		}

		//all workflow users
		Enumeration<String> workflowNameKeys = crashedWorkflowNames.keys();
		String tmpWorkflowName;
		// Only the keys are used. Hashtable enumeration order is unspecified, so the receiver
		// order can vary between calls.
		while (workflowNameKeys.hasMoreElements()) {
			tmpWorkflowName = workflowNameKeys.nextElement();
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("sendMessageForServerCrash:tmpWorkflowName=" + tmpWorkflowName);
			}
			WorkflowData tmpWorkflowData = getInstance().getWorkflowEngine().getWorkflowData(tmpWorkflowName);
			addWorkflowUserToEmailList(receiverEmailList, tmpWorkflowData);
		}

		sendMessage(workflowName, processId, moduleNameAndId, receiverEmailList, errorTimeDate, errorMessage, smtpProperty, null);
	}
	
	/** 
	 * Hands an error record built from the received parameters to the WorkFlowErrorDataObserver,
	 * used for aggregated error notification mails.
	 * @param workflowData
	 * @param logData
	 * @param errorKey
	 */
	private void insertWorkflowErrorData(WorkflowData workflowData, LogData logData, String errorKey, IBISPropertyHandler workflowSystemProperties, String processId) {
		// A fresh observer is created for each record.
		WorkFlowErrorDataObserver workFlowErrorDataObserver = new WorkFlowErrorDataObserver();
		// the id of the new record is passed as 0
		WorkflowErrorData workflowErrorData = new WorkflowErrorData(0L, ServerConfiguration.getServerName(), ServerConfiguration.getServerID(),
				System.currentTimeMillis(), workflowData.getWorkflowNameObject().getName(), logData.getReceiverProtocol(),
				errorKey, logData.getMessage(), getErrorMailBody(logData.getTimeProcessEnd(), workflowSystemProperties), processId);
		workFlowErrorDataObserver.insertWorkflowErrorData(workflowErrorData);
	}

	/**
	 * Builds the error mail body from ErrorWorkFlowEmailContent, with ServerID and CurrentTime
	 * (taken from timeProcessEnd) set in the workflow system properties.
	 * Returns an empty string if there are no workflow system properties or no content.
	 * @param timeProcessEnd
	 */
	private String getErrorMailBody(String timeProcessEnd, IBISPropertyHandler workflowSystemProperties) {
		// When workflowSystemProperties is given, this property must not be null, since it is
		// dereferenced below.
		MapProperty smtpProperty = ServerConfiguration.getProperty(ServerConfiguration.SMTPPropertiesDefault);
		Optional<IBISPropertyHandler> wfSystemProperties = Optional.ofNullable(workflowSystemProperties);
		if (wfSystemProperties.isPresent()) {
			IBISPropertyHandler wfPropertyHandler = wfSystemProperties.get();
			// These values are written into the caller's handler and remain set after this method
			// returns.
			wfPropertyHandler.setProperty("ServerID", ServerConfiguration.getServerID());
			wfPropertyHandler.setProperty("CurrentTime", getETimeDate(timeProcessEnd));
			if (null != smtpProperty.get("ErrorWorkFlowEmailContent")) {
				return ((PlaceHolderProperty) smtpProperty.get("ErrorWorkFlowEmailContent")).getReplacedValue(wfPropertyHandler);
			}
		}
		return "";
	}

	/**
	 * Takes the text after the last "_" as epoch milliseconds. For example, "run_1000" gives the
	 * date one second after the epoch. A non-numeric suffix throws NumberFormatException. An unset
	 * value or one with no "_" gives null.
	 */
	private String getETimeDate(String timeProcessEnd){
		if (StringUtil.isSet(timeProcessEnd)) {
			int index = timeProcessEnd.lastIndexOf("_");
			if (-1 != index) {
				Date errorDate = new Date(Long.parseLong(timeProcessEnd.substring(index + 1)));
				return TimestampValidatorUtil.getDateFormatted(errorDate);
			}
		}
		return null;
	}

	private void sendEmailToRootAndWorkflowOwner(WorkflowData workflowData, String processId, LogData logData, MapProperty smtpProperty, IBISPropertyHandler workflowSystemProperties) {
		Tracer.debug("sendMessageToRootAndWorkflowOwner(...)");
		if (!workflowData.getIsEmailDisabled()) {
			sendMessage(workflowData.getWorkflowNameObject().getName(),processId , logData.getReceiverProtocol(),
					getReceiverEmailList(smtpProperty, workflowData), logData.getTimeProcessEnd(), logData.getMessage(), smtpProperty,  workflowSystemProperties);
		}
		else {
			Tracer.debug("sendMessageToRootAndWorkflowOwner: email messaging for WF disabled, nothing to do");
		}
	}

	public void sendMessageToRootAndWorkflowOwner(WorkflowData workflowData, String workflowName,
												  String processId, String moduleNameAndId, String errorTimeDate, String errorMessage, MapProperty smtpProperty) {
		Tracer.debug("sendMessageToRootAndWorkflowOwner(...)");
		if (workflowData.getIsEmailDisabled()) {
			Tracer.debug("sendMessageToRootAndWorkflowOwner: email messaging for WF disabled, nothing to do");
		} else {
			sendMessage(workflowName,processId , moduleNameAndId,
					getReceiverEmailList(smtpProperty, workflowData), errorTimeDate, errorMessage, smtpProperty, workflowData.getWFPropertyHandler());
		}
	}

	private Vector<String> getReceiverEmailList(MapProperty smtpProperty, WorkflowData workflowData) {
		//root user
		Vector<String> receiverEmailList = new Vector<>();
		// The property named "SMTPProperties" uses ErrorEmailRootUser. Any other name, such as the
		// monitoring properties, uses MonitoringEmailRootUser. A value that is not a
		// BooleanProperty leaves root out.
		if ("SMTPProperties".equals(smtpProperty.getName())) {
			if (smtpProperty.get("ErrorEmailRootUser") != null) {
				if (smtpProperty.get("ErrorEmailRootUser") instanceof BooleanProperty errorEmailRoot && errorEmailRoot.getBoolean()) {
					addRootUserToEmailList(receiverEmailList);
				}
			}
		} else {
			if (smtpProperty.get("MonitoringEmailRootUser") != null) {
				if (smtpProperty.get("MonitoringEmailRootUser") instanceof BooleanProperty monitoringEmailRoot && monitoringEmailRoot.getBoolean()) {
					addRootUserToEmailList(receiverEmailList);
				}
			}
		}

		//workflow user
		addWorkflowUserToEmailList(receiverEmailList, workflowData);

		//error email
		String errorEmail = workflowData.getEmail();
		// Splits on commas without trimming. "a@x,b@y" gives "a@x" and "b@y", while "a@x, b@y"
		// keeps the leading space on " b@y". workflowData must not be null here.
		if (errorEmail != null && !errorEmail.equals("")) {
			Tracer.debug("sendMessageToRootAndWorkflowOwner: errorEmail=" + errorEmail);
			try {
				int index = errorEmail.indexOf(",");
				if (index != -1) {
					//comma was found, multiple receivers
					receiverEmailList.add(errorEmail.substring(0, index));
					int lastIndex = index;
					while (index != -1) {
						index = errorEmail.indexOf(",", lastIndex + 1);
						if (index != -1) {
							receiverEmailList.add(errorEmail.substring(lastIndex + 1, index));
							lastIndex = index;
						} else {
							receiverEmailList.add(errorEmail.substring(lastIndex + 1, errorEmail.length()));
						}
					}
				} else {
					//no comma was found, single receiver
					receiverEmailList.add(errorEmail);
				}
			} catch (Exception ex) {
				Tracer.error("sendMessageToRootAndWorkflowOwner: ignore error during parsing errorEmail", ex);
			}
		}
		// Removes duplicates across root, owner and error addresses. The HashSet does not keep the
		// original order.
		return new Vector<String>(new HashSet<String>(receiverEmailList));
	}
}
