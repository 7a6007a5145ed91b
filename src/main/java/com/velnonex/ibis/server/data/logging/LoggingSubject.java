/*
 * Immutable, serializable pair of a subject and a priority; the workflow constructor takes the
 * subject from WorkflowName.getName().
 */
package com.velnonex.ibis.server.data.logging;

import com.velnonex.ibis.server.workflow.WorkflowName;

import java.io.Serializable;

public class LoggingSubject implements Serializable {

	private final String subject;
	private final String priority;

	public LoggingSubject(String subject, String priority) {
		this.subject = subject;
		this.priority = priority;
	}
	public LoggingSubject(WorkflowName workflowName, String priority) {
		this.subject = workflowName.getName();
		this.priority = priority;
	}

	public String getSubject() {
		return subject;
	}

	public String getPriority() {
		return priority;
	}

}
