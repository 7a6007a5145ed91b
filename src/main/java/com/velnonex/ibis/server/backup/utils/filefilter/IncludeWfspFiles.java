/*
 * Provides a shared commons-io filter that selects workflow files ending in ".wfsp".
 */
package com.velnonex.ibis.server.backup.utils.filefilter;

import java.io.File;

import org.apache.commons.io.filefilter.IOFileFilter;

public class IncludeWfspFiles {

	public static final IOFileFilter INSTANCE = new IOFileFilter() {
		
		@Override
		public boolean accept(File file) {
			// This check needs a regular file and ignores case, so "A.WFSP" passes.
			return file.isFile() && IncludeWfspFiles.isWfsp(file.getName());
		}

		@Override
		public boolean accept(File file, String name) {
			// This check is case-sensitive and does not test the file system, so "A.WFSP" fails
			// here.
			return name.endsWith(".wfsp");
		}
	};

	private static boolean isWfsp(String fileName) {
		return fileName.toUpperCase().endsWith(".WFSP");
	}
}
