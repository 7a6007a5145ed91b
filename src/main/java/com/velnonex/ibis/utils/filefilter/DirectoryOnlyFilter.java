/*
 * File filter that passes only directories, so regular files and missing paths are rejected; use
 * the FILTER singleton.
 */
package com.velnonex.ibis.utils.filefilter;

import java.io.File;
import java.io.FileFilter;

public class DirectoryOnlyFilter implements FileFilter {

	public static final DirectoryOnlyFilter FILTER = new DirectoryOnlyFilter();

	private DirectoryOnlyFilter() {}

	@Override
	public boolean accept(File file) {
		return file.isDirectory();
	}

}
