package com.velnonex.ibis.server.log;

import com.velnonex.ibis.api.runtimedata.RuntimeDataListFilter;
import com.velnonex.ibis.configuration.compare.tree.schedulermanager.SchedulerData;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.data.EDIUserMetadata;
import com.velnonex.ibis.server.data.KeyData;
import com.velnonex.ibis.server.data.LogData;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.logging.LoggingTaskUpdateProcessId;
import com.velnonex.ibis.server.data.logging.LoggingTaskUpdateProcessIdSystemLog;
import com.velnonex.ibis.server.data.logging.LoggingTaskWorkflow;
import com.velnonex.ibis.server.datafacade.monitoring.SystemLogEntry;
import com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry;
import com.velnonex.ibis.server.observation.events.WorkflowErrorData;
import com.velnonex.ibis.utils.IBISProcessEntity;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.keymanager.KeystoreDetails;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Interface for handle all database queries related to logs into logs database.
 */
public interface IBISLogsDAO {

    /**
     * Inserts a record into the system log table.
     *
     * @param data       LogData object containing system log data.
     * @param partitioin Flag passed on to the implementation.
     */
    void insertSystemLog(LogData data, boolean partitioin);

    /**
     * Inserts a system log entry into the database.
     *
     * @param data        The SystemLogEntry object containing the system log data.
     * @param partitioned Flag passed on to the implementation.
     */
    void insertSystemLogEntry(SystemLogEntry data, boolean partitioned);

    /**
     * Inserts a new workflow log entry into the database.
     *
     * @param data              WorkflowLogEntry object containing the log data for the workflow process.
     * @param isSynchronousMode Indicates whether synchronous mode is enabled for the workflow.
     */
    void insertWorkflowLogEntry(WorkflowLogEntry data, boolean isSynchronousMode);

    /**
     * Inserts a log entry for a workflow into the database.
     *
     * @param logging           The LoggingTaskWorkflow object containing log data for the workflow.
     * @param isSynchronousMode Determines if the logging operation is synchronous.
     */
    void insertWorkflowLog(LoggingTaskWorkflow logging, boolean isSynchronousMode);

    /**
     * Retrieves the count of Velnonex queue entries.
     *
     * @return the count of queue entries as an integer
     */
    int getCountofVelnonexQueue();

    /**
     * Retrieves a list of distinct global PIDs for a given process ID from the Velnonex queue.
     *
     * @param processId the process ID to find corresponding global IDs
     * @return a HashSet of global process IDs associated with the given process ID
     */
    HashSet<String> getGlobalPIDFromVelnonexQueue(long processId);

    /**
     * Inserts an audit log entry into the database.
     *
     * @param operType    The type of operation being performed.
     * @param objectPath  The path of the object affected by the operation.
     * @param success     A flag indicating whether the operation was successful.
     * @param response    The response message or result of the operation.
     * @param userName    The name of the user performing the operation.
     * @param params      Additional parameters related to the operation.
     */
    void insertAuditLog(String operType, String objectPath, boolean success, String response, String userName, String params);


    /**
     * Inserts a new entry into the audit log.
     *
     * @param operType    The type of operation to be logged.
     * @param userName    The name of the user performing the operation.
     * @param time        The timestamp of when the operation occurred.
     * @param success     Indicates whether the operation was successful.
     * @param response    The response message or details of the operation.
     * @param droppedUser The username of the user being affected by the operation, if applicable.
     * @param objectPath  The path of the object related to the operation.
     */
    void insertAuditLog(String operType, String userName, long time, boolean success, String response, String droppedUser, String objectPath);


    /**
     * Inserts an audit log entry for a user login operation.
     *
     * @param userName   The name of the user logging in.
     * @param ip         The IP address from which the user is logging in.
     * @param time       The timestamp when the login occurred.
     * @param reason     Flag of the login action.
     * @param ineoServer The name of the server the user is logging into.
     */
    void insertAuditLogLoginUser(String userName, String ip, long time, boolean reason, String ineoServer);

    /**
     * Logs the logout event for a user.
     *
     * @param userName     The name of the user who logged out.
     * @param clientIP     The IP address of the user's client.
     * @param logoutTime   The timestamp of the logout event.
     * @param success      A flag indicating whether the logout was successful.
     * @param logoutReason The reason for the logout.
     */
    void insertAuditLogLogoutUser(String userName, String clientIP, long logoutTime, boolean success, String logoutReason);

    /**
     * Inserts a retry entry into the database for a workflow step.
     *
     * @param workflowName    The name of the workflow being processed.
     * @param processId       The unique identifier of the process.
     * @param globalProcessId The global identifier for the process.
     * @param moduleName      The name of the module where the step is located.
     * @param taskId          The unique identifier of the task.
     * @param startTime       The time associated with the retry.
     * @param reRunTime       The time at which the retry should be rerun.
     * @param retryCount      The number of times the retry has been attempted.
     * @param result          The result or error message from the retry.
     * @param nodeId          The identifier of the node being retried.
     * @param processName     The name of the process associated with the retry.
     * @param properties      Additional properties related to the retry.
     */
    void insertRetry(String workflowName, long processId, String globalProcessId, String moduleName,
                     String taskId, long startTime, long reRunTime, int retryCount, String result, long nodeId, String processName, IBISPropertyHandler properties);


    /**
     * Inserts a waiting record for a workflow step into the database.
     *
     * @param workflowName    The name of the workflow being processed.
     * @param processId       The unique identifier for the process.
     * @param moduleName      The name of the module associated with the wait.
     * @param globalProcessId The global identifier for the process.
     * @param nodeName        The name of the node that is waiting.
     * @param expiration      The expiration time for the waiting record.
     * @param errorId         The identifier for any associated error.
     * @param nodeId          The identifier of the node.
     * @param errorMessage    A numeric value associated with the waiting record.
     * @param errorCode       The error code associated with the waiting record.
     * @param props           Additional properties related to the waiting record.
     */
    void insertWaiting(String workflowName, long processId, String moduleName, String globalProcessId,
                       String nodeName, long expiration, long errorId, String nodeId, long errorMessage, String errorCode, IBISPropertyHandler props);

    /**
     * Inserts a waiting record into the database along with the node name.
     *
     * @param workflowName    The name of the workflow to which the wait belongs.
     * @param processId       The unique identifier for the process.
     * @param moduleName      The name of the module associated with the wait.
     * @param globalProcessId The global identifier for the process.
     * @param nodeId          The identifier of the node.
     * @param startTime       The start time of the wait.
     * @param elapsedTime     The time elapsed since the start of the wait.
     * @param errorCode       The error code associated with the wait, if applicable.
     * @param message         A numeric value associated with the wait.
     * @param errorType       The type of error, if any.
     * @param props           Additional properties related to the wait.
     * @param nodeName        The name of the node, represented as a NodeName object.
     */
    void insertWaiting(String workflowName, long processId, String moduleName, String globalProcessId,
                       String nodeId, long startTime, long elapsedTime, String errorCode, long message, String errorType, IBISPropertyHandler props, NodeName nodeName);

    /**
     * Inserts an error record into the database.
     *
     * @param workflowName    The name of the workflow in which the error occurred.
     * @param processId       The ID of the process that encountered the error.
     * @param moduleName      The name of the module associated with the error.
     * @param globalProcessId The global ID of the process.
     * @param nodeId          The ID of the node at which the error occurred.
     * @param startTime       The timestamp of when the error occurred.
     * @param elapsedTime     A value describing the time before the error occurred.
     * @param errorCode       The error code representing the type of error.
     * @param message         The error message.
     * @param errorDetails    Additional details of the error.
     */
    void insertError(String workflowName, long processId, String moduleName, String globalProcessId, String nodeId, long startTime, String elapsedTime, long errorCode, String message, String[] errorDetails);

    /**
     * Checks if a specific error exists in the database based on provided parameters.
     *
     * @param workflowName    The name of the workflow.
     * @param processId       The ID of the process.
     * @param moduleName      The name of the module.
     * @param globalProcessId The global ID of the process.
     * @param startTime       A timestamp of the error.
     * @param nodeId          The ID of the node.
     * @param errorCode       The error code.
     * @param message         The error message.
     * @return True if the error exists, false otherwise.
     */
    boolean existError(String workflowName, long processId, String moduleName, String globalProcessId, long startTime, String nodeId, long errorCode, String message);


    /**
     * Inserts a new processing entry into the database.
     *
     * @param logging    The transaction data to be logged.
     * @param moduleName The name of the module processing the transaction.
     */
    void insertProcessing(TransactionData logging, String moduleName);

    /**
     * Inserts queued transactions into the Queue Manager.
     *
     * @param processData List of ProcessingData objects containing the details of the processes.
     */
    void insertQueuedIntoQueueManager(List<ProcessingData> processData);

    /**
     * Inserts a log entry into the queue log.
     *
     * @param logging The QueueLogData object containing all the information related to the log entry.
     */
    void insertQueue(QueueLogData logging);


    /**
     * Inserts a suspend entry into the database for a specific workflow process.
     *
     * @param workflowName The name of the workflow that is being suspended.
     * @param processId    The unique identifier for the process being suspended.
     * @param moduleName   The name of the module where the workflow process is being suspended.
     * @param nodeName     The name of the node where the suspension occurred.
     * @param subNodeName  The name of the sub-node where the suspension occurred.
     * @param logId        A log identifier.
     * @param tenantId     An identifier associated with the process.
     * @param timestamp    A timestamp of the suspension.
     * @param executionId  An execution identifier.
     * @param properties   Additional properties related to the suspension.
     */
    void insertSuspend(String workflowName, long processId, String moduleName, String nodeName, String subNodeName, long logId, String tenantId, long timestamp, String executionId, IBISPropertyHandler properties);

    /**
     * Inserts a connection log entry into the database.
     */
    void insertConnectionLog(String systemId, String connectionId, String eventId, String messageId, long header, long payload, long timestamp);

    /**
     * Inserts GUI connection details into the system.
     *
     * @param connectionName The connections to be inserted.
     */
    void insertGuiConnections(Vector connectionName);

    /**
     * Inserts all tables with their corresponding column names.
     *
     * @param tableName    An array containing the names of the tables to be inserted.
     * @param columnName   An array containing the names of the columns corresponding to each table.
     * @param createdOrder Additional value passed on to the implementation.
     * @throws VelnonexException if an error occurs during the insertion process.
     */
    void insertAllTablesWithThrow(String[] tableName, String[] columnName, String createdOrder) throws VelnonexException;

    /**
     * Inserts scheduler entities into the system.
     *
     * @param vector A Vector containing the IBISProcessEntity objects to be inserted.
     */
    void insertSchedulerEntities(Vector<IBISProcessEntity> vector);

    /**
     * Deletes scheduler entities from the system based on the provided scheduler ID.
     *
     * @param schedulerId The ID of the scheduler whose entities should be deleted.
     */
    void deleteSchedulerEntities(String schedulerId);

    /**
     * Inserts web service entities into the system.
     *
     * @param wsEntities An ArrayList containing the IBISProcessEntity objects representing the web service entities to be inserted.
     */
    void insertWebserviceEntities(ArrayList<IBISProcessEntity> wsEntities);

    /**
     * Inserts a portal connection into the system.
     *
     * @param systemId     The system ID or name of the connection to be inserted.
     * @param deploymentId The ID of the deployment associated with the connection.
     * @param type         A numeric value associated with the connection.
     */
    void insertPortalConnection(String systemId, String deploymentId, long type);

    /**
     * Deletes a portal connection based on the provided name.
     *
     * @param portalUrl The name or identifier of the portal connection to be deleted.
     */
    void deletePortalConnection(String portalUrl);

    /**
     * Updates a portal connection.
     *
     * @param portalUrl The name or identifier of the portal connection to be updated.
     * @param time      A time value for the connection.
     */
    void updatePortalConnection(String portalUrl, long time);

    /**
     * Inserts a system statistic log into the system.
     */
    void insertSystemStatisticLog(long statistic1, long statistic2, long statistic3, long statistic4, long statistic5,
                                  long statistic6, long statistic7, long statistic8, long statistic9);


    /**
     * Inserts an error log entry into the system for a workflow.
     *
     * @param workflowErrorData The data structure containing the details of the workflow error that needs to be logged.
     */
    void insertWorkflowErrorData(WorkflowErrorData workflowErrorData);


    /**
     * Retrieves the count of workflow errors.
     *
     * @return The total count of workflow errors as a long.
     */
    long getWorkflowErrorCount();


    /**
     * Retrieves a list of workflow error data entries from the database.
     *
     * @return A List of WorkflowErrorData objects representing the error data entries.
     */
    List<WorkflowErrorData> getWorkflowErrorData();


    /**
     * Deletes an error entry based on the provided log ID.
     *
     * @param logId The ID of the log entry to be deleted.
     * @return The number of entries deleted.
     */
    int deleteError(long logId);


    /**
     * Deletes an error entry based on the provided log ID and UID.
     *
     * @param logId The ID of the log entry to be deleted.
     * @param uid   The unique identifier for the error entry.
     * @return The number of entries deleted.
     */
    int deleteError(long logId, String uid);


    /**
     * Deletes waiting entries matched by the given long value and returns an int result.
     */
    int deleteWaiting(long errorCode);

    /**
     * Same as the overload above, with uid as an additional argument.
     */
    int deleteWaiting(long errorCode, String uid);


    /**
     * Deletes a user from the system.
     *
     * @param name       The name of the user to be deleted.
     * @param deleteUser A boolean flag indicating whether to delete the user completely.
     * @return True if the deletion was successful, otherwise false.
     */
    boolean deleteUser(String name, boolean deleteUser);

    /**
     * Updates the name of a workflow in the system.
     *
     * @param oldName The current name of the workflow.
     * @param newName The new name to be assigned to the workflow.
     */
    void updateWorkflowName(String oldName, String newName);

    /**
     * Deletes a process from the system.
     *
     * @param processId    The ID of the process to be deleted.
     * @param name         A numeric value identifying the process.
     * @param version      The version of the process to be deleted.
     * @param deploymentId The deployment ID associated with the process.
     * @return An integer indicating the result of the deletion operation.
     */
    int deleteProcess(long processId, long name, String version, String deploymentId);

    /**
     * Deletes an entity from the system based on the provided ID.
     *
     * @param entityId The ID of the entity to be deleted.
     * @return The result of the deletion as a long.
     */
    long delete(String entityId);

    /**
     * Inserts key management details into the system.
     */
    void insertKeyManager( String certificate, String certName, String certPath, String keyStoreType, String keyStorePath, KeystoreDetails keystoreDetails, String alias );

    /**
     * EDI user metadata is inserted, updated and read per user name by these three methods.
     */
    void insertEDIUserMetadata(EDIUserMetadata metadata);

    void updateEDIUserMetadata(EDIUserMetadata metadata);

    /**
     * Returns every metadata entry stored for the user name as a List.
     */
    List<EDIUserMetadata> getEDIUserMetadata(String userName);

    /**
     * Deletes a key entry from the key management system.
     *
     * @param keyStoreName The keystore name related to the key entry to be deleted.
     */
    void deleteKeyManager(String keyStoreName);

    /**
     * Updates the process log data in the database,
     * also see {@link com.velnonex.ibis.server.data.logging.LoggingTaskUpdateProcessId}
     */
    void updateProcessId(LoggingTaskUpdateProcessId newProcId, boolean update);

    /**
     * Updates the process data of the system log in the database,
     * also see {@link com.velnonex.ibis.server.data.logging.LoggingTaskUpdateProcessIdSystemLog}
     */
    void updateProcessIdSystemLog(LoggingTaskUpdateProcessIdSystemLog newProcId, boolean update);

    /**
     * Updates the key manager information in the system.
     */
    void updateKeyManager(String passphrase,String password , long status, String location , String statusPath );

    /**
     * Deletes all retries from the system.
     *
     * @return The number of entities deleted.
     */
    long deleteAllRetry();

    /**
     * Deletes retries.
     *
     * @return The number of retries deleted.
     */
    int deleteRetry(long timestamp, String typeOfretries);


    /**
     * Retrieves the log response.
     *
     * @return The log response as a String.
     */
    String getLogResponse(String remoteModulName, String isNameChanged, String hasPartitionData) throws VelnonexException;

    /**
     * Retrieves distinct log columns.
     *
     * @return A HashMap containing distinct log columns and their corresponding values.
     * @throws VelnonexException If an error occurs while retrieving the log columns.
     */
    HashMap<String, Integer> getDistinctLogColumns(String moduleName, String columnName) throws VelnonexException;

    /**
     * Retrieves a list of distinct operations associated with the audit log.
     *
     * @return An ArrayList of Strings representing the distinct operations found in the audit log.
     * @throws VelnonexException If an error occurs while retrieving the log operations.
     */
    ArrayList<String> getDistinctOperationsAuditLog() throws VelnonexException;

    /**
     * Retrieves a list of distinct property descriptions associated with the key log.
     *
     * @return An ArrayList of Strings representing the distinct property descriptions found in the key log.
     * @throws VelnonexException If an error occurs while retrieving the property descriptions.
     */
    ArrayList<String> getDistinctPropertyDescKeyLog() throws VelnonexException;

    /**
     * Retrieves the details of a specific workflow log entry.
     *
     * @return A String representing the details of the specified workflow log entry.
     * @throws VelnonexException If an error occurs while retrieving the workflow log details.
     */
    String getWorkflowLogDetails(String moduleName, String logKey, String workflowId) throws VelnonexException;

    /**
     * Updates waiting entries identified by workflow name, process id and node name.
     */
    void updateWaiting(String workflowName, long processId, String nodeName);

    /**
     * Deletes a processing entry from the database.
     *
     * @param statusIds The identifier of the entry to be deleted.
     * @return An integer indicating the result of the deletion operation.
     */
    int deleteProcessing(long statusIds);

    /**
     * Deletes waiting entries associated with a given module name.
     *
     * @return An integer indicating the result of the deletion operation.
     */
    int deleteWaitingModuleName(long executionTime, String engineName);

    /**
     * this method is used for shutting down all connections to Database from the Cache
     */
    void closeConnections();

    /**
     * returns the ColumnNames of a table
     *
     * @param table
     * @return
     * @throws VelnonexException
     */
    Vector<String> getColumnNames(String table) throws VelnonexException;

    /**
     * Retrieves all log table names.
     *
     * @return A Set containing the names of the log tables.
     */
    Set<String> getIBISLogTableNames();


    /**
     * Retrieves table names.
     *
     * @return A Vector containing the table names.
     * @throws VelnonexException If an error occurs while retrieving the table names.
     */
    Vector<String> getTableNames(boolean logData) throws VelnonexException;

    /**
     * Retrieves a database connection.
     */
    Connection getConnection() throws VelnonexException;

    /**
     * Updates a specific remote connection.
     */
    String updateConnection(String systemId, String errorMessage);


    /**
     * Updates an existing connection entry in the connection log.
     */
    void updateConnectionLogForVelnonexInstance(String systemId, String errorMessage, String from, String to, long logTimestamp);

    void updateConnectionVersion(String moduleName, String version);

    void deleteRemoteISConnection(String remoteConnectionName);

    /**
     * Returns the names of the modules considered inactive as a Set, so each name appears at most
     * once.
     */
    Set<String> getInactiveModules();

    /**
     * Raw ArrayList, so callers must cast the elements.
     */
    ArrayList getFileNames(long logId);

    /**
     * Retrieves queue log data associated with a specific log ID.
     */
    Vector<QueueData> getQueueLogData(long logData);

    /**
     * Retrieves queue log data associated with a specific log ID.
     */
    Vector<QueueData> getQueueLogData(long logData, long logDataId, String workflowName, String instanceId);

    /**
     * Overload that selects queue log data by workflow name alone.
     */
    Vector<QueueData> getQueueLogData(String workflowName);


    /**
     * Retrieves queue log data based on the provided log data and log data ID.
     */
    Vector<QueueData> getQueueLogData(long logData, int logDataId);


    /**
     * Retrieves queue log data based on a specific file name.
     */
    Vector<QueueData> getQueueLogDataByFileName(String fileName);

    /**
     * Retrieves queue log data associated with a specific owner.
     */
    Vector<QueueData> getQueueLogDataByOwner(String owner);


    /**
     * Retrieves queue log data based on a specific filter string.
     */
    ArrayList<QueueData> getQueueLogDataByFilter(String where) throws VelnonexException;

    /**
     * Returns whether a system log row exists for the given id.
     */
    boolean checkSystemLogIfExists(long systemId);

    /**
     * Returns key manager rows as KeyData, with the flag passed through to the implementation.
     */
    Vector<KeyData> getKeyManagerData( boolean b);



    /**
     * Rows come back as untyped Object arrays, so callers must know the element order and cast
     * each element.
     */
    Vector<Object[]> getExpiringKeys(long timeMillis);


    void deleteAllRows();

    /**
     * Takes the time as a String, not a long like most time arguments here.
     */
    int deleteRowsFromQueueManager(String systemId, String remoteConnectionName, String time) throws VelnonexException;


    void setUserDefinedColumns();

    /**
     * Accessors for the logs database configuration and the size limits used for block inserts and
     * the queue log.
     */
    LogsDBConfiguration getLogsDBConfig();

    int getBlockInsertSize();

    int getQueueLogMaxSize();

    String getErrorMessage(String propertyName);


    /**
     * Returns nothing, so any result can reach the caller only through the given map.
     */
    void getQueueLogData(HashMap<String, Vector<QueueData>> logData);

    /**
     * Declares SQLException as well as VelnonexException, so callers must handle both.
     */
    Set<String> getWorkflowsInQueue() throws VelnonexException, SQLException;


    /**
     * Implementations that do not override this report no scheduler data.
     */
    default ArrayList<SchedulerData> getSchedulerManagerData()
    {
        // Returns a new list on each call, so a caller can modify it without affecting other
        // callers.
        return new ArrayList<>();
    }

    /**
     * Both filter queries take a RuntimeDataListFilter and return Sets, so results carry no
     * duplicates.
     */
    Set<String> getOwnerOfWorkflowsInQueue(RuntimeDataListFilter filter) throws VelnonexException;


    Set<Long> getProcessIdsOfWorkflowsInQueueLog(RuntimeDataListFilter filter) throws VelnonexException;

    /**
     * Counts errors for one workflow and process id.
     */
    long getErrorsCount(String workflowName, long processId);

    long getWaitsCount(String workflowName, long processId);

    /**
     * Counts waits by process id alone, without a workflow name.
     */
    long getWaitsCount(long processId);


    /**
     * Stores the given tags for one process id; failures surface as VelnonexException.
     */
    void updateTags(long processId, String tags) throws VelnonexException;

    void updateWorkflowOrModuleNameInWFCStack(String workflowName, String oldModuleName, String newModuleName, String errorCode, WorkflowData newData);

    /**
     * Returns an int result for the entries removed for the given name.
     */
    int deleteVelnonexWorkflowEntries(String velnonexName);

    void deleteAllVelnonexWorkflows();

    void updateUserInMonitoring(String name, String userName);

    void updateDeletedUserOrGroupInLogsDatabase(String name, String propertyName);

    void deleteAllKeyManager();

    void logCrashedSynchronousWorkflows();

    /**
     * Returns a boolean result and declares VelnonexException.
     */
    boolean emptyUserData(String userName, String propertyName) throws VelnonexException;

    boolean emptyTable(String table);

    void dropLogIndizes() throws VelnonexException;

    /**
     * The flag disableIndices is passed with the table name to the implementation.
     */
    void createLogTables(String table, boolean disableIndices);


    /**
     * this method checks if the database is accessible
     *
     * @throws RuntimeException
     */
    void checkDatabaseAccess() throws RuntimeException;

    /**
     * Two overloads delete waiting entries by node name, given either as a NodeName or as a plain
     * String.
     */
    void deleteWaitingWithNodeName(NodeName nodeIdName);

    void deleteWaitingWithNodeName(String nodeName);


    /**
     * The overload without arguments and the one at the end taking a module name both refresh the
     * cached log table names.
     */
    void updateLogsTableNameInDBCache() throws VelnonexException;

    /**
     * Despite the parameter name, the middle argument is passed as a String like the others.
     */
    int deleteRowsFromQueueManagerWithStatus(String owner, String bpmnStringXML, String workFlowfileName) throws VelnonexException;


    void alterLogTables(String uid, boolean lock);

    void insertConnections(String connect, String header, long contentLength, String url);

    void deletePortalConnectionFromConManager();

    /**
     * Despite its name, this returns a boolean, not a count.
     */
    boolean getCountOfVelnonexConnections( String moduleName);

    /**
     * Despite its name, this also returns a boolean, not a count.
     */
    boolean getCountOfVelnonexPortalOrProcessConnection(String moduleName);

    /**
     * The field argument is passed through to the implementation next to the connection details.
     */
    void updateVelnonexPortalOrProcessConnection(String moduleName, String url, long timestamp, String message, String field);

    void deleteConnectionFromConManager(String remoteConnectionName);

    void updateVelnonexConnection(String moduleName, String url, long timestamp, String field);

    /**
     * Overload of getTableNames that takes a module name instead of the boolean flag.
     */
    Vector<String> getTableNames(String moduleName) throws VelnonexException;


    void updateLogsTableNameInDBCache(String moduleName) throws VelnonexException;


}
