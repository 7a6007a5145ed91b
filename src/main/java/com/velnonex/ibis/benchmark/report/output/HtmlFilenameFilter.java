/*
 * Filename filter that accepts names ending in ".html", except two fixed file names.
 */
package com.velnonex.ibis.benchmark.report.output;

import java.io.File;
import java.io.FilenameFilter;

public class HtmlFilenameFilter implements FilenameFilter {

	private static final String FILE_EXTENSION_HTML = ".html";

	/**
	 * Compared case-insensitively, so "INDEX.HTML" is also excluded.
	 */
	private final String[] ignoredFileNames = { "index.html", "benchmarkReport.xml.html" };

	@Override
	public boolean accept(final File dir, final String name) {
		return isHtmlFile(name) && notIgnoredFileName(name);
	}

	private boolean notIgnoredFileName(final String fileName) {
		for (final String ignoredFileName : ignoredFileNames) {
			if (ignoredFileName.equalsIgnoreCase(fileName)) {
				return false;
			}
		}
		return true;
	}

	private boolean isHtmlFile(final String fileName) {
		// Case-sensitive, so "page.HTML" is rejected.
		return fileName.endsWith(FILE_EXTENSION_HTML);
	}
}
