/*
 * Restores monitoring log database tables from an extracted backup directory, reporting every step
 * both to the tracer and to a static HTML report buffer that every instance and every call shares.
 * The restore method looks for the "__MonitoringDBExport" folder, opens one connection through the
 * logs DAO and optionally clears existing data. It then creates and alters the log tables and
 * imports each CSV or ZIP table file through LogTableRestore. LogTableRestore picks a reader by
 * file extension and an importer by table name, and hands both to LogDatabaseHandler. The
 * connection is closed in a finally block whatever happens.
 */
package com.velnonex.ibis.server.backup.monitoring;

import com.velnonex.ibis.common.time.ObjectsPerTimeFormatter;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.backup.utils.filefilter.IncludeCsvAndZipFileFilter;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.log.IBISLogsDAO;
import com.velnonex.ibis.server.log.VelnonexAuditTableDef;
import com.velnonex.ibis.server.log.VelnonexLogTableDef;
import com.velnonex.ibis.server.log.VelnonexQueueTableDef;
import com.velnonex.ibis.server.log.VelnonexWorkflowTableDef;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.monitoring.MonitoringConfiguration;
import com.velnonex.ibis.server.monitoring.MonitoringConfiguration.LogNameKey;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;

public class LogsDbRestore {

	/**
	 * Messages go to the tracer of the Migration class, which the backup classes and
	 * TableDefinition also use.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

	private final RecoverySettings recoverySettings;

	private final IBISLogsDAO logsDAO;

	private final ExecutionContext execCtx;

	/**
	 * Collects the HTML report of the logs DB restore.
	 */
	public static final StringBuilder logsDbRestoreReport = new StringBuilder();
	/**
	 * Handed to FacadeImporter for tables whose names match the configured system, queue or
	 * workflow log names.
	 */
	private DataFacade dataFacade;

	public LogsDbRestore(ExecutionContext execCtx,
			RecoverySettings recoverySettings) {
		this.execCtx = execCtx;
		this.recoverySettings = recoverySettings;
		// The DAO and the facade are taken from the context once and reused for every table
		// restored by this instance.
		this.logsDAO = execCtx.getLogsDAO();
		this.dataFacade = execCtx.getDataFacade();
	}

	/**
	 * Never returns normally: it logs the message at info level and then always throws it as an
	 * VelnonexException.
	 */
	protected static void logAndThrowException(String errorMessage)
			throws VelnonexException {
		Tracer.info(errorMessage);
		throw new VelnonexException(errorMessage);
	}

	/**
	 * The backup is treated as a system archive, read from files directly inside the export
	 * folder, or as per-user data, read from one subfolder per user or group name in the recovery
	 * settings.
	 */
	public void restore(File backupTmpDir) throws IOException, VelnonexException {

		Connection connection = null;
		try {
			File logsDBBackupDir = new File(backupTmpDir,
					"__MonitoringDBExport");
			if (logsDBBackupDir.exists()) {
				this.logsDbRestoreReport.append("<br/><h3><b>Restoring Logs DB - User to import:"
						+ recoverySettings.getUserAndGroupNames() + "</b></h3>");
				Tracer.info("");
				Tracer.info("restoreLogDB - usersToImport:"
						+ recoverySettings.getUserAndGroupNames());

				// The cast needs the log4j core implementation behind LogManager. The
				// "com.velnonex.ibis" logger stays at ALL after this method returns.
				org.apache.logging.log4j.core.Logger velnonexLogger = (org.apache.logging.log4j.core.Logger) LogManager
						.getLogger("com.velnonex.ibis");
				velnonexLogger.setLevel(org.apache.logging.log4j.Level.ALL);
				// Throws VelnonexException when no connection can be obtained; the variable then
				// stays null, so the finally block has nothing to close.
				connection = initializeConnection();
				try {
					// A SQLException while reading metadata is rethrown wrapped, and the already
					// open connection is still closed by the finally block.
					DatabaseMetaData metaData = connection.getMetaData();
					Tracer.info("- restoreLogDB - creating new DAO DONE. JDBC-Driver: "
							+ metaData.getDriverName()
							+ ", database: "
							+ metaData.getURL()
							+ ", user: "
							+ metaData.getUserName());
					this.logsDbRestoreReport
							.append("<p>- restoreLogDB - creating new DAO DONE. JDBC-Driver: "
									+ metaData.getDriverName()
									+ ", database: "
									+ metaData.getURL()
									+ ", user: "
									+ metaData.getUserName() + "</p>");

				} catch (SQLException e) {
					this.logsDbRestoreReport
							.append("<<p><b><font color=#FF0000>ERROR :</font></b>:Could not initialize db connection "
									+ e.getMessage() + "</p>");
					throw new VelnonexException(
							"Could not initialize db connection.", e);
				}
				// employed for clearing tables
				HashSet<String> allUsersToRestore = new HashSet<String>();
				if (!recoverySettings.isSystemArchive()) {
					for (String user : recoverySettings
							.getUserAndGroupNames()) {
						// Path is <export dir>/<user>/exportedUsers.txt; a user without this file
						// simply adds no names.
						File exportedUsers = new File(
								logsDBBackupDir.getCanonicalPath()
										+ File.separator + user
										+ File.separator + "exportedUsers.txt");
						if (exportedUsers.exists()) {
							try (final FileInputStream fis = new FileInputStream(
									exportedUsers);
									final InputStreamReader in = new InputStreamReader(
											fis);
									final BufferedReader br = new BufferedReader(
											in)) {
								String readLine;
								while ((readLine = br.readLine()) != null) {
									allUsersToRestore.add(readLine);
								}
							}
						}
					}
				}
				// Clearing runs before the tables are created and altered, so it works on the
				// tables as they exist before the import.
				if (recoverySettings.isDoClearAffectedUserEntities()) {
					clearTables(logsDBBackupDir, allUsersToRestore);
				}
				// Tables are created and then altered before any data is imported, so every import
				// below writes into tables that already exist.
				logsDAO.createLogTables(null, true);
				logsDAO.alterLogTables(null, true);
				Tracer.info("- restoreLogDB - IMPORT DATA:");
				this.logsDbRestoreReport
						.append("<p><b>RestoreLogDB  - IMPORT DATA</b> </p>");
				// These hold only the most recently imported table's values. The first failed
				// table is kept separately for the final check below.
				long restoredRows = 0;
				String tableName = "";
				String failedTableName = null;

				// The configuration is read from the "conf" folder beside the export folder, which
				// is backupTmpDir/conf/logsDBConfig.xml; its log names decide which importer each
				// table uses.
				File logsDBConfigFile = new File(logsDBBackupDir + File.separator + ".." + File.separator + "conf"
						+ File.separator + "logsDBConfig.xml");
				MonitoringConfiguration
						monitoringConfig = new MonitoringConfiguration(logsDBConfigFile);
				Map<LogNameKey, String> configuredLogTableNames = monitoringConfig
						.getLogNameConfiguration();
				if (!recoverySettings.isSystemArchive()) {
					for (String userName : recoverySettings
							.getUserAndGroupNames()) {
						File userOrGroupFileToRestore = new File(
								logsDBBackupDir, userName);
						// check if directory eligible

						if (userOrGroupFileToRestore.canRead()) {
							File[] listFiles = userOrGroupFileToRestore
									.listFiles(IncludeCsvAndZipFileFilter.INSTANCE);
							for (File dbTableBackupFile : listFiles) {
								long startTime = System.currentTimeMillis();
								Tracer.info("- restoreLogDB - import File "
										+ dbTableBackupFile.getCanonicalPath());
								this.logsDbRestoreReport
										.append("<p>- restoreLogDB - import File <b>"
												+ dbTableBackupFile
														.getCanonicalPath()
												+ "</b></p>");
								// In per-user mode each file gets a fresh handler; the
								// system-archive branch shares one handler for all files.
								LogDatabaseHandler logDatabaseHandler = new LogDatabaseHandler(
										execCtx);
								LogTableRestore logTableRestore = new LogTableRestore(logDatabaseHandler, connection,
										configuredLogTableNames,
										dbTableBackupFile).invoke();
								// Skipped tables add no report line and leave restoredRows and
								// tableName at the previous table's values.
								if (! logTableRestore.isDeprecatedOrExcludedTable())
								{
									restoredRows = logTableRestore.getRestoredRows();
									tableName = logTableRestore.getTableName();
									// A negative count marks a failed import; break leaves only
									// this user's file loop, so the next user's folder is still
									// processed.
									if (restoredRows < 0) {
										if (failedTableName == null) {
											failedTableName = tableName;
										}
										break;
									}
									// The elapsed milliseconds and the row count are passed to
									// ObjectsPerTimeFormatter to show a throughput next to the row
									// count.
									this.logsDbRestoreReport
											.append("<p><b>restoreLogDB - import table "
													+ tableName
													+ " done. rows:"
													+ restoredRows
													+ " "
													+ ObjectsPerTimeFormatter
															.format(
																	System.currentTimeMillis()
																			- startTime,
																	restoredRows)
													+ "</b></p>");
									Tracer.info("- restoreLogDB - import table "
											+ tableName
											+ " done. rows:"
											+ restoredRows
											+ " "
											+ ObjectsPerTimeFormatter.format(
													System.currentTimeMillis()
															- startTime,
													restoredRows));

								}
								
							}
						} else {
							this.logsDbRestoreReport.append("<p><p><b><font color=#F09809>WARNING: </font></b>LogsDB directory for user "
									+ userName
									+ " ("
									+ userOrGroupFileToRestore.getAbsolutePath()
									+ ") could not be read");
							Tracer.warn("LogsDB directory for user " + userName
									+ " ("
									+ userOrGroupFileToRestore.getAbsolutePath()
									+ ") could not be read");

						}

					}
				} else {
					// System archive: table files lie directly in the export folder and share one
					// handler.
					LogDatabaseHandler logDatabaseHandler = new LogDatabaseHandler(execCtx);
					for (File dbTableBackupFile : logsDBBackupDir
							.listFiles(IncludeCsvAndZipFileFilter.INSTANCE)) {

						LogTableRestore logTableRestore = new LogTableRestore(logDatabaseHandler, connection,
								configuredLogTableNames,
								dbTableBackupFile).invoke();
						// Here a negative count does not stop the loop. The first failed table is
						// kept for the check below.
						if (! logTableRestore.isDeprecatedOrExcludedTable())
						{
							restoredRows = logTableRestore.getRestoredRows();
							tableName = logTableRestore.getTableName();
							if (restoredRows < 0 && failedTableName == null) {
								failedTableName = tableName;
							}
						}
					}
				}
				// An error is reported if any imported table ended with a negative count; the
				// first failed table is named.
				if (failedTableName != null) {
					// The failure is only reported, and restore still returns normally.
					this.logsDbRestoreReport
							.append("<p>restoreLogDB - error import table "
									+ failedTableName + "</p>");
					Tracer.info("- restoreLogDB - error import table "
							+ failedTableName);
				} else {
					this.logsDbRestoreReport
							.append("<p><b>RestoreLogDB - IMPORT DATA DONE.</b></p><br/>");
					Tracer.info("- restoreLogDB - IMPORT DATA DONE.");
				}
			} else {
				// Without an export folder no connection is opened, nothing is cleared and the
				// method only reports a warning.
				this.logsDbRestoreReport
						.append("<p><b>No monitoring DB-Backup found in backup temp directory.</b></p>");
				Tracer.warn(" No monitoring DB-Backup found in backup temp directory.");

			}
			Tracer.info("");
		} finally {
			try {
				// A failure to close is reported and logged instead of rethrown, so it never
				// replaces an exception already thrown from the try block.
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException ex) {
				Tracer.info("");
				this.logsDbRestoreReport
						.append("<br/><p><b><font color=#FF0000>ERROR :</font></b>Failed to close log database"
								+ ex.getMessage() + "</p>");
				Tracer.error("Failed to close log database", ex);
			}
		}
	}

	/**
	 * In per-user mode, deletes each listed user's rows from the audit, queue, log and workflow
	 * tables; three users give twelve emptyUserData calls. For a system archive the set is
	 * ignored: every table named by a backup file in the export folder is emptied except the
	 * business log, and then the log indexes are dropped.
	 */
	public void clearTables(File logsDBBackupDir, Set<String> allUsersToRestore)
			throws VelnonexException {
		if (!recoverySettings.isSystemArchive()) {

			this.logsDbRestoreReport.append("<p> RestoreLogDB - remove data for users:"
					+ allUsersToRestore + "</p>");
			Tracer.info("- restoreLogDB - remove data for users:"
					+ allUsersToRestore);
			String[] tableNamesOfLogsDBTables = new String[] {
					VelnonexAuditTableDef.tableName(),
					VelnonexQueueTableDef.tableName(),
					VelnonexLogTableDef.tableName(),
					VelnonexWorkflowTableDef.tableName(), };
			for (String userToRestore : allUsersToRestore) {
				for (String tableName : tableNamesOfLogsDBTables) {
					logsDAO.emptyUserData(tableName, userToRestore);
				}
			}
			this.logsDbRestoreReport
					.append("<p> RestoreLogDB - remove data for users DONE.</p>");
			Tracer.info("- restoreLogDB - remove data for users DONE.");
		} else {
			for (File csvFile : logsDBBackupDir
					.listFiles(IncludeCsvAndZipFileFilter.INSTANCE)) {
				// The table name is the file name minus its last four characters, so "AUDIT.csv"
				// gives "AUDIT"; this relies on a four-character ".csv" or ".zip" extension.
				String tableName = csvFile.getName().substring(0,
						csvFile.getName().length() - 4);
				// The business log table is never emptied, which matches LogTableRestore skipping
				// it on import.
				if (!tableName.toUpperCase().contains("INUBITBUSINESSLOG")) {
				    logsDbRestoreReport.append("<p> Restores logsDB - Empty table" + tableName + "</p>"); 
                        Tracer.info("- restoreLogDB - empty table " + tableName);
					logsDAO.emptyTable(tableName);
				}
			}
			logsDAO.dropLogIndizes();
		}
	}

	/**
	 * Any exception from getConnection becomes an VelnonexException without its cause. The return is
	 * reached only on success.
	 */
	private Connection initializeConnection() throws VelnonexException {
		Connection connection = null;
		try {
			connection = logsDAO.getConnection();
		} catch (Exception t) {
			String errorMessage = "\n\nERROR - Can't connect to database.";
			this.logsDbRestoreReport
					.append("<p><b><font color=#FF0000>ERROR :</font></b> - Can't conncet to database"
							+ errorMessage + "</p>");
			logAndThrowException(errorMessage);
		}
		return connection;
	}

	/**
	 * Restores one backup file into one table and is meant to be used once: construct it, call
	 * invoke, then read the getters. Being an inner class, it uses the enclosing instance's
	 * recovery settings, data facade and report. restoredRows stays 0 when no import runs, and
	 * tableName stays null until invoke has read the file.
	 */
	class LogTableRestore {
		private LogDatabaseHandler logDatabaseHandler;
		private final Connection connection;
		private final Map<LogNameKey, String> configuredLogTableNames;
		private final File dbTableBackupFile;
		private boolean isDeprecatedOrExcludedTable;
		private long restoredRows;
		private String tableName;

		public LogTableRestore(LogDatabaseHandler logDatabaseHandler,
				Connection connection,
				Map<LogNameKey, String> configuredLogTableNames,
				File dbTableBackupFile) {
			this.logDatabaseHandler = logDatabaseHandler;
			this.connection = connection;
			this.configuredLogTableNames = configuredLogTableNames;
			this.dbTableBackupFile = dbTableBackupFile;
		}

		boolean isDeprecatedOrExcludedTable() {
			return isDeprecatedOrExcludedTable;
		}

		public long getRestoredRows() {
			return restoredRows;
		}

		public String getTableName() {
			return tableName;
		}

		/**
		 * The reader is closed by try-with-resources on every path, including the early returns
		 * for skipped tables.
		 */
		public LogTableRestore invoke() throws VelnonexException {
			try (AbstractReader reader = createReader(dbTableBackupFile)) {
				TableDefinition tableDef = reader.getTableDefinition()
						// remove is_branch column if exists which is done by
						// copyWithRemovedColumn.
						.copyWithRemovedColumn("is_branch");
				// The name comes from the table definition inside the file, not from the file name
				// as in clearTables.
				tableName = tableDef.getTableName();
				// the business log table is skipped
				if (tableName.toUpperCase().contains("INUBITBUSINESSLOG")) {
					isDeprecatedOrExcludedTable = true;
					return this;
				}

				// Exclusion is matched case-insensitively, so "audit" in the settings also
				// excludes "AUDIT".
				if (recoverySettings.getTablesToBeExcluded().stream().anyMatch(tableName::equalsIgnoreCase)) {
					Tracer.info(tableName + " is excluded from restoring.");
					isDeprecatedOrExcludedTable = true;
					return this;
				}
				Importer importer;
				// Tables matching the configured system, queue or workflow log name go through
				// FacadeImporter, and all others are written over the shared connection by
				// DatabaseImporter. A name missing from the configuration yields null, which
				// equalsIgnoreCase treats as no match.
				if (!tableName
						.equalsIgnoreCase(configuredLogTableNames
								.get(LogNameKey.SYSTEM_LOG))
						&& !tableName
								.equalsIgnoreCase(configuredLogTableNames
										.get(LogNameKey.QUEUE_LOG))
						&& !tableName
								.equalsIgnoreCase(configuredLogTableNames
										.get(LogNameKey.WORKFLOW_LOG))) {
					importer = new DatabaseImporter(connection, tableDef, Tracer);
				} else {
					
					importer = new FacadeImporter(recoverySettings, dataFacade, configuredLogTableNames, tableDef);

				}
				boolean isTableNameQueueLog = tableName
						.equalsIgnoreCase(configuredLogTableNames
								.get(LogNameKey.QUEUE_LOG));
				// The queue log is imported only when execution restore is requested; otherwise
				// restoredRows stays 0, yet the "import table" report line below is still written.
				if (recoverySettings.isDoExecutionsRestore() || !isTableNameQueueLog) {
					restoredRows = logDatabaseHandler.importTableData(reader,
							importer);
				}
				logsDbRestoreReport.append("<p>RestoreLogsDB -Import table"
						+ tableName + "</p>");
				Tracer.info("- restoreLogDB - import table " + tableName);
				isDeprecatedOrExcludedTable = false;
				return this;
			}
		}

		/**
		 * Extensions are compared after upper-casing the file name, so "audit.csv" gets a
		 * CsvDataReader and "data.Zip" a ZippedXmlDataReader; any other name is reported and
		 * rejected with a VelnonexException.
		 */
		private AbstractReader createReader(File tableBackup) throws VelnonexException {
			AbstractReader reader = null;
			if (tableBackup.getName().toUpperCase().endsWith(MonitoringFileConstants.DOT_CSV)) {
				reader = new CsvDataReader(tableBackup, Tracer);
			} else if (tableBackup.getName().toUpperCase().endsWith(MonitoringFileConstants.DOT_ZIP)) {
				reader = new ZippedXmlDataReader(tableBackup, Tracer);
			}
			if (reader == null) {
				logsDbRestoreReport
						.append("<p><b><font color=#FF0000>ERROR :</font></b>: UnsupportedFileType ="
								+ tableBackup.getAbsolutePath() + "</p>");
				throw new VelnonexException("UnsupportedFileType="
						+ tableBackup.getAbsolutePath());
			}
			return reader;
		}
	}

}
