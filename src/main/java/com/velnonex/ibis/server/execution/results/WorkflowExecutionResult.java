package com.velnonex.ibis.server.execution.results;

import com.velnonex.ibis.server.data.LogData;

import java.util.LinkedList;

/** 
 * POJO class for storing the execution results for a
 * given process ID.
 */
public class WorkflowExecutionResult {

	/** 
	 * The ID that identifies the process on the server side.
	 */
	private String processID = "";
	
	/** 
	 * The global process ID of the process.
	 */
	private String globalProcessID = "";
	
	/**
	 * Final and returned directly by getLogDataList, so callers share this list and can change it.
	 */
	private final LinkedList<LogData> logDataList = new LinkedList<LogData>();
	
	/**
	 * No validation: null IDs replace the empty-string defaults as given.
	 */
	public WorkflowExecutionResult(String processID, String globalProcessID) {
		setProcessID(processID);
		setGlobalProcessID(globalProcessID);
	}
	
	public void setGlobalProcessID(String globalProcessID) {
		this.globalProcessID = globalProcessID;
	}
	
	public void setProcessID(String processID) {
		this.processID = processID;
	}

	/** 
	 * Provides the internal ID on the server side that identifies the process.
	 * 
	 * @return - an ID identifying the process on the server side
	 */
	public String getProcessID() {
		return this.processID;
	}
	
	/** 
	 * Provides the global ID of the process.
	 * 
	 * @return - the global ID identifying the process
	 */
	public String getGlobalProcessID() {
		return this.globalProcessID;
	}
	
	public LinkedList<LogData> getLogDataList() {
		return this.logDataList;
	}
	
	public void addLogDataToList(LogData logData) {
		this.logDataList.add(logData);
	}
	
	/**
	 * Appends entries in list order and keeps duplicates. A null list throws NullPointerException.
	 */
	public void addLogDataToList(LinkedList<LogData> list) {
		for (LogData logData : list) {
			addLogDataToList(logData);
		}
	}
	
}
