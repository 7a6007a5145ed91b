/*
 * Registers the "validateMigrationBackup" CLI command and hands the work to
 * MigrationBackupValidation. It builds that operation from the positional arguments and calls
 * validate, then execute, in that order. Both exception kinds are turned into a CommandResult. For
 * usage errors the message key is kept and the command name is put in front of the usage text.
 */
package com.velnonex.ibis.cli.cmds.migration;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.WrongUsageException;
import com.velnonex.ibis.utils.VelnonexException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class ValidateBackupCommand implements Command {

    protected static final String COMMAND_NAME = "validateMigrationBackup";

    @Override
    public String getName() {
        return COMMAND_NAME;
    }

    @Override
    public String getUsage() {
        return MigrationBackupValidation.getUsage();
    }

    @Override
    public String getDescription() {
        return "Validate of backup Archive before migration.";
    }

    @Override
    public Options getOptions() {
            return new Options();
    }

    @Override
    public CommandResult execute(Session session, CommandLine line) {
        CommandResult result;
        try {
            String[] args = line.getArgs();
            // With no arguments the command fails here with command.missing, so the
            // argument.missing check in MigrationBackupValidation.validate is not reached for this
            // case.
            if (args.length < 1) {
                throw new VelnonexException("cli.common.command.missing",
                        getUsage());
            }
            MigrationBackupValidation validation = new MigrationBackupValidation(args, line);
            validation.validate();
            // execute relies on the file path that validate just stored.
            result = validation.execute(session);
        } catch (VelnonexException e) {
            result = new CommandResult(e);
        } catch (WrongUsageException e) {
            // Prefixes the command name. For example, usage "filepath" becomes
            // "validateMigrationBackup filepath".
            result = new CommandResult(
                    new VelnonexException(e.getErrorKey(),
                            COMMAND_NAME + " " + e.getUsage()));
        }
        return result;
    }
}
