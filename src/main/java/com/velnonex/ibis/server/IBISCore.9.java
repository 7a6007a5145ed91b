package com.velnonex.ibis.server;

import com.velnonex.ibis.plugins.as.panels.SignPane;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.data.TestEventData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionErrorResult;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionResult;
import com.velnonex.ibis.server.utils.IBISMultiplexerHelper;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class IBISCore
{
  private static final IBISTracer Tracer = IBISTracer.getTracer(IBISCore.class);
  private IBISController myController = null;

  /* **************************************************************************************
   * Communication to AAC-Live
   * ************************************************************************************** */

  /**
   * This is an outside call to send an event to AAC-Client. Please use this method in order to keep the 
   * right order of the parameters. This Event is only for test workflows. 
   *
   * @param workflowName Name of defined Workflow
   * @param workflowUID uid of workflow
   * @param testIsRunning true if a test run of a workflow is started
   * @param runningModuleName name of the module, which is executed at the moment
   * @param runningModuleId id of the module, which is executed at the moment
   * @param previousRunningModuleNameAndId name and id of the module, which is executed before
   * @param errorFound error process log is found
   * @param processId Process ID
   * @param globalProcessId Global Process ID
   * @param workflowPartIsFinished true if the workflow part is finished
   * @param moduleRetryIsActive true if a module waits for his retry itertion
   * @param isInputConnector true if module is really an input connector in current process
   * @param isOutputConnector true if module is really an output connector in current process
   * @param isListenerConnector true if module is really a listener connector in current process
   * @param userName user name of test user
   * @param waitingModuleList ids of the modules which wait at the moment
   * @param alwaysRunning if true the workflow will always set to running
   * @param tagName Tag of the Process Log
   * @param clientUID uid of the client, which is calling this method or
   *      null, if second call of server
   * @param ignoreClientUIDs list of client, who don't need the communication 
   *      of this message
   */
  public void sendTestWorkflowStateEvent( String workflowName, String workflowUID, boolean testIsRunning,
      String runningModuleName, String runningModuleId, String previousRunningModuleNameAndId, 
      boolean errorFound, String processId, String globalProcessId, 
      boolean workflowPartIsFinished, boolean moduleRetryIsActive, boolean isInputConnector, 
      boolean isOutputConnector, boolean isListenerConnector,
      String userName, Set<String> waitingModuleList, boolean alwaysRunning, String tagName,
      String clientUID, Vector<String> ignoreClientUIDs, boolean errorWFCStackFound ) {
    // Delegates with additionalInfo set to null.
    sendTestWorkflowStateEvent(workflowName, workflowUID, testIsRunning, 
        runningModuleName, runningModuleId, previousRunningModuleNameAndId, 
        errorFound, processId, globalProcessId, 
        workflowPartIsFinished, moduleRetryIsActive, isInputConnector, isOutputConnector, isListenerConnector, 
        userName, waitingModuleList, alwaysRunning, tagName, null, clientUID, ignoreClientUIDs, errorWFCStackFound);
  }

  /**
   * This is an outside call to send an event to AAC-Client. Please use this method in order to keep the 
   * right order of the parameters. This Event is only for test workflows. 
   *
   * @param workflowName Name of defined Workflow
   * @param workflowUID uid of workflow
   * @param testIsRunning true if a test run of a workflow is started
   * @param runningModuleName name of the module, which is executed at the moment
   * @param runningModuleId id of the module, which is executed at the moment
   * @param previousRunningModuleNameAndId name and id of the module, which is executed before
   * @param errorFound an error process log was found
   * @param processId Process ID
   * @param globalProcessId Global Process ID
   * @param workflowPartIsFinished true if the workflow part is finished
   * @param moduleRetryIsActive true if a module waits for his retry itertion
   * @param isInputConnector true if module is really an input connector in current process
   * @param isOutputConnector true if module is really an output connector in current process
   * @param isListenerConnector true if module is really a listener connector in current process
   * @param userName user name of test user
   * @param waitingModuleList ids of the modules which wait at the moment
   * @param alwaysRunning if true the workflow will always set to running
   * @param tagName Tag of the Process Log
   * @param additionalInfo additional information passed with the event
   * @param clientUID uid of the client, which is calling this method or
   *      null, if second call of server
   * @param ignoreClientUIDs list of client, who don't need the communication 
   *      of this message
   */
  public void sendTestWorkflowStateEvent( String workflowName, String workflowUID, boolean testIsRunning,
      String runningModuleName, String runningModuleId, String previousRunningModuleNameAndId, 
      boolean errorFound, String processId, String globalProcessId,
      boolean workflowPartIsFinished, boolean moduleRetryIsActive, boolean isInputConnector, 
      boolean isOutputConnector, boolean isListenerConnector, String userName,
      Set<String> waitingModuleList, boolean alwaysRunning, String tagName, String additionalInfo,
      String clientUID, Vector<String> ignoreClientUIDs, boolean errorWFCStackFound ) 
  {
    // The previous module's id is taken from its combined name-and-id string.
    String previousRunningModuleId = IBISFileHandler.getModuleIdFromFileName (previousRunningModuleNameAndId);
    String testState;
    // alwaysRunning skips the state calculation completely, so errors and waits are not reflected.
    if( alwaysRunning ) {
      testState = "Processing";
    }
    else {
      testState = getWorkflowTestState (errorFound,
          workflowPartIsFinished, moduleRetryIsActive, isInputConnector, 
          isOutputConnector, isListenerConnector, waitingModuleList, runningModuleId, errorWFCStackFound);
    }
    // The debug text is only built when debug tracing is enabled.
    if( Tracer.isDebugEnabled() )
      Tracer.debug ("sendTestWorkflowStateEvent workflowName=" + workflowName
          + ", testIsRunning=" + testIsRunning
          + ", runningModuleName=" + runningModuleName
          + ", runningModuleId=" + runningModuleId
          + ", previousRunningModuleId=" + previousRunningModuleId
          + ", errorFound=" + errorFound
          + ", errorWFCStackFound=" + errorWFCStackFound
          + ", processId=" + processId
          + ", globalProcessId=" + globalProcessId
          + ", workflowPartIsFinished=" + workflowPartIsFinished
          + ", moduleRetryIsActive=" + moduleRetryIsActive
          + ", isInputConnector=" + isInputConnector
          + ", isOutputConnector=" + isOutputConnector
          + ", isListenerConnector=" + isListenerConnector
          + " ---> new testState=" + testState);
    
    // This is the state of the whole test run, separate from the module-level testState.
    String workflowTestState = 
              testIsRunning ? "Running" : "Finished";
  
    // The event goes out under clientUID, and clients in ignoreClientUIDs are left out. Fields
    // this event does not use are sent as "".
    ServerComponentRegistry.getInstance().getEventManager().publishEvent (
        clientUID, new TestEventData (
          "ObjectModification", workflowName, workflowUID, 
          userName, additionalInfo, processId, globalProcessId, workflowTestState, 
          testState, "", runningModuleName, runningModuleId, previousRunningModuleId, 
          "", "", "", tagName),
        ignoreClientUIDs);
  }

  /**
   * Calculates the test state of given workflow
   * @param errorFound a processing error occured during the workflow exeution
   * @param workflowPartIsFinished the workflow is finished or still in execution
   * @param moduleRetryIsActive retry of a module activated
   * @param isInputConnector true if module is really an input connector in current process
   * @param isOutputConnector true if module is really an output connector in current process
   * @param isListenerConnector true if module is really a listener connector in current process
   * @param waitingModuleList Set of the moduleIDs which wait, at the moment
   * @param runningModuleId ModuleID of the current module
   * @return String which stands for the test state event
   */
  private String getWorkflowTestState (boolean errorFound, boolean workflowPartIsFinished, 
      boolean moduleRetryIsActive, boolean isInputConnector, 
      boolean isOutputConnector, boolean isListenerConnector, Set<String> waitingModuleList, 
      String runningModuleId, boolean errorWFCStackFound) 
  {
    String testState;
    if( Tracer.isDebugEnabled() )
      Tracer.debug ("getWorkflowTestState: waitingModuleList=" 
            + waitingModuleList + ", runningModuleId=" + runningModuleId);

    // Order of precedence: Retry, then Waiting, then Error, then Processing, then Finished. For
    // example, a retry together with errorFound reports "Retry". waitingModuleList must not be
    // null.
    if (moduleRetryIsActive) {
      testState = "Retry";
    } 
    else if (waitingModuleList.contains (runningModuleId)) {
      testState = "Waiting";
    } 
    else if (errorFound) {
      testState = "Error";
    } 
    else if (errorWFCStackFound) {
      testState = "Error";
    } 
    else if (!workflowPartIsFinished) {
      testState = "Processing";
    } 
    else {
      testState = "Finished";
    }
    
    //a module which is input, output and listener connector at once is reported as waiting
    if (isInputConnector && isOutputConnector && isListenerConnector) {
      // This overrides every state above, including "Retry" and "Error".
      testState = "Waiting";
    }
    
    return testState;
  }
  
  /**
   * Moving the mux input files of the given module and process to error directory
   *
   * @param workflowDirectory the directory, where the workflow is located
   * @param processId the process id as string, e.g. "343423"
   * @param workflowName name of the workflow object
   * @param moduleId ID of module
   * @param user user name, which started the workflow 
   * @param globalProcessId Global Process ID
   * @param errorSuppression if activated the waiting files are only removed 
   *    and not written to the error directory
   * @param tagName Name of Tag, which is set, if no tag then ""
   * @param inputFile the filename (fullpath) with name
   * @param workflowData data of workflow, from which the error directory can be retrieved
   * @param firstErrorFileNameOutputParam first error file name as output parameter 
   * @param workflowSystemProperties If there where timeout on mux input, this is used to update the wfsp-file
   * @param wfThreadName Name of workflow thread, which moves the files
   * @param isSynchronousExecMode true if the workflow is executed synchronously
   *
   * @return true, if at least one waiting file was found, false otherwise
   */
  public boolean moveMuxFilesFromWorkToErrorDir (String workflowDirectory, String processId, 
                      String workflowName, int moduleId, 
                      String user, String globalProcessId, boolean errorSuppression, String tagName,
                      String inputFile, WorkflowData workflowData, StringBuffer firstErrorFileNameOutputParam, 
                      IBISPropertyHandler workflowSystemProperties , String wfThreadName, boolean isSynchronousExecMode) 
  {
    if( Tracer.isDebugEnabled() )
      Tracer.debug ("moveMuxFilesFromWorkToErrorDir(workflowDirectory=" + workflowDirectory
          +", processId=" + processId
          +", workflowName=" + workflowName
          +", moduleId=" + moduleId
          +", user=" + user
          +", globalProcessId=" + globalProcessId 
          +", errorSuppression=" + errorSuppression 
          +", tagName=" + tagName
          +", inputFile=" + inputFile 
          +")");
    
    boolean returnValue = false;
    boolean copyInputFile = true;
    String errorDir = workflowData.getErrorDirectory();

    // Matches this module's wait entries for this process, with the workflow name lower-cased. For
    // example, "Order", module 7 and process "343423" give "*workflow/order/work/7###*@343423@*".
    // processId must parse as a long for the deleteWaiting call further down; no handler here
    // catches a NumberFormatException.
    String keyMatchWithWildcards 
         = "*workflow/" + workflowName.toLowerCase () + "/work/" +moduleId+"###*@"+processId+"@*";     
    //Search in persisted wait streams
    List<String> waitKeys 
         = getAACExecutionDataFacade().getWaitStreamKeysPersistedByKeyMatch(keyMatchWithWildcards); 
    // Non-persisted stores are searched only when the persisted store returned nothing; results
    // from the two are never combined.
    if (waitKeys.isEmpty()) 
    {
      if( Tracer.isDebugEnabled() )
        Tracer.debug ("moveMuxFilesFromWorkToErrorDir: no wait stream keys found in persisted store "
           + "(workflow may still be running); looking in non-persisted stores...");
      //Search in non persisted wait streams
      waitKeys = getAACExecutionDataFacade().getWaitStreamKeysNonPersistedByKeyMatch(keyMatchWithWildcards);
    }
    
    if( Tracer.isDebugEnabled() )
      Tracer.debug ("moveMuxFilesFromWorkToErrorDir: waitKeys.size()=" + waitKeys.size());
    
    for (String key : waitKeys)     
    {
      // Variable files are handled together with their stream, through key + ".wfsp".
      if (key.endsWith( ".wfsp" ) ) {
        //ignore the mux variable files in this step
        continue;
      }
      String tmpFileName;
      // The file name is the part after the last slash. For example, "a/work/f1" gives "f1".
      int index = key.lastIndexOf ( "/" );
      if (index != -1) {
        tmpFileName = key.substring (index + 1, key.length ());
      }
      else {
        //file in root dir
        tmpFileName = key;
      }
      if( Tracer.isDebugEnabled() )
        Tracer.debug ("moveMuxFilesFromWorkToErrorDir: key=" + key 
            + ", tmpFileName=" + tmpFileName);

      //delete input files for mux modules
      //-----------------------------------
      IBISMultiplexerHelper muxHelper = new IBISMultiplexerHelper(ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade());
      // The cache copy of the mux input is deleted before the try block, so it is gone even if
      // moving the stream fails.
      muxHelper.deleteMuxInputFileInCacheDirs (workflowData, tmpFileName);
      
      // This is set before the try block, so the method returns true as soon as one stream key is
      // found, even if every later step for it fails.
      returnValue = true;
      
      try {
        //Merge wait vars to system properties
        //---------------------------------------------------------
        if (getAACExecutionDataFacade().existsWaitVariables(key + ".wfsp")) 
        {
          if( Tracer.isDebugEnabled() )
            Tracer.debug ("moveMuxFilesFromWorkToErrorDir: try to merge mux variables for timeout");
          IBISPropertyHandler errorPH = 
                     getAACExecutionDataFacade().getWaitVariables(key + ".wfsp");
          mergeMuxVariablesForTimeout(workflowSystemProperties, errorPH);
        }
        
        //Copy the first wait stream to the input file
        //----------------------------------------------------------------------
        if (copyInputFile && (inputFile != null)) 
        {
          InputStream tmpIS = getAACExecutionDataFacade().getWaitInputStream(key);
          OutputStream tmpOS = getAACExecutionDataFacade().getWFExecutionOutputStream(inputFile, wfThreadName, isSynchronousExecMode);
          IBISPluginStreamUtils.readStream(tmpIS, tmpOS, true);
          copyInputFile = false;
        }
        
        //Move msg to error
        //----------------------------------------------------------------------
        if( Tracer.isDebugEnabled() )
          Tracer.debug ("moveMuxFilesFromWorkToErrorDir: move workFile=" + tmpFileName
              + " to error dir=" + errorDir );
        if (!errorSuppression) 
        {
          // A second stream is fetched for the error copy instead of reusing the one read above.
          InputStream tmpIS = getAACExecutionDataFacade().getWaitInputStream(key); 
          OutputStream tmpOS = getAACExecutionDataFacade().getErrorOutputStream( errorDir + File.separator + tmpFileName );
          IBISPluginStreamUtils.readStream(tmpIS, tmpOS, true);
          IBISPropertyHandler variables = getAACExecutionDataFacade().getWaitVariables(key + ".wfsp");
          if (variables != null) { 
            getAACExecutionDataFacade().setErrorVariables( errorDir + File.separator + tmpFileName + ".wfsp", variables );
          }
          else {    
            if( Tracer.isDebugEnabled() )
              Tracer.debug ("moveMuxFilesFromWorkToErrorDir: variables == null");
          }
          // Only the first error path is recorded, so the caller must pass a non-null, empty
          // buffer when errorSuppression is false. For example, errorDir "err" and file "f1" give
          // "err" + File.separator + "f1".
          if (firstErrorFileNameOutputParam.length() == 0) {
            firstErrorFileNameOutputParam.append( errorDir ).append( File.separator ).append( tmpFileName );
          }
        }
        
        //Delete wait input stream
        //------------------------
        getAACExecutionDataFacade().removeWaitStream(key, wfThreadName);
        
        //Delete wait variables
        //---------------------
        getAACExecutionDataFacade().removeWaitVariables(key + ".wfsp", wfThreadName);
        
        //Delete work file from process log                
        //------------------------------------------------
        myController.getLoggerInstance().logsDAO.deleteWaiting(Long.valueOf(processId).longValue(), tmpFileName);
        
      }
      catch (IOException ex) {
        // An IOException in any step ends the work for this key only, and the loop goes on to the
        // next key. The remove and deleteWaiting steps for that key are then skipped, so its wait
        // stream and variables stay in the store.
        Tracer.error ("moveMuxFilesFromWorkToErrorDir", ex);
      }
    }
    
    return returnValue;
  }

  /**
   * This helper replaces the workflow system properties with the given timeout properties.
   *
   * @param workflowSystemProperties    object
   * @param errorPH prop-Handling with error-properties which will merged to system properties 
   */
  private void mergeMuxVariablesForTimeout( IBISPropertyHandler workflowSystemProperties,
                                            IBISPropertyHandler errorPH)
  {
    // A null errorPH leaves the properties unchanged. Otherwise they are cleared first, so
    // properties that are not in errorPH are lost.
    if (errorPH != null) 
    {
      if( Tracer.isDebugEnabled() )
        Tracer.debug ("mergeMuxVariablesForTimeout: merge mux variables for timeout ...");
      //Clear all current workflow system properties to be sure that the right information is stored
      workflowSystemProperties.clear ();
      for (IBISProperty property : errorPH.getPropertyList()) {
        workflowSystemProperties.setProperty (property);
      }
    }
    else
    {
      if( Tracer.isDebugEnabled() )
        Tracer.debug ("mergeMuxVariablesForTimeout: errorPH == null");
    }
  }
  
  /* ************************************************************************************
   * Helper method for processing properties and data
   * ************************************************************************************ */

  /**
   * This helper method applies the properties from the system resource link to the
   * given module properties. 
   *
   * @param moduleName name of the module witch URL should be checked
   * @param moduleProperties properties of the module, which link should be checked
   */
  public void processSystemResourceLink (String moduleName, IBISPropertyHandler moduleProperties) 
  {
    if( Tracer.isDebugEnabled() )
      Tracer.debug ("processSystemResourceLink(moduleName=" + moduleName + " ...)");

    //get URL of system resource link (SC link)
    MapProperty resourceSettingsProperty = 
        myController.getWorkflowEngine().getLinksHelper ().getSCLinkForSystemResource (moduleName);

    //apply properties of system resource
    if (resourceSettingsProperty != null && moduleProperties != null)
    {
      //overwrite set module properties, or set all for pooled database and signing AS2 connectors
      List<String> settingsList = resourceSettingsProperty.getPropertyNames();
      // A setting is copied only if its value is non-empty and one of these holds: the module
      // already has the property; the plugin is "Database Connector" and connectionPooling is
      // "true"; or the plugin is "AS2 Connector" and Mime.Sign is "true". Plugin names are
      // compared ignoring case.
      for (int cnt = 0; cnt < settingsList.size(); cnt++)
      {
        String      propertyName     = settingsList.get (cnt);
        IBISProperty property = resourceSettingsProperty.get (propertyName);
        String      propertyValue    = property.getStringValue();

        //don't set any values if the new value is empty or null
        if (propertyValue != null && ! propertyValue.equals (""))
        {
          String oldPropertyValue = moduleProperties.getProperty (propertyName);
          if (oldPropertyValue != null || 
          (myController.getWorkflowEngine().getModuleData (moduleName).getPluginName().equalsIgnoreCase ("Database Connector")
            && 
           resourceSettingsProperty.get("connectionPooling").getStringValue().equals ("true") )
          
           ||
           (myController.getWorkflowEngine().getModuleData (moduleName).getPluginName().equalsIgnoreCase ("AS2 Connector")
            && 
            resourceSettingsProperty.get("Mime.Sign") != null &&
           resourceSettingsProperty.get("Mime.Sign").getStringValue().equals ("true") ) )

          {
            if( Tracer.isDebugEnabled() )
              Tracer.debug (cnt + ".) processSystemResourceLink: propertyName=" + propertyName 
                + ", oldPropertyValue=" + oldPropertyValue
                + " -> new propertyValue=" + propertyValue);
            moduleProperties.setProperty (propertyName, propertyValue);
          }
        }
      }
      
      //Now check/set the passwort values (pw and alias) if 
      //they didn't get set by the above call - this
      //should only be necessary for the case of AS2 plugin unsigned messages
      if( myController.getWorkflowEngine().getModuleData (moduleName).getPluginName().equalsIgnoreCase ("AS2 Connector")
          && 
          resourceSettingsProperty.get("Mime.Sign.Keystore") != null &&
          StringUtil.isSet (resourceSettingsProperty.get("Mime.Sign.Keystore").getStringValue ())) {
        // Only the local reference is replaced. The LookupSettings step below writes to the
        // handler returned here.
        moduleProperties = SignPane.setDefaultMimeSignKeystoreAliasAndPassword (moduleProperties);
      }
      
      //Complex lookup table uses the settings of the rule link
      //-------------------------------------------------------------
      if (myController.getWorkflowEngine().getModuleData (moduleName).getPluginName().equalsIgnoreCase ("Complex Lookup Table"))
      {
        //get settings from Lookup Table Module
        IBISProperty prop = 
            myController.getWorkflowEngine().getLinksHelper ().getRuleLinkForSystemResource (moduleName);
        if (prop != null) {
          // Set only when the rule link exists, and only for "Complex Lookup Table" modules.
          moduleProperties.setProperty ("LookupSettings", prop.getStringValue ());
        }
      }
    }
  }

  /**
   * This helper method set the error properties to given workflow system properties. 
   * This is done module-wise because it can be overwritten in module from properties
   * of earlier processed parallel module
   *
   * @param workflowSystemProperties workflow system propertyHandler to setting on
   * @param errorModuleName name of the module where the error occurred
   * @param errorModuleId id of the module where the error occurred
   * @param errorLog error log id
   * @param errorKey error key text
   */
  public void setErrorInfoInSystemProperties (IBISPropertyHandler workflowSystemProperties, 
        String errorModuleName, String errorModuleId, String errorLog, String errorKey) 
  {
    if( Tracer.isDebugEnabled() )
      Tracer.debug ("setErrorInfoInSystemProperties(errorLog=" + errorLog
              + ", errorModuleName=" + errorModuleName
              + ", errorModuleId=" + errorModuleId 
              + ", errorKey=" + errorKey + ")");
    // A null handler is only logged, and nothing is set.
    if( workflowSystemProperties == null ) {
      Tracer.warn ("setErrorLogInSystemProperties: given workflowSystemProperties is null!");
      return;
    }

    //put error information into workflow system properties
    if( errorKey != null )
      workflowSystemProperties.setProperty ("ISErrorKey", errorKey);
    else
      workflowSystemProperties.removeProperty ("ISErrorKey");
    // Above, a null errorKey removes ISErrorKey, so a key left from an earlier error is not paired
    // with this error text. The remaining three values are written as given.
    workflowSystemProperties.setProperty ("ISErrorString", errorLog);
    workflowSystemProperties.setProperty ("ISErrorModuleName", errorModuleName);
    workflowSystemProperties.setProperty ("ISErrorModuleId", errorModuleId);
  }

  /**
   * This helper method will add some generic workflow system properties and return the array as byte array,
   * which is used in data stores (e.g. wait or error message store).
   *
   * @return byte-Array of the updated propertyhandler
   */
  public byte[] getUpdatedWorkflowSystemPropertiesAsByteArray (
      IBISPropertyHandler workflowSystemPropertiesParam, 
      String workflowName, String moduleName, String moduleId, 
      String processId, String oldProcessId, String userName, String workflowTestUser, 
      String tagName) 
  {
    if( Tracer.isDebugEnabled() )
      Tracer.debug ("getUpdatedWorkflowSystemPropertiesAsByteArray(... userName=" + 
          userName + ", workflowTestUser=" + workflowTestUser + ")");

    IBISPropertyHandler workflowSystemProperties = workflowSystemPropertiesParam;
    // Without a handler, the saved bytes hold only the generic properties added below. A given
    // handler is changed in place and also saved.
    if (workflowSystemProperties == null) 
    {
      //for messages without wfsp - use new prop-handler
      if( Tracer.isDebugEnabled() )
        Tracer.debug ("getUpdatedWorkflowSystemPropertiesAsByteArray: given workflowSystemProperties is null, using new Propertyhandler");
      workflowSystemProperties = new IBISPropertyHandler();
    }

    //add/update workflow system properties
    updateWorkflowSystemProperties (workflowSystemProperties, workflowName, moduleName, moduleId,
                                    processId, oldProcessId, 
                                    userName, workflowTestUser, 
                                    tagName, false);

    //Save property handler
    if( Tracer.isDebugEnabled() )
      Tracer.debug ("getUpdatedWorkflowSystemPropertiesAsByteArray: " +
                    "return workflowSystemProperties=" + workflowSystemProperties);
    ByteArrayOutputStream baos = new ByteArrayOutputStream ();
    // The full update is always done here, because updateOnlyProcessAndGlobalIds is passed as
    // false.
    workflowSystemProperties.save (baos);

    //turn into byte array
    return baos.toByteArray ();
  }

  /**
   * This helper method will add/update some generic workflow system properties.
   *
   * @param updateOnlyProcessAndGlobalIds if true all other properties except processID and the 
   *            GlobalProcessID will not be handled
   */
  public void updateWorkflowSystemProperties (IBISPropertyHandler workflowSystemProperties, 
                                    String workflowName, String moduleName, 
                                    String moduleId, String processId, String oldProcessId, 
                                    String userName, String workflowTestUser, 
                                    String tagName, boolean updateOnlyProcessAndGlobalIds) 
  {
    if( Tracer.isDebugEnabled() )
      Tracer.debug ("updateWorkflowSystemProperties(... userName=" + 
            userName + ", workflowTestUser=" + workflowTestUser + ")");
    if( workflowSystemProperties == null ) {
      Tracer.warn ("updateWorkflowSystemProperties: given workflowSystemProperties is null"
          + (Tracer.isDebugEnabled() ? "\n" + IBISTracer.getStackTrace() : ""));
      return;
    }

    boolean processIdWasChanged = false;
    // processId must not be null. A null oldProcessId counts as a change. Ids are compared
    // ignoring case.
    if ( ! processId.equalsIgnoreCase (oldProcessId)) {
      processIdWasChanged = true;
      if( Tracer.isDebugEnabled() )
        Tracer.debug ("updateWorkflowSystemProperties: " +
          "processIdWasChanged -> processId=" + processId + ", oldProcessId=" + oldProcessId);
    }

    if (!updateOnlyProcessAndGlobalIds) {
      //add/update general workflow system variables
      long logCurrentTime = System.currentTimeMillis ();
      workflowSystemProperties.setProperty ("ISCurrentTime", logCurrentTime);
      workflowSystemProperties.setProperty ("ISWorkflowName", workflowName);
      workflowSystemProperties.setProperty ("ISModuleName", moduleName);
      workflowSystemProperties.setProperty ("ISModuleId", moduleId);
      workflowSystemProperties.setProperty ("ISProcessId", processId);
      String currentISUserName = workflowSystemProperties.getProperty ("ISUserName");
      if( Tracer.isDebugEnabled() )
        Tracer.debug ("updateWorkflowSystemProperties: ISUserName before update:" + currentISUserName);
      // An existing ISUserName is kept. Otherwise the test user is preferred, and an empty test
      // user falls back to userName. workflowTestUser must not be null.
      if (StringUtil.isNotSet (currentISUserName)) {
        //set the user name only if none is set yet, preferring the test user
        workflowSystemProperties.setProperty ("ISUserName", 
            workflowTestUser.equals ("") ? userName : workflowTestUser);
      }
      workflowSystemProperties.setProperty ("ISServerName", ServerConfiguration.getStringProperty(ServerConfiguration.ServerNameDefault));
      workflowSystemProperties.setProperty ("ISNodeName", 
          ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getNodeName().getName());
    }
    else {
      // In the ids-only mode just ISProcessId is refreshed here, and the global id is handled
      // below.
      workflowSystemProperties.setProperty ("ISProcessId", processId);
    }

    //set global process id (this is the process id of a whole chain of processes) 
    String globalProcessId = workflowSystemProperties.getProperty ("ISGlobalProcessId");
    // A missing, empty or "0" global id is replaced by the current process id. For example, the
    // first process 100 of a chain gets ISGlobalProcessId "100".
    if ((globalProcessId == null) || globalProcessId.equals ("") || globalProcessId.equalsIgnoreCase ("0") ) {
      //Use current process ID as global process id 
      //(this is always the case on the first workflow, which is executed)
      workflowSystemProperties.setProperty ("ISGlobalProcessId", processId);
      if( Tracer.isDebugEnabled() )
        Tracer.debug ("Set new globalProcessId=" + processId);
    }
    
    // Only when the process id changed and the old id was the chain's global id does the global id
    // move to the new one. For example, global "100", old "100", new "101" gives "101", while
    // global "50" stays "50". The value tested is the one read before the previous step.
    if (processIdWasChanged && (globalProcessId != null)) {
      if (oldProcessId.equalsIgnoreCase(globalProcessId)) {
        workflowSystemProperties.setProperty("ISGlobalProcessId", processId);
        if (Tracer.isDebugEnabled())
          Tracer.debug("Update globalProcessId=" + processId);
      }
    }

    // A tag of "head", in any case, is not stored, and an ISTagName already present is kept. A
    // null tag is ignored.
    if (!updateOnlyProcessAndGlobalIds) {
      //add tag name
      if (tagName != null && !tagName.equalsIgnoreCase ("head")) {
        workflowSystemProperties.setProperty ("ISTagName", tagName);
      }
    }
  }

  /**
   * This helper method adds a temporary log data list to a final log data list.<br>
   * <br>
   * This is needed if data will be processed after another data (this can happen, if a rule splits 
   * a data and process the single data in parallel. All subdata will be collected before the task
   * result is set) and the final result has to contain all process logs.
   *
   * @param tmpLogDataList log data list to be added; its three leading elements are removed
   * @param logDataList final log data list
   */
  public void processLogDataList (Vector tmpLogDataList, Vector logDataList) 
  {
    // Element 0 of a log data list is a Boolean exception flag. Elements 0 to 2 form a header, and
    // element 3 may hold an VelnonexException. An empty final list takes the temporary list whole,
    // header included.
    if (logDataList.isEmpty()) {
      //just set log vector
      logDataList.addAll (tmpLogDataList);
    }
    else {
      Boolean exThrown = (Boolean) tmpLogDataList.elementAt(0);
      // The temporary header replaces the final one only when its flag is true. Element 0 must be
      // a non-null Boolean, and the list must have at least three elements.
      if (exThrown)
      {
        //take over the exception information of the temporary list
        logDataList.set (0, tmpLogDataList.elementAt(0));
        logDataList.set (1, tmpLogDataList.elementAt(1));
        logDataList.set (2, tmpLogDataList.elementAt(2));
      }
      //remove the 3 leading elements
      tmpLogDataList.remove(0);
      tmpLogDataList.remove(0);
      tmpLogDataList.remove(0);
      //append logs to final list
      logDataList.addAll (tmpLogDataList); 
    }
  }

  /**
   * This helper method retrieves the information about an exception from a logDateList.<br>
   * <br>
   * @param logDataList log data list to check
   *
   * @return true if this log data list contains exception information false otherwise
   */
  public boolean logDataListContainsException (Vector logDataList) {
    // An empty list means no exception. Otherwise element 0 must be a Boolean.
    return ! logDataList.isEmpty() && (Boolean) logDataList.elementAt(0);
  }

  /**
   * This helper method retrieves an velnonex exception from a logDateList.<br>
   * <br>
   * @param logDataList log data list to read
   *
   * @return velnonex exception or null, if no velnonex exception given
   */
  public VelnonexException getVelnonexExceptionFromLogDataList(Vector logDataList) {
    if( ! logDataListContainsException(logDataList) )
      return null;
    
    VelnonexException tmpException = null;
    // With the flag set but only the three header elements, this returns null.
    if ( logDataList.size() > 3 ) {
      tmpException = (VelnonexException) logDataList.elementAt(3);
    }
    return tmpException;
  }

  /**
   * This helper method adds a current log data list to a final log data list.<br>
   * <br>
   * If <code>currentResult</code> has log data, a new WorkflowExecutionResult will be returned,
   * otherwise <code>tmpResult</code> itself is returned.<br>
   * This is needed if data will be processed after another data (this can happen, if a rule splits 
   * a data and process the single data in parallel. All subdata will be collected before the task
   * result is set) and the final result has to contain all process logs.
   *
   * @param tmpResult The collected subdata result which was running through the whole processing of
   *                  data of one branch (e.g. module-chain).
   *                  Its log data list will be added after the log data list of 
   *                  <code>currentResult</code>. 
   * @param currentResult The result of the last subdata result finished. Its log data list will 
   *                      be added as first part of final log data list.
   *
   * @return a <code>WorkflowExecutionResult</code> which should be added to 
   *               currently processed workflow process data (<code>WorkflowProcessData</code>)
   */
  public WorkflowExecutionResult processLogDataList(WorkflowExecutionResult  tmpResult,
                                                WorkflowExecutionResult currentResult)
  {
    WorkflowExecutionResult finalResult;
    
    // In this case the tmpResult instance itself is returned, not a copy.
    if( currentResult.getLogDataList().isEmpty() )
    {
      //just set log vector
      finalResult = tmpResult;
    }
    else 
    {
      //It's risky to use original tmpResult/errorResult instance itself because this is
      //also used as parameter in method call around this call!
      //-> create a "copy"
      if (tmpResult instanceof WorkflowExecutionErrorResult) {
        // An error copy keeps tmpResult's ids and exception. A plain result takes currentResult's
        // ids instead.
        VelnonexException exception = ((WorkflowExecutionErrorResult) tmpResult).getException();
        finalResult = new WorkflowExecutionErrorResult(
           tmpResult.getProcessID(), tmpResult.getGlobalProcessID(), exception);
      }
      else {
        finalResult = new WorkflowExecutionResult(
           currentResult.getProcessID(), currentResult.getGlobalProcessID());
      }
      
      //add the current logs first, followed by the collected logs
      finalResult.addLogDataToList(currentResult.getLogDataList());
      // Current logs come first and collected logs after, so log order follows completion order.
      finalResult.addLogDataToList(tmpResult.getLogDataList());
    }
    
    return finalResult;
  }
}
