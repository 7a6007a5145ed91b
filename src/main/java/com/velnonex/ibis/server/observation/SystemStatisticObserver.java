/*
 * Periodically samples host and JVM resource figures and stores them as one statistics row in the
 * log database. setUp reads from server configuration whether logging is active and the interval
 * in seconds, then schedules a CollectSystemStatisticsTask on the observer engine's shared timer.
 * tearDown cancels that task. A change to either property re-runs setUp, so the schedule follows
 * the current settings. Each run skips sampling while the controller is absent or shutting down,
 * and it logs failures rather than throwing them.
 */
package com.velnonex.ibis.server.observation;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.log.IBISLogsDAO;
import com.velnonex.ibis.server.management.SystemInformation;
import com.velnonex.ibis.server.management.SystemInformationFactory;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.beans.PropertyChangeEvent;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.TimerTask;

public class SystemStatisticObserver extends Observer  {
	private static final IBISTracer Tracer = IBISTracer.getTracer(SystemStatisticObserver.class);
	/**
	 * Delay in milliseconds before the first sample after scheduling.
	 */
	public static final int TASK_EXECUTION_DELAY = 10 * 1000; // 10 seconds
	/**
	 * Holds only the task scheduled by the latest setUp; it is null while logging is off or torn
	 * down.
	 */
	private TimerTask timerTask;

	@Override
	public void setUp() {
		Tracer.debug("Setup statistic logging.");
		try {
			// Cancels any earlier schedule first, so calling setUp again after a configuration
			// change never leaves two tasks sampling side by side.
			tearDown();

			if (getObserverEngine().getObservationTimer() == null) {
				return;
			}

			boolean statisticLogging = ServerConfiguration.
					getBoolProperty(ServerConfiguration.SystemStatisticLoggingIsActiveDefault);
			if (!statisticLogging) {
				return;
			}
			int interval = ServerConfiguration.getProperty(
					ServerConfiguration.SystemStatisticLoggingIntervalDefault).integerValue();

			timerTask = new CollectSystemStatisticsTask();
			Tracer.debug("Schedule statistic logging... " + interval);
			// The interval is configured in seconds; multiplying by 1000L turns it into
			// milliseconds in long arithmetic, so 300 becomes 300000. A zero or negative interval
			// makes Timer.schedule throw IllegalArgumentException, which the catch below only
			// logs, leaving logging off.
			getObserverEngine().getObservationTimer().schedule(timerTask, TASK_EXECUTION_DELAY, interval * 1000L);
		} catch (Exception ex) {
			Tracer.error(ex);
		}
	}

	@Override
	public void tearDown() {
		cancelRunningTask();
	}

	private void cancelRunningTask() {
		Tracer.debug("Shutting down statistic logging.");
		if (timerTask != null) {
			// Cancelling stops future runs; a run already in progress still finishes.
			timerTask.cancel();
			timerTask = null;
		} 
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (ServerConfiguration.SystemStatisticLoggingIsActiveDefault.getName().equals(event.getPropertyName())
				|| ServerConfiguration.SystemStatisticLoggingIntervalDefault.getName().equals(event.getPropertyName())) {
			setUp();
		} 
	}

	private static class CollectSystemStatisticsTask extends TimerTask{

		@Override
		public void run() {
			// Every error, including OutOfMemoryError, is caught and logged at debug level,
			// because a TimerTask that throws would end the shared Timer thread and stop all later
			// runs.
			try {
				Tracer.debug("System Statistics - Checking");

				// The write below goes through the controller's logger, so the run is skipped
				// while the controller is missing or stopping.
				if (!IBISController.isControllerCreated() || IBISController.shutdownInProgress()) {
					Tracer.log("Controller does not exist or shutting down in progress, skip check.");
					return;
				}
				
				SystemInformation info = SystemInformationFactory.getSystemInformation();
				if (info != null) {
					Tracer.debug("log: collect system information data");
					// CPU usage is the integer average of the per-entry values: [30, 45, 50] sums
					// to 125 and divides to 41. An empty list leaves 0.
					int cpuUsage = 0;
					List<Integer> cpuUsageList = info.getCPUUsage();
					if (!(cpuUsageList.isEmpty())) {
						for (Integer i : cpuUsageList) {
							cpuUsage += i;
						}
						cpuUsage /= cpuUsageList.size();
					}
                    // Each usage figure is total minus free for its resource; JVM non-heap memory,
                    // free disk space and the directory size are stored as reported.
                    long memoryUsage = info.getTotalPhysicalMemorySize() - info.getFreePhysicalMemorySize();
                    long swapUsage = info.getTotalSwapSpaceSize() - info.getFreeSwapSpaceSize();
                    long hardDiscUsage = info.getTotalHardDiscSize() - info.getFreeHardDiscSize();
                    long memoryUsageIS = info.getTotalJVMMemorySize() - info.getFreeJVMMemorySize();
                    long nonHeapmemoryUsageIS = info.getTotalNonHeapJVMMemory();
                    long freeHardDiscSize = info.getFreeHardDiscSize();
                    long velnonexSize = info.getVelnonexDirectorySize();
                    int processingWorkflows = info.getProcessingWorkflowThreadCount();
					writeSystemStatisticsToLog(cpuUsage, memoryUsage, swapUsage, hardDiscUsage, memoryUsageIS, processingWorkflows, nonHeapmemoryUsageIS, freeHardDiscSize, velnonexSize);
				} else {
					Tracer.debug("log: no SystemInformation found,not logging systemstatistics ");
				}
			} catch (OutOfMemoryError ex) {
				Tracer.debugf("Exception while fetching SystemInformation - Out of Memory", ex.getMessage());
			} catch (UncheckedIOException e) {
				Tracer.debugf("Exception while fetching SystemInformation - No Access", e.getMessage());
			} catch (Exception e) {
				Tracer.debugf("Exception while fetching SystemInformation", e.getMessage());
			}

		}

		private void writeSystemStatisticsToLog( int cpuUsage, long memoryUsage, long swapUsage, long hardDiscUsage, long memoryUsageIS, int processingWorkflows, 
				 long nonHeapmemoryUsageIS, long freeHardDiscSize, long velnonexSize) {
			Tracer.debug("log: insert statistic to DB");
			// Writes through the controller's logs DAO; the run checked just before that the
			// controller exists.
			IBISLogsDAO dao = IBISController.getInstance().getLoggerInstance().logsDAO;
			dao.insertSystemStatisticLog( cpuUsage, memoryUsage, swapUsage, hardDiscUsage, memoryUsageIS, processingWorkflows, nonHeapmemoryUsageIS, freeHardDiscSize, velnonexSize);
		}
	}
}
