/*
 * Runs a read-eval loop on a jline console. Each line is read under a prompt built from the
 * current command mode, the user and the server name, then passed through processCommandLine to
 * processCommand. processCommand either leaves the top command mode on quit, stops the loop on
 * exit, or looks the command up in the current mode, parses its options and runs it. The session's
 * command-mode stack decides which commands, completions and prompt are active. lastCommandMode
 * records whose history the console currently holds, and switchMode swaps console history between
 * modes whenever the top of the stack changes.
 */
package com.velnonex.ibis.cli.executors;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandMode;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.SortedOptions;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jline.console.ConsoleReader;
import jline.console.completer.Completer;
import jline.console.history.History;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class InteractiveCommandExecutor extends BaseCommandExecutor {

    private static final IBISTracer Tracer = IBISTracer.getTracer(InteractiveCommandExecutor.class);
    private static final String OPTION_HELP = "help";
    /** help short option key */
    public static final String OPTION_HELP_SHORT = "h";
    private static final int FORMATTER_MAX_LINE_WIDTH = 80;
    private static final int DESC_PADDING = 15;
    private static final int LEFT_PADDING = 2;

    private CommandMode lastCommandMode;
    private boolean exit;
    private final InputStream inputStream;

    public InteractiveCommandExecutor(InputStream inputStream, OutputStream out,
                                      Session session)
            throws Exception {
        super(out, session);
        this.inputStream = inputStream;
        // Starts as the bottom of the mode stack, so the first mode switch saves the console
        // history into that base mode.
        this.lastCommandMode = session.getCommandModeStack().firstElement(); // needed to store histories
        writer.writeLine("<TAB> shows command list");
        writer.writeLine("[COMMAND] with option -h or --help shows help for this command");
    }

    protected String getPrompt() {
        CommandMode mode = session.getCommandModeStack().peek();
        // Example: mode "default", user "admin" and server "srv" give the prompt
        // "default|admin@srv> ".
        StringBuilder sb = new StringBuilder(mode.getName()).append("|");
        sb.append(session.getUser()).append("@").append(ServerConfiguration.getServerName());
        sb.append("> ");
        return sb.toString();
    }

    public void start() throws VelnonexException {
        String line;
        try {
            // console is only created here, so switchMode, which reads its history, depends on
            // start having run first.
            console = new ConsoleReader(inputStream, System.out);

            console.setHistoryEnabled(true);
            console.setBellEnabled(false);
            console.addCompleter(new CLICompletor(session));
            // exit is checked before each read, so after an exit command the loop ends without
            // another prompt; a null line means the input stream has ended.
            while (!exit && (line = console.readLine(getPrompt())) != null) {
                processCommandLine(line);
            }

        } catch (Exception ioe) {
            // Any failure, including an exception thrown by a command, ends the loop and is
            // wrapped with an empty message.
            throw new VelnonexException("", ioe);
        }

    }

    @Override
    protected void processCommand(String commandName, List<String> parameters) throws Exception {
        // quit pops a mode only while more than one remains, so the base mode is never removed;
        // with a single mode, quit falls through and acts like exit.
        if (COMMAND_QUIT.equals(commandName)
                && session.getCommandModeStack().size() > 1) {
            CommandMode mode = session.getCommandModeStack().pop();
            writer.writeLine("Leaving command mode '" + mode.getName() + "'");
            switchMode(console);
        } else {
            if (COMMAND_EXIT.equals(commandName) || COMMAND_QUIT.equals(commandName)) {
                exit = true;
            } else {
                // Only the top mode's command map is searched; a null name from an empty or
                // unparsable line also reaches this lookup.
                Command command = session.getCommandModeStack().peek()
                        .getCommandMap().get(commandName);

                if (command != null) {
                    Options options = prepareOptions(command);
                    parseLineAndExecuteCommand(parameters, command, options);
                } else {
                    writer
                            .writeLine(COMMAND_NOT_FOUND);
                }
            }
        }
    }

    private void parseLineAndExecuteCommand(List<String> parameters, Command command, Options options)
            throws IOException {
        // parse the command line options and arguments
        try {
            // Unknown or malformed options raise ParseException, which is reported as "3-NOK:"
            // with the parser's message instead of propagating.
            CommandLine line = parser.parse(options, parameters
                    .toArray(new String[parameters.size()]));
            if (line.hasOption(OPTION_HELP)) {
                printHelp(command, options);
                writer.flush();
            } else {
                // execute the command
                session.setWriter(writer); // needed to write to the console
                // Result types are compared as strings. "OK" prints the result and then checks for
                // a mode switch, since a command may have pushed a new mode. "ILLEGAL_ARGUMENT"
                // and every other type print fixed messages.
                CommandResult result = command.execute(session, line);
                if (result.getType().equals("OK")) {
                    writer.writeLine(result.toString());
                    switchMode(console);
                } else if (result.getType().equals("ILLEGAL_ARGUMENT")) {
                    writer.writeLine("Illegal Arguments.");
                } else {
                    writer.writeLine(ERROR_EXECUTION);
                    writer.writeLine(result.toString());
                }
            }
        } catch (ParseException ex) {
            writer.writeLine("3-NOK: "
                    + ex.getMessage());
        }
    }

    /**
     * The help option is added to the command's own Options object; when the command has none, a
     * fresh set holds only -h/--help.
     */
    private Options prepareOptions(Command cmd) {
        Options options = cmd.getOptions();
        if (options == null) {
            options = new Options();
        }
        // needed for help
        options.addOption(OPTION_HELP_SHORT, OPTION_HELP, false, "Displays this help");
        return options;
    }

    private void printHelp(Command command, Options options) {
        final HelpFormatter formatter = new HelpFormatter();
        // softest way to set options sorted by insert (for nicer formatting of option-list)
        if (options instanceof SortedOptions) {
            Comparator<Option> insertSortComparator = ((SortedOptions) options).getComparator();
            formatter.setOptionComparator(insertSortComparator);
        }
        String usageSyntax = command.getName() + " " + command.getUsage();
        String optionsHeading = System.lineSeparator() + "Options: " + System.lineSeparator();
        String commandDescription = command.getDescription() + optionsHeading;
        // Help text wraps at 80 columns, with 2 spaces before each option, 15 before its
        // description, and an empty footer.
        formatter.printHelp(new PrintWriter(writer), FORMATTER_MAX_LINE_WIDTH,
                usageSyntax, commandDescription, options, LEFT_PADDING, DESC_PADDING, "");
    }

    private void switchMode(ConsoleReader console) {
        Tracer.debug("Check mode switch...");
        // Acts only when the top mode differs from the mode the console history belongs to.
        if (!lastCommandMode.equals(session.getCommandModeStack()
                .peek())) {
            // new commandmode
            lastCommandMode.getHistory().clear();
            // Copies the console entries into the previous mode's history, replacing what it held.
            // It then loads the new top mode's saved history into the emptied console and records
            // that mode as current. Example: leaving a mode whose console showed "ls" and "get x"
            // stores those two entries there and restores the base mode's earlier entries.
            Iterator<History.Entry> historyList = console.getHistory()
                    .iterator();
            List consoleHistory = new ArrayList<String>();
            while (historyList.hasNext()) {
                History.Entry h = historyList.next();
                consoleHistory.add(String.valueOf(h.value()));
            }
            lastCommandMode.getHistory().addAll(consoleHistory);
            console.getHistory().clear();
            for (Iterator i = session.getCommandModeStack().peek()
                    .getHistory().iterator(); i.hasNext(); ) {
                console.getHistory().add((String) i.next());
            }

            lastCommandMode = session.getCommandModeStack().peek();
        }
    }

    /**
     * Delegates to whichever mode is on top of the stack when completion is requested, so
     * completion follows mode changes without re-registering.
     */
    private static class CLICompletor implements Completer {

        private final Session session;

        public CLICompletor(Session session) {
            this.session = session;
        }

        @Override
        public int complete(String buffer, int cursor, List candidates) {
            return session.getCommandModeStack().peek().getCompletor()
                    .complete(buffer, cursor, candidates);
        }
    }
}
