/*
 * Online backup variant whose offline backup entry point does nothing and just returns the current
 * time in milliseconds.
 */
package com.velnonex.ibis.server.backup;

import java.io.File;

import org.apache.commons.cli.CommandLine;

public class OnlineBackup extends IBISBackup{

	@Override
	public long performOfflineBackup(CommandLine line, String[] logFiles, File myRoot, String userName) throws Exception {
		// Not interested here.
		return System.currentTimeMillis();
	}

}
