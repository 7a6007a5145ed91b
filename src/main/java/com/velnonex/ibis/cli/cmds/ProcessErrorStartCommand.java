/*
 * Implements the CLI command that restarts processes by id. execute joins all positional arguments
 * into one comma-separated string and sends it in a single modify request through the session's
 * IBIS client. It reports success, or wraps any exception in the CommandResult.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.utils.VelnonexException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * CLI restart the process with the given process id
 *
 */

public class ProcessErrorStartCommand implements Command{
	
	

	private static final String NAME = "processErrorStart";

	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public String getUsage() {
		return "<process id>";
	}
	
	@Override
	public String getDescription() {		
		return "restart the process with the given process id";
	}

	@Override
	public Options getOptions() {
		return new Options();
	}	
	
	@Override
	public CommandResult execute(Session session, CommandLine line) {

		CommandResult result = null;
		try {
			CommandUtils.debugLineOptions(line.getOptions());
			if (line.getArgs().length <= 0){
				throw new VelnonexException("Missing process id: " + getUsage());
				
			}			
		
			// strip the brackets of the list's string form, leaving comma-separated ids
			String proIds = line.getArgList().toString();
			int length = proIds.length();
			// For args 12 and 34 the list prints as "[12, 34]", and this yields "12, 34". The
			// empty-argument check above keeps length at least 2, so the substring bounds stay
			// valid.
			String processIds = proIds.substring(1, length-1);
			session.getIBISClient().modifyObject(session.getUser(), processIds, "startErrorProcessById","","");
			result = new CommandResult("OK", "The process has been restarted successfully");
		} catch (Exception ex){
			result = new CommandResult(ex);
		}
		return result;
	}

}
