package com.velnonex.ibis.server;

import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.LogData;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.execution.WorkflowExecutor;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionErrorResult;
import com.velnonex.ibis.server.execution.results.WorkflowExecutionResult;
import com.velnonex.ibis.server.utils.CoreHelper;
import com.velnonex.ibis.server.utils.IBISDemultiplexerHelper;
import com.velnonex.ibis.server.utils.WorkflowFrameModulesContainer;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngineHelper;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import org.dom4j.Element;

public class IBISCore
{

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISCore.class);


    private IBISController myController = null;
    
    private long myLastTimeLicenseProblem = 0L;

    private IBISPropertyHandler getPasswordManagerData(IBISPropertyHandler ph, String alias) throws IOException
    {
	  //Search for existing AliasPassword
        PasswordManagerData pmData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(alias);
      
	  //Add the AliasPassword and AliasUserName to the property handler
	  if (pmData!=null)
	  {
        ph.setProperty("AliasUserName", pmData.getUserName());
	     ph.setProperty("AliasPassword",pmData.getPassword());
	  }
	  return ph;
    }

    /*
     * This method is used to handle the waiting workflows of an output-medium connector.
     * Saved workflows are in the caching layer as a collection of BinaryPath.
     */
    private void processScheduledOutputMediumConnector(ProcessingData processingData, WorkflowData workflowData, WorkflowModuleData moduleData, String tagName, WorkflowExecutionResult result, boolean debug, String workflowName, String inputModuleName, String user) throws IOException
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("processScheduledOutputMediumConnector:");

        // The trailing "(" keeps the prefix to this module's own entries, so a module named "in"
        // does not pick up the waits of "input".
        String prefixPath = workflowData.getWorkDirectory()+File.separator+inputModuleName.toLowerCase()+"(";

        Map<Long, String> waitPaths = sortWaitPaths(getAACExecutionDataFacade().getPersistedWaitPaths(prefixPath));
        

        for (long l : waitPaths.keySet())
        {
            String waitPath = waitPaths.get(l);
            if (debug)
            {
                Tracer.debug("processScheduledOutputMediumConnector: waitPath = " + waitPath);
            }

            boolean isAsynchronousProcess = processingData.isAsynchronousProcessCheckBothVariables();

            // do system logging
            doSystemLogging(tagName, result, debug, workflowName, inputModuleName, isAsynchronousProcess);

            String processId = getProcessId(waitPath);   
            InputStream[] inputMessageStreams = {getAACExecutionDataFacade().getWaitInputStream(waitPath)};
        
            IBISPropertyHandler workflowSystemProperties = getAACExecutionDataFacade().getWaitVariables(waitPath+".wfsp");
            
            // Each wait resumes under the process id taken from its own path, with an empty
            // timeout key.
            WorkflowExecutionResult tmpResult = myController.executeWorkflow(false, inputMessageStreams, null, null, "", user,
                        workflowName, moduleData, processId, false, false, workflowSystemProperties, false, "", processingData);

             // The stream is closed after the run and before the wait data is removed.
             CoreHelper.closeInputStream(inputMessageStreams[0]);
             
             result =  processLogDataList(tmpResult, result);
             if (debug && result instanceof WorkflowExecutionErrorResult)
                 Tracer.debug("Error occurred during executeWorkflow ... ");
             if (debug)
                 Tracer.debug("Delete waitings from cache, logsDB");
             
             // Long.valueOf throws when the id is not numeric. The logs entry is keyed by the file
             // name only, not the full path.
             myController.getLoggerInstance().logsDAO.deleteWaiting(Long.valueOf(processId).longValue(), getFileNameFromPath(waitPath));
             
             // The message stream goes first, then its ".wfsp" companion with the saved variables.
             getAACExecutionDataFacade().removeWaitStream(waitPath,null);
             getAACExecutionDataFacade().removeWaitVariables(waitPath+".wfsp",null);
        }
        
	    if (Tracer.isDebugEnabled())
	    	Tracer.debug("processScheduledOutputMediumConnector: end");  


    }
    
    /*
     * This method is used to handle the waiting workflows of a waiting module
     * for the given process id.
     * Saved workflows are in the caching layer as a collection of BinaryPath.
     */
    private void processScheduledWaitingModule(ProcessingData processingData, WorkflowData workflowData, WorkflowModuleData moduleData, String tagName, WorkflowExecutionResult result, boolean debug, String workflowName, String inputModuleName, String user, String processId) throws IOException
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("processScheduledWaitingModule:");

        String prefixPath = workflowData.getWorkDirectory()+File.separator+inputModuleName.toLowerCase()+"(";

        Map<Long, String> waitPaths = sortWaitPaths(getAACExecutionDataFacade().getPersistedWaitPaths(prefixPath));
        

        for (long l : waitPaths.keySet())
        {
            String waitPath = waitPaths.get(l);
            String waitProcessId = getProcessId(waitPath);
            // Only waits whose path carries the requested process id resume; the rest are left in
            // place.
            if (waitProcessId.equals(processId))
            {
                if (debug)
                {
                    Tracer.debug("processScheduledWaitingModule: waitPath = " + waitPath);
                }

                boolean isAsynchronousProcess = processingData.isAsynchronousProcessCheckBothVariables();

                // do system logging
                doSystemLogging(tagName, result, debug, workflowName, inputModuleName, isAsynchronousProcess);

                   
                InputStream[] inputMessageStreams = {getAACExecutionDataFacade().getWaitInputStream(waitPath)};
            
                IBISPropertyHandler workflowSystemProperties = getAACExecutionDataFacade().getWaitVariables(waitPath+".wfsp");
                
                // Unlike the output-medium variant, this passes the timeout key from the
                // processing data.
                WorkflowExecutionResult tmpResult = myController.executeWorkflow(false, inputMessageStreams, null, null, "", user,
                            workflowName, moduleData, processId, false, false, workflowSystemProperties, false, 
                            processingData.getTimeoutKey(), processingData);
    
                 CoreHelper.closeInputStream(inputMessageStreams[0]);
                 
                 result =  processLogDataList(tmpResult, result);
                 if (debug && result instanceof WorkflowExecutionErrorResult)
                     Tracer.debug("Error occurred during executeWorkflow ... ");
                 if (debug)
                     Tracer.debug("Delete waitings from cache, logsDB");
                 
                 myController.getLoggerInstance().logsDAO.deleteWaiting(Long.valueOf(processId).longValue(), getFileNameFromPath(waitPath));
                 
                 getAACExecutionDataFacade().removeWaitStream(waitPath,null);
                 getAACExecutionDataFacade().removeWaitVariables(waitPath+".wfsp",null);
            }
        }
        
	    if (Tracer.isDebugEnabled())
	    	Tracer.debug("processScheduledWaitingModule: end");  


    }
    
    private String getFileNameFromPath(String waitPath)
	{
		return new File(waitPath).getName();
	}

    private void doSystemLogging(String tagName, WorkflowExecutionResult result, boolean debug, String workflowName, String inputModuleName, boolean isAsynchronousProcess)
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug( "doSystemLogging:" );

        // do system logging
        if (!result.getLogDataList().isEmpty())
        {
            if (debug)
                Tracer.debug( "doSystemLogging: logDataList = " + result.getLogDataList() );

            try
            {
                IBISController.getInstance().postProcessWorkflow(workflowName, inputModuleName, result, tagName, isAsynchronousProcess);
            }
            catch (Exception ex)
            {
                if (debug)
                    Tracer.debug( "doSystemLogging: Ignore error during postProcessWorkflow", ex);
            }

            // The list is cleared even after a failed post, so the same entries are never posted
            // twice.
            result.getLogDataList().clear();
        }
    }

    private String getProcessId(String waitPath)
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("getProcessId: waitPath=" + waitPath);

        // process id is enclosed between the first and the last '@'
        String oldProcessId = "0";
        int index1 = waitPath.indexOf("@");
        int index2 = waitPath.lastIndexOf("@");
        if (index1 != -1 && index2 != -1 && index1 != index2)
            oldProcessId = waitPath.substring(index1 + 1, index2);

        if (Tracer.isDebugEnabled())
            Tracer.debug("getProcessId: oldProcessId = "+oldProcessId);
        
        return oldProcessId;
    }

    private String getUser(WorkflowData workflowData, WorkflowModuleData moduleData)
    {
        String user = workflowData.getUser();

        // The module user replaces the workflow user only for an exact empty string; null is kept.
        if ("".equals(user))
            user = moduleData.getUser();

        return user;
    }

    private TreeMap<Long, String> sortWaitPaths(Collection<BinaryPath> paths)
    {
        if (Tracer.isDebugEnabled())
            Tracer.debug("sortWaitPaths: before sort" + (paths.size() < 50 ? "sortedPaths = " + paths : "sortedPaths.size = " + paths.size()));

        TreeMap<Long, String> sortedPaths = new TreeMap<Long, String>();
        for (BinaryPath binaryPath : paths)
        {
            String path = binaryPath.toString();
            // Paths ending in ".wfsp" hold the saved variables of a wait, not a message, so they
            // never become sort entries.
            if (!path.endsWith(".wfsp"))
            {
                try
                {
                    // The sort key is the text after the last '_' in the path, so "…_17" sorts as
                    // 17 and waits run in ascending numeric order. A later path with the same
                    // number replaces the earlier one in the map.
                    sortedPaths.put(Long.parseLong(path.substring(path.lastIndexOf("_") + 1)), path);
                }
                catch (NumberFormatException ex)
                {
                    if (Tracer.isDebugEnabled())
                        Tracer.debug("processWorkflow: ignore, path =  " + path, ex);
                }
            }
        }

        if (Tracer.isDebugEnabled())
            Tracer.debug("processScheduledOutputMediumConnector: after sort" + (sortedPaths.size() < 50 ? "sortedPaths = " + sortedPaths : "sortedPaths.size = " + sortedPaths.size()));
        return sortedPaths;
    }
    
	/**
	 * executed before module is executed.
	 * It counts SystemConnections and checks them against the license.
	 * @param moduleData
	 * @param workflowData
	 * @param processId
	 * @param globalProcessId
	 * @param userName
	 * @param previousModuleNameAndId
	 * @param nextModuleNameAndId
	 * @param propertyHandler
	 * @param tagName
	 * @return
	 */
	public boolean checkSystemConnectionInLicenseBeforeExecute(WorkflowModuleData moduleData, WorkflowData workflowData, String processId, String globalProcessId, String userName, String previousModuleNameAndId, String nextModuleNameAndId, IBISPropertyHandler propertyHandler, String tagName)
	{
	        if (Tracer.isDebugEnabled())
                Tracer.debug("checkSystemConnectionInLicenseBeforeExecute(...)");

        boolean licenseCheckOK = myController.getWorkflowEngine().getSystemConnections().updateSCIdentifier(moduleData.getGlobalModuleData(), propertyHandler, false, false);
        if (!licenseCheckOK)
        {
            long currentTime = System.currentTimeMillis();
            if (Tracer.isDebugEnabled())
                Tracer.debug("currentTime=" + currentTime + ", myLastTimeLicenseProblem=" + this.myLastTimeLicenseProblem);

            // The time is stored only while it is still 0, so the week counts from the first
            // failure this instance sees, not from the latest one.
            if (myLastTimeLicenseProblem == 0L)
                myLastTimeLicenseProblem = currentTime;

            // last error in last week?
            if (currentTime - myLastTimeLicenseProblem < (60L * 60L * 1000L * 24L * 7L))
            {
                if (Tracer.isDebugEnabled())
                    Tracer.debug("Ignore license error, last error in last week");
                licenseCheckOK = true;

                try
                {
                    // Write entry to log

                    this.myController.getWorkflowEngine().getSystemConnections().updateSCIdentifier(moduleData.getGlobalModuleData(), propertyHandler, false, true);

                    String workflowName = workflowData.getWorkflowName();
                    String moduleNameAndId = moduleData.getModuleName() + "(" + moduleData.getModuleId() + ")";

                    String currentLogTime = IBISUtilsHandler.getCurrentDateAsStringPlusSeconds();
                    VelnonexException ex = new VelnonexException("WrongLicenseConnectorCount");
                    String errorString = ex.getFormattedMessageForLog();
                    // Section ids default to 0 when the handler does not hold them.
                    myController.getLoggerInstance().logWorkflowMessage(workflowName, processId, moduleNameAndId, "", previousModuleNameAndId, nextModuleNameAndId, "NotOK", currentLogTime, currentLogTime, errorString, globalProcessId, propertyHandler.getLongProperty("_hidden.ISWFConnector.SectionID.current", 0L), propertyHandler.getLongProperty("_hidden.ISWFConnector.SectionID.child", 0L));
                    LogData logData = new LogData(processId, workflowName, "NotOK", userName, moduleNameAndId,
                            userName, moduleNameAndId, "",
                            "", "0", "", "", "0", currentLogTime, currentLogTime, currentLogTime, errorString, globalProcessId, false, tagName);
                    Vector<LogData> logDataList = new Vector<LogData>();
                    logDataList.add(logData);
                    myController.getLoggerInstance().logMessage(userName, logDataList, workflowData, moduleData.getModuleName());

                    // send mail
                    IBISController.getInstance().sendMessageToRootAndWorkflowOwner(workflowData, workflowData.getWorkflowName(), processId, moduleNameAndId, currentLogTime, errorString, ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPropertiesDefault));
                }
                catch (Exception ex)
                {
                    Tracer.warn("checkSystemConnectionInLicenseBeforeExecute: error wrting entry to system log", ex);
                }
            }
        }

        if (Tracer.isDebugEnabled())
            Tracer.debug("checkSystemConnectionInLicenseBeforeExecute: return=" + licenseCheckOK);

        return licenseCheckOK;		
	}
	

    public GlobalModuleData readGlobalModuleData(IBISWorkflowEngine workflowEngine, String moduleName, String moduleId, String moduleVersion, String tagName, boolean isLocalTestMode, Hashtable<String, GlobalModuleData> runningLocalTestModules, WorkflowData workflowData)
    {

        if (Tracer.isDebugEnabled())
            Tracer.debug("readGlobalModuleData( ... moduleName=" + moduleName + ", moduleVersion=" + moduleVersion + ", tagName=" + tagName + ", isLocalTestMode=" + isLocalTestMode + " ...)");

        if (!isLocalTestMode)
        {

            // 1. ist tag bekannt ... falls ja, dann versuche über tag die
            // richtige moduleversion zu ermitteln
            if ((tagName != null && !tagName.equalsIgnoreCase("head")))
            {
                // The active-tag cache is asked before the version engine.
                GlobalModuleData returnModuleData = workflowEngine.getActiveModuleData(moduleName);
                if (returnModuleData != null)
                {
                    if (Tracer.isDebugEnabled())
                        Tracer.debug("readGlobalModuleData: module found in activeTag-cache, moduleVersion=" + returnModuleData.getVersion());
                    return returnModuleData;
                }

                returnModuleData = workflowEngine.getVersionEngine().getModuleDataForTag(moduleName, tagName);
                if (returnModuleData != null)
                {
                    if (Tracer.isDebugEnabled())
                        Tracer.debug("readGlobalModuleData: moduleVersion found for given tagName, moduleVersion=" + returnModuleData.getVersion());

                    return returnModuleData;
                }
            }

            // 2. no tag known/unknown, use version of
            // module at server machine
            GlobalModuleData tmpModuleData = workflowEngine.getModuleData(moduleName);
            // When the server has no module of that name, the module is looked up by id in the
            // workflow frame; the result may still be null.
            if (tmpModuleData == null)
                tmpModuleData = getGlobalModuleDataForWorkflowFrame(moduleId, workflowData);

            return tmpModuleData;
        }
        else
        {
            // check if module is on server in local test mode

            GlobalModuleData testModuleData = null;
            // A null map is treated like a map without this module.
            if (runningLocalTestModules != null)
                testModuleData = runningLocalTestModules.get(moduleName.toLowerCase());
            else
            {
                if (Tracer.isDebugEnabled())
                    Tracer.debug("readGlobalModuleData: isLocalTestMode ... runningLocalTestModules==null");
            }

            // if yes, use local moduledata
            if (testModuleData != null)
            {
                if (Tracer.isDebugEnabled())
                    Tracer.debug("readGlobalModuleData: isLocalTestMode ... use local testModuleData");
                return testModuleData;
            }

            // if no ... use server local version
            if (Tracer.isDebugEnabled())
                Tracer.debug("readGlobalModuleData: isLocalTestMode use server local moduleData");
            GlobalModuleData tmpModuleData = workflowEngine.getModuleData(moduleName);
            if (tmpModuleData == null)
                tmpModuleData = getGlobalModuleDataForWorkflowFrame(moduleId, workflowData);

            return tmpModuleData;
        }

    }

    private GlobalModuleData getGlobalModuleDataForWorkflowFrame(String moduleId, WorkflowData workflowData)
    {
        WorkflowModuleData moduleDataForWorkflowFrame = IBISWorkflowEngine.getModuleDataForWorkflowFrame(workflowData, moduleId);
        return moduleDataForWorkflowFrame != null ? moduleDataForWorkflowFrame.getGlobalModuleData() : null;        
    }

    /*
     * check if on workflow frame we find an error branch/scope
     * for the given module id
     */
	public boolean checkIfErrorBranchOrScopeExists(WorkflowData workflowData, String moduleId)
	{

		// get module data for module id
		WorkflowModuleData moduleData = myController.getWorkflowEngine().getModuleDataForWorkflowDataAndModuleId(workflowData.getWorkflowName(), workflowData, moduleId, workflowData.getModuleList());
		if (moduleData == null)
		{
			if(Tracer.isDebugEnabled())
				Tracer.debug("checkIfErrorBranchOrScopeExists: moduleData == null" );

			return false;
		}

		String errorObjectOutKey = moduleData.getErrorObjectOutKey();
		// A key of "0" counts as no error branch.
		if (errorObjectOutKey != null && !errorObjectOutKey.equals("0"))
		{
			if (Tracer.isDebugEnabled())
				Tracer.debug("checkIfErrorBranchOrScopeExists: error branch found for moduleId=" + moduleId );
			return true;
		}

		WorkflowFrameModulesContainer workflowFrameModulesContainer = new WorkflowFrameModulesContainer();
		IBISWorkflowEngineHelper.analyzeLoopModuleList(workflowFrameModulesContainer, workflowData);
		Hashtable<String, Element> loopModuleInputList = workflowFrameModulesContainer.getLoopModuleInputList();

		String moduleParentScopeId = moduleData.getScopeOutKey();
		// A parent scope that is not a loop module's input is replaced by the next parent scope.
		// If none is found, the method returns false. A loop scope id is kept and counts as found.
		if (StringUtil.isSet(moduleParentScopeId) && !loopModuleInputList.containsKey(moduleParentScopeId))
		{
			if (Tracer.isDebugEnabled())
				Tracer.debug("checkIfErrorBranchOrScopeExists: read parentScopeId moduleId=" + moduleParentScopeId );

			moduleParentScopeId = IBISDemultiplexerHelper.getNextParentScopeId(moduleParentScopeId, workflowFrameModulesContainer);
		}

		if (StringUtil.isSet(moduleParentScopeId))
		{
			if (Tracer.isDebugEnabled())
				Tracer.debug("checkIfErrorBranchOrScopeExists: error scope found for moduleId=" + moduleId );
			return true;
		}

		return false;
	}

	public WorkflowExecutionResult executeWorkflow(boolean ignoreFirstModule, InputStream[] inputMessageStream, OutputStream outputMessageStream, OutputStream outputMessageStream2, String messageFileName, String email, String workflowName,
            WorkflowModuleData parmInputModuleData, String processId, boolean isInModuleTimeout, boolean isSynchronCall, IBISPropertyHandler workflowSystemProperties, boolean paramTestWorkflowMode, String timeoutKey, ProcessingData processingData)
    {
	    // No scheduler input directory and no error are passed.
	    return executeWorkflow(ignoreFirstModule, inputMessageStream, outputMessageStream, outputMessageStream2, messageFileName, email, workflowName,
                parmInputModuleData, processId, isInModuleTimeout, isSynchronCall, workflowSystemProperties, paramTestWorkflowMode, timeoutKey, null, processingData, null);
    }

    public WorkflowExecutionResult executeWorkflowForErrorBranchOrScope(InputStream[] inputMessageStream, String userName,
            String workflowName, WorkflowModuleData parmInputModuleData, String processId,
            IBISPropertyHandler workflowSystemProperties, String inputFileDirNameFromScheduler, ProcessingData processingData, Throwable errorException)
    {
        // The first module is skipped and the call runs synchronously, with no output streams and
        // empty file name and timeout key.
        return executeWorkflow(true, inputMessageStream, null, null, "", userName, workflowName,
                parmInputModuleData, processId, false, true, workflowSystemProperties, false, "", inputFileDirNameFromScheduler,
                processingData, errorException);
    }

    public WorkflowExecutionResult executeWorkflow(boolean ignoreFirstModule, InputStream[] inputMessageStream, OutputStream outputMessageStream, OutputStream outputMessageStream2, String messageFileName, String email, String workflowName,
            WorkflowModuleData parmInputModuleData, String processId, boolean isInModuleTimeout, boolean isSynchronCall, IBISPropertyHandler workflowSystemProperties, boolean paramTestWorkflowMode, String timeoutKey, String inputFileDirNameFromScheduler, ProcessingData processingData, Throwable parmErrorException)
    {
        // All work is done by a new executor per call, so the executor's state is not shared
        // between runs.
        WorkflowExecutor executor = new WorkflowExecutor(this, ignoreFirstModule, inputMessageStream, outputMessageStream,
                outputMessageStream2, messageFileName, email, workflowName, parmInputModuleData, processId, isInModuleTimeout, isSynchronCall,
                workflowSystemProperties, paramTestWorkflowMode, timeoutKey, inputFileDirNameFromScheduler, processingData, parmErrorException);

        return executor.executeWorkflow();
    }
}
