/*
 * Base for log jobs, each writing itself through a supplied IBISLogsDAO.
 */
package com.velnonex.ibis.server.data.logging;

import com.velnonex.ibis.server.log.IBISLogsDAO;

public abstract class LoggingTask {

  public abstract void handle(IBISLogsDAO logsDAO, boolean commit);

}
