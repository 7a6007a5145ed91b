/*
 * Keeps the suspend cache, the logs tables and the scheduler's view of workflow transactions in
 * step, through one shared instance. Snapshots of live transactions held by IBISSchedulerThread
 * are copied into the execution data facade. A main entry is keyed by process id alone, and each
 * wait entry by process id, module name/id and input file name. Deleting a suspended process
 * removes its cache entries together with the stored message stream and variables addressed by
 * each suspend file path. Restarting or deleting crashed jobs runs a prepare phase and, for
 * restarts, a restart phase on the caller's thread, then hands cleanup to a background thread.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.server.data.RestartTransaction;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.execution.LogTransactionData;
import com.velnonex.ibis.server.log.IBISGenericLogsDAO;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Declares no instance fields, so the single instance carries no per-call state and every
 * operation works on shared components such as the scheduler thread, the controller and the data
 * facade.
 */
public class IBISTransactionManager {
    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISTransactionManager.class);

    public static final String XPATH_WAITING_QUERY_STRING_FOR_RESTART="/is_trx/wait";

    /**
     * single client instance
     */
    private static final IBISTransactionManager c_IBISTransactionManager = new IBISTransactionManager();

    /**
     * returns single client instance
     *
     * @return
     */
    public static IBISTransactionManager getInstance() {
        // The instance is created during class initialization, so the JVM guarantees it exists
        // once before any caller can obtain it.
        return c_IBISTransactionManager;
    }

    /**
     * hide constructor
     */
    private IBISTransactionManager() {
        if(Tracer.isDebugEnabled())Tracer.debug("IBISTransactionManager()");
    }

    /**
     * get transaction data entry from suspended cache
     *
     * @param processId
     * @return
     */
    public TransactionData getSuspendedTransactionData(String processId) {
        if(Tracer.isDebugEnabled())Tracer.debug("getSuspendedTransactionData: processId = " + processId);
        try {
            // Looks up only the main suspended entry keyed by process id; wait entries of the same
            // process use a different key type and are not found here.
            return getExecutionDataFacade().getSuspendTransactionData(new SuspendTransactionDataKey(processId));
        } catch (IOException e) {
            Tracer.error("getSuspendedTransactionData(): can not retrieve transaction data for process id=" + processId, e);
            // An unreadable entry is logged and reported as null, the same as a missing one, so
            // deleteTransactionSuspended then falls back to deleting from the queue.
            return null;
        }
    }

    /**
     * update transaction data entry in suspend cache
     *
     * the current parameter transactionData variable is used
     * as source for the suspended cache update
     *
     * @param processId
     * @param transactionData
     */
    public void updateSuspendedTransactionData(String processId, TransactionData transactionData) {
        if(Tracer.isDebugEnabled())Tracer.debug("updateSuspendedTransactionData: processId = " + processId + ", transactionData = " + transactionData);
        // Wrapping the id in a plain SuspendTransactionDataKey addresses the main suspended entry;
        // wait entries must go through updateWaitSuspendedTransactionData.
        updateSuspendedTransactionData(new SuspendTransactionDataKey(processId), transactionData);
    }

    /**
     * update transaction data entry in suspend cache for wait suspended transactions
     *
     * @param processId
     * @param transactionData
     * @see #updateSuspendedTransactionData(String, TransactionData)
     */
    public void updateWaitSuspendedTransactionData(String processId, TransactionData transactionData) {
        if(Tracer.isDebugEnabled())Tracer.debug("updateWaitSuspendedTransactionData: processId = " + processId + ", transactionData = " + transactionData);
        // transactionData must be non-null because its module name/id and input file name are read
        // to build the key, which lets one process own several wait entries, one per module and
        // input file.
        updateSuspendedTransactionData(new SuspendWaitTransactionDataKey(processId, transactionData.getCurrentModuleNameAndId(), transactionData.getCurrentModuleInputFileName()), transactionData);
    }

    /**
     * update suspended cache
     *
     * @param suspendTransactionDataKey key to identify a suspended tx
     * @param transactionData
     */
    private void updateSuspendedTransactionData(SuspendTransactionDataKey suspendTransactionDataKey, TransactionData transactionData) {
        if(Tracer.isDebugEnabled())Tracer.debug("updateSuspendedTransactionData: suspendCacheKey = " + suspendTransactionDataKey + ", transactionData = " + transactionData);
        try {
            // An IOException is only logged; callers get no signal that the cache was not updated.
            getExecutionDataFacade().setSuspendTransactionData(suspendTransactionDataKey, transactionData);
        } catch (IOException e) {
            Tracer.error("updateSuspendedTransactionData(): can not update transaction data for suspendCacheKey=" + suspendTransactionDataKey, e);
        }
    }

    /**
     * get all suspended wait transaction data entries with key for a given process id
     *
     * @param processId
     * @return
     */
    public Map<SuspendWaitTransactionDataKey,TransactionData> getSuspendedWaitTransactionDataList(String processId) {
        Tracer.debugf("getSuspendedWaitTransactionDataList: processId = %s", processId);
        // The returned map is used as-is, and its size is read straight away, so the facade must
        // hand back a map even when the process has no wait entries.
        Map<SuspendWaitTransactionDataKey, TransactionData> map = getExecutionDataFacade().getSuspendWaitTransactionDataForProcessId(processId) ;
        if(Tracer.isDebugEnabled())Tracer.debug("getSuspendedWaitTransactionDataList: map.size = " + map.size());
        return map;
    }

    private ExecutionDataFacade getExecutionDataFacade() {
        // The facade is fetched from the registry on every call rather than cached, so each
        // operation uses whatever DataFacade the registry currently holds.
        DataFacade dataFacade = ServerComponentRegistry.getInstance().getDataFacade();
        return dataFacade.getExecutionDataFacade();
    }

    /**
     * fill running process table
     */
    public void fillRunningProcesses() {
        if(Tracer.isDebugEnabled())Tracer.debug("fillRunningProcesses:");
        // clean up processing and queued in logs
        String query = IBISGenericLogsDAO.DELETE_ALL_PROCESSING_QUEUED_AND_SUSPENDED;
        // All processing, queued and suspended rows are cleared before the tables are refilled, so
        // repeated calls rebuild the rows rather than add to them.
        IBISController.getInstance().getLoggerInstance().logsDAO.delete(query);
        // fill running processes table
        IBISCore.getAACJobDataFacade().fillRunningProcesses();
        // Suspended entries are written with isSuspended=true, which sends them to the suspend
        // table instead of the processing table.
        for (TransactionData ta : getExecutionDataFacade().getAllSuspendTransactionDataList()) {
            insertTransaction(ta, true);
        }
    }

    /**
     * fill running table with threads which are running inside IBIS server
     *
     * @return
     */
    public int fillRunningProcessIntern() {
        if(Tracer.isDebugEnabled())Tracer.debug("fillRunningProcessIntern:");
        int counter = 0;
        // The counter grows for each element handed to insertTransaction, even when that call
        // skips it for null data or an unknown workflow. With 3 scheduler entries and 2 scheduled
        // processes the result is 5, though fewer rows may be written.
        for (TransactionData data : IBISSchedulerThread.getAllTransactionData()) {
            insertTransaction(data, false);
            counter++;
        }
        // Each element of the enumeration is cast to TransactionData, so the collection must hold
        // only that type.
        Enumeration en = IBISCore.myRunningScheduledProcesses.elements();
        while (en.hasMoreElements()) {
            insertTransaction((TransactionData) en.nextElement(), false);
            counter++;
        }
        if(Tracer.isDebugEnabled())Tracer.debug("fillRunningProcessIntern: counter = " + counter);
        return counter;
    }

    /**
     * delete given process in queued or suspended, depends on current state of the transaction in suspended cache
     * @param processId
     * @param workflowDirName
     * @param deleteWaitingSuspendData   if true then also all wait transactions of this process are deleted too
     */
    public void deleteTransactionSuspended(String workflowName, String processId, String workflowDirName, boolean deleteWaitingSuspendData) {
        if(Tracer.isDebugEnabled())Tracer.debug("deleteTransactionSuspended(...)");
        TransactionData taData = getSuspendedTransactionData(processId);
        if (taData != null) {
            // workflowDirName is joined without adding a separator, so it must already end in one.
            // Given "/wf/orders/" and an input file "/tmp/in/msg1.xml", the path is
            // "/wf/orders/suspend/msg1.xml".
            String suspendWorkDir = workflowDirName + "suspend" + File.separator;
            List<String> fileList = new ArrayList<String>(1);
            fileList.add(suspendWorkDir + getFileNameFromPath(taData.getCurrentModuleInputFileName()));
            // The message stream and variables for that path are removed before the cache entry
            // itself, and both go through deleteSuspendedTmpFiles.
            deleteSuspendedTmpFiles(fileList);
            getExecutionDataFacade().removeSuspendTransactionData(new SuspendTransactionDataKey(processId));
        } else {
            if(Tracer.isDebugEnabled())Tracer.debug("deleteTransactionSuspended: suspended transaction data not found, try in queue");
            // No main suspended entry means the process is treated as still queued, and it is
            // removed from the scheduler queue instead.
            IBISController.getInstance().getSchedulerInstance().deleteQueued(workflowName, processId, 0L);
        }
        // remove all wait suspend data too
        if (deleteWaitingSuspendData) {
            // Wait entries are handled whether or not a main entry was found, so they are also
            // removed for a process that was only queued.
            Map<SuspendWaitTransactionDataKey, TransactionData> waitTransactionDataMap = getSuspendedWaitTransactionDataList(processId);
            if (!waitTransactionDataMap.isEmpty()) {
                List<String> suspendTransactionFiles = new ArrayList<String>(waitTransactionDataMap.size());
                String suspendWorkDir = workflowDirName + "suspend" + File.separator;
                Set<Map.Entry<SuspendWaitTransactionDataKey, TransactionData>> entries = waitTransactionDataMap.entrySet();
                for (Map.Entry<SuspendWaitTransactionDataKey, TransactionData> entry : entries) {
                    // Each wait entry is removed from the cache as the loop reaches it, while its
                    // file path is only collected. The stored streams and variables are deleted
                    // afterwards in one batch.
                    getExecutionDataFacade().removeSuspendTransactionData(entry.getKey());
                    TransactionData waitTransaction = entry.getValue();
                    suspendTransactionFiles.add(suspendWorkDir + getFileNameFromPath(waitTransaction.getCurrentModuleInputFileName()));
                    Tracer.debugf("deleteTransactionSuspended: process suspended data, found wait file=%s", waitTransaction.getCurrentModuleInputFileName());
                }
                deleteSuspendedTmpFiles(suspendTransactionFiles);
            }
        }
    }

    /**
     * delete tmp files for a list of transaction data which are currently suspended or suspended wait
     * @param transactionFileList  expects the list of absolute file names (including dir)
     */
    public void deleteSuspendedTmpFiles(List<String> transactionFileList) {
        if (Tracer.isDebugEnabled()) Tracer.debug("deleteSuspendedTmpFiles: transactionFileList = " + transactionFileList);
        // A null or empty list returns at once without touching the data facade.
        if (transactionFileList == null || transactionFileList.isEmpty()) return;
        for (String fileName : transactionFileList) {
            // The same absolute path keys two separate stores, the suspended message stream and
            // the suspended variables, and both are removed for every path.
            SuspendMessageKey key = new SuspendMessageKey(fileName);
            Tracer.debugf("deleteSuspendedTmpFiles(): key=%s", key);
            getExecutionDataFacade().removeSuspendTransactionDataInputStream(key);
            SuspendVariablesKey varKey = new SuspendVariablesKey(fileName);
            Tracer.debugf("deleteSuspendedTmpFiles(): varKey=%s", varKey);
            getExecutionDataFacade().removeSuspendTransactionVariables(varKey);
        }
    }

    /**
     * delete entries in suspend cache
     * @param waitTransactionDataList
     */
    public void deleteSuspendedWaitTransactionDataEntries(List<TransactionData> waitTransactionDataList) {
        Tracer.debug("deleteSuspendedWaitTransactionDataEntries");
        // A null list is ignored, but a null element inside it would fail when its key is read.
        if (waitTransactionDataList == null) return;
        for (TransactionData taData : waitTransactionDataList) {
            // The factory builds the cache key from the transaction's own stored key, so this
            // method needs no process id or module details to remove the entry.
            SuspendTransactionDataKey suspendWaitTransactionDataKey = SuspendWaitTransactionDataKey.createSuspendTxOrWaitTxDataKey(taData.getKey());
            getExecutionDataFacade().removeSuspendTransactionData(suspendWaitTransactionDataKey);
        }
    }

    /**
     * Only File.separator is used to split, so on a platform whose separator is a backslash a path
     * written with '/' is returned whole.
     */
    private String getFileNameFromPath(String currentFileName) {
        if (currentFileName.contains(File.separator)) {
            int index = currentFileName.lastIndexOf(File.separator);
            // Keeps the text after the last separator: "a/b/c.xml" gives "c.xml", and a path that
            // ends in a separator gives an empty string.
            return currentFileName.substring(index + 1, currentFileName.length());
        }
        return currentFileName;
    }

    /**
     * save the current transaction data and its wait transaction data in the suspend cache
     * @param workflowName
     * @param processId
     */
    public void logTransactionSuspended(String workflowName, String processId) {
        if(Tracer.isDebugEnabled())Tracer.debug("logTransactionSuspended: workflowName = " + workflowName + ", processId = " + processId);
        // search for transaction data
        for (TransactionData data : IBISSchedulerThread.getTransactionData(processId)) {
            Tracer.debugf("logTransactionSuspended: processId=%s found", processId);
            if (data.getWorkflowName().equals(workflowName)) {
                Tracer.debugf("logTransactionSuspended: found data = %s", data);
                // The result of copy() is cached rather than the object the scheduler keeps
                // working on.
                updateSuspendedTransactionData(processId, data.copy());
                Tracer.debugf("logTransactionSuspended: break after added tx=%s", data);
                break;
            } else {
                Tracer.debugf("logTransactionSuspended: workflowName=%s not found", workflowName);
            }
        }
        // update all wait suspended transaction data entries with key
        for (TransactionData taData : IBISSchedulerThread.getWaitTransactionData(processId)) {
            updateSuspendedTransactionData(new SuspendWaitTransactionDataKey(processId, taData.getCurrentModuleNameAndId(), taData.getCurrentModuleInputFileName()), taData.copy());
        }
    }

    /**
     * used to log transaction data in waiting core module
     *
     * @param workflowName
     * @param processId
     * @param inputModuleName
     * @param currentModuleNameAndIdList
     * @param currentModuleInputFileNameList
     * @param timeProcessStart
     * @param isSynchronCall
     * @param globalProcessId
     * @param logTransactionData
     * @param workflowSystemProperties
     * @param tagName
     * @param wThreadName
     * @param workflowTransactionActive
     * @param isTmpFilesAndWFVarsInMemory
     */
    public void logTransactionWaitingStep(String workflowName, String processId, String inputModuleName, Vector<String> currentModuleNameAndIdList, Vector<String> currentModuleInputFileNameList, String timeProcessStart, String isSynchronCall, String globalProcessId,
                                          LogTransactionData logTransactionData, IBISPropertyHandler workflowSystemProperties, String tagName, String wThreadName, boolean workflowTransactionActive, boolean isTmpFilesAndWFVarsInMemory) {
        // Only forwards to the scheduler thread, which owns the transaction bookkeeping for
        // waiting steps.
        IBISSchedulerThread.logTransactionWaitingStep(workflowName, processId, inputModuleName, currentModuleNameAndIdList, currentModuleInputFileNameList, timeProcessStart, isSynchronCall, globalProcessId,
                logTransactionData, workflowSystemProperties, tagName, wThreadName, workflowTransactionActive, isTmpFilesAndWFVarsInMemory);
    }

    /**
     * set process stop flag
     *
     * @param processId
     */
    public void stopProcess(String processId) {
        // Only marks the process as stopped in the scheduler thread; nothing here interrupts or
        // waits for the running work.
        IBISSchedulerThread.setProcessStopped(processId, true);
    }

    /**
     * used to log transaction data in core module step
     *
     * @param workflowName
     * @param processId
     * @param inputModuleName
     * @param currentModuleNameAndId
     * @param currentModuleInputFileName
     * @param timeProcessStart
     * @param isSynchronCall
     * @param globalProcessId
     * @param ignoreServerShutdown
     * @param logTransactionData
     * @param workflowSystemProperties
     * @param tagName
     * @param wThreadName
     * @param workflowTransactionActive
     * @param pluginName
     * @param isTmpFilesAndWFVarsInMemory
     */
    public void logTransactionStep(String workflowName, String processId, String inputModuleName, String currentModuleNameAndId, String currentModuleInputFileName,
                                   String timeProcessStart, String isSynchronCall, String globalProcessId, boolean ignoreServerShutdown,
                                   LogTransactionData logTransactionData, IBISPropertyHandler workflowSystemProperties, String tagName, String wThreadName, boolean workflowTransactionActive, String pluginName, boolean isTmpFilesAndWFVarsInMemory) {
        // Steps whose id begins with a switch- or while-loop begin marker are not logged. The test
        // is a prefix match, and currentModuleNameAndId must be non-null.
        if (currentModuleNameAndId.startsWith("SwitchLoop@@@Begin") || currentModuleNameAndId.startsWith("WhileLoop@@@Begin")) {
            Tracer.debug("logTransactionStep: ignore switch/while begin");
        } else {
            IBISSchedulerThread.logTransactionStep(workflowName, processId, inputModuleName, currentModuleNameAndId, currentModuleInputFileName, timeProcessStart, isSynchronCall, globalProcessId, ignoreServerShutdown,
                    logTransactionData, workflowSystemProperties, tagName, wThreadName, workflowTransactionActive, pluginName, isTmpFilesAndWFVarsInMemory);
        }
    }

    /**
     * insert given transaction into ibisprocessing/ibissuspend
     *
     *
     * @param data
     * @param isSuspended
     */
    private static void insertTransaction(TransactionData data, boolean isSuspended) {
        // Null data is skipped rather than treated as an error, which lets
        // fillRunningProcessIntern pass scheduler results through without checking them first.
        if (data == null) {
            Tracer.debug("insertTransaction: data=null ...");
            return;
        }
        String workflowName = data.getWorkflowName();
        if(Tracer.isDebugEnabled())Tracer.debug("insertTransaction: workflowName=" + workflowName + ", isSuspended=" + isSuspended);
        WorkflowData workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowName);
        // A workflow unknown to the engine produces no row, and this is only noted at debug level.
        // The user stored with each row comes from the workflow definition, not from the
        // transaction.
        if (workflowData != null) {
            String user = workflowData.getUser();
            if (!isSuspended) {
                IBISController.getInstance().getLoggerInstance().logsDAO.insertProcessing(data, user);
            } else {
                // Suspended rows are written from individual fields of the transaction, while
                // processing rows receive the whole TransactionData object.
                IBISController.getInstance().getLoggerInstance().logsDAO.insertSuspend(data.getGlobalProcessId(),
                                                                                  data.getProcessIdAsLong(),
                                                                                  workflowName,
                                                                                  data.getModuleNameAndId(),
                                                                                  data.getTagName(),
                                                                                  data.getStartTime(),
                                                                                  data.getFileName(),
                                                                                  data.getFileSize(),
                                                                                  user,
                                                                                  data.getUserDefinedColumnPH());
            }
        } else {
            if(Tracer.isDebugEnabled())Tracer.debug("insertTransaction: workflowData not found for workflow=" + workflowName);
        }
    }

    /**
     * restart list of transactions
     * also log synchronous workflow for crashed transactions
     * @param transactionList
     */
    public void restartCrashedJobs(Collection<RestartTransaction> transactionList) {
        // The phases run strictly in sequence over the whole collection: every transaction is
        // prepared before any is restarted. A transaction whose prepare failed is still offered to
        // restart.
        prepareTransactions(transactionList);
        startTransactions(transactionList);
        cleanupTransactions(transactionList);
    }

    /**
     * delete list of transactions
     * @param transactionList
     */
    public void deleteCrashedJobs(Collection<RestartTransaction> transactionList) {
         // Deleting shares the cleanup phase with restarting but uses prepareForCleanUp instead of
         // prepare and never calls restart.
         prepareForDeleteTransactions(transactionList);
         cleanupTransactions(transactionList);
    }

    /**
     * run prepare phase for delete
     * @param restartTransactions
     */
    private void prepareForDeleteTransactions(Collection<RestartTransaction> restartTransactions) {
         if (Tracer.isDebugEnabled()) Tracer.debug("prepareForDeleteTransactions: deleteRestartTransactions.size = " + restartTransactions.size());
         for (RestartTransaction restartTransaction : restartTransactions) {
             try {
                 // An exception is logged per transaction so that one bad entry does not stop the
                 // rest from being prepared.
                 restartTransaction.prepareForCleanUp();
             } catch (Exception ex) {
                 Tracer.error("Initialization of the following transaction failed: " + restartTransaction, ex);
             }
         }
     }

    /**
     * run prepare phase
     * @param restartTransactions
     */
    private void prepareTransactions(Collection<RestartTransaction> restartTransactions) {
         if (Tracer.isDebugEnabled()) Tracer.debug("prepareTransactions: restartTransactions.size = " + restartTransactions.size());
         for (RestartTransaction restartTransaction : restartTransactions) {
             try {
                 restartTransaction.prepare();
             } catch (Exception ex) {
                 Tracer.error("Initialization of the following transaction failed: " + restartTransaction, ex);
             }
         }
     }

    /**
     * Start list of transactions
     *
     * @param restartTransactions
     */
    private void startTransactions(Collection<RestartTransaction> restartTransactions) {
        if(Tracer.isDebugEnabled())Tracer.debug("startTransactions: restartTransactions.size = " + restartTransactions.size());
        for (RestartTransaction restartTransaction : restartTransactions) {
            try {
                restartTransaction.restart();
            } catch (Exception ex) {
                Tracer.error("Restart of the following transaction failed: " + restartTransaction, ex);
            }
        }
        // Runs once after all restart attempts, whether or not any of them succeeded.
        IBISController.getInstance().getLoggerInstance().logsDAO.logCrashedSynchronousWorkflows();
    }

    /**
     * cleanup of transactions
     * starts up a new thread running a CleanupWorker
     * to remove transaction data in suspend phase
     * @param restartTransactions remove additional data for transactions in here
     */
    private void cleanupTransactions(Collection<RestartTransaction> restartTransactions) {
        // A new thread is started on each call and the method returns without waiting, so the
        // caller's collection is read later by the worker and should not be changed afterwards.
        Thread cleanupWorker = new Thread(new RestartCleanupWorker(restartTransactions));
        Tracer.debug("cleanupTransactions: set up RestartCleanupWorker");
        cleanupWorker.start();
    }

    private static class RestartCleanupWorker implements Runnable {

        /**
         * Holds the caller's collection itself, not a copy of it.
         */
        Collection<RestartTransaction> restartedTransactions;

        public RestartCleanupWorker(Collection<RestartTransaction> restartTransactions) {
            this.restartedTransactions = restartTransactions;
        }

        @Override
        public void run() {
            if (Tracer.isDebugEnabled()) Tracer.debug("RestartCleanupWorker: restartTransactions.size = " + restartedTransactions.size());
            for (RestartTransaction restartTransaction : restartedTransactions) {
                try {
                    // Each cleanup failure is caught and logged, so the remaining transactions in
                    // the collection are still cleaned up.
                    restartTransaction.cleanup();
                } catch (Exception ex) {
                    Tracer.error("RestartCleanupWorker: Cleanup  of the following transaction failed: " + restartTransaction, ex);
                }
            }
        }
    }

    public int getRunningSize() {
        // The count comes from the scheduler thread and does not include scheduled processes
        // counted by fillRunningProcessIntern.
        return IBISSchedulerThread.getTransactionRunningSize();
    }
}
