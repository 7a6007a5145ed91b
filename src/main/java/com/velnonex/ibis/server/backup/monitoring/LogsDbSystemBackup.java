/*
 * Backs up the monitoring log database into a zip stream. Eight known log tables are collected
 * into a set, tables named in the exclusion list are removed, and each remaining table is written
 * by a fresh LogDatabaseHandler. The first VelnonexException stops the remaining tables. The
 * method then rethrows it wrapped when fail-on-error is set, or otherwise records the message in
 * the archive settings and returns.
 */
package com.velnonex.ibis.server.backup.monitoring;

import com.velnonex.ibis.common.time.ObjectsPerTimeFormatter;
import com.velnonex.ibis.server.backup.ArchiveSettings;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.log.VelnonexAuditTableDef;
import com.velnonex.ibis.server.log.VelnonexLogTableDef;
import com.velnonex.ibis.server.log.VelnonexPortalSessionQueueLogTableDef;
import com.velnonex.ibis.server.log.VelnonexQueueTableDef;
import com.velnonex.ibis.server.log.VelnonexSchedulerTableDef;
import com.velnonex.ibis.server.log.VelnonexSystemStatisticLogTableDef;
import com.velnonex.ibis.server.log.VelnonexWebserviceTableDef;
import com.velnonex.ibis.server.log.VelnonexWorkflowTableDef;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import de.schlichtherle.truezip.zip.ZipOutputStream;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 
 * Backups the monitoring/Log DB to the zip file
 * 
 *
 */
public class LogsDbSystemBackup extends AbstractLogsDbBackup {

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(Migration.class);

	/**
	 * This class never adds to this set, so every table backup receives it empty.
	 */
	protected final static Set<Long> ALL_PROCESS_IDS = new HashSet<Long>();

	private final ArchiveSettings archiveSettings;

	public LogsDbSystemBackup(ExecutionContext execCtx,
			ArchiveSettings archiveSettings) {
		super(execCtx);
		this.archiveSettings = archiveSettings;
	}

	@Override
	public void backup(ZipOutputStream zipOutputStream) throws VelnonexException {
		try {
			// A HashSet, so the order in which tables are backed up is not fixed.
			Set<String> tablesTobeBackedUp = new HashSet<String>(
					Arrays.asList(VelnonexAuditTableDef.tableName(),
							VelnonexQueueTableDef.tableName(),
							VelnonexLogTableDef.tableName(),
							VelnonexWorkflowTableDef.tableName(),
							VelnonexSystemStatisticLogTableDef.tableName(),
							VelnonexSchedulerTableDef.tableName(),
							VelnonexWebserviceTableDef.tableName(),
							VelnonexPortalSessionQueueLogTableDef.tableName()));
			// Exclusion here uses an exact, case-sensitive match on the table name.
			for (String tableName : getTablesToBeExcluded()) {
				Tracer.info(tableName + " table is excluded from backup");
				tablesTobeBackedUp.remove(tableName);

			}
			Tracer.info("");
			Tracer.info("backup monitoring DB:");
			for (String tableName : tablesTobeBackedUp) {
				backupTable(zipOutputStream, tableName);
			}
		} catch (VelnonexException ex) {
			Tracer.error("Failed To Backup Monitoring DB. Exception was: " + ex);
			if (archiveSettings.isFailOnError()) {
				Tracer.log(ex);
				throw new VelnonexException("BackupConnectorFailedToBackupMonitoringDB",
						ex);
			}
			archiveSettings.appendErrorMessage(
					"Failed To Backup Monitoring DB. Exception was:  " + ex.getMessage());
		}
	}

	/**
	 * Writes one table to the zip stream and logs its row count together with the throughput for
	 * the elapsed time.
	 */
	private void backupTable(ZipOutputStream zipOutputStream, String tableName)
			throws VelnonexException {
		LogDatabaseHandler logDatabaseHandler = new LogDatabaseHandler(execCtx);
		Tracer.info("- backup table " + tableName);
		long startTime = System.currentTimeMillis();
		long rows = logDatabaseHandler.backupTable(zipOutputStream, tableName,
				null, ALL_PROCESS_IDS);
		Tracer.info("- backup table " + tableName + " done. rows:" + rows + " "
				+ ObjectsPerTimeFormatter.format(
						System.currentTimeMillis() - startTime, rows));
	}

}
