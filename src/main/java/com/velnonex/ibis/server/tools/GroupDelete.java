/*
 * Command-line tool that first runs the shared ibis_root setup from the base class, then sets up
 * trace log files under the root's cluster folder, asks on standard input for a Y or N answer, and
 * on Y passes the chosen user or group name and the root directory to OfflineBackup.deleteUser.
 * The -u/--userGroup option is optional and falls back to root. Its Option object is built in
 * createOptions, which the inherited execute(String[]) calls before parsing, so it is set by the
 * time execute reads it.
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
 * Internal tool for deleting a user or user group and its associated data.
 */
public class GroupDelete extends IsServerApp {

	private static final IBISTracer Tracer = IBISTracer.getTracer(GroupDelete.class);

	private static Option CLI_OPT_USER_GROUP;

	private final static String APP_DIR_NAME = "cluster";
	private final static String LOG_FILE_NAME_PREFIX = "DeleteGroup";

	public static void main(String[] args){
		DefaultEnvironment.init();
		System.out.println("");
		try {
			GroupDelete app = new GroupDelete();

			app.execute(args);
		}
		catch (RuntimeException ex){
			System.exit(1);
		}
		catch (Throwable th) {
			Tracer.error(th);
			System.exit(1);
		}
	}

	@Override
	protected void execute(URI baseDir, Options options, CommandLine line) throws Exception {

		super.execute(baseDir, options, line);

		String[] logFiles;
		// Configuring tracers.
		try {
			// Logs go to the canonical root plus the cluster folder, so /opt/p/ibis_root gives
			// /opt/p/ibis_root/cluster; any failure here is wrapped in a checked Exception.
			logFiles = MigrationUtil.configureDefaultTracing(getIbisRoot().getCanonicalPath() + File.separator + APP_DIR_NAME, LOG_FILE_NAME_PREFIX, null);
		}
		catch (Throwable th) {
			throw new Exception(th);
		}

		final String userEntityName = line.getOptionValue(CLI_OPT_USER_GROUP.getLongOpt(), "root");

		Tracer.info("Starting deletion of user/group=" + userEntityName);
		Tracer.info("Logfile: " + logFiles[0]);
		Tracer.info("DEBUG-Logfile: " + logFiles[1]);
		Tracer.info("");

		try {
			boolean validInput = false;
			final BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			while (!validInput) {
				Tracer.info("Are you sure to delete user/group '" + userEntityName + "', their children, and all of their associated data? ( Y / N ):");
				// The answer is trimmed and upper-cased, so ' y ' counts as Y, and any other
				// answer repeats the prompt. At end of input readLine returns null, the trim call
				// throws, and the catch below reports it as a failed deletion.
				String entered = br.readLine().trim().toUpperCase();
				if ("Y".equals(entered.toUpperCase())) {
					validInput = true;
					new OfflineBackup().deleteUser(userEntityName, getIbisRoot());
				} else if ("N".equals(entered.toUpperCase())) {
					validInput = true;
				}
			}
		} catch (Throwable th) {
			Tracer.error("Failed to delete user/group=" + userEntityName, th);
			System.err.println("  ERROR - Failed to delete user/group=" + userEntityName);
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

		return options;
	}

	@Override
	protected void showHelp(Options options) {
		System.out.println("");
		final String scriptExtension = getShellScriptFileExtension();
		HelpFormatter helpFormatter = new HelpFormatter();
		helpFormatter.printHelp(
				"deleteGroup" + scriptExtension + " [OPTIONS]",
				"A tool to delete a user or user group from the velnonex Process Engine.",
				options,
				"");
		System.out.println("");
		System.out.println("  example usage: deleteGroup" + scriptExtension + " --userGroup user_group_name");
		System.out.println("");
	}

}
