/*
 * Immutable logging task holding an old and a new process id. handle passes it to
 * IBISLogsDAO.updateProcessId, which receives both ids through this object.
 */
package com.velnonex.ibis.server.data.logging;

import com.velnonex.ibis.server.log.IBISLogsDAO;

/**
 * Replaces a process id by a new one in the logs. Handling passes the task itself and the
 * caller's commit flag to the DAO.
 */
public class LoggingTaskUpdateProcessId extends LoggingTask {

	private final long oldId;
	private final long newId;

	public LoggingTaskUpdateProcessId(long oldId, long newId) {
		this.oldId = oldId;
		this.newId = newId;
	}

	public long getOldId() {
		return oldId;
	}

	public long getNewId() {
		return newId;
	}

	@Override
	public void handle(IBISLogsDAO logsDAO, boolean commit) {
		logsDAO.updateProcessId(this, commit);
	}

	@Override
	public String toString() {
		// Gives text such as "oldId=5, newId=9" for logs.
		return "oldId=" + oldId + ", newId=" + newId;
	}
}
