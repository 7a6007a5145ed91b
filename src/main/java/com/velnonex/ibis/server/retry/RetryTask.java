/*
 * Abstract base for one pending retry of a workflow module. It holds the retry's identity
 * (workflow, module, tag and process ids), its retry counter, its start and next-start times, and
 * its future and scheduler. schedule and scheduleLocal put the task on an executor after its retry
 * interval and record nextStart, and only schedule also writes a log row. When run fires, it
 * either defers itself by one minute while the multi scheduler blocks it, or it removes its log
 * row and, if the subclass allows, builds processing data and hands it to conversion. Subclasses
 * supply the key, interval, retry limit, data streams and the removal and error handling.
 */
package com.velnonex.ibis.server.retry;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISMultiScheduler;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class RetryTask implements Runnable {

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(RetryTask.class);

	/**
	 * Set when the task is queued and set to null when run proceeds or the future is cancelled. A
	 * non-null value means a run is still pending.
	 */
	private ScheduledFuture scheduledFuture;
	private String workflowName;
	private String moduleName;
	private String moduleId;
	private String tag;
	/**
	 * Defaults to "0" so that getProcessIdLong can parse it when the no-argument constructor is
	 * used.
	 */
	private String processId = "0";
	private String globalPid;
	/**
	 * Starts at 1. RetryService.startNextRetry stops retrying once this reaches getRetryNumber.
	 */
	private int currentRetry = 1;
	private long startTime;
	/**
	 * Epoch milliseconds of the next planned run, derived from the future's remaining delay.
	 */
	private long nextStart;
	/**
	 * Both schedule() and scheduleLocal() assign this field. The blocked branch of run()
	 * reschedules on this field.
	 */
	private ScheduledThreadPoolExecutor scheduler;
	private boolean restartModule;


	public RetryTask(IBISPropertyHandler wfsp) {
		processId = wfsp.getProperty("ISProcessId");
		globalPid = wfsp.getProperty("ISGlobalProcessId");
    	tag = wfsp.getProperty("ISTagName");
	}

	protected RetryTask() {
		// nothing to do
	}

	@Override
	public void run() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("run:" + this.toString());
		}

		ProcessingData processingData = null;
		IBISMultiScheduler ibisMultiScheduler = IBISController.getInstance()
				.getSchedulerInstance();
		// When blocked, the task re-queues itself on the scheduler field for one minute, and
		// nextStart becomes about now + 60000. The log row is not rewritten here.
		if (ibisMultiScheduler.isBlocked(this)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("run: backup is currently running. Try retry again in 1 minute. "
						+ this.toString());
			}
			scheduledFuture = scheduler
					.schedule(this, 1, TimeUnit.MINUTES);

			nextStart = System.currentTimeMillis()
					+ scheduledFuture.getDelay(TimeUnit.MILLISECONDS);
		} else {
			// Clearing the future first makes cancelScheduledFuture return false from now on, so
			// RetryService.startRetryNow will not start this run a second time.
			scheduledFuture = null;
			deleteFromLogs();
			try {
				if (isRunAllowed()) {
					processingData = createProcessingData();
					processingData.getInputStreamCopy();
					ibisMultiScheduler.addConversion(processingData);
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("run: retry added to conversion "
								+ this.toString());
					}
				} else {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("run: run not allowed,  retry not added to conversion "
								+ this.toString());
					}
				}
			} catch (Exception ex) {
				// Errors are logged and not rethrown, so the executor thread goes on. The task is
				// not rescheduled here.
				Tracer.error("run:", ex);
			}
		}
	}

	protected abstract ProcessingData createProcessingData()
			throws IOException;


	protected abstract boolean isRunAllowed();
	
	public void deleteFromLogs() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("deleteLogs:");
		}
		IBISController.getInstance().getLoggerInstance().logsDAO
				.deleteRetry(getProcessIdLong(), this.getKey());
	}

	protected long getProcessIdLong() {
		// Throws NumberFormatException if the process id is not a decimal number.
		return Long.parseLong(this.getProcessId());
	}

	public String getProcessId() {
		return processId;
	}

	protected abstract String getKey();

	public void schedule(ScheduledThreadPoolExecutor scheduler) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("schedule: " + this.toString());
		}
		this.scheduler = scheduler;
		scheduledFuture = this.scheduler.schedule(this, this.getRetryIntervalInSeconds(),
				TimeUnit.SECONDS);
		// nextStart must be set before writeLogs, which stores it. For example, with a 30-second
		// interval, nextStart is about now + 30000.
		nextStart = System.currentTimeMillis()
				+ scheduledFuture.getDelay(TimeUnit.MILLISECONDS);
		
		writeLogs();
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("schedule: nextStart = " + new Date(nextStart));
		}
	}

	protected abstract int getRetryIntervalInSeconds();

	/**
	 * Unlike schedule(), this does not write logs.
	 */
	public void scheduleLocal(ScheduledThreadPoolExecutor scheduler) {
		int retryIntervalInSeconds = this.getRetryIntervalInSeconds();
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("scheduleLocal: retryIntervalInSeconds = " + retryIntervalInSeconds);
		}
		this.scheduler = scheduler;
		scheduledFuture = scheduler.schedule(this, retryIntervalInSeconds, TimeUnit.SECONDS);
		nextStart = System.currentTimeMillis() + scheduledFuture.getDelay(TimeUnit.MILLISECONDS);
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("scheduleLocal: nextStart = " + new Date(nextStart));
		}
	}
	
	public void writeLogs() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("writeLogs:");
		}
		// Any row for this process id and key is deleted before the new row is inserted.
		deleteFromLogs();
		IBISController.getInstance().getLoggerInstance().logsDAO.insertRetry(
				this.getGlobalPid(), this.getProcessIdLong(), this.getWorkflowName(),
				this.getModuleNameAndId(), this.getTag(), this.getStartTime(),
				this.getNextStart(), this.getCurrentRetry(), this.getKey(),
				this.getInputDataSize(), getUserName(), getWfsp());
	}
    
    protected String getUserName() {
    	return getWorkflowData().getUser();
    }
	
	protected abstract long getInputDataSize();

	public abstract IBISPropertyHandler getWfsp();

	public abstract void startNextRetry(ScheduledThreadPoolExecutor scheduler);

	public abstract void remove();

	public String getModuleNameAndId() {
		// Uses the raw fields. For example, module "Send" with id "7" gives "Send(7)".
		return moduleName + "(" + moduleId + ")";
	}

	public String getModuleName() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getModuleName: moduleName = " + moduleName);
		}
		// Returns "" rather than the raw value when StringUtil.isNotSet reports the field unset,
		// so RetryService can call equals on the result.
		return (StringUtil.isNotSet(moduleName)) ? "" : moduleName;
	}

	public String getWorkflowName() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getWorkflowName: workflowName = " + workflowName);
		}
		return (StringUtil.isNotSet(workflowName)) ? "" : workflowName;
	}

	public boolean cancelScheduledFuture() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("cancelScheduledFuture:");
		}
		// Returns true only when a pending future was held, and then clears it.
		if (scheduledFuture != null) {
			scheduledFuture.cancel(false);
			scheduledFuture = null;
			return true;
		}
		return false;
	}

	public String getUser() {
		return getWorkflowData().getUser();
	}

	public WorkflowData getWorkflowData() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getWorkflowData: workflowName = " + workflowName
					+ ", tag = " + tag);
		}
		WorkflowData workflowData = null;

		IBISWorkflowEngine engine = IBISController.getInstance()
				.getWorkflowEngine();
		ModelDataFacade modelDataFacade = ServerComponentRegistry
				.getInstance().getDataFacade().getModelDataFacade();
		// With an engine, the tag-specific workflow is tried first and then the plain workflow
		// name. Without an engine, the model data facade is asked only when a workflow name is
		// set. Otherwise the result is null.
		if (engine != null) {
			if (tag != null) {
				workflowData = engine.getWorkflowDataForTag(workflowName, tag);
			}
			if (workflowData == null) {
				workflowData = engine.getWorkflowData(workflowName);
			}
		} else {
			if (StringUtil.isSet(workflowName)) {
				workflowData = modelDataFacade
						.getWorkflowData(new WorkflowName(workflowName));
			}
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getWorkflowData: workflowData = " + workflowData);
		}
		return workflowData;
	}

	public WorkflowModuleData getModuleData() {
		return this.getModuleData(getWorkflowData());
	}

	public WorkflowModuleData getModuleData(WorkflowData workflowData) {
		WorkflowModuleData module = null;
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getModuleData: moduleName = " + moduleName
					+ ", moduleId = " + moduleId);
		}
		module = IBISWorkflowEngine
				.getCompleteModuleDataForWorkflowWithFirstModuleFallback(
						workflowData, moduleName, moduleId);

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getModuleData: module = " + module);
		}

		return module;
	}
	
	public abstract boolean updateModule(WorkflowModuleData module,
			WorkflowData workflowData,
			ScheduledThreadPoolExecutor scheduler);

	public String getGlobalPid() {
		return globalPid;
	}

	public String getTag() {
		return tag;
	}

	public int getCurrentRetry() {
		return currentRetry;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getNextStart() {
		return nextStart;
	}

	public String getModuleId() {
		// The id is resolved lazily from the module data and cached. If no module is found it
		// stays null, and the lookup is repeated on the next call.
		if (moduleId == null) {
			WorkflowModuleData mData = getModuleData();
			if (mData != null) {
				moduleId = mData.getModuleId();
			}
		}
		return moduleId;
	}

	public void setCurrentRetry(int currentRetry) {
		this.currentRetry = currentRetry;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setGlobalPid(String globalPid) {
		this.globalPid = globalPid;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setNextStart(long nextStart) {
		this.nextStart = nextStart;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public void setWorkflowName(String workflowName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("setWorkflowName: workflowName = " + workflowName);
		}
		this.workflowName = workflowName;
	}

	public ScheduledFuture getScheduledFuture() {
		return scheduledFuture;
	}

	public void setScheduledFuture(ScheduledFuture scheduledFuture) {
		this.scheduledFuture = scheduledFuture;
	}

	public abstract void moveToError();

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;
	
	protected abstract int getRetryNumber();

  /**
   * Used in the debug messages of this class and RetryService.
   */
  public String toString() {
  	return "processId=" + processId
      + ", module=" + moduleName
      + ", workflow=" + workflowName
  	  + ", currentRetry=" + currentRetry;
  }

	public abstract long getInputStreamLength(ExecutionDataFacade executionDataFacade) throws IOException;

	public abstract void setWfsp(IBISPropertyHandler wfsp, ExecutionDataFacade executionDataFacade);

	/**
	 * Only stored and returned here.
	 */
	public boolean isRestartModule() {
		return restartModule;
	}

	public void setRestartModule(boolean restartModule) {
		this.restartModule = restartModule;
	}


}
