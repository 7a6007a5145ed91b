package com.velnonex.ibis.server.execution.results;

import com.velnonex.ibis.utils.VelnonexException;

/** 
 * Used to show an exception that is thrown if no Workflow
 * could be found.
 */
public class MissingWorkflowExecutionErrorResult extends WorkflowExecutionErrorResult {
	
	/** 
	 * Stores the name of the workflow that could not be found
	 */
	private String workflowName = "";

	public MissingWorkflowExecutionErrorResult(String processID, String globalProcessID) {
		// The generic exception set by the base class is never returned, because getException is
		// overridden below.
		super(processID, globalProcessID);
	}
	
	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}
	
	@Override
	public VelnonexException getException() {
		// Built anew on each call, so it reflects the latest workflow name; the name stays empty
		// until setWorkflowName is called.
		return new VelnonexException("MissingWorkflowWithName", this.workflowName);
	}

}
