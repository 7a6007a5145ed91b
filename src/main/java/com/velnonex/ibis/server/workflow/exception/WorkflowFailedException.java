/*
 * Wraps the error that ended a workflow in an unchecked exception, either with the cause alone or
 * with an added message.
 */
package com.velnonex.ibis.server.workflow.exception;

/**
 * Reports to a listener that the workflow it started ended with an error. Unchecked, since only
 * some listeners act on it.
 */
public class WorkflowFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WorkflowFailedException(Throwable cause) {
        super(cause);
    }

    public WorkflowFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
