/*
 * Command-line backup tool that first runs the shared ibis_root setup, then sets up trace log
 * files, asks on standard input for Y or N, and on Y hands the parsed command line, the log file
 * paths, the root and the user or group name to OfflineBackup.performOfflineBackup. The
 * -u/--userGroup option defaults to root, and --file is required. The options are built in
 * createOptions before the inherited execute(String[]) parses the arguments and then calls execute
 * here.
 */
package com.velnonex.ibis.server.tools;

import com.velnonex.ibis.server.backup.OfflineBackup;
import com.velnonex.ibis.server.migration.MigrationUtil;
import com.velnonex.ibis.utils.DefaultEnvironment;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Internal tool for creating a system or group backup archive of the velnonex Process Engine.
 */
public class ScriptedBackup  extends IsServerApp {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(ScriptedBackup.class);		

	private static Option CLI_OPT_USER_GROUP;
	private static Option CLI_OPT_FILE;

	private final static String APP_DIR_NAME = "restore";
	private final static String LOG_FILE_NAME_PREFIX = "ScriptedBackup";

	/**
	 * Every Throwable that escapes, runtime ones included, is traced before the process exits with
	 * status 1.
	 */
	public static void main(String[] args) {
		DefaultEnvironment.init();
		System.out.println("");
		try {
			ScriptedBackup app = new ScriptedBackup();

			app.execute(args);
		}
		catch (Throwable th) {
			Tracer.error(th);
			System.exit(1);
		}
	}

	@Override
	protected void execute(URI baseDir, Options options, CommandLine line) throws Exception {

		super.execute(baseDir, options, line);

		String[] logFiles = null;
		// Configuring tracers.
		try {
			// The log folder is the canonical root followed by ../bin/restore, left unnormalized,
			// so /opt/p/ibis_root gives /opt/p/ibis_root/../bin/restore; a failure is wrapped in a
			// checked Exception.
			logFiles = MigrationUtil.configureDefaultTracing(getIbisRoot().getCanonicalPath() + File.separator + ".." + File.separator + "bin" + File.separator + "restore", LOG_FILE_NAME_PREFIX, null);
		}
		catch (Throwable th) {
			throw new Exception(th);
		}

		// Available and obligatory switches have been checked by commons' CLI lib.
		String userEntityName = null;
		userEntityName = line.getOptionValue(CLI_OPT_USER_GROUP.getLongOpt(), "root");

		Tracer.info("Starting backup of user/group=" + userEntityName);
		Tracer.info("Logfile: "+ logFiles[0]);
		Tracer.info("DEBUG-Logfile: "+ logFiles[1]);
		Tracer.info("");

		try {
			boolean validInput = false;				
			final BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			while (!validInput) {
				Tracer.info("Are you sure to backup user/group '" + userEntityName + "', their children, and all of their associated data? ( Y / N ):");
				// The answer is trimmed and upper-cased, so ' y ' counts as Y, and other answers
				// repeat the prompt. At end of input the trim call throws, and the catch below
				// handles it.
				String entered = br.readLine().trim().toUpperCase();
				if ("Y".equals(entered.toUpperCase())) {
					validInput = true;
					// The --file value is not read in this class; it travels inside the
					// CommandLine passed here.
					new OfflineBackup().performOfflineBackup(line, logFiles, getIbisRoot(), userEntityName);
				}
				else if ("N".equals(entered.toUpperCase())) {
					validInput = true;
				}
			}
		}
		catch (Throwable th) {
			Tracer.error("Failed to backup user/group="+userEntityName, th);
			System.err.println("  ERROR - Failed to backup user/group="+ userEntityName);
			System.err.println("  Cause: " + th.getMessage());
			throw new Exception(th);
		}
	}

	@Override
	protected Options createOptions() {
		Options options = super.createOptions();

		OptionBuilder.withLongOpt("userGroup");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("name");
		OptionBuilder.withDescription("User or user group name to backup. (optional), default = root, i.e. system backup.");
		CLI_OPT_USER_GROUP = OptionBuilder.create('u');
		options.addOption(CLI_OPT_USER_GROUP);

		OptionBuilder.withLongOpt("file");
		// Because --file is required, parsing without it throws MissingOptionException in
		// ScriptedApp, which prints 'ERROR - Missing option: file' and the help before any execute
		// runs. A bare call therefore takes that path rather than the empty-command-line check in
		// IsServerApp.
		OptionBuilder.isRequired();
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("file");
		OptionBuilder.withDescription("Path to backup archive file. File must be specified as absolute path.");
		CLI_OPT_FILE = OptionBuilder.create('f');
		options.addOption(CLI_OPT_FILE);

		return options;
	}
    
	@Override
	protected void showHelp(Options options) {
		System.out.println("");
		final String scriptExtension = getShellScriptFileExtension();		
		HelpFormatter helpFormatter = new HelpFormatter();
		helpFormatter.printHelp(
				"backup" + scriptExtension + " [OPTIONS]", 
				"A tool to create a system or group backup archive including data of velnonex Process Engine.",
				options,
				"");
		System.out.println("");
		System.out.println("  example usage: backup" + scriptExtension + " --userGroup user_group_name --file " + "\"" + File.separator + "absolute_path_to" + File.separator + "backup.zip\"");
		System.out.println("");
	}

}
