/*
 * Creates, stores and maintains workflow tasks, with every read, write and removal going through
 * the TaskAccess given to the constructor. Tasks come either from explicit parameters or from an
 * XML Task element; the XML form is parsed into those same parameters and forwarded to the main
 * createTask. When an original task is passed for delegation, its names, descriptions, client,
 * link, string fields and histories are copied instead of being derived from module properties and
 * workflow variables. Submission reads the task's workflow variables from the wait variables
 * stored under "<taskId>.wfsp" and resolves workflow and module names, falling back to queue log
 * entries and the workflow's module list. It then hands a composed file name and type string to
 * the task generator, while the remaining methods read or change stored tasks and write each
 * change back with setTask.
 */
package com.velnonex.ibis.server.task;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISTaskGenerator;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.task.filter.Filter;
import com.velnonex.ibis.server.task.filter.FilterGroup;
import com.velnonex.ibis.server.task.generatetask.TaskBasicProperties;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Holds no task state of its own between calls; each method looks the task up again through the
 * TaskAccess store, so two calls never share an in-memory Task unless the store returns the same
 * object.
 */
public class IBISTaskHandler {

    static final IBISTracer Tracer = IBISTracer.getTracer(IBISTaskHandler.class);
    /**
     * Set once in the constructor and never replaced; all persistence in this handler goes through
     * it.
     */
    private final TaskAccess taskAccess;

    public IBISTaskHandler(TaskAccess taskAccess)
    {
        this.taskAccess = taskAccess;
    }

    private TaskAccess getTaskAccess()
    {
        return this.taskAccess;
    }

    /**
     * Builds a fresh Task, fills each field from the parameters or, when delegationOrgTask is
     * non-null, from that original, and then stores it; the result is the object returned by
     * TaskAccess.setTask, not necessarily the local instance. processId must parse as a long,
     * while moduleId and popupTimeout are parsed only when non-null.
     */
    public Task createTask(String processId, String moduleId, long creationTime,
            long timeoutTime, String actionName, boolean taskPopup, boolean taskPopupPrevious,
            String taskListUser, IBISPropertyHandler variables,  String userName, String delegateRuleSetID, String popupTimeout,
            boolean noTimeoutError, boolean isTestMode, String taskName, String moduleName, String taskDescription, String formularName,
            String icrProjectName, boolean icrReturnResultOnly, boolean icrShowAllValidatedInfo, String otherPortalProcessRoles, Date taskStartDate, String workflowName, String taskType, String roleName, IBISPropertyHandler moduleProperties, Task delegationOrgTask) throws VelnonexException
    {
        Tracer.debugf("createTask(formularName=" + formularName + ", processId=" + processId + ", moduleId=" + moduleId + ", roleName=" + roleName + ", taskListUser="
                + taskListUser + ", taskType=" + taskType + " ...)");
        boolean adhocTaskStart = false;
        // The hidden ad-hoc flag forces the popup on and is then removed from the caller's
        // variables, so a second createTask with the same handler no longer sees it;
        // adhocTaskStart carries the fact on to setExecuteUserForTask.
        if (variables != null && variables.getProperty("_hidden.ISAdHocTaskStart") != null) // we have the adhoc task creating process: Set this task directly to Popup in the ProcessPortal
        {
            taskPopup = true;
            adhocTaskStart = true;
            Tracer.debugf("createTask: ad-hoc-task, set popup to true");
            variables.removeProperty("_hidden.ISAdHocTaskStart");
        }
        Task newTask = new Task();

        //set name
        setNameForTask(newTask, delegationOrgTask, taskName, moduleName, moduleProperties);

        // Unlike moduleId, processId is parsed without a null check, so a missing or non-numeric
        // process id throws NumberFormatException before anything is stored.
        newTask.setProcess(Long.parseLong(processId));
        if (moduleId != null)
            newTask.setModule(Long.parseLong(moduleId));
        newTask.setCreation(creationTime);
        if(popupTimeout != null)
            newTask.setWait(Long.parseLong(popupTimeout));
        newTask.setExpiration(timeoutTime);
        newTask.setPopup(taskPopup);
        newTask.setIcrProjectName(icrProjectName);
        newTask.setIcrReturnOnlyResults(icrReturnResultOnly);
        newTask.setIcrShowAllValidatedInfo(icrShowAllValidatedInfo);
        // The stored flag is the inverse of the parameter: noTimeoutError=false gives
        // timeoutError=true.
        newTask.setTimeoutError(!noTimeoutError);
        newTask.setAction(actionName);

        //task.delegateRuleSetID  --> either take the one from the existing Delegation task, or set it here new
        setDelegationRuleIDForTask(newTask, delegationOrgTask, delegateRuleSetID);
        // A fresh task takes restrictDelegationToRole from the module properties, while a
        // delegated task always inherits the original's value, even when module properties are
        // also passed; with both null the field is left unset.
        if(moduleProperties!=null && delegationOrgTask==null)
            newTask.setRestrictDelegationToRole(moduleProperties.getProperty("restrictDelegationToRole"));
        else if(delegationOrgTask!=null)
            newTask.setRestrictDelegationToRole(delegationOrgTask.getRestrictDelegationToRole());

        // Only the presence of a start date matters here: any non-null taskStartDate creates the
        // task inactive, and changeTaskToActiveInternal or changeCreationTimeoutDateTimeInternal
        // can flip it later.
        newTask.setInactive((taskStartDate != null));
        newTask.setTestMode(isTestMode);

        setClientForTask(newTask, delegationOrgTask, variables, moduleProperties);

        //set taskunit
        addTaskUnit(newTask, roleName, taskType);

        if(otherPortalProcessRoles != null)
            addRefTaskUnits(newTask, otherPortalProcessRoles);

        //set description
        setDescriptionForTask(newTask, delegationOrgTask, taskDescription, moduleProperties);

        //set task.executeUser
        setExecuteUserForTask(newTask, variables, taskListUser, userName, taskPopupPrevious, adhocTaskStart);

        // set link
        setLinkForTask(newTask, delegationOrgTask, moduleId, workflowName);

        //remember ISTasklistEntry.* stringfields
        setAdditionalStringField(newTask, delegationOrgTask, variables);

        //set task.id over the modulProperties
        if (moduleProperties != null)
        {
            setIDForTask(newTask, moduleProperties);
            setOwnerIDForTask(newTask, moduleProperties);
        }

        // Runs after setIDForTask, so for a delegated task a non-empty formularName replaces any
        // id taken from TaskUUID; for a fresh task formularName is ignored here.
        if (delegationOrgTask != null  && formularName != null && !formularName.equals(""))
        {
            newTask.setId(formularName);
        }

        // Histories already on the original are carried over; the XML overload appends Delegation
        // entries to the original before calling, so those arrive here too.
        if(delegationOrgTask != null)
        {
            for (History history : delegationOrgTask.getHistories())
            {
                newTask.addHistory(history);
            }
        }

        // Callers should keep the returned task, since the store may hand back a different
        // instance than newTask.
        Task returnTask = getTaskAccess().setTask(newTask);
        Tracer.debugf("createTask: return task=" + returnTask.getId());
        return returnTask;
    }

    /**
     * A fresh task collects every variable whose name starts with "ISTasklistEntry."; a delegated
     * task copies the original's fields and ignores the variables entirely.
     */
    private void setAdditionalStringField(Task newTask, Task delegationOrgTask, IBISPropertyHandler variables) {
        if (delegationOrgTask == null)
        {
            if (variables != null)
            {
                for (String pName : variables.getPropertyNames())
                {
                    if (pName.startsWith("ISTasklistEntry."))
                    {
                        this.setAdditionalStringFieldForNewTask(newTask, variables, pName);
                    }
                }
            }
        }
        else
        {
            //copy the existing task
            for (AdditionalStringField additionalStringField : delegationOrgTask.getStringFields())
            {
                newTask.addAdditionalStringField(additionalStringField);
            }
        }
    }

    /**
     * A delegated task copies all of the original's names; otherwise the name comes from taskName
     * plus any TaskNameI18N entries, or from moduleName.
     */
    private void setNameForTask(Task newTask, Task delegationOrgTask, String taskName, String moduleName, IBISPropertyHandler moduleProperties) {
        if (delegationOrgTask == null)
        {
            this.setNameForNewTask(newTask, moduleProperties, taskName, moduleName);
        }
        else
        {
            //copy delegated task
            for (Name name : delegationOrgTask.getNames())
            {
                newTask.setName(name);
            }
        }
    }

    /**
     * A missing or empty ownerID leaves the owner id untouched.
     */
    private void setOwnerIDForTask(Task newTask, IBISPropertyHandler moduleProperties) {
        String ownerID = moduleProperties.getProperty("ownerID");
        if(ownerID != null && !ownerID.equals(""))
        {
            newTask.setOwnerId(ownerID);
        }
    }

    /**
     * Splits the name after the "ISTasklistEntry." prefix into language, field name and index,
     * with language defaulting to "de" and index to 0. Examples: "en.Title" gives (Title, en, 0);
     * "Title.2" gives (Title, de, 2); "en.Title.2" gives (Title, en, 2); "Title" gives (Title, de,
     * 0).
     */
    private void setAdditionalStringFieldForNewTask(Task newTask, IBISPropertyHandler variables, String pName) {

        String taskListValue = variables.getProperty(pName);

        String taskListNameFull = pName.substring("ISTasklistEntry.".length(), pName.length());
        String taskListName;
        String language = "de";
        String taskIndex;
        int langIndex = taskListNameFull.indexOf('.');

        // Two dot-separated parts with a non-numeric last part mean "language.name"; a numeric
        // last part, as in "Title.2", falls to the index branch instead.
        if(taskListNameFull.split("\\.").length==2 && !StringUtils.isNumeric(taskListNameFull.substring(taskListNameFull.lastIndexOf("."
                )+1, taskListNameFull.length()))){
            //A specific language is set
           language = taskListNameFull.substring(0, langIndex);
            taskListName = taskListNameFull.substring(langIndex +
                    1);
            taskIndex = "0";
        }else{
            //name with optional index, optionally prefixed by a language
            int index1 = taskListNameFull.indexOf('.');
            if(index1!=-1){
                taskListName = taskListNameFull.substring(0,index1);
                // With three or more parts the remainder after the second dot is taken whole as
                // the index, so "a.b.c.d" yields index "c.d" and the parseInt below throws
                // NumberFormatException; "Title." likewise leaves an empty index and throws.
                taskIndex = taskListNameFull.substring(index1+1);
                int index2 = taskIndex.indexOf('.');
                if(index2!=-1){
                    language = taskListName;
                    taskListName = taskIndex.substring(0,index2);
                    taskIndex = taskIndex.substring(index2+1);
                }
            }else{
                taskListName = taskListNameFull;
                taskIndex = "0";
            }
        }

        // The value stored is the variable's string value unchanged; only the key is parsed.
        newTask.addAdditionalStringField(new AdditionalStringField(taskListName, language, Integer.parseInt(taskIndex), taskListValue));
    }

    /**
     * A given taskName is stored as the "de" name and then one name per TaskNameI18N entry, keyed
     * by the map's property name as language. Without a taskName only moduleName is used, and the
     * I18N map is not consulted.
     */
    private void setNameForNewTask(Task newTask, IBISPropertyHandler moduleProperties, String taskName, String moduleName) {
        if(taskName!=null)
        {
            newTask.setName(new Name("de", taskName));
            if(moduleProperties!=null)
            {
                // The casts assume TaskNameI18N is a MapProperty whose entries are StringProperty
                // values; any other property type throws ClassCastException.
                MapProperty languageMap = (MapProperty) moduleProperties.get("TaskNameI18N");
                if(languageMap != null)
                {
                    for (String propName : languageMap.getPropertyNames())
                    {
                        StringProperty prop = (StringProperty) languageMap.get(propName);
                        newTask.setName(new Name(propName, prop.getStringValue()));
                    }
                }
            }
        }
        else
        {
            newTask.setName(new Name("de", moduleName));
        }
    }

    /**
     * When variables are present the client is always computed from them, even for a delegated
     * task; only with null variables, as in the XML path, is the original's client copied. With
     * both null the client stays unset.
     */
    private void setClientForTask(Task newTask, Task delegationOrgTask, IBISPropertyHandler variables, IBISPropertyHandler moduleProperties) throws VelnonexException {
        if(variables != null)
        {
            // extractTaskClient reads moduleProperties, so module properties must be non-null
            // whenever variables are non-null.
            String taskClient = this.extractTaskClient(moduleProperties, variables);
            newTask.setClient(taskClient);
        }
        else if (delegationOrgTask != null)
        {
            newTask.setClient(delegationOrgTask.getClient());
        }
    }

    /**
     * A missing or empty TaskUUID leaves the id untouched; a non-empty one becomes the task id
     * only if no stored task already has it.
     */
    private void setIDForTask(Task newTask, IBISPropertyHandler moduleProperties) throws VelnonexException {
            // ... if "TaskUUID" as moduleProperty is set:
        String taskUUID = moduleProperties.getProperty("TaskUUID");
        if(taskUUID != null && !taskUUID.equals(""))
        {
            // The UUID is looked up first, which makes TaskUUID single-use. A second task with the
            // same UUID is refused with VelnonexException instead of being stored.
            if (getTaskAccess().getTask(taskUUID) != null) // if a form with this ID has already been submitted once then we have an error!
            {
                String message = "Cannot assign the task ID since a task with ID '" + taskUUID + "' already exists.";
                if (Tracer.isDebugEnabled())
                    Tracer.debug(message);
                throw new VelnonexException(message);
            }
            newTask.setId(taskUUID);
        }
    }

    /**
     * A fresh task is marked as linked only when the workflow engine reports a BPD link for this
     * workflow and module id; otherwise the link flag keeps its default. A delegated task copies
     * the original's flag.
     */
    private void setLinkForTask(Task newTask, Task delegationOrgTask, String moduleId, String workflowName) {
        if (delegationOrgTask == null)
        {
            if (IBISController.getInstance().getWorkflowEngine().getLinksHelper().checkIfBPDLinkForTaskExists(workflowName, moduleId))
            {
                newTask.setLink(true);
            }
        }
        else
        {
            //copy the existing task
            newTask.setLink(delegationOrgTask.isLink());
        }
    }

    /**
     * With taskPopupPrevious the execute user is chosen in order: a non-empty taskListUser, then
     * the ISPortalUser variable, then userName, which may be null. An ad-hoc start with a
     * non-empty taskListUser sets it afterwards regardless of taskPopupPrevious, and with neither
     * condition no execute user is set.
     */
    private void setExecuteUserForTask(Task newTask, IBISPropertyHandler variables, String taskListUser, String userName, boolean taskPopupPrevious, boolean adhocTaskStart) {
        if (taskPopupPrevious )
        {
            //if a Tasklistuser is set, then an additional Taskunit was set (in case of a reference task) and the user can only
            // be chosen from this role. This user is the actually "executing" user.
            if(taskListUser!= null && !taskListUser.equals(""))
            {
                newTask.setExecuteUser(taskListUser); // this fills in the InitiatingUser field
            }
            else
            {
                if (variables !=null && variables.getProperty("ISPortalUser")!= null)
                {
                    newTask.setExecuteUser(variables.getProperty("ISPortalUser"));
                }
                else
                {
                    newTask.setExecuteUser(userName);
                }
            }
        }
        // Example: taskPopupPrevious=false, ad-hoc start and taskListUser "userA" still give
        // executeUser "userA"; with taskListUser "" nothing is set.
        if (adhocTaskStart && taskListUser != null && !taskListUser.equals(""))
        {
            newTask.setExecuteUser(taskListUser);
        }
    }

    /**
     * Mirrors setNameForNewTask: the "de" description comes from taskDescription, followed by one
     * entry per DescriptionI18N property, while a delegated task copies all of the original's
     * descriptions.
     */
    private void setDescriptionForTask(Task newTask, Task delegationOrgTask, String taskDescription, IBISPropertyHandler moduleProperties) {
        if (delegationOrgTask == null)
        {
             newTask.setDescription(new Description("de", taskDescription));
             if (moduleProperties != null)
             {
                 MapProperty languageMap = (MapProperty) moduleProperties.get("DescriptionI18N");
                 if(languageMap != null)
                 {
                     for (String propName : languageMap.getPropertyNames())
                     {
                         StringProperty prop = (StringProperty) languageMap.get(propName);
                         newTask.setDescription(new Description(propName, prop.getStringValue()));
                     }
                 }
             }
        }
        else
        {
            //copy the existing task --> all entries
            for (Description description : delegationOrgTask.getDescriptions())
            {
                newTask.setDescription(description);
            }
        }
    }

    /**
     * A delegated task keeps the original's rule set id and ignores the delegateRuleSetID
     * argument.
     */
    private void setDelegationRuleIDForTask(Task newTask, Task delegationOrgTask, String delegateRuleSetID) {
        if(delegationOrgTask==null)
            newTask.setDelegateRuleSetId(delegateRuleSetID);
        else
            newTask.setDelegateRuleSetId(delegationOrgTask.getDelegateRuleSetId());
    }

    /**
     * This method extracts the task client property (tenant): the module's
     * process tenant, otherwise the user group of the running user, otherwise
     * the running user name itself.
     *
     * @param moduleProperties the module properties
     * @param variables the workflow system properties
     * @return the task client property
     * @throws VelnonexException if the running user name is missing
     */
    public String extractTaskClient(IBISPropertyHandler moduleProperties, IBISPropertyHandler variables) throws VelnonexException
    {
        // ISUserName is checked before ProcessTenant. It must therefore be present even when a
        // tenant is configured, or VelnonexException is thrown.
        String tmpRunningUserOrUserGroup = variables.getProperty("ISUserName");
        // Example: ISUserName "userA" with no ProcessTenant gives userA's group when
        // IBISUserEngine knows the user, and "userA" itself when it does not; a set ProcessTenant
        // wins without any user lookup.
        if (tmpRunningUserOrUserGroup != null)
        {
            // The default "" makes a missing ProcessTenant behave the same as an unset one.
            String client = moduleProperties.getProperty("ProcessTenant", "");
            if (!StringUtil.isSet(client))
            {
                IBISUserEntity userEntity = IBISUserEngine.getInstance().getUser(tmpRunningUserOrUserGroup);
                if (userEntity != null)
                {
                    client = userEntity.getUserGroup();
                }
                else
                {
                    client = tmpRunningUserOrUserGroup;
                }
            }
            if (Tracer.isDebugEnabled())
                Tracer.debug("Extracted task client property (tenant)=" + client);
            return client;
        }
        // Reached only when ISUserName is absent; a configured ProcessTenant does not avoid this.
        throw new VelnonexException("Missing task client property");
    }

    /**
     * The first string becomes the unit's name and the second selects its type, compared
     * case-insensitively: "user" or "USER" gives User, "unit" gives Unit, and any other value,
     * such as "role", gives Role. The type string must be non-null because it is dereferenced
     * directly.
     */
    private void addTaskUnit(Task newTask, String taskName, String taskUnit)
    {
        //set taskunit
        //if none is set: its a role
        Unit.Type unit = Unit.Type.Role;
        if(taskUnit.equalsIgnoreCase("user"))
            unit = Unit.Type.User;
        else if(taskUnit.equalsIgnoreCase("unit"))
            unit = Unit.Type.Unit;

        newTask.addUnit(new Unit(taskName, unit));
    }

    private void addRefTaskUnits(Task newTask, String otherPortalProcessRoles)
    {
        String[] roles = otherPortalProcessRoles.split("@@@");
        List<String> rolesList = Arrays.asList(roles);
        Iterator<String> st = rolesList.iterator();
        String taskAndRoleName, taskUnit, taskName;
        while (st.hasNext())
        {
            taskAndRoleName = st.next();
            taskUnit = (taskAndRoleName.substring(0, taskAndRoleName.indexOf("###")));
            // The offset of 3 skips the "###" separator itself.
            taskName = taskAndRoleName.substring((taskAndRoleName.indexOf("###")) + 3, taskAndRoleName.length());
            this.addTaskUnit(newTask, taskName, taskUnit);
        }
    }

    /**
     * Creates a Task object in the data base from an XML definition (Task element).
     *
     * @param taskNode the XML Task element
     * @param moduleProperties the module properties
     * @param delegationOrgTask the original task in case of a delegation
     */

    public Task createTask(Element taskNode, IBISPropertyHandler moduleProperties, Task delegationOrgTask) throws VelnonexException
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("createTask: taskNode = " + taskNode.asXML());

        //set on Task object
        String taskId = null;
        String taskName = null;

        //used for createTask
        String processId = null;
        // moduleId is never read from the XML and stays null, so the created task gets no module,
        // and the link lookup receives a null module id.
        String moduleId = null;
        String actionName = null;
        String taskDescription = null;
        String taskType = null;
        String roleName = null;
        String otherPortalProcessRoles = null;//TaskA@@@TaskB

        // Creation and expiration default to 0 when their attributes are absent.
        long creationTime = 0;
        long timeoutTime = 0;

        if (taskNode != null)
        {
            Element taskNameElement = taskNode.element("Name");
            if (taskNameElement != null)
            {
                taskName = taskNameElement.getText();
            }

            Element descriptionElement = taskNode.element("Description");
            if(descriptionElement != null)
                taskDescription = descriptionElement.getText();

            Attribute orgAttribute = taskNode.attribute("orgTask");
            if(orgAttribute != null)
            {
                String orgTasksString = orgAttribute.getText();
                // Example: orgTask "role###Approvers" gives taskType "role" and roleName
                // "Approvers"; without "###" both stay null.
                int index = orgTasksString.indexOf("###");
                if(index != -1)
                {
                    taskType = orgTasksString.substring(0, index);
                    roleName = orgTasksString.substring(index + 3, orgTasksString.length());
                }
            }

            Attribute refAttribute = taskNode.attribute("refTasks");
            if(refAttribute != null)
            {
                // Passed through unparsed in the "type###name@@@type###name" form that
                // addRefTaskUnits expects.
                otherPortalProcessRoles = refAttribute.getText();
            }

            Attribute idAttribute = taskNode.attribute("id");
            if (idAttribute != null)
            {
                taskId = idAttribute.getText();
            }

            Attribute processAttribute = taskNode.attribute("process");
            if(processAttribute != null)
            {
                // Without a process attribute processId stays null, and the main createTask then
                // fails to parse it.
                processId = processAttribute.getText();
            }

            Attribute creationAttribute = taskNode.attribute("creation");
            String creationString = null;
            if (creationAttribute != null)
            {
                creationString = creationAttribute.getText();
            }

            Attribute expirationAttribute = taskNode.attribute("expiration");
            String expirationString = null;
            if(expirationAttribute != null)
            {
                expirationString = expirationAttribute.getText();
            }

            Attribute actionAttribute = taskNode.attribute("action");
            if(actionAttribute != null)
            {
                actionName = actionAttribute.getText();
            }

            // Both times are epoch-millisecond strings; a non-numeric value throws
            // NumberFormatException.
            if (expirationString != null)
            {
            timeoutTime = Long.parseLong(expirationString);
            }

            if (creationString != null)
            {
            creationTime = Long.parseLong(creationString);
            }

            // Each Delegation child carrying both user and date attributes adds a Delegation
            // history to delegationOrgTask, which is the caller's object and is changed in place.
            // The original must therefore be non-null whenever such elements are present.
            List<Element> delegationInfos = taskNode.elements("Delegation");

            for (Element delegationNode : delegationInfos)
            {
                Attribute infoAttribute = delegationNode.attribute("info");
                String info = infoAttribute != null ? infoAttribute.getText() : "";
                Attribute userAttribute = delegationNode.attribute("user");
                String user = userAttribute != null ? userAttribute.getText() : null;
                Attribute dateAttribute = delegationNode.attribute("date");
                String date = dateAttribute != null ? dateAttribute.getText() : null;
                if (user != null && date != null)
                {
                    if (Tracer.isDebugEnabled())
                        Tracer.debug("createTask: history.user=" + user + ", history.info=" + info);
                    // The timestamp is the current time; the date attribute only serves as a
                    // presence check, and a missing info attribute becomes an empty description.
                    History hist = new History(user, "", Long.valueOf(System.currentTimeMillis()), History.Type.Delegation);
                    hist.addDescription(new HistoryDescription("de", info));
                    delegationOrgTask.addHistory(hist);
                }
            }
        }

        //not set by TG: userName = void
        String userName = null;
        //ISTaskListUser = void
        String taskListUser = null;
        //popupTimeout = void
        String popupTimeout = null;
        //popup = void;
        boolean taskPopup = false;
        boolean taskPopupPrevious = false;
        //no timeout error = void
        boolean noTimeoutError = false;
        //ICRReturnResultOnly = void
        boolean icrReturnResultOnly = false;
        //ICRShowAllValidatedInfo = void
        boolean icrShowAllValidatedInfo = false;
        //module name = void
        String moduleName = null;
        String icrProjectName = null;
        //workflow name = void
        String workflowName = null;

        // Variables, delegateRuleSetID and taskStartDate are null and test mode is false, so the
        // task is created active, no ad-hoc or ISTasklistEntry handling happens, and the client
        // can only come from the original task.
        return createTask(processId, moduleId, creationTime, timeoutTime,
        actionName, taskPopup, taskPopupPrevious, taskListUser, null, userName, null, popupTimeout,
        noTimeoutError, false, taskName, moduleName, taskDescription, taskId, icrProjectName, icrReturnResultOnly, icrShowAllValidatedInfo, otherPortalProcessRoles, null, workflowName, taskType, roleName, moduleProperties, delegationOrgTask);
    }

    /**
     * Writes the "data" attribute of an existing Task to an OutputStream.
     *
     * Notice: While this method *writes* to the passed OutputStream, it does not close it
     * (this is to be done by the caller).
     *
     * @param taskId the id of an existing Task.
     * @param output the OutputStream to write to.
     */
    public void getTaskData(String taskId, OutputStream output) throws VelnonexException
    {
        getTaskAccess().getTaskData(taskId, output);
    }


    /**
     * Sets the "data" attribute of an existing Task to the content of an InputStream.
     *
     * Notice: While this method *reads* from the passed InputStream, it does not close it
     * (this is to be done by the caller).
     *
     * @param taskId the id of an existing Task.
     * @param input the InputStream to read from.
     */
    public void setTaskData(String taskId, InputStream input) throws VelnonexException
    {
        getTaskAccess().setTaskData(taskId, input);
    }

    /**
     * Uses ISModuleName and ISTagName from the task's wait variables to fetch the module's
     * property handler and writes ISModuleName into it. Returns null when the task or its
     * variables are missing, or when ISModuleName is absent.
     */
    public IBISPropertyHandler getPropertyHandlerForModule(String taskId) throws VelnonexException
    {
        IBISPropertyHandler wfVariablesForTask = getWFVariablesForTaskModule(taskId);
        if (wfVariablesForTask != null)
        {
            String moduleName  = wfVariablesForTask.getProperty("ISModuleName");
            if (moduleName != null)
            {
                String tagName = wfVariablesForTask.getProperty("ISTagName");
                IBISPropertyHandler properties = IBISController.getInstance().getPropertyHandlerForModule(moduleName, null, tagName);
                properties.setProperty("ISModuleName", moduleName);
                return properties;
            }
            else
            {
                if (Tracer.isDebugEnabled())
                    Tracer.debug("getPropertyHandlerForModule: ISModuleName not found");
            }
        }
        return null;
    }

    /**
     * This method submits the task with the given id and task input.
     *
     * @param taskId the task id
     * @param input the task input
     * @param taskGenerator the according task generator
     * @param taskListUser the task list user, may be null
     * @throws VelnonexException on any server errors
     */
    public void submitTask(String taskId, InputStream input, IBISTaskGenerator taskGenerator, String taskListUser) throws VelnonexException
    {
        // A missing task id is ignored silently rather than reported.
        Task task = this.getTask(taskId);
        if (task == null)
        {
            // if no such task exists no task needs to be submitted
            return;
        }
        this.submitTask(task, input, taskGenerator, taskListUser);
    }

    /**
     * Resolves role, type, workflow and module from the stored task and its wait variables, then
     * passes the input stream unread to the task generator. Missing wait variables only log a
     * warning, so the caller gets no signal that nothing was submitted.
     */
    public void submitTask(Task task, InputStream input, IBISTaskGenerator taskGenerator, String taskListUser) throws VelnonexException
    {
        if (task == null)
        {
            // if no such task exists no task needs to be submitted
            return;
        }
        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("submitTask(taskId=" + task.getId() + " ...)");
        }
        IBISPropertyHandler wfVariablesForTask = this.getWFVariablesForTask(task, task.getId());
        if (wfVariablesForTask == null)
        {
            Tracer.warn("submitTask: wfVariablesForTask not found");
            return;
        }
        // Both values come from the task's first unit.
        String roleName = this.getUnitNameForTask(task);
        String taskType = this.getUnitTypeForTask(task);
        WorkflowData workflowData = this.getWorkflowData(wfVariablesForTask, task);
        String moduleNameAndId = this.getModuleNameAndId(wfVariablesForTask, workflowData);

        String processId = wfVariablesForTask.getProperty("ISProcessId");
        // Submit input to TaskGenerator
        String fileName = IBISTaskGenerator.getFormDataXMLFilename(moduleNameAndId, workflowData.getWorkflowNameObject().getName(), processId) + "###ISTaskDB###" + task.getId();
        // Example: role "Approvers", type "role" and taskListUser "userA" give
        // "form@@@Approvers@@@role###userA"; without a task list user the "###" part is omitted.
        String fileType = "form@@@" + roleName + "@@@" + taskType;
        if (taskListUser != null)
        {
            fileType += "###" + taskListUser;
        }
        taskGenerator.executeTaskResponse("velnonexISPortalUser@@@intern", fileName, fileType, null, null, null, true, false, input);
    }

    /**
     * Looks up the workflow by ISWorkflowName first; if the engine no longer knows it, retries
     * with the workflow name from the task's queue entry. When no entry is found that retry uses
     * "", and the result is whatever the engine returns for it.
     */
    public WorkflowData getWorkflowData(IBISPropertyHandler variables, Task task)
    {
        String workflowName = variables.getProperty("ISWorkflowName");
        String processId = variables.getProperty("ISProcessId");

        IBISWorkflowEngine workflowEngine = IBISController.getInstance().getWorkflowEngine();
        WorkflowData workflowData = workflowEngine.getWorkflowData(workflowName);
        if (workflowData == null)
        {
            // (1) Workflow is not in use anymore. Was it renamed?
            // (1.1) Try to fetch workflow name from QueueManagerData
            workflowName = this.findTaskInQueueManager(task, processId);
            workflowData = workflowEngine.getWorkflowData(workflowName);
        }
        return workflowData;
    }

    /**
     * Returns "" when no matching queue entry exists, never null.
     */
    public String findTaskInQueueManager(Task task, String processId)
    {
        Tracer.debug("submitTask: was workflow renamed? Then try to find the task in the QueueManager");
        String workflowName = "";
        QueueData queueData = getQueueDataForTask(task.getId(), processId);
        if (queueData != null)
        {
            workflowName = queueData.getWorkflowName();
        }
        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("submitTask: workflow was renamed, workflowName=" + workflowName);
        }
        return workflowName;
    }

    /**
     * Builds "name(id)", for example "Approval(12)" from ISModuleName and ISModuleId. Only if the
     * engine no longer knows that module name does it look up the module by id within the
     * workflow's module list and use that entry's combined name; if that also fails the built
     * string is returned unchanged.
     */
    public String getModuleNameAndId(IBISPropertyHandler variables, WorkflowData workflowData)
    {
        String moduleName = variables.getProperty("ISModuleName");
        String moduleId = variables.getProperty("ISModuleId");
        String moduleNameAndId = moduleName + "(" + moduleId + ")";
        if (!moduleExists(moduleName))
        {
            Tracer.debug("submitTask: module was renamed? Trying to find the module in the WorkflowData");
            if (workflowData != null)
            {
                IBISWorkflowEngine workflowEngine = IBISController.getInstance().getWorkflowEngine();
                WorkflowModuleData wfModuleData = workflowEngine.getModuleDataForWorkflowAndModuleId(workflowData.getWorkflowNameObject().getName(), moduleId, false, workflowData.getModuleList());
                if (wfModuleData != null)
                {
                    moduleNameAndId = wfModuleData.getModuleNameAndId();
                    if (Tracer.isDebugEnabled())
                    {
                        Tracer.debug("submitTask: module was renamed, moduleNameAndId=" + moduleNameAndId);
                    }
                }
            }
        }
        return moduleNameAndId;
    }

    private boolean moduleExists(String moduleName)
    {
        return IBISController.getInstance().getWorkflowEngine().getModuleData(moduleName) != null;
    }

    /**
     * Loads the queue log for the process (processId must parse as a long) and considers only
     * entries with status exactly -10 whose module type is "Task Generator", ignoring case. The
     * first of these whose file name ends with the task id is returned, otherwise null.
     */
    private QueueData getQueueDataForTask(String taskId, String processId)
    {
        Vector<QueueData> queueDataList = IBISController.getInstance().getLoggerInstance().logsDAO.getQueueLogData(Long.parseLong(processId));
        for (QueueData queueData : queueDataList)
        {
            if ((queueData.getStatus() == -10) && queueData.getModuleType().equalsIgnoreCase("Task Generator"))
            {
                String fileName = queueData.getFileName();
                if (Tracer.isDebugEnabled())
                {
                    Tracer.debug("getQueueDataForTask: found task in QueueManager fileName=" + fileName);
                }
                if (fileName.endsWith(taskId))
                {
                    if (Tracer.isDebugEnabled())
                    {
                        Tracer.debug("getQueueDataForTask: queueData found for given taskId");
                    }
                    return queueData;
                }
            }
        }
        return null;
    }

    /**
     * Returns "0" when the task or its wait variables are missing, and null when the variables
     * exist but lack ISProcessId.
     */
    public String getProcessIdForTask(String taskId)
    {
        String processId = "0";
        Task task = this.getTask(taskId);
        if (task != null)
        {
            IBISPropertyHandler wfVariablesForTask = this.getWFVariablesForTask(task, taskId);
            if (wfVariablesForTask != null)
            {
                processId = wfVariablesForTask.getProperty("ISProcessId");
                if (Tracer.isDebugEnabled())
                {
                    Tracer.debug("getProcessIdForTask: found processId=" + processId);
                }
            }
        }
        return processId;
    }


    public IBISPropertyHandler getWFVariablesForTaskModule(String taskId)
    {
        Task task = getTaskAccess().getTask(taskId);
        return getWFVariablesForTask(task, taskId);
    }

    /**
     * The task argument only acts as an existence check; the variables are keyed by the id string,
     * for example "T1" reads "T1.wfsp". Any exception from the lookup is logged and turned into a
     * null result.
     */
    public IBISPropertyHandler getWFVariablesForTask(Task task, String taskId)
    {
         if (task == null)
            return null;

        IBISPropertyHandler wfVariables = null;
        try
        {
            wfVariables = IBISCore.getAACExecutionDataFacade().getWaitVariables(taskId + ".wfsp");
        }
        catch (Exception ex)
        {
            Tracer.warn("getWFVariablesForTask: exception getting wait variables for " + taskId + ".wfsp", ex);
        }


        return wfVariables;
    }

    /**
     * Only the first unit returned by the iterator is read; a task without units gives null.
     */
    public String getUnitNameForTask(Task task)
    {
        Iterator iterator = task.getUnits().iterator();
        if (iterator.hasNext())
        {
            Unit unit = (Unit) iterator.next();
            return unit.getName();
        }
        return null;
    }

    /**
     * Produces the strings that addTaskUnit accepts back: Role gives "role", User gives "user",
     * and any other type gives "unit".
     */
    public String getUnitTypeForTask(Task task)
    {
        Iterator iterator = task.getUnits().iterator();
        if (iterator.hasNext())
        {
            Unit unit = (Unit) iterator.next();
            Unit.Type unitType = unit.getType();
            if (unitType == Unit.Type.Role)
            {
                return "role";
            }
            else if (unitType == Unit.Type.User)
            {
                return "user";
            }
            return "unit";
        }
        return null;
    }

    public Task getTask(String taskId)
    {
        return getTaskAccess().getTask(taskId);
    }

    /**
     * Serializes the stored task through Task.write into a byte buffer and parses it back into a
     * dom4j element. A missing task or any failure during writing or parsing yields null, with
     * failures logged as errors.
     */
    public Element getTaskAsElement(String taskId)
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("getTaskAsElement(taskId=" + taskId + ")");

        try
        {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            if(getTaskAccess().getTask(taskId) != null)
            {
                getTaskAccess().getTask(taskId).write(outputStream);
                return XmlUtil.getDocument(outputStream.toByteArray()).getRootElement();
            }
            else
            {
                Tracer.debug("The form with the id '" + taskId + "' could not be found!");
                return null;
            }
        }
        catch (Exception t)
        {
            Tracer.error(t);
        }
        return null;
    }

    /**
     * Returns true in every case, including when no task with this id exists and nothing is
     * removed.
     */
    public boolean deleteTask(String taskId)
    {
        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("deleteTask(formularName=" + taskId + " ...)");
        }
        boolean returnValue = true;
        if (returnValue)
        {
            Task task = getTaskAccess().getTask(taskId);
            if (task != null)
            {
                getTaskAccess().removeTask(task);
            }
        }
        return returnValue;
    }

    /**
     * Builds the filter (unitType=Role AND (unit=r1 OR r2 ...)) OR (unitType=User AND unit=user).
     * Only the keys of sortedRoles are used, and with an empty map the role branch keeps just
     * unitType=Role, matching every role task. user must be non-null.
     */
    public String getTaskListInternal(TreeMap<String, String> sortedRoles, String portalUser, String user, boolean onlyTestTasks)
    {
        FilterGroup roleFilterGroup = new FilterGroup(FilterGroup.Operator.AND, false); //ex. finds all tasks with UnitType Role and the role in sortedRoles
        roleFilterGroup.add(new Filter("unitType", "Role"));

        FilterGroup roleNameFilterGroup = new FilterGroup(FilterGroup.Operator.OR, false);
        for(String roleName : sortedRoles.keySet())
        {
            roleNameFilterGroup.add(new Filter("unit", roleName));
        }
        if (!roleNameFilterGroup.isEmpty())
            roleFilterGroup.add(roleNameFilterGroup);

        FilterGroup userFilterGroup = new FilterGroup(FilterGroup.Operator.AND, false); //ex. finds all tasks with UnitType User and the current username
        userFilterGroup.add(new Filter("unitType", Unit.Type.User.toString()));
        userFilterGroup.add(new Filter("unit", user));

        FilterGroup parentFilterGroup = new FilterGroup(FilterGroup.Operator.OR, false); //tasks with either of the above properties in there are returned by the server


        //Is 'root'? Then return all.
        if(!user.equals("root"))
        {
            //Tasks of the current Roles
            parentFilterGroup.add(roleFilterGroup);
            //Own user tasks
            parentFilterGroup.add(userFilterGroup);
        }

        // The tasklist XML is written with language "de"; output.toString() decodes the bytes with
        // the platform default charset.
        Tasklist tasklist = new Tasklist(portalUser, "de", getTaskAccess().getTaskCount(parentFilterGroup), getTaskAccess().getTasks(parentFilterGroup, null, -1, -1, null, false).getTasks());
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        tasklist.write(output);
        return output.toString();
    }


    /**
     * Returns "true" or null, never "false", so callers test for null rather than parse a boolean.
     */
    public String isTaskInactive(String taskId) {
        Task task = getTaskAccess().getTask(taskId);
        if(task!=null)
        {
             if (task.isInactive())
                 return "true";
             else
                 return null;
        }
        return null;
    }

    /**
     * objectType "task_lock" (any case) requests a lock and every other value an unlock; null is
     * returned on success or when the task is missing. Locking an unlocked task stores lockUser,
     * while locking a task already held by the same user changes nothing.
     */
    public String setTaskLockStateInternal(String objectName, String objectType, String lockUser) {
        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("setTaskLockStateInternal(objectName=" + objectName + ", objectType=" + objectType + ", lockUser=" + lockUser + " ...)");
        }

        // An empty lockUser is rejected before any lookup, so an unlock request also needs the
        // current lock holder's name.
        String errorKey = null;
        if (lockUser == null || lockUser.equals(""))
        {
            errorKey = "TGInternalServerErrorMissingForm";
            if (Tracer.isDebugEnabled())
                Tracer.debug("setTaskLockStateInternal: invalid lockUser=" + lockUser);
            return errorKey;
        }


        Task task = getTaskAccess().getTask(objectName);
        if(task != null)
        {
            String oldLockUser = task.getLocked();
            if(oldLockUser!= null && !oldLockUser.equals(""))
            {
                if (Tracer.isDebugEnabled())
                    Tracer.debug("setTaskLockStateInternal: found locked task, oldLockUser=" + oldLockUser);
                // A task locked by someone else returns "TaskAlreadyLockedByAnotherUser" for both
                // lock and unlock; only the holder itself can unlock.
                if (objectType.equalsIgnoreCase("task_lock"))
                {
                    if (!oldLockUser.equals(lockUser))
                    {
                        errorKey = "TaskAlreadyLockedByAnotherUser";
                    }
                }
                else
                {
                    if (!oldLockUser.equals(lockUser))
                    {
                        errorKey = "TaskAlreadyLockedByAnotherUser";
                    }
                    else
                    {
                        if (Tracer.isDebugEnabled()) Tracer.debug("Unlock task for user ...");
                        task.setLocked(null);
                        this.getTaskAccess().setTask(task);
                    }
                }
            }
            else
            {
                // An unlock request on a task that is not locked does nothing and stores nothing.
                if (objectType.equalsIgnoreCase("task_lock"))
                {
                    task.setLocked(lockUser);
                    this.getTaskAccess().setTask(task);
                }
            }
        }
        else
        {
            if (Tracer.isDebugEnabled()) Tracer.debug("setTaskLockStateInternal: task not found in db ...");
        }

        if (errorKey != null)
        {
            if (Tracer.isDebugEnabled()) Tracer.debug("setTaskLockStateInternal: return errorKey=" + errorKey);
        }
        return errorKey;
    }

    /**
     * Returns the current lock holder, or null when the task is missing or the stored value is
     * null.
     */
    public String isFormularLocked(String taskId) throws VelnonexException
    {
        Task task = getTaskAccess().getTask(taskId);
        if(task != null)
            return task.getLocked();
        else
            return null;
    }

    /**
     * Acts only on a stored, inactive task: the flag is persisted before the task generator
     * updates its queue entry. Returns false for a missing or already active task, without calling
     * the generator.
     */
    public boolean changeTaskToActiveInternal(String taskId, TaskBasicProperties taskBasicProperties, IBISPropertyHandler workflowSystemProperties, IBISTaskGenerator taskGenerator)
    {
        Task task = getTaskAccess().getTask(taskId);
        if(task!= null && task.isInactive())
        {
            task.setInactive(false);
            getTaskAccess().setTask(task); // store flag inactive=false into DB
            taskGenerator.updateTaskInQM(task, taskBasicProperties, workflowSystemProperties);
            return true;
        }
        return false;
    }

    /**
     * A null date leaves that time unchanged. taskMustActivated=true always activates the task;
     * otherwise a new creation date makes it inactive, and with no creation date the flag is left
     * alone. Any found task is stored even if nothing changed.
     */
    public boolean changeCreationTimeoutDateTimeInternal(String taskId, Date creationDate, Date timeoutDate, boolean taskMustActivated) throws VelnonexException
    {
        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("changeCreationTimeoutDateTimeInternal(taskId=" + taskId + ", taskMustActivated=" + taskMustActivated + "...)");
        }
        Task task = getTaskAccess().getTask(taskId);
        if(task!= null)
        {
            if (creationDate != null)
                task.setCreation(creationDate.getTime());
            if (timeoutDate != null)
                task.setExpiration(timeoutDate.getTime());
            // Example: creationDate set and taskMustActivated=false give inactive=true;
            // creationDate null and taskMustActivated=false keep the current flag.
            if (taskMustActivated)
                task.setInactive(false);
            else if (creationDate != null)
                task.setInactive(true);
            getTaskAccess().setTask(task); // store flag into DB
            return true;
        }
        return false;
    }

    /**
     * Each child element with both name and index attributes sets an additional string field from
     * its text, so an element with name "Title", index "0" and text "X" sets Title/de/0 to "X".
     * Children missing either attribute are skipped, and the child's element name is never
     * checked.
     */
    public void setUpdateOrInsertEntryForTask(String taskId, Element updateOrInsertEntryElement) throws VelnonexException
    {
        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("setUpdateOrInsertEntryForTask(taskId=" + taskId + "...)");
        }
        Task task = this.getTaskAccess().getTask(taskId);
        if (task != null)
        {
            if(updateOrInsertEntryElement == null || updateOrInsertEntryElement.elements().isEmpty())
            {
                if (Tracer.isDebugEnabled())
                {
                    Tracer.debug("setUpdateOrInsertEntryForTask: nothing to do, invalid updateOrInsertEntryElement ...");
                }
            }
            else
            {
                List entryResults = updateOrInsertEntryElement.elements();
                Iterator it = entryResults.iterator();
                while (it.hasNext())
                {
                    Element entryNode = (Element)it.next();
                    Attribute nameAttribute = entryNode.attribute("name");
                    Attribute indexAttribute = entryNode.attribute("index");
                    String value = entryNode.getText();
                    String name = null;
                    String index = null;
                    if (nameAttribute != null)
                    {
                        name = nameAttribute.getText();
                    }
                    if(indexAttribute != null)
                    {
                        index = indexAttribute.getText();
                    }
                    if (Tracer.isDebugEnabled())
                    {
                        Tracer.debug("setUpdateOrInsertEntryForTask: found entryName=" + name + ", entryValue=" + value + ", index=" + index);
                    }
                    if(name != null && index != null){
                        String language = "de"; //Hardcoded for now!
                        // A non-numeric index throws NumberFormatException before the task is
                        // stored, so none of the entries are saved.
                        task.setAdditionalStringField(new AdditionalStringField(name, language, Integer.parseInt(index), value));
                    }
                }
                // The task is stored once, after all entries are applied; a missing task or an
                // empty element stores nothing.
                this.getTaskAccess().setTask(task);
            }
        }
    }

}
