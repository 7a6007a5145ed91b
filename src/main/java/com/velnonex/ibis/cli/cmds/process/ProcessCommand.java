/*
 * Implements the "process" command. Its first positional argument names an operation, and the
 * command hands the remaining arguments to one of six AbstractProcessOperation subclasses. The
 * chosen operation is validated and then executed. Usage errors are rewritten with "process " in
 * front of the usage text. The command's usage text combines those of all six operations.
 */
package com.velnonex.ibis.cli.cmds.process;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.SortedOptions;
import com.velnonex.ibis.cli.WrongUsageException;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Arrays;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class ProcessCommand implements Command {

    protected static final String NAME = "process";
    /**
     * Puts each operation's usage on its own line, with " |" marking the alternatives.
     */
    private static final String USAGE_DELIMITER = " |\n ";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getUsage() {
        return ProcessExportOperation.getUsage() + USAGE_DELIMITER
                + ProcessImportOperation.getUsage() + USAGE_DELIMITER
                + ProcessDeleteBlockedOperation.getUsage() + USAGE_DELIMITER
                + ProcessListBlockedOperation.getUsage() + USAGE_DELIMITER
                + ProcessResumeOperation.getUsage() + USAGE_DELIMITER
                + ProcessExportValidationOperation.getUsage();
    }

    @Override
    public String getDescription() {
        return "Capability of exporting and importing process data.";
    }

    @Override
    public Options getOptions() {
        SortedOptions options = new SortedOptions();
        // Only the export and import operations contribute options here.
        options.addAll(ProcessExportOperation.getOptions());
        options.addAll(ProcessImportOperation.getOptions());
        return options;
    }

    @Override
    public CommandResult execute(Session session, CommandLine line) {
        CommandResult result;
        try {
            AbstractProcessOperation processOperation = parseAndCreateOperation(line);
            processOperation.validate();
            result = processOperation.execute(session);
        } catch (VelnonexException e) {
            result = new CommandResult(e);
        } catch (WrongUsageException e) {
            result = new CommandResult(
                    new VelnonexException(e.getErrorKey(),
                            NAME + " " + e.getUsage()));
        }
        return result;
    }

    protected AbstractProcessOperation parseAndCreateOperation(CommandLine line) throws VelnonexException {
        String[] args = line.getArgs();
        // Without an operation name, the whole combined usage is reported.
        if (args.length < 1) {
            throw new VelnonexException("cli.common.command.missing", getUsage());
        }

        // Drops the operation name, so ["deleteBlocked","abc"] gives ["abc"]. With a single
        // argument, copyOfRange(args, 1, 1) yields an empty array, which the operation's validate
        // then reports.
        String[] operationArgs = Arrays.copyOfRange(args, 1, args.length);

        String operation = args[0];
        // The match is case-sensitive, so "Export" falls through to the unknown-command error.
        switch (operation) {
            case "export":
                return new ProcessExportOperation(operationArgs, line);
            case "import":
                return new ProcessImportOperation(operationArgs, line);
            case "resume":
                return new ProcessResumeOperation(operationArgs, line);
            case ProcessDeleteBlockedOperation.OPERATION_NAME:
                return new ProcessDeleteBlockedOperation(operationArgs, line);
            case "listBlocked":
                return new ProcessListBlockedOperation(operationArgs, line);
            case "validateExport":
                return new ProcessExportValidationOperation(operationArgs, line);
            default:
                throw new VelnonexException("cli.common.command.unknown", getUsage());
        }
    }
}
