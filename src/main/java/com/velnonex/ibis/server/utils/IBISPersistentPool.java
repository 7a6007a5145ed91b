package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISPluginExecutorThread;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.cluster.NodeConfigurationChangeListener;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.datafacade.JobDataFacade;
import com.velnonex.ibis.server.scheduler.processblocker.ProcessBlocker;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.BooleanProperty;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;

public class IBISPersistentPool
{

	static final IBISTracer Tracer = IBISTracer.getTracer(IBISPersistentPool.class);

	/**
	 * Queued processing data, sorted by ProcessingDataComparator so that each entry has a unique sort value.
	 */
	private final SortedSet<ProcessingData> pool = new ConcurrentSkipListSet<ProcessingData>(new ProcessingDataComparator());
	/**
	 * Entries taken for execution, grouped by key. Removed via removeRun when a job ends.
	 */
	private final ProcessingDataMap runMap = new ProcessingDataMap();
	/**
	 * Mirrors the pool grouped by key, for counting queued entries per workflow and module.
	 */
	private final ProcessingDataMap waitMap = new ProcessingDataMap();
	
	/** 
	 * NodeConfiguration.LocalMaintenanceMode; Ensures that only processes that were started with active WatchMode
	 * run on this node. IBISPersistentPool is notified of changes of this setting. 
	 */
	private volatile boolean localNodeMaintenanceMode = false;

	/** 
	 * A facade for the job data.  
	 */
	private final JobDataFacade jobDataFacade;

	/** Process blockers */
	private final Map<UUID, ProcessBlocker> processBlockers;

	private static final String FILE_EXTN_WFSP = ".wfsp";
	
	/** Ids of jobs that were run although the serial execution lock of their workflow could not be set */
	private final Set<String> overriddenLocks = Collections.synchronizedSet(new HashSet<String>());
	
	public IBISPersistentPool(Map<UUID, ProcessBlocker> processBlockers, JobDataFacade jobDataFacade)
	{
		super();
		this.processBlockers = processBlockers;
		Tracer.debug("IBISPersistentPool: constructor");

		IBISController.getNodeConfiguration().addNodeConfigurationChangeListener(
			NodeConfiguration.LOCAL_MAINTENANCE_MODE.getName(),
			new NodeConfigurationChangeListener()
			{

				@Override
				public void propertyChange(PropertyChangeEvent evt)
				{
					Tracer.debug("propertyChange of 'LocalMaintenanceMode' nodeConfiguration property");
					// The event value may be a BooleanProperty or a plain Boolean. Any other type
					// throws ClassCastException, and null throws NullPointerException.
					Boolean newPropertyValue = (evt.getNewValue() instanceof BooleanProperty) ? 
							((BooleanProperty)evt.getNewValue()).booleanValue() : ((Boolean)evt.getNewValue()).booleanValue();

					localMaintenanceModeUpdated(newPropertyValue);
				}
			});
		
		this.jobDataFacade = jobDataFacade;
		// The listener is registered before the current value is read, so a change in between is
		// still reflected.
		localNodeMaintenanceMode = IBISController.getNodeConfiguration().isLocalMaintenanceMode();
		if (Tracer.isDebugEnabled())
			Tracer
					.debug("IBISPersistentPool: constructorEnd, localNodeMaintenanceMode = " + localNodeMaintenanceMode);
	}

	private void localMaintenanceModeUpdated(Boolean newPropertyValue)
	{
		localNodeMaintenanceMode = newPropertyValue;
		Tracer.debug("propertyChange: localNodeMaintenanceMode = " + localNodeMaintenanceMode);
		// Only leaving maintenance mode wakes threads waiting on this pool's monitor. From then
		// on, entries without watch mode are no longer ignored for execution.
		if (!localNodeMaintenanceMode)
			synchronized (this)
			{
				notifyAll();
			}
	}

	@SuppressWarnings("boxing")
	public void init()
	{
		if (Tracer.isDebugEnabled())
			Tracer.debug("init:");
		Collection<ProcessingData> queueds = jobDataFacade.getQueued();
		if (Tracer.isDebugEnabled())
			Tracer.debug("init: queueds.size = " + queueds.size());

		if (!queueds.isEmpty())
		{
			StringBuilder sb = new StringBuilder();
			sb.append("\nProcess Id\tWorkflow name\n");
	
			Hashtable<String, String> workflowNames = new Hashtable<String, String>();
			for (ProcessingData data : queueds)
			{
				// Entries without workflow data are deleted from the store and are not listed in
				// the mail.
				if (data.getWorkflowData() == null)
				{
					Tracer.warn("init: workflowData not found ('" + data.getWorkflowName()
							+ "'), skipping and removing processingData = " + data);
					jobDataFacade.deleteQueuedRaw(data);
					continue;
				}
				
				if (Tracer.isDebugEnabled())
					Tracer.debug("init: add processingData = " + data);
				
				sb.append(data.getProcessId()).append("\t").append(data.getWorkflowName());
				
				/* Add the process bean to the waitMap, or to responsible process blocker */
				boolean blocked = false;
				// An entry goes to the first matching blocker only. A blocked entry is put into
				// neither the pool nor waitMap.
				for (ProcessBlocker blocker : processBlockers.values())
				{
					if (blocker.matchesFilter(data))
					{
						blocked = true;
						blocker.arrest(data);
						sb.append(" (blocked)");
						break;
					}
				}
				sb.append("\n");
				
				if (!blocked)
				{
					pool.add(data);
					waitMap.add(data);
				}

				// Used as a set of workflow names; the values are empty.
				workflowNames.put(data.getWorkflowName(),"");
			}
			
			// The mail is only sent when at least one queued job was found at start.
			sendEMail(sb.toString(), workflowNames);
		}
		
		if (Tracer.isDebugEnabled())
			Tracer.debug("init: pool.size = " + pool.size() + ", waitMap.size = " + waitMap.size());
	}

	/**
	 * @param data
	 * @return false if the data was not added to the pool because the parallel count limits of the workflow are
	 *         reached (for all modules and for this module), otherwise true
	 */
	@SuppressWarnings("boxing")
	public boolean add(ProcessingData data)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("add: pool before add, data =  " + data + "\npool = " + toString()+"\nwaitMap = "+waitMap+"\nrunMap = "+runMap);
		}

		//check if parallel count of workflow is reached for all modules and for this module
		if (!data.isConvertMessage() && getProcessingCount(data.getKey()) >= data.getParallelCount() && (getProcessingCount(data.getKey(), data.getModuleName()) >= data.getParallelCount()))
		{
			if (Tracer.isDebugEnabled())
				Tracer
						.debug("add: not added to pool, return false, key = " + data.getKey() + ", getProcessingCount(key) = "
								+ getProcessingCount(data.getKey()) + ", getProcessingCount(key, moduleName) = "
								+ getProcessingCount(data.getKey(), data.getModuleName()) + ", data.getParallelCount() = "
								+ data.getParallelCount());

			return false;
		}

		// waitMap is filled before pool. A consumer that takes the entry from pool then always
		// finds it in waitMap to remove, and no stale waitMap entry is left behind.
		waitMap.add(data);
		pool.add(data);
		data.setAddTime();

		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("add: pool after add, pool.size=" + pool.size() + ", waitMap.size=" + waitMap.size()
						+ ", runMap.size=" + runMap.size());
		}
		return true;
	}

	private String listPool()
	{
		try
		{
			return pool.toString();
		}
		catch (Throwable t)
		{
			return "listing error, msg = " + t.getMessage();
		}
	}

	private void sendEMail(String crashedJobs, Hashtable<String, String> workflowNames)
	{
		Tracer.debug("makeBackupAndSendEMail:");
		if (ServerConfiguration.getMonitoringMailMessagingIsActive())
		{
			String currentDateString = IBISUtilsHandler.getCurrentDateAsStringPlusSeconds();
			IBISController.sendMessageForServerCrash(workflowNames,
					"Queued jobs started after velnonex server start", "0", " ", currentDateString, crashedJobs);
		}
		else
			Tracer.debug("makeBackupAndSendEMail: myMailMessagingIsActive is deactive");
	}

	public boolean isEmpty()
	{
		return pool.isEmpty();
	}

	public List<ProcessingData> getPoolCopy()
	{
		return new ArrayList<ProcessingData>(pool);
	}

	public List<ProcessingData> getPoolCopyOnlyQueued(boolean synchron)
	{
		if (Tracer.isDebugEnabled())
			Tracer.debug("getPoolCopyOnlyQueued: synchron = " + synchron);

		List<ProcessingData> list = new ArrayList<ProcessingData>();
		for (ProcessingData data : pool)
			if (!data.isRunInTheSameThread() && ((synchron && !data.isAsynchronousProcess()) || (!synchron && data.isAsynchronousProcess())))
				list.add(data);

		return list;
	}

	/**
	 * Removes the first asynchronous queued process with the given unique cache key.
	 * @param uniqueCacheKey
	 * @return true if a process was removed from the pool
	 */
	public boolean remove(String uniqueCacheKey)
	{
		if (Tracer.isDebugEnabled())
			Tracer.debug("remove: uniqueCacheKey = " + uniqueCacheKey + ", pool.size =  " + pool.size() + ", waitMap.size = " + waitMap.size());

		boolean returnValue = false;
		// Only asynchronous entries match, and only the first in pool order is removed. A null
		// uniqueCacheKey throws NullPointerException.
		if (!pool.isEmpty())
			for (ProcessingData data : pool)
				if (data.isAsynchronousProcess() && uniqueCacheKey.equals(data.getUniqueCacheKey()))
				{
					Tracer.debug("remove: found data to remove = " + data);
					returnValue = pool.remove(data);
					waitMap.remove(data);
					break;
				}

		if (pool.isEmpty())
		{
			// clear() costs, so we avoid it, if it is empty
			if (waitMap.size() != 0)
				waitMap.clear();
		}

		if (Tracer.isDebugEnabled())
			Tracer.debug("remove: after remove pool.size =  " + pool.size() + ", waitMap.size = " + waitMap.size() + ", returnValue = " + returnValue);

		return returnValue;
	}
	
	/**
	 * removes processes from waitMap and adds them to the runMap
	 * returns true if already removed from waitMap (or not in waitMap in the first place), otherwise false
	 * 
	 * @param data
	 * @return
	 */
	@SuppressWarnings("boxing")
	public boolean removeIfPossibleAndMarkAsRunning(ProcessingData data)
	{
		boolean debug = Tracer.isDebugEnabled();

		if (debug)
		{
			Tracer.debug("remove:before remove, data = " + data + ", waitMap.size=" + waitMap.size() + ", runMap.size="
						+ runMap.size() + "\npool = " + toString());
		}

		if (!pool.contains(data))
		{
			if (debug)
				Tracer.debug("remove: !pool.contains(data), return true");

			// Not in the pool means another execution thread already took it. The caller receives
			// true and treats the job as handled.
			return true; // just try to finish while one execution
			// thread already executed it
		}

		// Suspended entries stay in the pool; only their flag blocks execution.
		if (data.isSuspend())
		{
			if (debug)
				Tracer.debug("remove: remove impossible, data.isSuspend == true, return false");
			return false;
		}

		// ### parallel execution ###
		if (!parallelExecutionOK(data))
			return false;

		pool.remove(data);

		// Once the pool is empty every queued entry has left, so waitMap is reset instead of
		// removing this entry.
		if (pool.isEmpty())
		{
			// clear() costs, so we avoid this if necessarily
			waitMap.clear();
		}
		
		else
		{
			waitMap.remove(data);
		}

		runMap.add(data);

		if (debug)
		{
			Tracer.debug("remove: data removed, return true, after remove: waitMap.size=" + waitMap.size()
							+ ", runMap.size=" + runMap.size() + "\npool = " + toString());
		}

		return true;
	}

	/**
	 * does not care about already removed from waitMap
	 * 
	 * @param data
	 */
	public void removeForcibly(ProcessingData data)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("removeForcibly: data = " + data);
		}
		
		// Neither map is touched when the entry is no longer in the pool, because a consumer has
		// already moved it. Forcibly removing does not touch runMap.
		boolean removed = pool.remove(data); // only update the waitMap if an element was removed
		if (removed)
		{
			// clear() costs, so we avoid this if necessarily
			if (pool.isEmpty())
				waitMap.clear();
			else
				waitMap.remove(data);
		}
	}
	

	
	
	/**
	 * parallelCount of the current data must not be exceeded for the processing module. However, when the execution
	 * takes place in a plugin executor thread that already executes the workflow, the job may run.
	 * @param data
	 * @return
	 */
	boolean parallelExecutionOK(ProcessingData data)
	{	
		// Unlimited entries are never blocked by running counts.
		if (!data.isParallelCountLimited())
			return true;
		
		/* Execution is for workflow serving a plugin... */
		if (isIBISPluginExecutorThread())
		{
			// ...and the current workflow is among the ones executed by this thread, all is fine
			if (isInExecutedWorkflowsOfCurrentThread(data.getWorkflowName()))
			{
				
				/* Remember jobs of serial workflows whose lock could not be set */
				// NOTE: ensure this mark is always removed when the executing process completes, otherwise it will remain
				// in overriddenLocks indefinitely 
				if (data.getParallelCount() == 1 && !jobDataFacade.setSerialWorkflowExecution(data.getKey()))
				{
					if (Tracer.isDebugEnabled())
						Tracer.debug("parallelExecutionOK: adding job " + data.getId() + " to overriddenLocks (workflow '" + data.getWorkflowName() + "')");
					
					overriddenLocks.add(data.getId());
				}
				return true;
			}
			
			if (Tracer.isDebugEnabled())
				Tracer.debug("parallelExecutionOK: workflow '" + data.getWorkflowName() + "' is not being executed by the current pluginExecutorThread");
		}

		/* Otherwise usual parallelism rules apply */
		int runningCount = getRunningCount(data);
		if (runningCount < data.getParallelCount())
			return true;
		
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("parallelExecutionOK: getRunningCount(data) >= data.getParallelCount(), return false (runningCount="
					+ runningCount + "; data.getParallelCount=" + data.getParallelCount() + ")");
		}
		
		
		return false;
	}
	
	
	boolean isInExecutedWorkflowsOfCurrentThread(String workflowName)
	{
		// Precondition: the current thread is an IBISPluginExecutorThread (check with
		// isIBISPluginExecutorThread first), otherwise this cast throws ClassCastException.
		return ((IBISPluginExecutorThread) Thread.currentThread()).isInExecutedWorkflows(workflowName);
	}

	boolean isIBISPluginExecutorThread()
	{
		return Thread.currentThread() instanceof IBISPluginExecutorThread;
	}
	
	/**
	 * Should be called when ProcessingData is finished.
	 * Removes the job from overriddenLocks.
	 * @param data
	 * @return true if the job was contained in overriddenLocks
	 */
	public boolean removeFromOverriddenLocks(ProcessingData data)
	{
		return overriddenLocks.remove(data.getId());
	}

	/**
	 * removes process from waitMap and adds them to the runMap
	 * 
	 * returns a wanted process or null if not found
	 * 
	 * @return
	 */
	@SuppressWarnings("boxing")
	public ProcessingData removeFirstIfPossibleAndMarkAsRunning(boolean returnOnlyPrivileged)
	{
		boolean debug = Tracer.isDebugEnabled();

		if (debug)
			Tracer.debug("removeFirst:before remove, waitMap.size=" + waitMap.size() + ", runMap.size=" + runMap.size()+"\npool = " + toString());

		if (localNodeMaintenanceMode && debug)
			Tracer.debug("removeFirst: localNodeMaintenanceMode=true; only taking ProcessingData with active WatchMode into account");


		ProcessingData data = null;
		// ### parallel execution ###
		String lastKey = null;
		int runningCountForLastKey = 0;
		HashMap<String, Integer> runningCountCache = null;
		
		for (ProcessingData d : pool)
		{
			// Missing workflow data, suspension, and maintenance mode without watch mode all make
			// an entry invisible to this scan.
			if (ignoredForExecution(d))
			{
				Tracer.debugf("Ignoring ProcessingData for execution: %s", d);
				continue;
			}
			
			if(returnOnlyPrivileged && !d.isPrivileged())
			{
				Tracer.debug("Process is not privileged. Skipped by this thread.");
				// Privileged entries sort before all others, so the first non-privileged entry
				// means no privileged entry follows. Breaking here is therefore equivalent to
				// scanning the rest.
				break;
			}
			
			if (d.isParallelCountLimited())
			{
				// running counts are cached per key to reduce calls to the jobDataFacade
	
				if (runningCountCache == null && lastKey == null)
				{
					lastKey = d.getKey();
					runningCountForLastKey = getRunningCount(d);
				}
				else
				{
					if (runningCountCache == null)
					{
						runningCountCache = new HashMap<String, Integer>();
						runningCountCache.put(lastKey, runningCountForLastKey);
					}
	
					lastKey = d.getKey();
	
					if (runningCountCache.containsKey(lastKey))
						runningCountForLastKey = runningCountCache.get(lastKey);
					else
					{
						runningCountForLastKey = getRunningCount(d);
						runningCountCache.put(lastKey, runningCountForLastKey);
					}
				}
			}
	
			// runningCountForLastKey is only read for limited entries, and it belongs to the key
			// of d because d is limited.
			if (!d.isParallelCountLimited() || runningCountForLastKey < d.getParallelCount())
			{
				if (checkMemory(d))
				{
					data = d;
					break;
				}
				else
				{
					if (debug)
						Tracer
								.debug("remove the serial execution lock. We won't use it.");

					// getRunningCount may have set the serial execution lock for this key while
					// computing the count. The entry is not taken, so the lock is released here.
					// This happens for any key whose entry fails the memory check.
					jobDataFacade.deleteSerialWorkflowExecution(d.getKey());
				}
			}
			else
			{
				if (!checkIfCronWasAlreadyStarted(d))
				{
					if (Tracer.isDebugEnabled())
						Tracer
								.debug("Parallel count of process is exceeded. runningCountForLastKey="
										+ runningCountForLastKey
										+ ", Parallel count: "
										+ d.getParallelCount() + ". Skip.");
		
				}
				else
				{
					data = d;
					break;
				}
			}
		}

		if (data == null)
		{
			if (debug)
				Tracer.debug("removeFirst: no data to process, return data == null, pool.size = " + pool.size()
							+ ", waitMap.size=" + waitMap.size() + ", runMap.size=" + runMap.size());

			return null; // all in use -> do nothing
		}

		pool.remove(data);
		if (pool.isEmpty())
		{
			// clear() costs, so we avoid this if necessarily
			waitMap.clear();
		}
		else
		{
			waitMap.remove(data);
		}
		runMap.add(data);

		if (Tracer.isDebugEnabled())
			Tracer.debug("removeFirst: after remove, pool.size=" + pool.size() + ", waitMap.size=" + waitMap.size()
						+ ", runMap.size=" + runMap.size() + ", data = " + data);

		return data;
	}

	/**
	 * Decides whether the given ProcessingData should be ignored for execution. This could be in following cases:
	 * <ul>
	 * <li> data represents a suspended process </li>
	 * <li> the scheduler is running in local maintenance (WatchMode) mode and the process was not started with WatchMode on </li>
	 * <li> data contains no workflow model data </li>
	 * </ul>
	 * 
	 * @param data
	 * @return
	 */
	private boolean ignoredForExecution(ProcessingData data)
	{
		if (data.getWorkflowData() == null)
		{
			Tracer.debugf("ignoredForExecution: ProcessingData with missing WorkflowData: %s", data);
			return true;
		}
		
		//If the local scheduler instance is in maintenance mode, ignore those processes that have not been started with watch on.
		if (localNodeMaintenanceMode)
		{
			boolean executeQueuedProcesses = ServerConfiguration.getProperty(ServerConfiguration.ExecuteQueuedProcesses).getBoolean();
			boolean isServerInMaintenanceMode = ServerConfiguration.getProperty(ServerConfiguration.ServerMaintenanceMode).getBoolean();
			
			//If the server is in maintenance mode and queued processes are to be executed, no process is ignored here.
			if (executeQueuedProcesses && isServerInMaintenanceMode)
			{
				return false;
			}
			
			if (!data.isWatchMode())
			{
				return true;
			}
		}
		if (data.isSuspend())
		{
			return true;
		}
		
		return false;
	}

	private boolean checkMemory(ProcessingData data)
	{
		// Compared only against runMap's free memory, which running memory-restricted jobs reduce.
		// Both values are in bytes.
		if (data.isMemoryUsageRestricted())
			if (data.getMemoryUsage() > runMap.getFreeMemory())
				return false;

		return true;
	}

	private boolean checkIfCronWasAlreadyStarted(ProcessingData data)
	{
		if (data.isStartedByCron())
		{
			if (Tracer.isDebugEnabled())
				Tracer.debug("checkIfCronWasAlreadyStarted:data.isStartedByCron==true");

			if (jobDataFacade.hasCronAlreadyRun(data.getModuleName(), data.getCronTimeInMillis()))
			{
				if (Tracer.isDebugEnabled())
					Tracer.debug("checkIfCronWasAlreadyStarted:data.isCronAlreadyRun==true");
				return true;
			}
		}
		return false;
	}

	/**
	 * @return information about pool including contents
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder("size=");
		try
		{
			int size = pool.size();
			builder.append(size);

			// Listing is limited to pools under 500 entries. On ConcurrentModificationException
			// only the size is returned.
			if (size < 500) // for size >= 500 pool.toString()
							// could take too long or cause an
							// OUT OF MEMORY ERROR
			{
				builder.append(", ").append(listPool());
			}
		}
		catch (ConcurrentModificationException ex)
		{
			return builder.toString();
		}
		catch (Throwable t)
		{
			Tracer.error("toString: ignore ", t);
		}
		return builder.toString();
	}

	public void shutdown()
	{
		Tracer.warn("shutdown: pool.clear()");
		// Only the pool is cleared; waitMap and runMap keep their entries.
		pool.clear();
	}
	
	
	/**
	 * gives the IDs of all Processes in the runMap and waitMap (=queued or running)
	 * 
	 * @return set of strings representing the IDs of all running or queued processes
	 */
	public Set<String> getQueuedAndRunningProcessIds()
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getQueuedAndRunningProcessIds:");
		}

		// getProcessIds returns a new set, so adding runMap ids does not alter waitMap. Entries
		// with a null process id are left out.
		Set<String> processIds = waitMap.getProcessIds();
		processIds.addAll(runMap.getProcessIds());

		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getQueuedAndRunningProcessIds: processIds = " + processIds);
		}

		return processIds;
	}

	public int getProcessingCount(String key)
	{
		return waitMap.getCount(key) + runMap.getCount(key);
	}

	@SuppressWarnings("boxing")
	public int getProcessingCountOnlyLocalNode(String key, String moduleName)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getProcessingCountOnlyLocalNode: key = " + key + ", moduleName = " + moduleName);
		}

		int counter = waitMap.getCountOnlyLocalNode(key, moduleName);
		// waitMap counts only non-asynchronous entries. A null moduleName counts every running
		// entry of the key.
		if (moduleName == null)
			counter += runMap.getCount(key);
		else
		{
			counter += runMap.getCount(key, moduleName);
		}

		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("getProcessingCountOnlyLocalNode: counter =" + counter);
		}

		return counter;
	}

	public int getProcessingCount(String key, String moduleName)
	{
		return waitMap.getCount(key, moduleName) + runMap.getCount(key, moduleName);
	}

	/**
	 * Get running count of all nodes 
	 * 
	 * @param data
	 * @return
	 */
	int getRunningCount(ProcessingData data)
	{
		int runningCount;
		// The count covers all nodes and depends on how long this job has been queued and whether
		// it runs synchronously.
		runningCount = jobDataFacade.getRunningCount(data.getKey(), getQueuedTime(data),
						data.isSynchronousMode());

		/*
		 * For a serial workflow without running jobs, the serial execution
		 * lock is set; if that fails, another job holds the lock and is
		 * counted as running.
		 */
		if (data.getParallelCount() == 1 && runningCount < 1 && !jobDataFacade.setSerialWorkflowExecution(data.getKey()))
			runningCount = 1;

		return runningCount;
	}
	
	/**
	 * returns how long the job has been queued, i.e. the time elapsed since its creation time.
	 *
	 * @param data the ProcessingData
	 * @return the queued time
	 */
	private long getQueuedTime(ProcessingData data)
	{
		// Milliseconds since creation; a job created 10,000 ms ago gives 10000.
		return System.currentTimeMillis() - data.getCreationTime();
	}

	/**
	 * Get running count of the local node plus the number of queued processes
	 * belonging to the key that waited more than the given time (in
	 * milliseconds).
	 * 
	 * @param key the key of the workflow
	 * @param queuedTime the time to query for (in ms)
	 * @param countQueued flag for returning only number of running processes or also the queued ones
	 * @return the number of running processes on the local node if countQueued = false; if countQueued == true, 
	 * count of running processes + number of queued processes with queuedTime > given queuedTime
	 */
	public int getRunningCountOnLocalNode(String key, long queuedTime,
			boolean countQueued)
	{
		int runningCount = runMap.getCount(key);
		if (countQueued)
		{
			// Queued entries count only when they waited longer than queuedTime, are not ignored,
			// are not already-run crons, and fit the free memory.
			int runningAndQueuedLonger = runningCount + getCountOfJobsQueuedLongerThan(key, queuedTime);
			if (Tracer.isDebugEnabled())
				Tracer.debug("getRunningCountOnLocalNode: key=" + key + "; returning runningAndQueuedLonger="
						+ runningAndQueuedLonger + " (of these are running: " + runningCount + ")");
			return runningAndQueuedLonger; 
		}
		
		if (Tracer.isDebugEnabled())
			Tracer.debug("getRunningCountOnLocalNode: key= " + key + "; returning runningCount=" + runningCount);
		return runningCount;
		
	}

	/**
	 * Returns the count of queued jobs with queuedTime greater than the given queuedTime on the local node.
	 * 
	 * @param key
	 *            key of the workflow
	 * @param queuedTime
	 *            time queued
	 * @return count of queued jobs with queuedTime greater than the given
	 *         queuedTime on the local node
	 */
	private int getCountOfJobsQueuedLongerThan(String key, long queuedTime)
	{
		long now = System.currentTimeMillis();
		// now is fixed once, so every retry measures queued time against the same instant. After
		// four failed attempts the count is taken as 0.
		int maxTries = 4;
		
		Exception lastException = null;
		for (int tries = 0; tries < maxTries; tries++)
		{
			try
			{
				return tryToGetCountOfJobsQueuedLongerThan(key, queuedTime, now);
			}
			catch (Exception ex)
			{
				lastException = ex;
			}
		}
		Tracer.warn("getCountOfJobsQueuedLongerThan failed " + maxTries + " times -> returning 0. Last exception was:", lastException);
		return 0;
	}
	
	/**
	 * Executes the actual gathering work of getCountOfJobsQueuedLongerThan().
	 * 
	 * @returns count of queued jobs with queuedTime greater than the given queuedTime on the local node
	 */
	protected int tryToGetCountOfJobsQueuedLongerThan(String key, long queuedTime, long now) throws Exception
	{
		int jobsQueuedLonger = 0;
		for (ProcessingData data : pool)
		{
			// Entries of other keys, entries ignored for execution, crons already run and entries
			// that would not fit memory are not counted.
			if (!data.getKey().equals(key) || ignoredForExecution(data) || checkIfCronWasAlreadyStarted(data) || !checkMemory(data))
				continue;
			if ((now - data.getCreationTime()) > queuedTime)
			{
				jobsQueuedLonger++;
			}
			// An exact count is not needed beyond the parallel count. With parallel count 2, the
			// scan stops once 3 qualifying jobs are found.
			if (jobsQueuedLonger > data.getParallelCount())
			{
				break;
			}
		}
		return jobsQueuedLonger;
	}

	public int size()
	{
		return pool.size();
	}

	public int processingSize()
	{
		return waitMap.size() + runMap.size();
	}

	public Set<String> getUsers()
	{
		// The email of the first entry per key stands for all of that key's entries.
		Set<String> users = runMap.getUsers();
		users.addAll(waitMap.getUsers());
		return users;
	}

	public int runningSize()
	{
		return runMap.size();
	}

	public void removeRun(ProcessingData data)
	{
		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("removeRun: data to remove = " + data + "\nrunMap = " + runMap);
		}

		runMap.remove(data);

		if (Tracer.isDebugEnabled())
		{
			Tracer.debug("removeRun: after remove, runMap = " + runMap);
		}

	}

	public void changeMemoryUsage(String processId, int newMemoryUsage)
	{
		Tracer.debug("changeMemoryUsage:");
		runMap.changeMemoryUsage(processId, newMemoryUsage);
	}

	public boolean isExecuted(String workflowName)
	{
		return waitMap.contains(workflowName) || runMap.contains(workflowName);
	}

	public void changeFreeMemory(int oldValue, int newValue)
	{
		if (Tracer.isDebugEnabled())
			Tracer.debug("changeFreeMemory:");

		runMap.changeFreeMemory(oldValue, newValue);
	}

	public int suspendQueued(Set<String> suspendIds)
	{
		if (Tracer.isDebugEnabled())
			Tracer.debug("suspendQueued:");

		int counter = 0;
		// Only the flag changes, and the entry stays in the pool. The suspend flag is not part of
		// the comparator, so changing it in place keeps the set ordered.
		for (ProcessingData data : pool)
		{
			if (suspendIds.contains(data.getSuspendId()))
			{
				data.setSuspend(true);
				counter++;
			}
		}
		return counter;
	}

	public int unsuspendQueued(Set<String> suspendIds)
	{
		if (Tracer.isDebugEnabled())
			Tracer.debug("unsuspendQueued:");

		IBISWorkflowEngine we = IBISController.getInstance().getWorkflowEngine();
		int counter = 0;
		for (ProcessingData data : pool)
		{
			if (suspendIds.contains(data.getSuspendId()))
			{
				// When the numeric process id is 0, the message file name is used to identify the
				// process instead.
				String processIdOrFileName = (data.getProcessIdLong() == 0) ? data.getMessageFileName() : data.getProcessId();
				we.getWorkflowData(data.getWorkflowName()).removeFromListOfProcessesToBeSuspended(processIdOrFileName);
				data.setSuspend(false);
				counter++;
			}
		}
		return counter;
	}

	public boolean removeCronFromQueued(long time, String moduleName)
	{
		if (Tracer.isDebugEnabled())
			Tracer.debug("removeCronFromQueued: moduleName = " + moduleName + ", time = " + time);

		ProcessingData dataToRemove = null;
		try
		{
			// Only the first matching entry is removed. A null moduleName throws
			// NullPointerException.
			for (ProcessingData data : pool)
				if (data.getCronTimeInMillis() == time && moduleName.equals(data.getModuleName()))
				{
					dataToRemove = data;
					break;
				}
		}
		catch (Throwable t)
		{
			if (t instanceof ConcurrentModificationException)
			{
				Tracer.debug("removeCronFromQueued: ignore" + t.getMessage());
			}
			else
			{
				Tracer.error("removeCronFromQueued: ignore", t);
			}
		}

		if (Tracer.isDebugEnabled())
			Tracer.debug("removeCronFromQueued: dataToRemove = " + dataToRemove);

		boolean removed = false;
		if (dataToRemove != null)
		{
			synchronized (this)
			{
				removed = pool.remove(dataToRemove);
				waitMap.remove(dataToRemove);
			}
		}
		if (Tracer.isDebugEnabled())
			Tracer.debug("removeCronFromQueued: removed = " + removed);

		return removed;
	}

	public Vector<ProcessingData> removeQueued(String key, String processId, boolean onlySuspended, long startTime)
	{
		boolean debug = Tracer.isDebugEnabled();

		if (debug)
			Tracer.debug("removeQueued: key = " + key + ", processId = " + processId + ", onlySuspended = "
					+ onlySuspended);

		Vector<ProcessingData> v = new Vector<ProcessingData>();
		try
		{
			for (ProcessingData data : pool)
				if (data.equalsProcessId(processId) && (startTime == 0 || data.equalsCreationTime(startTime)) && (key == null || data.getKey().equals(key))
						&& (!onlySuspended || data.isSuspend()))
					v.add(data);
		}
		catch (Throwable t)
		{
			if (t instanceof ConcurrentModificationException)
				Tracer.error("removeQueued: ignore" + t.getMessage());
			else
				Tracer.error("removeQueued: ignore", t);
		}

		int size = v.size();

		if (debug)
			Tracer.debug("removeQueued: " + size + "  data to remove from queue");

		for (int i = 0; i < size; i++)
		{
			ProcessingData d = v.get(i);

			if (debug && i < 100)
				Tracer.debug("removeQueued: data = " + d);

			pool.remove(d);
			waitMap.remove(d);
		}

		if (pool.isEmpty())
		{
			// clear() costs, so we avoid this if necessarily
			waitMap.clear();
		}

		return v;
	}

	/**
	 * Remove all queued processes, that match given process blocker
	 *  
	 * @param blocker the process blocker that has the filter
	 * @return the removed processes
	 */
	public Vector<ProcessingData> removeQueued(ProcessBlocker blocker)
	{
		boolean debug = Tracer.isDebugEnabled();

		if (debug)
			Tracer.debug("removeQueued: blocker = " + blocker.getOperationId());

		Vector<ProcessingData> v = new Vector<ProcessingData>();
		
		try
		{
			// If the scan fails, only the entries collected so far are removed and returned.
			for (ProcessingData data : pool)
				if (blocker.matchesFilter(data))
					v.add(data);
		}
		catch (Throwable t)
		{
			if (t instanceof ConcurrentModificationException)
				Tracer.error("removeQueued: ignore" + t.getMessage());
			else
				Tracer.error("removeQueued: ignore", t);
		}

		int size = v.size();
		if (debug)
			Tracer.debug("removeQueued: " + size + " entries are to be removed from the queue");

		for (ProcessingData processingData : v)
		{
			pool.remove(processingData);
			waitMap.remove(processingData);
		}

		if (pool.isEmpty())
			// clear() costs, so we avoid this if necessarily
			waitMap.clear();

		return v;
	}

	/**
	 * 
	 * @param data processing data to check
	 * @return true if the pool contains the given ProcessingData object
	 */
	public boolean contains(ProcessingData data)
	{
		return pool.contains(data);
	}
	
	
	public boolean hasRunningProcessThatMatches(UUID operationId) throws VelnonexException
	{
		Tracer.debug("hasRunningProcessThatMatches:");

		ProcessBlocker blocker = processBlockers.get(operationId);
		// An unknown operation id is an error, not a false result.
		if (blocker == null)
			throw new VelnonexException("waitForFinishExecuting(): Process blocker with the given ID is not present: "
					+ operationId);

		return matchesRunningProcessFilter(blocker, runMap.workflows);
	}
	
	
	private boolean matchesRunningProcessFilter(ProcessBlocker blocker,
			Map<String, LinkedList<ProcessingData>> workflowsProcessMap)
	{
		boolean isDebug = Tracer.isDebugEnabled();
		Tracer.debug("matchesRunningProcessFilter:");
		for (Map.Entry<String, LinkedList<ProcessingData>> processesOfWorkflow : workflowsProcessMap.entrySet())
		{
			if (isDebug)
				Tracer.debug("matchesRunningProcessFilter: workflow " + processesOfWorkflow.getKey());

			for (ProcessingData process : processesOfWorkflow.getValue())
			{
				if (isDebug)
					Tracer.debug("matchesRunningProcessFilter: PId " + process.getProcessId());

				if (blocker.matchesFilter(process))
				{
					if (isDebug)
						Tracer.debug("matchesRunningProcessFilter: return true, data = " + process);
					return true;
				}
			}
		}
		Tracer.debug("matchesRunningProcessFilter: found no matching processes, return false");
		return false;
	}

	public ProcessingData getQueuedData(String processId, String workflowName, String startTime, String fileName)
	{
		if (Tracer.isDebugEnabled())
			Tracer
					.debug("getQueuedFile: processId = " + processId + ", workflowName = " + workflowName
							+ ", startTime = " + startTime + ", fileName = " + fileName);

		ProcessingData queuedData = waitMap.getQueuedData(processId, workflowName, startTime, fileName);
		if (queuedData == null)
			queuedData = getProcessingDataFromProcessBlocker(processId, startTime, fileName);

		return queuedData;
	}

	
	private ProcessingData getProcessingDataFromProcessBlocker(String processId, String startTime, String fileName)
	{
		Tracer.debug("getProcessingDataFromProcessBlocker().....");

		String actualFileName;
		// The .wfsp suffix is stripped before matching the message file name; "job.wfsp" matches
		// "job".
		if (fileName.endsWith(FILE_EXTN_WFSP))
		{
			actualFileName = fileName.substring(0, fileName.length() - FILE_EXTN_WFSP.length());
			Tracer.debug("getProcessingDataFromProcessBlocker: fileName = " + fileName);
		}
		else
			actualFileName = fileName;

		ProcessingData queuedData = null;
		blockers:
		for (ProcessBlocker blocker : processBlockers.values())
		{
			// A startTime that is not numeric throws NumberFormatException, but only when at least
			// one blocker exists.
			long startTimeLong = Long.parseLong(startTime);
			for (ProcessingData data : blocker.getArrestedProcesses())
			{
				if (data.equalsProcessId(processId)
						&& data.getCreationTime() == startTimeLong && data.getMessageFileName().equals(actualFileName))
				{
					queuedData = data;
					break blockers;
				}
			}
		}
		return queuedData;
	}

	private static class ProcessingDataMap
	{
		final ConcurrentHashMap<String, LinkedList<ProcessingData>> workflows = new ConcurrentHashMap<String, LinkedList<ProcessingData>>();
		/**
		 * Can be reduced toward or below 0 by add, since add does not check the remaining amount.
		 */
		private long freeMemory; // in Byte
		private final AtomicInteger size = new AtomicInteger(0);

		@SuppressWarnings("boxing")
		public ProcessingDataMap()
		{
			super();

			// i is the percentage of max heap left for memory-restricted workflows. For example, a
			// default of 30 with a 1000 MB max heap gives freeMemory of 700 MB.
			int i = 100 - ServerConfiguration
					.getIntProperty(ServerConfiguration.ServerWorkflowMemoryDefault);

			freeMemory = (long) ((Runtime.getRuntime().maxMemory()) * i * 0.01);

			Tracer.debug("ProcessingDataMap: available memory for memory restricted workflows = " + i
						+ "%, freeMemory = " + freeMemory);

		}

		@SuppressWarnings("boxing")
		public void changeFreeMemory(int oldValue, int newValue)
		{
			Tracer.debug("changeFreeMemory: oldValue = " + oldValue + ", newValue = " + newValue);
			// The free share is (100 - default percent) of max memory, so lowering the default by
			// x points frees x percent. For example, changing old 30 to new 20 with a 1000 MB max
			// adds 100 MB.
			double i = (oldValue - newValue) * 0.01;

			long diff = (long) (Runtime.getRuntime().maxMemory() * i);
			Tracer.debug("changeFreeMemory: diff = " + diff / 1024 / 1024 + "MB, freeMemory = " + freeMemory / 1024
						/ 1024);

			freeMemory += diff;

			Tracer.debug("changeFreeMemory: after freeMemory = " + freeMemory / 1024 / 1024);
		}

		@SuppressWarnings("boxing")
		public void changeMemoryUsage(String processId, long newMemoryUsage)
		{
			Tracer.debug("changeMemoryUsage: processId = " + processId + ",  newMemoryUsage = " + newMemoryUsage);
			for (LinkedList<ProcessingData> list : workflows.values())
			{
				for (ProcessingData data : list)
				{
					if (processId.equals(data.getProcessId()))
					{
						Tracer.debug("changeMemoryUsage: found data = " + data + ", oldMemoryUsage = "
									+ data.getMemoryUsageForRemove());

						// newMemoryUsage is in MB and is converted to bytes. If the increase
						// exceeds the free memory, it is clamped to what is free. For example,
						// with 100 MB free, 50 MB used and 200 MB requested, diff becomes 100 MB,
						// free memory becomes 0 and usage becomes 150 MB. A decrease is never
						// clamped.
						long diff = newMemoryUsage * 1024L * 1024L - data.getMemoryUsageForRemove();
						if (freeMemory - diff < 0)
							diff = freeMemory;

						freeMemory -= diff;
						data.addMemoryUsage(diff);

						Tracer.debug("changeMemoryUsage: new memory usage = " + data.getMemoryUsageForRemove());

						return;
					}
				}
			}
		}

		/**
		 * @param data
		 * @return size of the list of the data's key after adding
		 */
		@SuppressWarnings("boxing")
		public int add(ProcessingData data)
		{
			// Incremented on every add, including a repeated add of the same entry, while remove
			// decrements only when an entry was actually removed.
			size.incrementAndGet();

			// 1 is the result when this call installed the new list. Otherwise the shared list's
			// size after adding is returned.
			int listSize = 1;
			LinkedList<ProcessingData> newList = new LinkedList<ProcessingData>();
			LinkedList<ProcessingData> list = workflows.putIfAbsent(data.getKey(), newList);
			if (list != null)
			{
				list.add(data);
				listSize = list.size();
			}
			else
			{
				newList.add(data);
			}

			// Memory is only reserved when workflow data is present.
			if (data.getWorkflowData() != null) // may be null
			{
				if (data.isMemoryUsageRestricted())
				{
					freeMemory -= data.getMemoryUsageForAdd();
				}
			}

			return listSize;
		}

		@SuppressWarnings("boxing")
		public int remove(ProcessingData data)
		{
			String key = data.getKey();
			List<ProcessingData> list = workflows.get(key);
			int listSize = 0;
			if (list != null)
			{
				if (list.remove(data))
				{
					size.decrementAndGet();

					// Memory is returned only when the entry was actually in the list, so a
					// repeated remove does not increase free memory.
					if (data.isMemoryUsageRestricted())
					{
						freeMemory += data.getMemoryUsageForRemove();
					}
				}

				listSize = list.size();
				// Empty lists are dropped, so contains(key) means at least one entry of that key
				// is present.
				if (listSize == 0)
				{
					workflows.remove(key);
				}
			}

			return listSize;
		}

		public int getCount(String key)
		{
			List<ProcessingData> list = workflows.get(key);
			return list == null ? 0 : list.size();
		}

		public int getCount(String key, String moduleName)
		{
			int counter = 0;
			List<ProcessingData> list = workflows.get(key);
			if (list != null)
			{
				try
				{
					for (ProcessingData d : list)
						if (d.getModuleName().equals(moduleName))
							counter++;
				}
				catch (ConcurrentModificationException ex)
				{
					// On a concurrent change the count seen so far is returned. A module name of
					// null on an entry throws NullPointerException.
					Tracer.error("getCount: ignore", ex);
				}
			}
			return counter;
		}

		public boolean contains(String key)
		{
			return workflows.containsKey(key);
		}

		@Override
		public String toString()
		{
			int size = size();
			if (size < 500)
			{
				try
				{
					return "size=" + size + " " + workflows.toString();
				}
				catch (ConcurrentModificationException ex)
				{
					Tracer.debug("toString: ignore, size<500 " + ex.getMessage());
				}
				catch (Throwable t)
				{
					Tracer.debug("toString: ignore, size<500 ", t);
				}
			}
			return "size=" + size;
		}

		public int size()
		{
			return size.get();
		}

		@SuppressWarnings("boxing")
		public long getFreeMemory()
		{
			Tracer.debug("getFreeMemory: freeMemory = " + freeMemory);
			return freeMemory;
		}

		public void clear()
		{
			// Only the counter and lists are reset; freeMemory is left unchanged.
			size.set(0);
			workflows.clear();
		}

		public Set<String> getUsers()
		{
			Tracer.debug("getUsers:");
			Set<String> users = new HashSet<String>();
			for (LinkedList<ProcessingData> list : workflows.values())
			{
				if (!list.isEmpty())
				{
					try
					{
						users.add(list.getFirst().getEmail());
					}
					catch (NoSuchElementException ex)
					{
						Tracer.error("getUsers: ignore", ex);
					}
				}
			}
			return users;
		}

		/**
		 * @return all known processIds
		 */
		@SuppressWarnings("boxing")
		public Set<String> getProcessIds()
		{
			Tracer.debug("ProcessingDataMap.getProcessIds:");
			Set<String> processIds = new HashSet<String>();
			for (LinkedList<ProcessingData> list : workflows.values())
			{
				try
				{
					for (ProcessingData processingData : list)
					{
						if (processingData.getProcessId() != null)
							processIds.add(processingData.getProcessId());
					}
				}
				catch (Throwable ex)
				{
					Tracer.error("getProcessIds: ignore", ex);
				}
			}

			if (Tracer.isDebugEnabled())
				Tracer.debug("ProcessingDataMap.getProcessIds: processIds = " + processIds);

			return processIds;
		}

		public int getCountOnlyLocalNode(String key, String moduleName)
		{
			if (Tracer.isDebugEnabled())
				Tracer.debug("getCountOnlyLocalNode:");

			int counter = 0;
			List<ProcessingData> list = workflows.get(key);
			if (list != null)
			{
				try
				{
					for (ProcessingData data : list)
						if (!(data.isAsynchronousProcess()) && (moduleName == null || moduleName.equals(data.getModuleName())))
							counter++;
				}
				catch (ConcurrentModificationException ex)
				{
					Tracer.error("getCountOnlyLocalNode: ignore", ex);
				}
			}
			return counter;
		}

		public ProcessingData getQueuedData(String processId, String workflowName, String startTime, String fileName)
		{
			if (Tracer.isDebugEnabled())
				Tracer.debug("getQueuedFile: processId = " + processId + ", workflowName = " + workflowName + ", startTime = "
						+ startTime + ", fileName = " + fileName);

			// Keys are looked up by the lower-cased workflow name. startTime must be numeric, and
			// the .wfsp suffix is stripped from fileName before comparing.
			LinkedList<ProcessingData> processingDatas = workflows.get(workflowName.toLowerCase());
			if (processingDatas != null)
			{
				long startTimeLong = Long.parseLong(startTime);
				if (fileName.endsWith(FILE_EXTN_WFSP))
				{
					fileName = fileName.substring(0, fileName.length() - FILE_EXTN_WFSP.length());
					if (Tracer.isDebugEnabled())
						Tracer.debug("getQueuedData: fileName = " + fileName);
				}

				for (ProcessingData data : processingDatas)
				{
					if (data.equalsProcessId(processId) && data.getCreationTime() == startTimeLong
							&& data.getMessageFileName().equals(fileName))
					{
						return data;
					}
				}
			}
			return null;
		}

	}

	/**
	 * Compares ProcessingData for queue ordering; the order is total, so that each ProcessingData has a unique sort value.
	 */
	static class ProcessingDataComparator implements Comparator<ProcessingData>
	{
		/**
		 * Compares 2 processingData objects and returns, based on various criteria, which one should be processed first
		 * <ol>
		 * <li>if both are the same object, 0</li>
		 * <li>privileged before non-privileged</li>
		 * <li>priority: lower value first</li>
		 * <li>restarted before not restarted processes</li>
		 * <li>creationTime: older before newer job</li>
		 * <li>id (=unique id of queue entry), guaranteed to give a unique comparison result</li>
		 * </ol>
		 */
		@Override
		public int compare(ProcessingData pData1, ProcessingData pData2)
		{
			if (pData1 == pData2)
				return 0;
			if (pData1.isPrivileged() && !pData2.isPrivileged())
				return -1;
			if (!pData1.isPrivileged() && pData2.isPrivileged())
				return 1;
			if (pData1.getPriority() < pData2.getPriority())
				return -1;
			if (pData1.getPriority() > pData2.getPriority())
				return 1;
			if (pData1.isRestartedProcess() && !pData2.isRestartedProcess())
				return -1;
			if (!pData1.isRestartedProcess() && pData2.isRestartedProcess())
				return 1;
			if (pData1.getCreationTime() < pData2.getCreationTime())
				return -1;
			if (pData1.getCreationTime() > pData2.getCreationTime())
				return 1;
			// The id is the final tie-breaker, so two distinct entries never compare as 0.
			// ConcurrentSkipListSet treats a 0 result as a duplicate and would silently drop the
			// second entry. Privilege, priority, restart flag, creation time and id must not
			// change while an entry sits in the pool, or the set's ordering breaks.
			return pData1.getId().compareTo(pData2.getId());
		}
	}

}
