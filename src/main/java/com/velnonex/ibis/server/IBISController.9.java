package com.velnonex.ibis.server;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.cache.ConfigurationDataFileUtil;
import com.velnonex.ibis.server.execution.WorkflowExecutor;
import com.velnonex.ibis.server.utils.VelnonexShutdownException;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Vector;

public class IBISController implements Serializable{

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISController.class);

	/**
	 * Read outside any lock by checkForShutdown and by the wait loops, so it is declared volatile.
	 */
	private static volatile boolean myShutdownFlag = false;

	private ServerComponentRegistry registry;

	/**
	 * Entry for a single stream. It resolves the start module for the tag, creates a new process
	 * id, passes no second output stream, and runs neither in test mode nor in the same thread.
	 * Timeout key and run id are empty.
	 */
	private byte[] convertMessage(String email, String anUseInIDName, String aModuleName, boolean isSynchronousMode,
			InputStream aMessagePara, IBISPropertyHandler anIBISSystemPropertiesPara) throws VelnonexException {
		WorkflowModuleData wmd = 
			IBISController.getInstance().getWorkflowEngine().getCompleteModuleDataForWorkflowFromCacheForTag(anUseInIDName, aModuleName, null,anIBISSystemPropertiesPara);
		InputStream[] in = new InputStream[1];
        in[0] = aMessagePara;
        return convertMessage(email, anUseInIDName, wmd, isSynchronousMode, in, null,
        		generateNewProcessId(), false, anIBISSystemPropertiesPara,
        		false, "", "");

	}

    /**
	 * Converts a message with streamed input and output possibilities.
	 *
	 * @param anEmail  String, identifies a legitim IBIS Server user
	 * @param aWorkflowName Name of the workflow
	 * @param anInputMessageStream Message, which is to be converted
	 * @param isTestMode    true, if a test is to be run
	 * @param aModuleData data of the module the conversion starts with
	 * @return byte[], converted message
	 * @throws VelnonexException if the conversion fails
	 */
	public byte[] convertMessage(String anEmail, String aWorkflowName, WorkflowModuleData aModuleData,
			boolean isSynchronous, InputStream[] anInputMessageStream,
			OutputStream out2, String aProcessId, boolean isTestMode,
			IBISPropertyHandler anIBISSystemProperties, boolean runInTheSameThread, String timeoutKey, String moduleRunId)
			throws VelnonexException {
		// Overloads narrow down in steps. This one disables watch mode and passes no start
		// exception.
		return convertMessage(anEmail, aWorkflowName, aModuleData, isSynchronous,
				anInputMessageStream, out2, aProcessId, isTestMode,
				anIBISSystemProperties, runInTheSameThread, timeoutKey, false, null, moduleRunId);
	}

	/**
	 * Converts a message with streamed input and output possibilities.
	 * 
	 * @param anEmail
	 *            String, identifies a legitim IBIS Server user
	 * @param aWorkflowName
	 *            Name of the workflow
	 * @param anInputMessageStream
	 *            Message, which is to be converted
	 * @param isTestMode
	 *            true, if a test is to be run
	 * @param aModuleData
	 *            data of the module the conversion starts with
	 * @return byte[], converted message
	 * @throws VelnonexException
	 *             if the conversion fails
	 */
	public byte[] convertMessage(String anEmail, String aWorkflowName,
			WorkflowModuleData aModuleData, boolean isSynchronous,
			InputStream[] anInputMessageStream, OutputStream out2,
			String aProcessId, boolean isTestMode,
			IBISPropertyHandler anIBISSystemProperties, boolean runInTheSameThread, 
			String timeoutKey, boolean isWatchMode, Throwable exceptionToStartWith, String moduleRunId)
			throws VelnonexException {

		// The workflow data is chosen by ISTagName when that property is present.
		WorkflowData workflowData = getWorkflowDataUsingTagNameVariable(aWorkflowName, anIBISSystemProperties);
		return convertMessage(anEmail, aWorkflowName, aModuleData, isSynchronous, anInputMessageStream,
				out2, aProcessId, isTestMode, anIBISSystemProperties,
				runInTheSameThread, timeoutKey, workflowData, isWatchMode, exceptionToStartWith, moduleRunId);
	}

	/**
	 * The tagged version is tried first. Workflow "Orders" with ISTagName "v2" uses the "v2" data
	 * if it exists, and the untagged "Orders" otherwise. A null result means neither was found.
	 */
	private static WorkflowData getWorkflowDataUsingTagNameVariable(String aWorkflowName, IBISPropertyHandler anIBISSystemProperties) {
		WorkflowData wfd = null;

		if (anIBISSystemProperties != null) {
			String tagName = anIBISSystemProperties.getProperty("ISTagName");
			if (tagName != null) {
				wfd = IBISController.getInstance().getWorkflowEngine().getWorkflowDataForTag(aWorkflowName, tagName);
			}
		}
		if (wfd == null) {
			wfd = IBISController.getInstance().getWorkflowEngine().getWorkflowData(aWorkflowName);
		}
		return wfd;
	}

	public byte[] convertMessage(String anEmail, String aWorkflowName, WorkflowModuleData aModuleData,
			boolean isSynchronous, InputStream[] anInputMessageStream,
			OutputStream out2, String aProcessId, boolean isTestMode,
			IBISPropertyHandler anIBISSystemProperties, boolean runInTheSameThread, String timeoutKey,
			WorkflowData aWorkflowData) throws VelnonexException {
		// Uses the workflow data supplied by the caller. Watch mode is off, there is no start
		// exception, and the run id is empty.
		return convertMessage(anEmail, aWorkflowName, aModuleData, isSynchronous, anInputMessageStream,
				out2, aProcessId, isTestMode, anIBISSystemProperties,
				runInTheSameThread, timeoutKey, aWorkflowData, false, null, "");
	}

    /**
	 * Converts a message with streamed input and output possibilities.
	 *
	 * @param anEmail  String, identifies a legitim IBIS Server user
	 * @param aWorkflowName Name of the workflow
	 * @param anInputMessageStream Message, which is to be converted
	 * @param isTestMode    true, if a test is to be run
	 * @param aModuleData data of the module the conversion starts with
	 * @return byte[], converted message
	 * @throws VelnonexException if the conversion fails
	 */
	private byte[] convertMessage(String anEmail, String aWorkflowName, WorkflowModuleData aModuleData,
                                 boolean isSynchronous, InputStream[] anInputMessageStream,
                                 OutputStream out2, String aProcessId, boolean isTestMode,
                                 IBISPropertyHandler anIBISSystemProperties, boolean runInTheSameThread, String timeoutKey,
                                 WorkflowData aWorkflowData, boolean isWatchMode, Throwable exceptionToStartWith, String moduleRunId)
            throws VelnonexException {
        // Checked in this order: missing start module, missing workflow, then empty module id.
        // Each raises its own error key.
        if (aModuleData == null) {
            throw new VelnonexException("MissingInputConnector");
        } else if (aWorkflowData == null) {
            throw new VelnonexException("MissingWorkflowWithName", aWorkflowName);
        } else {
            String moduleId = aModuleData.getModuleId();
            if (moduleId.equals("")){
                throw new VelnonexException("IErrorMMId");
            } else {
                String moduleName = aModuleData.getModuleName();

                boolean debug = Tracer.isDebugEnabled();
                if (debug){
                        Tracer.debug("convertMessage(email="+anEmail+", workflowName="+aWorkflowName+", moduleName="+moduleName+", moduleId="+moduleId+", processId="+aProcessId+", isSynchronousMode="+isSynchronous+", isTestMode="+isTestMode+", runInTheSameThread="+runInTheSameThread+", timeoutKey="+timeoutKey+")");
                    if (anInputMessageStream != null){
                        Tracer.debug("convertMessage: inputStreamArray.length="+anInputMessageStream.length);
                    }
                }

                // Collects the workflow output. It is read only for synchronous runs that end
                // without a thrown error.
                ByteArrayOutputStream ba = new ByteArrayOutputStream();
                ProcessingData processingData = null;
                try {

                    boolean isUnitTestActive = anIBISSystemProperties.containsProperty("_hidden.ISUnitTestIsActive");
                    // Workflow "Orders" gives "Orders_".
                    String aName2 = aWorkflowName + "_";
                    // When no ISTagName is given, this may set ISUseActiveTag=true on the caller's
                    // property handler. The returned tag stays null in that case.
                    String tagName = getTagNameAndSetActiveTagNameIfNecessary(anIBISSystemProperties, aWorkflowName);
                    if (debug) {
                    	Tracer.debug("convertMessage: found tagName=" + tagName);
                    }
                    // ISGlobalProcessId wins when set. Without it, or without properties, the
                    // run's own process id is also its global id.
                    String globalProcessId = getGlobalProcessId(anIBISSystemProperties, aProcessId);
                    processingData = new ProcessingData(aWorkflowName,
                			aWorkflowData, anInputMessageStream, ba, aName2,
                    		anEmail, aModuleData, aProcessId, anIBISSystemProperties,
                    		runInTheSameThread, globalProcessId, timeoutKey,
                    		isTestMode, isSynchronous, tagName);
                    processingData.setExceptionToStartWith(exceptionToStartWith);
                    processingData.setOutputStreams2(out2);
                    processingData.setWatchMode(isWatchMode);
                    processingData.setModuleRunId(moduleRunId);

                    // The invoking workflow's priority is written to this run and also into
                    // aWorkflowData itself. That change stays on the passed object after this call
                    // returns.
                    if (anIBISSystemProperties.getBoolProperty("ISOverwriteSubWorkflowPriority")){
                        Tracer.debugf("Setting the priority to: %s", anIBISSystemProperties.getProperty("ISInvokingWorkflowPriority"));
                        processingData.setPriority(anIBISSystemProperties.getProperty("ISInvokingWorkflowPriority"));
                        aWorkflowData.setConfiguredPriority(anIBISSystemProperties.getProperty("ISInvokingWorkflowPriority"));
                    }

                    // The shutdown check comes after the processing data is built and before
                    // anything is registered or queued. A shutdown therefore leaves no async entry
                    // behind.
                    checkForShutdown();

                    // Asynchronous runs outside ISStartTestMode are registered with the AAC job
                    // data facade before the scheduler receives them. Keep this order when moving
                    // startConversion.
                    if (isSynchronous == false
                            && anIBISSystemProperties.get("ISStartTestMode") == null) {
                            if (aWorkflowData.getIsTransientMode() == false) {
                            }
                            IBISCore.getAACJobDataFacade().addAsync(processingData);

                    }
                    startConversion(processingData);
                    if (isSynchronous) {
                        // With runInTheSameThread the wait methods return at once without checking
                        // any state.
                        waitForEndOfConversion(processingData, runInTheSameThread);
                        // Unit test runs also wait for data cleanup, so the next step sees a
                        // cleaned-up state.
                        if (isUnitTestActive) {
                            if (Tracer.isDebugEnabled()) {
                                Tracer.debug("wait for clean up finish...");
                            }
                            waitForCleanupFinish(processingData, runInTheSameThread);
                        }
                        if (debug){
                        	Tracer.debug("convertMessage:#### conversion finished ### processingData = "+processingData+", exception = "+processingData.isException());
                        }
                    }
                } catch (InterruptedException ex) {
					// Both handlers wrap the cause in an VelnonexException with an empty error key.
					Tracer.error("convertMessage: InterruptedException occurred, conversion has not been done", ex);
					throw new VelnonexException("", ex);
                } catch (Exception ex) {
					Tracer.error("convertMessage: Exception occurred, conversion has not been done", ex);
					throw new VelnonexException("", ex);
                }
                byte[] back = null;
                if (isSynchronous) {

                	// Only an exception that did not come from exceptionToStartWith is turned into
                	// a thrown error. An exception traced back to the start module falls through
                	// to the output branch, so the caller still gets whatever was written.
                	if (processingData.isException() &&
                			!isProcessingDataExceptionComingFromExceptionToStartWith(processingData.getException(), exceptionToStartWith, aModuleData)) {
                		if (debug) {
                			Tracer.debug("convertMessage: found exception");
                		}
               		    // A processing exception without an error key throws nothing. back stays
               		    // null, and the caller receives an empty array as if the run had succeeded
               		    // with no output.
               		    String errorKey = processingData.getException().getErrorKey();
               		    if (StringUtil.isSet(errorKey)) {
	                		if (debug) {
	                	    	String errorMessage = processingData.getException().getMessage();
	                			Tracer.debug("convertMessage: found errorKey="+errorKey+", errorMessage="+errorMessage);
	                		}
	                    	// The process id is appended to a fixed label, so process "4711" gives
	                    	// the argument "Process_Id4711".
	                    	throw new VelnonexException(errorKey, "Process_Id"+processingData.getProcessId());
               		    }
                    } else {
                        try {
                			back = getOutputMessage(anIBISSystemProperties, ba);
                        } catch (Exception ex) {
        					Tracer.error("convertMessage: Exception occurred in getOutputMessage", ex);
        					throw new VelnonexException("", ex);
                        }
                    }
                }
                // Asynchronous calls never read ba, so they always return an empty array, never
                // null.
                if (back == null) {
                	if (debug) {
                		Tracer.debug("convertMessage: outputMessageBytes == null");
                	}
                	back = new byte[0];
                }
                return back;
            }
        }
    }

	/**
	 * Returns true only when a start exception was supplied and the error key begins with the
	 * prefix built from the start module's name and id. A null error key gives false.
	 */
	private boolean isProcessingDataExceptionComingFromExceptionToStartWith(
			VelnonexException exception, Throwable exceptionToStartWith, WorkflowModuleData start) {
		if (exceptionToStartWith == null) {
			return false;
		} else {
			String key = WorkflowExecutor.getErrorKeyPrefixForErrorFromLastModule(start.getModuleNameAndId());
			return exception.getErrorKey() != null && exception.getErrorKey().startsWith(key);
		}
	}

	/**
	 * Precedence: an ISAjaxGroupForm document wins over ISWidgetDataForm. Either one replaces the
	 * bytes the workflow wrote to the stream entirely.
	 */
	private byte[] getOutputMessage(
            IBISPropertyHandler anIBISSystemProperties, ByteArrayOutputStream anInputStream)
            throws IOException {
		if (isAjaxGroupForm(anIBISSystemProperties)) {
			return getAjaxGroupFormOutput(anIBISSystemProperties);
		} else if (isWidgetDataForm(anIBISSystemProperties)) {
			return getWidgetDataFormOutput(anIBISSystemProperties);
		} else {
			return anInputStream.toByteArray();
		}
	}

	private byte[] getWidgetDataFormOutput(IBISPropertyHandler anIBISSystemProperties) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getWidgetDataFormOutput: use ISWidgetDataForm document for outputStream");
		}
		// The value stored under this key must be an InternalDocumentProperty, or the cast throws
		// ClassCastException.
		InternalDocumentProperty doc = (InternalDocumentProperty) anIBISSystemProperties.get("ISWidgetDataForm");
		return IBISUtilsHandler.readStream(doc.getInputStream()).toByteArray();
	}

	private byte[] getAjaxGroupFormOutput(IBISPropertyHandler anIBISSystemProperties) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getAjaxGroupFormOutput: use ISAjaxGroupForm document for outputStream");
		}
		InternalDocumentProperty doc = (InternalDocumentProperty) anIBISSystemProperties.get("ISAjaxGroupForm");
		return IBISUtilsHandler.readStream(doc.getInputStream()).toByteArray();
	}

	private boolean isWidgetDataForm(IBISPropertyHandler anIBISSystemProperties) {
		return anIBISSystemProperties != null && anIBISSystemProperties.containsProperty("ISWidgetDataForm");
	}

	private boolean isAjaxGroupForm(IBISPropertyHandler anIBISSystemProperties) {
		return anIBISSystemProperties != null && anIBISSystemProperties.containsProperty("ISAjaxGroupForm");
	}

	private String getTagNameAndSetActiveTagNameIfNecessary(
			IBISPropertyHandler anIBISSystemProperties, String aWorkflowName) {
		String tagName = getTagName(anIBISSystemProperties);
		// The active tag is only looked up when no explicit tag was given.
		if (tagName == null && anIBISSystemProperties != null) {
			setActiveTagName(anIBISSystemProperties, aWorkflowName);
		}
		return tagName;
	}

	private void setActiveTagName(
			IBISPropertyHandler anIBISSystemProperties, String aWorkflowName) {
		String activeTagName = getActiveWorkflowTag(aWorkflowName);
		if (activeTagName != null) {
			anIBISSystemProperties.setProperty("ISUseActiveTag", "true");
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("setActiveTagName: set ISUseActiveTag to true");
			}
		}
	}

	private String getActiveWorkflowTag(String anWorkflowName) {
		String activeWorkflowTag = null;
		WorkflowData wfd = IBISController.getInstance().getWorkflowEngine().getWorkflowData(anWorkflowName);
		if (wfd != null) {
			// The active tag is looked up by the stored workflow name, not by the name that was
			// passed in.
			activeWorkflowTag = IBISController.getInstance().getWorkflowEngine().getActiveWorkflowTag(wfd.getWorkflowName());
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getActiveWorkflowTag: getActiveWorkflowTag(...) == "+activeWorkflowTag);
			}
		} else if (Tracer.isDebugEnabled()) {
			Tracer.debug("getActiveWorkflowTag: workflowData == null");
		}
		return activeWorkflowTag;
	}

	private String getGlobalProcessId(IBISPropertyHandler anIBISSystemProperties, String aProcessId) {
		if (anIBISSystemProperties != null) {
			// The process id is the default when ISGlobalProcessId is absent.
			return anIBISSystemProperties.getProperty("ISGlobalProcessId", aProcessId);
		} else {
			return aProcessId;
		}
	}

	private String getTagName(IBISPropertyHandler anIBISSystemProperties) {
		if (anIBISSystemProperties != null) {
			return anIBISSystemProperties.getProperty("ISTagName");
		} else {
			return null;
		}
	}

	private void checkForShutdown() throws VelnonexShutdownException{
        if (myShutdownFlag == true) {
            throw new VelnonexShutdownException();
        }
    }

    private void startConversion(ProcessingData aProcessingData) throws InterruptedException {
        getSchedulerInstance().addConversion(aProcessingData);
    }

    /**
     * Wait until the cleanup is finished for <code>aProcessingData</code>.
     * @param aProcessingData
     * @param runInTheSameThread
     * @throws InterruptedException
     */
    private void waitForCleanupFinish(
            ProcessingData aProcessingData, boolean runInTheSameThread)
            throws InterruptedException {
        // The same-thread mode returns without waiting.
        if (runInTheSameThread == false) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("waitForCleanupFinish: data.isDataCleanupFinished = " + aProcessingData.isDataCleanupFinished()+", myShutdownFlag = "+myShutdownFlag);
            }
            // wait() needs the monitor of aProcessingData, so whoever marks the cleanup as
            // finished must notify on that same object. The condition is checked again after every
            // wakeup, so a notify meant for the other wait loop does not end this one.
            synchronized (aProcessingData) {
                while (aProcessingData.isDataCleanupFinished() == false
                        && myShutdownFlag == false) {
                    aProcessingData.wait();
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("waitForCleanupFinish: interrupted, data.isDataCleanupFinished = " + aProcessingData.isDataCleanupFinished()+", myShutdownFlag = "+myShutdownFlag);
                    }
                }
            }
        }   	
    }

    /**
     * Wait until conversion has finished <code>aProcessingData</code>.
     * @param aProcessingData 
     * @param runInTheSameThread
     * @throws InterruptedException
     */
	private void waitForEndOfConversion(
			ProcessingData aProcessingData, boolean runInTheSameThread)
			throws InterruptedException {
        if (runInTheSameThread == false) {
            // The loop ends when the data is processed or the shutdown flag is seen. The flag is
            // only re-read after a wakeup, so a shutdown releases this thread only together with a
            // notify on aProcessingData. After a shutdown exit, the code below reads the data as
            // it stands, processed or not.
            synchronized (aProcessingData) {
                while (aProcessingData.isProcessed() == false
                		&& myShutdownFlag == false) {
                    aProcessingData.wait();
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("waitForEndOfConversion: interrupted, data.isProcessed = " + aProcessingData.isProcessed()+", myShutdownFlag = "+myShutdownFlag);
                    }
                }
            }
        }
	}

	/**
	 * Return a list of message type specifier, which are acceptable for the source system.
	 * 
	 * @param anEmail
	 *            not used
	 * @param aFilter
	 *            filter for the message types
	 * @return String[], list of log available message types
	 * @throws VelnonexException
	 *             if an unexpected error occurs
	 */
    public String[] getInputMessageTypes(String anEmail, String aFilter)
    throws VelnonexException {
        // anEmail is not used. Only the filter reaches the workflow engine.
        return IBISController.getInstance().getWorkflowEngine().getInputMessageTypes(aFilter);
    }

    /**
     * Return a list of message type specifier, which can be generated by the target system.
     *
     * @param anEmail  not used
     * @param aFilter   filter for the message types
     * @return String[], list of possible message types
     * @throws VelnonexException if an unexpected error occurs
     */
    public String[] getOutputMessageTypes(String anEmail, String aFilter)
    throws VelnonexException {
        return IBISController.getInstance().getWorkflowEngine().getOutputMessageTypes(aFilter);
    }

    //API for file access

    /**
     * Upload a file for use with a specific connector.
     *
     * @param anEmail email identifies a legitim IBIS Server user
     * @param aMetaModule name of the workflow the connector is located in
     * @param aConnector name of the connector
     * @param aProperty name of the file
     * @param aFileType fileType String to identify the file used within the specific connector
     * @param aMessage file to upload
     * @throws VelnonexException
     */
    public void uploadFile(String suParentUserName, String anEmail, String aMetaModule, String aConnector, String aProperty, String aFileType, byte[] aMessage)
    throws VelnonexException {
		registry.getFileManager().uploadFile(suParentUserName, anEmail, aMetaModule, aConnector, aProperty, aFileType, aMessage);
    }
    
    /**
     * Upload a file for use with a specific connector.
     *
     * @param anEmail email identifies a legitim IBIS Server user
     * @param aMetaModule name of the workflow the connector is located in
     * @param aConnector name of the connector
     * @param aProperty name of the file
     * @param aFileType fileType String to identify the file used within the specific connector
     * @param aMessage file to upload
     * @throws VelnonexException
     */
    public void uploadFile(String anEmail, String aMetaModule, String aConnector, String aProperty, String aFileType, byte[] aMessage)
    throws VelnonexException {
		registry.getFileManager().uploadFile(anEmail, aMetaModule, aConnector, aProperty, aFileType, aMessage);
    }
    
    /**
     * Rolls back the license file by uploading the license data read from the file system again.
     * 
     * @param anEmail email identifies a legitim IBIS Server user
     * @param aProperty name of the license file
     * @param aFileType fileType String to identify the file
     * @throws VelnonexException
     */
    public void rollbackLicenseFile(String anEmail, String aProperty, String aFileType)
    throws VelnonexException {
    	// The license data is re-read from the file system and sent through the general upload
    	// path, with no workflow and no connector. An IOException while reading is rethrown as an
    	// VelnonexException.
    	InputStream is = ConfigurationDataFileUtil.readLicenseDataFromFilesystem(aProperty);
    	try {
    		getInstance().uploadFile(anEmail, null, null, aProperty, aFileType, IBISUtilsHandler.readStream(is).toByteArray());
    	} catch (IOException ioe) {
    		throw new VelnonexException("Rollback License error ",ioe);
    	}
    }

    /**
     * Download a file used in a specific connector.
     *
     * @param anEmail Email identifies a legitim IBIS Server user
     * @param aMetaModule name of the workflow the connector is located in
     * @param aConnector name of the connector
     * @param aProperty name of the file
     * @param aFileType fileType String to identify the file used within the specific connector
     * @return byte[] containing the file content
     * @throws VelnonexException
     */
    public byte[] downloadFile(String suParentUserName, String anEmail, String aMetaModule, String aConnector, String aProperty, String aFileType)
    throws VelnonexException {
		return registry.getFileManager().downloadFile(suParentUserName, anEmail, aMetaModule, aConnector, aProperty, aFileType);
	}
    
    /**
     * Download a file used in a specific connector.
     *
     * @param anEmail Email identifies a legitim IBIS Server user
     * @param aMetaModule name of the workflow the connector is located in
     * @param aConnector name of the connector
     * @param aProperty name of the file
     * @param aFileType fileType String to identify the file used within the specific connector
     * @return byte[] containing the file content
     * @throws VelnonexException
     */
    public byte[] downloadFile(String anEmail, String aMetaModule, String aConnector, String aProperty, String aFileType)
    throws VelnonexException {
		return registry.getFileManager().downloadFile(anEmail, aMetaModule, aConnector, aProperty, aFileType);
    }

    public Vector<String> getWorkflowsAndConnectorsPerUser(String anEmail) throws VelnonexException{
    	Tracer.log("getWorkflowsAndConnectorsPerUser: email="+anEmail);
        return IBISController.getInstance().getWorkflowEngine().getWorkflowsAndConnectorsPerUser(anEmail);
    }

    public void setIBISProperty(String suParentUserName, String anEmail, String aPropertyName, String aPropertyXml) throws VelnonexException{
    	setIBISPropertyInternal(suParentUserName, anEmail, aPropertyName, aPropertyXml, true);
    }

    /**
     * The client UID is read from the full name before the suffix is stripped. Stripping first
     * would lose the UID that the event below is published with.
     */
    private void setIBISPropertyInternal(String suParentUserName, String anEmail, String aPropertyName, String aPropertyXml, boolean logAudit) throws VelnonexException{
    	String displayValue = null;
        if (Tracer.isDebugEnabled()){
            Tracer.debug("setIBISPropertyInternal(email="+anEmail+", propertyNameWithClientUID="+aPropertyName+", logAuditEvent="+logAudit+")");
        }
        ClientUID clientUID = ClientUID.clientUIDFromObjectNameOrType(aPropertyName);
        if(Tracer.isDebugEnabled()){
        	Tracer.debug("clientUID: " + clientUID);
        }
    	// strip the attached client UID from the property name
    	aPropertyName = ClientUID.removeToolsetClientUID(aPropertyName);
    	if(aPropertyName.equals("setClusterSlaveIP")){
    		Tracer.debug("not yet implemented: " + aPropertyXml);
    	} 
    	else if("IBISProperty".equals(aPropertyName)){
    		IBISProperty property = null;
	        try{
	            org.dom4j.Document domDoc = XmlUtil.getDocument(new StringReader(aPropertyXml));
	            property = PropertyHelper.fromElement(domDoc.getRootElement());
	        }
	        catch (Exception de){
	            throw new VelnonexException("setIBISProperty XML error", de);
	        }
	        // The stored property is fetched before setProperty replaces it. The audit text
	        // compares the old value with the new one. Mapping and validation run before anything
	        // is stored, so anything they throw leaves the configuration unchanged.
	        IBISProperty existingProperty = ServerConfiguration.getProperty(property);
	        mapIBISProperty(property, existingProperty);
	        validateEmptyEncryptedProperty(property, existingProperty);
	        ServerConfiguration.setProperty(property);
	        // From here on, audit and event use the parsed property's own name instead of the
	        // literal "IBISProperty".
	        aPropertyName = property.getName();
	        postProcessPropertyChange(aPropertyName);
	        displayValue = getTheChangedValuesForAuditLog(existingProperty, property);
	        updateConnectionManager(aPropertyName, property);
    	} else {
    		// An unknown name returns early, with no audit entry and no event.
    		Tracer.error("Unknown propertyName: " + aPropertyName);
    		return;
    	}
    	// The public setIBISProperty always passes true here.
    	if (logAudit) {
           	IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog("AuditLogModifyConfiguration", aPropertyName, System.currentTimeMillis(), true, displayValue, anEmail, suParentUserName);
        }
        // The event carries the client UID taken from the name before stripping.
        registry.getEventManager().publishEvent(clientUID, new EventData("ConfigurationEvent", "ObjectModification", aPropertyName, "-1", anEmail, null, clientUID));
    }

   
}
