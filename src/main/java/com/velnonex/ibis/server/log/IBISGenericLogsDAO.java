package com.velnonex.ibis.server.log;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.utils.ModuleChangeListener;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;
import com.velnonex.ibis.utils.query.MetaDataAccessor;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import javax.sql.DataSource;

public class IBISGenericLogsDAO implements IBISLogsDAO{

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

    // the user is allowed to define a maximum of 5 user defined columns for the queue/system log
    public static final String [] userDefinedColumnNamesSystem = {"", "", "", "", ""};

    /**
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
     * Both flags start as true and are public, static and mutable, so any class may change them
     * for all instances.
     */
    public static boolean isUserDefinedColumnNamesQueueEmpty = true;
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

    final static String DELETE_ROW_FROM_VELNONEX_QUEUE = "DELETE FROM " + VelnonexQueueTableDef.tableName();

    protected static final String INSERT_SYSTEM_LOG = VelnonexLogTableDef.insertStatement();

    protected static final String INSERT_WORKFLOW_LOG = VelnonexWorkflowTableDef.insertStatement();

    protected static final String INSERT_AUDIT_LOG = VelnonexAuditTableDef.insertStatement();

    final static String INSERT_QUEUE_LOG = VelnonexQueueTableDef.insertStatement();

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
    protected static final String SELECT_QUEUE_LOG = VelnonexQueueTableDef.selectQueueLogStatement();
    protected static final String SELECT_QUEUE_LOG_WITH_TIMESTAMP = VelnonexQueueTableDef.selectQueueLogWithTimeStatement();
    protected static final String SELECT_QUEUE_LOG_BY_WFNAME = VelnonexQueueTableDef.selectQueueLogByWfnameStatement();
    protected static final String SELECT_QUEUE_LOG_BY_OWNER = VelnonexQueueTableDef.selectQueueLogByOwnerStatement();
    protected static final String SELECT_QUEUE_LOG_BY_FILENAME = VelnonexQueueTableDef.selectQueueLogByFilenameStatement();
    protected static final String SELECT_QUEUE_LOG_WITH_STATUS = VelnonexQueueTableDef.selectQueueLogByStatusStatement();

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

    protected static final String GET_USERNAME = "SELECT " + VelnonexQueueTableDef.IS_OWNER +
            " FROM " + VelnonexQueueTableDef.tableName() + " WHERE ";

    final static String UPDATE_WORKFLOW_NAME = VelnonexQueueTableDef.updateWorkflowNameStatement();

    // statements to change log entries by a given ID
    final static String UPDATE_WORKFLOW_ID = VelnonexWorkflowTableDef.updateWorkflowIDStatement();
    final static String UPDATE_GLOBAL_ID = VelnonexWorkflowTableDef.updateGlobalIDStatement();
    final static String UPDATE_WORKFLOW_ID_SYSTEMLOG = VelnonexLogTableDef.updateWorkflowSystemIDLogStatement();
    final static String UPDATE_GLOBAL_ID_SYSTEMLOG = VelnonexLogTableDef.updateGlobalSystemIDLogStatement();

    protected static final String DELETE_RETRY_LOG = VelnonexQueueTableDef.deleteRetryLogStatement();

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

    public static Map<String, QueryData> queries;
    /**
     * Fair mode makes waiting threads acquire the lock roughly in arrival order, so readers cannot
     * starve a writer that updates the shared query map.
     */
    private static final ReentrantReadWriteLock queriesLock = new ReentrantReadWriteLock(true);
    private static Deque<String> queryIdTimeline;
    public static IBISEntriesLimiter entriesLimiter;

    private static final Object initLock = new Object();

    private DataSource dataSource;

    Connection loggingConnection;

    /**
     * Set once in init from the logging connection. It holds null until init gets that far.
     */
    private final AtomicReference<MetaDataAccessor> metaDataAccessor = new AtomicReference<>();
    private final LoggingModuleChangeListener moduleChangeListener
            = new LoggingModuleChangeListener();


    private boolean initialized = false;
    private boolean isOfflineSession = false;

    private final LogsDBConfiguration logsDBConfig;
    private final NodeConfiguration nodeConfiguration;

    private boolean includeAS4 = false;

    protected static Map<String, Map<String, Integer>> userMap = new ConcurrentHashMap<>();

    /**
     * A single worker thread means limiter tasks submitted here run one at a time, in submission
     * order.
     */
    private final ExecutorService entriesLimiterExecutorService = Executors.newSingleThreadExecutor();
    /**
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

}
