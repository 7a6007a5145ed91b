/*
 * Implements the CLI "uname" command, which returns a one-line description of the running server
 * built from ServerConfiguration. -r prints only the version, and -a adds OS architecture, OS name
 * and JDK version. With neither option, the product name and version are printed. Any exception is
 * turned into an error result.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.utils.ServerConfiguration;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * Server info command for CLI. It can be used to display information about the
 * server IS.
 */
public class UnameCommand implements Command {

	public static final String OPTION_SHOW_ALL_INFORMATION = "a";
	
	public static final String OPTION_SHOW_RELEASE = "r";
	
	@Override
	public CommandResult execute(Session session, CommandLine line) {
            try {
                StringBuilder buf = new StringBuilder();
                // -r is checked first, so giving both -r and -a prints only the version.
                if( line.hasOption(OPTION_SHOW_RELEASE) ){
                	buf.append(ServerConfiguration.getServerVersion());
                }else if(line.hasOption(OPTION_SHOW_ALL_INFORMATION)){
					buf.append("velnonex IS ");
					buf.append(ServerConfiguration.getServerVersion());
					buf.append(' ');
					// Each detail is looked up by key in the ServerInformationDefault property,
					// which is fetched again for each of the three values.
					buf.append(ServerConfiguration.getProperty(ServerConfiguration.ServerInformationDefault).get(ServerConfiguration.ServerOSArch)
							.getStringValue());
					buf.append(' ');
					buf.append(ServerConfiguration.getProperty(ServerConfiguration.ServerInformationDefault).get(ServerConfiguration.ServerOSName)
							.getStringValue());
					buf.append(" JDK ");
					buf.append(ServerConfiguration.getProperty(ServerConfiguration.ServerInformationDefault).get(ServerConfiguration.ServerJDKVersion)
							.getStringValue());
                }else{
                	buf.append("velnonex IS ");
    				buf.append(ServerConfiguration.getServerVersion());
                }
				return new CommandResult("OK", buf.toString());
			} catch (Exception ex) {
				return new CommandResult(ex);
			}
	}

	@Override
	public String getName() {
		return "uname";
	}

	@Override
	public Options getOptions() {
		Options opts = new Options();

		// -a also has the long form --all, while -r is registered without a long form.
		opts.addOption(OPTION_SHOW_ALL_INFORMATION, "all", false,
				"Shows information about the velnonex Process Engine, the underlying OS, and the used JDK");

		opts.addOption(OPTION_SHOW_RELEASE, false,
				"Shows the release number of the velnonex Process Engine ");

		return opts;
	}

	@Override
	public String getDescription() {
		return "Shows information about the velnonex Process Engine";
	}

	@Override
	public String getUsage() {
		return "[-a] [-r]";
	}
}
