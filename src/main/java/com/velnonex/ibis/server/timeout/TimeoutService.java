/*
 * Keeps an in-memory map of pending timeout tasks keyed by task key and runs each task on a
 * two-thread scheduled executor once its delay expires. startTimeOut builds a task and skips keys
 * already in the map. startTimeout then either schedules it locally only (transient) or first
 * registers it with the AAC job data facade and schedules only if the facade accepts it.
 * initTimeouts reschedules the facade's cached timeouts, and remove and stopTimeout cancel and
 * unschedule them, with stopTimeout also deleting the facade entry. A listener on local
 * maintenance mode drains TimeoutTask's maintenance queue into the executor when the mode turns
 * off.
 */
package com.velnonex.ibis.server.timeout;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.cluster.NodeConfigurationChangeListener;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;

import java.beans.PropertyChangeEvent;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class TimeoutService {
    
    private static final IBISTracer Tracer = IBISTracer.getTracer(TimeoutService.class);
    
    /**
     * Static, so thread numbering continues across every TimeoutService created in the JVM: the
     * first scheduler's threads are Timeout-1 and Timeout-2, and a second scheduler's start at
     * Timeout-3.
     */
    private static int threadCounter = 1;
    
    /**
     * The local registry of scheduled tasks, keyed by TimeoutTask.getKey(); schedule and remove
     * keep it in step with the executor. The lookups in stopTimeoutProcessId, getNextStart and the
     * update methods read only this map, not the facade.
     */
    private final ConcurrentHashMap<String, TimeoutTask> timeoutTasks;
    
    private final ScheduledThreadPoolExecutor scheduler;

    public TimeoutService() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("TimeoutService: constructor");
        }
        timeoutTasks = new ConcurrentHashMap<>();
        TimeoutTask.setTimeoutService(this);
        // Two core threads, so at most two timeouts run at once and other due tasks wait in the
        // executor's delay queue.
        scheduler = new ScheduledThreadPoolExecutor(2, new ThreadFactory() {
            
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "Timeout-" + (threadCounter++));
            }
        });
        IBISController.getNodeConfiguration().addNodeConfigurationChangeListener(NodeConfiguration.LOCAL_MAINTENANCE_MODE.getName(), new NodeConfigurationChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                Tracer.debug("propertyChange of 'LocalMaintenanceMode' nodeConfiguration property");
                // The new value may arrive as a BooleanProperty or a plain Boolean; any other type
                // throws ClassCastException, and a null value throws NullPointerException when
                // unboxed.
                Boolean newPropertyValue = evt.getNewValue() instanceof BooleanProperty ? ((BooleanProperty)evt.getNewValue()).booleanValue() : ((Boolean)evt.getNewValue()).booleanValue();
                localMaintenanceModeUpdated(newPropertyValue);
            }});
    }

    public void initTimeouts() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("initTimeouts:");
        }
        try {
            // Each cached timeout from the facade is scheduled locally, and null entries are
            // skipped.
            for (TimeoutTask timeoutTask : IBISCore.getAACJobDataFacade().getTimeoutCacheValues()) {
                if (timeoutTask != null) {
                    // Delays are in milliseconds, matching schedule's TimeUnit.MILLISECONDS. A
                    // task due within ten seconds or already overdue, for example with a delay of
                    // 3000, has its start reset to now + 10000 ms before it is scheduled.
                    if (timeoutTask.getDelay() <= 10000) {
                        long newStartTime = System.currentTimeMillis()+10000L; //ten seconds gap
                        timeoutTask.setStartTime(newStartTime);
                    }
                    schedule(timeoutTask);
                }
            }
        }
        catch (Throwable t) {
            Tracer.error("initTimeouts: ignore, ", t);
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("initTimeouts: done");
        }
    }

    private void localMaintenanceModeUpdated(Boolean newPropertyValue) {
        // Only a switch to false (maintenance off) drains the queue; switching maintenance on does
        // nothing here.
        if (newPropertyValue == false) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("propertyChange: start execute maintenance timeout task, maintenanceTimeoutsQueue.size = " + TimeoutTask.maintenanceTimeoutsQueue.size());
            }
            TimeoutTask task;
            // Queued tasks are submitted with execute, so they run as soon as a thread is free
            // regardless of their original delay; polling continues until the queue is empty.
            while ((task = TimeoutTask.maintenanceTimeoutsQueue.poll()) != null) {
                scheduler.execute(task);
            }
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("propertyChange: after maintenanceMode = " + newPropertyValue);
        }
    }
    
    public void startTimeOut(WorkflowData workflow, WorkflowModuleData module, String processId, Date startTime, String globalProcessId, String timeoutKey, boolean createTransientTask, String tagName) {
        boolean debug = Tracer.isDebugEnabled();
        String workflowName = workflow.getWorkflowName();
        String moduleName = module.getModuleName();
        String moduleId = module.getModuleId();
        if (debug) {
            Tracer.debug("startTimeOut: workflowName = "+workflowName + ", moduleName = " + moduleName + ", timeoutKey = "+timeoutKey + ", timeout will start at: " + TimestampValidatorUtil.getDateFormatted(startTime));
        }
        TimeoutTask task = new TimeoutTask(workflowName, moduleName, moduleId, processId, globalProcessId, timeoutKey, startTime.getTime(), tagName);
        if (debug) {
            Tracer.debug("startTimeOut: key = "+task.getKey());
        }
        // The duplicate check looks only at this node's map; for non-transient tasks, the facade's
        // addTimeout performs a second check in startTimeout.
        if (timeoutTasks.containsKey(task.getKey())) {
            if (debug) {
                Tracer.debug("startTimeOut: timeoutTaskList already contains key, timeout not started, return");
            }
            return;
        }

        startTimeout(task, createTransientTask);
    }

    public void startTimeout(TimeoutTask task, boolean createTransientTask) {
        // Transient tasks are never passed to addTimeout, so they exist only in this node's map
        // and executor.
        if (createTransientTask) {
            Tracer.debug("startTimeOut: createTransientTask is true - schedule task only on local node");
            task.setTransientTask(true);
            this.schedule(task);
        } else {
            // A false result from addTimeout means the facade rejected the key, and the task is
            // then not scheduled here.
            if(IBISCore.getAACJobDataFacade().addTimeout(task))
                this.schedule(task);
            else
                Tracer.debug("startTimeOut: AAC timeoutTaskList already contains key, timeout not started, return");
        }
    }

    public void schedule(TimeoutTask task) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("schedule: task = " + task);
        }
        // Rescheduling an existing key first cancels and unschedules the old task, so each key has
        // at most one pending future.
        if (timeoutTasks.containsKey(task.getKey())) {
            remove(task.getKey(), true);
        }
        timeoutTasks.put(task.getKey(), task);
        // The delay is read once here; changing the task's start time afterwards does not move
        // this future.
        ScheduledFuture future = scheduler.schedule(task, task.getDelay(), TimeUnit.MILLISECONDS);
        // The future is attached only after scheduling, so a task with a delay of zero or less can
        // start running before setFuture is called.
        task.setFuture(future);
    }

    public TimeoutTask remove(String key) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("remove: key = " + key);
        }
        return remove(key, true);
    }

    /**
     * With cancel set to false, cancelTask is skipped, but the entry is still removed from the map
     * and the executor queue.
     */
    public TimeoutTask remove(String key, boolean cancel) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("remove: key = "+key);
        }
        TimeoutTask timeoutTask = timeoutTasks.remove(key);
        if (timeoutTask != null) {
            
            if (cancel) {
                timeoutTask.cancelTask();
            }
            ScheduledFuture future = timeoutTask.getFuture();
            // Futures returned by ScheduledThreadPoolExecutor.schedule are RunnableScheduledFuture
            // and are removed from the queue directly. A null or other future falls back to purge,
            // which drops every cancelled entry.
            if (future instanceof RunnableScheduledFuture) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("remove: remove RunnableScheduledFuture");
                }
                scheduler.remove((RunnableScheduledFuture)future);
            } else {
               if (Tracer.isDebugEnabled()) {
                   Tracer.debug("remove: purge"); 
               }
               scheduler.purge();
            }
            
        } else {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("remove: nothing to remove, timeoutTask == null for key = " + key);
            }
        }
        return timeoutTask;
    }

    public void stopTimeout(String key) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("stopTimeout: key = " + key);
        }
        // The facade entry is removed only when a local task existed, so a key known only to the
        // facade stays there.
        TimeoutTask task = remove(key);
        if (task != null){
            IBISCore.getAACJobDataFacade().removeTimeout(key);
        }
    }
    
    public void stopTimeoutProcessId(String processId) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("stopTimeout: processId = " + processId);
        }
        // Matching tasks are collected first and then stopped one by one through stopTimeout,
        // which also removes each from the facade.
        LinkedList<TimeoutTask> list = new LinkedList<TimeoutTask>();
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("stopTimeout: check task=" + this.timeoutTasks.isEmpty());
        }
        for (TimeoutTask timeoutTask : this.timeoutTasks.values()) {
            String timeoutTaskProcessId = timeoutTask.getProcessId();
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("stopTimeout: check task=" + timeoutTaskProcessId);
            }
            // A null processId argument throws NullPointerException here, and tasks whose
            // processId is null never match.
            if (processId.equals(timeoutTaskProcessId)) {
                list.add(timeoutTask);
            }
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("stopTimeoutProcessId: to remove list.size = "+list.size());
        }
        for (TimeoutTask timeoutTask : list) {
            stopTimeout(timeoutTask.getKey());
        }
    }

    /**
     * Looks for an exact key first, then takes the first task whose key starts with the given
     * text. The map's iteration order is unspecified, so with several prefix matches the returned
     * start time is not fixed. Returns -1 when nothing matches.
     */
    public long getNextStart(String key) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getNextStart: key = "+key);
        }
        TimeoutTask timeoutTask = timeoutTasks.get(key);
        if (timeoutTask != null) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("getNextStart: found timeoutTask = "+timeoutTask);
            }
            return timeoutTask.getStartTime();
        }
        for (TimeoutTask task : timeoutTasks.values()) {
            if (task.getKey().startsWith(key)) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getNextStart: found timeoutTask = "+task);
                }    
                return task.getStartTime();
            }
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getNextStart: return -1");
        }
        return -1L;
    }

    public void stop() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("stop:");
        }
        // shutdown stops new submissions, the queued futures are then removed, and shutdownNow
        // interrupts running timeouts. Finally the map is emptied without touching the facade.
        scheduler.shutdown();
        for (TimeoutTask timeoutTask : this.timeoutTasks.values()) {
            Future future = timeoutTask.getFuture();
            if (future != null) {
                scheduler.remove((RunnableScheduledFuture)future);
            }
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("stop: all");
        }
        scheduler.shutdownNow();
        timeoutTasks.clear();
    }

    /**
     * Returns the number of local tasks retagged, or 0 when none match processId.
     */
    public int updateTimeoutTagName(String processId, String tagName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateTimeoutTagName: processId = "+processId + ", tagName = "+tagName);
        }
        int counter = 0;
        for (TimeoutTask timeoutTask : this.timeoutTasks.values()) {
            if (hasTimeoutTaskProcessId(timeoutTask, processId)) {
                timeoutTask.setTagName(tagName);
                ++counter;
            }
        }
        return counter;
    }
    
    private boolean hasTimeoutTaskProcessId(TimeoutTask timeoutTask, String processId) {
        // Calls equals on the task's own processId, so a task whose processId is null throws
        // NullPointerException.
        if (timeoutTask != null){ return timeoutTask.getProcessId().equals(processId); }
        else {
            return false;
        }
    }

    public void updateWorkflowName(String oldWorkflowName, String newWorkflowName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateWorkflowName: oldWorkflowName = "+oldWorkflowName + ", newWorkflowName = " + newWorkflowName);
        }
        for (TimeoutTask timeoutTask : this.timeoutTasks.values()) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("updateWorkflowName: timeoutTask = "+timeoutTask);
            }
            // Only tasks in this node's map are renamed; facade entries are not changed by this
            // method.
            if (oldWorkflowName.equals(timeoutTask.getWorkflowName())) {
                timeoutTask.setWorkflowName(newWorkflowName);
            }
        }
    }
}
