/*
 * TestResultEntry holds one test result: process id, workflow, source and target module ids and
 * names, file name and size, and a result message. It is built either from queue manager process
 * information or by parsing a watch point string of the form name(id)---name(id) into module names
 * and ids. TestResultsContainer files entries under a key made of the workflow id and both module
 * ids, so changing an id through a setter changes where a later add files the entry. Result
 * messages pass through VelnonexException formatting when set or read.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.testresults;

import com.velnonex.ibis.configuration.workflowtool.QueueManagerProcessInformations;
import com.velnonex.ibis.configuration.workflowtool.WorkflowIdentifier;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

public class TestResultEntry {

    /**
     * Debug calls are guarded by isDebugEnabled so that the long strings are only built when debug
     * tracing is on.
     */
    private static IBISTracer Tracer = IBISTracer.getTracer(TestResultEntry.class);

    /**
     * Module ids are kept as strings; the watch point constructor leaves them at "-1" when it
     * cannot find them.
     */
    private String processId;
    private WorkflowIdentifier workflowIdentifier;
    private String fromModuleId;
    private String fromModuleName;
    private String toModuleId;
    private String toModuleName;
    private String fileName;
    private String fileSize;
    private String resultMessage;

    /**
     * Leaves every field null; processId and workflowIdentifier have no setters, so they stay null
     * on entries built this way.
     */
    public TestResultEntry() {
        // default constructor
    }

    /**
     * Module names are not part of the process information, so both stay null here.
     */
    public TestResultEntry(QueueManagerProcessInformations processInformations) {
        this.processId = processInformations.getProcessWorkflowId();
        this.workflowIdentifier = processInformations.getProcessWorkflowIdentifier();
        this.fromModuleId = String.valueOf(processInformations.getProcessToModuleId());
        this.fromModuleName = null;
        this.toModuleId = String.valueOf(processInformations.getProcessToModuleId());
        this.toModuleName = null;
        this.fileName = processInformations.getProcessFileName();
        this.fileSize = processInformations.getProcessFileSize();
        this.resultMessage = processInformations.getProcessErrorMessage();
    }

    /**
     * A watch point string of "Reader(12)---Writer(34)" gives fromModuleName "Reader",
     * fromModuleId "12", toModuleName "Writer" and toModuleId "34".
     */
    public TestResultEntry(String processId, WorkflowIdentifier workflowIdentifier, String watchPointString, String fileName, String fileSize, String errorMessage) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("TestResultEntry(processId=" + processId + ", workflowIdentifier=" + workflowIdentifier + ", watchPointString=" + watchPointString + ", fileName=" + fileName + ", fileSize=" + fileSize + ", errorMessage=" + errorMessage + ")");
        }
        this.processId = processId;
        this.workflowIdentifier = workflowIdentifier;
        // These defaults stay in place for any part the parsing below cannot extract.
        this.fromModuleId = "-1";
        this.toModuleId = "-1";
        this.fromModuleName = null;
        this.toModuleName = null;
        try {
            int idxFirstBracket = watchPointString.indexOf('(');
            // The closing bracket is searched from the opening one, so a ")" before the first "("
            // is ignored.
            int idxSecondBracket = watchPointString.indexOf(')', idxFirstBracket);
            // The source module is set only when both brackets are found; otherwise the id stays
            // "-1" and the name stays null.
            if (idxFirstBracket != -1 && idxSecondBracket != -1) {
                this.fromModuleId = watchPointString.substring(idxFirstBracket + 1, idxSecondBracket);
                this.fromModuleName = watchPointString.substring(0, idxFirstBracket);
            }
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("extracted from watchPointString: fromModuleId=" + fromModuleId + ", fromModuleName=" + fromModuleName);
            }
            // The separator is searched only after the first closing bracket. If that bracket was
            // not found, the search starts at index zero.
            int idxSeparator = watchPointString.indexOf("---", idxSecondBracket);
            if (idxSeparator != -1) {
                int idxThirdBracket = watchPointString.indexOf('(', idxSeparator);
                int idxFourthBracket = watchPointString.indexOf(')', idxThirdBracket);
                if (idxThirdBracket != -1 && idxFourthBracket != -1) {
                    this.toModuleId = watchPointString.substring(idxThirdBracket + 1, idxFourthBracket);
                    // The target name is the text between the three-character separator and the
                    // next "(", and it keeps any spaces.
                    this.toModuleName = watchPointString.substring(idxSeparator + 3, idxThirdBracket);
                }
            }
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("extracted from watchPointString: toModuleId=" + toModuleId + ", toModuleName=" + toModuleName);
            }
        }
        catch (Exception ex) {
            // Could not extract the information
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("Could not extract the information from the given watchPointString..." + ex);
            }
        }
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.resultMessage = errorMessage;
    }

    /**
     * @return the processId
     */
    public String getProcessId() {
        return processId;
    }

    /**
     * @return the workflowIdentifier
     */
    public WorkflowIdentifier getWorkflowIdentifier() {
        return workflowIdentifier;
    }

    /**
     * @return the fromModuleId
     */
    public String getFromModuleId() {
        return fromModuleId;
    }

    /**
     * @param fromModuleId the fromModuleId to set
     */
    public void setFromModuleId(String fromModuleId) {
        this.fromModuleId = fromModuleId;
    }

    /**
     * @return the fromModuleName
     */
    public String getFromModuleName() {
        return fromModuleName;
    }

    /**
     * @return the toModuleId
     */
    public String getToModuleId() {
        return toModuleId;
    }

    /**
     * @param toModuleId the toModuleId to set
     */
    public void setToModuleId(String toModuleId) {
        // TestResultsContainer uses this and setToModuleName to copy the source module into the
        // target when an entry carries an error message.
        this.toModuleId = toModuleId;
    }

    /**
     * @return the toModuleName
     */
    public String getToModuleName() {
        return toModuleName;
    }

    /**
     * @param toModuleName the toModuleName to set
     */
    public void setToModuleName(String toModuleName) {
        this.toModuleName = toModuleName;
    }

    /**
     * @param fileName the fileName to set
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @return the fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @param fileSize the fileSize to set
     */
    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * @return the fileSize
     */
    public String getFileSize() {
        return fileSize;
    }

    /**
     * @param resultMessage the resultMessage to set
     */
    public void setResultMessage(String resultMessage) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("setResultMessage: resultMessage = " + resultMessage);
        }
        // A null or unset message leaves the stored message unchanged rather than clearing it.
        if (StringUtil.isSet(resultMessage)) {
            // The raw text is wrapped in a VelnonexException, and its log-formatted message is
            // stored instead of the raw text.
            this.resultMessage = new VelnonexException(resultMessage).getFormattedMessageForLog();
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("resultMessage = " + this.resultMessage);
        }
    }

    /**
     * @return the resultMessage
     */
    public String getResultMessage() {
        return resultMessage;
    }

    /**
     * @return the resultMessage parsed and formatted for the log
     */
    public String getErrorFormattedResultMessage() {
        // The stored message is formatted again on every call, using a fresh VelnonexException.
        return new VelnonexException().parseAndFormatMessageForLog(resultMessage);
    }

    @Override
    public String toString() {
        // Produces a bracketed list of name=value pairs; null fields appear as the text "null".
        return new StringBuffer().
                append("[").
                append("processId=").append(processId).
                append(", workflowIdentifier=").append(workflowIdentifier).

                append(", fromModuleId=").append(fromModuleId).
                append(", fromModuleName=").append(fromModuleName).
                append(", toModuleId=").append(toModuleId).
                append(", toModuleName=").append(toModuleName).

                append(", fileName=").append(fileName).
                append(", fileSize=").append(fileSize).
                append(", resultMessage=").append(resultMessage).
                append("]").toString();
    }

}
