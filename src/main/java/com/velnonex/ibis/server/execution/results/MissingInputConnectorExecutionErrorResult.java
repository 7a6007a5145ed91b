package com.velnonex.ibis.server.execution.results;

import com.velnonex.ibis.utils.VelnonexException;

/** 
 * Used to show an exception that is thrown if no Input Connector
 * could be found.
 *
 */
public class MissingInputConnectorExecutionErrorResult extends WorkflowExecutionErrorResult {
	
	/**
	 * Always carries the fixed "MissingInputConnector" exception; callers cannot supply a
	 * different one.
	 */
	public MissingInputConnectorExecutionErrorResult(String processID, String globalProcessID) {
		super(processID, globalProcessID, new VelnonexException("MissingInputConnector"));
	}

}
