/*
 * Holds one entry of the server queue: the constructor stores node, user, process, state,
 * timestamp, workflow, module and message, and the getters return them unchanged. There are no
 * setters, so values change only by building a new instance.
 */
package com.velnonex.ibis.benchmark.execution.model;

import java.text.SimpleDateFormat;

/**
 * Provides all information about an item currently in ibis server's queue
 *
 *
 */
public class ServerQueueInfo {


	public static final String STATE_ERROR = "Error";
	public static final String STATE_WAITING = "Waiting";

	/**
	 * The empty-string defaults are always overwritten by the constructor, so a null argument
	 * stays null.
	 */
	private String node = "";
	private String userID = "";
	private String processID = "";
	private String state = "";
	private long infoTimeStamp = 0;
	private String workflowName = "";
	private String moduleName = "";
	private String message = "";

	public ServerQueueInfo( String nodeName, String userID, String processID,
			String state, long timeStamp, String workflowName,
			String moduleName, String message ) {
		this.node = nodeName;
		this.userID = userID;
		this.processID = processID;
		this.state = state;
		this.infoTimeStamp = timeStamp;
		this.workflowName = workflowName;
		this.moduleName = moduleName;
		this.message = message;
	}

	public String getNodeName() {
		return this.node;
	}

	public String getUserId() {
		return this.userID;
	}

	public String getProcessId() {
		return this.processID;
	}

	public String getState() {
		return this.state;
	}

	public long getTimestamp() {
		return this.infoTimeStamp;
	}

	/**
	 * The timestamp is read as epoch milliseconds in the JVM default time zone, e.g. 0 in UTC
	 * gives "1970-01-01 00:00:00".
	 */
	public String getFormattedDate() {
		// A new formatter is built per call because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(this.infoTimeStamp);
	}

	public String getWorkflowName() {
		return this.workflowName;
	}

	public String getModuleName() {
		return this.moduleName;
	}
	
	public String getMessage() {
		return this.message;
	}

	@Override
	public String toString() {
		// User, process, state and message are left out of this summary.
		return " -- " + "Node: " + getNodeName() + " Time: " + getFormattedDate() + " Workflow: " + getWorkflowName() + " Module: " + getModuleName();
	}

}
