package com.velnonex.ibis.server;

import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.TestWorkflowStateData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.execution.results.MissingWorkflowExecutionErrorResult;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionErrorResult;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionResult;
import com.velnonex.ibis.server.execution.results.WorkflowTestResult;
import com.velnonex.ibis.server.utils.IBISTaskAjaxHandler;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.WorkflowSelectProperty;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public class IBISController implements Serializable {

  /** main ibis server component */
  private ServerComponentRegistry registry;

  /** logging */
  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISController.class);


  private void addTestWorkflowToRunningTestWorkflows(
      String testUser, ClientUID clientUID, WorkflowData testWorkflowData,
      Hashtable<String,WorkflowData> allWorkflowDataTable) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("addTestWorkflowToRunningTestWorkflows: ... before synchronized myRunningTestWorkflows");
    }
    String workflowNameLC = testWorkflowData.getWorkflowName().toLowerCase();
    // All entries of one test run are put while holding the shared map's monitor. Other code
    // locking the same map sees either none or all of them.
    synchronized (ServerComponentRegistry.getInstance().getIBISCore().myRunningTestWorkflows) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("addTestWorkflowToRunningTestWorkflows: ... synchronized OK");
      }
      // A null client gives the literal suffix "null", e.g. "order@@@null", so all clientless runs
      // share keys.
      String clientUIDString = clientUID != null ? clientUID.getUID() : null;
      Vector<String> runningTestWorkflowList = new Vector<String>();
      for (String otherWorkflowNameLC : allWorkflowDataTable.keySet()) {
        if (!otherWorkflowNameLC.equalsIgnoreCase(workflowNameLC)) {
          WorkflowData otherTestWorkflowData = allWorkflowDataTable.get(otherWorkflowNameLC);
          if (otherTestWorkflowData.getBreakPoints().isEmpty() && otherTestWorkflowData.getWatchPoints().isEmpty()) {
            continue;
          }
          TestWorkflowStateData otherTestData = new TestWorkflowStateData(otherTestWorkflowData, testUser);
          // The table key is used as it stands, so it is lowercase only if the caller stored it
          // that way.
          String runningTestWorkflowsKey = otherWorkflowNameLC + "@@@" + clientUIDString;
          ServerComponentRegistry.getInstance().getIBISCore().myRunningTestWorkflows.put(runningTestWorkflowsKey, otherTestData);
          runningTestWorkflowList.add(runningTestWorkflowsKey);
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("addTestWorkflowToRunningTestWorkflows: add " + runningTestWorkflowsKey);
          }
        }
      }
      TestWorkflowStateData testData = new TestWorkflowStateData(testWorkflowData, testUser);
      // The tested workflow's own key is always the last element of the list.
      runningTestWorkflowList.add(workflowNameLC + "@@@" + clientUIDString);
      testData.setContainedTestWorkflowList(runningTestWorkflowList);
      // An earlier entry for the same workflow and client is replaced.
      ServerComponentRegistry.getInstance().getIBISCore().myRunningTestWorkflows.put(workflowNameLC + "@@@" + clientUIDString,
          testData);
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("addTestWorkflowToRunningTestWorkflows: add " + workflowNameLC + "@@@" + clientUIDString);
      }
    }
  }


  /**
   * Parses the variables string as properties in the server encoding and runs the workflow
   * selected under "PNSimulation.resourceInitialization". Only an encoding failure is turned into
   * VelnonexException. A property of another type fails the cast.
   */
  private Vector<String> simulateDiagram(String email, byte[] inputMessage, String variablesAsString)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("simulateDiagram: initialize simulation resources");
    }
    WorkflowTestResult result = new WorkflowTestResult();
    FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
    InputStream[] isa = new InputStream[1];
    isa[0] = new ByteArrayInputStream(inputMessage);
    WorkflowSelectProperty initWorkflowProperty;
    try {
      IBISPropertyHandler props = new IBISPropertyHandler(new ByteArrayInputStream(
          variablesAsString.getBytes(ServerConfiguration.getServerEncoding())));
      initWorkflowProperty = (WorkflowSelectProperty) props.get("PNSimulation.resourceInitialization");
    } catch (UnsupportedEncodingException e) {
      Tracer.error("simulateDiagram: initialization simulation resources: Unable to extract workflow select property.", e);
      throw new VelnonexException("simulateDiagram: initialization simulation resources: Unable to extract workflow select property.", e);
    }
    return executeAndGetResults(email, result, baos, isa, initWorkflowProperty);
  }

  /**
   * executes the selected workflow (if set) and returns the result
   */
  private Vector<String> executeAndGetResults(String email, WorkflowTestResult result, FastByteArrayOutputStream baos,
      InputStream[] isa, WorkflowSelectProperty initWorkflowProperty) throws VelnonexException {
    // With no property, or an unset one, nothing is executed and the result is returned without
    // message or process id.
    if (initWorkflowProperty != null && initWorkflowProperty.isSet()) {
      String checkWorkflowName = initWorkflowProperty.getWorkflowName();
      String checkModuleNameAndId = initWorkflowProperty.getModuleNameAndId();
      String checkModuleName = IBISFileHandler.getModuleNameFromFileName(checkModuleNameAndId);
      String checkModuleId = IBISFileHandler.getModuleIdFromFileName(checkModuleNameAndId);
      WorkflowModuleData checkModuleData = getInstance().getWorkflowEngine()
          .getCompleteModuleDataForWorkflowFromCache(checkWorkflowName, checkModuleName, checkModuleId);
      // Each execution gets a fresh process id, which is stored in the result.
      String processId = generateNewProcessId();
      IBISCore ibisCore = ServerComponentRegistry.getInstance().getIBISCore();
      WorkflowExecutionResult workflowExecutionResult = ibisCore.executeWorkflow(false, isa, baos, null, null, email,
          checkWorkflowName, checkModuleData, processId, false, true, null, true, "", new ProcessingData());
      // Keep this test ahead of the general error test. If the missing-workflow result is a
      // subtype, swapping them would report it as a generic failure.
      if (workflowExecutionResult instanceof MissingWorkflowExecutionErrorResult) {
        VelnonexException ex = ((MissingWorkflowExecutionErrorResult) workflowExecutionResult).getException();
        Tracer.error("executeAndGetResults()", ex);
        throw new VelnonexException("Validation workflow missing", ex);
      } else if (workflowExecutionResult instanceof WorkflowExecutionErrorResult) {
        VelnonexException ex = ((WorkflowExecutionErrorResult) workflowExecutionResult).getException();
        Tracer.error("The execution of validation workflow has failed", ex);
        throw new VelnonexException("ValidationWorkflowFail", ex);
      }
      try {
        // The output is decoded with the server encoding. Any failure here becomes an
        // VelnonexException with an empty message, logged only at debug level.
        result.setResultMessage(baos.toString(ServerConfiguration.getServerEncoding()));
        result.setProcessId(processId);
      } catch (Exception ex) {
        Tracer.debug("executeAndGetResults()", ex);
        throw new VelnonexException("", ex);
      }
    }
    return result.toList();
  }

  /**
   * executes the tag name generator workflow and returns the result
   */
  private Vector<String> generateTagName(String email, byte[] inputMessage) throws VelnonexException {
    WorkflowSelectProperty workflowSelectProperty = ServerConfiguration
        .getProperty(ServerConfiguration.TagNameGeneratorWorkflow);
    return getWorkflowTestResult(email, inputMessage, workflowSelectProperty);
  }

  /**
   * executes the validate workflow and returns the result
   */
  private Vector<String> validateDiagram(String email, byte[] inputMessage) throws VelnonexException {
    WorkflowSelectProperty workflowSelectProperty = ServerConfiguration
        .getProperty(ServerConfiguration.ValidationWorkflow);
    return getWorkflowTestResult(email, inputMessage, workflowSelectProperty);
  }

  /**
   * Wraps the message bytes into a one-element stream array, as the engine expects an array of
   * inputs.
   */
  private Vector<String> getWorkflowTestResult(String email, byte[] inputMessage,
      WorkflowSelectProperty workflowSelectProperty) throws VelnonexException {
    WorkflowTestResult result = new WorkflowTestResult();
    FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
    InputStream[] isa = new InputStream[1];
    isa[0] = new ByteArrayInputStream(inputMessage);
    return executeAndGetResults(email, result, baos, isa, workflowSelectProperty);
  }

  /**
   * get workflow data for the workflow existing in the tag corresponding to the user. If no tag is set or the
   * workflow is not contained in it, then get workflow from NON-TAG area
   * 
   * @param userName
   * @param workflowName
   * @param moduleName
   * @param moduleId
   * @param checkUser
   * @param checkIfActive
   * @throws VelnonexException
   *           if user not exists or user exists and the workflow not exists in his tag or NON-TAG area or the connector does not
   *           exist in workflow
   */
  public static void checkIfWorkflowAndConnectorExists(String userName, String workflowName,
      String moduleName, String moduleId, boolean checkUser, boolean checkIfActive) throws VelnonexException {
    // With checkUser false, unregistered names are not rejected and still go through the tag
    // lookup.
    if (checkUser && !IBISUserEngine.getInstance().isUserOrUserGroup(userName)) {
      throw new VelnonexException("UserIsNotRegistered", userName);
    }
    // The user's active tag takes precedence. The non-tag area is used when there is no tag or the
    // tag lacks the workflow.
    String tagName = getInstance().getTaggingEngine().getActiveTagForUserOrUserGroup(userName);
    WorkflowData wData = null;
    if (tagName != null) {
      wData = getInstance().getWorkflowEngine().getWorkflowDataForTag(workflowName, tagName);
    }
    if (wData == null) {
      // in case the tagName is set, but the workflow is not contained in it,
      // try to get it from NON-TAG area
      wData = getInstance().getWorkflowEngine().getWorkflowData(workflowName);
    }
    if (wData == null) {
      throw new VelnonexException("MissingWorkflowWithName", workflowName);
    }
    WorkflowModuleData inputConnector = IBISWorkflowEngine
        .getCompleteModuleDataForWorkflowWithFirstModuleFallback(wData, moduleName, moduleId);
    if (inputConnector == null) {
      throw new VelnonexException("MissingConnectorInWF", moduleName, workflowName);
    }
    // A deactivated workflow is always rejected. A deactivated connector is rejected only when its
    // plugin belongs to the "System Connector" group.
    if (checkIfActive) {
      if (wData.getIsActive() != true) {
        throw new VelnonexException("LoginErrorDeactivatedWorkflow", workflowName);
      } else if (ServerComponentRegistry.getInstance().getPluginEngine()
          .getPluginGroup(inputConnector.getPluginName()).equals("System Connector")
          && inputConnector.getIsActive() == false) {
        throw new VelnonexException("LoginErrorDeactivatedConnector", moduleName);
      }
    }
  }

  /**
   * returns result of workflow execution
   */
  public byte[] processMessageAsynchron(String userName, String workflowName, String connectorName,
      byte[] inputMessageStrings, IBISPropertyHandler workflowSystemProperties) throws VelnonexException {
    // Asynchronous variant: no output stream, and isSynchronousMode is false.
    return processMessage(userName, workflowName, connectorName, inputMessageStrings, null, false,
        workflowSystemProperties);
  }

  /**
   * returns result of workflow execution
   */
  public byte[] processMessage(String email, String workflowName, String connectorName,
      byte[] inputMessageStrings, OutputStream outputStream2) throws VelnonexException {
    return processMessage(email, workflowName, connectorName, inputMessageStrings, outputStream2, true, null);
  }

  /**
   * returns result of workflow execution
   */
  public byte[] processMessage(String email, String workflowName, String connectorName,
      byte[] inputMessageStrings, OutputStream outputStream2, String variablesAsString) throws VelnonexException {
    IBISPropertyHandler workflowSystemProperties = null;
    // A null or empty variables string passes no property handler at all, not an empty one.
    if (variablesAsString != null && !variablesAsString.equals("")) {
      workflowSystemProperties = new IBISPropertyHandler(new StringReader(variablesAsString));
    }
    return processMessage(email, workflowName, connectorName, inputMessageStrings, outputStream2, true,
        workflowSystemProperties);
  }

  /**
   * returns result of workflow execution
   */
  public byte[] processMessage(String email, String workflowName, String connectorName,
      byte[] inputMessageStrings, IBISPropertyHandler workflowSystemProperties) throws VelnonexException {
    return processMessage(email, workflowName, connectorName, inputMessageStrings, null, true, workflowSystemProperties);
  }

  public byte[] processMessage(String email, String workflowName, String connectorName,
      InputStream inputMessageStream, boolean isSynchronousMode, IBISPropertyHandler workflowSystemProperties) throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("processMessage with inputMessageStream (email=" + email + ", workflowName=" + workflowName
        + ", connectorName=" + connectorName + ", isSynchronousMode=" + isSynchronousMode + "...)");
    }
    // The connector is looked up by name only (id null), and activity is checked.
    checkIfWorkflowAndConnectorExists(email, workflowName, connectorName, null, false, true);
    return convertMessage(email, workflowName, connectorName, isSynchronousMode, inputMessageStream,
        workflowSystemProperties);
  }

  public byte[] processMessage(String email, String workflowName, String connectorName,
      byte[] inputMessageStrings, OutputStream outputStream2, boolean isSynchronousMode, IBISPropertyHandler workflowSystemProperties)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("processMessage(email=" + email + ", workflowName=" + workflowName + ", connectorName="
          + connectorName + ", inputMessageStrings.length=" + inputMessageStrings.length + ", isSynchronousMode="
          + isSynchronousMode + "...)");
    }
    // Login start: both names must be the marker. The real workflow and connector are then taken
    // from the system-user mappings instead of the request. This branch skips the existence and
    // activity check used in the default branch.
    if (workflowName.equalsIgnoreCase("@@@ISStartTaskLoginProcess@@@")
        && connectorName.equalsIgnoreCase("@@@ISStartTaskLoginProcess@@@")) {
      // do this only on first login call
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("processMessage: first login call for web application start");
      }
      // The login path always runs with a property handler, even when the caller passed none.
      if (workflowSystemProperties == null) {
        workflowSystemProperties = new IBISPropertyHandler();
      }
      if (isMaintenanceMode()) {
        throw new VelnonexException("MaintenanceMode");
      }
      // A user with no mapped workflow gets "MissingWorkflow" rather than a lookup failure later.
      workflowName = getWorkflowEngine().getSystemUserToWorkflowMap().getWorkflowForSystemUser(email);
      if (workflowName == null) {
        throw new VelnonexException("MissingWorkflow");
      }
      // A null email yields an empty connector name.
      connectorName = ((email != null) ? getWorkflowEngine().getSystemUserToModuleMap().getModuleForSystemUser(
          email) : "");
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("processMessage: found workflowName=" + workflowName + ", connectorName=" + connectorName);
      }
      return convertMessage(email, workflowName, connectorName, isSynchronousMode, inputMessageStrings, outputStream2,
          workflowSystemProperties);
    } else if (workflowName.equalsIgnoreCase("@@@ISAjaxCall@@@")) {
      // JavaScript call for update value (ajax)
      // connectorName has the format or name of current form or has the format: TaskId@@@Variable(Id)
      int index = connectorName.indexOf("(");
      IBISPropertyHandler propertyHandler = null;
      String moduleName = null;
      // The module name is cut from the connector name up to the first "(", so a name without "("
      // fails here. A "form" name skips five characters: for "form@Order(3)" the "(" is at 10,
      // giving "Order".
      if (connectorName.startsWith("form")) {
        // normal form-connector name
        moduleName = connectorName.substring(5, index);
      } else if (connectorName.startsWith("webform@@@")) {
        // webform-connector
        int index2 = connectorName.indexOf(File.separator);
        if(index2 == -1) {
          throw new VelnonexException("Internal Error in AjaxRequest-1:" + connectorName);
        }
        // The module name starts six characters past the first File.separator, which is "/" or "\"
        // depending on the platform. With the separator at 14 and "(" at 25, the name spans 20 to
        // 25.
        moduleName = connectorName.substring(index2+6,index);
      } else {
        // For any other name, the task id is the text before the first "@@@". The module name
        // comes from that task's "ISModuleName" property and stays null if the task has no
        // property handler.
        String taskId = null;
        int index2 = 0;
        index2 = connectorName.indexOf("@@@");
        if (index2 == -1) {
          throw new VelnonexException("Internal Error in AjaxRequest-2:" + connectorName);
        }
        taskId = connectorName.substring(0, index2);
        propertyHandler = registry.getTaskGenerator().getPropertyHandlerForModule(taskId);
        if (propertyHandler != null) {
          moduleName = propertyHandler.getProperty("ISModuleName");
        }
      }
      String tagName = null;
      if (workflowSystemProperties != null) {
        tagName = workflowSystemProperties.getProperty("ISTagName");
      }
      // A task's own property handler wins. Otherwise the module's properties are looked up by
      // name and by the "ISTagName" tag, if one was passed.
      if (propertyHandler == null) {
        propertyHandler = getPropertyHandlerForModule(moduleName, null, tagName);
      }
      try {
        // The ajax response text is returned encoded in the server encoding.
        return (new IBISTaskAjaxHandler().getResponse(propertyHandler, inputMessageStrings, null, connectorName))
            .getBytes(ServerConfiguration.getServerEncoding());
      } catch (UnsupportedEncodingException ex) {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("UnsupportedEncodingException caught", ex);
        }
        throw new VelnonexException("", ex);
      }
    } else if (connectorName.startsWith("form@@@")) {
      return (registry.getTaskGenerator().executeTaskResponse(email, workflowName, connectorName, inputMessageStrings,
          outputStream2, null, true, false, null));
    } else if (connectorName.startsWith("webform@@@")) {
      String tmpConnectorName = "";
      String tmpWorkflowName = "";
      // Splits at the first File.separator into connector and workflow. Without a separator, both
      // stay empty strings.
      int index = connectorName.indexOf(File.separator);
      if (index != -1) {
        tmpConnectorName = connectorName.substring(0, index);
        tmpWorkflowName = connectorName.substring(index + 1, connectorName.length());
      }
      return (registry.getTaskGenerator().executeTaskResponse(email, tmpWorkflowName, tmpConnectorName,
          inputMessageStrings, outputStream2, null, true, false, null));
    } else {
      // Only this branch checks that the workflow and connector exist and are active before
      // converting.
      checkIfWorkflowAndConnectorExists(email, workflowName, connectorName, null, false, true);
      return convertMessage(email, workflowName, connectorName, isSynchronousMode, inputMessageStrings, outputStream2,
          workflowSystemProperties);
    }
  }

  public byte[] convertMessage(String userName, byte[] inputMessageBytes) throws VelnonexException {
    Tracer.log("convertMessage -> email=" + userName + ", inputMessageStrings.length=" + inputMessageBytes.length);
    // The registration check comes before the maintenance check, so unknown users get
    // "UserIsNotRegistered" even during maintenance.
    if (!(IBISUserEngine.getInstance().isUserOrUserGroup(userName) == true)) {
      throw new VelnonexException("UserIsNotRegistered", userName);
    }
    if (isMaintenanceMode() == true) {
      throw new VelnonexException("MaintenanceMode");
    }
    String workflowName = getWorkflowEngine().getSystemUserToWorkflowMap().getWorkflowForSystemUser(userName);
    if (workflowName == null) {
      throw new VelnonexException("MissingWorkflow");
    }
    String moduleName = ((userName != null) ? getWorkflowEngine().getSystemUserToModuleMap().getModuleForSystemUser(
        userName) : "");
    Tracer.log("Found moduleName = " + moduleName);
    // Runs synchronously with no output stream and no workflow properties.
    return convertMessage(userName, workflowName, moduleName, true, inputMessageBytes);
  }

  /**
   * Method convertMessage.
   * 
   * @param userName
   * @param inputMessageBytes
   * @param variablesAsString
   * @throws VelnonexException
   */
  public byte[] convertMessage(String userName, byte[] inputMessageBytes, String variablesAsString)
      throws VelnonexException {
    // Same lookup as the two-argument variant, but the variables string is parsed into workflow
    // properties when non-empty.
    Tracer.log("convertMessage -> email=" + userName + ", inputMessageBytes.length=" + inputMessageBytes.length
        + ", variablesAsString=" + variablesAsString);
    if (!(IBISUserEngine.getInstance().isUserOrUserGroup(userName) == true)) {
      throw new VelnonexException("UserIsNotRegistered", userName);
    }
    if (isMaintenanceMode() == true) {
      throw new VelnonexException("MaintenanceMode");
    }
    String workflowName = getWorkflowEngine().getSystemUserToWorkflowMap().getWorkflowForSystemUser(userName);
    if (workflowName == null) {
      throw new VelnonexException("MissingWorkflow");
    }
    String moduleName = ((userName != null) ? getWorkflowEngine().getSystemUserToModuleMap().getModuleForSystemUser(
        userName) : "");
    Tracer.log("Found moduleName = " + moduleName);
    IBISPropertyHandler workflowSystemProperties = null;
    if (variablesAsString != null && !variablesAsString.equals("")) {
      workflowSystemProperties = new IBISPropertyHandler(new StringReader(variablesAsString));
    }
    return convertMessage(userName, workflowName, moduleName, true, inputMessageBytes, null, workflowSystemProperties);
  }

  /**
   * Method convertMessage.
   * 
   * @param email
   * @param workflowName
   * @param moduleData
   * @param isSynchronousMode
   * @param inputStreamArray
   * @param processId
   * @param workflowSystemProperties
   * @throws VelnonexException
   * @return byte[]
   */
  public byte[] convertMessage(String email, String workflowName, WorkflowModuleData moduleData,
      boolean isSynchronousMode, InputStream[] inputStreamArray, String processId,
      IBISPropertyHandler workflowSystemProperties) throws VelnonexException {
    return convertMessage(email, workflowName, moduleData, isSynchronousMode, inputStreamArray, null, processId, false,
        workflowSystemProperties, false, "", "");
  }

  public byte[] convertMessage(String email, String workflowName, WorkflowModuleData moduleData,
      boolean isSynchronousMode, InputStream[] inputStreamArray, String processId,
      IBISPropertyHandler workflowSystemProperties, String fileName) throws VelnonexException {
    return convertMessage(email, workflowName, moduleData, isSynchronousMode, inputStreamArray, null, processId, false,
        workflowSystemProperties, false, fileName, "");
  }

  /**
   * Method convertMessage.
   * 
   * @param email
   * @param workflowName
   * @param moduleName
   * @param isSynchronousMode
   * @param inputMessageBytes
   * @throws VelnonexException
   * @return byte[]
   */
  public byte[] convertMessage(String email, String workflowName, String moduleName,
      boolean isSynchronousMode, byte[] inputMessageBytes) throws VelnonexException {
    return convertMessage(email, workflowName, moduleName, isSynchronousMode, inputMessageBytes, null, null);
  }

  private byte[] convertMessage(String email, String workflowName, String moduleName,
      boolean isSynchronousMode, byte[] inputMessageBytes, OutputStream outputStream2, IBISPropertyHandler workflowSystemProperties)
      throws VelnonexException {
    // The module is resolved from the cache for the tag given in the workflow properties, with no
    // module id.
    WorkflowModuleData moduleData = getInstance().getWorkflowEngine().getCompleteModuleDataForWorkflowFromCacheForTag(
        workflowName, moduleName, null, workflowSystemProperties);
    ByteArrayInputStream[] inputStreamArray = new ByteArrayInputStream[1];
    inputStreamArray[0] = new ByteArrayInputStream(inputMessageBytes);
    // Every conversion started here gets a new process id.
    return convertMessage(email, workflowName, moduleData, isSynchronousMode, inputStreamArray, outputStream2,
        generateNewProcessId(), false, workflowSystemProperties, false, "", "");
  }

}
