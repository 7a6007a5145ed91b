/*
 * File filter that passes only normal files, so directories and missing paths are dropped; use the
 * FILTER singleton.
 */
package com.velnonex.ibis.utils.filefilter;

import java.io.File;
import java.io.FileFilter;

public class FileOnlyFilter implements FileFilter {

	public static final FileOnlyFilter FILTER = new FileOnlyFilter();
	
	private FileOnlyFilter() {}
	
	@Override
	public boolean accept(File file) {
		return file.isFile();
	}

}
