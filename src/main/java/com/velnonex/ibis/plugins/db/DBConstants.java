package com.velnonex.ibis.plugins.db;

/**
 * Database connector public static final constants. 
 */
public final class DBConstants {
	
	/**
	 * USE_IS_LOG_DB and PROPERTY_KEY_USEISLOGDB hold the same string, "useISLogDB", so both
	 * constants address the same property.
	 */
	public static final String AUTO_TYPE_RECOGNITION = "autoTypeRecognition";
    public static final String CACHE_AUTO_TYPE_RECOGNITION = "cacheAutoTypeRecognition";
    public static final String STATIC_QUERY = "staticQuery";
    public static final String USE_STATIC_QUERY = "useStaticQuery";
    public static final String USE_IS_LOG_DB = "useISLogDB";
	
	// Connection properties.
	public static final String PROPERTY_KEY_DBURL = "dbURL";
	/**
	 * Key capitalisation is mixed ("Password", "Alias" and "IsAliasSelected" against "user" and
	 * "dbURL"). DBConnectionModel declares the same literals separately, so a change here must be
	 * made there too.
	 */
	public static final String PROPERTY_KEY_DBPASSWORD = "Password";
	public static final String PROPERTY_KEY_DBUSERNAME = "user";
	public static final String PROPERTY_KEY_DBDRIVERCLASS = "driverClass";
	public static final String PROPERTY_KEY_ALIAS = "Alias";
	public static final String PROPERTY_KEY_IS_ALIAS_SELECTED = "IsAliasSelected";
	public static final String PROPERTY_KEY_METADATA = "metadata";
	public static final String PROPERTY_KEY_METADATATABLES = "metadataTables";
	public static final String PROPERTY_KEY_OUTPUTCLASS = "outputClass";
	public static final String PROPERTY_KEY_AUTOCOMMIT = "autoCommit";
	public static final String PROPERTY_KEY_IGNOREERRORS = "ignoreErrors";
	public static final String PROPERTY_KEY_PROPERTIES = "dbProperties";
	public static final String PROPERTY_KEY_TRUSTSTORE = "SSLTrustStore";
	public static final String PROPERTY_KEY_TRUSTSTOREPASS = "SSLTrustStorePass";
	public static final String PROPERTY_KEY_KEYSTORE = "SSLKeyStore";
	public static final String PROPERTY_KEY_KEYSTOREPASS = "SSLKeyStorePass";
	
	public static final String PROPERTY_KEY_ENCODING = "encoding";
	public static final String PROPERTY_KEY_TRIMOUTPUTVALUE = "trimOutputValue";
	public static final String PROPERTY_KEY_TRIMQUERYVALUE = "trimQueryValue";
	
	public static final String QUOTATION_TOKEN = "quotationToken";
	public static final String ENCLOSURE_TOKEN = "enclosureToken";
	public static final String ATTRIBUTE_ALWAYS_ENVELOPE = "allwaysEnvelope";
	public static final String PROPERTY_KEY_USEISLOGDB = "useISLogDB";
	
	public static final String PROPERTY_KEY_CONNECTIONPOOLING = "connectionPooling";
	/**
	 * All pool keys share the "pool." prefix. DBConnectionModel.setValidationQuery writes
	 * "pool.validationQuery" as a literal, so renaming PROPERTY_KEY_DBPOOL_VALIDATIONQUERY means
	 * changing that literal as well.
	 */
	public static final String PROPERTY_KEY_DBPOOL_MAXACTIVE = "pool.maxActive";
	public static final String PROPERTY_KEY_DBPOOL_MAXIDLE = "pool.maxIdle";
	public static final String PROPERTY_KEY_DBPOOL_MINIDLE = "pool.minIdle";
	public static final String PROPERTY_KEY_DBPOOL_MAXWAIT = "pool.maxWait";
	public static final String PROPERTY_KEY_DBPOOL_MAXAGE = "pool.maxAge";

	public static final String PROPERTY_KEY_DBPOOL_MINEVICTABLEIDLETIMEMILLIS = "pool.minEvictableIdleTimeMillis";
	public static final String PROPERTY_KEY_DBPOOL_TIMEBETWEENEVICTIONRUNSMILLIS = "pool.timeBetweenEvictionRunsMillis";
	public static final String PROPERTY_KEY_DBPOOL_VALIDATIONINTERVAL = "pool.validationInterval";
	public static final String PROPERTY_KEY_DBPOOL_VALIDATIONQUERYTIMEOUT = "pool.validationQueryTimeout";
	public static final String PROPERTY_KEY_DBPOOL_TESTONBORROW = "pool.testOnBorrow";
	public static final String PROPERTY_KEY_DBPOOL_TESTONRETURN = "pool.testOnReturn";
	public static final String PROPERTY_KEY_DBPOOL_TESTWHILEIDLE = "pool.testWhileIdle";
	public static final String PROPERTY_KEY_DBPOOL_TESTONCONNECT = "pool.testOnConnect";
	public static final String PROPERTY_KEY_DBPOOL_VALIDATIONQUERY = "pool.validationQuery";
	public static final String PROPERTY_KEY_DBPOOL_JMXENABLED = "pool.jmxEnabled";
	/**
	 * The value is the "pool.removeAbandoned" switch itself. The timeout for it is stored under
	 * the next key.
	 */
	public static final String PROPERTY_KEY_DBPOOL_REMOVEABANDONEDTIMEOUT_ENABLED = "pool.removeAbandoned";
	public static final String PROPERTY_KEY_DBPOOL_REMOVE_ABANDONED_TIMEOUT = "pool.removeAbandonedTimeout";

	/**
	 * A fully qualified class name kept as a plain string.
	 */
	public static final String PROPERTY_VALUE_OUTPUTCLASS = "com.velnonex.ibis.utils.query.MetaDataToXml";
	
	/**
	 * If this property is given, the database meta-data will be
	 * rooted with the given (new) root node.
	 */
	public static final String ROOT_TAG_PROP = "ROOT_TAG";
	
	/**
	 * Each WRITE_* key pairs with the *_PROP name that follows it. WRITE_DATA_NAME_PROP holds
	 * "WRITE_TYPE_NAME" and pairs with TYPE_NAME_PROP.
	 */
	public static final String WRITE_DATA_TYPE_PROP = "WRITE_DATA_TYPE";
	
	/**
	 * The *_PROP names and the matching *_TF_DEFAULT tag names hold identical strings, for example
	 * "DATA_TYPE" in both.
	 */
	public static final String DATA_TYPE_PROP = "DATA_TYPE";
	
	public static final String WRITE_DATA_NAME_PROP = "WRITE_TYPE_NAME";
	
	public static final String TYPE_NAME_PROP = "TYPE_NAME";
	
	public static final String WRITE_COLUMN_SIZE_PROP = "WRITE_COLUMN_SIZE";
	
	public static final String COLUMN_SIZE_PROP = "COLUMN_SIZE";
	
	public static final String WRITE_DECIMAL_DIGITS = "WRITE_DECIMAL_DIGITS";
	
	public static final String DECIMAL_DIGITS_PROP = "DECIMAL_DIGITS";
	
	/**
	 * If this property is given and it is set to true, the <Nullable>-value will be written to the tabdef xml.
	 */
	public static final String WRITE_NULLABLE_PROP = "WRITE_NULLABLE";
	
	public static final String NULLABLE_PROP = "NULLABLE";
	
	/**
	 * If this property is given and it is set to true, the <Remarks>-value will be written to the tabdef xml.
	 */
	public static final String WRITE_REMARKS_PROP = "WRITE_REMARKS";
	
	public static final String REMARKS_PROP = "REMARKS";
	
	public static final String PROPERTY_KEY_USE_DATASOURCE = "useDataSource";
	
	/** adds a timeout to executed queries **/
	public static final String PROPERTY_KEY_QUERY_TIMEOUT = "queryTimeout";
	
	/**
	 * The root node tag for the SQL meta-data.
	 */
	public static final String ROOT_TF_DEFAULT = "MetaData";
	
	/**
	 * The name of the data-type node, nested in column tags.
	 */
	public static final String TYPE_TF_DEFAULT = "DATA_TYPE";
	
	/**
	 * The name of the non-canonical type or user-defined type.
	 */
	public static final String NAME_TF_DEFAULT = "TYPE_NAME";
	
	/**
	 * The size of the column.
	 */
	public static final String COLUMN_TF_DEFAULT = "COLUMN_SIZE";
	
	/**
	 * The precision of the column.
	 */
	public static final String DIGITS_TF_DEFAULT = "DECIMAL_DIGITS";
	
	/**
	 * Specifies if the column may be <code>null</code> or not.
	 */
	public static final String NULLABLE_TF_DEFAULT = "NULLABLE";

	/**
	 * Same string as REMARKS_PROP, following the pattern of the other defaults.
	 */
	public static final String REMARKS_TF_DEFAULT = "REMARKS";
	
	// Some constants used in the plugin code.
	
	public static final String PLUGIN_NAME = "Database Connector";
	/**
	 * The escape yields a single quote character, so this is the same as "'".
	 */
	public static final String DB_QUOTATION = "\'";
	public static final String DB_CASE_SENSITIVITY_ENABLED = "DBCaseSensitivityEnabled"; 
	
	// Some constants are based on the used database.
	
	// database checks.
	static final String DB_MYSQL = "mysql";
	static final String DB_POSTGRESSQL = "postgressql";
	static final String DB_ORACLE = "oracle";
	static final String DB_MSSQL = "mssql";
	
	// different files for different databases.
	static final String INPUT_XML_FILE = "properties.xml";
	/**
	 * These database identifiers and file names are package-private and can only be read within
	 * com.velnonex.ibis.plugins.db.
	 */
	static final String INPUT_XML_FILE_ORACLE = "properties_oracle.xml";
	
	/**
	 * Private constructor because the constants have to be used without
	 * instancing this class.
	 */
	private DBConstants() {}
}
