/*
 * Shared base for the server tools that adds the -r/--ibis_root and -h/--help options. Subclasses
 * call its execute first. It shows help for an empty command line or -h, resolves and checks the
 * root directory, records its canonical path in IBISController, and calls
 * MigrationUtil.cleanUpTempDirs on it. Subclasses later read the root back through getIbisRoot, so
 * the path stored in IBISController is the state these methods share.
 */
package com.velnonex.ibis.server.tools;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.migration.MigrationUtil;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * A base class for all velnonex Process Engine tools.
 *
 */
public abstract class IsServerApp extends ScriptedApp {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IsServerApp.class);

	protected final static String IBIS_ROOT_DIR_NAME = "ibis_root";
	protected final static String DEFAULT_IBIS_ROOT = ".." + File.separator + IBIS_ROOT_DIR_NAME;

	static protected Option CLI_OPT_IBIS_ROOT;
	static private Option CLI_OPT_HELP;

	@Override
	protected void execute(URI baseDir, Options options, CommandLine line) throws Exception {

		// Pre-validation of input params.
		if (line.getOptions().length == 0 || line.hasOption('h')) {
			showHelp(options);
			throw new RuntimeException();
		}

		// Select or load home of the velnonex Integration Server.
		String ibisRootDirPath = line.getOptionValue(CLI_OPT_IBIS_ROOT.getLongOpt(), DEFAULT_IBIS_ROOT);
		final File ibisRootDir = this.validateIbisRoot(baseDir, ibisRootDirPath);
		this.setIbisRoot(ibisRootDir);

		Tracer.info("");

		MigrationUtil.cleanUpTempDirs(ibisRootDir, true);

	}

	@Override
	protected Options createOptions() {
		Options options = super.createOptions();

		OptionBuilder.withLongOpt("ibis_root");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("directory");
		OptionBuilder.withDescription("Relative or absolute path to the ibis_root directory. (optional), default = " + DEFAULT_IBIS_ROOT);
		CLI_OPT_IBIS_ROOT = OptionBuilder.create('r');
		options.addOption(CLI_OPT_IBIS_ROOT);

		return options;
	}

	@Override
	protected Options createInfoOptions() {
		Options options = super.createInfoOptions();

		OptionBuilder.withLongOpt("help");
		OptionBuilder.withDescription("Displays the help of this tool.");
		CLI_OPT_HELP = OptionBuilder.create('h');
		options.addOption(CLI_OPT_HELP);

		return options;
	}

	/**
	 * Resolves the path against baseDir, so a base of bin/ and ../ibis_root give the sibling
	 * ibis_root, while an absolute path stands as given. The checks run in order: exists, last
	 * name equals ibis_root, is a directory, readable. Each failure prints a line and throws an
	 * IllegalArgumentException, which the base execute swallows as a RuntimeException.
	 */
	protected File validateIbisRoot(final URI baseDir, final String ibisRootDirPath) throws IllegalArgumentException {
		final URI ibisRootUri = Paths.get(baseDir).resolve(ibisRootDirPath).normalize().toUri();
		final File myIbisRoot = new File(ibisRootUri);
		if (!myIbisRoot.exists()){
			System.out.println("ibis_root directory " + ibisRootDirPath + " does not exist.");
			throw new IllegalArgumentException();
		}

		if (!myIbisRoot.getName().equals(IBIS_ROOT_DIR_NAME)) {
			System.out.println("Parameter '--ibis_root' does not targeting to " + IBIS_ROOT_DIR_NAME + " directory.");
			throw new IllegalArgumentException();
		}
		if (!myIbisRoot.isDirectory()) {
			System.out.println("Parameter '--ibis_root' is not a directory.");
			throw new IllegalArgumentException();
		}
		if (!myIbisRoot.canRead()) {
			System.out.println("Parameter '--ibis_root' directory can not be read.");
			throw new IllegalArgumentException();
		}

		return myIbisRoot;
	}

	protected void setIbisRoot(File ibisRootDir) throws IOException {
		IBISController.setIBISRootDirectory(ibisRootDir.getCanonicalPath());
	}

	/**
	 * Returns the stored root if setIbisRoot ran. Otherwise it falls back to ../ibis_root relative
	 * to the working directory, stores that directory's canonical path, and returns the relative
	 * File.
	 */
	protected File getIbisRoot() throws IOException {
		final String ibisRootDir = IBISController.getIBISRootDirectory();
		if (ibisRootDir != null) {
			return new File(ibisRootDir);
		} else {
			final File ibisRoot = new File(DEFAULT_IBIS_ROOT);
			IBISController.setIBISRootDirectory(ibisRoot.getCanonicalPath());
			return ibisRoot;
		}
	}

	protected Path getDefaultIbisRoot(){
		return Paths.get(DEFAULT_IBIS_ROOT);
	}

}
