/*
 * Shared commons-io filter that accepts regular files whose names end in .xml, in any case.
 */
package com.velnonex.ibis.server.backup.utils.filefilter;

import java.io.File;

import org.apache.commons.io.filefilter.IOFileFilter;

/**
 * Accepts the XML files of a directory.
 */
public class IncludeXmlFiles {

	public static final IOFileFilter INSTANCE = new IOFileFilter() {

		@Override
		public boolean accept(File file) {
			// The File form adds the regular-file test; the name form alone would also accept a
			// directory named x.xml.
			return file.isFile() && accept(file.getParentFile(), file.getName());
		}

		@Override
		public boolean accept(File dir, String name) {
			return name.toLowerCase().endsWith(".xml");
		}
	};
}
