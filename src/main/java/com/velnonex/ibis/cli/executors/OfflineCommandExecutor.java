/*
 * Handles the command-line options that need no server session: help, version, network-address
 * printing, class search, string encryption and an offline deploy. getOptions gathers the options
 * these accept. processCommands tests the parsed line against them in a fixed order, runs the
 * first match and returns an exit status, or returns null so the caller can continue with
 * server-backed handling. Help prints the general options from CLI.prepareGeneralOptions, then the
 * usage of a list of server commands that are built only to read their names, usage and options.
 * Output goes partly to the wrapped writer and partly straight to System.out.
 */
package com.velnonex.ibis.cli.executors;

import com.velnonex.ibis.cli.CLI;
import com.velnonex.ibis.cli.CLIOptions;
import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.cmds.BackupCommand;
import com.velnonex.ibis.cli.cmds.DeleteCommand;
import com.velnonex.ibis.cli.cmds.DeployCommand;
import com.velnonex.ibis.cli.cmds.ExportCommand;
import com.velnonex.ibis.cli.cmds.ImportCommand;
import com.velnonex.ibis.cli.cmds.RenameCommand;
import com.velnonex.ibis.cli.cmds.RestoreCommand;
import com.velnonex.ibis.cli.cmds.TagCommand;
import com.velnonex.ibis.cli.cmds.offline.EncryptStringCommand;
import com.velnonex.ibis.cli.cmds.offline.PrintNetworkAddressesCommand;
import com.velnonex.ibis.cli.cmds.offline.SearchClassCommand;
import com.velnonex.ibis.cli.cmds.process.ProcessCommand;
import com.velnonex.ibis.cli.utils.CliOutputWriter;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * 
 * Interfaces and commands which not require a running process-engine-server.
 * The offline commands needs not an online command session object.
 * 
 *
 */
public class OfflineCommandExecutor {

    private static final int FORMATTER_MAX_WIDTH = 100;
    private static final int FORMATTER_DESC_PADDING = 15;
    private static final int FORMATTER_LEFT_PADDING = 5;
    private static final String OPT_PRINT_VERSION = "v";
    /** short option key for fast print of help */
    public static final String OPT_SHORT_PRINT_HELP = "h";
    private final CliOutputWriter writer;

    public OfflineCommandExecutor(OutputStream out)
            throws Exception {
        super();
        this.writer = new CliOutputWriter(out);
    }

    /**
     * @return return Offline Options.
     */
    public static Options getOptions() {
        // Options for offline simple commands
        CLIOptions offlineOptions = new CLIOptions();
        // Help
        offlineOptions.addOption(OPT_SHORT_PRINT_HELP, "help", false, "Displays this help and exit");
        offlineOptions.addOption(OPT_PRINT_VERSION, "version",
                false, "Print version information");
        // Each command's options are merged into this one set, so their keys share a namespace
        // with -h and -v.
        offlineOptions.addOptions(new PrintNetworkAddressesCommand().getOptions());
        offlineOptions.addOptions(new EncryptStringCommand().getOptions());
        offlineOptions.addOptions(new SearchClassCommand().getOptions());
        return offlineOptions;
    }

    /**
     * Return exitstatus of the process.
     *
     * @param line
     * @return null if no known offline command.
     * @throws Exception
     */
    public CLI.ExitStatus processCommands(CommandLine line) throws Exception {
        // A line with no recognized options is treated like -h, so running with only a Url or
        // nothing prints help and reports SUCCESS.
        if (line.getOptions().length == 0 || line.hasOption(OPT_SHORT_PRINT_HELP)) {
            // Printout general help
            Options generalOptions = CLI.prepareGeneralOptions();
            printHelp(generalOptions);
            // Printout Command help
            List<Command> commands = buildCommands();
            printCommandHelp(commands);
            return CLI.ExitStatus.SUCCESS;
        } else if (line.hasOption(OPT_PRINT_VERSION)) {
            printVersionInformation();
            return CLI.ExitStatus.SUCCESS;
        } else if (line.hasOption("a")) {
            PrintNetworkAddressesCommand printNetworkAddressesCommand
                    = new PrintNetworkAddressesCommand();
            // The results of network-address printing and class search are not inspected, so these
            // branches report SUCCESS unless execute throws.
            printNetworkAddressesCommand.execute(line);
            return CLI.ExitStatus.SUCCESS;
        } else if (line.hasOption("searchClass")) {
            SearchClassCommand searchClassCommand = new SearchClassCommand();
            searchClassCommand.execute(line);
            return CLI.ExitStatus.SUCCESS;
        } else if (line.hasOption("encryptString")) {
            EncryptStringCommand encryptStringCommand = new EncryptStringCommand();
            CommandResult cmdResult = encryptStringCommand.execute(line);
            // Only the encryptString result is checked; a non-OK result throws rather than
            // returning FAILURE.
            verifyCommandResult(cmdResult);
            return CLI.ExitStatus.SUCCESS;
            // Check other offline commands
        } else if (checkOfflineOptions(line, new DeployCommand().getOfflineOptions())) {
            final Command cmd = new DeployCommand();
            // The session argument is null because no server session exists on this path.
            final CommandResult res = cmd.execute(null, line);
            if (!"OK".equals(res.getType())) {
                System.out.println("EXECUTION ERROR");
                System.out.println(res.toString());
                return CLI.ExitStatus.FAILURE;
            }
            return CLI.ExitStatus.SUCCESS;
        } else {
            // null, not FAILURE, tells the caller that no offline option matched.
            return null;
        }
    }

    /**
     * A non-OK result holding an Exception is rethrown as is, and anything else becomes an
     * VelnonexException carrying its text. getResult must not be null for non-OK results.
     */
    private void verifyCommandResult(CommandResult commandResult) throws Exception {
        if ("OK".equals(commandResult.getType())) {
            writer.writeLine(commandResult.toString());
        } else {
            Object cmdValue = commandResult.getResult();
            if (Exception.class.isAssignableFrom(cmdValue.getClass())) {
                throw (Exception) cmdValue;
            } else {
                throw new VelnonexException(cmdValue.toString());
            }
        }
    }

    private void printCommandHelp(List<Command> commands) {
        final HelpFormatter formatter = new HelpFormatter();
        for (Command command : commands) {
            // Clearing the syntax prefix drops HelpFormatter's "usage: " label, so each block
            // starts with "Command: ".
            formatter.setSyntaxPrefix("");
            System.out.println("");
            String usageSyntax = "Command: " + command.getName() + " " + command.getUsage();
            String optionsHeading = System.lineSeparator() + "Options: " + System.lineSeparator();
            String commandDescription = command.getDescription() + optionsHeading;
            // Wraps at 100 columns with 5-space left padding and 15-space description padding, and
            // ends each command's block with a newline footer.
            formatter.printHelp(new PrintWriter(writer), FORMATTER_MAX_WIDTH,
                    usageSyntax, commandDescription, command.getOptions(),
                    FORMATTER_LEFT_PADDING, FORMATTER_DESC_PADDING, "\n");
        }
    }

    private List<Command> buildCommands() {
        List<Command> commandList = new ArrayList<Command>();
        // Just print the options of the commands, they are not initialized with a Session object, and they are not enabled to run.

        commandList.add(new TagCommand());
        commandList.add(new RenameCommand());
        commandList.add(new DeleteCommand());
        commandList.add(new ExportCommand());
        commandList.add(new ImportCommand());
        commandList.add(new BackupCommand());
        commandList.add(new DeployCommand());
        commandList.add(new RestoreCommand());
        commandList.add(new ProcessCommand());

        return commandList;
    }

    /**
     * The width and paddings are set on the formatter, and this printHelp overload writes straight
     * to System.out rather than through writer.
     */
    private void printHelp(Options options) {
        final HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(FORMATTER_MAX_WIDTH);
        formatter.setLeftPadding(FORMATTER_LEFT_PADDING);
        formatter.setDescPadding(FORMATTER_DESC_PADDING);
        formatter.printHelp("CLI [OPTIONS] [Url]",
                "Opens a shell to the velnonex Process Engine.",
                options, "\r\nAs default Url "
                + "'http://localhost:8000/ibis/servlet/IBISSoapServlet' is used "
                + "\nScript Mode Example: startcli.sh -u root -p velnonex --execCommand \"[Command] [option(s)] [arg(s)]\" \n"
                + "Interactive Mode Login: startcli -u root -p velnonex [Url] and Execute as : <command> <options> <args>");
    }

    /**
     * Returns true as soon as the line holds any option of opts, looked up by its long name; an
     * empty opts gives false.
     */
    private static boolean checkOfflineOptions(CommandLine line, Options opts) {
        for (Object o : opts.getOptions()) {
            if (line.hasOption(((Option) o).getLongOpt())) {
                return true;
            }
        }
        return false;
    }

    private static void printVersionInformation() {
        System.out.println("CLI " + IBISVersion.getActualVersion());
        System.out.println("Copyright (C) Example Vendor AG");
        System.out.println("http://www.vendor.example");
        // Print supported versions of process-engine-server
        printSupportedServerVersions();
    }

    /**
     * Print out supported versions of process-engine-server.
     */
    public static void printSupportedServerVersions() {
        System.out.println("Supported velnonex Process Engine versions from 4.0.1 to " + IBISVersion.getActualVersion() + ".");
    }
}
