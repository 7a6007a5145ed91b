/*
 * Holds a process's timeout and, when it fires, resumes that process by handing a restored
 * conversion to the scheduler. A task is built from fields, from a key/value map, or from the XML
 * that writeTo produces, and every path goes through initFieldsAndSetKey, so the key is always
 * derived the same way. run first checks maintenance mode and blocking. For non-transient tasks it
 * then claims the database row through removeTimeout, so only the node whose removal succeeds does
 * the work. Its finally block always removes the task from the static timeoutService, which
 * setTimeoutService must set beforehand; otherwise that removal fails and is only logged.
 */
package com.velnonex.ibis.server.timeout;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISTaskGenerator;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.websvc.WSConnectorCallbackUtil;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.io.LazyInitInputStream;
import com.velnonex.ibis.utils.xml.IBISXMLStreamReader;
import com.velnonex.ibis.utils.xml.IBISXMLStreamWriter;
import com.velnonex.ibis.utils.xml.StAXUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.output.CountingOutputStream;

/**
 * Representation of a process hierarchy-unique timeout-id.
 */
public class TimeoutTask implements Runnable, Serializable {
	static final IBISTracer Tracer = IBISTracer.getTracer(TimeoutTask.class);

	/**
	 * run parks tasks here instead of executing them while the local node is in maintenance mode;
	 * the queue is unbounded, so offer normally succeeds.
	 */
	final static LinkedBlockingQueue<TimeoutTask> maintenanceTimeoutsQueue = new LinkedBlockingQueue<TimeoutTask>();

	/**
	 * Shared by all tasks; run's finally block calls remove on it for every fired task.
	 */
	protected static TimeoutService timeoutService;

	/**
	 * key is derived from moduleName, moduleId, processId and timeoutKey only when setKey runs, so
	 * the setters for those fields leave it stale until setKey is called again.
	 */
	private String workflowName, moduleName, processId, globalProcessId, timeoutKey, key, moduleId;

	protected String tag;

	/**
	 * Due time in epoch milliseconds, as getDelay and toString treat it.
	 */
	private long startTime;

	/**
	 * 10 * 1000 milliseconds, i.e. ten seconds.
	 */
	public static final long DELAY_SCHEDULER_AFTER_SERVER_RESTART = 10 * 1000;

	/**
	 * Transient, so a deserialized task has no future and cancelTask does nothing until setFuture
	 * is called.
	 */
	private transient ScheduledFuture future;

	/**
	 * Transient and false by default, so a deserialized task must win the database row removal in
	 * run before it executes.
	 */
	private transient boolean transientTask;

	public TimeoutTask(String workflowName, String moduleName, String moduleId,
			String processId, String globalProcessId, String timeoutKey,
			long startTime, String tag) {
		initFieldsAndSetKey(workflowName, moduleName, moduleId, processId, globalProcessId, timeoutKey, startTime, tag);
	}

	public TimeoutTask(HashMap<String, String> map) throws IOException {
		readFromMap(map);
	}

	public TimeoutTask(InputStream in) throws IOException {
		Tracer.debug("TransactionData: constructor inputStream");
		readFromInputStream(in);
	}

	private void initFieldsAndSetKey(String workflowName, String moduleName,
			String moduleId, String processId, String globalProcessId,
			String timeoutKey, long startTime, String tag) {
		this.processId = processId;
		this.globalProcessId = globalProcessId;
		// A null timeoutKey becomes "" and surrounding whitespace is trimmed, so " a " and "a"
		// produce the same key and sha1 never sees null from this path.
		this.timeoutKey = timeoutKey == null ? "" : timeoutKey.trim();
		this.startTime = startTime;
		this.setTagName(tag);
		this.workflowName = workflowName;
		this.moduleId = moduleId;
		this.moduleName = moduleName;
		// Must run last, after every field that feeds the key has been assigned.
		this.setKey();
	}

	/**
	 * key = moduleName + moduleId + processId + sha1(timeoutKey)
	 */
	public void setKey() {
		key = moduleName+moduleId+processId+sha1(timeoutKey);
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("setKey: key = "+this.key);
		}
	}

	/**
	 * sets the static TimeoutService variable
	 *
	 * @param timeoutService
	 */
	public static void setTimeoutService(TimeoutService timeoutService) {
		TimeoutTask.timeoutService = timeoutService;
	}

	/**
	 * Clears all fields of this task.
	 */
	public void setAllToNull() {
		Tracer.debug("setAllToNull:");
		this.processId = null;
		this.globalProcessId = null;
		this.timeoutKey = null;
		this.startTime = 0;
		tag = null;
		future = null;
		workflowName = null;
		moduleName = null;
		moduleId = null;
	}

	private void readFromInputStream(InputStream in) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("readFromInputStream: constructor inputStream");
		}
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			// Collects every element by local name except the two wrapper elements; a repeated
			// name keeps its last text.
			IBISXMLStreamReader reader = new IBISXMLStreamReader(in);
			while(reader.hasNext()){
				if (reader.next() == XMLStreamConstants.START_ELEMENT) {
					final String name = reader.getLocalName();
					if(!name.equals("is_timeout") && !name.equals("timeout")) {
						map.put(name, reader.getElementText());
					}
				}
			}
		} catch (XMLStreamException ex) {
			Tracer.error("readFromInputStream:", ex);
			// XML errors surface as IOException so all three constructors report bad input the
			// same way.
			throw new IOException("given inputStream contains corrupted TransactionData", ex);
		}
		this.readFromMap(map);
	}

	private void readFromMap(HashMap<String, String> map) throws IOException {
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("readFromMap: timeoutMap = "+map);
		}
		// A missing "st" entry makes parseLong throw NumberFormatException rather than
		// IOException; the other missing entries simply become null.
		long startTime = Long.parseLong(map.get("st"));
		String tag = map.get("t");
		String timeoutKey = map.get("tk");
		String moduleId = map.get("mid");
		String processId = map.get("p");
		String globalProcessId = map.get("g");
		String workflowName = map.get("w");
		String moduleName = map.get("m");
		// The "k" element written by writeTo is never read; the key is always recomputed here from
		// the other fields.
		this.initFieldsAndSetKey(workflowName, moduleName, moduleId, processId, globalProcessId, timeoutKey, startTime, tag);
	}

	public int writeTo(OutputStream os) throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("writeTo:");
		}
		boolean writeSuccessful = true;
		IBISXMLStreamWriter writer = null;
		try{
			// Wraps the stream so the method can return the number of bytes written.
			CountingOutputStream cos = new CountingOutputStream(os);
			writer = new IBISXMLStreamWriter(new OutputStreamWriter(cos, "UTF-8"));
			writer.writeStartDocument();
			writer.writeStartElement("is_timeout");
			writer.writeAttribute("version", "1.0");
			writer.writeStartElement("timeout");
			writer.writeElement("p", this.processId);
			writer.writeElement("g", this.globalProcessId);
			writer.writeElement("w", this.workflowName);
			writer.writeElement("m", this.moduleName);
			// The key is stored for readers of the XML, but readFromMap recomputes it.
			writer.writeElement("k", this.key);
			writer.writeElement("mid", this.getModuleId());
			writer.writeElement("st", Long.toString(this.startTime));
			writer.writeElement("tk", this.timeoutKey);
			// tag is optional; when absent it reads back as null, and getWorkflowData then uses
			// the untagged workflow.
			if(this.tag != null) {
				writer.writeElement("t", this.tag);
			}
			// The open elements are not ended one by one; writeEndDocument finishes the document.
			writer.writeEndDocument();
			return (int) cos.getByteCount();
		} catch (XMLStreamException xe) {
			writeSuccessful = false;
			throw new IOException(xe);
		} finally {
			if (writeSuccessful) {
				// abort if close fails
				StAXUtils.closeWriterThrowingIOEx(writer);
			} else {
				// keep original exception, don't care about close
				StAXUtils.closeWriterQuietly(writer);
			}
		}
	}

	/**
	 * @return the moduleName
	 */
	public String getModuleName() {
		return moduleName;
	}

	/**
	 * @return the moduleId
	 */
	public String getModuleId() {
		return moduleId;
	}

	/**
	 * @param workflowName the workflowName to set
	 */
	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	/**
	 * This is called if a timeout fires.
	 *
	 * CAUTION: DON'T REMOVE pre-checks like arrestIfBlocked!
	 */
	public void run() {
		try {
			if(Tracer.isDebugEnabled()){
				Tracer.debug("TimeOutTask.run: workflowName = "+workflowName
						+", moduleName = "+moduleName
						+", moduleId = "+moduleId
						+", processId = "+processId
						+", timeoutKey = "+timeoutKey
						+", key  = "+key
				);
			}
			//will not remove Timeout if server is in maintenance mode so we have to add
			//current timeout to list maintenanceTimeoutsQueue and this timeout will
			//be executed later - after end of maintenance mode
			if (IBISController.getNodeConfiguration().isLocalMaintenanceMode()) {
				Tracer.debug("run: maintenanceMode=true, don't start this timeout, add to maintenanceTimeoutsQueue, return");
				boolean offer = maintenanceTimeoutsQueue.offer(this);
				if(!offer){
					Tracer.debug("No entry in maintenanceTimeoutsQueue");
				}
				return;
			}
			//CAUTION: DON'T REMOVE THIS CHECK!!!

			//if blocked then do not remove the timeout from the database
			if (IBISController.getInstance().getSchedulerInstance().arrestIfBlocked(this)) {
				//it will be resumed and executed later when the Blocker process resumes
				Tracer.debug("Process is blocked. Timeout will be executed when blocker resumes blocked processes.");
				return;
			}

			/* only proceed if
			 * 	a) the task is transient OR
			 * 	b) removing the timeout row is successful!
			 */
			if(!this.isTransientTask() && !IBISCore.getAACJobDataFacade().removeTimeout(this.key)){
				//no row affected - another node has handled it
				Tracer.debug("run: timeout already run by another node, return");
				return;
			}
			// Each failed guard below only logs an error; control then reaches the finally block
			// without scheduling anything.
			if(StringUtil.isSet(workflowName)){
				WorkflowData workflowData = this.getWorkflowData();
				if(workflowData!=null && StringUtil.isSet(this.moduleName)){
					WorkflowModuleData moduleData = this.getModuleData(workflowData);
					if(moduleData != null){
						ProcessingData conversion = new ProcessingData(workflowData, moduleData, processId, true, globalProcessId, timeoutKey, tag);

						// here has to be done the restoring of variables
						if (StringUtil.isSet(this.timeoutKey)) {
							if (WSConnectorCallbackUtil.isCallbackRelatedPlugin(moduleData.getPluginName())) {
								// timeout is about WSCallbackListener
								String filePath = WSConnectorCallbackUtil.getFilePathForVariablesStorageBeforeCallback(workflowData.getWorkflowDirectory(), processId);
								Tracer.debugf("TimeOutTask.run: timeout is about WSCallbackListener - loading variables from %s", filePath);
								IBISPropertyHandler variablesBeforeWSCallback = IBISCore.getAACExecutionDataFacade().getVariablesBeforeWSCallback(filePath);
								conversion.setWorkflowSystemProperties(variablesBeforeWSCallback);
								conversion.setInputStream(new ByteArrayInputStream(new byte[0]));
							} else if ("Task Generator".equals(moduleData.getPluginName())) {
								// Task Generator variables are looked up under the generator's
								// variable key plus ".wfsp" and are applied only if that entry
								// exists.
								String taskVariableKey = IBISTaskGenerator.getVariableKey(null, timeoutKey);
								Optional<IBISPropertyHandler> waitVariablesIfEntryExists = IBISCore.getAACExecutionDataFacade().getWaitVariablesIfEntryExists(taskVariableKey + ".wfsp");
								if (waitVariablesIfEntryExists.isPresent()) {
									conversion.setWorkflowSystemProperties(waitVariablesIfEntryExists.get());
								}
							} else {
								// Example: workflow directory "/wf/A" and timeoutKey "t1" give
								// "/wf/A/work/t1.wfsp" for the variables and "/wf/A/work/t1" for
								// the input stream on a Unix path separator.
								String wfDataWorkDir = workflowData.getWorkflowDirectory() + File.separator + "work";
								final String waitDataKey = wfDataWorkDir + File.separator + timeoutKey;
								Tracer.debugf("TimeOutTask.run: Wait module or medium-listener timeout - loading variables/inputMessage; key=%s", waitDataKey);
								Optional<IBISPropertyHandler> waitVariablesIfEntryExists = IBISCore.getAACExecutionDataFacade().getWaitVariablesIfEntryExists(waitDataKey + ".wfsp");
								if (waitVariablesIfEntryExists.isPresent()) {
									conversion.setWorkflowSystemProperties(waitVariablesIfEntryExists.get());
									// The stream is opened only when first read, while its size is
									// fetched right away; both are set only when the variables
									// entry exists.
									InputStream wfInputStream = new LazyInitInputStream() {
										protected InputStream createInputStream() throws IOException {
											return IBISCore.getAACExecutionDataFacade().getWaitInputStream(waitDataKey);
										}
									};
									long wfInputStreamSize = IBISCore.getAACExecutionDataFacade().getWaitStreamSize(waitDataKey);
									conversion.setInputStream(wfInputStream, wfInputStreamSize);
								}
							}
						}

						// From here the scheduler owns the conversion.
						IBISController.getInstance().getSchedulerInstance().addConversion(conversion);

						// Unregister the JMS listener on the coordinator, if the timeout belongs to a JMS listener connector.
						if (moduleData.getIsListenerConnector() && moduleData.getPluginName().equalsIgnoreCase("JMS Connector")) {
							IBISController.getInstance().getListenerEngineInstance().unregisterJMSListenerOnCoordinator(this.moduleName, processId);
						}
					}
					else{
						Tracer.error("TimeOutTask.run:not started, module data is null");
					}
				}
				else{
					Tracer.error("TimeOutTask.run:not started, " +
							" workflow data is null or module name is not set"
							+ " workflowData = "+workflowData+", moduleName = "+moduleName
					);
				}
			}
			else{
				Tracer.error("TimeOutTask.run:not started, "
						+ " workflow name is not set, workflowName = "+workflowName
				);
			}
		} catch(OutOfMemoryError ex){
			Runtime.getRuntime().gc();
			try {
				IBISUtilsHandler.printMemoryStatistic("After free memory");
				Tracer.error("run: after free memory ", ex);
			} catch (OutOfMemoryError e) {
				//nothing
			}
		} catch(Throwable t){
			Tracer.warn("run: ignore", t);
		} finally {
			// Runs after every path above, including the early returns, and removes the task by
			// its key.
			try{
				timeoutService.remove(this.getKey(), false);
			}
			catch(Throwable t){
				Tracer.error("run:", t);
			}
		}
	}

	private WorkflowModuleData getModuleData(WorkflowData workflow) {
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("getModuleData: moduleName = "+moduleName
					+", moduleId = "+moduleId
					+", workflow = "+workflow);
		}
		// May fall back to the workflow's first module; a null result is logged here and again by
		// run.
		WorkflowModuleData module = IBISWorkflowEngine.getCompleteModuleDataForWorkflowWithFirstModuleFallback(
				workflow, this.moduleName, this.moduleId);
		if(module == null) {
			Tracer.error("TimeoutTask: workflowModuleData not found for moduleId "+moduleId
					+" in workflow '"+workflowName+"'");
		}
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("getModuleData: module = "+module);
		}
		return module;
	}

	public WorkflowData getWorkflowData(){
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("getWorkflowData: workflowName = "+workflowName+", tag = "+tag);
		}
		WorkflowData workflow = null;
		IBISWorkflowEngine engine = IBISController.getInstance().getWorkflowEngine();
		// The tagged workflow version is preferred; if there is no tag or no match, the untagged
		// one is used.
		if(tag != null) {
			workflow = engine.getWorkflowDataForTag(workflowName, tag);
		}
		if(workflow == null) {
			workflow = engine.getWorkflowData(workflowName);
		}
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("getWorkflowData: workflow = "+workflow);
		}
		return workflow;
	}

	public void cancelTask(){
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("TimeOutTask.cancelTask: ");
		}
		// cancel(false) stops a pending run but does not interrupt one already executing.
		if (future != null) {
			future.cancel(false);
		}
	}

	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * @return the globalProcessId
	 */
	public String getGlobalProcessId() {
		return globalProcessId;
	}

	/**
	 * @return the workflowName
	 */
	public String getWorkflowName() {
		return workflowName;
	}

	/**
	 * Positive while the timeout is pending, negative once overdue; e.g. a startTime 5000 ms ahead
	 * gives 5000.
	 */
	public long getDelay(){
		return startTime-System.currentTimeMillis();
	}

	public String getKey(){
		return key;
	}

	/**
	 * @return the processId
	 */
	public String getProcessId() {
		return processId;
	}

	/**
	 * @return the future
	 */
	public ScheduledFuture getFuture() {
		return future;
	}

	/**
	 * @param future
	 *            the future to set
	 */
	public void setFuture(ScheduledFuture future) {
		this.future = future;
	}

	/**
	 * @param processId the processId to set
	 */
	public void setProcessId(String processId) {
		this.processId = processId;
	}

	/**
	 * @param globalProcessId the globalProcessId to set
	 */
	public void setGlobalProcessId(String globalProcessId) {
		this.globalProcessId = globalProcessId;
	}

	/**
	 * @param tagName the tag to set
	 */
	public void setTagName(String tagName) {
		this.tag = tagName;
	}

	/**
	 * @return the tag
	 */
	public String getTagName() {
		return tag;
	}

	/**
	 * @return the timeoutKey
	 */
	public String getTimeoutKey() {
		return timeoutKey;
	}

	/**
	 * @param startTime the startTime to set
	 */
	protected void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * @param timeoutKey the timeoutKey to set
	 */
	public void setTimeoutKey(String timeoutKey) {
		// Unlike initFieldsAndSetKey, this neither trims nor maps null to "" and does not
		// recompute the key.
		this.timeoutKey = timeoutKey;
	}



	public boolean isTransientTask() {
		return transientTask;
	}

	public void setTransientTask(boolean transientTask) {
		this.transientTask = transientTask;
	}

	public String toString() {
		return "key="+this.key+", startTime="+new Date(startTime)+", workflow="+workflowName+", module="+moduleName;
	}

	/**
	 * A cheap, consistent hash function.
	 *
	 * @param input
	 * @return a consistent hash of {@code input}.
	 */
	static public String sha1(String input) {
		StringBuffer sb = new StringBuffer();
		try {
			MessageDigest mDigest = MessageDigest.getInstance("SHA1");
			byte[] result = mDigest.digest(input.getBytes());
			for (int i = 0; i < result.length; i++) {
				sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
			}
		} catch (NoSuchAlgorithmException e) {
			//perhaps next time
		} catch (Throwable e) {
			//perhaps next time
		}
		return sb.toString();
	}

}
