/*
 * Operation "process deleteBlocked <operationId>". validate requires exactly one non-blank
 * argument, parses it as a UUID into operationId and rejects any option. execute then asks the
 * runtime data SOAP client to delete the blocked processes for that id. Success and failure both
 * return a CommandResult naming the id, and on failure the client's exception is wrapped.
 */
package com.velnonex.ibis.cli.cmds.process;

import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.WrongUsageException;
import com.velnonex.ibis.client.RuntimeDataSoapClient;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.UUID;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.StringUtils;

public class ProcessDeleteBlockedOperation extends AbstractProcessOperation {

    protected static final String OPERATION_NAME = "deleteBlocked";
    protected static final String ARGUMENT_OPERATION_ID = "operationId";

    private final String[] operationArgs;
    private final CommandLine line;
    /**
     * Set by validate and read by execute, so the two must run in that order.
     */
    private UUID operationId;

    public ProcessDeleteBlockedOperation(String[] operationArgs, CommandLine line) {
        this.operationArgs = operationArgs;
        this.line = line;
    }

    @Override
    public void validate() throws WrongUsageException, VelnonexException {
        if (operationArgs.length == 0) {
            throw new WrongUsageException("cli.common.argument.missing", getUsage());
        }
        if (operationArgs.length > 1) {
            throw new WrongUsageException("cli.common.argument.unknown", getUsage());
        }
        String idArgument = operationArgs[0].trim();
        if (StringUtils.isBlank(idArgument)) {
            throw new WrongUsageException("cli.common.argument.missing", getUsage());
        }
        try {
            // Expects the standard UUID text form, e.g. 123e4567-e89b-12d3-a456-426614174000.
            // Malformed text becomes an VelnonexException carrying the parse message, so no usage
            // line is appended.
            operationId = UUID.fromString(idArgument);
        } catch (IllegalArgumentException e) {
            throw new VelnonexException(e.getMessage());
        }

        // Options are checked after the argument, so when both the UUID and an option are wrong,
        // the UUID error is the one reported.
        if (line.getOptions().length != 0) {
            throw new VelnonexException("cli.common.option.invalid", line.getOptions()[0].getLongOpt());
        }
    }

    @Override
    public CommandResult execute(Session session) {
        // A new client is built for each call from the session's user.
        RuntimeDataSoapClient client = getRuntimeDataClient(session);
        CommandResult result;
        try {
            client.deleteBlockedProcesses(operationId);
            result = getSuccessResult(operationId);
        } catch (VelnonexException e) {
            result = getErrorResult(operationId, e);
        }
        return result;
    }

    private CommandResult getErrorResult(UUID operationId, VelnonexException e) {
        String errorMessage = "Deleting blocked processes failed for operation id: " + operationId;
        // Keeps the client's exception as the cause under a message that names the id.
        VelnonexException wrappedException = new VelnonexException(errorMessage, e);
        return new CommandResult(wrappedException);
    }

    private CommandResult getSuccessResult(UUID operationId) {
        return new CommandResult("OK", "Deleting blocked processes successful for operation id: " + operationId);
    }

    public static String getUsage() {
        // Gives "deleteBlocked operationId"; ProcessCommand adds "process " in front when
        // reporting usage errors.
        return OPERATION_NAME + " " + ARGUMENT_OPERATION_ID;
    }
}
