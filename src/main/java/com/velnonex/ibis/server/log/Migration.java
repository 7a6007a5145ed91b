/*
 * Migrates a system backup archive into the server installation named by the ibis_root option,
 * then writes an HTML report and exits. main parses options, validates the root directory and
 * archive, places log and report files beside the installation, takes the server lock, unzips the
 * archive into the backup temp directory and starts a single-node server. It then builds recovery
 * settings, an offline call context and a wrapping restore data facade, and runs offline system
 * recovery followed by configuration, tutorial-group and XSLT steps. A finally block shuts down
 * what was opened, merges the static report strings of the recovery classes into htmlReport and
 * writes the file. The state shared across methods is the report builder, the report file and the
 * error flag that sets the exit status.
 */
package com.velnonex.ibis.server.log;

import com.velnonex.ibis.server.DataFacadeAccessorServer;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISRuntime;
import com.velnonex.ibis.server.IBISTaggingEngine;
import com.velnonex.ibis.server.ModifiersFactory;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.backup.ArchiveVersionGuard;
import com.velnonex.ibis.server.backup.BackupFileInformation;
import com.velnonex.ibis.server.backup.CallContext;
import com.velnonex.ibis.server.backup.ExecutionContext;
import com.velnonex.ibis.server.backup.ExecutionContextFactory;
import com.velnonex.ibis.server.backup.IBISBackup;
import com.velnonex.ibis.server.backup.OfflineBackup;
import com.velnonex.ibis.server.backup.RecoverySettingsImpl;
import com.velnonex.ibis.server.backup.RepositoryOfflineAccess;
import com.velnonex.ibis.server.backup.RestoreDataFacade;
import com.velnonex.ibis.server.backup.config.ConfigMigrate;
import com.velnonex.ibis.server.backup.edi.EdiMigrate;
import com.velnonex.ibis.server.backup.model.module.ModuleReader;
import com.velnonex.ibis.server.backup.model.module.ModuleRestore;
import com.velnonex.ibis.server.backup.model.module.ModuleWriter;
import com.velnonex.ibis.server.backup.model.workflow.WorkflowRestore;
import com.velnonex.ibis.server.backup.model.workflow.WorkflowWriter;
import com.velnonex.ibis.server.backup.monitoring.LogsDbRestore;
import com.velnonex.ibis.server.backup.process.queued.QueuedRestore;
import com.velnonex.ibis.server.backup.process.retry.RetryRestore;
import com.velnonex.ibis.server.backup.process.task.TaskRestore;
import com.velnonex.ibis.server.backup.process.task.TaskWriter;
import com.velnonex.ibis.server.backup.processid.ProcessIdRestore;
import com.velnonex.ibis.server.backup.repository.RepositoryReader;
import com.velnonex.ibis.server.data.model.ModelChangeFacade;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.migration.IBISVersionMigration;
import com.velnonex.ibis.server.migration.MigrationUtil;
import com.velnonex.ibis.server.migration.ModuleDataFileReader;
import com.velnonex.ibis.server.migration.XSLTConverterMigration;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.repository.RepositoryHandler;
import com.velnonex.ibis.server.tools.hints.HintPrinter;
import com.velnonex.ibis.server.tools.hints.MigrationHintPrinter;
import com.velnonex.ibis.server.utils.CountingLog4jAppender;
import com.velnonex.ibis.server.utils.ServerConfigurationHandler;
import com.velnonex.ibis.utils.DefaultEnvironment;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 *
 * IBIS-Server migration class. It takes a given system backup file from the old server and the chosen
 * 'ibis_root' directory of the current server and migrates the data from the old server to the current version
 * of the server.
 *
 */
public class Migration {

    private final static IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

    /**
     * Long name of the -ex option; it is used to register the option, to read its values and in
     * the help text, so all three stay in step.
     */
    private static final String EXCLUDE_TABLES = "excludeTables";
    
    /**
     * Set only by the outer catch of main; it sets the exit status to 1 and decides whether the
     * not-migrated list and the closing HTML tags are written.
     */
    private static boolean migrationHasErrors = false;
    /**
     * Assigned once reporting is configured; the finally block reads its absolute path for the
     * summary and writes the report to it.
     */
    private static File reportFile = null;
    /**
     * Collects the report across main and its helpers; the finally block appends each recovery
     * class's own report string and writes the whole text to reportFile.
     */
    static StringBuilder htmlReport = new StringBuilder();
    

    public static void main(String[] args) {

        DefaultEnvironment.init();

        // Sets English as the JVM-wide default locale, so locale-sensitive formatting in all later
        // steps follows English rules whatever the host's locale is.
        Locale.setDefault(Locale.ENGLISH);

        // Counting starts before any step runs, so warnings and errors logged under the backup
        // package during the whole run are tallied for the finish summary and the report status.
        CountingLog4jAppender errorCounter = initErrorCounting();

        File ibisRootFile = null;
        // True on Unix-like hosts; it only picks the example paths printed by the help text.
        boolean unix = "/".equals(File.separator);
        // Start time for the elapsed seconds shown in the finish summary.
        long startTime = System.currentTimeMillis();

        // Stays null if the run stops before tracing is configured; otherwise index 0 holds the
        // normal log path and index 1 the debug log path.
        String[] logFiles = null;
        HintPrinter hintPrinter = new MigrationHintPrinter();

        // Declared outside the try so the finally block can shut down the server if it was
        // created.
        DataFacadeAccessorServer server = null;
        //Workspace handling
        RepositoryOfflineAccess repositoryAccess = new RepositoryOfflineAccess();
        
        try {

            Options options = new Options();
            options.addOption("h", "help", false, "Displays this help and exit.");
            options.addOption("f", "file", true, "Absolute path to the backup file.");
            options.addOption("r", "ibis_root", true, "Relative or absolute path to the ibis_root directory.");
            options.addOption("rv", "recentVersionToRetain", true,
                    "Number of recent versions to be retained");
            Option optExcludeTables = new Option("ex", EXCLUDE_TABLES, true,
                    "Space-separated list of table names to be excluded from restoration.");
            optExcludeTables.setArgs(Option.UNLIMITED_VALUES);
            options.addOption(optExcludeTables);

            // make the arguments of all options above optional
            for (Iterator<Option> opts = options.getOptions().iterator(); opts.hasNext();) {
                // Because every argument is optional, the parser accepts a flag with no value and
                // getOptionValue returns null for it; for example '-f' alone makes showHelpDetails
                // print usage and exit.
                opts.next().setOptionalArg(true);
            }

            // parse the command line arguments
            CommandLine line = new PosixParser().parse(options, args);

            // check for help..
            showHelpDetails(args, unix, line);

            // check for ibis_root
            if( !line.hasOption("ibis_root") ) {
                // This exit happens before logging and reporting exist, so the message appears
                // only on the console, and System.exit stops the finally block from running.
                System.out.println("ibis_root directory not specified as parameter.");
                System.exit(1);
            }

            // A relative path is resolved against the working directory; the canonical form is
            // used from here on.
            ibisRootFile = new File(line.getOptionValue("ibis_root"));

            // Exits the process on the first failed check, so nothing below runs then, the finally
            // block included.
            validateIbisRootFile(ibisRootFile, line);

            // Registers the canonical root with the controller before the report and log paths are
            // built and before the server starts.
            IBISController.setIBISRootDirectory(ibisRootFile.getCanonicalPath());

            // report and log directories
            String reportDirName = ibisRootFile.getCanonicalFile().getParentFile().getCanonicalPath() +
            File.separator + ".."+File.separator+"bin"+File.separator+ "migration"+File.separator+"reports";
            // Both directories sit under the installation's bin folder: for
            // /opt/app/server/ibis_root the parent is /opt/app/server, giving
            // /opt/app/server/../bin/migration, that is /opt/app/bin/migration, with reports one
            // level below it.
            String logDirName = ibisRootFile.getCanonicalFile().getParentFile().getCanonicalPath() +
            File.separator + ".."+File.separator+"bin"+File.separator+ "migration";

            // Returns the normal and debug log paths that are printed below and shown again in the
            // finish summary.
            logFiles = MigrationUtil.configureDefaultTracing(logDirName, "Migration", errorCounter);
            reportFile = MigrationUtil.configureDefaultReporting(reportDirName, "migrationreport");

            // The archive is later unzipped into this directory, and createRecoverySettings reads
            // the source version back from it.
            File backupTmpDir = IBISBackup.getBackupTmpDir();

            if (!line.hasOption("file")) {
                System.out.println("No backup archive file for migration specified. " +
                        "Use option -file <arg> or -help for help.");
                System.exit(1);
            }

            File backupZipFile = new File(line.getOptionValue("file"));
            // Throws instead of exiting, so a missing, non-file or unreadable archive lands in the
            // outer catch, sets migrationHasErrors and still runs the finally block.
            validateBackupZipFile(line, backupZipFile);

            //Before migration, check if any other instance of velnonex server is running.
            checkForOtherVelnonexServerInstance(ibisRootFile);
            
            // Returns -1 unless -rv carries a positive integer.
            int versionNumberToRestrict = getVersionNumberToRestrict(line);
            
            BackupFileInformation backupFileInformation = new BackupFileInformation(backupZipFile);

            // Only a full system backup can be migrated; any other archive raises an exception
            // that the outer catch handles.
            if (!backupFileInformation.isSystemBackup()) {
                Tracer.info("");
                throw new VelnonexException("Backup file is not a system backup!");
            }

            hintPrinter.printStartupHints();
            
            // GMT timestamp shared by the report header and the start log line.
            String timeStarted = getCurrentDateAndTimeString();
            String htmlHeader = "<html><head><title>Migration Report</title></head><body>"+ 
            		"<h1><center><font color=#0099FF>Migration Report</font></center></h1>" + 
            		"<br/>" + 
            		"<b><h3>Time Started migration: "+timeStarted+"</h3></b></br></br>";
            
            // The header opens the html and body elements; the finally block closes them only when
            // migrationHasErrors is false.
            htmlReport.append(htmlHeader);
            // Shows -1 when no positive -rv value was given.
            htmlReport.append("<b>Number of versions retained after migration: " + versionNumberToRestrict + "</b>");
            
            Tracer.info("");
            Tracer.info("Starting migration");
            Tracer.info("Starting time:" + timeStarted);
           
            Tracer.info("Logfile: " + logFiles[0]);
            Tracer.info("DEBUG-Logfile: " + logFiles[1]);
            Tracer.info("Report File: " + reportFile);
            Tracer.info("");
            
            // Cleans temporary directories under ibis_root before the unzip; the finally block
            // calls it again with false once the run ends.
            MigrationUtil.cleanUpTempDirs(ibisRootFile, true);

            // unzip backup file
            IBISBackup.unzipBackupFile(backupZipFile, backupTmpDir);

            // The data facade below is taken from the component registry after this single-node
            // startup.
            server = new DataFacadeAccessorServer();
            server.startupOnSingleNode();

            /**
             * Set up IBIS-Server environment ...
             */
            ServerConfiguration.initialize(ServerConfigurationHandler.createFromDefaultDataFacade());
            // This is the unwrapped facade: ServerConfiguration, the modifiers factory and
            // restoreProcessIdRange use it directly, while recovery goes through the
            // RestoreDataFacade built below.
            DataFacade dataFacade = ServerComponentRegistry.getInstance().getDataFacade();
            ModifiersFactory modifiersFactory = new ModifiersFactory(dataFacade);
           String WARNING="WARNING: Liferay Support is removed !!";
           Tracer.info(WARNING);
           htmlReport.append("<br/><p><b><font color=#F09809>WARNING: </font></b>" + WARNING + "</p><br/>");

            // Has to follow the unzip above, because the source version is read from the backup
            // temp directory.
            RecoverySettingsImpl recoverySettings = createRecoverySettings( ibisRootFile, backupFileInformation, versionNumberToRestrict );
            // Tables named with -ex are passed to the settings as exclusions; without the option
            // the set is empty.
            recoverySettings.setTablesToBeExcluded(getTablesToBeExcluded(line));

            // Runs before recovery and writes through the plain facade, not the restore wrapper.
            restoreProcessIdRange(backupTmpDir, dataFacade);

            CallContext callCtx = createOfflineCallContext();
            // Wraps the plain facade with modifiers chosen from the recovery settings and the
            // offline call context; every later recovery step reads and writes through this
            // wrapper.
            DataFacade restoreDataFacade = new RestoreDataFacade(dataFacade,
                        modifiersFactory.getModifiers(recoverySettings, callCtx));
            ServerComponentRegistry serverComponentRegistry = ServerComponentRegistry.getInstance();
            // The tagging engine is built on the wrapper's user-tags facade, so it is registered
            // after the wrapper exists and before recovery starts.
            serverComponentRegistry.setTaggingEngine(new IBISTaggingEngine(restoreDataFacade.getUserTagsFacade()));
            serverComponentRegistry.setModelChangeFacade(new ModelChangeFacade());

            // extend the classpath with the server libraries
            IBISBackup.extendClasspath(ibisRootFile);

            ExecutionContextFactory ctxFactory = ExecutionContextFactory.getInstance();

            // Binds the restore facade, the running server's node configuration and the offline
            // repository access; the workspace and repository handlers reachable through
            // repositoryAccess are closed in the finally block.
            ExecutionContext execCtx = ctxFactory.createOfflineContext(
            		restoreDataFacade, server.getNodeConfiguration(), repositoryAccess);

            IBISBackup ibisBackup = new OfflineBackup();
            // Main restore step; any exception from it goes to the outer catch and marks the run
            // as failed.
            ibisBackup.recoverSystem(execCtx, callCtx, backupTmpDir, recoverySettings);
            
            // Configuration migration runs after system recovery with the same settings and
            // wrapper, reading from the extracted backup.
            new ConfigMigrate(recoverySettings, restoreDataFacade, backupTmpDir).startMigration();

      		// Runs after recovery and configuration migration; see restoreTutorialGroup.
      		restoreTutorialGroup(ibisRootFile);

            // Migrate XSLT stylesheets that are stored on the local filesystem
            try {
                Tracer.info("converting XSLT stylesheets...");
                XSLTConverterMigration migration = new XSLTConverterMigration();
                // Converts stylesheets stored under ibis_root on disk; a failure here is only
                // logged and does not set migrationHasErrors, so the exit status can still be 0.
                migration.migrateIbisRootDirectory(ibisRootFile);
                }
             catch (Exception e) {
                    e.printStackTrace();
                    Tracer.error("Error converting XSLT stylesheets");
                    Tracer.error(e);
                    }
            }
       catch (Throwable ex) {
            // Catching Throwable keeps any failure, errors included, from leaving main before the
            // completion hints and System.exit; the flag set here makes the exit status 1.
            ex.printStackTrace();
            Tracer.error("EXECUTION ERROR");
            Tracer.error(ex);
            migrationHasErrors = true;
            }

        finally {
            // Shutdown order is server, then workspace session, then repository handler; each
            // handler is closed only when it is non-null.
            if (server != null) {
                server.shutdown();
            }

            //shutting down the workspace
            IBISWorkspaceHandler wsh = repositoryAccess.getWorkspaceHandler();
        	if (wsh != null) {
        	    wsh.logoff();
        	}

        	RepositoryHandler rh = repositoryAccess.getRepositoryHandler();
        	if (rh != null) {
                rh.shutdown();
            }

            Tracer.info("");
            try {
                if (ibisRootFile != null) {
                    // Second cleanup pass, with false; any exception is dropped so the summary and
                    // report are still produced.
                    MigrationUtil.cleanUpTempDirs(ibisRootFile, false);
                }
            } catch (Exception e) {
                // swallow
            }
            // Elapsed time is whole seconds by integer division, e.g. 125900 ms gives 125; warning
            // and error counts come from the counting appender.
            MigrationUtil.showFinishInfo((System.currentTimeMillis() - startTime) / 1000l,
                    errorCounter.getWarnCount(), errorCounter.getErrorCount(), logFiles, reportFile.getAbsolutePath());
            Tracer.info("");
            Tracer.info("### Warnings related to illegal reflective access and tika parser can be ignored ###");
            Tracer.info("");
            
            // Logs the not-migrated list only when migrationHasErrors is false, matching the
            // report section below.
            listAllEntitiesThatAreNotMigrated();
            
            try {
            	
            	
            	  // Status follows the counted errors, not migrationHasErrors: an error logged
            	  // under the backup package gives FAILURE even when no exception reached the
            	  // outer catch and the exit status is 0.
            	  String migrationStatus = (errorCounter.getErrorCount() > 0) ? "<font color=#FF0000>FAILURE</font>":"<font color=#46A320>SUCCESS</font>";
		            String TimeFinished = getCurrentDateAndTimeString();
				Tracer.info("Time finished migration ::" + TimeFinished);
            		// This block and each append after it add text to the report; the order of the
            		// calls sets the order of sections in the file.
            		htmlReport.append("<div>"+ 
            				"<div><br/><h1> Migration status: "+ migrationStatus +"</h1></div></div>");
                   htmlReport.append(ArchiveVersionGuard.archieveVersionReport);
                   htmlReport.append(ConfigMigrate.configMigrateReport);
                   htmlReport.append(IBISBackup.ibisBackupReport);
                   htmlReport.append(EdiMigrate.ediMigrateReport);
                   htmlReport.append(IBISRuntime.ibisRuntimeReport);
                   htmlReport.append(LogsDbRestore.logsDbRestoreReport);
                   htmlReport.append(WorkflowRestore.workflowRestoreReport);
                   htmlReport.append(ModuleRestore.moduleRestoreReport);
                   htmlReport.append(ModuleDataFileReader.moduleDataFileReaderReport);
                   htmlReport.append(WorkflowWriter.workflowWriterReport);
                   htmlReport.append(ModuleReader.moduleReaderReport);
                   htmlReport.append(ModuleWriter.moduleWriterReport);
                   htmlReport.append(RepositoryReader.repositoryReaderReport);
                   htmlReport.append(TaskWriter.taskWriterReport);
                   htmlReport.append(QueuedRestore.queuedRestoreReport);
                   htmlReport.append(RetryRestore.retryRestoreReport);
                   htmlReport.append(TaskRestore.taskRestoreReport);
                   htmlReport.append(MigrationUtil.migrationUtilReport);
                   
                   //update reports based on migration errors || success
                   if(!migrationHasErrors){
                	   // Only a run without a caught exception gets the not-migrated list, the
                	   // finish time and the closing body and html tags.
                	   htmlReport.append("" +
                		   	   "<br/><h3>### Not migrated entities ###</h3>" +
                		   	   "<p>" +
                		   	   "&nbsp;&nbsp;-Application server startup script<br/> &nbsp;&nbsp;-Repository Global node" +
                		   	   " except for Rule Metadata files <br/>" +
		                       "&nbsp;&nbsp;-Liferay portal server <br/>&nbsp;&nbsp;-Ext-JS 'extensions' directory<br/>&nbsp;&nbsp;-Server" +
                		   	   File.separator + "lib directory <br/> " +
                		   	   "&nbsp;&nbsp;-PointInTime directory<br/>" +
                		   	   "&nbsp;&nbsp;-ibis_deploy.xml in the path <install_path>/server/ibis_root/conf/<br/>" +
                		   	   "&nbsp;&nbsp;-partnermanagement_config.xml in the path <install_path>/server/ibis_root/conf/<br/>" +
                		   	   " &nbsp;&nbsp;-systemdiagram_config.xml in the path <install_path>/server/ibis_root/conf/<br/>" +
                		   	   " &nbsp;&nbsp;-Delegated Tasks delegated before VELNONEX 7.4.0.47" +
                		   	   "</p>");
                	   htmlReport.append("<br/><br/><h3><b>Time Finished migration:"
                			   + TimeFinished + "</b></h3>");
                	   htmlReport.append("</body></html>");
                   }
                   
                // Writes the whole report in one call using the platform default charset; an
                // IOException is ignored so the completion hints and exit still happen.
                FileUtils.writeStringToFile(reportFile, htmlReport.toString());
            } catch (IOException e) {
                // swallow
            }
       
       }


        // Reached only when no earlier System.exit ran; the status is 1 after a caught failure and
        // 0 otherwise.
        hintPrinter.printCompletionHints();
 // exit migration
        System.exit(migrationHasErrors ? 1 : 0);
    }

    private static void listAllEntitiesThatAreNotMigrated() {
        // Mirrors the report's not-migrated section in main; a change to one list needs the same
        // change to the other.
        if (!migrationHasErrors){
            Tracer.info("");
            Tracer.info("## Not migrated entities ##");
            Tracer.info("- application server startup script");
            Tracer.info("- repository Global node except for Rule Metadata files");
            Tracer.info("- Liferay portal server");
            Tracer.info("- Ext-JS 'extensions' directory");
            Tracer.info("- server" + File.separator + "lib directory");
            Tracer.info("- PointInTime directory");
            Tracer.info("- ibis_deploy.xml in the path <install_path>/server/ibis_root/conf/");
            Tracer.info("- partnermanagement_config.xml in the path <install_path>/server/ibis_root/conf/");
            Tracer.info("- systemdiagram_config.xml in the path <install_path>/server/ibis_root/conf/");
            Tracer.info("- Delegated Tasks delegated before VELNONEX 7.4.0.47");
            Tracer.info("");
        }
    }

    /**
     * Checks run in order and the first failure exits with status 1. The name test is exact and
     * case-sensitive: /opt/app/server/ibis_root passes, while '.' fails even when it is that
     * directory, because getName returns '.'.
     */
    private static void validateIbisRootFile(File ibisRootFile, CommandLine line) {
        if (!ibisRootFile.exists()) {
            System.out.println("ibis_root directory " + line.getOptionValue("ibis_root") + " does not exist.");
            System.exit(1);
        }

        if (!ibisRootFile.getName().equals("ibis_root")) {
            System.out.println("Parameter '-ibis_root' does not target a valid ibis_root directory.");
            System.exit(1);
        }

        if (!ibisRootFile.isDirectory()) {
            System.out.println("Parameter '-ibis_root' is not a directory.");
            System.exit(1);
        }

        if (!ibisRootFile.canRead()) {
            System.out.println("Parameter '-ibis_root' directory can not be read.");
            System.exit(1);
        }

    }

    /**
     * Throws VelnonexException rather than exiting; the first message quotes the argument as
     * given, the other two use the canonical path.
     */
    private static void validateBackupZipFile(CommandLine line, File backupZipFile) throws VelnonexException, IOException {
        if (!backupZipFile.exists()) {
            throw new VelnonexException("Backup file " + line.getOptionValue("file") + " does not exist.");
        }

        if (!backupZipFile.isFile()) {
            throw new VelnonexException("Backup file " + backupZipFile.getCanonicalPath() + " is not a file.");
        }

        if (!backupZipFile.canRead()) {
            throw new VelnonexException("Backup file " + backupZipFile.getCanonicalPath() + " can not be read.");
        }
    }

    /**
     * Returns -1 when -rv is absent, is the literal text 'null', or is zero or negative; e.g. '-rv
     * 5' gives 5 and '-rv 0' gives -1. Non-numeric text logs a message and ends the process at
     * once.
     */
    private static int getVersionNumberToRestrict(CommandLine line) {
        int versionNumberToRestrict = -1;
        if (line.hasOption("rv") && !"null".equals(line.getOptionValue("rv"))) {
            try {
                int rv = Integer.parseInt(line.getOptionValue("rv"));
                if (rv > 0) {
                    versionNumberToRestrict = rv;
                    Tracer.debug("Number of versions retained during migration " + versionNumberToRestrict);
                }
            } catch (NumberFormatException e) {
                Tracer.info("Enter a valid number !! " + e);
                System.exit(0);
            }
        }
        return versionNumberToRestrict;
    }

    private static void checkForOtherVelnonexServerInstance(File ibisRootFile)
	    throws IOException {
	// When acquireISLock returns false the process exits with 1. System.exit does not return, so
	// the finally block never runs and the error line appended to htmlReport is never written to a
	// file.
	if (!IBISController.acquireISLock(ibisRootFile.getCanonicalPath())) {
	    Tracer.info("");
	    htmlReport.append("<p><b><font color=#FF0000>ERROR :</font></b>Please, shut down velnonex server instance "+ ibisRootFile.getCanonicalFile().getParentFile().getCanonicalPath() +"</p>");
	    Tracer.info("\nERROR - \n\n Please, shut down velnonex server instance "+ ibisRootFile.getCanonicalFile().getParentFile().getCanonicalPath() +"\n");
	    System.exit(1);
	}
    }

    /**
     * Prints usage and exits with 1 when there are no arguments, -help is given or -file has no
     * value, so any run without a backup path stops here, before ibis_root is checked.
     */
    private static void showHelpDetails(String[] args, boolean unix, CommandLine line) {
        if (args.length == 0 || line.hasOption("help") || line.getOptionValue("file") == null) {
            // Script name follows the host: migration.sh where the separator is '/', migration.bat
            // otherwise.
            String migration = "migration" + ( "/".equals(File.separator) ? ".sh " : ".bat " );
            System.out.println("");
            System.out.println("Usage:  " + migration + "[Path to systemBackup.zip] OR [path to old server directory]");
            System.out.println("");
            System.out.println("  Example for migrating old server.........: " + migration+ (unix ? "/opt/":"C:\\") +"velnonex-IS" + File.separator + "server");
            System.out.println("  Example for migrating system backup file.: " + migration+ (unix ? "/opt/":"C:\\") +"velnonex-IS" + File.separator + "server" + File.separator +"ibis_root"+ File.separator +"ibis_data"+File.separator +"backup"+File.separator + "mySystemBackup.zip");
            System.out.println("");
            System.out.println("  For setting maximum number of recent versions to be retained use the option"+
            " -rv followed by version number in migration script");
            System.out.println("");
            System.out.println("  For skipping migration of monitoring/runtime data/as4 tables, use the option -ex or --"+ EXCLUDE_TABLES + " followed by space separated tablenames." +
                    " Example -ex velnonexAudit velnonexLog ibis_rt_data_persist ibis_as4_msg_status");
            System.out.println("");
            System.out.println("  Attention: During migration process both velnonex servers must be shut down.");
            System.out.println("");
            System.exit(1);
        }
    }

    /**
     * Hands the extracted backup directory and the given facade to ProcessIdRestore and runs its
     * restore.
     */
    private static void restoreProcessIdRange(File backupTmpDir, DataFacade dataFacade) {
        ProcessIdRestore processIdRestore = new ProcessIdRestore(dataFacade, backupTmpDir);
        processIdRestore.restoreProcessId();
    }
    /**
     * Formats the current time in GMT; the z pattern appends the zone name. A new SimpleDateFormat
     * is built on each call, so no instance of that non-thread-safe class is shared.
     */
    private static String getCurrentDateAndTimeString() {
    	Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(date);
	}
 

    /**
     * Reads the source version from the extracted backup and the target version from ibis_root,
     * records both in the report, and adds them with the version limit to the base settings from
     * initRecoverySettings.
     */
    private static RecoverySettingsImpl createRecoverySettings( File ibisRootFile,
    		BackupFileInformation backupFileInformation, int versionNumber) throws IOException {
    	
    	MigrationUtil migrationUtil = new MigrationUtil();
    	
    	IBISVersionMigration sourceVersion = migrationUtil.getIBISVersion(IBISBackup.getBackupTmpDir());
    	IBISVersionMigration targetISVersion = new MigrationUtil().getIBISVersion(ibisRootFile);
        Tracer.debug("Source Version: " + sourceVersion + " and Target Version :" + targetISVersion);
	    htmlReport.append("<div><b>Source Version:   "+ sourceVersion +"<br/>Target Version:   " + targetISVersion + "</b></div></br>");
        
        RecoverySettingsImpl recoverySettings = initRecoverySettings(ibisRootFile, backupFileInformation);
		recoverySettings.setVersionNumberToRestrict(versionNumber);
		recoverySettings.setSourceIbisVersion(sourceVersion);
		recoverySettings.setTargetIbisVersion(targetISVersion);
		
        return recoverySettings;
    }

    /**
     * Base settings: the canonical root path, the archive's top-level users, every restore area
     * switched on except system libraries, migration on, plain restore off, and both new process
     * ID assignment and process blocking off.
     */
    private static RecoverySettingsImpl initRecoverySettings(File ibisRootFile, BackupFileInformation backupFileInformation)
            throws IOException {
        RecoverySettingsImpl recoverySettings = new RecoverySettingsImpl();

        recoverySettings.setIbisRootPath(ibisRootFile.getCanonicalPath());
        recoverySettings.setUsersAndGroups( backupFileInformation.getToplevelUsers() );

        recoverySettings.setDoClearUserEntity(true);
        recoverySettings.setDoModelRestore(true);
        recoverySettings.setDoExecutionsRestore(true);
        recoverySettings.setDoMonitoringRestore(true);
        recoverySettings.setDoRepositoryRestore(true);
        recoverySettings.setDoRepositoryGlobalRestore(true);
        recoverySettings.setDoLibExtLibsRestore(true);
        recoverySettings.setDoLibSystemLibsRestore(false);
        recoverySettings.setDoMigration(true);
        recoverySettings.setArchiveType(true);
        recoverySettings.setDoAssignNewProcessIds(false);
        recoverySettings.setDoBlockProcesses(false);
		recoverySettings.setDoRestore(false);
        return recoverySettings;
    }

    /**
     * Offline call context with no operation or process ID; main passes it to the modifiers
     * factory and to recoverSystem.
     */
    private static CallContext createOfflineCallContext() {
        CallContext callContext = new CallContext();
        callContext.setOfflineMode(true);
        callContext.setOperationId(null);
        callContext.setProcessId(null);
        return callContext;
    }

   /**
    * If conf/autoimport/user/admin/tutorial.usergroup.zip.imported under ibis_root is readable,
    * renames it to tutorial.usergroup.zip; the result of renameTo is only logged at debug level,
    * so a failed rename does not stop the run.
    */
   private static void restoreTutorialGroup( File ibisRootFile )
   {
       //Restore tutorial Group
		String autoimportDirPath = ibisRootFile + File.separator +  "conf" + File.separator + "autoimport" +
		File.separator + "user" + File.separator + "admin" + File.separator;

		File tutorialGroupImportedFile = new File(autoimportDirPath + "tutorial.usergroup.zip.imported");
		if (tutorialGroupImportedFile.canRead())
        {
            File tutorialGroupFile = new File(autoimportDirPath + "tutorial.usergroup.zip");
            boolean isReanmed=tutorialGroupImportedFile.renameTo(tutorialGroupFile);
            Tracer.debug("Renamed sucess/faliure: "+isReanmed);
        }

   }

    /**
     * Adds a logger for "com.velnonex.ibis.server.backup" at level ALL, with the counting appender
     * and additivity off. Every event from that package tree is counted, but those events no
     * longer reach the appenders of parent loggers.
     */
    private static CountingLog4jAppender initErrorCounting() {
        // Started before it is attached, since log4j only hands events to started appenders.
        CountingLog4jAppender countingLog4jAppender = CountingLog4jAppender.createAppender();
        countingLog4jAppender.start();
        // The context is reached through a core Logger so its live Configuration can be changed at
        // runtime; the cast needs the log4j core implementation.
        LoggerContext loggerContext = ((Logger) LogManager.getLogger(IBISTracer.class)).getContext();
        Configuration configuration = loggerContext.getConfiguration();

        String loggerName = "com.velnonex.ibis.server.backup";
        LoggerConfig customLoggerConfig = new LoggerConfig(loggerName, Level.ALL, false);
        customLoggerConfig.addAppender(countingLog4jAppender, Level.ALL, null);
        customLoggerConfig.setLevel(Level.ALL);
        configuration.addLogger(loggerName, customLoggerConfig);

        // Rebinds existing loggers to the changed configuration; without it loggers already
        // created under the backup package would keep their old settings and their events would
        // not be counted.
        loggerContext.updateLoggers();
        return countingLog4jAppender;
    }

    /**
     * Collects the -ex values into a set, so duplicates collapse: '-ex a b a' gives {a, b}.
     * Without -ex the set is empty.
     */
    private static Set<String> getTablesToBeExcluded(CommandLine line) {
        String[] tmpTablesToBeExcluded = new String[0];
        if (line.hasOption(EXCLUDE_TABLES)) {
            tmpTablesToBeExcluded = line.getOptionValues(EXCLUDE_TABLES);
        }
        return new HashSet<String>(Arrays.asList(tmpTablesToBeExcluded));
    }
}
