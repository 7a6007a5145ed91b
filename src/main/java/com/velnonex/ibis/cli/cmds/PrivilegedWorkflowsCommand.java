/*
 * Lets the root user read and change how many scheduler threads are reserved for privileged
 * workflows, and list those workflows. execute rejects every other user, takes the operation from
 * the first positional argument and passes any remaining arguments to that operation. The thread
 * count is either a percentage or an absolute number, chosen by the selection-type server
 * property; each setter refuses to run while the other type is active, so changing the mode means
 * setting the type first. Settings go through ServerConfiguration, and each setter's reply echoes
 * the reserved and total thread counts with a warning that a restart is needed.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.WrongUsageException;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class PrivilegedWorkflowsCommand implements Command {

    public static final String OPT_SET_THREADS_PERCENTAGE = "setThreadsPercentage";
    public static final String OPT_SHOW_THREADS_PERCENTAGE = "showThreadsPercentage";
    public static final String OPT_SET_THREADS_ABSOLUTE = "setThreadsAbsolute";
    public static final String OPT_SHOW_THREADS_ABSOLUTE = "showThreadsAbsolute";
    public static final String OPT_SHOW_WORKFLOW_LIST = "showWorkflowList";
    public static final String OPT_SHOW_PRIVILEGED_THREAD_COUNT_TYPE = "showPrivilegedThreadType";
    public static final String OPT_SET_PRIVILEGED_THREAD_COUNT_TYPE = "setPrivilegedThreadType";


    /**
     * Shared prefix of every confirmation text, followed by the configured value and a bracketed
     * "reserved of total threads" part.
     */
    public static final String OPT_PRIVILEGED_WORKFLOWS_SET_TO = "Privileged workflow threads are set to ";
    public static final String OPT_THREADS_WITH_NEWLINE = " threads].\n";
    public static final String OPT_THREADS = " threads].";
    public static final String OPT_WARNING_SERVER_RESTART = "WARNING! A server restart (all servers in the cluster) is required for this setting to take effect.";
    private static final String USAGE_DELIMITER = " |\n ";
    public static final String OBJECT_PRIVILEGED_WORKFLOW_LIST = "PrivilegedWorkflowList";


    @Override
    public String getName() {
        return "privilegedWorkflows";
    }

    @Override
    public String getUsage() {
        return " setPrivilegedThreadType <Percentage or AbsoluteValue> |\n  setThreadsPercentage <percent between 0 and 99>  |\n " +
                " setThreadsAbsolute <value must be less than the number of workflow threads> |\n " +
                " showPrivilegedThreadType  |\n  showThreadsPercentage  |\n  showThreadsAbsolute  |\n  showWorkflowList";
    }

    @Override
    public String getDescription() {
        return "Command set percentage of privileged workflow threads and show the list of privileged workflows.";
    }


    @Override
    public Options getOptions() {
        Options opts = new Options();
        opts.addOption(null, OPT_SET_THREADS_PERCENTAGE, true, "Set percentage of privileged workflow threads <percent between 0 and 99>");
        opts.addOption(null, OPT_SHOW_THREADS_PERCENTAGE, false, "Show percentage of privileged workflow threads");
        opts.addOption(null, OPT_SHOW_WORKFLOW_LIST, false, "Show privileged workflow list");
        opts.addOption(null, OPT_SHOW_PRIVILEGED_THREAD_COUNT_TYPE, false, "Show privileged thread count type");
        opts.addOption(null, OPT_SET_THREADS_ABSOLUTE, true, "Set Absolute Value of privileged workflow threads <value must be less than the number of workflow threads>");
        opts.addOption(null, OPT_SHOW_THREADS_ABSOLUTE, false, "Show Absolute value of privileged workflow threads");
        opts.addOption(null, OPT_SET_PRIVILEGED_THREAD_COUNT_TYPE, true, "Set thread count type <Percentage or AbsoluteValue>");

        return opts;
    }

    @Override
    public CommandResult execute(Session session, CommandLine line) {
        // Checked before any argument is read, so a non-root user gets this error even for a
        // malformed command.
        if (!isRootUser(session)) {
            return new CommandResult("ERROR", "Only root user can use this command.");
        }

        CommandResult res;
        try {
            CommandUtils.debugLineOptions(line.getOptions());

            String[] args = line.getArgs();
            // Must run before copyOfRange: with no arguments, copyOfRange(args, 1, 0) would throw
            // an IllegalArgumentException because the start is past the end.
            checkMissingCommand(args);
            String[] operationArgs = Arrays.copyOfRange(args, 1, args.length);
            // The operation is a positional word matched against the option-name constants, e.g.
            // "privilegedWorkflows setThreadsPercentage 20" gives operation "setThreadsPercentage"
            // and operationArgs ["20"].
            String operation = args[0];
            switch (operation) {
                case OPT_SET_THREADS_PERCENTAGE:
                    //validate current thread type
                    String countType = getStringValue(ServerConfiguration.getProperty(ServerConfiguration.PrivilegedWorkflowThreadsSelectionType));
                    // The comparison ignores case; an unset type reads as "" and so passes this
                    // guard. The refusal is returned with status OK and an ERROR text, so it is
                    // not reported as a failed command.
                    if ("AbsoluteValue".equalsIgnoreCase(countType)) {
                        return new CommandResult("OK", "ERROR: Privileged workflow threads are currently set to "
                                +countType+". Percentage cannot be set. \n To set percentage, change the threadCountType using below command \n "
                                + getName() + " " + OPT_SET_PRIVILEGED_THREAD_COUNT_TYPE + " Percentage ");
                    }
                    // The type guard runs before this check, so a missing value is only reported
                    // when the type allows a percentage.
                    checkForMissingArgs(operationArgs);
                    String value = operationArgs[0];
                    int threadPercent = getThreadPercent(value);
                    // The parsed integer is handed on unchecked here; any range rule lives in
                    // ServerConfiguration, and an IllegalArgumentException from it is reported
                    // through the first catch.
                    ServerConfiguration.setPrivilegedWorkflowThreadsPercentage(threadPercent);
                    res = new CommandResult("OK", OPT_PRIVILEGED_WORKFLOWS_SET_TO
                            + threadPercent
                            + "% ["
                            + ServerConfiguration.getNumberOfPrivilegedSchedulerThreads()
                            + " of "
                            + ServerConfiguration.getSchedulerThreadsCount()
                            + OPT_THREADS_WITH_NEWLINE
                            + OPT_WARNING_SERVER_RESTART);
                    break;
                case OPT_SHOW_THREADS_PERCENTAGE:
                    threadPercent = ServerConfiguration.getPrivilegedWorkflowThreadsPercentage();
                    res = new CommandResult("OK", OPT_PRIVILEGED_WORKFLOWS_SET_TO
                            + threadPercent
                            + "% ["
                            + ServerConfiguration.getNumberOfPrivilegedSchedulerThreads()
                            + " of "
                            + ServerConfiguration.getSchedulerThreadsCount()
                            + OPT_THREADS);
                    break;
                case OPT_SHOW_WORKFLOW_LIST:
                    String privilegedWorkflows = getPrivilegedWorkflowList(session);
                    res = new CommandResult("OK", privilegedWorkflows);
                    break;
                case OPT_SHOW_PRIVILEGED_THREAD_COUNT_TYPE:
                    // Reports the stored selection type, or "" when the property or its value is
                    // unset.
                    String threadCountType = getStringValue(ServerConfiguration.getProperty(ServerConfiguration.PrivilegedWorkflowThreadsSelectionType));
                    res = new CommandResult("OK", OPT_PRIVILEGED_WORKFLOWS_SET_TO
                            + threadCountType
                            + " ["
                            + ServerConfiguration.getNumberOfPrivilegedSchedulerThreads()
                            + " of "
                            + ServerConfiguration.getSchedulerThreadsCount()
                            + OPT_THREADS
                    );
                    break;
                case OPT_SET_THREADS_ABSOLUTE:
                    //validate current thread type
                    countType = getStringValue(ServerConfiguration.getProperty(ServerConfiguration.PrivilegedWorkflowThreadsSelectionType));
                    // Mirror of the percentage guard: an absolute count is refused only while the
                    // type is "Percentage", compared ignoring case.
                    if ("Percentage".equalsIgnoreCase(countType)) {
                        return new CommandResult("OK", "ERROR: Privileged workflow threads are currently set to "
                                + countType
                                +". Absolute value cannot be set. \n To set absolute value, change the threadCountType using below command \n "
                                + getName() + " " + OPT_SET_PRIVILEGED_THREAD_COUNT_TYPE + " AbsoluteValue ");
                    }
                    checkForMissingArgs(operationArgs);
                    value = operationArgs[0];
                    // The absolute count goes through the same integer parser as the percentage,
                    // so "3" is accepted and "3.5" is rejected with the usage text.
                    threadPercent = getThreadPercent(value);
                    ServerConfiguration.setPrivilegedWorkflowThreadsAbsolute(threadPercent);
                    res = new CommandResult("OK", OPT_PRIVILEGED_WORKFLOWS_SET_TO
                            + threadPercent
                            + " ["
                            + ServerConfiguration.getNumberOfPrivilegedSchedulerThreads()
                            + " of "
                            + ServerConfiguration.getSchedulerThreadsCount()
                            + OPT_THREADS_WITH_NEWLINE
                            + OPT_WARNING_SERVER_RESTART);
                    break;
                case OPT_SHOW_THREADS_ABSOLUTE:
                    threadPercent = ServerConfiguration.getPrivilegedWorkflowThreadsAbsolute();
                    res = new CommandResult("OK", OPT_PRIVILEGED_WORKFLOWS_SET_TO
                            + threadPercent
                            + " ["
                            + ServerConfiguration.getNumberOfPrivilegedSchedulerThreads()
                            + " of "
                            + ServerConfiguration.getSchedulerThreadsCount()
                            + OPT_THREADS);
                    break;
                case OPT_SET_PRIVILEGED_THREAD_COUNT_TYPE:
                    countType = getStringValue(ServerConfiguration.getProperty(ServerConfiguration.PrivilegedWorkflowThreadsSelectionType));
                    // This listing is the whole reply when no type is given; otherwise it is
                    // replaced below once the new type is stored.
                    res = new CommandResult("OK",
                            "Privileged workflow threads are currently set to " + countType + "\n "
                                    + "Options:  \n "
                                    + "--Percentage   To set reserved threads for privileged workflows in % \n "
                                    + "--AbsoluteValue  To set number of reserved threads for privileged workflows"
                    );
                    if (operationArgs.length == 0) {
                        break;
                    }
                    value = operationArgs[0];
                    // Unlike the guards above, this match is case-sensitive, so "percentage" is
                    // rejected even though a stored "percentage" would still block the absolute
                    // setter.
                    if (!("Percentage".equals(value) || "AbsoluteValue".equals(value))) {
                        throw new VelnonexException("Invalid argument value, please provide either Percentage or AbsoluteValue", getUsage());
                    }
                    // The existing property object is updated and written back, rather than a new
                    // one being created.
                    IBISProperty property = ServerConfiguration.getProperty(ServerConfiguration.PrivilegedWorkflowThreadsSelectionType);
                    property.setValue(value);
                    ServerConfiguration.setProperty(property);

                    res = new CommandResult("OK",
                            OPT_PRIVILEGED_WORKFLOWS_SET_TO
                                    + value
                                    +" ["
                                    + ServerConfiguration.getNumberOfPrivilegedSchedulerThreads()
                                    + " of "
                                    + ServerConfiguration.getSchedulerThreadsCount()
                                    +OPT_THREADS_WITH_NEWLINE
                                    +OPT_WARNING_SERVER_RESTART
                    );
                    break;
                default:
                    throw new VelnonexException("cli.common.command.unknown", getUsage());
            }
        } catch (IllegalArgumentException | WrongUsageException ex) {
            res = new CommandResult("ERROR", ex.getMessage());
        } catch (Exception ex) {
            res = new CommandResult(ex);
        }
        return res;
    }

    private void checkForMissingArgs(String[] operationArgs) throws WrongUsageException {
        if (operationArgs.length == 0) {
            throw new WrongUsageException("Argument is missing", getUsage());
        }
    }

    /**
     * Guards the args[0] read and the copyOfRange call in execute against an empty argument list.
     */
    private void checkMissingCommand(String[] args) throws VelnonexException {
        if (args.length < 1) {
            throw new VelnonexException("Command is missing", getUsage());
        }
    }

    /**
     * Any parse failure becomes an VelnonexException with the usage text, for example "12.5", "abc"
     * or a null value.
     */
    private int getThreadPercent(String value) throws VelnonexException {
        int threadPercent;
        try {
            threadPercent = Integer.parseInt(value);
        } catch (Exception e) {
            throw new VelnonexException("Invalid argument value, please use integer.", getUsage());
        }
        return threadPercent;
    }

    /**
     * Gives "" for an absent property or value so the callers' equalsIgnoreCase checks and message
     * building never see null.
     */
    private static String getStringValue(IBISProperty property) {
        return (null != property && null != property.getValue()) ? property.getStringValue() : "";
    }

    private String getPrivilegedWorkflowList(Session session) throws VelnonexException {
        // The list is fetched from the server as an object named by
        // OBJECT_PRIVILEGED_WORKFLOW_LIST, with an empty second argument, and returned unchanged
        // as the reply text.
        return session.getIBISClient().getObject(session.getUser(), "", OBJECT_PRIVILEGED_WORKFLOW_LIST);
    }

    private boolean isRootUser(Session session) {
        return "root".equals(session.getUser());
    }
}
