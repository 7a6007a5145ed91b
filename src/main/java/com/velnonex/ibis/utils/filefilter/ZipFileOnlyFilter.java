/*
 * Passes regular files whose name ends in the zip extension, in any case; the isFile test matters
 * because the Swing extension filter alone accepts every directory.
 */
package com.velnonex.ibis.utils.filefilter;

import java.io.File;
import java.io.FileFilter;

import javax.swing.filechooser.FileNameExtensionFilter;

public class ZipFileOnlyFilter implements FileFilter {

	public static final ZipFileOnlyFilter FILTER = new ZipFileOnlyFilter();
	
	private ZipFileOnlyFilter() {}
	
	private final FileNameExtensionFilter zipFilter = new FileNameExtensionFilter("thisIsTheADummyDescription", "zip");
	
	@Override
	public boolean accept(File file) {
		return file.isFile() && zipFilter.accept(file);
	}

}
