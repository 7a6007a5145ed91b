/*
 * Holds one shared filter instance as a lambda.
 */
package com.velnonex.ibis.server.backup.utils.filefilter;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the CSV and ZIP files of a directory.
 */
public class IncludeCsvAndZipFileFilter {

	public static final FileFilter INSTANCE = file -> {
		// Lower-casing first makes the suffix test ignore case, so DATA.CSV and a.Zip pass;
		// directories never pass.
		String name = file.getName().toLowerCase();
		return file.isFile() && (name.endsWith(".csv") || name.endsWith(".zip"));
	};
}
