/*
 * Holds the folder names and the file extension that the timeout backup, migration and restore
 * code use.
 */
package com.velnonex.ibis.server.backup.process.timeout;

public class TimeoutFileConstants {
	
	public static final String BACKUP_TIMEOUTS_DIRECTORY_NAME = "__Timeouts";
	 
	public static final String TIMEOUT_DIR_NAME = "timeout";
	
	public static final String TIMEOUT_FILE_EXTENSION = "xml";

}
