/*
 * Runs a backup from the command line while the server instance is down: it validates --file,
 * takes the instance lock, parses table exclusions and a version count, starts a single-node data
 * facade server, and streams either a system backup (user root) or a user and group backup into a
 * zip. Messages collected by the archive settings are appended to the static offlineBackupErrors
 * buffer. The target file is deleted before the run and again on any exception, and repository
 * access, log connections and the started server are shut down in a finally block.
 */
package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.server.DataFacadeAccessorServer;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.log.IBISLogsDAO;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.migration.MigrationUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import de.schlichtherle.truezip.zip.ZipOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.zip.Deflater;

import org.apache.commons.cli.CommandLine;

public class OfflineBackup extends IBISBackup{
	/**
	 * Both branches set repository, task and monitoring inclusion from these constants; no command
	 * line option changes them.
	 */
	public final static boolean OFFLINE_DEFAULT_DO_REPOSITORY_BACKUP = true;
	public final static boolean OFFLINE_DEFAULT_DO_TASK_BACKUP = true;
	public final static boolean OFFLINE_DEFAULT_DO_MONITORING_BACKUP = true;

	public OfflineBackup() {
		super(true);
	}

	private final static IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
	/***
	 * Collects the error messages of offline backups
	 */
	public static final StringBuilder offlineBackupErrors = new StringBuilder();

	/**
	 * Returns the start time in milliseconds, not the duration. Throws VelnonexException on a
	 * missing or relative --file, an unavailable lock, an unsupported table name or a negative
	 * --retainVersion.
	 */
	@Override
	public long performOfflineBackup(CommandLine line, String[] logFiles, File myRoot, String userName) throws Exception {
		long startTimeInMilliSecs = System.currentTimeMillis();

		// The parent of myRoot's canonical path is logged here and named in the lock error as the
		// instance to shut down.
		Tracer.info("server: " + myRoot.getCanonicalFile().getParentFile().getCanonicalPath());
		Tracer.info("");

		// logAndThrowException always throws, so execution never continues past a failed check.
		if (!line.hasOption("file")) {
			Tracer.error("");
			LogErrorToConsole.logAndThrowException("Parameter '--file' not specified as offline backup target. ");
		}

		File systemBackup = new File(line.getOptionValue("file"));
		// A relative --file is rejected before any lock is taken or any file is deleted.
		if (!systemBackup.isAbsolute()) {
			Tracer.error("");
			LogErrorToConsole.logAndThrowException("Parameter --file " + line.getOptionValue("file") + " is not specified with absolute path.");
		}

		if (!IBISController.acquireISLock(myRoot.getCanonicalPath())) {
			Tracer.error("");
			LogErrorToConsole.logAndThrowException(
					"\nERROR - \n\n Please shut down velnonex Process Engine instance " + myRoot.getCanonicalFile().getParentFile().getCanonicalPath() + "\n");
		}

		Set<String> tablesToBeExcluded = new HashSet<>();
		if (line.hasOption("excludeTables")) {
			String[] tmpTablesToBeExcluded = line.getOptionValues("excludeTables");
			// Each name is matched ignoring case and stored in the spelling of the valid table
			// name.
			tablesToBeExcluded.addAll(validateAndGetTableNamesInProperCase(tmpTablesToBeExcluded));
		}

		int noOfVersionsToBeRetained = 0;

		if (line.hasOption("retainVersion")) {
			// Non-numeric input makes Integer.parseInt throw NumberFormatException; 0 is allowed
			// and is also the default when the option is missing.
			noOfVersionsToBeRetained = Integer.parseInt(line.getOptionValue("retainVersion"));
			if (noOfVersionsToBeRetained < 0) {
				Tracer.error("");
				LogErrorToConsole.logAndThrowException(
						"Parameter " + noOfVersionsToBeRetained + " to retain version is incorrect. Kindly enter a positive integer.");
			}

		}
		boolean failOnError = isFailOnError(line);
		// Temporary directories are cleared and any old target removed before the zip is created,
		// so a file already at that path is lost even if this run fails.
		MigrationUtil.cleanUpTempDirs(myRoot, true);
		FileUtil.delete(systemBackup);

		DataFacadeAccessorServer server = null;
		IBISLogsDAO logsDAO = null;
		RepositoryOfflineAccess repositoryAccess = new RepositoryOfflineAccess();
		try (
				ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(systemBackup), 1048576));) {
			// The classpath is extended from myRoot before the server and the context are created.
			extendClasspath(myRoot);

			server = new DataFacadeAccessorServer();
			server.startupOnSingleNode();

			zipOutputStream.setLevel(Deflater.BEST_SPEED);

			DataFacade df = ServerComponentRegistry.getInstance().getDataFacade();
			// Besides building the context, this registers logging, a scheduler and an observation
			// engine globally and opens repositoryAccess, which the finally block shuts down even
			// if this call fails.
			ExecutionContext execCtx = ExecutionContextFactory.getInstance().createOfflineContext(df, server.getNodeConfiguration(),
					repositoryAccess);
			// Kept outside the try so the finally block can close its connections; it stays null
			// if context creation fails.
			logsDAO = execCtx.getLogsDAO();

			CallContext procCtx = new CallContext();
			// Both branches run as root with no process id, a fresh random operation id and
			// offline mode set.
			procCtx.setUserName("root");
			procCtx.setProcessId(null);
			procCtx.setOperationId(UUID.randomUUID());
			procCtx.setOfflineMode(true);

			// userName picks the backup kind: exactly root gives a system backup, and any other
			// value goes to UserCollector to build the user selection for a user and group backup.
			if ("root".equals(userName)) {
				SystemArchiveSettings archiveSettings = new SystemArchiveSettings(execCtx.getUserEngine());
				archiveSettings.setIncludeTasks(OFFLINE_DEFAULT_DO_TASK_BACKUP);
				archiveSettings.setIncludeRepository(OFFLINE_DEFAULT_DO_REPOSITORY_BACKUP);
				archiveSettings.setIncludeMonitoringData(OFFLINE_DEFAULT_DO_MONITORING_BACKUP);
				archiveSettings.setOfflineBackup(true);
				archiveSettings.setTablesToBeExcluded(tablesToBeExcluded);
				archiveSettings.setNoOfVersionsToBeIncluded(noOfVersionsToBeRetained);
				archiveSettings.setFailOnError(failOnError);
				archiveSettings.setOptimizeMemory(false);

				backupSystem(zipOutputStream, execCtx, procCtx, archiveSettings);
				offlineBackupErrors.append(archiveSettings.getCollectedErrorMessages());

			} else {
				UserCollector userCollector = new UserCollector(execCtx.getUserEngine());
				UserSelection userSelection = userCollector.createUserSelection(userName);

				GroupArchiveSettings archiveSettings = new GroupArchiveSettings();
				archiveSettings.setIncludeTasks(OFFLINE_DEFAULT_DO_TASK_BACKUP);
				archiveSettings.setIncludeRepository(OFFLINE_DEFAULT_DO_REPOSITORY_BACKUP);
				archiveSettings.setIncludeMonitoringData(OFFLINE_DEFAULT_DO_MONITORING_BACKUP);
				archiveSettings.setIncludedUserAndGroupNames(userSelection);
				archiveSettings.setTablesToBeExcluded(tablesToBeExcluded);
				archiveSettings.setNoOfVersionsToBeIncluded(noOfVersionsToBeRetained);
				archiveSettings.setFailOnError(failOnError);
				archiveSettings.setOfflineBackup(true);
				archiveSettings.setOptimizeMemory(false);

				// backupUsers is passed a null except set.
				Set<String> exceptSet = null;

				backupUsers(zipOutputStream, execCtx, procCtx, archiveSettings, exceptSet);
				offlineBackupErrors.append(archiveSettings.getCollectedErrorMessages());
			}

		} catch (Exception t) {
			// Deletes the partial zip, already closed by try-with-resources, then rethrows the
			// original exception.
			FileUtil.delete(systemBackup);
			throw t;
		} finally {
			repositoryAccess.shutdown();
			if (logsDAO != null) {
				logsDAO.closeConnections();
			}
			if (server != null) {
				Tracer.info("Shut down kick-started velnonex server, close AAC caches.");
				server.shutdown();
				Tracer.info("DONE: Shut down kick-started velnonex server.");
			}
		}

		Tracer.info("");

		if ("root".equals(userName)) {
			Tracer.info("Created system backup: " + systemBackup.getCanonicalPath());
		} else {
			Tracer.info("Created user group backup: " + systemBackup.getCanonicalPath());
		}

		return startTimeInMilliSecs;
	}

	private boolean isFailOnError(CommandLine line) {
		return line.hasOption("failOnError");
	}

	private Set<String> validateAndGetTableNamesInProperCase(String[] tmpTablesToBeExcluded) throws VelnonexException {
		// The valid names come from ExcludeTableParamValidator and are scanned linearly for each
		// argument.
		Set<String> validTableNames = new ExcludeTableParamValidator().getValidTableNames();

		Set<String> tablesTobeExcludedinProperCase = new HashSet<>();

		for (String tableName : tmpTablesToBeExcluded) {
			// An unknown name ends the run; duplicate arguments collapse into one entry of the
			// result set.
			if (validTableNames.stream().noneMatch(tableName::equalsIgnoreCase)) {
				Tracer.error("");
				LogErrorToConsole.logAndThrowException("Exclusion of table " + tableName + " is not supported during offline backup. ");
			}
			// Adds every valid name equal to the argument ignoring case; for example, an argument
			// abc_def against a valid name ABC_DEF stores ABC_DEF.
			validTableNames.forEach(validTableName -> {
				if (tableName.equalsIgnoreCase(validTableName)) {
					tablesTobeExcludedinProperCase.add(validTableName);
				}
			});
		}

		return tablesTobeExcludedinProperCase;
	}

	public static final String TABLE_NAME_RT_OTHER_DATA_PERSIST = "IBIS_RT_OTHER_DATA_PERSIST";

}
