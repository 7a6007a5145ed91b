package com.velnonex.ibis.server.observation.events;

import com.velnonex.ibis.server.IBISController;

/**
 * Stores workflow error data through the logs DAO of the logger instance.
 *
 */
public class WorkFlowErrorDataObserver {
	
	public void insertWorkflowErrorData(WorkflowErrorData workflowErrorData) {
		// The controller singleton is looked up on every call, so nothing is cached here.
		IBISController.getInstance().getLoggerInstance().logsDAO.insertWorkflowErrorData(workflowErrorData);
	}
}
