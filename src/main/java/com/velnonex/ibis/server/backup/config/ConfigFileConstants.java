/*
 * Holds only string constants: the names of files and directories that backup and restore look
 * for. The private constructor keeps the class from being created. Public names can be read from
 * any package. The protected ones serve classes in this package, such as ConfigReader and
 * ConfigDirectoryStructure. Several names are built from others, so renaming a base name also
 * renames what is derived from it.
 */
package com.velnonex.ibis.server.backup.config;

/**
 * Constants for file and directory names which are important for backup and restore.
 * If a new file or a new directory in needed in a backup please add the constant
 * here and make sure that logic for backup and restore exists.
 */
public class ConfigFileConstants {

    private ConfigFileConstants() {}

    /**
     * Subdirectory name used both under an installation root and inside an unpacked backup to hold
     * the XML configuration files.
     */
    public static final String CONFIG_DIR_NAME = "conf";

    protected static final String IBIS_XML_FILE_NAME = "ibis.xml";
    protected static final String IBIS_CONFIG_XML_FILE_NAME = "ibis_config.xml";
    protected static final String PASSWORD_MANAGER_XML_FILE_NAME = "password_manager.xml";
    protected static final String LICENSE_XML_FILE_NAME = "license.xml";
    /**
     * Built by adding a suffix, so this is license.xml.imported, and it follows any change to
     * LICENSE_XML_FILE_NAME.
     */
    protected static final String LICENSE_XML_IMPORTED_FILE_NAME = LICENSE_XML_FILE_NAME + ".imported";

    protected static final String PLUGIN_XML_FILE_NAME = "plugin.xml";
    protected static final String PROFILE_XML_FILE_NAME = "profile.xml";
    /**
     * The .bak names end in the suffix that ConfigReader's filename filter rejects when it lists
     * application profiles.
     */
    protected static final String PROFILE_XML_BAK_FILE_NAME = PROFILE_XML_FILE_NAME + ".bak";
    protected static final String PLUGIN_XML_BAK_FILE_NAME = PLUGIN_XML_FILE_NAME + ".bak";

    /**
     * Public, unlike most XML names here, so code outside this package can refer to it.
     */
    public static final String LOGS_DB_CONFIG_XML_FILE_NAME = "logsDBConfig.xml";
    protected static final String TASK_DB_CONFIG_XML_FILE_NAME = "tasksDBConfig.xml";
    protected static final String REPOSITORY_CONFIG_XML_FILE_NAME = "repository.xml";

    /**
     * Directory inside conf whose files ConfigReader loads one by one as application profiles,
     * keyed by file name.
     */
    protected static final String APPLICATION_PROFILES_DIR_NAME = "app";
    protected static final String TOOLS_PROFILE_FILE_NAME = "tool_profiles.xml";

    protected static final String PROCESS_ID_FILE_NAME = "ibis_id.xml";
    protected static final String SEQUENCE_ID_FILE_NAME = "ibis_sequenceId.xml";

    public static final String AUTOIMPORT_DIR_NAME = "autoimport";
    public static final String BIN_DIR_NAME = "bin";
    public static final String DEPLOY_DIR_NAME = "deploy";
    public static final String EDI_DIR_NAME = "edi";
    public static final String FLATFILE_DIR_NAME = "flatfile";
    public static final String FORM_DIR_NAME = "form";
    public static final String IMAGES_DIR_NAME = "images";
    public static final String ERRONEOUS_LOG_DIR_NAME = "log";
    public static final String PORTAL_DIR_NAME = "portal";
    public static final String REPORT_DIR_NAME = "report";
    public static final String ROSETTANET_DIR_NAME = "rosettanet";
    public static final String TABLES_DIR_NAME = "tables";
    public static final String REMOTE_CONNECTOR_DIR_NAME = "remote_connector";
    public static final String DOCUMENTATION = "documentation";
    public static final String CLUSTER_MANAGER = "clustermanager";

    /**
     * The AS4 names are public, so code outside this package can locate the as4 directory and its
     * gateway and logging files.
     */
    public static final String AS4_DIR_NAME = "as4";
    public static final String AS4_GT_CONFIG_FILE_NAME = "as4-gateway.xml";
    public static final String AS4_GT_LOG_CONFIG_FILE_NAME = "log4j.xml";
    public static final String AS4_GT_LOG_CONFIG_PORP_FILE_NAME = "log4j2.properties";

}
