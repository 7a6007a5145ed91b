package com.velnonex.ibis.plugins.reportdatacollector.xml;

import com.velnonex.ibis.server.data.WorkflowModuleData;

import java.util.Comparator;

/**
 * Compare WorkflowModuleData objects
 * 
 *
 */
public class ModuleDataComparator implements Comparator<WorkflowModuleData> {

	/**
	 * Compare module1 and module2 on their module names (case insensitive).
	 * 
	 * @param module1
	 *            module x
	 * @param module2
	 *            module y
	 * @return < 0 --> x lower than y. == 0 --> x and y are equal.  > 0 --> x greater than y.
	 */
	@Override
	public int compare(WorkflowModuleData module1, WorkflowModuleData module2) {
		
		// Names differing only in case compare as 0, so a sorted set keeps just one of them. A
		// null module name makes the comparison throw.
		return String.CASE_INSENSITIVE_ORDER.compare(module1.getModuleName(), module2.getModuleName());

	}

}
