/*
 * Represents one retry of a workflow module as a small XML record, with its input data and
 * variables stored separately in the execution data facade under a unique key. A task is built
 * either from module and workflow data, using a given key or one from Misc.guid(), or by reading
 * back the XML that writeTo produces. Scheduling registers the task with the job data facade under
 * a cache key made of the current retry count and the key, and isRunAllowed returns the result of
 * removing that same entry. The interval and retry number start at -1 and are filled from the
 * module data the first time they are asked for.
 */
package com.velnonex.ibis.server.retry;

import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.xml.IBISXMLStreamReader;
import com.velnonex.ibis.utils.xml.IBISXMLStreamWriter;
import com.velnonex.ibis.utils.xml.StAXUtils;
import com.velnonex.ibis.xsltext.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.output.CountingOutputStream;

public class RetryTaskCache extends RetryTask {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(RetryTaskCache.class);
	
	private String keyUnique;
	private int retryInterval = -1;		//in seconds, -1 indicates initial state
	/**
	 * Stays -1 until getRetryNumber fills it; writeTo does not persist it, so a task read back
	 * from a stream always resolves it again from module data.
	 */
	private int retryNumber = -1;
	
	/**
	 * Leaves the key null and both counters at -1.
	 */
	RetryTaskCache() {}
	
	public RetryTaskCache(WorkflowModuleData module, WorkflowData workflow, IBISPropertyHandler wfsp) throws IOException {
		this(module, workflow, wfsp, -1, -1);
	}
	
	public RetryTaskCache(WorkflowModuleData module, WorkflowData workflow, IBISPropertyHandler wfsp, int retryIntervalFromMpH, int retryNumberFrompH) throws IOException{
		// Passing -1 for either value defers it to getRetryIntervalInSeconds or getRetryNumber.
		this(module, workflow, wfsp, Misc.guid(), retryIntervalFromMpH, retryNumberFrompH);
	}
	
	/**
	 * Process id, global pid, tag and current retry are not set here and keep the base class
	 * values.
	 */
	public RetryTaskCache(WorkflowModuleData module, WorkflowData workflow, IBISPropertyHandler wfsp, String keyUnique, int retryIntervalFromMpH, int retryNumberFrompH) throws IOException{
		super(wfsp);
		if (Tracer.isDebugEnabled()){
			Tracer.debug("RetryTask: module="+module+", workflow = " + workflow);
		}	
		this.keyUnique = keyUnique;
		this.retryNumber = retryNumberFrompH;
		this.retryInterval = retryIntervalFromMpH;
		setModuleName(module.getModuleName());
		setModuleId(module.getModuleId());
		setWorkflowName(workflow.getWorkflowName());
		setStartTime(System.currentTimeMillis());
		// With an interval of 30 the next start is 30000 ms after the start time.
		setNextStart(getStartTime() + retryInterval * 1000);	//retryInterval in seconds == n start
	}
	
	/**
	 * Fields not present in the stream, including retryNumber, keep their initial values.
	 */
	public RetryTaskCache(InputStream in) throws IOException{
		if (Tracer.isDebugEnabled()){
			Tracer.debug("RetryTask: inputStream");
		}
		readFrom(in);
	}
	
	private void readFrom(InputStream in) throws IOException {
		if (Tracer.isDebugEnabled()){
			Tracer.debug("readFrom: constructor inputStream");
		}
		HashMap<String, String> map = new HashMap<String, String>();
		try{
			IBISXMLStreamReader reader = new IBISXMLStreamReader(in);
			// Flattens the document: each element other than the two wrappers is stored by its
			// local name with its text, and a repeated name overwrites the earlier value.
			while(reader.hasNext()){
				if (reader.next() == XMLStreamReader.START_ELEMENT){
					String name = reader.getLocalName();
					if (name.equals("is_retry") || name.equals("retry")){
						continue;
					}
					map.put(name, reader.getElementText());
				}
			}
		}catch(XMLStreamException ex){
			Tracer.error("readFrom:", ex);
			// Only XML errors are wrapped here; malformed numbers fail later in fromMap.
			throw new IOException("given inputStream contains corrupted TransactionData", ex);
		}
		fromMap(map);
	}
	
	private void fromMap(HashMap<String, String> map) {
		if (Tracer.isDebugEnabled()){
			Tracer.debug("fromMap: timeoutMap = " + map);
		}
		// st and ne are required, since Long.parseLong throws NumberFormatException on a missing
		// value; the string fields simply become null when absent.
		setStartTime(Long.parseLong(map.get("st")));
		setNextStart(Long.parseLong(map.get("ne")));
		setTag(map.get("t"));
		keyUnique = map.get("k");
		setWorkflowName(map.get("w"));
		setModuleName(map.get("m"));
		setModuleId(map.get("mid"));
		setProcessId(map.get("p"));
		setGlobalPid(map.get("g"));
		// r and cr are optional; without them the interval stays -1 and the current retry keeps
		// the base class value.
		if (map.containsKey("r")){
			retryInterval = Integer.parseInt(map.get("r"));
		}
		
		if (map.containsKey("cr")){
			setCurrentRetry(Integer.parseInt(map.get("cr")));
		}
		
	}
	
	/**
	 * Writes the same element names that fromMap reads and returns the byte count that
	 * CountingOutputStream reports, narrowed to int.
	 */
	public int writeTo(OutputStream os) throws IOException{
		boolean writeSuccessful = true;
		IBISXMLStreamWriter writer = null;
		try{
			CountingOutputStream cos = new CountingOutputStream(os);
			writer = new IBISXMLStreamWriter( new OutputStreamWriter(cos, "UTF-8"));
	
			writer.writeStartDocument();
			
			writer.writeStartElement("is_retry");
			writer.writeAttribute("version", "1.0");
			writer.writeStartElement("retry");
			writer.writeElement("p", getProcessId());
			writer.writeElement("g", getGlobalPid());
			writer.writeElement("w", getWorkflowName());
			writer.writeElement("m", getModuleName());
			writer.writeElement("k", keyUnique);
			writer.writeElement("mid", getModuleId());
			writer.writeElement("st", Long.toString(getStartTime()));
			writer.writeElement("ne", Long.toString(getNextStart()));
			writer.writeElement("r", Integer.toString(retryInterval));
			writer.writeElement("cr", Integer.toString(getCurrentRetry()));
			// A null tag is left out, which fromMap turns back into null.
			if (getTag() != null){
				writer.writeElement("t", getTag());				
			}
			writer.writeEndDocument();
			return (int) cos.getByteCount();
		} catch (XMLStreamException xe) {
			writeSuccessful = false;
			throw new IOException(xe);
		} finally {
			// After an XML failure the writer is closed quietly, so a close error cannot replace
			// the IOException already being thrown.
			if (writeSuccessful) {
				StAXUtils.closeWriterThrowingIOEx(writer);
			} else {
				StAXUtils.closeWriterQuietly(writer);
			}
		}
	}

	@Override
	protected ProcessingData createProcessingData() throws IOException {
		if (Tracer.isDebugEnabled()){
			Tracer.debug("createProcessingData:");
		}
		WorkflowData workflowData = getWorkflowData();
		// Input stream and variables are fetched fresh from the facade by keyUnique, not taken
		// from memory.
		return new ProcessingData(
				workflowData,
				getModuleData(workflowData),
				getProcessId(),
				getInputStream(), 
				getWfsp(), 
				getCurrentRetry(), 
				getKey(),
				isRestartModule());
	}

	@Override
	public InputStream getInputStream () throws IOException {
		// Stored under keyUnique rather than the cache key, so the data stays reachable as the
		// retry count changes.
		return IBISCore.getAACExecutionDataFacade().getRetryInputStream(keyUnique);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return IBISCore.getAACExecutionDataFacade().getRetryOutputStream(keyUnique);
	}
	
	@Override
	protected boolean isRunAllowed() {
		if (Tracer.isDebugEnabled()){
			Tracer.debug("isRunAllowed:");
		}
		// Uses the cache key, so the current retry must equal the value it had when schedule
		// registered the task.
		return IBISCore.getAACJobDataFacade().removeRetry(getCacheKey());
	}

	@Override
	public String toString(){
		return super.toString() + ", keyUnique=" + keyUnique;
	}

	@Override
	public long getInputStreamLength(ExecutionDataFacade executionDataFacade) throws IOException {
		return executionDataFacade.getRetryStreamSize(keyUnique);
	}

	@Override
	public void setWfsp(IBISPropertyHandler wfsp, ExecutionDataFacade executionDataFacade) {
		try {
			// Failures are only logged; the caller is not told the variables were not stored.
			executionDataFacade.setRetryVariables(keyUnique, wfsp);
		} catch (IOException e) {
			Tracer.error("error setting retry variables", e);
		}
	}

	@Override
	public String getKey() {
		return keyUnique;
	}
	
	/**
	 * Only changes which stored stream and variables this task addresses; nothing already stored
	 * is moved.
	 */
	public void setKey(String keyUnique) {
		this.keyUnique = keyUnique;
	}

	@Override
	public void schedule(ScheduledThreadPoolExecutor scheduler){
		super.schedule(scheduler);
		// Registration happens after base scheduling, under the cache key for the current retry
		// count.
		IBISCore.getAACJobDataFacade().addRetry(this);
	}
	@Override 
	protected int getRetryIntervalInSeconds() {
		if (Tracer.isDebugEnabled()){
			Tracer.debug("getRetryIntervalInSeconds: retryInterval = " + retryInterval);
		}
		// Lazily resolved once, e.g. module interval 60 replaces -1 and later calls return 60
		// without a lookup.
		if (retryInterval == -1){
			WorkflowModuleData moduleData = getModuleData();
			retryInterval = moduleData.getRetryInterval();
			if (Tracer.isDebugEnabled()){
				Tracer.debug("getRetryIntervalInSeconds: after set retryInterval = " + retryInterval);
			}
		}
		return retryInterval;
	}

	@Override
	protected long getInputDataSize() {
		try {
			return getInputStreamLength(ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade());
		} catch (IOException ex) {
			Tracer.error("getInputDataSize: ignore", ex);
			// A size that cannot be read is reported as 0.
			return 0;
		}
	}

	@Override
	public IBISPropertyHandler getWfsp() {
		try {
			return IBISCore.getAACExecutionDataFacade().getRetryVariables(keyUnique);
		} catch (IOException ex) {
			Tracer.error("getWfsp:", ex);
			// On a read failure an empty handler is returned instead of an error.
			return new IBISPropertyHandler();
		}
	}

	@Override
	public void startNextRetry(ScheduledThreadPoolExecutor scheduler) {
		if (Tracer.isDebugEnabled()){
			Tracer.debug("startNextRetry: " + toString());
		}
		// Incrementing first means schedule registers the new count, e.g. key "abc" at retry 2
		// becomes "3_abc".
		setCurrentRetry(getCurrentRetry() + 1);
		schedule(scheduler);
	}

	@Override
	public void remove() {
		if (Tracer.isDebugEnabled()){
			Tracer.debug("remove: " + toString());
		}
		cancelScheduledFuture();
		// -1 marks a task already removed, so a second call only cancels the future and leaves the
		// facades alone.
		if (getCurrentRetry() != -1){
			IBISCore.getAACJobDataFacade().removeRetry(getCacheKey());
			IBISCore.getAACExecutionDataFacade().removeRetryStream(keyUnique);
			IBISCore.getAACExecutionDataFacade().removeRetryVariables(keyUnique);
		}
		setCurrentRetry(-1);
	}

	public String getCacheKey() {
		return getCurrentRetry() + "_" + getKey();
	}
	
	@Override
	public boolean updateModule(
							WorkflowModuleData newModule, 
							WorkflowData newWorkflow, 
							ScheduledThreadPoolExecutor scheduler) {
		// Resolved first so that a -1 interval does not look like a change below.
		int retryIntervalInSeconds = getRetryIntervalInSeconds();
		
		if (Tracer.isDebugEnabled()){
			Tracer.debug("updateModule: newModule.getRetryNumber = " + newModule.getRetryNumber() 
					+ ", currentRetry = " + getCurrentRetry() 
					+ ", moduleData.getRetryNumber() = " + getModuleData().getRetryNumber()
					+ ", newModule.getRetryInterval() = " + newModule.getRetryInterval()
					+ ", moduleData.getRetryInterval() = " + retryIntervalInSeconds );
		}
		// Returns true when the module is inactive, has retries turned off, or allows fewer
		// retries than already done; otherwise the task takes the new settings and returns false.
		if ((!newModule.getIsActive()) 
				|| (newModule.getRetryNumber() == 0) 
				|| (newModule.getRetryNumber() < getCurrentRetry())){
			Tracer.debug("updateModule: return true");
			return true;
		}
		setWorkflowName(newWorkflow.getWorkflowName());
		
		if (newModule.getRetryInterval() != retryIntervalInSeconds 
				&& (getScheduledFuture() != null)){
			
			long restDelay = getScheduledFuture().getDelay(TimeUnit.MILLISECONDS);
			Tracer.debugf("updateModule: restDelay = %s", restDelay);
			if (restDelay > 0){
				// Shifts the remaining wait by the interval change: old 60 s, new 30 s and 45000
				// ms left gives 15000 ms, while new 10 s with 20000 ms left gives -30000, which is
				// clamped to 0.
				long delay = (newModule.getRetryInterval() 
										- retryIntervalInSeconds) * 1000 + restDelay;
				// Only a cancel that succeeds leads to rescheduling; otherwise the original timing
				// stands.
				if (getScheduledFuture().cancel(false)){
					setScheduledFuture(scheduler.schedule(this, 
								delay < 0 ? 0 : delay, 
										TimeUnit.MILLISECONDS));	
					if (delay > 0){
						writeLogs();
					}
				}
			}
		}
		setModuleName(newModule.getModuleName());	
		// Updated even when nothing was rescheduled, so later runs use the new interval.
		retryInterval = newModule.getRetryInterval();
		setModuleId(newModule.getModuleId());
		Tracer.debug("updateModule: return false");
		return false;
	}

	@Override
	public void moveToError() {
	}
	@Override
	public int getRetryNumber(){
		Tracer.debugf("getRetryIntervalInSeconds: retryInterval = %s", retryNumber);
		// Resolved lazily in the same way as the interval.
		if (retryNumber == -1){
			WorkflowModuleData moduleData = getModuleData();
			retryNumber = moduleData.getRetryNumber();
			Tracer.debugf("getRetryIntervalInSeconds: after set retryInterval = %s", retryNumber);
		}
		return retryNumber;
	}
}
