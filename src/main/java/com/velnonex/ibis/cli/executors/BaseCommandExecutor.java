/*
 * Splits a typed command line into a command name and its parameters, then hands them to the
 * subclass's processCommand. Subclasses supply start, which drives the input, and processCommand,
 * which looks up and runs the command. Each line is tokenized twice through
 * CLIOptionUtils.translateCommandline, once for the name and once for the parameters, and a
 * tokenizing failure yields a null name and an empty parameter list. Subclasses share the session,
 * the output writer and one PosixParser built in the constructor.
 */
package com.velnonex.ibis.cli.executors;

import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.utils.CLIOptionUtils;
import com.velnonex.ibis.cli.utils.CliOutputWriter;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jline.console.ConsoleReader;

import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.PosixParser;

public abstract class BaseCommandExecutor {

	public static final String COMMAND_NOT_FOUND = "Command not found.";
	public static final String ERROR_EXECUTION = "EXECUTION ERROR";
	public static final String COMMAND_EXIT = "exit";
	public static final String COMMAND_QUIT = "quit";

	/** name of generic Command-Processing Option */
	protected static final String NAME = "process";

	protected final CliOutputWriter writer;
	protected final CommandLineParser parser;
	/**
	 * Not set here, so it stays null unless a subclass assigns it, as InteractiveCommandExecutor
	 * does in start.
	 */
	protected ConsoleReader console ;

	protected final Session session;



	public BaseCommandExecutor(OutputStream out, Session session) throws Exception {
		this.session = session;
		this.writer = new CliOutputWriter(out);
		this.parser = new PosixParser();
	}

	protected abstract void start() throws Exception;

	/**
	 * Example: "export -f a.xml" gives the name "export" and the parameters ["-f", "a.xml"].
	 */
	protected void processCommandLine(String lineString) throws Exception {
		String commandName = readCommandFromLine(lineString);
		List<String> params = readParamsFromLine(lineString);
		processCommand(commandName, params);
	}

	protected String readCommandFromLine(String lineString) {
		try {
			String[] args = CLIOptionUtils.translateCommandline(lineString);
			// An empty line, or one that translateCommandline rejects with VelnonexException, yields
			// a null command name, so processCommand must accept null.
			if (args.length <= 0) {
				return null;
			}
			return args[0];
		} catch (VelnonexException e) {
			return null;
		}
	}

	protected List<String> readParamsFromLine(String lineString) {
		try {
			String[] args = CLIOptionUtils.translateCommandline(lineString);
			List<String> params;
			if (args.length > 1) {
				// The sublist is a fixed-size view over the token array, holding every token after
				// the command name.
				params = Arrays.asList(args).subList(1, args.length);
			} else {
				params = Collections.emptyList();
			}
			return params;
		} catch (VelnonexException e) {
			return Collections.emptyList();
		}
	}

	/**
	 * execute the command with the given name using the parameters
	 * 
	 * @param commandName
	 * @param parameters
	 * @throws Exception
	 */
	protected abstract void processCommand(String commandName, List<String> parameters) throws Exception;


}
