/*
 * Accepts an entry only if it is an existing directory; files and missing paths are rejected.
 */
package com.velnonex.ibis.server.backup.utils.filefilter;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the sub directories of a directory.
 */
public class SubDirectoriesFilter implements FileFilter {

	@Override
	public boolean accept(File file) {
		return file.isDirectory();
	}
}
