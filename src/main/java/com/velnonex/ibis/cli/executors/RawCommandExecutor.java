/*
 * Runs one command line, given up front, without interaction, against a single command mode chosen
 * at construction. That mode is the default mode, or the cache mode when the mode name is CACHE in
 * any letter case. start tokenizes the line through processCommandLine, and processCommand looks
 * up the command, parses its options and runs it. An OK result is written out and anything else is
 * thrown. The writer is closed when start finishes, whether it succeeds or fails.
 */
package com.velnonex.ibis.cli.executors;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandMode;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.DefaultCommandMode;
import com.velnonex.ibis.cli.GeneralOptions;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.cache.CacheCommandMode;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.ExceptionInfoStruct;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class RawCommandExecutor extends BaseCommandExecutor {

	private static final IBISTracer Tracer = IBISTracer.getTracer(RawCommandExecutor.class);
	private final CommandMode commandMode;
	private final String commandLine;

	public RawCommandExecutor(Session session, OutputStream out, String commandMode, String commandLine) throws Exception {
		super(out, session);
		this.commandMode = getCommandMode(session, commandMode, commandLine);
		this.commandLine = commandLine;
	}

	private CommandMode getCommandMode(final Session session, final String commandModeName, final String commandLine) throws Exception {
		final CommandMode commandMode;
		// Any set mode name other than CACHE fails construction; an unset name selects the default
		// mode.
		if (StringUtil.isSet(commandModeName)) {
			if ("CACHE".equalsIgnoreCase(commandModeName)) {
				commandMode = new CacheCommandMode(session);
			} else {
				throw new Exception("ILLEGAL_ARGUMENT Use --" + GeneralOptions.EXEC_MODE.getLongOpt() + " CACHE for cachemode or no mode option for default mode.");
			}
		} else {
			commandMode = new DefaultCommandMode();
		}

		// The line is checked after the mode, so a bad mode name is reported first; an unset line
		// fails with a bare ILLEGAL_ARGUMENT message.
		if (StringUtil.isNotSet(commandLine)) {
			throw new Exception("ILLEGAL_ARGUMENT");
		}
		return commandMode;
	}

	public void start() throws Exception {
		try {
			processCommandLine(commandLine);
		} catch (Exception ioe) {
			// Check if exception happens from server/console interaction .
			for (ExceptionInfoStruct infoStruct : VelnonexException.parseExceptionMessage(ioe.getMessage())) {
				// If the message parses to an entry with the key IError, the exception is rethrown
				// unchanged. Any other exception, such as the command-not-found IOException, is
				// wrapped under IError.
				if ("IError".equals(infoStruct.errorKey)) {
					// IError throws from other server errors and should not wraps an velnonexException.
					throw ioe;
				}
			}
			throw new VelnonexException("IError", ioe);
		} finally {
			IBISPluginStreamUtils.close(writer);
		}
	}

	@Override
	protected void processCommand(String commandName, List<String> parameters) throws Exception {
		Tracer.debug("processCommand " + commandName + " " + parameters);
		// fetch the command from the commandMode
		Command command = commandMode.getCommandMap().get(commandName);
		if (command == null) {
			// Unlike the interactive executor, an unknown command ends the run with an exception
			// instead of printing a message.
			throw new IOException(COMMAND_NOT_FOUND);
		}
		// parse the command line options and arguments
		CommandLine line = parser.parse(command.getOptions() != null ? command.getOptions() : new Options(), parameters
				.toArray(new String[parameters.size()]));
		// execute the command
		final CommandResult cmdResult = command.execute(session, line);
		if ("OK".equals(cmdResult.getType())) {
			writer.write(cmdResult.toString());
		} else {
			Object cmdValue = cmdResult.getResult();
			// A non-OK result carrying an Exception is thrown as is; any other result value
			// becomes a VelnonexException with its text, so getResult must not be null here.
			if (Exception.class.isAssignableFrom(cmdValue.getClass())) {
				throw (Exception) cmdValue;
			} else {
				throw new VelnonexException(cmdValue.toString());
			}
		}
	}
}
