/*
 * Management interface exposing the queued and waiting workflow counts that ClusterStatistics
 * computes.
 */
package com.velnonex.ibis.server.jmx.workflows;

import com.velnonex.ibis.server.jmx.annotations.Description;

import javax.management.MBeanException;

public interface ClusterStatisticsMBean {
	
	/**
	 * Group name; the node-level interface uses "Workflows.Node" instead.
	 */
	public static final String GROUP ="Workflows.Cluster";
	
	@Description("The total number of queued workflows in cluster")
	public long getQueuedWorkflowCount() throws MBeanException;

	@Description("The total number of waiting workflows in cluster")
	public long getWaitingWorkflowCount() throws MBeanException;

}
