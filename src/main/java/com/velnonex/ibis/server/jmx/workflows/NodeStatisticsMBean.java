/*
 * Management interface exposing the failed and processing workflow counts that NodeStatistics
 * computes.
 */
package com.velnonex.ibis.server.jmx.workflows;

import com.velnonex.ibis.server.jmx.annotations.Description;

import javax.management.MBeanException;

public interface NodeStatisticsMBean {
		
	/**
	 * Same string as ProcessBlockerInfo.GROUP.
	 */
	public static final String GROUP ="Workflows.Node";

	public @Description("The number of workflows with errors") long getFailedWorkflowCount() throws MBeanException;

	public @Description("The number of workflows currently processed") long getProcessingWorkflowCount() throws MBeanException;

	
}
