/*
 * Extracts a process id from a task object name. The id starts after the first @@@ that follows
 * the first ")". It ends at the next @@@, or else at the last .xml, or else at the end of the
 * string, and a trailing .xml is removed. For example, a)wf@@@42.xml gives a search start of 2,
 * finds @@@ at 4, finds .xml at 9, and returns 42.
 */
package com.velnonex.ibis.utils;

/**
 * Retrieves the process id contained in an IBIS task object name.
 */
public class TaskObjectName {
    String taskIdentifier;

    public TaskObjectName(String objectName) {
        this.taskIdentifier = objectName;
    }

    public String getProcessId() {
        String processId = "";
        int indexWorkflowNameBegin = findIndexWorkflowNameBegin();
        // When there is no ")", indexOf returns -1 and begin becomes 0, so a name without ")"
        // yields an empty id.
        if (indexWorkflowNameBegin != 0) {
            processId = getProcessId(indexWorkflowNameBegin);
        }
        return processId;
    }

    private String getProcessId(int indexWorkflowNameBegin) {
        String processId = "";
        int indexProcessIdBegin = taskIdentifier.indexOf("@@@", indexWorkflowNameBegin);
        if (indexProcessIdBegin != -1) {
            int indexProcessIdEnd = findIndexProcessIdEnd(indexProcessIdBegin);
            if (indexProcessIdEnd != -1) {
                processId = taskIdentifier.substring(indexProcessIdBegin + 3, indexProcessIdEnd);
            } else {
                processId = taskIdentifier.substring(indexProcessIdBegin + 3);
            }

            // This handles an id that ends at a later @@@ or at the end of the string but still
            // carries a .xml suffix.
            if (processId.endsWith(".xml")) {
                processId = processId.substring(0, processId.length() - 4);
            }
        }
        return processId;
    }

    private int findIndexWorkflowNameBegin() {
        return taskIdentifier.indexOf(")") + 1;
    }

    private int findIndexProcessIdEnd(int indexProcessIdBegin) {
        int indexProcessIdEnd = taskIdentifier.indexOf("@@@", indexProcessIdBegin + 3);
        if (indexProcessIdEnd == -1) {
            indexProcessIdEnd = taskIdentifier.lastIndexOf(".xml");
            // A .xml that lies before the id start, or is missing and gives -1, is rejected, so
            // the id runs to the end of the string.
            if (indexProcessIdEnd < indexProcessIdBegin + 3) {
                indexProcessIdEnd = -1;
            }
        }
        return indexProcessIdEnd;
    }
}
