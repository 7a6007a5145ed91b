package com.velnonex.ibis.server;
import com.velnonex.ibis.plugins.IBISBaseConnector;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.execution.results.WorkflowTestResult;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.w3c.dom.Document;

public class IBISController implements Serializable {

    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISController.class);

    /**
     * Volatile so a change made by another thread is seen by the check in testWorkflowInternal.
     */
    private static volatile boolean myShutdownFlag = false; 
    private ServerComponentRegistry registry;

    /**
     * Internal function for executing a workflow in test mode (also used for unit test cases).
     * @param email
     * @param workflowNameWithClientUIDAndFlags
     * @param workflowAsXMLString
     * @param inputMessage
     * @param variablesAsString
     * @param isUnitTestActive
     * @param unitTestResultDir
     * @param testCaseMessage
     * @return
     * @throws VelnonexException
     */
    private Vector<String> testWorkflowInternal(String email, String workflowNameWithClientUIDAndFlags, String workflowAsXMLString, byte[] inputMessage, String variablesAsString, boolean isUnitTestActive, String unitTestResultDir, byte[] testCaseMessage) throws VelnonexException {
        if (Tracer.isDebugEnabled())
            Tracer.debug("testWorkflowInternal(email=" + email + ", workflowNameWithClientUIDAndFlags=" + workflowNameWithClientUIDAndFlags + ", isUnitTestActive=" + isUnitTestActive + " ... )"); 

        if (!ServerConfiguration.getDisableExplicitGC())
            IBISUtilsHandler.freeMemory(0L);

        // While shutting down, an empty result is returned instead of an exception.
        if (myShutdownFlag)
            return new WorkflowTestResult().toList();

        //Remove client UID in workflow name
        ClientUID clientUID = ClientUID.clientUIDFromObjectNameOrType(workflowNameWithClientUIDAndFlags);
        // The client UID is kept apart and later passed to the running test registration and the
        // hidden ISTestClientUID property.
        String workflowNameWithFlags = ClientUID.removeToolsetClientUID(workflowNameWithClientUIDAndFlags);

        //Refuse the test run while the workflow is currently executed, unless a unit test is active
        if ((getSchedulerInstance().isExecuted(workflowNameWithFlags) && !isUnitTestActive)) {
            if (Tracer.isDebugEnabled())
                Tracer.debug("testWorkflow: workflow is currently executed, stop test mode execution");
            throw new VelnonexException("WorkflowExecutedNow");
        }

        // These names are compared case-insensitively and go to their own handlers; they never
        // reach the flag and module parsing.
        if (workflowNameWithFlags.equalsIgnoreCase("Diagrams@@@Validate")) {
            return validateDiagram(email, inputMessage);
        } else if (workflowNameWithFlags.equalsIgnoreCase("Tagging@@@GenerateTagName")) {
            return generateTagName(email, inputMessage);
        } else if (workflowNameWithFlags.equalsIgnoreCase("Simulation@@@ResourceInitialization")) {
            return simulateDiagram(email, inputMessage, variablesAsString);
        }

        // The test case document is always read from testCaseMessage on this path.
        boolean isSynchronousUnitTest = false;
        return executeTestWorkflow(email, workflowNameWithFlags, workflowAsXMLString, inputMessage, variablesAsString, isUnitTestActive, unitTestResultDir, isSynchronousUnitTest, testCaseMessage, clientUID);
    }


    /**
     * helper method for general workflow test routine
     * @param email
     * @param workflowNameWithFlags
     * @param workflowAsXMLString
     * @param inputMessage
     * @param variablesAsString
     * @param isUnitTestActive
     * @param unitTestResultDir
     * @param isSynchronousUnitTest
     * @param testCaseMessage
     * @param clientUID
     * @return
     * @throws VelnonexException
     */
    private Vector<String> executeTestWorkflow(String email, String workflowNameWithFlags,
            String workflowAsXMLString, byte[] inputMessage, String variablesAsString,
            boolean isUnitTestActive, String unitTestResultDir, boolean isSynchronousUnitTest,
            byte[] testCaseMessage, ClientUID clientUID) throws VelnonexException {
        boolean isLocalWorkflowTest = false;
        // The suffix is removed first so the "||" and "@@@" parsing below never sees it.
        if (workflowNameWithFlags.endsWith("@@@LocalTest")) {
            isLocalWorkflowTest = true;
            workflowNameWithFlags = workflowNameWithFlags.substring(0, workflowNameWithFlags.length() - "@@@LocalTest".length());
        }
        String testTagName = null;
        //Check for testTagName in workflow name
        int testTagIndex = workflowNameWithFlags.indexOf("||"); 
        // The test tag is written as "name||tag@@@module"; for example "Order||v2@@@Input(12)"
        // gives testTagName "v2" and "Order@@@Input(12)". The tag is only taken when "@@@" is
        // present as well.
        if (testTagIndex != -1) { 
            int indexWorkflowName = workflowNameWithFlags.indexOf("@@@");
            if (indexWorkflowName != -1) {
                testTagName = workflowNameWithFlags.substring(testTagIndex + 2, indexWorkflowName);
                workflowNameWithFlags = workflowNameWithFlags.substring(0, testTagIndex) + workflowNameWithFlags.substring(indexWorkflowName, workflowNameWithFlags.length());
                // "head" means no tag, so the untagged workflow data is looked up later.
                if (testTagName.equalsIgnoreCase("head")) 
                    testTagName = null;
                if (Tracer.isDebugEnabled()) 
                    Tracer.debug("executeTestWorkflow: testTagName=" + testTagName + ", workflowNameWithFlags=" + workflowNameWithFlags);
            }
        }

        //first check if this is a  test of a task module, determine its' workflow id, module id, workflowname, modulename
        String roleName = null;
        String taskFormName = null;
        boolean isTaskModuleTest = false;

        if (workflowNameWithFlags.startsWith("tasktest@@@")) {
            //decompose the string with @@@

            List<String> paramsArray = StringUtil.explode("@@@", workflowNameWithFlags);

            // The expected form is "tasktest@@@workflow@@@module@@@role@@@form" with one or two
            // extra parts. For example "tasktest@@@Order@@@Task(3)@@@Clerk@@@form.xml" gives
            // "Order@@@Task(3)", role "Clerk" and form "form.xml". Any other size is only logged,
            // and the name keeps its "tasktest" prefix.
            if (paramsArray.size() != 5 && paramsArray.size() != 6 && paramsArray.size() != 7) {
                if (Tracer.isDebugEnabled()) 
                    Tracer.debug("paramsArray has invalid format size()=" + paramsArray.size());
            } else {
                workflowNameWithFlags = paramsArray.get(1) + "@@@" + paramsArray.get(2);
                roleName = paramsArray.get(3);
                taskFormName = paramsArray.get(4);
                if (paramsArray.size() == 6) 
                    taskFormName += "@@@" + paramsArray.get(5);
                if (paramsArray.size() == 7) 
                    taskFormName += "@@@" + paramsArray.get(6);
                isTaskModuleTest = true;
                if (Tracer.isDebugEnabled()) 
                    Tracer.debug("Start test for task module: workflowNameWithFlags=" + workflowNameWithFlags + ", roleName=" + roleName + ", taskFormName=" + taskFormName);
            }

        }

        String tmpModuleName = "";
        String moduleId = null;
        int index = workflowNameWithFlags.indexOf("@@@");
        IBISWorkflowEngine workflowEngine = IBISController.getInstance().getWorkflowEngine();

        // For example, "Order@@@Input(12)" gives workflow "Order", module text "Input(12)" and
        // moduleId "12". Without ")" the moduleId stays null and the text is used as the module
        // name.
        if (index != -1) {
            tmpModuleName = workflowNameWithFlags.substring(index + 3, workflowNameWithFlags.length());
            workflowNameWithFlags = workflowNameWithFlags.substring(0, index);

            if (tmpModuleName.contains(")")) {
                moduleId = tmpModuleName.substring(tmpModuleName.indexOf("(") + 1, tmpModuleName.indexOf(")"));
                // A stored workflow gives the real module name, from the tagged version if a tag
                // is set; the parsed text is kept if no module is found. In a local test only the
                // "(id)" part is cut off.
                if (!isLocalWorkflowTest) {
                    // get the correct moduleName
                    WorkflowModuleData tModuleData;
                    if (StringUtil.isSet(testTagName)) {
                        WorkflowData workflowData = workflowEngine.getWorkflowDataForTag(workflowNameWithFlags, testTagName);
                        tModuleData = workflowEngine.getModuleDataForWorkflowDataAndModuleId(workflowNameWithFlags, workflowData, moduleId, null);
                    } else {
                        tModuleData = workflowEngine.getModuleDataForWorkflowAndModuleId(workflowNameWithFlags, moduleId, false, null);
                    }
                    if (tModuleData != null) {
                        tmpModuleName = tModuleData.getModuleName();
                    }
                } else {
                    tmpModuleName = tmpModuleName.substring(0, tmpModuleName.indexOf("("));
                }
            }

            if (Tracer.isDebugEnabled()) 
                Tracer.debug("Parsed workflowName=" + workflowNameWithFlags + ", moduleName=" + tmpModuleName + ", moduleId=" + moduleId);
        }

        String moduleName = tmpModuleName;
        String workflowName = workflowNameWithFlags;

        //task modules are special, isTaskModuleTest = true when 
        //workflowName.startsWith("tasktest@@@")
        //indicates a test of a waiting task module
        if (isTaskModuleTest) {
            //get queueData by the task form file name
            Vector<QueueData> queueDataList = IBISController.getInstance().getLoggerInstance().logsDAO.getQueueLogDataByFileName(taskFormName);

            // Every matching entry overwrites the values, so the last one with status -10 and type
            // "Task Generator" wins. With no match, the parsed workflow and module stay in use.
            for (QueueData queueData : queueDataList) {
                if (queueData.getStatus() != -10) {
                    continue;
                }
                if (!queueData.getModuleType().equalsIgnoreCase("Task Generator"))
                    continue;

                //overwrite workflowName
                workflowName = queueData.getWorkflowName();
                String queueDataModuleNameAndId = queueData.getModuleNameAndId();
                moduleName = IBISFileHandler.getModuleNameFromFileName(queueDataModuleNameAndId);
                moduleId = IBISFileHandler.getModuleIdFromFileName(queueDataModuleNameAndId);
                Tracer.debugf("executeTestWorkflow: found task in QueueManager; queueDataModuleNameAndId=%s, moduleName=%s, moduleId=%s", queueDataModuleNameAndId, moduleName, moduleId);
            }
        }
        // Both the local test table and allGivenWorkflowDataTable are keyed by the lowercase name.
        String workflowNameLC = workflowName.toLowerCase();


        String localTestModeRunIdentifier = null;
        WorkflowData localTestWorkflowData = null;
        if (isLocalWorkflowTest) {
            // The returned identifier selects the local test workflows and is later passed on as a
            // hidden property or inside the task object type.
            localTestModeRunIdentifier = prepareLocalWorkflowTestMode(email, workflowName, workflowAsXMLString);
            Hashtable<String, WorkflowData> runningLocalTestWorkflows = ServerComponentRegistry.getInstance().getIBISCore().myRunningLocalTestWorkflows.get(localTestModeRunIdentifier);
            if (runningLocalTestWorkflows != null) {
                localTestWorkflowData = runningLocalTestWorkflows.get(workflowNameLC);
                if (localTestWorkflowData != null) { 
                    if (Tracer.isDebugEnabled()) 
                        Tracer.debug("executeTestWorkflow: localTestWorkflow found ...");
                }
            } else if (Tracer.isDebugEnabled()) 
                Tracer.debug("executeDiagram(localTestWorkflow) runningLocalTestWorkflows==null ...");
        }


        // May be null; the workflow user then falls back to the caller's email.
        WorkflowData workflowData = workflowEngine.getWorkflowDataForTag(workflowName, testTagName);

        //Get user
        String wfUser;
        if (isLocalWorkflowTest || workflowData == null) {
            wfUser = email;
        } else {
            wfUser = workflowData.getUser();
        }

        if (Tracer.isDebugEnabled()) 
            Tracer.debug("WF User = " + wfUser);

        // The deactivation check is only made for stored workflows with an explicit module id.
        if (!isLocalWorkflowTest) {
            if (moduleId != null) {
                //Check if module has been deactivated (due to connector errors) etc...
                IBISController.checkIfWorkflowAndConnectorExists(email, workflowName, moduleName, moduleId, true, false);
            }
        }


        WorkflowModuleData inputModuleData;
        if (localTestWorkflowData != null) { //isLocalWorkflowTest
            inputModuleData = IBISWorkflowEngine.getCompleteModuleDataForWorkflowWithFirstModuleFallback(localTestWorkflowData, moduleName, moduleId);
        } else {
            inputModuleData = IBISWorkflowEngine.getCompleteModuleDataForWorkflowWithFirstModuleFallback(workflowData, moduleName, moduleId);
        }

        // Raised when neither the named module nor a fallback exists in the chosen workflow data.
        if (inputModuleData == null) {
            throw new VelnonexException("WrongWorkflowConfigurationMSP");
        }
        // Captured before the try so that the finally block clears processed files for the
        // original input module, even if the multiplexer handling below replaces inputModuleData.
        String inputModuleName = inputModuleData.getModuleName();
        String inputModulePluginName = inputModuleData.getPluginName();

        //A hashtable storing the workflowNames and the workflows
        Hashtable<String, WorkflowData> allGivenWorkflowDataTable = new Hashtable<String, WorkflowData>();

        // The workflow to run comes from the local test data, from the stored data for a task
        // test, or otherwise from the XML sent with the request. This includes a local test whose
        // data was not found.
        if (isLocalWorkflowTest && localTestWorkflowData != null) {
            allGivenWorkflowDataTable.put(workflowNameLC, localTestWorkflowData);
        } else if (isTaskModuleTest && workflowData != null) {
            if (Tracer.isDebugEnabled()) 
                Tracer.debug("executeTestWorkflow: isTaskModuleTest, use oldWorkflowData");
            allGivenWorkflowDataTable.put(workflowNameLC, workflowData);
        } else {
            if (Tracer.isDebugEnabled()) { 
                Tracer.debug("executeTestWorkflow: !isLocalWorkflowTest || localTestWorkflowData == null");
                Tracer.debug("executeTestWorkflow: workflow xml to execute\n[" + workflowAsXMLString + "]");
            }
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(StringUtil.getBytesUTF8(workflowAsXMLString));

            //Parse the workflow XML string
            Document updateDocument = workflowEngine.parseWorkflowXMLStream(byteArrayInputStream);
            Hashtable<String, WorkflowGroupData> tmpWorkflowGroupTable = new Hashtable<String, WorkflowGroupData>();

            boolean isUpdateOperation = false;
            workflowEngine.readWorkflowDocument(wfUser, wfUser, 
                    updateDocument, allGivenWorkflowDataTable, 
                    tmpWorkflowGroupTable, isUpdateOperation);
        }

        // Fails if the chosen source holds no workflow under this name, such as when the XML
        // describes a different one.
        WorkflowData testWorkflowData = allGivenWorkflowDataTable.get(workflowNameLC);
        if (testWorkflowData == null) {
            throw new VelnonexException("MissingWorkflowWithName", workflowName);
        }

        WorkflowTestResult result = new WorkflowTestResult();

        try {
            // Registered inside the try so the finally block still runs if registration or
            // execution fails.
            addTestWorkflowToRunningTestWorkflows(email, clientUID, testWorkflowData, allGivenWorkflowDataTable);

            if (inputModulePluginName.equals("Multiplexer")) {
                Tracer.log("Special handling for multiplexer input ...");
                String startPointInputModuleId = null;
                // Only the last key the enumeration yields is kept, and Hashtable gives no fixed
                // order. The plugin name stays "Multiplexer", so the system connector check below
                // does not apply to the replacement module.
                Enumeration<Integer> startPointKeys = testWorkflowData.getStartPoints().keys();
                while (startPointKeys.hasMoreElements()) {
                    startPointInputModuleId = startPointKeys.nextElement().toString();
                    Tracer.log("Found startPoints = " + startPointInputModuleId);
                }
                if (startPointInputModuleId != null) {
                    WorkflowModuleData newInputConnector = workflowEngine.getModuleDataForWorkflowAndModuleId(workflowName, startPointInputModuleId, false, null);
                    if (newInputConnector != null) {
                        inputModuleData = newInputConnector;
                        moduleName = newInputConnector.getModuleName();
                        Tracer.log("Set new inputModuleName to " + moduleName);
                    }
                }
            }
            String systemUser = null;

            // A login user is only kept for an active connector without a ServerURL; in every
            // other case the run uses the caller and the test workflow data.
            if (inputModulePluginName.equals("velnonex IS Connector")) {
                // System connector: determine its login user
                IBISPropertyHandler pHandler = registry.getDataFacade().getModelDataFacade().getModuleProperties(inputModuleData.getModuleNameObject());
                if (pHandler != null) {
                    systemUser = pHandler.getProperty("Login");
                    if (Tracer.isDebugEnabled()) 
                        Tracer.debug("Found systemUser = " + systemUser);
                    if (pHandler.getProperty("ServerURL") != null) {
                        if (Tracer.isDebugEnabled()) 
                            Tracer.debug("Active connector, no system login is necessary");
                        systemUser = null; //Active connector, no system login is necessary
                    }
                    if (!inputModuleData.getIsActive()) {
                        if (Tracer.isDebugEnabled()) 
                            Tracer.debug("System connector is not active, login is necessary");
                        systemUser = null;
                    }
                }
            }

            if (Tracer.isDebugEnabled()) 
                Tracer.debug("executeDiagram before convertMessage ---> moduleName=" + moduleName + ", systemUser=" + systemUser);

            // A task test uploads the form instead of calling convertMessage, so no process id is
            // set in the result. The object type is "form@@@role", plus
            // "###id###ISStartLocalTestMode" in local test mode.
            if (isTaskModuleTest) {
                String tmpObjectType = "form" + "@@@" + roleName;

                if (isTaskModuleTest && localTestModeRunIdentifier != null) {
                    tmpObjectType += "###" + localTestModeRunIdentifier + "###" + "ISStartLocalTestMode";
                }

                //upload File
                uploadFile(email, null, null, taskFormName, tmpObjectType, inputMessage);
            } else {
                ByteArrayInputStream[] inputStreamArray = new ByteArrayInputStream[1];
                inputStreamArray[0] = new ByteArrayInputStream(inputMessage);

                //Parse Property handler
                IBISPropertyHandler ph = null;
                // After this the bytes are reachable only through the stream, so the memory
                // release can reclaim the request copy.
                inputMessage = null;
                if (!ServerConfiguration.getDisableExplicitGC()) IBISUtilsHandler.freeMemory(0L);

                ph = new IBISPropertyHandler();
                // Variables are decoded with the server encoding, while the workflow XML above is
                // encoded as UTF-8.
                if (StringUtil.isSet(variablesAsString)) {
                    ph = new IBISPropertyHandler(new ByteArrayInputStream(variablesAsString.getBytes(ServerConfiguration.getServerEncoding())));
                }

                //filter out all Hidden Properties that may be set from the editor.
                for (String propName : ph.getPropertyNames()) {
                    if (propName.startsWith("_hidden.IS")) {
                        ph.removeProperty(propName);
                    }
                }

                //add defined variables with default values to property handler
                for (VariableDefinition variableDefinition : testWorkflowData.getVariableDefinitions().getVariableDefinitionsList()) {
                    IBISProperty defaultValueProperty = ((WorkflowVariableDefinition)variableDefinition).getDefaultValue();
                    // Defaults fill only variables the caller left unset.
                    if (defaultValueProperty != null && !ph.containsProperty(variableDefinition.getName())) {
                        if (Tracer.isDebugEnabled()) 
                            Tracer.debug("executeDiagram adding variable '" + variableDefinition.getName() + "' with default value");
                        ph.setProperty(defaultValueProperty.copy(variableDefinition.getName()));
                    }
                }

                if (localTestModeRunIdentifier != null) {
                    ph.setProperty("_hidden.ISStartLocalTestMode", localTestModeRunIdentifier);
                }
                if (clientUID != null) { 
                    ph.setProperty("_hidden.ISTestClientUID", clientUID.getUID());
                }
                ph.setProperty("ISStartTestMode", "true");
                if (testTagName != null) { 
                    //Add tagName
                    ph.setProperty("ISTagName", testTagName);
                }

                //Set parsed unit test properties
                boolean isSynchronousMode = false;
                if (isUnitTestActive) {
                    ph.setProperty("_hidden.ISUnitTestIsActive", unitTestResultDir);
                    // Always true on the path from testWorkflowInternal, so there the test case
                    // document is read.
                    if (!isSynchronousUnitTest) {
                        /* Read test cases document and place it into the _hidden.ISUnitTestCaseDocument property */
                        try {
                            org.dom4j.Document unitTestDocument = XmlUtil.getDocument(testCaseMessage);
                            if (unitTestDocument != null) {
                                ph.setProperty(new XMLDocumentProperty("_hidden.ISUnitTestCaseDocument", unitTestDocument));
                            }
                        } catch (Exception ex) {
                            if (Tracer.isDebugEnabled()) 
                                Tracer.debug("Exception caught in ISUnitTestCaseDocument handling ...", ex);
                        }
                    } else {
                        if (Tracer.isDebugEnabled()) 
                            Tracer.debug("UnitTest in synchronous mode ...");
                        isSynchronousMode = true;
                    }
                }

                String processId = generateNewProcessId();
                result.setProcessId(processId);

                boolean testMode = false;

                /** Start Execution of workflow **/
                if (systemUser != null) {
                    // Runs as the connector login user without the test workflow data; the other
                    // branch first sets the user directory from the workflow owner.
                    convertMessage(systemUser, workflowName, inputModuleData, isSynchronousMode, inputStreamArray, null, processId, false, ph, false,"", true, null, "");
                } else {
                    if (testWorkflowData != null) { 
                        IBISUserEntity user = IBISUserEngine.getInstance().getUserOrUserGroup(testWorkflowData.getUser());
                        if (user != null) { 
                            testWorkflowData.setUserDirectory(user.getUserDirectory());
                        }
                    }
                    convertMessage(email, workflowName, inputModuleData, isSynchronousMode, inputStreamArray, null, processId, false, ph, false,"", testWorkflowData, true, null, "");
                }
                /** End Execution of workflow **/
            }
        } catch (Exception ex) {
            if (Tracer.isDebugEnabled()) 
                Tracer.debug("Exception caught in testWorkflow ...", ex);
            // Every failure is rethrown as an VelnonexException with an empty key and the cause
            // attached.
            throw new VelnonexException("", ex);
        } finally {
            IBISBaseConnector.removeLastProcessedFilesForModule(inputModuleName, inputModulePluginName);
        }
        return result.toList();  
    }
}
