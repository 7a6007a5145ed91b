/*
 * Validates one backup archive named on the command line and turns the validator's findings into a
 * console report. validate() must run before execute(): it requires exactly one non-blank argument
 * and no options, and stores the trimmed path in filePath, which execute() then reads. execute()
 * checks that the path names a readable regular file and passes it to MigrationBackupValidator
 * with a "temp" directory beside it. It then formats the returned errors, warnings and source
 * version. Failures from the checks or from validation come back as an error CommandResult instead
 * of being thrown.
 */
package com.velnonex.ibis.cli.cmds.migration;

import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.cli.SortedOptions;
import com.velnonex.ibis.cli.WrongUsageException;
import com.velnonex.ibis.cli.cmds.process.AbstractProcessOperation;
import com.velnonex.ibis.server.backup.validation.MigrationBackupValidator;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang3.StringUtils;

/**
 * Takes the filePath of a backup zip file as its single argument. The archive is
 * extracted for validation into a "temp" folder next to the archive.
 */
public class MigrationBackupValidation extends AbstractProcessOperation {

    /**
     * Name of the sole positional argument, and also the whole usage string that getUsage returns.
     */
    protected static final String ARGUMENT_FILENAME = "filepath";
    /**
     * Only validate() assigns this, so execute() depends on validate() having run first.
     */
    private String filePath;
    private final String[] operationArgs;
    private final CommandLine line;
    /**
     * Holds the validator's response so execute can format it after the try block has finished.
     */
    MigrationBackupValidationResponse responseData;

    public MigrationBackupValidation(String[] operationArgs, CommandLine line) {
        this.operationArgs = operationArgs;
        this.line = line;
    }

    @Override
    public CommandResult execute(Session session) {

        try {
            File archiveFile = new File(filePath);
            //check that the archive is a readable file
            if(!archiveFile.canRead() || !archiveFile.isFile()){
                throw new VelnonexException("BackupValidationError");
            }

            // getAbsoluteFile comes before getParentFile so that a bare relative name still has a
            // parent. For example, "backup.zip" run from /data gives the extraction folder
            // /data/temp.
            MigrationBackupValidator migrationBackupValidator = new MigrationBackupValidator(archiveFile , new File(archiveFile.getAbsoluteFile().getParentFile(), "temp"));
            //validate the backup archive
            responseData = migrationBackupValidator.validate();
        } catch (VelnonexException | IOException e) {
            // Both key-based errors and I/O failures from the validator become a result, so
            // execute never throws these checked types.
            return new CommandResult(e);
        }

        String returnMessage = createReturnMessage(responseData);
        return new CommandResult("OK" , returnMessage);
    }

    // create return message to be printed to console for validation status
    private String createReturnMessage(MigrationBackupValidationResponse responseData) {
       StringBuilder validationError = responseData.getBackupValidationErrors();
       StringBuilder validationWarnings = responseData.getValidationWarnings();

        // Empty builders produce placeholder lines. For example, no errors and one warning "W1"
        // yields "...Validation Result:\n\nERRORS: No errors\n\nWARNINGS:\nW1".
        String errors = (validationError.length() != 0) ? "ERRORS:\n" + validationError : "\nERRORS: No errors";
        String warnings = (validationWarnings.length() != 0) ? "WARNINGS:\n" + validationWarnings : "\nWARNINGS: No warnings\n";

        return "\nSource Version: "+ responseData.getSourceVersion() +
                "\n\nValidation Result:\n" +
                errors +
                "\n\n" +
                warnings;
    }

    /**
     * Declares no options; validate rejects any parsed option.
     */
    public static SortedOptions getOptions() {
        return new SortedOptions();
    }

    public static String getUsage() {
        return ARGUMENT_FILENAME;
    }

    @Override
    public void validate() throws VelnonexException, WrongUsageException {
        // validate arguments
        if (operationArgs.length == 0) {
            throw new WrongUsageException("cli.common.argument.missing",
                    getUsage());
        }
        if (operationArgs.length > 1) {
            throw new WrongUsageException("cli.common.argument.unknown",
                    getUsage());
        }

        // Trimming first means an argument made only of spaces is treated as missing by the blank
        // check below.
        filePath = operationArgs[0].trim();
        if (StringUtils.isBlank(filePath)) {
            throw new WrongUsageException("cli.common.argument.missing",
                    getUsage());
        }

        // validate options
        if (line.getOptions().length != 0) {
            // Only the first offending option is reported, by its long name.
            throw new VelnonexException("cli.common.option.invalid",
                    line.getOptions()[0].getLongOpt());
        }
    }

}
