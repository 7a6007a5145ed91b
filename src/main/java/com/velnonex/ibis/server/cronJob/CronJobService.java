/*
 * Keeps one CronJobTask per module name and runs the tasks on a two-thread
 * ScheduledThreadPoolExecutor. init builds tasks for every active or head workflow, replays module
 * and workflow changes queued through addToUpdate, then discards those queues and marks the
 * service initialized. Later changes arrive through addWorkflow, updateWorkflow and updateModule,
 * which remove a module's old task before addModule decides from the module's properties whether
 * and how to schedule a new one. Suspension is tracked by the task's own flag, the
 * cronJobTaskSuspendedModules set and the job data facade, with the logs DAO recording waiting
 * times and audit entries. stop shuts the executor down and clears the fields, so the instance
 * cannot be used afterwards.
 */
package com.velnonex.ibis.server.cronJob;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.log.IBISLogsDAO;
import com.velnonex.ibis.utils.IBISProcessEntity;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.concurrent.NamedThreadFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.infinispan.commons.util.concurrent.ConcurrentHashSet;

/**
 * Starts and stops cron jobs, responsible for starting tasks
 * 
 * 
 */
public class CronJobService
{
	static final IBISTracer Tracer = IBISTracer.getTracer(CronJobService.class);

	private static final String SCHEDULER = "SCHEDULER";

	private static final String DAY = "DAY";
	private static final String WEEK = "WEEK";
	private static final String MONTH = "MONTH";

	public static final String SUSPEND = ", suspend = ";
	
	public static final String SUSPENDED_MODULES = ", suspendedModules = ";

	/**
	 * Static, so thread numbers keep rising across service instances; used only to name executor
	 * threads.
	 */
	private static int threadCounter = 1;
	private boolean initialized = false;

	private ScheduledThreadPoolExecutor schedulerExecutor;
	private Map<String, CronJobTask> cronJobTasks;
	/**
	 * Module names suspended through suspendJob; addModule treats a module found here as suspended
	 * when it builds its task.
	 */
	private Set<String> cronJobTaskSuspendedModules;
	/**
	 * Queued workflow changes keyed by the new workflow and valued by the old one; read only in
	 * init, which then sets the field to null.
	 */
	private Map<WorkflowData, WorkflowData> workflowsToUpdate;
	/**
	 * Queued module changes mapped to their workflow; init replays them before the workflow queue
	 * and then sets the field to null.
	 */
	private Map<WorkflowModuleData, WorkflowData> modulesToUpdate;

	public CronJobService()
	{
		Tracer.debug("CronJobService: constructor");

		cronJobTasks = new ConcurrentHashMap<String, CronJobTask>();
		cronJobTaskSuspendedModules = new ConcurrentHashSet<String>();
		workflowsToUpdate = new ConcurrentHashMap<WorkflowData, WorkflowData>();
		modulesToUpdate = new ConcurrentHashMap<WorkflowModuleData, WorkflowData>();
		
		// Hands this instance to CronJobTask through a static setter before any task can be built
		// in addModule.
		CronJobTask.setCronJobService(this);

		// A ScheduledThreadPoolExecutor runs with its core size, so at most two tasks execute at
		// once and the rest wait in its queue.
		schedulerExecutor = new ScheduledThreadPoolExecutor(2, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r)
			{
				// Each thread gets a name built from "CronJob-" and the next counter value.
				return new Thread(r, NamedThreadFactory.createThreadName("CronJob-" + threadCounter++));
			}
		});
		Tracer.debug("CronJobService: constructor end");
	}

	public void init()
	{
		Tracer.debug("init: begin");

		// One DAO lookup of inactive modules is shared by every workflow and queued change in this
		// pass.
		Set<String> suspendedModules = IBISController.getInstance().getLoggerInstance().logsDAO.getInactiveModules();
		for (WorkflowData workflow : IBISController.getInstance().getWorkflowEngine().getAllActiveOrHeadWorkflows())
		{
			addWorkflow(workflow, suspendedModules);
		}

		Tracer.debugf("init: modulesToUpdate = %s", modulesToUpdate);
		// Modules are replayed before workflows; each updateModule removes the module's existing
		// task before possibly adding a new one.
		for (WorkflowModuleData moduleData : modulesToUpdate.keySet())
		{
			updateModule(moduleData, modulesToUpdate.get(moduleData), suspendedModules);
		}
		// Once cleared, addToUpdate needs a fresh map from getInstanceModulesToUpdate or
		// getInstanceWorkflowsToUpdate.
		modulesToUpdate = null;
		Tracer.debugf("init: workflowsToUpdate = %s", workflowsToUpdate);
		for (WorkflowData workflowData : workflowsToUpdate.keySet())
		{
			updateWorkflow(workflowsToUpdate.get(workflowData), workflowData, suspendedModules);
		}
		workflowsToUpdate = null;
		// Set only after both queues are replayed, so isInitialized reports true only after a
		// finished init.
		initialized = true;
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("init: end, cronJobTasks.size = " + cronJobTasks.size() + ", scheduler.getQueue.size = "
					+ schedulerExecutor.getQueue().size());
		}
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	public void stop()
	{
		Tracer.debug("stop:");
		// shutdownNow interrupts running jobs and drops queued ones; the wait lasts at most ten
		// seconds, and an interrupt during it is restored on the current thread.
		schedulerExecutor.shutdownNow();
		try
        {
            schedulerExecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored)
        {
            Thread.currentThread().interrupt();
        }
		// With these fields null, any later call that touches the task map, the suspended set or
		// the executor fails.
		schedulerExecutor = null;
		cronJobTasks = null;
		cronJobTaskSuspendedModules = null;
	}

	/**
	 * Fetches the inactive modules from the logs DAO on every call.
	 */
	public void addWorkflow(WorkflowData workflow)
	{
		Set<String> suspendedModules = IBISController.getInstance().getLoggerInstance().logsDAO.getInactiveModules();
		addWorkflow(workflow, suspendedModules);
	}

	public void addWorkflow(WorkflowData workflow, Set<String> suspendedModules)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("addWorkflow: workflow = " + workflow + ", suspendedModules = " + suspendedModules
					+ ", workflow.getIsActive = " + workflow.getIsActive());
		}
		// Only scheduled modules are considered; the flag passed on is whether the module name
		// appears in the given set.
		for (WorkflowModuleData wfModule : workflow.getScheduledModules())
		{
			addModule(wfModule, workflow, suspendedModules.contains(wfModule.getModuleNameObject().getName()));
		}
	}

	public HashSet<String> removeWorkflowAndGetSuspendedModules(WorkflowData workflow)
	{
		Tracer.debug("removeWorkflow: workflow = " + workflow);
		HashSet<String> suspendedModules = new HashSet<String>();
		// Iterates over a copy of the module list and skips modules with no task in cronJobTasks;
		// the result holds the names whose removed task was suspended.
		for (WorkflowModuleData module : new HashSet<WorkflowModuleData>(workflow.getModuleList()))
		{
			if (cronJobTasks.containsKey(module.getModuleNameObject().getName()))
			{
				if (removeModuleAndReturnSuspendedFlag(module))
				{
					suspendedModules.add(module.getModuleNameObject().getName());
				}
			}
		}
		return suspendedModules;
	}

	/**
	 * Passes the suspension flags of the old tasks on to addWorkflow for the new workflow.
	 */
	public void updateWorkflow(WorkflowData oldWorkflowData, WorkflowData workflow)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("updateWorkflow: workflow = " + workflow);
		}
		HashSet<String> suspendedModules = removeWorkflowAndGetSuspendedModules(oldWorkflowData);
		addWorkflow(workflow, suspendedModules);
	}

	/**
	 * Drops the flags of the old tasks and uses the given set instead.
	 */
	public void updateWorkflow(WorkflowData oldWorkflowData, WorkflowData workflow, Set<String> suspendedModules)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("updateWorkflow: workflow = " + workflow + ", oldWorkflowData = " + oldWorkflowData
					+ ", suspendedModules = " + suspendedModules);
		}
		removeWorkflowAndGetSuspendedModules(oldWorkflowData);
		addWorkflow(workflow, suspendedModules);
	}

	/**
	 * Returns without scheduling when the active-tag properties are missing, SCHEDULER is false,
	 * or none of DAY, WEEK, MONTH is present. The first of those three found picks the task class,
	 * so a module with both DAY and WEEK gets a DayTask.
	 */
	private void addModule(WorkflowModuleData moduleData, WorkflowData workflow, boolean suspended)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("addModule: module = " + moduleData + ", workflow = " + workflow + ", suspended = " + suspended);
		}
		IBISPropertyHandler ph = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade()
				.getModulePropertiesForActiveTag(moduleData.getGlobalModuleData());
		if (ph == null)
		{
			Tracer.debugf("addModule: ph = null, module properties not found for module %s, return", moduleData);
			return;
		}
		if (!ph.getBoolProperty(SCHEDULER))
		{
			Tracer.debugf("addModule: Module %s doesn't need a cron job, return", moduleData);
			return;
		}
		// The incoming flag is replaced by the IsSchedulerSuspended property, so from here
		// suspension comes from that property, the suspended-module set and the active flags.
		suspended = ph.getBoolProperty("IsSchedulerSuspended");
		CronJobTask cronJobTask = null;
		if (ph.containsProperty(DAY))
		{
			cronJobTask = new DayTask(moduleData, workflow, ph);
		} else if (ph.containsProperty(WEEK))
		{
			cronJobTask = new WeekTask(moduleData, workflow, ph);
		} else if (ph.containsProperty(MONTH))
		{
			cronJobTask = new MonthTask(moduleData, workflow, ph);
		} else
		{
			Tracer.debugf("addModule: ph does not contains DAY or WEEK or MONTH, cronJob not created, return, ph = %s", ph);
			return;
		}

		Tracer.debugf("addModule: cron job task was created, cronJobTask = %s", cronJobTask);
		// A period below 1 is refused only when an end time is set; a period of 0 with end time 0
		// is still scheduled.
		if (cronJobTask.getPeriod() < 1 && cronJobTask.getEndTime() != 0)
		{
			Tracer.errorf("addModule: cron job task will not be started, interval data must be greater than 0, interval = %s", cronJobTask.getPeriod());
		} else
		{
			if (!suspended)
			{
				// Looked up by the global module's name; the isEmpty check only skips a lookup
				// that would give false.
				if (!cronJobTaskSuspendedModules.isEmpty())
				{
					suspended = cronJobTaskSuspendedModules.contains(moduleData.getGlobalModuleData().getModuleNameObject()
							.getName());
				}
				// An inactive module or an inactive workflow always yields a suspended task.
				if ((moduleData != null && !moduleData.getIsActive()) || (workflow != null && !workflow.getIsActive()))
				{
					suspended = true;
				}
			}

			cronJobTask.setSuspended(suspended);

			// Only an inactive workflow starts the schedule with false and records the suspension
			// through suspendJob.
			if (suspended && workflow != null && !workflow.getIsActive())
			{
				cronJobTask.startSchedule(false);
				suspendJob(moduleData.getModuleNameObject().getName(), null, workflow.getUser());
			} else
			{
				// A suspended task in an active workflow also lands here and keeps its suspended
				// flag; the logs DAO receives the task's start time as the waiting time.
				cronJobTask.startSchedule(true);
				IBISController.getInstance().getLoggerInstance().logsDAO .updateWaiting(moduleData.getModuleNameObject().getName(),
						cronJobTask.getStartTime(), workflow.getUser());					
			}
		}
	}

	public long getLastStartTime(String moduleName)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getLastStartTime: moduleName = " + moduleName);
		}
		CronJobTask cronJobTask = cronJobTasks.get(moduleName);
		// 0 when the module has no task.
		return cronJobTask != null ? cronJobTask.getLastStartTime() : 0l;
	}

	private boolean removeModuleAndReturnSuspendedFlag(WorkflowModuleData module)
	{
		return removeModuleAndReturnSuspendedFlag(module.getModuleNameObject().getName());
	}

	/**
	 * Removing from the map first hides the task from other lookups before it is cancelled and
	 * dropped from the executor queue. The waiting time is then reset to 0 and the scheduler
	 * entities are deleted. Returns false when no task exists.
	 */
	private boolean removeModuleAndReturnSuspendedFlag(String moduleName)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("removeModule: module = " + moduleName);
		}
		boolean suspended = false;
		CronJobTask cronJobTask = cronJobTasks.remove(moduleName);
		if (cronJobTask != null)
		{
			suspended = cronJobTask.isSuspended();
			cronJobTask.cancel();
			schedulerExecutor.remove(cronJobTask);
			IBISController.getInstance().getLoggerInstance().logsDAO.updateWaiting(moduleName, 0, cronJobTask.getUser());
			cronJobTaskSuspendedModules.remove(moduleName);
			IBISController.getInstance().getLoggerInstance().logsDAO.deleteSchedulerEntities(moduleName);
		}
		return suspended;
	}

	public void updateModule(WorkflowModuleData module, WorkflowData workflow)
	{
		updateModule(module, workflow, null);
	}

	/**
	 * The old task is removed first and its suspended flag kept; a non-null set overrides that
	 * flag by membership. With no workflow or an unscheduled module, the module only loses its
	 * task.
	 */
	public void updateModule(WorkflowModuleData module, WorkflowData workflow, Set<String> suspendedModules)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("updateModule: module = " + module + ", workflow = " + workflow + ", suspendedModules = " + suspendedModules);
		}
		if (module != null)
		{
			boolean suspended = removeModuleAndReturnSuspendedFlag(module);
			if (suspendedModules != null)
			{
				suspended = suspendedModules.contains(module.getModuleNameObject().getName());
				Tracer.debug("updateModule: suspended = " + suspended);			}
			if (workflow == null || !module.getIsScheduled())
			{
				if (Tracer.isDebugEnabled())
				{
					Tracer.debug("updateModule: module.getIsActive() = " + module.getIsActive() + ", module.getIsScheduled = " + module.getIsScheduled()
							+ (workflow != null ? ", workflow.getIsActive()=" + workflow.getIsActive() : ""));
				}
			} else
			{
				addModule(module, workflow, suspended);
			}
		}
	}

	public ScheduledThreadPoolExecutor getSchedulerExecutor()
	{
		return schedulerExecutor;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, CronJobTask> getCronJobTasks()
	{
		return cronJobTasks;
	}

	public Vector<IBISProcessEntity> getProcessEntityList(Set<String> users)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getProcessEntityList: CronJobTask.isMaintenanceMode() = " + CronJobTask.isMaintenanceMode());
		}
		// Returns null rather than an empty list in maintenance mode, so callers must handle both.
		if (CronJobTask.isMaintenanceMode())
		{
			return null;
		}

		Vector<IBISProcessEntity> entities = new Vector<IBISProcessEntity>();
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getProcessEntityList: cronJobTasks = " + cronJobTasks.size());
		}
		for (CronJobTask cronJobTask : cronJobTasks.values())
		{
			// A null users set includes the tasks of every user.
			if (users != null && !users.contains(cronJobTask.getUser())) 
			{
				continue;
			}
			entities.add(new IBISProcessEntity(cronJobTask));
		}
		return entities;
	}

	public boolean isSchedulerActive(String workflowName)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("isSchedulerActive: workflowName = " + workflowName);
		}
		for (CronJobTask task : cronJobTasks.values())
		{
			// True if any task of the workflow is not suspended; a workflow with no tasks gives
			// false.
			if (!task.isSuspended() && task.getWorkflowName().equals(workflowName))
			{
				return true;
			}
		}
		return false;
	}

	public void suspendJob(String moduleName, String suParentUserName, String user) 
	{
		suspendOrUnsuspendJob(moduleName, true, suParentUserName, user);
	}

	public void unsuspendJob(String moduleName, String suParentUserName, String user) 
	{
		suspendOrUnsuspendJob(moduleName, false, suParentUserName, user);
	}

	/**
	 * The facade is updated even when no local task exists; the audit entry records success only
	 * when a task is found, and otherwise records the failure with a reason.
	 */
	private void suspendOrUnsuspendJob(String moduleName, boolean suspend, String suParentUserName, String user)
	{
		Tracer.debug("suspendOrUnsuspendJob: moduleName = " + moduleName + SUSPEND + suspend);
		IBISCore.getAACJobDataFacade().suspendOrUnsuspendCronJob(moduleName, suspend);
		IBISLogsDAO logsDAO = IBISController.getInstance().getLoggerInstance().logsDAO;
		CronJobTask cronJobTask = cronJobTasks.get(moduleName);
		if (cronJobTask != null)
		{
			if (suspend)
			{
				cronJobTaskSuspendedModules.add(moduleName);
			} else
			{
				cronJobTaskSuspendedModules.remove(moduleName);
			}
			logsDAO.updateWaiting(moduleName, cronJobTask.getStartTime(), cronJobTask.getUser());
			logsDAO.insertAuditLog(
					(suspend ? "AuditLogDeactivateScheduler" : "AuditLogActivateScheduler"), moduleName, 
					System.currentTimeMillis(), true, "", user, suParentUserName);
		} else
		{
			logsDAO.insertAuditLog((suspend ? "AuditLogDeactivateScheduler" : "AuditLogActivateScheduler"), moduleName, System.currentTimeMillis(), false, "Scheduler for module not found", user, suParentUserName);
		}
	}
	
	/**
	 * Changes only the task's own flag; unlike suspendJob it touches neither the facade, the
	 * suspended set nor the audit log.
	 */
	public void setSuspendLocal(String moduleName, boolean suspend)
	{
		Tracer.debug("setSuspendLocal: moduleName = " + moduleName + SUSPEND + suspend);
		CronJobTask cronJobTask = cronJobTasks.get(moduleName);
		if (cronJobTask != null)
		{
			cronJobTask.setSuspended(suspend);
		}
	}

	public long getNextStart(String moduleName)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getNextStart: moduleName = " + moduleName);
		}
		CronJobTask cronJobTask = cronJobTasks.get(moduleName);
		// 0 when the module has no task.
		return cronJobTask != null ? cronJobTask.getStartTime() : 0;
	}

	/**
	 * Keyed by the new workflow, so queuing the same workflow twice keeps only the later old one;
	 * after init this needs a map from getInstanceWorkflowsToUpdate.
	 */
	public void addToUpdate(WorkflowData oldWorkflowData, WorkflowData workflow)
	{
		Tracer.debug("addToUpdate: workflow = " + workflow);
		workflowsToUpdate.put(workflow, oldWorkflowData);
	}

	/**
	 * Queues one module with its workflow for replay in init; the same map rule applies as for the
	 * workflow queue.
	 */
	public void addToUpdate(WorkflowData wData, WorkflowModuleData module)
	{
		Tracer.debug("addToUpdate: wData = " + wData + ", module = " + module);
		modulesToUpdate.put(module, wData);
	}

	public void suspendJob(String moduleName, String suParentUserName, String user, boolean isScheduler) 
	{
		suspendOrUnsuspendJob(moduleName, true, suParentUserName, user, isScheduler);
	}

	public void unsuspendJob(String moduleName, String suParentUserName, String user, boolean isScheduler) 
	{
		suspendOrUnsuspendJob(moduleName, false, suParentUserName, user, isScheduler);
	}

	/**
	 * Same as the four-argument form, except that a missing task is audited only when isScheduler
	 * is true.
	 */
	private void suspendOrUnsuspendJob(String moduleName, boolean suspend, String suParentUserName, String user, boolean isScheduler)
	{
		Tracer.debug("suspendOrUnsuspendJob: moduleName = " + moduleName + SUSPEND + suspend);
		IBISCore.getAACJobDataFacade().suspendOrUnsuspendCronJob(moduleName, suspend);
		IBISLogsDAO logsDAO = IBISController.getInstance().getLoggerInstance().logsDAO;
		CronJobTask cronJobTask = cronJobTasks.get(moduleName);
		if (cronJobTask != null)
		{
			if (suspend)
			{
				cronJobTaskSuspendedModules.add(moduleName);
			} else
			{
				cronJobTaskSuspendedModules.remove(moduleName);
			}
			logsDAO.updateWaiting(moduleName, cronJobTask.getStartTime(), cronJobTask.getUser());
			logsDAO.insertAuditLog(
					(suspend ? "AuditLogDeactivateScheduler" : "AuditLogActivateScheduler"), moduleName, 
					System.currentTimeMillis(), true, "", user, suParentUserName);
		} else if (isScheduler)
		{
			logsDAO.insertAuditLog((suspend ? "AuditLogDeactivateScheduler" : "AuditLogActivateScheduler"), moduleName, System.currentTimeMillis(), false, "Scheduler for module not found", user, suParentUserName);
		}
	}

	/**
	 * Returns the live set, not a copy.
	 */
	public Set<String> getCronJobTaskSuspendedModules()
	{
		return cronJobTaskSuspendedModules;
	}

	/**
	 * Replaces the queue with an empty map and returns it; entries queued earlier are dropped, and
	 * init replays what callers put into the returned map.
	 */
	public Map<WorkflowData, WorkflowData> getInstanceWorkflowsToUpdate()
	{
		workflowsToUpdate = new ConcurrentHashMap<WorkflowData, WorkflowData>(); 
		return workflowsToUpdate;
	}

	/**
	 * Replaces the module queue the same way, dropping earlier entries.
	 */
	public Map<WorkflowModuleData, WorkflowData> getInstanceModulesToUpdate()
	{
		modulesToUpdate = new ConcurrentHashMap<WorkflowModuleData, WorkflowData>();
		return modulesToUpdate;
	}

}
