/*
 * Maps scriptable command-line switches onto the interactive CLI commands and prints one result.
 * getOptions declares the switches, and isScriptableCommand tells the caller whether a parsed line
 * holds any name from the static list. processLine runs processCommand, prints the CommandResult
 * and turns its type into an exit status. processCommand tests the switches in a fixed order and
 * runs only the first match: for some it builds a small argument array for a command such as ps,
 * who, free or uname, and for others it hands over the whole parsed line. The execCommand switch
 * runs a raw command and captures its output in memory.
 */
package com.velnonex.ibis.cli.executors;

import com.velnonex.ibis.cli.CLI;
import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.cmds.BackupCommand;
import com.velnonex.ibis.cli.cmds.DeleteCommand;
import com.velnonex.ibis.cli.cmds.DeployCommand;
import com.velnonex.ibis.cli.cmds.ExportCommand;
import com.velnonex.ibis.cli.cmds.FreeCommand;
import com.velnonex.ibis.cli.cmds.ImportCommand;
import com.velnonex.ibis.cli.cmds.LicenseCommand;
import com.velnonex.ibis.cli.cmds.MaintenanceCommand;
import com.velnonex.ibis.cli.cmds.PSCommand;
import com.velnonex.ibis.cli.cmds.RenameCommand;
import com.velnonex.ibis.cli.cmds.RestoreCommand;
import com.velnonex.ibis.cli.cmds.TagCommand;
import com.velnonex.ibis.cli.cmds.UnameCommand;
import com.velnonex.ibis.cli.cmds.WhoCommand;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

public class ScriptableCommandExecutor {

	/**
	 * Switch names used both in getOptions and in the dispatch in processCommand.
	 */
	private static final String OPT_NUMBER_FAILED_WORKFLOWS = "ne";
	private static final String OPT_LIMIT_LISTINGS = "l";
	private static final String OPT_LIST_INTERNAL_QUEUE = "q";
	private static final String OPT_NUMBER_QUEUED_WORKFLOWS = "nq";
	private static final String OPT_PRINT_SERVER_VERSION = "sv";
	private static final String OPT_JVM_MEM_PERCENT = "pctmem";
	private static final String OPT_NUMBER_LOGGED_IN_USERS = "nwho";
	private static final String OPT_LIST_LOGGED_USERS = "who";
	private static final String OPT_NUMBER_PROCESSED_WORKFLOWS = "nx";
	private static final String OPT_NUMBER_WAITNG_WORKFLOWS = "nw";
	private static final String OPT_NUMBER_PROCESSING_WORKFLOWS = "x";
	private static final String OPT_LIST_NETWORK_INTERFACE = "a";
	private static final String OPT_LIST_PROCESSED_WORKFLOWS = "x";
	// raw executor command
	public static final String EXEC_COMMAND_C = "execCommand";
	/**
	 * Built in the static block with the static OptionBuilder, whose settings pile up until
	 * create() uses them, so all the calls there must come before create().
	 */
	public static final Option EXEC_COMMAND;
	static {
		OptionBuilder.hasArg(true);
		OptionBuilder.withArgName("command");
		OptionBuilder.withLongOpt(EXEC_COMMAND_C);
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("Executes interactive command");
		EXEC_COMMAND = OptionBuilder.create();
		// Filled here because the field declaration has no initializer; an initializer there would
		// run after this block and replace the list.
		scriptableCommandList = getScriptTableCommandList();
	}

	/**
	 * Turns the argument arrays built in processCommand into CommandLine objects, checked against
	 * each target command's own Options.
	 */
	private final CommandLineParser parser;

	private static List<String> scriptableCommandList;

	/**
	 * printTrailingNewLine decides whether processLine adds a newline after the printed result.
	 */
	public ScriptableCommandExecutor(CommandLineParser parser, boolean printTrailingNewLine) {
		this.parser = parser;
		this.printTrailingNewLine = printTrailingNewLine;
	}

	/**
	 * isScriptableCommand consults only the static list, so a switch added here also needs an
	 * entry in getScriptTableCommandList and a branch in processCommand; n, a and debug are
	 * declared here but are not in that list, so on their own they do not make a line scriptable.
	 */
	public static Options getOptions() {
		Options options = new Options();
		options.addOption(OPT_PRINT_SERVER_VERSION, false, "Prints server version");
		options.addOption("n", false, "Do not output the trailing newline");
		options.addOption(OPT_NUMBER_PROCESSED_WORKFLOWS, false, "Number processing workflows");
		options.addOption(OPT_NUMBER_WAITNG_WORKFLOWS, false, "Number waiting workflows");
		options.addOption(OPT_LIST_PROCESSED_WORKFLOWS, false, "List processing workflows");
		options.addOption(OPT_NUMBER_QUEUED_WORKFLOWS, false, "Number queued workflows");
		options.addOption(OPT_LIST_INTERNAL_QUEUE, false, "List internal queue");
		// The only option here that takes a value: the row limit handed on to ps as "-l" followed
		// by the value (after "-q" for the internal queue).
		options.addOption(OPT_LIMIT_LISTINGS, true, "Limits listings to X rows");
		options.addOption(OPT_NUMBER_FAILED_WORKFLOWS, false, "Number failed workflows");
		options.addOption(OPT_LIST_NETWORK_INTERFACE, false, "List IPv4 addresses for local host");
		// A null short name makes these long-only options.
		options.addOption(null, OPT_NUMBER_LOGGED_IN_USERS, false, "Number logged in users");
		options.addOption(null, OPT_LIST_LOGGED_USERS, false, "List logged in users");
		options.addOption(null, OPT_JVM_MEM_PERCENT, false, "Used JVM memory in percent");
		options.addOption(null, "debug", false, "Enables debug output to the console");
		// Takes a value that processCommand passes unchanged to MaintenanceCommand as its only
		// argument, for example on.
		options.addOption(null, "maintenance", true, "[on|off] manages maintenance mode");
		options.addOption(null, "maintenanceState", false, "Maintenance mode state");
		return options;
	}

	/**
	 * Returns true as soon as any listed name is present; CommandLine.hasOption matches the name
	 * against both short and long option names.
	 */
	public static boolean isScriptableCommand(CommandLine line) {
		for (String option : scriptableCommandList) {
			if (line.hasOption(option)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Order here does not affect dispatch, which follows the if chain in processCommand; the list
	 * only decides membership.
	 */
	private static List<String> getScriptTableCommandList() {
		List<String> l = new ArrayList<String>();
		l.add(OPT_PRINT_SERVER_VERSION);
		l.add(OPT_NUMBER_FAILED_WORKFLOWS);

		l.add(OPT_NUMBER_PROCESSING_WORKFLOWS);
		l.add(OPT_NUMBER_PROCESSED_WORKFLOWS);
		l.add(OPT_LIST_INTERNAL_QUEUE);
		l.add(OPT_NUMBER_QUEUED_WORKFLOWS);
		l.add(OPT_NUMBER_WAITNG_WORKFLOWS);

		l.add(OPT_NUMBER_LOGGED_IN_USERS);
		l.add(OPT_LIST_LOGGED_USERS);

		l.add(OPT_JVM_MEM_PERCENT);

		l.add("maintenance");

		l.add("exportRepositoryPath");
		l.add("exportWorkflowGroup");
		l.add("exportMetadata");
		l.add("exportFile");
		l.add("exportModule");

		l.add("importRepositoryPath");
		l.add("importWorkflow");
		l.add("importWorkflowActive");
		l.add("importWorkflowInactive");
		l.add("importModule");
		l.add("importMetadata");

		l.add("tagRemove");
		l.add("tagMove");
		l.add("tagDelete");
		l.add("tagSetActive");
		l.add("tagRemoveActive");

		l.add("backupRepository");
		l.add("restoreRepository");

		l.add("deleteWorkflow");
		l.add("deleteModule");
		l.add("deleteUser");
		l.add("deleteUserGroup");
		l.add("renameWorkflow");
		l.add("renameModule");
		l.add("renameMetadata");
		l.add("renameDirectory");
		l.add("renameFile");

		l.add("deployPortalArchive");

		l.add("maintenanceState");

		l.add("licenseTimeout");

		l.add(EXEC_COMMAND_C);
		return l;
	}

	/**
	 * Prints one line based on the CommandLine which has been parsed from
	 * command line parameters
	 * 
	 * @param session
	 *            the current CLI session
	 * @param line
	 *            the command line parameters to be interpreted
	 * @return the program exit status based on the result of the operation
	 * @throws Exception
	 *             if anything goes wrong (connection problems etc).
	 */
	public CLI.ExitStatus processLine(Session session, CommandLine line) throws Exception {
		// A null result means no branch in processCommand matched, so nothing is printed and null
		// is returned, leaving the exit status to the caller.
		CommandResult res = processCommand(session, line);
		if (res != null) {
			System.out.print(res.toString());
			if (printTrailingNewLine) {
				System.out.println();
			}
			// Any type other than exactly OK, including a null type, maps to FAILURE.
			if (!"OK".equals(res.getType())) {
				return CLI.ExitStatus.FAILURE;
			}
			return CLI.ExitStatus.SUCCESS;
		}
		return null;
	}

	/**
	 * Set once by the constructor and read only in processLine.
	 */
	private final boolean printTrailingNewLine;

	/**
	 * Branches are tested top to bottom and only the first match runs, so a line with both ne and
	 * nq produces only the failed-workflow count. The first group parses a new argument array
	 * against the target command's options, while the later group hands the caller's parsed line
	 * on unchanged, so those commands read switches such as exportFile from it themselves.
	 */
	protected CommandResult processCommand(Session session, CommandLine line) throws Exception {
		CommandResult res = null;

		if (line.hasOption(OPT_NUMBER_FAILED_WORKFLOWS)) {
			// handled by the "ec" option of ps
			Command cmd = new PSCommand();
			res = cmd.execute(session, parser.parse(cmd.getOptions(), new String[] { "-ec" }));
		} else if (line.hasOption(OPT_LIST_PROCESSED_WORKFLOWS)) {
			Command cmd = new PSCommand();
			if (line.hasOption(OPT_LIMIT_LISTINGS)) {
				res = cmd.execute(session, parser.parse(cmd.getOptions(), new String[] { "-l", line.getOptionValue(OPT_LIMIT_LISTINGS) }));
			} else {
				res = cmd.execute(session, parser.parse(cmd.getOptions(), new String[] { "" }));
			}
		} else if (line.hasOption(OPT_NUMBER_PROCESSED_WORKFLOWS)) {
			Command cmd = new PSCommand();
			res = cmd.execute(session, parser.parse(cmd.getOptions(), buildOption("c")));
		} else if (line.hasOption(OPT_NUMBER_WAITNG_WORKFLOWS)) {
			Command cmd = new PSCommand();
			res = cmd.execute(session, parser.parse(cmd.getOptions(), new String[] { "-wc" }));
		} else if (line.hasOption(OPT_LIST_INTERNAL_QUEUE)) {
			Command cmd = new PSCommand();
			if (line.hasOption(OPT_LIMIT_LISTINGS)) {
				res = cmd.execute(session, parser.parse(cmd.getOptions(), new String[] { "-q", "-l", line.getOptionValue(OPT_LIMIT_LISTINGS) }));
			} else {
				res = cmd.execute(session, parser.parse(cmd.getOptions(), buildOption("q")));
			}
		} else if (line.hasOption(OPT_NUMBER_QUEUED_WORKFLOWS)) {
			Command cmd = new PSCommand();
			res = cmd.execute(session, parser.parse(cmd.getOptions(), new String[] { "-qc" }));
		} else if (line.hasOption(OPT_NUMBER_LOGGED_IN_USERS)) {
			Command cmd = new WhoCommand();
			res = cmd.execute(session, parser.parse(cmd.getOptions(), buildOption("n")));
		} else if (line.hasOption(OPT_LIST_LOGGED_USERS)) {
			Command cmd = new WhoCommand();
			res = cmd.execute(session, parser.parse(cmd.getOptions(), new String[0]));
		} else if (line.hasOption(OPT_JVM_MEM_PERCENT)) {
			Command cmd = new FreeCommand();
			res = cmd.execute(session, parser.parse(cmd.getOptions(), buildOption("p")));
		} else if (line.hasOption(OPT_PRINT_SERVER_VERSION)) {
			Command cmd = new UnameCommand();
			res = cmd.execute(session, parser.parse(cmd.getOptions(), buildOption("r")));
		} else if (line.hasOption("maintenance")) {
			Command cmd = new MaintenanceCommand();
			// The value is not checked here; whatever follows --maintenance becomes
			// MaintenanceCommand's only argument.
			res = cmd.execute(session, parser.parse(cmd.getOptions(), new String[] {
					line.getOptionValue("maintenance") }));
		} else if (line.hasOption("maintenanceState") || line.hasOption("maintenanceState")) {
			Command cmd = new MaintenanceCommand();
			res = cmd.execute(session, parser.parse(cmd.getOptions(), buildOption("s")));
		}
		else if (line.hasOption("exportRepositoryPath")
				|| line.hasOption("exportWorkflowGroup")|| line.hasOption("exportMetadata")|| line.hasOption("exportModule")
				|| line.hasOption("exportFile")) {
			// ExportCommand gets the full parsed line and picks out the export switches itself.
			Command cmd = new ExportCommand();
			res = cmd.execute(session, line);
		} else if (line.hasOption("importRepositoryPath")
				|| line.hasOption("importWorkflow")
				|| line.hasOption("importWorkflowActive")
				|| line.hasOption("importWorkflowInactive")
				|| line.hasOption("importMetadata")
				|| line.hasOption("importModule")) {
			Command cmd = new ImportCommand();
			res = cmd.execute(session, line);
		}

		else if (line.hasOption("tagRemove") || line.hasOption("tagMove")
				|| line.hasOption("tagSetActive") || line.hasOption("tagRemoveActive") || line.hasOption("tagDelete")) {
			Command cmd = new TagCommand();
			res = cmd.execute(session, line);
		} else if (line.hasOption("backupRepository")|| line.hasOption("backupFile")) {
			Command cmd = new BackupCommand();
			res = cmd.execute(session, line);
		} else if (line.hasOption("restoreRepository")|| line.hasOption("restoreFile")) {
			Command cmd = new RestoreCommand();
			res = cmd.execute(session, line);
		} else if (line.hasOption("deleteModule") || line.hasOption("deleteWorkflow")
				|| line.hasOption("deleteUser") || line.hasOption("deleteUserGroup")) {
			Command cmd = new DeleteCommand();
			res = cmd.execute(session, line);
		} else if (line.hasOption("renameWorkflow") || line.hasOption("renameModule") || line.hasOption("renameMetadata")
				|| line.hasOption("renameDirectory") || line.hasOption("renameFile")) {
			Command cmd = new RenameCommand();
			res = cmd.execute(session, line);
		} else if (line.hasOption("deployPortalArchive")) {
			Command cmd = new DeployCommand();
			res = cmd.execute(session, line);
		} else if (line.hasOption("licenseTimeout")) {
			Command cmd = new LicenseCommand();
			// Only the presence of licenseTimeout is used; it becomes the single argument -ts for
			// LicenseCommand.
			res = cmd.execute(session, parser.parse(cmd.getOptions(), buildOption("ts")));
		} else if (line.hasOption(EXEC_COMMAND_C)) {
			// Checked last, so any other matching switch on the same line runs in its place.
			res = executeRawCommand(session, line);
		}
		return res;
	}

	/**
	 * Adds a single dash, for example "p" gives the one-element array {"-p"}, as if the flag had
	 * been typed for the target command.
	 */
	private String[] buildOption(String optionKey) {
		return new String[] { "-" + optionKey };
	}

	/**
	 * Method to execute raw commands and return the raw output
	 */
	private CommandResult executeRawCommand(Session session, CommandLine line) throws Exception {
		// The raw command's output goes into this in-memory buffer instead of the console;
		// toString decodes it with the platform default charset.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// getOptionValue gives null for an absent option, so a missing execMode reaches
		// RawCommandExecutor as null.
		BaseCommandExecutor commandExecutor = new RawCommandExecutor(session, bos, line.getOptionValue("execMode"), line.getOptionValue(EXEC_COMMAND_C));
		commandExecutor.start();
		// The type is always OK once start returns, so processLine reports SUCCESS for any raw
		// command that does not throw.
		return new CommandResult("OK", bos.toString());
	}
}
