/*
 * Runs a console restore of the process engine from a backup archive, and through the same entry
 * point an offline backup or the deletion of a user or group. main hands the arguments to
 * handleConsoleCall, which parses them into static Option fields, checks ibis_root and stores it
 * in the static myRoot, configures log files, validates the input and then dispatches to
 * prepareOfflineBackup, prepareDeleteUser or executeRestore. A restore finds the archive,
 * validates it, gathers options from flags or console questions, asks for confirmation, unpacks
 * the archive into a temporary folder, starts a single-node server and recovers through an
 * OfflineBackup over a RestoreDataFacade. parseCommandLine must run before anything reads the
 * Option fields, and initializeIbisRoot must run before initLogFiles. A counting log appender
 * attached in the constructor supplies the warning and error totals shown at the end.
 */
package com.velnonex.ibis.server.tools;

import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.server.DataFacadeAccessorServer;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISTaggingEngine;
import com.velnonex.ibis.server.ModifiersFactory;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.backup.AbortException;
import com.velnonex.ibis.server.backup.Backup;
import com.velnonex.ibis.server.backup.BackupFileInformation;
import com.velnonex.ibis.server.backup.CallContext;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.backup.ExecutionContextFactory;
import com.velnonex.ibis.server.backup.IBISBackup;
import com.velnonex.ibis.server.backup.OfflineBackup;
import com.velnonex.ibis.server.backup.RecoverySettingsImpl;
import com.velnonex.ibis.server.backup.RepositoryOfflineAccess;
import com.velnonex.ibis.server.backup.RestoreDataFacade;
import com.velnonex.ibis.server.backup.config.ConfigDirectoryStructure;
import com.velnonex.ibis.server.backup.processid.ProcessIdRestore;
import com.velnonex.ibis.server.backup.restoreModifier.Modifier;
import com.velnonex.ibis.server.backup.restoreModifier.ProcessCounterModifier;
import com.velnonex.ibis.server.backup.validation.BackupValidator;
import com.velnonex.ibis.server.backup.validation.BackupValidatorFactory;
import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.data.model.ModelChangeFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.cache.CacheConfigurations;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;
import com.velnonex.ibis.server.datafacade.cache.ConfigurationDataCacheFacade;
import com.velnonex.ibis.server.log.IBISLogsDAO;
import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.server.migration.IBISVersionMigration;
import com.velnonex.ibis.server.migration.MigrationUtil;
import com.velnonex.ibis.server.tools.hints.HintPrinter;
import com.velnonex.ibis.server.tools.hints.Hints;
import com.velnonex.ibis.server.tools.hints.RestoreHintPrinter;
import com.velnonex.ibis.server.utils.CountingLog4jAppender;
import com.velnonex.ibis.utils.DefaultEnvironment;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.LongProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;

import de.schlichtherle.truezip.zip.ZipFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * Command line tool for restoring a Process Engine from a backup file. Also you
 * can create an offline backup or delete a user or user group using this tool.
 */
public class ScriptedRestore {

    /**
     * Path segment names reused for default paths, log directories and help examples; IBIS_ROOT is
     * also the long name of the -r option and the name the root directory must have.
     */
    public static final String BACKUP = "backup";
    /**
     * Shared tracer for every console and log message this class writes, both progress text and
     * errors.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);
    public static final String SERVER = "server";
    public static final String IBIS_ROOT = "ibis_root";
    public static final String IBIS_DATA = "ibis_data";

    /**
     * Long name of the -u option, which takes any number of values; it is also used as a label in
     * the help text.
     */
    public static final String USER_GROUP = "userGroup";

    /**
     * Long name of the -ex option; its values become the excluded table set in
     * getTablesToBeExcluded.
     */
    public static final String EXCLUDE_TABLES = "excludeTables";

    /**
     * Fragment shared by two backup examples in the help text, placed between the script name and
     * the backup path.
     */
    public static final String USER_GROUP_USER_GROUP_NAME_FILE = " --userGroup user_group_name --file \"";

    public static final String VELNONEX_IS = "velnonex-IS";
    public static final String OPT = "/opt/";
    /**
     * Root directory set by initializeIbisRoot from -r or the default relative path, then read by
     * log setup, restore, lib copying, locking and cleanup. It stays null if parsing or the root
     * check fails, which is why the final cleanup tests it.
     */
    protected static File myRoot = null;

    /*
     * Used commandline options
     */
    private static Option opt_offlineBackup;

    /**
     * All Option fields are rebuilt on each parseCommandLine call and are static. Every later
     * check of the form line.hasOption(opt_x.getLongOpt()) therefore needs parsing to have run
     * first.
     */
    private static Option opt_file;
    private static Option opt_ibisRoot;
    private static Option opt_userGroup;
    private static Option opt_delete;
    private static Option opt_help;
    private static Option opt_portal;
    private static Option opt_restoreAll;
    private static Option opt_restoreAllUsers;
    private static Option opt_restoreLibExt;
    private static Option opt_restoreLibSystem;
    private static Option opt_restoreRepository;
    private static Option opt_restoreMonitoring;
    private static Option opt_restoreTasks;
    private static Option optExcludeTables;
    private static Option optRetainVersion;

    /**
     * Read in handleConsoleCall. When the flag is set, the closing list of offline backup errors
     * is not printed.
     */
    private static Option optFailOnError;


    /**
     * Options whose presence switches the restore to silent mode. -u counts, but -f, -r and -ex do
     * not, so a run with only --file and --excludeTables still asks its questions.
     */
    private static List<Option> nonInteractiveRestoreOptions;


    /**
     * Console answers are trimmed and upper-cased before they are compared with these constants,
     * so "y" or " n " are accepted too.
     */
    private static final String YES = "Y";
    private static final String NO = "N";
    private static final String ABORT = "ABORT";
    /**
     * Prompt suffix for the three-way questions. It renders as "( Y / N / ABORT ):".
     */
    private static final String YES_NO_ABORT_CHOICE = "( " + YES + " / " + NO + " / "
        + ABORT + " ):";

    /**
     * Prompt suffix for the final confirmation and the delete question, where ABORT is not
     * offered.
     */
    private static final String YES_NO_CHOICE = "( " + YES + " / "
        + NO + " ):";

    // the name of the log files

    private static String[] logFiles = null;

    /**
     * Does the actual recovery, offline backup and user deletion. One instance exists per tool
     * object.
     */
    private final Backup ibisBackup = new OfflineBackup();
    /**
     * Created in the constructor and passed to the log configuration. It counts warnings and
     * errors logged under the backup package so that showFinishInfo can report totals.
     */
    private static CountingLog4jAppender errorCounter;
    /**
     * Collects startup and completion hints. During a system restore, executeRestore adds the
     * ibis.xml hint before the completion hints are printed.
     */
    private final HintPrinter hintPrinter;

    /**
     * Main - start point of the program for console calls
     *
     * @param args The parameters
     */
    public static void main(String[] args) {
        // The default locale is set to English before any parsing, so the toUpperCase calls on
        // console input and on the OS name behave the same whatever the platform locale is.
        DefaultEnvironment.init();
        Locale.setDefault(Locale.ENGLISH);

        ScriptedRestore restoreScript = new ScriptedRestore();
        int exitCode = restoreScript.handleConsoleCall(args);
        // The exit code is 0 on success or user abort and 1 on any failure, as decided in
        // handleConsoleCall.
        System.exit(exitCode);
    }

    /*
     * Constructors
     */


    /**
     * Creates a new instance of ScriptedRestore
     */
    public ScriptedRestore() {
        hintPrinter = new RestoreHintPrinter();
        // Counting must start before logging is configured, because initLogFiles hands
        // errorCounter to the log configuration.
        initErrorCounting();
    }

    /**
     * This method is used to initialize the errorCounter to allow exit status
     * codes to be sent back.
     */
    private void initErrorCounting() {
        // The appender is started before it is attached, so the logger config receives an appender
        // that is already running.
        errorCounter = CountingLog4jAppender.createAppender();
        errorCounter.start();
        // attach to logger "com.velnonex.ibis.server.backup"
        Logger app = (Logger) LogManager.getLogger(IBISTracer.class);
        // A logger config for the backup package is added and created non-additive, so its events
        // are not also sent on to the appenders of parent loggers through this config. The
        // counting appender is attached at level ALL, so every warning and error is counted.
        LoggerContext loggerContext = app.getContext();
        Configuration configuration = loggerContext.getConfiguration();
        String loggerName = "com.velnonex.ibis.server.backup";
        LoggerConfig customLoggerConfig = new LoggerConfig(loggerName, Level.ALL, false);
        customLoggerConfig.addAppender(errorCounter, Level.ALL, null);
        customLoggerConfig.setLevel(Level.ALL);
        configuration.addLogger(loggerName, customLoggerConfig);
        // Existing loggers only pick up the added logger config after updateLoggers applies the
        // changed configuration.
        loggerContext.updateLoggers();
        IBISTracer.getTracer(loggerName); // kick-off 'reconfiguration' of loggers
    }


    /**
     * Method to be called from console using command parameters from main
     *
     * @param args String[] The parameters as string array
     * @return int The resulting exit code, 0 =ok, 1 = error
     */
    public int handleConsoleCall(String[] args) {

        // Exit code 0 means success or a user abort, including -h and a declined confirmation. It
        // becomes 1 only in the two failure catch blocks.
        int exitCode = 0;
        long startTimeMillis = System.currentTimeMillis();
        // Declared outside the try block because the error summary after finally still needs it,
        // even when parsing failed before it was read.
        boolean failOnError = false;
        try {

            // parse the command line arguments
            CommandLine line = parseCommandLine(args);
            // -p is still accepted by the parser but always ends the run with an error and exit
            // code 1.
            if (line.hasOption(opt_portal.getLongOpt())) {
                throw new VelnonexException("The Portal restore is not supported anymore");
            }
            boolean backupOffline = line.hasOption(opt_offlineBackup.getLongOpt());
            boolean backupUser = line.hasOption(opt_userGroup.getLongOpt());
            boolean deleteUser = line.hasOption(opt_delete.getLongOpt());
            // This only affects the closing summary below. It is not passed on to the restore
            // here.
            failOnError = line.hasOption(optFailOnError.getLongOpt());
            // initialize ibis_root folder. Needs to be done before logging.
            initializeIbisRoot(line);

            // configure logging
            initLogFiles(backupOffline);
            // get the script extension needed for usage
            String scriptExt = getScriptExtension();

            // check if there's any missing parameters/input
            checkAllInput(args, scriptExt, line, backupOffline, backupUser, deleteUser);

            // Startup hints are printed only after the input has been validated, so they never
            // appear before the usage text or an input error.
            this.hintPrinter.printStartupHints();
            Tracer.info("");

            // Temporary directories under ibis_root are cleaned before work starts, and again in
            // the finally block with the flag false.
            MigrationUtil.cleanUpTempDirs(myRoot, true);
            Tracer.info("");

            // Dispatch order: -o wins over -d, and the restore runs only when neither is given.
            // For example, "-o -d -u x --file f" makes an offline backup and deletes nothing.
            if (backupOffline) {
                prepareOfflineBackup(line);
            } else if (deleteUser) {
                prepareDeleteUser(line);
            } else {
            	executeRestore(line);
            }
        }
        catch (AbortException e)
        {
            // user abort
            Tracer.info(e.getMessage());
        } catch (VelnonexException iex) {
            // Known failures print only their short message and set exit code 1, while other
            // exceptions are logged with their stack trace. A user abort, caught just above, only
            // logs its message and keeps exit code 0.
            Tracer.error(iex.getShortMessage(true, "\n\n", true));
            exitCode = 1;
        } catch (Exception ex) {
            Tracer.error(ex);
            exitCode = 1;
        } finally {
            Tracer.info("");
            Tracer.info("");
            try {
                // The canonical root is used for the final cleanup. An error here is logged but
                // does not change the exit code.
                if (myRoot != null) {
                    MigrationUtil.cleanUpTempDirs(myRoot.getCanonicalFile(), false);
                }
            } catch (Exception e) {
                Tracer.error("Error while cleaning up the temp dirs.", e);
            }
        }

        // The error list is printed only when --failOnError is absent and the list is non-empty.
        // For example, no -fe and one recorded backup error prints the list, while -fe or an empty
        // list prints nothing.
        boolean ignoreFails = failOnError || OfflineBackup.offlineBackupErrors.length() == 0;
        if (!ignoreFails) {
            Tracer.info("");
            Tracer.info("Errors while taking backup");
            Tracer.info(OfflineBackup.offlineBackupErrors);
        }

        // Elapsed time is passed in whole seconds by integer division, so 125400 ms gives 125.
        MigrationUtil.showFinishInfo((System.currentTimeMillis() - startTimeMillis) / 1000,
        		errorCounter.getWarnCount(),
        		errorCounter.getErrorCount(), logFiles, null);
        // Completion hints are printed on every path, including failures and aborts, after the
        // finish information.
        this.hintPrinter.printCompletionHints();
        return exitCode;
    }



    /**
     * Returns the file that contains the backup which should be restored. An
     * VelnonexException is thrown if it cannot be found.
     *
     * @param line
     *            line which contains filePath or filePathAndName entry
     * @return the backup-file to restore
     * @throws VelnonexException
     *             the ibis exception
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private File getBackupZipFile(final CommandLine line)
    		throws VelnonexException, IOException {
    	// The path given with --file is tried as written, relative to the working directory or
    	// absolute, and then as a name inside the backup directory. For example,
    	// "backupSystem.zip" missing from the working directory is looked up as
    	// <backupDir>/backupSystem.zip.
    	File backupZipFile;
        // checkAllInput has already rejected a restore call without a --file value, so fileName is
        // set here.
        String fileName = line.getOptionValue("file");
        if (new File (fileName).exists()) {
            backupZipFile = new File(fileName);
        } else {
            backupZipFile = new File(IBISBackup.getBackupDir(), fileName);
        }
        // The error message names both places that were searched, so the user can see where the
        // file was expected.
        if (!backupZipFile.exists()) {
            throw new VelnonexException("ERROR - The parameter backup file " + fileName
                + " can NOT be found at the given path and NOT in "
                + IBISBackup.getBackupDir().getCanonicalPath());
        }
        return backupZipFile;
    }

    /**
     * Retrives others table names from command line related to EXCLUDE_TABLES option.
     *
     * @param line
     * @return names of other tables
     */
    private Set<String> getTablesToBeExcluded(CommandLine line) {
        // Without -ex the result is an empty set. Repeated table names on the command line
        // collapse into one entry.
        String[] tmpTablesToBeExcluded = new String[] { };
        if (line.hasOption(EXCLUDE_TABLES)) {
            tmpTablesToBeExcluded = line.getOptionValues(EXCLUDE_TABLES);
        }
        return new HashSet<String>(Arrays.asList(tmpTablesToBeExcluded));
    }

    /**
     * Gets the operating system dependent script extension (.sh for Linux, .bat
     * for Windows).
     *
     * @return the script extension
     */
    private String getScriptExtension() {
        // Only affects the script names shown in help and examples. Any OS name containing WIN,
        // case-insensitively, gives .bat, and everything else gives .sh.
        return System.getProperty("os.name").toUpperCase().contains("WIN") ? ".bat" : ".sh";
    }

    /**
     * Parses the command line arguments.
     *
     * @param args
     *            Arguments from main method
     * @return the command line
     * @throws ParseException
     *             Failed to parse command line arguments
     */
    protected static CommandLine parseCommandLine(String... args)
        throws ParseException {
        // create commandline options
        opt_offlineBackup =
            new Option("o", "offlineBackup", false, "Creates offline backup of this server.");
        opt_file = new Option("f", "file", true, "Absolute path to the backup file.");
        opt_ibisRoot = new Option("r", IBIS_ROOT, true,
            "Relative or absolute path to the ibis_root directory, by default = "
                + ".." + File.separator + ".." + File.separator + "server" + File.separator + IBIS_ROOT);
        opt_userGroup = new Option("u", USER_GROUP, true,
            "User or user group name to backup or to restore.\n Default for backup = root, i.e. system backup.");
        // Unlimited values let "-u a b c" collect all three names. Because of this, a -u placed
        // just before other arguments may also take non-option words that follow it.
        opt_userGroup.setArgs(Option.UNLIMITED_VALUES);
        opt_delete = new Option("d", "delete", false, "Delete data of user or user group. (optional), requires option -u.");
        opt_help = new Option("h", "help", false, "Displays the help of this tool.");
        opt_portal = new Option("p", "portal", false, "The Portal restore is not supported anymore.");

        // -a is a shorthand that PeRestoreCommandlineOptions expands into all the individual
        // restore flags.
        opt_restoreAll = new Option("a", "all", false, "Restores everything from the backup.\n Same as -U -le -ls -R -m -t");
        opt_restoreAllUsers = new Option("U", "allUserGroups", false, "Restores all users and user groups from the backup.");
        opt_restoreLibExt = new Option("le", "libext", false, "Restores \".." + File.separator + "lib" + File.separator + "ext\" libraries.");
        opt_restoreLibSystem = new Option("ls", "libsystem", false, "Restores \".." + File.separator + "lib" + File.separator + "system\" libraries.");
        opt_restoreRepository = new Option("R", "repository", false, "Restores repository files for users/system.");
        opt_restoreMonitoring = new Option("m", "monitoring", false, "Restores monitoring database.");
        opt_restoreTasks = new Option("t", "tasks", false, "Restores tasks.");
        optExcludeTables =  new Option ("ex", EXCLUDE_TABLES, true, "Space-separated list of table names to be excluded from restoration.");
        // Unlimited values let one -ex list several tables separated by spaces, as in the help
        // example.
        optExcludeTables.setArgs(Option.UNLIMITED_VALUES);
        optRetainVersion = new Option("rv", "retainVersion", true, "Number of versions of modules and workflows to be retaind in backup.");
        optFailOnError = new Option("fe", "failOnError", false, "Backup will abort in case of any error.");

        // Rebuilt together with the options so that it always refers to the current Option
        // instances.
        nonInteractiveRestoreOptions = Arrays.asList(opt_userGroup, opt_restoreAll,
            opt_restoreAllUsers, opt_restoreLibExt, opt_restoreLibSystem, opt_restoreRepository,
            opt_restoreMonitoring, opt_restoreTasks);

        Options options = new Options();
        options.addOption(opt_offlineBackup);
        options.addOption(opt_file);
        options.addOption(opt_ibisRoot);
        options.addOption(opt_userGroup);
        options.addOption(opt_delete);
        options.addOption(opt_help);
        options.addOption(opt_portal);
        options.addOption(opt_restoreAll);
        options.addOption(opt_restoreAllUsers);
        options.addOption(opt_restoreLibExt);
        options.addOption(opt_restoreLibSystem);
        options.addOption(opt_restoreRepository);
        options.addOption(opt_restoreMonitoring);
        options.addOption(opt_restoreTasks);
        options.addOption(optExcludeTables);
        options.addOption(optRetainVersion);
        options.addOption(optFailOnError);

        // PosixParser splits bundled short flags, and the flags registered here are recognised by
        // their short or long names.
        CommandLineParser parser = new PosixParser();

        return parser.parse(options, args);
    }

    /**
     * Starts the restore process for the ibis.
     *
     * @param line
     *            the line
     * @throws AbortException
     *             if the user aborts the restore interactively
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws VelnonexException
     *             Failed to restore the Process Engine
     * @throws InterruptedException
     *             if the thread is interrupted
     */
    protected void executeRestore(CommandLine line) throws AbortException, IOException,
        VelnonexException, InterruptedException {
        // Created before the try block so the finally block can always shut it down, even when
        // validation fails before startup.
        DataFacadeAccessorServer server = new DataFacadeAccessorServer();
        IBISLogsDAO logsDAO = null;
        RepositoryOfflineAccess repositoryAccess = new RepositoryOfflineAccess();

        // Stays null until the temporary folder exists, so the finally block deletes only a folder
        // this run created.
        File backupTmpDir = null;

        try {
            // logFiles holds the normal log file at index 0 and the debug log file at index 1, as
            // set by initLogFiles.
            Tracer.info("Logfile: " + logFiles[0]);
            Tracer.info("DEBUG-Logfile: " + logFiles[1]);
            Tracer.info("");

            /**
             ****************************
             * Get and check inputs
             ****************************
             */

            // get the target System zip file for the restore

            // check the necessary command line entries
            File backupZipFile = getBackupZipFile(line);

            // Every validator sees the ibis_root and the archive before any questions are asked or
            // data is changed. The first one that throws ends the restore.
            List<BackupValidator> validators = BackupValidatorFactory.getValidators();
            for (BackupValidator validator : validators) {
				validator.validate(myRoot, backupZipFile);
			}

            BackupFileInformation backupFileInfo = new BackupFileInformation(backupZipFile);

            // perform restore actions and select entities
            boolean isSystemBackup = backupFileInfo.isSystemBackup();
            // Asks its questions, or reads the flags, and also takes the engine lock. A running
            // engine therefore stops the restore here.
            PeRestoreOptions peRestoreOptions = prepareRestore(line, backupFileInfo);

            MigrationUtil.setConsoleAppendersNewLine(true);

            // show user selected options for Ok
            Tracer.info("");
            Tracer.info("Confirm selected restore options:");
            Tracer.info("  - path to ibis_root.............: " + myRoot.getCanonicalPath() + "  (valid)");
            Tracer.info("  - file to restore...............: " + backupZipFile.getCanonicalPath() + "  (valid)");

            // restoreEntities is never null after prepareRestore. It is empty only when a system
            // archive has been read, which prepareRestore rejects, so the list normally prints.
            if (!peRestoreOptions.restoreEntities.isEmpty()) {
                Tracer.info("  - users/groups to restore.......: " + peRestoreOptions.restoreEntities);
            }

            // Lib choices are shown only for system archives, because prepareRestore only sets
            // them for those.
            if (isSystemBackup) {
                Tracer.info("  - lib/ext libraries.............: " + peRestoreOptions.doLibExtLibsRestore);
                Tracer.info("  - lib/system libraries..........: " + peRestoreOptions.doLibSystemLibsRestore);
            }

            if (isSystemBackup) {
                Tracer.info("  - restore all Tasks             ");
                Tracer.info("    and Workflow-Waitings.........: " + peRestoreOptions.doExecutionsRestore);
                Tracer.info("  - restore repository............: " + peRestoreOptions.doRepositoryRestore);
            } else {
                Tracer.info("  - restore repository nodes");
                Tracer.info("    for selected users/groups.....: " + peRestoreOptions.doRepositoryRestore);
            }
            if (isSystemBackup) {
                Tracer.info("  - restore complete");
                Tracer.info("    monitoring database...........: " + peRestoreOptions.doMonitoringRestore);
            } else {
                Tracer.info("  - restore monitoring entries");
                Tracer.info("    for selected users/groups.....: " + peRestoreOptions.doMonitoringRestore);
            }
            Tracer.info("");

            // Throws AbortException on "N" before the archive is unpacked or the server is
            // started, so a declined confirmation leaves the installation untouched apart from the
            // lock taken in prepareRestore.
            confirmSelection(peRestoreOptions);

            /**
             ******************************
             * Backup and initialize classes
             ******************************
             */

            RecoverySettingsImpl recoverySettings = new RecoverySettingsImpl();

            // The settings are built from the chosen options plus fixed values that the user
            // cannot change from this tool.
            recoverySettings.setDoClearUserEntity(true);

            recoverySettings.setDoRepositoryRestore(peRestoreOptions.doRepositoryRestore);
            recoverySettings.setDoRepositoryGlobalRestore(true);
            recoverySettings.setDoMonitoringRestore(peRestoreOptions.doMonitoringRestore);
            recoverySettings.setDoModelRestore(peRestoreOptions.doModelRestore);
            recoverySettings.setDoExecutionsRestore(peRestoreOptions.doExecutionsRestore);
            recoverySettings.setDoLibExtLibsRestore(peRestoreOptions.doLibExtLibsRestore);
            recoverySettings.setDoLibSystemLibsRestore(peRestoreOptions.doLibSystemLibsRestore);
            // Migration is always off here. This makes the lib/system copy below depend only on
            // the archive type and the user's choice.
            recoverySettings.setDoMigration(false);
            recoverySettings.setIbisRootPath(myRoot.getCanonicalPath());
            recoverySettings.setUsersAndGroups(peRestoreOptions.restoreEntities);
            // The system flag set here is read back below through isSystemArchive to choose
            // between recoverSystem and recoverPart.
            recoverySettings.setArchiveType(isSystemBackup);
            recoverySettings.setDoAssignNewProcessIds(true);
            recoverySettings.setDoBlockProcesses(false); // scripted restore shall not block processes/tasks
            recoverySettings.setDoRestore(true);
            // Names given with -ex are passed through unchecked. Names that match no table are not
            // detected here.
            recoverySettings.setTablesToBeExcluded(getTablesToBeExcluded(line));

            // The whole archive is unpacked, and the versions, libs and process id range are all
            // read from this folder.
            backupTmpDir = IBISBackup.createBackupTmpDir();
            Tracer.info("Created temporary folder for unpacking runtime data: "+backupTmpDir.getAbsolutePath());
            IBISFileCompressor.decompressZip(new ZipFile(backupZipFile), backupTmpDir);

            // The server is started before lib/system is copied and before the classpath is
            // extended with ibis_root, and the data facade is read from the registry only after
            // this call.
            server.startupOnSingleNode();
            // With migration forced off, this copies __lib/system for a system archive when the
            // lib/system restore was chosen.
            if (!recoverySettings.isDoMigration() && recoverySettings.isSystemArchive()
                && peRestoreOptions.doLibSystemLibsRestore) {
                copySystemLibsToIBIS(backupTmpDir);
            }
            IBISBackup.extendClasspath(myRoot);

            // get versions of the source and target system.
            MigrationUtil migrationUtil = new MigrationUtil();
            // The source version comes from the unpacked archive and the target version from the
            // installed ibis_root; both are stored for the later recovery steps.
            IBISVersionMigration sourceVersion = migrationUtil.getIBISVersion(backupTmpDir);
            IBISVersionMigration targetVersion = migrationUtil.getIBISVersion(new File(recoverySettings.getIbisRootPath()));
            recoverySettings.setSourceIbisVersion(sourceVersion);
            recoverySettings.setTargetIbisVersion(targetVersion);

            DataFacade dataFacade = ServerComponentRegistry.getInstance().getDataFacade();
            ModifiersFactory modifiersFactory = new ModifiersFactory(dataFacade);
            // The process id range from the archive is restored on the plain data facade before
            // the modifiers are created.
            restoreProcessIdRange(backupTmpDir, dataFacade);
            CallContext callContext = createOfflineCallContext();
            // The same modifiers list is wrapped into the RestoreDataFacade and later scanned for
            // a ProcessCounterModifier to set the id counters.
            List<Modifier> modifiers = modifiersFactory.getModifiers(recoverySettings, callContext);
            DataFacade restoreDataFacade = new RestoreDataFacade(dataFacade, modifiers);

            // register a tagging engine on the user tags facade of the restore data facade
            IBISTaggingEngine ite = new IBISTaggingEngine(restoreDataFacade.getUserTagsFacade());
            // The registry is given the tagging engine and a new model change facade before the
            // execution context is created and recovery runs.
            ServerComponentRegistry serverComponentRegistry = ServerComponentRegistry.getInstance();
            serverComponentRegistry.setTaggingEngine(ite);

            ModelChangeFacade modelChangeFacade = new ModelChangeFacade();
            serverComponentRegistry.setModelChangeFacade(modelChangeFacade);

            ExecutionContext execCtx = ExecutionContextFactory.getInstance()
                                          .createOfflineContext(restoreDataFacade, server.getNodeConfiguration(), repositoryAccess);
            // Kept outside the try block so that its connections can be closed in finally even if
            // recovery fails.
            logsDAO = execCtx.getLogsDAO();

            // A system archive is recovered from the unpacked folder, and the user is then told
            // where ibis.xml lives. A partial archive also receives the original zip file.
            if (recoverySettings.isSystemArchive()) {
                ibisBackup.recoverSystem(execCtx, callContext, backupTmpDir, recoverySettings);
                String ibisXmlPath = new ConfigDirectoryStructure(myRoot).getPathToIbisXmlFile();
                String message = Hints.getIbisXmlHint(ibisXmlPath);
                this.hintPrinter.addCompletionHint(message);
            } else {
                ibisBackup.recoverPart(execCtx, callContext, backupZipFile, recoverySettings, backupTmpDir);
            }
            // Runs only after recovery, when the modifiers have seen all restored processes and
            // hold the highest ids.
            setProcessAndSequenceIdsForFutureProcesses(modifiers);

            // mark all known cluster nodes for cleanup after the restore
            saveNodesForCleanup();
        } catch (IOException e) {
            // IOExceptions are logged with their stack trace, while VelnonexExceptions are logged
            // with their short message and only traced in full at debug level. Both are rethrown
            // so handleConsoleCall sets exit code 1.
            Tracer.error("Error on restore: ", e);
            throw e;
        } catch (VelnonexException e) {
            Tracer.error("Error on restore: " + e.getShortMessage());
            Tracer.debug(e);
            throw e;
        } finally {
        	// Cleanup order: the temporary folder, the repository access, the server and then the
        	// log connections. Each runs whether the restore succeeded or failed.
        	if (backupTmpDir != null) {
        		FileUtil.deleteDirectory(backupTmpDir);
        		Tracer.info("Deleted temporary folder for unpacking runtime data: "+backupTmpDir.getAbsolutePath());
        	}
            repositoryAccess.shutdown();
            if (server != null) {
                server.shutdown();
            }
            // Errors while closing are ignored so that they cannot replace the exception the
            // restore itself may be throwing.
            if (logsDAO != null) {
                try {
                    Tracer.info(" restoreLogDB - close all DAO connections");
                    logsDAO.closeConnections();
                } catch (Exception e) { /* ignore */
                }
            }
        }
    }

    private static void restoreProcessIdRange(File backupTmpDir, DataFacade dataFacade) {
        // Reads the process id state from the unpacked folder and writes it through the given data
        // facade.
        ProcessIdRestore processIdRestore = new ProcessIdRestore(dataFacade, backupTmpDir);
        processIdRestore.restoreProcessId();
    }

    /**
     * asks the user for confirmation that this is really what he wants
     *
     * @param peRestoreOptions
     * @throws IOException
     * @throws AbortException
     */
    protected void confirmSelection(PeRestoreOptions peRestoreOptions) throws IOException, AbortException {
        // In non-interactive mode, meaning any flag from nonInteractiveRestoreOptions is set, the
        // restore proceeds without confirmation.
        if (!peRestoreOptions.nonInteractiveMode) {
            String entered = "";

            // The stronger warning appears only when exactly one entity, named admin, is selected.
            // For example, {admin, sales} gets the normal prompt.
            boolean restoreAdminGroupOnly = peRestoreOptions.restoreEntities.size() == 1
            && peRestoreOptions.restoreEntities.contains("admin");

            if (restoreAdminGroupOnly) {
                Tracer.info(" << Are you sure to restore the admin group? >>");
                // Console newlines are switched off only while the prompt line is written and
                // switched back on before the answer is read.
                MigrationUtil.setConsoleAppendersNewLine(false);
                Tracer.info(" ALL users/groups will be removed and restored by the backup file. " + YES_NO_CHOICE);
            } else {
                MigrationUtil.setConsoleAppendersNewLine(false);
                Tracer.info(" Are you sure to restore with these options? " + YES_NO_CHOICE);
            }
            MigrationUtil.setConsoleAppendersNewLine(true);
            entered = readConsoleInputUpperCase();

            // "N" aborts and "Y" returns normally. Any other input, including ABORT, repeats the
            // question through recursion.
            if (NO.equals(entered)) {
                abort(entered);
            } else if (!YES.equals(entered)) {
                Tracer.info("The option entered is invlaid. Please do choose " + YES + " / " + NO + " ");
                confirmSelection(peRestoreOptions);
            }
        }
    }

    /**
     * Context for restore calls made without a running request: offline mode on, with no operation
     * id and no process id.
     */
    private CallContext createOfflineCallContext() {
        CallContext callContext = new CallContext();
        callContext.setOfflineMode(true);
        callContext.setOperationId(null);
        callContext.setProcessId(null);
        return callContext;
    }

    /**
     * Source is __lib/system of the unpacked archive; target is lib/system beside ibis_root, e.g.
     * /opt/velnonex-IS/server/ibis_root gives /opt/velnonex-IS/server/lib/system. The target must
     * exist and be readable, a missing source is skipped, and commons-io copyDirectory overwrites
     * same-named files but leaves extra target files in place.
     */
    private void copySystemLibsToIBIS(File backupTmpDir) throws IOException, VelnonexException {
        File backupTmpLibsDir = new File(backupTmpDir, "__lib");
        File backupTmpLibsSystemDir = new File(backupTmpLibsDir, "system");
        File targetServerDir = ScriptedRestore.myRoot.getParentFile();
        File targetServerLibDir = new File(targetServerDir, "lib");
        File targetServerLibSystemDir = new File(targetServerLibDir, "system");

        // The target is checked before the source, so a missing lib/system folder in the
        // installation fails even when the archive has no libs to copy.
        if (!targetServerLibSystemDir.canRead()) {
            throw new VelnonexException("Cannot find directory: " + targetServerLibSystemDir.getCanonicalPath() +
                ". Aborting now.");
        }

        if (backupTmpLibsSystemDir.canRead()) {
            FileUtils.copyDirectory(backupTmpLibsSystemDir, targetServerLibSystemDir);
        }
    }

    private void setProcessAndSequenceIdsForFutureProcesses(List<Modifier> modifiers) {
        // Both values start at 0. If several ProcessCounterModifier instances are present, the
        // last one in the list decides.
        Long highestProcessID = 0L;
        Long highestSequenceID = 0L;

        for (Modifier modifier : modifiers) {
            if (modifier instanceof ProcessCounterModifier) {
                highestProcessID = ((ProcessCounterModifier)modifier).getHighestProcessID();
                highestSequenceID = ((ProcessCounterModifier)modifier).getHighestSequenceID();
            }
        }

        // Counters are written only if at least one value is positive. For example, process 0 and
        // sequence 57 still writes both counters, with the process counter set to 0.
        if ((highestProcessID > 0) || (highestSequenceID > 0)){
            setProcessIdAndSequenceIdCounterTo(highestProcessID, highestSequenceID);
        }
    }

    private void setProcessIdAndSequenceIdCounterTo(Long processIDCount, Long sequenceIdCount) {
        // The cast requires the registry's data facade to be a CacheDataFacade, and a different
        // type fails with a ClassCastException.
        CacheDataFacade cdf = (CacheDataFacade)ServerComponentRegistry.getInstance().getDataFacade();
        Cache<IBISProperty> idCache = cdf.getCacheManager().getCache(CacheConfigurations.RUNTIME_PROPERTIES);
        setIdCounter(processIDCount, idCache, ConfigurationDataCacheFacade.PROCESS_ID);
        setIdCounter(sequenceIdCount, idCache, ConfigurationDataCacheFacade.SEQUENCE_ID);
    }

    private void setIdCounter(Long processIDCount, Cache<IBISProperty> idCache, CacheKey idKey) {
        // The cached property is not changed directly. A copy, or a new LongProperty when the key
        // is absent, gets the value and is put back under the same key.
        IBISProperty idProperty = idCache.get(idKey);
        if (idProperty != null) {
            idProperty = idProperty.copy();
        }
        else {
            idProperty = new LongProperty();
        }
        idProperty.setValue(processIDCount);
        idCache.put(idKey, idProperty);
    }

    /**
     * Checks whether any of the given options is set on the command line,
     * which makes the restore run in non-interactive mode.
     *
     * @param line
     *            the command line
     * @param nonInteractiveRestoreOptions
     *            the options that switch to non-interactive mode
     * @return true if at least one of the options is set
     */
    protected boolean isNonInteractiveRestoreMode(CommandLine line,
            List<Option> nonInteractiveRestoreOptions) {
        // Checks by long option name, so the short and long spellings of a flag count the same.
        for (Option o : nonInteractiveRestoreOptions) {
            if (line.hasOption(o.getLongOpt())) {
                return true;
            }
        }
        return false;

    }

    /**
     * Result of prepareRestore that is copied into the recovery settings. The flags start false
     * and are only set for data present in the archive. doModelRestore is never changed and stays
     * true.
     */
    static class PeRestoreOptions {

        boolean nonInteractiveMode = false;

        boolean doLibExtLibsRestore = false;

        boolean doLibSystemLibsRestore = false;

        boolean doRepositoryRestore = false;

        boolean doMonitoringRestore = false;

        boolean doModelRestore = true;

        boolean doExecutionsRestore = false;

        /**
         * Null until prepareRestore fills it, either with the archive's top-level users or with
         * the selected entities.
         */
        private Set<String> restoreEntities;
    }

    /**
     * A non-static inner class because it calls the instance method isNonInteractiveRestoreMode.
     * It reads the flags once, with -a turning on every restore flag.
     */
    private class PeRestoreCommandlineOptions {
        boolean restoreMonitoring = false;
        boolean nonInteractiveMode = false;
        boolean restoreTask = false;
        boolean restoreRepository = false;

        boolean restoreLibSystem = false;
        boolean restoreLibExt = false;
        boolean restoreAllUserEntities = false;
        /**
         * Defaults to an empty list so the contains check in prepareRestore works without -u.
         */
        List<String> userEntitiesToRestore = Collections.emptyList();

        public PeRestoreCommandlineOptions(CommandLine line) {
            // For example, "-a" alone makes every flag below true and sets non-interactive mode,
            // because -a is in nonInteractiveRestoreOptions.
            boolean restoreAll = line.hasOption(opt_restoreAll.getLongOpt());
            this.nonInteractiveMode = isNonInteractiveRestoreMode(line, nonInteractiveRestoreOptions);
            this.restoreAllUserEntities = restoreAll ||
                line.hasOption(opt_restoreAllUsers.getLongOpt());

            if (line.hasOption(opt_userGroup.getLongOpt())) {
                // Names are kept exactly as given, and matching against archive entity names is
                // case-sensitive.
                this.userEntitiesToRestore = Arrays.asList(
                    line.getOptionValues(opt_userGroup.getLongOpt()));
            }
            this.restoreLibExt = restoreAll || line.hasOption(opt_restoreLibExt.getLongOpt());
            this.restoreLibSystem = restoreAll ||
                line.hasOption(opt_restoreLibSystem.getLongOpt());
            this.restoreRepository = restoreAll ||
                line.hasOption(opt_restoreRepository.getLongOpt());
            this.restoreMonitoring = restoreAll ||
                line.hasOption(opt_restoreMonitoring.getLongOpt());
            this.restoreTask = restoreAll || line.hasOption(opt_restoreTasks.getLongOpt());
        }
    }

    /**
     * Converts the command line parameters of a PE restore, or the answers of
     * the user in interactive mode, into the restore options.
     *
     * @param line
     *            the command line
     * @param backupFileInfo
     *            information about the backup file
     * @return the selected restore options
     * @throws IOException
     * @throws AbortException
     * @throws VelnonexException
     */
    protected PeRestoreOptions prepareRestore(CommandLine line, BackupFileInformation backupFileInfo)
        throws IOException, AbortException, VelnonexException {
        MigrationUtil migrationUtil = new MigrationUtil();
        // The installed version is read from ibis_root before anything else, only for the start
        // message.
        Tracer.info("Starting restore of velnonex Process Engine " + migrationUtil.getIBISVersion(myRoot).toMajorMinorString());

        PeRestoreCommandlineOptions options = new PeRestoreCommandlineOptions(line);

        PeRestoreOptions restoreOptions = new PeRestoreOptions();
        restoreOptions.nonInteractiveMode = options.nonInteractiveMode;
        // The engine lock is taken on the canonical root. If it cannot be acquired, the restore
        // stops with a request to shut down the engine at the server directory.
        if (!IBISController.acquireISLock(myRoot.getCanonicalPath())) {
            throw new VelnonexException("\nERROR - \n\n Please shut down velnonex Process Engine instance "
                + myRoot.getCanonicalFile().getParentFile().getCanonicalPath() + "\n");
        }
        Tracer.info("..loading backup file");
        Set<String> topLevelArchiveUserNames = backupFileInfo.getToplevelUsers();
        Set<String> topLevelArchiveDirNames = backupFileInfo.getToplevelDirs();

        // An archive without top-level users or top-level directories is rejected before any
        // questions are asked.
        if (topLevelArchiveUserNames.isEmpty() || topLevelArchiveDirNames.isEmpty()) {
            throw new VelnonexException("ERROR - file " + backupFileInfo.getPath() + " has no content.");
        }
        boolean isSystemBackup = backupFileInfo.isSystemBackup();
        MigrationUtil.setConsoleAppendersNewLine(true);
        restoreOptions.restoreEntities = new HashSet<String>();
        // A system archive always restores all of its top-level users, so -u and -U do not narrow
        // it and no per-entity question is asked.
        if (isSystemBackup) {
            restoreOptions.restoreEntities = topLevelArchiveUserNames;
        } else {
            Tracer.info("");
            Tracer.info("The file " + backupFileInfo.getPath());
            Tracer.info("contains the following user/groups: " + topLevelArchiveUserNames);
            if(options.restoreAllUserEntities) {
                restoreOptions.restoreEntities = topLevelArchiveUserNames;
                Tracer.info("restoring all user/groups.");
            } else {
                Tracer.info("..Confirm each entity.. :");
                // ask the user for every entity he wants to restore.
                for (String entity : topLevelArchiveUserNames) {
                    // Entities named with -u are taken without asking. Others are asked about only
                    // in interactive mode, so in silent mode an unnamed entity is skipped.
                    if (options.userEntitiesToRestore.contains(entity)) {
                        Tracer.info("restoring entity [" + entity + "]");
                        restoreOptions.restoreEntities.add(entity);
                    } else if (!options.nonInteractiveMode) {
                        // Answering ABORT to any of these questions throws out of prepareRestore
                        // immediately and keeps the run's exit code at 0.
                        if (askYesNoAbortFromUser("restore entity [" + entity + "]")) {
                            restoreOptions.restoreEntities.add(entity);
                        }
                    }
                }
            }
            // In non-interactive mode with -u names that match no entity in the archive, nothing
            // is selected and the run ends with an error; in interactive mode it is a user abort.
            if (restoreOptions.restoreEntities.isEmpty()) {
                if (options.nonInteractiveMode) {
                    throw new VelnonexException("ERROR - no user/group selected for restore.");
                }
                throw new AbortException("ERROR - no user/group selected for restore.");
            }
        }

        // Lib choices apply only to system archives that contain __lib. Otherwise both stay false,
        // even with -le or -ls.
        if (isSystemBackup && topLevelArchiveDirNames.contains("__lib")) {
            if (options.restoreLibExt) {
                restoreOptions.doLibExtLibsRestore = true;
            } else if (!options.nonInteractiveMode) {
                restoreOptions.doLibExtLibsRestore = askYesNoAbortFromUser("restore lib/ext libraries");
            }
            if (options.restoreLibSystem) {
                restoreOptions.doLibSystemLibsRestore = true;
            } else if (!options.nonInteractiveMode) {
                restoreOptions.doLibSystemLibsRestore = askYesNoAbortFromUser("restore lib/system libraries");
            }
        }

        // Repository restore is offered only if the archive contains __RepositoryExport. In silent
        // mode it follows -R or -a.
        if (topLevelArchiveDirNames.contains("__RepositoryExport")) {
            if (options.restoreRepository) {
                restoreOptions.doRepositoryRestore = true;
            } else if (!options.nonInteractiveMode) {
                if (isSystemBackup) {
                    restoreOptions.doRepositoryRestore = askYesNoAbortFromUser("restore complete repository?");
                } else {
                    restoreOptions.doRepositoryRestore = askYesNoAbortFromUser("restore repository nodes of user/groups?");
                }
            }
        }

        // Monitoring restore is offered only if the archive contains __MonitoringDBExport. The
        // note about -ex appears only after a "Y" answer.
        if (topLevelArchiveDirNames.contains("__MonitoringDBExport")) {
            if (options.restoreMonitoring) {
                restoreOptions.doMonitoringRestore = true;
            } else if (!options.nonInteractiveMode) {
                if (isSystemBackup) {
                    restoreOptions.doMonitoringRestore = askYesNoAbortFromUser("restore complete monitoring database?");
                    if (restoreOptions.doMonitoringRestore == true) {
                        Tracer.info("During restore, -ex/--" + EXCLUDE_TABLES + " parameter takes higher precedence.");
                    }
                } else {
                    restoreOptions.doMonitoringRestore = askYesNoAbortFromUser("restore monitoring database of user/groups?");
                    if (restoreOptions.doMonitoringRestore == true) {
                        Tracer.info("During restore, -ex/--" + EXCLUDE_TABLES + " parameter takes higher precedence.");
                    }
                }
            }
        }

        MigrationUtil.setConsoleAppendersNewLine(true);
        // The tasks question is asked for every archive type. A "N" answer leaves
        // doExecutionsRestore false.
        if (options.restoreTask) {
            restoreOptions.doExecutionsRestore = true;
        } else if (!options.nonInteractiveMode) {
            Tracer.info("restore all Tasks / Workflow-Waitings? ");
            restoreOptions.doExecutionsRestore = askYesNoAbortFromUser("Otherwise all Tasks / Waitings will be removed!");
        }

        return restoreOptions;
    }

    /**
     * Offline backup logs go to <ibis_root>/ibis_data/backup; restore logs go to
     * <server>/../bin/restore, e.g. /opt/velnonex-IS/server/ibis_root gives
     * /opt/velnonex-IS/server/../bin/restore.
     */
    private static void initLogFiles(boolean backupOffline) throws Exception {
      // Both branches need myRoot, so initializeIbisRoot must already have run. The returned array
      // holds the normal and the debug log path.
      if(backupOffline) {
        logFiles  =
          MigrationUtil.configureDefaultTracing(new File(myRoot,IBIS_DATA).getCanonicalPath() + File.separator +BACKUP,
        		  "OfflineBackup", errorCounter);
      }
      else {
        logFiles  =
          MigrationUtil.configureDefaultTracing(myRoot.getCanonicalFile().getParentFile().getCanonicalPath() + File.separator + ".." + File.separator + "bin" + File.separator + "restore",
          	  "Restore", errorCounter);
      }
    }

    private static void initializeIbisRoot(final CommandLine line) throws IOException, VelnonexException {
    	// Without -r the path is resolved relative to the working directory as
    	// ../../server/ibis_root, so the default only works when the tool is started from a
    	// matching location.
    	myRoot =
          new File(line.hasOption(IBIS_ROOT)?line.getOptionValue(IBIS_ROOT):".." + File.separator + ".." + File.separator + SERVER +  File.separator + IBIS_ROOT);
        if(!myRoot.exists()) {
            throw new VelnonexException("ibis_root directory "+ line.getOptionValue(IBIS_ROOT)+ " does not exist.");
        }

        // The last path element must be exactly ibis_root. For example, /data/ibis_root passes and
        // /data/root fails, even if it is a valid directory.
        if (!myRoot.getName().equals(IBIS_ROOT)) {
            throw new VelnonexException("Parameter '--"+IBIS_ROOT+"' does not point to an ibis_root directory.");
        }

        if (!myRoot.isDirectory()) {
            throw new VelnonexException("Parameter '--"+IBIS_ROOT+"' is not a directory.");
        }

        if (!myRoot.canRead()) {
            throw new VelnonexException("Parameter '--"+IBIS_ROOT+"' directory can not be read.");
        }
        // The canonical path is registered globally before any backup or restore code runs.
        IBISController.setIBISRootDirectory(myRoot.getCanonicalPath());
    }

// CHECKSTYLE:OFF
    protected void checkAllInput(String[] args, String scriptExt,
    		final CommandLine line, final boolean backupOffline, final boolean backupUser, final boolean deleteUser)
    		throws VelnonexException, AbortException
    // CHECKSTYLE:ON
    {
        // if nothing entered or some parameter is missing...
        if ((args.length == 0) || line.hasOption('h')
            || !(line.hasOption(opt_file.getLongOpt()) || line.hasOption(opt_delete.getLongOpt()))
            || (line.hasOption(opt_delete.getLongOpt()) && !(line.hasOption(opt_userGroup.getLongOpt())
                    && StringUtil.isSet(line.getOptionValue(opt_userGroup.getLongOpt()))))
            || (line.hasOption(opt_userGroup.getLongOpt()) && !StringUtil.isSet(opt_userGroup.getLongOpt()))
            || (line.hasOption(opt_file.getLongOpt()) && !StringUtil.isSet(line.getOptionValue(opt_file.getLongOpt())))) {
            /*
             *  show error messages about which arguments missing or because none then show 'help'
             */
            if (!line.hasOption('h')) {
                // Specific errors are printed only when help was not explicitly requested. With
                // -h, only the usage text appears.
                if (!line.hasOption("file")) {
                    System.out.println("  ERROR - parameter --file not specified.\n");
                } else if (line.getOptionValue("file") == null) {
                    System.out.println("  ERROR - parameter --file has no argument.\n");
                }
                if (line.hasOption(opt_userGroup.getLongOpt()) && !StringUtil.isSet(line.getOptionValue(opt_userGroup.getLongOpt()))) {
                    System.out.println("  ERROR - parameter --userGroup has no argument.\n");
                }
            }

            // The restore help is shown unless -o or -d was given, in which case the backup and
            // delete help is shown.
            Options showedOptions = new Options();
            // The separator decides whether the backup examples start from /opt/ or from C:\.
            boolean unix = "/".equals(File.separator);
            if (!backupOffline && !deleteUser) {
                showedOptions.addOption(opt_file);
                showedOptions.addOption(opt_ibisRoot);
                showedOptions.addOption(opt_help);
                showedOptions.addOption(opt_restoreAll);
                // The -u option is re-registered here with a restore-specific description instead
                // of the general one.
                showedOptions.addOption("u", USER_GROUP, true,
                    "Space-separated list of user names or user group names to be restored.");
                showedOptions.addOption(opt_restoreAllUsers);
                showedOptions.addOption(opt_restoreLibExt);
                showedOptions.addOption(opt_restoreLibSystem);
                showedOptions.addOption(opt_restoreRepository);
                showedOptions.addOption(opt_restoreMonitoring);
                showedOptions.addOption(opt_restoreTasks);
                showedOptions.addOption(optExcludeTables);
                // print the help section for usage in console
                HelpFormatter formatter = new HelpFormatter();
                formatter
                    .printHelp("restore" + scriptExt + " --file <arg> [OPTIONS]",
                    "Restores the velnonex Process Engine. "
                        + "If no option is set, the interactive mode is started. You are asked to select the data to be restored. "
                        + "If at least one option is set, the selected data are restored automatically in a silent mode.",
                        showedOptions,
                        "");

                System.out.println("");
                String fileOption = " --file \"..";
                String backupZip = "backupSystem.zip\"";
                System.out.println(" example restore system......: restore"
                    + scriptExt + fileOption + File.separator + IBIS_ROOT + File.separator
                    + IBIS_DATA + File.separator + BACKUP + File.separator + backupZip);
                System.out.println(" example restore system non interactive: restore" + scriptExt
                    + fileOption + File.separator + IBIS_ROOT + File.separator + IBIS_DATA
                    + File.separator + BACKUP + File.separator + backupZip);
                System.out.println(" example restore users/groups: restore" + scriptExt
                    + fileOption + File.separator + IBIS_ROOT + File.separator + IBIS_DATA
                    + File.separator + BACKUP + File.separator + "backupUser.zip\"  ");
                System.out
                    .println(" example restore system in non-interactive mode restoring only the user group admin with monitoring database and repository files:");
                System.out.println("     restore" + scriptExt
                    + " --monitoring --repository --file \".." + File.separator + ".."+ File.separator + SERVER
                    + File.separator + IBIS_ROOT + File.separator
                    + IBIS_DATA + File.separator + BACKUP + File.separator + backupZip);

                System.out.println(" example restore system by skipping particular monitoring/runtime data/as4 tables:");
                System.out.println("     restore" + scriptExt
                    + " --file \".." + File.separator + ".." + File.separator + SERVER
                    + File.separator + IBIS_ROOT + File.separator
                    + IBIS_DATA + File.separator + BACKUP + File.separator + backupZip
                    + " --" + EXCLUDE_TABLES + " velnonexAudit velnonexLog ibis_rt_data_persist ibis_as4_msg_status");
                System.out.println("");
            } else {
                showedOptions.addOption(opt_file);
                showedOptions.addOption(opt_ibisRoot);
                // The -u option is re-registered here with the backup-specific description, which
                // mentions root as the default.
                showedOptions.addOption("u", USER_GROUP, true,
                    "User or user group name to backup. Default = root will create a system backup.");
                showedOptions.addOption(opt_help);
                showedOptions.addOption(optExcludeTables);
                showedOptions.addOption(optRetainVersion);
                showedOptions.addOption(optFailOnError);

                // print the help section for usage in console
                HelpFormatter formatter = new HelpFormatter();
                formatter
                    .printHelp("backup/deleteGroup" + scriptExt + " [OPTIONS]",
                    "Backup/delete a user or user group of the velnonex Process Engine.",
                        showedOptions,
                        "");

                System.out.println("");
                System.out.println(" example backup user/group.: backup"
                    + scriptExt + " --userGroup user_group_name --file \""
                    + (unix ? OPT : "C:\\") + VELNONEX_IS + File.separator + SERVER
                    + File.separator + IBIS_ROOT + File.separator + IBIS_DATA + File.separator
                    + BACKUP + File.separator + "backupUser.zip\"  ");
                System.out.println(" example delete user/group.: deleteGroup"
                    + scriptExt + " --userGroup user_group_name");
                System.out.println("example backup recent versions of workflow and module.: backup"
                        + scriptExt + USER_GROUP_USER_GROUP_NAME_FILE
                        + (unix ? OPT : "C:\\") + VELNONEX_IS + File.separator + SERVER
                        + File.separator + IBIS_ROOT + File.separator + IBIS_DATA + File.separator
                        + BACKUP + File.separator + "backupUser.zip\"  -rv 8");
                System.out.println("example backup fail on error.: backup"
                        + scriptExt + USER_GROUP_USER_GROUP_NAME_FILE
                    + (unix ? OPT : "C:\\") + VELNONEX_IS + File.separator + SERVER
                        + File.separator + IBIS_ROOT + File.separator + IBIS_DATA + File.separator
                        + BACKUP + File.separator + "backupUser.zip\"  -fe ");

            }
        }
        else {
            // Valid input returns at once. Every path that showed the help falls through to one of
            // the throws below.
            return;
        }
        // -h ends the run as an abort with an empty message and exit code 0. Every other invalid
        // input throws VelnonexException and gives exit code 1.
        if (line.hasOption('h')) {
            throw new AbortException("");
        }
        throw new VelnonexException("Invalid user input");

    }

    /**
     * Reads one line from the console, trimmed and converted to upper case.
     *
     * @return the entered line in upper case
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    protected String readConsoleInputUpperCase() throws IOException {
    	// A new reader is created for each question. If standard input is closed, readLine returns
    	// null and the trim call throws a NullPointerException, which ends the run with exit code
    	// 1.
    	BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        return br.readLine().trim().toUpperCase();
    }

    /**
     * check the user input and ask again if no valid input was made
     *
     * @param message
     * @return boolean # isAffirmative?
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     * @throws AbortException
     *             throws it if the users chooses ABORT
     */
    protected boolean askYesNoAbortFromUser(String message) throws IOException, AbortException {
        String entered = "";

        // ask the user for a choice
        MigrationUtil.setConsoleAppendersNewLine(false);
        // Printed without a trailing newline, so the answer is typed on the prompt line.
        Tracer.info(message + " " + YES_NO_ABORT_CHOICE);
        entered = readConsoleInputUpperCase();
        MigrationUtil.setConsoleAppendersNewLine(true);

        // abort always throws, so the return after it is never reached and ABORT ends the whole
        // run.
        if (ABORT.equals(entered)) {
            abort(entered);
            return false; // wont be executed
        } else if (!YES.equals(entered) && !NO.equals(entered)) {
            Tracer.info("The option entered is invlaid. Please do choose " + YES + " / " + NO + " / " + ABORT);
            // Invalid answers repeat the same question recursively until Y, N or ABORT is entered.
            return askYesNoAbortFromUser(message);
        }
        return YES.equals(entered);
    }

    /**
     * Deletes the data of the user or user group given on the command line
     * after confirmation by the user.
     * @throws Exception
     */
    protected void prepareDeleteUser(CommandLine line) throws Exception {
        // Only the first -u value is used when several are given. checkAllInput has already
        // required it to be present.
        String userEntityName = line.getOptionValue(opt_userGroup.getLongOpt());

        Tracer.info("Starting deletion of user/group=" + userEntityName);
        try {
            boolean validInput = false;
            // Repeats until Y or N is entered. Other input repeats the question without an error
            // message, and N ends without deleting anything.
            while (!validInput) {
                Tracer.info("Are you sure to delete user/group '" + userEntityName + "' and all of their associated data? " + YES_NO_CHOICE);
                String entered = readConsoleInputUpperCase();
                if (YES.equals(entered)) {
                    validInput = true;
                    ibisBackup.deleteUser(userEntityName, myRoot);
                }
                else if (NO.equals(entered)) {
                    validInput = true;
                }
            }
        }
        catch (Exception ex) {
            // The failure is written both to the log and to standard error, then rethrown so
            // handleConsoleCall sets exit code 1.
            Tracer.error("Failed to delete user/group=" + userEntityName, ex);
            System.err.println("Failed to delete user/group=" + userEntityName);
            System.err.println("Cause: " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Performs an offline backup of the user or user group given on the
     * command line, by default of the whole system.
     * @param line
     * @throws Exception
     */
    protected void prepareOfflineBackup(final CommandLine line) throws Exception {
        Tracer.info("Start offline backup ");
        Tracer.info("Logfile: " + logFiles[0]);
        Tracer.info("DEBUG-Logfile: " + logFiles[1]);
        try {
            // Without -u the backup covers root, which stands for a full system backup.
            String userName = line.getOptionValue(opt_userGroup.getLongOpt(), /* defaultValue */ "root");
            // The whole command line and the log file paths are passed on, so options such as -ex,
            // -rv and -fe are read by the backup itself.
            ibisBackup.performOfflineBackup(line, logFiles, myRoot, userName);
        } catch (Exception ex) {
            Tracer.error("Failed to perform offline backup.", ex);
            System.err.println("Failed to perform offline backup.");
        	System.err.println("Cause: " + ex.getMessage());
            throw ex;
        }

    }

    /**
     * abort the current action by throwing an exception
     *
     * @throws AbortException
     *             on abort action
     */
    protected void abort(String userInput) throws AbortException {
        // The thrown message includes what the user typed. handleConsoleCall logs it and keeps
        // exit code 0.
        throw new AbortException("===ABORTED=== your input:" + userInput);
    }

    /**
     * adds all known cluster nodes to the IBIS config property listing the
     * nodes to be cleaned up after the restore
     * @throws VelnonexException
     */
    private void saveNodesForCleanup() throws VelnonexException
    {
        // Every known cluster node name is appended to the cleanup list, entries already there are
        // kept, and the list is written back as one property.
        StringListProperty cleanupNodes = ServerConfiguration.getProperty(ServerConfiguration.CLEAN_NODES_AFTER_RESTORE);
        StringListProperty knownNodes = ServerConfiguration.getProperty(ServerConfiguration.CLUSTER_KNOWNNODES);
        for (String name : knownNodes) {
            cleanupNodes.add(name);
        }
        ServerConfiguration.setProperty(cleanupNodes);
    }
}
