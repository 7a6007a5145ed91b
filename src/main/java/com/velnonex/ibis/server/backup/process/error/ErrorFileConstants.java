package com.velnonex.ibis.server.backup.process.error;

/**
 * Constants for the workflow data directory structure.
 * 
 */
public class ErrorFileConstants {

	/**
	 * Private constructor: holds only constants and is never instantiated.
	 */
	private ErrorFileConstants() {
	}

	/**
	 * The name of the error data dir for a workflow.
	 */
	public static final String ERROR_DIR_NAME = "error";
	
	/**
	 * The name of the error data logs dir for a workflow.
	 */
	public static final String ERROR_LOGS_DIR_NAME = "logs";
}
