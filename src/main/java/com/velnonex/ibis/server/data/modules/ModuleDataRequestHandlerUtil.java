/*
 * Helpers for the module data handlers. They check whether a module is an IS Connector and run
 * such a connector directly, with stream arrays built from its stored properties and its module
 * XML. They also write uploaded bytes into error, waiting and retry queue entries. Module data
 * comes from the workflow engine, properties from the model data facade, and queue files from the
 * AAC execution data facade or the cron job's retry task. Queue writers do nothing when the
 * workflow or retry task is unknown, and they log I/O failures before wrapping them in
 * VelnonexException.
 */
package com.velnonex.ibis.server.data.modules;

import com.velnonex.ibis.plugins.inubitis.ISConnector;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.retry.RetryTask;
import com.velnonex.ibis.server.utils.IBISModuleXMLWriter;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * utility methods for the module data request handlers
 * <br><br>
 *
 */
public final class ModuleDataRequestHandlerUtil {
	private static final IBISTracer Tracer = IBISTracer.getTracer(ModuleDataRequestHandlerUtil.class);
	
	/**
	 * Checks whether the module data is an velnonex IS Connector
	 * 
	 * @param moduleName
	 * @return true if the module's plugin is the velnonex IS Connector
	 */
	public static boolean isVelnonexISConnector(String moduleName) {
		GlobalModuleData moduleData = getModuleData(moduleName);
		if (moduleData != null) {
			// Compared by exact plugin name; a module the engine returns no data for gives false.
			return moduleData.getPluginName().equals("velnonex IS Connector");
		}
		else {
			return false;
		}
	}
	
	private static GlobalModuleData getModuleData(String moduleName) {
		return IBISController.getInstance().getWorkflowEngine().getModuleData(moduleName);
	}
	
	/**
	 * Writes the message content to the velnonex IS Connector
	 * 
	 * @param isConnectorModuleName the IS Connector
	 * @param messageContent the file that should be written to the connector
	 * @throws VelnonexException
	 */
	public static void setVelnonexISConnectorExecuteInput(String isConnectorModuleName, byte[] messageContent) throws VelnonexException {
		GlobalModuleData moduleData = getModuleData(isConnectorModuleName);
		
		//the ISConnector is executed directly, not by the engine
		byte[] moduleByteArray = getModuleXMLAsByteArray(moduleData);
		// Slot 0 holds the stored module properties, and slots 1 and 2 hold the module XML; the
		// output variant differs only in slot 1.
		InputStream[] propertyStreamArray = new InputStream[3];
		propertyStreamArray[0] = new ByteArrayInputStream(getModulePropertiesAsByteArray(moduleData));//module properties
		// Separate ByteArrayInputStream objects over the same array, so reading one does not move
		// the other.
		propertyStreamArray[1] = new ByteArrayInputStream(moduleByteArray);
		propertyStreamArray[2] = new ByteArrayInputStream(moduleByteArray);
		ISConnector isConnector = new ISConnector();
		isConnector.uploadFile(propertyStreamArray, messageContent);
	}
	
	/**
	 * Retrieves the output (download) of the velnonex IS Connector
	 * 
	 * @param isConnectorModuleName the IS Connector's module name
	 * 
	 * @return the byte array of the connector's result (in download direction)
	 * @throws VelnonexException
	 */
	public static byte[] getVelnonexISConnectorExecuteOutput(String isConnectorModuleName) throws VelnonexException {
		//the ISConnector is executed directly, not by the engine
		
		GlobalModuleData moduleData = getModuleData(isConnectorModuleName);
		
		byte[] moduleByteArray = getModuleXMLAsByteArray(moduleData);
		InputStream[] propertyStreamArray = new InputStream[3];
		propertyStreamArray[0] = new ByteArrayInputStream(getModulePropertiesAsByteArray(moduleData));//module properties
		// Slot 1 gets the stream of a freshly created IBISPropertyHandler, where the upload
		// direction puts the module XML.
		propertyStreamArray[1] = new IBISPropertyHandler().getInputStream();//empty properties
		propertyStreamArray[2] = new ByteArrayInputStream(moduleByteArray);
		ISConnector isConnector = new ISConnector();
		return isConnector.downloadFile(propertyStreamArray);
	}
	
	private static byte[] getModuleXMLAsByteArray(GlobalModuleData inputConnector) {
		IBISModuleXMLWriter ibisModuleXMLWriter = new IBISModuleXMLWriter();
		// The writer takes a collection, so the single module is wrapped in a one-element set.
		return ibisModuleXMLWriter.writeModulesAsXMLByteArray(Collections.singleton(inputConnector));
	}
	
	private static byte[] getModulePropertiesAsByteArray(GlobalModuleData moduleData) throws VelnonexException {
		ModelDataFacade modelDataFacade = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
		IBISPropertyHandler moduleProperties;
		
		// A head version reads the current properties; any other version reads the properties
		// stored for that version, with the attic lookup switched off.
		if(moduleData.isHeadVersion()) {
			moduleProperties = modelDataFacade.getModuleProperties(moduleData.getModuleNameObject());
		} else {
			boolean checkAtticIfNotFound = false;
			moduleProperties = modelDataFacade.getModulePropertiesForVersion(moduleData.getModuleNameObject(), moduleData.getVersion(), checkAtticIfNotFound);
		}

		// Missing properties fail here instead of handing the connector an empty stream.
		if(moduleProperties == null){
			throw new VelnonexException("ModuleProperties not found for module "+moduleData.getModuleNameObject().getName());
		}
		
		String moduleXML = moduleProperties.saveToString();
		
		// Saved to a string and encoded as UTF-8 so it can be wrapped in a ByteArrayInputStream.
		return StringUtil.getBytesUTF8(moduleXML);
	}
	
	/**
	 * writes the message to a queue file of an error queue entry
	 * 
	 * @param fileName
	 * @param workflowName
	 * @param message
	 * 
	 * @throws VelnonexException
	 */
	public static void modifyErrorQueue(String fileName, String workflowName, byte[] message) throws VelnonexException {
		//workflow directory + directory specific
		if(Tracer.isDebugEnabled()){
			Tracer.debug("modifyErrorQueue(): fileName="+fileName+ " wfName="+workflowName);
		}
		if(StringUtil.isSet(workflowName)){
			// Workflow data is looked up by the lower-cased name.
			WorkflowData workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowName.toLowerCase());
			if(Tracer.isDebugEnabled()){
				Tracer.debug("modifyErrorQueue(): wfData="+workflowData);
			}
			if(workflowData != null){
				// The entry sits in the workflow's error subdirectory; fileName is appended as
				// given.
				String errorFile = workflowData.getWorkflowDirectory()+"/error/"+ fileName;
				// .wfsp entries hold workflow variables, so the message is parsed as properties
				// and stored through setErrorVariables; any other file has its bytes copied over
				// unchanged.
				if(fileName.endsWith(".wfsp")){
					//write wf variables to the wfsp file
					try{
						IBISCore.getAACExecutionDataFacade().setErrorVariables(errorFile, new IBISPropertyHandler(new ByteArrayInputStream(message)));
					}catch(IOException exc){
						Tracer.error("modifyErrorQueue()", exc);
						throw new VelnonexException("Error setting error variables", exc);
					}
				}else{
					OutputStream errorOS = null;
					try{
						errorOS = IBISCore.getAACExecutionDataFacade().getErrorOutputStream(errorFile);
						IBISPluginStreamUtils.readStream(new ByteArrayInputStream(message), errorOS);
					}
					catch(IOException exc){
						Tracer.error("modifyErrorQueue()", exc);
						throw new VelnonexException("Cannot read file!", exc);
					}
					finally{
						// Runs even when copying fails; errorOS is still null if opening the
						// stream threw.
						IBISPluginStreamUtils.close(errorOS);
					}
				}
			}
		}
	}
	
	/**
	 * writes the message to a queue file of the waiting queue
	 * 
	 * @param fileName
	 * @param workflowName
	 * @param message
	 * 
	 * @throws VelnonexException
	 */
	public static void modifyWaitingQueue(String fileName, String workflowName, byte[] message) throws VelnonexException {
		if(Tracer.isDebugEnabled()){
			Tracer.debug("modifyWaitingQueue(): fileName="+fileName+ " wfName="+workflowName);
		}
		if(StringUtil.isSet(workflowName)){
			WorkflowData workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowName.toLowerCase());
			if(Tracer.isDebugEnabled()){
				Tracer.debug("modifyWaitingQueue(): wfData="+workflowData);
			}
			if(workflowData != null){
				// Same structure as modifyErrorQueue, but it targets the work subdirectory and the
				// wait variants of the execution data facade calls.
				String waitFile = workflowData.getWorkflowDirectory()+"/work/"+ fileName;
				if(fileName.endsWith(".wfsp")){
					//write wf variables to the wfsp file
					try{
						IBISCore.getAACExecutionDataFacade().setWaitVariables(waitFile, new IBISPropertyHandler(new ByteArrayInputStream(message)), null, true);
					}catch(IOException exc){
						Tracer.error("modifyWaitingQueue()", exc);
						throw new VelnonexException("Error setting waiting variables", exc);
					}
				}else{
					OutputStream waitOS = null;
					try{
						waitOS = IBISCore.getAACExecutionDataFacade().getWaitOutputStream(waitFile, null, true);
						IBISPluginStreamUtils.readStream(new ByteArrayInputStream(message), waitOS);
					}
					catch(IOException exc){
						Tracer.error("modifyWaitingQueue()", exc);
						throw new VelnonexException("Cannot read file!", exc);
					}
					finally{
						IBISPluginStreamUtils.close(waitOS);
					}
				}
			}
		}
	}
	
	/**
	 * writes the message to a queue file of the retry queue
	 * 
	 * @param retryFileName
	 * @param message
	 * 
	 * @throws VelnonexException
	 */
	public static void modifyRetryQueue(String retryFileName, byte[] message) throws VelnonexException{
		if(Tracer.isDebugEnabled()){
			Tracer.debug("modifyRetryQueue()");
		}
		try {

			// The retry entry is found by file name through the cron job instance; an unknown name
			// writes nothing and returns normally.
			RetryTask retryTask = IBISController.getInstance().getCronJobInstance().getRetryTask(retryFileName);
			if(retryTask != null){
				IBISFileHandler.writeBytesToStream(retryTask.getOutputStream(), message);
			}
		} catch (Exception exc) {
			Tracer.error("modifyRetryQueue:", exc);
			throw new VelnonexException("modifyRetryQueue()", exc);
		}
	
	}
}
