/*
 * File filter that accepts directories only, e.g. for File.listFiles.
 */
package com.velnonex.ibis.benchmark.report.output;

import java.io.File;
import java.io.FileFilter;

public class DirectoryFileFilter implements FileFilter {

	@Override
	public boolean accept(final File path) {
		return path.isDirectory();
	}
}
