/*
 * Routes workflow execution data, addressed by a cache key turned into a BinaryPath, to a group of
 * binary stores. Writes go to the synchronous or asynchronous store depending on execution mode.
 * Plain reads check the synchronous store and then the asynchronous store without remote lookup,
 * while the remote-lookup and test watch mode variants widen that search. Streams from the
 * thread-aware getOutputStream record each key and its mode under the workflow thread name when
 * closed, in a shared per-thread map. cleanupDataAfterWorkflowExecution later reads that record,
 * optionally copies test paths into the test watch mode store, removes each key plus its .wfsp
 * companion, and clears the record.
 */
package com.velnonex.ibis.server.datafacade.binarystore.execution;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.SuspendVariablesKey;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.ExecutionDataBinaryStores;
import com.velnonex.ibis.server.datafacade.binarystore.jdbc.JDBCBinaryStore;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Access to the binary stores holding main workflow execution data.
 */
public class MainWFExecutionDataStore {

    /**
     * Shared logger for the debug traces and the copy error below.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(MainWFExecutionDataStore.class);

    /* ending for process variables used internally */
    private static final String DOT_WFSP_ENDING = ".wfsp";

    /**
     * The set handed out by getBinaryStores, filled in the constructor with four stores; the
     * persistent JDBC store is not part of it.
     */
    private final Set<BinaryStore> binaryStores;
    private final BinaryStore syncDataStore;
    /**
     * Built from the already flagged async store with SKIP_REMOTE_LOOKUP added, and used for
     * local-only reads, existence checks and lengths.
     */
    private final BinaryStore asyncDataStoreNoRemoteLookup;
    /**
     * Used for writes, removals and the remote-lookup reads; it carries
     * SKIP_REMOTE_REMOVE_BEFORE_WRITE.
     */
    private final BinaryStore asyncDataStore;
    private final BinaryStore testWatchModeBinaryStore;
    /**
     * Only consulted by getSize, for entries that have suspend transaction variables.
     */
    private final JDBCBinaryStore persistantOtherJDBCBinaryStore;
    /**
     * Per workflow thread name, maps each written cache key to true when written in synchronous
     * mode and false otherwise; filled on stream close and emptied by cleanup.
     */
    private final CacheKeysPerWThread<Boolean> wfExecutionKeysPerWThreadMap = new CacheKeysPerWThread<>();

    public MainWFExecutionDataStore(ExecutionDataBinaryStores executionDataBinaryStores) {
        this.binaryStores = new HashSet<>();

        this.asyncDataStore = executionDataBinaryStores.getAsynchronousMainExecutionDataStore()//
                .withFlags(BinaryStore.Flag.SKIP_REMOTE_REMOVE_BEFORE_WRITE);
        this.binaryStores.add(this.asyncDataStore);
        // Derived from the flagged store, not from the raw one, so both variants share the same
        // base store.
        this.asyncDataStoreNoRemoteLookup = this.asyncDataStore.withFlags(BinaryStore.Flag.SKIP_REMOTE_LOOKUP);
        this.binaryStores.add(this.asyncDataStoreNoRemoteLookup);
        this.syncDataStore = executionDataBinaryStores.getSynchronousMainExecutionDataStore();
        this.binaryStores.add(this.syncDataStore);
        this.testWatchModeBinaryStore = executionDataBinaryStores.getTestWatchModeStore();
        this.binaryStores.add(this.testWatchModeBinaryStore);

        this.persistantOtherJDBCBinaryStore = executionDataBinaryStores.getOtherExecutionDataPersistentBinaryStore();
    }

    /**
     * Uses the two-argument getOutputStream, so the key is not recorded for any thread and
     * cleanupDataAfterWorkflowExecution will not remove it.
     */
    public void putVariables(String executionCacheKey, IBISPropertyHandler variables, boolean isSynchronousExecMode) throws IOException {
        variables.writeAsXml(getOutputStream(executionCacheKey, isSynchronousExecMode));
    }

    /**
     * Reads only the local stores, sync first; existence of a remote copy is ignored here, unlike
     * getVariablesWithRemoteLookup.
     */
    public IBISPropertyHandler getVariables(String executionCacheKey) throws IOException {
        return ExecutionDataBinaryStoreUtil.parsePropertiesThrowingIOEx(getInputStream(executionCacheKey), executionCacheKey);
    }

    /**
     * Searches the test watch mode store first, then the sync store, then the async store with
     * remote lookup allowed.
     */
    public IBISPropertyHandler getVariablesForTestWatchMode(String executionCacheKey) throws IOException {
        return ExecutionDataBinaryStoreUtil.parsePropertiesThrowingIOEx(getInputStreamForTestWatchMode(executionCacheKey), executionCacheKey);
    }

    /**
     * Returns -1 when neither local store has the entry; since the sync store is asked first, an
     * entry present in both reports the sync store's time.
     */
    public long getLastModified(String executionCacheKey) {
        BinaryPath binaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(executionCacheKey);
        long modified = syncDataStore.lastModified(binaryPath);
        if (modified == -1) {
            modified = asyncDataStoreNoRemoteLookup.lastModified(binaryPath);
        }

        if (modified == -1) {
            Tracer.debug("getLastModified: entry not found in local stores");
        }
        return modified;
    }

    /**
     * Local stores only; use existsWithRemoteLookup to include the remote side of the async store.
     */
    public boolean exists(String executionCacheKey) {
        BinaryPath binaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(executionCacheKey);

        if (syncDataStore.contains(binaryPath) || asyncDataStoreNoRemoteLookup.contains(binaryPath)) {
            return true;
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("exists: entry not found in local stores");
        }
        return false;
    }

    public InputStream getInputStream(String executionCacheKey) throws IOException {
        return getInputStream(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(executionCacheKey));
    }

    private InputStream getInputStream(BinaryPath binaryPath) throws IOException {
        return ExecutionDataBinaryStoreUtil.getInputStream(binaryPath, syncDataStore, asyncDataStoreNoRemoteLookup);
    }

    public InputStream getInputStreamForTestWatchMode(String executionCacheKey) throws IOException {
        BinaryPath binaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(executionCacheKey);
        // Store order sets precedence: a copy in the test watch mode store wins over live
        // execution data.
        return ExecutionDataBinaryStoreUtil.getInputStream(binaryPath, testWatchModeBinaryStore, syncDataStore, asyncDataStore);
    }

    /**
     * Returns output stream for execution data. Except for wfsp data, the execution cache key is stored per thread
     * once the stream is closed, to support the removal of execution data after execution of a certain thread.
     *
     * @param executionCacheKey
     * @param wfThreadName
     * @param isSynchronousExecMode
     * @return an output stream. Remember to close it!
     * @throws IOException
     */
    public OutputStream getOutputStream(String executionCacheKey, final String wfThreadName,
         final boolean isSynchronousExecMode) throws IOException {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getOutputStream: key = " + executionCacheKey + ", wfThreadName = " + wfThreadName + //
                    ", isSynchronousExecMode = " + isSynchronousExecMode);
        }

        // Held in a final local so the anonymous stream subclass below can capture it.
        final String key = executionCacheKey;

        OutputStream outputStream = getOutputStream(key, isSynchronousExecMode);

        // don't add wfsp variable keys to list of execution data which can be persisted
        if (executionCacheKey.endsWith(DOT_WFSP_ENDING)) {
            return outputStream;
        }

        // The key is recorded only when streamClosed runs, which the method comment ties to
        // closing the stream; a stream left open never gets its key cleaned up. Example: thread
        // "T" closing a stream for key "a/b" in async mode records ("a/b", false) under "T".
        WrappedOutputStreamWithStreamClosedMethod wrappedOutputStream =
            new WrappedOutputStreamWithStreamClosedMethod(outputStream) {

                @Override
                public void streamClosed() {
                    wfExecutionKeysPerWThreadMap.addCacheKey(key, isSynchronousExecMode, wfThreadName);
                }
            };

        //return a WrappedOutputStream to capture execution data cache keys
        return wrappedOutputStream;
    }

    /**
     * returns an output stream if the key was recently used to store workflow execution data
     * @param executionCacheKey
     * @return
     * @throws IOException if no execution mode is associated with the key
     */
    public OutputStream getOutputStreamForExistingKey(final String executionCacheKey) throws IOException {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getOutputStreamForExistingKey: key = " + executionCacheKey);
        }

        BinaryPath binaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(executionCacheKey);
        // The mode comes from the per-thread record, so the new stream targets the same store the
        // key was first written to; a key with no record raises IOException.
        Boolean isSynchronousExecMode = wfExecutionKeysPerWThreadMap.getAssociatedDataForKey(executionCacheKey);
        if (isSynchronousExecMode == null) {
            throw new IOException("getOutputStreamForExistingKey: No OutputStream associated with key " + executionCacheKey);
        } else if (isSynchronousExecMode) {
            return syncDataStore.getOutputStream(binaryPath);
        } else {
            return asyncDataStore.getOutputStream(binaryPath);
        }
    }

    /**
     * Returns output stream for execution data.
     *
     * @param executionCacheKey
     * @param isSynchronousExecMode if true use execution data sync data store, else async data store
     * @return an output stream. Remember to close it!
     * @throws IOException
     */
    protected OutputStream getOutputStream(String executionCacheKey, boolean isSynchronousExecMode) throws IOException {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("getOutputStream: key = " + executionCacheKey + //
                    ", isSynchronousExecMode = " + isSynchronousExecMode);
        }

        BinaryPath binaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(executionCacheKey);
        if (isSynchronousExecMode) {
            return syncDataStore.getOutputStream(binaryPath);
        } else { // asynchronous = non-transient
            // Writes through the flagged async store, so no remote remove is done before the
            // write.
            return asyncDataStore.getOutputStream(binaryPath);
        }
    }

    /**
     * Returns an output stream of the synchronous data store only.
     * @param executionCacheKey
     * @throws IOException
     */
    public OutputStream getOutputStreamFromSyncDataStore(String executionCacheKey) throws IOException {
        // Bypasses the per-thread recording, so data written here is not removed by
        // cleanupDataAfterWorkflowExecution.
        return syncDataStore.getOutputStream(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(executionCacheKey));
    }

    /**
     * Removes the entry from the synchronous data store only.
     * @param executionCacheKey
     */
    public void removeFromSyncDataStore(String executionCacheKey) {
        // Any copy in the async store is left untouched.
        syncDataStore.remove(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(executionCacheKey));
    }

    /**
     * Remove only from synchronous or asyncDataStore depending on which contains the entry.
     *
     * @param executionCacheKey
     */
    public void remove(String executionCacheKey) {
        BinaryPath binaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(executionCacheKey);
        // first try sync data store removal
        boolean removed = syncDataStore.remove(binaryPath);
        // The async store is only tried when the sync store reported nothing removed, so an entry
        // in both loses only its sync copy.
        if (!removed) {
            asyncDataStore.remove(binaryPath);
        }
    }

    public long getSize(String executionCacheKey) throws IOException {
        BinaryPath binaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(executionCacheKey);
        return getSize(binaryPath);
    }

    private long getSize(BinaryPath binaryPath) throws IOException {
        // for suspend variable entries the size is taken from the persistent store
        DataFacade dataFacade = ServerComponentRegistry.getInstance().getDataFacade();
        ExecutionDataFacade executionDataFacade = dataFacade.getExecutionDataFacade();
        IBISPropertyHandler workflowSystemProperties = executionDataFacade.getSuspendTransactionVariables(new SuspendVariablesKey(
                binaryPath.toString()));

        // preferably return local sizes
        long length = syncDataStore.length(binaryPath);

        if (length == -1) {
            length = asyncDataStoreNoRemoteLookup.length(binaryPath);
        }

        // When suspend variables exist, the persistent JDBC length replaces any local length, even
        // a found one. Example: sync -1, async 120, no suspend variables gives 120; with suspend
        // variables the JDBC length is returned instead, and -1 there raises IOException.
        length = (workflowSystemProperties != null) ? persistantOtherJDBCBinaryStore.length(binaryPath) : length;

        // -1 means not found; the exception message is the path string.
        if (length == -1) {
            Tracer.debugf("getSize: entry not found in local stores; binaryPath=%s", binaryPath);
            throw new IOException(binaryPath.getStringPath());
        }

        return length;
    }

    public long getSizeForTestWatchMode(String executionCacheKey) throws IOException {
        BinaryPath binaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(executionCacheKey);
        // The test watch mode copy takes priority; only when it is missing are the sync and then
        // the remote-capable async store asked.
        long length = testWatchModeBinaryStore.length(binaryPath);
        if (length != -1) {
            return length;
        }
        length = syncDataStore.length(binaryPath);
        if (length == -1) {
            length = asyncDataStore.length(binaryPath);
        }
        if (length == -1) {
            throw new IOException(binaryPath.getStringPath());
        }
        return length;
    }

    public void cleanupDataAfterWorkflowExecution(String wfThreadName, final boolean testWatchModeUsed) {

        // Holds key to synchronous flag for every stream closed by this thread that was not a
        // .wfsp key.
        Map<String, Boolean> wfExecutionKeys = wfExecutionKeysPerWThreadMap.getCacheKeys(wfThreadName);

        if (wfExecutionKeys.isEmpty()) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("cleanupDataAfterWorkflowExecution: no data entries to delete for thread " + wfThreadName);
            }
            return;
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("cleanupDataAfterWorkflowExecution: moving/deleting " + wfExecutionKeys.size() + //
                    " WFExecutionData keys for thread " + wfThreadName + " (+corresponding entries for execution variables)");
        }
        removeAndMoveToTestWatchModeStoreIfNeeded(wfThreadName, wfExecutionKeys, testWatchModeUsed);
        // Cleared only after removal, so a later cleanup for the same thread name starts from an
        // empty record.
        wfExecutionKeysPerWThreadMap.clearCacheKeys(wfThreadName);
    }

    private void removeAndMoveToTestWatchModeStoreIfNeeded(final String wfThreadName,
         Map<String, Boolean> wfExecutionKeys, final boolean testWatchModeUsed) {

        // separate keys by execution mode (sync = transient, async = non-transient)
        List<BinaryPath> transientWFExecutionKeys = new ArrayList<>();
        List<BinaryPath> nonTransientWFExecutionKeys = new ArrayList<>();
        // Splits keys by their recorded mode so each group is removed from the store it was
        // written to.
        for (Map.Entry<String, Boolean> wfExecutionKeyEntry : wfExecutionKeys.entrySet()) {
            boolean isSynchronousExecMode = wfExecutionKeyEntry.getValue();
            if (isSynchronousExecMode) {
                transientWFExecutionKeys.add(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(wfExecutionKeyEntry.getKey()));
            } else {
                nonTransientWFExecutionKeys.add(ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(wfExecutionKeyEntry.getKey()));
            }
        }

        // The sync group is handled before the async group; each call uses its own iterable and
        // store.
        removeAndCopyToTestWatchModeStoreIfNeeded(wfThreadName, transientWFExecutionKeys, testWatchModeUsed, true);

        removeAndCopyToTestWatchModeStoreIfNeeded(wfThreadName, nonTransientWFExecutionKeys, testWatchModeUsed, false);
    }

    private void removeAndCopyToTestWatchModeStoreIfNeeded(final String wfThreadName, //
                List<BinaryPath> wfExecutionKeys, final boolean testWatchModeUsed, final boolean isSynchronousExecMode) {
        // Nothing to copy or remove for an empty group, so the store is never called with an empty
        // list.
        if (wfExecutionKeys.isEmpty()) {
            return;
        }

        // Yields two paths per key: the key and the key plus ".wfsp". Each loop or remove call
        // gets a fresh iterator, so traversing it once for copying and again for removal sees all
        // paths both times.
        Iterable<BinaryPath> binaryPathsIterable = new WFExecutionBinaryPathsIterable(wfExecutionKeys);

        if (testWatchModeUsed) {
            // copy stored data into test watch mode datastore
            String testDirMatch = "/" + wfThreadName.toLowerCase() + "/test/";

            for (BinaryPath binaryPath : binaryPathsIterable) {
                // test watch mode dir
                if (binaryPath.getStringPath().contains(testDirMatch)) {
                    // The .wfsp companions pass through this check too and are copied when their
                    // path matches.
                    copyToTestWatchModeStore(binaryPath);
                }
            }
        }

        // Removal happens whether or not copying was attempted or succeeded.
        if (isSynchronousExecMode) {
            syncDataStore.remove(binaryPathsIterable);
        } else {
            asyncDataStore.remove(binaryPathsIterable);
        }
    }

    private void copyToTestWatchModeStore(BinaryPath binaryPath) {
        // Checks only local stores, matching the local-only getInputStream used for the copy
        // below.
        if (!syncDataStore.contains(binaryPath) && !asyncDataStoreNoRemoteLookup.contains(binaryPath)) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("copyToTestWatchModeStore: entry " + binaryPath + " not found");
            }
            return;
        }

        try {
            // Copies from the sync store, or else the local async store, into the test watch mode
            // store under the same path.
            IBISPluginStreamUtils.readStream(getInputStream(binaryPath), testWatchModeBinaryStore.getOutputStream(binaryPath),
                    true);
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("copyToTestWatchModeStore: added to TestWatchModeBinaryStore: key '" + binaryPath + "'");
            }
        } catch (IOException ex) {
            // A failed copy is only logged, so cleanup continues and the entry is still removed
            // from its store afterwards.
            Tracer.error("Error copying entry " + binaryPath.getStringPath() + " to test/watchmode store", ex);
        }
    }

    public InputStream getInputStreamWithRemoteLookup(String executionCacheKey) throws IOException {
        BinaryPath binaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(executionCacheKey);
        // Uses the remote-capable async store, unlike getInputStream.
        return ExecutionDataBinaryStoreUtil.getInputStream(binaryPath, syncDataStore, asyncDataStore);
    }

    public boolean existsWithRemoteLookup(String executionCacheKey) {
        BinaryPath binaryPath = ExecutionDataBinaryStoreUtil.getBinaryPathWithoutIBISRoot(executionCacheKey);
        // Sync is checked first; the async check may reach the remote side.
        return syncDataStore.contains(binaryPath) || asyncDataStore.contains(binaryPath);
    }

    public IBISPropertyHandler getVariablesWithRemoteLookup(String executionCacheKey) throws IOException {
        return ExecutionDataBinaryStoreUtil.parsePropertiesThrowingIOEx(getInputStreamWithRemoteLookup(executionCacheKey),
                executionCacheKey);
    }

    public Set<BinaryStore> getBinaryStores() {
        // Returns the field itself, so changes made by callers affect this instance's set.
        return binaryStores;
    }

    /**
     * Iterable which returns suitable binary paths of the given list of keys. For each key the
     * wfExecutionDataKey as well as its corresponding wfVarsKey is returned.
     */
    static class WFExecutionBinaryPathsIterable implements Iterable<BinaryPath>, Serializable {

        /**
         * Kept by reference; changing the list while iterating changes what is produced.
         */
        private final List<BinaryPath> wfExecutionBinaryPaths;

        public WFExecutionBinaryPathsIterable(final List<BinaryPath> wfExecutionBinaryPaths) {
            this.wfExecutionBinaryPaths = wfExecutionBinaryPaths;
        }

        @Override
        public Iterator<BinaryPath> iterator() {
            return new Iterator<BinaryPath>() {

                // Advances only after a key's .wfsp form has been returned, so each list element
                // is read twice.
                private int index = 0;
                // Alternates between the plain path and its .wfsp form on every call to next.
                private boolean nextIsWfspVarKey = false;

                @Override
                public boolean hasNext() {
                    // Stays true after a key's plain path is returned, since the index moves only
                    // once its .wfsp form has also been returned.
                    return index < wfExecutionBinaryPaths.size();
                }

                @Override
                public BinaryPath next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    BinaryPath binaryPath;

                    binaryPath = wfExecutionBinaryPaths.get(index);

                    // return every second element as corresponding .wfsp key
                    if (nextIsWfspVarKey) {
                        // Example: for list [p1, p2] successive calls return p1, p1.wfsp, p2,
                        // p2.wfsp, then hasNext is false.
                        binaryPath = BinaryPath.binaryPath(binaryPath.getStringPath() + DOT_WFSP_ENDING);
                        index++;
                    }
                    nextIsWfspVarKey = !nextIsWfspVarKey;
                    return binaryPath;
                }

                @Override
                public void remove() {
                    // Removal through the iterator is rejected; entries are removed from the store
                    // instead.
                    throw new UnsupportedOperationException("remove not supported");
                }
            };
        }

        @Override
        public String toString() {
            // Reports the number of keys, which is half the number of paths the iterator produces.
            return "[WFExecutionBinaryPathsIterable based on " + wfExecutionBinaryPaths.size() + " wfExecutionBinaryPaths]";
        }
    }

}
