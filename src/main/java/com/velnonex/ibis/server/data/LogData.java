/*
 * Carries one process's log record and keeps almost every value as a string: ids, workflow name,
 * outcome, sender and receiver, file names, formats and sizes, times and message. A record is
 * filled in one of two ways. The wide constructor sets it all at once. The id-only constructor is
 * followed by initFromWorkflowName, setInputModule/setOutputModule and setStartTime/setEndTime.
 * Typed getters parse the strings only when called, so malformed text shows up as a
 * NumberFormatException at read time rather than when the value is stored. Two arrays of
 * user-defined column values are sized from IBISGenericLogsDAO's static column-name lists, and
 * setValuesForUserDefinedColumns fills them from a property handler.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISLogging;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.log.IBISGenericLogsDAO;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.Serializable;
import java.util.Arrays;

public class LogData implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Limit used by getMessageLimitedLength; a longer message ends up 3980 characters long, not
	 * 4000, because each kept half is 1990 characters.
	 */
	public static final int MAX_MESSAGE_LENGTH 		= 4000;

	/**
	 * Static, so it is not part of the serialized state; every instance shares one tracer.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(LogData.class);

	private String processId;
	private String workflowName;
	private String success;

	private String senderEmail;
	private String senderProtocol;
	private String receiverEmail;
	private String receiverProtocol;

	private String adminUser;

	private String inputFileName;
	private String inputFileFormat;
	private String inputFileSize;
	private String outputFileName;
	private String outputFileFormat;
	private String outputFileSize;

	private String timeFileReceived;
	private String timeProcessStart;
	private String timeProcessEnd;

	private String message;
	private String globalProcessId;
	/**
	 * Unlike the other text fields this starts as "", but setPriority and initFromWorkflowName can
	 * still set it to null, which is why getPriority checks again.
	 */
	private String priority = "";
	private boolean errorSuppression;
	private String tag;

	/**
	 * Stays false until setErrorWFCStackFound is called; only debugLogData prints it.
	 */
	private boolean errorWFCStackFound = false;
	private String errorKeyFileName = null;

	/**
	 * Set to the same value as workflowName by initFromWorkflowName, and independently through
	 * setWorkflowNameLast.
	 */
	private String workflowNameLast;
	
	/**
	 * Lengths are taken from the DAO's static name arrays when the record is built.
	 * setValuesForUserDefinedColumns indexes those name arrays with positions from these arrays,
	 * so the two must keep matching lengths.
	 */
	private final String[] userDefinedForSystem = new String [IBISGenericLogsDAO.userDefinedColumnNamesSystem.length]; 
	private final String[] userDefinedForQueue  = new String [IBISGenericLogsDAO.userDefinedColumnNamesQueue.length]; 
	/**
	 * Null means getNodeName asks the configuration for the name on every call.
	 */
	private String nodeName = null;
		
	/**
	 * Stores every argument as given, without checks, so nulls pass through to the getters.
	 * adminUser, workflowNameLast, errorKeyFileName and nodeName stay null, and priority stays "".
	 */
	public LogData(String processId, String workflowName, String success,
				   String senderEmail, String senderProtocol,
				   String receiverEmail, String receiverProtocol,
				   String inputFileName, String inputFileFormat, String inputFileSize,
				   String outputFileName, String outputFileFormat, String outputFileSize,
				   String timeFileReceived, String timeProcessStart, String timeProcessEnd,
				   String message, String globalProcessId, boolean errorSuppression, String tag) {
		// Both constructors do this, so a column that never gets a value reads as "" rather than
		// null.
		Arrays.fill(this.userDefinedForSystem, "");
		Arrays.fill(this.userDefinedForQueue, "");

		this.processId = processId;
		this.workflowName = workflowName;
		this.success = success;

		this.senderEmail = senderEmail;
		this.senderProtocol = senderProtocol;
		this.receiverEmail = receiverEmail;
		this.receiverProtocol = receiverProtocol;

		this.inputFileName = inputFileName;
		this.inputFileFormat = inputFileFormat;
		this.inputFileSize = inputFileSize;
		this.outputFileName = outputFileName;
		this.outputFileFormat = outputFileFormat;
		this.outputFileSize = outputFileSize;

		this.timeFileReceived = timeFileReceived;
		this.timeProcessStart = timeProcessStart;
		this.timeProcessEnd = timeProcessEnd;

		this.message = message;
		this.globalProcessId = globalProcessId;
		this.errorSuppression = errorSuppression;
		this.tag = tag;
	}

	/**
	 * Sets only the two ids; every other field stays null or at its default until the setters or
	 * initFromWorkflowName run.
	 */
	public LogData(long processId) {
		Arrays.fill(this.userDefinedForSystem, "");
		Arrays.fill(this.userDefinedForQueue, "");

		if(Tracer.isDebugEnabled())
			Tracer.debug("LogData: processId = " + processId);
		// Decimal text, for example 42 becomes "42", which getProcessIdLong parses back to 42.
		this.processId = "" + processId;

		// The global id starts out equal to the process id for records built this way.
		this.globalProcessId = this.processId;
	}

	public String getWorkflowName() {
    	return this.workflowName;
    }

	public String getProcessId() {
		return this.processId;
	}

	public String getGlobalProcessId() {
		return this.globalProcessId;
	}

	/**
	 * Builds the string only when debug output is on; file, size and time fields are left out,
	 * unlike toString.
	 */
	public void debugLogData() {
		if(Tracer.isDebugEnabled())
			Tracer.debug("processId=" + this.processId + ", workflowName=" + this.workflowName + ", success=" + this.success +
					", senderEmail=" + this.senderEmail + ", senderProtocol=" + this.senderProtocol +
					", receiverEmail=" + this.receiverEmail + ", receiverProtocol=" + this.receiverProtocol + ", message=" + this.message +
					", globalProcessId=" + this.globalProcessId + ", errorSuppression=" + this.errorSuppression +
					", errorWFCStackFound=" + this.errorWFCStackFound + ", tag=" + this.tag);
	}

    public void setAdminUser(String inputModuleName, String user) {
	    // The value stored is whatever IBISLogging.prepareUserNameForLogging returns for this
	    // module and user, not the raw user.
	    this.adminUser = IBISLogging.prepareUserNameForLogging(inputModuleName, user);
    }

    public String getAdminUser() {
        return adminUser;
    }

    public String getPriority() {
        // Replaces null with "" and keeps it, so later reads return "" without checking again.
        if (priority == null) {
            priority = "";
        }
        return priority;
    }

    public boolean getSuccessBoolean() {
    	// Called on the literal, so a null success gives false instead of throwing; "ok" and "OK"
    	// give true, and the "" set by initFromWorkflowName gives false.
    	return "OK".equalsIgnoreCase(success);
    }

    public long getTimeProcessEndLong() {
    	// Parses the text after the last underscore: "_1700" gives 1700. Text with no underscore
    	// is parsed whole, because lastIndexOf returns -1 and the substring starts at 0. A null
    	// time throws NullPointerException, and non-digits throw NumberFormatException.
    	return Long.parseLong(timeProcessEnd.substring(timeProcessEnd.lastIndexOf("_") + 1));
    }


    public long getTimeProcessStartLong() {
    	// Same parsing as getTimeProcessEndLong, applied to the start time written by
    	// setStartTime.
    	return Long.parseLong(timeProcessStart.substring(timeProcessStart.lastIndexOf("_") + 1));
    }

    public long getInputFileSizeLong() {
    	// "0", as set by initFromWorkflowName, gives 0; null or non-numeric text throws
    	// NumberFormatException.
    	return Long.parseLong(inputFileSize);
    }

    public long getOutputFileSizeLong() {
    	return Long.parseLong(outputFileSize);
    }

    public String getMessageLimitedLength() {
    	// Keeps the first and last 1990 characters and writes the result back into the field. A
    	// 5000-character message becomes 3980 characters, and getMessage and toString return the
    	// short form from then on. Repeat calls change nothing, since 3980 is under the limit.
    	if(message != null && message.length() > MAX_MESSAGE_LENGTH) {
    		message = message.substring(0, getHalfMessageLength()) + message.substring(message.length() - getHalfMessageLength(), message.length());
    	}
    	return message;
    }

    private int getHalfMessageLength() {
	    // 4000 / 2 - 10 = 1990.
	    return (MAX_MESSAGE_LENGTH / 2) - 10;
    }

    public String getMessage() {
    	return message;
    }

    public String getWorkflowNameLast() {
        return workflowNameLast;
    }

    /**
     * Reads the same field that setInputModule writes, so input module and sender protocol are one
     * value.
     */
    public String getInputModule() {
        return this.senderProtocol;
    }

    /**
     * Paired with setOutputModule, which writes receiverProtocol.
     */
    public String getOutputModule() {
        return receiverProtocol;
    }

    public long getProcessIdLong() {
    	// Always parses for records built from a long; text given to the wide constructor may
    	// throw NumberFormatException.
    	return Long.parseLong(this.processId);
    }

    public String getGlobalProcessIdNotNull() {
    	// A null or empty global id falls back to the process id, which may itself be null.
    	if(this.globalProcessId == null || this.globalProcessId.length() == 0)
    		return this.processId;
    	else
    		return this.globalProcessId;
    }

    public String getTimeProcessStart() {
		return this.timeProcessStart;
	}

	public String getTimeProcessEnd() {
		return timeProcessEnd;
	}
    public String getSenderProtocol() {
		return senderProtocol;
	}

	public String getSenderEmail() {
		return senderEmail;
	}

	public String getReceiverProtocol() {
		return receiverProtocol;
	}

	public String getInputFileName() {
		return inputFileName;
	}

	public String getInputFileFormat() {
		return inputFileFormat;
	}

	public String getInputFileSize() {
		return inputFileSize;
	}

	public String getOutputFileFormat() {
		return outputFileFormat;
	}

	public String getSuccess() {
		return success;
	}

	public boolean getErrorSuppression() {
		return this.errorSuppression;
	}

	public String getTag() {
		// A null tag, or "head" in any letter case, reads as "".
		return (this.tag != null && !this.tag.equalsIgnoreCase("head")) ? this.tag : "";
	}

	public boolean getErrorWFCStackFound() {
    	return this.errorWFCStackFound;
    }

    public void setErrorWFCStackFound(boolean value) {
    	this.errorWFCStackFound = value;
    }

	public String[] getUserDefinedForSystem() {
		// Returns the record's own array, so a caller writing into it changes this record; the
		// same holds for the queue array.
		return this.userDefinedForSystem;
	}

	public String[] getUserDefinedForQueue() {
        return this.userDefinedForQueue;
	}
    
    /**
     * Does nothing for a null handler. Otherwise it asks the handler for each configured column
     * name, with "" as the default value.
     */
    public void setValuesForUserDefinedColumns(IBISPropertyHandler wfsp) {
    	if(Tracer.isDebugEnabled()) {
    		Tracer.debug("setValuesForUserDefinedColumns: wfsp = " + wfsp);
    	}
    	if(wfsp == null) {
    		return;
    	}

    	// The DAO flag skips the whole system loop; the queue loop below has its own flag.
    	if(!IBISGenericLogsDAO.isUserDefinedColumnNamesSystemEmpty) {
    		for(int i=0; i<this.userDefinedForSystem.length; i++) {
    			String userDefColumnName = IBISGenericLogsDAO.userDefinedColumnNamesSystem[i];
    			if(Tracer.isDebugEnabled()) {
    				Tracer.debug("setValuesForUserDefinedColumns: SystemLog column #" + i + ": " + userDefColumnName);
    			}
    			// Positions with an empty column name are skipped and keep the "" set in the
    			// constructor.
    			if(!userDefColumnName.isEmpty()) {
    				this.userDefinedForSystem[i] = wfsp.getProperty(userDefColumnName, "");
        			if(Tracer.isDebugEnabled()) {
        				Tracer.debug("setValuesForUserDefinedColumns: -> value = " + this.userDefinedForSystem[i]);
        			}
    			}
    		}
    	}

    	if(!IBISGenericLogsDAO.isUserDefinedColumnNamesQueueEmpty) {
    		for(int i=0; i<this.userDefinedForQueue.length; i++) {
    			String userDefColumnName = IBISGenericLogsDAO.userDefinedColumnNamesQueue[i];
    			if(Tracer.isDebugEnabled()) {
    				Tracer.debug("setValuesForUserDefinedColumns: QueueManager column #" + i + ": " + userDefColumnName);
    			}
    			if(!userDefColumnName.isEmpty()) {
    				this.userDefinedForQueue[i] = wfsp.getProperty(userDefColumnName, "");
        			if(Tracer.isDebugEnabled()) {
        				Tracer.debug("setValuesForUserDefinedColumns: -> value = " + this.userDefinedForQueue[i]);
        			}
    			}
    		}
    	}
    }

	public String getErrorKeyFileName() {
		return errorKeyFileName;
	}

	public void setErrorKeyFileName(String errorKeyFileName) {
		this.errorKeyFileName = errorKeyFileName;
	}

	@Override
	public String toString() {
		// Prints the stored message, which is shortened only if getMessageLimitedLength has
		// already run.
		return "processId=" + this.processId +
				", timeProcessStart=" + this.timeProcessStart +
				", timeProcessEnd=" + this.timeProcessEnd +
				", success=" + this.success +
				", message=" + message +
				", inputFileSize=" + this.inputFileSize +
				", outputFileSize=" + this.outputFileSize +
				", globalProcessId=" + this.globalProcessId;
	}

	public String getNodeName() {
		// Not cached: while nodeName is null, each call walks the registry to the configured node
		// name again, and setNodeName(null) brings this lookup back.
		if(this.nodeName == null) {
			return ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getNodeName().getName();
		} else {
			return this.nodeName;
		}
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

    /**
     * Prepares a record for a workflow without a run result: a default outcome and a fixed
     * message, with user, priority and tag taken from the workflow when it exists.
     */
    public void initFromWorkflowName(String workflowName) {
	    if(Tracer.isDebugEnabled()) {
		    Tracer.debug("setFromWorkflow: workflowName = " + workflowName);
	    }

		this.workflowName = workflowName;
	    this.workflowNameLast = workflowName;
	    // When the workflow is unknown, only a warning is logged, and adminUser, priority and tag
	    // keep their earlier values.
	    WorkflowData workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowName);
	    if(workflowData != null) {
		    this.adminUser = workflowData.getUser();
		    // May store null; getPriority turns that into "".
		    this.priority = workflowData.getPriority();
		    this.tag = IBISController.getInstance().getWorkflowEngine().getActiveWorkflowTag(workflowName);
	    } else
		    Tracer.warn("initFromWorkflowName: workflow '" + workflowName + "' not found");
	    // "0" makes both size getters return 0; the empty success makes getSuccessBoolean false.
	    this.inputFileSize = "0";
	    this.outputFileSize = "0";
	    this.success = "";

	    this.message = "Server stopped";
    }

    public void setInputModule(String inputModule) {
	    if(Tracer.isDebugEnabled()) {
		    Tracer.debug("setInputModule: inputModule = " + inputModule);
	    }
	    this.senderProtocol = inputModule;
    }

    public void setStartTime(long startTime) {
	    // The leading underscore matches getTimeProcessStartLong: setStartTime(1500) stores
	    // "_1500", which parses back to 1500.
	    this.timeProcessStart = "_" + startTime;
    }

    public void setOutputModule(String outputModule) {
	    if(Tracer.isDebugEnabled()) {
		    Tracer.debug("setOutputModule: outputModule = " + outputModule);
	    }
	    this.receiverProtocol = outputModule;
    }

    public void setEndTime(long endTime) {
	    // Written as "_" plus the number, so getTimeProcessEndLong reads back the same value.
	    this.timeProcessEnd = "_" + endTime;
    }

	public void setWorkflowNameLast(String workflowNameLast) {
		this.workflowNameLast = workflowNameLast;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}
}
