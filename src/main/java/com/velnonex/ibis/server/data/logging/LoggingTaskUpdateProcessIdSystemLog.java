/*
 * Asks IBISLogsDAO to update process ids in the system log, passing itself so the DAO can read the
 * old and new ids handed to the parent constructor.
 */
package com.velnonex.ibis.server.data.logging;

import com.velnonex.ibis.server.log.IBISLogsDAO;

public class LoggingTaskUpdateProcessIdSystemLog extends LoggingTaskUpdateProcessId {

	public LoggingTaskUpdateProcessIdSystemLog(long oldId, long newId) {
    super(oldId, newId);
  }

	@Override
	public void handle(IBISLogsDAO logsDAO, boolean commit) {
		logsDAO.updateProcessIdSystemLog(this, commit);
	}

}
