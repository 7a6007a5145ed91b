/*
 * Records one step of a workflow process for the process-step log. The constructor normalises its
 * input: a next module equal to the current one becomes empty, and the message is shortened and
 * stripped of double quotes and line breaks. It also looks up the workflow version once from the
 * workflow engine's model facade. handle passes the task itself to IBISLogsDAO.insertWorkflowLog,
 * which can read the getters. createWorkflowLogMessage renders the same data as one quoted,
 * semicolon-separated line.
 */
package com.velnonex.ibis.server.data.logging;

import com.velnonex.ibis.server.log.IBISLogsDAO;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;

public class LoggingTaskWorkflow extends LoggingTask {

    /** The trace logger. */
    private final static IBISTracer Tracer = IBISTracer.getTracer(LoggingTaskWorkflow.class);

    /**
     * The platform separator, for example "\r\n" on Windows; only that exact sequence is replaced
     * in messages, so a lone "\n" on such a system is kept.
     */
    private static final String myLineSeparator = System.getProperty("line.separator");
    /**
     * Messages longer than this are cut to twice getHalfMessageLength, 3980 characters, before the
     * quote and line-break replacements.
     */
    public static final int MAX_MESSAGE_LENGTH = 4000;

    /** workflow name. */
    private final String workflowName;

    /** processId. */
    private final String processId;
    
    /** module name. */
    private final String moduleName;

    /** module protocol. */
    private final String moduleProtocol;

    /** previous module name. */
    private final String previousModule;

    /** next module name. */
    private final String nextModule;

    /** Flag indicated if the module processing was successful. */
    private final String success;

    /** The timestamp of the process start time. */
    private final String timeProcessStart;

    /** The timestamp of the process end time. */
    private final String timeProcessEnd;

    /** process related message. */
    private final String message;

    private final String globalProcessId;

    private final String workflowVersion;
    
    private final long currentSectionID;
    private final long childSectionID;

    public LoggingTaskWorkflow(final String workflowName, final String processId, final String moduleName,
        final String moduleProtocol, final String previousModule, final String nextModule, final String success,
        final String timeProcessStart, final String timeProcessEnd, final String message, final String globalProcessId, long currentSectionID, 
        long childSectionID) {
    	
        this.workflowName = workflowName;
        this.processId = processId;
        this.moduleName = moduleName;
        this.moduleProtocol = moduleProtocol;
        this.previousModule = previousModule;
        // A module that names itself as its own successor is logged with an empty next module.
        this.nextModule = nextModule.equals(moduleName) ? "" : nextModule;

        this.success = success;

        this.timeProcessStart = timeProcessStart;
        this.timeProcessEnd = timeProcessEnd;
        
        this.globalProcessId = globalProcessId;
        this.message = prepareMessage(message);
        this.childSectionID = childSectionID;
        this.currentSectionID = currentSectionID;
        // Set last, from the workflow name alone, so the recorded version is whichever one the
        // facade reports as latest when the task is built, not when handle runs.
        this.workflowVersion = getLastWorkflowVersion(workflowName);

    }    


	private String getLastWorkflowVersion(final String workflowName) {
		return IBISWorkflowEngine.getAACModelDataFacade().getLastWorkflowVersion(
		    new WorkflowName(workflowName)); 
	}

    /**
     * check if the length of the message is > 4000 character
     * if yes then cut it
     */
    private String prepareMessage(final String messageParam) {
        // Example: a 5000-character message keeps characters 0 to 1989 and 3010 to 4999, joined
        // directly with no marker in between.
        String message = null;

        // Null becomes an empty string and skips the replacements.
        if (messageParam == null) {
						return "";
        } else {
            message = messageParam;
        }

        //cut message if is too long
        if (message.length() > MAX_MESSAGE_LENGTH) {
            //we will take the first x character and the last x characters
            message = message.substring(0, getHalfMessageLength())
                    + message.substring(message.length() - getHalfMessageLength(), message.length());
        }

        // Double quotes become single quotes so the message cannot close the quoted field that
        // createWorkflowLogMessage places it in.
        if (message.contains("\"")) {
            message = IBISUtilsHandler.replaceChars(message, "\"", "\'");
        }

        return IBISUtilsHandler.replaceChars(message, myLineSeparator, " ");
    }


    /**
     * Two halves of 1990 total 3980, which stays below MAX_MESSAGE_LENGTH; the later replacements
     * never lengthen the text.
     */
    private int getHalfMessageLength() {
        return 1990;
    }

    /**
     * Produces a single line with ten fields, each in double quotes and separated by semicolons,
     * such as "7";"wf";"mod";...;"text", and a null field appears as the text null.
     */
    public String createWorkflowLogMessage() {
        final String sep = "\";\"";
        final StringBuilder messageString = new StringBuilder("\"");
        messageString.append(processId).append(sep);
        messageString.append(workflowName).append(sep);
        messageString.append(moduleName).append(sep);
        messageString.append(moduleProtocol).append(sep);
        messageString.append(previousModule).append(sep);
        messageString.append(nextModule).append(sep);
        messageString.append(success).append(sep);
        messageString.append(timeProcessStart).append(sep);
        messageString.append(timeProcessEnd).append(sep);
        messageString.append(message);
        messageString.append("\"");

        return messageString.toString();
    }


	public String getMessage() {
		return message;
	}

	public String getGlobalProcessId() {
		// A null or empty global id falls back to the local process id.
		return ((null == globalProcessId || globalProcessId.isEmpty()) ? processId : globalProcessId);
	}

	public long getProcessId() {
		// processId must hold a decimal long; otherwise Long.parseLong throws
		// NumberFormatException.
		return Long.parseLong(processId);
	}

	public String getWorkflowName() {
		return workflowName;
	}

  public String getModuleName() {
    return moduleName;
  }

  public String getPreviousModule() {
    return previousModule;
  }

  public String getNextModule() {
    return nextModule;
  }

	public String getWorkflowVersion() {
		return workflowVersion;
	}

	// the time value is the part after the last underscore
	public long getStartTime() {
		// Example: "run_12345" yields 12345; with no underscore lastIndexOf returns -1, so the
		// whole string is parsed.
		return Long.parseLong(timeProcessStart.substring(timeProcessStart.lastIndexOf("_") + 1));
	}

	public long getEndTime() {
		return Long.parseLong(timeProcessEnd.substring(timeProcessEnd.lastIndexOf("_") + 1));
	}

	public long getWorkflowExecutionSection() {
		return currentSectionID;
	}

	public long getWorkflowExecutionChildSection() {
		return childSectionID;
	}

	@Override
	public void handle(IBISLogsDAO logsDAO, boolean commit) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("handle: log into process steps" + this.toString() + ", commit = " + commit);
		}

		// The commit flag is passed on unchanged, and the DAO reads the fields through this task's
		// getters.
		logsDAO.insertWorkflowLog(this, commit);
	}

	@Override
	public String toString() {
		return "processId=" + processId + ", moduleName=" + moduleName + ", success=" + success
				+ ", message=" + message + ", globalProcessId=" + globalProcessId + ", currentSectionID="
				+ currentSectionID + ", childSectionID=" + childSectionID;
	}

}
