package com.velnonex.ibis.server.tools;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.List;

import org.apache.commons.cli.AlreadySelectedException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * A base class for all terminal/shell based applications.
 */
public abstract class ScriptedApp {

	protected String getShellScriptFileExtension() {
		// Any os.name containing "WIN", such as "Windows 10", gives ".bat". All other systems give
		// ".sh".
		return System.getProperty("os.name").toUpperCase().contains("WIN") ? ".bat" : ".sh";
	}

	/**
	 * Overwrite this to force output redirection to given output stream.
	 * @return null OR an OutputStream for standard output.
	 */
	protected OutputStream getOutputStream() {
		return null;
	}

	/**
	 * Overwrite this to force output redirection to given error output stream.
	 * @return null OR an OutputStream for error output.
	 */	
	protected OutputStream getErrorStream() {
		return null;
	}

	/**
	 * @return the base directory of this app.
	 */
	protected String getBaseDir() {
		return System.getProperty("user.dir");
	}

	protected Options createOptions() {
		return new Options();
	}

	protected Options createInfoOptions() {
		return new Options();		
	}

	protected abstract void showHelp(Options options);

	protected abstract void execute(URI appDir, Options options, CommandLine line) throws Exception;

	protected void execute(String[] args) throws Exception {

		final URI baseDir = new File(getBaseDir()).toURI();

		final OutputStream outStream = getOutputStream();
		// Redirection happens before any output, so help and parse errors also go to the
		// replacement streams.
		if (outStream != null) {
			System.setOut(new PrintStream(outStream));
		}
		final OutputStream errStream = getErrorStream();
		if (errStream != null) {
			System.setErr(new PrintStream(errStream));
		}

		final Options infoOptions = createInfoOptions();
		final Options options = createOptions();

		CommandLineParser parser = new PosixParser();

		// First, try to check for info options (e.g. -h => help). This must be possible
		// without any further input parameters.
		CommandLine line = null;
		try {
			// Any argument that is not an info option makes this parse fail. The failure is
			// ignored and line stays null, which leads to the full parse below.
			line = parser.parse(infoOptions, args);
		}
		catch (UnrecognizedOptionException uoex) {
			// Will throw some time later (will be parsed again). To keep-on the command line parsing
			// state, just ignore it at this moment.
		}

		try {
			// Add info options to all options.
			for (Object option : infoOptions.getOptions()) {
				options.addOption((Option) option);
			}

			// When an info option was given, only help is shown. Required options of the full set
			// are never checked and execute does not run.
			if (line != null && line.getOptions().length > 0) {
				showHelp(options);
			}
			else {
				// Parse command line options.
				line = parser.parse(options, args);
				execute(baseDir, options, line);
			}
		}
		catch (MissingArgumentException mae) {
			Option option = mae.getOption();
			System.out.println("  ERROR - Missing argument for option: " + option.getOpt());

			showHelp(options);
			throw mae;
		}
		catch (MissingOptionException moe) {
			@SuppressWarnings("rawtypes")
			List missingOptions = moe.getMissingOptions();
			for (int i=0; i < missingOptions.size(); i++) {
				// commons-cli names each missing option by its key (its short name, else its long name)
				Option option = options.getOption(String.valueOf(missingOptions.get(i)));
				System.out.println("  ERROR - Missing option: " + (option != null && option.hasLongOpt() ? option.getLongOpt() : missingOptions.get(i)));
			}

			showHelp(options);
			throw moe;
		}
		catch (AlreadySelectedException ase) {
			throw ase;
		}
		catch (UnrecognizedOptionException uoe) {
			// Command line options already validated. Print error.
			System.out.println("  ERROR - Unknown option: " + uoe.getOption());

			throw uoe;
		}
		catch (RuntimeException rte) {
			// Ignore. Runtime exception was thrown to avoid system exit.
		}
	}
}
