/*
 * Accepts regular files named by a prefix plus ".xml", or by that form followed by a version
 * suffix beginning ".@@@.". The file name is lowercased before matching, but the prefix is not, so
 * only a lowercase prefix can match.
 */
package com.velnonex.ibis.server.backup.utils.filefilter;

import java.io.File;
import java.io.FilenameFilter;

public class XmlWithVersionFileFilter implements FilenameFilter {

	private static final String DOT_XML = ".xml";
	private static final String DOT_ATATAT_DOT = ".@@@.";
	
	private String prefix;

	public XmlWithVersionFileFilter(final String prefix) {
		this.prefix = prefix;
	}

	@Override
	public boolean accept(File dir, String name) {
		File file = new File(dir, name);
		if( file.isFile() ) {
			String filename = name.toLowerCase();
			int lastDotXml = filename.lastIndexOf(DOT_XML);
			// With prefix "user": "user.xml.@@@.3" has its last ".xml" at index 4, which equals
			// the prefix length. Its remainder ".@@@.3" is accepted, while "user2.xml" puts ".xml"
			// at index 5 and is rejected.
			if (filename.startsWith(prefix)
					&& lastDotXml != -1
					&& prefix.length() == lastDotXml) {
				boolean endsWithDotXml = filename.endsWith(DOT_XML);
				if (endsWithDotXml) {
					return true;
				}
				final String versionExt = filename.substring(lastDotXml
						+ DOT_XML.length());
				if (versionExt.startsWith(DOT_ATATAT_DOT)) {
					return true;
				}
			}
		}
		return false;
	}
}
