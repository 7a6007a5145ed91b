/*
 * Holds the fixed strings of the database object plug-in: the repository folder and file names of
 * its configuration templates, the display name of the plug-in, and the keys under which
 * connector, database connection, pooling and alias settings are stored. The class is final and
 * has only static final String fields, so the values are compile-time constants inlined into
 * callers, and a change needs those callers rebuilt.
 */
package com.velnonex.ibis.plugins.dbobject;

/**
 * This class delivers the plugin's constants
 * 
 * 
 * 
 */
public final class DBOConstants {

	/**
	 * Folder prefix ending in a slash, so a template name such as DEFAULT_CONFIGFILE_Oracle can be
	 * appended directly to form a full repository location.
	 */
	public static final String DEFAULT_CONFIGFILE_PATH = "inubitrepository:///Global/System/Mapping Templates/Database Object Connector/Configuration Templates/";
	public static final String DEFAULT_CONFIGFILE_Oracle = "DBO_config_template_Oracle.xml";
	public static final String DEFAULT_CONFIGFILE_MySQL = "DBO_config_template_MySQL5.1.xml";
	
	/**
	 * Returned by DBObjectConnectorClient.getPluginName, so this is the name the plug-in is shown
	 * under, and changing it changes that name.
	 */
	public static final String DBO_CONNECTOR_PLUGINNAME = "Database Object Connector";
	
	//general connector properties
	public static final String PROPERTY_KEY_PLUIGINID = "Plug-inID";
    /**
     * Property keys are matched as exact, case-sensitive strings; the mixed capitalisation, as in
     * "Plug-inID" and "Password", must stay as it is, or settings already stored under these keys
     * will no longer be found.
     */
    public static final String PROPERTY_KEY_CONFIG = "config";
    public static final String PROPERTY_KEY_USE_EXTERNAL_CONFIG_FILE = "useExternalConfigFile";
    public static final String PROPERTY_KEY_CONFIGDOCUMENT = "internalConfigDocument";
    public static final String PROPERTY_KEY_ARCHIVEMODE = "ArchiveProcessingMode";
    public static final String PROPERTY_KEY_ARCHIVEMODE_DELETE_OLDER_THAN = "DeleteArchivedEventsOlderThanDays";
    public static final String PROPERTY_KEY_LISTENER_MAX_FILE_NUMBERS = "MaxFileNumbers";
    public static final String PROPERTY_KEY_EVENT_LISTENER_EVENT_TABLE = "EventTable";
    public static final String PROPERTY_KEY_EVENT_LISTENER_ARCHIVE_EVENT_TABLE = "ArchiveEventTable";

    //database connection properties
    public static final String PROPERTY_KEY_DBURL="dbURL";
    public static final String PROPERTY_KEY_DBDRIVERCLASS="driverClass";
    public static final String PROPERTY_KEY_DBUSERNAME="user";
    public static final String PROPERTY_KEY_DBPASSWORD="Password";
    public static final String PROPERTY_KEY_AUTOCOMMIT="autoCommit";

    public static final String PROPERTY_KEY_CONNECTIONPOOLING="connectionPooling";

    /**
     * Pool settings share the "pool." prefix, which keeps them in their own namespace apart from
     * the plain connection keys above.
     */
    public static final String PROPERTY_KEY_DBPOOL_MAXACTIVE="pool.maxActive";
	public static final String PROPERTY_KEY_DBPOOL_MAXIDLE="pool.maxIdle";
	public static final String PROPERTY_KEY_DBPOOL_MINIDLE="pool.minIdle";
         public static final String PROPERTY_KEY_DBPOOL_MAXWAIT="pool.maxWait";
         public static final String PROPERTY_KEY_DBPOOL_MAXAGE="pool.maxAge";
         public static final String PROPERTY_KEY_DBPOOL_MINEVICTABLEIDLETIMEMILLIS="pool.minEvictableIdleTimeMillis";
         public static final String PROPERTY_KEY_DBPOOL_TIMEBETWEENEVICTIONRUNSMILLIS="pool.timeBetweenEvictionRunsMillis";

         public static final String PROPERTY_KEY_DBPOOL_TESTONBORROW = "pool.testOnBorrow";
         public static final String PROPERTY_KEY_DBPOOL_TESTONRETURN = "pool.testOnReturn";
         public static final String PROPERTY_KEY_DBPOOL_TESTWHILEIDLE = "pool.testWhileIdle";
         public static final String PROPERTY_KEY_DBPOOL_TESTONCONNECT = "pool.testOnConnect";

         public static final String PROPERTY_KEY_DBPOOL_VALIDATIONQUERY="pool.validationQuery";
         public static final String PROPERTY_KEY_DBPOOL_VALIDATIONINTERVAL="pool.validationInterval";
         public static final String PROPERTY_KEY_DBPOOL_VALIDATIONQUERYTIMEOUT="pool.validationQueryTimeout";

         public static final String PROPERTY_KEY_DBPOOL_JMXENABLED="pool.jmxEnabled";



    public static final String PROPERTY_KEY_ALIAS="Alias";
    public static final String PROPERTY_KEY_IS_ALIAS_SELECTED="IsAliasSelected";

    


}
