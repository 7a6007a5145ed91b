package com.velnonex.ibis.server.log;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Holds the logs database settings read from a logsDBConfig.xml file, with H2 defaults for
 * anything the file does not supply. Besides its own fields, parsing also sets the static table
 * names of VelnonexSystemStatisticLogTableDef, VelnonexEventsTableDef and
 * VelnonexWorkFlowErrorDataTableDef, so the last parsed configuration wins for every user of those
 * classes.
 */
public class LogsDBConfiguration {
    private final static IBISTracer Tracer = IBISTracer.getTracer ( LogsDBConfiguration.class );

    /** default value for a DB driver class is H2DB */
    private static final String DEFAULT_DB_DRIVER = "org.h2.Driver";

    private static final String DEFAULT_DB_URL = "jdbc:h2:${ibis.root.directory}/log/dbh2/logs";
    private static final String DEFAULT_DB_USERNAME = "sa";
    private static final String DEFAULT_DB_PASSWORD = "";
    private static final String DEFAULT_DB_SHUTDOWN_COMMAND = "SHUTDOWN";
    private static final String CHECK_VALID_CONNECTION = "false";
    private static final long DEFAULT_RETRY_INTERVAL = 2000;
    private static final boolean DEFAULT_REMOVE_ABANDONED =false;
    /**
     * 3600*6 = 21600, which the readRemoveAbandonedTimeout doc describes as a 6 hour timeout.
     */
    private static final int DEFAULT_REMOVE_ABANDONED_TIMEOUT =3600*6;
    
    private static final String TABLE_NAME = "@tableName";

    private static final String STATEMENTS_CREATE_TABLE = "statements/createTable";

    /**
     * Computed at construction time from the table definition class. parseConfig may replace it
     * with a configured statement.
     */
    private String createTableSystemStatisticLog = VelnonexSystemStatisticLogTableDef.createStatement ();

    private int blockInsertSize = 10;

    private int maxQueueLogSize = 10000;

    /** maximum number of days of saving log entries in a table, all entries older than this date will be deleted*/
    private long maximumDayLimit = 0;

    private long maximumEntriesLimit = 0;

    private long minimumEntriesLimit = 0;

    private long maximumDayLimitAuditLog = 0;

    private long maximumEntriesLimitAuditLog = 0;

    private long minimumEntriesLimitAuditLog = 0;

    /** default query to determine the minimum and maximum ID of the log table */
    private String selectMinMaxQuery = "SELECT MIN (${column.name}),SELECT MAX (${column.name})";

    /** default to NULL,  query to determine the limit value log table */
    private String selectLimit = null;


    private String createTableEvents = VelnonexEventsTableDef.createStatement ();

    private String createWrokflowErrorData = VelnonexWorkFlowErrorDataTableDef.createStatement ();

    private String driver = DEFAULT_DB_DRIVER;

    private String url = DEFAULT_DB_URL;

    private String dbUsername = DEFAULT_DB_USERNAME;

    private String dbPassword = DEFAULT_DB_PASSWORD;

    private String shutdownCommand = DEFAULT_DB_SHUTDOWN_COMMAND;

    private String checkValidConnection =CHECK_VALID_CONNECTION;

    private List<String> connectionProperties = new ArrayList<String> ();

    private int minPoolSize;

    private int maxPoolSize;

    private long checkoutTimeoutInMillisecs;

    private long maxAgeInMillisecs;
    
    private int noOfRetries;
    
    private long retryInterval = DEFAULT_RETRY_INTERVAL;
    
    private boolean removeAbandoned;
    
    private int removeAbandonedTimeout;

    /**
     * called for logsDBConfig.xml file
     *
     * @param configFile
     *          the config file
     * @throws VelnonexException
     *          if errors appear 
     */
    public LogsDBConfiguration(File configFile) throws VelnonexException {
        // A null URL means the URL comes from the file or from the H2 default.
        this(configFile, null);
    }

    /**
     * called with overridden database url 
     *
     * @param configFile
     *          the config file
     * @param url
     *          overridden database URL 
     * @throws VelnonexException
     *          if errors appear 
     */
    public LogsDBConfiguration(File configFile, String url) throws VelnonexException {
        parseConfig (configFile, url);
    }

    /**
     * @return true, if a connection check must be performed for every connection request
     */
    public String getCheckValidConnectionFlag(){
        // Returns the configured text, not a boolean; it is null if the element was absent from a
        // parsed file.
        return this.checkValidConnection;
    }

    /**
     * parse logsDBConfig.xml file
     *
     * @param configFile
     *          the input config file
     * @param dbUrlOverride
     *          if specified then DB url from the configFile must be overridden
     * @throws VelnonexException
     *          if errors appear 
     */
    private void parseConfig(File configFile, String dbUrlOverride) throws VelnonexException {
        Tracer.debug ( "parseConfig: config file = " + configFile.getAbsolutePath ());
        Document document;
        try {
            document = XmlUtil.getDocumentThrowing(configFile);
        }
        catch (Exception ex) {
            // Returning here keeps every field initializer. Pool sizes, timeouts, noOfRetries and
            // removeAbandonedTimeout then stay 0, and no static table name is changed.
            Tracer.warn ( "parseConfig: exception during parsing logsDBConfig.xml config file, use default H2DB settings", ex);
            return;
        }

        String xPathPrefix = "/LogsDatabaseConfig/connection/";
        this.driver = getValueOrDefaultIfNotSet (getNodeValue (document, xPathPrefix + "driver"), DEFAULT_DB_DRIVER);
        
 		// An override URL is used exactly as given; the ${ibis.root.directory} substitution below
 		// applies only to a URL taken from the file or the default.
 		if (dbUrlOverride != null) {
			this.url = dbUrlOverride;
		} else {
			this.url = getValueOrDefaultIfNotSet(getNodeValue(document, xPathPrefix + "url"), DEFAULT_DB_URL);
			// check if DB url contains "${ibis.root.directory}" parameter that
			// must substituted by absolute path to ibis.root.directory
			int ind = this.url.indexOf("${ibis.root.directory}");
			// Only the first occurrence of the placeholder is replaced. The config file path must
			// have at least two parent levels. For example, /srv/ibis/conf/logsDBConfig.xml gives
			// the root /srv/ibis, so the default URL becomes jdbc:h2:/srv/ibis/log/dbh2/logs.
			if (ind != -1) {
				// we assume here that configFile is located two levels
				// below ibis.root.directory
				String ibisRootAbsolutePath = configFile.getParentFile().getParentFile().getAbsolutePath();
				this.url = this.url.substring(0, ind) + ibisRootAbsolutePath
						+ this.url.substring(ind + "${ibis.root.directory}".length());
			}
		}

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("parseConfig: DB url = " + this.url);
		}
        this.dbUsername = readUsername(document, xPathPrefix);
        this.dbPassword = readPassword(document, xPathPrefix);

        // These two take the raw element text without a default, so a missing element leaves null
        // in place of the initial values.
        this.shutdownCommand = getNodeValue (document, xPathPrefix + "shutdownCommand");
        this.checkValidConnection = getNodeValue (document, xPathPrefix + "checkValidConnection");
        
        // Pool and retry elements are read from under /LogsDatabaseConfig/connection/, not from a
        // separate Database element. This call throws if a required one is missing or out of
        // range, and the exception leaves the constructor.
        readUpdateOptionalProperties(document, xPathPrefix);
        // Placed after the pool properties are read so the trace shows their parsed values rather
        // than zeros.
        Tracer.debug(toString());
        
        xPathPrefix = "/LogsDatabaseConfig/connection/connectionProperties/";
        // The attribute sits on the connectionProperties element. Only the exact lowercase text
        // "true" enables the four properties. A missing sub-element is concatenated as the text
        // "null".
        String isConnectionEncrypted = getValueOrDefaultIfNotSet (getNodeValue (document, xPathPrefix + "@connectionEncrypted"), Boolean.FALSE.toString ());
        // Cleared first so a repeated parse cannot append duplicate entries.
        connectionProperties.clear ();
        if (Boolean.TRUE.toString ().equals (isConnectionEncrypted)){
            connectionProperties.add ("oracle.net.crypto_checksum_client=" + getNodeValue (document, xPathPrefix + "cryptoChecksumClient"));
            connectionProperties.add ("oracle.net.crypto_checksum_types_client=" + getNodeValue (document, xPathPrefix + "cryptoChecksumTypesClient"));
            connectionProperties.add ("oracle.net.encryption_client=" + getNodeValue (document, xPathPrefix + "encryptionClient"));
            connectionProperties.add ("oracle.net.encryption_types_client=" + getNodeValue (document, xPathPrefix + "encryptionTypesClient"));
        }

        //read database table definitions

        xPathPrefix = "/LogsDatabaseConfig/tables/";
        // Each QueryData receives the raw values, which are null where the element is absent.
        setQueryData(new QueryDataSystemLog(), document, xPathPrefix + "systemLog/");
        setQueryData(new QueryDataWorkflowLog(), document, xPathPrefix + "workflowLog/");
        setQueryData(new QueryDataQueueLog(), document, xPathPrefix + "queueLog/");
        setQueryData(new QueryDataPortalSessionQueueLog(), document, xPathPrefix + "queuePortalSessionLog/");
        setQueryData(new QueryDataAuditLog(), document, xPathPrefix + "auditLog/");
        setQueryData(new QueryDataEDIUserLog(), document, xPathPrefix + "ediUserLog/");
        setQueryData(new QueryDataConnectionLog(), document, xPathPrefix + "connectionLog/");
        setQueryData(new QueryDataSchedulerLog(), document, xPathPrefix + "schedulerLog/");
        setQueryData(new QueryDataWebserviceManager(), document, xPathPrefix + "webserviceManager/");
        setQueryData(new QueryDataKeyManager(), document, xPathPrefix + "keyManager/");

        // system monitoring stuff
        xPathPrefix = "/LogsDatabaseConfig/tables/systemStatisticLog/";
        // The fallback is the name the class already holds, so an absent element keeps whatever a
        // previous parse set.
        VelnonexSystemStatisticLogTableDef.setTableName (getValueOrDefaultIfNotSet (getNodeValue (document,
            xPathPrefix + TABLE_NAME), VelnonexSystemStatisticLogTableDef.tableName ()));

        // The fallback statement is built after the configured table name above was applied.
        this.createTableSystemStatisticLog = getValueOrDefaultIfNotSet (
                        getNodeValue (document, xPathPrefix + STATEMENTS_CREATE_TABLE), VelnonexSystemStatisticLogTableDef.createStatement ());


        // events stuff
        xPathPrefix = "/LogsDatabaseConfig/tables/events/";
        VelnonexEventsTableDef.setTableName (getValueOrDefaultIfNotSet (getNodeValue (document,
            xPathPrefix + TABLE_NAME), VelnonexEventsTableDef.tableName ()));
        this.createTableEvents = getValueOrDefaultIfNotSet (
                getNodeValue (document, xPathPrefix + STATEMENTS_CREATE_TABLE), VelnonexEventsTableDef.createStatement ());
        // end of events stuff

        // WorkFlowErrorData stuff
        xPathPrefix = "/LogsDatabaseConfig/tables/workFlowErrorData/";
        VelnonexWorkFlowErrorDataTableDef.setTableName (getValueOrDefaultIfNotSet (getNodeValue (document,
            xPathPrefix + TABLE_NAME), VelnonexWorkFlowErrorDataTableDef.tableName ()));
        this.createWrokflowErrorData = getValueOrDefaultIfNotSet (
                getNodeValue (document, xPathPrefix + STATEMENTS_CREATE_TABLE), VelnonexWorkFlowErrorDataTableDef.createStatement ());
        // end of WorkFlowErrorData stuff

        // read queries

        xPathPrefix = "/LogsDatabaseConfig/queries/";
        this.selectMinMaxQuery = getValueOrDefaultIfNotSet (getNodeValue (document, xPathPrefix + "selectMinMax"),
            this.selectMinMaxQuery);
        this.selectLimit = getNodeValue (document, xPathPrefix + "selectLimit");


        //read parts for log cleanup

        xPathPrefix = "/LogsDatabaseConfig/dataEntriesLimit/";
        Node node = null;

        // Both limits share one try, so a bad minimumLimit also leaves maximumLimit at its
        // previous value. Values are not trimmed; surrounding whitespace makes the parse fail.
        try {
            node = document.selectSingleNode (xPathPrefix + "minimumLimit");
            if (node != null)
                this.minimumEntriesLimit = Long.parseLong (node.getText ());
            node = document.selectSingleNode (xPathPrefix + "maximumLimit");
            if (node != null)
                this.maximumEntriesLimit = Long.parseLong (node.getText ());
        }
        catch (NumberFormatException ex) {
            if (Tracer.isDebugEnabled()){
                Tracer.debug ("Couldn't read minimumLimit or maximumLimit,take default values.", ex);
            }
        }

        // Outside any try: a non-numeric maximumLimitDays throws NumberFormatException out of the
        // constructor.
        node = document.selectSingleNode (xPathPrefix + "maximumLimitDays");
        if (node != null)
            this.maximumDayLimit = Long.parseLong (node.getText ());

        xPathPrefix = "/LogsDatabaseConfig/dataEntriesLimitAuditLog/";

        try {
            node = document.selectSingleNode (xPathPrefix + "minimumLimitAuditLog");
            if (node != null)
                this.minimumEntriesLimitAuditLog = Long.parseLong (node.getText ());
            
            node = document.selectSingleNode (xPathPrefix + "maximumLimitAuditLog");
            if (node != null)
                this.maximumEntriesLimitAuditLog = Long.parseLong (node.getText ());
        }
        catch (NumberFormatException ex) {
        	if (Tracer.isDebugEnabled()){
        		Tracer.debug ("Couldn't read minimumLimitAuditLog or maximumLimitAuditLog,take default values.", ex);
        	}
        }

        // As above, a non-numeric value here is not caught and escapes the constructor.
        node = document.selectSingleNode (xPathPrefix + "maximumLimitDaysAuditLog");
        if (node != null)
        	this.maximumDayLimitAuditLog = Long.parseLong (node.getText ());

        //read blockInsertSize and maxQueueLogSize
        String s = getValueOrDefaultIfNotSet (getNodeValue (document, "/LogsDatabaseConfig/blockInsertSize"), this.blockInsertSize + "");
        // On any parse failure the field keeps its previous value (10 on a fresh object), and the
        // error message reports that value.
        try {
            this.blockInsertSize = Integer.parseInt (s);
            if (Tracer.isDebugEnabled()){
                Tracer.debug ( "parseConfig: blockInsertSize = " + this.blockInsertSize);
            }
        }
        catch (Throwable ex) {
            Tracer.error ( "parseConfig: ignore, during parsing /LogsDatabaseConfig/blockInsertSize = " + s
                + ", set default blockInsertSize = " + this.blockInsertSize, ex);
        }
        s = getValueOrDefaultIfNotSet (getNodeValue (document, "/LogsDatabaseConfig/maxQueueLogSize"), this.maxQueueLogSize + "");
        // Same fallback rule as blockInsertSize, with 10000 as the initial value.
        try {
            this.maxQueueLogSize = Integer.parseInt (s);
            if (Tracer.isDebugEnabled()){
                Tracer.debug ( "parseConfig: maxQueueLogSize = " + this.maxQueueLogSize);
            }
        }
        catch (Throwable ex) {
            Tracer.error ( "parseConfig: ignore, during parsing /LogsDatabaseConfig/maxQueueLogSize = " + s
                + ", set default maxQueueLogSize = " + this.maxQueueLogSize, ex);
        }
    }

    /**
     * @return the blockInsertSize
     */
    public int getBlockInsertSize() {
        return this.blockInsertSize;
    }

    public String getCreateTableEvents() {
        return this.createTableEvents;
    }

    public String getCreateTableSystemStatisticLog() {
        return this.createTableSystemStatisticLog;
    }

    public String getTableNameEvents() {
        // Reads the static name, so it reflects the most recent parse by any instance.
        return VelnonexEventsTableDef.tableName ();
    }

    public String getCreateWrokflowErrorData() {
        return this.createWrokflowErrorData;
    }

    public String getTableNameVelnonexWrokflowErrorData() {
        return VelnonexWorkFlowErrorDataTableDef.tableName ();
    }

    /**
     * @return the maxQueueLogSize
     */
    public int getMaxQueueLogSize() {
        return this.maxQueueLogSize;
    }

    /**
     * @return the maximumDayLimit in days
     */
    public long getMaximumDayLimit() {
        return this.maximumDayLimit;
    }

    public long getMaximumEntriesLimit() {
        return this.maximumEntriesLimit;
    }

    public long getMinimumEntriesLimit() {
        return this.minimumEntriesLimit;
    }

    public long getMaximumDayLimitAuditLog() {
        return this.maximumDayLimitAuditLog;
    }

    public long getMaximumEntriesLimitAuditLog() {
        return this.maximumEntriesLimitAuditLog;
    }

    public long getMinimumEntriesLimitAuditLog() {
        return this.minimumEntriesLimitAuditLog;
    }

    /**
     * @return pattern for query to determine the minimum and maximum ID of the system log table
     */
    public String getSelectMinMaxQuery() {
        return this.selectMinMaxQuery;
    }

    /**
     * @return pattern for query to determine the limit for system log
     */
    public String getSelectLimit() {
        return this.selectLimit;
    }

    /**
     * get driver class name
     *
     * @return the driver class name
     */
    public String getDriver() {
        return this.driver;
    }

    /**
     * get database URL
     *
     * @return the database URL
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * get database username
     *
     * @return the database username
     */
    public String getDatabaseUsername() {
        return this.dbUsername;
    }

    /**
     * get database password
     *
     * @return the database password
     */
    public String getDatabasePassword() {
        return this.dbPassword;
    }

    /**
     * get shutdown command for embedded database
     *
     * @return the shutdown command
     */
    public String getShutdownCommand() {
        return this.shutdownCommand;
    }
    /**
     * @return List of all connection properties
     */
    public List<String> getConnectionProperties (){
        // Returns the internal list itself, so changes made by a caller alter this configuration.
        return this.connectionProperties;
    }

    /**
     * read the optional database password and check if decryption must be performed
     *
     * @param xPathPrefix
     *       the prefix for XPath expression
     * @return password for database or empty string ""
     */
    public static String readPassword(Document document, String xPathPrefix) {
        // A missing password element yields the empty default "".
        String elementXPath = xPathPrefix + "password";
        return readEncryptedElementValue (document, elementXPath, DEFAULT_DB_PASSWORD);
    }

    /**
     * read the optional database user and check if decryption must be performed
     *
     * @return username for database or "sa"
     */
    public static String readUsername(Document document, String xPathPrefix) {
        String elementXPath = xPathPrefix + "user";
        return readEncryptedElementValue (document, elementXPath, DEFAULT_DB_USERNAME);
    }

    /**
     * The encrypted attribute is checked independently of the text. With encrypted="true" and no
     * text, the default value itself is passed to decipherPassword.
     */
    private static String readEncryptedElementValue (Document document, String elementXPath, String defaultValue){
        String returnValue = getValueOrDefaultIfNotSet (getNodeValue (document, elementXPath), defaultValue);
        String isEncrypted = getValueOrDefaultIfNotSet (getNodeValue (document, elementXPath + "/@encrypted"), Boolean.FALSE.toString ());
        if (Boolean.TRUE.toString ().equals (isEncrypted)) {
            returnValue = PropertyHelper.decipherPassword (returnValue);
        }
        return returnValue;
    }

    private static void setQueryData(QueryData q, Document doc, String prefix) {
        q.setTableName(getNodeValue(doc, prefix + TABLE_NAME));
        q.setCreateTable(getNodeValue(doc, prefix + STATEMENTS_CREATE_TABLE));
        q.setCreateIndex(getNodeValue(doc, prefix + "statements/createIndex"));
    }

    /**
     * Returns null when the XPath matches nothing. When several nodes match, only the first one's
     * text is used.
     */
    static String getNodeValue(Document doc, String xPath) {
        String s = null;
        Node n = doc.selectSingleNode(xPath);
        if (n != null)
            s = n.getText();
        return s;
    }

    static String getValueOrDefaultIfNotSet(String val, String defaultVal) {
        return (StringUtil.isSet(val)) ? val : defaultVal;
    }

    public boolean isRemoveAbandoned() {
        return this.removeAbandoned;
    }

    public void setRemoveAbandoned(boolean removeAbandoned) {
        this.removeAbandoned = removeAbandoned;
    }

    public int getRemoveAbandonedTimeout() {
        return this.removeAbandonedTimeout;
    }

    public void setRemoveAbandonedTimeout(int removeAbandonedTimeout) {
        this.removeAbandonedTimeout = removeAbandonedTimeout;
    }

    public int getMinPoolSize() {
        return  this.minPoolSize;
    }

    public void setMinPoolSize(int minPoolSize){
        this.minPoolSize = minPoolSize;
    }

    public int getMaxPoolSize() {
        return this.maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize){
        this.maxPoolSize = maxPoolSize;
    }

    public long getMaxAgeInMillisecs(){
        return maxAgeInMillisecs;
    }

    public void setMaxAgeInMillisecs(long maxAgeInMillisecs) {
        this.maxAgeInMillisecs = maxAgeInMillisecs;
    }

    public long getCheckoutTimeoutInMillisecs() {
        return checkoutTimeoutInMillisecs;
    }

    public void setCheckoutTimeoutInMillisecs(long checkoutTimeoutInMillisecs) {
        this.checkoutTimeoutInMillisecs = checkoutTimeoutInMillisecs;
    }

    /**
     * read the pool properties of DatabaseConfig element
     * <Database>
     *   <connection>.../</connection>
     *   <minPoolSize>5</minPoolSize>
     *   <maxPoolSize>20</maxPoolSize>
     *   <checkoutTimeoutInMillisecs>360000</checkoutTimeoutInMillisecs>
     *   <maxAgeInMillisecs>14400000</maxAgeInMillisecs>
     * <Database>
     * @param document
     *       the input Database element
     * @throws VelnonexException
     *          if errors appear
     */
    private void readUpdateOptionalProperties(Document document, String xPathPrefix) throws VelnonexException{
        Tracer.debug("readUpdateOptionalProperties()... ");
        minPoolSize = getPoolSize(readMinPoolSize(document, xPathPrefix));
        maxPoolSize = getPoolSize(readMaxPoolSize(document, xPathPrefix));
        maxAgeInMillisecs = getTimeOutValue(readMaxAge(document, xPathPrefix));
        checkoutTimeoutInMillisecs = getTimeOutValue(readCheckOutTimeOut(document, xPathPrefix));
        noOfRetries = getNoOfRetriesSize(readNoOfRetries(document, xPathPrefix));
        retryInterval = getRetryIntervalSize(readRetryInterval(document, xPathPrefix));
        removeAbandoned = getRemoveAbandoned(readRemoveAbandoned(document, xPathPrefix));
        removeAbandonedTimeout = getRemoveAbandonedTimeOutProperty(readRemoveAbandonedTimeout(document, xPathPrefix));

        // Checks run only after all values are parsed, so a missing or unparsable element fails
        // first with its own message.
        if (minPoolSize < 0) {
            throw new VelnonexException("Database.minPoolSize must be >= 0");
        }
        // Equal sizes pass, so minPoolSize == maxPoolSize is accepted. removeAbandoned and its
        // timeout get no range check.
        if (maxPoolSize < minPoolSize) {
            throw new VelnonexException("Database.maxPoolSize must be > minPoolSize");
        }
        if (maxAgeInMillisecs < 0) {
            throw new VelnonexException("Database.maxAgeInMillisecs must be >= 0");
        }
        if (checkoutTimeoutInMillisecs < 0) {
            throw new VelnonexException("Database.checkoutTimeoutInMillisecs must be >= 0");
        }
        if (noOfRetries < 0) {
            throw new VelnonexException("Database.noOfRetries must be >= 0");
        }
        if (retryInterval < 0) {
            throw new VelnonexException("Database.retryInterval must be >= 0");
        }
    }

    /**
     * read checkOutTimeoutInMillisecs property of DatabaseConfig element
     * <Database>
     *   <checkoutTimeoutInMillisecs>360000</checkoutTimeoutInMillisecs>
     * <Database>
     * @param document
     *       the input Database element
     * @param xPathPrefix
     *       the prefix for XPath expression
     * @throws VelnonexException
     *          if errors appear
     */
    public static String readCheckOutTimeOut(Document document, String xPathPrefix) throws VelnonexException   {
        Tracer.debug("readCheckOutTimeOut()... ");
        String checkOutTimeOutXPath = xPathPrefix + "checkoutTimeoutInMillisecs";
        String nodeValue = getNodeValue (document, checkOutTimeOutXPath);
        // Required element. A missing element throws, but present yet empty text passes here and
        // fails later in getTimeOutValue.
        if (nodeValue == null) {
           Tracer.error("checkoutTimeoutInMillisecs is not found in LogsDBConfig.xml");
           throw new VelnonexException("checkoutTimeoutInMillisecs is not found in LogsDBConfig.xml");
       }
        return nodeValue;

    }

    /**
     * read maxAgeInMillisecs property of DatabaseConfig element
     * <Database>
     *   <maxAgeInMillisecs>14400000</maxAgeInMillisecs>
     * <Database>
     * @param document
     *       the input Database element
     * @throws VelnonexException
     *          if errors appears
     */
    public static String readMaxAge(Document document, String xPathPrefix) throws VelnonexException {
        Tracer.debug("readMaxAge()... ");
        String maxAgeXPath = xPathPrefix + "maxAgeInMillisecs";
        String nodeValue = getNodeValue (document, maxAgeXPath);
        // Required element; a missing one aborts the whole configuration.
        if (nodeValue == null) {
            Tracer.error("maxAgeInMillisecs is not found in LogsDBConfig.xml");
            throw new VelnonexException("maxAgeInMillisecs is not found in LogsDBConfig.xml");
        }
        return nodeValue;
    }

    /**
     * read maxPoolSize property of DatabaseConfig element
     * <Database>
     *   <maxPoolSize>20</maxPoolSize>
     * <Database>
     * @param document
     *       the input Database element
     * @param xPathPrefix
     *       the prefix for XPath expression
     * @throws VelnonexException
     *          if errors appears
     */
    public static String readMaxPoolSize(Document document, String xPathPrefix) throws VelnonexException {
        Tracer.debug("readMaxPoolSize()... ");
        String maxPoolSizeXPath = xPathPrefix + "maxPoolSize";

        String nodeValue = getNodeValue (document, maxPoolSizeXPath);
        // Required element; a missing one aborts the whole configuration.
        if (nodeValue == null) {
            Tracer.error("maxPoolSize is not found in LogsDBConfig.xml");
            throw new VelnonexException ("maxPoolSize is not found in LogsDBConfig.xml");
        }
        return nodeValue;
    }

    /**
     * read minPoolSize property of DatabaseConfig element
     * <Database>
     *   <minPoolSize>5</minPoolSize>
     * <Database>
     * @param document
     *       the input Database element
     * @param xPathPrefix
     *       the prefix for XPath expression
     * @throws VelnonexException
     *          if errors appears
     */
    public static String readMinPoolSize(Document document, String xPathPrefix) throws VelnonexException {
        Tracer.debug("readMinPoolSize()... ");
        String minPoolSizeXPath = xPathPrefix + "minPoolSize";

        String nodeValue = getNodeValue (document, minPoolSizeXPath);
        // Required element; a missing one aborts the whole configuration.
        if (nodeValue == null) {
            Tracer.error("minPoolSize is not found in LogsDBConfig.xml");
            throw new VelnonexException ("minPoolSize is not found in LogsDBConfig.xml");
        }
        return nodeValue;
    }

    /**
     * Any parse failure, including null, empty or whitespace-padded text, is wrapped in
     * VelnonexException. Range checks happen in readUpdateOptionalProperties.
     */
    private int getPoolSize(String poolSizeVal) throws VelnonexException {
        Tracer.debug("getPoolSize()... "+poolSizeVal);
        try {
            return Integer.parseInt(poolSizeVal);
        } catch (Exception e) {
            Tracer.error("Exception in parsing the pool size");
            throw new VelnonexException("Exception in parsing the pool size", e);
        }
    }

    private long getTimeOutValue(String timeOutVal) throws VelnonexException {
        Tracer.debug("getTimeOutValue()... "+timeOutVal);
        try {
            return Long.parseLong(timeOutVal);
        } catch (Exception e) {
            Tracer.error("Exception in parsing the timeout value");
            throw new VelnonexException("Exception in parsing the timeout value", e);
        }
    }

    public int getNoOfRetries() {
        return noOfRetries;
    }

    public void setNoOfRetries(int noOfRetries) {
        this.noOfRetries = noOfRetries;
    }

    private int getNoOfRetriesSize(String noOfRetries) throws VelnonexException {
        Tracer.debug("getNoOfRetriesSize()... "+noOfRetries);
        try {
            return Integer.parseInt(noOfRetries);
        } catch (Exception e) {
            Tracer.error("Exception in parsing the no of retries size");
            throw new VelnonexException("Exception in parsing the no of retries size", e);
        }
    }

    /**
     * read noOfRetries property of DatabaseConfig element
     * <Database>
     *   <noOfRetries>5</noOfRetries>
     * <Database>
     * @param document
     *       the input Database element
     * @param xPathPrefix
     *       the prefix for XPath expression
     * @throws VelnonexException
     *          if errors appear
     */
    public static String readNoOfRetries(Document document, String xPathPrefix) throws VelnonexException {
        Tracer.debug("readNoOfRetries()... ");
        String noOfRetriesXPath = xPathPrefix + "noOfRetries";
        String nodeValue = getNodeValue (document, noOfRetriesXPath);
        // Required element; a missing one aborts the whole configuration.
        if (nodeValue == null) {
            Tracer.error ("noOfRetries is not found in LogsDBConfig.xml");
            throw new VelnonexException ("noOfRetries is not found in LogsDBConfig.xml");
        }
        return nodeValue;
    }

    public long getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(long retryInterval) {
        this.retryInterval = retryInterval;
    }

    private long getRetryIntervalSize(String retryInterval) throws VelnonexException {
        Tracer.debug("getRetryIntervalSize()... "+retryInterval);
        try {
            long retryIntervalSize;
            // An absent element falls back to DEFAULT_RETRY_INTERVAL. Empty or non-numeric text
            // still throws.
            if(null != retryInterval){
                retryIntervalSize = Long.parseLong(retryInterval);
            }else{
                retryIntervalSize = DEFAULT_RETRY_INTERVAL;
            }
            return retryIntervalSize;
        } catch (Exception e) {
            Tracer.error("Exception in parsing the retry interval size");
            throw new VelnonexException("Exception in parsing the retry interval size", e);
        }
    }

    /**
     * read retryInterval property of DatabaseConfig element
     * <Database>
     *   <retryInterval>2000</retryInterval>
     * <Database>
     * @param document
     *       the input Database element
     * @param xPathPrefix
     *       the prefix for XPath expression
     */
    public static String readRetryInterval(Document document, String xPathPrefix){
        // Optional, unlike the pool elements: null is returned when absent.
        Tracer.debug("readRetryInterval()... ");
        String retryIntervalXPath = xPathPrefix + "retryInterval";
        return getNodeValue (document, retryIntervalXPath);
    }

    private boolean getRemoveAbandoned(String removeAbandoned) throws VelnonexException {
        Tracer.debug("getRemoveAbandoned()..."+removeAbandoned);
        try {
            // Boolean.parseBoolean never throws. Any text other than "true" in any letter case
            // gives false, and only an absent element uses the default.
            return null!=removeAbandoned ? Boolean.parseBoolean(removeAbandoned):DEFAULT_REMOVE_ABANDONED;
        } catch (Exception e) {
            throw new VelnonexException("Exception in parsing the remove abandoned size",e);
        }
    }

    /**
     * read removeAbandoned property of DatabaseConfig element
     * <Database>
     *   <removeAbandoned>true</removeAbandoned>
     * <Database>
     * @param document
     *       the input Database element
     * @param xPathPrefix
     *       the prefix for XPath expression
     */
    public static String readRemoveAbandoned(Document document, String xPathPrefix) {
        Tracer.debug("readRemoveAbandoned()... ");
        String removeAbandonedXPath = xPathPrefix + "removeAbandoned";
        return getNodeValue (document, removeAbandonedXPath);
    }

    private int getRemoveAbandonedTimeOutProperty(String removeAbandonedTimeout) throws VelnonexException {
        Tracer.debug("getRemoveAbandonedTimeOutProperty()..."+removeAbandonedTimeout);
        try {
            // An absent element gives 21600. Non-numeric text throws, and negative numbers are
            // accepted.
            return null!=removeAbandonedTimeout?Integer.parseInt(removeAbandonedTimeout):DEFAULT_REMOVE_ABANDONED_TIMEOUT;
        } catch (Exception e) {
            throw new VelnonexException("Exception in parsing the remove abandoned timeout size",e);
        }
    }

    /**
     * read removeAbandoned Time Out property of DatabaseConfig element
     * <Database>
     *   <removeAbandonedTimeout>6 hours timeout</removeAbandonedTimeout>
     * <Database>
     * @param document
     *       the input Database element
     * @param xPathPrefix
     *       the prefix for XPath expression
     */
    public static String readRemoveAbandonedTimeout(Document document,String xPathPrefix) {
        Tracer.debug("readRemoveAbandonedTimeout()... ");
        String removeAbandonedTimeoutXPath = xPathPrefix + "removeAbandonedTimeout";
        return getNodeValue (document, removeAbandonedTimeoutXPath);
    }

    @Override
    public String toString() {
        // The password is left out. The username is printed and may be the deciphered value.
        return "LogsDBConfiguration {" +
               "driverClass='" + driver + '\'' +
               ", jdbcUrl='" + url + '\'' +
               ", user='" + this.dbUsername + '\'' +
               ", minPoolSize=" + minPoolSize +
               ", maxPoolSize=" + maxPoolSize +
               ", maxAge(ms)=" + maxAgeInMillisecs +
               ", checkoutTimeout(ms)=" + checkoutTimeoutInMillisecs +
               ", noOfRetries = "+noOfRetries +
               "}" +
               ", retryInterval = "+ retryInterval +
               ", removeAbandoned = "+ removeAbandoned +
               ", removeAbandonedTimeout = "+ removeAbandonedTimeout +
               "}";
    }
}
