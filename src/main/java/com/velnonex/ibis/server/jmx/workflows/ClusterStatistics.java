/*
 * Reports cluster-wide workflow counts through JMX by mapping each Filter to a source. QUEUED
 * comes from the scheduler's pool size, WAITING and ERRORS come from log DAO counts, and
 * PROCESSING comes from the scheduler thread's running-transaction size. The two MBean getters
 * call process with QUEUED and WAITING.
 */
package com.velnonex.ibis.server.jmx.workflows;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISLogging;
import com.velnonex.ibis.server.IBISSchedulerThread;
import com.velnonex.ibis.server.jmx.annotations.Description;

import javax.management.MBeanException;

public class ClusterStatistics extends AbstractStatistics implements ClusterStatisticsMBean {

	public ClusterStatistics(IBISLogging ibisLogging) {
		super(ibisLogging);
	}

	@Override
	public @Description("The total number of queued workflows in cluster") long getQueuedWorkflowCount() throws MBeanException {
		return process(Filter.QUEUED);
	}

	@Override
	public @Description("The total number of waiting workflows in cluster") long getWaitingWorkflowCount() throws MBeanException {
		return process(Filter.WAITING);
	}

	@Override
	public long process(AbstractStatistics.Filter filter) throws MBeanException {
		switch (filter) {
		case QUEUED:
			return IBISController.getInstance().getSchedulerInstance().getPoolSize();
		case WAITING:
			return ibisLogging.logsDAO.getWaitsCount("", 0L);
		case ERRORS:
			return ibisLogging.logsDAO.getErrorsCount("", 0L);
		case PROCESSING:
			return IBISSchedulerThread.getTransactionRunningSize();
		// Not reached by the four current constants; any other value returns INVALID_VALUE, which
		// is -1.
		default:
			return INVALID_VALUE;
		}
	}

}
