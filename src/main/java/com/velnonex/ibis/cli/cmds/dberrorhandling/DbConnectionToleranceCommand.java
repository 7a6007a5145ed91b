package com.velnonex.ibis.cli.cmds.dberrorhandling;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.cmds.CommandUtils;
import com.velnonex.ibis.client.ErrorBucketIbisSoapClient;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.EnumSet;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * Command for adjusting the database connection tolerance at runtime
 */
public class DbConnectionToleranceCommand implements Command {

    public static final String COMMAND_NAME = "dbconnectiontolerance";
    public static final String ACTION_SHOW = "show";
    public static final String ACTION_SET = "set";

    @Override
    public String getName() {
        return COMMAND_NAME;
    }

    @Override
    public String getUsage() {
        return getSyntax();
    }

    /**
     * This is static so ToleranceParam can include the syntax in its error messages; each
     * parameter is listed by its option name, which is what its toString returns.
     */
    protected static String getSyntax() {
        StringBuilder usage = new StringBuilder();
        usage.append(" (")
                .append(ACTION_SHOW).append(" | ")
                .append(ACTION_SET).append(" [TOLERANCE_PARAMS])").append("\n\n");
        usage.append("where [TOLERANCE_PARAMS] is list of one or more of ").append("\n");

        for (ToleranceParam toleranceParam : ToleranceParam.values()) {
            usage.append(toleranceParam).append(" <value>: ").append(toleranceParam.getDescription()).append("\n");
        }

        return usage.toString();
    }

    @Override
    public String getDescription() {
        return "Configure the database connection fault tolerance and view current status.";
    }

    @Override
    public Options getOptions() {
        return new Options();
    }

    @Override
    public CommandResult execute(Session session, CommandLine line) {
        String action;
        StringBuilder output;
        try {
            CommandUtils.debugLineOptions(line.getOptions());
            action = getAction(line);
            // args[0] is the action and is matched case-insensitively; the arguments after it
            // belong to the action.
            switch (action.toLowerCase()) {
                case ACTION_SHOW:
                    output = showConfig(line.getArgs(), session);
                    break;
                case ACTION_SET:
                    output = setConfig(line.getArgs());
                    // The set arguments always number 3, 5, 7 and so on, never 2, so showConfig
                    // lists every parameter after a set. The values are read back after they are
                    // written.
                    output.append(showConfig(line.getArgs(), session));
                    break;
                default:
                    throw new VelnonexException("cli.common.action.unknown", getUsage());
            }
        } catch (Exception e) {
            return new CommandResult(e);
        }
        return new CommandResult("OK", output.toString());
    }

    /**
     * Gets the action parameter from given commandline
     *
     * @param line Line to find action parameter in
     * @return the action to do in textual representation
     * @throws VelnonexException if there was an problem parsing the line
     */
    private String getAction(CommandLine line) throws VelnonexException {
        String[] args = line.getArgs();

        if(args.length < 1) {
            throw new VelnonexException("cli.common.action.unknown", getUsage());
        }

        return args[0];
    }

    /**
     * Sets fault tolerance properties to new values if possible.
     *
     * @param argList - The argument list containing (property : value)*.
     * @return The generated output - currently empty.
     * @throws VelnonexException if the given parameter was not correct.
     */
    private StringBuilder setConfig(String[] argList) throws VelnonexException {
        // This is true when the arguments after the action are odd in number, meaning a key has no
        // value. "set threshold 10" passes, "set threshold" is rejected.
        boolean evenKeyValuePairs = (argList.length - 1) % 2 != 0;
        if (argList.length < 3 || evenKeyValuePairs) {
            throw new VelnonexException("cli.common.command.unknown", getUsage());
        }

        StringBuilder output = new StringBuilder();

        // Each pair is parsed, validated and stored before the next one, so an invalid later pair
        // throws after the earlier pairs have already been stored.
        for (int i = 1; i < argList.length; i+=2) {
            String param = argList[i].toLowerCase();
            String paramValue = argList[i + 1];

            ToleranceParam toleranceParam = ToleranceParam.parse(param);
            toleranceParam.validateInput(paramValue);
            toleranceParam.setPropertyValue(paramValue);
        }

        return output;
    }

    /**
     * Shows queried fault tolerance properties and the status of the tolerance algorithm.
     *
     * @param args The list of arguments containing SHOW (property)?.
     * @return The generated output containing the status and the values of the queried
     *          parameters.
     * @throws VelnonexException if the given property was not correct.
     */
    private StringBuilder showConfig(String[] args, Session session) throws VelnonexException {

        EnumSet<ToleranceParam> params = queriedToleranceParams(args);

        StringBuilder output = new StringBuilder();

        // EnumSet iterates in declaration order, so ERROR_LEVEL comes first, followed by a blank
        // line.
        for (ToleranceParam param : params) {
            if (!param.equals(ToleranceParam.ERROR_LEVEL)) {
                output.append(param.getOutput());
                output.append("\n");
            } else {
                // Error level is a special parameter, because it is always only shown as percentage of threshold
                int currentBucketLevel = getBucketLevel(session);
                int bucketSize = Integer.parseInt(ToleranceParam.THRESHOLD.getPropertyValue());
                // Integer percentage of the threshold, rounded down. For example, a fill level of
                // 7 with a threshold of 20 gives 35. The threshold is read on each call, so a
                // value just set is used.
                int relativeLevel = (currentBucketLevel * 100) / bucketSize;
                output.append(param.getOutputPrefix()).append("\t").append(relativeLevel).append("%");
                output.append("\n\n");
            }

        }

        return output;
    }

    /**
     * Finds out if all tolerance parameters were queried or only specific ones.
     *
     * @param args The command arguments; a single parameter name follows the action if one is queried.
     * @return The queried tolerance parameters, or all of them.
     * @throws VelnonexException if given property was not correct.
     */
    private EnumSet<ToleranceParam> queriedToleranceParams(String[] args) throws
            VelnonexException {
        EnumSet<ToleranceParam> params = null;

        // Exactly one argument after the action selects that one parameter; no arguments or more
        // arguments show all of them. The loop body runs only once.
        if (args.length == 2 ) {
            for (int i = 1; i < args.length; i += 2) {
                String param = args[i].toLowerCase();

                ToleranceParam toleranceParam = ToleranceParam.parse(param);
                params = EnumSet.of(toleranceParam);
            }
        } else {
            params = EnumSet.allOf(ToleranceParam.class);
        }

        return params;
    }

    /**
     * The fill level is fetched from the server on every call.
     */
    private int getBucketLevel(Session session) throws VelnonexException {
        ErrorBucketIbisSoapClient client = new ErrorBucketIbisSoapClient(session.getIBISClient(), session.getUser());
        return client.fillLevel();

    }
}
