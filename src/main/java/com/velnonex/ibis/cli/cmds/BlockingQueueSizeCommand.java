/*
 * Implements the "getBlockingQueueSize" command. It asks the server, through the session's IBIS
 * client, for the object named getBlockingQueueSize, using the session user and an empty second
 * argument, and returns the answer as the OK message.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.utils.VelnonexException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class BlockingQueueSizeCommand  implements Command {
	@Override
	public String getName() {
		return "getBlockingQueueSize";
	}

	@Override
	public String getUsage() {
		// Usage is empty because execute never reads arguments or options from the line.
		return "";
	}

	@Override
	public String getDescription() {
		return "Get the size of the BlockingQueue";
	}

	@Override
	public Options getOptions() {
		return new Options();
	}

	@Override
	public CommandResult execute(Session session, CommandLine line) {
		CommandResult result;
		try{

			// The server answers with a string that is passed through unchanged. Only
			// VelnonexException is caught; other exceptions reach the caller.
			String blockingQueueSize =  session.getIBISClient().getObject(session.getUser(), "", "getBlockingQueueSize");

			result = new CommandResult("OK",  blockingQueueSize);
		}catch (VelnonexException e) {
			// The server-side failure is carried in the result instead of being thrown.
			result = new CommandResult(e);
		}
		return result;
	}

}
