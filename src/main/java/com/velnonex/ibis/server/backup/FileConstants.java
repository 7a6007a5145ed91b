package com.velnonex.ibis.server.backup;

/**
 * Holds names only. From the concatenations, DOT_WFSP is ".wfsp", VERSION_XML_FILE_NAME is
 * "version.xml" and TUTORIAL_USER_GROUP_IMPORTED is "tutorial.usergroup.zip.imported".
 */
public final class FileConstants {

	private FileConstants() {

	}

	public static final String ATATAT = "@@@";

	public static final String WFSP = "wfsp";
	public static final String WFSP_DIR_NAME = WFSP;
	public static final String DOT_WFSP = "." + WFSP;
	public static final String DOT_XML = ".xml";
	public static final String VERSION_XML_FILE_NAME = "version" + DOT_XML;
	public static final String VERSION_DATA_FILE_NAME = "version_data";

	public static final String IBIS_LIB_DIR_NAME = "lib";
	public static final String IBIS_SYSTEM_LIB_DIR_NAME = "system";

	public static final String TUTORIAL_USER_GROUP = "tutorial.usergroup.zip";
	public static final String DOT_IMPORTED = ".imported";
	public static final String TUTORIAL_USER_GROUP_IMPORTED = TUTORIAL_USER_GROUP + DOT_IMPORTED;

	public static final int MAXIMUM_FILE_COUNT_IN_DIR = 3000;

	/**
	 * Keeping the time offset to 24 hours.
	 */
	public static final long BACKUP_KEEP_TIME_OFFSET = 24L * 60L * 60L * 1000L;

	public static final String ARCHIVE_INFO_PROPERTIES = "archive.properties";

	/**
	 * The name of the backup info file
	 */
	public static final String BACKUP_FILE_NAME = "backup.info";

	/**
	 * The name of the file in which all admin entities will be exported.
	 */
	public static final String BACKUP_EXPORTED_ADMIN_ENTITIES_INFOFILE = "adminEntities.txt";

	/**
	 * The extension of XSD files
	 */
	public static final String DOT_XSD = ".xsd";

	/**
	 * The name of the portal backup zip file to be added in to backup zip file
	 */
	public static final String BACKUP_EXPORTED_PORTAL_BACKUP_ZIP = "portalBackup.zip";

}
