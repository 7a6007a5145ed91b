/*
 * Keeps in-memory retry tasks by key and runs them on a three-thread scheduled pool. The
 * constructor creates the pool and map and registers two listeners. Switching cluster maintenance
 * mode on deletes all retry log rows. Switching local maintenance mode on stops the pool and
 * recreates it empty, and switching it off reloads stored retries through init. Callers must call
 * init to load stored retries. The other public methods add, advance, run, reschedule or drop
 * tasks by key, process id, module or workflow, always through the shared map and the current
 * scheduler.
 */
package com.velnonex.ibis.server.retry;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.cluster.NodeConfigurationChangeListener;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.concurrent.NamedThreadFactory;
import com.velnonex.ibis.utils.property.type.BooleanProperty;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RetryService {
    private static final IBISTracer Tracer =  IBISTracer.getTracer(RetryService.class);
    
    /**
     * Created by createScheduler and set to null by stop; every task scheduled by this service
     * runs on it.
     */
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * Maps each task's getKey value to the task; putting a task whose key is already present
     * replaces the earlier entry. stop sets this to null and createScheduler recreates it.
     */
    private ConcurrentHashMap<String, RetryTask> retries = new ConcurrentHashMap<String, RetryTask>();

    /**
     * Core thread count of the scheduler.
     */
    private static final int RETRY_SERVICE_POOL_SIZE = 3;
        
    public RetryService() {
    	Tracer.debug("CronJobService: constructorStart");
		createScheduler();

		ServerConfiguration.addPropertyChangeListener(ServerConfiguration.ServerMaintenanceMode.getName(), new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// This listener casts the new value straight to BooleanProperty, unlike the local
				// listener below, which also accepts a plain Boolean. Turning the mode off does
				// nothing here.
				boolean clusterMaintenanceMode = ((BooleanProperty) evt.getNewValue()).getBoolean();
				if (clusterMaintenanceMode) {
					
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("propertyChange: after change of clusterMaintenanceMode = " + clusterMaintenanceMode 
								+ ": delete all retries");
					}
					
					IBISController.getInstance().getLoggerInstance().logsDAO.deleteAllRetry();
				}
			}
		});
		
		IBISController.getNodeConfiguration().addNodeConfigurationChangeListener(NodeConfiguration.LOCAL_MAINTENANCE_MODE.getName(), new NodeConfigurationChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				
				Tracer.debug("propertyChange of 'LocalMaintenanceMode' nodeConfiguration property");
				
				Boolean newPropertyValue = evt.getNewValue() instanceof BooleanProperty ? ((BooleanProperty) evt.getNewValue()).booleanValue() : ((Boolean) evt.getNewValue()).booleanValue();
				
				localMaintenanceModeUpdated(newPropertyValue);
			}
		});
		
    }

	/**
	 * Creates only what is null, so calling it again keeps the existing map and pool. It is
	 * synchronized so two callers cannot both create a pool.
	 */
	private synchronized void createScheduler() {
    	Tracer.debug("createScheduler:");
    	
    	if (retries == null) {
        	Tracer.debug("createScheduler: new retries");
    		retries = new ConcurrentHashMap<String, RetryTask>();
    	}
    	
    	
    	if (scheduler == null) {
        	Tracer.debug("createScheduler: new scheduler");
    		scheduler =  new ScheduledThreadPoolExecutor(RETRY_SERVICE_POOL_SIZE, new NamedThreadFactory("Retry"));
    	}
	}
	
	private void localMaintenanceModeUpdated(Boolean newPropertyValue) {
		
		Tracer.debugf("propertyChange: localMaintenanceMode = %s", newPropertyValue);
		
		// stop sets both fields to null, so createScheduler must follow it to leave the service
		// with an empty map and a fresh pool.
		if (newPropertyValue) {
			stop();
			createScheduler();
		} else {
			init();
		}
		
		Tracer.debugf("propertyChange: after change (localMaintenanceMode = %s)", newPropertyValue);
	}

    public void init(){

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("init:");
		}
    	
    	initCache();
    }
    
    /**
     * Each stored task is registered, scheduled and has its log row rewritten with the possibly
     * updated nextStart. A null entry is skipped.
     */
    private void initCache() {
		boolean debug = Tracer.isDebugEnabled();
    	
    	if (debug) {
        	Tracer.debug("initCache:");
    	}

    	for (RetryTaskCache retryTaskCache : IBISCore.getAACJobDataFacade().getRetries()) {
			if (retryTaskCache == null) {
				continue;
			}
	    	if (debug) {
	        	Tracer.debug("initCache: retryTaskCache = " + retryTaskCache);
	    	}
	    	retries.put(retryTaskCache.getKey(), retryTaskCache);
	    	
	    	long delay = retryTaskCache.getNextStart() - System.currentTimeMillis();
	    	// An overdue task is not run at once but pushed one full interval ahead. For example,
	    	// if nextStart was 5 s ago and the interval is 60 s, the delay becomes 60000 ms and
	    	// nextStart becomes now + 60000.
	    	if (delay < 0) {
	    		delay = retryTaskCache.getRetryIntervalInSeconds() * 1000;
	    		retryTaskCache.setNextStart(System.currentTimeMillis() + delay);
	    	}

	    	scheduler.schedule(retryTaskCache, delay, TimeUnit.MILLISECONDS);
	    	
	    	retryTaskCache.deleteFromLogs();
	    	retryTaskCache.writeLogs();
    	}
	}

	public void stop(){
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("stop:");
		}
    	// shutdownNow drops queued retries and interrupts running ones. The wait is capped at 10
    	// seconds, and an interrupt is only logged. Log rows are not touched, so dropped tasks
    	// stay stored.
    	scheduler.shutdownNow();
    	try {
    		scheduler.awaitTermination(10, TimeUnit.SECONDS);
    	} catch (InterruptedException e) {
    		Tracer.error("Could not correctly shutdown retry service", e);
    	}
    	scheduler = null;
    	retries = null;
        Tracer.debug("RetryService stopped");
    }

    /**
     * The task's schedule method delays it by its retry interval and writes its log row.
     */
    public void startRetry(RetryTask retryTask) {
    	if (Tracer.isDebugEnabled()) {
        	Tracer.debug("startRetry: retryTask = " + retryTask);
        }
    	retries.put(retryTask.getKey(), retryTask);
    	retryTask.schedule(scheduler);
    }

	
	/**
	 * Returns false both for an unknown key and for a task that has used up its retries. For
	 * example, with getRetryNumber 3 and getCurrentRetry 3, the task is dropped from the map,
	 * remove is called, and the result is false. Otherwise the task advances itself on the current
	 * scheduler.
	 */
	public boolean startNextRetry(String key) {
    	if (Tracer.isDebugEnabled()) {
        	Tracer.debug("startNextRetry: key = " + key);
        }
		RetryTask retryTask = retries.get(key);
		if (retryTask != null) {
	    	if (Tracer.isDebugEnabled()) {
	        	Tracer.debug("startNextRetry: retryTask = " + retryTask);
	        }
			int retryNumber = retryTask.getRetryNumber();
			if (retryTask.getCurrentRetry() >= retryNumber) {
		    	if (Tracer.isDebugEnabled()) {
		        	Tracer.debug("startNextRetry: no more retry, return false, key = " + key);
		        }
				retries.remove(key);				
				retryTask.remove();
				
				return false;
			}
			retryTask.startNextRetry(scheduler);
			
			return true;
		}
	
		return false;
	}
	
	/**
	 * An unknown key does nothing. The log row is deleted only when asked, and remove is always
	 * called for a task that was found.
	 */
	public void removeRetry(String key, boolean deleteFromLogs) {
    	if (Tracer.isDebugEnabled()) {
        	Tracer.debug("removeRetry: key = " + key);
        }
    	
		RetryTask retryTask = retries.remove(key);
		if (retryTask != null) {
			if (deleteFromLogs) {
				retryTask.deleteFromLogs();
			}
			retryTask.remove();
		}
	}
	
	public void removeProcess(String processId) {
    	if (Tracer.isDebugEnabled()) {
        	Tracer.debug("removeRetry: processId = " + processId);
        }

    	// Keys are gathered first, so removals happen after the scan of the map's values.
    	List<String> keys = new LinkedList<String>(); 
    	
    	for (RetryTask retryTask : retries.values()) {
    		if (processId.equals(retryTask.getProcessId())) {
    			keys.add(retryTask.getKey());
    		}
		}
    	
    	for (String key : keys) {
    		this.removeRetry(key, true);
		}
	}

	/** updates the retries of the given module; tasks whose update reports failure are moved to error */
	public void updateModule(WorkflowModuleData module,
			WorkflowData workflowData) {
    	if (Tracer.isDebugEnabled()) {
        	Tracer.debug("updateModule: module = " + module
        			+ ", workflow = " + workflowData);
        }
		// Tasks are matched by module name only, not by module id. Flagged tasks are collected and
		// then moved to error and dropped from the map after the scan.
		List<RetryTask> toDelete = new LinkedList<RetryTask>();
		String moduleName = module.getModuleName();
    	for (RetryTask retryTask : retries.values()) {
    		if (moduleName.equals(retryTask.getModuleName())) {
    	    	if (retryTask.updateModule(module, workflowData, scheduler)) {
    	    		toDelete.add(retryTask);
    	    	}
    		}
    	}
    	for (RetryTask task : toDelete) {
    		task.moveToError();
    		retries.remove(task.getKey());
    	}
	}

	
	public void startRetryNow(String key) {
    	if (Tracer.isDebugEnabled()) {
        	Tracer.debug("startRetryNow: key " + key);
        }
		RetryTask retryTask = retries.get(key);
		if (retryTask != null) {
			// The task runs on the caller's thread only if a pending future was cancelled. A task
			// whose run has already started has a null future, so it is not run twice.
			// cancel(false) does not interrupt a run in progress.
			if (retryTask.cancelScheduledFuture()) {
				retryTask.run();				
			}
		}
	}

	/** registers the task and schedules it on the local scheduler without writing logs */
	public void scheduleLocal(RetryTaskCache retryTask) {
    	if (Tracer.isDebugEnabled()) {
        	Tracer.debug("scheduleLocal: " + retryTask);
        }
    	
    	retries.put(retryTask.getKey(), retryTask);
    	retryTask.scheduleLocal(scheduler);
	}

	/** removes the task from the local scheduler without touching the logs */
	public boolean removeLocal(String key) {
    	if (Tracer.isDebugEnabled()) {
        	Tracer.debug("removeTask: key = " + key);
        }
		RetryTask retryTask = retries.remove(key);
		if (retryTask != null) {
			// Cancelling the future and removing the task from the pool's queue keeps it from
			// firing later. The return value tells whether the key was known.
			retryTask.cancelScheduledFuture();
			scheduler.remove(retryTask);
		}
		return retryTask != null;
	}

	public RetryTask getRetryTask(String key) {		
		return retries.get(key);
	}

	public void updateWorkflowName(String oldWorkflowName, String newWorkflowName) {
    	if (Tracer.isDebugEnabled()) {
        	Tracer.debug("updateWorkflowName: workflowName = " + oldWorkflowName
        			+ ", newWorkflowName = " + newWorkflowName);
        }
    	
    	// Guards against the null map left by stop. Renaming changes only in-memory tasks, and log
    	// rows keep the old name.
    	if (retries != null) {
	    	for (RetryTask retryTask :retries.values()) {
	        	if (Tracer.isDebugEnabled()) {
	            	Tracer.debug("updateWorkflowName: retryTask = " + retryTask);
	            }
	        	if (oldWorkflowName.equals(retryTask.getWorkflowName())) {
	        		retryTask.setWorkflowName(newWorkflowName);
	        	}
	    	}
    	}
	}

	public void updateWorkflow(WorkflowData newWorkflow) {
		// Only modules whose plugin group is "System Connector" have their retries updated.
		for (WorkflowModuleData wfModuleData : newWorkflow.getModuleList()) {
			
    		if (this.isSystemConnector(wfModuleData)) {
				updateModule(wfModuleData, newWorkflow);
			}
		}
	}
    
    private boolean isSystemConnector(WorkflowModuleData workflowModuleData) {
    	String pluginGroup = ServerComponentRegistry.getInstance().getPluginEngine().getPluginGroup(workflowModuleData.getPluginName());
		return pluginGroup.equals("System Connector");
    }
}
