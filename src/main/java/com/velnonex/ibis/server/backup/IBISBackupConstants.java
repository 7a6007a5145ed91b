package com.velnonex.ibis.server.backup;

public class IBISBackupConstants {

	public static final String REPO_NODE_NAME_GLOBAL = "Global";

	/**
	 * Both version limits are plain strings that share the value "7.2" but are separate constants,
	 * so each can be changed on its own.
	 */
	public static final String MINIMUM_VERSION_SUPPORTED_IN_MIGRATION = "7.2";

	public static final String MINIMUM_VERSION_SUPPORTING_VERSION_INFO_IN_USER_BACKUP_FILES = "7.2";

	/**
	 * The name of the configuration directory
	 */
	public static final String BACKUP_EXPORTED_CONF_DIR = "conf";

	/**
	 * the deploy dir
	 */
	public static final String BACKUP_EXPORTED_DEPLOY_DIR_NAME = "deploy";

	/**
	 * The name of the log directory to be archived
	 */
	public static final String BACKUP_EXPORTED_LOG_DIR = "log";

	/**
	 * The name of the AS4 directory to be archived
	 */
	public static final String BACKUP_EXPORTED_AS4_DIR = "__AS4";

	/**
	 * The name of the waiting directory to be archived
	 */
	public static final String WAITING_DIR_NAME = "work";

	/**
	 * Property holding the unique operation id
	 */
	public static final String PROPERTY_OPERATION_ID = "operationId";

	/**
	 * The property holding the version of the source.
	 */
	public static final String PROPERTY_VERSION = "sourceVersion";
}
