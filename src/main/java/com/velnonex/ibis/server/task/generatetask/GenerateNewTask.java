/*
 * Creates workflow tasks, finishes them when an answer arrives, and handles their timeouts.
 * genNewTask uses three boolean flags to sort each call into a new request, a response, or a
 * timeout-retry/cancel case. It then hands the call to handleRequest, handleResponse, or the
 * timeout path made of changeTaskToActive, startLockTimeout and handleTimeout. Between request and
 * response, task data waits in the execution-data cache, keyed by the task id plus the suffixes
 * defined below. Helpers report failures by setting the shared tmpRequestException field, and
 * genNewTask throws it only after its finally block has released the task-id reservation made by
 * checkAndUpdateTaskId.
 */
package com.velnonex.ibis.server.task.generatetask;

import com.velnonex.ibis.plugins.xslt.IBISXMLXMLConverter;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISTaskGenerator;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.XMLWriter;

/**
 * Task generator whose public entry point is genNewTask; the remaining methods are helpers reached
 * from it, directly or through handleRequest, handleResponse and handleTimeout.
 */
public class GenerateNewTask extends IBISTaskGenerator {

	private static final IBISTracer Tracer = IBISTracer.getTracer(GenerateNewTask.class);
	/**
	 * Error collected during genNewTask. Helpers assign it instead of throwing, so genNewTask can
	 * finish its cleanup and throw it at the end. It is an instance field, so every call on the
	 * same instance shares it.
	 */
	private VelnonexException tmpRequestException = null;

	/**
	 * Suffix for the cached copy of a task's request input; for task id F1.xml the key is
	 * F1.xml@@@.input.
	 */
	private static String INPUT_FILE_IDENTIFIER = "@@@.input";
	/**
	 * Suffix for the cached form result merged with its input, which processFormResponse writes
	 * and then reads back as the XSLT source.
	 */
	private static String OUTPUT_FILE_IDENTIFIER = "@@@.output";
	/**
	 * Suffix for the stored workflow system properties of a task; refreshAndDeleteWFSPFile reads
	 * these back into the live properties.
	 */
	private static String WFSP_IDENTIFIER = ".wfsp";
	
	

	public GenerateNewTask(String ibisRootDir, TaskAccess taskAccess) {
		super(ibisRootDir, taskAccess);
	}

	/**
	 * Returns a status string such as CONTINUE_WF, STOP_WF, STOP_WF_WAIT_ON_RESPONSE or a timeout
	 * status, or "" when no branch sets one. Any failure surfaces as a VelnonexException thrown
	 * after cleanup.
	 */
	public String genNewTask(TaskBasicProperties taskBasicProperties, TaskUpdatingProperties taskUpdatingProperties,
			TaskBooleanProperties taskBooleanProperties, TaskProcessProperties taskProcessProperties,
			IBISPropertyHandler workflowSystemProperties, IBISPropertyHandler propertyHandler, InputStream inputStream,
			OutputStream outputStream) throws VelnonexException
	{						
		// A missing Description becomes "", so the task list entry never gets a null description.
		String taskDescription = propertyHandler.getProperty("Description");
		if (taskDescription == null) {
			taskDescription = "";
		}

		boolean stopWorkflowExecution = propertyHandler.getBoolProperty("StopWFExecution");
		boolean noTimeoutError = propertyHandler.getBoolProperty("NoTimeoutError");
		boolean ignoreInput = propertyHandler.getBoolProperty("xslt.ignoreInput");
		boolean taskPopup = propertyHandler.getBoolProperty("TaskPopup");
		boolean taskPopupPrev = propertyHandler.getBoolProperty("TaskPopupFromPrevious");
		String popupTimeout = propertyHandler.getProperty("Wait");

		// An unset TaskName falls back to the module name.
		String taskName = propertyHandler.getProperty("TaskName");
		if (StringUtil.isNotSet(taskName)) {
			taskName = taskBasicProperties.getModuleName();
		}

		// ICR parameters
		String icrProjectName = propertyHandler.getProperty("ICRProjectName");
		boolean icrReturnResultOnly = propertyHandler.getBoolProperty("ICRReturnOnlyResults");
		boolean icrShowAllValidatedInfo = propertyHandler.getBoolProperty("ICRShowAllValidatedInfo");
		
		// The guard skips building this long string when debug logging is off.
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("generateNewTask(userName=" + taskBasicProperties.getUserName() + ", roleName=" + taskUpdatingProperties.getRoleName() +
					", actionName=" + taskUpdatingProperties.getActionName() + ", taskLockTimeoutSeconds=" + taskUpdatingProperties.getTaskLockTimeoutSeconds() +
					", taskDescription=" + taskDescription + ", processId=" + taskProcessProperties.getProcessId() + ", workflowName=" + taskBasicProperties.getWorkflowName() + 
					", taskName=" + taskName + ", moduleName=" + taskBasicProperties.getModuleName() +
					", moduleId=" + taskBasicProperties.getModuleId() + ", formularName=" + taskUpdatingProperties.getTaskId() + ", isTimeoutRetry=" + taskBooleanProperties.isTimeoutRetry() + 
					", stopWorkflowExecution=" + stopWorkflowExecution + ", isResponseCall=" + taskBooleanProperties.isResponseCall() + 
					", isTestMode=" + taskBooleanProperties.isTestMode() + ", workflowWasCanceled=" + taskBooleanProperties.isWorkflowWasCanceled() + 
					", taskPopup=" + taskPopup + ", taskPopupPrev=" + taskPopupPrev + 					
					", timeoutKey=" + taskUpdatingProperties.getTimeoutKey() + ", icrProjectName=" + icrProjectName + 
					", icrReturnResultOnly=" + icrReturnResultOnly + ", isTaskLockTimeout=" + taskBooleanProperties.isTaskLockTimeout() + 
					", otherPortalProcessRoles=" + taskUpdatingProperties.getReferenceTasks() + ")");
		}

		// Starts as "" and stays so when the timeout branch finds that the task could be activated
		// again.
		String returnValue = "";
		// A task jump needs all three: a Form action (case-insensitive), non-null workflow system
		// properties and an ISWidgetData property. getActionName() must not be null here.
		boolean isTaskJump = 
			workflowSystemProperties != null && taskUpdatingProperties.getActionName().equalsIgnoreCase("Form") && 
			workflowSystemProperties.getProperty("ISWidgetData") != null;
		
		if (Tracer.isDebugEnabled() && taskUpdatingProperties.getActionName().equalsIgnoreCase("Form")) {
			Tracer.debug("generateNewTask: isTaskJump=" + isTaskJump + " ...workflowSystemProperties=" + workflowSystemProperties);
		}
			
		// Only a call that is not a response, not a timeout retry and not a cancel counts as a
		// request. For example, response=false, retry=false, canceled=false gives a request; any
		// true flag gives false.
		boolean isRequest = !taskBooleanProperties.isResponseCall() && !taskBooleanProperties.isTimeoutRetry() && !taskBooleanProperties.isWorkflowWasCanceled();  
		// Read before checkAndUpdateTaskId runs. This local is the id the timeout branch and the
		// finally block use.
		String taskId = taskUpdatingProperties.getTaskId();
		
		try {
			if (isRequest) {				
				// Reserves a unique id in the shared name list under the lock. It must run before
				// handleRequest, which reads the id from taskUpdatingProperties.
				checkAndUpdateTaskId(taskUpdatingProperties);
			}
	
			// Timeout retries and cancels skip this block and go to the else branch.
			if (!taskBooleanProperties.isTimeoutRetry() && !taskBooleanProperties.isWorkflowWasCanceled()) {
				
				if (isRequest) { // Eine Anfrage
					returnValue = handleRequest(taskBasicProperties, taskUpdatingProperties, taskBooleanProperties, taskProcessProperties,
						taskProcessProperties.getCurrentRunningProcessId(), isTaskJump, taskDescription, taskPopup, taskPopupPrev,
						noTimeoutError, popupTimeout, taskName, workflowSystemProperties, propertyHandler, returnValue, inputStream,
						outputStream, stopWorkflowExecution, ignoreInput, icrProjectName, icrReturnResultOnly, icrShowAllValidatedInfo);
				}
				else if (!isRequest) { // Antwort kommt vom FormServlet
					// Inside this block a non-request means the response flag is set, because
					// retry and cancel are already excluded.
					returnValue = handleResponse(returnValue, isTaskJump, stopWorkflowExecution, taskBasicProperties, taskBooleanProperties,
						taskUpdatingProperties, taskProcessProperties, noTimeoutError, workflowSystemProperties, 
						inputStream, outputStream, propertyHandler);
				}
			}
			else {
				// Runs under the task list monitor. Its result decides whether the lock-timeout or
				// the task-timeout handling below may run at all.
				boolean taskChanged = changeTaskToActive(taskId, taskBasicProperties, workflowSystemProperties, this);					
				boolean processLockTimeout = false;

				// Timeout für Sperre starten, nur wenn Task gleich danach beendet wird
				if (!taskUpdatingProperties.getActionName().equalsIgnoreCase("WebApp") && !taskBooleanProperties.isTaskLockTimeout() && 
						taskUpdatingProperties.getTaskLockTimeoutSeconds() > 0L && !taskBooleanProperties.isWorkflowWasCanceled()
				) {
					
					// Checked only for non-WebApp tasks with a positive lock timeout that are not
					// already a lock timeout or canceled. A non-null result means the form is
					// currently locked.
					if (isFormularLocked(taskId) != null) {
						processLockTimeout = true;
					}
					
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("generateNewTask: processLockTimeout=" + processLockTimeout);
					}
				}
				
				// If just locked then apply lock timeout on task and stop workflow, lock check is needed to avoid premature
				// lock timeout-cancel  of timeout thread
				if (!taskChanged && processLockTimeout) {
					// A locked task that could not be reactivated gets a lock timeout timer, and
					// the workflow waits instead of timing out now.
					returnValue = startLockTimeout(workflowSystemProperties, taskUpdatingProperties, taskBasicProperties, taskBooleanProperties, taskProcessProperties);
				}

				// Neither reactivated nor locked means a real task timeout. When taskChanged is
				// true, neither branch runs and returnValue stays "".
				if (!taskChanged && !processLockTimeout) 
				{ // Task-Timeout
					returnValue = handleTimeout(taskBasicProperties, taskBooleanProperties, taskUpdatingProperties, taskProcessProperties,
						workflowSystemProperties, returnValue, stopWorkflowExecution, noTimeoutError, outputStream);
					
				}
			}
		} 
		catch (Exception ex) { // Falls ein Fehler auftritt eine nette Fehlermeldung
			// An VelnonexException is kept as it is. Any other exception is replaced by its
			// innermost cause: for a chain A caused by B caused by C, C is wrapped.
			if (Tracer.isDebugEnabled()) {Tracer.debug("generateNewTask: exception caught ", ex);}
			if (ex instanceof VelnonexException){
				// A VelnonexException is kept so its own message key reaches the caller.
				tmpRequestException = (VelnonexException)ex;
			} else {
				Throwable tmp = ex;
				while(tmp.getCause() != null){
					tmp = tmp.getCause();
				}
				tmpRequestException = new VelnonexException("", tmp);
			}
		} 
		finally {
			
			// Only requests reserved a name in checkAndUpdateTaskId, so only they remove one. The
			// nested try/finally makes sure the lock is released even if remove throws.
			if (isRequest) {
				if (Tracer.isDebugEnabled()) {Tracer.debug("generateNewTask: before lock myTaskFormularNameLock-End: formularName=" + taskId);}
				
				myTaskFormularNameLock.lock();
				
				try {
					myTaskFormularNameList.remove(taskId);	
				}
				finally { 
					myTaskFormularNameLock.unlock(); 
					if (Tracer.isDebugEnabled()) {Tracer.debug("generateNewTask: after unlock myTaskFormularNameLock-End");}
				}					
			}
		}

		// Thrown after the finally block, so the reservation is already gone. This also surfaces
		// errors that helpers stored without throwing.
		if (tmpRequestException != null) {
			throw tmpRequestException;
		}

		if (Tracer.isDebugEnabled()) {Tracer.debug("generateNewTask: return returnValue=" + returnValue);}
		return returnValue;
	}
	
	/************ Delete-Methods ************/

	@Override
	protected void deleteFormularFiles(String formularName) {
		
		// Removes four cache entries for a form. For F1.xml the keys are F1.xml, F1.xml@@@.input,
		// F1.xml@@@.output and F1.xml.wfsp. An exception here is only logged, so cleanup does not
		// abort the caller.
		try {
			IBISCore.getAACExecutionDataFacade().removeWaitStream(formularName, null);
			IBISCore.getAACExecutionDataFacade().removeWaitStream(formularName+INPUT_FILE_IDENTIFIER, null);
			IBISCore.getAACExecutionDataFacade().removeWaitStream(formularName+OUTPUT_FILE_IDENTIFIER, null);
			IBISCore.getAACExecutionDataFacade().removeWaitStream(formularName+WFSP_IDENTIFIER, null);
			
			if (Tracer.isDebugEnabled()) {Tracer.debug(formularName+"... "+INPUT_FILE_IDENTIFIER+" ... "+OUTPUT_FILE_IDENTIFIER+" in Cache deleted");}
		}
		catch (Exception ex) {
			Tracer.warn("deleteFormularFiles; formularName=" + formularName, ex);
		}
	}
	
	/**
	 * Validates the request, creates the task list entry and stores the task's data for later.
	 * Validation and form errors are put into tmpRequestException instead of being thrown, and the
	 * method then returns whatever status it has reached.
	 */
	private String handleRequest(TaskBasicProperties taskBasicProperties, TaskUpdatingProperties taskUpdatingProperties, TaskBooleanProperties taskBooleanProperties,
			TaskProcessProperties taskProcessProperties, String currentRunningProcessId, boolean isTaskJump, String taskDescription, boolean taskPopup, 
			boolean taskPopupPrev, boolean noTimeoutError, String popupTimeout, String taskName, IBISPropertyHandler workflowSystemProperties, 
			IBISPropertyHandler propertyHandler, String returnValue, InputStream inputStream, OutputStream outputStream, boolean stopWorkflowExecution,
			boolean ignoreInput, String icrProjectName, boolean icrReturnResultOnly, boolean icrShowAllValidatedInfo) throws Exception 
	{
		// Records that addEntryToTaskList already ran in the form branch, so the later block does
		// not create a second entry.
		boolean taskAlreadyCreated = false;
		String taskId = taskUpdatingProperties.getTaskId();
		String actionName = taskUpdatingProperties.getActionName();

		// A start date that is set and not in the future is rejected. A date equal to now gives
		// compareTo 0 and also fails, so only a future start date passes.
		if (taskUpdatingProperties.getTaskStartDate() != null && 
				taskUpdatingProperties.getTaskStartDate().compareTo(new Date()) <= 0) {
			
			tmpRequestException = new VelnonexException("WrongStartTimeout");
		}
		else {
			// WebApp tasks need a free concurrent portal-user license; a false result rejects the
			// request.
			if (actionName.equalsIgnoreCase("WebApp") && !updateLicenseForConcurrentPortalUser(
				currentRunningProcessId, taskId, actionName, workflowSystemProperties, false, null)
			) {
				tmpRequestException = new VelnonexException("WrongLicensePortalUser");
			}
			
			if (tmpRequestException == null) {
				// Form, WebApp and SCTask are form-like actions whose request is rendered by
				// ProcessFormRequest.
				if (actionName.equalsIgnoreCase("Form") || actionName.equalsIgnoreCase("WebApp") || actionName.equalsIgnoreCase("SCTask")) {
					try {
						// Outside a task jump, Form and SCTask tasks get their task list entry
						// first, so the database id can serve as the form name before the request
						// is processed.
						if (!isTaskJump && !actionName.equalsIgnoreCase("WebApp")) {
							taskAlreadyCreated = true;
							
							// Filled by addEntryToTaskList with the database id of the new entry.
							StringBuffer formularDBIdStringBuffer = new StringBuffer();
							
							addEntryToTaskList(taskBasicProperties, taskUpdatingProperties, taskBooleanProperties, taskProcessProperties,
								taskDescription, taskPopup, taskPopupPrev, noTimeoutError, popupTimeout, taskName, null, workflowSystemProperties,
								propertyHandler, false, formularDBIdStringBuffer, null, icrProjectName, icrReturnResultOnly, icrShowAllValidatedInfo);

							taskId = formularDBIdStringBuffer.toString();
							
							// Cached data under the old timeout key is deleted before the key is
							// replaced, otherwise it would stay unreachable in the cache.
							deleteFormularFiles(taskUpdatingProperties.getTimeoutKey());	// alte Daten löschen
							
							// The new key has the form type@@@role@@@dbId; for example type T,
							// role R and id 42 give T@@@R@@@42.
							taskUpdatingProperties.setTimeoutKey(
								taskUpdatingProperties.getTaskType() + "@@@" +
								taskUpdatingProperties.getRoleName() + "@@@" + formularDBIdStringBuffer
							);
							
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("Form request in DB, use DBId as formularName=" + taskId + ", timeoutKey=" + taskUpdatingProperties.getTimeoutKey());
							}
						}
						
						if (Tracer.isDebugEnabled()) {Tracer.debug("generateNewTask: process form/WebApp task request");}
						
						// Renders the form under taskId, which is the database id when the entry
						// was created above.
						new ProcessFormRequest().processRequest(currentRunningProcessId, taskId, inputStream, outputStream, 
							stopWorkflowExecution, taskBooleanProperties.isTestMode(), ignoreInput, workflowSystemProperties,
							propertyHandler, actionName, isTaskJump, taskUpdatingProperties.getRoleName(), taskBooleanProperties.isSynchronousExecMode());

						// Only tasks that got an entry above store the cached form as their task
						// data.
						if (!isTaskJump && !actionName.equalsIgnoreCase("WebApp")) {
							setTaskData(taskId, IBISCore.getAACExecutionDataFacade().getWaitInputStream(taskId));
						}
						
						// The workflow continues unless the module is set to stop or runs in test
						// mode; in those cases it waits for the response.
						if (!stopWorkflowExecution && !taskBooleanProperties.isTestMode()) {
							returnValue = "CONTINUE_WF";
						}
						else {
							returnValue = "STOP_WF_WAIT_ON_RESPONSE";
						}
					}
					catch (VelnonexException ex) {
						// On failure the error is recorded and the local task is undone: it is
						// deleted from the role's list and removed through taskAccess. A failed
						// removal is only logged.
						Tracer.error("generateNewTask: error processing form request", ex);
						tmpRequestException = ex;
						// Wir gehen ab hier nur noch von einem lokalen manuellen Task aus
						deleteTaskManually(taskUpdatingProperties.getRoleName(), taskId);
						
						try {
							Task task = taskAccess.getTask(taskId);
							taskAccess.removeTask(task);		
						}
						catch(Exception th){
							Tracer.error("generateNewTask: error removing task", th);
						}
					}
				}
			}
		}
		// Task jumps never get a task list entry or a queue entry, and neither does a request that
		// has failed.
		if (tmpRequestException == null && !isTaskJump) {
			// Reached by WebApp and by non-form actions, because only Form and SCTask outside a
			// task jump set taskAlreadyCreated.
			if (!taskAlreadyCreated) {
							
				StringBuffer formularDBIdStringBuffer = new StringBuffer();
				
				addEntryToTaskList(taskBasicProperties, taskUpdatingProperties, taskBooleanProperties, taskProcessProperties,
					taskDescription, taskPopup, taskPopupPrev, noTimeoutError, popupTimeout, taskName, null, workflowSystemProperties,
					propertyHandler, false, formularDBIdStringBuffer, null, icrProjectName, icrReturnResultOnly, icrShowAllValidatedInfo);
				
				// Info and process tasks use the database id as name and keep their request under
				// the @@@.input key.
				if (!actionName.equalsIgnoreCase("Form") && !actionName.equalsIgnoreCase("WebApp") && !actionName.equalsIgnoreCase("SCTask")) {

					taskId = formularDBIdStringBuffer.toString();
					
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("Task request in DB, use DBId as formularName=" + taskId);
						Tracer.debug("generateNewTask: process info/process task request");
					}

					// The input is cached so that a later response or timeout can write it to the
					// output.
					IBISFileHandler.saveFile(inputStream, IBISCore.getAACExecutionDataFacade().getWaitOutputStream(taskId + INPUT_FILE_IDENTIFIER, null,
						taskBooleanProperties.isSynchronousExecMode()));
		
					// When the workflow does not wait, the stored input is copied straight to the
					// output, so the next module receives the same message.
					if (!stopWorkflowExecution && !taskBooleanProperties.isTestMode()) {
						ServerComponentRegistry.getInstance().getIBISCore().storeWorkflowSystemProperties(
							workflowSystemProperties, taskId, taskBasicProperties.getWfThreadName(), taskBooleanProperties.isSynchronousExecMode(), 
							taskBooleanProperties.isWatchOrTestWorkflowMode(), false, true
						);
						IBISFileHandler.saveFile(IBISCore.getAACExecutionDataFacade().getWaitInputStream(taskId + INPUT_FILE_IDENTIFIER), outputStream);
						returnValue = "CONTINUE_WF";
					}
					else {
						returnValue = "STOP_WF_WAIT_ON_RESPONSE";
					}
				}
			}
			
			// Runs for every task created in this block, keyed by the final task id, so the
			// response or timeout can restore these properties.
			ServerComponentRegistry.getInstance().getIBISCore().storeWorkflowSystemProperties(workflowSystemProperties, taskId, taskBasicProperties.getWfThreadName(), 
				taskBooleanProperties.isSynchronousExecMode(), taskBooleanProperties.isWatchOrTestWorkflowMode(), false, true);

			// Only waiting tasks get a queue entry; a continuing workflow has nothing to wait for.
			if (!returnValue.equals("CONTINUE_WF")) {
				// Task in Warteschlangeneintrag in der DB schreiben
				insertWaitingInQM(
					taskProcessProperties.getProcessId(), taskBasicProperties.getWorkflowName(), taskBasicProperties.getModuleName(), taskBasicProperties.getModuleId(), 
					taskBasicProperties.getUserName(), taskId, taskProcessProperties.getGlobalProcessId(), taskUpdatingProperties.getTimeoutKey(), 0L, 0L, workflowSystemProperties
				);
			}
		}
		
		return returnValue;
	}
	
	
	/**
	 * Completes a task when its answer arrives. For form-like actions it runs processFormResponse,
	 * for other actions processResponse, and it returns the status that tells the workflow whether
	 * to stop or go on.
	 */
	private String handleResponse(String returnValue, boolean isTaskJump, boolean stopWorkflowExecution,
			TaskBasicProperties taskBasicProperties, TaskBooleanProperties taskBooleanProperties, TaskUpdatingProperties taskUpdatingProperties, 
			TaskProcessProperties taskProcessProperties, boolean noTimeoutError, IBISPropertyHandler workflowSystemProperties, 
			InputStream inputStream, OutputStream outputStream, IBISPropertyHandler propertyHandler) throws Exception {
		
		String actionName;

		// wenn kein Task-Jump, d.h. es wurde vom FormServlet die Informationen gesendet, dann muss der Task-Eintrag in der Warteschlange entfernt werden
		if (!isTaskJump) {
			// Task in Warteschlange löschen
			deleteWaitingInQM(taskProcessProperties.getProcessId(), taskUpdatingProperties.getTaskId());
		}
		
		// A call that is not a response for a non-WebApp task changes nothing and only answers
		// STOP_WF.
		if (!taskBooleanProperties.isResponseCall() && !taskUpdatingProperties.getActionName().equalsIgnoreCase("WebApp")) {
			
			if (Tracer.isDebugEnabled()) {Tracer.debug("generateNewTask: response call without task entry ... ignore this call");}
			returnValue = "STOP_WF";
			
		} else {
			actionName = taskUpdatingProperties.getActionName();

			// Task jumps keep their task list entry, just as they keep their queue entry above.
			if (!isTaskJump) {
				// Task in Task-List löschen
				removeEntryFromTaskList(
						taskUpdatingProperties.getTaskId(), taskUpdatingProperties.getRoleName(), taskBasicProperties.getUserName(), actionName,
						taskProcessProperties.getProcessId(), taskBasicProperties.getModuleName(), taskBasicProperties.getModuleId(), taskUpdatingProperties.getTimeoutKey()
				);
			}
			// Form-like answers run the output XSLT in processFormResponse; other actions just
			// forward the response.
			if (actionName.equalsIgnoreCase("Form") || actionName.equalsIgnoreCase("WebApp") || actionName.equalsIgnoreCase("SCTask")) {

				try {
					if (Tracer.isDebugEnabled()) {Tracer.debug("generateNewTask: Form/WebApp result received, process output XSL and delete form request");}

					processFormResponse(
						taskUpdatingProperties.getTaskId(), inputStream, outputStream, stopWorkflowExecution, workflowSystemProperties, propertyHandler,
						taskUpdatingProperties.getIsPortalUser(), isTaskJump, taskBooleanProperties.isSynchronousExecMode()
					);
					
					// Here STOP_WF is returned when the module is not set to stop and not in test
					// mode, and CONTINUE_WF otherwise.
					if (!stopWorkflowExecution && !taskBooleanProperties.isTestMode()) {
						returnValue = "STOP_WF";
					}
					else {
						returnValue = "CONTINUE_WF";
					}
				}
				catch (VelnonexException ex) {
					// Stored rather than thrown; genNewTask throws it after its cleanup.
					tmpRequestException = ex;
					if (Tracer.isDebugEnabled()) {Tracer.debug("generateNewTask: exception in processFormResponse caught ", ex);}
				}
			}
			else {
				if (Tracer.isDebugEnabled()) {Tracer.debug("generateNewTask: process info/process task response");}
				
				// isTimeout=false, so the response itself, or the cached request, goes to the
				// output and no error-queue copy is made.
				processResponse(
					taskBasicProperties, taskUpdatingProperties, taskProcessProperties, inputStream, outputStream, false,
						stopWorkflowExecution, noTimeoutError, workflowSystemProperties
				);
	
				if (!stopWorkflowExecution && !taskBooleanProperties.isTestMode()) {
					returnValue = "STOP_WF";
				}
				else {
					returnValue = "CONTINUE_WF";
				}
			}
			
		}
		
		return returnValue;
	}
	
	
	/**
	 * Completes a task whose wait has run out. Only when the task list entry can still be removed
	 * does it produce the output, reset the portal user and release the license. The returned
	 * status tells how the workflow stops.
	 */
	private String handleTimeout(TaskBasicProperties taskBasicProperties, TaskBooleanProperties taskBooleanProperties, 
			TaskUpdatingProperties taskUpdatingProperties, TaskProcessProperties taskProcessProperties,
			IBISPropertyHandler workflowSystemProperties, String returnValue, boolean stopWorkflowExecution,
			boolean noTimeoutError, OutputStream outputStream) throws Exception {

		boolean processTask;
		String lockUser = null;


		// Wenn Locksperre abgelaufen ist
		if (taskBooleanProperties.isTaskLockTimeout()) {
			if (Tracer.isDebugEnabled()) {Tracer.debug("generateNewTask: check lockUser for timeout");}
			// Read before the entry is removed, so the user holding the lock is still known when
			// ISPortalUser is restored below.
			lockUser = isFormularLocked(taskUpdatingProperties.getTaskId());
		}
				
		// False means the entry was already gone, for example because it was answered, and the
		// timeout is then ignored.
		processTask = removeEntryFromTaskList(taskUpdatingProperties.getTaskId(), taskUpdatingProperties.getRoleName(), taskBasicProperties.getUserName(), taskUpdatingProperties.getActionName(),
			taskProcessProperties.getProcessId(), taskBasicProperties.getModuleName(), taskBasicProperties.getModuleId(), taskUpdatingProperties.getTimeoutKey()
		);

		// Task in Warteschlange löschen, unabhängig ob Task-Jump
		if (processTask) {
			deleteWaitingInQM(taskProcessProperties.getProcessId(), taskUpdatingProperties.getTaskId());
			
			if (Tracer.isDebugEnabled()) {Tracer.debug("generateNewTask: process task timeout");}

			// Passes a null input with isTimeout=true, so processResponse writes the cached
			// request to the output.
			processResponse(taskBasicProperties, taskUpdatingProperties, taskProcessProperties, 
				null, outputStream, true, stopWorkflowExecution, noTimeoutError, workflowSystemProperties
			);

			// Bei der Beendigung der Wartezeit, wird der richtige User wiederhergestellt
			if (taskBooleanProperties.isTaskLockTimeout() && lockUser != null) {
								
				// Only an ISPortalUser that already exists is replaced with the lock user; no new
				// property is added.
				if (workflowSystemProperties.getProperty("ISPortalUser") != null) {
					workflowSystemProperties.setProperty("ISPortalUser", lockUser);
					
					if (Tracer.isDebugEnabled()) {Tracer.debug("generateNewTask: refresh ISPortalUser for locked task =" + lockUser);}
				}
				else {
					if (Tracer.isDebugEnabled()) {Tracer.debug("generateNewTask: ISPortalUser not found for user refresh");}
				}
			}
			
			// Stop with error only when the module stops and errors are wanted. Stop=true with
			// noTimeoutError=false gives STOP_WF_TIMEOUT_WITH_ERROR, or
			// STOP_WF_LOCKED_TIMEOUT_WITH_ERROR for a lock timeout. Every other combination gives
			// STOP_WF_TIMEOUT_WITHOUT_ERROR.
			if (stopWorkflowExecution && !noTimeoutError) {
				if (!taskBooleanProperties.isTaskLockTimeout()) {
					returnValue = "STOP_WF_TIMEOUT_WITH_ERROR";
				}
				else {
					returnValue = "STOP_WF_LOCKED_TIMEOUT_WITH_ERROR";
				}
			}
			else {
				returnValue = "STOP_WF_TIMEOUT_WITHOUT_ERROR";
			}
			
			// The true flag gives back the concurrent portal-user license that was taken when the
			// WebApp request was made.
			updateLicenseForConcurrentPortalUser(
				taskProcessProperties.getProcessId(), taskUpdatingProperties.getTaskId(), taskUpdatingProperties.getActionName(), workflowSystemProperties, true, null
			);
		}
		else {
			returnValue = "STOP_WF_TIMEOUT_WITHOUT_ERROR";
			if (Tracer.isDebugEnabled()) {Tracer.debug("Ignore timeout. processTask == false");}
		}			

		// A cancel overrides every status chosen above.
		if (taskBooleanProperties.isWorkflowWasCanceled()) {
			returnValue = "WFProcessingCancelled";
		}

		return returnValue;
	}


	/**
	 * Registers a lock timeout timer for the task, and always tells the workflow to wait for a
	 * response.
	 */
	private String startLockTimeout(IBISPropertyHandler workflowSystemProperties, TaskUpdatingProperties taskUpdatingProperties, TaskBasicProperties taskBasicProperties, 
		TaskBooleanProperties taskBooleanProperties, TaskProcessProperties taskProcessProperties)
	{
		if (Tracer.isDebugEnabled()) {Tracer.debug("Start lock timeout for this task, taskLockTimeoutSeconds=" + taskUpdatingProperties.getTaskLockTimeoutSeconds());}

		// ISTagName is passed on to the timer registration.
		String tagName = workflowSystemProperties.getProperty("ISTagName");
		
		// On a timeout retry, the lock timeout stored with the task's old WFSP takes precedence
		// over the current value.
		if (taskBooleanProperties.isTimeoutRetry()) {
			
			String processId = null;
			String tmpTaskLockTimeout = null;
			long tmpTaskLockTimeoutSeconds = 0;
			
			IBISPropertyHandler wfspHandler = getOldWFSPHandlerForTask(processId, taskUpdatingProperties.getTimeoutKey());
			if (wfspHandler != null) {
				// The lock timeout in seconds, as written in the stored WFSP.
				tmpTaskLockTimeout = wfspHandler.getProperty("_hidden.ISLockTimeout");
			}

			if (tmpTaskLockTimeout != null) {
				if (Tracer.isDebugEnabled()) {Tracer.debug("processTask: use _hidden.ISLockTimeout=" + tmpTaskLockTimeout);}
				try {
					// "90" becomes 90 seconds. An empty or non-numeric value leaves 0.
					if (tmpTaskLockTimeout != null && !tmpTaskLockTimeout.equals("")) {
						tmpTaskLockTimeoutSeconds = Long.parseLong(tmpTaskLockTimeout);
					}
				}
				catch (Exception ex) {
					if (Tracer.isDebugEnabled()) {Tracer.debug("processTask: wrong lock timeout format ...");}
					tmpTaskLockTimeoutSeconds = 0;
				}
			}
			
			// 0 means no usable stored value, so the current lock timeout is kept.
			if (tmpTaskLockTimeoutSeconds != 0) {
				taskUpdatingProperties.setTaskLockTimeoutSeconds(tmpTaskLockTimeoutSeconds);
			}
		}
		
		// The timer key is the timeout key with a prefix; timeout key K gives ISLockTimeout###K.
		IBISController.getInstance().addModuleTimeout(taskBasicProperties.getWorkflowName(), taskBasicProperties.getModuleName(), 
			taskBasicProperties.getModuleId(), taskProcessProperties.getProcessId(), taskUpdatingProperties.getTaskLockTimeoutSeconds(), 
			taskProcessProperties.getGlobalProcessId(), "ISLockTimeout###" + taskUpdatingProperties.getTimeoutKey(), false, tagName);
		
		return "STOP_WF_WAIT_ON_RESPONSE";
	}

	
	private void checkAndUpdateTaskId(TaskUpdatingProperties taskUpdatingProperties) {
		Tracer.debug("generateNewTask: before lock myTaskFormularNameLock");
		myTaskFormularNameLock.lock();
		
		try {
			
			String taskId = taskUpdatingProperties.getTaskId();
			String timeoutKey = taskUpdatingProperties.getTimeoutKey();
			
			// The timeout key only needs to be non-null when a collision happens, because
			// lastIndexOf is only called then.
			if (myTaskFormularNameList.get(taskId) != null) {
				int formFileCounter = 0;
				int indexFormName = taskId.lastIndexOf(".");
				int indexTimeout = timeoutKey.lastIndexOf(".");
				String namePart1 = taskId;
				String timeoutPart1 = timeoutKey;

				if (indexFormName != -1) {
					namePart1 = taskId.substring(0, indexFormName); 
				}
				if (indexTimeout != -1) {
					timeoutPart1 = timeoutKey.substring(0, indexTimeout); 
				}
				while (myTaskFormularNameList.get(taskId) != null) {
					formFileCounter++;
					taskId = namePart1 + "@@@" + formFileCounter + ".xml";
					timeoutKey = timeoutPart1 + "@@@" + formFileCounter + ".xml";
					
					if (Tracer.isDebugEnabled()) {Tracer.debug("generateNewTask: form name cache: namePart1=" + namePart1 + ", formFileCounter=" + formFileCounter);}
				}

				if (Tracer.isDebugEnabled()) {Tracer.debug("generateNewTask: form name cache: new generated formularName=" + 
						taskId + ", timeoutKey=" + timeoutKey);}
			}

			// The reservation stays until the finally block in genNewTask removes it.
			myTaskFormularNameList.put(taskId, "");
			
			// Writes back the final pair, so every later step uses the reserved id and its
			// matching timeout key.
			taskUpdatingProperties.setTaskId(taskId);
			taskUpdatingProperties.setTimeoutKey(timeoutKey);
		}
		finally { 
			myTaskFormularNameLock.unlock(); 
			Tracer.debug("generateNewTask: after unlock myTaskFormularNameLock");
		}			
	}

	
	/**
	 * Serialises reactivation on the shared task list monitor, so concurrent calls do not change
	 * the same task at once.
	 */
	private boolean changeTaskToActive(String uniqueFormularName, TaskBasicProperties taskBasicProperties, IBISPropertyHandler workflowSystemProperties, IBISTaskGenerator taskGenerator) {
		synchronized (myTasklistSynchronizeObject) {
			return changeTaskToActiveInternal(uniqueFormularName, taskBasicProperties, workflowSystemProperties, taskGenerator);					
		}
	}
	
	private boolean changeTaskToActiveInternal(String uniqueFormularName, TaskBasicProperties taskBasicProperties, IBISPropertyHandler workflowSystemProperties, IBISTaskGenerator taskGenerator) {
		return taskHandler.changeTaskToActiveInternal(uniqueFormularName, taskBasicProperties, workflowSystemProperties, taskGenerator);
	}
	
	/**
	 * A non-null result means the form is locked; handleTimeout uses the value as the user to
	 * restore in ISPortalUser.
	 */
	private String isFormularLocked(String formularName) throws VelnonexException {
		return taskHandler.isFormularLocked(formularName);
	}


	
	
	/**
	 * Writes the response (or the stored request) of an info/process task or a timed out task to the output
	 * and removes the cached task data. Errors are only logged.
	 * 
	 * @param inputStream <em>InputStream</em> the response, <code>null</code> on timeout
	 * @param outputStream <em>OutputStream</em> the output of the module
	 * @param isTimeout <em>boolean</em> called because of a timeout
	 * @param stopWorkflowExecution <em>boolean</em> should the workflow be stopped here?
	 * @param noTimeoutError <em>boolean</em> don't return an error
	 */
	private void processResponse(TaskBasicProperties taskBasicProperties, TaskUpdatingProperties taskUpdatingProperties,
		TaskProcessProperties taskProcessProperties, InputStream inputStream, OutputStream outputStream, boolean isTimeout, boolean stopWorkflowExecution,
		boolean noTimeoutError, IBISPropertyHandler workflowSystemProperties)
	{
		String actionName = taskUpdatingProperties.getActionName();
		
		if (Tracer.isDebugEnabled()) {Tracer.debug("processResponse(actionName=" + actionName + "..., isTimeout=" + isTimeout +
				", processId=" + taskProcessProperties.getProcessId() + ", workflowName=" + taskBasicProperties.getWorkflowName() + ", moduleId=" + taskBasicProperties.getModuleId() + 
				", stopWorkflowExecution=" + stopWorkflowExecution + ", noTimeoutError=" + noTimeoutError + ")");}

		try {
			String taskId = taskUpdatingProperties.getTaskId();
			String formInputKey = taskId + INPUT_FILE_IDENTIFIER;

			//Wenn Output noch nicht belegt ist -> schreibe Message3
			if (inputStream != null && !actionName.equalsIgnoreCase("Info") && stopWorkflowExecution) {
				if (Tracer.isDebugEnabled()) {Tracer.debug("Write response to output");}
				IBISFileHandler.saveFile(inputStream, outputStream);
			}
			else {
				boolean inputFileExists = IBISCore.getAACExecutionDataFacade().existsWaitStream(formInputKey);
				
				if (inputFileExists) {
					if (Tracer.isDebugEnabled()) {Tracer.debug("Write request to output");}
					IBISFileHandler.saveFile(IBISCore.getAACExecutionDataFacade().getWaitInputStream(formInputKey), outputStream);
				}
				else if (Tracer.isDebugEnabled()) {
					Tracer.debug("... input file not found");
				}
			}
	
			//Saving Message 1 und Variables
			String errorFileName = null;
			
			// An error-queue copy is made only for a timeout that stops the workflow, when the
			// workflow data is found and noTimeoutError is false.
			if (isTimeout && stopWorkflowExecution) {
				WorkflowData workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(taskBasicProperties.getWorkflowName());
				
				if (workflowData != null && !noTimeoutError) {
					errorFileName = ServerComponentRegistry.getInstance().getIBISCore().copyInputMessageAndVariablesToErrorQueueForTaskWait(
						taskBasicProperties.getModuleName() + "(" + taskBasicProperties.getModuleId()	+ ")", 
						formInputKey, taskProcessProperties.getProcessId()
					);
				}
				else if (Tracer.isDebugEnabled()) {
					Tracer.debug("workflowData not found || !noTimeoutError");
				}
			}
	
			// isTaskJump=false, so the stored WFSP is loaded and its cache entry deleted.
			refreshAndDeleteWFSPFile(workflowSystemProperties, taskId, false);
			// Set after the stored WFSP has been read back into the properties.
			if (errorFileName != null) {
				workflowSystemProperties.setProperty("_hidden.ISTaskErrorFileName", errorFileName);
			}

			// The cached input is removed after it has been written and copied, whatever the
			// outcome.
			IBISCore.getAACExecutionDataFacade().removeWaitStream(formInputKey, null);
			if (Tracer.isDebugEnabled()) {Tracer.debug("Input file = " + formInputKey + " deleted in Cache");}
	
			// Form-Datei IMMER löschen, unabhängig ob Timeout oder Forms etc.
			// Forms und WebApps ... Task bekommen als Namen die Form-XML mit Task-Id
			if (actionName.equals("Form") || actionName.equals("WebApp") || actionName.equalsIgnoreCase("SCTask")) {
				// Forms are cached under the task id itself, without a suffix.
				IBISCore.getAACExecutionDataFacade().removeWaitStream(taskId, null);

				if (Tracer.isDebugEnabled()) {Tracer.debug("Form file = " + taskId + " deleted in Cache");}
			}
			} 
		catch (Exception ex) {
			// Failures are only logged; callers get no exception from this method.
			Tracer.error("processResponse", ex);
		}
	}

	
	/**
	 * Requires the cached form under formularName. Every failure, including a missing form,
	 * reaches the caller as an VelnonexException wrapping the cause.
	 */
	private void processFormResponse(
		String formularName, InputStream inputStream, OutputStream outputStream, boolean stopWorkflowExecution,
		IBISPropertyHandler workflowSystemProperties, IBISPropertyHandler moduleProperties, String isPortalUser,
		boolean isTaskJump, boolean isSynchronousExecMode
	) throws VelnonexException {
		
		// Builds the module output from a submitted form. When stopping, the result is merged with
		// the original input and transformed by the output XSLT. Otherwise the cached input is
		// passed on. The WFSP is then restored and the cached files cleaned up.
		if (Tracer.isDebugEnabled()) {Tracer.debug("processFormResponse(stopWorkflowExecution=" + stopWorkflowExecution + ", ...)");}

		try {
			// The cached form must exist; otherwise the VelnonexException below is raised.
			if (IBISCore.getAACExecutionDataFacade().existsWaitStream(formularName)) {
				// With widget data, the original form and its input are kept as document
				// properties before the cache is cleaned up.
				if (workflowSystemProperties.getProperty("ISWidgetData") != null) {
					InternalDocumentProperty property = new InternalDocumentProperty("ISWidgetDataOrginalForm", 
						IBISCore.getAACExecutionDataFacade().getWaitInputStream(formularName));
					workflowSystemProperties.setProperty(property);
					
					InternalDocumentProperty inputProperty = new InternalDocumentProperty("ISWidgetDataOrginalFormInput", 
						IBISCore.getAACExecutionDataFacade().getWaitInputStream(formularName + INPUT_FILE_IDENTIFIER));
					workflowSystemProperties.setProperty(inputProperty);
				}
				
				if (stopWorkflowExecution) {
					
					Document documentFormResult = XmlUtil.getDocument(inputStream);
					boolean isBinaryUpload = false;
					Element rootFormResultNode = documentFormResult.getRootElement();
					
					// A BinaryUpload root with a submitter attribute is written to the output
					// unchanged, without XSLT.
					if (rootFormResultNode != null && rootFormResultNode.getName().equalsIgnoreCase("BinaryUpload")){
						Attribute submitterAttribute = rootFormResultNode.attribute("submitter");
						if (submitterAttribute != null) {
							isBinaryUpload = true;
						}
					}
					
					if (isBinaryUpload) {
						if (Tracer.isDebugEnabled()) {Tracer.debug("isBinaryUpload == true");}
						XMLWriter xmlWriter = new XMLWriter(outputStream);
						xmlWriter.write(documentFormResult);
						xmlWriter.flush();
					}
					else {
						// The input root is detached before it is added to the result, because
						// dom4j refuses to add a node that still has a parent.
						Document documentFormInput = 
								XmlUtil.getDocument(IBISCore.getAACExecutionDataFacade().getWaitInputStream(formularName + INPUT_FILE_IDENTIFIER));
		
						//Hinzufügen des Inputs an den Form Result um ihn in der XSLT auch zu benutzen und zum folgenden Task zu leiten
						documentFormResult.getRootElement().add(documentFormInput.getRootElement().detach());
		
						OutputStream outStream = IBISCore.getAACExecutionDataFacade().getWaitOutputStream(formularName + OUTPUT_FILE_IDENTIFIER, null,
							isSynchronousExecMode);
		
						XMLWriter xmlWriter = new XMLWriter(outStream);
						xmlWriter.write(documentFormResult);
						xmlWriter.flush();
						outStream.close();
						//_______________________________ xsl transformation _________________________________________
	
						IBISXMLXMLConverter xsltConverter = new IBISXMLXMLConverter();
						
						//XML to transform
						InputStream[] inputStreamArray = new InputStream[1];
						inputStreamArray[0] = IBISCore.getAACExecutionDataFacade().getWaitInputStream(formularName + OUTPUT_FILE_IDENTIFIER);
						
						//output
						OutputStream[] outputStreamArray = new OutputStream[1];
						outputStreamArray[0] = outputStream;
	
						//Parameters
						InputStream[] paramStreamArray = new InputStream[4];
						paramStreamArray[1] = workflowSystemProperties.getInputStream();
						paramStreamArray[2] = null;
						
						
						//the normal Transformer 
						String nameOutputTransformer = "xslt.transformer.output";
						String nameInputTransformer = "xslt.transformer.input";
						// The output transformer is moved into xslt.transformer for this run only.
						// If xslt.transformer.output is X, the converter sees xslt.transformer =
						// X, and both .input/.output values are put back after execute.
						String valueOutputTransformer = moduleProperties.removeProperty(nameOutputTransformer);
						String valueInputTransformer = moduleProperties.removeProperty(nameInputTransformer);
						moduleProperties.setProperty("xslt.transformer", valueOutputTransformer);
						
						String nameOutputName = "xslt.cacheTransformer.output";
						String nameInputName = "xslt.cacheTransformer.input";
						String valueOutputName = moduleProperties.removeProperty(nameOutputName);
						String valueInputName = moduleProperties.removeProperty(nameInputName);
						moduleProperties.setProperty("xslt.cacheTransformer", valueOutputName);
						
						//remove ignoreInput
						String ignoreInputFlag = moduleProperties.removeProperty("xslt.ignoreInput");
						
						//outputTransformer als stylesheet
						moduleProperties.setProperty("xslt.stylesheet", moduleProperties.getProperty("xsl.output"));
						// Serialised only after all swaps, so the converter reads the
						// output-specific transformer, cache setting and stylesheet without
						// xslt.ignoreInput.
						paramStreamArray[0] = moduleProperties.getInputStream(); //output
						
				        // The transformed result is written to the module's output stream.
				        xsltConverter.execute(inputStreamArray, paramStreamArray, outputStreamArray, null);
				        
				        //remove stylesheets
						moduleProperties.removeProperty("xslt.transformer");
						// The temporary keys are removed before the original keys are restored.
						moduleProperties.removeProperty("xslt.cacheTransformer");
				        
						//reset Normal Stylesheets / Flag
						moduleProperties.setProperty(nameOutputTransformer, valueOutputTransformer);
						moduleProperties.setProperty(nameInputTransformer, valueInputTransformer);
						moduleProperties.setProperty(nameOutputName, valueOutputName);
						moduleProperties.setProperty(nameInputName, valueInputName);
						moduleProperties.setProperty("xslt.ignoreInput", ignoreInputFlag);
				        
				        //remove output stylesheet
						moduleProperties.removeProperty("xslt.stylesheet");
						
						//__________________________________________________________________________
					}
				}
				else {
					//Wenn Output noch nicht belegt ist -> schreibe Message3
					IBISFileHandler.saveFile(IBISCore.getAACExecutionDataFacade().getWaitInputStream(formularName + INPUT_FILE_IDENTIFIER),outputStream);
				}
				
				// With an Ajax group, the original form is kept as a document property before the
				// cache entry is deleted.
				if (workflowSystemProperties.getProperty("ISAjaxGroup") != null) {
					InternalDocumentProperty property = new InternalDocumentProperty("ISAjaxGroupOrginalForm",
						IBISCore.getAACExecutionDataFacade().getWaitInputStream(formularName));
					workflowSystemProperties.setProperty(property);
				}
				
				// Passes isTaskJump so that a task jump keeps its stored WFSP.
				refreshAndDeleteWFSPFile(workflowSystemProperties, formularName, isTaskJump);
				
				// The portal user is applied after the stored WFSP has been read back.
				if (isPortalUser != null) {
					workflowSystemProperties.setProperty("ISPortalUser", isPortalUser);
				}
				
				// Task jumps keep their cached form files.
				if (!isTaskJump) {
					deleteFormularFiles(formularName);
				}
				
				workflowSystemProperties.removeProperty("ISAjaxGroupForm");
			}
			else {
				// This exception is also caught below and wrapped like any other.
				throw new VelnonexException("TGInternalServerErrorMissingForm", formularName);
			}
		}
		catch (Exception ex) {
			Tracer.error("processFormResponse: exception caught ", ex);
			// Every failure, including the missing-form exception above, is wrapped in a new
			// VelnonexException with an empty key.
			throw new VelnonexException("", ex);
		}
	}
	
	
	// Liest die gespeicherten WFSP des Tasks ein und behält dabei die Task-/Widget-/Ajax-Properties der aktuellen WFSP bei
	private void refreshAndDeleteWFSPFile(IBISPropertyHandler workflowSystemProperties, String formularName, boolean isTaskJump) {
		
		if (Tracer.isDebugEnabled()) {Tracer.debug("refreshAndDeleteWFSPFile(...)");}

		try {
			// These values are saved before the stored WFSP is read, so they can be put back
			// afterwards.
			String ajaxGroup = null;
			String widgetData = null;
			String taskListUser = null;
			
			InternalDocumentProperty ajaxGroupOriginalForm = null;
			InternalDocumentProperty widgetDataOriginalForm = null;
			InternalDocumentProperty widgetDataOriginalFormInput = null;

			if (workflowSystemProperties != null) {
				taskListUser = workflowSystemProperties.getProperty("ISTaskListUser");

				ajaxGroup = workflowSystemProperties.getProperty("ISAjaxGroup");
				ajaxGroupOriginalForm = (InternalDocumentProperty) workflowSystemProperties.get("ISAjaxGroupOrginalForm");
				
				widgetData = workflowSystemProperties.getProperty("ISWidgetData");
				widgetDataOriginalForm = (InternalDocumentProperty) workflowSystemProperties.get("ISWidgetDataOrginalForm");
				widgetDataOriginalFormInput = (InternalDocumentProperty) workflowSystemProperties.get("ISWidgetDataOrginalFormInput");
			}
			
			// Without a stored WFSP nothing changes, including the live properties.
			boolean wfspExists = IBISCore.getAACExecutionDataFacade().existsWaitVariables(formularName + WFSP_IDENTIFIER);

			if (wfspExists) {
				
				if (workflowSystemProperties != null) {
					// Loads the stored properties into the live handler.
					workflowSystemProperties.read(IBISCore.getAACExecutionDataFacade().getWaitVariables(formularName + WFSP_IDENTIFIER).getInputStream());
				}
				
				// Task jumps keep the stored WFSP in the cache; all other callers consume it.
				if (!isTaskJump) {
					IBISCore.getAACExecutionDataFacade().removeWaitVariables(formularName + WFSP_IDENTIFIER, null);

					if (Tracer.isDebugEnabled()) {Tracer.debug("Task WFSP file=" + formularName + WFSP_IDENTIFIER + " in Cache deleted");}
				}
				
				if (workflowSystemProperties != null) {
					String tmpIsUser = workflowSystemProperties.getProperty("ISUserName");
					if (Tracer.isDebugEnabled()) {Tracer.debug("Clear ISUserName for tmpIsUser=" + tmpIsUser);}
					// ISUserName is cleared to an empty string rather than removed.
					workflowSystemProperties.setProperty("ISUserName", "");
				}
				
				// When workflowSystemProperties is null, all saved values are null as well, so
				// none of these restores run.
				if (taskListUser != null) {
					workflowSystemProperties.setProperty("ISTaskListUser", taskListUser);
				}
				if (ajaxGroup != null) {
					workflowSystemProperties.setProperty("ISAjaxGroup", ajaxGroup);
				}
				if (widgetData != null) {
					workflowSystemProperties.setProperty("ISWidgetData", widgetData);
				}
				// The Ajax original form is read again from the cache under formularName, while
				// the widget forms reuse the streams of the saved properties.
				if (ajaxGroupOriginalForm != null) {
					InternalDocumentProperty property = new InternalDocumentProperty("ISAjaxGroupOrginalForm", 
							IBISCore.getAACExecutionDataFacade().getWaitInputStream(formularName));
					workflowSystemProperties.setProperty(property);
				}
				
				if (widgetDataOriginalForm != null) {
					InternalDocumentProperty property = new InternalDocumentProperty("ISWidgetDataOrginalForm", 
						widgetDataOriginalForm.getInputStream());
					workflowSystemProperties.setProperty(property);
				}
				
				if (widgetDataOriginalFormInput != null) {
					InternalDocumentProperty property = new InternalDocumentProperty("ISWidgetDataOrginalFormInput", 
						widgetDataOriginalFormInput.getInputStream());
					workflowSystemProperties.setProperty(property);
				}
				
				if (workflowSystemProperties != null) {
					// The connector stack exit marker from the stored WFSP is not carried over.
					workflowSystemProperties.removeProperty("_hidden.ISWFConnectorStack.Exit");
				}
			}
			else {
				if (Tracer.isDebugEnabled()) {Tracer.debug("Task WFSP file does not exist ...");}
			}
			
		}
		catch (Exception ex) {
			// Failures are only logged as warnings, so the caller goes on with whatever properties
			// were already set.
			Tracer.warn("refreshAndDeleteWFSPFile", ex);
		}
	}
}
