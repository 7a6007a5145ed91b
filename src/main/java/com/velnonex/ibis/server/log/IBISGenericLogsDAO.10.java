package com.velnonex.ibis.server.log;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.server.IBISEventManager;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.datafacade.cache.CacheConfigurations;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;
import com.velnonex.ibis.utils.query.CachingMetaDataAccessor;
import com.velnonex.ibis.utils.query.MetaDataAccessor;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 *
 * generic Access to the databases (Tables, Columns, Rows)
 *
 *
 *
 */
public class IBISGenericLogsDAO implements IBISLogsDAO {



    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISGenericLogsDAO.class);

    public static final String[] userDefinedColumnNamesQueue = {"", "", "", "", ""};


    private final AtomicReference<MetaDataAccessor> metaDataAccessor = new AtomicReference<MetaDataAccessor>();
    private final LogsDBConfiguration logsDBConfig;

    private boolean includeAS4 = false;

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

}
