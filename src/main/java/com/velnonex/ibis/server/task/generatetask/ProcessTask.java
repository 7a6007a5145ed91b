/*
 * Resolves the delivery targets (roles, users or organisational units) of a workflow task and
 * generates one new task per target through GenerateNewTask. process() first fills the shared
 * property objects in a fixed order: start date, cancellation status, action name, portal user and
 * a unique task ID. It then takes a target from a stored timeout key. Failing that, it collects
 * targets from the ProcessRole, ProcessRoles and ProcessUsers properties, a web application role
 * and organigram delivery rules; unless tasks are made per user, only the first becomes a target
 * and the rest are folded into a 'type###name@@@type###name' reference string. For each target,
 * processReferenceTasks writes role, type, references and timeout key into taskUpdatingProperties
 * before the task is generated, so the helpers mostly communicate through that shared object.
 */
package com.velnonex.ibis.server.task.generatetask;

import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.external.user.User;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISTaskGenerator;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.rules.TaskDelegation;
import com.velnonex.ibis.server.task.TaskAccess;
import com.velnonex.ibis.server.task.Unit;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.workflow.WorkflowUID;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 *
 * Processes a task and generates a new task for each of its targets.
 *
 */
public class ProcessTask extends IBISTaskGenerator {
    private static final IBISTracer Tracer = IBISTracer.getTracer(ProcessTask.class);

    /**
     * Key under which a request stores its action name in the workflow system properties;
     * getActionName restores it on the later response call and then removes it.
     */
    public static final String HIDDEN_ISACTION_NAME = "_hidden.ISActionName";

    /**
     * Shared, mutable task state: the helpers below write role, type, task ID, timeouts and
     * reference targets into these objects and GenerateNewTask reads them, so each helper relies
     * on what earlier ones stored.
     */
    private TaskBasicProperties taskBasicProperties;
    private TaskUpdatingProperties taskUpdatingProperties;
    private TaskProcessProperties taskProcessProperties;
    private TaskBooleanProperties taskBooleanProperties;

    /**
     * propertyHandler holds the task definition (ProcessRole, Timeout, Action, role and user
     * lists); workflowSystemProperties holds per-workflow values and may be null, which several
     * methods check.
     */
    private IBISPropertyHandler propertyHandler;
    private IBISPropertyHandler workflowSystemProperties;

    /**
     * Constructor.
     *
     * @param ibisRootDir the velnonex IBIS directory
     * @param taskAccess
     * @param taskBasicProperties basic properties for the task
     * @param taskUpdatingProperties updating properties for the task
     * @param taskProcessProperties process properties for the task
     * @param taskBooleanProperties boolean properties for the task
     * @param propertyHandler property handler object for the task
     * @param workflowSystemProperties system properties of the task
     */
    public ProcessTask(String ibisRootDir, TaskAccess taskAccess,
            TaskBasicProperties taskBasicProperties,
            TaskUpdatingProperties taskUpdatingProperties,
            TaskProcessProperties taskProcessProperties,
            TaskBooleanProperties taskBooleanProperties,
            IBISPropertyHandler propertyHandler,
            IBISPropertyHandler workflowSystemProperties) {
        super(ibisRootDir, taskAccess);
        // The objects are kept by reference, so process() and its helpers update the caller's
        // instances in place.
        initializePropertyObjects(taskBasicProperties, taskUpdatingProperties,
            taskProcessProperties, taskBooleanProperties, propertyHandler,
            workflowSystemProperties);
    }

    /**
     * Create a new task for each task target found.
     *
     * @param inputStream task input
     * @param outputStream task output
     * @param alreadyProcessedTasks
     * @param responseRoleName response role name
     * @throws VelnonexException
     *
     * @return result of the last generated task
     */
    public String process(InputStream inputStream, OutputStream outputStream,
            Map<String, Integer> alreadyProcessedTasks, String responseRoleName)
            throws VelnonexException {
        String returnValue = "CONTINUE_WF";

        String processRoleName = propertyHandler.getProperty("ProcessRole");
        String taskTimeout = propertyHandler.getProperty("Timeout");
        String taskLockTimeout = propertyHandler.getProperty("LockTimeout");
        boolean taskForEachUser = false;
        // Chooses how role entries are expanded to users when tasks are made per user: through the
        // tenant's process user system (the default) or through the process roles of IBIS users.
        boolean useProcessUserRoles = propertyHandler.getBoolProperty("UsePortalRoles", true);

        String startDateString = propertyHandler.getProperty("StartDate");
        // Stores the parsed start date, or null when it is absent or unparsable, in
        // taskUpdatingProperties.
        getTaskStartDate(startDateString);

        if(Tracer.isDebugEnabled()) {
            Tracer.debug("processTask(isTimeoutRetry=" +
                taskBooleanProperties.isTimeoutRetry() +
                ", isResponseCall=" + taskBooleanProperties.isResponseCall() + " ...)");
        }

        if(propertyHandler == null) {
            throw new VelnonexException("InternalServerErrorMissingProperties");
        }

        // Must run before the timeout key is parsed, because it resets the lock-timeout flag that
        // updateTimeOutKey may set again for an ISLockTimeout key.
        setWorkflowStatus();

        // On a request this records the action for the later response; on a response call it
        // restores the action the request recorded.
        String actionName = getActionName(taskLockTimeout);
        setPortalUser();
        // Builds the default task ID; a timeout key parsed below may replace it.
        setTaskId(alreadyProcessedTasks);

        ArrayList<String> taskUnitList = new ArrayList<>();
        ArrayList<String> taskTypeList = new ArrayList<>();
        // A response call is routed to the role passed in by the caller instead of the configured
        // ProcessRole.
        if(taskBooleanProperties.isResponseCall() && responseRoleName != null) {
            if(Tracer.isDebugEnabled()) Tracer.debug("Set roleName by using responseRoleName");
            processRoleName = responseRoleName;
        }

        String timeoutKey = taskUpdatingProperties.getTimeoutKey();
        // A non-empty timeout key identifies an existing task; parsing it may yield the single
        // target directly and replace the task ID, in which case callDelegateTask adds nothing.
        // The key must not be null here.
        if(!timeoutKey.equals("")) {
            timeoutKey = updateTimeOutKey(timeoutKey, taskUnitList, taskTypeList, processRoleName);
        }

        // Strips the 9-character suffix; for example a task ID 'form_a.xml@@@.input' becomes
        // 'form_a.xml'.
        if(taskUpdatingProperties.getTaskId().endsWith("@@@.input")) {
            taskUpdatingProperties.setTaskId(taskUpdatingProperties.getTaskId().
                substring(0, taskUpdatingProperties.getTaskId().length() -9));
        }

        // only delegate task - if not already done
        taskTimeout = callDelegateTask(processRoleName, taskTimeout, taskForEachUser, useProcessUserRoles,
        actionName, taskUnitList, taskTypeList);

        // callDelegateTask above fills the target lists only if the timeout key gave none, and it
        // may replace the timeout with ISWebAppTimeout.
        InputStream taskInputStream = null;

        // read task input stream only if needed
        byte[] taskInputBytes = null;
        // Each generated task consumes its own stream, so with two or more targets the input is
        // buffered once and replayed from a fresh ByteArrayInputStream; with one target the
        // original stream is handed on unread. If buffering fails, every target gets the original
        // stream.
        if (taskUnitList.size() > 1) {
            try {
                taskInputBytes = IBISUtilsHandler.readStream(inputStream).toByteArray();
            } catch (Exception ex) {
                Tracer.error("processTask: error reading taskInputStream", ex);
            }
        }        

        // Runs after delegation so a WebApp timeout is applied; a negative value aborts with
        // InvalidTaskTimeout before any task is generated.
        updateTaskAndLockTimeout(taskTimeout, taskLockTimeout);

        // No target at all: only a response call with an error timeout key still produces one
        // task, from the property objects as they stand; every other case fails with
        // TaskDeliveryNotPossible.
        if(taskUnitList.isEmpty()) {
            if (timeoutKey.contains("error") && taskBooleanProperties.isResponseCall()) {
                if(taskInputBytes != null) {
                    taskInputStream = new ByteArrayInputStream(taskInputBytes);
                } else {
                    taskInputStream = inputStream;
                }
                returnValue = new GenerateNewTask(ibisRootDir, taskAccess).genNewTask(taskBasicProperties,
                    taskUpdatingProperties, taskBooleanProperties, taskProcessProperties, workflowSystemProperties,
                    propertyHandler, taskInputStream, outputStream);
                this.taskUpdatingProperties.setTimeoutKey("");
                return returnValue;
            }

            if(Tracer.isDebugEnabled()) {
                Tracer.debug("processTask: no task targets found, throw error ...");
            }

            throw new VelnonexException("TaskDeliveryNotPossible");
        }

        // One task per target: processReferenceTasks writes the target's role, type, references
        // and timeout key into taskUpdatingProperties before GenerateNewTask reads them. Each
        // iteration reads the reference string that the previous iteration stored.
        for(int cnt=0; cnt<taskUnitList.size(); cnt++) {

            if(taskInputBytes != null) {
                taskInputStream = new ByteArrayInputStream(taskInputBytes);
            } else {
                taskInputStream = inputStream;
            }

            processReferenceTasks(taskUpdatingProperties.getReferenceTasks(),
                taskUnitList, taskTypeList, cnt, timeoutKey);

            returnValue = new GenerateNewTask(ibisRootDir, taskAccess).genNewTask(taskBasicProperties,
                taskUpdatingProperties, taskBooleanProperties, taskProcessProperties,
                workflowSystemProperties, propertyHandler, taskInputStream, outputStream);
            // Clears the key after each task; the next iteration sets it again from the local
            // timeoutKey.
            this.taskUpdatingProperties.setTimeoutKey("");
        }

        return returnValue;
    }

    private void initializePropertyObjects(TaskBasicProperties taskBasicProperties,
            TaskUpdatingProperties taskUpdatingProperties,
            TaskProcessProperties taskProcessProperties,
            TaskBooleanProperties taskBooleanProperties,
            IBISPropertyHandler propertyHandler,
            IBISPropertyHandler workflowSystemProperties) {
        this.taskBasicProperties = taskBasicProperties;
        this.taskUpdatingProperties = taskUpdatingProperties;
        this.taskProcessProperties = taskProcessProperties;
        this.taskBooleanProperties = taskBooleanProperties;
        this.propertyHandler = propertyHandler;
        this.workflowSystemProperties = workflowSystemProperties;
    }

    // processRole, referenceTasks, actionName
    private String callDelegateTask(String processRoleName, String taskTimeout,
            boolean taskForEachUser, boolean useProcessUserRoles, String actionName, ArrayList<String> taskUnitList,
            ArrayList<String> taskTypeList) throws VelnonexException {

        // Stays null when the lists were already filled from the timeout key, so the stored
        // reference targets are cleared in that case.
        String referenceTasks = null;

        // only delegate task - if not already done
        if(taskUnitList.isEmpty()) {

            // A single ProcessRole (or the response role) becomes the first target, so in the
            // non-per-user case every list entry found below goes to referenceTasks.
            if (processRoleName != null && !processRoleName.equals("")) {
                if (Tracer.isDebugEnabled()) Tracer.debug("processTask: formular/task definition with property format < 5.0 found ...");
                taskUnitList.add(processRoleName);
                taskTypeList.add("role");
            }

            if(!actionName.equalsIgnoreCase("WebApp")) {
                // set tenant extracted from property handler or user name
                String tenant = propertyHandler.getProperty("ProcessTenant", "");
                // Without ProcessTenant, the tenant is derived from the task's user name; it is
                // only used to look up process user roles.
                if(!StringUtil.isSet(tenant)) {
                    tenant = IBISUserEngine.getInstance().getTenant(taskBasicProperties.getUserName());
                }

                // process role lists
                ListProperty portalRoleList = (ListProperty) propertyHandler.get("ProcessRoles");
                // With taskForEachUser the role entries are expanded to user targets; otherwise
                // the first entry becomes a role target when none exists yet and the rest go into
                // referenceTasks.
                if(portalRoleList != null && !portalRoleList.isEmpty()) {
                    String taskType = "role";

                    if(taskForEachUser) {
                        taskType = "user";
                    }

                    referenceTasks = processTaskUnitTypeLists(taskForEachUser, taskUnitList,
                        taskTypeList, referenceTasks, portalRoleList, taskType,
                        useProcessUserRoles, tenant);
                }
                // Process users are handled after the roles, so they become references whenever a
                // target already exists.
                ListProperty processUsersList = (ListProperty) propertyHandler.get("ProcessUsers");
                if(processUsersList != null && !processUsersList.isEmpty()) {
                    referenceTasks = processTaskUnitTypeLists(taskForEachUser, taskUnitList,
                        taskTypeList, referenceTasks, processUsersList, "user",
                        useProcessUserRoles, tenant);
                }
            }

            // A WebApp action targets the role mapped to its web application's system user,
            // falling back to the web application name, or to 'WebApp' when ISWebAppName is unset.
            if(actionName.equalsIgnoreCase("WebApp")) {

                String tmpRoleName = "WebApp";
                String webAppName = workflowSystemProperties.getProperty("ISWebAppName");

                if (webAppName != null) {

                    String loginName = IBISController.getInstance().getWorkflowEngine().
                        getSystemUserToModuleMap().getModuleForSystemUser(webAppName);

                    if (loginName != null) {
                        tmpRoleName = loginName;
                    } else {
                        tmpRoleName = webAppName;
                    }
                }

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("Create portalWebApplicationRole=" + tmpRoleName +
                            ", webApplicationConnectorName=" + webAppName);
                }

                // add the web application role as task target
                if (!tmpRoleName.isEmpty()) {
                	taskUnitList.add(tmpRoleName);
                	taskTypeList.add("role");
                }

                // ISWebAppTimeout overrides the Timeout property; it is parsed and range-checked
                // later in updateTaskAndLockTimeout.
                String webAppTimeout = workflowSystemProperties.getProperty("ISWebAppTimeout");
                if (webAppTimeout != null) {
                    if(Tracer.isDebugEnabled()) {
                        Tracer.debug("Set taskTimeout by using ISWebAppTimeout=" +
                            webAppTimeout);

                    }
                    taskTimeout = webAppTimeout;
                }
            }

            // Rule-based delivery runs for every action and adds its targets after the ones found
            // above.
            referenceTasks = delegateTask(taskForEachUser, taskUpdatingProperties.getIsPortalUser(),
                taskUnitList, taskTypeList, referenceTasks);
        }

        // Stored even when delegation was skipped, because processReferenceTasks reads this value
        // for the first target.
        taskUpdatingProperties.setReferenceTasks(referenceTasks);
        taskUpdatingProperties.setActionName(actionName);

        return taskTimeout;
    }

    // taskID
    private void setTaskId(Map<String, Integer> alreadyProcessedTasks) {
        // Example: module 'Orders' with ID 12 gives 'Orders(12)'.
        String moduleNameAndId = taskBasicProperties.getModuleName() +
            "(" + taskBasicProperties.getModuleId() + ")";
        String taskId = getFormDataXMLFilename(moduleNameAndId,
            taskBasicProperties.getWorkflowName(),
            taskProcessProperties.getProcessId());

        // A repeated base ID within this processing run gets a counter: the map holds 0 after the
        // first use, then 1, 2 and so on, so the first repeat yields
        // 'form_orders(12)_<workflow>@@@<processId>@@@1.xml'.
        if (alreadyProcessedTasks.get(taskId) != null) {
            if (Tracer.isDebugEnabled()) Tracer.debug("formularName" + taskId + " already in use");
            Integer fileCounter = alreadyProcessedTasks.get(taskId);
            fileCounter++;
            alreadyProcessedTasks.put(taskId, fileCounter);
            taskId = getFormDataXMLFilenameWithCounter(moduleNameAndId,
                taskBasicProperties.getWorkflowName(),
                taskProcessProperties.getProcessId(), fileCounter);
        }
        else {
            alreadyProcessedTasks.put(taskId, 0);
        }

        // Lowercased only after the duplicate check, so the map is keyed by the name before
        // lowercasing.
        taskId = taskId.toLowerCase();

        taskUpdatingProperties.setTaskId(taskId);
    }

    // isPortalUser
    private void setPortalUser() {
        String isPortalUser = null;

        // Null when workflowSystemProperties is missing or has no ISPortalUser; the value selects
        // the delivery rules in delegateTask.
        if(workflowSystemProperties != null && workflowSystemProperties.getProperty("ISPortalUser") != null) {
            isPortalUser = workflowSystemProperties.getProperty("ISPortalUser");
        }

        if(Tracer.isDebugEnabled()) {
            Tracer.debug("processTask: isPortalUser=" + isPortalUser);
        }

        taskUpdatingProperties.setIsPortalUser(isPortalUser);
    }

    // workflowWasCanceled, taskLockTimeout
    private void setWorkflowStatus() {

        // check if workflow was canceled
        boolean workflowWasCanceled = false;

        // Reset on every call; updateTimeOutKey sets it again only for an ISLockTimeout key.
        taskBooleanProperties.setTaskLockTimeout(false);

        // The cancel marker for this process ID is removed once seen, so only the first task
        // processed afterwards reports the cancellation unless the marker is added again.
        if(ServerComponentRegistry.getInstance().getIBISCore().myRunningCancelWorkflows.get(taskProcessProperties.getProcessId()) != null) {
            workflowWasCanceled = true;
            if(Tracer.isDebugEnabled()) {
                Tracer.debug("processTask ... workflow was canceled");
            }

            ServerComponentRegistry.getInstance().getIBISCore().myRunningCancelWorkflows.remove(taskProcessProperties.getProcessId());
        }

        taskBooleanProperties.setWorkflowWasCanceled(workflowWasCanceled);
    }

    /**
     * Chooses which of the current target and its reference targets becomes the task's role, and
     * rewrites the others as the new reference string.
     */
    private void processReferenceTasks(String referenceTasks,
            ArrayList<String> taskUnitList, ArrayList<String> taskTypeList, int cnt,
            String timeoutKey) {
        String tmpRoleName = taskUnitList.get(cnt);
        String tmpTaskType = taskTypeList.get(cnt);

        // Without references the target at index cnt is used as it is.
        if (referenceTasks != null) {

            ArrayList<Unit> units = new ArrayList<>();

            Unit.Type unit = Unit.Type.Role;
            // Type strings other than user and unit, compared ignoring case, map to Role; the same
            // mapping is applied to each reference entry.
            if(tmpTaskType.equalsIgnoreCase("user")) {
                unit = Unit.Type.User;
            } else if(tmpTaskType.equalsIgnoreCase("unit")) {
                unit = Unit.Type.Unit;
            }

            units.add(new Unit(tmpRoleName, unit));

            // References have the form 'type###name' joined by '@@@'; each entry must contain
            // '###', otherwise substring throws StringIndexOutOfBoundsException.
            String[] users = referenceTasks.split("@@@");

            List<String> usersList = Arrays.asList(users);

            Iterator<String> st = usersList.iterator();
            while (st.hasNext()) {
                String taskAndRoleName = st.next();
                String taskUnitX = taskAndRoleName.substring(0, taskAndRoleName.indexOf("###"));
                String taskNameX = taskAndRoleName.substring(taskAndRoleName.indexOf("###") + 3, taskAndRoleName.length());

                Unit.Type unitX = Unit.Type.Role;
                if(taskUnitX.equalsIgnoreCase("user")) {
                    unitX = Unit.Type.User;
                } else if(taskUnitX.equalsIgnoreCase("unit")) {
                    unitX = Unit.Type.Unit;
                }

                units.add(new Unit(taskNameX, unitX));
            }

            // Cleared so the loop below can take the first unit of the set as the target and
            // rebuild the reference string from the others.
            tmpRoleName = null;
            tmpTaskType = null;
            referenceTasks = null;

            // Example: target role 'sales' with references 'user###bob@@@role###admin'; if the set
            // iterates by name, 'admin' becomes the role target and the references become
            // 'user###bob@@@role###sales'.
            Set<Unit> sortedUnits = Unit.getSortedByName(units);
            for(Unit tmpUnit : sortedUnits) {
                String tmpUnitName = tmpUnit.getName();
                Unit.Type unitType = tmpUnit.getType();
                String tmpUnitType;

                if(unitType == Unit.Type.Role) {
                    tmpUnitType = "role";
                } else if(unitType == Unit.Type.User) {
                    tmpUnitType = "user";
                } else {
                    tmpUnitType = "unit";
                }

                if(tmpRoleName == null) {
                    tmpRoleName = tmpUnitName;
                    tmpTaskType = tmpUnitType;
                } else {
                    if(referenceTasks == null) {
                        referenceTasks = tmpUnitType + "###" + tmpUnitName;
                    } else {
                        referenceTasks += "@@@" + tmpUnitType + "###" + tmpUnitName;
                    }

                    if(Tracer.isDebugEnabled()) {
                        Tracer.debug("Unit processing, new referenceTasks string=" + referenceTasks);
                    }
                }
            }
        }
        if (Tracer.isDebugEnabled()) Tracer.debug(cnt + ".) processTask: foundRoleName=" +
                tmpRoleName + ", foundTaskType=" + tmpTaskType + ", referenceTasks=" + referenceTasks);

        taskUpdatingProperties.setRoleName(tmpRoleName);
        taskUpdatingProperties.setTaskType(tmpTaskType);
        taskUpdatingProperties.setReferenceTasks(referenceTasks);

        // An empty key is built as 'type@@@role@@@taskId', e.g. 'role@@@sales@@@form_a.xml', the
        // format updateTimeOutKey parses back; a key recovered from a timeout is kept unchanged.
        if (timeoutKey.equals("")) {
            if (Tracer.isDebugEnabled()) Tracer.debug("Set timeoutKey by using formularName");
            timeoutKey = tmpTaskType + "@@@" + tmpRoleName + "@@@" + taskUpdatingProperties.getTaskId();
        }

        taskUpdatingProperties.setTimeoutKey(timeoutKey);
    }

    /**
     * A missing or non-numeric timeout falls back to 3600 seconds; a missing, empty or unparsable
     * lock timeout becomes 0.
     */
    private void updateTaskAndLockTimeout(String taskTimeout, String taskLockTimeout) throws VelnonexException {

        long taskTimeoutSeconds;
        try {
            taskTimeoutSeconds = Long.parseLong(taskTimeout);
        }
        catch(Exception ex) {
            if(Tracer.isDebugEnabled()) Tracer.debug("Wrong timeout format ... taskTimeout=" + taskTimeout);
            taskTimeoutSeconds = 3600; // Default: 1 hour
        }

        // get lock timeout and update task instance
        long taskLockTimeoutSeconds = 0;

        try {
            if(taskLockTimeout != null && !taskLockTimeout.equals("")) {
                taskLockTimeoutSeconds = Long.parseLong(taskLockTimeout);
            }
        }
        catch(Exception ex) {
            if(Tracer.isDebugEnabled()) Tracer.debug("Wrong lock timeout format ...");
            taskLockTimeoutSeconds = 0;
        }

        // reject negative timeouts
        if(taskTimeoutSeconds < 0) {
            // Example: Timeout '-5' parses fine but then throws InvalidTaskTimeout carrying '-5'.
            throw new VelnonexException("InvalidTaskTimeout", String.valueOf(taskTimeoutSeconds));
        }

        if(taskLockTimeoutSeconds < 0) {
            throw new VelnonexException("InvalidTaskTimeout", String.valueOf(taskLockTimeoutSeconds));
        }

        taskUpdatingProperties.setTaskTimeoutSeconds(taskTimeoutSeconds);
        taskUpdatingProperties.setTaskLockTimeoutSeconds(taskLockTimeoutSeconds);
    }

    private String getActionName(String taskLockTimeout) {
        String actionName = propertyHandler.getProperty("Action");

        if (workflowSystemProperties != null) {
            // Request side: action, audit log ID and lock timeout are kept in hidden workflow
            // properties so the response call can use them.
            if(!taskBooleanProperties.isResponseCall()) {
                workflowSystemProperties.setProperty(HIDDEN_ISACTION_NAME, actionName);

                String taskAuditLogID = propertyHandler.getProperty("TaskAuditLogID");
                if(taskAuditLogID != null) {
                    workflowSystemProperties.setProperty("_hidden.TaskAuditLogID", taskAuditLogID);
                }

                // The lock timeout is recorded only on a first attempt, not on a timeout retry,
                // and never for WebApp actions.
                if(!taskBooleanProperties.isTimeoutRetry() && taskLockTimeout != null &&
                        actionName != null && !actionName.equalsIgnoreCase("WebApp")) {
                    workflowSystemProperties.setProperty("_hidden.ISLockTimeout", taskLockTimeout);
                }
            }
            else {
                String requestActionName = workflowSystemProperties.getProperty(HIDDEN_ISACTION_NAME);

                // Response side: a stored action replaces the configured one, and the hidden
                // action and audit log entries are removed so they do not carry over to later
                // tasks.
                if(requestActionName != null && !requestActionName.equals("")) {
                    actionName = requestActionName;
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("processTask: set " + HIDDEN_ISACTION_NAME + "=" + actionName);
                    }
                    workflowSystemProperties.removeProperty(HIDDEN_ISACTION_NAME);
                    workflowSystemProperties.removeProperty("_hidden.TaskAuditLogID");
                }
            }
        }
        return actionName;
    }

    // taskStartDate
    private Date getTaskStartDate(String startDateString) {
        // get start date
        Date taskStartDate = null;

        try {
            if (startDateString != null && !startDateString.equals("")) {
                // Expects day.month.year hours:minutes:seconds; parse failures are logged as
                // warnings and leave the start date null.
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                sdf.setCalendar(Calendar.getInstance());
                taskStartDate = sdf.parse(startDateString);

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("processTask: process startDateString=" +
                        startDateString);
                }
            }
        } catch (Exception ex) {
            Tracer.warn("processTask: invalid startDateString=" + startDateString, ex);
        }

        taskUpdatingProperties.setTaskStartDate(taskStartDate);

        return taskStartDate;
    }

    /**
     * Recovers the target and task ID from a timeout key and returns the key without its marker
     * prefixes.
     */
    private String updateTimeOutKey(String timeoutKey, ArrayList<String> taskUnitList,
            ArrayList<String> taskTypeList, String processRoleName) {

        String tmpRoleName;
        String tmpTaskType;

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Set role/formularName/taskType by using timeoutKey=" +
                timeoutKey);
        }

        // The lock-timeout marker sets the flag that setWorkflowStatus reset; an inactive-task
        // marker is only stripped. Both can occur, lock-timeout marker first.
        if(timeoutKey.startsWith("ISLockTimeout###")) {
            taskBooleanProperties.setTaskLockTimeout(true);
            timeoutKey = timeoutKey.substring("ISLockTimeout###".length(), timeoutKey.length());
        }

        if(timeoutKey.startsWith("ISInactiveTask@@@")) {
            timeoutKey = timeoutKey.substring("ISInactiveTask@@@".length(), timeoutKey.length());
        }

        tmpRoleName = null;
        tmpTaskType = null;

        // keys not starting with "form_" have the format [type@@@]role@@@taskId
        if (!timeoutKey.startsWith("form_")) {
            // Example: 'user@@@bob@@@form_a.xml' gives type user, role bob and task ID form_a.xml;
            // 'sales@@@form_a.xml' gives role sales with type role.
            int index1 = timeoutKey.indexOf("@@@");

            if(index1 != -1) {
                int index2 = timeoutKey.indexOf("@@@", index1 + 3);

                if(index2 != -1) {
                    tmpTaskType = timeoutKey.substring(0, index1);
                    tmpRoleName = timeoutKey.substring(index1 + 3, index2);
                    this.taskUpdatingProperties.setTaskId(timeoutKey.substring(index2 + 3,
                        timeoutKey.length()));
                }
                else {
                    tmpTaskType = "role";
                    tmpRoleName = timeoutKey.substring(0, index1);
                    this.taskUpdatingProperties.setTaskId(timeoutKey.substring(index1 + 3,
                        timeoutKey.length()));
                }
            } else if(timeoutKey.contains("error") && taskBooleanProperties.isResponseCall()) {
                // A key without separators becomes the task ID only for an error key on a response
                // call; no target is added, which process handles in its empty-list branch.
                taskUpdatingProperties.setTaskId(timeoutKey);
            }
        } else {
            // Keys starting with form_ are the task ID itself and target the process role.
            tmpRoleName = processRoleName;
            tmpTaskType = "role";
            this.taskUpdatingProperties.setTaskId(timeoutKey);
        }

        if(Tracer.isDebugEnabled()) {
            Tracer.debug("timeoutKey -> formularName=" + taskUpdatingProperties.getTaskId() +
                 ", tmpRoleName=" + tmpRoleName + ", tmpTaskType=" + tmpTaskType);
        }

        // A null or empty role adds no target, leaving the search to callDelegateTask.
        if(StringUtil.isSet(tmpRoleName)) {
            taskUnitList.add(tmpRoleName);
            taskTypeList.add(tmpTaskType);
        }
        return timeoutKey;
    }

    private static String getFormDataXMLFilenameWithCounter(String moduleNameAndId,
            String workflowName, String processId, Integer fileCounter) {
        return "form_" + moduleNameAndId.toLowerCase() + "_" + workflowName.toLowerCase() + "@@@" + processId +
            "@@@" + fileCounter.toString() + ".xml";
    }

    /**
     * Determines all process targets of the active task. All targets that have been found will be placed in the
     * unit and type lists.
     * @param taskForEachUser	whether targets are resolved to one task per user or one task per process target
     * @param isPortalUser		portal user used to determine the task delivery rules
     * @param taskUnitList		list of unit targets (user, role or unit)
     * @param taskTypeList		list of type targets (user, role or unit)
     * @param referenceTasks 	list of targets that are included in a list of task targets or a process group
     * @return					list of all process targets available for the task
     * @throws VelnonexException
     */
    private String delegateTask(boolean taskForEachUser, String isPortalUser,
            ArrayList<String> taskUnitList, ArrayList<String> taskTypeList,
            String referenceTasks) throws VelnonexException {

        // Only the organigram of the first delivery rule is loaded, and it is used for all rules.
        TaskDelegation taskDelegation = new TaskDelegation();
        String tagName = null;
        if (workflowSystemProperties != null) {
            tagName = workflowSystemProperties.getProperty("ISTagName");
        }
        List<BpmRule> taskDeliveryRules = taskDelegation.
            getTaskDeliveryRules(isPortalUser, propertyHandler, tagName);

        // With no rules nothing is added and referenceTasks is returned unchanged.
        if(!taskDeliveryRules.isEmpty()) {

            Document organigramDocument = null;
            Document taskTargetsDocument = null;

            WorkflowUID organigramUID = taskDeliveryRules.get(0).getOrganigramUID();
            WorkflowData organigramData = (organigramUID != null ? IBISController.getInstance().getWorkflowEngine().
                    getWorkflowDataByUID(organigramUID.toString()) : null);

            if(organigramData != null) {
                String organigramName = organigramData.getWorkflowName();
                organigramDocument = taskDelegation.getOrganigram(
                        organigramData.getUser(), organigramData.getWorkflowName());
                taskTargetsDocument = taskDelegation.getTargetUnitsForTask(isPortalUser, organigramName,
                        organigramDocument, taskDeliveryRules, propertyHandler,
                        workflowSystemProperties);
            } else {
                Tracer.error("processTask() could not get organigram data for organigram with ID " + organigramUID);
            }

            if(organigramDocument != null && taskTargetsDocument != null) {
                // The targets document is read two levels deep: rule-set elements under the root,
                // then target elements under each rule set.
                Iterator ruleSetsIterator = taskTargetsDocument.getRootElement().elementIterator();
                while(ruleSetsIterator.hasNext()) {
                    Element ruleSetElement = (Element) ruleSetsIterator.next();

                    Iterator it = ruleSetElement.elementIterator();
                    while(it.hasNext()) {
                        Element element = (Element) it.next();
                        String tmpTaskElementType;
                        String tmpRoleName;
                        String tmpTaskType;

                        tmpTaskType = "role";
                        tmpRoleName = null;
                        // Element names map orgPerson to user, orgUnit to unit and anything else
                        // to role; the name attribute gives the target, and a missing attribute
                        // leaves the name null.
                        tmpTaskElementType = element.getName();
                        Attribute nameAttribute = element.attribute("name");
                        if(nameAttribute != null) {
                            tmpRoleName = nameAttribute.getText();
                        }

                        if(tmpTaskElementType.equalsIgnoreCase("orgPerson")) {
                            tmpTaskType = "user";
                        } else if(tmpTaskElementType.equalsIgnoreCase("orgUnit")) {
                            tmpTaskType = "unit";
                        }

                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("Found task target name=" + tmpTaskElementType +
                                 ", roleName=" + tmpRoleName + ", taskType=" + tmpTaskType);
                        }

                        // Per user, persons are added directly and every other target is expanded
                        // to the persons getAllPersonsInUnit returns for it.
                        if(taskForEachUser) {
                            if(tmpTaskType.equalsIgnoreCase("user")) {
                                if(!tmpRoleName.isEmpty()) {
                                    taskUnitList.add(tmpRoleName);
                                    taskTypeList.add(tmpTaskType);
                                }
                                if(Tracer.isDebugEnabled()) {
                                    Tracer.debug("Add task for each user");
                                }
                            } else {
                                List<? extends Node> elementList = taskDelegation.getAllPersonsInUnit(organigramDocument, tmpRoleName);

                                for(Node node : elementList) {
                                    String personTaskType = "role";
                                    String personName = null;
                                    Element personElement = (Element) node;
                                    String personElementType = personElement.getName();
                                    Attribute personNameAttribute = personElement.attribute("name");
                                    if(personNameAttribute != null) {
                                        personName = personNameAttribute.getText();
                                    }

                                    if(personElementType.equalsIgnoreCase("orgPerson")) {
                                        personTaskType = "user";
                                    } else if(personElementType.equalsIgnoreCase("orgUnit")) {
                                        personTaskType = "unit";
                                    }

                                    if (Tracer.isDebugEnabled()) {
                                        Tracer.debug("Found persons target name=" + personElementType +
                                             ", roleName=" + personName + ", taskType=" + personTaskType);
                                    }

                                    if(!tmpRoleName.isEmpty()) {
                                        taskUnitList.add(personName);
                                        taskTypeList.add(personTaskType);
                                    }

                                    if(Tracer.isDebugEnabled()) {
                                        Tracer.debug("Add task for each user per role/unit");
                                    }
                                }
                            }
                        } else {

                            // Otherwise the first non-empty target becomes the task target when
                            // none exists yet, and every further one is appended to referenceTasks
                            // as 'type###name'.
                            if(taskUnitList.isEmpty() && !tmpRoleName.isEmpty()) {
                                taskUnitList.add(tmpRoleName);
                                taskTypeList.add(tmpTaskType);
                                if(Tracer.isDebugEnabled()) {
                                     Tracer.debug("Add initial task");
                                 }
                            } else {
                                if(referenceTasks == null) {
                                    referenceTasks = tmpTaskType + "###" + tmpRoleName;
                                } else {
                                    referenceTasks += "@@@" + tmpTaskType + "###" + tmpRoleName;
                                }

                                if(Tracer.isDebugEnabled()) {
                                    Tracer.debug("New referenceTasks string=" + referenceTasks);
                                }
                            }
                        }
                    }
                }
            }
        }

        return referenceTasks;
    }

    private String processTaskUnitTypeLists(boolean taskForEachUser, ArrayList<String> taskUnitList,
            ArrayList<String> taskTypeList, String referenceTasks,
            ListProperty processList, String tmpTaskType, boolean useProcessUserRoles,
            String tenant) throws VelnonexException {

        String tmpName;
        IBISProperty userProperty;
        // Users are deduplicated only within this one list, not across separate calls.
        HashSet<String> knownUsers = new HashSet<>();
        for(int cnt=0; cnt<processList.size(); cnt++) {
            userProperty = processList.get(cnt);
            tmpName = userProperty.getName();
            if(Tracer.isDebugEnabled()) {
                Tracer.debug(cnt + ".) processTaskUnitTypeLists: found tmpName=" + tmpName);
            }

            if(taskForEachUser) {
                // Expands each entry to user names, either through the tenant's process user
                // system or through the process roles of IBIS users.
                List<String> affectedUsers = useProcessUserRoles ?
                    getUsersForProcessUserRole(tmpName, tenant) :
                    getUsersForProcessRole(tmpName);
                for(String affectedUser : affectedUsers) {
                    // do not add a task for the same user twice (possible if user has 2 roles)
                    if(!knownUsers.contains(affectedUser)) {
                        taskUnitList.add(affectedUser);
                        taskTypeList.add(tmpTaskType);
                        knownUsers.add(affectedUser);
                    }
                }
                if(Tracer.isDebugEnabled()) {
                    Tracer.debug("processTaskUnitTypeLists: add task for each " + tmpName);
                }
            } else {
                if(taskUnitList.isEmpty() && !tmpName.isEmpty()) {
                    taskUnitList.add(tmpName);
                    taskTypeList.add(tmpTaskType);
                    if(Tracer.isDebugEnabled()) {
                        Tracer.debug("processTaskUnitTypeLists: add initial task for " + tmpName);
                    }
                } else {
                    if(referenceTasks == null) {
                        referenceTasks = tmpTaskType + "###" + tmpName;
                    } else {
                        referenceTasks += "@@@" + tmpTaskType + "###" + tmpName;
                    }

                    if(Tracer.isDebugEnabled()) {
                        Tracer.debug("processTaskUnitTypeLists: new referenceTasks string=" + referenceTasks);
                    }
                }
            }
        }
        return referenceTasks;
    }

    /**
     * A null role gives an empty list. Failures of the process user system are rethrown as
     * VelnonexException.
     */
    private List<String> getUsersForProcessUserRole(String processUserRoleName, String tenant)
            throws VelnonexException {
        List<String> userNames = new ArrayList<>();

        if (processUserRoleName != null) {
            List<User> users = null;
            try {
                users = ProcessUserSystemFactory.getInstance().newInterface(tenant).
                    getAllUsersForRole(processUserRoleName);
            } catch (VelnonexExternalException e) {
                // External failures are converted so callers only deal with VelnonexException.
                throw PortalUtil.convertToVelnonexException(e);
            }
            for (User user : users) {
                userNames.add(user.getId());
            }
        }

        return userNames;
    }

    /**
     * Returns the names of all users having the given process role.
     * @param processRoleName
     * @return
     */
    private List<String> getUsersForProcessRole(String processRoleName) {
        List<String> userNames = new ArrayList<>();

        // Scans all entries of the returned user table and keeps the user names whose process
        // roles contain the given name.
        Hashtable<String, IBISUserEntity> users = IBISUserEngine.getInstance().getUsers("admin");

        Iterator<IBISUserEntity> userIterator = users.values().iterator();
        while(userIterator.hasNext()) {
            IBISUserEntity userEntity = userIterator.next();
            if(userEntity.getProcessRoles().contains(processRoleName)) {
                userNames.add(userEntity.getUserName());
            }
        }

        return userNames;
    }

}
