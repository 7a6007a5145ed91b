/*
 * Contract for one CLI command: its name, help texts and accepted options, plus execution against
 * a session and a parsed command line.
 */
package com.velnonex.ibis.cli;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public interface Command {
	
	public String getName();
	
	public String getUsage();
	
	public String getDescription();
	
	public Options getOptions();
	
	public CommandResult execute(Session session, CommandLine cli);

}
