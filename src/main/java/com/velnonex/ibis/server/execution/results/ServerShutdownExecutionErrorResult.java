package com.velnonex.ibis.server.execution.results;

import com.velnonex.ibis.utils.VelnonexException;

/** 
 * Used to show an exception that is thrown if the Hard ISServer is shutting down.
 */
public class ServerShutdownExecutionErrorResult extends WorkflowExecutionErrorResult {
	
	public ServerShutdownExecutionErrorResult(String processID, String globalProcessID) {
		// Always carries the fixed "HardISServerShutdown" exception, whatever the process IDs are.
		super(processID, globalProcessID, new VelnonexException("HardISServerShutdown"));
	}

}
