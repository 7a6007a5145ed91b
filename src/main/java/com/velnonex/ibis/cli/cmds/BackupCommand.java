/*
 * Implements the "backup" command; the only kind handled is a full repository backup written to a
 * local file. execute first validates the --backupFile value and then requires --backupRepository.
 * backupRepository builds a RepositoryClient from the session's client, user, client id and
 * additional user group, runs its multipart download thread to completion and rethrows any
 * exception the thread recorded. Every failure, validation included, becomes an error result.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.utils.io.MultipartDownloadThread;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class BackupCommand implements Command {

    /**
     * Both are long option names; getOptions registers them without short forms.
     */
    public static final String OPT_BACKUP_FILE = "backupFile";
    public static final String OPT_BACKUP_REPOSITORY = "backupRepository";

    @Override
    public String getName() {
        return "backup";
    }

    @Override
    public String getUsage() {
        return "[OPTIONS]";
    }

    @Override
    public String getDescription() {
        return "Capability to backup server resources such as repository data";
    }

    @Override
    public Options getOptions() {
        Options opts = new Options();
        opts.addOption(null, OPT_BACKUP_REPOSITORY, false, "Backup the whole repository");
        opts.addOption(null, OPT_BACKUP_FILE, true, "Output file for backup");
        return opts;
    }

    @Override
    public CommandResult execute(Session session, CommandLine line) {
        CommandResult res;
        try {
            CommandUtils.debugLineOptions(line.getOptions());
            // The file is checked before the backup kind, so a missing or directory path is
            // reported even when --backupRepository is absent.
            File outputFile = checkFile(line.getOptionValue(OPT_BACKUP_FILE));
            if (line.hasOption(OPT_BACKUP_REPOSITORY)) {
                backupRepository(session, outputFile);
            } else {
                // Without --backupRepository nothing is downloaded and the error result says a
                // backup option is missing.
                throw new Exception("Missing backup option.");
            }
            res = new CommandResult("OK");
        } catch (Exception ex) {
            res = new CommandResult(ex);
        }
        return res;
    }

    private void backupRepository(Session session, File outputFile) throws Exception, VelnonexException, InterruptedException {
        RepositoryClient client = new RepositoryClient(session.getIBISClient(), session.getUser(), session.getClientUID(), session.getUsedAdditionalUserGroup());
        MultipartDownloadThread dlThread = client.backupRepository(outputFile);
        dlThread.start();
        // join waits for the download to end, so getException reflects the final outcome.
        dlThread.join();
        Exception ex = dlThread.getException();
        if (ex != null) {
            // Rethrown so that execute turns the thread's failure into the error result.
            throw ex;
        }
    }

    private File checkFile(String outputFile) throws IOException {
        // A name that StringUtil.isNotSet rejects stops the backup before any download starts.
        if (StringUtil.isNotSet(outputFile)) {
            throw new IOException("Missing output file name.");
        }
        File res = new File(outputFile);
        // Only an existing directory is rejected; the path need not exist, and an existing regular
        // file is accepted.
        if (res.isDirectory()) {
            throw new IOException("Output file name denotes a directory.");
        }
        return res;
    }

}
