/*
 * Implements the CLI command that deletes processes by status. execute checks the positional
 * arguments and allows only the single status Error, in any letter case. deleteProcessWithStatus
 * then sends one delete request per status through the session's IBIS client. Failures for each
 * status are gathered and raised together as one exception, which execute wraps in an error
 * CommandResult like any other exception.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * CLI Command to Delete instances of process with given status
 *
 */

public class ProcessDeleteCommand implements Command{
	
	

	private static final String NAME = "processdelete";

	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public String getUsage(){
		return "<status>";
	}
	
	@Override
	public String getDescription() {		
		return "Deletes all the process with the given status";
	}

	@Override
	public Options getOptions() {
		// No options are defined, so the status arrives as a positional argument that execute
		// reads.
		return new Options();
	}
	
	
	@Override
	public CommandResult execute(Session session, CommandLine line) {

		CommandResult result = null;
		try {
			CommandUtils.debugLineOptions(line.getOptions());
			if (line.getArgs().length <= 0){
				throw new VelnonexException("Missing status. Usage is: " + getUsage());
			}
			// The set drops exact duplicates only. For example, args [Error, Error] give a set of
			// size 1 and pass, while [Error, error] give size 2 and are rejected.
			Set<String> statusSet = new HashSet<String>(Arrays.asList(line.getArgs()));
			if (statusSet.size() > 1 || !statusSet.iterator().next().equalsIgnoreCase("Error")){
				throw new VelnonexException("Only process with status 'Error' can be deleted using CLI");
			}
			deleteProcessWithStatus(session, statusSet);
			result = new CommandResult("OK", "Process with status " + statusSet + " has been deleted.");
		} catch (Exception ex){
			result = new CommandResult(ex);
		}
		return result;
	}

	/**
	 * 
	 * Delete the process with given status
	 * 
	 * @param session
	 * @param processStatus
	 * @throws VelnonexException
	 */
	private void deleteProcessWithStatus(Session session, Set<String> processStatus) throws VelnonexException {
		// Failures are collected rather than thrown at once, so every status is tried before
		// anything is reported.
		Map<String, VelnonexException> failedStatusMap = new HashMap<String, VelnonexException>(0);
		for (String status : processStatus){
			try {
				session.getIBISClient().deleteObject(session.getUser(), status, "deleteProcessByStatus");
			} catch (VelnonexException ex){
				failedStatusMap.put(status, ex);
			}
		}
		if (!failedStatusMap.isEmpty()){
			StringBuilder sb = new StringBuilder("Delete for process with status has failed:\r\n");
			for (Map.Entry<String, VelnonexException> entry : failedStatusMap.entrySet()){
				sb.append(entry.getKey()).append(": ").append(entry.getValue().getFormattedMessageForLog()).append("\r\n");
			}
			throw new VelnonexException(sb.toString());
		}
	
	}

}
