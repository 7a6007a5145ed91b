/*
 * Reports workflow counts for the local node through JMX. The failed getter maps to ERRORS,
 * answered by the log DAO, and the processing getter maps to PROCESSING, answered by the scheduler
 * thread's per-node running size.
 */
package com.velnonex.ibis.server.jmx.workflows;

import com.velnonex.ibis.server.IBISLogging;
import com.velnonex.ibis.server.IBISSchedulerThread;

import javax.management.MBeanException;

public class NodeStatistics extends AbstractStatistics implements NodeStatisticsMBean {

	public NodeStatistics(IBISLogging ibisLogging) {
		super(ibisLogging);
	}

	@Override
	public long getFailedWorkflowCount() throws MBeanException {
		return process(Filter.ERRORS);
	}

	@Override
	public long getProcessingWorkflowCount() throws MBeanException {
		return process(Filter.PROCESSING);
	}
	
	@Override
	public long process(AbstractStatistics.Filter filter) throws MBeanException {
	
		switch (filter) {
		case PROCESSING:
			return IBISSchedulerThread.getTransactionRunningSizeOnNode();
		case ERRORS:
			return ibisLogging.logsDAO.getErrorsCount("", 0L);
		// QUEUED and WAITING land here and yield INVALID_VALUE, which is -1.
		default:
			return INVALID_VALUE;
		}
	}

}
