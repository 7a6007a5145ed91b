package com.velnonex.ibis.plugins.reportdatacollector.xml;

import com.velnonex.ibis.server.data.WorkflowData;

import java.util.Comparator;

/**
 * Compare the workflow informations on their group names, names and versions.
 * 
 *
 */
public class WorkflowDataComparator implements Comparator<WorkflowData> {

	/**
	 * Compare "groupname.name+version" case insensitive, where the "head"
	 * version counts as "0".
	 * 
	 * @param workflow1
	 *            Object 1
	 * @param workflow2
	 *            Object 2
	 * @return > 0 greater then, < 0 lower than, == 0 if both are the same.
	 */
	@Override
	public int compare(WorkflowData workflow1, WorkflowData workflow2) {

		// Builds the key group + "." + name + version, with "head" turned into "0". E.g.
		// "G.Order0" for head, "G.Order2" for version 2. Versions compare as text, so "10" sorts
		// before "2"; a null version throws.
		String workflowName1 = workflow1.getWorkflowName();

		if (workflow1.getVersion().equalsIgnoreCase("head"))
			workflowName1 = workflowName1 + "0";
		else
			workflowName1 = workflowName1 + workflow1.getVersion();

		String workflowName2 = workflow2.getWorkflowName();

		if (workflow2.getVersion().equalsIgnoreCase("head"))
			workflowName2 = workflowName2 + "0";
		else
			workflowName2 = workflowName2 + workflow2.getVersion();

		workflowName1 = workflow1.getWorkflowGroupName() + "." + workflowName1;

		workflowName2 = workflow2.getWorkflowGroupName() + "." + workflowName2;

		return String.CASE_INSENSITIVE_ORDER.compare(workflowName1,
				workflowName2);

	}

}
