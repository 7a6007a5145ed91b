/*
 * Provides helpers for AS4 backup and restore: one tests whether a reference's type name ends in
 * "xml" in any letter case, and the other wraps text in double quotes for log messages.
 */
package com.velnonex.ibis.server.backup.as4;

import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;

import org.apache.commons.lang3.StringUtils;

public class AS4BackupRestoreUtils {

	static boolean isXmlFile(RepositoryReferenceInfo reference) {
		
		// A null reference, a null type or a blank type name counts as not XML.
		if( reference == null || reference.getType() == null || StringUtils.isBlank(reference.getType().name()))
			return false;
		
		return reference.getType().name()
				.toLowerCase().endsWith(AS4FileConstants.XML_SUFFIX);
	}

	static String quoted(final String inner) {
		return "\"" + inner + "\"";
	}

}
