package com.velnonex.ibis.server.datafacade;

import com.velnonex.ibis.server.SuspendMessageKey;
import com.velnonex.ibis.server.SuspendTransactionDataKey;
import com.velnonex.ibis.server.SuspendVariablesKey;
import com.velnonex.ibis.server.SuspendWaitTransactionDataKey;
import com.velnonex.ibis.server.cache.CacheKeyFilter;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.data.RestartTransaction;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPathFilter;
import com.velnonex.ibis.server.datafacade.binarystore.distributed.BackupNodeProvider;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.dom4j.Document;

/**
 * The ExecutionDataFacade is responsible for dealing with workflow executions, transactions and data related to those.
 * <p>
 * It provides {@link InputStream}s from or {@link OutputStream}s to input/output locations during these executions
 * as well as execution/transaction information and variables that will be used/changed while the workflow is executed.
 */
public interface ExecutionDataFacade {

  /**
   * Returns binary store backup node provider which is responsible for creating backups and backup cluster
   * and computation of an unused backup node for a given node.
   *
   * @return instance of {@link BackupNodeProvider}
   */
  BackupNodeProvider getBackupNodeProvider();

  // IBIS WORKFLOW EXECUTION

  /**
   * Returns a buffered {@link InputStream } from the ExecutionDataFacade.
   * @param key
   * @return
   */
  InputStream getWFExecutionInputStream(final String key) throws IOException;

  /**
   * Removes the {@link InputStream} with key 'key' associated to the workflow execution.
   * @param key key constructed from processId of a workflow execution + inputstream id
   */
  void removeWFExecutionInputStream(final String key);

  /**
   * Returns a buffered {@link InputStream} from this ExecutionDataFacade based on the provided key.
   * Data will be retrieved i.e. copied from a remote node and stored locally for faster access.
   * @param key
   * @return
   */
  InputStream getWFExecutionRemoteInputStream(final String key) throws IOException;

  /**
   * Returns a buffered {@link InputStream} from this ExecutionDataFacade based on the provided key. Input Stream
   * for test/watch mode from internal cache will be returned.
   *
   * @param key
   *
   * @return {@link InputStream}
   * @throws IOException
   */
  InputStream getWFExecutionTestWatchModeInputStream(final String key) throws IOException;

  /**
   * Returns the size of the file with the given key in byte.
   * @param key
   * @return
   */
  long getWFExecutionStreamSize(final String key) throws IOException;

  /**
   * Returns the size of the file with the given key in byte and checks additionally test watch mode cache for the
   * provided key.
   *
   * @param key
   *
   * @return
   * @throws IOException
   */
  long getWFExecutionTestWatchModeStreamSize(final String key) throws IOException;

  /**
   * Returns the last modified date/time in milliseconds of the specified stream.
   *
   * @param key
   * @return long
   * @throws IOException
   */
  long getWFExecutionStreamLastModified(final String key) throws IOException;

  /**
   * Returns a buffered {@link OutputStream}.
   * @param key
   * @param processId
   * @param isWorkflowExecution
   * @return
   * @throws IOException
   */
  OutputStream getWFExecutionOutputStream(final String key, final String processId,
          final boolean isWorkflowExecution) throws IOException;

  /**
   * Returns a buffered {@link OutputStream}.
   * @param key
   * @return
   * @throws IOException
   */
  OutputStream getWFExecutionOutputStreamForWorkflowStart(final String key) throws IOException;

  /**
   * Returns a buffered {@link OutputStream}.
   * @param key
   * @return
   * @throws IOException
   */
  OutputStream getWFExecutionOutputStreamForExistingKey(final String key) throws IOException;

  /**
   * Checks whether a given input Stream exists.
   * @param key
   * @return
   */
  boolean existsWFExecutionStream(final String key);

  /**
   * Checks whether a given input Stream exists stored in a remote store.
   * @param prefix
   * @return
   */
  boolean existsWFExecutionRemoteStream(final String prefix);

  /**
   * Removes the {@link InputStream} associated with workflow execution.
   * @param key
   */
  void removeWFExecutionStreamForWorkflowStart(final String key);

  /**
   * Returns the {@link IBISPropertyHandler} for a given processid.
   * @param key
   * @return
   */
  IBISPropertyHandler getWFExecutionVariables(final String key) throws IOException;

  /**
   * Removes variables from the ExecutionDataFacade with the given processid.
   * @param key key must not be null
   */
  void removeWFExecutionVariables(final String key);

  /**
   * Returns the {@link IBISPropertyHandler} for a given processid from a remote location stored in RC
   * for later usage in local RC.
   * @param key
   * @return
   */
  IBISPropertyHandler getWFExecutionRemoteVariables(final String key) throws IOException;

  /**
   * Returns the {@link IBISPropertyHandler} for a given processid.
   * @param key
   * @return
   */
  IBISPropertyHandler getWFExecutionTestWatchModeVariables(final String key) throws IOException;

  /**
   * Stores the property handler in the ExecutionDataFacade.
   * @param processId
   * @param properties the properties to serialize
   * @param overwrite whether to overwrite an existing variable set.
   */
  void setWFExecutionVariables(final String processId, final IBISPropertyHandler properties,
          final boolean overwrite) throws IOException;

  /**
   * Checks whether variables exist or not for a given process id.
   * If a remote location stored in RC is used variables will be locally available only if a workflow
   * execution requested variables for this processId.
   *
   * @param processId the processid to check whether exists or not.
   * @return if a variable set exists or not.
   */
  boolean existsWFExecutionVariables(final String processId);

  /**
   * Checks whether variables exist or not for a given process id in a remote location stored in RC.
   *
   * @param processId the processid to check whether exists or not.
   * @return if a variable set exists or not.
   */
  boolean existsWFExecutionRemoteVariables(final String processId);

  /**
   * Removes all data from the ExecutionDataFacade which can be deleted after a workflow execution was finished.
   *
   * @param processId
   * @param isTestOrWatchMode
   */
  void cleanupDataAfterWorkflowExecution(final String processId, final boolean isTestOrWatchMode);

  /**
   * Removes obsolete watch or test mode data after a workflow execution was finished.
   * @param processID
   * @param runningProcessCount
   */
  void removeObsoleteWatchOrTestModeData(final String processID, final int runningProcessCount);

  /*************** transaction data ***************/

  /**
   * Returns collection of {@link RestartTransaction} from backup store for given node.
   *
   * @param nodeName node for which list of restarted transactions should be returned
   *
   * @return {@code Collection} of {@link RestartTransaction} or empty {@code Collection} if no
   * transactions are found for given node
   */
  Collection<RestartTransaction> getTransactionsFromBackup(final NodeName nodeName);

  /**
   * Returns a {@link TransactionData} object by id.
   *
   * @param key processId + '-' + transactionNumber
   *
   * @return {@link TransactionData}
   *
   * @throws IOException
   */
  TransactionData getTransactionData(final String key) throws IOException;

  /**
   * This will delete stale transaction data of processes which are at least minimumAge old.
   *
   * @param minimumAge age of processes to remove the data for
   *
   * @throws VelnonexException
   */
  void removeStaleData(final long minimumAge) throws VelnonexException;

  /**
   * This will store the given <code>TransactionData</code> object in the data store.
   * Storing 'restart' data is only a metadata operation. The InputStream and the variables
   * have to be copied in dedicated actions.
   *
   * @param key
   * @param td
   *
   * @throws IOException
   */
  void setTransactionData(final String key, final TransactionData td) throws IOException;

  /**
   * Stores the wait data for the transaction associated with the provided processId and
   * transactionId.
   *
   * @param key    processId + '-' + transactionNumber
   * @param waitData
   *
   * @throws IOException
   */
  void setTransactionWaitData(final String key, final Document waitData) throws IOException;

  /**
   * Deletes the data associated to the given <code>TransactionData</code> object in the data store.
   *
   * @param key
   */
  void removeTransactionData(final String key);

  /**
   * Move input stream and variables for the subprocess into the store where current workflow execution, on which the subprocess is called on,
   * belongs to.
   *
   * @param persistedKeys           modified PersistedOtherExecDataFile keys of processId and stream/variables key
   * @param priorOtherExecDataKey   - processId + "-" + dataFile
   * @param currentWFExecStreamsKey - current processId + FacadeStreams.PROCESS...
   * @param isTestWatchModeData     whether the data belongs to test or watch mode
   */
  void movePersistedOtherExecDataFilesToWFExecStore(final Collection<String> persistedKeys,
          final String priorOtherExecDataKey, final String currentWFExecStreamsKey,
          final boolean isTestWatchModeData);

  /*************** suspend data ***************/

  void setSuspendTransactionData(SuspendTransactionDataKey key, TransactionData td) throws IOException;

  /**
   * Removes the suspend transaction data stored under this key. Suspend message streams and
   * suspend variables use their own key types and have their own remove methods below.
   */
  void removeSuspendTransactionData(SuspendTransactionDataKey key);

  /**
   * Returns the transaction data stored by setSuspendTransactionData under an equal key. Throws
   * IOException when reading it from the store fails.
   */
  TransactionData getSuspendTransactionData(SuspendTransactionDataKey key) throws IOException;

  /**
   * Returns a Map of all {@link SuspendWaitTransactionDataKey}s with {@link TransactionData}s that match
   * the given {@code processId}.
   *
   * @param processId
   * @return
   */
  Map<SuspendWaitTransactionDataKey, TransactionData> getSuspendWaitTransactionDataForProcessId(final String processId);

  /**
   * Returns all suspend transaction data that are stored in the store.
   * @return
   */
  List<TransactionData> getAllSuspendTransactionDataList();

  /**
   * Returns an {@link InputStream} for the provided suspend transaction data.
   *
   * @param key
   * @return
   * @throws java.io.IOException
   */
  InputStream getSuspendTransactionDataInputStream(final SuspendMessageKey key) throws IOException;

  /**
   * Returns an {@link OutputStream} for the provided suspend transaction data.
   * @param key
   * @return
   * @throws java.io.IOException
   */
  OutputStream getSuspendTransactionDataOutputStream(final SuspendMessageKey key) throws IOException;

  /**
   * Returns variables for the suspended transaction with the given key.
   * @param key
   * @return
   * @throws java.io.IOException
   */
  IBISPropertyHandler getSuspendTransactionVariables(final SuspendVariablesKey key) throws IOException;

  /**
   * Stores the given variables for the suspended transaction with the given key.
   * @param key
   * @param variables
   * @throws java.io.IOException
   */
  void setSuspendTransactionVariables(final SuspendVariablesKey key,
          final IBISPropertyHandler variables) throws IOException;

  /**
   * Returns true if suspend variables for processId/transactionId exist, false otherwise.
   * @param key
   * @return
   */
  boolean existsSuspendTransactionVariables(final SuspendVariablesKey key);

  /**
   * Returns true if suspend data input stream for processId/transactionId exists, false otherwise.
   * @param key
   * @return
   */
  boolean existsSuspendTransactionDataInputStream(final SuspendMessageKey key);
  /**
   * Removes the suspend variables for the suspended transaction with the given key.
   * @param key
   */
  void removeSuspendTransactionVariables(final SuspendVariablesKey key);

  /**
   * Removes the suspend data inputstream for the suspended transaction with the given key.
   * @param key
   */
  void removeSuspendTransactionDataInputStream(final SuspendMessageKey key);

  /**
   * Returns a the {@link IBISPropertyHandler} for the
   * local wfc variables with the provided wfmID.
   *
   * @param wfmId
   * @return
   * @throws java.io.IOException
   */
  IBISPropertyHandler getLocalWFCVariables(final String wfmId) throws IOException;

  /**
   * Returns the {@link IBISPropertyHandler}s for the
   * local wfc variables of the provided user entity.
   * @param userEntity
   * @return
   * @throws java.io.IOException
   */
  Map<String, IBISPropertyHandler> getLocalWFCVariables(final IBISUserEntity userEntity) throws IOException;

  /**
   * Returns all WFCVariables keys for the processId.
   * @param processID
   * @return
   */
  List<String> getLocalWFCVariablesKeysForProcessID(final String processID);

  /**
   * Returns all local WFCVariables keys.
   * @return
   */
  Set<String> getAllLocalWFCVariablesKeys();

  /**
   * Sets the {@link IBISPropertyHandler}.  For local WFC variables
   * its needed to provide a processId which represents
   * the instance which stored the variables.
   *
   * @param wfmId
   * @param props
   * @param processId
   * @param overwriteExisting
   * @throws java.io.IOException
   */
  void setLocalWFCVariables(final String wfmId, final IBISPropertyHandler props,
          final String processId, final boolean overwriteExisting) throws IOException;

  /**
   * Removes the variables stored for a given variables set.
   * @param key
   * @param processId
   * @param ownUniqueName
   */
  void removeLocalWFCVariables(final String key, final String processId, final String ownUniqueName);

  /**
   * Clears all local wfc variables.
   */
  void clearAllLocalWFCVariables();

  /**
   * Checks whether variables exist or not.
   * @param processId
   * @return
   */
  boolean existsLocalWFCVariables(final String processId);

  /**
   * This will return the wait {@link InputStream} for the given key.
   *
   * @param key processId-transactionNumber
   *
   * @return
   *
   * @throws IOException
   */
  InputStream getWaitInputStream(final String key) throws IOException;

  /**
   * This will return an {@link OutputStream} to store the wait content for the corresponding
   * processId + transactionId.
   *
   * @param key         processId-transactionNumber
   * @param logName
   * @param overwrite   whether existing wait data may be overwritten
   *
   * @return {@link java.io.OutputStream}
   *
   * @throws java.io.IOException
   */
  OutputStream getWaitOutputStream(final String key, final String logName, final boolean overwrite) throws IOException;

  /**
   * Checks whether a given output stream exists.
   *
   * @param key
   *
   * @return
   */
  boolean existsWaitStream(final String key);

  /**
   * Returns the size of the file with the given key in bytes.
   *
   * @param key
   *
   * @return
   */
  long getWaitStreamSize(final String key) throws IOException;

  /**
   * Removes all wait data for a workflow instance.
   * @param processId
   * @param key
   */
  void removeWaitStream(final String key, final String processId);

  /**
   * Returns a set of wait stream keys which belong to a given multiplexerId.
   *
   * @param multiplexerId
   * @param wfData
   * @return
   */
  Set<String> getWaitStreamKeysForMultiplexerId(final String multiplexerId,
          final WorkflowData wfData);

  /**
   * Returns the key for a given prefix in the waitStream.
   *
   * @param key
   *
   * @return
   */
  List<String> getWaitStreamKeysPersistedByKeyMatch(final String key);

  /**
   * Returns the key for a given prefix in the waitStreamNonPersisted.
   * @param key
   * @return
   */
  List<String> getWaitStreamKeysNonPersistedByKeyMatch(final String key);

  /**
   * Returns the variables set for a given key.
   * @param key
   * @return
   * @throws java.io.IOException
   */
  IBISPropertyHandler getWaitVariables(final String key) throws IOException;

  /**
   * Returns the variables set for a given key if an exists and <code>Optional.empty()</code> otherwise.
   *
   * @param key
   *
   * @return
   */
  Optional<IBISPropertyHandler> getWaitVariablesIfEntryExists(final String key);

  /**
   * Sets additional variables for wait/timer handling to a given processid
   * @param key
   * @param props
   * @param executionId
   * @param append      if additional variables should be set or not
   *
   * @throws java.io.IOException
   */
  void setWaitVariables(final String key, final IBISPropertyHandler props, final String executionId,
          final boolean append) throws IOException;

  /**
   * Updates additional variables for wait/timer handling of a given key.
   * @param key
   * @param keypairs
   * @throws IOException
   */
  void updateWaitVariables(final String key, final List<IBISProperty> keypairs) throws IOException;

  /**
   * Checks whether variables exist or not.
   * @param key
   * @return
   */
  boolean existsWaitVariables(final String key);

  /**
   * Removes all wait variables for a workflow instance.
   * @param processId
   * @param key
   */
  void removeWaitVariables(final String key, final String processId);

  /**
   * Records a value under a wait stream key name for FIFO handling. The entries are read back by
   * getWaitStreamKeyNamesForFifo and getValueMatchingForWaitStreamKeyNameForFifo, and dropped by
   * removeWaitStreamKeyNameForFifo.
   */
  void addWaitStreamKeyNameForFifo(final String keyName, final String value);

  /**
   * Removes the FIFO entry recorded by addWaitStreamKeyNameForFifo for this key name.
   */
  void removeWaitStreamKeyNameForFifo(final String keyName);

  /**
   * Returns the FIFO key names recorded for the given key name. The result is a List, unlike the
   * Set returned by getWaitStreamKeysForMultiplexerId.
   */
  List<String> getWaitStreamKeyNamesForFifo(final String keyName);

  /**
   * Returns a single value for the given key name, where getWaitStreamKeyNamesForFifo returns a
   * list of names.
   */
  String getValueMatchingForWaitStreamKeyNameForFifo(final String keyName);

  /**
   * Returns the binary store paths of persisted wait data for the given user name.
   * getWaitStreamKeysPersistedByKeyMatch looks up persisted wait data by key instead.
   */
  Collection<BinaryPath> getPersistedWaitPaths(final String userName);

  /**
   * Moves wait stream store entries from the old user name to the new one, so that user based
   * lookups such as getPersistedWaitPaths use the new name. Throws IOException when the store
   * cannot be updated.
   */
  void updateUserNameInWaitStreamStore(final String oldUserName,
          final String newUserName) throws IOException;

  /**
   * Moves wait stream store entries from the old workflow name to the new one. Tasks and retries
   * for a renamed workflow are updated separately through
   * JobDataFacade.updateWorkflowNameTaskAndRetry.
   */
  void updateWorkflowNameInWaitStreamStore(final String oldWorkflowName,
          final String newWorkflowName) throws IOException;

  /**
   * Returns the error input stream for the given key.
   * @param key
   * @return
   * @throws IOException
   */
  InputStream getErrorInputStream(final String key) throws IOException;

  /**
   * Returns a buffered {@link OutputStream} for error handling.
   * @param key
   * @return
   * @throws java.io.IOException
   */
  OutputStream getErrorOutputStream(final String key) throws IOException;

  /**
   * Checks whether the error stream exists.
   * @param key
   * @return
   */
  boolean existsErrorStream(final String key);

  /**
   * Returns the size of the file with the given key in bytes.
   * @param key
   * @return
   */
  long getErrorStreamSize(final String key) throws IOException;

  /**
   * Removes the error stream.
   * @param key
   */
  void removeErrorStream(final String key);

  /**
   * Returns the variables for the error handling.
   * @param key
   * @return
   * @throws java.io.IOException
   */
  IBISPropertyHandler getErrorVariables(final String key) throws IOException;

  /**
   * Sets additional variables for error handling to a given processid.
   * @param key
   * @param props
   * @throws java.io.IOException
   */
  void setErrorVariables(final String key, final IBISPropertyHandler props) throws IOException;

  /**
   * Checks whether error variables exist or not.
   * @param key
   * @return
   */
  boolean existsErrorVariables(final String key);

  /**
   * Removes error variables for a workflow instance.
   * @param key
   */
  void removeErrorVariables(final String key);

  /**
   * Returns the retry input stream for the given key.
   * @param key
   * @return
   */
  InputStream getRetryInputStream(final String key) throws IOException;

  /**
   * Returns a buffered {@link OutputStream} for retry handling.
   *
   * @param key
   * @return
   */
  OutputStream getRetryOutputStream(final String key) throws IOException;

  /**
   * Checks whether the retry stream exists.
   * @param key
   * @return
   */
  boolean existsRetryStream(final String key);

  /**
   * Returns the size of the stream in bytes.
   * @param key
   * @return
   */
  long getRetryStreamSize(final String key) throws IOException;

  /**
   * Removes retry streams for a workflow instance.
   * @param key
   */
  void removeRetryStream(final String key);

  /**
   * Returns the variables for retry handling.
   * @param key
   * @return
   */
  IBISPropertyHandler getRetryVariables(final String key) throws IOException;

  /**
   * Sets additional variables for retry handling to a given processid.
   * @param key
   * @param props
   * @throws java.io.IOException
   */
  void setRetryVariables(final String key, final IBISPropertyHandler props) throws IOException;

  /**
   * Checks whether retry variables exist or not.
   * @param key
   * @return
   */
  boolean existsRetryVariables(final String key);

  /**
   * Removes retry variables for a workflow instance.
   * @param key
   */
  void removeRetryVariables(final String key);

  /**
   * Returns the queue input stream for the given key.
   * The InputStream needs to be closed.
   *
   * @param key
   *
   * @return
   */
  InputStream getQueuedInputStream(final String key) throws IOException;

  /**
   * Returns a buffered {@link OutputStream} for queue activity handling.
   *
   * @param key
   *
   * @return
   */
  OutputStream getQueuedOutputStream(final String key) throws IOException;

  /**
   * Checks whether the queue stream exists.
   *
   * @param key
   *
   * @return
   */
  boolean existsQueuedStream(final String key);

  /**
   * Returns the size of the stream in bytes.
   * @param key
   * @return
   */
  long getQueuedStreamSize(final String key) throws IOException;

  /**
   * Removes queue streams for a workflow instance.
   * @param key
   */
  void removeQueuedStream(final String key);

  /**
   * Returns the variables for queue handling.
   * @param key
   * @return
   */
  IBISPropertyHandler getQueuedVariables(final String key) throws IOException;

  /**
   * Sets the queue variables.
   *
   * @param key
   * @param props
   * @throws java.io.IOException
   */
  void setQueuedVariables(final String key, final IBISPropertyHandler props) throws IOException;

  /**
   * Checks whether queue variables exist or not.
   *
   * @param key
   *
   * @return
   */
  boolean existsQueuedVariables(final String key);

  /**
   * Removes queue variables for a workflow instance.
   *
   * @param key
   */
  void removeQueuedVariables(final String key);

  /*******************************************************
   * Management of in out messages                       *
   *******************************************************/

  /**
   * This will return the keys of all in out messages.
   * @return
   */
  Set<String> getAllInOutMessageKeys();

  /**
   * This will remove all in out messages.
   */
  void clearAllInOutMessages();

  /**
   * This will check whether a certain in out message exists or not.
   * @param as2MessageKey
   * @return
   */
  boolean existsInOutMessage(final String as2MessageKey);

  /**
   * This will return the {@link InputStream} for a certain in out message.
   * The InputStream needs to be closed.
   *
   * @param as2MessageKey
   *
   * @return
   */
  InputStream getInOutMessageStream(final String as2MessageKey) throws IOException;

  /**
   * Returns the size of the stream in bytes.
   * @param key
   * @return
   */
  long getInOutMessageSize(final String key) throws IOException;

  /**
   * This will add a certain in out message with the given {@link InputStream}.
   * If the in out message already exists the in out message will be overwritten.
   *
   * @param as2MessageKey
   * @param is
   *
   * @throws IOException
   */
  void addInOutMessage(final String as2MessageKey, final InputStream is) throws IOException;

  /**
   * This will append a counter value which is not used yet to the given key.
   *
   * @param key
   * @return
   */
  String appendUnusedCounterValueToInOutMessageKey(final String key) throws IOException;

  /**
   * This will remove a certain in out message.
   * @param as2MessageKey
   */
  void removeInOutMessage(final String as2MessageKey);

  /**
   *  This will limit the number of stored in out messages.
   * @param maxMessageCount
   */
  void limitInOutMessages(final int maxMessageCount);

  /*******************************************************
   *           Management of AS2 Utilities               *
   *******************************************************/

  /**
   * Returns the properties of an AS2 message
   * @param messageId AS2 message id
   * @return
   */
  IBISPropertyHandler getAS2MessageProperties(final String messageId);

  /**
   * Returns a list of all AS2 message ids which are stored as entities in the map.
   * @return
   */
  Collection<String> getAS2MessageIDs();

  /**
   * Sets the properties for the AS2 message part with it's message id.
   * @param messageId AS2 message id
   * @param properties The properties
   */
  void setAS2MessageProperties(final String messageId, final IBISPropertyHandler properties);

  /**
   * Removes the properties of an AS2 message part from the map with its message id.
   * @param messageId AS2 message id
   * @return <code>True</code> if there was an entry in the map with the provided message id.
   */
  boolean removeAS2MessageProperties(final String messageId);

  /*******************************************************
   *           Management of correlation set instances   *
   *******************************************************/

  /**
   * Returns all correlation workflow instance keys.
   * @return
   */
  Collection<String> getCorrelationWorkflowInstanceKeys();

  /**
   * Returns all correlation workflow instance keys which satisfy the provided filter.
   * @return
   */
  Collection<String> getCorrelationWorkflowInstanceKeys(CacheKeyFilter filter);

  /**
   * Returns a map of correlation key values for a given workflow instance.
   * @param wfInstanceKey
   * @return
   */
  MapProperty getCorrelationSetInstances(final String wfInstanceKey);

  /**
   * Stores a given correlation set instances MapProperty.
   * @param instances
   */
  void setCorrelationSetInstances(final MapProperty instances);

  /**
   * Removes the given correlation workflow instances.
   *
   * @param wfInstanceKey
   */
  String removeCorrelationSetInstances(final String wfInstanceKey);

  /*******************************************************
   *             Management of WS calls                  *
   *******************************************************/

  /**
   * Returns a {@link OutputStream} to write callback related data.
   * @param key
   * @return
   * @throws IOException
   */
  OutputStream getOutputStreamForWSCallbackRequest(final String key) throws IOException;

  /**
   * Returns a collection of all callback related data paths.
   * @return
   */
  Collection<String> getWSCallbackRelatedDataPaths(final BinaryPathFilter filter);

  /**
   * Stores the provided variables for WS callback.
   * @param key
   * @param pHandler
   * @throws IOException
   */
  void setWSCallbackVariables(final String key, final IBISPropertyHandler pHandler)
          throws IOException;

  /**
   * Checks whether or not the given WSCallbackRequest exists.
   * @param key
   * @return
   */
  boolean existsWSCallbackRequest(final String key);

  /**
   * Returns an input stream for WS callback requests.
   * @param key
   * @return
   * @throws IOException
   */
  InputStream getWSCallbackRequestInputStream(final String key) throws IOException;

  /**
   * Removes WS callback related requests and its properties.
   * @param key
   */
  void removeWSCallbackRequest(final String key);

  /**
   * Removes and returns the WS callback handler properties.
   * @param key
   * @return
   */
  IBISPropertyHandler removeWSCallbackVariables(final String key);

  /**
   * Returns the WS callback handler properties.
   * @param key for WS callback related data
   * @return IBISPropertyHandler for WS callback related data
   */
  IBISPropertyHandler getWSCallbackVariables(final String key);

  /**
   * This will store the variables which were present before the WS callback.
   *
   * @param callbackKey
   * @param variables
   * @throws java.io.IOException
   */
  void setVariablesBeforeWSCallback(final String callbackKey, final IBISPropertyHandler variables)
          throws IOException;

  /**
   * This will remove and return the variables stored before the WS callback.
   * @param callbackKey
   * @return
   */
  IBISPropertyHandler removeVariablesBeforeWSCallback(final String callbackKey);

  /**
   * This will return the variables stored before the WS callback.
   *
   * @param callbackKey
   * @return
   */
  IBISPropertyHandler getVariablesBeforeWSCallback(final String callbackKey);

  /**
   * Deletes data for callback with the given key.
   *
   * @param callbackKey
   * @param keyName
   */
  void deleteCallbackRelatedData(final String callbackKey, final String keyName);

  /*******************************************************
   * Management of automated data in local unit tests *
   *******************************************************/

  /**
   * Set an unit test key for automated unit test workflow execution.
   *
   * @param processId
   * @param workflowId
   * @param version
   * @param name
   * @param key
   * @throws IOException
   */
  void setUnitTestKey(final String processId, final String workflowId, final String version,
          final String name, final String key) throws IOException;

  /**
   * Returns the unit test keys for WorkflowExecutionVariables or WorkflowExecutionInputStream.
   *
   * @param processId
   * @param workflowId
   * @param version
   * @param name
   * @return
   */
  List<String> getUnitTestKeys(final String processId, final String workflowId,
          final String version, final String name);

  /**
   * Returns the unit test variables for automated test run.
   * @param key
   * @return
   * @throws IOException
   */
  IBISPropertyHandler getUnitTestWFExecutionVariables(final String key) throws IOException;

  /**
   * Returns the unit test input {@link InputStream} for automated test run.
   * @param key
   * @return
   * @throws IOException
   */
  InputStream getUnitTestWFExecutionInputStream(final String key) throws IOException;

  /**
   * Remove the UnitTestData based on the provided key.
   * @param key
   */
  void deleteUnitTestData(final String key);

  /*******************************************************
   *          General and backward compatibility         *
   *******************************************************/

  /**
   * Returns list of restart transactions for current node with transaction data in binary store.
   *
   * @return {@code Collection} of {@link RestartTransaction}
   */
  Collection<RestartTransaction> getTransactionsForRestart();

  /**
   * Returns binary store backup node for current node.
   *
   * @return {@link NodeName} of determined backup node, null if no node is found
   */
  NodeName getBinaryStoreBackupNode();

  /**
   * @return the maxBinaryStoreCacheSize
   */
  long getMaxBinaryStoreCacheSize();

  /**
   * @return the combinedBinaryStoreCacheSize
   */
  long getCombinedBinaryStoreCacheSize();

  /**
   * Removes all files/entries from all caches/maps for a RC instance.
   */
  void clear();

  /**
   * Removes all binary store backups stored at the current node for given node name.
   *
   * @param nodeName {@link NodeName} for which backups should be removed
   */
  void removeBackupsOfNode(final NodeName nodeName);
}
