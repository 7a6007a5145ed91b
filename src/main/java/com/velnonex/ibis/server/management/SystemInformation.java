package com.velnonex.ibis.server.management;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISSchedulerThread;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Base class for system information like memory/cpu usage.
 */
public abstract class SystemInformation {

	private static final IBISTracer Tracer = IBISTracer.getTracer(SystemInformation.class);
	/**
	 * Once set, this value is shared by all instances and is not looked up again. After a failed
	 * lookup it holds 0, so the failed lookup is never retried.
	 */
	protected static Long totalPhysicalMemorySize;
	private static Long totalJVMMemorySize;
	@SuppressWarnings("unused")
	private static Long totalNonHeapJVMMemorySize;
	private static File ibis_root;

	public SystemInformation() {

	}

	/**
	 * Return array of cpu usage sampled value.
	 *
	 * @return Percent integer usage e.g. 50
	 */
	public abstract List<Integer> getCPUUsage();

	/**
	 * Return total available physical memory.
	 *
	 * @return Value in Bytes
	 */
	public long getTotalPhysicalMemorySize() {
		if (totalPhysicalMemorySize != null) {
			Tracer.debug("getTotalPhysicalMemorySize " + totalPhysicalMemorySize);
			return totalPhysicalMemorySize;
		}
		try {
			// TotalPhysicalMemorySize is tried first and TotalPhysicalMemory second. Only a
			// missing attribute moves on to the second name. Any other failure returns null from
			// getPlatformAttribute.
			totalPhysicalMemorySize = (Long) getPlatformAttribute("TotalPhysicalMemorySize");
		} catch (AttributeNotFoundException ex) {
			try {
				totalPhysicalMemorySize = (Long) getPlatformAttribute("TotalPhysicalMemory");
			} catch (AttributeNotFoundException ex1) {
				Tracer.warn(ex1);
			}
		}
		// This is reached with null when neither attribute exists, and also when
		// getPlatformAttribute caught some other failure.
		if (totalPhysicalMemorySize == null) {
			totalPhysicalMemorySize = 0L;
			Tracer.warn("Unable to determine value.");
		}
		Tracer.debug("getTotalPhysicalMemorySize " + totalPhysicalMemorySize);
		return totalPhysicalMemorySize;
	}

	/**
	 * Return free physical memory.
	 *
	 * @return Value in Bytes
	 */
	public abstract long getFreePhysicalMemorySize();

	/**
	 * Return total used physical memory.
	 *
	 * @return Value in Bytes
	 */
	public long getUsedPhysicalMemorySize() {
		// The result is clamped at 0 because free can exceed total, for example when total fell
		// back to 0. With total 0 and free 4096 the raw result would be -4096.
		long res = getTotalPhysicalMemorySize() - getFreePhysicalMemorySize();
		if (res < 0) {
			// never report a negative usage
			res = 0;
		}
		return res;
	}

	/**
	 * Return total size of the swap space on disc (page file size).
	 *
	 * @return Value in Bytes
	 */
	public long getTotalSwapSpaceSize() {
		Tracer.debug("getTotalSwapSpaceSize");
		Long res = null;
		try {
			// Only a missing attribute is caught here. Other failures come back as null from
			// getPlatformAttribute. Both paths return 0, so 0 does not mean "no swap".
			res = (Long) getPlatformAttribute("TotalSwapSpaceSize");
		} catch (AttributeNotFoundException ex) {
			// ignore it and return 0
			Tracer.debug("TotalSwapSpaceSize attribute not found.");
		}
		if (res != null) {
			Tracer.debug(res);
			return res;
		}
		return 0;
	}

	/**
	 * Return free swap space on disc (page file size).
	 *
	 * @return Value in Bytes
	 */
	public long getFreeSwapSpaceSize() {
		Tracer.debug("getFreeSwapSpaceSize");
		Long res = null;
		try {
			res = (Long) getPlatformAttribute("FreeSwapSpaceSize");
		} catch (AttributeNotFoundException ex) {
			// ignore it and return 0
			Tracer.debug("FreeSwapSpaceSize attribute not found.");
		}
		if (res != null) {
			Tracer.debug(res);
			return res;
		}
		return 0;
	}

	/**
	 * Get the total disc size where the IBIS root directory is located.
	 *
	 * @return Size in Bytes
	 */
	public long getTotalHardDiscSize() {
		// The root directory is resolved on first use and the same File is kept for all later
		// calls. getTotalSpace returns 0 if the path names no partition.
		if (ibis_root == null) {
			ibis_root = new File(IBISController.getIBISRootDirectory());
		}
		return ibis_root.getTotalSpace();
	}

	/**
	 * Get the total free disc size where the IBIS root directory is located.
	 *
	 * @return Size in Bytes.
	 */
	public long getFreeHardDiscSize() {
		if (ibis_root == null) {
			ibis_root = new File(IBISController.getIBISRootDirectory());
		}
		return ibis_root.getFreeSpace();
	}

	/**
	 * Get the total JVM memory size.
	 *
	 * @return Size in Bytes.
	 */
	public long getTotalJVMMemorySize() {
		if (totalJVMMemorySize == null) {
			MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
			// The maximum heap is cached on the first call. MemoryUsage.getMax() returns -1 when
			// no maximum is defined, and that -1 would be cached as well.
			totalJVMMemorySize = memoryBean.getHeapMemoryUsage().getMax();
		}
		return totalJVMMemorySize;
	}

	/**
	 * Gets the used non-heap JVM memory.
	 *
	 * @return Size in Bytes
	 */
	public long getTotalNonHeapJVMMemory() {
		// This returns the currently used non-heap memory, not a maximum. Unlike the heap maximum,
		// it is read fresh on every call.
		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		return memoryBean.getNonHeapMemoryUsage().getUsed();
	}

	/**
	 * Get free JVM memory.
	 *
	 * @return Size in Bytes
	 */
	public long getFreeJVMMemorySize() {
		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		// Free is the cached heap maximum minus the current used heap. For example, 1024 MB max
		// and 300 MB used gives 724 MB, which counts heap not yet committed as free.
		return getTotalJVMMemorySize() - memoryBean.getHeapMemoryUsage().getUsed();
	}

	/**
	 * Recursively get directory size.
	 *
	 * @param path Path of current folder
	 * @return Size in Bytes
	 */
	private long getDirectorySize(Path path) {
		// A file whose size cannot be read counts as 0. If the walk cannot start, the method
		// returns 0.
		long size = 0;
		try (Stream<Path> walk = Files.walk(path)) {
			size = walk.filter(filePath -> Files.isRegularFile(filePath))
					.mapToLong(filePath -> {
						try {
							return Files.size(filePath);
						} catch (IOException e) {
							Tracer.debug("Failed to get size of : " + filePath);
						}
						return 0;
					})
					.sum();
		} catch (IOException | UncheckedIOException e) {
			Tracer.debug("Unable to get directory size : " + e);
		}

		return size;
	}

	/**
	 * Gets the size of the Velnonex directory, five levels above the IBIS root
	 * directory.
	 *
	 * @return Size in Bytes
	 */
	public long getVelnonexDirectorySize() {
		// This walks five levels up from the ibis.root.directory property, not from
		// IBISController's root. For example, /a/b/c/d/e/f/g yields /a/b. With fewer than five
		// parents, a getParent() returns null and new File(null) throws a NullPointerException.
		File velnonex = new File(new File(new File(new File(new File(new File(System.getProperty("ibis.root.directory")).getParent()).getParent()).getParent()).getParent()).getParent());
		return getDirectorySize(velnonex.toPath());
	}

	/**
	 * Gets maxWorkflowThreadCount.
	 *
	 * @return Max number of thread which can be used to run workflows.
	 */
	public int getMaxWorkflowThreadCount() {
		return ServerConfiguration.getSchedulerThreadsCount();
	}

	/**
	 * Gets runningWorkflowThreadCount.
	 *
	 * @return Number of currently running threads.
	 */
	public int getRunningWorkflowThreadCount() {
		// This guard, repeated in the three counters below, returns 0 before the controller exists
		// or during shutdown. The scheduler is never asked for counts at those times.
		if (!IBISController.isControllerCreated() || IBISController.shutdownInProgress()) {
			return 0;
		} else {
			return IBISController.getInstance().getSchedulerInstance().getNumberOfRunningWorkflows();
		}

	}

	/**
	 * Gets waitingWorkflowThreadCount.
	 *
	 * @return Number of currently launched threads.
	 */
	public int getWaitingWorkflowThreadCount() {
		if (!IBISController.isControllerCreated() || IBISController.shutdownInProgress()) {
			return 0;
		} else {
			return IBISController.getInstance().getSchedulerInstance().getPoolSize();
		}
	}

	/**
	 * Gets processingThreadCount.
	 *
	 * @return Number of threads, which are currently running a workflow.
	 */
	public int getProcessingWorkflowThreadCount() {
		if (!IBISController.isControllerCreated() || IBISController.shutdownInProgress()) {
			return 0;
		} else {
			return IBISSchedulerThread.getTransactionRunningSize();
		}
	}

	/**
	 * Gets processingThreadCount, which have previleged role.
	 *
	 * @return Number of threads, which are currently running workflow with
	 * previleged role.
	 */
	public int getPrevilevedProcessingWorkflowThreadCount() {
		if (!IBISController.isControllerCreated() || IBISController.shutdownInProgress()) {
			return 0;
		} else {
			return IBISSchedulerThread.getPrevilegedThreadTransactionRunningSize();
		}
	}

	/**
	 * Tries to access OS system attributes via Default JMX API.
	 *
	 * @param attributeName The attribute name to get.
	 * @return object which will contain the information.
	 * @throws AttributeNotFoundException on error
	 */
	private Object getPlatformAttribute(String attributeName) throws AttributeNotFoundException {
		// A missing attribute is rethrown, after the available attributes are listed when debug
		// tracing is on. Any other failure is logged and returns null, so callers must handle both
		// outcomes.
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		try {
			return mbs.getAttribute(new ObjectName(ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME),
					attributeName);
		} catch (AttributeNotFoundException ex) {
			if (Tracer.isDebugEnabled()) {
				try {
					MBeanInfo info = mbs.getMBeanInfo(new ObjectName(ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME));
					MBeanAttributeInfo[] attInfos = info.getAttributes();
					for (MBeanAttributeInfo i : attInfos) {
						Tracer.debug("Available attribute " + i.getName());
					}
				} catch (Throwable t2) {
					Tracer.warn(t2);
				}
			}
			throw ex;
		} catch (Throwable t) {
			Tracer.warn("Failed reading attribute.", t);
		}
		return null;
	}

}
