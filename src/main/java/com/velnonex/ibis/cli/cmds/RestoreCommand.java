/*
 * Implements the CLI restore command, which uploads a backup file to the repository. execute
 * checks the input file first, then requires the restoreRepository flag and calls
 * restoreRepository. That method gets an upload thread from RepositoryClient, runs it to
 * completion and rethrows any exception the thread recorded. Every failure, including a bad file,
 * becomes an error CommandResult.
 */
package com.velnonex.ibis.cli.cmds;

import com.velnonex.ibis.cli.Command;
import com.velnonex.ibis.cli.CommandResult;
import com.velnonex.ibis.cli.Session;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadThread;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class RestoreCommand implements Command
{
	public static final String OPT_RESTORE_REPOSITORY = "restoreRepository";
	public static final String OPT_RESTORE_FILE = "restoreFile";

	public String getName() {
		return "restore";
	}

	public String getUsage() {
		return "[OPTIONS]";
	}

	public String getDescription() {
		return "Restore repository data from a backup file";
	}

	public Options getOptions() {
		Options opts = new Options();
		opts.addOption(null, OPT_RESTORE_REPOSITORY, false, "Restore repository data from backup file");
		opts.addOption(null, OPT_RESTORE_FILE, true, "Input file for restore");
		return opts;
	}
	
	public CommandResult execute(Session session, CommandLine line) {
    	
    	CommandResult res = null;
        try {
        	  CommandUtils.debugLineOptions(line.getOptions());

              // check options
        	  File inputFile = checkFile(line.getOptionValue(OPT_RESTORE_FILE));

              if (line.hasOption(OPT_RESTORE_REPOSITORY)) {
            	  restoreRepository(session, inputFile);
              } else {
            	  throw new Exception("Missing restore option.");
              }
              res = new CommandResult("OK");
        } catch (Exception ex) {
        	res = new CommandResult(ex);
        }
		return res;
	}

	private void restoreRepository(Session session, File inputFile) throws Exception, VelnonexException, InterruptedException {
		RepositoryClient client = new RepositoryClient(session.getIBISClient(), session.getUser(), session.getClientUID(), session.getUsedAdditionalUserGroup());
		MultipartUploadThread dlThread = client.restoreRepository(new FileInputStream(inputFile));
		// join blocks until the upload ends, so OK is reported only after the thread finishes.
		// Without it, execute would return while the upload still runs.
		dlThread.start();
		dlThread.join();
		// An exception inside the thread cannot reach this caller directly, so the one it stored
		// is fetched and rethrown here.
		Exception ex = dlThread.getException();
		if (ex != null) {
			throw ex;
		}
	}
	
	private File checkFile(String inputFile) throws IOException {
		if (StringUtil.isNotSet(inputFile)) {
			throw new IOException("Missing input file name.");
		}
		File res = new File(inputFile);
		// A directory or a missing path is refused here, before any stream is opened on it.
		if (res.isDirectory() || !res.exists()) {
			throw new IOException("Input file does not exist or denotes a directory.");
		}
		return res;
	}

}
