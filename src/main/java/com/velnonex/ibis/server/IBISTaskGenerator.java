/*
 * Creates, lists, delegates, locks, reschedules and deletes workflow tasks shown to portal users.
 * Most stored-task work is passed to a task handler built on the given task access, while this
 * class keeps the controller's module timeouts and the waiting rows of the logs DAO in step with
 * each task. A task's expiry timeout is registered under a key of the form
 * taskType@@@role@@@taskId, and its activation timeout under the same key with the
 * ISInactiveTask@@@ prefix; the delete paths rebuild these keys from the same parts. Task data
 * sits in the execution data facade under the form name plus suffixes such as @@@.input, .wfsp and
 * .delegated. Task-list and lock changes synchronize on one static monitor, and a fair lock guards
 * the per-user form maps that cap concurrent portal users.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.configuration.repository.content.BpmRuleAccess;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.external.systems.ProcessUserSystemInterface;
import com.velnonex.ibis.external.user.User;
import com.velnonex.ibis.portal.PermissionSystemFactory;
import com.velnonex.ibis.portal.PortalFactory;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.io.IOFactory;
import com.velnonex.ibis.server.task.IBISTaskHandler;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.server.task.Unit;
import com.velnonex.ibis.server.task.generatetask.ExecuteResponse;
import com.velnonex.ibis.server.task.generatetask.ProcessFormRequest;
import com.velnonex.ibis.server.task.generatetask.ProcessTask;
import com.velnonex.ibis.server.task.generatetask.TaskBasicProperties;
import com.velnonex.ibis.server.task.generatetask.TaskBooleanProperties;
import com.velnonex.ibis.server.task.generatetask.TaskProcessProperties;
import com.velnonex.ibis.server.task.generatetask.TaskUpdatingProperties;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.TaskObjectName;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.XMLWriter;

/**
 * task generator used for creation of portal tasks.
 *
 */
public class IBISTaskGenerator {
	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISTaskGenerator.class);
	
	/**
	 * Task-type values. The same strings name the subdirectories under the tasks directory built
	 * in the constructor, and they are the type strings given to delegation targets.
	 */
	public static final String ROLE = "role";
	public static final String USER = "user";
	public static final String UNIT = "unit";
	
	/**
	 * Name given to the per-user form map that updateLicenseForConcurrentPortalUser creates when a
	 * portal user is registered for the first time.
	 */
	protected static final String PORTAL_USERS_FORMS = "PortalUserForms";
	
	protected static final Hashtable<String, String> myTaskFormularNameList = new Hashtable<String, String>();
	/**
	 * Static monitor shared by every generator instance. addEntryToTaskList,
	 * removeEntryFromTaskList, setTaskLockState and the rescheduling block of
	 * setStartDateAndTimeoutForTask all synchronize on it, so a task row and its timeouts are
	 * changed as one step.
	 */
	protected static final Object myTasklistSynchronizeObject = new Object();

	/* task properties */
	public static final String STOP_WF_WAIT_ON_RESPONSE = "STOP_WF_WAIT_ON_RESPONSE";	
	public static final String STOP_WF = "STOP_WF";
	public static final String CONTINUE_WF = "CONTINUE_WF";
	public static final String STOP_WF_TIMEOUT_WITH_ERROR = "STOP_WF_TIMEOUT_WITH_ERROR";
	public static final String STOP_WF_LOCKED_TIMEOUT_WITH_ERROR = "STOP_WF_LOCKED_TIMEOUT_WITH_ERROR";
	public static final String STOP_WF_TIMEOUT_WITHOUT_ERROR = "STOP_WF_TIMEOUT_WITHOUT_ERROR";
	
	public static final String WFPROCESSING_CANCELLED = "WFProcessingCancelled";
	
	/**
	 * Object-type prefix for unlocking. setTaskLockState treats any object type that starts with
	 * it as an unlock and passes the unlock to license accounting as a delete.
	 */
	public static final String TASK_UNLOCK = "task_unlock";
	/**
	 * Attribute names written on the task element during delegation: refTasks holds the @@@-joined
	 * list built in prepareOrgTask and orgTask holds one type###name entry.
	 */
	public static final String REFTASKS = "refTasks";
	public static final String ORGTASK = "orgTask";
	public static final String TASKS = "tasks";
	/**
	 * Suffix of the backup keys that delegation writes before it deletes the old task;
	 * refreshTaskStreamsForDelegation copies them back and then removes them.
	 */
	public static final String DELEGATED = ".delegated";
	public static final String ISPROCESSID = "ISProcessId";
	/**
	 * Suffix of the stored input message key. It is 9 characters long, which is why
	 * deleteTaskManually cuts exactly 9 characters from a name ending with it.
	 */
	public static final String ATATATINPUT = "@@@.input";
	public static final String ROLENAME = " roleName=";
	public static final String MODULEID = " moduleId=";
	public static final String ISTASKLISTUSER = "ISTaskListUser";
	/**
	 * Marker in a file name that is followed by the stored task id. It is 14 characters long,
	 * which is why isTaskInactive skips 14 characters past it.
	 */
	public static final String ISTASKDB = "###ISTaskDB###";	
	public static final String FORM = "form_";
	public static final String ISTAGNAME = "ISTagName";
	public static final String WORKFLOWNAME = " workflowName=";
	public static final String WEBAPP = "WebApp";
	
	/**
	 * Prefix of the activation timeout key. A task whose start date lies in the future gets a
	 * timeout under this prefix plus its normal timeout key.
	 */
	public static final String ISINACTIVETASK = "ISInactiveTask@@@";
	public static final String ISPORTALUSER = "ISPortalUser";
	public static final String PROCESSID = " processId=";
	/**
	 * Start of a portal connection id, which has the shape portal(<user>);
	 * logoutPortalUserFromConnectionManager strips this prefix and the closing parenthesis.
	 */
	public static final String PORTAL = "portal(";
	/**
	 * Prefix of web form object names and file types. Names built in
	 * logoutPortalUserFromConnectionManager start with it, and executeTaskResponse removes it to
	 * get the role part.
	 */
	public static final String WEBFORM = "webform@@@";

	public static final String WFSP = ".wfsp";
	public static final String ISMODULENAME = "ISModuleName";

	public static final String FORMULAR_NAME = " formularName=";
	public static final String PARMTASKTYPE = " parmTaskType=";
	public static final String DELEGATEDTO = "DelegatedTo";
	public static final String WFSP_DELEGATED = ".wfsp.delegated";
	public static final String INPUT_DELEGATED = "@@@.input.delegated";
	public static final String TASKTYPE = " taskType=";
	public static final String SET_START_DT = "setStartDateForTask(...)";
	/**
	 * Error key thrown by executeTaskResponse when the task is inactive, or when a bare task id
	 * has no stored task or no stored variables.
	 */
	public static final String ISTIMEOUT_MISSING_FORMULAR = "ISTimeoutMissingFormular";
	/**
	 * Markers appended to a file name or file type for executeTaskResponse: widget data, the jump
	 * target and the ajax group. executeTaskResponse strips them and keeps their values.
	 */
	private static final String ISWIDGETDATA = "###ISWidgetData=";
	private static final String ISWORKFLOW_NAME = "ISWorkflowName";
	private static final String TASK_CANCEL_FORM = "task_cancel_form";
	private static final String ISMODULEID = "ISModuleId";
	
	private static final String FILENAME = " fileName=";
	private static final String ISJUMP = "###ISJump=";
	private static final String ISAJAXGROUP = "###ISAjaxGroup=";

	/**
	 * Directory paths built once in the constructor; only TaskDelegationUnit.determineTaskDirName
	 * reads them.
	 */
	protected final String myTasksRoleDir;
	protected final String myTasksUserDir;
	protected final String myTasksUnitDir;
	
	/**
	 * Value of the version attribute on the Modules root and on the PortalRoleList root.
	 */
	protected static final String MY_VERSION = "5.3";

	/**
	 * Fair lock around the concurrent-user limit and the per-user form maps in task access.
	 * updateLicenseForConcurrentPortalUser holds it for the whole read, check and write.
	 */
	protected final ReentrantLock myTaskLicenseLock = new ReentrantLock(true);
	/**
	 * Zero means the limit has not been loaded yet. The next license update then reads it from the
	 * controller, and reinitializeMaxConcurrentPortalUser sets it back to zero to force such a
	 * reload.
	 */
	protected int myMaxConcurrentPortalUser = 0;
	protected final ReentrantLock myTaskFormularNameLock = new ReentrantLock(true);

	/**
	 * Created once per generator from the same task access that the generator keeps, so handler
	 * calls and direct task-access calls see the same stored data.
	 */
	protected final IBISTaskHandler taskHandler;
	protected final TaskAccess taskAccess;
	protected final String ibisRootDir;

	public IBISTaskGenerator(String ibisRootDir, TaskAccess taskAccess) {	
		Tracer.debug("IBISTaskGenerator(ibisRootDir=" + ibisRootDir + ")");
		
        // Example: with root /data and '/' as separator, the three directories are
        // /data/tasks/role, /data/tasks/user and /data/tasks/unit.
        String myTasksDir = ibisRootDir + File.separator + TASKS;
		myTasksRoleDir = myTasksDir + File.separator + ROLE;
		myTasksUserDir = myTasksDir + File.separator + USER;
		myTasksUnitDir = myTasksDir + File.separator + UNIT;
		
		Tracer.debugf("myTasksRoleDir=%s", myTasksRoleDir);	
		
		this.taskAccess = taskAccess;				
		this.ibisRootDir = ibisRootDir;	
		
		this.taskHandler = new IBISTaskHandler(taskAccess);	
	}
	
	/**
	 * this method starts a simple sub process with form without any activities needed
	 * 
	 * @param adHocProcessStartIdentifier
	 * @param taskListPortalUserName
	 * @param params
	 * @param tenant
	 * @return
	 * @throws com.velnonex.ibis.utils.VelnonexException
	 */
	public String startAdHocProcess(String adHocProcessStartIdentifier, String taskListPortalUserName, Element params, String tenant) throws VelnonexException {
		Tracer.debug("startAdHocProcess(adHocProcessStartIdentifier=" + adHocProcessStartIdentifier + ", taskListPortalUserName=" + taskListPortalUserName);
		
		String returnProcessId = null;		
		// The identifier must split on @@@ into exactly four parts,
		// workflow@@@role@@@module@@@moduleId, for example 'wf@@@clerk@@@review@@@7'. Any other
		// number of parts returns null and starts nothing; only the workflow name and module id
		// are used to find the module.
		String[] splitStr = adHocProcessStartIdentifier.split("@@@");
		if (splitStr.length == 4) {
			String workflowName = splitStr[0];
			String roleName = splitStr[1];
			String moduleName = splitStr[2];
			String moduleId = splitStr[3];
			Tracer.debug("startAdHocProcess: workflowName=" + workflowName + ROLENAME + roleName + ", moduleName=" + moduleName + MODULEID + moduleId);
			
			String tagName = null;						
			// The active workflow version is preferred, and only in that case is a tag name known.
			// The tag goes into ISTagName so the run uses that version; without an active version
			// the plain workflow data is used and no tag is set.
			WorkflowData workflowData = IBISController.getInstance().getWorkflowEngine().getActiveWorkflowData(workflowName);
			if (workflowData == null) {
				workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowName);
			}
			else {
				tagName = IBISController.getInstance().getWorkflowEngine().getActiveWorkflowTag(workflowName);
				Tracer.debug("startAdHocProcess: tagName=" + tagName);
			}
			WorkflowModuleData moduleData = IBISController.getInstance().getWorkflowEngine().getModuleDataForWorkflowDataAndModuleId(workflowName, workflowData, moduleId, workflowData.getModuleList());
			
			// The variables of the new run record the task-list user and, under a hidden property,
			// the full start identifier.
			IBISPropertyHandler wfVariables = new IBISPropertyHandler();
			wfVariables.setProperty(ISTASKLISTUSER, taskListPortalUserName);
			wfVariables.setProperty("_hidden.ISAdHocTaskStart", adHocProcessStartIdentifier);
			
			if (tagName != null) {
				wfVariables.setProperty(ISTAGNAME, tagName);
			}
			// The process id is generated before the run is queued and is returned to the caller
			// unless queuing is interrupted.
			returnProcessId = IBISController.generateNewProcessId();			
			List<String> portalAllRoleList = null;
			try {
				// A failing role lookup is only logged. The Roles element below then stays empty,
				// but the process is still started.
				portalAllRoleList = ProcessUserSystemFactory.getInstance().newInterface(tenant).getAllRoles();				
			}
			catch (Exception ex) {
				Tracer.warn("startAdHocProcess: error getting all roles", ex);
			}
			
			// The run's only input message is <AdHoc user=...><Roles><Role name=.../>...</Roles>
			// with the caller's params element after it. A write error is only logged, and
			// whatever bytes were written, possibly none, are still used as input.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {				
				Document document = DocumentHelper.createDocument();
				Element rootNode = document.addElement("AdHoc").addAttribute("user", taskListPortalUserName);
				Element rolesNode = rootNode.addElement("Roles");
                if(portalAllRoleList != null) {
                    for (String aPortalRole : portalAllRoleList) {
                        rolesNode.addElement("Role").addAttribute("name", aPortalRole);
                    }
                }
				if (params!=null) {
					rootNode.add(params);
                }				
				XMLWriter writer = new XMLWriter(baos, XmlUtil.createDefaultFormat());
				writer.write(document);
				writer.flush();				
			}
			catch (Exception ex) {
				Tracer.error("startAdHocProcess: error writing xml", ex);
			}
			/* this message list contains a list of roles*/
			InputStream[] inputStreams = new InputStream[1]; 
			inputStreams[0] = new ByteArrayInputStream(baos.toByteArray());
			
			ProcessingData processingData = new ProcessingData(workflowName, moduleData, workflowData, returnProcessId, inputStreams, false, returnProcessId, "", tagName);
			processingData.setWorkflowSystemProperties(wfVariables);
			processingData.setConvertMessage(true);
						
			// Hands the run to the scheduler. If that wait is interrupted, null is returned so the
			// caller sees that no process was started.
			try {
				IBISController.getInstance().getSchedulerInstance().addConversion(processingData);
			} catch (InterruptedException ex) {
				Tracer.warn("startAdHocProcess: InterruptedException", ex);
				returnProcessId = null;
			}					
		}
		return returnProcessId;
	}
	
	/**
	 * get modules which can be executed by the user
	 * 
	 * @param processUserName
	 * @param language
	 * @param tenant
	 * @return
	 */
	public Document getAdHocProcessModules(String processUserName, String language, String tenant) {		
		// A document with a Modules root is always returned. On any error it is returned with the
		// Module children added so far.
		Document returnDocument = DocumentHelper.createDocument();
		Element rootNode = returnDocument.addElement("Modules").addAttribute("version", MY_VERSION);
	
		try {
			Hashtable<String, String> alreadyProcessedWFAndModule = new Hashtable<String, String>();			
			List<String> roleList = ProcessUserSystemFactory.getInstance().newInterface(tenant).getAllRolesForUser(processUserName);
			Vector<String> adHocList = IBISController.getInstance().getWorkflowEngine().getLinksHelper().getAdHocModuleListForRoles(roleList);
		
			// Each entry is workflow@@@role@@@module@@@moduleId, optionally followed by
			// ###lang@@@label pairs. For
			// 'wf@@@clerk@@@review@@@7###en@@@Review###default@@@Check', language 'en' gives the
			// label 'Review', and 'fr' falls back to the default label 'Check'. The label part is
			// cut off before the four fields are split.
			for (String cacheValue : adHocList) {
				String languageLabel = null;
				int index0 = cacheValue.indexOf("###");
				if (index0 != -1) {
					String adHocNameStringList = cacheValue.substring(index0 + 3);
					cacheValue = cacheValue.substring(0, index0);
					String languageDefaultLabel = "";
					
					for (String tempString : StringUtil.explode("###", adHocNameStringList)) {						
						int index01 = tempString.indexOf("@@@");
						if (index01!=-1) {
							String languageKey = tempString.substring(0, index01);
							String languageValue = tempString.substring(index01 + 3);
							Tracer.debug("getAdHocProcessModules: languageKey=" + languageKey + ", languageValue=" + languageValue);
							if (languageKey.equalsIgnoreCase(language)) {
								languageLabel = languageValue;
							}
							if (languageKey.equalsIgnoreCase("default")) {
								languageDefaultLabel = languageValue;
							}	
						}
					}
					// With a label part that has no matching language, the default label is used,
					// or an empty label if there is no default entry. An entry with no label part
					// at all gets the literal label 'default'.
					if (languageLabel==null) {	
						languageLabel = languageDefaultLabel;					
					}					
				}
				if (languageLabel==null) {
					languageLabel = "default";
				}				
				
				int index1 = cacheValue.indexOf("@@@");
				if (index1 != -1) {
					int index2 = cacheValue.indexOf("@@@", index1+3);
					if (index2 != -1) {
						int index3 = cacheValue.indexOf("@@@", index2+3);
						if (index3 != -1) {
							String workflowName = cacheValue.substring(0, index1);
							String roleName = cacheValue.substring(index1 + 3, index2);
							String moduleName = cacheValue.substring(index2 + 3, index3);
							String moduleId = cacheValue.substring(index3 + 3);
							
							// Entries are deduplicated by workflow and module id, so a module the
							// user reaches through several roles is listed once, with the role of
							// the first entry seen. The id attribute holds the four-part string
							// that startAdHocProcess expects.
							if (alreadyProcessedWFAndModule.get(workflowName + "@@@" + moduleId)==null) {
								alreadyProcessedWFAndModule.put(workflowName + "@@@" + moduleId, "");
								rootNode.addElement("Module").
								addAttribute("label", languageLabel).addAttribute("xml:lang", language).
								addAttribute("id", cacheValue).addAttribute("role", roleName);

								Tracer.debug("getAdHocProcessModules: languageLabel=" + languageLabel + ", language=" + language + ", moduleName=" + moduleName + MODULEID + moduleId + WORKFLOWNAME + workflowName + ROLENAME + roleName + ", id=" + cacheValue);
							}
							else {
								Tracer.debug("getAdHocProcessModules: already processed ... moduleId=" + moduleId + WORKFLOWNAME + workflowName);
							}
						}
					}
				}				
			}
		}
		catch (Exception ex) {
			Tracer.error("getAdHocProcessModules; processUserName=" + processUserName + "; language=" + language + "; tenant=" + tenant, ex);
		}
		return returnDocument;
	}	
	
	/**
	 * get workflow properties for a task module
	 *
	 * @param taskId
	 * @return
	 * @throws VelnonexException
	 */
	public IBISPropertyHandler getPropertyHandlerForModule(String taskId) throws VelnonexException {
		return taskHandler.getPropertyHandlerForModule(taskId);
	}

	/**
	 * get workflow system properties for a task (name.wfsp)
	 *
	 * @param taskId
	 * @return
	 */
	public IBISPropertyHandler getWFVariablesForTaskModule(String taskId) {
		return taskHandler.getWFVariablesForTaskModule(taskId);
	}

	/**
	 * get xml from database for modeling workflows and assign it to the task
	 *
	 * @param id
	 * @param output
	 * @throws VelnonexException
	 */
   	public void getTaskData(String id, OutputStream output) throws VelnonexException {
		taskHandler.getTaskData(id, output);
	}

	/**
	 * set xml in database for modeling workflows and assign it to the task
	 *
	 * @param id
	 * @param input
	 * @throws VelnonexException
	 */
	public void setTaskData(String id, InputStream input) throws VelnonexException {
		taskHandler.setTaskData(id, input);
	}

	/**
	 * submit task
	 *
	 * @param id
	 * @param input
	 * @param taskListUser
	 * @throws VelnonexException
	 */
	public void submitTask(String id, InputStream input, String taskListUser) throws VelnonexException {
		taskHandler.submitTask(id,input,this, taskListUser);
	}

	public void submitTask(Task task, InputStream input, String taskListUser) throws VelnonexException {
		taskHandler.submitTask(task,input,this, taskListUser);
	}

	/**
	 * remove task from database
	 *
	 * @param taskId
	 */
	public void removeTaskWF(String taskId) {
		Tracer.debug("removeTaskWF(taskId=" + taskId + ")");

		// The stored task supplies the unit name, unit type and process id that the full deletion
		// needs. An unknown id, or a task without unit name or type, leaves everything unchanged.
		Task dbTask = taskHandler.getTask(taskId);

		if (dbTask != null) {
			String roleName = taskHandler.getUnitNameForTask(dbTask);
			String taskType = taskHandler.getUnitTypeForTask(dbTask);
			String processId = String.valueOf(dbTask.getProcess());

			if (roleName != null && taskType != null) {
				deleteOneTaskForFormName(roleName, taskType, taskId, processId);
			} else {
				Tracer.debug("removeTaskWF: roleName == null || taskType == null");
			}
		} else {
			Tracer.debug("removeTaskWF: dbTask == null");
		}
	}

	/**     
	 * get portal roles for user
	 *
	 * @param portalUser
	 * @return
	 * @throws VelnonexException
	 */
	public List<Unit> getPortalRoles(String portalUser, String tenant) throws VelnonexException
	{
		List<Unit> roleAndUnitList = new ArrayList<Unit>();
		// A null user gives an empty list. Lookup failures in the external user system are
		// converted and rethrown rather than swallowed.
		if (portalUser != null) {			
            List<String> roleList;
            try {
                roleList = ProcessUserSystemFactory.getInstance().newInterface(tenant).getAllRolesForUser(portalUser);
            }
            catch (VelnonexExternalException e) {
                throw PortalUtil.convertToVelnonexException(e);
            }
            for (String aRole :roleList) {
				roleAndUnitList.add(new Unit(aRole, Unit.Type.Role));
			}
		}
		return roleAndUnitList;
	}

	/**
	 * get organigram units and roles to which the user is assigned
	 *
	 * @param portalUser
	 * @return
	 * @throws VelnonexException
	 */
	@SuppressWarnings("UnusedDeclaration")
    public List<Unit> getUnitsFromOrganigram(String portalUser) throws VelnonexException {
		List<Unit> roleAndUnitList = new ArrayList<Unit>();
		// Returns an empty list when the user is null or the controller has not been created yet.
		if (portalUser != null) {			
			if (IBISController.isControllerCreated()) {
				roleAndUnitList = IBISController.getInstance().getWorkflowEngine().getLinksHelper().getUnitsAndRolesFromOrganigram(portalUser);
			}
		}
		return roleAndUnitList;
	}	

	/**
	 * get users for units
	 *
	 * @param units
	 * @param tenant
	 * @return
	 */
	@SuppressWarnings("UnusedDeclaration")
    public Collection<String> getAllUsersInUnits(Collection<Unit> units, String tenant)
	{
		// Role units are expanded into user ids through the process user system, which is created
		// on the first role; user units add their own name; any other unit type is ignored. A
		// failing role lookup skips only that role, and the set means a user in two roles appears
		// once.
		Set<String> userList = new HashSet<String>();
		ProcessUserSystemInterface systemInterface = null;
		for (Unit unit : units) {
			if (unit.getType() == Unit.Type.Role) {
				try {
					if (systemInterface==null) {
						systemInterface = ProcessUserSystemFactory.getInstance().newInterface(tenant);
					}
					List<User> userEntityList = systemInterface.getAllUsersForRole(unit.getName());
					for (User anUserEntity : userEntityList) {
						userList.add(anUserEntity.getId());
					}
				} catch (VelnonexException e) {
					continue;
				} catch (VelnonexExternalException e) {
					continue;
				}
			}
			else if (unit.getType() == Unit.Type.User) {
				userList.add(unit.getName());
			}
		}
		return userList;
	}	
	
	/**
	 * get tasks for specified roles and user
	 *
	 * @param sortedRoles
	 * @param portalUser
	 * @param user
	 * @param onlyTestTasks
	 * @return
	 */
	private String getTaskListInternal(TreeMap<String, String> sortedRoles, String portalUser, String user, boolean onlyTestTasks)
	{
		return taskHandler.getTaskListInternal(sortedRoles, portalUser, user, onlyTestTasks);
	}

	/**
	 * update tasks
	 *
	 * @param formName
	 * @param updateOrInsertEntryElement
	 * @throws VelnonexException
	 */
	public void setUpdateOrInsertEntryForTask(String formName, Element updateOrInsertEntryElement) throws VelnonexException
	{
		taskHandler.setUpdateOrInsertEntryForTask(formName, updateOrInsertEntryElement);
	}

	/**
	 * check if task exists
	 *
	 * @param formularNameParam
	 * @return
	 */
	public String isTaskInactive(String formularNameParam) {
		String formularName = formularNameParam;
		// Accepts a bare task id or a file name that carries the task-db marker. For
		// 'form_x@@@5.xml###ISTaskDB###42' the 14-character marker is skipped and '42' is checked.
		// lastIndexOf makes the last marker count.
		int index = formularName.lastIndexOf(ISTASKDB);

		if(index!=-1) {
			formularName = formularName.substring(index + 14);
		}

		return taskHandler.isTaskInactive(formularName);
	}

	/**
	 * set task lock state
	 *
	 * @param objectName
	 * @param objectType
	 * @param lockUser
	 * @return
	 */
	private String setTaskLockStateInternal(String objectName, String objectType, String lockUser)
	{
		return taskHandler.setTaskLockStateInternal(objectName, objectType, lockUser);
	}

	/**
	 * change task creation and timeout
	 *
	 * @param formularName
	 * @param creationDate
	 * @param timeoutDate
	 * @param taskMustActivated
	 * @return
	 * @throws VelnonexException
	 */
	private boolean changeCreationTimeoutDateTimeInternal(String formularName, Date creationDate, Date timeoutDate, boolean taskMustActivated) throws VelnonexException {
		return taskHandler.changeCreationTimeoutDateTimeInternal(formularName, creationDate, timeoutDate, taskMustActivated);
	}

	/**
	 * get task as element
	 *
	 * @param taskId
	 * @return
	 */
	public Element getTaskAsElement(String taskId)
	{
		return taskHandler.getTaskAsElement(taskId);
	}

	/**
	 * remove task from task list
	 *
	 * @param taskId
	 * @param roleName
	 * @param userName
	 * @param actionName
	 * @param processId
	 * @param moduleName
	 * @param moduleId
	 * @param timeoutKey
	 * @return
	 */
	protected boolean removeEntryFromTaskList(String taskId, String roleName, String userName, String actionName, String processId, String moduleName, String moduleId, String timeoutKey) {
		// Returns the handler's deleteTask result, or true when no stored row was touched because
		// the action is WebApp.
		boolean returnValue = true;

	    synchronized (myTasklistSynchronizeObject) {
			Tracer.debug("delete task entry in tasklist");
	        // addEntryToTaskList stores no task row for WebApp actions, so for them only the
	        // timeouts are removed here.
	        if (!actionName.equalsIgnoreCase(WEBAPP)) {
	        	returnValue = taskHandler.deleteTask(taskId);
	        }

	        Tracer.debug("Remove timeout for this task");
			String tmpTimeoutKey;
	
			// Keys starting with "form_" get the role in front, "<role>@@@form_..."; other keys
			// are used unchanged. Both timeouts are removed under the keys they were registered with.
			if(timeoutKey != null && timeoutKey.startsWith(FORM)) {
				tmpTimeoutKey = roleName + "@@@" + timeoutKey;
	    	}
			else {
				tmpTimeoutKey = timeoutKey;
	    	}

			// Both the lock timeout, prefixed ISLockTimeout###, and the expiry timeout are
			// removed. deleteTaskManually passes empty strings for every argument here, so its
			// keys are 'ISLockTimeout###' and the empty string.
			IBISController.getInstance().removeModuleTimeout(moduleName, moduleId, processId, "ISLockTimeout###" + tmpTimeoutKey);
	    	IBISController.getInstance().removeModuleTimeout(moduleName, moduleId, processId, tmpTimeoutKey);
		}

		// The deletion event is published after the monitor is released, so listener work does not
		// hold the task-list monitor.
		ServerComponentRegistry.getInstance().getEventManager().publishEvent(new EventData("TaskEvent", "ObjectDeletion", moduleName, taskId, userName, roleName, ClientUID.undefinedClientUID()));
		return returnValue;
	}

	/**
	 * add task to task list
	 *
	 * @param taskBasicProperties
	 * @param taskUpdatingProperties
	 * @param taskBooleanProperties
	 * @param taskProcessProperties
	 * @param taskDescription
	 * @param taskPopup
	 * @param taskPopupPrevious
	 * @param noTimeoutError
	 * @param popupTimeout
	 * @param taskName
	 * @param taskElement
	 * @param variables
	 * @param moduleProperties
	 * @param isDelegation
	 * @param formularDBIdStringBuffer
	 * @param delegationOrgTask
	 * @param icrProjectName
	 * @param icrReturnResultOnly
	 * @param icrShowAllValidatedInfo
	 * @throws Exception
	 */
	protected void addEntryToTaskList(TaskBasicProperties taskBasicProperties, TaskUpdatingProperties taskUpdatingProperties,
	                                  TaskBooleanProperties taskBooleanProperties, TaskProcessProperties taskProcessProperties,
	                                  String taskDescription, boolean taskPopup, boolean taskPopupPrevious, boolean noTimeoutError, String popupTimeout,
	                                  String taskName, Element taskElement, IBISPropertyHandler variables, IBISPropertyHandler moduleProperties,
	                                  boolean isDelegation, StringBuffer formularDBIdStringBuffer, Task delegationOrgTask,
	                                  String icrProjectName, boolean icrReturnResultOnly, boolean icrShowAllValidatedInfo) throws Exception
	{
		long taskTimeoutSeconds = taskUpdatingProperties.getTaskTimeoutSeconds();
		String timeoutKey = taskUpdatingProperties.getTimeoutKey();
		String tagName = variables!=null ? variables.getProperty(ISTAGNAME) : null;
		String taskListUser = variables!=null ? variables.getProperty(ISTASKLISTUSER) : null;	
		String moduleName = taskBasicProperties.getModuleName();
		String roleName = taskUpdatingProperties.getRoleName();			

		// Resolved before the monitor is taken. It throws if the module still uses the
		// RuleSetDelegate property or names a delegation rule that cannot be loaded, so in those
		// cases no task and no timeout are created.
		String delegateRuleSetID = getDelegateRuleSetID(moduleName, moduleProperties, tagName);

		synchronized (myTasklistSynchronizeObject) {
			Tracer.debug("create new entry in tasklist.xml");
			
			long currentTime = System.currentTimeMillis();
			long timeoutTime;
			long taskActivationTimeSeconds = 0;
			
			Date currentDate = new Date(currentTime);
			Date taskStartDate = taskUpdatingProperties.getTaskStartDate();
			// With a start date, expiry counts from the start, and the expiry timeout is
			// lengthened by the wait until activation. Example: start 600 s from now and a timeout
			// of 3600 s give an activation timeout of 600 s and an expiry timeout of 4200 s.
			// Integer division truncates, so a start less than a second away counts as zero.
			if (taskStartDate!=null) {				
				long taskStartTime = taskStartDate.getTime();
				timeoutTime = taskStartTime + taskTimeoutSeconds * 1000;
				taskActivationTimeSeconds = (taskStartTime - currentTime) / 1000;
				taskTimeoutSeconds = taskTimeoutSeconds + taskActivationTimeSeconds;
				Tracer.debug("currentDate=" + currentDate + ", taskStartDate=" + taskStartDate + ", taskStartTime=" + taskStartTime + ", taskActivationTimeSeconds=" + taskActivationTimeSeconds);				
			}	
			else {
				timeoutTime = currentTime + taskTimeoutSeconds * 1000;
			}			
			Date timeoutDate = new Date(timeoutTime);			
			Tracer.debug("TaskTimeout ... " + TimestampValidatorUtil.getDateFormatted(timeoutDate) + ", currentTime=" + currentTime + ", timeoutTime=" + timeoutTime);

			// The creation time shown for the task is the start date when one is given, otherwise
			// the current time.
			long creationTime = taskStartDate != null ? taskStartDate.getTime() : currentTime;
			
			String processId = taskProcessProperties.getProcessId();
			String moduleId = taskBasicProperties.getModuleId();
			String workflowName = taskBasicProperties.getWorkflowName();
						
			// WebApp actions create no stored task and keep the caller's timeout key. Otherwise
			// the key becomes taskType@@@role@@@newId, for example 'role@@@clerk@@@42', which is
			// the form removeEntryFromTaskList and deleteOneTaskForFormName rebuild.
			if (!taskUpdatingProperties.getActionName().equalsIgnoreCase(WEBAPP)) {
				Task createdTask;
				// A given task element is stored through the element overload together with the
				// original task, as delegation does; otherwise a task is built from the separate
				// properties.
				if (taskElement==null) {
					createdTask = taskHandler.createTask(processId, moduleId, creationTime, timeoutTime, taskUpdatingProperties.getActionName(),
			                taskPopup,taskPopupPrevious,taskListUser,variables,taskBasicProperties.getUserName(),delegateRuleSetID,popupTimeout, noTimeoutError,
			                taskBooleanProperties.isTestMode(),taskName,moduleName,taskDescription,taskUpdatingProperties.getTaskId(),icrProjectName, icrReturnResultOnly,icrShowAllValidatedInfo,
			                taskUpdatingProperties.getReferenceTasks(), taskStartDate, workflowName, taskUpdatingProperties.getTaskType(), roleName, moduleProperties, null);
				}
				else {
					createdTask = taskHandler.createTask(taskElement, moduleProperties, delegationOrgTask);
				}

				// The caller gets the new task id through this buffer, and delegation uses it as
				// the new form name.
				if (formularDBIdStringBuffer!=null) {
					formularDBIdStringBuffer.append(createdTask.getId());
				}

				timeoutKey = taskUpdatingProperties.getTaskType() + "@@@" + roleName + "@@@" + createdTask.getId();
			}
			
			// With isDelegation true, no activation or expiry timeout is registered at all.
			if (!isDelegation) {
				if (taskActivationTimeSeconds != 0) {
					Tracer.debug("Start activation timeout for this task");
					IBISController.getInstance().addModuleTimeout(workflowName, moduleName, moduleId, processId, taskActivationTimeSeconds, taskProcessProperties.getGlobalProcessId(), ISINACTIVETASK + timeoutKey, false, tagName);
				}

				// The expiry timeout is registered only if expiry still lies in the future. A zero
				// timeout without a start date gives timeoutTime equal to currentTime, so no
				// expiry timeout is set.
				if (timeoutTime > currentTime) {
					Tracer.debug("Start timeout for this task");
					IBISController.getInstance().addModuleTimeout(workflowName, moduleName, moduleId, processId, taskTimeoutSeconds, taskProcessProperties.getGlobalProcessId(), timeoutKey, false, tagName);
				}
			}
		}
		// Published outside the monitor, using the task id from the updating properties rather
		// than the id of the task just created.
		ServerComponentRegistry.getInstance().getEventManager().publishEvent(new EventData("TaskEvent", "ObjectCreation", moduleName, taskUpdatingProperties.getTaskId(), taskBasicProperties.getUserName(), roleName, ClientUID.undefinedClientUID()));
	}
	
	/**
	 * Returns the module's TaskDelegationRuleID, or null when there are no module properties. The
	 * legacy RuleSetDelegate property is refused with an exception, and a set rule id must load:
	 * tag 'head' in any case loads the head rule, any other tag loads that tagged version.
	 */
	private String getDelegateRuleSetID(String moduleName, IBISPropertyHandler moduleProperties, String tagName) throws VelnonexException {
		if (moduleProperties == null) {
			return null;
		}
		
		// check for property RuleSetDelegate
		String oldDelegateRuleSetPropertyValue = moduleProperties.getProperty("RuleSetDelegate");
		if (StringUtil.isSet(oldDelegateRuleSetPropertyValue)) {
			/* old task delegation properties (RuleSetDelegate) found
			 * this is not supported any more */
			Tracer.debug("updateTaskList(): old task delegation properties present for module " + moduleName + " - this is not supported any more");
			throw new VelnonexException("TaskDelegation.OldTaskDelegationRuleSetPropertyFound", "RuleSetDelegate", "TaskDelegationRuleID");
		}

		String delegateRuleSetID = moduleProperties.getProperty("TaskDelegationRuleID");

		if (StringUtil.isSet(delegateRuleSetID)) {
			/* try to load ruleset with the taskDelegationRuleID -> fail if it does not exist */
			try {
				BpmRuleAccess.getInstance().get(delegateRuleSetID, "head".equalsIgnoreCase(tagName) ? null : tagName);
			} catch (VelnonexException e) {
				Tracer.error("Can not find delegation rule with id " + delegateRuleSetID, e);
				throw new VelnonexException("updateTaskList(): Can not find delegation rule with id " + delegateRuleSetID, e);
			}
		}

		return delegateRuleSetID;
	}

	/**
	 * get portal tasks for user
	 *
	 * @param portalUser
	 * @param tenant
	 * @return
	 * @throws VelnonexException
	 */
	public String getPortalTaskList(String portalUser, String tenant) throws VelnonexException {
		Tracer.debug("getPortalTaskList(portalUser=" + portalUser + ")");
		// The TreeMap hands the task query the user's roles in sorted order, with duplicate roles
		// collapsed.
		TreeMap<String, String> sortedRoles = new TreeMap<String, String>();
		List<String> userRoleList;
        try {
            userRoleList = ProcessUserSystemFactory.getInstance().newInterface(tenant).getAllRolesForUser(portalUser);
        }
        catch (VelnonexExternalException e) {
            throw PortalUtil.convertToVelnonexException(e);
        }

        for (String anUserRole : userRoleList) {
			sortedRoles.put(anUserRole, "");
		}
		return getTaskListInternal(sortedRoles, portalUser, portalUser, false);
	}
	/**
	 * get portal tasks for user
	 *
	 * @param portalUser
	 * @return
	 * @throws VelnonexException
	 */
	@SuppressWarnings("UnusedDeclaration")
    public String getPortalTestTaskList(String portalUser, String tenant) throws VelnonexException {
		Tracer.debug("getPortalTaskList(portalUser=" + portalUser + ")");

		// Uses every role of the tenant rather than only the user's roles, and asks the task query
		// for test tasks only.
		List<String> allRoleList;
        try {
            allRoleList = ProcessUserSystemFactory.getInstance().newInterface(tenant).getAllRoles();
        }
        catch (VelnonexExternalException e) {
            throw PortalUtil.convertToVelnonexException(e);
        }

        TreeMap<String, String> sortedRoles = new TreeMap<String, String>();
		for (String aRole : allRoleList) {
			sortedRoles.put(aRole, "");
		}
		return getTaskListInternal(sortedRoles, portalUser, portalUser, true);
	}

	/**
	 * get tasks for user
	 *
	 * @param user
	 * @return
	 */
	@SuppressWarnings("UnusedDeclaration")
    public String getTaskList(String user) {
		Tracer.debug("getTaskList(user=" + user + ")");

		// Roles come from the local user entity rather than the portal; no portal user is passed
		// to the query.
		TreeMap<String, String> sortedRoles = getTaskListRoles(user);
		return getTaskListInternal(sortedRoles,null, user, false);
	}

	/**
    *
    * get tasks for user
    *
    * @param user
    * @return
    */
	@SuppressWarnings("UnusedDeclaration")
    public TreeMap<String, String> getTaskListRoles(String user) {
		// processRole is split with StringTokenizer, which treats each '@' as a delimiter and
		// drops empty tokens, so 'clerk@@@admin' yields 'clerk' and 'admin'. An unknown user gives
		// an empty map.
		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUser(user);
		TreeMap<String, String> sortedRoles = new TreeMap<String, String>();

		if (userEntity!=null) {
			String processRole = userEntity.getProcessRole();
			Tracer.debug("getTaskList: processRole = " + processRole);

			StringTokenizer st = new StringTokenizer(processRole,"@@@");
			while (st.hasMoreTokens()) {
				String roleName = st.nextToken();
				sortedRoles.put(roleName, "");
			}
		}
		return sortedRoles;
	}

	/**
	 * returns user online for number of users by checking portal is online or offline
	 *
	 * @param user
	 * @return
	 * @throws VelnonexException
	 */
	public String getUserByNameOrIdCall(String user) throws VelnonexException {
		String username = null;
		
		// The lookup runs only when the portal availability check returns a server map; otherwise
		// null is returned.
		MapProperty portalServerMap = PortalFactory.getInstance().checkPortalIsAvailable();
		if(portalServerMap != null) {
			username = getUserByNameOrId(user);
		}
		
		return username;
	}
	
	/**
	 * lookup of a user by name or id; not implemented, always returns null
	 *
	 * @param user
	 * @return
	 * @throws VelnonexException
	 */
	public String getUserByNameOrId(String user) throws VelnonexException {
		String username = null;
		return username;
	}

	public void reinitializeMaxConcurrentPortalUser() {
		Tracer.debug("reinitializeMaxConcurrentPortalUser() before lock");

		// Setting the limit to zero makes the next license update read it again from the
		// controller.
		this.myTaskLicenseLock.lock();
		try {
			myMaxConcurrentPortalUser = 0;
		}
		finally {
			myTaskLicenseLock.unlock();
			Tracer.debug("reinitializeMaxConcurrentPortalUser: after unlock");
		}
	}
	
	@SuppressWarnings("UnusedDeclaration")
    public void reinitializeExistingTask(String objectType) {	
		
		try {
			/*Normally, objectType is isReinitialize:moduleName(s)*/
			String[] elements = objectType.split(":");
			// For objectType 'true:modA,modB', IsReinitialize is set to 'true' on modA and on
			// modB. A string without ':' fails on the second element, and the catch below only
			// logs it.
			String isReinitialize = elements[0];
			String modulesString = elements[1];
			String[] modules = modulesString.split(",");		
		
		
			List<String> moduleList = Arrays.asList(modules);
			Iterator<String> taskIterator = moduleList.iterator();
			while (taskIterator.hasNext()) {
				String moduleName = taskIterator.next();
				updateTaskProperty(moduleName, isReinitialize);
			}			
		}
		catch (Exception e) {
			Tracer.debugf("Error in Reinitializing task due to :: %s", e.getMessage());
		}
	}
	
	/**
	 * updateTaskProperty - This method is used to update the property named 'IsReinitialize' for the given task module.
	 * @param moduleName - Name of the task module that needs to be updated.
	 * @param isReinitialize - Flag to update
	 */
	public void updateTaskProperty(String moduleName, String isReinitialize) {		
		Tracer.debug("updateTaskProperty() - moduleName: " + moduleName);
		IBISWorkflowEngine workflowEngine;
		try {
			workflowEngine = IBISController.getInstance().getWorkflowEngine();
			if (workflowEngine != null) {
				// The module name serves as both name and id of the module data. The flag is only
				// set on the handler the engine returns; no save is called here.
				IBISPropertyHandler propertyHandler = workflowEngine.getPropertyHandlerForModule(new GlobalModuleData(moduleName, moduleName));
				
				if (propertyHandler != null) {
					propertyHandler.setProperty("IsReinitialize", isReinitialize);
				}
			}
		}
		catch (Exception e) {
			Tracer.debugf("Error in updating task property due to :: %s", e.getMessage());
		}		
	}	
	
	/**
	 * isTaskReinitialized -  This method is used to check whether the property named 'IsReinitialize' is 'true' or 'false' for the given task module.
	 * @param propertyHandler - Bundle that consists of workflow properties for a task module.
	 * @return - true if the task needs to be reinitialized and false if it does not need to be
	 */
	public String isTaskReinitialized(IBISPropertyHandler propertyHandler) {
		String isReinitialize = "false";
		try {
			// A null handler raises an exception that is caught here, so the result is then the
			// string 'false'.
			if (propertyHandler.containsProperty("IsReinitialize")) {
				isReinitialize = propertyHandler.getProperty("IsReinitialize");
			}
		}
		catch (Exception e) {
			Tracer.debugf("propertyHandler: is null :: %s", e.getMessage());			
		}
		return isReinitialize;
	}
	
	public String getLatestTaskXslInput(String latestTaskId) {
		String xslInput = "";
		try {
			// Goes through the registered generator rather than this instance and reads the module
			// properties of the task. Any failure, or a missing xsl.input property, gives an empty
			// string.
			IBISTaskGenerator taskGenerator = ServerComponentRegistry.getInstance().getTaskGenerator();
			IBISPropertyHandler wfVariablesForTaskModule = taskGenerator.getPropertyHandlerForModule(latestTaskId);
			if (wfVariablesForTaskModule.containsProperty("xsl.input")) {
				xslInput = wfVariablesForTaskModule.getProperty("xsl.input");
			}
		}
		catch (Exception e) {
			Tracer.debugf("Error in getting getLatestTaskXslInput due to :: %s", e.getMessage());
		}
		return xslInput;
	}
	
	public String mergeTask(String old, String newXml) {
		
		try {
			// Copies Script and script elements from newXml into old. All script elements are
			// first removed from the old document; each new script is then placed just after the
			// '>' that follows a chosen occurrence of its parent's name in the old text. On any
			// exception the unchanged old string is returned.
			Node oldNode = XmlUtil.getDocument(new StringReader(old));
			Node newNode = XmlUtil.getDocument(new StringReader(newXml));
			
			if(oldNode != null) {
				List<Node> scriptListInOldDoc = oldNode.selectNodes("//Script | //script");  
				
				for(Node node : scriptListInOldDoc) {
					node.detach();
				}
			}			
			
			String parentElement = "";
			// Keyed by the script's XML text, so identical scripts collapse into one entry. The
			// value is 'n:::parent', where n counts matches of the parent name in the part of
			// newXml before the script.
			Map<String,String> scriptMapInNewDoc = new LinkedHashMap<String,String>();
			
			if(newNode != null) {
				List<Node> scriptListInNewDoc = newNode.selectNodes("//Script | //script");
				
				for(Node node : scriptListInNewDoc) {					
					parentElement = node.getParent().getName();
					int foundIndex = newNode.asXML().indexOf(node.asXML());
					String prefix = newXml.substring(0,foundIndex-1);
					int parentIndex = 0;
					Pattern p = Pattern.compile(parentElement);
					Matcher m = p.matcher(prefix);
					while (m.find()) {
						parentIndex++;
					}
					scriptMapInNewDoc.put(node.asXML(), parentIndex+":::"+parentElement);
				}				
			}
			
			List<String> newDocKeys = new ArrayList<String>(scriptMapInNewDoc.keySet());
			// Scripts are inserted last first. Each insertion point is looked up again on the
			// current text, so two scripts placed after the same '>' end up in their original
			// order.
			Collections.reverse(newDocKeys);
			String oldDocument = "";
			if (oldNode != null) {
				oldDocument = oldNode.asXML();
			}
			StringBuilder stringXml = new StringBuilder(oldDocument);
			
			// Insertion runs only if the old text contains the parent name of the last script
			// recorded. Otherwise old comes back with its scripts removed, and with no new scripts
			// the loop does nothing.
			if(oldDocument.contains(parentElement)) {				

				for(String strKey : newDocKeys) {
					StringBuilder scriptString = new StringBuilder(strKey);
					String indexParentMap = scriptMapInNewDoc.get(strKey);
					String[] parentIndexArray = indexParentMap.split(":::");
					int parentIndex = Integer.parseInt(parentIndexArray[0]);
					String parent = parentIndexArray[1];
					int index1 = StringUtils.ordinalIndexOf(stringXml.toString(),parent,parentIndex);

					for(int i = index1; i < stringXml.length() ; i++) {
						if(stringXml.charAt(i) == '>') {
							stringXml.insert(i+1, scriptString);
							break;
						}
					}
				}
			}
			old = stringXml.toString();		
			
		} catch(Exception e) {
			Tracer.debugf("Exception occured on merging xml's due to :: %s", e.getMessage());
		}		
		return old;
		
	}

	/**
	 *
	 * count number of user with same name which registered to portal server
	 *
	 * @param processId
	 * @param formName
	 * @param actionName
	 * @param workflowSystemProperties
	 * @param deleteFlag
	 * @param deletePortalUserName
	 * @return
	 */
	protected boolean updateLicenseForConcurrentPortalUser(String processId, String formName, String actionName,
														   IBISPropertyHandler workflowSystemProperties, boolean deleteFlag,
														   String deletePortalUserName) {

		Tracer.debug("updateLicenseForConcurrentPortalUser() before lock");
		
		// The whole read, check and write runs under the fair lock, so two callers cannot both
		// pass the limit check for the last free slot.
		this.myTaskLicenseLock.lock();

		try	{
			Tracer.debug("updateLicenseForConcurrentPortalUser: after lock");
			
			if (myMaxConcurrentPortalUser==0) {
				myMaxConcurrentPortalUser = IBISController.getMaxConcurrentPortalUser();
	        }

			String portalUserName = null;

			// The user is taken from ISPortalUser unless deletePortalUserName is given; that name
			// wins and also clears all of that user's forms below.
			if (workflowSystemProperties!=null && workflowSystemProperties.getProperty(ISPORTALUSER)!=null) {
				portalUserName = workflowSystemProperties.getProperty(ISPORTALUSER);
	        }

			if (deletePortalUserName!=null) {
				portalUserName = deletePortalUserName;
	        }

			// The map key is the process id for WebApp actions and the form name otherwise. A Form
			// action for form 'f1' stores the entry f1 -> f1.
			String key = processId;
			if (!actionName.equalsIgnoreCase(WEBAPP)) {
				key = formName;
	        }
			
			Tracer.debug("updateLicenseForConcurrentPortalUser: portalUserName=" + portalUserName + PROCESSID + processId + ", formName=" + formName + ", deletFlag=" + deleteFlag + ", deletePortalUserName=" + deletePortalUserName + ", actionName=" + actionName + ", key=" + key + ", myMaxConcurrentPortalUser=" + myMaxConcurrentPortalUser + ", myConcurrentPortalUserLicenseList.size()=" + taskAccess.countOfLoggedPortalUsers());

			if (portalUserName!=null) {
	        	boolean newPortalUser = false;
	        	String systemId = PORTAL + portalUserName + ")";	
	        	MapProperty userFormList = taskAccess.getPortalUserForms(portalUserName);

				// A user already registered is not checked against the limit again; the map is
				// cleared, has the key removed or gets the entry added.
				if (userFormList!=null) {
					if (deletePortalUserName!=null) {
						userFormList.clear();
	                }
					else {
						if (deleteFlag) {
							userFormList.removeProperty(key);
	                    }
						else {
							userFormList.setProperty(new StringProperty(key, formName));
	                    }
					}
					Tracer.debug("updateLicenseForConcurrentPortalUser: portalUser already registered, new userFormList.size()=" + userFormList.size());
				}
				else {
					// A new user counts against the limit: with a limit of 5 and 5 users logged
					// in, the sixth gets false and nothing is stored. A delete for an unregistered
					// user changes nothing.
					if (!deleteFlag) {
						if (taskAccess.countOfLoggedPortalUsers() >= myMaxConcurrentPortalUser) {							
							Tracer.debug("updateLicenseForConcurrentPortalUser: max concurrent portal user number reached");
							return false;
						}
						Tracer.debug("updateLicenseForConcurrentPortalUser: register new portalUser");
						userFormList = new MapProperty(PORTAL_USERS_FORMS);
						userFormList.setProperty(new StringProperty(key, formName));
						newPortalUser = true;
						
						IBISController.getInstance().getLoggerInstance().logsDAO.insertPortalConnection(systemId, IBISController.myServerVersion, System.currentTimeMillis());
	                }
	                else {
	                    Tracer.debug("updateLicenseForConcurrentPortalUser: userFormList is null, delete not necessary ...");
	                }
	            }

				// An emptied map unregisters the user and deletes its connection record. Otherwise
				// the map is stored back and the record's timestamp refreshed, except for a user
				// registered just above, whose record was inserted there.
				if(userFormList != null) {
					if(userFormList.isEmpty()) {
						taskAccess.removePortalUserForms(portalUserName);
						Tracer.debug("updateLicenseForConcurrentPortalUser: remove " + portalUserName);
						
						IBISController.getInstance().getLoggerInstance().logsDAO.deletePortalConnection(systemId);
						
					}
					else {
						taskAccess.putPortalUserForms(portalUserName, userFormList);
						if (!newPortalUser) {
							IBISController.getInstance().getLoggerInstance().logsDAO.updatePortalConnection(systemId, System.currentTimeMillis());
				    	}
				    }
			   }
	        }
			else {
				Tracer.debug("updateLicenseForConcurrentPortalUser: portalUserName == null, nothing to do");
	        }
	    }
		finally {
			this.myTaskLicenseLock.unlock();
			Tracer.debug("updateLicenseForConcurrentPortalUser: after unlock");
	    }
	    // True is returned for every case except the limit refusal, including deletes and a null
	    // user.
	    return true;
	}

	/**
	 *
	 * logout portal user from connection manager
	 *
	 * @param systemId
	 */
	public void logoutPortalUserFromConnectionManager(String systemId)
	{
		Tracer.debug("logoutPortalUserFromConnectionManager: systemId=" + systemId);
		if (systemId != null && systemId.startsWith(PORTAL)) {
			// 'portal(u1)' gives the user name 'u1'; any other id is ignored.
			String portalUserName = systemId.substring(PORTAL.length(), systemId.length() - 1);
			Tracer.debug("logoutPortalUserFromConnectionManager: portalUserName=" + portalUserName);

			MapProperty userFormList = taskAccess.getPortalUserForms(portalUserName);
			if (userFormList != null) {
				StringBuilder webFormList = null;
				for (String key : userFormList.getMapValue().keySet()) {
					String formName = userFormList.get(key).getStringValue();

					Tracer.debug("logoutPortalUserFromConnectionManager: key=" + key + ", formName=" + formName);
					// Each key of the user's form map is read as a numeric process id, and that
					// process's queue rows are fetched.
					Vector<QueueData> v = IBISController.getInstance().getLoggerInstance().logsDAO.getQueueLogData(Long.parseLong(key));
					for (QueueData data : v) {
						// Only waiting rows (status -10) of the Task Generator module count, and
						// only if their file name is tasks<sep>role<sep>...<form name>. The text
						// in between is kept as the web application id.
						if (data.getStatus() == -10 && "Task Generator".equals(data.getModuleType())) {
							String fileName = data.getFileName();
							Tracer.debug("logoutPortalUserFromConnectionManager: found fileName=" + fileName);
							String taskRoleString = "tasks" + File.separator + "role" + File.separator;

							if (fileName.startsWith(taskRoleString) && fileName.endsWith(formName)) {
								String webApplicationId = fileName.substring(taskRoleString.length(), fileName.length() - formName.length());
								// Builds a comma-separated list of webform@@@... names, the input
								// that logoutPortalUser parses.
								if(webFormList == null) {
									webFormList = new StringBuilder();
									webFormList.append(WEBFORM);
									webFormList.append(webApplicationId);
									webFormList.append(File.separator);
									webFormList.append(formName);
								}
								else {
									webFormList.append(",");
									webFormList.append(WEBFORM);
									webFormList.append(webApplicationId);
									webFormList.append(formName);
								}
							}
						}
					}
				}

				if (webFormList!=null) {
					logoutPortalUser(webFormList.toString(),portalUserName);
				}
			}

			// Read again because logoutPortalUser may already have emptied and removed the map.
			// Anything left is cleared in one call by passing the user as deletePortalUserName.
			userFormList = taskAccess.getPortalUserForms(portalUserName);
			if (userFormList != null) {
				Tracer.debug("logoutPortalUserFromConnectionManager: delete portalUserName in license cache");
				updateLicenseForConcurrentPortalUser("processIdObsolete", "formNameObsolete", WEBAPP, null, true, portalUserName);
			}
		}
	}

	/**
	 *
	 * logout portal user
	 *
	 * @param webFormList list of webforms to be deleted
	 * @param portalUserName user to logout
	 * @param errorFormNames list of webforms in the error queue
	 */
	public void logoutPortalUser(String webFormList, String portalUserName, String... errorFormNames) {
		Tracer.debug("logoutPortalUser(webFormList=" + webFormList + ", portalUserName=" + portalUserName + ")");

		// Every license update below runs with ISPortalUser set to this user, so this user's form
		// map is the one changed.
		IBISPropertyHandler workflowSystemProperties = new IBISPropertyHandler();
		workflowSystemProperties.setProperty(ISPORTALUSER, portalUserName);

		StringTokenizer st = new StringTokenizer(webFormList,",");

		while (st.hasMoreTokens()) {
			String processId = null;
			String formName = null;
			String webFormRoleName = null;
			// Tokens are web form object names, and the literal 'null' is skipped. With '/' as
			// separator, 'webform@@@clerk/f1.xml' gives form 'f1.xml' and role 'clerk'; the
			// process id comes from TaskObjectName.
			String objectName = st.nextToken();

			if(!objectName.equals("null")) {
				int indexFormName = objectName.lastIndexOf(File.separator);
				if (indexFormName!=-1) {
					formName = objectName.substring(indexFormName + 1, objectName.length());
				}
				webFormRoleName = getFormRole(objectName);
				TaskObjectName taskObj = new TaskObjectName(objectName);
                processId = taskObj.getProcessId();
                Tracer.debug("logoutPortalUser: formName=" + formName + PROCESSID + processId + ", webFormRoleName=" + webFormRoleName);

                // A token is released and its task deleted only when both a process id and a form
                // name were found.
                if (processId != null && formName != null) {
					updateLicenseForConcurrentPortalUser(processId, formName, WEBAPP, workflowSystemProperties, true, null);
                    deleteOneTaskForFormName(webFormRoleName, ROLE, formName, processId);
                }
            }
		}

		// errorFormNames[0] is a comma list of form names, mapped by their process ids;
		// Collectors.toMap throws if two forms share a process id. Entries of the user's form map
		// whose key equals one of those process ids are released, and their tasks are deleted.
		if (errorFormNames != null && errorFormNames.length > 0 && StringUtil.isSet(errorFormNames[0])) {
			Map<String, String> processIdMap = Arrays.asList(errorFormNames[0].split(","))
					.parallelStream()
					.collect(Collectors.toMap(formName -> bind(TaskObjectName::new, formName).get().getProcessId(), formName -> formName));
			taskAccess.getPortalUserForms(portalUserName).getMapValue().entrySet().parallelStream()
					.filter(entry -> processIdMap.keySet().contains(entry.getKey()))
					.forEach(entry -> {
								String pId = entry.getKey();
								String formName = entry.getValue().getStringValue();
								updateLicenseForConcurrentPortalUser(pId, formName, WEBAPP, workflowSystemProperties, true, null);
								String webFormRoleName = null;
								webFormRoleName = getFormRole(processIdMap.get(pId));
								deleteOneTaskForFormName(webFormRoleName, ROLE, formName, pId);
							}
					);
		}
	}

	/**
	 * Turns a function and its argument into a deferred Supplier; used to build one TaskObjectName
	 * per form name.
	 */
	protected <T, R> Supplier<R> bind(Function<T, R> fn, T val) {
		return () -> fn.apply(val);
	}

	/**
	 * Returns the text between the first @@@ and the first path separator, or null when either one
	 * is absent.
	 */
	private String getFormRole(String completeFormName) {
		String webFormRoleName = null;
		int indexRoleNameBegin = completeFormName.indexOf("@@@");
		int indexRoleNameEnd = completeFormName.indexOf(File.separator);

		if (indexRoleNameBegin != -1 && indexRoleNameEnd != -1) {
			webFormRoleName = completeFormName.substring(indexRoleNameBegin + 3, indexRoleNameEnd);
		}
		return webFormRoleName;
	}

    //**************************************************************
	//* set methods
	//**************************************************************

	/**
	 * get input message for a task
	 *
	 * @param formName
	 * @return
	 */
	public Document getInputMessageForTask(String formName) {
		Tracer.debug("getInputMessageForTask(formName=" + formName);

		Document document = null;
		try {
            // Reads the stored <form>@@@.input message. Any failure is logged and null is
            // returned.
            document = XmlUtil.getDocument(IBISCore.getAACExecutionDataFacade().getWaitInputStream(formName + ATATATINPUT));
	    } catch(Exception ex) {
			Tracer.error("getInputMessageForTask: exception caught ...", ex);
		}

		return document;
	}

	/**
	 * set task input message
	 *
	 * @param userName
	 * @param unitName
	 * @param formName
	 * @param newInputMessage
	 * @param regenerateFormular
	 * @param isSynchronousExecMode
	 * @throws VelnonexException
	 */
	@SuppressWarnings("UnusedDeclaration")
    public void setInputMessageForTask(String userName, String unitName, String formName, Element newInputMessage, boolean regenerateFormular, boolean isSynchronousExecMode) throws VelnonexException
	{
		Tracer.debug("setInputMessageForTask(formName=" + formName + ", regenerateFormular=" + regenerateFormular + ")");

		// The stored input message must exist, or an exception carrying the key is thrown. An
		// element without child elements is ignored, and only its first child element is used as
		// the new message.
		if (!IBISCore.getAACExecutionDataFacade().existsWaitStream(formName + ATATATINPUT)) {
			throw new VelnonexException("TGInternalServerErrorMissingForm", formName + ATATATINPUT);
		}

		if(newInputMessage==null || newInputMessage.elements()==null || newInputMessage.elements().isEmpty()) {
			Tracer.debug("setInputMessageForTask: nothing to do, invalid newInputMessage ...");
			return ;
		}

		try {
			// Regeneration reruns form processing with the new message, using the module
			// properties of the tagged version when a tag is known and the head version otherwise.
			// The result is saved as task data and a modification event is published. Nothing
			// happens without stored .wfsp variables or a known module.
			if (regenerateFormular) {
				boolean wfspExists = IBISCore.getAACExecutionDataFacade().existsWaitVariables(formName + WFSP);
		        if (wfspExists) {
			        IBISPropertyHandler workflowSystemProperties = IBISCore.getAACExecutionDataFacade().getWaitVariables(formName + WFSP);
		            String processId = workflowSystemProperties.getProperty(ISPROCESSID);
		            String moduleName = workflowSystemProperties.getProperty(ISMODULENAME);
		            String tagName = workflowSystemProperties.getProperty(ISTAGNAME);

		            GlobalModuleData moduleData = null;
		            if (tagName!=null) {
		            	moduleData = IBISController.getInstance().getWorkflowEngine().getVersionEngine().getModuleDataForTag(moduleName, tagName);
		            }
		            if (moduleData==null) {
		            	moduleData = IBISController.getInstance().getWorkflowEngine().getModuleData(moduleName);
		            }

		            if (moduleData!=null) {
		            	IBISPropertyHandler propertyHandler;

		            	if (moduleData.isHeadVersion()) {
	    	            	propertyHandler = IBISCore.getAACModelDataFacade().getModuleProperties(moduleData.getModuleNameObject());
	  			    	}
	  			    	else {
	  			    		propertyHandler = IBISCore.getAACModelDataFacade().getModulePropertiesForVersion(moduleData.getModuleNameObject(), moduleData.getVersion(), true);
	  			    	}			            	
		            	new ProcessFormRequest().processRequest(processId, formName, XmlUtil.documentToInputStream((Node)newInputMessage.elements().get(0)), null, true, false, false, workflowSystemProperties, propertyHandler, "Form", false, unitName, isSynchronousExecMode);
						setTaskData(formName, IBISCore.getAACExecutionDataFacade().getWaitInputStream(formName));

						ServerComponentRegistry.getInstance().getEventManager().publishEvent(new EventData("TaskEvent", "ObjectModification", moduleName, formName, userName, unitName, ClientUID.undefinedClientUID()));
					}
		            else {
		            	Tracer.debug("setInputMessageForTask: moduleData==null");
		            }
		        }
			}
			else {
				// Without regeneration, only the stored input message is overwritten with the
				// first child element.
				XmlUtil.documentToOutputStream((Node)newInputMessage.elements().get(0), IOFactory.createIoTask().openOutputStream(formName + ATATATINPUT));
			}
		}
		catch(Exception ex) {
			Tracer.error("setInputMessageForTask", ex);
		}
	}

	/**
	 *
	 * check if portal user has a permission
	 *
	 * @param objectName
	 * @return
	 * @throws VelnonexException
	 */
	@SuppressWarnings("UnusedDeclaration")
    public String hasPortalPermission(String objectName) throws VelnonexException {
		Tracer.debug("hasPortalPermission(objectName=" + objectName + ")");

		String returnXMLString = "false";
		try {
			// objectName has the form user@@@permission. Without @@@ the answer is 'false'; errors
			// are logged and rethrown wrapped.
			int index = objectName.indexOf("@@@");
			if (index!=-1) {
				String portalUserId = objectName.substring(0,index);
				String permissionName = objectName.substring(index+3);

				boolean hasPermission = PermissionSystemFactory.getInstance().newInterface().hasPermission(null, portalUserId, permissionName, null);
				if (hasPermission) {
					returnXMLString = "true";
	            }
	        }
		}
		catch(Exception ex) {
			Tracer.error("hasPortalPermission: exception caught ...", ex);
			throw new VelnonexException("",ex);
		}
		Tracer.debug("hasPortalPermission: return=" + returnXMLString);

		return returnXMLString;
	}

	/**
	 *
	 * get all portal roles
	 *
	 * @return
	 * @throws VelnonexException
	 */
	@SuppressWarnings("UnusedDeclaration")
    public String getPortalRoleList(String tenant) throws VelnonexException {
		Tracer.debug("getPortalRoleList()");
		try {
			List<String> roleList = ProcessUserSystemFactory.getInstance().newInterface(tenant).getAllRoles();
            return encodeRolesAsXML(roleList);
		}
		catch(Exception ex) {
			Tracer.error("getPortalRoleList: exception caught ...", ex);
			throw new VelnonexException("",ex);
		}
	}

	/**
	 *
	 * get all portal roles for user
	 *
	 * @param portalUsernameID
	 * @return
	 * @throws VelnonexException
	 */
	@SuppressWarnings("UnusedDeclaration")
    public String getPortalRolesForUser(String portalUsernameID, String tenant) throws VelnonexException {
		Tracer.debug("getAllPortalRolesForUserList()");
		try {
			List<String> roleList = ProcessUserSystemFactory.getInstance().newInterface(tenant).getAllRolesForUser(portalUsernameID);
            return encodeRolesAsXML(roleList);
		}
		catch(Exception ex) {
			Tracer.error("getPortalRolesForUserList: exception caught ...", ex);
			throw new VelnonexException("",ex);
		}
	}

	/**
	 *
	 * create XML document for role list
	 *
	 * @param roleList
	 * @return
	 * @throws Exception
	 */
	private String encodeRolesAsXML(List<String> roleList) throws Exception {
        // Produces <PortalRoleList version=...><Role name=.../>...</PortalRoleList> and decodes
        // the bytes with the configured server encoding.
        Document returnDocument = DocumentHelper.createDocument();
        Element returnRootNode = returnDocument.addElement("PortalRoleList").addAttribute("version", MY_VERSION);
        for (String aRole : roleList) {
            returnRootNode.addElement("Role").addAttribute("name", aRole);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XMLWriter writer = new XMLWriter(baos, XmlUtil.createDefaultFormat());
        writer.write(returnDocument);
        writer.flush();
        return baos.toString(ServerConfiguration.getServerEncoding());
	}

	/*************************************************************
	 *  calls for delete task
	 *************************************************************/

	private void deleteWFSPFile(String formularName)
	{
		Tracer.debug("deleteWFSPFile(...)");

		try {
	    	// Removes the <form>.wfsp variables if present; errors are only logged.
	    	boolean wfspExists = IBISCore.getAACExecutionDataFacade().existsWaitVariables(formularName + WFSP);
	        if (wfspExists) {
				IBISCore.getAACExecutionDataFacade().removeWaitVariables(formularName + WFSP, null);
				Tracer.debugf("deleteWFSPFile: Task WFSP file '%s.wfsp' deleted", formularName);
			}
	      	else {
	      		Tracer.debugf("deleteWFSPFile: Task WFSP file '%s.wfsp' does not exist", formularName);
	      	}
		}
		catch(Exception ex) {
			Tracer.warn("deleteWFSPFile", ex);
		}
	}

	protected void deleteFormularFiles(String formularName)
	{
		try {
			// Removes the form stream and its input and output streams. An exception on one
			// removal skips the later ones and is only logged.
			IBISCore.getAACExecutionDataFacade().removeWaitStream(formularName, null);
			IBISCore.getAACExecutionDataFacade().removeWaitStream(formularName + ATATATINPUT, null);
			IBISCore.getAACExecutionDataFacade().removeWaitStream(formularName + "@@@.output", null);
			Tracer.debug(formularName + "... @@@.input ... @@@.output in Cache deleted");
		} catch(Exception ex) {
			Tracer.warn("deleteFormularFiles; formularName=" + formularName, ex);
		}
	}

	/**
	 * Writes a waiting row for the form. The size is the stored stream size, or fileSize when
	 * positive if the stream is absent or unreadable. The next start comes from the cron job for
	 * timeoutKey when given, else parmNextStartTime. workflowSystemProperties must be non-null and
	 * processId numeric.
	 */
	protected void insertWaitingInQM(String processId, String workflowName, String moduleName, String moduleId, String userName, String formularName, String globalProcessId, String timeoutKey, long parmNextStartTime, long fileSize, IBISPropertyHandler workflowSystemProperties) {
		long qmFileSize = 0;

		if (IBISCore.getAACExecutionDataFacade().existsWaitStream(formularName)) {
			try {
				qmFileSize = IBISCore.getAACExecutionDataFacade().getWaitStreamSize(formularName);
			}
			catch (Exception ex) {
				Tracer.warn("insertWaitingInQM: error getting stream size for key " + formularName, ex);
				if (fileSize > 0) {
					qmFileSize = fileSize;
				}
			}
		} else if (fileSize > 0) {
			qmFileSize = fileSize;
		}

		long nextStartLong;
		if(timeoutKey != null) {
    		nextStartLong = IBISController.getInstance().getCronJobInstance().getNextStart(moduleName, processId, moduleId, timeoutKey);
    	} else {
            nextStartLong = parmNextStartTime;
        }

	    Tracer.debug("insertWaitingInQM: insert task in QM; " + formularName);
        String tagName = workflowSystemProperties.getProperty("ISTagName");

    	IBISController.getInstance().getLoggerInstance().logsDAO.insertWaiting(globalProcessId, Long.parseLong(processId), workflowName,
                moduleName + "(" + moduleId + ")", tagName, System.currentTimeMillis(),
                nextStartLong, formularName, qmFileSize, IBISLogging.prepareUserNameForLogging(moduleName, userName), workflowSystemProperties);
	}

	protected void deleteWaitingInQM(String processId, String formularName) {
		Tracer.debug("deleteWaitingInQM(processId=" + processId + " formularName=" + formularName + ")");

		/* 1-delete from connection manager */
		int deletedItems = IBISController.getInstance().getLoggerInstance().logsDAO.deleteWaiting(Long.parseLong(processId),formularName);

		/* 2-delete from connection manager */
		if(deletedItems == 0) {
			// Fallback when no row matched the bare form name. Rows stored under a path are
			// matched by the prefix 'tasks' and the suffix form name, for example
			// tasks/role/clerk/<form>.
			ArrayList<String> tmpFileNameList = IBISController.getInstance().getLoggerInstance().logsDAO.getFileNames(Long.parseLong(processId));

			for(int cnt=0; cnt<tmpFileNameList.size(); cnt++) {
				String tmpFileName = tmpFileNameList.get(cnt);
				Tracer.debug(cnt + ".) deleteWaitingInQM 2-found files in QM=" + tmpFileName);

				if(tmpFileName.startsWith(TASKS) && tmpFileName.endsWith(formularName)) {
					Tracer.debug("deleteWaitingInQM: 2-delete task in QM=" + tmpFileName);
					IBISController.getInstance().getLoggerInstance().logsDAO.deleteWaiting(Long.parseLong(processId),tmpFileName);
				}
			}
		}
	}

	/*************************************************************
	 * process methods
	 *************************************************************/

	/**
	 * process services
	 *
	 * @param userName
	 * @param propertyHandler
	 * @param inputStream
	 * @param processId
	 * @param workflowName
	 * @param moduleName
	 * @param moduleId
	 * @param outputStream
	 * @param isTimeoutRetry
	 * @param isResponseCall
	 * @param isTestMode
	 * @param globalProcessId
	 * @param workflowSystemProperties
	 * @param timeoutKey
	 * @param alreadyProcessedTasks
	 * @param responseRoleName
	 * @param currentRunningProcessId
	 * @param isSynchronousExecMode
	 * @param watchOrTestWorkflowMode
	 * @return
	 * @throws VelnonexException
	 */
	public String processTask(String userName, IBISPropertyHandler propertyHandler, InputStream inputStream, String processId, String workflowName, String moduleName, String moduleId, OutputStream outputStream, boolean isTimeoutRetry, boolean isResponseCall, boolean isTestMode, String globalProcessId, IBISPropertyHandler workflowSystemProperties, String timeoutKey, Map<String, Integer> alreadyProcessedTasks, String responseRoleName, String currentRunningProcessId, String wfThreadName, boolean isSynchronousExecMode, boolean watchOrTestWorkflowMode) throws VelnonexException {
		// Packs the separate arguments into four property groups and hands them to a new
		// ProcessTask; only the timeout key is set among the updating properties.
		TaskBasicProperties taskBasicProperties = initTaskBasicProperties(userName, workflowName, moduleName, moduleId, wfThreadName);
		TaskUpdatingProperties taskUpdatingProperties = initTaskUpdatingProperties(timeoutKey);
		TaskProcessProperties taskProcessProperties = initTaskProcessProperties(processId, globalProcessId, currentRunningProcessId);
		TaskBooleanProperties taskBooleanProperties = initTaskBooleanProperties(isTimeoutRetry,isResponseCall,isTestMode, isSynchronousExecMode, watchOrTestWorkflowMode);

		ProcessTask processTask = new ProcessTask(ibisRootDir, taskAccess, taskBasicProperties, taskUpdatingProperties, taskProcessProperties, taskBooleanProperties, propertyHandler, workflowSystemProperties);

		return processTask.process(inputStream, outputStream, alreadyProcessedTasks, responseRoleName);
	}

	private TaskBooleanProperties initTaskBooleanProperties(boolean isTimeoutRetry, boolean isResponseCall, boolean isTestMode, boolean isSynchronousExecMode, boolean watchOrTestWorkflowMode) {
		TaskBooleanProperties taskBooleanProperties = new TaskBooleanProperties();
		taskBooleanProperties.setTimeoutRetry(isTimeoutRetry);
		taskBooleanProperties.setResponseCall(isResponseCall);
		taskBooleanProperties.setTestMode(isTestMode);
		taskBooleanProperties.setSynchronousExecMode(isSynchronousExecMode);
		taskBooleanProperties.setWatchOrTestWorkflowMode(watchOrTestWorkflowMode);

		return taskBooleanProperties;
	}

	private TaskProcessProperties initTaskProcessProperties(String processId, String globalProcessId, String currentRunningProcessId) {
		TaskProcessProperties taskProcessProperties = new TaskProcessProperties();
		taskProcessProperties.setProcessId(processId);
		taskProcessProperties.setGlobalProcessId(globalProcessId);
		taskProcessProperties.setCurrentRunningProcessId(currentRunningProcessId);
		return taskProcessProperties;
	}

	private TaskUpdatingProperties initTaskUpdatingProperties(String timeoutKey) {
		TaskUpdatingProperties taskUpdatingProperties = new TaskUpdatingProperties();
		taskUpdatingProperties.setTimeoutKey(timeoutKey);
		return taskUpdatingProperties;
	}

	private TaskBasicProperties initTaskBasicProperties(String userName, String workflowName, String moduleName, String moduleId, String wfThreadName) {
		TaskBasicProperties taskBasicProperties = new TaskBasicProperties();
		taskBasicProperties.setUserName(userName);
		taskBasicProperties.setWorkflowName(workflowName);
		taskBasicProperties.setModuleName(moduleName);
		taskBasicProperties.setWfThreadName(wfThreadName);
		taskBasicProperties.setModuleId(moduleId);
		return taskBasicProperties;
	}

	/**
	 * this method will delegate tasks
	 *
	 * "info" attribute in response.xml element "Delegation"
	 *
	 * @param userName
	 * @param formularName
	 * @param parmRoleName
	 * @param parmTaskType
	 * @param targetUnits
	 * @param info
	 */
	public void doTaskDelegation(String userName, String formularName, String parmRoleName, String parmTaskType, List<Element> targetUnits, String info)
	{
		Tracer.debug("doTaskDelegation(formularName=" + formularName + ", parmRoleName=" + parmRoleName + PARMTASKTYPE + parmTaskType + ", targetUnits=" + targetUnits + ", info=" + info + ")");

        Task delegationOrgTask = null;
        if (parmRoleName == null || parmTaskType == null) {
        	// A missing role name or task type is filled from the stored task, which is also
        	// passed on when the new task is created.
        	delegationOrgTask = taskHandler.getTask(formularName);

        	if (delegationOrgTask!=null) {
        		if (parmRoleName == null) {
        			parmRoleName = taskHandler.getUnitNameForTask(delegationOrgTask);
        		}
        		if (parmTaskType == null) {
        			parmTaskType = taskHandler.getUnitTypeForTask(delegationOrgTask);
        		}
        		Tracer.debug("doTaskDelegation: (DB) parmRoleName=" + parmRoleName + " parmTaskType=" + parmTaskType);
        	}
        }
		
		String actionName = "Form";
		String processId = "0";

		long currentTime = System.currentTimeMillis();
		Date currentDate = new Date(currentTime);

		ListProperty delegatedToListUsers = new ListProperty("Users");
		ListProperty delegatedToListRoles = new ListProperty("Roles");
		ListProperty delegatedToListUnits = new ListProperty("Units");
		ListProperty delegatedToList = new ListProperty(DELEGATEDTO);

		IBISPropertyHandler wfVariables = null;

		// Targets are sorted by name before anything else, and the first in sorted order receives
		// the new task.
		List<TaskDelegationUnit> sortedListTdu = parseTargetUnitXmlStructureAndBuildSortedList(targetUnits, delegatedToListUsers, delegatedToListRoles, delegatedToListUnits);

		Element originalTask = getTaskAsElement(formularName);
		// An unknown task returns before any backup, delete or insert happens.
		if (originalTask==null) {
			Tracer.debug("doTaskDelegation: original task not found, nothing to do ...");
			return ;
		}

		OrgTaskForDelegation orgTaskDel = new OrgTaskForDelegation(originalTask);
		// The Delegation element records info, user and date on the task element that later
		// becomes the new task.
		originalTask.addElement("Delegation").addAttribute("info", info).addAttribute(USER, userName).addAttribute("date", TimestampValidatorUtil.getDateFormatted(currentDate));
		processId = orgTaskDel.getProcessIdFromOriginalTask();
		actionName = orgTaskDel.getActionFromOriginalTask();

		long taskTimeoutSeconds = determineTaskTimeout(currentTime, originalTask);
		
		prepareOrgTask(parmRoleName, parmTaskType, sortedListTdu, orgTaskDel);

		// Backups under the .delegated keys are written before the old entries are deleted; the
		// finally block copies them back under the original keys.
		wfVariables = delegatePreviousTask(formularName, delegatedToList, wfVariables, delegatedToListUsers, delegatedToListRoles, delegatedToListUnits);

		String newFormularName;
		try {
			Tracer.log("initialize readWorkflowName, readModuleName, readModuleId, readGlobalId");
			// Reads the waiting row of the original task (no insert, since updateInQM is false) to
			// learn workflow, module and global id before that row is deleted.
			QueueData queueData = insertWaitingForDelegation(processId, formularName, userName, null, false);
			String readWorkflowName = "";
			String readModuleName = "";
			String readModuleId = "";
			String readGlobalProcessId = "";
			
			if (queueData != null) {
				readWorkflowName = queueData.getWorkflowName();
				String readModuleNameAndId = queueData.getModuleNameAndId();
				readModuleName = IBISFileHandler.getModuleNameFromFileName(readModuleNameAndId);	
				readModuleId = IBISFileHandler.getModuleIdFromFileName(readModuleNameAndId);
				readGlobalProcessId = queueData.getGlobalPId();
				Tracer.log("initialize readWorkflowName, readModuleName, readModuleId, readGlobalId" + readWorkflowName + readModuleName + readModuleId + readGlobalProcessId);
			}

	          deleteWaitingInQM(processId, formularName);
	          
	          // Task data is read before the old entry is deleted and written back afterwards
	          // under the original id. WebApp actions have no stored data, so they skip both
	          // steps.
	          ByteArrayOutputStream tmpOs = new ByteArrayOutputStream();
	          if (!actionName.equalsIgnoreCase(WEBAPP)) {
	        	  getTaskData(formularName, tmpOs);
          	  }

              /* remove old task entry and create the entry for the first delegation target */
	          deleteOldTaskEntriesForDelegation(parmTaskType, parmRoleName, formularName, userName, processId, actionName, readModuleName, readModuleId);
              newFormularName = updateTaskListForFirstUnit(userName, formularName, delegationOrgTask, actionName, processId, sortedListTdu, originalTask, orgTaskDel, taskTimeoutSeconds, readWorkflowName, readModuleName, readModuleId, readGlobalProcessId);

              /* restore the task data read before the delegation */
	          
	          if (!actionName.equalsIgnoreCase(WEBAPP) && tmpOs.size()>0) {
              	setTaskData(formularName, new ByteArrayInputStream(tmpOs.toByteArray()));
	          }
	          
              // Writes a waiting row for the new form name, copying values from the original row.
              // When no original row was found, the call only scans and inserts nothing.
              insertWaitingForDelegation(processId, newFormularName, userName, queueData, true);
              logTaskDelegationToAuditLog(userName, currentTime, wfVariables);
	        }
	        catch (Exception ex) {
	            Tracer.error("doTaskDelegation", ex);
	        } finally {
                try {
                    // Runs even after a failure, so the original keys get their data back from the
                    // backups.
                    refreshTaskStreamsForDelegation(formularName);
                }
                catch (Exception ex) {
                    Tracer.warn("doTaskDelegation: exception in finally block", ex);
                }
            }
	}

    /**
     * Copies each .delegated backup back to its original key, then removes all backups. Because
     * copying comes first, a copy that throws leaves its backup in place.
     */
    private void refreshTaskStreamsForDelegation(String formularName) throws VelnonexException, IOException {
        ExecutionDataFacade edf = IBISCore.getAACExecutionDataFacade();
        if(edf.existsWaitStream(formularName + DELEGATED)) {
            IBISFileHandler.saveFile(edf.getWaitInputStream(formularName + DELEGATED), edf.getWaitOutputStream(formularName, null, false));
        }
        if(edf.existsWaitVariables(formularName + WFSP_DELEGATED)) {
            edf.setWaitVariables(formularName, edf.getWaitVariables(formularName + WFSP_DELEGATED), null, false);
        }
        if(edf.existsWaitStream(formularName + INPUT_DELEGATED)) {
            IBISFileHandler.saveFile(edf.getWaitInputStream(formularName + INPUT_DELEGATED), edf.getWaitOutputStream(formularName + ATATATINPUT, null, false));
        }
        if (edf.existsWaitStream(formularName + DELEGATED)) {
            edf.removeWaitStream(formularName + DELEGATED, null);
        }
        if (edf.existsWaitVariables(formularName + WFSP_DELEGATED)) {
            edf.removeWaitVariables(formularName + WFSP_DELEGATED, null);
        }
        if (edf.existsWaitStream(formularName + INPUT_DELEGATED)) {
            edf.removeWaitStream(formularName + INPUT_DELEGATED, null);
        }
    }

    private void logTaskDelegationToAuditLog(String userName, long currentTime, IBISPropertyHandler wfVariables) {
        // An audit entry is written only when the variables carry the hidden TaskAuditLogID. The
        // acting user comes from ISUserName, or from userName when that property is absent.
        if (wfVariables != null) {
            String taskAuditLogID = wfVariables.getProperty("_hidden.TaskAuditLogID");
            if (taskAuditLogID != null) {
                String tmpISUserName = wfVariables.getProperty("ISUserName");
                if (tmpISUserName == null) {
                    tmpISUserName = userName;
                }
                Tracer.debug("doTaskDelegation: taskAuditLogID=" + taskAuditLogID);
                IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogDelegateTask", taskAuditLogID + " (" + userName + ")", currentTime, true, "", tmpISUserName, "");
            } else {
                Tracer.debug("doTaskDelegation: taskAuditLogID == null, audit logging not possible");
            }
        }
    }

    private String updateTaskListForFirstUnit(String userName, String taskId, Task delegationOrgTask, String actionName, String processId,
                                 List<TaskDelegationUnit> sortedListTdu, Element originalTask, OrgTaskForDelegation orgTaskDel, long taskTimeoutSeconds, String readWorkflowName, String readModuleName, String readModuleId, String readGlobalProcessId) throws Exception {
        String newFormularName = null;
        // Only the first target in sorted order gets a task; an empty target list returns null and
        // creates nothing.
        if (sortedListTdu.isEmpty())
            return newFormularName;

        TaskDelegationUnit tdu = sortedListTdu.get(0);
        Tracer.debug("doTaskDelegation: delegationName=" + tdu.delegationName + TASKTYPE + tdu.taskType);

        boolean createTimeoutForDelegatedTask = doDelegateChangeOriginalTaskXmlRepresentation(orgTaskDel, tdu);

        StringBuffer formularDBIdStringBuffer = new StringBuffer();

        TaskBasicProperties taskBasicProperties = setBasicProperties(userName, readWorkflowName, readModuleName, readModuleId);
        TaskBooleanProperties taskBooleanProperties = setBooleanProperties();
        // The timeout key is built from the target's type and name and the original task id, for
        // example 'role@@@clerk@@@42'.
        TaskUpdatingProperties taskUpdatingProperties = setUpdatingProperties(taskId, tdu.delegationName,
                actionName, taskTimeoutSeconds, tdu.taskType + "@@@" + tdu.delegationName + "@@@" + taskId, tdu.taskType);
        TaskProcessProperties taskProcessProperties = setProcessProperties(processId, readGlobalProcessId);

        addEntryToTaskList(taskBasicProperties, taskUpdatingProperties, taskBooleanProperties, taskProcessProperties,
                null, false, false, false, null,
                null, originalTask , null, null,createTimeoutForDelegatedTask, formularDBIdStringBuffer, delegationOrgTask, null, false, false);
        // The id of the new task comes back through the buffer filled in addEntryToTaskList.
        newFormularName = formularDBIdStringBuffer.toString();
        Tracer.debug("Form request in DB, use DBId as formularName=" + taskId);
        return newFormularName;
    }

    private TaskBasicProperties setBasicProperties(String userName, String readWorkflowName, String readModuleName, String readModuleId) {
        TaskBasicProperties taskBasicProperties = new TaskBasicProperties();

        taskBasicProperties.setUserName(userName);
        taskBasicProperties.setWorkflowName(readWorkflowName);
        taskBasicProperties.setModuleName(readModuleName);
        taskBasicProperties.setModuleId(readModuleId);

        return taskBasicProperties;
    }

    private TaskProcessProperties setProcessProperties(String processId, String readGlobalProcessId) {
        TaskProcessProperties taskProcessProperties = new TaskProcessProperties();

        taskProcessProperties.setProcessId(processId);
        taskProcessProperties.setGlobalProcessId(readGlobalProcessId);

        return taskProcessProperties;
    }

    private TaskUpdatingProperties setUpdatingProperties(String taskId, String roleName, String actionName, long taskTimeoutSeconds, String timeoutKey, String taskType) {
        TaskUpdatingProperties taskUpdatingProperties = new TaskUpdatingProperties();

        taskUpdatingProperties.setTaskId(taskId);
        taskUpdatingProperties.setRoleName(roleName);
        taskUpdatingProperties.setActionName(actionName);
        taskUpdatingProperties.setTaskTimeoutSeconds(taskTimeoutSeconds);
        taskUpdatingProperties.setTimeoutKey(timeoutKey);
        taskUpdatingProperties.setReferenceTasks(null);
        taskUpdatingProperties.setTaskType(taskType);
        taskUpdatingProperties.setTaskStartDate(null);

        return taskUpdatingProperties;
    }

    private TaskBooleanProperties setBooleanProperties() {
        TaskBooleanProperties taskBooleanProperties = new TaskBooleanProperties();

        // Only test mode is set explicitly; every other flag keeps its default.
        taskBooleanProperties.setTestMode(false);

        return taskBooleanProperties;
    }

    private List<TaskDelegationUnit> parseTargetUnitXmlStructureAndBuildSortedList(List<Element> targetUnits,
                    ListProperty delegatedToListUsers, ListProperty delegatedToListRoles, ListProperty delegatedToListUnits) {

        List<TaskDelegationUnit> listTdu = new ArrayList<TaskDelegationUnit>();

        // Element name orgPerson gives type user and orgUnit gives unit, with the name matched
        // ignoring case; anything else stays role. Each name is recorded in the matching list for
        // the DelegatedTo property, and targets without a name are still kept and sort last.
        for(int cnt1=0; cnt1 < targetUnits.size(); cnt1++) {
            TaskDelegationUnit tdu = new TaskDelegationUnit();

            Element element = targetUnits.get(cnt1);
            Attribute nameAttribute = element.attribute("name");
            if (nameAttribute!=null) {
                tdu.delegationName = nameAttribute.getText();
            }

            Attribute actionAttribute = element.attribute("action");
            if (actionAttribute!=null && nameAttribute!=null) {
            	
                tdu.actionName = nameAttribute.getText();
            }
            if(element.getName().equalsIgnoreCase("orgPerson")) {
                tdu.taskType = USER;
                if (tdu.delegationName!=null) {
                    delegatedToListUsers.addProperty(new StringProperty(tdu.delegationName,""));
                }
            } else if (element.getName().equalsIgnoreCase("orgUnit")) {
                tdu.taskType = UNIT;
                if (tdu.delegationName!=null) {
                    delegatedToListUnits.addProperty(new StringProperty(tdu.delegationName,""));
                }
            } else {
                /* default action is role */
                if (tdu.delegationName!=null) {
                    delegatedToListRoles.addProperty(new StringProperty(tdu.delegationName,""));
                }
            }

            listTdu.add(tdu);
        }
        /* sort target units by delegation name */
        Collections.sort(listTdu);

        return listTdu;
    }

    private long determineTaskTimeout(long currentTime, Element orginalTask) {
        String expirationTimeString = "0";
        long taskTimeoutSeconds = 0;
        
        // The expiration attribute is an epoch time in milliseconds. An expiration 60,000 ms ahead
        // gives 60 seconds; a missing attribute parses as '0', giving a large negative value;
        // unparseable text gives 3600.
        Attribute expirationAttribute = orginalTask.attribute("expiration");
        if (expirationAttribute!=null)
            expirationTimeString = expirationAttribute.getText();

        try {
            long taskTimeoutExpiration = Long.parseLong(expirationTimeString);
            taskTimeoutSeconds = (taskTimeoutExpiration-currentTime)/1000;
        }
        catch (Exception ex) {
            /* preset timeout could corrupted ... */
            Tracer.debug("doTaskDelegation: wrong timeout format ...", ex);
            taskTimeoutSeconds = 3600; /* default timeout 1 hour */
        }
        
        return taskTimeoutSeconds;
    }

    private void prepareOrgTask(String parmRoleName, String parmTaskType, List<TaskDelegationUnit> sortedListTdu, OrgTaskForDelegation orgTaskDel) {
        // The first target in sorted order always becomes orgTask. Each later target adds to
        // refTaskString, joined by @@@: a target equal to the original unit adds the current
        // orgTask and then becomes orgTask itself, and any other target adds its own type###name.
        // Example: targets A and B (roles) with original B give orgTask role###B and refTasks
        // role###A.
        for(int i = 0; i < sortedListTdu.size(); i++) {
            TaskDelegationUnit tdu = sortedListTdu.get(i);
            Tracer.debug("doTaskDelegation: check org/refTasks delegationName=" + tdu.delegationName + TASKTYPE + tdu.taskType);

            if (orgTaskDel.orgTaskString != null) {
            	orgTaskDel.refTaskString = orgTaskDel.refTaskString == null ? "" : orgTaskDel.refTaskString + "@@@";
            }

                if(parmRoleName.equalsIgnoreCase(tdu.delegationName) && parmTaskType.equalsIgnoreCase(tdu.taskType)) {
                    /* found initial task */
                    Tracer.debug("doTaskDelegation: set orgTask for initialTask");
                    if (orgTaskDel.orgTaskString!=null) {
                    	orgTaskDel.refTaskString = orgTaskDel.refTaskString + orgTaskDel.orgTaskString;
                    }
                } else {
                    Tracer.debug("doTaskDelegation: set orgTask for first found delegation target");
                    if (orgTaskDel.orgTaskString!=null) {
                    	orgTaskDel.refTaskString = orgTaskDel.refTaskString + tdu.taskType + "###" + tdu.delegationName ; /* ....###delegationName */
                        continue;
                    }
                }

            orgTaskDel.orgTaskRoleName = tdu.delegationName;
            orgTaskDel.orgTaskType = tdu.taskType;
            orgTaskDel.orgTaskString = tdu.taskType + "###" + tdu.delegationName; /* type###delegationName */
        }
        Tracer.debug("doTaskDelegation: orgTaskRoleName=" + orgTaskDel.orgTaskRoleName + ", orgTaskType=" + orgTaskDel.orgTaskType + ", orgTaskString=" + orgTaskDel.orgTaskString + ", refTaskString=" + orgTaskDel.refTaskString);
    }

    private IBISPropertyHandler delegatePreviousTask(String formularName, ListProperty delegatedToList,
             IBISPropertyHandler wfVariables, ListProperty delegatedToListUsers,
                        ListProperty delegatedToListRoles, ListProperty delegatedToListUnits) {

        /* copy data to .delegated files */
        ExecutionDataFacade edf = IBISCore.getAACExecutionDataFacade();

        try {
            // When .wfsp exists, its DelegatedTo property is replaced by an XML element holding
            // the Users, Roles and Units lists and saved before the copies below, so the backup
            // includes it. Without .wfsp the passed variables, null from doTaskDelegation, are
            // returned.
            boolean formVariablesExists = edf.existsWaitVariables(formularName + WFSP);

            if (formVariablesExists) {
                delegatedToList.addProperty(delegatedToListUsers);
                delegatedToList.addProperty(delegatedToListRoles);
                delegatedToList.addProperty(delegatedToListUnits);

                wfVariables = edf.getWaitVariables(formularName + WFSP);
                wfVariables.removeProperty(DELEGATEDTO);
                wfVariables.setProperty(new XMLDocumentProperty(DELEGATEDTO,
                        PropertyHelper.toElement(delegatedToList).asXML()));
                wfVariables.save();
            }

            // Backs up the form stream, the variables and the input stream under the .delegated
            // keys; any failure is only logged.
            if (edf.existsWaitStream(formularName)) {
                IBISFileHandler.saveFile(edf.getWaitInputStream(formularName), edf.getWaitOutputStream(formularName + DELEGATED, null, true));
            }

            if (edf.existsWaitVariables(formularName + WFSP)) {
                edf.setWaitVariables(formularName + WFSP_DELEGATED, edf.getWaitVariables(formularName + WFSP), null, true);
            }

            if (edf.existsWaitStream(formularName + ATATATINPUT)) {
                IBISFileHandler.saveFile(edf.getWaitInputStream(formularName + ATATATINPUT), edf.getWaitOutputStream(formularName + INPUT_DELEGATED, null, true));
            }

        } catch (Exception ex) {
            Tracer.error("doTaskDelegation: exception during copy", ex);
        }
        return wfVariables;
    }

    private boolean doDelegateChangeOriginalTaskXmlRepresentation(OrgTaskForDelegation orgTaskForDelegation, TaskDelegationUnit tdu) {

        Element originalTask = orgTaskForDelegation.orginalTask;
        // The role attribute takes the first target's name. The return value is false only when
        // that target is the chosen orgTask (same name and type, ignoring case); otherwise it is
        // true.
        Attribute roleAttribute = originalTask.attribute("role");
        if (roleAttribute!=null) {
            roleAttribute.setText(tdu.delegationName);
        }

        boolean createTimeoutForDelegatedTask = true;

        if(orgTaskForDelegation.orgTaskRoleName.equalsIgnoreCase(tdu.delegationName) && orgTaskForDelegation.orgTaskType.equalsIgnoreCase(tdu.taskType)) {
            /* given initialTask is the first task --> don't create new timeout for this task, orgTask must be removed */
            if (originalTask.attribute(ORGTASK)!=null)
                originalTask.remove(originalTask.attribute(ORGTASK));
            originalTask.addAttribute(REFTASKS, orgTaskForDelegation.refTaskString);
            Tracer.debug("Set refTasks=" + orgTaskForDelegation.refTaskString);
            createTimeoutForDelegatedTask = false;
        }
        else {
            /* set first responsible task as orgTask, attribute refTasks must be removed */
            originalTask.addAttribute(ORGTASK, orgTaskForDelegation.orgTaskString);
            if (originalTask.attribute(REFTASKS)!=null) {
                originalTask.remove(originalTask.attribute(REFTASKS));
            }
            Tracer.debug("Set orgTask=" + orgTaskForDelegation.orgTaskString);
        }

        // The locked attribute is removed so the new task starts unlocked, and both refTasks and
        // orgTask end up set from the delegation data whichever branch ran.
        if (originalTask.attribute("locked")!=null)
            originalTask.remove(originalTask.attribute("locked"));
        originalTask.addAttribute(REFTASKS, orgTaskForDelegation.refTaskString);
        originalTask.addAttribute(ORGTASK, orgTaskForDelegation.orgTaskString);

        return createTimeoutForDelegatedTask;
    }

    private void deleteOldTaskEntriesForDelegation(String parmTaskType, String roleName, String formularName, String userName, String processId, String actionName, String moduleName, String moduleId ) {
        Tracer.debug("deleteOldTaskEntriesForDelegation(...)");
        // The timeout key is rebuilt as taskType@@@role@@@taskId, the form used at creation.
        // Failures are only logged, so delegation goes on.
        String timeoutKey = parmTaskType + "@@@" + roleName + "@@@" + formularName;

        try {
            removeEntryFromTaskList(formularName, roleName, userName, actionName, processId, moduleName, moduleId, timeoutKey);
        } catch(Exception ex) {
            Tracer.warn("deleteOldTaskEntriesForDelegation: error deleting old task entry", ex);
        }
    }

    private QueueData insertWaitingForDelegation(String processId, String formularName, String userName,
    	      QueueData parmQueueData, boolean updateInQM) {
        Tracer.debug("insertWaitingForDelegation(processId=" + processId + " formularName=" + formularName + "...)");

        // With a given row and updateInQM true, a waiting row for the new form name is inserted
        // from the row's values, with no timeout key so the row's next start time is used.
        // Otherwise the process's rows are scanned, and with updateInQM false the first matching
        // one is returned.
        if (parmQueueData!=null && updateInQM) {
            /* insert waiting if parmQueueData given and it is not already inserted */
            String workflowName = parmQueueData.getWorkflowName();
            String moduleNameAndId = parmQueueData.getModuleNameAndId();

            String moduleName = IBISFileHandler.getModuleNameFromFileName(moduleNameAndId);
            String moduleId = IBISFileHandler.getModuleIdFromFileName(moduleNameAndId);
            String globalProcessId = parmQueueData.getGlobalPId();
            long nextStartTime = parmQueueData.getNextStartTime();
            long fileSize = parmQueueData.getFileSize();
            String tmpUserName = parmQueueData.getOwner();
            if (tmpUserName==null) {
            	tmpUserName = userName;
            }
            insertWaitingInQM(processId, workflowName, moduleName, moduleId, tmpUserName, formularName, globalProcessId, null, nextStartTime, fileSize, new IBISPropertyHandler());
        }
        else {
		    Vector<QueueData> queueDataList = IBISController.getInstance().getLoggerInstance().logsDAO.getQueueLogData(Long.parseLong(processId));
		    for(int cnt=0; cnt<queueDataList.size(); cnt++) {
			    QueueData queueData = queueDataList.get(cnt);

		    	Tracer.debug(cnt + ".) insertWaitingForDelegation: queueData.getStatus()=" + queueData.getStatus() + ", queueData.getModuleType()=" + queueData.getModuleType());
		    	// Matches waiting Task Generator rows whose file name, after the last separator,
		    	// equals the form name ignoring case, for example tasks/role/clerk/42 for '42'.
		    	if(queueData.getStatus() == -10 && queueData.getModuleType().equalsIgnoreCase("Task Generator") ) {
		    		String fileName = queueData.getFileName();
		    		
		    		Tracer.debug(cnt + ".) insertWaitingForDelegation: Found in QM task module " + queueData.getModuleNameAndId() + FILENAME + fileName);
		    		
		    		String tmpFormularName;			       
		    		int index1 = fileName.lastIndexOf(File.separator);
			        if (index1!=-1) {
						tmpFormularName = fileName.substring(index1+1);
				    }
			        else {
			        	tmpFormularName = fileName;
			        }
			        
			        if(tmpFormularName.equalsIgnoreCase(formularName)) {
				    	Tracer.debug("insertWaitingForDelegation: workflowName=" + queueData.getWorkflowName() + ", moduleNameAndId=" + queueData.getModuleNameAndId());
				    	if (!updateInQM) {
				    		return queueData;
				    	}
				    }	
		    	}
		    }	    	
    	}
        return null;
     }

	public IBISPropertyHandler getWFVariablesForTaskModule(String roleName, String formularName) {
		// Returns a fresh handler that is empty, never null, when .wfsp is absent or cannot be
		// read.
		IBISPropertyHandler variables = new IBISPropertyHandler();
		try {
			if (IBISCore.getAACExecutionDataFacade().existsWaitVariables(formularName + WFSP)) {
				Tracer.debug("getWFVariablesForTaskModule: formularName=" + formularName);
		          variables.read(IBISCore.getAACExecutionDataFacade().getWaitVariables(formularName + WFSP).getInputStream());
		      }
		}
		catch (Exception ex) {
			Tracer.error("getWFVariablesForTaskModule", ex);
		}
		return variables;
	}

	/**
	 * retrieve old version of variables of the task
	 *
	 * @param fileNameParam
	 * @param timeoutKey
	 * @return
	 */
	@SuppressWarnings("UnusedDeclaration")
    public IBISPropertyHandler getOldWFSPHandlerForTask(String fileNameParam, String timeoutKey) {
		Tracer.debug("getOldWFSPHandlerForTask: fileName=" + fileNameParam + ", timeoutKey=" + timeoutKey);
		IBISPropertyHandler wfspHandler = null;
		try {
			String fileNameToUse = getVariableKey(fileNameParam, timeoutKey);
			if (IBISCore.getAACExecutionDataFacade().existsWaitVariables(fileNameToUse + WFSP)) {
		        wfspHandler = IBISCore.getAACExecutionDataFacade().getWaitVariables(fileNameToUse + WFSP);
		     }
		}
		catch (Exception ex) {
			Tracer.error("getOldWFSPHandlerForTask", ex);
		}
		return wfspHandler;
	}

	public static String getVariableKey(String fileNameParam, String timeoutKey) {
		String fileNameToUse = fileNameParam;
		if (timeoutKey!=null) {
			int index1 = timeoutKey.indexOf("@@@");
			if (index1!=-1) {
				int index2 = timeoutKey.indexOf("@@@",index1+3);
				if (index2!=-1) {
					fileNameToUse = timeoutKey.substring(index2+3);
				}
				else {
					fileNameToUse = timeoutKey.substring(index1+3);
				}
			}
		}
		return fileNameToUse;
	}

	/*************************************************************
	 * delete task calls
	 *************************************************************/

	/**
	 * delete one task
	 * 
	 * @param processId
	 * @param taskFileName
	 */
	public void deleteOneTaskForFileName(String processId, String taskFileName) {

		Tracer.debug("deleteOneTaskForFileName(...)");
		String roleName = null;
		String formularName = null;
		String taskType = null;

		// With '/' as separator, 'tasks/role/clerk/f1' gives type 'role', role 'clerk' and form
		// 'f1'. With fewer than three separators the role stays null, and deleteOneTaskForFormName
		// then returns at once.
		int index1 = taskFileName.indexOf(File.separator);
		if (index1!=-1) {
			int index2 = taskFileName.indexOf(File.separator, index1+1);
			if (index2!=-1) {
				int index3 = taskFileName.indexOf(File.separator, index2+1);
				if (index3!=-1) {
					taskType = taskFileName.substring(index1+1, index2);
					roleName = taskFileName.substring(index2+1, index3);
					formularName = taskFileName.substring(index3+1);
				}
				else {
					Tracer.debug("deleteProcess: index2 == -1");
				}
			}
			else {
				Tracer.debug("deleteProcess: index2 == -1");
			}
		}
		else {
			Tracer.debug("deleteProcess: index1 == -1");
		}

		deleteOneTaskForFormName(roleName, taskType, formularName, processId);
	}

    /**
     * delete one task
     * 
     * @param processId
     */
    private void deleteOneTaskForFormName(String roleName, String taskType, String formularName, String processId) {
    	Tracer.debug("deleteOneTaskForFormName(roleName=" + roleName + TASKTYPE + taskType + " formularName=" + formularName + " processId=" + processId + ")");

        if(roleName == null) {
        	Tracer.debug("deleteOneTaskForFormName: roleName == null, nothing to do");
        	return ;
        }

        /* get module id */
       	/*G1\form_wf_@7_@1_formtest(187261)_global_condition_wf.xml*/
        String moduleName = null;
        String moduleId = null;
        	// The module name is the text before the first '(' with a leading 'form_' (5
        	// characters) removed, replaced by the engine's name when the module is known. The id
        	// lies between '(' and the first ')', so 'form_review(7)_wf@@@12.xml' gives 'review'
        	// and '7'.
        	int indexModuleIdBegin = formularName.indexOf("(");
        	int indexModuleIdEnd = formularName.indexOf(")");

        	if (indexModuleIdBegin != -1) {
        		moduleName = formularName.substring(0, indexModuleIdBegin);
        		if (moduleName.startsWith(FORM)) {
        			moduleName = moduleName.substring(5);
            	}

            	GlobalModuleData moduleData = IBISController.getInstance().getWorkflowEngine().getModuleData(moduleName);
            	if (moduleData!=null) {
            		moduleName = moduleData.getModuleName();
            	}
            	
            	if (indexModuleIdEnd!=-1) {
	        		moduleId = formularName.substring(indexModuleIdBegin+1, indexModuleIdEnd);
	        	}
        	}

        /* try to read data from Database */
        if (moduleName==null) {
        	// Task ids without '(' take the module name and id from the task's stored variables.
        	IBISPropertyHandler tmpPH = getWFVariablesForTaskModule(formularName);
	        if (tmpPH!=null) {
	        	moduleName = tmpPH.getProperty("ISModuleName");
	        	moduleId = tmpPH.getProperty(ISMODULEID);
	        	Tracer.debug("deleteOneTaskForFormName: read from DB --> " + moduleName + "," + moduleId);
        	}
        }

        Tracer.debug("deleteOneTaskForFormName: moduleName=" + moduleName + " moduleId=" + moduleId);

        /* delete task entries  */
        deleteTaskManually(roleName, formularName);

        /* delete waiting entries */
        deleteWaitingInQM(processId, formularName);

        /* remove timeout */
        String timeoutKey = taskType + "@@@" + roleName + "@@@" + formularName;
		// Removes the lock, activation and expiry timeouts under taskType@@@role@@@form, matching
		// the keys used at creation and rescheduling. It then stops the cron timeout for the whole
		// process id.
		IBISController.getInstance().removeModuleTimeout(moduleName, moduleId, processId, "ISLockTimeout###" + timeoutKey);
   		IBISController.getInstance().removeModuleTimeout(moduleName, moduleId, processId, ISINACTIVETASK + timeoutKey);
   		IBISController.getInstance().removeModuleTimeout(moduleName, moduleId, processId, timeoutKey);

   		IBISController.getInstance().getCronJobInstance().stopTimeOut(processId);
    }

    /**
     * delete task manually
     * 
     * @param roleName
     * @param formularNameParam
     */
    public void deleteTaskManually(String roleName, String formularNameParam) {
        Tracer.debug("deleteTaskManually(roleName=" + roleName + ", formularNameParam=" + formularNameParam + ")");
        String formularName = formularNameParam;
        try {
            // A trailing @@@.input (9 characters) is cut, so 'f1@@@.input' becomes 'f1'.
            if (formularName.endsWith(ATATATINPUT)) {
                formularName = formularName.substring(0, formularName.length() - 9);
            }

            boolean formNameExists = IBISCore.getAACExecutionDataFacade().existsWaitStream(formularName);
            boolean formVarsExists = IBISCore.getAACExecutionDataFacade().existsWaitVariables(formularName + WFSP);

            // A task whose stream and variables are both gone is left alone. Otherwise its
            // variables and streams are removed before the task row and its timeouts.
            if (!formNameExists && !formVarsExists) {
                Tracer.debug("deleteTaskManually: formFileDirName already deleted");
            } else {
                deleteWFSPFile(formularName);
                deleteFormularFiles(formularName);

                removeEntryFromTaskList(formularName, roleName, "", "", "", "", "", "");
            }
        } catch (Exception ex) {
            Tracer.warn("deleteTaskManually: error removing task " + formularNameParam, ex);
        }
    }

	/**
	 * execute task cancel
	 *
	 * @param suParentUserName
	 * @param user
	 * @param objectName
	 * @param objectType
	 * @param roleName
	 * @param taskType
	 * @param workflowName
	 * @param onlyForOwner
	 * @param onlyForForm
	 */
	public void executeTaskCancel(String suParentUserName, String user, String objectName, String objectType, String roleName, String taskType, String workflowName, boolean onlyForOwner, boolean onlyForForm) {

		Tracer.debug("executeTaskCancel (user=" + user + ", objectName=" + objectName + ", objectType=" + objectType + ROLENAME + roleName + TASKTYPE + taskType + WORKFLOWNAME + workflowName + ", onlyForOwner=" + onlyForOwner + "onlyForForm=" + onlyForForm + ")");

		/* check objectType and do nothing if it is no local tasklist entry */
		if (!objectType.equalsIgnoreCase("task_cancel") && !objectType.equalsIgnoreCase(TASK_CANCEL_FORM)) {
			Tracer.debug("Unknown object type ... return");
			return;
		}

		try {
			if (objectType.equalsIgnoreCase(TASK_CANCEL_FORM)) {
				// The form variant first unlocks the task with a license check. A failure there
				// also skips the deletion, since both share one try block.
				setTaskLockState(user, objectName, TASK_UNLOCK, roleName + "@@@" + taskType, user, true);
			}

			/* get processId from DB for this task */
			String processId = taskHandler.getProcessIdForTask(objectName);
			if (processId==null) {
				// A task without a stored process id falls back to '0', which later code parses as
				// a number.
				processId = "0";
			}
			// The task type is lower-cased before the timeout keys are built.
			deleteOneTaskForFormName(roleName, taskType.toLowerCase(), objectName, processId);

			Tracer.debug("executeTaskCancel: executeResponse finished ...");
		}
		catch (Exception ex) {
			Tracer.error("executeTaskCancel: exception in executeResponse", ex);
		}

		// Plain task_cancel also deletes manually and then deletes the whole process. The process
		// id is read after the first ')', between the next @@@ and the following @@@ or '.xml', so
		// 'form_review(7)_wf@@@12.xml' gives process '12' and, when no workflow name is given,
		// workflow 'wf'.
		if (!objectType.equalsIgnoreCase(TASK_CANCEL_FORM)) {
			deleteTaskManually(roleName, objectName);

			try {
				String processId = null;
				if (objectName != null) {
					int indexWorkflowNameBegin = objectName.indexOf(")") + 1;
					if (indexWorkflowNameBegin != 0) {
						int indexProcessIdBegin = objectName.indexOf("@@@", indexWorkflowNameBegin);
						if (indexProcessIdBegin != -1) {
							int indexProcessIdEnd = objectName.indexOf("@@@", indexProcessIdBegin+3);
							if(indexProcessIdEnd == -1) {
								indexProcessIdEnd = objectName.lastIndexOf(".xml");
							}

							if (indexProcessIdEnd!=-1) {
								processId = objectName.substring(indexProcessIdBegin + 3, indexProcessIdEnd);
							}
							else {
								Tracer.debug("indexProcessIdEnd == -1");
							}

							if (processId!=null && processId.endsWith(".xml")) {
								processId = processId.substring(0, processId.length() - 4);
							}

							if(workflowName == null || workflowName.equals("")) {
								workflowName = objectName.substring(indexWorkflowNameBegin+1, indexProcessIdBegin);
								Tracer.debug("executeTaskCancel: set new workflowName=" + workflowName);
							}
						}
						else {
							Tracer.debug("indexProcessIdBegin == -1");
						}
					}
					else {
						Tracer.debug("indexWorkflowNameBegin == 0");
					}
				} else {
					Tracer.debug("fileName == null");
				}

				if (processId != null) {
					IBISController.getInstance().deleteProcess(suParentUserName, user, workflowName, processId, null, onlyForOwner, 0, null);
				}
			}
			catch (Exception ex) {
				Tracer.warn("executeTaskCancel: exception in deleteProcess", ex);
			}
		}
	}

	/**
	 * lock or unlock task
	 *
	 * @param user
	 * @param objectName
	 * @param objectType
	 * @param roleNameAndTaskType
	 * @param lockUser
	 * @param licenseCheck
	 * @throws VelnonexException
	 */
	public void setTaskLockState(String user, String objectName, String objectType, String roleNameAndTaskType, String lockUser, boolean licenseCheck) throws VelnonexException
	{
		Tracer.debug("setTaskLockState (user=" + user + ", objectName=" + objectName + ", objectType=" + objectType + ", roleNameAndTaskType=" + roleNameAndTaskType + ", lockUser=" + lockUser);

		/* check that roleNameAndTaskType is valid */
		if (roleNameAndTaskType==null) {
			// Three guards: the role-and-type string must be non-null, must not be the literal
			// 'null@@@null', and must contain @@@.
			Tracer.debug("setTaskLockState: roleNameAndTaskType == null, nothing to do ... return");
			return ;
		}

		if (roleNameAndTaskType.equalsIgnoreCase("null@@@null")) {
			Tracer.debug("setTaskLockState: roleNameAndTaskType == null@@@null, nothing to do ... return");
			return ;
		}

		if (!roleNameAndTaskType.contains("@@@")) {
			Tracer.debug("setTaskLockState: roleNameAndTaskType invalid format missing @@@, nothing to do ... return");
			return ;
		}

		// License accounting happens only with a lock user. An unlock releases the form from the
		// user's map and a lock adds it; objectName serves as both key and form name. A false
		// result means the limit is reached and WrongLicensePortalUser is thrown.
		if(lockUser != null) {
			IBISPropertyHandler workflowSystemProperties = new IBISPropertyHandler();
			workflowSystemProperties.setProperty(ISPORTALUSER, lockUser);

			boolean deleteFlag = false;
			if (objectType.startsWith(TASK_UNLOCK)) { /* also covers object types with the task_unlock prefix */
				deleteFlag = true;
			}

			if (licenseCheck && !updateLicenseForConcurrentPortalUser(objectName, objectName, "Form", workflowSystemProperties, deleteFlag, null)) {
				throw new VelnonexException("WrongLicensePortalUser");
            }
		}

		synchronized(myTasklistSynchronizeObject) {
			String errorKey = null;
			try {
				// Every non-unlock object type is passed on as task_lock.
				String tmpObjectType = "task_lock";

				if (objectType.startsWith(TASK_UNLOCK)) { /* also covers object types with the task_unlock prefix */
					tmpObjectType = TASK_UNLOCK;
				}

				errorKey = setTaskLockStateInternal(objectName, tmpObjectType, lockUser);
      		} catch(Exception ex) {
				Tracer.error("setTaskLockStateInternal", ex);
			}

			// An error key from the lock update is thrown as VelnonexException, while exceptions
			// inside the update are only logged.
			if (errorKey != null)
				throw new VelnonexException(errorKey);
		}
	}

	/**
	 * execute task response when taskId is given
	 *
	 * @param taskId
	 * @param widgetId
	 * @param jump
	 * @param inputStream
	 * @return
	 * @throws VelnonexException
	 */
	public InputStream executeTaskResponse(String taskId, String widgetId, String jump, InputStream inputStream) throws VelnonexException{
		// Builds the file name and file type that the general overload expects, so it can be
		// reused. The type is 'form@@@<unit>@@@<unitType>###<taskListUser>', and the name is
		// form_<module(id)>_<wf>@@@<pid>.xml###ISTaskDB###<id> with the widget and jump markers
		// appended. It runs synchronously and does not save input.
		IBISPropertyHandler wfsp = getWFVariablesForTaskModule(taskId);	
		Tracer.debug("read task with id: " + taskId);
		Task task = taskHandler.getTask(taskId);
		String unit = taskHandler.getUnitNameForTask(task);
		String unitType = taskHandler.getUnitTypeForTask(task);
		String fileType = "form@@@" + unit + "@@@" + unitType + "###" + wfsp.getProperty(ISTASKLISTUSER);
		String moduleNameAndId = wfsp.getProperty(ISMODULENAME) + "(" + wfsp.getProperty(ISMODULEID) + ")";
		String fileName = getFormDataXMLFilename(moduleNameAndId, wfsp.getProperty(ISWORKFLOW_NAME), wfsp.getProperty(ISPROCESSID)) + ISTASKDB + taskId+ ISWIDGETDATA + widgetId + ISJUMP + jump;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		String workflowName = wfsp.getProperty(ISWORKFLOW_NAME);
		boolean isSynchronousMode = true;
		boolean saveUserInput = false;
		byte [] data = executeTaskResponse("velnonexISPortalUser@@@intern",fileName,fileType,null,outputStream, workflowName, isSynchronousMode, saveUserInput, inputStream);		
		return new ByteArrayInputStream(data);
	}
	
	
	public byte[] executeTaskResponse(String user, String fileName, String fileType, byte[] uploadMessage, OutputStream outputStream2, String workflowName, boolean isSynchronousMode, boolean saveUserInput, InputStream uploadMsgStream) throws VelnonexException {

        Tracer.debug("executeTaskResponse(user=" + user + " fileName=" + fileName + ", fileType=" + fileType + WORKFLOWNAME + workflowName
                + ", isSynchronousMode=" + isSynchronousMode + ", saveUserInput=" + saveUserInput + ")");
        String testBranchName = null;
        String ajaxGroup = null;
        String widgetData = null;
        String jump = null;
        // A ###<branch>###ISStartLocalTestMode suffix is stripped and the branch name kept:
        // 'form@@@r###b1###ISStartLocalTestMode' gives branch 'b1' and type 'form@@@r'.
        if (fileType.endsWith("###ISStartLocalTestMode")) {
            int i1 = fileType.indexOf("###");
            if (i1 != -1) {
                int i2 = fileType.indexOf("###ISStartLocalTestMode");
                if(i2 != -1) {
                    testBranchName = fileType.substring(i1 + 3, i2);
                }
                fileType = fileType.substring(0, i1);
            }
        }
        // The ajax-group marker takes precedence over the widget marker. Text up to ###ISJump= (or
        // to the end) is the group or widget data, and text after it is the jump target. The same
        // parsing is applied below to the file name.
        boolean isWidgetJump = false;
        int indexType = fileType.indexOf(ISAJAXGROUP);
        if (indexType == -1) {
            indexType = fileType.indexOf(ISWIDGETDATA);
            if (indexType != -1) {
                isWidgetJump = true;
            }
        }
        if (indexType != -1) {
            int jumpIndex = fileType.indexOf(ISJUMP);
            if (jumpIndex == -1) {
                jumpIndex = fileType.length();
            }
            else {
                jump = fileType.substring(jumpIndex + ISJUMP.length());
            }
            if (isWidgetJump) {
                widgetData = fileType.substring(indexType + ISWIDGETDATA.length(), jumpIndex);
            }
            else {
                ajaxGroup = fileType.substring(indexType + ISAJAXGROUP.length(), jumpIndex);
            }
            fileType = fileType.substring(0, indexType);
            Tracer.debug("executeTaskResponse: ajaxGroup=" + ajaxGroup + ", jump=" + jump + ", widgetData=" + widgetData + ", fileType=" + fileType);
        }
        int indexName = fileName.indexOf(ISAJAXGROUP);
        if (indexName == -1) {
            indexName = fileName.indexOf(ISWIDGETDATA);
            if (indexName != -1) {
                isWidgetJump = true;
            }
        }
        // Example: '...xml###ISTaskDB###42###ISWidgetData=w1###ISJump=next' gives widget 'w1',
        // jump 'next' and the name '...xml###ISTaskDB###42'.
        if (indexName != -1) {
            int jumpIndex = fileName.indexOf(ISJUMP);
            if (jumpIndex == -1) {
                jumpIndex = fileName.length();
            }
            else {
                jump = fileName.substring(jumpIndex + ISJUMP.length());
            }
            if (isWidgetJump) {
                widgetData = fileName.substring(indexName + ISWIDGETDATA.length(), jumpIndex);
            }
            else {
                ajaxGroup = fileName.substring(indexName + ISAJAXGROUP.length(), jumpIndex);
            }
            fileName = fileName.substring(0, indexName);
            Tracer.debug("executeTaskResponse: ajaxGroup=" + ajaxGroup + ", jump=" + jump + ", widgetData=" + widgetData + FILENAME + fileName);
        }

        String roleName;

        // formSave types drop 11 characters, webform@@@ types drop that prefix, and all others
        // drop 7, the length of 'form@@@'. So 'form@@@clerk@@@role###u1' becomes
        // 'clerk@@@role###u1'.
        if (fileType.startsWith("formSave")) {
            roleName = fileType.substring(11);
		}
        else if(fileType.startsWith(WEBFORM)) {
        	roleName = fileType.substring(WEBFORM.length());
        }
		else {
		    roleName = fileType.substring(7);
        }

	    String taskListUser = null;
        // Text after the last ### is the task-list user ('u1'). Text before the first @@@ is then
        // the role ('clerk'), and the rest, lower-cased, is the type ('role###u1'), trimmed at ###
        // further down.
        int taskListUserIndex = roleName.lastIndexOf("###");
        if (taskListUserIndex!=-1) {
			taskListUser = roleName.substring(taskListUserIndex + 3);
	    }

	    /* get roleName and taskType */
		String taskType = ROLE;
		int indexRoleType = roleName.indexOf("@@@");
		if (indexRoleType!=-1) {
			String tmpRoleName = roleName.substring(0, indexRoleType);
			taskType = roleName.substring(indexRoleType + 3).toLowerCase();			
			roleName = tmpRoleName;
		}
		Tracer.debug("executeTaskResponse: roleName=" + roleName + TASKTYPE + taskType + ", taskListUser=" + taskListUser);

		// Save-only call: the uploaded bytes overwrite the stored form under fileName, and an
		// empty array is returned without running the response.
		if (saveUserInput) {
	    	try {
	          OutputStream fos = IBISCore.getAACExecutionDataFacade().getWaitOutputStream(fileName, null, false);
	          IBISFileHandler.writeBytesToStream(fos, uploadMessage);
	      	} catch (Exception ex) {
	            Tracer.error("executeTaskResponse: error getting OutputStream for key " + fileName, ex);
	       }
	       return "".getBytes();
	    }

		/* delete property ### and all who follows : (Testing###TaskType@@@roleName###taskList user) */
		int index = taskType.indexOf("###");

		if (index!=-1) {
			taskType = taskType.substring(0, index);
		}

		// Inactive tasks are refused unless the type is a web form.
		if (!fileType.contains(WEBFORM) && isTaskInactive(fileName)!=null) {
			throw new VelnonexException(ISTIMEOUT_MISSING_FORMULAR);
 		}
		/* get data from database if only @@@.input is given */
  		if(!fileName.contains(ISTASKDB) && !fileType.contains(WEBFORM)) {
  			Task task = taskHandler.getTask(fileName);
			if(task==null) {
				throw new VelnonexException(ISTIMEOUT_MISSING_FORMULAR);
			}
			IBISPropertyHandler wfVariablesForTask = taskHandler.getWFVariablesForTask(task, fileName);
			if (wfVariablesForTask == null) {
				throw new VelnonexException(ISTIMEOUT_MISSING_FORMULAR);
			}
  			String processId = wfVariablesForTask.getProperty(ISPROCESSID);
  			workflowName = wfVariablesForTask.getProperty(ISWORKFLOW_NAME);
  			String moduleNameAndId = wfVariablesForTask.getProperty(ISMODULENAME) + "(" + wfVariablesForTask.getProperty(ISMODULEID) + ")";
  			fileName = getFormDataXMLFilename(moduleNameAndId, workflowName, processId) + ISTASKDB + fileName;
  		}

  		return new ExecuteResponse(ibisRootDir, taskAccess).execute(user, roleName, taskType, fileName, uploadMessage, outputStream2, false, workflowName, false, testBranchName, isSynchronousMode, ajaxGroup, jump, widgetData, taskListUser, uploadMsgStream);
	}
	
	public static String getFormDataXMLFilename (String moduleNameAndId, String workflowName, String processId)
	{
		return FORM + moduleNameAndId.toLowerCase() + "_" + workflowName.toLowerCase() + "@@@" + processId + ".xml";
	}	

	/**
	 * set task start date
	 * 
	 * @param taskId
	 * @param startMillis
	 * @throws VelnonexException
	 */
	public void setStartDateForTask(String taskId, String startMillis) throws VelnonexException {
		Tracer.debug(SET_START_DT);
   		// The start is passed as epoch milliseconds; the user name is empty, and role and type are
   		// later read from the stored task.
   		setStartDateAndTimeoutForTask("", null, null, taskId, null, null, startMillis, null);
	}

	/**
	 * set task end date
	 * 
	 * @param taskId
	 * @param stopMillis
	 * @throws VelnonexException
	 */
	public void setTimeoutForTask(String taskId, String stopMillis) throws VelnonexException {
		Tracer.debug(SET_START_DT);
        // The stop time is passed as epoch milliseconds; role and type are later read from the
        // stored task.
        setStartDateAndTimeoutForTask("", null, null, taskId, null, null, null, stopMillis);
	}

	/**
	 * set task start date
	 * 
	 * @param userName
	 * @param roleName
	 * @param taskType
	 * @param formularName
	 * @param startDate
	 * @param timeout
	 * @throws VelnonexException
	 */
	@SuppressWarnings("UnusedDeclaration")
    public void setStartDateForTask(String userName, String roleName, String taskType, String formularName, String startDate, String timeout) throws VelnonexException {
		Tracer.debug(SET_START_DT);
   		setStartDateAndTimeoutForTask(userName, roleName, taskType, formularName, startDate, timeout, null, null);
	}

	/**
	 * set task end date
	 * 
	 * @param userName
	 * @param roleName
	 * @param taskType
	 * @param formularName
	 * @param timeout
	 * @throws VelnonexException
	 */
    @SuppressWarnings("UnusedDeclaration")
    public void setTimeoutForTask(String userName, String roleName, String taskType, String formularName, String timeout) throws VelnonexException {
		Tracer.debug("setTimeoutForTask(...)");
		setStartDateAndTimeoutForTask(userName, roleName, taskType, formularName, null, timeout, null, null);
	}

	/**
	 * set start date and end date for task
	 * 
	 * @param userName
	 * @param roleName
	 * @param taskType
	 * @param formularName
	 * @param startDate
	 * @param timeout
	 * @param startDateMilliseconds
	 * @param timeoutDateMilliseconds
	 * @throws VelnonexException
	 */
    private void setStartDateAndTimeoutForTask(String userName, String roleName, String taskType, String formularName, String startDate, String timeout, String startDateMilliseconds, String timeoutDateMilliseconds) throws VelnonexException {

		Tracer.debug("setStartDateAndTimeoutForTask(userName=" + userName + FORMULAR_NAME + formularName + ROLENAME + roleName + TASKTYPE + taskType + ", startDate=" + startDate + ", timeout=" + timeout + ", startDateMilliseconds=" + startDateMilliseconds + ", timeoutDateMilliseconds=" + timeoutDateMilliseconds + ")");

		/* startDate format: dd.MM.yyyy HH:mm:ss */
		Date taskStartDate = null;
        VelnonexException tmpRequestException = null;
		try {
			// The start comes either as 'dd.MM.yyyy HH:mm:ss' text or as epoch milliseconds, and
			// milliseconds win when both are set. A parse failure, or a supplied start that yields
			// no date, throws WrongStartTimeout; with neither supplied, the start stays null.
			if(StringUtil.isSet(startDate)) {
				java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	    	    sdf.setCalendar(Calendar.getInstance());
				taskStartDate = sdf.parse(startDate);
			}
	        if (startDateMilliseconds!=null) {
				taskStartDate = new Date(Long.parseLong(startDateMilliseconds));
			}
        }
		catch (Exception ex) {
			Tracer.debug("setStartDateAndTimeoutForTask: invalid startDateString", ex);
			tmpRequestException = new VelnonexException ("WrongStartTimeout");
		}

		/* valid startDate must be present */
		if (startDate!=null || startDateMilliseconds!=null) {
			if (taskStartDate==null) {
				tmpRequestException = new VelnonexException ("WrongStartTimeout");
			}

			if (tmpRequestException!=null) {
				throw tmpRequestException;
			}
		}

		long taskTimeoutSeconds = 3600; /* timeout of 3600 if not set, default timeout				 */
		String moduleName = null;
		String moduleId = null;
		// Names containing @@@ yield the module from character 5 (after 'form_') up to '(' and the
		// id between the parentheses. Bare ids read role, type, module, id and user from the
		// stored task and its variables.
		if (formularName.contains("@@@")) {
			moduleName = formularName.substring(5, formularName.indexOf("("));
			moduleId = formularName.substring(formularName.indexOf("(") + 1, formularName.indexOf(")"));
		} else {
			/* get task type and role name from DB entry */
			Task dbTask = taskHandler.getTask(formularName);

			if (dbTask != null) {
				roleName = taskHandler.getUnitNameForTask(dbTask);
				taskType = taskHandler.getUnitTypeForTask(dbTask);
				IBISPropertyHandler wfVariablesForTask = taskHandler.getWFVariablesForTask(dbTask, formularName);
				if (wfVariablesForTask != null) {
                    moduleName = wfVariablesForTask.getProperty(ISMODULENAME);
                    moduleId = wfVariablesForTask.getProperty(ISMODULEID);
                    userName = wfVariablesForTask.getProperty("ISUserName");
				} else {
					Tracer.debug("setStartDateAndTimeoutForTask: wfVariablesForTask == null");
				}
			} else {
				Tracer.debug("setStartDateAndTimeoutForTask: internal error ... dbTask not found");
            }
        }

		/* get default timeout from task module property timeout */
		IBISPropertyHandler propertyHandler = IBISController.getInstance().getPropertyHandlerForModule(moduleName, null, null);
		long currentTime = System.currentTimeMillis();
		if (propertyHandler != null) {
			String taskTimeout = null;
			try {
				if ((timeout == null || timeout.isEmpty()) && (timeoutDateMilliseconds == null || timeoutDateMilliseconds.isEmpty())) {
					Tracer.debug("setStartDateAndTimeoutForTask: use task module property timeout");
					taskTimeout = propertyHandler.getProperty("Timeout");
				} else {
					/* set possible initial timeout */
					if (timeoutDateMilliseconds != null) {
						try {
							long tmpTimeoutMilliseconds = (Long.parseLong(timeoutDateMilliseconds)-currentTime) / 1000;
							if (tmpTimeoutMilliseconds < 0) {
								taskTimeout = "0";
							} else {
								taskTimeout = String.valueOf(tmpTimeoutMilliseconds);
							}
						} catch (Exception ex) {
							Tracer.warn("setStartDateAndTimeoutForTask: invalid timeoutDateMilliseconds", ex);
                        }
					} else {
						taskTimeout = timeout;
                    }
				}
				taskTimeoutSeconds = Long.parseLong(taskTimeout);
			}
			catch (Exception ex) {
				Tracer.warn("setStartDateAndTimeoutForTask: wrong timeout format ... taskTimeout=" + taskTimeout + " ... ", ex);
				taskTimeoutSeconds = 3600; /* default timeout 1 hour */
			}
		}
		else {
			Tracer.error("setStartDateAndTimeoutForTask: internal error, propertyHandler for task module '" + moduleName + "' not found ???");
		}

		boolean taskMustActivated=false;

		long timeoutTime;
		long taskActivationTimeSeconds = 0;
		Date timeoutDate;
		long waitingStartTime;

		Date currentDate = new Date();
		if (taskStartDate != null) {
			long taskStartTime = taskStartDate.getTime();
			// A start in the past activates the task now. A zero timeout sets expiry to the start
			// time itself, so no expiry timeout is registered below; otherwise the remaining
			// seconds are recomputed from the new expiry time.
			if (taskStartDate.compareTo(currentDate) <= 0) {
				taskMustActivated=true;

				Tracer.debug("setStartDateAndTimeoutForTask: found start date in past, activate the task if inactive");
				long pastTimeSeconds = (currentTime-taskStartTime)/1000;
				if (taskTimeoutSeconds == 0) {
					timeoutTime = taskStartTime; /* set to past time -> take next start or 0 if null ... */
				}
				else {
					timeoutTime = taskStartTime + taskTimeoutSeconds*1000 - pastTimeSeconds;
				}
				timeoutDate = new Date(timeoutTime);
				taskTimeoutSeconds = (timeoutTime - currentTime)/1000;
				waitingStartTime = timeoutTime;
			}
			else {
				// Future start: expiry counts from the start, and the wait is added to the expiry
				// timeout. A start 600 s ahead with a timeout of 3600 s gives activation 600 s and
				// expiry 4200 s; a zero timeout stays zero.
				timeoutTime = taskStartTime + taskTimeoutSeconds * 1000;
				timeoutDate = new Date(timeoutTime);
				taskActivationTimeSeconds = (taskStartTime - currentTime) / 1000;

				if (taskTimeoutSeconds != 0) {
					taskTimeoutSeconds = taskTimeoutSeconds + taskActivationTimeSeconds;
				}
				waitingStartTime = taskStartTime;
			}
		}
		else {
			// Without a start, expiry is now plus the timeout, and the waiting row starts at
			// expiry.
			timeoutTime = currentTime + taskTimeoutSeconds * 1000;
			timeoutDate = new Date(timeoutTime);
			waitingStartTime = timeoutTime;
		}
		Tracer.debug("setStartDateAndTimeoutForTask: taskStartDate=" + taskStartDate + ", timeoutDate=" + timeoutDate + ", taskTimeoutSeconds=" + taskTimeoutSeconds + ", taskActivationTimeSeconds=" + taskActivationTimeSeconds);
	  	// Only when an activation is pending and expiry already lies in the past is expiry pushed
	  	// to 10 seconds from now.
	  	if (timeoutDate.compareTo(currentDate) <= 0 && taskActivationTimeSeconds != 0) {
			Tracer.debug("setStartDateAndTimeoutForTask: found timeout date in past, start timeout plus 10 seconds");
			timeoutTime = currentTime + 10000;
			timeoutDate = new Date(timeoutTime);
			waitingStartTime = timeoutTime;
	  	}

		IBISPropertyHandler workflowSystemProperties = getWFVariablesForTaskModule(roleName, formularName);
		if (workflowSystemProperties != null) {

			synchronized (myTasklistSynchronizeObject) {
	        	// Under the monitor: stores the new creation and expiry dates (activating the task
	        	// if needed), replaces the activation and expiry timeouts under the
	        	// taskType@@@role@@@form keys, and replaces the waiting row.
	        	changeCreationTimeoutDateTimeInternal(formularName, taskStartDate, timeoutDate, taskMustActivated);

				/* set new Timeout */
				Tracer.debug("setStartDateAndTimeoutForTask: start activation timeout for this task");
				String timeoutKey = taskType + "@@@" + roleName + "@@@" + formularName;
            	String processId = workflowSystemProperties.getProperty(ISPROCESSID);
            	String workflowName = workflowSystemProperties.getProperty(ISWORKFLOW_NAME);

            	// The module name is taken again from the stored variables, while the module id
            	// stays as found above.
            	moduleName = workflowSystemProperties.getProperty(ISMODULENAME);

            	String globalProcessId = workflowSystemProperties.getProperty("ISGlobalProcessId");
            	String tagName = workflowSystemProperties.getProperty(ISTAGNAME);

            	IBISController.getInstance().removeModuleTimeout(moduleName, moduleId, processId, ISINACTIVETASK + timeoutKey);
       			IBISController.getInstance().removeModuleTimeout(moduleName, moduleId, processId, timeoutKey);

       			if (taskActivationTimeSeconds != 0) {
       				Tracer.debug("setStartDateAndTimeoutForTask: start activation timeout for this task");
					IBISController.getInstance().addModuleTimeout(workflowName, moduleName, moduleId, processId, taskActivationTimeSeconds, globalProcessId, ISINACTIVETASK + timeoutKey, false, tagName);
				}

				if (timeoutTime > currentTime && taskTimeoutSeconds != 0) {
					Tracer.debug("setStartDateAndTimeoutForTask: start timeout for this task");
					IBISController.getInstance().addModuleTimeout(workflowName, moduleName, moduleId, processId, taskTimeoutSeconds, globalProcessId, timeoutKey, false, tagName);
				}

				deleteWaitingInQM(processId, formularName);
				insertWaitingInQM(processId, workflowName, moduleName, moduleId, userName, formularName, globalProcessId, null, waitingStartTime, 0, workflowSystemProperties);
			}
		}
		else {
			Tracer.debug("setStartDateAndTimeoutForTask: internal error, workflowSystemProperties == null");
		}
	}

	public void updateTaskInQM(Task task, TaskBasicProperties taskBasicProperties, IBISPropertyHandler workflowSystemProperties) {
		// The waiting start is the expiration, or 0 when expiration equals creation. The task's
		// waiting row is replaced, with the process id also passed as the global process id.
		long waitingStartTime = task.getExpiration() - task.getCreation() == 0 ? 0 : task.getExpiration();
		deleteWaitingInQM(Long.toString(task.getProcess()), task.getId());
		insertWaitingInQM(Long.toString(task.getProcess()), taskBasicProperties.getWorkflowName(),
				taskBasicProperties.getModuleName(), taskBasicProperties.getModuleId(),
				taskBasicProperties.getUserName(), task.getId(), Long.toString(task.getProcess()),
				null, waitingStartTime, 0, workflowSystemProperties);
	}

	/**
	 * this class is only used at intern for task delegation
	 */
	private class TaskDelegationUnit implements Comparable {
	    String delegationName = null;
	    /**
	     * Defaults to role; the target parser sets user or unit according to the element name.
	     */
	    String taskType = ROLE;
	    String actionName;

	    /**
	     * Orders by name with String.compareTo, which is case-sensitive, so 'B' sorts before 'a'.
	     * Entries without a name sort last.
	     */
	    public int compareTo(Object o) {
			/* entries without delegation name are sorted last */
			if (o==null) {
				return -1;
	        }
			TaskDelegationUnit other = (TaskDelegationUnit) o;

			if (delegationName==null) {
				if (other.delegationName==null) {
					return 0;
	            }
				return 1;
			}
			if (other.delegationName==null) {
				return -1;
	        }
			return this.delegationName.compareTo(other.delegationName);
		}

		/**
		 * Returns <root>/tasks/<type dir>/<name>; any type other than user or unit maps to the
		 * role directory.
		 */
		public String determineTaskDirName() {
			String taskDirName;
			if (this.taskType.equals(USER)) {
				taskDirName = myTasksUserDir;
	        }
			else if (this.taskType.equals(UNIT)) {
				taskDirName = myTasksUnitDir;
			}
			else {
				taskDirName = myTasksRoleDir;
			}
			taskDirName = taskDirName + File.separator + this.delegationName;
			return taskDirName;
		}
	}
	
	/**
	*
	* inner class holding the original task data for delegation
	*
	*/
	private static class OrgTaskForDelegation {
		/**
		 * All fields stay null until prepareOrgTask fills them: the name and type of the chosen
		 * orgTask target, its type###name string, and the @@@-joined string of the other targets.
		 */
		String orgTaskRoleName;
		String orgTaskType;
		String orgTaskString;
		String refTaskString;
		Element orginalTask;
		
		public OrgTaskForDelegation(Element orginalTask) {
			this.orginalTask = orginalTask;
    }
			
		/**
		 * Returns the task's process attribute, or null when the attribute is missing.
		 */
		public String getProcessIdFromOriginalTask() {
			Attribute processAttribute = orginalTask.attribute("process");
			if (processAttribute!=null) {
				return processAttribute.getText();
			}
			return null;
		}
		
		/**
		 * Returns the task's action attribute, or null when the attribute is missing.
		 */
		public String getActionFromOriginalTask() {
			Attribute actionAttribute = orginalTask.attribute("action");
			if (actionAttribute!=null) {
				return actionAttribute.getText();
          }
			return null;
		}
	}
}
