/*
 * Fallback for systems without a specific reader: CPU usage is an empty list and free memory
 * equals total physical memory.
 */
package com.velnonex.ibis.server.management;

import java.util.ArrayList;
import java.util.List;

/**
 * default implementation for all kind of systems
 *
 */
public class DefaultSystemInformation extends SystemInformation {

	public List<Integer> getCPUUsage() {
		return new ArrayList<Integer>(1);
	}

	public long getFreePhysicalMemorySize() {
		return getTotalPhysicalMemorySize();
	}

}
