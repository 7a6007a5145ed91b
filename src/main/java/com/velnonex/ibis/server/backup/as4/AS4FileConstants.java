/*
 * Holds names shared by AS4 backup and restore: the "__AS4" archive directory, the XML suffixes,
 * and the AS4 configuration file and folder names.
 */
package com.velnonex.ibis.server.backup.as4;

public class AS4FileConstants {

	public static final String BACKUP_AS4_DIRECTORY_NAME = "__AS4";

	public static final String XML_SUFFIX = "xml";
	public static final String DOT_XML_SUFFIX = "." + XML_SUFFIX;

	public static final String AS4_CONFIGURATION_FILE = "as4-gateway.xml";
	public static final String AS4_FOLDER = "as4";

}
