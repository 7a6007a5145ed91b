package com.velnonex.ibis.server.execution.results;

import com.velnonex.ibis.utils.VelnonexException;

/** 
 * Subclass of WorkflowExecutionResult that is returned from the IBISServer
 * when there was an exception during the process execution on the server side.
 */
public class WorkflowExecutionErrorResult extends WorkflowExecutionResult {
	
	private final VelnonexException exception;
	
	/**
	 * Without a specific exception this falls back to the generic "IError" one. Subclasses that
	 * override getException build their own exception instead.
	 */
	protected WorkflowExecutionErrorResult(String processID, String globalProcessID) {
		this(processID, globalProcessID, new VelnonexException("IError"));
	}
	
	public WorkflowExecutionErrorResult(String processID, String globalProcessID, VelnonexException exception) {
		super(processID, globalProcessID);
		this.exception = exception;
	}
	
	/**
	 * Subclasses may override this to derive the exception from their own fields, ignoring the
	 * stored one.
	 */
	public VelnonexException getException() {
		return this.exception;
	}

}
