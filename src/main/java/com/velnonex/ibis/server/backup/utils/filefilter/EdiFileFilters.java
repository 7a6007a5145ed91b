/*
 * Provides a filename filter that accepts regular files except a fixed set of EDI enveloper and
 * message metadata files. The names are compared without regard to case.
 */
package com.velnonex.ibis.server.backup.utils.filefilter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class EdiFileFilters {

	public static final FilenameFilter ALL_RULES_WITHOUT_METADATA_FILES = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String fileName) {
			// Directories and names that do not exist fail the isFile check and are rejected.
			File ruleFile = new File(dir, fileName);
			boolean isNotAFile = !ruleFile.isFile();
			if (isNotAFile) {
				return false;
			}
			List<String> metaDataFileNames = getMetaDataFileNames();
			// For example, "edifact-enveloper.xml" becomes "EDIFACT-ENVELOPER.XML", is found in
			// the list, and is rejected.
			boolean metaDataFound = metaDataFileNames.contains(fileName
					.toUpperCase());
			if (metaDataFound) {
				return false;
			}

			return true;
		}

		// upper case names, compared with the upper case file name
		private List<String> getMetaDataFileNames() {
			// The list is rebuilt on every call to accept.
			List<String> metaDataFileNames = new ArrayList<String>();
			metaDataFileNames.add("EDIFACT-ENVELOPER.XML");
			metaDataFileNames.add("DATANORM-ENVELOPER.XML");
			metaDataFileNames.add("EDIFACT-CONTRL-3.2.XML");
			metaDataFileNames.add("EDIGAS-MESSAGES.XML");
			metaDataFileNames.add("EDIGAS-SUBSETS.XML");
			metaDataFileNames.add("HL7-ENVELOPER.XML");
			metaDataFileNames.add("X12-ENVELOPER.XML");

			return metaDataFileNames;

		}
	};

}
