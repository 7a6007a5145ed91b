/*
 * Backs up the audit, queue, log and workflow tables for each selected user or group through
 * LogDatabaseHandler, restricted to the configured process ids. Tables named by
 * getTablesToBeExcluded are dropped first. The audit table is exported only when the runtime-data
 * flag is FALSE. A failure is rethrown when fail-on-error is set, and otherwise appended to the
 * archive settings as an error message.
 */
package com.velnonex.ibis.server.backup.monitoring;

import com.velnonex.ibis.common.time.ObjectsPerTimeFormatter;
import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.log.VelnonexAuditTableDef;
import com.velnonex.ibis.server.log.VelnonexLogTableDef;
import com.velnonex.ibis.server.log.VelnonexQueueTableDef;
import com.velnonex.ibis.server.log.VelnonexWorkflowTableDef;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import de.schlichtherle.truezip.zip.ZipOutputStream;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * This backup is responsible for backup only the logs database for given
 * group's users or/and process ids.
 *
 */
public class LogsDbGroupBackup extends AbstractLogsDbBackup {
	private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
	private final Set<String> users;
	private final Set<Long> processIdsToExport;
	private final Boolean isRuntimeDataExport;
	/**
	 * backup assigns a new instance at its start, so a value set through the setter before that
	 * call does not survive into it.
	 */
	private LogDatabaseHandler logDatabaseHandler;
	private final ArchiveSettings archiveSettings;

	public LogsDbGroupBackup(ExecutionContext execCtx, ArchiveSettings archiveSettings) {
		super(execCtx);
		this.users = archiveSettings.getIncludedUserAndGroupNames().getSelectedUserEntities();
		this.processIdsToExport = archiveSettings.getProcessIdsToExport();
		this.isRuntimeDataExport = archiveSettings.isRuntimeDataExport();
		this.archiveSettings = archiveSettings;
	}

	@Override
	public void backup(ZipOutputStream zipOutputStream) throws VelnonexException {
		try {
			logDatabaseHandler = new LogDatabaseHandler(execCtx);
			// With no selected users nothing is written and no error is raised.
			if (users != null) {
				Tracer.debug("backup logs database for users=:" + users);
				Set<String> tablesTobeBackedUp = new HashSet<>(Arrays.asList(
						VelnonexAuditTableDef.tableName(),
						VelnonexQueueTableDef.tableName(),
						VelnonexLogTableDef.tableName(),
						VelnonexWorkflowTableDef.tableName()));
				for (String tableName : getTablesToBeExcluded()) {
					Tracer.info(tableName + " table is excluded from backup");
					tablesTobeBackedUp.remove(tableName);
				}
				// Each user runs through every included table, and each run writes its own entries
				// under that user's directory.
				for (String user : users) {
					backupMonitoringDataForUserEntity(zipOutputStream, user, tablesTobeBackedUp);
				}
				Tracer.debug("backup logs database for users:" + users + " DONE.");
				Tracer.debug(" ");
			}
		} catch (VelnonexException ex) {
			Tracer.error("Failed To Backup Monitoring DB. Exception was: " + ex);
			if (archiveSettings.isFailOnError()) {
				Tracer.log(ex);
				throw new VelnonexException("BackupConnectorFailedToBackupMonitoringDB", ex);
			} else {
				archiveSettings.appendErrorMessage("Failed To Backup Monitoring DB. Exception was:  " + ex.getMessage());
			}
		}
	}

	/**
	 * Backup the monitoring data, for the given user entity
	 */
	protected void backupMonitoringDataForUserEntity(ZipOutputStream zipOutputStream, String user, Set<String> tablesTobeIncluded)
			throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("backup logs database for user=" + user);
		}
		for (String tableName : tablesTobeIncluded) {
			if (VelnonexAuditTableDef.tableName().equals(tableName)) {
				// Boolean.FALSE.equals also skips the audit table when the flag is null, not only
				// when it is TRUE.
				if (Boolean.FALSE.equals(isRuntimeDataExport)) {
					backupTable(zipOutputStream, user, tableName);
				}
			} else {
				backupTable(zipOutputStream, user, tableName);
			}
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("backupMonitoringDB - SQLDB for user:" + user + " DONE.");
		}
	}

	private void backupTable(ZipOutputStream zipOutputStream, String user, String tableName) throws VelnonexException {
		long startTime = System.currentTimeMillis();
		long rows = logDatabaseHandler.backupTable(zipOutputStream, tableName, user, processIdsToExport);
		// The info line reports the row count together with a rate derived from the elapsed
		// milliseconds and the rows.
		Tracer.info("- backup table " + tableName + " done. rows:" + rows + " "
				+ ObjectsPerTimeFormatter.format(System.currentTimeMillis() - startTime, rows));
	}

	public void setLogDatabaseHandler(LogDatabaseHandler logDatabaseHandler) {
		this.logDatabaseHandler = logDatabaseHandler;
	}
}
