package com.velnonex.ibis.server.log;

import com.google.common.base.Joiner;
import com.velnonex.ibis.api.runtimedata.RuntimeDataListFilter;
import com.velnonex.ibis.api.runtimedata.RuntimeDataValueFilter;
import com.velnonex.ibis.common.database.DatabaseProductName;
import com.velnonex.ibis.configuration.compare.tree.schedulermanager.SchedulerData;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.plugins.db.DBConnector;
import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISEventManager;
import com.velnonex.ibis.server.IBISLogging;
import com.velnonex.ibis.server.IBISSchedulerThread;
import com.velnonex.ibis.server.IBISTransactionManager;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cluster.ActiveNodeCoordinatorProvider;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.cluster.RemoteOperationsLoggingUtil;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.EDIUserData;
import com.velnonex.ibis.server.data.EDIUserDataUtils;
import com.velnonex.ibis.server.data.EDIUserMetadata;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.KeyData;
import com.velnonex.ibis.server.data.LogData;
import com.velnonex.ibis.server.data.MonitoringQuery;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.logging.LoggingTaskUpdateProcessId;
import com.velnonex.ibis.server.data.logging.LoggingTaskUpdateProcessIdSystemLog;
import com.velnonex.ibis.server.data.logging.LoggingTaskWorkflow;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.datafacade.MonitoringQueriesFacade;
import com.velnonex.ibis.server.datafacade.cache.CacheConfigurations;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;
import com.velnonex.ibis.server.datafacade.monitoring.SystemLogEntry;
import com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry;
import com.velnonex.ibis.server.observation.events.WorkflowErrorData;
import com.velnonex.ibis.server.retry.RetryTask;
import com.velnonex.ibis.server.utils.IBISMultiplexerHelper;
import com.velnonex.ibis.server.utils.ModuleChangeListener;
import com.velnonex.ibis.server.utils.ServerConfigurationHandler;
import com.velnonex.ibis.server.websvc.CorrelationRegistry;
import com.velnonex.ibis.utils.CollectionUtil;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISProcessEntity;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;
import com.velnonex.ibis.utils.keymanager.KeystoreDetails;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.query.CachingMetaDataAccessor;
import com.velnonex.ibis.utils.query.CaseAwareComponentFactory;
import com.velnonex.ibis.utils.query.IdentifierQuoter;
import com.velnonex.ibis.utils.query.MetaDataAccessor;
import com.velnonex.ibis.utils.query.MetaDataAccessorImpl;
import com.velnonex.ibis.utils.query.QualifiedColumnNameBuilder;
import com.velnonex.ibis.utils.query.QueryValidator;
import com.velnonex.ibis.utils.query.QueryValidatorImpl;
import com.velnonex.ibis.utils.query.TableName;
import com.velnonex.ibis.utils.query.ValidationException;
import com.velnonex.ibis.xsltext.Formatter;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import org.apache.tomcat.jdbc.pool.PoolProperties;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Logs DB access: sets up and binds the logs data source in JNDI, creates missing log tables and
 * indexes, applies the column and table patches from patchLogsDB.xml, and owns the executor used
 * for the entries limiter.
 *
 * Log database access through JDBC. Connections come from the data source on each call and are
 * closed by the code that asked for them.
 *
 * Log DAO over JDBC. Each method opens its own connection and releases it in finally. Except for
 * getDistinctLogColumns, failures are logged and the method returns whatever was collected before
 * the error. That can be an empty or a partial result, false, or "".
 *
 * Log-database access for queue, scheduler, web service, connection and key manager tables. Each
 * method opens its own connection with getConnection(true) and releases it in finally. Failures
 * are logged rather than thrown, so callers get an empty result, 0 or -1 instead.
 *
 * Writes and reads the log database tables for audit, connection, EDI user and workflow error
 * data. Each public method opens its own connection, commits, and releases it. Failures are
 * written to the tracer rather than thrown, so callers cannot tell a failed write from a
 * successful one.
 *
 * JDBC access to the system, workflow and statistic log tables. Most writes go through the shared
 * loggingConnection. Each insert returns without writing when checkConnection() is false, and logs
 * failures instead of throwing them.
 *
 * generic Access to the databases (Tables, Columns, Rows)
 *
 * Reads the log, workflow and queue tables over JDBC. Public methods obtain and release their own
 * connection. The protected helpers use the caller's connection and release only their own
 * statements and result sets.
 *
 * Backend JDBC implementation of the IBISLogsDAO interface.
 */
@SuppressWarnings("nls")
public class IBISGenericLogsDAO implements IBISLogsDAO{

    /**
     * The Tracer for debugging
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISGenericLogsDAO.class);

    private static final String CACHE_TABLE_PREFIX = "ispn";
    private static final String REPOSITORY_TABLE_PREFIX = "jcr";
    private static final String IBIS_BINARY_STORE_TABLE_PREFIX = "ibis";
    private static final String IBIS_AS4_TABLE_PREFIX = "ibis_as4";

    private static final String CONFIG_FILE_NAME = "logsDBConfig.xml";
    private static final String PATCH_CONFIG_FILE_NAME = "patchLogsDB.xml";

    private static final String WFSP_FILE_EXTENSION = ".wfsp";

    private static final String ERROR = "Error";
    private static final String WAITING = "Waiting";

    private static final String OK = "OK";

    private static final String LOG_INDIZES_PREFIX = "IBISGenericLogsDAO.createLogIndizes:";
    private static final String CREATE_LOG_TABLES = "createLogTables:";

    private static final String IERROR = "IError";

    /** Titles for userdefined columns in the systemlog tab */
    // the user is allowed to define a maximum of 5 user defined columns for the queue/system log
    public static final String [] userDefinedColumnNamesSystem = {"", "", "", "", ""};

    /** Titles for userdefined columns in the queue tab */
  /**
   * Five user-defined column name slots, bound in order to insert parameters 15 to 19; an empty
   * slot stays unused.
   *
     * Index i of this array names the filter that maps to column is_userDefined(i+1); the array is
     * public and its entries can be replaced at runtime.
     *
     * Five slots, matching the limit of five user-defined columns stated above for the system
     * list.
     */
    public static final String [] userDefinedColumnNamesQueue = {"", "", "", "", ""};

    protected static final String IS_TAG = "is_tag";

    protected static final String TRUNCATE_TABLE = "TRUNCATE TABLE ";

    protected static final String CREATE_LOG_INDIZES = "createLogIndizes()";

    protected static final String IS_WORKFLOW_ID = "is_workflowId";

    protected static final String DROP_LOG_INDIZES = "dropLogIndizes()";

    protected static final String DATABASE_CONNECTION_NULL = "getQueueLogData: Broken connection to log database, connection == null";

    protected static final String GET_QUEUE_LOG_DATA = "getQueueLogData: ";

    protected static final String GET_QUEUE_LOG_DATA_PROCESS_ID = "getQueueLogData: processId = ";

    protected static final String AND_KEY = " AND ";
    /**
     * True until setUserDefinedColumns finds a non-empty queue column name.
     *
   * While true, prepareUserDefinedColumns returns null and no properties are fetched from the
   * async job cache.
   *
     * Both flags start as true and are public, static and mutable, so any class may change them
     * for all instances.
     */
    public static boolean isUserDefinedColumnNamesQueueEmpty = true;
    /**
     * True until setUserDefinedColumns finds a non-empty system log column name.
     */
    public static boolean isUserDefinedColumnNamesSystemEmpty = true; ;

    protected static final int MAX_QUERIES_TABLE_SIZE = 50;

    public static final int USER_DEFINED_COL_MAX_LENGTH = 256;

    public static final int TIMEOUT_SECONDS_ENTRIES_LIMITER_SHUTDOWN = 5;

    public static final String IBIS_ROOT_TAG = "${ibis.root.directory}";

    public static final String COLUMN_NAME_TAG = "${column.name}";

    public static final String OFFSET_TAG = "${offset}";
    public static final String AMOUNT_TAG = "${amount}";
    public static final String OFFSETPLUSAMOUNT_TAG = "${offsetPlusAmount}";

    public static final String COLUMN_NAMES_TAG = "${column.names}";
    public static final String TABLE_NAMES_TAG = "${table.names}";

    public static final String WHERE_TAG = "${where}";
    public static final String ORDER_TAG = "${order}";

    protected static final String SELECT = "SELECT ";

    protected static final String DISTINCT = "DISTINCT ";

    protected static final String FROM = " FROM ";

    protected static final String MIN = " MIN ";

    protected static final String MAX = " MAX ";

    protected static final String SELECT_FROM = "SELECT * FROM ";

    protected static final String DELETE_FROM = "DELETE FROM ";

    protected static final String SELECT_COUNT_FROM = "SELECT COUNT(*) FROM ";

    protected static final String VALUE = " = ? ";

    protected static final String WHERE_KEY = " WHERE ";

    protected static final String SET = " SET ";

    protected static final String PORTAL = "Portal";
    protected static final String OR_KEY = " OR ";

    protected static final String UPDATE = "UPDATE ";

    protected static final String AND_JOIN = " = ? AND ";

    private static final String IBIS_GENERIC_LOGS_DAO_DROP_LOG_INDIZES = "IBISGenericLogsDAO.dropLogIndizes:";

    /**
     * holds the sql command for deleting a row from the queue table
     *
	 * Has no WHERE clause; callers append their own conditions.
	 */
    final static String DELETE_ROW_FROM_VELNONEX_QUEUE = "DELETE FROM " + VelnonexQueueTableDef.tableName();

    protected static final String INSERT_SYSTEM_LOG = VelnonexLogTableDef.insertStatement();

    protected static final String INSERT_WORKFLOW_LOG = VelnonexWorkflowTableDef.insertStatement();

    protected static final String INSERT_AUDIT_LOG = VelnonexAuditTableDef.insertStatement();

  /**
   * Both statements are built once, when the class is loaded.
   */
    final static String INSERT_QUEUE_LOG = VelnonexQueueTableDef.insertStatement();

	/**
	 * The SQL texts are built once from the table definition classes when the class loads.
	 */
    public static final String SELECT_COUNT_QUEUE_LOG = "SELECT COUNT(*) FROM " + VelnonexQueueTableDef.tableName();

    // QueueLog
    protected static final String DELETE_PROCESS_RETRY = "DELETE FROM " + VelnonexQueueTableDef.tableName() +
            " WHERE " + VelnonexQueueTableDef.IS_STATUS + " = -5";
    /**
     * Keeps rows with status zero or below and deletes those with a positive status.
     */
    protected static final String DELETE_QUEUE = "DELETE FROM " + VelnonexQueueTableDef.tableName() + " WHERE "
            + VelnonexQueueTableDef.IS_STATUS + " > 0";
    // remove all queue entries which are processing, queued or suspended
    public static final String DELETE_ALL_PROCESSING_QUEUED_AND_SUSPENDED = "DELETE FROM " + VelnonexQueueTableDef.tableName() + " WHERE "
            + VelnonexQueueTableDef.IS_STATUS + " = -5 OR " + VelnonexQueueTableDef.IS_STATUS + " = -20 OR " + VelnonexQueueTableDef.IS_STATUS + " = -25";


    // ConnectionLog
    protected static final String DELETE_CONNECTION_PORTAL = "DELETE FROM " + VelnonexConnectionTableDef.tableName() +
            " WHERE " + VelnonexConnectionTableDef.IS_SYSTEM_TYPE + " = 'Portal'";


    // SystemStatisticLog
    protected static final String INSERT_SYSTEM_STATISTIC_LOG = VelnonexSystemStatisticLogTableDef.insertStatement();

    // WorkFlowErrorDataLog
    protected static final String INSERT_WORKFLOW_ERROR_DATA = VelnonexWorkFlowErrorDataTableDef.insertStatement();

    protected static final String SELECT_WORKFLOW_ERROR_DATA = VelnonexWorkFlowErrorDataTableDef.selectStatement();

    protected static final String SELECT_WORKFLOW_ERROR_DATA_BY_PROCESS_ID = VelnonexWorkFlowErrorDataTableDef.selectByPrimaryKeyCountStatement();

    // QueueLog
    protected static final String SELECT_ALL_QUEUE_LOG = VelnonexQueueTableDef.selectAllQueueLogStatement();
    public static final String SELECT_GLOBAL_PID_QUEUE_LOG = VelnonexQueueTableDef.selectGlobalPIDStatement();
  //SQL statements for log queries
    protected static final String SELECT_QUEUE_LOG = VelnonexQueueTableDef.selectQueueLogStatement();
    protected static final String SELECT_QUEUE_LOG_WITH_TIMESTAMP = VelnonexQueueTableDef.selectQueueLogWithTimeStatement();
    protected static final String SELECT_QUEUE_LOG_BY_WFNAME = VelnonexQueueTableDef.selectQueueLogByWfnameStatement();
    protected static final String SELECT_QUEUE_LOG_BY_OWNER = VelnonexQueueTableDef.selectQueueLogByOwnerStatement();
    protected static final String SELECT_QUEUE_LOG_BY_FILENAME = VelnonexQueueTableDef.selectQueueLogByFilenameStatement();
    protected static final String SELECT_QUEUE_LOG_WITH_STATUS = VelnonexQueueTableDef.selectQueueLogByStatusStatement();

  /**
   * "SELECT *" makes getKeyManagerData depend on the table's physical column order. Column 8 is
   * skipped there and column 9 is read last.
   */
    // KeyManager
    protected static final String SELECT_KEY_MANAGER_NAME = "SELECT * FROM " + VelnonexKeyManagerTableDef.tableName();
    protected static final String SELECT_KEY_MANAGER_NAME_IN_ORDER = "SELECT * FROM " + VelnonexKeyManagerTableDef.tableName() + " ORDER BY IS_NAME ASC";

    // EDIUserLog
    protected static final String SELECT_EDI_RULE_METADATA = VelnonexEDIUserLogTableDef.selectEDIRuleMetaDataStatement();
    protected static final String INSERT_EDI_RULE_METADATA = VelnonexEDIUserLogTableDef.insertStatement();
    protected static final String UPDATE_EDI_RULE_METADATA = VelnonexEDIUserLogTableDef.updateStatement();

    // SchedulerLog
    protected static final String SELECT_SCHEDULER_MANAGER_IN_ORDER = VelnonexSchedulerTableDef.selectSchedulerMangOrderStatement();

    // ConnectionLog
    protected static final String UPDATE_CONNECTION_VERSION = VelnonexConnectionTableDef.updateConnectionVersionStatement();
    protected static final String UPDATE_CONNECTION2 = VelnonexConnectionTableDef.updateConnectionStatement();
    protected static final String SELECT_TYPE_FROM_CONNECTION = VelnonexConnectionTableDef.selectTypeOfConnectionStatement();

    /**
     * Has no WHERE clause and removes every key manager row.
     */
      // KeyManager
    protected static final String DELETE_ALL_KEY_MANAGER = "DELETE FROM " + VelnonexKeyManagerTableDef.tableName();

    // Scheduler Log
    protected static final String SELECT_INACTIVE_MODULES = VelnonexSchedulerTableDef.selectInactiveModuleStatement();

    protected static final String SELECT_FILE_NAMES = VelnonexQueueTableDef.selectFilenameStatement();

    protected static final String DELETE_ALL_SCHEDULERS = VelnonexSchedulerTableDef.deleteSchedulerStatement();
    protected static final String DELETE_MODULE_SCHEDULERS = VelnonexSchedulerTableDef.deleteModuleSchedulerStatement();
    protected static final String INSERT_SCHEDULERS = VelnonexSchedulerTableDef.insertStatement();
    protected static final String UPDATE_PORTAL_CONNECTION = VelnonexConnectionTableDef.updatePortalConnectionStatement();
    protected static final String DELETE_PORTAL_CONNECTION_FROM_VELNONEX = VelnonexConnectionTableDef.deletePortalConnectionConnectionStatement();


    /**
     * Deletes GUI connection rows of three exact system types. Other GUI type strings are left in
     * place.
     */
    protected static final String DELETE_ALL_GUIS_FROM_INUBITCONNECTION = "DELETE FROM " + VelnonexConnectionTableDef.tableName() + " WHERE " +
            VelnonexConnectionTableDef.IS_SYSTEM_TYPE + " = 'Toolset' OR " + VelnonexConnectionTableDef.IS_SYSTEM_TYPE + " = 'Webclient' OR " +
            VelnonexConnectionTableDef.IS_SYSTEM_TYPE + " = 'Webclient (Portlet)'";
    protected static final String INSERT_CONNECTION_LOG_GUI = VelnonexConnectionTableDef.insertConnectionLogGUIStatement();

    // KeyManager
    protected static final String SELECT_EXPIRED_KEYS = VelnonexKeyManagerTableDef.selectExpiredKeysStatement();

    protected static final String INSERT_KEY_MANAGER = VelnonexKeyManagerTableDef.insertStatement();

    // ConnectionLog
    protected static final String INSERT_CONNECTION_LOG = VelnonexConnectionTableDef.insertStatement();
    protected static final String UPDATE_CONNECTION = VelnonexConnectionTableDef.updateLogConnectionStatement();

    protected static final String UPDATE_CONNECTION_STATUS_TIME = VelnonexConnectionTableDef.updateConnectionStatusTimeStatement();

    // QueueLog
    protected static final String SELECT_ERROR = VelnonexQueueTableDef.selectErrorStatement();

    /**
     * The statement ends in WHERE; callers append a column and "= ?".
     */
    protected static final String GET_USERNAME = "SELECT " + VelnonexQueueTableDef.IS_OWNER +
            " FROM " + VelnonexQueueTableDef.tableName() + " WHERE ";

    /**
     * holds the sql command for updating a row in the queue table after renaming
     * a workflow
     */
    final static String UPDATE_WORKFLOW_NAME = VelnonexQueueTableDef.updateWorkflowNameStatement();

    // statements to change log entries by a given ID
    final static String UPDATE_WORKFLOW_ID = VelnonexWorkflowTableDef.updateWorkflowIDStatement();
    final static String UPDATE_GLOBAL_ID = VelnonexWorkflowTableDef.updateGlobalIDStatement();
    final static String UPDATE_WORKFLOW_ID_SYSTEMLOG = VelnonexLogTableDef.updateWorkflowSystemIDLogStatement();
    final static String UPDATE_GLOBAL_ID_SYSTEMLOG = VelnonexLogTableDef.updateGlobalSystemIDLogStatement();

    /**
     * holds the sql command for deleting a retry row
     */
    protected static final String DELETE_RETRY_LOG = VelnonexQueueTableDef.deleteRetryLogStatement();

    /**
     * holds the sql command for updating jobs waiting until a concrete date
     */
    protected static final String UPDATE_WAITING = VelnonexQueueTableDef.updateWaitingStatement();

    protected static final String SELECT_QUEUE_LOG_ALL = VelnonexQueueTableDef.selectQueueAllLogStatement();

    protected static final String UPDATE_TAG = VelnonexQueueTableDef.updateTagStatement();

    // SystemLog
    protected static final String COUNT_SYSTEM_LOG_FOR_PID = VelnonexLogTableDef.selectCountSystemLogPIDStatement();
    // WebserviceManager
    protected static final String INSERT_WEBSERVICES_MANAGER = VelnonexWebserviceTableDef.insertStatement();
    protected static final String DELETE_ALL_WEBSERVICES_MANAGER = VelnonexWebserviceTableDef.deleteAllWebserviceManagerStatement();

    // AuditLog
    protected static final String SELECT_DISTINCT_AUDIT_OPERATION_TYPE = VelnonexAuditTableDef.selectDistinctAuditOperTypeStatement();

    // KeyManager
    protected static final String SELECT_DISTINCT_KEY_PROPERTY_DESC = VelnonexKeyManagerTableDef.selectDistinctKeyPropDescStatement();

    protected static final String DELETE_PORTAL_CONNECTION_FROM_CONNECTION_MANAGER = VelnonexConnectionTableDef.deletePortalConnectionFromConnMangStatement();

    // ConnectionManager
    protected static final String UPDATE_CONNECTION_MANAGER_PORTAL_CONNECTION = VelnonexConnectionTableDef.updateConnectionMangPortalStatement();

    /**
     * The system type literals must match stored values exactly, including case and the
     * parenthesized suffix.
     */
    protected static final String SELECT_COUNT_CONNECTION_MANAGER_PORTAL_CONNECTION = "SELECT COUNT(*) FROM " + VelnonexConnectionTableDef.tableName() +
            " WHERE "+VelnonexConnectionTableDef.IS_SYSTEM_TYPE + " = 'Portal (BPC)'" + OR_KEY +
            VelnonexConnectionTableDef.IS_SYSTEM_TYPE + " = 'No portal'";

    protected static final String DELETE_CONNECTION_FROM_CON_MANAGER = VelnonexConnectionTableDef.deleteConnectionManagerStatement();
	/**
	 * Takes one parameter, the system type to count.
	 */
    protected static final String SELECT_CONNECTION_COUNT = "SELECT COUNT(*) FROM " + VelnonexConnectionTableDef.tableName() +
            " WHERE " + VelnonexConnectionTableDef.IS_SYSTEM_TYPE + " = ? ";

    protected static final String UPDATE_CONNECTION_MANAGER = VelnonexConnectionTableDef.updateConnectionManagerStatement();

    /**
     * Counts rows for four process user server types. A new server type is not counted unless it
     * is added here.
     */
    protected static final String SELECT_PROCESS_USER_COUNT = "SELECT COUNT(*) FROM " + VelnonexConnectionTableDef.tableName() +
            " WHERE " + VelnonexConnectionTableDef.IS_SYSTEM_TYPE + " = 'Process User Server (BPC)'" + OR_KEY +
            VelnonexConnectionTableDef.IS_SYSTEM_TYPE + " = 'Process User Server (LDAP-Server)'" + OR_KEY +
            VelnonexConnectionTableDef.IS_SYSTEM_TYPE + " = 'Process User Server (Keycloak)'" + OR_KEY +
            VelnonexConnectionTableDef.IS_SYSTEM_TYPE + " = 'Process User Server (velnonex)'";

    protected static final String UPDATE_CONNECTION_MANAGER_PROCESS_SERVER = VelnonexConnectionTableDef.updateConnectionMangProcessServerStatement();

    private static final String TOOLSET_ID_EQUAL_QUOTE = "toolset_id=\"";
    private static final String PROCESS_ID_EQUAL_QUOTE = "process_id=\"";

    protected static final String ALL_TABLES = "%";

    /**
     * The lowercase l suffix makes this a long literal.
     */
    private static final long MONITORING_CALL_TIMEOUT = 10000l;

	/** Keeps a map of cached QueryData objects.
	 * Used to retrieve query data from the previous requests
	 * e.g. to delete rows from queue table.
	 */
    public static Map<String, QueryData> queries;
	/** Lock to access the "queries" map in thread-safe way */
	// guards the access to the queries cache
    /**
     * Fair mode makes waiting threads acquire the lock roughly in arrival order, so readers cannot
     * starve a writer that updates the shared query map.
     */
    private static final ReentrantReadWriteLock queriesLock = new ReentrantReadWriteLock(true);
	/** Keeps the IDs of queries in the order they were added into
	 * the "queries" map. Used to get rid of old queries which
	 * are more than 50 calls back in time.
	 */
    private static Deque<String> queryIdTimeline;
	/**
	 * Static and shared by all instances. It must be assigned before the first audit insert of a
	 * non-offline session.
	 */
    public static IBISEntriesLimiter entriesLimiter;

    private static final Object initLock = new Object();

    /** Source of database connections */
    private DataSource dataSource;

    /**
     * Committed and closed by closeConnections(), then set to null.
     *
     * connection used by {@link #updateProcessId(LoggingTaskUpdateProcessId, boolean)}
     * and {@link #updateProcessIdSystemLog(LoggingTaskUpdateProcessIdSystemLog, boolean)}
     */
    Connection loggingConnection;

    /**
     * Read through get() on every use, so a new accessor takes effect on the next call.
     *
     * Set once in init from the logging connection. It holds null until init gets that far.
     */
    private final AtomicReference<MetaDataAccessor> metaDataAccessor = new AtomicReference<>();
    private final LoggingModuleChangeListener moduleChangeListener
            = new LoggingModuleChangeListener();


    /**
     * Checked by getConnection(boolean) to run init only while false.
     */
    private boolean initialized = false;
    private boolean isOfflineSession = false;

    /** Configuration values, i.e: buffer sizes */
	/**
	 * necessary SQL queries
	 */
    private final LogsDBConfiguration logsDBConfig;
    private final NodeConfiguration nodeConfiguration;

    private boolean includeAS4 = false;

    /**
     * Counts per admin user and status. This class only ever increments "OK".
     *
   * Per-user status counters; only the keys "Waiting" (status -10) and "Error" (status -15) are
   * incremented here.
   *
	 * Maps an owner name to the counters built by initStatusMap.
	 */
    protected static Map<String, Map<String, Integer>> userMap = new ConcurrentHashMap<>();

    /**
     * Single thread, so limiter tasks submitted to it run one at a time in submission order. Owned
     * by this DAO and stopped only through shutDown.
     *
     * A single worker thread means limiter tasks submitted here run one at a time, in submission
     * order.
     */
    private final ExecutorService entriesLimiterExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Written by the limiter task thread and read by inserting threads.
     *
     * A plain field, not volatile or atomic. Reads and writes from other threads need outside
     * synchronization to be seen.
     */
    private boolean entriesLimiterCurrentlyBeingInvoked = false;


    /**
     * Defaults to an online session, which creates indexes and runs the startup deletes.
     */
    public IBISGenericLogsDAO(NodeConfiguration nodeConfiguration) throws VelnonexException {
        this(nodeConfiguration, false);
    }

    /**
     * Reads the logs DB configuration from the conf directory under the IBIS root directory.
     */
    public IBISGenericLogsDAO(NodeConfiguration nodeConfiguration, boolean isOfflineSession) throws VelnonexException {
        this(nodeConfiguration, isOfflineSession, getLogConfigFile(IBISController.getIBISRootDirectory()));
    }

    public IBISGenericLogsDAO(NodeConfiguration nodeConfiguration, boolean isOfflineSession, File logConfig) throws VelnonexException {
        this(nodeConfiguration, isOfflineSession, new LogsDBConfiguration(logConfig));
    }

    /**
     * Only nodeConfiguration is checked for null. logsDBConfig is first dereferenced when the
     * entries limiter is built, and only for a non-offline init while the limiter is still null.
     */
    public IBISGenericLogsDAO(NodeConfiguration nodeConfiguration, boolean isOfflineSession, final LogsDBConfiguration logsDBConfig) {
        Tracer.debug("IBISGenericLogsDAO constructor");
        if (nodeConfiguration == null)
            throw new IllegalArgumentException("No valid NodeConfiguration given!");
        this.nodeConfiguration = nodeConfiguration;

        this.logsDBConfig = logsDBConfig;
        // Both collections are static, so constructing any instance discards the queries and
        // timeline held for every earlier instance.
        queries = new HashMap<>();
        queryIdTimeline = new ArrayDeque<>();

        setUserDefinedColumns();
        // Any failure in init is only logged, so the constructor always returns. The object can be
        // left with no dataSource or connection and initialized set to false.
        try {
            init(isOfflineSession);
        }catch (Throwable t){
            Tracer.error(t);
        }
    }


    /**
     * For subclasses. It does not reset the static query maps, read any configuration or call
     * init, so nodeConfiguration and logsDBConfig stay null.
     */
    protected IBISGenericLogsDAO() {
        nodeConfiguration = null;
        logsDBConfig = null;
    }

    /**
     * Builds the path by plain string concatenation. For example, a root of "/opt/ibis" gives
     * "/opt/ibis/conf/logsDBConfig.xml" where the separator is "/".
     */
    private static File getLogConfigFile(String ibisRoot){
        return new File(ibisRoot + File.separator + "conf"
                + File.separator + CONFIG_FILE_NAME);
    }

    protected void init(boolean isOfflineSession) throws VelnonexException {
        if(Tracer.isDebugEnabled())
            Tracer.debug("init: start");

        // The lock is static, so init runs one instance at a time across the whole class, but the
        // initialized flag it guards belongs to each instance. Each instance therefore still goes
        // through the full setup once.
        synchronized (initLock) {
            try{
                if (initialized) {
                    if(Tracer.isDebugEnabled())
                        Tracer.debug("init: already initialized");
                    return;
                }

                // Set before any work so that a second call on this instance returns at the check
                // above. The catch block resets it to false, so a failed init can be tried again.
                initialized = true;
                this.isOfflineSession = isOfflineSession;
                this.dataSource = configureDataSource();
                // Order matters here: the data source must exist before a connection can be taken,
                // and the metadata accessor is built from that connection.
                this.loggingConnection = getConnection();
                this.metaDataAccessor.set(createMetaDataAccessor(loggingConnection));

                // The listener is registered before any table work. The catch block does not
                // remove it if a later step fails.
                this.registerModuleChangeListener(moduleChangeListener);

                // Errors while reading the DBMS and driver versions are logged and swallowed, so
                // debug output never aborts init.
                if (Tracer.isDebugEnabled()) {
                    try {
                        Tracer.debug("The DBMS is " + loggingConnection.getMetaData().getDatabaseProductVersion());
                        Tracer.debug("The driver is " + loggingConnection.getMetaData().getDriverVersion());
                    } catch (Throwable ignore) {
                        Tracer.error(ignore);
                    }
                }

                // initially create all tables which do not exist yet
                createLogTables(null, true);

                // check all existing tables if alter is needed.
                alterLogTables(null, true);


                // An offline session stops after creating and altering tables. It skips indexes,
                // the entries limiter, the startup deletes, old-DB cleanup and the tagging column
                // change, but initialized stays true.
                if (isOfflineSession) {
                    // stop the init() because no indexes need to be created
                    if(Tracer.isDebugEnabled())
                        Tracer.debug("init: abort because of offline session");
                    return;
                }

                createLogIndizes();

                // the entries limiter is created only once
                try {
                    // The limiter is static and built only by the first non-offline init that
                    // reaches this point. It keeps that instance's loggingConnection, and later
                    // instances reuse it with their own configuration ignored.
                    if(entriesLimiter == null) {
                        entriesLimiter = new IBISEntriesLimiter(logsDBConfig.getMinimumEntriesLimit(),
                                logsDBConfig.getMaximumEntriesLimit(),
                                logsDBConfig.getMaximumDayLimit(),
                                logsDBConfig.getMinimumEntriesLimitAuditLog(),
                                logsDBConfig.getMaximumEntriesLimitAuditLog(),
                                logsDBConfig.getMaximumDayLimitAuditLog(), loggingConnection);
                    }
                } catch (Throwable t) {
                    throw new VelnonexException("Error initialize IBISEntriesLimiter", t);
                }

                // Runs on every non-offline init. It removes queue rows with status -5 and
                // connection rows whose system type is exactly 'Portal' before the server uses the
                // log database.
                IBISJDBC.executeUpdate(loggingConnection, false, DELETE_PROCESS_RETRY, true, Tracer, "IBISGenericLogsDAO.<init>: ", true);
                IBISJDBC.executeUpdate(loggingConnection, false, DELETE_CONNECTION_PORTAL, true, Tracer, "IBISGenericLogsDAO.<init>: ", true);


                cleanOldDB(IBISController.getIBISRootDirectory());


                // The COLUMNS lists are static, so this rewrite affects every instance. It runs
                // again on each successful non-offline init while the Tagging plugin is
                // unavailable.
                if (!IBISController.getLicenseReader().isPluginAvailable("Tagging")) {
                    if(Tracer.isDebugEnabled())
                        Tracer.debug("IBISGenericLogsDAO: tagging is deactivated");
                    QueryDataSystemLog.COLUMNS = getColumnsWithoutGivenColumn(QueryDataSystemLog.COLUMNS);
                    QueryDataQueueLog.COLUMNS = getColumnsWithoutGivenColumn(QueryDataQueueLog.COLUMNS);
                    QueryDataSchedulerLog.COLUMNS = getColumnsWithoutGivenColumn(QueryDataSchedulerLog.COLUMNS);
                    QueryDataKeyManager.COLUMNS = getColumnsWithoutGivenColumn(QueryDataKeyManager.COLUMNS);
                }

            } catch (Throwable ex) {
                // Reset so a later call is not stopped by the early return. The cause is wrapped
                // and rethrown to the caller.
                initialized = false;
                Tracer.error("init:  initialized = false ", ex);
                throw new VelnonexException("Error initialize monitoring DAO:", ex);
            }
        }
        // Reports true both after a full setup and after the offline return. It also reports true
        // when this instance had already been initialized.
        if(Tracer.isDebugEnabled())
            Tracer.debug("init: done, initialized = " + initialized);
    }


    /**
     * Goes through the registry singleton, so the event manager must exist before init is called.
     */
    void registerModuleChangeListener(ModuleChangeListener listener) {
        ServerComponentRegistry.getInstance().getEventManager().getModuleChangeInformer().addModuleChangeListener(listener);
    }

    /**
     * The caching accessor is tied to the schema that is current on this connection when it is
     * created.
     */
    MetaDataAccessor createMetaDataAccessor(final Connection connection) throws SQLException {
        final QualifiedColumnNameBuilder qualifiedColumnNameBuilder = CaseAwareComponentFactory.getInstance()
            .createQualifiedColumnNameBuilder(connection);
        return new CachingMetaDataAccessor(
            new MetaDataAccessorImpl(),
            qualifiedColumnNameBuilder,
            IBISJDBC.getCurrentSchema(connection));
    }

    public void shutDown() {
        shutDownDeleteExecutorService();
    }

    private void shutDownDeleteExecutorService() {
        // Guarded so a repeated shutDown does not wait again. The wait is at most 5 seconds, and
        // its result is ignored, so tasks still running after that are not cancelled here.
        if (!entriesLimiterExecutorService.isShutdown()) {
            entriesLimiterExecutorService.shutdown();
            try {
                entriesLimiterExecutorService.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException theException) {
                Tracer.warn("Exception while shutting down delete executor service!", theException);
            }
        }
    }

    /**
     * entriesLimiter is a public static field assigned elsewhere. If it is still null, the
     * listener is not registered and only an error is logged.
     */
    public static void installActiveNodeChangeListenerForEntriesLimiter() {
        if (entriesLimiter != null) {
            entriesLimiter.registerActiveNodeChangeListener();
        } else {
            Tracer.error("installEntriesLimiterOnActiveNodeChangeListener: entriesLimiter null");
        }
    }

    @Override
    public LogsDBConfiguration getLogsDBConfig() {
        return logsDBConfig;
    }

    /**
     * Lookup order: the name this method binds, then the node's configured location, then a new
     * LogsDBDataSource. An object already bound under "/ibis/jdbc/IBISLOGSDB" is returned as is,
     * without init or rebinding. Synchronized so concurrent callers cannot both reach the bind,
     * which would fail for the second caller once the name is bound.
     */
    public synchronized DataSource configureDataSource() throws VelnonexException, NamingException {
        InitialContext ic = new InitialContext();
        try {
            Object ds = ic.lookup("/ibis/jdbc/IBISLOGSDB");
            return (DataSource) ds;
        } catch (NamingException e) {
            Object ds;
            try {
                ds = ic.lookup(nodeConfiguration.getLogsDBDataSourceLocation());
            } catch (NamingException e1) {
                // ok, not found. We create the own datasource
                ds = new LogsDBDataSource();
            }
            // A lookup can return an object that is not a DataSource. That case is rejected with
            // the configured location in the message and nothing is bound.
            if (ds instanceof DataSource) {
                Tracer.debug("Init LogsDB data source...");
                LogsDBDataSource logsDBDataSource;
                // Only a LogsDBDataSource gets init(logsDBConfig). Any other DataSource found in
                // JNDI is wrapped instead, and logsDBConfig is not applied to it here.
                if (ds instanceof LogsDBDataSource) {
                    logsDBDataSource = (LogsDBDataSource) ds;
                    logsDBDataSource.init(logsDBConfig);
                } else {
                    DataSource dataSource = (DataSource) ds;
                    logsDBDataSource = new LogsDBDataSource(dataSource);
                }
                checkJNDIContext();
                bindToJNDIContext(logsDBDataSource);
                return logsDBDataSource;
            } else {
                throw new IllegalArgumentException(
                    "Unsupported or missing DataSource " + nodeConfiguration.getLogsDBDataSourceLocation());
            }
        }

    }

    /**
     * Subcontexts are created only when "ibis" itself is missing, parent before child, so that the
     * bind of "/ibis/jdbc/IBISLOGSDB" has a place to go.
     */
    private void checkJNDIContext() throws NamingException {
        InitialContext ic = new InitialContext();
        try {
            ic.lookup("ibis");
        } catch (NameNotFoundException e) {
            ic.createSubcontext("ibis");
            ic.createSubcontext("ibis/jdbc");
        }
    }

    /**
     * Bind IBISLOGSDB datasource to "/ibis/jdbc/IBISLOGSDB" in the JNDI context
     */
    private void bindToJNDIContext(LogsDBDataSource dataSource) throws NamingException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Start bind IBISLOGSDB datasource to JNDI context");
        }
        InitialContext ic = new InitialContext();
        ic.bind("/ibis/jdbc/IBISLOGSDB", dataSource);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Finished bind IBISLOGSDB datasource to JNDI context");
        }
    }

    private void unbindFromJNDIContext() throws NamingException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Start unbind IBISLOGSDB datasource from JNDI context");
        }
        InitialContext ic = new InitialContext();
        ic.unbind("/ibis/jdbc/IBISLOGSDB");
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Finished unbind IBISLOGSDB datasource from JNDI context");
        }
    }

    /**
     * Removes "is_tag" from the column names and returns the same array when it is absent.
     * Example: {"a","is_tag","b"} becomes {"a","b"}. The new array is sized for exactly one
     * occurrence.
     */
    private static String[] getColumnsWithoutGivenColumn(final String[] columns) {
        final String columnToRemove = "is_tag";
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getColumnsWithoutGivenColumn: columnToRemove = " + columnToRemove);
        }
        if (!Arrays.asList(columns).contains(columnToRemove)) {
            return columns;
        }
        final String[] newColumns = new String[columns.length - 1];
        int index = 0;
        for (String column : columns) {
            if (!columnToRemove.equals(column)) {
                newColumns[index++] = column;
            }
        }
        return newColumns;
    }

    /**
     * creates logstables, if not available.
     */
    @Override
    public void createLogTables(String tableName, boolean allTables) {
        // Every step shares one catch. The first failure is logged and all later tables in this
        // method are skipped, and nothing is rethrown to the caller.
        try {
            if (Tracer.isDebugEnabled()) Tracer.debug("createLogTables - tableName:" + tableName + " allTables:" + allTables);


            // Because allTables is tested first, tableName may be null only when allTables is
            // true. Names match case-insensitively.
            if (allTables || tableName.equalsIgnoreCase(VelnonexLogTableDef.tableName())) {
                if (!IBISJDBC.isTableExist(getConnection(), true, VelnonexLogTableDef.tableName(), Tracer, "createLogTables:"))
                    IBISJDBC.executeUpdate(getConnection(), true, QueryDataSystemLog.CREATE_TABLE, true, Tracer, "createLogTables:", true);
                // The index check runs even when the table already existed, so older tables also
                // get the index on the success/owner column pair.
                if (null == IBISJDBC.findIndex(getConnection(), true, VelnonexLogTableDef.tableName(), new String[]{VelnonexLogTableDef.IS_SUCCESS.columnName(), VelnonexLogTableDef.IS_OWNER.columnName()}, false, Tracer, "IBISGenericLogsDAO.createLogIndizes:"))
                    IBISJDBC.createIndex(getConnection(), true, VelnonexLogTableDef.tableName(), VelnonexLogTableDef.IS_SUCCESS.columnName() + "," + VelnonexLogTableDef.IS_OWNER.columnName(), false, "SuccessOwnerIndex", Tracer, "IBISGenericLogsDAO.createLogIndizes:");
            }

            if (allTables || tableName.equalsIgnoreCase(VelnonexWorkflowTableDef.tableName())) {
                if (!IBISJDBC.isTableExist(getConnection(), true, VelnonexWorkflowTableDef.tableName(), Tracer, "createLogTables:"))
                    IBISJDBC.executeUpdate(getConnection(), true, QueryDataWorkflowLog.createTable, true, Tracer, "createLogTables:", true);
            }

            if (allTables || tableName.equalsIgnoreCase(VelnonexQueueTableDef.tableName())) {
                if (!IBISJDBC.isTableExist(getConnection(), true, VelnonexQueueTableDef.tableName(), Tracer, "createLogTables:"))
                    IBISJDBC.executeUpdate(getConnection(), true, QueryDataQueueLog.CREATE_TABLE, true, Tracer, "createLogTables:", true);
                if (null == IBISJDBC.findIndex(getConnection(), true, VelnonexQueueTableDef.tableName(), new String[]{VelnonexQueueTableDef.IS_OWNER.columnName(), VelnonexQueueTableDef.IS_STATUS.columnName()}, false, Tracer, "IBISGenericLogsDAO.createLogIndizes:"))
                    IBISJDBC.createIndex(getConnection(), true, VelnonexQueueTableDef.tableName(), VelnonexQueueTableDef.IS_OWNER.columnName() + "," + VelnonexQueueTableDef.IS_STATUS.columnName(), false, "OwnerStatusIndex", Tracer, "IBISGenericLogsDAO.createLogIndizes:");
            }

            createPortalSessionQueueLogTable(tableName, allTables);

            if (allTables || tableName.equalsIgnoreCase(VelnonexAuditTableDef.tableName())) {
                if (!IBISJDBC.isTableExist(getConnection(), true, VelnonexAuditTableDef.tableName(), Tracer, "createLogTables:"))
                    IBISJDBC.executeUpdate(getConnection(), true, QueryDataAuditLog.CREATE_TABLE, true, Tracer, "createLogTables:", true);
            }

            if (allTables || tableName.equalsIgnoreCase(VelnonexEDIUserLogTableDef.tableName())) {
                // The EDI user table is created only when its create query exists in the logs DB
                // configuration. Otherwise a missing table stays missing without any error.
                if (!IBISJDBC.isTableExist(getConnection(), true, VelnonexEDIUserLogTableDef.tableName(), Tracer, "createLogTables:") &&
                    QueryDataEDIUserLog.isEDIUserCreateQueryExistInLogsDBConfig()) {

                    IBISJDBC.executeUpdate(getConnection(), true, QueryDataEDIUserLog.getCreateTable(), true, Tracer, "createLogTables:", true);
                }
            }

            if (allTables || tableName.equalsIgnoreCase(VelnonexConnectionTableDef.tableName())) {
                if (!IBISJDBC.isTableExist(getConnection(), true, VelnonexConnectionTableDef.tableName(), Tracer, "createLogTables:"))
                    IBISJDBC.executeUpdate(getConnection(), true, QueryDataConnectionLog.CREATE_TABLE, true, Tracer, "createLogTables:", true);
            }

            if (allTables || tableName.equalsIgnoreCase(VelnonexSchedulerTableDef.tableName())) {
                if (!IBISJDBC.isTableExist(getConnection(), true, VelnonexSchedulerTableDef.tableName(), Tracer, "createLogTables:"))
                    IBISJDBC.executeUpdate(getConnection(), true, QueryDataSchedulerLog.CREATE_TABLE, true, Tracer, "createLogTables:", true);
            }

            if (allTables || tableName.equalsIgnoreCase(VelnonexWebserviceTableDef.tableName())) {
                if (!IBISJDBC.isTableExist(getConnection(), true, VelnonexWebserviceTableDef.tableName(), Tracer, "createLogTables:"))
                    IBISJDBC.executeUpdate(getConnection(), true, QueryDataWebserviceManager.CREATE_TABLE, true, Tracer, "createLogTables:", true);
            }

            if (allTables || tableName.equalsIgnoreCase(VelnonexKeyManagerTableDef.tableName())) {
                if (!IBISJDBC.isTableExist(getConnection(), true, VelnonexKeyManagerTableDef.tableName(), Tracer, "createLogTables:"))
                    IBISJDBC.executeUpdate(getConnection(), true, QueryDataKeyManager.CREATE_TABLE, true, Tracer, "createLogTables:", true);
                else {
                    // The probe selects is_propertyName with "WHERE 0=1", so it returns no rows
                    // and only fails when the column (or the query) is invalid. Any Throwable here
                    // drops and recreates the key manager table, so all its existing rows are
                    // lost.
                    try {
                        //check for "is_propertyName"
                        IBISJDBC.getStringValue(getConnection(), true,
                                "SELECT " + VelnonexKeyManagerTableDef.IS_PROPERTY_NAME +
                                        " FROM " + VelnonexKeyManagerTableDef.tableName() + " WHERE 0=1 ",
                                Tracer, "createLogTables:");
                    } catch (Throwable t) {
                        //column is_propertyName does not exist, drop and create again
                        if (Tracer.isDebugEnabled())
                            Tracer.debug("checkKeyManagerTable: column is_propertyName does not exist! SQL-ERROR:", t);

                        IBISJDBC.executeUpdate(getConnection(), true, "DROP TABLE " + VelnonexKeyManagerTableDef.tableName(), true, Tracer, "createLogTables:", true);
                        IBISJDBC.executeUpdate(getConnection(), true, QueryDataKeyManager.CREATE_TABLE, true, Tracer, "createLogTables:", true);
                    }
                }
            }

            // These three tables ignore tableName and allTables, so every call checks them and
            // creates any that are missing.
            if (!IBISJDBC.isTableExist(getConnection(), true, VelnonexSystemStatisticLogTableDef.tableName(), Tracer, "createLogTables:"))
                IBISJDBC.executeUpdate(getConnection(), true, logsDBConfig.getCreateTableSystemStatisticLog(), true, Tracer, "createLogTables:", true);

            if (!IBISJDBC.isTableExist(getConnection(), true, logsDBConfig.getTableNameEvents(), Tracer, "createLogTables:"))
                IBISJDBC.executeUpdate(getConnection(), true, logsDBConfig.getCreateTableEvents(), true, Tracer, "createLogTables:", true);

            if (!IBISJDBC.isTableExist(getConnection(), true, logsDBConfig.getTableNameVelnonexWrokflowErrorData(), Tracer, "createLogTables:"))
                IBISJDBC.executeUpdate(getConnection(), true, logsDBConfig.getCreateWrokflowErrorData(), true, Tracer, "createLogTables:", true);

        } catch (Throwable t) {
            Tracer.error("createLogTables()", t);
        }
        if (Tracer.isDebugEnabled()) Tracer.debug("createLogTables - tableName:" + tableName + " allTables:" + allTables + " DONE.");
    }

    private void createPortalSessionQueueLogTable(String tableName, boolean allTables) throws VelnonexException, SQLException {
        // Same rule as the EDI user table: nothing, not even the index, is touched when the
        // configuration has no create query.
        if ((allTables || tableName.equalsIgnoreCase(VelnonexPortalSessionQueueLogTableDef.tableName()))
                && QueryDataPortalSessionQueueLog.isPortalSessionQueueCreateQueryExistInLogsDBConfig()) {
            QueryDataPortalSessionQueueLog queryDataObj = new QueryDataPortalSessionQueueLog();
            if (!IBISJDBC.isTableExist(getConnection(),
                    true, VelnonexPortalSessionQueueLogTableDef.tableName(), Tracer, "createLogTables:"))
                IBISJDBC.executeUpdate(getConnection(), true,
                        queryDataObj.getCreateTable(), true, Tracer, "createLogTables:", true);
            if (null == IBISJDBC.findIndex(getConnection(), true, VelnonexPortalSessionQueueLogTableDef.tableName(),
                    new String[]{VelnonexPortalSessionQueueLogTableDef.IS_WORKFLOW_ID.columnName(),
                            VelnonexPortalSessionQueueLogTableDef.IS_SESSION_ID.columnName()}, false, Tracer,
                    "IBISGenericLogsDAO.createLogIndizes:"))
                IBISJDBC.createIndex(getConnection(), true, VelnonexPortalSessionQueueLogTableDef.tableName(),
                        VelnonexPortalSessionQueueLogTableDef.IS_WORKFLOW_ID.columnName() + "," + VelnonexPortalSessionQueueLogTableDef.IS_SESSION_ID.columnName(),
                        false, "ProcessIdSessionMapIndex", Tracer, "IBISGenericLogsDAO.createLogIndizes:");

        }
    }

    /**
     * alters logstables by adding missing columns and creating missing tables from patchLogsDB.xml.
     */
    @Override
    public void alterLogTables(String tableName, boolean allTables) {
        // The patch file is read from the IBIS conf directory each time this method is called. A
        // missing or unreadable file ends up in the catch below.
        File patchLogsDBFile = new File(IBISController.getIBISConfDirectory() + File.separator + "patchLogsDB.xml");
        try {
            LogsDBPatchConfiguration logsDBPatchConfiguration =
                new LogsDBPatchConfiguration(patchLogsDBFile, logsDBConfig.getDriver());

            ArrayList<PatchQueryData> alterQueryList = logsDBPatchConfiguration.getAlterQueryData();
            ArrayList<PatchQueryData> createQueryList = logsDBPatchConfiguration.getCreateQueryData();

            // Alter queries run only for allTables or the key manager name, yet each entry names
            // its own target table. One call can therefore add columns to any table listed in
            // patchLogsDB.xml.
            if (allTables || tableName.equalsIgnoreCase(VelnonexKeyManagerTableDef.tableName())) {
                Tracer.info("Performing patch for " + tableName + " with QueryList " + alterQueryList);
                for (PatchQueryData patchQueryData : alterQueryList) {
                    String columnName = patchQueryData.getColumnName();
                    String patchTableName = patchQueryData.getTableName();
                    if (Tracer.isDebugEnabled()) Tracer.debug("alterLogTables - tableName: " + patchTableName + " added column: " + columnName);
                    // The column list is reread for each patch entry. A column already present, in
                    // any letter case, is left untouched, so rerunning the patch does no harm.
                    if (!isColumnExist(getColumnNames(patchTableName), columnName))
                        IBISJDBC.executeUpdate(getConnection(), true, patchQueryData.getAlterQuery(), true, Tracer,
                            "alterLogsTable:", true);
                }
            }
            if (allTables || tableName.equalsIgnoreCase(VelnonexEDIUserLogTableDef.tableName()))
                createPatchLogTables(VelnonexEDIUserLogTableDef.tableName(), createQueryList);

            if (allTables || tableName.equalsIgnoreCase(VelnonexPortalSessionQueueLogTableDef.tableName()))
                createPatchLogTables(VelnonexPortalSessionQueueLogTableDef.tableName(), createQueryList);

        } catch (Throwable t) {
            Tracer.error("alterLogTables() ", t);
        }

    }

    private void createPatchLogTables(String tableName, ArrayList<PatchQueryData> createQueryList)
            throws VelnonexException, SQLException {
        Tracer.info("Performing patch for " + tableName + " with QueryList " + createQueryList);
        for (PatchQueryData createQueryData : createQueryList) {
            String tableNamePatch = createQueryData.getTableName();
            Tracer.debug("createPatchLogTables - tableName: " + tableNamePatch);
            // Unlike the callers, this match on the table name is case-sensitive. A patch entry
            // whose name differs only in case is skipped.
            if (tableNamePatch.equals(tableName) &&
                    !IBISJDBC.isTableExist(getConnection(), true, tableName, Tracer, "createLogTables:")) {
                IBISJDBC.executeUpdate(getConnection(), true,
                        createQueryData.getCreateQuery(), true, Tracer, "createLogsTable:", true);
            }
        }
    }

    /**
     * Returns true on the first case-insensitive match, so "IS_TAG" matches "is_tag". An empty
     * list gives false.
     */
    private boolean isColumnExist(Vector<String> columnList, String columnName) {
        boolean isColumnExist = false;
        for (String column : columnList) {
            if (column.equalsIgnoreCase(columnName)) {
                isColumnExist = true;
                break;
            }
        }
        return isColumnExist;
    }

    /**
     * Here we create Logdatabase Indizes for fast retriving of information
     */
    public void createLogIndizes() {
        //drop index first, if it exists
        try
        {
            // The two workflow indexes on (workflowId, endTime) and (workflowId) are dropped
            // before the (workflowId, childSection) index is looked for and created further down.
            IBISJDBC.dropIndex(getConnection(), true, VelnonexWorkflowTableDef.tableName(),
                new String[]{VelnonexWorkflowTableDef.IS_WORKFLOW_ID.columnName(), VelnonexWorkflowTableDef.IS_END_TIME.columnName()}, false, Tracer,
                "IBISGenericLogsDAO.createLogIndizes:");
        }
        catch(Throwable t)
        {
            // Each index step has its own try block, so one failing step does not stop the rest;
            // failures are logged only when debug is enabled and are otherwise silent.
            if(Tracer.isDebugEnabled()) {
                Tracer.error("createLogIndizes():dropIndex", t);
            }
        }

        try
        {
            IBISJDBC.dropIndex(getConnection(), true, VelnonexWorkflowTableDef.tableName(),
                new String[]{VelnonexWorkflowTableDef.IS_WORKFLOW_ID.columnName()}, false, Tracer,
                "IBISGenericLogsDAO.createLogIndizes:");
        }
        catch(Throwable t)
        {
            if(Tracer.isDebugEnabled()) {
                Tracer.error("createLogIndizes():dropIndex", t);
            }
        }

        try
        {
            //ensure we do have a non-unique index on log table
            if (null == IBISJDBC.findIndex(getConnection(), true, VelnonexLogTableDef.tableName(),
                new String[]{VelnonexLogTableDef.IS_WORKFLOW_ID.columnName()}, false, Tracer,
                "IBISGenericLogsDAO.createLogIndizes:"))
            {
                IBISJDBC.createIndex(getConnection(), true, VelnonexLogTableDef.tableName(), VelnonexLogTableDef.IS_WORKFLOW_ID.columnName(), false, "logIndex", Tracer,
                    "IBISGenericLogsDAO.createLogIndizes:");
            }
        }
        catch(Throwable t)
        {
            if(Tracer.isDebugEnabled()) {
                Tracer.error("createLogIndizes()", t);
            }
        }

        Connection connection = null;
        String dbName = "";

        try {
            connection = getConnection();

            // A null connection returns here and skips every index step below, including the
            // workflow, queue and system statistic indexes, not only the Oracle one.
            if (connection == null) {
                return;
            }
            // If this throws, dbName stays empty, so only the Oracle end time index is skipped and
            // the later steps still run.
            dbName = IBISJDBC.guessDatabaseType(connection.getMetaData()).toString();
        } catch (Throwable t) {
            if(Tracer.isDebugEnabled()) {
                Tracer.error("createLogIndizes()", t);
            }
        } finally {
            IBISJDBC.closeQuietly(connection);
        }

        try {
            //ensure we do have an end time index on log table (Oracle only)
            if (null == IBISJDBC.findIndex(getConnection(), true, VelnonexLogTableDef.tableName(),
                new String[]{VelnonexLogTableDef.IS_ENDTIME.columnName()}, false, Tracer,
                "IBISGenericLogsDAO.createLogIndizes:"))
            {
                // The end time index is created only when a CREATE_INDEX statement is set and the
                // database is detected as Oracle; other databases never get it.
                if (StringUtil.isSet(QueryDataSystemLog.CREATE_INDEX) && StringUtil.isSet(dbName) && DatabaseProductName.ORACLE.toString().equalsIgnoreCase(dbName)) {
                    IBISJDBC.createIndex(getConnection(), true, QueryDataSystemLog.CREATE_INDEX, Tracer, "IBISGenericLogsDAO.createLogIndizes:");
                }
            }
        } catch (Throwable t) {
            if(Tracer.isDebugEnabled()) {
                Tracer.error("createLogIndizes()", t);
            }
        }

        try
        {
            //ensure we do have a non-unique index on workflow table
            if (null == IBISJDBC.findIndex(getConnection(), true, VelnonexWorkflowTableDef.tableName(),
                new String[]{VelnonexWorkflowTableDef.IS_WORKFLOW_ID.columnName(), VelnonexWorkflowTableDef.IS_CHILD_SECTION.columnName()}, false, Tracer,
                "IBISGenericLogsDAO.createLogIndizes:"))
            {

                // Builds the column list for a two-column index, e.g. "<workflowId column> ASC
                // ,<childSection column> ASC ".
                String indexString = Joiner.on(",")
                    .join(new String[] {VelnonexWorkflowTableDef.IS_WORKFLOW_ID.columnName() + " ASC ", VelnonexWorkflowTableDef.IS_CHILD_SECTION.columnName() + " ASC "});
                IBISJDBC.createIndex(getConnection(), true, VelnonexWorkflowTableDef.tableName(), indexString, false, "workflowIndex_id_childSection", Tracer,
                    "IBISGenericLogsDAO.createLogIndizes:");
            }
        }
        catch(Throwable t)
        {
            if(Tracer.isDebugEnabled()) {
                Tracer.error("createLogIndizes()", t);
            }
        }

        try
        {
            //ensure we do have a non-unique index on queue table
            if (null == IBISJDBC.findIndex(getConnection(), true, VelnonexQueueTableDef.tableName(),
                new String[]{VelnonexQueueTableDef.IS_WORKFLOW_ID.columnName()}, false, Tracer,
                "IBISGenericLogsDAO.createLogIndizes:"))
            {
                IBISJDBC.createIndex(getConnection(), true, VelnonexQueueTableDef.tableName(), VelnonexQueueTableDef.IS_WORKFLOW_ID.columnName(), false, "queueIndex", Tracer,
                    "IBISGenericLogsDAO.createLogIndizes:");
            }
        }
        catch(Throwable t)
        {
            if(Tracer.isDebugEnabled()) {
                Tracer.error("createLogIndizes()", t);
            }
        }

        try
        {
            //ensure we do have a non-unique index on system statistic table
            if (null == IBISJDBC.findIndex(getConnection(), true, VelnonexSystemStatisticLogTableDef.tableName(),
                new String[]{VelnonexSystemStatisticLogTableDef.IS_LOG_TIME.columnName()}, false, Tracer,
                "IBISGenericLogsDAO.createLogIndizes:"))
            {

                IBISJDBC.createIndex(getConnection(), true, VelnonexSystemStatisticLogTableDef.tableName(), VelnonexSystemStatisticLogTableDef.IS_LOG_TIME.columnName(), false, "systemStatisticIndex",
                    Tracer, "IBISGenericLogsDAO.createLogIndizes:");
            }
        }
        catch(Throwable t)
        {
            if(Tracer.isDebugEnabled()) {
                Tracer.error("createLogIndizes()", t);
            }
        }
    }

    /**
     * Here we drop Logdatabase Indizes
     */
    @Override
    public void dropLogIndizes() throws VelnonexException {
        try
        {
            IBISJDBC.dropIndex(getConnection(), true, VelnonexWorkflowTableDef.tableName(),
                new String[]{VelnonexWorkflowTableDef.IS_WORKFLOW_ID.columnName(), VelnonexWorkflowTableDef.IS_END_TIME.columnName()}, false, Tracer,
                "IBISGenericLogsDAO.dropLogIndizes:");
        }
        catch(SQLException e)
        {
            if(Tracer.isDebugEnabled()) {
                Tracer.debug("dropLogIndizes()", e);
            }
        }

        try
        {
            IBISJDBC.dropIndex(getConnection(), true, VelnonexLogTableDef.tableName(),
                new String[]{VelnonexLogTableDef.IS_WORKFLOW_ID.columnName()}, false, Tracer,
                "IBISGenericLogsDAO.dropLogIndizes:");
        }
        catch(SQLException e)
        {
            if(Tracer.isDebugEnabled()) {
                Tracer.debug("dropLogIndizes()", e);
            }
        }

        try
        {
            IBISJDBC.dropIndex(getConnection(), true, VelnonexWorkflowTableDef.tableName(),
                new String[]{VelnonexWorkflowTableDef.IS_WORKFLOW_ID.columnName()}, false, Tracer,
                "IBISGenericLogsDAO.dropLogIndizes:");
        }
        catch(SQLException e)
        {
            if(Tracer.isDebugEnabled()) {
                Tracer.debug("dropLogIndizes()", e);
            }
        }

        try
        {
            // These literal column names must match the columns indexed in createLogIndizes, or
            // the index is not found and stays in place.
            IBISJDBC.dropIndex(getConnection(), true, VelnonexQueueTableDef.tableName(),
                new String[]{"is_workflowId"}, false, Tracer,
                "IBISGenericLogsDAO.dropLogIndizes:");
        }
        catch(SQLException e)
        {
            if(Tracer.isDebugEnabled()) {
                Tracer.debug("dropLogIndizes()", e);
            }
        }

        try
        {
            IBISJDBC.dropIndex(getConnection(), true, VelnonexSystemStatisticLogTableDef.tableName(),
                new String[]{"is_logTime"}, false, Tracer,
                "IBISGenericLogsDAO.dropLogIndizes:");
        }
        catch(SQLException e)
        {
            if(Tracer.isDebugEnabled()) {
                Tracer.debug("dropLogIndizes()", e);
            }
        }
    }

    /**
     * Deletes all entries in the log, queue and workflow tables whose workflow id is
     * greater than the value "WorkflowIdCounter" in IBISROOT/conf/ibis_id.xml,
     * and all key manager entries.
     */
    private void cleanOldDB(String ibis_root) {
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("cleanOldDB:");
        }
        Connection connection = null;
        try {
            //LOGIC TO FIND WORKFLOW COUNTER
            File f = new File(ibis_root + File.separator + "conf" + File.separator + "ibis_id.xml");
            // A missing file, an empty WorkflowIdCounter element or a counter of 0 leaves id at 0,
            // and nothing is deleted.
            long id = 0;
            if (f.exists()) {
                String s = IBISFileHandler.parseXMLFileAndGetTextForElement(f.getAbsolutePath(), "WorkflowIdCounter");
                if (s != null && !s.isEmpty()) {
                    // A non-numeric counter throws NumberFormatException, which the Throwable
                    // catch below logs; nothing is deleted.
                    id = Long.parseLong(s);
                }
            }
            if(Tracer.isDebugEnabled()) {
                Tracer.debug("cleanOldDB: id = " + id);
            }
            if (id == 0) {
                if(Tracer.isDebugEnabled()) {
                    Tracer.debug("cleanOldDB: id == 0, return");
                }
                return;
            }
            connection = getConnection(true);
            if (connection == null) {
                if(Tracer.isDebugEnabled()) {
                    Tracer.debug("cleanOldDB: connection == null, return");
                }
                return;
            }
            // Only the active node coordinator deletes; other nodes open and close the connection
            // without changing anything.
            if (isActiveNodeCoordinator()) {
                // Rows up to and including the counter are kept, e.g. with counter 500 the row
                // with workflow id 501 is removed and 500 stays. The id is a long, so only digits
                // reach the SQL text.
                IBISJDBC.executeUpdate(connection, false, "DELETE FROM " + VelnonexLogTableDef.tableName() + " WHERE " + VelnonexLogTableDef.IS_WORKFLOW_ID + " > " + id, true, Tracer, "cleanOldDB:", true);
                IBISJDBC.executeUpdate(connection, false, "DELETE FROM " + VelnonexQueueTableDef.tableName() + " WHERE " + VelnonexQueueTableDef.IS_WORKFLOW_ID + " > " + id, true, Tracer, "cleanOldDB:", true);
                IBISJDBC.executeUpdate(connection, false, "DELETE FROM " + VelnonexWorkflowTableDef.tableName() + " WHERE " + VelnonexWorkflowTableDef.IS_WORKFLOW_ID + " > " + id, true, Tracer, "cleanOldDB:", true);
                // Key manager rows are removed completely, whatever the counter value, once the
                // counter is non-zero.
                IBISJDBC.executeUpdate(connection, false, DELETE_ALL_KEY_MANAGER, true, Tracer, "cleanOldDB:", true);
            }
        } catch (Throwable ex) {
            Tracer.error("cleanOldDB: ignore", ex);
            return;
        } finally {
            IBISJDBC.closeQuietly(connection);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void deleteAllKeyManager() {
        delete(DELETE_ALL_KEY_MANAGER);
    }

    /**
     * This method truncates the log, queue and workflow tables
     */
    @Override
    public void deleteAllVelnonexWorkflows() {
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("deleteAllVelnonexWorkflows()");
        }
        Connection con = null;
        try {
            con = getConnection(true);
            if (con == null) {
                if(Tracer.isDebugEnabled()) {
                    Tracer.debug("deleteAllVelnonexWorkflows: connection == null, return");
                }
                return;
            }
            // Each table is truncated by its own statement; if one fails, the tables after it are
            // not truncated and the error is only logged.
            IBISJDBC.executeUpdate(con, false, "TRUNCATE TABLE " + VelnonexLogTableDef.tableName(), true, Tracer, "deleteAllVelnonexWorkflows", true);
            IBISJDBC.executeUpdate(con, false, "TRUNCATE TABLE " + VelnonexQueueTableDef.tableName(), true, Tracer, "deleteAllVelnonexWorkflows", true);
            IBISJDBC.executeUpdate(con, false, "TRUNCATE TABLE " + VelnonexWorkflowTableDef.tableName(), true, Tracer, "deleteAllVelnonexWorkflows", true);
        } catch (Exception ex) {
            Tracer.error("Failed to truncate workflow tables", ex);
            return;
        } finally {
            IBISJDBC.closeQuietly(con);
        }
    }

    /**
     * Finalizes (destroys) this server instance and closes its connections
     */
    @Override
    protected void finalize() {
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("finalize: ");
        }
        // Relies on closeConnections() tolerating repeated calls, since it may already have been
        // called explicitly.
        closeConnections();
    }

    /**
     * Closes the resources connected to this server instance
     */
    @Override
    public void closeConnections() {
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("closeConnections: ");
        }
        // A pending transaction on the logging connection is committed before closing; a failed
        // commit still leads to the close in the finally block.
        if (loggingConnection != null) {
            try {
                if (!loggingConnection.isClosed()) {
                    loggingConnection.commit();
                }
            } catch (SQLException ex) {
                Tracer.error("closeConnections: error during commit, ignore ", ex);
            } finally {
                try {
                    if (!loggingConnection.isClosed()) {
                        IBISJDBC.closeQuietly(loggingConnection);
                    }
                    // The field is cleared only when isClosed() does not throw, so a later call
                    // may try again.
                    loggingConnection = null;
                } catch (SQLException ex) {
                    Tracer.error("closeConnections: error during commit, ignore ", ex);
                }
            }
        }
        if (dataSource == null) {
            if(Tracer.isDebugEnabled()) {
                Tracer.debug("closeConnections: connections already closed");
            }
            return;
        }
        // Only a LogsDBDataSource is closed, unbound from JNDI and cleared; any other data source
        // stays set, so repeated calls reach this point again.
        if (dataSource instanceof LogsDBDataSource) {
            ((LogsDBDataSource)dataSource).closeConnections();
            try {
                unbindFromJNDIContext();
            } catch (NamingException e) {
                Tracer.debug("Error while unbinding IBISLOGSDB datasource from JNDI context", e);
            }
            dataSource = null;
        }
    }

    /* ---------------------------
     * methods connecting to the DB
     * ---------------------------
     *
     * Returns an OPEN connection from the ConnectionPool
     * Please do not forget to close() the connection!
     *
     * @return the open connection.
     */
    public Connection getConnectionFromDataSource() throws VelnonexException {
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("getConnectionFromDataSource:");
        }
        if (dataSource == null) {
            // Without a data source no connection can be made, so this is reported as a connection
            // failure.
            throw new VelnonexException("DBConnectorConnectionFailed", new IllegalStateException("ConnectionPool is null"));
        }
        try {
            // The caller owns the returned connection and must close it.
            return dataSource.getConnection();
        } catch (SQLException ex) {
            Tracer.error("getConnectionFromDataSource: ", ex);
            throw new VelnonexException("DBConnectorConnectionFailed", ex);
        }
    }

    /**
     * Returns an OPEN connection from the ConnectionPool
     * If you want to explicitely close the connection, please use:
     *              conn.close()
     *              or
     *              IBISJDBC.closeQuietly(connection)
     *
     * @return the open connection.
     */
    @Override
    public Connection getConnection() throws VelnonexException {
        return getConnection(false);
    }

    /**
     * @see #getConnection()
     * @param useTimeOut currently not evaluated
     * @return the open connection
     * @throws VelnonexException
     */
    public Connection getConnection(boolean useTimeOut) throws VelnonexException {

        // The first connection request runs init lazily with the stored offline flag.
        if (!initialized) {
            init(isOfflineSession);
        }
        Connection connection = getConnectionFromDataSource();
        // Callers get null back here only with a warning, so every caller checks for null before
        // use.
        if (connection == null) {
            Tracer.warn("getConnection: Broken connection to log database, connection = null");
        }
        return connection;
    }

    /* ---------------------------
     * methods for logging workflow
     * ---------------------------
     *
     * Updates userDefinedColumnNamesQueue & userDefinedColumnNamesSystem from the configured MapProperty
     * and updates isUserDefinedColumnNamesQueueEmpty, isUserDefinedColumnNamesSystemEmpty
     */
    @Override
    public void setUserDefinedColumns() {
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("setUserDefinedColumns:");
        }
        initServerConfigurationIfNeeded();
        MapProperty mp = ServerConfiguration.getUserDefinedColumnsProperties();
        //System Tab
        userDefinedColumnNamesSystem[0] = mp.get("SystemLog1").getStringValue().trim();
        userDefinedColumnNamesSystem[1] = mp.get("SystemLog2").getStringValue().trim();
        userDefinedColumnNamesSystem[2] = mp.get("SystemLog3").getStringValue().trim();
        userDefinedColumnNamesSystem[3] = mp.get("SystemLog4").getStringValue().trim();
        userDefinedColumnNamesSystem[4] = mp.get("SystemLog5").getStringValue().trim();
        //Queue Tab
        userDefinedColumnNamesQueue[0] = mp.get("QueueManager1").getStringValue().trim();
        userDefinedColumnNamesQueue[1] = mp.get("QueueManager2").getStringValue().trim();
        userDefinedColumnNamesQueue[2] = mp.get("QueueManager3").getStringValue().trim();
        userDefinedColumnNamesQueue[3] = mp.get("QueueManager4").getStringValue().trim();
        userDefinedColumnNamesQueue[4] = mp.get("QueueManager5").getStringValue().trim();
        //Set empty values
        isUserDefinedColumnNamesQueueEmpty = true;
        isUserDefinedColumnNamesSystemEmpty = true;
        // One loop index covers both arrays, so they must keep the same length.
        for (int i = 0; i < userDefinedColumnNamesSystem.length; i++) {
            if(Tracer.isDebugEnabled()) {
                Tracer.debug("setUserDefinedColumns: system " + i + " = " + userDefinedColumnNamesSystem[i]);
                Tracer.debug("setUserDefinedColumns: queue " + i + " = " + userDefinedColumnNamesQueue[i]);
            }

            if (isUserDefinedColumnNamesQueueEmpty) {
                isUserDefinedColumnNamesQueueEmpty = userDefinedColumnNamesQueue[i].isEmpty();
            }

            if (isUserDefinedColumnNamesSystemEmpty) {
                isUserDefinedColumnNamesSystemEmpty = userDefinedColumnNamesSystem[i].isEmpty();
            }
        }

        if(Tracer.isDebugEnabled()) {
            Tracer.debug("setUserDefinedColumns: isUserDefinedColumnNamesQueueEmpty = " + isUserDefinedColumnNamesQueueEmpty + ", isUserDefinedColumnNamesSystemEmpty ="
                + isUserDefinedColumnNamesSystemEmpty);
        }
    }

    private static void initServerConfigurationIfNeeded() {
        // A failed initialization is only logged at debug level; setUserDefinedColumns then reads
        // the properties anyway.
        if (!ServerConfiguration.isInitialized()) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("setUserDefinedColumns: initializing ServerConfiguration...");
            }
            try {
                ServerConfiguration.initialize(ServerConfigurationHandler.createFromDefaultDataFacade());
            } catch (Throwable t) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("setUserDefinedColumns: error initializing ServerConfiguration", t);
                }
            }
        }
    }

    /**
     * Retrieve all queue log info and write it into the cache,
     * keyed by the process id
     */
    @Override
    public void getQueueLogData(HashMap<String, Vector<QueueData>> dbCache) {
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("getQueueLogData:");
        }
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connection = getConnection();
            if (connection == null) {
                Tracer.warn("getQueueLogData: Broken connection to log database, connection == null");
                return;
            }
            ps = connection.prepareStatement(SELECT_ALL_QUEUE_LOG);
            rs = ps.executeQuery();
            // Rows are grouped by process id as a decimal string, e.g. process 42 goes under "42",
            // in query result order.
            while (rs.next()) {
                QueueData qd = createQueueDataFromQueueLogResultSet(rs);
                String wId = Long.toString(qd.getProcessId());
                if (!dbCache.containsKey(wId)) {
                    dbCache.put(wId, new Vector<QueueData>());
                }
                dbCache.get(wId).add(qd);
            }
        } catch (Throwable ex) {
            // On failure the rows already read stay in the cache, so it may be partly filled.
            Tracer.error("getQueueLogData: ", ex);
            return;
        } finally {
            IBISJDBC.releaseResources(connection, ps, rs);
        }
    }

    /**
     * Retrieve the queue log entries of the given process;
     * errors are thrown only if reportError is set
     */
    public Vector<QueueData> getQueueLogData(long processId, boolean reportError) throws VelnonexException{
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("getQueueLogData: processId = " + processId);
        }
        Vector<QueueData> logs = new Vector<QueueData>();
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connection = getConnection();
            if (connection == null) {
                Tracer.warn("getQueueLogData: Broken connection to log database, connection == null");
                return logs;
            }

            ps = connection.prepareStatement(SELECT_QUEUE_LOG);
            // The single parameter of SELECT_QUEUE_LOG is the process id.
            ps.setLong(1, processId);
            rs = ps.executeQuery();
            while (rs.next()) {
                logs.add(createQueueDataFromQueueLogResultSet(rs));
            }
        } catch (Throwable ex) {
            Tracer.error("getQueueLogData: ", ex);
            // Without reportError the rows read before the failure are returned, possibly none.
            if(reportError){
                throw new VelnonexException("Error in connecting to logs DB : ", ex);
            }
        } finally {
            IBISJDBC.releaseResources(connection, ps, rs);
        }
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("getQueueLogData: return logs = " + logs + " report error : " + reportError);
        }
        return logs;
    }

    /** {@inheritDoc} */
    @Override
    public Vector<QueueData> getQueueLogData(long processId) {
        Vector<QueueData> logs = new Vector<QueueData>();
        try {
            // Passing false means no failure escapes; an empty or partial vector is returned
            // instead.
            logs = getQueueLogData(processId, false);
        }
        catch (VelnonexException ex) {
            Tracer.error("getQueueLogData: ", ex);
        }
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("getQueueLogData: return logs = " + logs);
        }
        return logs;
    }

  @Override
  public Vector<QueueData> getQueueLogData(final long processId, final long startTime, final String nodeName, final String moduleName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getQueueLogData: processId = " + processId + ", startTime = " + startTime + ", nodeName = " + nodeName + ", moduleName = " + moduleName);
    }

    Vector<QueueData> logs = new Vector<QueueData>();
    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      connection = this.getConnection();

      if (connection == null) {
        Tracer.warn("getQueueLogData: Broken connection to log database, connection == null");
        return logs;
      }

      // The timestamp query is used only when startTime is non-zero and nodeName is set.
      // moduleName is then bound as given, even if null. Otherwise startTime, nodeName and
      // moduleName are ignored.
      if ((0 != startTime) && (null != nodeName)) {
        ps = connection.prepareStatement(SELECT_QUEUE_LOG_WITH_TIMESTAMP);
        ps.setLong(1, processId);
        ps.setLong(2, startTime);
        ps.setString(3, nodeName);
        ps.setString(4, moduleName);
      } else {
        ps = connection.prepareStatement(SELECT_QUEUE_LOG);
        ps.setLong(1, processId);
      }
      rs = ps.executeQuery();

      while (rs.next()) {
        logs.add(this.createQueueDataFromQueueLogResultSet(rs));
      }
    } catch (Throwable ex) {
      Tracer.error("getQueueLogData: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getQueueLogData: return logs = " + logs);
    }
    return logs;
  }

  @Override
  public Vector<QueueData> getQueueLogData(final String workflowName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getQueueLogData: workflowName = " + workflowName);
    }

    Vector<QueueData> logs = new Vector<QueueData>();
    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      connection = this.getConnection();

      if (connection == null) {
        Tracer.warn("getQueueLogData: Broken connection to log database, connection == null");
        return logs;
      }

      ps = connection.prepareStatement(SELECT_QUEUE_LOG_BY_WFNAME);
      ps.setString(1, workflowName);
      rs = ps.executeQuery();

      while (rs.next()) {
        logs.add(this.createQueueDataFromQueueLogResultSet(rs));
      }
    } catch (Throwable ex) {
      Tracer.error("getQueueLogData: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getQueueLogData: return logs = " + logs);
    }
    return logs;
  }

  @Override
  public Vector<QueueData> getQueueLogData(final long processId, final int status) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getQueueLogData: processId = " + processId);
    }

    Vector<QueueData> logs = new Vector<QueueData>();
    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      connection = this.getConnection();

      if (connection == null) {
        Tracer.warn("getQueueLogData: Broken connection to log database, connection == null");
        return logs;
      }

      ps = connection.prepareStatement(SELECT_QUEUE_LOG_WITH_STATUS);
      ps.setLong(1, processId);
      ps.setInt(2, status);
      rs = ps.executeQuery();

      while (rs.next()) {
        logs.add(this.createQueueDataFromQueueLogResultSet(rs));
      }
    } catch (Throwable ex) {
      Tracer.error("getQueueLogData: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getQueueLogData: return logs = " + logs);
    }
    return logs;
  }

  @Override
  public Vector<QueueData> getQueueLogDataByFileName(final String fileName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getQueueLogDataByFileName: fileName = " + fileName);
    }

    Vector<QueueData> logs = new Vector<QueueData>();
    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      connection = this.getConnection();

      if (connection == null) {
        Tracer.warn("getQueueLogDataByFileName: Broken connection to log database, connection == null");
        return logs;
      }

      ps = connection.prepareStatement(SELECT_QUEUE_LOG_BY_FILENAME);
      ps.setString(1, fileName);
      rs = ps.executeQuery();

      while (rs.next()) {
        logs.add(this.createQueueDataFromQueueLogResultSet(rs));
      }
    } catch (Throwable ex) {
      Tracer.error("getQueueLogDataByFileName: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getQueueLogDataByFileName: return logs = " + logs);
    }
    return logs;
  }

  @Override
  public Vector<QueueData> getQueueLogDataByOwner(final String owner) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getQueueLogDataByOwner: owner = " + owner);
    }

    Vector<QueueData> logs = new Vector<QueueData>();
    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      connection = this.getConnection();

      if (connection == null) {
        Tracer.warn("getQueueLogDataByOwner: Broken connection to log database, connection == null");
        return logs;
      }

      ps = connection.prepareStatement(SELECT_QUEUE_LOG_BY_OWNER);
      ps.setString(1, owner);
      rs = ps.executeQuery();

      while (rs.next()) {
        logs.add(this.createQueueDataFromQueueLogResultSet(rs));
      }
    } catch (Throwable ex) {
      Tracer.error("getQueueLogDataByOwner: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getQueueLogDataByOwner: return logs = " + logs);
    }
    return logs;
  }

  @Override
  public ArrayList<QueueData> getQueueLogDataByFilter(String queryId)  throws VelnonexException {
    Tracer.debug("getQueueLogDataByFilter: queryId = " + queryId);

    final QueryData queryData = this.getQueryData(queryId);
    final ArrayList<QueueData> queueDataList = new ArrayList<QueueData>();

    // An unknown queryId gives an empty list. A null connection also ends in an empty list,
    // because the exception thrown for it is caught below.
    if (null != queryData) {
      Connection connection = null;
      PreparedStatement ps = null;
      ResultSet rs = null;
      String query = null;
      try {
        final String whereExpression = queryData.getSqlWhereClause();

        connection = this.getConnection();
        if (connection == null) {
          Tracer.warn("getQueueLogDataByFilter: Broken connection to log database, connection == null");
          throw new VelnonexException("getQueueLogDataByFilter: Broken connection to log database, connection == null");
        }
        // The WHERE text comes from the stored query definition. Its placeholders are bound by
        // queryData on the next lines, which must happen before executeQuery.
        query = VelnonexQueueTableDef.selectAllForWhereExpressionStatement(whereExpression);

        ps = connection.prepareStatement(query);
        queryData.prepareStatement(connection, ps);
        rs = ps.executeQuery();

        while (rs.next()) {
          queueDataList.add(this.createQueueDataFromQueueLogResultSet(rs));
        }
        //catch all Exception possible...
      } catch (Exception ex) {
        Tracer.error("getQueueLogDataByFilter: ", ex);
      } finally {
        IBISJDBC.releaseResources(connection, ps, rs);
      }

      Tracer.debug("getQueueLogDataByFilter: return logs = " + queueDataList.size());
    }

    return queueDataList;
  }

  @Override
  public ArrayList<String> getDistinctOperationsAuditLog() {
    Tracer.debug("getDistinctOperationsAuditLog: start");

    final ArrayList<String> dataList = new ArrayList<String>();

    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      connection = this.getConnection();
      if (connection == null) {
        Tracer.warn("getDistinctOperationsAuditLog: Broken connection to log database, connection == null");
        throw new VelnonexException("getDistinctOperationsAuditLog: Broken connection to log database, connection == null");
      }

      // A null connection throws, but the catch below turns it into an empty list like any other
      // failure.
      ps = connection.prepareStatement(SELECT_DISTINCT_AUDIT_OPERATION_TYPE);
      rs = ps.executeQuery();

      while (rs.next()) {
        dataList.add(rs.getString(1));
      }
    } catch (Exception ex) {
      Tracer.error("getDistinctOperationsAuditLog: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    Tracer.debug("getDistinctOperationsAuditLog: return list size = " + dataList.size());

    return dataList;
  }

  @Override
  public HashMap<String, Integer> getDistinctLogColumns(String columnName, String logName) throws VelnonexException {
    Tracer.debug("getDistinctLogColumns: start");
    final HashMap<String, Integer> dataList = new HashMap<String, Integer>();

    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      connection = this.getConnection();
      if (connection == null) {
        Tracer.warn("getDistinctLogColumns: Broken connection to log database, connection == null");
        throw new VelnonexException("getDistinctLogColumns: Broken connection to log database, " +
            "connection == null");
      }

      // the column name is put into the SQL text, so only plain identifiers are accepted
      if (columnName == null || !columnName.matches("[A-Za-z0-9_.]+")) {
        throw new VelnonexException("getDistinctLogColumns: invalid column name");
      }

      // The column name is placed in the SQL three times. For "is_status" the result is "SELECT
      // is_status, COUNT( is_status) FROM ${table.names} GROUP BY is_status" until the table
      // placeholder is filled below.
      String sql = IBISUtilsHandler.replaceChars("SELECT ${column.names}, COUNT( ${column.names}) " +
            "FROM ${table.names} GROUP BY ${column.names}", "${column.names}", columnName);

      sql = IBISUtilsHandler.replaceChars(sql, "${table.names}", getLogTableNamesForCount(logName));

      ps = connection.prepareStatement(sql);
      rs = ps.executeQuery();

      // The match is case-sensitive. "IS_STATUS" takes the generic branch and gets the raw numbers
      // as keys instead of display names.
      if (columnName.equals("is_status")) {
        // map the numeric status values to their display names
        while (rs.next()) {
          // Only these five status values are kept. Any other value, and a NULL (read as 0 by
          // getInt), is dropped without trace.
          switch (rs.getInt(1)) {
            case -10: {
                dataList.put("Waiting", rs.getInt(2));
                break;
              }
            case -15: {
              dataList.put("Error", rs.getInt(2));
              break;
            }
            case -5: {
              dataList.put("Processing", rs.getInt(2));
              break;
            }
            case -20: {
              dataList.put("Queued", rs.getInt(2));
              break;
            }
            case -25: {
              dataList.put("Suspend", rs.getInt(2));
              break;
            }
            default: {
              break;
            }
          }
        }
      } else {
        while (rs.next()) {
          // COUNT(column) ignores NULLs. A group of NULL values therefore appears under a null key
          // with a count of 0.
          dataList.put(rs.getString(1), rs.getInt(2));
        }
      }
    } catch (Exception ex) {
      Tracer.error("getDistinctLogColumns: ", ex);
      // Every failure in this try block, including a null connection and a rejected column name,
      // reaches the caller as this single "Invalid Table name" exception. The real cause is only
      // written to the trace. This is the one lookup here that throws instead of returning an
      // empty result.
      throw new VelnonexException("Invalid Table name");
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    Tracer.debug("getDistinctLogColumns: return list size = " + dataList.size());

    return dataList;
  }

  @Override
  public ArrayList<String> getDistinctPropertyDescKeyLog() {
    Tracer.debug("getDistinctPropertyDescKeyLog: start");

    final ArrayList<String> dataList = new ArrayList<String>();

    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      connection = this.getConnection();
      if (connection == null) {
        Tracer.warn("getDistinctPropertyDescKeyLog: Broken connection to log database, connection == null");
        throw new VelnonexException("getDistinctPropertyDescKeyLog: Broken connection to log database, connection == null");
      }

      // As with the audit operations, a missing connection or a query error yields an empty list.
      ps = connection.prepareStatement(SELECT_DISTINCT_KEY_PROPERTY_DESC);
      rs = ps.executeQuery();

      while (rs.next()) {
        dataList.add(rs.getString(1));
      }
    } catch (Exception ex) {
      Tracer.error("getDistinctPropertyDescKeyLog: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    Tracer.debug("getDistinctPropertyDescKeyLog: return list size = " + dataList.size());

    return dataList;
  }

  /**
   * Creates a new {@link QueueData} from the current row of the result set.
   *
   * @param rs the reference to the results of the query.
   * @return The Data filled from the database query;
   * @throws SQLException if a column cannot be read
   */
  private QueueData createQueueDataFromQueueLogResultSet(final ResultSet rs) throws SQLException {
    // Columns are read by position, not name, and not in constructor order. The queue-log
    // statements must keep this layout: 1, 3-6, 10, 12 and 14 as strings, 2, 7, 8 and 11 as longs,
    // 9 and 13 as ints.
    return new QueueData(rs.getString(1), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6), rs
        .getString(10), rs.getString(12), rs.getLong(2), rs.getLong(7), rs.getLong(8), rs.getLong(11), rs.getInt(9), rs.getInt(13), rs.getString(14));
  }

  @Override
  public boolean checkSystemLogIfExists(final long processId) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkSystemLogIfExists: processId = " + processId);
    }

    int count = 0;
    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      connection = this.getConnection();

      if (connection == null) {
        Tracer.warn("checkSystemLogIfExists: Broken connection to log database, connection == null");
        return false;
      }

      ps = connection.prepareStatement(COUNT_SYSTEM_LOG_FOR_PID);
      ps.setLong(1, processId);
      rs = ps.executeQuery();

      // Only the last row's value survives. No row leaves count at 0, and so does a failed query,
      // so both report false.
      while (rs.next()) {
        count = rs.getInt(1);
      }
    } catch (Throwable ex) {
      Tracer.error("checkSystemLogIfExists: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("checkSystemLogIfExists: number of record exists = " + count);
    }

    return (count > 0);
  }

  @Override
  public Vector<KeyData> getKeyManagerData(final boolean dataInOrder) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getKeyManagerData()");
    }

    String sqlQuery;

    // Ordering by IS_NAME is applied only on request. Otherwise the row order is whatever the
    // database returns.
    if (dataInOrder) {
      sqlQuery = SELECT_KEY_MANAGER_NAME_IN_ORDER;
    } else {
      sqlQuery = SELECT_KEY_MANAGER_NAME;
    }

    Vector<KeyData> logs = new Vector<KeyData>();
    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      connection = this.getConnection();

      if (connection == null) {
        Tracer.warn("getKeyManagerData: Broken connection to log database, connection == null");
        return logs;
      }

      ps = connection.prepareStatement(sqlQuery);
      rs = ps.executeQuery();

      while (rs.next()) {
        logs.add(new KeyData(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6), rs
            .getLong(7), rs.getString(9)));
      }
    } catch (Throwable ex) {
      Tracer.error("getKeyManagerData: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    return logs;
  }

  @Override
  public ArrayList<SchedulerData> getSchedulerManagerData() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getKeyManagerData()");
    }

    ArrayList<SchedulerData> logs = new ArrayList<SchedulerData>();
    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      connection = this.getConnection();

      if (connection == null) {
        Tracer.warn("getSchedulerManagerData: Broken connection to log database, connection == null");
        return logs;
      }

      ps = connection.prepareStatement(SELECT_SCHEDULER_MANAGER_IN_ORDER);
      rs = ps.executeQuery();

      while (rs.next()) {
        // A property handler is looked up for every row, using columns 2, 7 and 3. An exception
        // here ends the loop and keeps the schedulers built so far.
        IBISPropertyHandler propertyHandler = IBISController.getInstance().
            getPropertyHandlerForModule(rs.getString(2), rs.getString(7), rs.getString(3));

        StringBuilder startDay = new StringBuilder();

        getStartDayPropertyValues(propertyHandler, startDay);

        String startTime = propertyHandler.getProperty("START_TIME");
        String startDate = propertyHandler.getProperty("START_DATE");
        String endDate = propertyHandler.getProperty("END_DATE");

        // SchedulerData receives the live result set, so it must read the current row before the
        // next call to rs.next().
        logs.add(new SchedulerData(rs, startDay.toString(), startTime, startDate, endDate));
      }
    } catch (Exception ex) {
      Tracer.error("getSchedulerManagerData: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    return logs;
  }

  /**
   * Precedence is DAY, then MONTH, then WEEK; only the first present property is used. If none is
   * present, startDay stays empty.
   */
  private void getStartDayPropertyValues(IBISPropertyHandler propertyHandler, StringBuilder startDay) {
    if (propertyHandler.containsProperty("DAY")) {
      // An empty DAY value means the schedule runs on every day.
      if (propertyHandler.getProperty("DAY").isEmpty()) {
        startDay.append("every day");
      } else {
        startDay.append(propertyHandler.getProperty("DAY"));
      }
    } else if (propertyHandler.containsProperty("MONTH")) {
      List<String> chosenDays = StringUtil.explode(" ", propertyHandler.getProperty("MONTH"));

      // Only day numbers 0 to 31 are kept, each once and in ascending order. Other tokens are
      // dropped. For "15 3 3 40" the result is "3 15 " followed by "\n\n".
      for (int i = 0; i <= 31; i++) {
        if (chosenDays.contains(String.valueOf(i))) {
          startDay.append(String.valueOf(i)).append(" ");
        }
      }

      startDay.append("\n\n");
    } else if (propertyHandler.containsProperty("WEEK")) {
      startDay.append(propertyHandler.getProperty("WEEK"));
    }
  }

  @Override
  public void updateConnectionVersion(String remoteUrl, String version) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("updateConnectionVersion: remoteUrl = " + remoteUrl);
    }

    Connection connection = null;
    PreparedStatement ps = null;

    try {
      connection = this.getConnection(true);

      if (connection == null) {
        Tracer.warn("updateConnectionVersion: Broken connection to log database," +
            " connection == null");
        return;
      }

      ps = connection.prepareStatement(UPDATE_CONNECTION_VERSION);
      ps.setString(1, version);
      ps.setString(2, remoteUrl);

      //execute query and commit
      int i = ps.executeUpdate();
      // The event is reached only if the update and the commit both succeed. It carries the
      // updated row count, which may be 0.
      connection.commit();

      //fire an event
      publishEvent(i, "ConnectionLogEvent", "ObjectModification");
    } catch (Throwable ex) {
      Tracer.error("updateConnectionVersion: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, null);
    }
  }

  @Override
  public String updateConnection(String remoteUrl, String status) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("updateConnection: remoteUrl = " + remoteUrl + ", status = " + status);
    }

    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    String type = "";

    try {
      connection = this.getConnection(true);

      if (connection == null) {
        Tracer.warn("updateConnection: Broken connection to log database, " +
            "connection == null");
        // Without a connection, nothing is updated and "" is returned, the same value as when no
        // type is found.
        return type;
      }
      //prepare statement
      ps = connection.prepareStatement(UPDATE_CONNECTION2);
      ps.setString(1, status);
      ps.setString(2, remoteUrl);

      //execute query and commit
      int i = ps.executeUpdate();
      ps.close();
      connection.commit();

      //fire an event
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("updateConnection: count updated rows i = " + i);
      }
      publishEvent(i, "ConnectionLogEvent", "ObjectModification");

      // This releases only the update statement. The connection stays open, so the select below
      // runs on the same connection after the commit.
      IBISJDBC.releaseResources(null, ps, rs);

      //get current type of connection in order to return it
      ps = connection.prepareStatement(SELECT_TYPE_FROM_CONNECTION);
      ps.setString(1, remoteUrl);
      rs = ps.executeQuery();

      // Only the first matching row is used. The result is "" when no row matches or when the
      // select fails, but an update that was already committed stays committed.
      if (rs.next()) {
        type = rs.getString(1);
      }
    } catch (Throwable ex) {
      Tracer.error("updateConnection: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, rs);
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("updateConnection: return type = " + type + " for URL = " + remoteUrl);
    }

    return type;
  }

	/**
	 * Reopens the shared loggingConnection when it is null or already closed. Returns false only
	 * when no new connection can be obtained, so callers can skip the write and carry on.
	 */
	private boolean checkConnection() throws SQLException, VelnonexException {
		if (loggingConnection == null || loggingConnection.isClosed()) {
			if (Tracer.isDebugEnabled())
				Tracer.debug("checkConnection: connection == null");
			loggingConnection = getConnection(true);
			if (loggingConnection == null) {
				Tracer.warn("checkConnection: Broken connection to log database, log did not insert to database");
				return false;
			}
		}
		return true;
	}

	@Override
	public long delete(String query){
		if (Tracer.isDebugEnabled())
			Tracer.debug("delete: query = " + query);
		Connection connection = null;
		try {
			connection = getConnection(true);
			if (connection == null)
				return -1;
			return IBISJDBC.executeUpdate(connection, true, query, true, Tracer, "delete:", true);
		} catch (Throwable ex) {
			Tracer.error("delete: ", ex);
			return -1;
		} finally {
			try {
				// Resources are released only while the connection is still open; a close error
				// here is merely traced.
				if(connection != null && !connection.isClosed())
					IBISJDBC.releaseResources(connection, null, null);
			} catch (SQLException ex) {
				Tracer.debug("delete: " + ex);
			}
		}
	}

	@Override
	public int getCountofVelnonexQueue() {
		int queueManagerCount = 0;
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			connection = getConnection(true);
			ps = connection.prepareStatement(SELECT_COUNT_QUEUE_LOG);
			rs = ps.executeQuery();
			// COUNT(*) yields one row; the loop keeps the last value read.
			while(rs.next()){
				queueManagerCount = rs.getInt(1);
			}
		} catch (VelnonexException | SQLException e) {
			e.printStackTrace();
			Tracer.log("getCountOfVelnonexQueue()" + e.getMessage());
		} finally {
			IBISJDBC.releaseResources(connection, ps, rs);
		}
		return queueManagerCount;
	}

	@Override
	public HashSet<String> getGlobalPIDFromVelnonexQueue(long time) {
		HashSet<String> globalId = new HashSet<String>();
		PreparedStatement ps = null;
		Connection connection = null;
		ResultSet rs = null;
		try {
			connection = getConnection(true);
			ps = connection.prepareStatement(SELECT_GLOBAL_PID_QUEUE_LOG);
			ps.setLong(1, time);
			rs = ps.executeQuery();
			while(rs.next()){
				globalId.add(rs.getString(1));
			}
		} catch (VelnonexException | SQLException e) {
			e.printStackTrace();
			Tracer.log("getGlobalPIDFromVelnonexQueue()" + e.getMessage());
		} finally {
			IBISJDBC.releaseResources(connection, ps, rs);
		}
		return globalId;
	}

	@Override
	public void deleteKeyManager(String moduleName) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("deleteKeyManager: moduleName = " + moduleName);
		try {
			// quotes in the module name are doubled so the literal cannot be broken out of
			long updated = IBISJDBC.executeUpdate(getConnection(true), true, "DELETE FROM " + VelnonexKeyManagerTableDef.tableName() + " WHERE " + VelnonexKeyManagerTableDef.IS_NAME + " = '" + String.valueOf(moduleName).replace("'", "''") + "'", true,
					Tracer, "delete:", true);
			// The event carries 1 when any rows were deleted and 0 when none were, not the actual
			// row count.
			publishEvent((updated==0)?0:1,"KeyManagerEvent","ObjectDeletion");
		} catch (Throwable ex) {
			Tracer.error("deleteKeyManager: ", ex);
		}

	}

	@Override
	public void updateKeyManager(String moduleName, String propertyName, long newTime, String serialNumber, String subject) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("updateKeyManager: moduleName = " + moduleName + ", propertyName = " + propertyName);
		Connection connection = null;
		PreparedStatement ps = null;
			try {
				connection = getConnection(true);
				if (connection == null)
					return;
				// The property name SSLKeyRemoteConnector is written under
				// SSLKeyStoreRemoteConnector.
				if ("SSLKeyRemoteConnector".equals(propertyName)) {
					propertyName = "SSLKeyStoreRemoteConnector";
				}
				ps = connection.prepareStatement(VelnonexKeyManagerTableDef.updateKeyManagerStatement());
				ps.setLong(1, newTime);
				ps.setString(2, serialNumber);
				ps.setString(3, subject);
				ps.setString(4, moduleName);
				ps.setString(5, propertyName);
				int i = ps.executeUpdate();
				connection.commit();
				publishEvent(i, "KeyManagerEvent","ObjectModification");
			} catch (Throwable ex) {
				Tracer.error("updateKeyManager: ", ex);
			} finally {
				IBISJDBC.releaseResources(connection, ps, null);
			}
		}

	@Override
	public void deleteRemoteISConnection(String systemId) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("deleteRemoteISConnection: systemId = " + systemId);
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if (connection == null)
				return;
			ps = connection.prepareStatement(VelnonexConnectionTableDef.deleteRemoteISConnectionStatement());
			ps.setString(1, systemId);
			int i = ps.executeUpdate();
			connection.commit();
			publishEvent(i,"ConnectionLogEvent","ObjectDeletion");
		} catch (Throwable ex) {
			Tracer.error("deleteRemoteISConnection: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}

	}

	@Override
	public Set<String> getInactiveModules() {
		if (Tracer.isDebugEnabled())
			Tracer.debug("getInactiveModules: ");
		Set<String> modules = new HashSet<String>();
		try {
			// On an SQLException the lookup is retried once with 3 as the first argument. If the
			// retry fails as well, an empty set is returned and the first exception is logged.
			modules = getInactiveModulesFromDB(1, 100);
		} catch (SQLException ex) {
			Tracer.error("getInactiveModules:", ex);
			try {
				modules = getInactiveModulesFromDB(3, 100);
			} catch (Throwable e) {
				Tracer.error("getInactiveModules: From Catch block SQLException", ex);
			}
		} catch (Throwable ex) {
			Tracer.error("getInactiveModules:", ex);
		}
		if (Tracer.isDebugEnabled())
			Tracer.debug("getInactiveModules: return modules " + modules);
		return modules;
	}

	@Override
	public ArrayList getFileNames(long processId) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("getFileNames: processId = " + processId);
		ArrayList<String> files = new ArrayList<String>();
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			connection = getConnection(true);
			if (connection == null)
				return files;
			ps = connection.prepareStatement(SELECT_FILE_NAMES);
			ps.setLong(1, processId);
			rs = ps.executeQuery();
			while (rs.next()) {
				files.add(rs.getString(1));
			}
		} catch (Throwable ex) {
			Tracer.error("getFileNames: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, rs);
		}
		if (Tracer.isDebugEnabled())
			Tracer.debug("getFileNames: files = " + files);
		return files;
	}

	@Override
	public void insertSchedulerEntities(Vector<IBISProcessEntity> entities) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("insertSchedulerEntities: entities.size() = " + entities.size());
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if(connection == null)
				return;
			ps = connection.prepareStatement(DELETE_ALL_SCHEDULERS);
			ps.executeUpdate();
			ps = connection.prepareStatement(INSERT_SCHEDULERS);
			for(IBISProcessEntity entity : entities){
				int status = (entity.isActive())? 1 : 0;
				WorkflowData logWorkflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(entity.getWorkflow());
				WorkflowModuleData workflowModuleData = IBISController.getInstance().getWorkflowEngine().getModuleFromWorkflow(entity.getConnectorName());
				// Entities whose module is not scheduled are skipped and leave no row.
				if(workflowModuleData.getIsScheduled()){
				ps.setString(1, entity.getWorkflow());
				ps.setString(2, entity.getConnectorName());
				ps.setString(3, entity.getTag());
				ps.setString(4, entity.getConnectorGroup());
				// Column 5 holds the entity's active flag only while both workflow and module are
				// active; otherwise it holds 2. PostgreSQL gets the flag as 1/0 through setInt,
				// other databases get it through setBoolean.
				if (logWorkflowData.getIsActive() && workflowModuleData.getIsActive()) {
					String dbProductName = IBISJDBC.guessDatabaseType(connection.getMetaData()).toString();
					if (!DatabaseProductName.POSTGRESQL.toString().equals(dbProductName)) {
						ps.setBoolean(5, entity.isActive());
					} else {
						ps.setInt(5, status);
					}
				} else {
					ps.setInt(5, 2);
				}
				ps.setLong(6, entity.getNextStart());
				ps.setString(7, entity.getOwner());
				ps.executeUpdate();
				}
				connection.commit();
			}
		} catch (Throwable ex) {
			Tracer.error("insertSchedulerEntities: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}

	}

	@Override
	public void deleteSchedulerEntities(String moduleName) {
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if(connection == null)
				return;
			ps = connection.prepareStatement(DELETE_MODULE_SCHEDULERS);
			ps.setString(1, moduleName);
			ps.executeUpdate();
			connection.commit();
		} catch (Exception ex) {
			Tracer.error("DeleteSchedulerEntities: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}
	}

	@Override
	public void insertWebserviceEntities(ArrayList<IBISProcessEntity> entities) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("insertWebserviceEntities: entities.size() = " + entities.size());
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if(connection == null)
				return;
			ps =  connection.prepareStatement(DELETE_ALL_WEBSERVICES_MANAGER);
			ps.executeUpdate();			
			ps = connection.prepareStatement(INSERT_WEBSERVICES_MANAGER);
			for(IBISProcessEntity entity : entities){
				WorkflowData logWorkflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(entity.getWorkflow());
				WorkflowModuleData workflowModuleData = IBISController.getInstance().getWorkflowEngine().getModuleFromWorkflow(entity.getConnectorName());
				ps.setString(1, entity.getWorkflow());
				ps.setString(2, entity.getConnectorName());
				ps.setString(3, entity.getTag());
				ps.setString(4, entity.getConnectorGroup());
				// Status codes in column 5: "true" is 1, "faulty" is 2, "false" and any other text
				// is 0. A missing or inactive workflow or module gives 3 regardless of status.
				if (logWorkflowData != null && logWorkflowData.getIsActive() && workflowModuleData != null && workflowModuleData.getIsActive()) {
					switch (entity.getStatus()) {
					case "false": {
						ps.setInt(5, 0);
						break;
					}
					case "true": {
						ps.setInt(5, 1);
						break;
					}
					case "faulty": {
						ps.setInt(5, 2);
						break;
					}
					default: {
						ps.setInt(5, 0);
					}
					}	
				} else {
					ps.setInt(5, 3);
				}				
				ps.setString(6, entity.getOwner());
				ps.executeUpdate();
			}
			connection.commit();
		} catch (Throwable ex) {
			Tracer.error("insertWebserviceEntities: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}
		

	}

	@Override
	public void insertPortalConnection(String systemId, String version, long connectionTime) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("insertPortalConnection:");
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if(connection == null)
				return;
				ps = connection.prepareStatement(INSERT_CONNECTION_LOG_GUI);
				ps.setString(1, systemId);
				ps.setString(2, "Portal");
				ps.setString(3, version);
				ps.setString(4, "OK");
				ps.setLong(5, connectionTime);
				ps.executeUpdate();
				connection.commit();
		} catch (Throwable ex) {
			Tracer.error("insertPortalConnection:", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}
	}

	@Override
	public void updatePortalConnection(String systemId, long time) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("updatePortalConnection: systemId = " + systemId);
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if(connection == null)
				return;
			ps = connection.prepareStatement(UPDATE_PORTAL_CONNECTION);
			ps.setLong(1, time);
			ps.setString(2, systemId);
			ps.executeUpdate();
			connection.commit();
		} catch (Throwable t) {
			Tracer.error("updatePortalConnection:", t);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}

	}

	@Override
	public void deletePortalConnection(String systemId) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("deletePortalConnection: systemId = " + systemId);
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if(connection == null)
				return;
			ps = connection.prepareStatement(DELETE_PORTAL_CONNECTION_FROM_VELNONEX);
			ps.setString(1, systemId);
			ps.executeUpdate();
			connection.commit();
		} catch (Throwable ex) {
			Tracer.error("deletePortalConnection: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}
	}

	@Override
	public void insertGuiConnections(Vector guis) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("insertGuiConnections: ");
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if(connection == null)
				return;
			// Existing GUI rows are removed first, so the vector becomes the complete set of GUI
			// connections.
			IBISJDBC.executeUpdate(connection, false, DELETE_ALL_GUIS_FROM_INUBITCONNECTION, true, Tracer, "", true);
			int modified= 0;
			ps = connection.prepareStatement(INSERT_CONNECTION_LOG_GUI);
			for (Object guiObject : guis) {
				String[] gui = (String[]) guiObject;
				if (Tracer.isDebugEnabled())
					Tracer.debug("insertGuiConnections: systemID = " + gui[0] + " guiName = " + gui[3] + ", guiVersion = " + gui[2]);
				ps.setString(1, gui[0]);
				ps.setString(2, gui[3]);
				ps.setString(3, gui[2]);
				ps.setString(4, "OK");
				ps.setLong(5, Long.parseLong(gui[1]));
				// Rows inserted are summed so the event reports the total. For example, three GUIs
				// give 3.
				modified += ps.executeUpdate();
			}
			connection.commit();
			publishEvent(modified, "ConnectionLogEvent","ObjectModification");
		} catch (Throwable ex) {
			Tracer.error("insertGuiConnections: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}
	}

	@Override
	public Vector<Object[]> getExpiringKeys(long time) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("getExpiredKeys:");
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Vector<Object[]> v = new Vector<Object[]>();
		try {
			connection = getConnection(true);
			
			if(connection == null)
				return v;
			ps = connection.prepareStatement(SELECT_EXPIRED_KEYS);
			ps.setLong(1, time);
			rs = ps.executeQuery();
			while (rs.next()) {
				v.add(new Object[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6), new Date(rs.getLong(7)), rs.getString(8) });
			}
			connection.commit();
		} catch (Throwable ex) {
			Tracer.error("getExpiredKeys: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, rs);
		}
		if (Tracer.isDebugEnabled())
			Tracer.debug("getExpiredKeys: v=" + v);
		return v;
	}

	@Override
	public void insertKeyManager(String name, String propertyName, String description, String tag, String type, KeystoreDetails keystoreDetails, String owner) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("insertKeyManager: name=" + name + ", propertyName=" + propertyName + ", description=" + description + ", URL=" + keystoreDetails.getUrl() + ", type=" + type + ",date="
					+ keystoreDetails.getDate() + " ,serilaNumber=" + keystoreDetails.getSerialNumber() + " ,subject=" + keystoreDetails.getSubject());
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if (connection == null)
				return;
			ps = connection.prepareStatement(INSERT_KEY_MANAGER);
			ps.setString(1, name);
			ps.setString(2, propertyName);
			ps.setString(3, description);
			// A null tag is stored as an empty string.
			ps.setString(4, (tag == null) ? "" : tag);
			ps.setString(5, type);
			ps.setString(6, keystoreDetails.getUrl());
			ps.setLong(7, keystoreDetails.getDate());
			ps.setString(8, owner);
			ps.setString(9, keystoreDetails.getSerialNumber());
			ps.setString(10, keystoreDetails.getSubject());
			int i = ps.executeUpdate();
			ps.close();
			connection.commit();
			publishEvent(i, "KeyManagerEvent","ObjectModification");
		} catch (Throwable ex) {
			Tracer.error("insertKeyManager: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}
	}	

	/**
	 * Insert new EDI rule metadata into the EDI user log table in the log DB
	 * @param ediUserMetadata EDIUserMetadata object
	 */
	@Override
	public void insertEDIUserMetadata(EDIUserMetadata ediUserMetadata) {
		Tracer.debug("insertEDIUserMetadata: userName=" + ediUserMetadata.getEdiUserData().getUserName() + 
				", modifiedTime=" + ediUserMetadata.getModifiedTime());
		EDIUserDataUtils ediUserDataUtils = new EDIUserDataUtils();
		// Marshalling happens before the connection is opened. A marshalling failure is not caught
		// here and reaches the caller.
		String updatedUserData = ediUserDataUtils.marshalEDIUserData(ediUserMetadata.getEdiUserData());
		
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if (connection == null) {
				return;
			}
			ps = connection.prepareStatement(INSERT_EDI_RULE_METADATA);
			ps.setString(1, ediUserMetadata.getRuleName());
			ps.setString(2, updatedUserData);
			ps.setLong(3, ediUserMetadata.getModifiedTime());
			ps.executeUpdate();
			ps.close();
			connection.commit();
		} catch (Throwable ex) {
			Tracer.error("insertEDIRuleMetaData: ", ex);
		} finally 
		{
			IBISJDBC.releaseResources(connection, ps, null);
		}
	}

	/**
	 * Update the user data and modified time of an EDI rule
	 * @param ediUserMetadata EDIUserMetadata object
	 */
	@Override
	public void updateEDIUserMetadata(EDIUserMetadata ediUserMetadata) {
		
		EDIUserDataUtils ediUserDataUtils = new EDIUserDataUtils();
		// Marshalled before the connection is opened, so the debug trace and the update both use
		// this same string.
		String updatedUserMetadata = ediUserDataUtils.marshalEDIUserData(ediUserMetadata.getEdiUserData());
		String tableName = VelnonexEDIUserLogTableDef.tableName();
		Tracer.debug(String.format("updateEDIRuleMetaData: tableName = %s, %s", tableName, ediUserMetadata));

		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if (connection == null) {
				if(Tracer.isDebugEnabled()) {
					Tracer.debug("updateEDIRuleMetaData: connection == null, return");
				}
				return;
			}
			ps = connection.prepareStatement(UPDATE_EDI_RULE_METADATA);
			ps.setString(1, updatedUserMetadata);
			ps.setLong(2, ediUserMetadata.getModifiedTime());
			ps.setString(3, ediUserMetadata.getRuleName());
			// Zero updated rows is only traced; no insert follows, unlike the connection log
			// methods.
			int i = ps.executeUpdate();
			Tracer.debug("updateEDIRuleMetaData: update rows count = " + i);
			connection.commit();
		} catch (Throwable ex) {
			Tracer.error("updateEDIRuleMetaData: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}
		Tracer.debug("updateEDIRuleMetaData: end");
	}

	/**
	 * Return the EDIUserMetadata objects of a rule from the EDI user log table in the log DB
	 * @param ruleName rule name
	 */
	@Override
	public List<EDIUserMetadata> getEDIUserMetadata(String ruleName) {
		Tracer.debug("getEDIRuleMetaData: ruleName = " + ruleName);
		List<EDIUserMetadata> userMetadataList = new ArrayList<EDIUserMetadata>();
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			connection = getConnection();
			if (connection == null) {
				Tracer.warn("getEDIUserMetadata: Broken connection to log database, connection == null");
				return userMetadataList;
			}
			ps = connection.prepareStatement(SELECT_EDI_RULE_METADATA);
			ps.setString(1, ruleName);
			rs = ps.executeQuery();
			// If reading fails partway, the rows read so far are still returned; on a null
			// connection the list is empty.
			while (rs.next()) {
				userMetadataList.add(createEDIUserMetadataSet(rs));
			}
		} catch (Throwable ex) {
			Tracer.error("getEDIUserMetadata: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, rs);
		}
		Tracer.debug("getEDIUserMetadata: return ediUserMetadata = " + userMetadataList);
		return userMetadataList;
	}

	/**
	 * Create a EDIUserMetadata set. The method requires ResultSet with these fields:<br>
	 * ruleName, userData, modifiedTime
	 * @param rs ResultSet
	 * @return EDIUserMetadata
	 */
	private EDIUserMetadata createEDIUserMetadataSet(ResultSet rs) throws SQLException {
		EDIUserDataUtils ediUserDataUtils = new EDIUserDataUtils();
		// Columns are read by position in the order rule name, marshalled user data, modified
		// time.
		return new EDIUserMetadata(rs.getString(1), ediUserDataUtils.unmarshalEDIUserData(rs.getString(2)), rs.getLong(3));
	}

	/**
	 * Insert a velnonex instance to report, or update an existing one.
	 *
	 * @param systemType system type
	 * @param systemId system ID
	 * @param version version
	 * @param status status
	 * @param connectionTime connection time
	 * @param licenceLastUpdate last time of update the license
	 * @param licenceDuration period of validity of the license
	 */
	@Override
	public void insertConnectionLog(String systemType, String systemId, String version, String status, 
			long connectionTime, long licenceLastUpdate, long licenceDuration) {
		
		if	(Tracer.isDebugEnabled()) {
			Tracer.debug("insertConnectionLog: insert or update, systemType = " + systemType + ", systemId = " + systemId +
					", version = " + version + ", status = " + status + ", connectionTime = " + connectionTime +
					", licenceLastUpdate  = " + licenceLastUpdate + ", licenceDuration = " + licenceDuration);
		}
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if (connection == null) {
				return;
			}
			if	(Tracer.isDebugEnabled()) {
				Tracer.debug("insertConnectionLog: update");
			}
			
			// Try the update first and insert only when nothing matched. The update is committed
			// on its own before any insert runs.
			ps = connection.prepareStatement(UPDATE_CONNECTION);
			ps.setString(1, status);
			ps.setLong(2, connectionTime);
			ps.setLong(3, licenceLastUpdate);
			ps.setLong(4, licenceDuration);
			ps.setString(5, version);
			ps.setString(6, systemId);
			
			int i = ps.executeUpdate();
			connection.commit();
			if	(Tracer.isDebugEnabled()) {
				Tracer.debug("insertConnectionLog: count updated rows i =  " + i);
			}
			// No row matched the system ID, so this is the first report from that instance. Insert
			// it and publish a creation event instead of a modification event.
			if (i == 0) {
				if	(Tracer.isDebugEnabled()) {
					Tracer.debug("insertConnectionLog: insert");
				}	
				// Release only the update statement before ps is reused. The connection stays open
				// for the insert, and the finally block releases whichever statement ps holds
				// last.
				IBISJDBC.releaseResources(null , ps, null);
				
				ps = connection.prepareStatement(INSERT_CONNECTION_LOG);
				ps.setString(1, systemId);
				ps.setString(2, systemType);
				ps.setString(3, version);
				ps.setString(4, status);
				ps.setLong(5, connectionTime);
				ps.setLong(6, licenceLastUpdate);
				ps.setLong(7, licenceDuration);
				i = ps.executeUpdate();
				connection.commit();
				
				if	(Tracer.isDebugEnabled()) {
					Tracer.debug("insertConnectionLog: count  inserted rows = " + i);
				}	
				publishEvent(i, "ConnectionLogEvent", "ObjectCreation");
			}
			else {
				publishEvent(i, "ConnectionLogEvent", "ObjectModification");
			}
		} catch (Throwable ex) {
			Tracer.error("insertConnectionLog: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}
	}

	/**
	 * 
	 * Inserts or updates a Log entry for an velnonex instance.
	 *
	 * @param systemType system type
	 * @param systemId system ID
	 * @param version version
	 * @param status status
	 * @param connectionTime connection time
	 */
	@Override
	public void updateConnectionLogForVelnonexInstance(String systemType, String systemId, String version, String status, 
			long connectionTime) {
		
		if	(Tracer.isDebugEnabled()) {
			Tracer.debug("insertConnectionLog: insert or update, systemType = " + systemType + ", systemId = " + systemId +
					", version = " + version + ", status = " + status + ", connectionTime = " + connectionTime);
		}
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if (connection == null) {
				return;
			}
			if	(Tracer.isDebugEnabled()) {
				Tracer.debug("insertConnectionLog: update");
			}
			
			ps = connection.prepareStatement(UPDATE_CONNECTION_STATUS_TIME);
			ps.setString(1, status);
			ps.setLong(2, connectionTime);
			ps.setString(3, version);
			ps.setString(4, systemId);
			
			// Same update-then-insert flow as insertConnectionLog, but the update sets only
			// status, connection time and version for the system ID.
			int i = ps.executeUpdate();
			connection.commit();
			if	(Tracer.isDebugEnabled()) {
				Tracer.debug("insertConnectionLog: count updated rows i =  " + i);
			}
			if (i == 0) {
				if	(Tracer.isDebugEnabled()) {
					Tracer.debug("insertConnectionLog: insert");
				}
				
				IBISJDBC.releaseResources(null , ps, null);
				
				ps = connection.prepareStatement(INSERT_CONNECTION_LOG);
				ps.setString(1, systemId);
				ps.setString(2, systemType);
				ps.setString(3, version);
				ps.setString(4, status);
				ps.setLong(5, connectionTime);
				i = ps.executeUpdate();
				connection.commit();
				
				if	(Tracer.isDebugEnabled()) {
					Tracer.debug("insertConnectionLog: count  inserted rows = " + i);
				}	
				publishEvent(i, "ConnectionLogEvent", "ObjectCreation");
			} else {
				publishEvent(i, "ConnectionLogEvent", "ObjectModification");
			}
		} catch (Throwable ex) {
			Tracer.error("insertConnectionLog: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, null);
		}
	}	

	@Override
	public void insertAuditLog(String operation, String objectName, boolean success, String message, String userName, String suParentUserName) {
		// Stamps the entry with the current time.
		insertAuditLog(operation, objectName, System.currentTimeMillis(), success, message, userName, suParentUserName);
	}

	@Override
	public void insertAuditLog(String operation, String objectName, long time, boolean success, String message, String userName, String suParentUserName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("insertAuditLog: ");
		}
		Connection connection = null;

		String logObjectName = objectName;

		try {
			connection = getConnection(true);
			if (connection == null) {
				return;
			}

			// The parent user name is appended in parentheses. A null object name becomes an empty
			// string first, giving for example " (parent)".
			if(StringUtil.isSet(suParentUserName)){
				if(logObjectName == null){
					logObjectName = "";
				}
				logObjectName += " (" + suParentUserName + ")";
			}

			if (logObjectName != null && logObjectName.length() > 255) 
			{
				Tracer.warn("insertAuditLog: objectName to long, object name.length > 255, " 
			+ "\norg objectName = " + logObjectName );
				// Keep the first 119 and last 119 characters around "[...]", so an over-long name
				// is stored as 243 characters. For example, a 300-character name loses its middle
				// 62 characters. The parent user suffix is added before this check and counts
				// toward the 255 limit.
				logObjectName = logObjectName.substring(0, 119) + "[...]"
							+ logObjectName.substring(logObjectName.length() - 119);
				Tracer.warn("insertAuditLog: objectName saved in logDB = " + logObjectName );
			}
			if (message != null && message.length() > 255) 
			{
				Tracer.warn("insertAuditLog: message to long, message.length > 255, "
				+ "\nmessage = " + message);
				// Same 119 + "[...]" + 119 rule as the object name. A message over 255 characters
				// is stored, and passed on to IBISLogging, as 243 characters.
				message = message.substring(0, 119) + "[...]" + message.substring(message.length() - 119);
				Tracer.warn("insertAuditLog: message saved in logDB = " + message);
			}
			insertAuditLogData(connection, operation, logObjectName, time, success, message, userName);
			
			// The entries limiter and the event publish run only when this is not an offline
			// session.
			if(!isOfflineSession) {
				// The audit row is already committed at this point. If entriesLimiter was never
				// assigned, the failure is caught and logged, and the inserted row stays.
				entriesLimiter.handleAuditEntriesLimitCounterBased(connection);
				publishEvent(1, "AuditLogEvent", "ObjectCreation", "", "-1", userName);
			}	
			
		} catch (Throwable ex) {
			Tracer.error("insertAuditLog: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, null, null);
		}
		
		// This runs after the finally block even when the insert threw, so the file audit log
		// still gets the entry. The early return on a null connection skips it, though.
		IBISLogging.logAudit(operation, logObjectName, time, success, message, userName);
	}

	@Override
	public void insertAuditLogLoginUser(String userName, String userGroup, long time, boolean success, String message) {
		String objectName = buildUserLoginOperationName(userName, userGroup);
		// The object name carries the group, while the user column gets the plain user name.
		insertAuditLog("AuditLogLoginUser", objectName, System.currentTimeMillis(), success, message, userName, null);
	}

	@Override
	public void insertAuditLogLogoutUser(String userName, String userGroup, long time, boolean success, String message) {
		String objectName = buildUserLoginOperationName(userName, userGroup);
		insertAuditLog("AuditLogLogoutUser", objectName, System.currentTimeMillis(), success, message, userName, null);
	}

	private String buildUserLoginOperationName(String userName, String userGroup) {
		// Without a group the name alone is used; otherwise the form is "user [group]".
		return userGroup == null ? userName : String.format("%s [%s]", userName, userGroup);
	}

	/**
	 * The caller owns the connection. This method commits it but releases only its own statement.
	 * SQLExceptions propagate to the caller.
	 */
	public static void insertAuditLogData(Connection connection, String operation, String objectName, long time, boolean success, String message, String userName) throws SQLException {
		if	(Tracer.isDebugEnabled()) {
			Tracer.debug("insertAuditLogData: connection");
		}
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement(INSERT_AUDIT_LOG);
			setQueryTimeout(ps);
			ps.setString(1, operation);
			ps.setString(2, objectName);
			ps.setLong(3, time);
			ps.setBoolean(4, success);
			ps.setString(5, message);
			ps.setString(6, userName);
			ps.executeUpdate();
			connection.commit();
		} finally {
			IBISJDBC.releaseResources(null , ps, null);
		}
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("insertAuditLogData: OK");
		}
	}

	/**
	 * Replaces the user name in the audit, log and EDI user log tables.
	 * @param oldUserName old user name to be replaced with new one
	 * @param newUserName new user name
	 */
	@Override
	public void updateDeletedUserOrGroupInLogsDatabase(String oldUserName, String newUserName) {
		Tracer.debug(String.format("updateUserInMonitoring: oldUserName = %s, newUserName = %s", oldUserName, newUserName));

		// Each table is updated through its own connection and commit. A failure in one table does
		// not undo or stop the others.
		updateDeletedUserInTable(VelnonexAuditTableDef.tableName(), oldUserName, newUserName);
		updateDeletedUserInTable(VelnonexLogTableDef.tableName(), oldUserName, newUserName);

		// The EDI user log table holds marshalled EDIUserData. Both names are therefore wrapped in
		// an EDIUserData carrying only the user name and marshalled the same way before being
		// compared.
		updateDeletedUserInTable(VelnonexEDIUserLogTableDef.tableName(), getMarshaledEDiUserData(oldUserName), getMarshaledEDiUserData(newUserName));
	}

	private static String getMarshaledEDiUserData(String userName) {
		EDIUserDataUtils ediUserDataUtils = new EDIUserDataUtils();
		EDIUserData ediUserData = new EDIUserData();
		ediUserData.setUserName(userName);
		Tracer.debug(String.format("getMarshaledEDiUserData: ediUserData = %s", ediUserDataUtils.marshalEDIUserData(ediUserData)));
		return ediUserDataUtils.marshalEDIUserData(ediUserData);
	}

	private void updateDeletedUserInTable(String tableName, String oldUserName, String newUserName) {
		if	(Tracer.isDebugEnabled()) {
			Tracer.debug(String.format("updateUserInMonitoring: tableName = %s, oldUserName = %s, newUserName = %s", tableName, oldUserName,
					newUserName));
		}
		Connection connection = null;
		PreparedStatement ps = null;
		try {
			connection = getConnection(true);
			if (connection == null) {
				if	(Tracer.isDebugEnabled()) {
					Tracer.debug("updateUserInMonitoring: connection == null, return");
				}
				return;
			}
			// Every branch binds the new name first and the old name second. Only the SQL
			// statement differs by table.
			if (tableName.equals("velnonexLog")) {
				ps = connection.prepareStatement(VelnonexLogTableDef.updateIsOwnerStatement());
				ps.setString(1, newUserName);
				ps.setString(2, oldUserName);
			} else if (tableName.equals(VelnonexEDIUserLogTableDef.tableName())) {
				ps = connection.prepareStatement(VelnonexEDIUserLogTableDef.updateIsUserDataStatement());
				ps.setString(1, newUserName);
				ps.setString(2, oldUserName);
			} else {
				ps = connection.prepareStatement(VelnonexGenericTableDef.updateIsUserStatement(tableName));
				ps.setString(1, newUserName);
				ps.setString(2, oldUserName);
			}

			int i = ps.executeUpdate();
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("updateDeletedUserInTable: update rows count = " + i);
			}
			connection.commit();
		} catch (Throwable ex) {
			Tracer.error("updateDeletedUserInTable: ", ex);
		} finally 
		{
			IBISJDBC.releaseResources(connection, ps, null);
		}
		if	(Tracer.isDebugEnabled()) {
			Tracer.debug("updateDeletedUserInTable: end");
		}
	}

    /**
     * Inserts a WorkflowErrorData entity in the Log Database.
     * 
     * @param workflowErrorData
     *            a WorkflowErrorData entity.
     */
    @Override
    public void insertWorkflowErrorData(WorkflowErrorData workflowErrorData) {
        if(Tracer.isDebugEnabled()) {
        	Tracer.debug("insertWorkflowErrorData: workflowName = " + workflowErrorData.workflowName() + 
        			", moduleName = " + workflowErrorData.moduleName() + 
        			", serverId = " + workflowErrorData.serverId() + 
        			", serverName = " + workflowErrorData.serverName() + 
        			", errorKey = " + workflowErrorData.errorKey() + 
        			", errorString = " + workflowErrorData.errorString() + 
        			", errorMailContent = " + workflowErrorData.errorMailContent() + 
        			", processId = " + workflowErrorData.processId());
        }
        Connection connection = null;
        PreparedStatement ps = null;
        
        try {
            connection = getConnection(true);
            
            if(null == connection) {
            	return;
            }
            
            ps = connection.prepareStatement(INSERT_WORKFLOW_ERROR_DATA);
            
            // set the values
            ps.setString(1, workflowErrorData.serverName());
            ps.setString(2, workflowErrorData.serverId());
            ps.setLong(3, workflowErrorData.dateTimeStamp());
            ps.setString(4, workflowErrorData.workflowName());
            ps.setString(5, workflowErrorData.moduleName());
            // Key and process ID are limited to 255 characters; error string and mail content to
            // 1024.
            ps.setString(6, truncateString(workflowErrorData.errorKey(), 255));
            ps.setString(7, truncateString(workflowErrorData.errorString(), 1024));
            ps.setString(8, truncateString(workflowErrorData.errorMailContent(), 1024));
            ps.setString(9, truncateString(workflowErrorData.processId(), 255));
            
            ps.executeUpdate();
            connection.commit();
            
        } catch (Exception ex) {
            Tracer.error("insertWorkflowErrorData: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection , ps, null);
        }
    }

    private String truncateString(String input, int maxLength) {
    	if (null != input && input.length() > maxLength) {
    		// Each kept part is (maxLength - 5) / 2 characters, with 5 being the length of
    		// "[...]". For 255 this gives 125 + 5 + 125 = 255. For 1024 the division drops one, so
    		// the result is 509 + 5 + 509 = 1023. Null and short inputs are returned unchanged.
    		int partLength = (maxLength - 5) / 2;
    		return input.substring(0, partLength) + "[...]"	+ input.substring(input.length() - partLength);    		
    	}
    	return input;
	}

    /**
     * Returns the number of Workflow Error Entries in the DB. Returns zero if no connection is available.
     * 
     * @return Number of Workflow Error Entries in the DB
     */
    @Override
    public long getWorkflowErrorCount() {

        if(Tracer.isDebugEnabled()) {
            Tracer.debug("getWorkflowErrorCount");
        }
        
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        long count = 0L;

        try {
            // get the connection
            connection = getConnection(true);
            if(null == connection) {
                if(Tracer.isDebugEnabled()) {
                    Tracer.debug("getWorkflowErrorCount: connection=null, return 0");
                }
                return count;
            }

            if(Tracer.isDebugEnabled()) {
                Tracer.debug("getWorkflowErrorCount: sql = " + SELECT_WORKFLOW_ERROR_DATA_BY_PROCESS_ID);
            }
            // Despite its name, this statement is bound with no parameters, and its first column
            // is read as the count.
            ps = connection.prepareStatement(SELECT_WORKFLOW_ERROR_DATA_BY_PROCESS_ID);
            
            // execute query and get result set
            rs = ps.executeQuery();
            // The return value of next() is not checked. Any failure here leaves count at 0, which
            // is also what a null connection returns.
            rs.next();
            count = rs.getLong(1);
            
        } catch (Exception ex) {
            Tracer.error("getWorkflowErrorCount:", ex);
        } finally {
            // release resources
            IBISJDBC.releaseResources(connection, ps, rs);
        }

        if(Tracer.isDebugEnabled()) {
            Tracer.debug("getWorkflowErrorCount() done. count=" + count);
        }
        
        return count;
    }

    /**
     * Gets a collection of WorkflowErrorData entities from the Log Database.
     * If no records exists an empty list is returned.
     *
     * @return list of WorkflowErrorData entities.
     */
    @Override
    public List<WorkflowErrorData> getWorkflowErrorData() {
        Tracer.debug("getWorkflowErrorData");
        List<WorkflowErrorData> workflowErrorDataList = new ArrayList<WorkflowErrorData>();
       
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connection = getConnection();
            if (connection == null) {
                Tracer.warn("getWorkflowErrorData: Broken connection to log database, connection == null");
                return workflowErrorDataList;
            }
            
            ps = connection.prepareStatement(SELECT_WORKFLOW_ERROR_DATA);
            
            rs = ps.executeQuery();
            // As with the EDI query, an error partway returns the rows collected so far, and a
            // null connection returns an empty list.
            while (rs.next()) {
                workflowErrorDataList.add(createWorkflowErrorData(rs));
            }
            
        }catch (Exception ex) {
            Tracer.error("getWorkflowErrorData: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, rs);
        }
        Tracer.debug("getWorkflowErrorData: return = " + workflowErrorDataList);
        return workflowErrorDataList;
    }

    /**
     * Creates a WorkflowErrorData entity from the ten columns of the current row of the ResultSet.
     * @param rs ResultSet
     * @return WorkflowErrorData
     */
    private WorkflowErrorData createWorkflowErrorData(ResultSet rs) throws SQLException {
        // The ten columns are read by position, so the select statement's column order must match
        // this constructor's argument order.
        return new WorkflowErrorData(rs.getLong(1), rs.getString(2), rs.getString(3),
                rs.getLong(4), rs.getString(5), rs.getString(6), rs.getString(7),
                rs.getString(8), rs.getString(9), rs.getString(10));
    }

    @Override
    public void insertSystemStatisticLog(long cpuUsage, long memoryUsage,
            long swapUsage, long harddiscUsage, long velnonexISMemoryUsage, long velnonexISProcessingWorkflows, long velnonexNonHeapISMemoryUsage,long freeHardDiscSize,
            long velnonexSize) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("insertSystemStatisticLog:" + cpuUsage + ":"
                    + memoryUsage + ":" + harddiscUsage + ":"
                    + velnonexISMemoryUsage + ":" + velnonexISProcessingWorkflows
                    + ":" + freeHardDiscSize + ":" + velnonexSize);
        }
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = getConnection(true);
            // Without a connection only a warning is written and the sample is dropped.
            if (connection != null) {
                ps = connection
                        .prepareStatement(INSERT_SYSTEM_STATISTIC_LOG);
                // Row timestamp in epoch milliseconds, taken when the row is written.
                ps.setLong(1, System.currentTimeMillis());
                ps.setLong(2, cpuUsage);
                ps.setLong(3, memoryUsage);
                ps.setLong(4, swapUsage);
                ps.setLong(5, harddiscUsage);
                ps.setLong(6, velnonexISMemoryUsage);
                ps.setLong(7, velnonexISProcessingWorkflows);
                ps.setLong(
                        8,
                        ServerComponentRegistry.getInstance().getDataFacade().getTaskAccess().countOfLoggedPortalUsers());
                ps.setString(
                        9,
                        ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getNodeName().getName());
                ps.setLong(10, velnonexNonHeapISMemoryUsage);
                ps.setLong(11, freeHardDiscSize);
                ps.setLong(12, velnonexSize);
                ps.executeUpdate();
                connection.commit();
            } else {
                Tracer.warn("insertSystemStatisticLog: Broken connection to log database, systemdata log did not insert to database");
            }

        } catch (Throwable ex) {
            Tracer.error("insertSystemStatisticLog: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, null);
        }
    }

    @Override
    public int getBlockInsertSize() {
        return logsDBConfig.getBlockInsertSize();
    }

    @Override
    public int getQueueLogMaxSize() {
        return logsDBConfig.getMaxQueueLogSize();
    }

    @Override
    public void insertSystemLog(LogData logData, boolean commit) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("insertSystemLog: logData = " + logData + ", commit = " + commit);
        }
        long startTime = System.nanoTime();
        try {
            if (!checkConnection()) {
                return;
            }
            insertSystemLogData(logData, commit);
            checkEntryLimit();
            if(commit)
            {
                // The event is only published when the row was committed.
                publishEvent(1,"SystemLogEvent", "ObjectCreation", logData.getWorkflowNameLast(),logData.getProcessId(), logData.getAdminUser());
            }
            String user = logData.getAdminUser();
            String status = logData.getSuccess();

            // putIfAbsent followed by get means concurrent callers share one status map per user
            // instead of replacing each other's. ConcurrentHashMap rejects a null key, so a null
            // admin user ends in the Throwable handler.
            userMap.putIfAbsent(user, initStatusMap());
            Map<String,Integer> statusMap = userMap.get(user);

            // Only successful entries are counted. Other statuses leave the map untouched.
            if(status.equals("OK")){
                statusMap.merge("OK",1,Integer::sum);
            }
        } 
        catch (OutOfMemoryError ex)
        {
            IBISUtilsHandler.freeMemory(0L);
            // After an OutOfMemoryError the connection is released as well, and the error is
            // logged as ignored.
            IBISJDBC.releaseResources(loggingConnection, null, null);
            Tracer.error("insertSystemLog: ignore", ex);
        }
        catch (Throwable ex) {
            Tracer.error("insertSystemLog: ", ex);
            IBISJDBC.releaseResources(loggingConnection, null, null);
        }
        finally
        {
            Tracer.debug("In finally block.. trying to release resources");
            // The shared logging connection stays open here, so uncommitted rows survive until a
            // later commit; it is released only by the failure handlers above.
        }
        // Nanoseconds divided by 1,000,000 gives whole milliseconds. 2,700,000 ns is reported as 2
        // ms.
        RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, (System.nanoTime()-startTime)/1000000, "insertSystemLog()");
    }

    /**
     * Writes system log entries for processes that appear in the workflow log but not in the system log,
     * skipping queued and running processes.
     */
    @Override
    public void logCrashedSynchronousWorkflows() {
        Tracer.debug("logCrashedSynchronousWorkflows:");
        // Only the active node coordinator does this work. Other nodes return at once.
        if (!isActiveNodeCoordinator()) {
            Tracer.debug("logCrashedSynchronousWorkflows: not coordinator, do nothing, return");
            return;
        }
        Connection connection = null;
        try {
            connection = getConnection(true);
            if (connection == null) {
                Tracer.warn("logCrashedSynchronousWorkflows: Broken connection to log database, log data did not insert to database");
                return;
            }
            // The cleanup runs and commits before the search, so the NOT EXISTS query only sees
            // rows inside the system log's time range.
            deleteOldWorkflowLogEntries(connection);
            // Queued and running processes have no system log entry yet, so they must not be
            // reported as crashed.
            Set<String> queuedRunningProcessIds = IBISCore.getAACJobDataFacade().getQueuedAndRunningProcessIds();
            List<Long> notInSystemLogProcessIds = getProcessIdsInWorkflowLogButNotSystemLog(
                    connection,
                    queuedRunningProcessIds);
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("logCrashedSynchronousWorkflows: notInSystemLogProcessIds = " + notInSystemLogProcessIds);
            }
            int blockInsertSize = getBlockInsertSize();
            int counter = 0;
            // create log data and commit
            for (long processId : notInSystemLogProcessIds) {
                counter++;
                // Commits every blockInsertSize rows and after the last row, so a crash part way
                // loses at most one block. With a block size of 100 and 250 ids, commits happen
                // after rows 100, 200 and 250. The block size must be positive; zero makes the
                // modulo throw ArithmeticException, which the handler below logs.
                boolean commit = ((counter % blockInsertSize == 0)
                        || (notInSystemLogProcessIds.size() == counter));
                insertSystemLogData(prepareLogdata(connection, processId), commit);
            }
        } catch (Throwable ex) {
            Tracer.error("logCrashedSynchronousWorkflows: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection, null, null);
        }
        Tracer.debug("logCrashedSynchronousWorkflows: done");
    }

    protected static void deleteOldWorkflowLogEntries(Connection connection) throws SQLException {
        // Drops workflow rows that ended before the oldest system log entry. Those processes would
        // otherwise look like they are missing from the system log. If the system log is empty,
        // min() is NULL and the comparison is never true, so nothing is deleted.
        String delStmt = String
                .format("delete from %1$s where "+ VelnonexWorkflowTableDef.IS_END_TIME+" < (select min("+VelnonexLogTableDef.IS_ENDTIME+") from %2$s)",
                        VelnonexWorkflowTableDef.tableName(), VelnonexLogTableDef.tableName());
        PreparedStatement ps = null;
        try {
            ps = connection.prepareCall(delStmt);
            int deletedRows = ps.executeUpdate();
            connection.commit();
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("deleteOldWorkflowLogEntries: Deleted rows for logging cleanup = " + deletedRows);
            }
        } finally {
            IBISJDBC.releaseResources(null, ps, null);
        }
    }

    /**
     * @param connection - connection to database
     * @param processIdsToIgnore - process ids which are to be skipped, i.e. queued and running processes
     * @return a list of process ids which are in the workflow log but not in the system log
     * @throws SQLException - if any
     */
    protected static List<Long> getProcessIdsInWorkflowLogButNotSystemLog(Connection connection,
            Set<String> processIdsToIgnore) throws SQLException {
        List<Long> notInSystemLogProcessIds = new ArrayList<Long>();
        // distinct gives one id per process, even though a process has one workflow row per module
        // step.
        String stmt = String
                .format("SELECT distinct %1$s.%3$s FROM %1$s WHERE NOT EXISTS (SELECT 1 FROM %2$s WHERE %1$s.%3$s = %2$s.%4$s)",
                    VelnonexWorkflowTableDef.tableName(), VelnonexLogTableDef.tableName(),
                    VelnonexWorkflowTableDef.IS_WORKFLOW_ID, VelnonexLogTableDef.IS_WORKFLOW_ID);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(stmt);
            rs = ps.executeQuery();
            while (rs.next()) {
                long processId = rs.getLong(1);
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getProcessIdsInWorkflowLogButNotSystemLog: processId = " + processId);
                }
                // The ignore set holds ids as strings, so the long is compared by its decimal
                // text.
                if (!processIdsToIgnore.contains(processId + "")) {
                    notInSystemLogProcessIds.add(processId);
                }
            }
        } finally {
            IBISJDBC.releaseResources(null, ps, rs);
        }
        return notInSystemLogProcessIds;
    }

    private LogData prepareLogdata(Connection connection, long processId) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("prepareLogdata: processId = " + processId);
        }
        LogData logData = new LogData(processId);
        // Sets the start data first, then the end data. Each lookup swallows its own SQLException,
        // so a half-filled LogData can still be inserted.
        setInputModuleData(connection, processId, logData);
        setOutputModule(connection, processId, logData);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("prepareLogdata: logData = " + logData);
        }
        return logData;
    }

    private void setOutputModule(Connection connection, long processId, LogData logData) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("setOutputModule:");
        }
        // The latest end time of the process picks the row whose module is taken as the output
        // module.
        long endTime = getTime(connection, processId,
                "SELECT max(" + VelnonexWorkflowTableDef.IS_END_TIME + ") FROM " + VelnonexWorkflowTableDef.tableName()
                        + " WHERE " + VelnonexWorkflowTableDef.IS_WORKFLOW_ID + " = ?");
        logData.setEndTime(endTime);

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(VelnonexWorkflowTableDef.selectModuleNameForWorkFlowIdAndEndTimeStatement());
            ps.setLong(1, processId);
            ps.setLong(2, endTime);
            rs = ps.executeQuery();
            if (rs.next()) {
                logData.setOutputModule(rs.getString(1));
            }
        } catch (SQLException ex) {
            Tracer.error("setOutputModule:", ex);
        } finally {
            IBISJDBC.releaseResources(null, ps, rs);
        }
    }

    private void setInputModuleData(Connection connection, long processId, LogData logData) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("setInputModuleData:");
        }
        // The earliest start time picks the row that supplies workflow name, input module and
        // node.
        long startTime = getTime(connection, processId, VelnonexWorkflowTableDef.selectMinStartTimeForWorkFlowIdStatement());
        logData.setStartTime(startTime);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(VelnonexWorkflowTableDef.selectGlobalPIdAndModuleNameAndNodeStatement());
            ps.setLong(1, processId);
            ps.setLong(2, startTime);
            rs = ps.executeQuery();
            if (rs.next()) {
                logData.initFromWorkflowName(rs.getString(1));
                logData.setInputModule(rs.getString(2));
                logData.setNodeName(rs.getString(3));
            }
        } catch (SQLException ex) {
            Tracer.error("setInputModuleData:", ex);
        } finally {
            IBISJDBC.releaseResources(null, ps, rs);
        }
    }

    private long getTime(Connection connection, long processId, String sql) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getTime: processId = " + processId + ", sql = " + sql);
        }
        // Stays 0 when no row comes back, when the aggregate is SQL NULL (getLong returns 0 for
        // NULL), or on SQLException. Callers then run their follow-up query with 0.
        long time = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(sql);
            ps.setLong(1, processId);
            rs = ps.executeQuery();
            if (rs.next()) {
                time = rs.getLong(1);
            }
        } catch (SQLException ex) {
            Tracer.error("getTime:", ex);
        } finally {
            IBISJDBC.releaseResources(null, ps, rs);
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getTime: time = " + time + " - " + new Date(time));
        }
        return time;
    }

    public void insertSystemLogData(LogData logData, boolean commit) throws SQLException {
        PreparedStatement ps = null;
        try {
            if (!checkConnection()) {
                return;
            }

            ps = loggingConnection.prepareStatement(INSERT_SYSTEM_LOG);
            setQueryTimeout(ps);
            setParamsForInsertSystemLogStmt(logData, ps);
            ps.executeUpdate();
            // Without commit the row stays in the open transaction of loggingConnection until a
            // later call commits.
            if (commit) {
                loggingConnection.commit();
            }
        } catch (Throwable ex) {
            Tracer.error("insertSystemLogData:", ex);
            // On failure the shared connection is released too, not just the statement.
            IBISJDBC.releaseResources(loggingConnection, ps, null);
        } finally {
            IBISJDBC.releaseResources(null, ps, null);
        }

    }

    protected void setParamsForInsertSystemLogStmt(LogData logData, PreparedStatement ps) throws SQLException {
		ps.setString(1, logData.getGlobalProcessIdNotNull());
		ps.setLong(2, logData.getProcessIdLong());
		ps.setString(3, logData.getWorkflowNameLast());
		ps.setString(4, logData.getTag());
		ps.setString(5, logData.getInputModule());
		ps.setString(6, logData.getOutputModule());
		ps.setLong(7, logData.getInputFileSizeLong());
		ps.setLong(8, logData.getOutputFileSizeLong());
		ps.setLong(9, logData.getTimeProcessStartLong());
		ps.setLong(10, logData.getTimeProcessEndLong());
		ps.setBoolean(11, logData.getSuccessBoolean());
		ps.setString(12, logData.getMessageLimitedLength());
		ps.setString(13, logData.getAdminUser());
		ps.setInt(14, QueryData.getPriority(logData.getPriority()));
		ps.setString(15, logData.getNodeName());
		// User-defined values bind from placeholder 16 onward, one each. Their count must match
		// the placeholders in INSERT_SYSTEM_LOG.
		int col = 16;
		for (String value : logData.getUserDefinedForSystem()) {
			// A value longer than 256 characters is stored as its first 255. A value of exactly
			// 256 is kept as is.
			if(value!=null && value.length()>256) {
				value=value.substring(0, 255);
			}
			ps.setString(col++, value);
		}
	}

    /**
     * Insert in the DB the previously obtained data from a module on a workflow
     */
    @Override
    public void insertWorkflowLogEntry(WorkflowLogEntry logEntry, boolean commit) {
        PreparedStatement ps = null;
        try {
            if (!checkConnection()) {
                return;
            }
            ps = loggingConnection.prepareStatement(INSERT_WORKFLOW_LOG);
            setQueryTimeout(ps);
            ps.setString(1, logEntry.getGlobalProcessId());
            ps.setLong(2, logEntry.getProcessId());
            ps.setString(3, logEntry.getModuleName());
            ps.setString(4, logEntry.getPreviousModule());
            ps.setString(5, logEntry.getNextModule());
            ps.setString(6, logEntry.getMessage());
            ps.setLong(7, logEntry.getStartTime());
            ps.setLong(8, logEntry.getEndTime());
            ps.setString(9, logEntry.getNodeName());
            ps.setString(10, logEntry.getWorkflowVersion());
            setLongOrNull(ps,11,logEntry.getSection());
            setLongOrNull(ps,12,logEntry.getChildSection());
            ps.executeUpdate();
            if (commit) {
                loggingConnection.commit();
            }
        } catch (Throwable ex) {
            Tracer.error("insertWorkflowLogEntry:", ex);
            IBISJDBC.releaseResources(loggingConnection, ps, null);
        } finally {
            IBISJDBC.releaseResources(null, ps, null);
        }
    }

    /**
     * Binding a null Long with setLong would unbox and throw NullPointerException. NULL is bound
     * with type NUMERIC instead.
     */
    private void setLongOrNull(PreparedStatement ps, int position, Long value) throws SQLException {
        if(value != null){
            ps.setLong(position, value);
        } else {
            ps.setNull(position, Types.NUMERIC);
        }
    }

    @Override
    public void insertSystemLogEntry(SystemLogEntry logEntry, boolean commit) {
        PreparedStatement ps = null;
        try {
            if (!checkConnection()) {
                return;
            }
            ps = loggingConnection.prepareStatement(INSERT_SYSTEM_LOG);
            setQueryTimeout(ps);
            ps.setString(1, logEntry.getGlobalProcessId());
            ps.setLong(2, logEntry.getProcessId());
            ps.setString(3, logEntry.getWorkflowName());
            ps.setString(4, logEntry.getTag());
            ps.setString(5, logEntry.getInputModule());
            ps.setString(6, logEntry.getOutputModule());
            ps.setLong(7, logEntry.getInputSize());
            ps.setLong(8, logEntry.getOutputSize());
            ps.setLong(9, logEntry.getStartTime());
            ps.setLong(10, logEntry.getEndTime());
            ps.setBoolean(11, logEntry.isSuccess());
            ps.setString(12, logEntry.getMessage());
            ps.setString(13, logEntry.getOwner());
            ps.setInt(14, logEntry.getPriority());
            ps.setString(15, logEntry.getNodeName());
            // These values are bound from 16 onward without truncation, unlike
            // setParamsForInsertSystemLogStmt.
            String[] userDefined = logEntry.getUserDefinedFields();
            for (int i = 0; i < userDefined.length; i++) {
                ps.setString(16 + i, userDefined[i]);
            }
            ps.executeUpdate();
            if (commit) {
                loggingConnection.commit();
            }
        } catch (Throwable ex) {
            Tracer.error("insertSystemLogEntry:", ex);
            IBISJDBC.releaseResources(loggingConnection, ps, null);
        } finally {
            IBISJDBC.releaseResources(null, ps, null);
        }
    }

    private static void setQueryTimeout(PreparedStatement ps) {
    	try {
    		// Every statement may run for at most 60 seconds. If the driver cannot set a timeout,
    		// the insert still runs without one.
    		ps.setQueryTimeout(60);
		} catch (Throwable e) {
			// ignore
		}
    }

    /**
     * Check if the number of the entries do not exceed a limit. If there are too many, some of them will be deleted
     * due to the order of insertion
     */
    private void checkEntryLimit() {
        // A null limiter turns entry limiting off.
        if(null == entriesLimiter) {
            return;
        }
        if (!isActiveNodeCoordinator()) {
            return;
        }
        if (entriesLimiterExecutorService.isShutdown()) {
            return;
        }
        // skip when the limiter has delete constraints
        if(entriesLimiter.hasDeleteConstraints()) {
            return;
        }
        // Skips queuing another run while one is in progress. The single-thread executor keeps
        // runs sequential anyway.
        if(entriesLimiterCurrentlyBeingInvoked) {
            return;
        }

        entriesLimiterExecutorService.execute(new Runnable() {

            @Override
            public void run() {
                // Set inside the task and cleared in finally, so an exception never leaves the
                // limiter blocked.
                entriesLimiterCurrentlyBeingInvoked = true;
                Connection connection = null;

                try {
                    // Without a data source the run fails with an VelnonexException that is only
                    // logged.
                    if(IBISGenericLogsDAO.this.dataSource == null) {
                        throw new VelnonexException("DBConnectorConnectionFailed");
                    }
                    // The limiter uses its own connection from the data source, separate from the
                    // transaction on loggingConnection.
                    connection = dataSource.getConnection();
                    entriesLimiter.handleEntriesLimit(connection, false);

                } catch(SQLException se) {
                    Tracer.error("SQLException - getConnectionFromDataSource: ", se);
                } catch(VelnonexException ie) {
                    Tracer.error("VelnonexException - getConnectionFromDataSource: ", ie );
                } finally {
                    entriesLimiterCurrentlyBeingInvoked = false;
                    IBISJDBC.releaseResources(connection, null, null);
                }
            }
        });
    }

    @Override
    public void insertWorkflowLog(LoggingTaskWorkflow data, boolean commit) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("insertWorkflowLog: data = " + data + ", commit = " + commit);
        }

        long startTime = System.nanoTime();
        PreparedStatement ps = null;
        try {
            if (!checkConnection()) {
                return;
            }
            // When a child section and an end time are both set, the existing row for that process
            // and child section gets its end time updated. Otherwise a new row is inserted.
            if (data.getWorkflowExecutionChildSection()>0 && data.getEndTime() > 0) {
                ps = loggingConnection.prepareStatement(VelnonexWorkflowTableDef.updateEndTimeStatement());
                setQueryTimeout(ps);
                ps.setLong(1, data.getEndTime());
                ps.setLong(2, data.getProcessId());
                ps.setLong(3, data.getWorkflowExecutionChildSection());
            } else {
                ps = loggingConnection.prepareStatement(VelnonexWorkflowTableDef.insertStatement());
                setQueryTimeout(ps);
                ps.setString(1, data.getWorkflowName());
                ps.setLong(2, data.getProcessId());
                ps.setString(3, data.getModuleName());
                ps.setString(4, data.getPreviousModule());
                ps.setString(5, data.getNextModule());
                ps.setString(6, data.getMessage());
                ps.setLong(7, data.getStartTime());
                ps.setLong(8, data.getEndTime());
                ps.setString(9,
                        ServerComponentRegistry
                                .getInstance()
                                .getDataFacade()
                                .getConfigurationDataFacade()
                                .getNodeName()
                                .getName());
                ps.setString(10, data.getWorkflowVersion());
                ps.setLong(11, data.getWorkflowExecutionSection());
                // A child section of zero or less is stored as SQL NULL rather than 0.
                if (data.getWorkflowExecutionChildSection() > 0) {
                    ps.setLong(12, data.getWorkflowExecutionChildSection());
                }else {
                    ps.setNull(12, Types.NUMERIC);
                }
            }
            ps.executeUpdate();
            if (commit) {
                loggingConnection.commit();

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("insertWorkflowLog: commit DONE.");
                }
            }
        }
        catch (Throwable ex) {
            Tracer.error("insertWorkflowLog: ignore", ex);
            IBISJDBC.releaseResources(loggingConnection, ps, null);

        } finally {
            // Only the statement is released here; the shared logging connection stays open so
            // uncommitted block inserts can be committed by a later call.
            IBISJDBC.releaseResources(null, ps, null);
        }
        RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, (System.nanoTime() - startTime)/1000000, "insertWorkflowLog()");
    }

  @Override
  public void insertAllTablesWithThrow(String[] columnNames, String[] values, String tableName) throws VelnonexException {
    if (Tracer.isDebugEnabled()) Tracer.debug("insertAllTables: tableName = " + tableName);

    Connection connection = null;//final connection
    // The validator uses its own connection, separate from the one that runs the insert; both are
    // released in the finally block.
    Connection validatorConnection = null;//used only by validator, will be closed at the end of method
    PreparedStatement ps = null;
    try {
      validatorConnection = getConnection();
      QueryValidator queryValidator = new QueryValidatorImpl(
              validatorConnection, metaDataAccessor.get(), CaseAwareComponentFactory.getInstance());
      try {
        queryValidator.validateTable(new TableName(tableName));
      } catch (ValidationException e) {
        // Only an unknown-table error is retried, once, after refreshing the cached table names; a
        // second failure propagates and, like any other error, is rethrown as
        // LoggingTableCanNotInsert.
        if ("DBConnectorFieldNotFoundInAvailableNames".equals(e.getErrorKey())) {
          // table not known yet: refresh the cached logs table names
          updateLogsTableNameInDBCache();
          queryValidator.validateTable(new TableName(tableName)); // just retry...
        } else {
          throw e;
        }
      }
      StringBuilder buffer = new StringBuilder("INSERT INTO ");
      if (ServerConfiguration.getBoolProperty(ServerConfiguration.ServerDBCaseSensitivityEnabled)) {
        String dbProductName = IBISJDBC.guessDatabaseType(validatorConnection.getMetaData()).toString();
        // With case sensitivity on, Oracle, DB2 and PostgreSQL get quoted table and column names,
        // because these databases fold unquoted identifiers to one case; velnonex system log tables
        // are always left unquoted.
        if ((dbProductName.equals(DatabaseProductName.ORACLE.toString())
                || dbProductName.equals(DatabaseProductName.DB2.toString())
                || dbProductName.equals(DatabaseProductName.POSTGRESQL.toString())) && !DBUtils.isVelnonexSystemLogTable(tableName)) {
          buffer.append("\"").append(tableName).append("\" (");
          buffer.append(QueryData.getColumnsAsSqlSelectListStringWithQuotes(columnNames));
        } else {
          buffer.append(tableName).append(" (");
          buffer.append(QueryData.getColumnsAsSqlSelectListString(columnNames));
        }
      } else {
        buffer.append(tableName).append(" (");
        buffer.append(QueryData.getColumnsAsSqlSelectListString(columnNames));
      }
      buffer.append(") VALUES (");
      // One placeholder per column, so values must hold at least as many entries as columnNames,
      // or the loop below fails and the insert is rejected.
      String[] questMarks = new String[columnNames.length];
      Arrays.fill(questMarks, "?");
      buffer.append(QueryData.getColumnsAsSqlSelectListString(questMarks));
      buffer.append(")");
      connection = getConnection();
      ps = connection.prepareStatement(buffer.toString());
      for (int i = 0; i < columnNames.length; i++) {
        // JDBC parameter indexes are 1-based, so column i binds to i + 1.
        QueryDataAllTables.addToPrepareStatement(connection, ps, tableName, columnNames[i], values[i], i + 1, metaDataAccessor.get(), false);
      }
      // The updated row count is passed on to the published event.
      int i = ps.executeUpdate();
      connection.commit();

      publishEvent(i, "ProcessLogEvent", "ObjectCreation");
    } catch (Throwable ex) {
      Tracer.error("error insertAllTablesWithThrow: ", ex);
      throw new VelnonexException("LoggingTableCanNotInsert", ex, tableName);
    } finally {
      IBISJDBC.releaseResources(validatorConnection, ps, null);
      IBISJDBC.releaseResources(connection, null, null);
    }
  }

  @Override
  public void insertRetry(String globalPId, long processId, String workflowName, String moduleName, String tag, long startTime,
          long nextStart, int retryCount, String fileName, long fileSize, String userName, IBISPropertyHandler ph) {
    if (Tracer.isDebugEnabled()) Tracer.debug("insertRetry: processId=" + processId);

    insertQueue(globalPId, processId, workflowName, moduleName, tag, startTime, nextStart,
            retryCount, fileName, fileSize, userName, ph, NodeName.NOT_ASSIGNED);
  }

  @Override
  public void insertWaiting(String globalPId, long processId, String workflowName, String moduleName, String tag,
          long startTime, long nextStart, String fileName, long fileSize, String userName, IBISPropertyHandler ph)
  {
    if (Tracer.isDebugEnabled()) Tracer.debug("insertWaiting: processId=" + processId);

    // Status -10 marks a waiting entry and is counted as "Waiting" in userMap.
    insertQueue(globalPId, processId, workflowName, moduleName, tag, startTime, nextStart,
                -10, fileName, fileSize, userName, ph, NodeName.NOT_ASSIGNED);
  }

  @Override
  public void insertWaiting(String globalPId, long processId, String workflowName, String moduleName, String tag,
          long startTime, long nextStart, String fileName, long fileSize, String userName, IBISPropertyHandler ph, NodeName nodeName)
  {
    if (Tracer.isDebugEnabled()) Tracer.debug("insertWaiting with node name: processId=" + processId);

    insertQueue(globalPId, processId, workflowName, moduleName, tag, startTime, 
      nextStart, -10, fileName, fileSize, userName, ph, nodeName);
  }

  @Override
  public void insertError(String globalPId, long processId, String workflowName, String moduleName, String tag, long startTime,
                          String fileName, long fileSize, String userName, String [] userDefinedColumns)
  {
    if (Tracer.isDebugEnabled()) Tracer.debug("insertError:");
    // Error entries get nextStart 0 and status -15, which insertQueue counts as "Error".
    insertQueue(new QueueLogData(globalPId, processId, workflowName, moduleName, tag, startTime, 0L,
            -15, fileName, fileSize, userName, userDefinedColumns));
  }

  @Override
  public void insertProcessing(TransactionData data, String user) {
    if (Tracer.isDebugEnabled()) Tracer.debug("insertProcessing: processId = " + data.getProcessId());

    // Processing entries get status -5; they are neither counted in userMap nor published.
    insertQueue(new QueueLogData(data.getGlobalProcessId(), data.getProcessIdAsLong(), data.getWorkflowName() ,data.getModuleNameAndId(), data.getTagName(), data.getStartTime(),
            0L, -5, data.getFileName(), data.getFileSize(), user, data.getUserDefinedColumnPH(), data.getNodeNameNotEmpty()));
  }

  @Override
  public void insertQueuedIntoQueueManager(List<ProcessingData> pool) {
    boolean debug = Tracer.isDebugEnabled();
    if (!pool.isEmpty()) {
      if (debug)
        Tracer.debug("insertQueuedIntoQueueManager: queued pool size = " + pool.size());

      Connection connection = null;
      PreparedStatement ps = null;
      try {
        // When no connection is available the pool is dropped silently, without an exception.
        connection = getConnection(true);//if no connection --> return
        if (connection == null) {
          if (debug) Tracer.debug("insertQueuedIntoQueueManager: not inserted, connection = null");
          return;
        }
        ps = connection.prepareStatement(INSERT_QUEUE_LOG);
        for (ProcessingData d : pool) {
          ps.setString(1, d.getGlobalProcessId());
          ps.setLong(2, d.getProcessIdLong());
          ps.setString(3, d.getWorkflowName());
          ps.setString(4, d.getModuleNameAndId());
          ps.setString(5, d.getTagNotNull());
          ps.setString(6, d.getPluginName());
          ps.setLong(7, d.getCreationTime());
          ps.setLong(8, 0);
          // Queued entries are stored with status -25 when suspended and -20 otherwise.
          ps.setInt(9, d.isSuspend() ? -25 : -20);
          ps.setString(10, d.getMessageFileName());
          ps.setLong(11, d.getMessageFileSize());
          ps.setString(12, d.getEmail());
          ps.setInt(13, QueryData.getPriority(d.getPriorityString()));
          ps.setString(14, NodeName.NOT_ASSIGNED.getName());

          IBISPropertyHandler wfsp = d.getWorkflowSystemProperties();
          // The cache lookup runs only when the entry has no properties, user-defined columns are
          // configured, and the job is asynchronous and not in synchronous mode.
          if (wfsp == null && !isUserDefinedColumnNamesQueueEmpty && !d.isSynchronousMode() && d.isAsynchronousProcess()) {
            // get wfsp from cache for async job
            if (debug) Tracer.debug("Before insertQueuedIntoQueueManager: getting wfsp from cache...processingData=" + d);
            wfsp = IBISCore.getAACJobDataFacade().getWfspForAsyncJob(d);
            if (wfsp == null) {
              Tracer.warnf("insertQueuedIntoQueueManager: wfsp not found in cache; key=%s", d.getUniqueCacheKey());
            }
            if (debug) Tracer.debug("After insertQueuedIntoQueueManager: getting wfsp from cache...processingData=" + d);
          }
          for (int i = 0; i < userDefinedColumnNamesQueue.length; i++) {
            String userDefinedColumnName = userDefinedColumnNamesQueue[i];
            // Parameters 15 to 19 are always bound, empty when the slot has no name or there are
            // no properties, so every batch row has all its parameters.
            String value = StringUtil.isSet(userDefinedColumnName) && wfsp != null ? wfsp.getProperty(userDefinedColumnName, "") : "";
            ps.setString(15 + i, value);
          }
          ps.addBatch();
          if (debug) Tracer.debug("insertQueuedIntoQueueManager: after executeUpdate, insert data = " + d);
        }

        // The whole pool goes to the database as one batch; a failure here is only logged and
        // never rethrown to the caller.
        ps.executeBatch();
      } catch (OutOfMemoryError ex) {
        // An OutOfMemoryError is not rethrown: memory is released and the error is logged, and the
        // pool is lost.
        IBISUtilsHandler.freeMemory(0);
        Tracer.error("insertQueuedIntoQueueManager:", ex);
      } catch (Throwable ex) {
        Tracer.error("insertQueuedIntoQueueManager:", ex);
      } finally {
        if (connection != null) {
          try {
            // The commit runs even after a failure, so whatever the driver applied before the
            // error can still be committed.
            connection.commit();
          } catch (SQLException ex) {
            Tracer.error("insertQueuedIntoQueueManager:", ex);
          }
        }
        IBISJDBC.releaseResources(connection, ps, null);
      }
      if (debug)
        Tracer.debug("insertQueuedIntoQueueManager: DONE");
    }
  }

  @Override
  public void insertSuspend(String globalPId, long processId, String workflowName, String moduleName, String tag,
          long startTime, String fileName, long fileSize, String user, IBISPropertyHandler ph) {

    if (Tracer.isDebugEnabled()) Tracer.debug("insertSuspend:");
    // Suspended entries get status -25 and are not published.
    insertQueue(globalPId, processId, workflowName, moduleName, tag, startTime, 0L,  -25, fileName, fileSize, user, ph, NodeName.NOT_ASSIGNED);
  }

  private void insertQueue(String globalPId, long processId, String workflowName, String moduleName, String tag,
          long startTime, long nextStart, int status, String fileName, long fileSize,
          String userName, IBISPropertyHandler ph, NodeName nodeName)
  {
    if (Tracer.isDebugEnabled()) Tracer.debug("insertQueue: processId=" + processId + ", workflowName=" + workflowName + ", moduleName=" + moduleName +
            ", startTime=" + startTime + ", nextStart=" + nextStart + ", status=" + status +
            ", fileName=" + fileName + ", fileSize=" + fileSize + ", userName=" + userName + ", tag=" + tag +
            ", nodeName=" + nodeName.getName());

    insertQueue(new QueueLogData(globalPId, processId, workflowName, moduleName, tag, startTime, nextStart, status, fileName, fileSize, userName, ph, nodeName));
  }

  @Override
  public void insertQueue(QueueLogData queueData)
  {
    if (Tracer.isDebugEnabled()) Tracer.debug("insertQueue: queueData = " + queueData);
    Connection connection = null;//final connection
    PreparedStatement ps = null;
    try {
      connection = getConnection(true);//if no connection --> return
      if (connection == null) {
        if (Tracer.isDebugEnabled()) Tracer.debug("insertQueue: not inserted, connection = null");
        return;
      }
      // QueueLogData builds and binds the insert statement itself.
      ps = queueData.prepareStatement(connection);
      ps.executeUpdate();
      connection.commit();
//modify user's statusMap from userMap
      String user = queueData.getUserName();
      int status = queueData.status;

  // Counters change only after a successful commit, so a failed insert leaves them unchanged.
  userMap.putIfAbsent(user, initStatusMap());
  Map<String, Integer> statusMap = userMap.get(user);

  if (status == -10) {
    statusMap.merge("Waiting", 1, Integer::sum);
  }

  if (status == -15) {
    statusMap.merge("Error", 1, Integer::sum);
  }
    } catch (OutOfMemoryError ex) {
      IBISUtilsHandler.freeMemory(0);
      Tracer.error("insertQueue:", ex);
    } catch (Throwable ex) {
      Tracer.error("insertQueue:", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, null);
    }

//Start publish
  if (!queueData.isStatusProcessing()&&
      !queueData.isStatusSuspend()) {
    publishEvent(1, "QueueManagerEvent", "ObjectCreation", queueData.getWorkflowName(), String.valueOf(queueData.getProcessId()), queueData.getUserName());
  }
//End publish
  }

  /**
   * Copies only the configured user-defined properties that exist in wfsp; returns null when none
   * are configured, wfsp is null, or nothing matched.
   */
  public static IBISPropertyHandler prepareUserDefinedColumns(IBISPropertyHandler wfsp) {
    if (Tracer.isDebugEnabled()) Tracer.debug("prepareUserDefinedColumns: isUserDefinedColumnNamesQueueEmpty=" +isUserDefinedColumnNamesQueueEmpty);

    if (isUserDefinedColumnNamesQueueEmpty || wfsp == null) {
      return null;
    }
    IBISPropertyHandler newPh = new IBISPropertyHandler();
    for (int i = 0; i < userDefinedColumnNamesQueue.length; i++) {
      String userDefinedColumnName = userDefinedColumnNamesQueue[i];
      if (Tracer.isDebugEnabled()) Tracer.debug("prepareUserDefinedColumns: userDefColumn #" + i + ": " + userDefinedColumnName);

      if (!userDefinedColumnName.isEmpty()
              && wfsp.containsProperty(userDefinedColumnName)) {
        newPh.setProperty(userDefinedColumnName,wfsp.getProperty(userDefinedColumnName));
      }
    }
    if (Tracer.isDebugEnabled()) Tracer.debug("prepareUserDefinedColumns: newPh=" + newPh);
    return newPh.isEmpty() ? null : newPh;
  }

  @Override
  public boolean existError(String globalPId, long processId, String workflowName, String moduleName, long startTime, String fileName, long fileSize, String userName) {
    if (Tracer.isDebugEnabled()) Tracer.debug("existError: processId = " + processId);

    boolean exist = false;

    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet resultSet = null;
    try {
      connection = getConnection(true);
      // Without a connection the answer is false, the same as when no row matches.
      if (connection == null) {
        return exist;
      }
      
      ps = connection.prepareStatement(SELECT_ERROR);
      ps.setString(1, globalPId);
      ps.setLong(2, processId);
      ps.setString(3, workflowName);
      ps.setString(4, moduleName);
      ps.setLong(5, startTime);
      ps.setString(6, fileName);
      ps.setLong(7, fileSize);
      ps.setString(8, userName);

      resultSet = ps.executeQuery();
      // Any matching row counts as an existing error.
      exist = resultSet.next();
      connection.commit();
    } catch (Throwable ex) {
      Tracer.error("existError: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, resultSet);
    }

    if (Tracer.isDebugEnabled()) Tracer.debug("existError: exist = " + exist);
    return exist;
  }

  @Override
  public int deleteError(long processId) {
    if (Tracer.isDebugEnabled()) Tracer.debug("deleteError: processId=" + processId);

    return deleteRow(processId, null, -15, 0, null, null);
  }

  @Override
  public int deleteWaiting(long processId) {
    if (Tracer.isDebugEnabled()) Tracer.debug("deleteWaiting: processId=" + processId);

    return deleteRow(processId, null, -10, 0, null, null);
  }

  @Override
  public int deleteProcessing(long processId) {
    if (Tracer.isDebugEnabled()) Tracer.debug("deleteProcessing: processId=" + processId);

    return deleteRow(processId, null, -5, 0, null, null);
  }

  @Override
  public int deleteWaiting(long processId, String fileName) {
    if (Tracer.isDebugEnabled()) Tracer.debug("deleteWaiting: processId=" + processId + ", fileName=" + fileName);

    return deleteRow(processId, fileName, -10, 0, null, null);
  }

  @Override
  public int deleteError(long processId, String fileName) {
    if (Tracer.isDebugEnabled()) Tracer.debug("deleteError: processId=" + processId + ", fileName=" + fileName);

    return deleteRow(processId, fileName, -15, 0, null, null);
  }

  @Override
  public int deleteProcess(long processId, long startTime, String node_name, String module_name) {
    if (Tracer.isDebugEnabled()) Tracer.debug("deleteProcess: processId=" + processId +
            ", startTime=" + startTime + ", node_name=" + node_name + ",module_name=" + module_name);

    // Status -99 together with startTime, node and module narrows the delete to one processing
    // run.
    return deleteRow(processId, null, -99, startTime, node_name, module_name);
  }

  @Override
  public int deleteVelnonexWorkflowEntries(String wfName) {
    if (Tracer.isDebugEnabled()) Tracer.debug("deleteVelnonexWorkflowEntries: from velnonexWorkflow WHERE is_globalPId=" + wfName);

    int count = 0;
    PreparedStatement ps = null;
    try {
      // This uses the shared loggingConnection, which is not released afterwards; only the
      // statement is closed.
      if (!checkConnection()) {
        return 0;
      }
      String sql = VelnonexWorkflowTableDef.deleteFromTableForGlobalPIdStatement();
      ps = loggingConnection.prepareStatement(sql);
      ps.setString(1, wfName);
      count = ps.executeUpdate();
      loggingConnection.commit();
    } catch (Throwable ex) {
      Tracer.error("deleteVelnonexWorkflowEntries: ", ex);
    } finally {
      IBISJDBC.releaseResources(null, ps, null);
    }

    return count;
  }

  @Override
  public int deleteWaitingModuleName(long workflowId, String moduleNameAndId) {
    if (Tracer.isDebugEnabled()) Tracer.debug("deleteWaitingModuleName: from velnonexQueue, workflowId = " + workflowId + ", moduleName = " + moduleNameAndId);

    int count = 0;
    String sql = VelnonexQueueTableDef.deleteRowForWorkFlowIdAndModuleNameStatement();
    Connection connection = null;
    PreparedStatement ps = null;
    String owner = "";
    try {
      connection  = getConnection(true);
      if (connection == null) {
        return 0;
      }

      // The owner is looked up before the delete; the cache update further down uses it only when
      // rows were removed.
      owner = getOwnerName(workflowId, null);
      ps = connection.prepareStatement(sql);
      ps.setLong(1, workflowId);
      ps.setString(2, moduleNameAndId);
      count = ps.executeUpdate();
      connection.commit();
//start modify user's statusMap
      if (count > 0) {
        updateCacheMap(owner);
      }
//End modify user's statusMap

      publishEvent(count, "QueueManagerEvent", "ObjectDeletion", "", String.valueOf(workflowId), "");
    } catch (Throwable ex) {
      Tracer.error("deleteWaitingModuleName: ", ex);
    } finally {
      IBISJDBC.releaseResources(connection, ps, null);
    }

    return count;
  }

  @Override
  public Set<String> getWorkflowsInQueue() throws VelnonexException, SQLException {
    // to get id & name of workflow model from velnonexQueue table
    Tracer.debug("getWorkflowsInQueue:");

    IBISController.getInstance().getSchedulerInstance().fillQueueManager();
    Set<String> activeWfInstanceKeys = new HashSet<>();
    Connection connection  = null;
    PreparedStatement ps = null;
    ResultSet result = null;
    try {
      // Unlike the insert methods, a missing connection here is an error rather than a silent
      // no-op.
      if ((connection = getConnection(true)) == null) {
        throw new VelnonexException("JDBC Connection is null");
      }
      ps = connection.prepareStatement(VelnonexQueueTableDef.selectWorkflowInQueueStatement());
      result = ps.executeQuery();

      while (result.next()) {
        // Each row yields one workflow instance key built from the first two columns.
        activeWfInstanceKeys.add(CorrelationRegistry.getWorkflowInstanceKey(result.getString(1), result.getString(2)));
      }
    } finally {
      IBISJDBC.releaseResources(connection, ps, result);
    }
    return activeWfInstanceKeys;
  }

  @Override
  public Set<String> getOwnerOfWorkflowsInQueue(RuntimeDataListFilter filter) throws VelnonexException {
    Tracer.debug("getOwnerOfWorkflowsInQueue:");

    return executeFilterQuery("is_owner", filter);
  }

  @Override
  public Set<Long> getProcessIdsOfWorkflowsInQueueLog(RuntimeDataListFilter filter) throws VelnonexException {
    Tracer.debug("getProcessIdsOfWorkflowsInQueueLog:");

    // Process ids come back as strings and are converted to a set of longs.
    Set<String> queryResult = executeFilterQuery("is_workflowId", filter);
    return CollectionUtil.toLongSet(queryResult);
  }

    private Set<String> executeFilterQuery(String columnNameToSelect, RuntimeDataListFilter filter) throws VelnonexException {
        String sqlStatement = createSqlStatementForFilterQuery(columnNameToSelect, filter);
        return executeQuery(sqlStatement);
    }

    protected String createSqlStatementForFilterQuery(String columnNameToSelect, RuntimeDataListFilter filter) throws VelnonexException {
        String whereStatement = "";
        
        if (filter.isSet()) {
            int k=0;
            String whereConditionsString = "";
            List<RuntimeDataValueFilter> listRuntimeDataValueFilter = filter.getListRuntimeDataValueFilter();
            for (RuntimeDataValueFilter runtimeDataValueFilter : listRuntimeDataValueFilter) {
                // " AND " goes before every condition except the first.
                if ( k>0  && k!=listRuntimeDataValueFilter.size() ) whereConditionsString = whereConditionsString.concat(" AND ");
                boolean columnWithFilterNameFound = false;
                int i=0;
                while (i<userDefinedColumnNamesQueue.length){
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("prepareUserDefinedColumns: userDefColumn #" + i + ": " + userDefinedColumnNamesQueue[i]);
                    }
                    // Empty entries are skipped so they never match a filter name.
                    if (!userDefinedColumnNamesQueue[i].isEmpty() && runtimeDataValueFilter.getName().equals(userDefinedColumnNamesQueue[i])){
                        columnWithFilterNameFound = true;
                        String columnName = "is_userDefined"+(i+1);
                        List<String> listValues = runtimeDataValueFilter.getValues();
                        whereConditionsString=appendToWhereConditionForFilterQuery(columnName,whereConditionsString, listValues);
                        // Setting i to the array length ends the scan, so the first matching entry
                        // wins; entry index 0 maps to is_userDefined1 and index 4 to
                        // is_userDefined5.
                        i = userDefinedColumnNamesQueue.length;
                    }
                    i++;
                }
                // A filter naming no configured column fails the whole query with the key
                // UserDefinedColumnNotFound instead of being ignored.
                if (!columnWithFilterNameFound) {
                    throw new VelnonexException("UserDefinedColumnNotFound",runtimeDataValueFilter.getName());
                }
                k++;
            }
            whereStatement = " WHERE "+whereConditionsString;
        }
        return "SELECT " + columnNameToSelect + " FROM " + VelnonexQueueTableDef.tableName() + whereStatement;
    }

    private String appendToWhereConditionForFilterQuery(String columnName, String whereConditionsStringParam, 
                                                        List<String> listValues) {
        String whereConditionsString=whereConditionsStringParam;
        String value = "";
        // Several values become an IN list, e.g. values a and b'c give col in ('a','b''c'); a
        // single value becomes col='value'.
        if (listValues.size()>1){
            int j=0 ;
            for (String runDataParam : listValues){
                // quotes are doubled so the value stays inside its SQL literal
                String escapedParam = String.valueOf(runDataParam).replace("'", "''");
                if ( j>0 ) {
                    value =value+",'" + escapedParam + "'";
                } else {
                    value =value+"'" + escapedParam + "'";
                }
                j++;
            }
            whereConditionsString = whereConditionsString.concat(columnName + " in (" + value +")");
        } else { 
            // This branch handles at most one value; the loop just picks it out of the list.
            for (String s : listValues) { value = s; }
            value = String.valueOf(value).replace("'", "''");
            whereConditionsString = whereConditionsString.concat( columnName + "='" + value +"'");
        }            
        return whereConditionsString;
    }    

    /**
     * Parameters are bound as strings in order from index 1; only the first column is read, and
     * duplicate values collapse in the set.
     */
    private Set<String> executeQuery(String sqlStatement, String... params) throws VelnonexException{
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet result = null;
        Set<String> values = new HashSet<String>();
        try {
            if ((connection = getConnection(true)) == null){
                throw new VelnonexException("JDBC Connection is null");            
            } else {
                ps = connection.prepareStatement(sqlStatement);
                for (int i = 0; i < params.length; i++){
                   ps.setString(i+1, params[i]);
                }
                result = ps.executeQuery();
                while(result.next()){
                    values.add(result.getString(1));
                }
            }
        } catch (SQLException e) {
            throw new VelnonexException("Error on executing query!",e);
        } finally {
            IBISJDBC.releaseResources(connection, ps, result);
        }
        return values;
    }

    /**
     * deletes a row from the database denoted by the given parameters
     * @param id - workflow id
     * @param fileName - file name, ignored if null
     * @param status - status to match, -99 matches any status
     * @return - the number of rows that were deleted
     */
    private int deleteRow(long id, String fileName, int status, long startTime, String node_name, String module_name) {
        int count = 0;
        StringBuilder sql = new StringBuilder(DELETE_ROW_FROM_VELNONEX_QUEUE +
                " WHERE is_workflowId =  " + id);

        // A start time of 0 or less adds no time condition, so rows with any start time match.
        if(startTime>0)
        {
           sql.append(" AND ").append(VelnonexQueueTableDef.IS_START_TIME).append(" = ")
                    .append(startTime);
        }

        if(node_name!=null)
        {
           sql.append(" AND ").append(VelnonexQueueTableDef.IS_NODE).append(" = '")
                    .append(node_name.replace("'", "''")).append("'");
        }

        // Any status other than -99 restricts the delete to that exact status.
        if(status != -99) // -99: delete regardless of status
        {
           sql.append(" AND is_status = ").append(status);
        }
        
        if(module_name!=null)
        {
           sql.append(" AND ").append(VelnonexQueueTableDef.IS_MODULE_NAME).append(" = '")
                    .append(module_name.replace("'", "''")).append("'");
        }
        Tracer.debug("Delete row:"+sql);

        Connection connection = null;
        PreparedStatement ps = null;
        String owner="";
       
        try {
            connection = getConnection(true);

            if (connection == null) {
                return 0;
            }
            // The owner is read before the delete runs, because the row is gone afterwards; the
            // cache is refreshed for that owner only when status is -10 and at least one row was
            // actually deleted.
            if(status==-10){
                owner=getOwnerName(id,null);
            }

            // The file name is the only bound parameter, so it must be appended after every
            // literal condition to stay at index 1.
            if (fileName != null) {
                sql.append(" AND is_fileName = ?");

                ps = connection.prepareStatement(sql.toString());
                ps.setString(1, fileName);
            } else {
                ps = connection.prepareStatement(sql.toString());
            }

            if (Tracer.isDebugEnabled()) {
                Tracer.debug("deleteRow: statement = " + sql);
            }

            count = ps.executeUpdate();
            connection.commit();
            if (status == -10 && count>0){
                updateCacheMap(owner);
            }
        } catch (Throwable ex) {
            Tracer.error("deleteRow: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, null);
        }

        // The event is published even when nothing was deleted or the delete failed, with the
        // count as it stands (0 on failure).
        publishEvent(count, "QueueManagerEvent", "ObjectDeletion", "", String.valueOf(id), "");

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("deleteRow: count = " + count);
        }

        return count;
    }

    private String getOwnerName(Long id,String nodeName) {
        StringBuilder sql = new StringBuilder();
        // A workflow id takes precedence over a node name; when both are null the statement stays
        // empty and "" is returned without querying.
        if(id!=null){
          sql = new StringBuilder(GET_USERNAME + VelnonexQueueTableDef.IS_WORKFLOW_ID + "= ?");
        } else if (nodeName != null){
          sql = new StringBuilder(GET_USERNAME + VelnonexQueueTableDef.IS_NODE + "= ?");          
        }
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet result = null;

        String userName = "";

        try {
            connection = getConnection(true);

            if (connection == null || sql.toString().isEmpty()) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("No active connection");
                }                
                return userName;
            } else {
                ps = connection.prepareStatement(sql.toString());
                if(id!=null){
                  ps.setLong(1, id);                                    
                }else if (nodeName != null){
                  ps.setString(1, nodeName);                                    
                }else{
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("Not able to fetch user name");
                    }              
                    return userName;
                }

                result = ps.executeQuery();
                // Only the first row's owner is used when several rows match.
                if (result.next()){
                    userName = result.getString(1);
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug(" Owner:"+userName);
                    }

                }
                connection.commit();
            }
        } catch (Exception ex) {
            // Failures only reach the debug log, and the caller then gets "".
            Tracer.debug("Failed to get the owner of workflowid  " + ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, result);
        }    
        return userName;
    }

    /**
     * deletes the user's rows from the queue table, or all of the user's data
     * from the audit and log tables.
     * 
     * @param userName
     * @param deleteAllUserData
     */
    @Override
    public boolean deleteUser(String userName, boolean deleteAllUserData) {
        try {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("deleteUser: userName = " + userName);
            }

            // Without deleteAllUserData only the user's queue rows are removed; otherwise audit
            // data is emptied first and, because && short-circuits, log data is emptied only if
            // that succeeded.
            if (!deleteAllUserData){
                deleteRows(userName, "is_owner");
                return true;
            } else
                return (
                        emptyUserData (VelnonexAuditTableDef.tableName(), userName)
                        && emptyUserData (VelnonexLogTableDef.tableName(), userName)
                       );
        } catch (Throwable t) {
            Tracer.warn("deleteUser()", t);
            return false;
        }
    }

    private int deleteRows(String name, String columnName) {
        int count = 0;

        Connection connection = null;
        PreparedStatement ps = null;
        
        try {
            connection = getConnection(true);
            if (connection == null) {
                return 0;
            }
            // The column name becomes part of the statement text; only the value is bound.
            String sql = VelnonexQueueTableDef.deleteRowForWhereConditionStatement(columnName, " = ? ");

            ps = connection.prepareStatement(sql);
            ps.setString(1, name);
            count =ps.executeUpdate();
            connection.commit();

            if (Tracer.isDebugEnabled()) {
                Tracer.debug("deleteRows: deleted rows = " + count +
                     ", sql = \"" + sql + "\", param = " + name);
            }
        } catch (Throwable ex) {
            Tracer.error("deleteRows: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, null);
        }

        publishEvent(count, "QueueManagerEvent", "ObjectDeletion");
        return count;
    }

    /**
     * updates user in the queue, scheduler and webservice tables after user has been renamed
     * @param oldUserName
     * @param newUserName
     */
    @Override
    public void updateUserInMonitoring(String oldUserName, String newUserName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateUserInMonitoring: oldUserName = " + oldUserName +
                    ", newUserName = " + newUserName);
        }
        
        // Each table is updated on its own connection and committed separately, so a failure in
        // one table neither stops the others nor undoes earlier ones.
        updateUserInTable(
                VelnonexQueueTableDef.tableName(), 
                VelnonexQueueTableDef.updateIsOwnerStatement(), 
                oldUserName, 
                newUserName);
        
        updateUserInTable(
                VelnonexSchedulerTableDef.tableName(), 
                VelnonexSchedulerTableDef.updateIsOwnerStatement(), 
                oldUserName, 
                newUserName);
        
        updateUserInTable(
                VelnonexWebserviceTableDef.tableName(), 
                VelnonexWebserviceTableDef.updateIsOwnerStatement(), 
                oldUserName, 
                newUserName);
    }

    /**
     * updates user in the specified table after user has been renamed
     * @param tableName the name of the table whose rows will be processed
     * @param updateQuery as specific to respective table
     * @param oldUserName
     * @param newUserName
     */    
    private void updateUserInTable(String tableName, String updateQuery, String oldUserName, String newUserName) {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateUserInMonitoring: tableName = " + tableName + ", oldUserName = " + oldUserName +
                    ", newUserName = " + newUserName);
        }

        Connection connection = null;
        PreparedStatement ps = null;
        
        try {
            connection = getConnection(true);

            if (connection == null) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("updateUserInMonitoring: connection == null, return");
                }
                return;
            }

            ps = connection.prepareStatement(updateQuery);
            
            // The new name is bound first and the old name second; the table's update statement
            // must use that order.
            ps.setString(1, newUserName);
            ps.setString(2, oldUserName);
            
            int i = ps.executeUpdate();

            if (Tracer.isDebugEnabled())
                Tracer.debug("updateUserInMonitoring: update rows count = " + i);

            connection.commit();
        } catch (Throwable ex) {
            Tracer.error("updateUserInMonitoring: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, null);
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateUserInMonitoring: end");
        }
    }

    /**
     * updates the the workflow name for renaming a workflow to the new name
     * @param oldName
     * @param newName
     */
    @Override
    public void updateWorkflowName(String oldName, String newName) {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateWorkflowName: oldName = " + oldName + ", newName = " + newName);
        }

        Connection connection = null;
        PreparedStatement ps = null;

        int i = 0;

        try {
            connection = getConnection(true);
            
            if (connection == null)
                return;
            
            ps = connection.prepareStatement(UPDATE_WORKFLOW_NAME);
            // Same order as for users: new name first, old name second.
            ps.setString(1, newName);
            ps.setString(2, oldName);

            i = ps.executeUpdate();
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("updateWorkflowName: updated rows = " + i);
            }
            
            connection.commit();
        } catch (Throwable ex) {
            Tracer.error("updateWorkflowName: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, null);
        }

        publishEvent(i, "QueueManagerEvent", "ObjectModification");
    }

    /**
     * replaces the old process id by the new one, first as global id, then as workflow id.
     *
     * @param data holds the old and the new id
     * @param commit whether to commit afterwards
     */
    @Override
    public void updateProcessId(final LoggingTaskUpdateProcessId data, final boolean commit) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateProcessId: data = " + data);
        }
        final long startTime = System.nanoTime();

        PreparedStatement ps = null;

        try {
            if (!checkConnection()) {
                return;
            }
            // The global id is updated before the workflow id; the global id is bound as text and
            // the workflow id as a number.
            ps = loggingConnection.prepareStatement(UPDATE_GLOBAL_ID);
            ps.setString(1, Long.toString(data.getNewId()));
            ps.setLong(2, data.getOldId());
            ps.setString(3, Long.toString(data.getOldId()));
            int i = ps.executeUpdate();
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("updateProcessId: updated rows (updating global id) = " + i);
            }
            // Closed before the variable is reused so the first statement does not stay open; the
            // finally block closes only the second one.
            ps.close();

            ps = loggingConnection.prepareStatement(UPDATE_WORKFLOW_ID);
            ps.setLong(1, data.getNewId());
            ps.setLong(2, data.getOldId());

            i = ps.executeUpdate();
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("updateProcessId: updated rows (" +
                                                  "updating workflow id) = " + i);
            }
            
            // Without commit the caller must commit on loggingConnection, which this method never
            // closes.
            if (commit) {
                loggingConnection.commit();
            }
        } catch (Throwable ex) {
            Tracer.error("updateProcessId: ", ex);
        } finally {
            // Only the statement is released; the shared logging connection stays open for later
            // calls.
            IBISJDBC.releaseResources(null, ps, null);
        }

        // Nanoseconds are divided by 1,000,000 to give milliseconds, e.g. 2,500,000 ns is logged
        // as 2 ms; an early return when the connection check fails skips this log, a caught error
        // does not.
        RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer,
            (System.nanoTime() - startTime)/1000000, "updateProcessId()");
    }

    /**
     * replaces the old process id by the new one in the system log table,
     * first as global id, then as workflow id.
     *
     * @param data holds the old and the new id
     * @param commit whether to commit afterwards
     */
    @Override
    public void updateProcessIdSystemLog(final LoggingTaskUpdateProcessIdSystemLog data, final boolean commit) {
        final boolean debug = Tracer.isDebugEnabled();
        if (debug) {
            Tracer.debug("updateProcessIdSystemLog: data = " + data);
        }
        final long startTime = System.nanoTime();
        PreparedStatement ps = null;

        try {
            if (!checkConnection()) {
                return;
            }
            // Same order and binding as updateProcessId, against the system log table.
            ps = loggingConnection.prepareStatement(UPDATE_GLOBAL_ID_SYSTEMLOG);
            ps.setString(1, Long.toString(data.getNewId()));
            ps.setLong(2, data.getOldId());
            ps.setString(3, Long.toString(data.getOldId()));
            int i = ps.executeUpdate();
            if (debug) {
                Tracer.debug("updateProcessIdSystemLog: updated rows (updating global id) = " + i);
            }
            ps.close();

            ps = loggingConnection.prepareStatement(UPDATE_WORKFLOW_ID_SYSTEMLOG);
            ps.setLong(1, data.getNewId());
            ps.setLong(2, data.getOldId());

            i = ps.executeUpdate();
            if (debug) {
                Tracer.debug("updateProcessIdSystemLog: updated rows (" +
                                                  "updating workflow id) = " + i);
            }
            
            if (commit) {
                loggingConnection.commit();
            }
        } catch (Throwable ex) {
            // The error is logged under the name updateProcessId although it comes from the system
            // log variant.
            Tracer.error("updateProcessId: ", ex);
        } finally {
            IBISJDBC.releaseResources(null, ps, null);
        }

        RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer,
            (System.nanoTime() - startTime)/1000000, "updateProcessIdSystemLog()");
    }

    /**
     * deletes all rows with a status greater than 0 from the queue table.
     */
    @Override
    public long deleteAllRetry() {
        Connection connection = null;

        try {
            connection = getConnection(true);

            if (connection == null) {
                return 0;
            }

            // Removes every queue row with a status greater than 0; any failure yields 0.
            return IBISJDBC.executeUpdate(connection, true, DELETE_QUEUE, true, Tracer, "deleteAllRetry: ", true);
        } catch (Throwable ex) {
            Tracer.error("deleteAllRetry: ", ex);
            return 0;
        } finally {
            IBISJDBC.closeQuietly(connection);
        }
    }

    /**
     * deletes a certain retry row
     *
     * @param processId - workflow process id
     * @param fileName - the name of the file
     */
    @Override
    public int deleteRetry(long processId, String fileName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("deleteRetry: fileName = " + fileName);
        }
        int count = 0;

        Connection connection = null;
        PreparedStatement ps = null;

        try {
            connection = getConnection(true);

            if (connection == null) {
                return 0;
            }

            // The process id is bound first and the file name second.
            ps = connection.prepareStatement(DELETE_RETRY_LOG);
            ps.setLong(1, processId);
            ps.setString(2, fileName);
            count = ps.executeUpdate();
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("deleteRetry: deleted rows = " + count +
                             "; sql-command: " + DELETE_RETRY_LOG +
                             " (processID=" + processId + " filename=" + fileName + ")");
            }
            connection.commit();

        } catch (Throwable ex) {
            // On failure the count stays 0, and an event with that count is still published.
            Tracer.error("deleteRetry: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, null);
        }
        publishEvent(count, "QueueManagerEvent", "ObjectDeletion");
        return count;
    }

    @Override
    public Vector<String> getTableNames(String selectedSchema) throws VelnonexException{
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getTableNames: ");
        }
        Vector<String> tableNames = new Vector<String>();
        // Table names come from the metadata accessor for the schema, and internal log tables are
        // filtered out.
        Set<String> ibisLogTables = getIBISLogTableNames();
        Collection<String> tables = getDBOracleTableNames(selectedSchema);
        for (String table : tables) {
            if (Tracer.isDebugEnabled()) {
                 Tracer.debug("getTableNames: tableName = " + table);
            }
            if (isNotInternalTable(table, ibisLogTables))  tableNames.add(table);
        }
        return tableNames;
    }

    @Override
    public void updateLogsTableNameInDBCache(String selectedSchema) throws VelnonexException{
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateLogsTableNameInCache updating selectedSchema: "  );
        }
        Connection connection = null;
        try {                
            connection = getConnection();
            
            // The refresh only happens for a caching accessor; with any other accessor, or none
            // set, a connection is opened and closed without effect.
            if (metaDataAccessor.get() instanceof CachingMetaDataAccessor) {
                ((CachingMetaDataAccessor)metaDataAccessor.get()).refreshLogTablesInCache(connection, selectedSchema);
                        
            }
        } catch (VelnonexException ex) {
            Tracer.error("updateLogsTableNameInCache VelnonexException found for selectedSchema: ",ex);
            // Both failure kinds are rethrown as the same IError key, with the cause kept.
            throw new VelnonexException("IError", ex);
        } catch (SQLException eSQL) {
            Tracer.error("updateLogsTableNameInCache SQLException found for selectedSchema: ",eSQL);
            throw new VelnonexException("IError", eSQL);
        } finally {
            IBISJDBC.closeQuietly(connection);
        }
    }

    protected Collection<String> getDBOracleTableNames(String selectedSchema) throws VelnonexException{
        Connection connection = null;
        try {                
            connection = getConnection();
            // "%" is the JDBC pattern that matches every table name in the schema.
            return metaDataAccessor.get().getTables(connection, "%", selectedSchema);
        } catch (VelnonexException | SQLException ex) {
            Tracer.error("getDBOracleTableNames: ", ex);
            throw new VelnonexException("IError", ex);
        } finally {
            IBISJDBC.closeQuietly(connection);
        }
    }

    /**
     * updates all jobs which should be started after a concrete date
     *
     * @param moduleName
     * @param nextStart the date on which the paused workflow should be restarted
     * @param userName the owner of the workflow
     */
    @Override
    public void updateWaiting(String moduleName, long nextStart, String userName) {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateWaiting: moduleName = " + moduleName + ", nextStart = " + new Date(nextStart));
        }

        int i = 0;
        Connection connection = null;
        PreparedStatement ps = null;

        try {
            if ((connection = getConnection(true)) == null) {
                return;
            }

            ps = connection.prepareStatement(UPDATE_WAITING);
            // The module name is bound twice: exactly as the third parameter, and followed by "(%"
            // as the fourth, e.g. "Import" and "Import(%".
            ps.setLong(1, nextStart);
            ps.setString(2, userName);
            ps.setString(3, moduleName);
            ps.setString(4, moduleName + "(%");

            i = ps.executeUpdate();
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("updateWaiting: updated rows = " + i);
            }

            connection.commit();
        } catch (Throwable ex) {
            Tracer.error("updateWaiting: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, null);
        }

        publishEvent(i, "QueueManagerEvent", "ObjectModification");
    }

    private void publishEvent(int count, String eventType, String eventInfo) {
        // Without a process id, the id is reported as "-1" and the other fields as empty strings.
        publishEvent(count, eventType, eventInfo, "", "-1", "");
    }

    private void publishEvent(int count, String eventType, String eventInfo, String workflowName,
            String workflowId, String userName) {
        // Nothing is published for a zero or negative count.
        if (count > 0) {
            ClientUID clientUID = ClientUID.undefinedClientUID();
            IBISEventManager eventManager = ServerComponentRegistry.getInstance().getEventManager();
            eventManager.publishEvent(clientUID, new EventData(eventType, eventInfo,
                    workflowName, workflowId, userName, null, clientUID));
        }
    }

    @Override
    public Set<String> getIBISLogTableNames() {
        //tables listed here are filtered out in getTableNames()
        HashSet<String> tables = new HashSet<String>();
        // Names are lower-cased because isIbisLogTable compares the lower-cased table name.
        tables.add(VelnonexQueueTableDef.tableName().toLowerCase());
        tables.add(VelnonexLogTableDef.tableName().toLowerCase());
        tables.add(VelnonexWorkflowTableDef.tableName().toLowerCase());
        tables.add(VelnonexAuditTableDef.tableName().toLowerCase());
        tables.add(VelnonexConnectionTableDef.tableName().toLowerCase());
        tables.add(VelnonexSchedulerTableDef.tableName().toLowerCase());
        tables.add(VelnonexWebserviceTableDef.tableName().toLowerCase());
        tables.add(VelnonexKeyManagerTableDef.tableName().toLowerCase());
        tables.add(VelnonexSystemStatisticLogTableDef.tableName().toLowerCase());
        tables.add(VelnonexEDIUserLogTableDef.tableName().toLowerCase());
        tables.add(logsDBConfig.getTableNameEvents().toLowerCase());
        return tables;
    }

    @Override
    public Vector<String> getTableNames(boolean includeAS4Tables) throws VelnonexException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getTableNames: ");
        }
        // Stored before filtering because isIbisBinaryStoreTable reads this field.
        includeAS4 = includeAS4Tables;
        Vector<String> tableNames = new Vector<String>();
        Set<String> ibisLogTables = getIBISLogTableNames();
        Collection<String> tables = getDBTableNames();
        for (String table : tables) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("getTableNames: tableName = " + table);
            }
            if (isNotInternalTable(table, ibisLogTables)) {
                tableNames.add(table);
            }
        }
        return tableNames;
    }

    @Override
    public void updateLogsTableNameInDBCache() throws VelnonexException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("updateLogsTableNameInCache: ");
        }
        Connection connection = null;
        try {
            connection = getConnection();
            // Only a caching accessor holds table names to refresh; otherwise the connection is
            // opened and closed without effect.
            if (metaDataAccessor.get() instanceof CachingMetaDataAccessor) {
                ((CachingMetaDataAccessor) metaDataAccessor.get()).refreshLogTablesInCache(connection);
            }
        } catch (VelnonexException | SQLException ex) {
            Tracer.error("updateLogsTableNameInCache: ", ex);
            throw new VelnonexException("IError", ex);
        } finally {
            IBISJDBC.closeQuietly(connection);
        }
    }

    protected Collection<String> getDBTableNames() throws VelnonexException {
        Connection connection = null;
        try {
            connection = getConnection();
            return metaDataAccessor.get().getTables(connection);
        } catch (VelnonexException | SQLException ex) {
            Tracer.error("getTables: ", ex);
            throw new VelnonexException("IError", ex);
        } finally {
            IBISJDBC.closeQuietly(connection);
        }
    }

    boolean isNotInternalTable(String table, Set<String> ibisLogTables)
    {
        if (isIbisLogTable(table, ibisLogTables))
            return false;
        if (isIbisCacheTable(table))
            return false;
        if (isIbisRepositoryTable(table))
            return false;
        if (isIbisBinaryStoreTable(table))
            return false;
        // Oracle recycle bin entries; this prefix check is case-sensitive, unlike the others.
        if (table.startsWith("BIN$"))
            return false;
        return true;
    }

    boolean isIbisRepositoryTable(String table)
    {
        return table.toLowerCase().startsWith("jcr");
    }

    boolean isIbisCacheTable(String table)
    {
        return table.toLowerCase().startsWith("ispn");
    }

    boolean isIbisBinaryStoreTable(String table)
    {
        // With AS4 tables included, tables starting with ibis_as4 are kept; all other ibis tables
        // are still hidden.
        if (includeAS4)
            return table.toLowerCase().startsWith("ibis") && !table.toLowerCase().startsWith("ibis_as4");
        return table.toLowerCase().startsWith("ibis");
    }

    boolean isIbisLogTable(String table, Set<String> ibisLogTables)	{
    	return ibisLogTables.contains(table.toLowerCase());
    }

    @Override
    public Vector<String> getColumnNames(String tableName) throws VelnonexException {
        try {
            return new Vector<String>(IBISJDBC.getColumnNames(
                    getConnection(), true, tableName, Tracer, "getColumnNames"));
        } catch (Throwable ex) {
            Tracer.error("getColumnsNames: ", ex);
            throw new VelnonexException("IError", ex);
        }
    }

    protected Object[] createQueryData(String toolsetID, String xmlRequest, String logType, Connection connection, String user)
            throws Exception {
        try
        {
            if (Tracer.isDebugEnabled())
            {
                Tracer.debug("createQueryData - ToolsetID: " + toolsetID + " xmlRequest:" + xmlRequest + " user:" + user);
            }
            Set<String> allVisibleUsers = null;
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("createQueryData - setVisibleUsers for user:" + user);
            }

            // For admins the visible-user set stays null, which the query classes receive as no
            // user restriction.
            if (!getUserGroupsWithCheck(user).contains("admin")) {
                //admin has access to all.
                allVisibleUsers = IBISUserEngine.getInstance().getVisibleUserSet(user, true);
            }
            QueryData query = null;
            String xmlResponse = null;
            if (logType.equals("systemLog")) {
                query = new QueryDataSystemLog(xmlRequest, allVisibleUsers);
            } else if (logType.equals("queueLog")) {
                // Only queue log requests get custom column names mapped to internal columns.
                xmlRequest = convertCustomToIBISColumn(xmlRequest);
                query = new QueryDataQueueLog(xmlRequest, allVisibleUsers);
            } else if (logType.equals("auditLog")) {
                query = new QueryDataAuditLog(xmlRequest, allVisibleUsers);
            } else if (logType.equals("ediUserLog")) {
                query = new QueryDataEDIUserLog(xmlRequest, allVisibleUsers);
            } else if (logType.equals("connectionLog")) {
                // The connection log query is built without the visible-user set.
                query = new QueryDataConnectionLog(xmlRequest);
            } else if (logType.equals("keyManagerLog")) {
                query = new QueryDataKeyManager(xmlRequest, allVisibleUsers);
            } else if (logType.equals("schedulerLog")) {
                query = new QueryDataSchedulerLog(xmlRequest, allVisibleUsers);
            } else if (logType.equals("webserviceManager")) {
                query = new QueryDataWebserviceManager(xmlRequest, allVisibleUsers, getUserGroupsWithCheck(user).contains("admin"));
            } else {
                boolean isCount = true;
                String tableName;
                //Check if database is chosen e.g. alltables0~TableName OR alltables~TableName
                if (logType.contains("~")) {
                    // Everything after the first '~' is the table, e.g. "alltables0~Orders" gives
                    // "Orders". Without '~' the text after "alltables" is used.
                    tableName = logType.substring(logType.indexOf("~") + 1);
                } else {
                    tableName = logType.substring("alltables".length());
                }
                // This prefix turns off row counting. For example, "nosize@@@Orders" queries
                // "Orders" with isCount false.
                if (tableName.startsWith("nosize@@@")) {
                    isCount = false;
                    tableName = tableName.substring("nosize@@@".length());
                }
                if (!tableName.trim().isEmpty()) {
                    clearMetaDataAccessor(connection);
                    query = new QueryDataAllTables(tableName, metaDataAccessor.get(), xmlRequest, connection);
                    query.toolset_ID = toolsetID;
                    updateQuerySourceData(query, connection);
                    // RowLimit must be numeric; otherwise Long.parseLong throws and the request
                    // fails through the catch below.
                    if (!(null == getIdFromAttribute(xmlRequest, "RowLimit=\""))) {
                        query.setRowCount(Long.parseLong(getIdFromAttribute(xmlRequest, "RowLimit=\"")));
                    }
                    // This branch runs the query itself, so xmlResponse is set and the common
                    // execution below is skipped.
                    xmlResponse = executeQuery(query, addQuery(query, logType), connection, isCount);
                } else {
                    // An empty table name yields a Response with size 0 and no query object.
                    Document document = DocumentHelper.createDocument();
                    document.addElement("Response")
                            .addAttribute("size", "0");
                    xmlResponse = XmlUtil.serializeUTF8(document);
                }
            }
            if (query != null) {
                query.toolset_ID = toolsetID;
            }
            // Named log types reach here with no response yet and are always run with counting on.
            if (query != null) {
                if (xmlResponse == null || xmlResponse.isEmpty()) {
                    updateQuerySourceData(query, connection);
                    xmlResponse = executeQuery(query, addQuery(query, logType), connection, true);
                }
            }
            Object[] ret = new Object[2];
            ret[0] = query;
            if (query != null) {
                query.toolset_ID = toolsetID;
            }
            ret[1] = xmlResponse;
            return ret;
        }
        catch (Exception ex)
        {
            Tracer.error("createQueryData - toolsetID:" + toolsetID + " xmlRequest:" + xmlRequest + " logType:" + logType + " user:" + user, ex);
            throw ex;
        }
    }

    /**
     * Returns the additional groups plus the primary group, so a check for "admin" covers both.
     */
    private Vector<String> getUserGroupsWithCheck(String user) throws VelnonexException {
        IBISUserEntity userWithCheck = IBISUserEngine.getInstance().getUserWithCheck(user);
        Vector<String> userGroups = userWithCheck.getAdditionalUserGroups();
        userGroups.add(userWithCheck.getUserGroup());
        return userGroups;
    }

    /**
     * Refreshes the source data of the query and commits if auto-commit is off.
     *
     * @param query
     * @param connection
     * @throws SQLException
     */
    protected void updateQuerySourceData(QueryData query, Connection connection) throws SQLException {
        query.updateSourceData();
        // With auto-commit on, statements are already committed, so an explicit commit is only
        // needed when it is off.
        if (!connection.getAutoCommit()) {
            connection.commit();
        }
    }

    /**
     * attributeName includes the opening quote; only the first occurrence is read. For example,
     * RowLimit="50" gives "50". Returns null when the attribute or its closing quote is missing.
     */
    private String getIdFromAttribute(String xmlRequest, String attributeName) {
        int idStartIndex = xmlRequest.indexOf(attributeName);
        if (idStartIndex != -1) {
            try {
                String _ID = xmlRequest.substring(idStartIndex + attributeName.length());
                return _ID.substring(0, _ID.indexOf("\""));
            } catch (IndexOutOfBoundsException e) {
                // no closing quote: treated as missing
            }
        }
        Tracer.debug("getIdFromAttribute: no Id " + attributeName + " in request=" + xmlRequest);
        return null;
    }

    /**
     * Answers a monitoring request: the initial request (columns), the setColumns request
     * and the request for the rows.
     *
     * @param xmlRequest String representation of the request xml element
     * @param logType
     * @param user
     * @return the xml response
     * @throws VelnonexException
     */
    @Override
    public String getLogResponse(String xmlRequest, String logType, String user) throws VelnonexException {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getLogResponse - xmlRequest:" + xmlRequest + " logType:" + logType + " user:" + user);
        }
        String xmlResponse = "";
        // Both keys depend only on logType, so requests for the same log type contend across
        // workbenches while different log types do not.
        final CacheKey lockObjectKey = new CacheKey("LockObjectKey_" + logType);
        final CacheKey lockInfoKey = new CacheKey("LockInfoKey_" + logType);
        Transaction transaction = null;
        String dbcName = "";
        Connection connection = null;
        // the connection can be obtain from the current defaultconnection of the server or from the connection we found for the logType
        if (logType.startsWith("alltables") && logType.contains("~")) {
          // The text between the prefix and the first '~' names the database connection. For
          // example, "alltablesMyDB~Orders" gives "MyDB"; "alltables~Orders" gives an empty name
          // and the default connection.
          dbcName = logType.substring("alltables".length(), logType.indexOf("~"));
        }
        // The log database name and an empty name both use the server's default connection; any
        // other name is looked up as a module.
        if ((dbcName.equalsIgnoreCase("IS Log Database"))
          || (dbcName.isEmpty())) {
          connection = getConnection();
        } else {
          //get the connection
          ModulePropertyHandler mph = ServerModules.getInstance()
                  .getModulePropertyHandler(ServerModules.getInstance().getModuleData(dbcName, "head"));
          //now that we got the filled properties...
          try {
            connection = getConnection(mph);
          } catch (SQLException e) {
            Tracer.warn("Connection failed", e);
          }
        }


        Cache<QueueLogRequestData> cache = getQueueLogRequestDataCache();
        try {
            if (xmlRequest.contains("type=\"setColumns\"")) {
                //second request: set the columns for a toolset, retried until no other workbench holds the log
                String toolsetID = getIdFromAttribute(xmlRequest, "toolset_id=\"");
                // A missing toolset id or the value -1 falls back to the process id.
                if (toolsetID == null || "-1".equals(toolsetID)) {
                    toolsetID = getIdFromAttribute(xmlRequest, "process_id=\"");
                }
                if (Tracer.isDebugEnabled())
                {
                    Tracer.debug("getLogResponse - second monitoring request (toolsetID=" + toolsetID + ")");
                }
                boolean gotLock = false;
                // Retried until no other workbench holds this log type. Each pass begins its own
                // cache transaction, takes the shared lock and rebuilds the query. A refused lock
                // throws MonitoringLockedByOtherClient at once and is not retried here.
                while (!gotLock)
                {
                    transaction = cache.begin();

                    obtainQueueLogRequestLock(lockObjectKey, cache, xmlRequest);

                    Object[] queryObjects = createQueryData(toolsetID, xmlRequest, logType, connection, user);
                    xmlResponse = (String) queryObjects[1];

                    String queryId = parseQueryId(xmlResponse);

                    if (ensureNoOtherWorkbenchIsWorking(cache, lockInfoKey, queryId, toolsetID))
                    {
                        startQueueLogRequest(lockInfoKey, cache, queryId, toolsetID);

                        gotLock = true;
                    } else
                    {
                        // The attempt is rolled back before waiting, so no transaction stays open
                        // during the 500 ms sleep. The next pass begins a fresh one.
                        finishCacheTransaction(transaction, true);
                        transaction = null;

                        Thread.sleep(500);
                    }
                }
            } else if (xmlRequest.contains("start=") && xmlRequest.contains("amount=") && !xmlRequest.contains("Column")) {
                // xml requests without "<Column name=..." are requests for the rows
                if (Tracer.isDebugEnabled())
                {
                    Tracer.debug("getLogResponse - third monitoring request.");
                }

                String queryId = parseQueryId(xmlRequest);

                transaction = cache.begin();
                obtainQueueLogRequestLock(lockObjectKey, cache, xmlRequest);
                // A rows request is only valid after a setColumns request for the same log type
                // has stored lock info.
                if (!cache.containsKey(lockInfoKey))
                {
                    throw new VelnonexException("No lock info object found");
                }

                final QueueLogRequestData lockInfo = cache.get(lockInfoKey);
                final String cachedQueryId = lockInfo.getQueryId();
                // Rows are served only to the query whose id was recorded by the setColumns step;
                // a missing id on either side counts as a mismatch.
                if (queryId == null || cachedQueryId == null || !cachedQueryId.equals(queryId))
                {
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debugf("Cannot execute getData for monitoring, other client has locked the data: (Workbench ID: %s, Query ID: %s).", lockInfo.getToolsetId(), cachedQueryId);
                    }

                    // the data belongs to another query
                    throw new VelnonexException("MonitoringLockedByOtherClient");
                } else
                {
                    xmlResponse = getRows(xmlRequest, connection);

                    // Marks the chain complete so other workbenches may start immediately instead
                    // of waiting for the timeout.
                    lockInfo.setState(100);
                    cache.put(lockInfoKey, lockInfo);
                }
            } else
            {
                //initial request
                if (Tracer.isDebugEnabled())
                {
                    Tracer.debug("getLogResponse - initial monitoring request. (getColumns)");
                }
                // The initial request takes no lock and no cache transaction; its result set is
                // closed because nothing in this call reads further rows.
                Object[] queryObjects = createQueryData(null, xmlRequest, logType, connection, user);
                xmlResponse = (String) queryObjects[1];
                if (queryObjects[0] != null) {
                    ((QueryData) queryObjects[0]).closeResultSet();
                }
            }
        } catch (Throwable ex) {
            Tracer.error("getLogResponse - xmlRequest:" + xmlRequest + " logType:" + logType + " user:" + user, ex);
            // Any failure rolls back and clears the reference so the finally block does not finish
            // the transaction a second time.
            finishCacheTransaction(transaction, true);
            transaction = null;
            throw new VelnonexException("IError", ex);
        } finally {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("getLogResponse DONE");
            }
            // The transaction is still set only on success paths; it is committed here. That
            // includes the setColumns pass that won the lock.
            if (transaction!=null) {
                finishCacheTransaction(transaction, false);
            }
            IBISJDBC.closeQuietly(connection);
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("return answer for "+xmlRequest);
        }
        return xmlResponse;
    }

    /**
     * Maps each column marked customColumn to is_userDefinedN, where N is the position in
     * userDefinedColumnNamesQueue plus one. Empty queue entries never match, and an unmatched
     * custom column gets an empty name. Throws UserDefinedColumnNotFound when userDefinedCol is
     * true and no column matched or already used an is_userDefined name. Unparseable XML or no
     * userDefinedCol flag returns the request unchanged.
     */
    private String convertCustomToIBISColumn(String xmlRequest) throws VelnonexException {
        boolean columnWithFilterNameFound = false;
        boolean customColumnNotRequested = false;
        String customColumnName = "";
        String updatedXmlRequest = xmlRequest;
        try {
            final Document reqDoc = XmlUtil.getDocument(new StringReader(xmlRequest));
            if ("true".equalsIgnoreCase(reqDoc.getRootElement().attributeValue("userDefinedCol"))) {
                for (Element element : reqDoc.getRootElement().elements()) {
                    if ("true".equalsIgnoreCase(element.attributeValue("customColumn"))) {
                        customColumnName = element.attribute("name").getText();
                        String columnName = "";
                        for (int i = 0; i < userDefinedColumnNamesQueue.length; i++) {
                            if (Tracer.isDebugEnabled()) {
                                Tracer.debug("prepareUserDefinedColumns: userDefColumn #" + i + ": " + userDefinedColumnNamesQueue[i]);
                            }
                            if (!(userDefinedColumnNamesQueue[i].isEmpty()) && customColumnName.equals(userDefinedColumnNamesQueue[i])) {
                                columnWithFilterNameFound = true;
                                //#number = index+1
                                columnName = "is_userDefined" + (i + 1);           // e.g. is_userDefined2
                                break;
                            }
                        }
                        element.attribute("name").setText(columnName);
                        element.addAttribute("custColName", customColumnName);
                    } else {
                        if (null!=element.attribute("name") && element.attribute("name").getText().contains("is_userDefined")) {
                            columnWithFilterNameFound = true;
                        }
                    }
                }
                updatedXmlRequest = reqDoc.asXML();
            } else {
                customColumnNotRequested = true;
            }
        } catch (VelnonexException velnonexEx) {
            //not even a valid XML Request
            customColumnNotRequested = true;
        }
        if (!customColumnNotRequested && !columnWithFilterNameFound)
            throw new VelnonexException("UserDefinedColumnNotFound", customColumnName);

        return  updatedXmlRequest;
    }

    private void startQueueLogRequest(CacheKey lockInfoKey, Cache<QueueLogRequestData> cache, String queryId,   String toolsetID) {
        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("writing lock info object, queryId " + queryId);
        }
        final long timestamp = System.currentTimeMillis();
        final QueueLogRequestData newLockInfo = new QueueLogRequestData(timestamp, queryId, toolsetID);
        // State 10 is below 100, so other workbenches wait on this chain until it finishes or goes
        // stale.
        newLockInfo.setState(10);
        cache.put(lockInfoKey, newLockInfo);
    }

    private boolean ensureNoOtherWorkbenchIsWorking(Cache<QueueLogRequestData> cache, CacheKey lockInfoKey, String queryId, String toolsetID) {
        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("checking lock info object, queryId " + queryId);
        }
        final QueueLogRequestData lockInfo = cache.get(lockInfoKey);

        //lock info invalidated
        if (lockInfo == null)
        {
            return true;
        }

        //no query - run
        if (lockInfo.getQueryId() == null)
        {
            return true;
        }

        //no toolsetID - run
        if (toolsetID == null)
        {
            return true;
        }

        //current query - run
        if (lockInfo.getQueryId().equals(queryId))
        {
            return true;
        }

        //responses completed - run
        if (lockInfo.getState() >= 100)
        {
            return true;
        }

        //next part of same workbench - run
        if (toolsetID.equals(lockInfo.getToolsetId()))
        {
            return true;
        }

        //another workbench was active within the last 10 seconds - wait
        if (System.currentTimeMillis() < lockInfo.getTimestamp() + 10000)
        {
            if (Tracer.isDebugEnabled())
            {
                Tracer.debug("Other request chain is active (" + lockInfo.getQueryId() + ") - passing back lock (" + queryId + ") and try again later.");
            }

            return false;
        }

        //more than 10 seconds old - take over
        Tracer.warn("Other request chain  (" + lockInfo.getQueryId() + ") did not continue, taking over request chain now (" + queryId + ").");

        return true;
    }

    protected Cache<QueueLogRequestData> getQueueLogRequestDataCache()
    {
        final CacheManager cacheManager = ((CacheDataFacade)ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager();
        final Cache<QueueLogRequestData> cache = cacheManager.getCache(CacheConfigurations.QUEUE_LOG);
        // A missing queue log cache configuration surfaces as an unchecked exception.
        if (cache == null)
        {
            throw new RuntimeException("Cannot retrieve the counter cache (null)");
        }

        return cache;
    }

    private void finishCacheTransaction(Transaction transaction, boolean doRollback) {
        if (transaction != null) {
            try {
                if (doRollback) {
                    transaction.rollback();
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("getLogResponse - doRollback on transaction");
                    }
                } else {
                    transaction.commit();
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("getLogResponse - transaction committed.");
                    }
                }
            } catch (SystemException e) {
                // Commit and rollback failures are only logged, so the exception being thrown from
                // the catch block is not replaced.
                Tracer.error("IBISGenericLogsDAO.getLogResponse: SystemException on transaction"
                        + " : doRollback=" + doRollback);
            } catch (Exception e) {
                Tracer.error("IBISGenericLogsDAO.getLogResponse: Exception on transaction"
                        + " : doRollback=" + doRollback);
            }
        }
    }

    private void obtainQueueLogRequestLock(CacheKey lockObjectKey, Cache<QueueLogRequestData> cache, String xmlRequest) throws VelnonexException {
        // create the shared lock object if it does not exist yet
        if (!cache.containsKey(lockObjectKey))
        {
            // The placeholder entry, with timestamp -1, is created so the key exists in the cache
            // before it is locked.
            final QueueLogRequestData lockObject = new QueueLogRequestData(-1L, "lockObject", null);
            cache.put(lockObjectKey, lockObject);
        }

        boolean lockSuccessful = false;
        try
        {
            // An exception from lock() is handled like a refused lock.
            lockSuccessful = cache.lock(lockObjectKey);
        } catch (Exception e)
        {
            Tracer.debug("lock() failed", e);
        }

        if (!lockSuccessful)
        {
            Tracer.debugf("Cannot acquire lock on lockObject for monitoring with key '%s'",
                    lockObjectKey.getName());
            throw new VelnonexException("MonitoringLockedByOtherClient");
        } else
        {
            // got the lock: query data in this thread
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("lock received for " + xmlRequest);
            }
        }
    }

    private String parseQueryId(String xmlRequest) throws VelnonexException {
        Document document = XmlUtil.getDocument(new StringReader(xmlRequest));
        Properties properties = QueryData.getAttributesAsProperties(document.getRootElement());

        // The id attribute of the root element; null when absent.
        return properties.getProperty("id");
    }

	/**
	 * Returns the first non-empty error message found in the workflow table, then the log table,
	 * then the workflow's error variables. Returns "" if none is found or if any step fails.
	 */
	@Override
	public String getErrorMessage(String workflowIdModuleNameMessageSize){
    	if (Tracer.isDebugEnabled()) {
    		Tracer.debug("getErrorMessage: workflowIdModuleName = " + workflowIdModuleNameMessageSize);
    	}
    	Connection _connection = null;
        PreparedStatement ps = null;
        ResultSet result = null;
		
        try {
        	// StringTokenizer treats "@@@" as a set of single '@' delimiters, so a run of any
        	// length separates fields and no field may contain '@'. Missing or non-numeric fields
        	// throw, and the Throwable catch below turns that into an empty result.
        	StringTokenizer tk = new StringTokenizer(workflowIdModuleNameMessageSize, "@@@");
        	long workflowId = Long.parseLong(tk.nextToken());
        	String moduleName = tk.nextToken();     	
        	long msgSize = Long.parseLong(tk.nextToken());
        	String workflowName = tk.nextToken();        	
        	// Switching the delimiter set to '#' makes this call return the rest of the current
        	// segment, starting at the '@' after the workflow name, and that part is discarded.
        	// Example: "42@@@Mod@@@1024@@@Flow@@@x###err1" yields id 42, module Mod, size 1024,
        	// workflow Flow, the skipped "@@@x" and file name err1.
        	tk.nextToken("###");
        	String fileName =tk.nextToken("###");
        	
        	if (Tracer.isDebugEnabled()) {
        		Tracer.debug("getErrorMessage - workflowId=" + workflowId + ", moduleName=" + moduleName +
        				", is_outputSize=" + msgSize + ", workflowName=" + workflowName + ", fileName=" + fileName);
        	}
        	
        	_connection = getConnection();
        	
        	
        	//first, try to get error message from table velnonex_workflow
        	ps = _connection.prepareStatement(VelnonexWorkflowTableDef.selectWorkflowErrorMsgStatement());
	        ps.setLong(1, workflowId);
	        ps.setString(2, moduleName);
	        
	        result = ps.executeQuery();
	        if(result.next()){
	        	 String msg = result.getString(1);
	             if(msg != null && !msg.isEmpty()) {
	            	 if (Tracer.isDebugEnabled()) {
	            		 Tracer.debug("getErrorMessage from velnonexWorkflow - return msg = " + msg);
	            	 }
	                 return msg;     			
	             }
	        }
	        // Only the statement and result set are released here. The connection is reused for
	        // the next lookup and closed in finally.
	        IBISJDBC.releaseResources(null, ps, result);
	        
	        
	        //second, try to get error message from table velnonex_log
	        ps = _connection.prepareStatement(VelnonexLogTableDef.selectErrorMsgFromVelnonexLogStatement());
	        ps.setLong(1, workflowId);
	        ps.setString(2, moduleName);
	        ps.setLong(3, msgSize);
	        ps.setBoolean(4, false);

	        result = ps.executeQuery();
	        while(result.next()){
	            String msg = result.getString(1);
	            if(msg != null && !msg.isEmpty()) {
	            	if (Tracer.isDebugEnabled()) {
	            		Tracer.debug("getErrorMessage from velnonexLog - return msg = " + msg);
	            	}
	            	return msg;     			
	            }
	        }	            
	        
	        //third, try to get error message from WFSP File
	        String errorMsgfromWFSP = getErrorMessageFromWorkflowVariable(workflowName,fileName);	        
	        if(errorMsgfromWFSP != null && !errorMsgfromWFSP.isEmpty()) {
       	 		if (Tracer.isDebugEnabled()) {
       	 			Tracer.debug("getErrorMessage from Workflow Variable ISErrorString - return msg = " + errorMsgfromWFSP);
       	 		}
       	 		return errorMsgfromWFSP;     			
        	}
	        
        } catch(Throwable t){
        	Tracer.error("getErrorMessage: ", t); 
        } finally {
            IBISJDBC.releaseResources(_connection, ps, result);
        }
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getErrorMessage - return empty error msg");
        }
        return "";
    }

    private String getErrorMessageFromWorkflowVariable(String workflowName, String fileName){

    	String msg = null;
    	IBISController ic = IBISController.getInstance();
    	WorkflowData workflowData = ic.getWorkflowEngine().getWorkflowData(workflowName);  
		if (workflowData != null){

		    try {
		    	// The error variables are looked up by the path of the .wfsp file in the
		    	// workflow's error directory.
		    	String key = workflowData.getErrorDirectory() + File.separator + fileName + ".wfsp";
		    	IBISPropertyHandler ph = IBISCore.getAACExecutionDataFacade().getErrorVariables(key);
				msg = ph.getProperty("ISErrorString");
		    } catch (IOException ex) {
		    	Tracer.error("Unable to getErrorMessage from WFSP File:", ex);
		    }
		}
    	

    	// Null when the workflow is unknown or the file cannot be read.
    	return msg;
    }    

    /**
     * get workflow log details
     * 
     * @return xml details
     */
    @Override
	public String getWorkflowLogDetails( String processId, String sectionId, String tagName) throws VelnonexException {
    	if (Tracer.isDebugEnabled()) {
            Tracer.debug("getWorkflowLogDetails: processId: " + processId + ", sectionId: " + sectionId);
        }
        String result = "";
        if (processId == null || processId.isEmpty()) {
        	return result;
        }

        String sql = "";
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;      
        try {
            connection = getConnection();
            // A non-numeric section id becomes -1, which selects the rows with the earliest start
            // time instead of a given section number.
            long section = Formatter.isNumber(sectionId) ? Long.parseLong(sectionId) : -1;
            QueryDataWorkflowLog qd = new QueryDataWorkflowLog(processId, tagName);
            // A non-numeric process id throws here and reaches the caller as an VelnonexException.
            long id = Long.parseLong(processId);
            String columnsAsSqlSelectList = qd.getColumnsAsSqlSelectListString();
            IdentifierQuoter quoter = new IdentifierQuoter(connection);
            sql = "SELECT " + columnsAsSqlSelectList + " FROM " + qd.getTableNames() + " WHERE is_workflowId=? AND ";
            if(section == -1){
            	sql = sql + "is_startTime = ( SELECT MIN(is_startTime) FROM " + qd.getTableNames() + " WHERE is_workflowId=? )";
            }else{
            	sql = sql + "is_section=?";
            }
            sql = sql + " ORDER BY is_startTime ASC, is_endTime ASC";

            // Quote placeholders are resolved only after the whole statement is assembled, so
            // every fragment above is covered.
            sql = quoter.replaceQuotePlaceholder(sql);
            ps = connection.prepareStatement(sql);   

            ps.setLong(1, id);
            if(section == -1){
            	// The MIN subquery has its own workflow id placeholder, so the id is bound twice.
            	ps.setLong(2, id);
            }else{
            	ps.setLong(2, section);
            }
            
            if (Tracer.isDebugEnabled()) {
            	Tracer.debug("getWorkflowLogDetails - execute sql:" + sql);
            }
            
            rs = ps.executeQuery();
            qd.setResultSet(rs);
            Document doc = qd.getResultAsXml(connection);
            qd.closeResultSet();
            
			// Each processing entry for this process is merged into the document in turn, and each
			// call may return a different document.
			for (TransactionData transactionData : IBISSchedulerThread.getTransactionData(processId)) {
				doc = qd.addProcessing(transactionData, doc, sectionId);
			}
            
            result = XmlUtil.serializeUTF8(doc);
        } catch (SQLException ex) {
            IBISJDBC.traceSQLException(ex, sql, Tracer, "getWorkflowLogDetails: ");
            throw new VelnonexException("IError", ex);
        } catch (Throwable t) {
            Tracer.error("getWorkflowLogDetails: ", t);
            throw new VelnonexException("IError", t);
        } finally {
            IBISJDBC.releaseResources(connection, ps, rs);
        }
        
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getWorkflowLogDetails: result = " + result);
        }

        return result;

    }

    /**
     * execute query get min max
     * 
     * @param data The QueryData to execute
     * @param connection The database connection to use
     * @return min and max value
     * @throws java.sql.SQLException 
     */
    protected String[] getMinMax(String strColumn, String strSQLTableNames, QueryData data, Connection connection) throws SQLException {
        String sql = "";
        String[] token = new String[2];
        
        if(ServerConfiguration.getBoolProperty(ServerConfiguration.ServerDBCaseSensitivityEnabled)){
	        String dbProductName = IBISJDBC.guessDatabaseType(connection.getMetaData()).toString();
	        // Double quotes are used only when case sensitivity is enabled, the database is
	        // Oracle, PostgreSQL or DB2, and the table is not a system log table.
	        if ((DatabaseProductName.ORACLE.toString().equals(dbProductName) || DatabaseProductName.POSTGRESQL.toString().equals(dbProductName) ||
	        		DatabaseProductName.DB2.toString().equals(dbProductName)) && !DBUtils.isVelnonexSystemLogTable(data.getTableNames())) {
	        	// identifiers in double quotes are case sensitive
	        	sql = this.logsDBConfig.getSelectMinMaxQuery() + " FROM \"" + strSQLTableNames+"\"";
	        	sql = IBISUtilsHandler.replaceCharsWithQuotes(sql, "${column.name}", strColumn);
	        } else {
	        	sql = this.logsDBConfig.getSelectMinMaxQuery() + " FROM " + strSQLTableNames;
	        	sql = IBISUtilsHandler.replaceChars(sql, "${column.name}", strColumn);
	        }
        }
        else{
            sql = this.logsDBConfig.getSelectMinMaxQuery() + " FROM " + strSQLTableNames;
            sql = IBISUtilsHandler.replaceChars(sql, "${column.name}", strColumn);        	
        }
        
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getMinMax: sql = " + sql);
        }
        PreparedStatement ps = null;
        ResultSet rs  = null;
        try {
            ps = connection.prepareStatement(sql);
            // The QueryData binds its own parameters on the statement before it runs.
            data.prepareStatement(connection, ps);
            rs = ps.executeQuery();
            if (rs.next()) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getMinMax: result = " + rs.getString(1) +", "+rs.getString(2));
                }
                token[0] = data.readMinMax(strColumn, rs, 1);
                token[1] = data.readMinMax(strColumn, rs, 2);
            }
        } finally {
            IBISJDBC.releaseResources(null, ps, rs);
        }        
        return token;
    }

    /**
     * Execute a query on the given connection and build the XML response with filters and size
     *
     * @param data The QueryData to execute
     * @param connection The database connection to use
     * @return Document XML
     * @throws java.sql.SQLException
     */
    protected String executeQuery(QueryData data, String queryId, Connection connection, boolean doCount) throws SQLException {
        String sql;
        
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("executeQuery: minMaxDistinct");
        }
        
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("Response");
        root.addAttribute("version", "1.0");

        String[] columnList = data.getColumnsForResponse();
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("length." + columnList.length);
        }
        for(String column:columnList){
            Element valEl = data.addColumnElement(root, column);
            // Filter values (min/max or a distinct list) are collected only when all data is
            // requested for exactly one column.
            if( data.isAllData() && columnList.length == 1){

                Object o = data.getType(column);

                if (QueryData.FORMATTED_LONG.equals(o) || QueryData.LONG.equals(o) || QueryData.DATE.equals(o)) {
                    String sqlTableNames =data.getTableNames()+ data.getSqlWhereClause();
                    String[] token = getMinMax(column, sqlTableNames, data, connection);
                    valEl.addAttribute("min", token[0]);
                    valEl.addAttribute("max", token[1]);
                    data.addDefinedFilters(valEl, column,o);
                }else if (column.equals("is_message") || column.equals("is_fileName")){
                	// no filter values for these columns
                	;
                }else{
                	if (Tracer.isDebugEnabled()) {
                		Tracer.debug("executeQuery: columnName=" + column);
                	}                	
					String sqlTableNames;
					if(ServerConfiguration.getBoolProperty(ServerConfiguration.ServerDBCaseSensitivityEnabled)){
						String dbProductName = IBISJDBC.guessDatabaseType(connection.getMetaData()).toString();
						if (!DatabaseProductName.ORACLE.toString().equals(dbProductName) && !DatabaseProductName.POSTGRESQL.toString().equals(dbProductName) &&
								!DatabaseProductName.DB2.toString().equals(dbProductName) || DBUtils.isVelnonexSystemLogTable(data.getTableNames())) {
							// The existing ORDER BY is kept only when it sorts by this column
							// alone. Otherwise the distinct values are ordered by the column
							// itself.
							if(data.getSortOrder()!= null && data.getSqlOrderClause().contains(column) && !data.getSqlOrderClause().contains(",")){
								sqlTableNames =  data.getTableNames() + data.getSqlWhereClause() + data.getSqlOrderClause() ;
							}else{
								sqlTableNames =  data.getTableNames() + data.getSqlWhereClause() + " ORDER BY " + column;
							}
							sql = "SELECT DISTINCT " + column + " FROM " + sqlTableNames;
						} else {
							// identifiers in double quotes are case sensitive
							sqlTableNames =  "\"" + data.getTableNames() + "\"" + data.getSqlWhereClause() + " ORDER BY \"" + column + "\"";
							sql = "SELECT DISTINCT \"" + column + "\" FROM " + sqlTableNames;
						}
					} else {
						sqlTableNames =  data.getTableNames() + data.getSqlWhereClause()+ " ORDER BY " + column; 

						sql = "SELECT DISTINCT " + column + " FROM " + sqlTableNames;
					}

                    PreparedStatement ps = null;
                    if (Tracer.isDebugEnabled()) {
                    	Tracer.debug("executeQuery: sql=" + sql);
                    }
                     
                    try {
                        ps = connection.prepareStatement(sql);
                        data.prepareStatement(connection, ps);
                        data.addFilters(connection, ps.executeQuery(), valEl, column);
                    } finally {
                        // Closing the statement also closes the result set passed to addFilters,
                        // so addFilters must read it completely before returning.
                        if (ps != null) {
                            ps.close();
                        }
                    }
                }
            }
        }
        if(doCount){
            long limit = data.getRowCount();
            long count = getCountLong(data,connection);
            // A limit of 0 means no cap, so the full count is reported. Example: limit 100 with
            // count 40 reports size 40, and limit 100 with count 250 reports size 100.
            if(limit == 0 || ((limit>0) && (count==0)) ||((limit>0) && (count<limit))){
                root.addAttribute("size", String.valueOf(count));
            }else if(limit<=count){
            	// getCountLong has already overwritten the row count with the full count, so the
            	// limit is written back here.
            	data.setRowCount(limit);
                root.addAttribute("size", String.valueOf(limit));
            }
        }
        
        root.addAttribute("id", queryId);
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("executeQuery DONE:  " + XmlUtil.serializePretty(doc));
        }
        return XmlUtil.serializeUTF8(doc);
    }

    /**
     * get row count of the query
     * 
     * @param data The QueryData to execute
     * @param connection The database connection to use
     * @return count of Results
     * @throws java.sql.SQLException 
     */
    protected long getCountLong(QueryData data, Connection connection) throws SQLException {
        // Stores the count in data as a side effect and returns it. With a null connection it
        // stores and returns 0.
        String sql;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            if(connection ==null){
                Tracer.error("getCountLong: connection is null");
                data.setRowCount(0L);
            }else{
            	String selectColumn = "*";
            	// Counts is_workflowId when that column is part of the query, otherwise COUNT(*).
            	if (Arrays.asList(data.getColumns()).contains("is_workflowId")) {
            		selectColumn = "is_workflowId";
            	}
            	
            	String sqlTableNames;
            	if(ServerConfiguration.getBoolProperty(ServerConfiguration.ServerDBCaseSensitivityEnabled)){
            	    String dbProductName = IBISJDBC.guessDatabaseType(connection.getMetaData()).toString();
            	    if (!isIbisLogTable(data.getTableNames(),getIBISLogTableNames()) && (DatabaseProductName.ORACLE.toString().equals(dbProductName) || DatabaseProductName.POSTGRESQL.toString().equals(dbProductName) ||
            	    		DatabaseProductName.DB2.toString().equals(dbProductName))) {
            	        // identifiers in double quotes are case sensitive
            	    	sqlTableNames = "\""+ data.getTableNames() + "\"" + data.getSqlWhereClause() ;
            	    	sql = "SELECT COUNT("+selectColumn+") FROM " +  sqlTableNames;
            	    } else {
            	    	sqlTableNames =  data.getTableNames() + data.getSqlWhereClause() ;
            	    	sql = "SELECT COUNT("+selectColumn+") FROM " +  sqlTableNames;
            	    }
            	} else {
            		sqlTableNames =  data.getTableNames() + data.getSqlWhereClause() ;
            		sql = "SELECT COUNT("+selectColumn+") FROM " + sqlTableNames;
            	}

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getCountLong: sql = " + sql);
                }
                ps = connection.prepareStatement(sql);
                data.prepareStatement(connection, ps);
                rs = ps.executeQuery();
                // A COUNT query always yields exactly one row, so the result of next() is not
                // checked.
                rs.next();
                long count = rs.getLong(1);
                data.setRowCount(count);
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getCountLong done. count=" + count);
                }
            }
        } finally {
            IBISJDBC.releaseResources(null, ps, rs);
        }
        return data.getRowCount();
    }

    /**
     * get count of errors in QueueManager
     * 
     * @return count
     */
    @Override
	public long getErrorsCount(String runData, long startTime) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getErrorsCount:");
        }
        // get count of all errors
        return getCountFromQueueManager(-15, runData,startTime);
    }

    /**
     * get count of waits filtered by runData
     * 
     * @return count
     */
    @Override
	public long getWaitsCount(String runData, long startTime) {
        if(Tracer.isDebugEnabled()){
            Tracer.debug("getWaitsCount:");
        }
        return getCountFromQueueManager(-10, runData,startTime );
    }

    /**
     * get count from QueueManager filtered by status, runData and start time
     * 
     * @return count
     */
    private long getCountFromQueueManager(int status, String runData, long startTime) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getCountFromQueueManager: status=" + status);
        }
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        long count = 0L;
        // Any connection or SQL error is logged and yields 0, so callers cannot tell a failure
        // from an empty queue.
        try {
            connection = getConnection(true);
            if (connection == null) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getCountFromQueueManager: connection=null, return 0");
                }
                return count;
            } else {
            	String sql = null;
            	//if runData is set, prepare sql by arguments
            	if(StringUtil.isSet(runData)){
            		sql = prepareFilterSqlStatement(runData, status, startTime);
            		
            	//if runData is not set, prepare simple sql
            	}else{
            		// Status and start time are numbers and are concatenated directly. Only
            		// runData values are bound as parameters.
            		sql = "SELECT COUNT(" + VelnonexQueueTableDef.IS_WORKFLOW_ID + ") FROM " + VelnonexQueueTableDef.tableName() + " WHERE " +
            			VelnonexQueueTableDef.IS_STATUS + " = " + status + " AND " + VelnonexQueueTableDef.IS_START_TIME + " > " + startTime;
            	}
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getCountFromQueueManager: sql = " + sql);
                }
                ps = connection.prepareStatement(sql);
                if(StringUtil.isSet(runData)){
                	int index = 1;
                	// Values are bound in the same order in which prepareFilterSqlStatement emits
                	// its placeholders. Both must split runData the same way or the parameters
                	// shift.
                	for (String filterParam : getFilterValues(runData)) {
                		ps.setString(index++, filterParam);
                	}
                }
                rs = ps.executeQuery();
                rs.next();
                count = rs.getLong(1);
            }
        } catch (VelnonexException | SQLException ex) {
            Tracer.error("getCountFromQueueManager:", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, rs);
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getCountFromQueueManager() done. count=" + count);
        }

        return count;
    }

    /**
     * get count of waits filtered by processId
     * 
     * @return count
     */
    @Override
	public long getWaitsCount(long processId) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getWaitsCount: processId=" + processId);
        }
        return getWaitsCount(processId,null,-10,0,null);    	
    }

    /**
     * get count from QueueManager filtered by status and start time
     * 
     * @return count
     */    
    private long getWaitsCount(long id,String fileName, int status, long startTime, String node_name) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getWaitsCount: status=" + status);
        }
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        long count = 0L;
        try {
            connection = getConnection(true);
            if (connection == null) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getWaitsCount: connection=null, return 0");
                }
                return count;
            } else {
            	
            	String sql = "SELECT COUNT(" + VelnonexQueueTableDef.IS_WORKFLOW_ID + ") FROM " + VelnonexQueueTableDef.tableName() + " WHERE " +
            		VelnonexQueueTableDef.IS_WORKFLOW_ID + " = ? AND " + VelnonexQueueTableDef.IS_STATUS + " = ? AND " +
            		VelnonexQueueTableDef.IS_START_TIME + " > ?";
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getWaitsCount: sql = " + sql);
                }
                ps = connection.prepareStatement(sql);
                ps.setLong(1, id);
                ps.setInt(2, status);
                ps.setLong(3, startTime);

                rs = ps.executeQuery();
                rs.next();
                count = rs.getLong(1);
            }
        } catch (VelnonexException | SQLException ex) {
            Tracer.error("getWaitsCount:", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, rs);
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getWaitsCount() done. count=" + count);
        }

        return count;
    }

    protected String prepareFilterSqlStatement( String runData, int status, long startTime) {
		
		String[] filterList = runData.split("@@");
		String arguments = "";
		int k =0;
		for (String filterValue: filterList){
			String filterData = filterValue;
			String[] token = filterData.split("/");
			String column = token[0];
			// Each piece has the form column/<wrapped value>, and the first and last characters of
			// the value are stripped. A piece without '/', or with a value shorter than two
			// characters, throws a runtime exception that the counting method does not catch.
			String columnValue = token[1].substring(1, token[1].length()-1);
			
			if (k> 0 && k !=filterList.length){
				arguments = arguments.concat(" AND ");
			}
			
			String name = "";
			if ("workflow".equalsIgnoreCase(column)){
				name = "is_workflowname";
			}
			if ("tag".equalsIgnoreCase(column)){
				name = "is_tag";				
			}
			
			// Example: "workflow/'A,B'@@tag/'x'" becomes "(is_workflowname=? or is_workflowname=?)
			// AND is_tag=?" with the parameters A, B and x.
			if(columnValue.contains(",")){
				String[] values = columnValue.split(",");
				int j=0;
				String value="";
				for (String runDataParam: values){
					if (j> 0 && j !=values.length){
						value = value.concat(" or ");
					}
					// value is bound as a statement parameter
					value = value.concat(name+"=?");
					j++;
				}
				arguments = arguments.concat("("+value+")");
			}
			else{
				arguments = arguments.concat(name+"=?");
			}
			k++;
		}
		
		return  "SELECT COUNT(" + VelnonexQueueTableDef.IS_WORKFLOW_ID + ") FROM " + VelnonexQueueTableDef.tableName() + " WHERE " + arguments + " AND "+
				VelnonexQueueTableDef.IS_STATUS + " = " + status + " AND " + VelnonexQueueTableDef.IS_START_TIME + " > " + startTime;
	}

    private static List<String> getFilterValues(String runData) {
		List<String> params = new ArrayList<>();
		for (String filterValue : runData.split("@@")) {
			String[] token = filterValue.split("/");
			String columnValue = token[1].substring(1, token[1].length()-1);
			if (columnValue.contains(",")) {
				for (String runDataParam : columnValue.split(",")) {
					// Values from a comma list are trimmed, but a single value is bound exactly as
					// given.
					params.add(runDataParam.trim());
				}
			} else {
				params.add(columnValue);
			}
		}
		return params;
	}

	/**
	 * This will be responsible to get files related to the process id present
	 * in the DB and then cleaning them up
	 * 
	 *
     * Runs outside the calling thread with its own connection. Errors are printed and the
     * connection is always released.
     */
	private class DeleteTempFilesThread extends Thread {
		
		private final HashSet<String> deletedProcessIds;
		
		DeleteTempFilesThread(HashSet<String> deletedProcessIds) {
			this.deletedProcessIds = deletedProcessIds;
		}
		
		@Override
		public void run() {
			Connection conn = null;
			try {
				conn = getConnection();
				// All ids share one connection. An exception on one id ends the loop, so later ids
				// are not cleaned up, and the error goes to standard error only.
				for(String processId: deletedProcessIds) {
					deleteTmpFilesForLocalWFVariables(conn, processId);
				}
				
			} catch (VelnonexException | SQLException e) {
				e.printStackTrace();
			} finally {
				IBISJDBC.releaseResources(conn, null, null);				
			}
		}
	}

	/**
	 * Registers a query under a random id in both the local map and the shared cache. The map and
	 * timeline are changed together under the write lock, so the timeline's head is always the
	 * oldest entry still held.
	 */
	protected String addQuery(QueryData queryData, String logType) {
		String id = UUID.randomUUID().toString();
		// The facade is fetched before taking the lock, so the lock is held only for the map and
		// cache updates.
		MonitoringQueriesFacade mdf = ServerComponentRegistry.getInstance().getDataFacade().getMonitoringQueriesFacade();
		queriesLock.writeLock().lock();
		try {
			queries.put(id, queryData);
			// store id in query data for deleting
			queryData.setId(id);
			queryIdTimeline.add(id);
			// Saving query into the cache
			MonitoringQuery mq = new MonitoringQuery(queryData, logType);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("put monitoring query into cache queryId=" + id + ", mq=" + mq);
			}
			ServerComponentRegistry.getInstance().getDataFacade().getMonitoringQueriesFacade().setQuery(id, mq);

			// One id is added per call, so removing one entry keeps the map at 50 at most.
			if (queries.size() > 50) {
				try {
					String oldestQueryId = queryIdTimeline.removeFirst();
					queries.remove(oldestQueryId);
					mdf.removeQuery(oldestQueryId);
				} catch (NoSuchElementException ex) {
					Tracer.warn("Empty query ID timeline");
				}
			}
		} finally {
			queriesLock.writeLock().unlock();
		}
		return id;
	}

	/**
	 * Rewrites the workflow connector stack in every retry, error and waiting row of the queue
	 * log. A null parmWorkflowData is not filtered, so all rows are processed.
	 */
	@Override
	public void updateWorkflowOrModuleNameInWFCStack(String oldModuleName, String newModuleName,
		String oldWorkflowName, String newWorkflowName, WorkflowData parmWorkflowData) {

        boolean debug = Tracer.isDebugEnabled();
        if (debug) Tracer.debug("updateWorkflowOrModuleNameInWFCStack: oldModuleName = " + oldModuleName + ", newModuleName = " + newModuleName + ", oldWorkflowName = " + oldWorkflowName + ", newWorkflowName = " + newWorkflowName);
        IBISController ic = IBISController.getInstance();

        // do something only if a technical workflow is being renamed
        if (parmWorkflowData != null) {
            String workflowType = parmWorkflowData.getWorkflowType();
            if (!workflowType.equalsIgnoreCase("technical")) {
                if (debug) Tracer.debug("updateWorkflowOrModuleNameInWFCStack: not TWF, do nothing, return");
                return;
            }
        }

        if (debug) Tracer.debug("updateWorkflowOrModuleNameInWFCStack: TWF workflowName changed");
        int counterAll = 0;
        int counterUpdated = 0;

        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connection = getConnection();
            if (connection == null) {
                Tracer.warn("getQueueLogData: Broken connection to log database, connection == null");
                return;
            }

            ps = connection.prepareStatement(SELECT_QUEUE_LOG_ALL);
            rs = ps.executeQuery();
            // This scans the whole queue log table. An IOException skips only the current row,
            // while any other error ends the loop.
            while (rs.next()) {
                counterAll++;
                QueueData data = createQueueDataFromQueueLogResultSet(rs);

                if (isRetryQuery(data)) {
                    if (debug) Tracer.debug("updateWorkflowOrModuleNameInWFCStack: update retry data=" + data);
                    IBISPropertyHandler ph = getWFSPFromRetryTask(data, ic);
                    // The handler is written back whether or not the stack changed.
                    counterUpdated = updateWFCStackInPropertyHandler(oldModuleName, newModuleName, oldWorkflowName, newWorkflowName, counterUpdated, ph);
                    saveWFSPToRetryTask(data, ic, ph);
                } else if (data.getStatus() == -15) {
                    if (debug) Tracer.debug("updateWorkflowOrModuleNameInWFCStack: update error data=" + data);
                    WorkflowData workflowData = ic.getWorkflowEngine().getWorkflowData(data.getWorkflowName());
                    if (workflowData != null) {
                        try {
                            String key = workflowData.getErrorDirectory() + File.separator + data.getFileName() + ".wfsp";
                            IBISPropertyHandler ph = IBISCore.getAACExecutionDataFacade().getErrorVariables(key);
                            counterUpdated = updateWFCStackInPropertyHandler(oldModuleName, newModuleName, oldWorkflowName, newWorkflowName, counterUpdated, ph);
                            IBISCore.getAACExecutionDataFacade().setErrorVariables(key, ph);
                        } catch (IOException ex) {
                            Tracer.error("getWFSPFromFile:", ex);
                        }
                    }
                } else if (data.getStatus() == -10) {
                    if (debug) Tracer.debug("updateWorkflowOrModuleNameInWFCStack: update waiting data=" + data);
                    // The file name is used as the key unchanged for Task Generator rows, or when
                    // it already holds a path.
                    String key = data.getFileName() + ".wfsp";
                    if (!"Task Generator".equals(data.getModuleType()) && !key.contains(File.separator)) {
                        WorkflowData workflowData = ic.getWorkflowEngine().getWorkflowData(data.getWorkflowName());
                        if (workflowData != null) {
                            key = workflowData.getWorkDirectory() + File.separator + data.getFileName() + ".wfsp";
                        }
                    }
                    if (debug) Tracer.debug("getWFSPFromFile: key = " + key);
                    try {
                        if (IBISCore.getAACExecutionDataFacade().existsWaitVariables(key)) {
                            IBISPropertyHandler ph = IBISCore.getAACExecutionDataFacade().getWaitVariables(key);
                            counterUpdated = updateWFCStackInPropertyHandler(oldModuleName, newModuleName, oldWorkflowName, newWorkflowName, counterUpdated, ph);
                            IBISCore.getAACExecutionDataFacade().setWaitVariables(key, ph, null, true);
                        } else {
                            if (debug) Tracer.debug("updateWorkflowOrModuleNameInWFCStack: not existsWaitVariables for key=" + key);
                        }
                    } catch (IOException ex) {
                        Tracer.error("getWFSPFromFile: key = " + key, ex);
                    }
                }
            }
        } catch (Throwable ex) {
            Tracer.error("getQueueLogData: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, rs);
        }
        if (debug) Tracer.debug("updateWorkflowOrModuleNameInWFCStack finished counterAll=" + counterAll + ", counterUpdated=" + counterUpdated);
	}

    /**
     * Mutates ph in place. The returned counter counts handlers that have a stack property, not
     * handlers whose stack actually changed.
     */
    private int updateWFCStackInPropertyHandler(String oldModuleName, String newModuleName, String oldWorkflowName, String newWorkflowName, int counterUpdated, IBISPropertyHandler ph) {
        // following code changes ph object
        if (Tracer.isDebugEnabled()) Tracer.debug("updateWFCStackInPropertyHandler:");
        if (ph != null) {
            String wfConnectorStack = ph.getProperty("_hidden.ISWFConnectorStack");
            if (wfConnectorStack != null) {
                counterUpdated++;
                String newWfConnectorStack = IBISCore.updateWorkflowOrModuleNameInWFCStack(wfConnectorStack, oldModuleName, newModuleName, oldWorkflowName, newWorkflowName);
                // The property is only rewritten when the result differs ignoring case.
                if (newWfConnectorStack != null && !newWfConnectorStack.equalsIgnoreCase(wfConnectorStack)) {
                    ph.setProperty("_hidden.ISWFConnectorStack", newWfConnectorStack);
                }
            } else {
                if (Tracer.isDebugEnabled()) Tracer.debug("updateWFCStackInPropertyHandler: do nothing, no _hidden.ISWFConnectorStack property");
            }
        } else {
            if (Tracer.isDebugEnabled()) Tracer.debug("updateWFCStackInPropertyHandler: do nothing, ph==null");
        }
        return counterUpdated;
    }

    private IBISPropertyHandler getWFSPFromRetryTask(QueueData data, IBISController ic) {
        RetryTask retryTask = getRetryTask(data, ic);
        if (retryTask != null) {
            return retryTask.getWfsp();
        }
        return null;
    }

    /**
     * Looks the task up by file name each time, so saving uses the task current at that moment.
     */
    private RetryTask getRetryTask(QueueData data, IBISController ic) {
        return ic.getCronJobInstance().getRetryTask(data.getFileName());
    }

    private boolean isRetryQuery(QueueData data) {
        return data.getStatus() > 0;
    }

    private void saveWFSPToRetryTask(QueueData data, IBISController ic, IBISPropertyHandler ph) {
        if (ph != null) {
            RetryTask retryTask = getRetryTask(data, ic);
            if (retryTask != null) {
                retryTask.setWfsp(ph, ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade());
            }
        }
    }

    /**
     * The stored variables are updated before the database row. If the connection is missing, the
     * files keep the new tag while the table does not.
     */
    @Override
    public void updateTags(long processId, String newTag) throws VelnonexException {        
        if (Tracer.isDebugEnabled()) Tracer.debug("updateTags:");
        IBISController ic = IBISController.getInstance();
        ExecutionDataFacade executionDataFacade = ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade();
        // update wfsp files
        Vector<QueueData> v = getQueueLogData(processId);
        for (QueueData data : v) {
            if (data.getStatus() == -15) {
                WorkflowData workflowData = ic.getWorkflowEngine().getWorkflowData(data.getWorkflowName());
                if (workflowData != null) {
                    String keyForUpdate = workflowData.getErrorDirectory() + File.separator + data.getFileName() + ".wfsp";
                    try {
                        IBISPropertyHandler errorVariables = executionDataFacade.getErrorVariables(keyForUpdate);
                        errorVariables.setProperty("ISTagName", newTag);
                        executionDataFacade.setErrorVariables(keyForUpdate, errorVariables);
                    } catch (IOException e) {
                        Tracer.error("updateTags: error updating error variables with key '" + keyForUpdate + "'", e);
                    }
                }
            } else if (data.getStatus() > 0) {
                RetryTask retryTask = getRetryTask(data, ic);
                if (retryTask != null) {
                    IBISPropertyHandler ph = retryTask.getWfsp();
                    ph.setProperty("ISTagName", newTag);
                    retryTask.setWfsp(ph, executionDataFacade);
                } else {
                    Tracer.debug("updateTags: retryTask '" + data.getFileName() + "' not found");
                }
            } else if (data.getStatus() == -10) {                
                // when the row was waiting
                String keyForUpdate = null;
                if ("Task Generator".equals(data.getModuleType())) {
                    // Task Generator keys are built from the root directory, not from a workflow
                    // directory.
                    keyForUpdate = IBISController.getIBISRootDirectory() + File.separator + data.getFileName() + ".wfsp";
                } else {
                    WorkflowData workflowData = ic.getWorkflowEngine().getWorkflowData(data.getWorkflowName());
                    if (workflowData != null) {
                        keyForUpdate = workflowData.getWorkDirectory() + File.separator + data.getFileName() + ".wfsp";
                    }
                }
                if (keyForUpdate != null) {
                    try {
                        // Only ISTagName is updated in the wait variables; the other variables are
                        // not read or rewritten.
                        executionDataFacade.updateWaitVariables(keyForUpdate, Collections.singletonList(new StringProperty("ISTagName", newTag)));
                    } catch (IOException e) {
                        Tracer.error("updateTags: error updating error variables with key '" + keyForUpdate + "'", e);
                    }
                }
            }
        }
        // update db
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = getConnection(true);
            if (connection == null) {
                Tracer.warn("updateTags: Broken connection to log database, connection == null");
                return;
            }
            ps = connection.prepareStatement(UPDATE_TAG);
            ps.setString(1, newTag);
            ps.setLong(2,  processId);
            int i = ps.executeUpdate();
            if(Tracer.isDebugEnabled()) Tracer.debug("updateTags: updated rows = " + i);
            // The update is committed explicitly, because the connection comes from
            // getConnection(true).
            connection.commit();
        } catch (Throwable ex) {
            Tracer.error("updateTags: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, null);
        }
    }

	@Override
	public int deleteRowsFromQueueManager(String suParentUserName, String loginUserName, String queryId) throws VelnonexException {
		if (Tracer.isDebugEnabled()) Tracer.debug("deleteRowsFromQueueManager: queryId = " + queryId);
		// Throws IdNotFound if the id is in neither the local map nor the cache.
		QueryData queryData = getQueryData(queryId);
		if (null == queryData) {
			throw new VelnonexException("QueryData is null");
		}
		int count = 0;
		Connection connection = getConnection(true);
		if (connection == null) {
			if (Tracer.isDebugEnabled()) Tracer.debug("deleteRowsFromQueueManager: connection == null");
			throw new VelnonexException("DBConnectorConnectionFailed");
		}
		
		PreparedStatement ps = null;
		ResultSet rs = null;		
		try {
			//Passing on the where expression of search filters checkings
            String whereExpression = queryData.getSqlWhereClause();
            if (Tracer.isDebugEnabled()) Tracer.debug("deleteRowsFromQueueManager: prepare statement " + whereExpression);
            ps = connection.prepareStatement(VelnonexGenericTableDef.selectFromTableWithWhereClauseStatement(
					queryData.getTableNames(), whereExpression));
			queryData.prepareStatement(connection, ps);
			rs = ps.executeQuery();

			IBISController ic = IBISController.getInstance();
			
			HashMap<String, File> errorDirs = new HashMap<String, File>();			
			HashMap<String, File> workDirs = new HashMap<String, File>();	
			HashSet<ProcessIdWithWorkflowName> queuedToDelete = new HashSet<ProcessIdWithWorkflowName>();			
			HashSet<String> processesDeleted = new HashSet<String>();			
			HashSet<String> waitingDeleted = new HashSet<String>();	
			if(Tracer.isDebugEnabled()) Tracer.debug("deleteRowsFromQueueManager: start loop");
	
			long maxStartTime = -1;
			while (rs.next()) {
				count++;
				String tmpWorkflowId = rs.getString("is_workflowId");
				if (tmpWorkflowId != null && !tmpWorkflowId.equalsIgnoreCase("")) {
					processesDeleted.add(tmpWorkflowId);
				}
				
				int status = rs.getInt("is_status");
				if (maxStartTime < rs.getLong("is_startTime")) {
					maxStartTime = rs.getLong("is_startTime");
				}
				// Status 0 counts as a retry here. The update methods only treat status > 0 as a
				// retry.
				if (status >= 0) {
					//When status >= 0 it is retry
					ic.getCronJobInstance().removeRetry(rs.getString("is_fileName"), false);
				} else {
					String workflowName = rs.getString("is_workflowName");
					if (status == -20) {
						String workflowId = rs.getString("is_workflowId");
						long startTime = rs.getLong("is_startTime");
						
						ProcessIdWithWorkflowName processIdWithWorkflowName = new ProcessIdWithWorkflowName(workflowId, workflowName, startTime);
						queuedToDelete.add(processIdWithWorkflowName);
					}
					// connected rows need no cleanup here
					else if (status == -5) {
						
					}
					// Transactions not commited should be deleted
					else if (status == -25) {
		                String dir = "";
		                WorkflowData workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowName);
		                if (workflowData != null) {
		                	dir = workflowData.getWorkflowDirectory() + File.separator;
		                }
						IBISTransactionManager.getInstance().deleteTransactionSuspended(workflowName, rs.getString("is_workflowId"), dir, true);
					}
					// Delete error stream
					else if (status == -15) {						
						deleteErrorFiles(rs, ic, errorDirs, workflowName);
					}
					// Delete wait stream
					else if (status == -10) {
						String moduleType = rs.getString("is_moduleType");
						if ("Task Generator".equals(moduleType)) {
							String fileName = rs.getString("is_fileName");
							// the role name is the path segment after the second separator
							String roleName = null;
							// Take the role name from between the second and third separator. For
							// example, "a/b/role/x" gives index1=1, index2=3, index3=8 and "role".
							// With fewer than three separators, roleName stays null.
							int index1 = fileName.indexOf(File.separator);
							if (index1 != -1) {
								int index2 = fileName.indexOf(File.separator, index1 + 1);
								if (index2 != -1) {
									int index3 = fileName.indexOf(File.separator, index2+1);
									if (index3 != -1) {
										roleName = fileName.substring(index2 + 1, index3);
									}
								}
							}
							ServerComponentRegistry.getInstance().getTaskGenerator().deleteTaskManually(roleName, fileName);
						} else {
							// Work directories are cached per workflow name, so the workflow is
							// looked up only once per name.
							File dir = workDirs.get(workflowName);
							WorkflowData workflowData = null;
							if (dir == null) {
								workflowData = ic.getWorkflowEngine().getWorkflowData(workflowName);
								if (workflowData != null) {
									dir = new File(workflowData.getWorkflowDirectory(), "work");
									workDirs.put(workflowName, dir);								
								}
							}
							// waitingDeleted makes sure the timeout is stopped only once per
							// process, even when several waiting rows share the id.
							if (tmpWorkflowId != null && !tmpWorkflowId.equalsIgnoreCase("") && !waitingDeleted.contains(tmpWorkflowId)) {
								waitingDeleted.add(tmpWorkflowId);								
								ic.getCronJobInstance().stopTimeOut(tmpWorkflowId);
							}
							// delete wait stream
							if (dir != null) {
								String fileName = rs.getString("is_fileName");
								File file = new File(dir, fileName);
								// workflowData is still null here when dir came from the cache, so
								// it is looked up now for the multiplexer cleanup.
								if (workflowData == null) {
									workflowData = ic.getWorkflowEngine().getWorkflowData(workflowName);
								}
								if ("Multiplexer".equals(moduleType)) {
									new IBISMultiplexerHelper(IBISCore.getAACExecutionDataFacade()).deleteMuxInputFileInCacheDirs(workflowData, file.getAbsolutePath());
								}
								IBISCore.getAACExecutionDataFacade().removeWaitStream(dir + File.separator + fileName, null);
								IBISCore.getAACExecutionDataFacade().removeWaitVariables(dir + File.separator + fileName + ".wfsp", null);
							}
						}
					}
				}
			}
			// Close the select before ps is reassigned, because the finally block only releases
			// the last statement.
			rs.close();
			ps.close();

			// delete rows
			maxStartTime++;
			// An empty clause gets its own WHERE. A non-empty one is extended with AND. The bound
			// is a literal rather than a parameter, so the placeholders bound by queryData keep
			// their positions for the second statement.
			whereExpression = whereExpression.isEmpty() ? " WHERE is_startTime < " + maxStartTime : whereExpression + " AND is_startTime < " + maxStartTime;
			if(Tracer.isDebugEnabled()) Tracer.debug("deleteRowsFromQueueManager: " 
					+ " loop count = " + count 
					+ ", start delete " + whereExpression);
			ps = connection.prepareStatement(VelnonexGenericTableDef
					.deleteFromTableWithWhereClauseStatement(queryData.getTableNames(),
					whereExpression));
			// The delete reuses the select's where clause, so the same parameters must be bound
			// again on the new statement.
			queryData.prepareStatement(connection, ps);
			// From here, count holds the number of rows actually deleted, not the number of rows
			// read.
			count = ps.executeUpdate();
			connection.commit();
			
			// run delete thread for queued
			if (!queuedToDelete.isEmpty()) {
				ic.getSchedulerInstance().deleteQueued(queuedToDelete);
				queuedToDelete.clear();
			}
		    // delete temp files of local workflow variables
            DeleteTempFilesThread deleteThread = new DeleteTempFilesThread(processesDeleted);
            deleteThread.start();

			// One audit entry is written per distinct process id, not per deleted row.
			for (String workflowID : processesDeleted) {
				insertAuditLog("AuditLogDeleteProcess", workflowID, System.currentTimeMillis(), true, "" , loginUserName, suParentUserName);
			}
		} catch (Exception ex) {
			Tracer.error("deleteRowsFromQueueManager:", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, rs);
		}
		if(Tracer.isDebugEnabled()) Tracer.debug("deleteRowsFromQueueManager: deleted rows count = " + count);
		return count;
	}

    /**
     * Looks in the local map first, then in the shared query cache. A query found only in the
     * cache is rebuilt, is not added to the local map, and is removed from the cache. If the
     * rebuild fails, null is returned and the caller reports "QueryData is null".
     */
    private QueryData getQueryData(String queryId) throws VelnonexException {
    	QueryData queryData = null;
    	queriesLock.readLock().lock();
    	try {
    		queryData = queries.get(queryId);
    	} finally {
    		queriesLock.readLock().unlock();
    	}
		if (queryData == null) {
			MonitoringQueriesFacade mdf = ServerComponentRegistry.getInstance().getDataFacade().getMonitoringQueriesFacade();
			if (!mdf.existsQuery(queryId)) {
				if (Tracer.isDebugEnabled()) Tracer.debug("deleteRowsFromQueueManager: query id not found, both on local node an in cache. id=" + queryId);
				throw new VelnonexException("IdNotFound");
			}
			MonitoringQuery mq = mdf.getQuery(queryId);
			try {
				Object[] queryAndResponse = createQueryData(mq.getToolsetId(), "DUMMY", mq.getLogType(), getConnection(), "root");
				queryData = (QueryData) queryAndResponse[0];
				updateQueryDataByMonitoringQuery(queryData, mq, queryId);
			} catch (Exception ex) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("Failed to re-construct query!", ex);
				}
			}
			mdf.removeQuery(queryId);
		}
		return queryData;
    }

	/**
	 * Removes the local workflow variables stored for the given process id. This is only done if there are no more
	 * queue entries with the same process id in the queue table.
	 *
	 * @param connection
	 * @param processId
	 * @throws SQLException
	 */
	private void deleteTmpFilesForLocalWFVariables(Connection connection, String processId) throws SQLException
	{
		long rowCount;
		//Check if there are other queue-entries with the same workflowId. If there are still entries,
		//the variables must not be deleted.
		rowCount = IBISJDBC.getRowCount(connection, false, VelnonexQueueTableDef.tableName() + " WHERE " + VelnonexQueueTableDef.IS_WORKFLOW_ID + "=" + Integer.valueOf(processId), Tracer, "Loglimit:");
		if (rowCount == 0) { //No more queue entries with this processID in the queue-table, so we can delete those local variables
			Tracer.debugf("deleteTmpFilesForLocalWFVariables(processId="+processId+")");
			List<String> localWFCVariablesKeys = IBISCore.getAACExecutionDataFacade().getLocalWFCVariablesKeysForProcessID(processId);
			for (String key : localWFCVariablesKeys) {
				String keyWithoutFileName = key.substring(0, key.lastIndexOf("/"));
				IBISCore.getAACExecutionDataFacade().removeLocalWFCVariables(key, null, keyWithoutFileName);
			}
		}
	}

	/**
	 * Removes the stored error stream and error variables of the queue entry at the current row.
	 * 
	 * @param rs
	 * @param ic
	 * @param errorDirs
	 * @param workflowName
	 * @throws SQLException
	 */
    private void deleteErrorFiles(ResultSet rs, IBISController ic, HashMap<String, File> errorDirs, String workflowName) throws SQLException
    {
		Tracer.debug("deleteErrorFiles: workflowName = " + workflowName);

		File dir = errorDirs.get(workflowName);
		if (dir == null) {
				WorkflowData workflowData = ic.getWorkflowEngine().getWorkflowData(workflowName);
				if (workflowData != null) {
					dir = new File(workflowData.getErrorDirectory());
					errorDirs.put(workflowName, dir);
				}
		}
		if (dir != null) {

			String fileName = rs.getString("is_fileName");

			//remove Data for error directories as well
			IBISCore.getAACExecutionDataFacade().removeErrorStream(dir + File.separator + fileName);
			IBISCore.getAACExecutionDataFacade().removeErrorVariables(dir + File.separator + fileName + ".wfsp");
		}
    }

	/**
	 * deletes rows of the QueueManager table with given status
	 * currently only error objects can be deleted this way
	 * also deletes error files related to deleted elements
	 * @return number of rows that were deleted
	 */
	@Override
	public int deleteRowsFromQueueManagerWithStatus(String suParentUserName, String loginUserName, String status) throws VelnonexException
	{
		Tracer.debug("deleteRowsFromQueueManagerWithStatus: status = " + status);

		 Connection connection = getConnection(true);
		 if(connection == null){
			 Tracer.debug("deleteRowsFromQueueManagerWithStatus: connection == null");
			 throw new VelnonexException("DBConnectorConnectionFailed");
		 }

		PreparedStatement ps = null;
		ResultSet rs = null;
		int count = 0;
		HashSet<String> processesDeleted = new HashSet<String>();
		HashMap<String, File> errorDirs = new HashMap<String, File>();
		IBISController ic = IBISController.getInstance();

		try {

			String whereExpression = " WHERE is_status = ?";

			Tracer.debug("deleteRowsFromQueueManagerWithStatus: prepare statement " + whereExpression);

			ps = connection.prepareStatement(VelnonexQueueTableDef.selectForWhereConditionStatement(whereExpression));

			int statusCode = 0;

			// fill conditionvariables
			// currently only error status can be deleted using this method
			if (status.equalsIgnoreCase("Error")) {
				statusCode = -15;
				ps.setInt(1, statusCode);
			}

			rs = ps.executeQuery();
			while (rs.next()) {
				String tmpWorkflowId = rs.getString("is_workflowId");
				if ((tmpWorkflowId != null) && !(tmpWorkflowId.equalsIgnoreCase(""))) {
					processesDeleted.add(tmpWorkflowId);
				}
				String workflowName = rs.getString("is_workflowName");

				if (statusCode == -15){
					deleteErrorFiles(rs, ic, errorDirs, workflowName);
				}
			}
			rs.close();
			ps.close();
			
			Tracer.debug("deleteRowsFromQueueManagerWithStatus: start delete " + whereExpression);
			ps = connection.prepareStatement(VelnonexQueueTableDef.deleteRowForWhereExpressionStatement(whereExpression));
			ps.setInt(1, statusCode);
			count = ps.executeUpdate();

			connection.commit();

			DeleteTempFilesThread deleteThread = new DeleteTempFilesThread(processesDeleted);
			deleteThread.start();

			for (String workflowID : processesDeleted) {
				insertAuditLog("AuditLogDeleteProcess", workflowID, System.currentTimeMillis(), true, "", loginUserName, suParentUserName);
			}

		}
		catch (Exception ex) {
			Tracer.error("deleteRowsFromQueueManagerWithStatus:", ex);
		}
		finally {
			IBISJDBC.releaseResources(connection, ps, rs);
		}

		Tracer.debug("deleteRowsFromQueueManagerWithStatus: deleted rows count = " + count);

		return count;
	}

    /**
     * Updates the QueryData with the settings stored in the monitoringquery mq  
     * 
     * @param queryData 
     * @param mq
     * @param queryId
     */
    private void updateQueryDataByMonitoringQuery(QueryData queryData, MonitoringQuery mq, String queryId )
    {
        queryData.setId(queryId); //set query id
        queryData.setRestrict(mq.getRestrict());
        queryData.setAllData(mq.getIsAllData());
        queryData.setSortOrder(mq.getSortOrder());
        queryData.setFilter(mq.getFilter());
        queryData.setFilterValues(mq.getFilterValues());
        if (queryData instanceof QueryDataQueueLog) {
        	QueryDataQueueLog qdql = (QueryDataQueueLog) queryData;
        	qdql.setIsFilter(mq.getIsFilter());
            qdql.setIsFirstTime(mq.getIsFirstTime());
        }

    }

	/**
	 * execute a "select" on the database
	 * 
	 * @return the XML-result-String will set rowCount <= <restrict>
	 */
	public String getRows(String xmlRequest, Connection connection) throws VelnonexException
	{
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getRows: xmlRequest = " + xmlRequest);
		}

		String xmlResult = "";

		Properties properties = null;
		QueryData queryData	= null;
		String clms[] = null;
		
		try {
			// 1) get properties, data from XML-request
			Document document = XmlUtil.getDocument(new StringReader(xmlRequest));
			properties = QueryData.getAttributesAsProperties(document.getRootElement());			
			String queryId = properties.getProperty("id");
			
	    	queriesLock.readLock().lock();
	    	try
	        {			
			// 2) get QueryData from configurations
			queryData = queries.get(queryId);
	
			// 3) if query is unknown, look for it in the MonitoringDataFacade
			if (queryData == null) {
			    queriesLock.readLock().unlock(); //not found, unlock
				MonitoringQueriesFacade mdf = ServerComponentRegistry.getInstance().getDataFacade().getMonitoringQueriesFacade();
				if (mdf.existsQuery(queryId) == false) {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("Query-ID NOT found in cache queryId=" + queryId);
					}
					throw new VelnonexException("IdNotFound");
				}
	
				MonitoringQuery mq = mdf.getQuery(queryId);	
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("monitoring query from cache queryId=" + queryId
						+ ", mq=" + mq);
				}
				// init a queryData-object with the given type
				Object[] queryAndResponse = createQueryData(mq.getToolsetId(),"DUMMY", mq.getLogType(), connection,"root");	
				queryData = (QueryData) queryAndResponse[0];				
				// apply the settings of the monitoring query and store the queryData in the {@link #queries} map
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("queryData after creation qd=" + queryData);
				}
				updateQueryDataByMonitoringQuery(queryData, mq, queryId);
				
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("queryData after update from cache qd=" + queryData);
				}
				
				//take the write-lock to store the new entry
				queriesLock.writeLock().lock();
				try
				{
				    queries.put(queryId, queryData);
				}
				finally 
				{  //downgrade 
				    queriesLock.readLock().lock();
				    queriesLock.writeLock().unlock();
				}
			}
	
			// 4) set start & amount
			int start = Integer.parseInt(properties.getProperty("start"));
			int amount = Integer.parseInt(properties.getProperty("amount"));
			if (amount > queryData.getRowCount()) {
				amount = (int)queryData.getRowCount(); 
			}
			if ("getAllData".equals(properties.get("type"))) {
				clms = queryData.getColumnsForResponse();
				queryData.resetColumnsToDefault();
			}
			
			PreparedStatement ps = null;
			String sql = "";
			try {
				//5) prepare select
				if (logsDBConfig.getSelectLimit() == null) {
					//5b) no-'SelectLimit' - feature used
					//5c) => read all db-rows from table; get resultset
					Tracer.debug("getRows: NOT using SELECT LIMIT - start:" + start + " amount:" + amount + " ToolSet-ID:" + queryData.toolset_ID+" queryData_id:"+queryId);

					sql =	"SELECT "	 + queryData.getColumnsAsSqlSelectListString() 
						+  " FROM " + queryData.getTableNames()
						+  queryData.getSqlWhereClause()
						+  queryData.getSqlOrderClause();
					
					IdentifierQuoter quoter = new IdentifierQuoter(connection);
					sql = quoter.replaceQuotePlaceholder(sql);
					
					ps = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		            queryData.prepareStatement(connection, ps);
					
					queryData.setResultSet(ps.executeQuery());

					//5d) prepare result as xml; send only [start, start+amount] records over the network
					xmlResult = queryData.getResultAsXml(connection, start, amount);

				}else{	//5a) IF YES => on db => select all rows using database-feature 'SelectLimit'
					Tracer.debug("getRows: using SELECT LIMIT - start:" + start + " amount:" + amount + " ToolSet-ID:" + queryData.toolset_ID+" queryData_id:"+queryId);

					//get resultset
					sql = prepareLimitSelect(connection, queryData,properties.getProperty("amount"),properties.getProperty("start"));
					
					ps = connection.prepareStatement(sql);
		            queryData.prepareStatement(connection, ps);
					
					queryData.setResultSet(ps.executeQuery());
					
					//5b) prepare result as xml; send only [start, start+amount] records over the network
					xmlResult = queryData.getResultAsXml(connection, amount);	
				}
			}catch(SQLException ex) {
				Tracer.error("error in sql select", ex);
				throw ex;
			} finally {
				IBISJDBC.closeQuietly(ps);
			}
			//close db-resultset
			queryData.closeResultSet();
			
			} //try.lock
	    	finally
	        {
	        	if (queriesLock.getReadHoldCount() > 0) {
	        		queriesLock.readLock().unlock();
	        	}
	        }
			
			
		} catch (Throwable t) {
			Tracer.error("getRows: ", t);
			throw new VelnonexException(t.getMessage());
		} finally {
			if (queryData != null) {
				try {
					queryData.closeResultSet();
				} catch (SQLException ex) {
					Tracer.debug("failed to close ResultSet", ex);
				}
			}
			try {
				connection.commit();
			} catch (SQLException ex) {
				Tracer.error("failed to commit getRows()");
			}	
			if (clms != null && queryData != null) {
				queryData.setColumns(clms);
			}
		}
		return xmlResult;
	}

	/**
	 * prepares DB-Query using SELECT LIMIT, which gets only the specified amount of rows
	 */
	protected String prepareLimitSelect(Connection connection, QueryData queryData,String amount, String start)  throws SQLException {
		if (Tracer.isDebugEnabled())
			Tracer.debug("prepareLimitSelect:");
		DatabaseMetaData metaData = connection.getMetaData();
		String sql = "";
		String dbProductName = IBISJDBC.guessDatabaseType(metaData).toString();
		//if type = ORACLE
		//----------------
		if (!isIbisLogTable(queryData.getTableNames(), getIBISLogTableNames()) &&
				(DatabaseProductName.ORACLE.toString().equals(dbProductName) ||
				//if type = PostgreSQL
				//--------------------
				DatabaseProductName.POSTGRESQL.toString().equals(dbProductName) ||
				//if type = DB2
				//--------------------
				DatabaseProductName.DB2.toString().equals(dbProductName))) {
			sql = IBISUtilsHandler.replaceChars("SELECT ${column.names} FROM (SELECT ROW_NUMBER() OVER(${order}) rownum1, ${column.names} FROM ${table.names} ${where}) inline_view1 WHERE rownum1 BETWEEN ${offset} AND ${offset} + ${amount}", "${amount}", amount);
			//if type = MYSQL, MariaDB or H2
			//--------------------
		} else if (DatabaseProductName.MYSQL.toString().equals(dbProductName) ||
				DatabaseProductName.MARIADB.toString().equals(dbProductName) ||
				DatabaseProductName.H2.toString().equals(dbProductName)) {
			sql = IBISUtilsHandler.replaceChars("SELECT ${column.names} FROM ${table.names} ${where} ${order} LIMIT ${offset} , ${amount}", "${amount}", amount);
			//if type = MSSQL
			//--------------------
		} else if(DatabaseProductName.SQL_SERVER.toString().equals(dbProductName)) {
			sql = IBISUtilsHandler.replaceChars("SELECT ${column.names} FROM ( SELECT ${column.names}, ROW_NUMBER() OVER(${order}) AS row FROM ${table.names} ${where} ) a WHERE a.row BETWEEN ${offset} AND ${offsetPlusAmount}", "${amount}", amount);
		} else {
			sql = IBISUtilsHandler.replaceChars(logsDBConfig.getSelectLimit(), "${amount}", amount);
		}
		
		
		sql = IBISUtilsHandler.replaceChars(sql, "${offset}", start);		
		
		sql = IBISUtilsHandler.replaceChars(sql, "${offsetPlusAmount}", String.valueOf(Integer.valueOf(start)+Integer.valueOf(amount)));
		if(ServerConfiguration.getBoolProperty(ServerConfiguration.ServerDBCaseSensitivityEnabled)){
			if (DatabaseProductName.ORACLE.toString().equals(dbProductName) ||
					 DatabaseProductName.POSTGRESQL.toString().equals(dbProductName) ||
					 DatabaseProductName.DB2.toString().equals(dbProductName)) {
				if(queryData.getTableNames().toLowerCase().contains("velnonex") && (isIbisLogTable(queryData.getTableNames(), getIBISLogTableNames()))){
					sql = IBISUtilsHandler.replaceChars(sql, "${column.names}", queryData.getColumnsAsSqlSelectListString());
					sql = IBISUtilsHandler.replaceChars(sql, "${table.names}", queryData.getTableNames());
				}else{
					sql = IBISUtilsHandler.replaceChars(sql, "${column.names}", QueryData.getColumnsAsSqlSelectListStringWithQuotes(queryData.getColumns()));
					sql = IBISUtilsHandler.replaceCharsWithQuotes(sql, "${table.names}", queryData.getTableNames());	
				}
			} else {
				sql = IBISUtilsHandler.replaceChars(sql, "${column.names}", queryData.getColumnsAsSqlSelectListString());
				sql = IBISUtilsHandler.replaceChars(sql, "${table.names}", queryData.getTableNames());	
			}
		} else {
			sql = IBISUtilsHandler.replaceChars(sql, "${column.names}", queryData.getColumnsAsSqlSelectListString());
			sql = IBISUtilsHandler.replaceChars(sql, "${table.names}", queryData.getTableNames());	
		}
		
		IdentifierQuoter quoter = new IdentifierQuoter(metaData);
		sql = quoter.replaceQuotePlaceholder(sql);
		
		sql = IBISUtilsHandler.replaceChars(sql, "${where}", queryData.getSqlWhereClause());
		sql = IBISUtilsHandler.replaceChars(sql, "${order}", queryData.getSqlOrderClause());
		// an empty OVER() gets a constant ORDER BY
		if(metaData.getDriverName().toUpperCase().contains("ORACLE")) {
			//oracle needs 'FROM DUAL'
			sql = IBISUtilsHandler.replaceChars(sql, "OVER()", "OVER(ORDER BY (SELECT 1 FROM DUAL))");
		} else {
			sql = IBISUtilsHandler.replaceChars(sql, "OVER()", "OVER(ORDER BY (SELECT 1))");
		}	
		if (Tracer.isDebugEnabled())
			Tracer.debug("prepareLimitSelect: prepared sql = " + sql);
		return sql;
	}

	@Override
	public boolean emptyTable(String tableName) {

		try{
			
			
			if(!IBISJDBC.isTableExist(getConnection(), true, tableName, Tracer, "emptyTable:")){
				return false;
			}
			
			if (!IBISJDBC.dropTable(getConnection(), true, tableName, Tracer)) {
				return false;
			}
			createLogTables(tableName, false);
			alterLogTables(tableName, false);			
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("emptyTable - " + tableName + " DONE.");
			}
			return true;
		}
		catch(VelnonexException | SQLException t){
			Tracer.error("emptyTable: ", t);
			
		}
		return false;
	}

	@Override
	public boolean emptyUserData(String tableName,String userOrGroup) throws VelnonexException{
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("emptyUserData - table:" + tableName+" for user:"+userOrGroup);
		}
		Connection con = null;

		String sql = ""; // kept for the error message

		long rows = 0;
		try {
			con = getConnection(true);
			if (!IBISJDBC.isTableExist(con, false, tableName, Tracer, "emptyUserData:")) {
				return false;
			}
		
			if(tableName.equalsIgnoreCase(VelnonexWorkflowTableDef.tableName())){
				sql = "DELETE FROM " + VelnonexWorkflowTableDef.tableName() + " WHERE "
					+ VelnonexWorkflowTableDef.IS_WORKFLOW_ID + " IN (SELECT "
					+ VelnonexLogTableDef.IS_WORKFLOW_ID + " FROM " + VelnonexLogTableDef.tableName()
					+ " WHERE "+new QueryDataSystemLog().getUserColumnName()+"=?)";

				
				try (PreparedStatement pstmt = con.prepareStatement(sql)) {

					pstmt.setObject(1,userOrGroup);

					rows += pstmt.executeUpdate();
				}
				con.commit();
			}
			
			// delete data from tables using prepared statements
				if(tableName.equalsIgnoreCase(VelnonexAuditTableDef.tableName())){
					sql = "DELETE FROM " + VelnonexAuditTableDef.tableName() + " WHERE "
							+ new QueryDataAuditLog().getUserColumnName() + " = ? ";
						}
				if(tableName.equalsIgnoreCase(VelnonexQueueTableDef.tableName())){
					sql = "DELETE FROM " + VelnonexQueueTableDef.tableName() + " WHERE "
							+ new QueryDataQueueLog().getUserColumnName() + " = ? ";
						}
				if(tableName.equalsIgnoreCase(VelnonexLogTableDef.tableName())){
					sql = "DELETE FROM " + VelnonexLogTableDef.tableName() + " WHERE "
							+ new QueryDataSystemLog().getUserColumnName() + " = ? ";
						}
				
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("emptyUserData - execute sql:" + sql);
					}
					try (PreparedStatement pstmt = con.prepareStatement(sql)) {
					
						pstmt.setObject(1,userOrGroup);
				
						rows += pstmt.executeUpdate();
					}
					con.commit();
			
			
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("emptyUserData - table:" + tableName+" for user:"+userOrGroup+" DONE. deleted rows:"+rows);
			}
			
			return true;

		} catch (SQLException SQLex) {
			String message = "emptyUserData: SQL-ERROR - "	+ SQLex.getMessage() + " ..used statement:" + sql;
			Tracer.error(message, SQLex);
			throw new VelnonexException(message,  SQLex);
		} finally {
			IBISJDBC.closeQuietly(con);
		}
		
	}

	@Override
	public void deleteAllRows() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("deleteAllRows: START");
		}
		emptyTable(VelnonexWorkflowTableDef.tableName());
		emptyTable(VelnonexLogTableDef.tableName());
		emptyTable(VelnonexAuditTableDef.tableName());
		emptyTable(VelnonexConnectionTableDef.tableName());
		emptyTable(VelnonexKeyManagerTableDef.tableName());
		emptyTable(VelnonexQueueTableDef.tableName());
		emptyTable(VelnonexSchedulerTableDef.tableName());
		emptyTable(VelnonexWebserviceTableDef.tableName());
		emptyTable(VelnonexSystemStatisticLogTableDef.tableName());
		emptyTable(VelnonexEDIUserLogTableDef.tableName());
	
		

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("deleteAllRows: DONE.");
		}
	}

	private static boolean isActiveNodeCoordinator() {
		ActiveNodeCoordinatorProvider coordinatorProvider = ServerComponentRegistry
				.getInstance().getActiveNodeCoordinatorProvider();
		return coordinatorProvider != null
				&& coordinatorProvider.isActiveNodeCoordinator();
	}

	@Override
	public void checkDatabaseAccess() {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = getConnection(true);
			if (conn == null) {
				Tracer.error("IBISGenericLogsDAO.isDatabaseAccessible: connection=null");
				throw new RuntimeException("Logs DB access failed - DB connection could not be established");
			} else {
				String sql = VelnonexQueueTableDef.selectWorkFlowIdStatement();
				stmt = conn.prepareStatement(sql);
				// The query only proves that the table can be read; its rows are never read. A
				// failure or a null connection surfaces as a RuntimeException.
				rs = stmt.executeQuery();
			}
		} catch (VelnonexException | SQLException ex) {
			Tracer.error("IBISGenericLogsDAO.isDatabaseAccessible:", ex);
			throw new RuntimeException("Logs DB access failed", ex);
		} finally {
			IBISJDBC.releaseResources(conn, stmt, rs);
		}
	}

	@Override
	public void deleteWaitingWithNodeName(NodeName nodeName) {
		// nodeName must not be null; only its name is passed on.
		deleteWaitingWithNodeName(nodeName.getName());		
	}

	/**
	 * The node name is quoted into the statement. String.valueOf turns a null name into the text
	 * "null", which is then matched literally.
	 */
	@Override
	public void deleteWaitingWithNodeName(String nodeName) {
		// quotes in the node name are doubled so it stays inside the SQL literal
		StringBuilder sql = new StringBuilder(IBISGenericLogsDAO.DELETE_ROW_FROM_VELNONEX_QUEUE
				+ " WHERE is_node =  '" + String.valueOf(nodeName).replace("'", "''"))
				.append("' AND is_status = -10");
		Tracer.debug("deleteWaitingWithNodeName: statement = " + sql.toString());
		// The owner is looked up before the delete runs. The waiting counter is decremented only
		// when at least one row was removed, and by one per call, not per deleted row.
		String owner = getOwnerName(null, nodeName);
		long count = delete(sql.toString());
		if(count > 0) {
			updateCacheMap(owner);
		}
		Tracer.debug("deleteWaitingWithNodeName: count = " + count);
	}

	private void updateCacheMap(String owner) {
		try {
			if (null != owner && !owner.isEmpty()) {				
				Map<String, Integer> statusMap = IBISGenericLogsDAO.userMap.get(owner);
				// Owners without a status map are skipped. merge stores -1 when "Waiting" is
				// absent, and a counter at 0 also goes to -1, since nothing clamps it. Any failure
				// is only traced at debug level, so the delete never fails here.
				Optional.ofNullable(statusMap)
					.ifPresent(cacheMap -> cacheMap.merge("Waiting", -1, Integer::sum));
			}			
		} catch (Exception ex) {
			Tracer.debug("Failed to decrement count of waiting entry for owner " + owner);
		}		
	}

	/**
	 * Retries only on SQLException, up to maxRetryCount attempts with msTime milliseconds between
	 * them. For example, maxRetryCount 3 and msTime 500 give at most three queries and two sleeps,
	 * about one second of waiting. A value of 1 or less allows a single attempt. A null connection
	 * returns an empty set at once, without retrying.
	 */
	private Set<String> getInactiveModulesFromDB(int maxRetryCount, int msTime) throws Throwable {
		if(Tracer.isDebugEnabled()) Tracer.debug("getInactiveModulesFromDB: ");
		int counter = 1;
		while(true) {
			Tracer.debugf("getInactiveModulesFromDB: try number %s", counter);
			// A new set per attempt, so rows read before a failed attempt never leak into the
			// result of a later one.
			Set<String> modules = new HashSet<>();
			Connection conn = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				conn = getConnection(true);
				if (conn == null) {
					if(Tracer.isDebugEnabled()) Tracer.debug("getInactiveModulesFromDB: return modules" + modules);
					return modules;
				} 
				ps = conn.prepareStatement(SELECT_INACTIVE_MODULES);
				ps.setInt(1, 0);
				ps.setInt(2, 2);

				rs = ps.executeQuery();
				while (rs.next()) {
					modules.add(rs.getString(1));
				}
				if(Tracer.isDebugEnabled()) Tracer.debug("getInactiveModulesFromDB: return modules" + modules);
				return modules;
			} catch (SQLException e) {
				if(counter >= maxRetryCount) {
					throw e;
				} else {
					try {
						Thread.sleep(msTime);
					} catch (InterruptedException e2) {
						// The interrupt flag is restored and the last SQLException is thrown
						// instead of waiting for the remaining attempts.
						Thread.currentThread().interrupt();
						throw e;
					}
				}
			} finally {
				// Runs before counter++, so every attempt opens and releases its own connection.
				IBISJDBC.releaseResources(conn, ps, rs);
			}
			counter++;
		}
	}

	private static class LoggingModuleChangeListener implements ModuleChangeListener {
		
		@Override
		public void notifyModuleChange(String moduleName, int type) {
			Tracer.debugf("Clear logging meta-data cache. Triggered by module change moduleName=%s type=%s", moduleName, type);
			IBISLogsDAO instance = ServerComponentRegistry.getInstance().getLogging().logsDAO;
			// Only the generic DAO holds the metadata accessor; any other registered
			// implementation is left alone.
			if (!(instance instanceof IBISGenericLogsDAO)) {
				return;
			}
			IBISGenericLogsDAO logger = (IBISGenericLogsDAO) instance;
			Connection conn = null;
			try {
				conn = logger.getConnection();
				logger.clearMetaDataAccessor(conn);
			} catch (VelnonexException | SQLException e) {
				Tracer.error("Failed to clear meta-data cache!", e);
			} finally {
				IBISJDBC.closeQuietly(conn);
			}
		}
		
		@Override
		public boolean isExecuteOnAllNodes() {
			return true;
		}
		
		@Override
		public String toString() {
			return "[ModuleChangeListener in "+IBISGenericLogsDAO.class.getName()+"]";
		}
	}

	void clearMetaDataAccessor(Connection conn) throws SQLException {
		// The current value is read before the new accessor is built. If another thread swaps the
		// reference in between, the compare fails, the freshly built accessor is dropped and the
		// other thread's one is kept.
		metaDataAccessor.compareAndSet(metaDataAccessor.get(), createMetaDataAccessor(conn));
	}

	public static Map<String, Map<String, Integer>> getUserMap() {
		return userMap;
	}

	/**
	 * Replaces the shared map for all instances. updateCacheMap then works on whatever map is
	 * passed here.
	 */
	public static void setUserMap(Map<String, Map<String, Integer>> userMap) {
		IBISGenericLogsDAO.userMap = userMap;
	}

	public static Map<String, Integer> initStatusMap() {
		// A ConcurrentHashMap, so the merge in updateCacheMap updates a counter atomically. All
		// three counters start at 0.
		Map<String, Integer> statusMap = new ConcurrentHashMap<>();
		statusMap.put("Error", 0);
		statusMap.put("OK", 0);
		statusMap.put("Waiting", 0);
		return statusMap;
	}

	/**
	 * Returns a connection based on the given properties: the internal log
	 * connection, a pooled connection or a direct DriverManager connection.
	 */
	private Connection getConnection(ModulePropertyHandler connectionProperties) throws VelnonexException, SQLException{
		// The internal log database always uses the shared connection. Other targets use a pool
		// only when connectionPooling is set, and otherwise get a direct DriverManager connection.
		// "user" and "Password" fall back to an empty string; dbURL has no default.
		if(DBUtils.isVelnonexInternalLogDB(connectionProperties)){
			return getConnection();
		} 
		String userName = connectionProperties.getProperty("user", "");
		String dbURL = connectionProperties.getProperty("dbURL");
		String password = connectionProperties.getProperty("Password", "");
		if(connectionProperties.getBoolProperty("connectionPooling", false)) {
			return getDataSourceConnection(userName, dbURL, password, connectionProperties);
		}
		return getDriverManagerConnection(userName, dbURL, password);
	}

	private Connection getDriverManagerConnection(String userName, String dbURL, String password) throws SQLException {
		Properties properties = new Properties();
		properties.setProperty("password", password);
		properties.setProperty("user", userName);// set the user name properties
		// With drivers that honor this property, values longer than a column are not reported as
		// data truncation errors.
		properties.setProperty("jdbcCompliantTruncation", "false");
		return DriverManager.getConnection(dbURL, properties);
	}

	private Connection getDataSourceConnection(String userName, String dbURL, String password, ModulePropertyHandler connectionProperties) throws SQLException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getConnection(): use DataSource");
		}
		org.apache.tomcat.jdbc.pool.DataSource cpds = null;
		DBConnector dbCon = new DBConnector();
		// A cached pool is looked up under both flag values. A new pool is built only when both
		// lookups miss, and it is registered under false.
		cpds = dbCon.getDataSource(dbURL, userName, password, false);
		if(cpds == null){
			cpds = dbCon.getDataSource(dbURL, userName, password, true);
		}
		if (cpds == null) {
			PoolProperties poolProperties = new PoolProperties();
			poolProperties.setDriverClassName(connectionProperties.getProperty("driverClass", ""));
			poolProperties.setUrl(dbURL);
			poolProperties.setUsername(userName);
			poolProperties.setPassword(password);
			// Integer.parseInt throws NumberFormatException when a pool property is missing or not
			// numeric. It escapes as an unchecked exception before any pool is built.
			poolProperties.setMaxActive(Integer.parseInt(connectionProperties.getProperty("pool.maxActive")));
			poolProperties.setMaxWait(Integer.parseInt(connectionProperties.getProperty("pool.maxWait")));
			poolProperties.setMaxIdle(Integer.parseInt(connectionProperties.getProperty("pool.maxIdle")));
			poolProperties.setMinEvictableIdleTimeMillis(Integer.parseInt(connectionProperties.getProperty("pool.minEvictableIdleTimeMillis")));
			poolProperties.setMinIdle(Integer.parseInt(connectionProperties.getProperty("pool.minIdle")));
			poolProperties.setTestOnBorrow(connectionProperties.getBoolProperty("pool.testOnBorrow"));
			poolProperties.setTestOnReturn(connectionProperties.getBoolProperty("pool.testOnReturn"));
			poolProperties.setTestWhileIdle(connectionProperties.getBoolProperty("pool.testWhileIdle"));
			poolProperties.setTestOnConnect(connectionProperties.getBoolProperty("pool.testOnConnect"));
			poolProperties.setTimeBetweenEvictionRunsMillis(Integer.parseInt(connectionProperties.getProperty("pool.timeBetweenEvictionRunsMillis")));
			poolProperties.setValidationQuery(connectionProperties.getProperty("pool.validationQuery"));
			poolProperties.setAccessToUnderlyingConnectionAllowed(true);
			poolProperties.setValidationInterval(Integer.parseInt(connectionProperties.getProperty("pool.validationInterval")));
			poolProperties.setValidationQueryTimeout(Integer.parseInt(connectionProperties.getProperty("pool.validationQueryTimeout")));
			poolProperties.setMaxAge(Integer.parseInt(connectionProperties.getProperty("pool.maxAge")));
			poolProperties.setJdbcInterceptors("ConnectionState");
			poolProperties.setJmxEnabled(true);
			// Pooled connections start with auto-commit off, so the writers in this class call
			// commit themselves.
			poolProperties.setDefaultAutoCommit(false);
			cpds = new org.apache.tomcat.jdbc.pool.DataSource(poolProperties);
			dbCon.addDataSourceToPoolMap(dbURL, userName, password, false, cpds);
		} 
		return cpds.getConnection();
	}

	/**
	 * This method inserts a connection into the DB
	 */
	@Override
	public void insertConnections(String systemId, String version,
			long connectionTime, String connectionType) {
		if(Tracer.isDebugEnabled()) Tracer.debug("insertConnection:");
		// cut systemId to maximum 255 characters
		systemId = systemId.substring(0, Math.min(systemId.length(), 255));
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection(true);
			// A missing connection skips the insert without logging. Any other failure is traced
			// and swallowed, so callers never see an exception.
			if (null == conn) {
				return;
			}
			int modified = 0;
			ps = conn.prepareStatement(INSERT_CONNECTION_LOG_GUI);
			// Set parameters of PreparedStatement
			ps.setString(1,systemId);
			ps.setString(2, connectionType);
			ps.setString(3, version);
			ps.setString(4, "");
			ps.setLong(5,connectionTime);
			modified += ps.executeUpdate();
			conn.commit();
			publishEvent(modified, "ConnectionLogEvent",
					"ObjectModification");
		} catch (Exception ex) {
			Tracer.error("insertConnection:", ex);
		} finally {
			IBISJDBC.releaseResources(conn, ps, null);
		}
	}

	@Override
	public void deletePortalConnectionFromConManager() {
		if(Tracer.isDebugEnabled()) Tracer.debug("deletePortalConnection");
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = getConnection(true);
			if (null == conn) {
				return;
			}
			ps = conn.prepareStatement(DELETE_PORTAL_CONNECTION_FROM_CONNECTION_MANAGER);
			ps.executeUpdate();
			conn.commit();
		} catch (Exception ex) {
			Tracer.error("deletePortalConnection: ", ex);
		} finally {
			IBISJDBC.releaseResources(conn, ps, null);
		}
	}

	@Override
	public boolean getCountOfVelnonexPortalOrProcessConnection(String systemType){		
		int dbCount = 0;
		PreparedStatement ps = null;
		Connection conn = null;
		ResultSet rs = null;
		String sql = null;
		if("Portal".equals(systemType)) {
			sql = SELECT_COUNT_CONNECTION_MANAGER_PORTAL_CONNECTION;
		} else if("Process".equals(systemType)) {
			sql = SELECT_PROCESS_USER_COUNT;
		}
		try {
			conn = getConnection(true);
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			// COUNT yields a single row. A query failure is traced and reported as false.
			while(rs.next()){
				dbCount = rs.getInt(1);
			}	
		} catch (VelnonexException | SQLException e) {
			Tracer.log("getCountofVelnonexPortalConnection()" + e.getMessage());
		} finally {
			IBISJDBC.releaseResources(conn, ps, rs);
		}
		return dbCount > 0;
	}

	@Override
	public void updateVelnonexPortalOrProcessConnection(String systemId, String version,
			long connectionTime, String connectionType, String systemType) {
		if(Tracer.isDebugEnabled()) Tracer.debug("updatePortalOrProcessConnection: systemId = "+systemId);
		// cut systemId to maximum 255 characters
		systemId = systemId.substring(0, Math.min(systemId.length(), 255));
		Connection connection = null;
		PreparedStatement prepStmt = null;
		try{
			connection = getConnection(true);
			if (null == connection) {
				return;
			}
			// Any systemType other than "Portal", including null, updates through the process
			// server statement.
			if("Portal".equals(systemType)){			
				prepStmt = connection.prepareStatement(UPDATE_CONNECTION_MANAGER_PORTAL_CONNECTION);
			} else {
				prepStmt = connection.prepareStatement(UPDATE_CONNECTION_MANAGER_PROCESS_SERVER);
			}
			prepStmt.setString(1, systemId);
			prepStmt.setString(2, connectionType);
			prepStmt.setString(3, version);
			prepStmt.setString(4, "");
			prepStmt.setLong(5, connectionTime);
			prepStmt.executeUpdate();
			connection.commit();
		} catch (Exception ex) {
			Tracer.error("update portal connection or process connection in connection manager tab:", ex);
		}finally{
			IBISJDBC.releaseResources(connection, prepStmt, null);
		}
	}

	@Override
	public void updateVelnonexConnection(String systemId, String version,
			long connectionTime, String connectionType) {
		if(Tracer.isDebugEnabled())Tracer.debug("update connection: systemId = "+systemId);
		// cut systemId to maximum 255 characters
		systemId = systemId.substring(0, Math.min(systemId.length(), 255));
		Connection connection = null;
		PreparedStatement prepStmt = null;
		try{
			connection = getConnection(true);
			if (null == connection) {
				return;
			}
			prepStmt = connection.prepareStatement(UPDATE_CONNECTION_MANAGER);
			prepStmt.setString(1, systemId);
			prepStmt.setString(2, connectionType);
			prepStmt.setString(3, version);
			prepStmt.setString(4, "");
			prepStmt.setLong(5, connectionTime);
			// connectionType is bound twice, as parameter 2 and as parameter 6.
			prepStmt.setString(6, connectionType);
			prepStmt.executeUpdate();
			connection.commit();
		} catch (Exception e) {
			Tracer.error("update connection in connection manager:", e);
		}finally{
			IBISJDBC.releaseResources(connection, prepStmt, null);
		}
		
	}

	/**
	 * This method delete connection from connection manager table 
	 * and based on systemType
	 */
	@Override
	public void deleteConnectionFromConManager(String systemType) {
		Connection connection = null;
		PreparedStatement prepStmt = null;
		try {
			connection = getConnection(true);
			if (null == connection) {
				return;
			}
			prepStmt = connection.prepareStatement(DELETE_CONNECTION_FROM_CON_MANAGER);
			prepStmt.setString(1, systemType);
			prepStmt.executeUpdate();
			connection.commit();
		} catch (Exception ex) {
			Tracer.error("DeleteConnectionFromConManager: ", ex);
		} finally {
			IBISJDBC.releaseResources(connection, prepStmt, null);
		}
		
	}

	/**
	 * Checks whether the DB holds connections of the given system type
	 * 
	 * @return boolean
	 */
	@Override
	public boolean getCountOfVelnonexConnections(String systemType) {
		int dbCount = 0;
		PreparedStatement ps = null;
		Connection conn = null;
		ResultSet rs = null;
		String sql = SELECT_CONNECTION_COUNT;
		try {
			conn = getConnection(true);
			ps = conn.prepareStatement(sql);
			ps.setString(1, systemType);
			rs = ps.executeQuery();
			while (rs.next()) {
				dbCount = rs.getInt(1);
			}
		} catch (VelnonexException | SQLException e) {
			Tracer.log("getCountOfVelnonexConnection()" + e.getMessage());
		} finally {
			IBISJDBC.releaseResources(conn, ps, rs);
		}
		// True when at least one connection of that system type exists. Database errors are traced
		// and read as false.
		return dbCount > 0;
	}

	/**
	 * This method helps in finding the table name for getting the count
	 * 
	 * @return tableName
	 * @throws VelnonexException
	 */
	private String getLogTableNamesForCount(String logName)
			throws VelnonexException {
		String tableName = "";
		try {
			// A null logName throws NullPointerException. Like the exception for an unknown name,
			// it is traced and rethrown.
			if (logName.equals("queueLog")) {
				tableName = VelnonexQueueTableDef.tableName();
			} else if (logName.equals("auditLog")) {
				tableName = VelnonexAuditTableDef.tableName();
			} else if (logName.equals("ediUserLog")) {
				tableName = VelnonexEDIUserLogTableDef.tableName();
			} else if (logName.equals("systemLog")) {
				tableName = VelnonexLogTableDef.tableName();
			} else if (logName.equals("workflowLog")) {
				tableName = VelnonexWorkflowTableDef.tableName();
			} else if (logName.equals("connectionLog")) {
				tableName = VelnonexConnectionTableDef.tableName();
			} else if (logName.equals("schedulerLog")) {
				tableName = VelnonexSchedulerTableDef.tableName();
			} else if (logName.equals("keyManagerLog")) {
				tableName = VelnonexKeyManagerTableDef.tableName();
			} else {
				throw (new VelnonexException("Invalid Table name"));
			}
			return tableName;
		} catch (Exception ie) {
			Tracer.error( ie);
			throw (ie);
		}
	}

}
