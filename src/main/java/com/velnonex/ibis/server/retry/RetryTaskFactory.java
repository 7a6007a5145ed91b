/*
 * Builds a retry task from module data, workflow, variables and the input to retry: a
 * RetryTaskCache gets a fresh key, the input is copied into that task's stored stream, and the
 * variables are stored under the same key. The task is returned unscheduled.
 */
package com.velnonex.ibis.server.retry;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.io.IOFactory;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStream;

public class RetryTaskFactory {

	public static RetryTask createRetryTask(
			WorkflowModuleData moduleData, 
			WorkflowData workflowData, 
			IBISPropertyHandler wfVariables, 
			InputStream retryInputStream) throws VelnonexException{
		// Takes interval and retry number from the module data, so the task gets fixed values
		// instead of -1.
		return createRetryTask(moduleData, workflowData, wfVariables, 
				retryInputStream, moduleData.getRetryInterval(), moduleData.getRetryNumber());
	}
	public static RetryTask createRetryTask(
				WorkflowModuleData moduleData, 
				WorkflowData workflowData, 
				IBISPropertyHandler wfVariables, 
				InputStream retryInputStream, int retryIntervalFrompH, 
				int retryNumberFrompH) throws VelnonexException{
		try {
			RetryTask retryTask = new RetryTaskCache(moduleData, workflowData, 
								wfVariables, retryIntervalFrompH, retryNumberFrompH);
			// The task must exist first, because its key decides where the copied stream is
			// stored.
			IOFactory.copyWithClose(retryInputStream, retryTask.getOutputStream());
			ServerComponentRegistry
							.getInstance()
							.getDataFacade().getExecutionDataFacade()
							.setRetryVariables(retryTask.getKey(), wfVariables);
			return retryTask;
		} catch (IOException e) {
			// Any storage failure is reported as VelnonexException, and no task is returned.
			throw new VelnonexException("Could not create retry task.", e);
		}

	} 
}
