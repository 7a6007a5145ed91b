package com.velnonex.ibis.plugins.rest.listener;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

/**
 *
 * This class manages the execution of a workflow by a content of
 * a request subject.
 *
 *
 *
 */
public class RESTListenerWorkflowExecutor
{

	/**
	 * Executes a workflow with the given workflow input with regard to the given
	 * system properties
	 * @param userName user which executed the workflow
	 * @param workflowName qualified name of th workflow
	 * @param moduleName module which executed the workflow
	 * @param workflowInput input data
	 * @param workflowSystemProperties
	 * @return the result of the workflow execution in the current context
	 * @throws VelnonexException
	 */
	public byte[] execute(
			String userName,
			String workflowName,
			String moduleName,
			byte[] workflowInput,
			IBISPropertyHandler workflowSystemProperties) throws VelnonexException
	{
		// Runs in the caller's thread and returns the workflow's result bytes to the caller.
		return IBISController.getInstance().processMessage(userName, workflowName,
				moduleName, workflowInput, workflowSystemProperties);
	}


	/**
	 * This methods executes the workflow asynchron
	 * @param userName
	 * @param workflowName
	 * @param moduleName
	 * @param workflowInput input for the workflow
	 * @param workflowSystemProperties
	 * @throws VelnonexException
	 */
	public void executeAsync(
			String userName,
			String workflowName,
			String moduleName,
			byte[] workflowInput,
			IBISPropertyHandler workflowSystemProperties) throws VelnonexException
	{
		// Hands the message over and returns no result, so the caller never sees the workflow
		// output.
		IBISController.getInstance().processMessageAsynchron(userName, workflowName,
				moduleName, workflowInput, workflowSystemProperties);
	}
}
