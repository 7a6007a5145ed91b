package com.velnonex.ibis.server.backup.monitoring;

import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.backup.ExecutionContext;

/**
 * Use this factory to create an instance of either
 * {@link LogsDbSystemBackup} or {@link LogsDbGroupBackup}.
 *
 */
public class LogsDbBackupFactory {
	private final ExecutionContext execCtx;

	public LogsDbBackupFactory(ExecutionContext execCtx) {
		this.execCtx = execCtx;
	}

	/**
	 * Creates an instance of {@link LogsDbSystemBackup} or {@link LogsDbGroupBackup} based on the passed {@link ArchiveSettings}
	 *
	 * @param archiveSettings the settings to decide which instance to create
	 * @return the created {@link AbstractLogsDbBackup} instance
	 */
	public AbstractLogsDbBackup create(ArchiveSettings archiveSettings) {
		// System archives get the system backup; every other setting gets the group backup.
		if (archiveSettings.isSystemArchive()) {
			return new LogsDbSystemBackup(execCtx, archiveSettings);
		}
		else {
			return new LogsDbGroupBackup(execCtx, archiveSettings);
		}
	}
}
