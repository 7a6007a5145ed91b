/*
 * Holds the names that workflow backup code shares for the workflow, tasks and branches
 * directories and the workflow.xml file, plus a module run id length.
 */
package com.velnonex.ibis.server.backup.model.workflow;

/**
 * Constants that specify names of workflow-related files and directories.
 *
 */
public final class WorkflowFileConstants {

	public static final String WORKFLOW_DIR_NAME = "workflow";
	public static final String TASKS_DIR_NAME = "tasks";
	public static final String BRANCHES_DIR_NAME = "branches";
	public static final String WORKFLOW_XML_FILE_NAME = "workflow.xml";
	public static final int MODULE_RUN_ID_LENGTH = 10;

	private WorkflowFileConstants() {
	}

}
