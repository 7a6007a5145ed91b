/*
 * Blocks the caller for up to one second while Commons IO polls for a given file or directory to
 * exist.
 */
package com.velnonex.ibis.server.io;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class FileSystem {

	private static final int FILE_EXISTS_CHECK_TIMEOUT_IN_SECONDS = 1;

	public static void waitForFileExistsWithTimeout(File file) {
		FileUtils.waitFor(file, FILE_EXISTS_CHECK_TIMEOUT_IN_SECONDS);
	}

}
