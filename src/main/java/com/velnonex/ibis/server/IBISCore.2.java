package com.velnonex.ibis.server;
import com.velnonex.ibis.plugins.IBISBaseConnector;
import com.velnonex.ibis.plugins.IBISRemoteConnector;
import com.velnonex.ibis.server.data.CoreExecutionData;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.PluginExecutorData;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.execution.LogTransactionData;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionErrorResult;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionResult;
import com.velnonex.ibis.server.retry.RetryTask;
import com.velnonex.ibis.server.retry.RetryTaskFactory;
import com.velnonex.ibis.server.utils.CoreHelper;
import com.velnonex.ibis.server.utils.IBISModuleXMLWriter;
import com.velnonex.ibis.server.utils.VelnonexShutdownException;
import com.velnonex.ibis.server.utils.NoDataFoundException;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import org.dom4j.Element;

public class IBISCore {
  //----------------------------------------------------------
  // tracer
  //----------------------------------------------------------

  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISCore.class);

  //Transaction data of the currently running scheduled processes, keyed by the temporary process id.
  public static final Hashtable<String, TransactionData> myRunningScheduledProcesses = new Hashtable<String, TransactionData>();

  /**
   * Temporary process ids of passes that are running, so they can be cancelled. Values carry no
   * meaning.
   */
  private final Hashtable<String, String> myRunningProcessIds = new Hashtable<String, String>();

  private IBISController myController = null;

  /**
   * Runs one scheduled, stream-started or timeout-triggered module execution and the workflow
   * start that follows it. Failures are logged or handed to retries and never thrown as Exception.
   */
  public WorkflowExecutionResult processWorkflow(ProcessingData processingData) {
    // destructure data
    WorkflowData workflowData = processingData.getWorkflowData();
    WorkflowModuleData moduleData = processingData.getModuleData();
    InputStream[] parmInputStreamArray = processingData.getInputStreams();
    IBISPropertyHandler parmWorkflowSystemProperties = processingData.getWorkflowSystemProperties();
    String parmProcessId = processingData.getProcessId();
    boolean parmIsTimeout = processingData.isTimeOut();
    String parmGlobalProcessId = processingData.getGlobalProcessId();
    String timeoutKey = processingData.getTimeoutKey();
    String tagName = processingData.getTag();
    // default return value
    WorkflowExecutionResult result = new WorkflowExecutionResult(parmProcessId, parmGlobalProcessId);
    boolean debug = Tracer.isDebugEnabled();

    if (moduleData == null) {
      if (debug) {
        Tracer.debug("processWorkflow: moduleData == null");
      }
      return result;
    }
    if (workflowData == null) {
      if (debug) {
        Tracer.debug("processWorkflow: workflowData == null");
      }
      return result;
    }

    String workflowName = workflowData.getWorkflowName();
    String inputModuleName = moduleData.getModuleName();
    String inputModuleId = moduleData.getModuleId();
    String inputModuleNameAndId = moduleData.getModuleNameAndId();
    String pluginName = moduleData.getPluginName();
    String wfThreadName = Thread.currentThread().getName();
    WorkflowVariableDefinitions moduleVariableDefinitions = workflowData.getVariableDefinitions();

    IBISPropertyHandler isStreamProperties = new IBISPropertyHandler();
    String processId = parmProcessId;
    if (debug) {
      Tracer.debug("----->>>>>>>>>>>>>>>>>>>>>>>> processWorkflow --> workflowName=" + workflowName
          + ", inputModuleName=" + inputModuleName
          + ", inputModuleNameAndId=" + inputModuleNameAndId
          + ", parmProcessId=" + parmProcessId
          + ", parmGlobalProcessId=" + parmGlobalProcessId
          + ", parmIsTimeout=" + parmIsTimeout
          + ". timeoutKey=" + timeoutKey
          + " <<<<<<<<<<<<<<<<<<<<<<<<<<<<<-----");
    }
    String fileOutputStreamDirFileName = null;
    String tmpProcessId = null;
    try {

      String pluginGroup = ServerComponentRegistry.getInstance().getPluginEngine().getPluginGroup(moduleData.getPluginName());
      GlobalModuleData globalModuleData = myController.getWorkflowEngine().getModuleData(inputModuleName);
      //if the module is deleted, then globalModuleData is null
      String moduleUser = globalModuleData != null ? globalModuleData.getUser() : "";
      int currentRetryNumber = processingData.getCurrentRetry();
      //check if a module is active: inactive modules/workflows must not be processed
      if (pluginGroup.equals("System Connector") &&
              (!workflowData.getIsActive() || !moduleData.getIsActive())) {
        //clean up retry
        if (globalModuleData != null) {
          if (currentRetryNumber > 0) {
            myController.getCronJobInstance().removeRetry(processingData.getRetryKey());
          }
        }
        if (debug) {
          Tracer.debug("\n\n processWorkflow -> workflow/module is not active, return ...\n\n");
        }
        return result;
      }
      String user = getUser(workflowData, moduleData);
      String userDirectory = IBISUserEngine.getInstance().getDirectoryForUserOrUserGroup(user);
      boolean isInputConnector = moduleData.getIsInputConnector();
      boolean isOutputConnector = moduleData.getIsOutputConnector();
      if (debug) {
        Tracer.debug("processWorkflow: pluginName=" + pluginName + ", pluginGroup=" + pluginGroup + ", user=" + user + ", userDirectory=" + userDirectory +
            ", isInputConnector=" + isInputConnector + ", isOutputConnector=" + isOutputConnector +
                ", currentRetryNumber=" + currentRetryNumber);
      }
      //check if the license is OK
      try {
        ServerComponentRegistry.getInstance().getDataFacade()
            .getConfigurationDataFacade().getLicense().validate();
      } catch (Exception ex) {
        if (debug) {
          Tracer.debug("Exception during license check ignored ...",ex);
        }
        //log message and alarm
        Tracer.debug("\n\n license is not OK ... \n\n");
        myController.logSystemProblemAndSendMessageToRootAndWorkflowOwner(user, new VelnonexException("NoLicenseForWFExecution"), workflowName,
            workflowData, inputModuleName, moduleData, processId);
        return result;
      }
      boolean useActiveTag = false;
      WorkflowModuleData moduleWithinWorkflow;
      // Input and medium connectors run from the active workflow version and its tag, which
      // replaces the passed tagName. Output connectors use the module from the workflow as loaded.
      if (!isOutputConnector && myController.getWorkflowEngine().getActiveWorkflowData(workflowName) != null) {
        //use the active workflow and specified tagName
        //only for input and medium connectors
        moduleWithinWorkflow = myController.getWorkflowEngine().getModuleFromActiveWorkflow(inputModuleName);
        useActiveTag = true;
        tagName = myController.getWorkflowEngine().getActiveWorkflowTag(workflowName);
      } else {
        moduleWithinWorkflow = myController.getWorkflowEngine().getModuleFromWorkflow(inputModuleName);
      }
      if (debug) {
        Tracer.debug("processWorkflow: tagName=" + tagName);
      }
      // A module removed from the workflow ends the call and drops its pending retry.
      if (moduleWithinWorkflow == null) {
        if (debug) {
          Tracer.debug("Module was removed from workflow, ignore this call");
        }
        if (currentRetryNumber > 0) {
          myController.getCronJobInstance().removeRetry(processingData.getRetryKey());
        }
        return result;
      }

    // Timeouts and the Multiplexer and Task Generator plugins all go to processModuleTimeout in
    // the outer else branch.
    if (!parmIsTimeout && !pluginName.equals("Multiplexer") && !pluginName.equals("Task Generator")) {
      // Given input streams start the workflow directly, unless this is a reprocess. Reprocessing
      // goes through the scheduled handling below.
      if (parmInputStreamArray != null && !processingData.isReprocess()) {
        if (debug) {
          Tracer.debug("Start the workflow processing with parmInputStreamArray");
        }
        if (processId == null) {
          processId = IBISController.generateNewProcessId();
        }

        WorkflowExecutionResult tmpResult = myController.executeWorkflow(false, parmInputStreamArray, null,
            null, "", user, workflowName, moduleData,
            processId, false, false, null, false, "", processingData);
        result = processLogDataList(tmpResult, result);
      } else if (pluginGroup.equals("System Connector") || pluginName.equalsIgnoreCase("Workflow Starter") || pluginName.equalsIgnoreCase("Wait")) {
        // Read path for pure input connectors and the Workflow Starter. Connectors that are also
        // output connectors go to the output/medium handling.
        if ((isInputConnector && !isOutputConnector) || pluginName.equals("Workflow Starter")) {
          Set<String> alreadyProcessedPartnerIds = new HashSet<String>();
          Hashtable<String, Element> loopModuleInputList = new Hashtable<String, Element>();
          Set<String> toDoListOfPartnerIds = new HashSet<String>();

          boolean firstDoLoopStep = true;
          boolean retryOK = true;
          // Partner management can leave partner ids to do, and each gets its own run of the read
          // loop. Only the first run keeps the incoming processId; later runs start from null so
          // they get a new id.
          do {
            if (firstDoLoopStep) {
              //in case partner management is not used thus this code is executed only one time
              firstDoLoopStep = false;
            } else {
              processId = null;
            }
            if (debug) {
              Tracer.debug("Process input connector");
            }
            moduleData.setWorkflowName(workflowName);
            moduleData.setUser(moduleUser);
            IBISModuleXMLWriter ibisModuleXMLWriter = new IBISModuleXMLWriter();
            byte[] moduleByteArray = ibisModuleXMLWriter.writeModulesAsXMLByteArray(Collections
                    .singleton(moduleData.getGlobalModuleData()));
            IBISPropertyHandler moduleProperties = getAACModelDataFacade().getModuleProperties(moduleData.getGlobalModuleData());
            //RemoteConnector
            String remoteConnectorFlag = moduleProperties.getProperty("RemoteConnector");
            // Only the exact text "true" turns on remote execution.
            boolean isRemoteConnector = "true".equals(remoteConnectorFlag);
            boolean inErrorCaseWriteToLog = moduleProperties.getBoolProperty("InErrorCaseWriteToLog");

            //Limit Maximum File Numbers
            int maximalReadRetries = 0;
            int currentReadRetries = 0;
            // A value that is not a number is logged and leaves the limit at 0, which means no
            // limit from this property.
            String maxFileNumbers = moduleProperties.getProperty("MaxFileNumbers");
            if (maxFileNumbers != null) {
              try {
                maximalReadRetries = Integer.parseInt(maxFileNumbers);
              } catch (Exception ex) {
                Tracer.error("Exception ignored ...", ex);
              }
            }
            InputStream[] inputStreamArray = null;
            long validOutputBufferBytes = 1;
            long loopCnt = 0;
            boolean workflowProblemLogged = false;
            // One pass runs the module once and, if allowed, starts the workflow with its output.
            // The value 1 only forces the first pass. The loop ends on zero output bytes, on a
            // break after an error result, or per connector type at the end of the pass.
            while (validOutputBufferBytes > 0) {
              loopCnt++;
              if (debug) {
                Tracer.debug(loopCnt + ".) validOutputBufferBytes = " + validOutputBufferBytes);
              }
              if (processId == null) {
                // Placeholder so the system properties and transaction data get a non-null id. A
                // "0" left here is replaced by a generated id below before the workflow starts.
                processId = "0"; //ProcessId is still missing, to avoid errors
              }
              ////////////////////////////////////////////////////////////////////
              // System Resource Link handling - for all connectors
              ////////////////////////////////////////////////////////////////////
              if (myController.getWorkflowEngine().getLinksHelper().getSCLinkForSystemResource(inputModuleName) != null) {
                processSystemResourceLink(inputModuleName, moduleProperties);
              }
              IBISPropertyHandler wfVariables = new IBISPropertyHandler();
              //partner management
              toDoListOfPartnerIds = myController.getWorkflowEngine().getLinksHelper()
                  .processPartnerManagementLinkInbound(workflowData, inputModuleName, inputModuleId, pluginName, moduleProperties,
                      wfVariables, alreadyProcessedPartnerIds, loopModuleInputList, loopCnt);
              if (debug) {
                Tracer.debug("toDoListOfPartnerIds.size()=" + toDoListOfPartnerIds.size()
                    + ", alreadyProcessedPartnerIds.size()=" + alreadyProcessedPartnerIds.size()
                    + ", loopModuleInputList.size()=" + loopModuleInputList.size());
              }

              if (useActiveTag) {
                wfVariables.setProperty("ISUseActiveTag", "true");
              }
              //add all the workflow variables with default values to workflow system properties
              for (VariableDefinition variableDefinition : workflowData.getVariableDefinitions().getVariableDefinitionsList()) {
                IBISProperty defaultValueProperty = ((WorkflowVariableDefinition) variableDefinition).getDefaultValue();
                if (defaultValueProperty != null && !wfVariables.containsProperty(variableDefinition.getName())) {
                  if (Tracer.isDebugEnabled()) {
                    Tracer.debug("processWorkflow adding variable '"+variableDefinition.getName()+"' with default value");
                  }
                  wfVariables.setProperty(defaultValueProperty.copy(variableDefinition.getName()));
                }
              }
              byte[] systemPropertiesAsByteArray = getUpdatedWorkflowSystemPropertiesAsByteArray(wfVariables,
                  workflowName, inputModuleName, inputModuleId, processId,
                  processId, user, "", tagName);
              InputStream[] propertyStreamArray;
              //RemoteConnector: the server class is passed as fourth stream
              if (isRemoteConnector) {
                // A remote connector gets the server class name as the fourth stream, encoded in
                // the server encoding.
                propertyStreamArray = new InputStream[4];
                propertyStreamArray[3] = new ByteArrayInputStream(ServerComponentRegistry.getInstance().getPluginEngine()
                        .getJavaServerClass(pluginName).getBytes(ServerConfiguration.getServerEncoding()));
              } else {
                propertyStreamArray = new InputStream[3];
              }
              // Order of the property streams: 0 module properties, 1 workflow system properties,
              // 2 module XML, and for remote connectors 3 the server class name.
              propertyStreamArray[0] = moduleProperties.getInputStream();
              propertyStreamArray[1] = new ByteArrayInputStream(systemPropertiesAsByteArray);
              propertyStreamArray[2] = new ByteArrayInputStream(moduleByteArray);

              tmpProcessId = null;
              fileOutputStreamDirFileName = null;
              //every user or user group has its own tmp directory
              String userWorkDir = userDirectory + File.separator + "tmp";
              // Timestamp plus thread name identifies this pass. It is the key in
              // myRunningScheduledProcesses and myRunningProcessIds and the base of the tmp file
              // name.
              tmpProcessId = IBISUtilsHandler.getTimeStamp() + Thread.currentThread().getName();

              String messageFile = CoreHelper.getUniqueTmpFileName(tmpProcessId, workflowName);
              
              fileOutputStreamDirFileName = userWorkDir + File.separator + messageFile;

              OutputStream[] outputStreamArray = {
                  getAACExecutionDataFacade().getWFExecutionOutputStreamForWorkflowStart(fileOutputStreamDirFileName)};

              if (debug) {
                Tracer.debug("TmpFile fileOutputStreamDirFileName="
                    + fileOutputStreamDirFileName + ", tmpProcessId=" + tmpProcessId);
              }
              //remember the tmpProcessId in case the process must be cancelled
              myRunningProcessIds.put(tmpProcessId, "");
              // The plugin fills these property outputs. Index 1 is read back as updated workflow
              // variables.
              OutputStream[] propertyOutputStreamArray = new OutputStream[5];
              for (int x = 0; x < 5; x++) {
                propertyOutputStreamArray[x] = new ByteArrayOutputStream();
              }

              boolean exceptionCaught = false;
              Throwable caughtException = null;
              try {
                TransactionData tmpTA = new TransactionData(processId, workflowName, inputModuleNameAndId, "true", processId,
                    new LogTransactionData(), tagName);
                tmpTA.updateCurrentModule(inputModuleNameAndId, messageFile, IBISUtilsHandler.getCurrentDateAsStringPlusSeconds(),
                    workflowName, null);
                // Registered under tmpProcessId so a running scheduled pass can be found while it
                // runs.
                myRunningScheduledProcesses.put(tmpProcessId, tmpTA);
                currentReadRetries++;

                if (debug) {
                  Tracer.debug("################################### 0.) process module=" + inputModuleName + "  ###################################");
                }
                //mapping only if the module has a system properties mapping or data assignments
                if (moduleData.hasSystemPropertiesMapping() || moduleData.hasDataAssignments()) {
                  //copy the system properties, processId, processIdFrom, workflowName etc
                  //into the wfVariables if mapping exists
                  updateWorkflowSystemProperties(wfVariables, workflowName, inputModuleName, inputModuleId,
                      processId, processId, processingData.getEmail(), "", tagName, false);
                  boolean tmpFilesAndWFVarsInMemory = true;
                  //mapping can request the file here - set an empty input
                  CoreExecutionData coreExecutionData = new CoreExecutionData();
                  coreExecutionData.setInputFileBAIS(new ByteArrayInputStream(new byte[0]));
                  // Mapping works on a copy so the properties fetched for this module are not
                  // changed by it. Stream 0 is rebuilt afterwards from the mapped copy.
                  moduleProperties = moduleProperties.copy();
                  doWFVariableMapping(wfVariables, tagName, workflowData, messageFile, inputModuleName,
                      tmpFilesAndWFVarsInMemory, isStreamProperties, coreExecutionData, moduleData, moduleVariableDefinitions,
                      moduleProperties, inputStreamArray, wfThreadName, false);
                  //update the properties stream array
                  propertyStreamArray[0] = moduleProperties.getInputStream();
                }
                if (isRemoteConnector) {
                  if (debug) {
                    Tracer.debug("Call remoteConnector ...");
                  }
                  try {
                    if (pluginName.equalsIgnoreCase("Database Connector")) {
                      //pass the server side setting to the remote connector
                      IBISPropertyHandler ph = new IBISPropertyHandler(propertyStreamArray[0]);
                      ph.setProperty("DBCaseSensitivityEnabled", ServerConfiguration.getBoolProperty(ServerConfiguration.ServerDBCaseSensitivityEnabled));
                      FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
                      ph.writeAsXml(baos);
                      propertyStreamArray[0] = baos.getInputStream();
                    } else if (pluginName.equalsIgnoreCase("Mail Connector")) {
                      //pass the server side SSL/TLS setting to the remote connector
                      IBISPropertyHandler ph = new IBISPropertyHandler(propertyStreamArray[0]);
                      ph.setProperty("MailConnectorSupportedTLSversion", ServerConfiguration.getSupportedTLSVersionInMail());
                      FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
                      ph.writeAsXml(baos);
                      propertyStreamArray[0] = baos.getInputStream();
                    }
                    //resolve alias credentials from the password manager
                    IBISPropertyHandler ph = new IBISPropertyHandler(propertyStreamArray[0]);
                    if (ph.getBoolProperty("IsAliasSelected") && StringUtil.isSet(ph.getProperty("Alias"))) {
                      String alias = ph.getProperty("Alias", "");
                      ph = getPasswordManagerData(ph, alias);
                    }
                    else if (pluginName.equalsIgnoreCase("WebDAV Connector")
                        && ph.getBoolProperty("webdav.AliasLogin")
                        && StringUtil.isSet(ph.getProperty("webdav.AliasName"))) {
                      String alias = ph.getProperty("webdav.AliasName");
                      ph = getPasswordManagerData(ph, alias);
                    }
                    FastByteArrayOutputStream baos = new FastByteArrayOutputStream();
                    ph.writeAsXml(baos);
                    propertyStreamArray[0] = baos.getInputStream();
                    PluginExecutorData data = new PluginExecutorData("RemoteConnector_" + ServerComponentRegistry.getInstance()
                        .getPluginEngine().getJavaServerClass(pluginName),
                        inputStreamArray, propertyStreamArray, outputStreamArray,
                        propertyOutputStreamArray, globalModuleData, messageFile, new IBISRemoteConnector(moduleProperties), tagName);
                    data.setWorkflow(workflowData);
                    data.setWorkflowSystemProperties(wfVariables);
                    ServerComponentRegistry.getInstance().getPluginExecutorManager().execute(data);
                  } catch (VelnonexShutdownException ex) {
                    if (debug) {
                      Tracer.debug("processWorkflow: execution not finished, shutdown, save in transaction for scheduled input connectors must be handled by the scheduling engine ...");
                    }
                    return result;
                  }
                } else {
                  try {
                    PluginExecutorData data = new PluginExecutorData(ServerComponentRegistry.getInstance().getPluginEngine().getJavaServerClass(pluginName),
                        inputStreamArray, propertyStreamArray, outputStreamArray,
                        propertyOutputStreamArray, globalModuleData, messageFile, tagName);
                    data.setWorkflow(workflowData);
                    data.setWorkflowSystemProperties(wfVariables);
                    ServerComponentRegistry.getInstance().getPluginExecutorManager().execute(data);
                  } catch (VelnonexShutdownException ex) {
                    if (debug) {
                      Tracer.debug("processWorkflow: execution not finished, shutdown, save in transaction for scheduled input connectors must be handled by the scheduling engine ...");
                    }
                    return result;
                  }
                }
                if (debug) {
                  Tracer.debug("0.) process module = " + inputModuleName + " .... OK");
                }
              } catch (Throwable e) {
                Throwable ex = e;
                // No data is not an error: exceptionCaught and retryOK stay unchanged, so the
                // zero-byte checks below decide what happens.
                if (ex instanceof NoDataFoundException) {
                  //no data found is not an error
                  if (debug) {
                    Tracer.debug("NoDataFoundException ignored ...");
                  }
                } else {
                  if (debug) {
                    Tracer.debug("Throwable caught during I_Plugin.execute()...", ex);
                  }
                  if (ex instanceof NoClassDefFoundError) {
                    ex = new VelnonexException("ClassWasNotFound", ex.getMessage());
                  }
                  // Log Workflow problems
                  if (!checkIfErrorBranchOrScopeExists(workflowData, moduleData.getModuleId())) {
                    boolean systemProblemLogged =
                        myController.logSystemProblemAndSendMessageToRootAndWorkflowOwner(user, ex, workflowName, workflowData,
                            inputModuleName, moduleData, processId);
                    // The system log entry is written only when the problem was not already logged
                    // and reported, and the module has InErrorCaseWriteToLog.
                    if (!systemProblemLogged && inErrorCaseWriteToLog) {

                      //WriteInErrorCaseToLog
                      if (processId == null) {
                        processId = IBISController.generateNewProcessId();
                      }
                      writeWorkflowProblemToSystemLog(processId, workflowData, user, moduleData, ex, processId, tagName);
                    }
                    workflowProblemLogged = true;
                  } else {
                    caughtException = ex;
                  }
                  exceptionCaught = true; // mark an exception or an error occurred

                  //retry settings of the module
                  int retryNumberFrompH = moduleProperties.getIntProperty("RetryNumber", 0);
                  int retryIntervalFrompH = moduleProperties.getIntProperty("RetryInterval", 0);
                  Tracer.debugf("Retry Number from module property %d", retryNumberFrompH);
                  Tracer.debugf("Retry Interval from module property %d", retryIntervalFrompH);

                  // A call that is itself a retry moves its existing retry on. Only a first
                  // failure with RetryNumber above zero schedules a new retry task, so one failure
                  // never creates two tasks.
                  if (processingData.isRetry()) {
                    myController.getCronJobInstance().startNextRetry(processingData.getRetryKey());
                  }
                  else if (retryNumberFrompH > 0) {
                    InputStream retryInputStream = (inputStreamArray != null) ? inputStreamArray[0] : new ByteArrayInputStream(new byte[0]);
                    RetryTask retryTask = RetryTaskFactory.createRetryTask(moduleData, workflowData, wfVariables,
                      retryInputStream, retryIntervalFrompH, retryNumberFrompH);

                    String errKey = null;
                    if(isRemoteConnector && (ex instanceof VelnonexException) && null != ((VelnonexException)ex).getNestedException()) {
                      errKey = ((VelnonexException)ex).getNestedException().getMessage();
                    }

                    //restart the module if the remote file connector refused the connection
                    if("File Connector".equals(globalModuleData.getPluginName()) &&
                        globalModuleData.getIsScheduled() &&
                        isRemoteConnector &&
                        (errKey != null) &&
                        errKey.contains("Connection refused")) {
                        retryTask.setRestartModule(true);
                    }
                    myController.getCronJobInstance().startRetry(retryTask);
                  }
                  // Once false it stays false for the rest of this call, so later passes never
                  // remove the retry either.
                  retryOK = false; //the retry must not be removed
                }
              } finally {
                // Runs on every exit, including the shutdown returns, so a finished or aborted
                // pass is no longer listed as running.
                myRunningScheduledProcesses.remove(tmpProcessId);
              }
              if (debug) {
                Tracer.debug("processWorkflow: retryOK=" + retryOK +
                    ", processingData.isRetry()=" + processingData.isRetry());
              }
              if (retryOK) {
                if (processingData.isRetry()) {
                  myController.getCronJobInstance().removeRetry(processingData.getRetryKey());
                }
              }
              // flush and close the outputStream for getting the outputFile
              CoreHelper.flushAndCloseOutputStream(outputStreamArray[0]);
              //size of the module output
              validOutputBufferBytes = getAACExecutionDataFacade().getWFExecutionStreamSize(fileOutputStreamDirFileName);
              //avoid files for cancelled modules
              WorkflowData gWFData = myController.getWorkflowEngine().getWorkflowData(workflowName);
              if (gWFData != null) {
                // Zero bytes ends the read loop after this pass. The workflow start below is then
                // skipped unless one of the other clauses of its condition holds.
                if (gWFData.isProcessStopped(messageFile)) {
                  if (debug) {
                    Tracer.debug("processWorkflow: module execution for scheduled module was cancelled");
                  }
                  validOutputBufferBytes = 0;
                }
              }
              if (debug) {
                Tracer.debug("Found bytes in outputStream = " + validOutputBufferBytes);
              }
              //no data was found in the first loop step: log the missing input
              if (validOutputBufferBytes == 0 &&
                      loopCnt == 1 && !workflowProblemLogged && inErrorCaseWriteToLog && !pluginName.equalsIgnoreCase("Workflow Starter")) {
                VelnonexException ex = new VelnonexException("MissingInputForScheduledWFStart");
                if (processId == null) {
                  processId = IBISController.generateNewProcessId();
                }
                writeWorkflowProblemToSystemLog(processId, workflowData, user, moduleData, ex, processId, tagName);
                workflowProblemLogged = true;
              }
              if (((ByteArrayOutputStream) propertyOutputStreamArray[1]).size() > 0) {
                //overwrite the workflow properties
                wfVariables = new IBISPropertyHandler(new ByteArrayInputStream(((ByteArrayOutputStream) propertyOutputStreamArray[1]).toByteArray()));
              }
              // && binds tighter than ||, so the workflow starts when the module wrote output
              // without an exception, or for the Workflow Starter, or when an error branch or
              // scope takes the caught exception, or when a File Connector read no bytes but set
              // ReadFileExists in the workflow variables.
              if (validOutputBufferBytes > 0 && 
                      !exceptionCaught || pluginName.equalsIgnoreCase("Workflow Starter") || caughtException != null ||
                      (pluginName.equalsIgnoreCase("FTP Connector") && !exceptionCaught && validOutputBufferBytes > 0) ||
                      (pluginName.equalsIgnoreCase("File Connector") && !exceptionCaught && 
                      validOutputBufferBytes == 0 && 
                      Boolean.parseBoolean(wfVariables.getProperty("ReadFileExists")))) {
                outputStreamArray = null;
                propertyStreamArray = null;
                // For the IS Connector the id of the last message it processed is used as
                // processId.
                if (pluginName.equals("velnonex IS Connector")) {
                  processId = IBISBaseConnector.getLastProcessedProcessId(inputModuleName);
                }
                //generate a processId if none is set yet
                if (processId == null || processId.equalsIgnoreCase("0")) {
                  processId = IBISController.generateNewProcessId();
                  if (debug) {
                    Tracer.debug("Start processWorkflow: PID processingData=" + processingData);
                  }
                  processingData.setProcessId(processId);
                  if (debug) {
                    Tracer.debug("End processWorkflow: PID processingData=" + processingData);
                  }
                }
                if (((ByteArrayOutputStream) propertyOutputStreamArray[1]).size() > 0) {
                  //overwrite the workflow properties
                  wfVariables = new IBISPropertyHandler(new ByteArrayInputStream(((ByteArrayOutputStream) propertyOutputStreamArray[1]).toByteArray()));
                }
                //write wf logs before the current wf is started
                if (!result.getLogDataList().isEmpty()) {
                  try {
                    boolean isAsynchronousProcess = processingData.isAsynchronousProcessCheckBothVariables();
                    IBISController.getInstance().postProcessWorkflow(workflowName,
                        inputModuleName, result, tagName, isAsynchronousProcess);
                  } catch (Exception ex) {
                    if (debug) {
                      Tracer.debug("Ignore error during postProcessWorkflow", ex);
                    }
                  }
                  result.getLogDataList().clear();
                }
                try {
                  if (caughtException == null) {
                    WorkflowExecutionResult tmpResult = executeWorkflow(
                        true,
                        null,
                        null,
                        null,
                        "",
                        user, workflowName, moduleData,
                        processId, false, false, wfVariables, false, timeoutKey,
                        fileOutputStreamDirFileName, processingData, null);
                    result = processLogDataList(tmpResult, result);
                  } else {
                    WorkflowExecutionResult tmpResult = executeWorkflowForErrorBranchOrScope(null, user, workflowName,
                        moduleData, processId, wfVariables,
                        fileOutputStreamDirFileName, processingData, caughtException);
                    result = processLogDataList(tmpResult, result);
                  }
                } finally {
                  getAACExecutionDataFacade().removeWFExecutionStreamForWorkflowStart(fileOutputStreamDirFileName);
                  fileOutputStreamDirFileName = null;
                  myRunningProcessIds.remove(tmpProcessId);
                }
                // An error result ends the read loop unless the error key is a
                // WrongWFConfigurationMMInput one. Scheduled File Connectors with IgnoreFailures,
                // not in DirectoryMode and below MaxFileNumbers, also keep reading.
                if (result instanceof WorkflowExecutionErrorResult) {
                  VelnonexException tmpException = ((WorkflowExecutionErrorResult) result).getException();
                  boolean breakProcessing = true;
                  if (tmpException.getErrorKey().contains("WrongWFConfigurationMMInput")
                      || tmpException.getErrorKey().contains("WrongWFConfigurationMMInputRetry")) {
                    if (debug) {
                      Tracer.debug("Ignore WrongWFConfigurationMMInput/Retry");
                    }
                    breakProcessing = false;
                  }
                  // scheduled file connectors that ignore failures go on reading
                  // while the maximum file number is not reached
                  else if ("File Connector".equals(globalModuleData.getPluginName()) &&
                          moduleProperties.getBoolProperty("SCHEDULER") &&
                          !moduleProperties.getBoolProperty("DirectoryMode") &&
                          currentReadRetries < maximalReadRetries &&
                          moduleProperties.getBoolProperty("IgnoreFailures")) {
                    if (debug) {
                      Tracer.debug("Ignore WrongWFConfigurationMMInput/Retry");
                    }
                    breakProcessing = false;
                  }

                  if (breakProcessing) {
                    if (debug) {
                      Tracer.debug("Error occurred during executeWorkflow ... break");
                    }
                    break;
                  }
                }
              } else if (fileOutputStreamDirFileName != null) {
                getAACExecutionDataFacade().removeWFExecutionStreamForWorkflowStart(fileOutputStreamDirFileName);
                fileOutputStreamDirFileName = null;
              }
              // MaxFileNumbers above zero bounds reads per partner run, as currentReadRetries is
              // reset at the top of the do loop. With MaxFileNumbers=3, passes 1 and 2 continue
              // and pass 3 stops; a zero-byte pass stops earlier. The IS, JMS and VFS branch below
              // is then not taken.
              if (maximalReadRetries > 0) {
                if (debug) {
                  Tracer.debug("maximalReadRetries = " + maximalReadRetries + ", currentReadRetries = " + currentReadRetries);
                }
                if (currentReadRetries < maximalReadRetries) {
                  if (debug) {
                    Tracer.debug("Process more messages, currentReadRetries < maximalReadRetries");
                  }
                  processId = null; 
                } else {
                  if (debug) {
                    Tracer.debug("Stop message processing, currentReadRetries >= maximalReadRetries");
                  }
                  break;
                }
              } else if (pluginName.equals("velnonex IS Connector") ||
                      pluginName.equals("JMS Connector") || pluginName.equals("VFS Connector")) {
                if (debug) {
                  Tracer.debug("Process more than one message ... "+pluginName);
                }
                boolean isWatchMode = ServerComponentRegistry.getInstance().getEventManager().
                        isWatchTestModeActive(workflowData.getWorkflowName());
                getAACExecutionDataFacade().cleanupDataAfterWorkflowExecution(
                    Thread.currentThread().getName(), isWatchMode);
                //Continue message processing for the above input connectors
                processId = null;
              } else {
                // Every other input connector without MaxFileNumbers handles one message per call.
                if (debug) {
                  Tracer.debug("Process only one message ... "+pluginName);
                }
                break;
              }
            }
          } while (!toDoListOfPartnerIds.isEmpty());
        } else if (pluginName.equalsIgnoreCase("Wait")) {
          if (debug) {
            Tracer.debug("Process Wait Module");
          }
          //Wait task processing
          processScheduledWaitingModule(processingData, workflowData, moduleData, tagName, result, debug,
              workflowName, inputModuleName, user, processId);
        } else {
          if (debug) {
            Tracer.debug("Process output/medium connector");
          }
          processScheduledOutputMediumConnector(processingData, workflowData, moduleData, tagName,
              result, debug, workflowName, inputModuleName, user);
        }
      }
    } else {
      if (debug) {
        Tracer.debug("Start the workflow processing for timeout handling");
      }
      WorkflowExecutionResult tmpResult = myController.processModuleTimeout(workflowData, moduleData, 
          parmProcessId, parmGlobalProcessId, parmInputStreamArray, parmWorkflowSystemProperties, timeoutKey,
          processingData);
      result = processLogDataList(tmpResult, result);
    }
    } catch (Exception ex) {
      if (debug) {
        Tracer.debug("Exception ignored in processWorkflow", ex);
      }
    } finally {
      // Cleanup for every exit: the module's last processed files, the current tmp output file and
      // the running id of the last pass.
      IBISBaseConnector.removeLastProcessedFilesForModule(inputModuleName, pluginName);
      if (fileOutputStreamDirFileName != null) {
        getAACExecutionDataFacade().removeWFExecutionStreamForWorkflowStart(fileOutputStreamDirFileName);
      }
      if (tmpProcessId != null) {
        myRunningProcessIds.remove(tmpProcessId);
      }
    }
    return result;
  }
}
