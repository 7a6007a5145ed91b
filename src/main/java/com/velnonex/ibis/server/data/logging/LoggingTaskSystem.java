/*
 * Carries a batch of LogData entries for the system log, together with the user, subject and input
 * module they came from. handle writes the entries one at a time through
 * IBISLogsDAO.insertSystemLog in list order, passing the same commit flag to each; an empty list
 * writes nothing. Within this class the user, subject and module name are used only by the getters
 * and the debug text from toString.
 */
package com.velnonex.ibis.server.data.logging;

import com.velnonex.ibis.server.data.LogData;
import com.velnonex.ibis.server.log.IBISLogsDAO;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.List;

public class LoggingTaskSystem extends LoggingTask {

	/** The trace logger. */
	private static final IBISTracer Tracer = IBISTracer.getTracer(LoggingTaskSystem.class);

	private final String user;
	private final String inputModuleName;
	private final List<LogData> logDataList;
	private final LoggingSubject loggingSubject;

	public LoggingTaskSystem(String user, List<LogData> logDataList, LoggingSubject loggingSubject, String inputModuleName) {
		this.user = user;
		this.loggingSubject = loggingSubject;
		this.inputModuleName = inputModuleName;
		this.logDataList = logDataList;
	}

	public List<LogData> getLogDataList() {
		return logDataList;
	}

	public String getInputModuleName() {
		return inputModuleName;
	}

	public String getUser() {
		return user;
	}

	@Override
	public void handle(IBISLogsDAO logsDAO, boolean commit) {

		// The flag is read once so that the toString description is built only when debug tracing
		// is on.
		boolean isDebug = Tracer.isDebugEnabled();
		if (isDebug) {
			Tracer.debug("handle: log into system log " + this.toString() + ", commit = " + commit);
		}

		for (LogData logData : getLogDataList()) {
			logsDAO.insertSystemLog(logData, commit);
		}

	}

	@Override
	public String toString() {
		return "user=" + user + ", subject=" + loggingSubject.getSubject() + ", inputModuleName=" + inputModuleName
		    + ", logDataList.size()=" + logDataList.size();
	}

	public LoggingSubject getLoggingSubject() {
		return loggingSubject;
	}

}
