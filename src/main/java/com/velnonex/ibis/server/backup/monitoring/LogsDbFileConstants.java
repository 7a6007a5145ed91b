/*
 * Holds the export directory name and the exported-users file name used for archive entry paths.
 */
package com.velnonex.ibis.server.backup.monitoring;

public class LogsDbFileConstants {
	public static final String BACKUP_MONITORINGDB_DIRECTORY_NAME = "__MonitoringDBExport";
	public static final String BACKUP_MONITORINGDB_USEREXPORTED_INFOFILE = "exportedUsers.txt";

	private LogsDbFileConstants() {
	}
}
