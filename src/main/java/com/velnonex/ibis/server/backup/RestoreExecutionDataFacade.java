/*
 * Wraps another ExecutionDataFacade and forwards every call to it except removeStaleData, which
 * does nothing. Every method taking a plain String key, plus the two String correlation instance
 * keys and the FIFO key name, first passes that string through modifyKey, so the delegate stores
 * and finds entries under rewritten names. The setters that take an IBISPropertyHandler also run
 * each Modifier's modify on the handler, in list order, before forwarding it. Calls keyed by the
 * typed suspend keys, and calls taking prefixes, patterns, filters, thread names, process IDs, key
 * collections, users or node names, are forwarded unchanged.
 */
package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.server.SuspendMessageKey;
import com.velnonex.ibis.server.SuspendTransactionDataKey;
import com.velnonex.ibis.server.SuspendVariablesKey;
import com.velnonex.ibis.server.SuspendWaitTransactionDataKey;
import com.velnonex.ibis.server.backup.restoreModifier.Modifier;
import com.velnonex.ibis.server.cache.CacheKeyFilter;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.data.RestartTransaction;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPathFilter;
import com.velnonex.ibis.server.datafacade.binarystore.distributed.BackupNodeProvider;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISUserEntity;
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
 * Callers work in the original key space, and the delegate works in the rewritten one. Methods
 * that return stored keys give back rewritten keys. If such a key is passed into one of the keyed
 * methods here, it goes through modifyKey a second time.
 */
public class RestoreExecutionDataFacade implements ExecutionDataFacade {

  /**
   * The single delegate behind every forwarded call. No method here stores or caches data itself.
   */
  private final ExecutionDataFacade executionDataFacade;
  /**
   * Read in list order by modifyKey and by each variables setter. The constructor keeps the
   * caller's list reference without copying it, so later changes to that list affect later calls.
   * A null list causes a NullPointerException at the first for-each over it.
   */
  private final List<Modifier> modifiers;

  /**
   * No argument is checked or copied. With an empty list, keys and variables pass through
   * unchanged and the wrapper forwards calls as they are.
   */
  public RestoreExecutionDataFacade(ExecutionDataFacade executionDataFacade, List<Modifier> modifiers) {
    this.executionDataFacade = executionDataFacade;
    this.modifiers = modifiers;
  }

  /**
   * The time argument is ignored, and the delegate's removeStaleData is never reached through this
   * wrapper.
   */
  @Override
  public void removeStaleData(long time) {
    // intentionally does nothing
  }

  /**
   * Returns the delegate's provider as it is. Work done through that provider does not pass
   * through modifyKey.
   */
  @Override
  public BackupNodeProvider getBackupNodeProvider() {
    return executionDataFacade.getBackupNodeProvider();
  }

  /**
   * With modifiers A then B, a read for "k" reaches the delegate as
   * B.modifyCacheKey(A.modifyCacheKey("k")).
   */
  @Override
  public InputStream getWFExecutionInputStream(String key) throws IOException {
    // Reads must use the same rewritten key that the writes through this wrapper used, or the
    // stream written under the rewritten key would not be found.
    key = modifyKey(key);
    return executionDataFacade.getWFExecutionInputStream(key);
  }

  @Override
  public void removeWFExecutionInputStream(String key) {
    key = modifyKey(key);
    executionDataFacade.removeWFExecutionInputStream(key);
  }

  @Override
  public InputStream getWFExecutionRemoteInputStream(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getWFExecutionRemoteInputStream(key);
  }

  @Override
  public InputStream getWFExecutionTestWatchModeInputStream(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getWFExecutionTestWatchModeInputStream(key);
  }

  @Override
  public long getWFExecutionStreamSize(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getWFExecutionStreamSize(key);
  }

  @Override
  public long getWFExecutionTestWatchModeStreamSize(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getWFExecutionTestWatchModeStreamSize(key);
  }

  @Override
  public long getWFExecutionStreamLastModified(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getWFExecutionStreamLastModified(key);
  }

  /**
   * Only the key is rewritten. The thread name and mode flag are forwarded as given, and bytes
   * written to the returned stream are not seen by any modifier.
   */
  @Override
  public OutputStream getWFExecutionOutputStream(String key, String wfThreadName, boolean isSynchronousExecMode) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getWFExecutionOutputStream(key, wfThreadName, isSynchronousExecMode);
  }

  @Override
  public OutputStream getWFExecutionOutputStreamForWorkflowStart(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getWFExecutionOutputStreamForWorkflowStart(key);
  }

  @Override
  public OutputStream getWFExecutionOutputStreamForExistingKey(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getWFExecutionOutputStreamForExistingKey(key);
  }

  @Override
  public boolean existsWFExecutionStream(String key) {
    key = modifyKey(key);
    return executionDataFacade.existsWFExecutionStream(key);
  }

  @Override
  public boolean existsWFExecutionRemoteStream(String key) {
    key = modifyKey(key);
    return executionDataFacade.existsWFExecutionRemoteStream(key);
  }

  @Override
  public void removeWFExecutionStreamForWorkflowStart(String key) {
    key = modifyKey(key);
    executionDataFacade.removeWFExecutionStreamForWorkflowStart(key);
  }

  @Override
  public IBISPropertyHandler getWFExecutionVariables(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getWFExecutionVariables(key);
  }

  @Override
  public void removeWFExecutionVariables(String key) {
    key = modifyKey(key);
    executionDataFacade.removeWFExecutionVariables(key);
  }

  @Override
  public IBISPropertyHandler getWFExecutionRemoteVariables(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getWFExecutionRemoteVariables(key);
  }

  @Override
  public IBISPropertyHandler getWFExecutionTestWatchModeVariables(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getWFExecutionTestWatchModeVariables(key);
  }

  /**
   * The key is rewritten first, then the variables are modified, then both are forwarded. Modify
   * works on the caller's own handler, because no copy is made, so the caller sees any in-place
   * change too.
   */
  @Override
  public void setWFExecutionVariables(String key, IBISPropertyHandler variables, boolean isSynchronousExecMode) throws IOException {
    key = modifyKey(key);
    // Each modifier in list order gets the handler as the previous one left it. The return value
    // of modify, if any, is not used.
    for (Modifier modifier : modifiers) {
      modifier.modify(variables);
    }
    executionDataFacade.setWFExecutionVariables(key, variables, isSynchronousExecMode);
  }

  @Override
  public boolean existsWFExecutionVariables(String key) {
    key = modifyKey(key);
    return executionDataFacade.existsWFExecutionVariables(key);
  }

  @Override
  public boolean existsWFExecutionRemoteVariables(String key) {
    key = modifyKey(key);
    return executionDataFacade.existsWFExecutionRemoteVariables(key);
  }

  /**
   * The thread name is not rewritten, so the delegate receives it exactly as the caller gave it.
   */
  @Override
  public void cleanupDataAfterWorkflowExecution(String wfThreadName, boolean testWatchModeUsed) {
    executionDataFacade.cleanupDataAfterWorkflowExecution(wfThreadName, testWatchModeUsed);
  }

  /**
   * Neither the key prefix nor the count goes through modifyKey.
   */
  @Override
  public void removeObsoleteWatchOrTestModeData(String prefixOfKeys, int restSize) {
    executionDataFacade.removeObsoleteWatchOrTestModeData(prefixOfKeys, restSize);
  }

  /**
   * The node name and the returned transactions come straight from the delegate.
   */
  @Override
  public Collection<RestartTransaction> getTransactionsFromBackup(NodeName nodeName) {
    return executionDataFacade.getTransactionsFromBackup(nodeName);
  }

  @Override
  public TransactionData getTransactionData(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getTransactionData(key);
  }

  /**
   * Only the key is rewritten. The TransactionData object is forwarded without passing through any
   * modifier.
   */
  @Override
  public void setTransactionData(String key, TransactionData transactionData) throws IOException {
    key = modifyKey(key);
    executionDataFacade.setTransactionData(key, transactionData);
  }

  /**
   * The wait-transactions Document is passed on as given. Only the key is rewritten.
   */
  @Override
  public void setTransactionWaitData(String key, Document waitTransactionsDocument) throws IOException {
    key = modifyKey(key);
    executionDataFacade.setTransactionWaitData(key, waitTransactionsDocument);
  }

  @Override
  public void removeTransactionData(String key) {
    key = modifyKey(key);
    executionDataFacade.removeTransactionData(key);
  }

  /**
   * The keys collection is forwarded as a whole, and its elements are not run through modifyKey,
   * unlike the single-key methods.
   */
  @Override
  public void movePersistedOtherExecDataFilesToWFExecStore(Collection<String> keys, String targetPrefixPath, String wfThreadName, boolean isSynchronousExecMode) {
    executionDataFacade.movePersistedOtherExecDataFilesToWFExecStore(keys, targetPrefixPath, wfThreadName, isSynchronousExecMode);
  }

  /**
   * The suspend methods take typed keys rather than Strings, so none of them rewrite keys or
   * modify variables.
   */
  @Override
  public void setSuspendTransactionData(SuspendTransactionDataKey key, TransactionData transactionData) throws IOException {
    executionDataFacade.setSuspendTransactionData(key, transactionData);
  }

  @Override
  public void removeSuspendTransactionData(SuspendTransactionDataKey key) {
    executionDataFacade.removeSuspendTransactionData(key);
  }

  @Override
  public TransactionData getSuspendTransactionData(SuspendTransactionDataKey key) throws IOException {
    return executionDataFacade.getSuspendTransactionData(key);
  }

  /**
   * The process ID is not rewritten, and the map keys come back as the delegate holds them.
   */
  @Override
  public Map<SuspendWaitTransactionDataKey, TransactionData> getSuspendWaitTransactionDataForProcessId(String processId) {
    return executionDataFacade.getSuspendWaitTransactionDataForProcessId(processId);
  }

  @Override
  public List<TransactionData> getAllSuspendTransactionDataList() {
    return executionDataFacade.getAllSuspendTransactionDataList();
  }

  @Override
  public InputStream getSuspendTransactionDataInputStream(SuspendMessageKey key) throws IOException {
    return executionDataFacade.getSuspendTransactionDataInputStream(key);
  }

  @Override
  public OutputStream getSuspendTransactionDataOutputStream(SuspendMessageKey key) throws IOException {
    return executionDataFacade.getSuspendTransactionDataOutputStream(key);
  }

  @Override
  public IBISPropertyHandler getSuspendTransactionVariables(SuspendVariablesKey key) throws IOException {
    return executionDataFacade.getSuspendTransactionVariables(key);
  }

  /**
   * Unlike the String-keyed variable setters, this setter forwards the variables without running
   * them through the modifiers.
   */
  @Override
  public void setSuspendTransactionVariables(SuspendVariablesKey key, IBISPropertyHandler variables) throws IOException {
    executionDataFacade.setSuspendTransactionVariables(key, variables);
  }

  @Override
  public boolean existsSuspendTransactionVariables(SuspendVariablesKey key) {
    return executionDataFacade.existsSuspendTransactionVariables(key);
  }

  @Override
  public boolean existsSuspendTransactionDataInputStream(SuspendMessageKey key) {
    return executionDataFacade.existsSuspendTransactionDataInputStream(key);
  }

  @Override
  public void removeSuspendTransactionVariables(SuspendVariablesKey key) {
    executionDataFacade.removeSuspendTransactionVariables(key);
  }

  @Override
  public void removeSuspendTransactionDataInputStream(SuspendMessageKey key) {
    executionDataFacade.removeSuspendTransactionDataInputStream(key);
  }

  @Override
  public IBISPropertyHandler getLocalWFCVariables(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getLocalWFCVariables(key);
  }

  /**
   * The returned map is keyed as the delegate stores entries, which means rewritten keys for
   * entries written through this wrapper.
   */
  @Override
  public Map<String, IBISPropertyHandler> getLocalWFCVariables(IBISUserEntity user) throws IOException {
    return executionDataFacade.getLocalWFCVariables(user);
  }

  /**
   * Both this lookup and getAllLocalWFCVariablesKeys return the delegate's stored keys. The
   * process ID argument is not rewritten.
   */
  @Override
  public List<String> getLocalWFCVariablesKeysForProcessID(String processID) {
    return executionDataFacade.getLocalWFCVariablesKeysForProcessID(processID);
  }

  @Override
  public Set<String> getAllLocalWFCVariablesKeys() {
    return executionDataFacade.getAllLocalWFCVariablesKeys();
  }

  /**
   * This follows the same order as setWFExecutionVariables: the key is rewritten first, then each
   * modifier's modify runs on the caller's handler in list order.
   */
  @Override
  public void setLocalWFCVariables(String key, IBISPropertyHandler variables, String wfThreadName, boolean isSynchronousExecMode) throws IOException {
    key = modifyKey(key);
    for (Modifier modifier : modifiers) {
      modifier.modify(variables);
    }
    executionDataFacade.setLocalWFCVariables(key, variables, wfThreadName, isSynchronousExecMode);
  }

  /**
   * Only the key is rewritten. The thread name and pid directory name reach the delegate
   * unchanged.
   */
  @Override
  public void removeLocalWFCVariables(String key, String wfThreadName, String pidDirName) {
    key = modifyKey(key);
    executionDataFacade.removeLocalWFCVariables(key, wfThreadName, pidDirName);
  }

  @Override
  public void clearAllLocalWFCVariables() {
    executionDataFacade.clearAllLocalWFCVariables();
  }

  @Override
  public boolean existsLocalWFCVariables(String key) {
    key = modifyKey(key);
    return executionDataFacade.existsLocalWFCVariables(key);
  }

  @Override
  public InputStream getWaitInputStream(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getWaitInputStream(key);
  }

  @Override
  public OutputStream getWaitOutputStream(String key, String wfThreadName, boolean isSynchronousExecMode) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getWaitOutputStream(key, wfThreadName, isSynchronousExecMode);
  }

  @Override
  public boolean existsWaitStream(String key) {
    key = modifyKey(key);
    return executionDataFacade.existsWaitStream(key);
  }

  @Override
  public long getWaitStreamSize(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getWaitStreamSize(key);
  }

  @Override
  public void removeWaitStream(String key, String wfThreadName) {
    key = modifyKey(key);
    executionDataFacade.removeWaitStream(key, wfThreadName);
  }

  /**
   * The multiplexer ID and the workflow data are forwarded as given. The returned keys are the
   * delegate's stored keys.
   */
  @Override
  public Set<String> getWaitStreamKeysForMultiplexerId(String multiplexerId, WorkflowData workflowData) {
    return executionDataFacade.getWaitStreamKeysForMultiplexerId(multiplexerId, workflowData);
  }

  /**
   * The wildcard pattern is not run through modifyKey, so it is matched against the stored,
   * rewritten keys.
   */
  @Override
  public List<String> getWaitStreamKeysPersistedByKeyMatch(String keyMatchWithWildcards) {
    return executionDataFacade.getWaitStreamKeysPersistedByKeyMatch(keyMatchWithWildcards);
  }

  @Override
  public List<String> getWaitStreamKeysNonPersistedByKeyMatch(String keyMatchWithWildcards) {
    return executionDataFacade.getWaitStreamKeysNonPersistedByKeyMatch(keyMatchWithWildcards);
  }

  @Override
  public IBISPropertyHandler getWaitVariables(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getWaitVariables(key);
  }

  /**
   * The key is rewritten before the delegate's lookup, and the Optional from the delegate is
   * returned as is.
   */
  @Override
  public Optional<IBISPropertyHandler> getWaitVariablesIfEntryExists(String key) {
    key = modifyKey(key);
    return executionDataFacade.getWaitVariablesIfEntryExists(key);
  }

  /**
   * Each modifier's modify sees waitVariables after the key has already been rewritten. The same
   * object is then forwarded.
   */
  @Override
  public void setWaitVariables(String key, IBISPropertyHandler waitVariables, String wfThreadName, boolean isSynchronousExecMode) throws IOException {
    key = modifyKey(key);
    for (Modifier modifier : modifiers) {
      modifier.modify(waitVariables);
    }
    executionDataFacade.setWaitVariables(key, waitVariables, wfThreadName, isSynchronousExecMode);
  }

  /**
   * Only the key is rewritten. The added properties do not pass through the modifiers, unlike
   * setWaitVariables.
   */
  @Override
  public void updateWaitVariables(String key, List<IBISProperty> propertiesToBeAdded) throws IOException {
    key = modifyKey(key);
    executionDataFacade.updateWaitVariables(key, propertiesToBeAdded);
  }

  @Override
  public boolean existsWaitVariables(String key) {
    key = modifyKey(key);
    return executionDataFacade.existsWaitVariables(key);
  }

  @Override
  public void removeWaitVariables(String key, String wfThreadName) {
    key = modifyKey(key);
    executionDataFacade.removeWaitVariables(key, wfThreadName);
  }

  /**
   * Only the name is rewritten. valueMatching is stored as given, and getWaitStreamKeyNamesForFifo
   * later returns the rewritten names.
   */
  @Override
  public void addWaitStreamKeyNameForFifo(String wfNameWithMuxFileName, String valueMatching) {
    wfNameWithMuxFileName = modifyKey(wfNameWithMuxFileName);
    executionDataFacade.addWaitStreamKeyNameForFifo(wfNameWithMuxFileName, valueMatching);
  }

  @Override
  public void removeWaitStreamKeyNameForFifo(String key) {
    key = modifyKey(key);
    executionDataFacade.removeWaitStreamKeyNameForFifo(key);
  }

  /**
   * valueMatching is forwarded unchanged, matching how addWaitStreamKeyNameForFifo stored it.
   */
  @Override
  public List<String> getWaitStreamKeyNamesForFifo(String valueMatching) {
    return executionDataFacade.getWaitStreamKeyNamesForFifo(valueMatching);
  }

  @Override
  public String getValueMatchingForWaitStreamKeyNameForFifo(String key) {
    key = modifyKey(key);
    return executionDataFacade.getValueMatchingForWaitStreamKeyNameForFifo(key);
  }

  @Override
  public InputStream getErrorInputStream(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getErrorInputStream(key);
  }

  @Override
  public OutputStream getErrorOutputStream(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getErrorOutputStream(key);
  }

  @Override
  public boolean existsErrorStream(String key) {
    key = modifyKey(key);
    return executionDataFacade.existsErrorStream(key);
  }

  @Override
  public long getErrorStreamSize(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getErrorStreamSize(key);
  }

  @Override
  public void removeErrorStream(String key) {
    key = modifyKey(key);
    executionDataFacade.removeErrorStream(key);
  }

  @Override
  public IBISPropertyHandler getErrorVariables(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getErrorVariables(key);
  }

  /**
   * Same pattern as the other setters: rewrite the key, apply every modifier in list order to the
   * handler, then forward.
   */
  @Override
  public void setErrorVariables(String key, IBISPropertyHandler errorVariables) throws IOException {
    key = modifyKey(key);
    for (Modifier modifier : modifiers) {
      modifier.modify(errorVariables);
    }
    executionDataFacade.setErrorVariables(key, errorVariables);
  }

  @Override
  public boolean existsErrorVariables(String key) {
    key = modifyKey(key);
    return executionDataFacade.existsErrorVariables(key);
  }

  @Override
  public void removeErrorVariables(String key) {
    key = modifyKey(key);
    executionDataFacade.removeErrorVariables(key);
  }

  @Override
  public InputStream getRetryInputStream(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getRetryInputStream(key);
  }

  @Override
  public OutputStream getRetryOutputStream(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getRetryOutputStream(key);
  }

  @Override
  public boolean existsRetryStream(String key) {
    key = modifyKey(key);
    return executionDataFacade.existsRetryStream(key);
  }

  @Override
  public long getRetryStreamSize(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getRetryStreamSize(key);
  }

  @Override
  public void removeRetryStream(String key) {
    key = modifyKey(key);
    executionDataFacade.removeRetryStream(key);
  }

  @Override
  public IBISPropertyHandler getRetryVariables(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getRetryVariables(key);
  }

  /**
   * The handler is modified in place by every modifier before it is forwarded under the rewritten
   * key.
   */
  @Override
  public void setRetryVariables(String key, IBISPropertyHandler errorVariables) throws IOException {
    key = modifyKey(key);
    for (Modifier modifier : modifiers) {
      modifier.modify(errorVariables);
    }
    executionDataFacade.setRetryVariables(key, errorVariables);
  }

  @Override
  public boolean existsRetryVariables(String key) {
    key = modifyKey(key);
    return executionDataFacade.existsRetryVariables(key);
  }

  @Override
  public void removeRetryVariables(String key) {
    key = modifyKey(key);
    executionDataFacade.removeRetryVariables(key);
  }

  @Override
  public InputStream getQueuedInputStream(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getQueuedInputStream(key);
  }

  @Override
  public OutputStream getQueuedOutputStream(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getQueuedOutputStream(key);
  }

  @Override
  public boolean existsQueuedStream(String key) {
    key = modifyKey(key);
    return executionDataFacade.existsQueuedStream(key);
  }

  @Override
  public long getQueuedStreamSize(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getQueuedStreamSize(key);
  }

  @Override
  public void removeQueuedStream(String key) {
    key = modifyKey(key);
    executionDataFacade.removeQueuedStream(key);
  }

  @Override
  public IBISPropertyHandler getQueuedVariables(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getQueuedVariables(key);
  }

  /**
   * The handler is modified in place by every modifier before it is forwarded under the rewritten
   * key.
   */
  @Override
  public void setQueuedVariables(String key, IBISPropertyHandler errorVariables) throws IOException {
    key = modifyKey(key);
    for (Modifier modifier : modifiers) {
      modifier.modify(errorVariables);
    }
    executionDataFacade.setQueuedVariables(key, errorVariables);
  }

  @Override
  public boolean existsQueuedVariables(String key) {
    key = modifyKey(key);
    return executionDataFacade.existsQueuedVariables(key);
  }

  @Override
  public void removeQueuedVariables(String key) {
    key = modifyKey(key);
    executionDataFacade.removeQueuedVariables(key);
  }

  /**
   * The returned keys are the delegate's stored keys, which are already rewritten for messages
   * added through this wrapper.
   */
  @Override
  public Set<String> getAllInOutMessageKeys() {
    return executionDataFacade.getAllInOutMessageKeys();
  }

  @Override
  public void clearAllInOutMessages() {
    executionDataFacade.clearAllInOutMessages();
  }

  @Override
  public boolean existsInOutMessage(String key) {
    key = modifyKey(key);
    return executionDataFacade.existsInOutMessage(key);
  }

  @Override
  public InputStream getInOutMessageStream(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getInOutMessageStream(key);
  }

  @Override
  public long getInOutMessageSize(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getInOutMessageSize(key);
  }

  @Override
  public void addInOutMessage(String key, InputStream data) throws IOException {
    // The key is rewritten like every other key. The data is forwarded exactly as given and does
    // not go through the modifiers.
    key = modifyKey(key);
    executionDataFacade.addInOutMessage(key, data);
  }

  /**
   * The prefix is not rewritten here. If the returned value is later passed to addInOutMessage or
   * another keyed in-out method, modifyKey runs on it there.
   */
  @Override
  public String appendUnusedCounterValueToInOutMessageKey(String prefix) throws IOException {
    return executionDataFacade.appendUnusedCounterValueToInOutMessageKey(prefix);
  }

  @Override
  public void removeInOutMessage(String key) {
    key = modifyKey(key);
    executionDataFacade.removeInOutMessage(key);
  }

  /**
   * The limit applies to the delegate's whole in-out store, and no key is involved.
   */
  @Override
  public void limitInOutMessages(int maxEntries) {
    executionDataFacade.limitInOutMessages(maxEntries);
  }

  /**
   * None of the AS2 message methods rewrite the message ID or modify the properties.
   */
  @Override
  public IBISPropertyHandler getAS2MessageProperties(String messageID) {
    return executionDataFacade.getAS2MessageProperties(messageID);
  }

  @Override
  public Collection<String> getAS2MessageIDs() {
    return executionDataFacade.getAS2MessageIDs();
  }

  @Override
  public void setAS2MessageProperties(String messageID, IBISPropertyHandler properties) {
    executionDataFacade.setAS2MessageProperties(messageID, properties);
  }

  @Override
  public boolean removeAS2MessageProperties(String messageID) {
    return executionDataFacade.removeAS2MessageProperties(messageID);
  }

  /**
   * Both overloads return the delegate's stored instance keys, and the filter is forwarded as
   * given.
   */
  @Override
  public Collection<String> getCorrelationWorkflowInstanceKeys() {
    return executionDataFacade.getCorrelationWorkflowInstanceKeys();
  }

  @Override
  public Collection<String> getCorrelationWorkflowInstanceKeys(CacheKeyFilter filter) {
    return executionDataFacade.getCorrelationWorkflowInstanceKeys(filter);
  }

  /**
   * The lookup uses the rewritten key, so it finds what setCorrelationSetInstances stored under
   * its rewritten name.
   */
  @Override
  public MapProperty getCorrelationSetInstances(String workflowInstanceKey) {
    workflowInstanceKey = modifyKey(workflowInstanceKey);
    return executionDataFacade.getCorrelationSetInstances(workflowInstanceKey);
  }

  /**
   * The key is taken from the property's name, not from a separate argument. For a name "w" and
   * modifiers A then B, the delegate receives a copy named
   * B.modifyCacheKey(A.modifyCacheKey("w")).
   */
  @Override
  public void setCorrelationSetInstances(MapProperty correlationSetInstances) {
    // store a renamed copy so the caller's instance keeps its original key
    MapProperty copy = correlationSetInstances.copy();
    String workflowInstanceKey = copy.getName();
    workflowInstanceKey = modifyKey(workflowInstanceKey);
    // The rewritten key is set on the copy only. The caller's MapProperty is never renamed here.
    copy.setRawName(workflowInstanceKey);
    executionDataFacade.setCorrelationSetInstances(copy);
  }

  /**
   * The key is rewritten before removal. The string returned is whatever the delegate's removal
   * returns.
   */
  @Override
  public String removeCorrelationSetInstances(String workflowInstanceKey) {
    workflowInstanceKey = modifyKey(workflowInstanceKey);
    return executionDataFacade.removeCorrelationSetInstances(workflowInstanceKey);
  }

  /**
   * Only the key is rewritten. Bytes written to the returned stream pass through no modifier.
   */
  @Override
  public OutputStream getOutputStreamForWSCallbackRequest(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getOutputStreamForWSCallbackRequest(key);
  }

  /**
   * The filter is forwarded as given and is not adapted to rewritten keys.
   */
  @Override
  public Collection<String> getWSCallbackRelatedDataPaths(BinaryPathFilter callbackFilter) {
    return executionDataFacade.getWSCallbackRelatedDataPaths(callbackFilter);
  }

  /**
   * Each modifier in list order works on the handler in place, and the same handler is then stored
   * under the rewritten key.
   */
  @Override
  public void setWSCallbackVariables(String key, IBISPropertyHandler variables) throws IOException {
    key = modifyKey(key);
    for (Modifier modifier : modifiers) {
      modifier.modify(variables);
    }
    executionDataFacade.setWSCallbackVariables(key, variables);
  }

  @Override
  public boolean existsWSCallbackRequest(String key) {
    key = modifyKey(key);
    return executionDataFacade.existsWSCallbackRequest(key);
  }

  @Override
  public InputStream getWSCallbackRequestInputStream(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getWSCallbackRequestInputStream(key);
  }

  @Override
  public void removeWSCallbackRequest(String key) {
    key = modifyKey(key);
    executionDataFacade.removeWSCallbackRequest(key);
  }

  /**
   * The delegate's handler is returned as is. The modifiers' changes made when it was stored are
   * not undone.
   */
  @Override
  public IBISPropertyHandler removeWSCallbackVariables(String key) {
    key = modifyKey(key);
    return executionDataFacade.removeWSCallbackVariables(key);
  }

  @Override
  public IBISPropertyHandler getWSCallbackVariables(String key) {
    key = modifyKey(key);
    return executionDataFacade.getWSCallbackVariables(key);
  }

  /**
   * Same ordering as the other variables setters: rewrite the key, modify the handler with each
   * modifier, then forward.
   */
  @Override
  public void setVariablesBeforeWSCallback(String key, IBISPropertyHandler variables) throws IOException {
    key = modifyKey(key);
    for (Modifier modifier : modifiers) {
      modifier.modify(variables);
    }
    executionDataFacade.setVariablesBeforeWSCallback(key, variables);
  }

  @Override
  public IBISPropertyHandler removeVariablesBeforeWSCallback(String key) {
    key = modifyKey(key);
    return executionDataFacade.removeVariablesBeforeWSCallback(key);
  }

  @Override
  public IBISPropertyHandler getVariablesBeforeWSCallback(String key) {
    key = modifyKey(key);
    return executionDataFacade.getVariablesBeforeWSCallback(key);
  }

  /**
   * The directory and process ID are forwarded unchanged.
   */
  @Override
  public void deleteCallbackRelatedData(String workflowDir, String workflowProcessID) {
    executionDataFacade.deleteCallbackRelatedData(workflowDir, workflowProcessID);
  }

  /**
   * None of the unit-test key parts are rewritten on the way in.
   */
  @Override
  public void setUnitTestKey(String processID, String fromModuleID, String toModuleID, String breakPointFileName, String unitTestResultDir) throws IOException {
    executionDataFacade.setUnitTestKey(processID, fromModuleID, toModuleID, breakPointFileName, unitTestResultDir);
  }

  @Override
  public List<String> getUnitTestKeys(String processID, String fromModuleID, String toModuleID, String unitTestResultDir) {
    return executionDataFacade.getUnitTestKeys(processID, fromModuleID, toModuleID, unitTestResultDir);
  }

  /**
   * The String key is rewritten here, although setUnitTestKey and getUnitTestKeys forward their
   * arguments unchanged.
   */
  @Override
  public IBISPropertyHandler getUnitTestWFExecutionVariables(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getUnitTestWFExecutionVariables(key);
  }

  @Override
  public InputStream getUnitTestWFExecutionInputStream(String key) throws IOException {
    key = modifyKey(key);
    return executionDataFacade.getUnitTestWFExecutionInputStream(key);
  }

  /**
   * The result directory is passed through unchanged.
   */
  @Override
  public void deleteUnitTestData(String unitTestResultDir) {
    executionDataFacade.deleteUnitTestData(unitTestResultDir);
  }

  @Override
  public Collection<RestartTransaction> getTransactionsForRestart() {
    return executionDataFacade.getTransactionsForRestart();
  }

  @Override
  public NodeName getBinaryStoreBackupNode() {
    return executionDataFacade.getBinaryStoreBackupNode();
  }

  @Override
  public long getMaxBinaryStoreCacheSize() {
    return executionDataFacade.getMaxBinaryStoreCacheSize();
  }

  @Override
  public long getCombinedBinaryStoreCacheSize() {
    return executionDataFacade.getCombinedBinaryStoreCacheSize();
  }

  /**
   * The prefix is not rewritten, and the paths come back as the delegate holds them.
   */
  @Override
  public Collection<BinaryPath> getPersistedWaitPaths(String prefix) {
    return executionDataFacade.getPersistedWaitPaths(prefix);
  }

  /**
   * The directory and name arguments are forwarded unchanged. The same holds for
   * updateWorkflowNameInWaitStreamStore.
   */
  @Override
  public void updateUserNameInWaitStreamStore(String oldUserDirectory, String newUserName) throws IOException {
    executionDataFacade.updateUserNameInWaitStreamStore(oldUserDirectory, newUserName);
  }

  @Override
  public void updateWorkflowNameInWaitStreamStore(String oldWorkflowDirectory, String newWorkflowName) throws IOException {
    executionDataFacade.updateWorkflowNameInWaitStreamStore(oldWorkflowDirectory, newWorkflowName);
  }

  /**
   * Clears the delegate directly. No key is involved.
   */
  @Override
  public void clear() {
    executionDataFacade.clear();
  }

  /**
   * The node name is forwarded unchanged.
   */
  @Override
  public void removeBackupsOfNode(NodeName dataSourceNodeName) {
    executionDataFacade.removeBackupsOfNode(dataSourceNodeName);
  }

  // applies every modifier to the cache key in list order
  private String modifyKey(String key) {
    // With an empty list the input key is returned as is, even when it is null. Otherwise the
    // first modifier receives the key exactly as the caller gave it.
    String result = key;
    for (Modifier modifier : modifiers) {
      // Each step feeds the previous result to the next modifier, so list order matters. For
      // modifiers A then B, key "k" becomes B.modifyCacheKey(A.modifyCacheKey("k")).
      result = modifier.modifyCacheKey(result);
    }
    return result;
  }

}
