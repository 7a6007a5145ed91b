/*
 * Builds, owns and hands out the binary stores for runtime execution data, and keeps their backups
 * consistent across cluster nodes. The constructor fixes one cache-size budget that every local
 * store made here shares. init must then run once, before any getter is used; until it runs, the
 * store getters return null. init creates the synchronous swap stores, then the asynchronous
 * stores, then the test-watch store, and last the read-tracking wrappers, which need the earlier
 * stores to exist. The asynchronous stores use a database table, a local backup directory when the
 * cache manager is offline, or a remote backup node otherwise. In that last mode a listener moves
 * the backups to a new node when the current backup node changes.
 */
package com.velnonex.ibis.server.datafacade.binarystore;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISDataSource;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.configuration.CacheManagerConfiguration;
import com.velnonex.ibis.server.cache.configuration.RuntimeDataBackupStore;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.OnNodeExecutor;
import com.velnonex.ibis.server.datafacade.binarystore.distributed.BackupNodeChangeListener;
import com.velnonex.ibis.server.datafacade.binarystore.distributed.BackupNodeProvider;
import com.velnonex.ibis.server.datafacade.binarystore.distributed.BinaryStoresForRemoteAccess;
import com.velnonex.ibis.server.datafacade.binarystore.distributed.LocalWithRemoteBackupBinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.distributed.LocalWithRemoteLookupBinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.jdbc.JDBCBinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.local.LocalBinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.local.LocalBinaryStoreCachesSize;
import com.velnonex.ibis.server.datafacade.cache.CacheConfigurations;
import com.velnonex.ibis.utils.ByteUnit;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.filefilter.NioDirectoryOnlyFilter;
import com.velnonex.ibis.utils.io.nio.NioFileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class ExecutionDataBinaryStores {
    protected static final IBISTracer Tracer = IBISTracer.getTracer(ExecutionDataBinaryStores.class);

    /**
     * Identifier under which the test-watch store is looked up across nodes.
     */
    public static final BinaryStoresForRemoteAccess.StoreID TEST_WATCH_STORE_ID = new BinaryStoresForRemoteAccess.StoreID("TEST_WATCH");

    /**
     * The maximum size of entries in the local binary store caches.
     */
    public static final long LOCAL_CACHE_ENTRY_SIZE_LIMIT = ByteUnit.MEGABYTES.toBytes(1L);

    /**
     * JDBC table names. The two async tables are used only when runtime data backup goes to the
     * database; the persist and in/out tables are created in every mode.
     */
    public static final String ASYNC_MAIN_EXEC_TABLE_NAME = "IBIS_RT_EXEC_DATA";
    public static final String RT_OTHER_DATA_PERSIST_TABLE_NAME = "IBIS_RT_OTHER_DATA_PERSIST";
    public static final String ASYNC_OTHER_EXEC_TABLE_NAME = "IBIS_RT_OTHER_DATA";
    public static final String INOUT_MSGS_TABLE_NAME = "IBIS_INOUT_MSGS";

    /**
     * Names under which the asynchronous stores are registered for remote access; the second also
     * names the shared read-tracking container.
     */
    private static final String ASYNCHRONOUS_REMOTE_DATA_STORE_NAME = "AsyncExecData";
    private static final String OTHER_REMOTE_DATA_STORE_NAME = "OtherExecData";

    /**
     * Subdirectory names under the local binary stores base directory. Swap directories are purged
     * on every start, while backup directories are kept and cleaned selectively by cleanupBackups.
     */
    public static final String SWAP_SYNC_MAIN_EXEC = "swapSyncMainExec";
    public static final String SWAP_ASYNC_MAIN_EXEC = "swapAsyncMainExec";
    public static final String BACKUP_ASYNC_MAIN_EXEC = "backupAsyncMainExec";
    public static final String SWAP_SYNC_OTHER_EXEC = "swapSyncOtherExec";
    public static final String SWAP_ASYNC_OTHER_EXEC = "swapAsyncOtherExec";
    public static final String BACKUP_ASYNC_OTHER_EXEC = "backupAsyncOtherExec";
    public static final String TEST_WATCH_STORAGE_DIR = "testwatch";

    private final CacheManager cacheManager;
    private final BackupNodeProvider backupNodeProvider;
    /**
     * One budget shared by every LocalBinaryStore built here, so the caches' combined memory is
     * bounded together rather than per store.
     */
    private final LocalBinaryStoreCachesSize localBinaryStoreCachesSize;

    private LocalBinaryStore syncMainExecDataStore;
    private LocalBinaryStore syncOtherExecDataStore;

    /**
     * The concrete type depends on the backup mode: JDBCBinaryStore, LocalBinaryStore or
     * LocalWithRemoteBackupBinaryStore.
     */
    private BinaryStore asyncMainExecDataStore;
    private BinaryStore asyncOtherExecDataStore;

    /*
     * Binary paths of other execution data that are currently being read, tracked for both the local stores and
     * remote reads.
     */
    private final BinaryPathsCurrentlyBeingReadContainer otherExecDataCurrentlyBeingRead =
            new BinaryPathsCurrentlyBeingReadContainer(OTHER_REMOTE_DATA_STORE_NAME);

    /**
     * The getters for "other" execution data return these wrappers rather than the raw stores, so
     * reads through them are recorded in otherExecDataCurrentlyBeingRead.
     */
    private BinaryStoreWrapperWithReadTracking syncOtherExecDataStoreWithReadTracking;
    private BinaryStoreWrapperWithReadTracking asyncOtherExecDataStoreWithReadTracking;

    private BinaryStore testWatchModeStore;

    /**
     * Persistent stores are built with no local store, so they work straight against their tables.
     */
    private JDBCBinaryStore persistentOtherExecDataStore;
    private JDBCBinaryStore persistentInOutMessagesStore;

    public ExecutionDataBinaryStores(CacheManager cm, BackupNodeProvider backupNodeProvider) {
        this.cacheManager = cm;
        this.backupNodeProvider = backupNodeProvider;

        CacheManagerConfiguration cmc = cm.getConfiguration();
        // Only the budget is set up here; no store exists until init runs.
        localBinaryStoreCachesSize = LocalBinaryStoreCachesSize.withMaxSize(cmc.getBLOBCachesMaxMemSize());
    }

    public void init(IBISDataSource dataSource) throws IOException {
        CacheManagerConfiguration cmc = cacheManager.getConfiguration();
        // Only the DB setting selects JDBC-backed async stores; any other value selects file-based
        // backups.
        boolean useDBForRuntimeDataBackup = cmc.getRuntimeDataBackupStore() == RuntimeDataBackupStore.DB;

        createLocalStores();
        createDistributedStores(cacheManager, backupNodeProvider, dataSource, useDBForRuntimeDataBackup);
        createTestWatchStores(cacheManager);
        initReadTrackingForOtherExecDataStores();
    }

    private void createLocalStores() {
        syncMainExecDataStore = createAndStartLocalStore(SWAP_SYNC_MAIN_EXEC);
        syncOtherExecDataStore = createAndStartLocalStore(SWAP_SYNC_OTHER_EXEC);
    }

    /**
     * Each call makes a new store under the base directory and purges it before start, unlike the
     * local-backup stores, which keep their files.
     */
    private LocalBinaryStore createAndStartLocalStore(String dirName) {
        File workingDirectory = new File(getLocalBinaryStoresBaseDir(), dirName);
        LocalBinaryStore store = new LocalBinaryStore(workingDirectory, localBinaryStoreCachesSize, LOCAL_CACHE_ENTRY_SIZE_LIMIT);
        store.purgeWorkingDirectory();
        store.start();
        return store;
    }

    /**
     * The two async local stores are created in every mode. In DB mode they are handed to the JDBC
     * stores and in online mode to the remote-backup stores; in offline mode they are not passed
     * on.
     */
    protected void createDistributedStores(CacheManager cm, BackupNodeProvider backupNodeProvider, IBISDataSource dataSource, boolean useDBForRuntimeDataBackup) throws IOException {
        LocalBinaryStore asyncMainExecLocalDataStore = createAndStartLocalStore(SWAP_ASYNC_MAIN_EXEC);
        LocalBinaryStore asyncOtherExecLocalDataStore = createAndStartLocalStore(SWAP_ASYNC_OTHER_EXEC);

        if (useDBForRuntimeDataBackup) {
            asyncMainExecDataStore = createAndStartJDBCStore(ASYNC_MAIN_EXEC_TABLE_NAME, asyncMainExecLocalDataStore, dataSource);
            asyncOtherExecDataStore = createAndStartJDBCStore(ASYNC_OTHER_EXEC_TABLE_NAME, asyncOtherExecLocalDataStore, dataSource);
        } else {
            // Offline, backups go to a local directory named after this node instead of to another
            // node.
            if (cm.isOffline()) {
                cleanupBackups();

                asyncMainExecDataStore = createAndStartLocalWithLocalBackupStore(cm, BACKUP_ASYNC_MAIN_EXEC, ASYNCHRONOUS_REMOTE_DATA_STORE_NAME);
                asyncOtherExecDataStore = createAndStartLocalWithLocalBackupStore(cm, BACKUP_ASYNC_OTHER_EXEC, OTHER_REMOTE_DATA_STORE_NAME);

            } else {
                // Cleanup runs before any backup store opens the backup directories, so the new
                // stores never start from orphaned or invalidated data.
                cleanupBackups();

                // The main store passes a null factory, so remote reads of main data are not
                // tracked.
                asyncMainExecDataStore = createAndStartLocalWithRemoteStore(cm, backupNodeProvider, BACKUP_ASYNC_MAIN_EXEC,
                        ASYNCHRONOUS_REMOTE_DATA_STORE_NAME, asyncMainExecLocalDataStore, null);

                // Remote reads of "other" data are wrapped with the same container that the local
                // wrappers use, so isOtherExecDataBinaryPathCurrentlyBeingRead covers local and
                // remote reads alike.
                BinaryStoreWrapperFactory factoryToCreateBinaryStoreWrapperForRemoteRead = new BinaryStoreWrapperFactory() {
                    @Override
                    public AbstractBinaryStoreWrapper createBinaryStoreWrapper(BinaryStore binaryStoreToBeWrapped) {
                        return new BinaryStoreWrapperWithReadTracking(binaryStoreToBeWrapped, otherExecDataCurrentlyBeingRead);
                    }
                };
                asyncOtherExecDataStore = createAndStartLocalWithRemoteStore(cm, backupNodeProvider, BACKUP_ASYNC_OTHER_EXEC,
                        OTHER_REMOTE_DATA_STORE_NAME, asyncOtherExecLocalDataStore, factoryToCreateBinaryStoreWrapperForRemoteRead);

                // One listener is registered with both the cache manager and the cluster event
                // manager.
                MyBackupNodeChangeListener listener = new MyBackupNodeChangeListener(backupNodeProvider);
                cm.addListener(listener);
                ServerComponentRegistry.getInstance().getISClusterEventManager().addListener(listener);
            }
        }

        // add persistents stores
        persistentOtherExecDataStore = createAndStartJDBCStore(RT_OTHER_DATA_PERSIST_TABLE_NAME, null, dataSource);
        // A null local store means the JDBC store has no local layer.
        persistentInOutMessagesStore = createAndStartJDBCStore(INOUT_MSGS_TABLE_NAME, null, dataSource);
    }

    /**
     * Works in backupDir/<local node name>. It is not purged and has alwaysWriteFile set;
     * storeName is used only for tracing.
     */
    private LocalBinaryStore createAndStartLocalWithLocalBackupStore(CacheManager cm, String backupDirName, String storeName) throws IOException {
        Tracer.debugf("createAndStartLocalWithLocalBackupStore: backupDirName = %s, storeName = %s", backupDirName, storeName);

        File workingDirectory = new File(getBackupDirectory(backupDirName), cm.getNodeName().getName());
        LocalBinaryStore store = new LocalBinaryStore(workingDirectory, localBinaryStoreCachesSize, LOCAL_CACHE_ENTRY_SIZE_LIMIT);
        store.setAlwaysWriteFile(true);
        store.start();
        return store;
    }

    private LocalWithRemoteBackupBinaryStore createAndStartLocalWithRemoteStore(
            CacheManager cm,
            BackupNodeProvider backupNodeProvider,
            String backupDirName,
            String storeName,
            LocalBinaryStore localBinaryStore,
            BinaryStoreWrapperFactory factoryToCreateBinaryStoreWrapperForRemoteRead
    ) throws IOException {
        Tracer.debugf("createAndStartLocalWithRemoteStore: backupDirName = %s, storeName = %s", backupDirName, storeName);

        File backupDirectory = getBackupDirectory(backupDirName);

        // Registers the store under storeName so other nodes can reach it, then starts it.
        LocalWithRemoteBackupBinaryStore store = LocalWithRemoteBackupBinaryStore.createAndRegisterForRemoteAccess(
                storeName, backupNodeProvider, backupDirectory, cm, localBinaryStore, factoryToCreateBinaryStoreWrapperForRemoteRead);
        store.start();
        return store;
    }

    private JDBCBinaryStore createAndStartJDBCStore(String tableName, LocalBinaryStore localBinaryStore, IBISDataSource dataSource) {
        JDBCBinaryStore store = new JDBCBinaryStore(tableName, localBinaryStore, dataSource);
        store.start();
        return store;
    }

    private void createTestWatchStores(CacheManager cm) {
        // The test-watch store is uncached and not purged, and other nodes reach it through
        // TEST_WATCH_STORE_ID.
        LocalBinaryStore localTestWatchModeBinaryStore = LocalBinaryStore.newUnCachedLocalBinaryStore(new File(getLocalBinaryStoresBaseDir(), TEST_WATCH_STORAGE_DIR));
        testWatchModeStore = new LocalWithRemoteLookupBinaryStore(cm, localTestWatchModeBinaryStore, ExecutionDataBinaryStores.TEST_WATCH_STORE_ID);
    }

    /**
     * Must run after createLocalStores and createDistributedStores, because it wraps the stores
     * they assign. Both wrappers share one container.
     */
    private void initReadTrackingForOtherExecDataStores() {
        syncOtherExecDataStoreWithReadTracking = new BinaryStoreWrapperWithReadTracking(syncOtherExecDataStore, otherExecDataCurrentlyBeingRead);
        asyncOtherExecDataStoreWithReadTracking = new BinaryStoreWrapperWithReadTracking(asyncOtherExecDataStore, otherExecDataCurrentlyBeingRead);
    }

    /**
     * Returns the raw store; main data has no read tracking.
     */
    public LocalBinaryStore getSynchronousMainExecutionDataStore() {
        return syncMainExecDataStore;
    }

    /**
     * Returns the tracking wrapper, so reads through it show up in
     * isOtherExecDataBinaryPathCurrentlyBeingRead.
     */
    public BinaryStore getSynchronousOtherExecutionDataStore() {
        return syncOtherExecDataStoreWithReadTracking;
    }

    public BinaryStore getAsynchronousMainExecutionDataStore() {
        return asyncMainExecDataStore;
    }

    public BinaryStore getAsynchronousOtherExecutionDataStore() {
        return asyncOtherExecDataStoreWithReadTracking;
    }

    public BinaryStore getTestWatchModeStore() {
        return testWatchModeStore;
    }

    public JDBCBinaryStore getOtherExecutionDataPersistentBinaryStore() {
        return persistentOtherExecDataStore;
    }

    public JDBCBinaryStore getInOutMessagesStore() {
        return persistentInOutMessagesStore;
    }

    public BackupNodeProvider getBackupNodeProvider() {
        return backupNodeProvider;
    }

    /**
     * Both values cover every local store created with the shared budget, including swap,
     * backup-mode and async local stores.
     */
    public long getMaxCombinedSizeOfCaches() {
        return localBinaryStoreCachesSize.getMaxCombinedSizeOfCaches();
    }

    public long getCombinedSizeOfCaches() {
        return localBinaryStoreCachesSize.getCombinedSizeOfCaches();
    }

    LocalBinaryStoreCachesSize getLocalBinaryStoreCachesSize() {
        return localBinaryStoreCachesSize;
    }

    /**
     * True while a read of this path through any tracking wrapper, local or remote, is in
     * progress.
     */
    public boolean isOtherExecDataBinaryPathCurrentlyBeingRead(BinaryPath binaryPath) {
        return otherExecDataCurrentlyBeingRead.isBinaryPathCurrentlyBeingRead(binaryPath);
    }

    BinaryPathsCurrentlyBeingReadContainer getOtherExecDataCurrentlyBeingRead() {
        return otherExecDataCurrentlyBeingRead;
    }

    /**
     * When changing the backup node, all backup data on the old backup node will be deleted!
     *
     * Steps to take in this function:
     *
     * <ol>
     * <li>Get a new backup node (which is not the same as the old backup node).</li>
     * <li>Invalidate the new backup node.</li>
     * <li>Copy backup execution data from this runtime to the new backup node.</li>
     * <li>Invalidate old backup node.</li>
     * </ol>
     *
     * @param oldNode the backup node that should not be used anymore
     */
    private void changeBackupNode(NodeName oldNode) {
        Tracer.debugf("changeBackupNode: backup node '%s' should not be used anymore.", oldNode.getName());

        // The static backup-shift lock is held across all retries and the invalidation, and it is
        // released in finally even if a step throws.
        LocalWithRemoteBackupBinaryStore.acquireLockBeforeBackupShift();
        try {
            // Makes sure the provider moves away from oldNode before the first copy attempt.
            backupNodeProvider.forceNewBackupNodeIfNeeded(oldNode);

            /*
             * Try to change backup node, if copying to the new backup node fails retry with the next new backup node,
             * using the cluster size as retry limit.
             */
            int remainingRetries = cacheManager.getClusterSize();
            boolean copyEntriesSuccessful;
            // Retries use a post-decrement check. With a cluster size of 3 the condition passes at
            // 3, 2, 1 and 0, so up to 5 attempts run before giving up.
            do {
                copyEntriesSuccessful = changeBackupNodeInternal();
            } while (!copyEntriesSuccessful && remainingRetries-- >= 0);

            // The old node is invalidated only after a copy succeeded; if every attempt failed,
            // the old backups stay as they were.
            if (copyEntriesSuccessful) {
                invalidateOldBackups(oldNode);
            }
        } finally {
            LocalWithRemoteBackupBinaryStore.releaseLockAfterBackupShift();
        }
    }

    /**
     * @return <code>true</code> if execution data was backuped to a node, otherwise <code>false</code>.
     */
    private boolean changeBackupNodeInternal() {
        // Returns the node chosen by the provider, which may be the one forced in an earlier
        // failed attempt.
        NodeName newBackupNode = backupNodeProvider.getCurrentOrNewBackupNode();
        NodeName localNode = cacheManager.getNodeName();
        try {
            // The target is marked invalid before copying, so a half-finished copy stays flagged.
            // The mark is cleared at the end only after both stores copied.
            markNodeAsInvalidBackupNode(newBackupNode, localNode);

            // The casts below assume the remote-backup mode; in DB mode they throw
            // ClassCastException, which the catch below turns into a failed attempt.
            Tracer.debug("changeBackupNode: coping backup data from 'asyncMainExecDataStore' to new backup node...");
            ((LocalWithRemoteBackupBinaryStore) asyncMainExecDataStore).copyLocalDataToNewBackupNodeNoLocks(newBackupNode);

            Tracer.debug("changeBackupNode: coping backup data from 'asyncOtherExecDataStore' to new backup node...");
            ((LocalWithRemoteBackupBinaryStore) asyncOtherExecDataStore).copyLocalDataToNewBackupNodeNoLocks(newBackupNode);
        } catch (Exception ex) {
            Tracer.error("Failed to copy execution data backup to node '" + newBackupNode + "' after old backup node should not be used anymore!", ex);
            // Forces a different node for the next retry, so a failing node is not reused.
            backupNodeProvider.forceNewBackupNodeIfNeeded(newBackupNode); // ensure the node is changed next time.
            return false;
        }

        // Clears the "newBackupNode|localNode" mark that was set before copying.
        removeFromInvalidBackupStoresCache(getInvalidBackupStoresKey(newBackupNode, localNode));
        return true;
    }

    private void invalidateOldBackups(final NodeName oldNode) {
        Tracer.debugf("invalidateOldBackups: mark backup on node '%s' as invalid", oldNode);
        // The mark is stored first, so if the remote delete fails or the node has left, that node
        // removes the backups itself during cleanupInvalidBackups on its next setup.
        markNodeAsInvalidBackupNode(oldNode, cacheManager.getNodeName());

        // The delete is sent only if the old node is still a cluster member.
        if (cacheManager.getClusterMembers().contains(oldNode)) {
            try {
                // Runs on oldNode and passes this node's name, identifying whose backups to drop
                // there.
                OnNodeExecutor<Void> executor = new OnNodeExecutor<>(new DeleteInvalidBackupCallable(cacheManager.getNodeName().getName()), oldNode);
                executor.execute();
            } catch (VelnonexException e) {
                // ignore -- the node will clean this up on next setup where it looks for invalid backup node entries related
                // to this original node.
                Tracer.warnf("Deletion of backups on old backup node '%s' failed.", oldNode.getName());
            }
        }
    }

    /**
     * Executed on the node that holds the backups. It carries the source node's name as a String,
     * rebuilds the NodeName there, and calls that node's execution data facade to remove the
     * backups.
     */
    private static class DeleteInvalidBackupCallable implements CacheCallable<Void> {
        private final String dataSourceNodeName;

        public DeleteInvalidBackupCallable(String dataSourceNodeName) {
            this.dataSourceNodeName = dataSourceNodeName;
        }

        @Override
        public Void call(CacheManager cm) throws Exception {
            ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade().removeBackupsOfNode(NodeName.nodeName(dataSourceNodeName));
            return null;
        }
    }

    /**
     * Backup node changes are ignored while the controller is not created or is shutting down.
     * Overridable.
     */
    protected boolean isIbisControllerRunning() {
        return IBISController.isControllerCreated() && !IBISController.shutdownInProgress();
    }

    /**
     * Order: empty directories first, then "other" backups with no "main" counterpart, then
     * directories flagged in the invalid-backup-stores cache.
     */
    private void cleanupBackups() throws IOException {
        deleteEmptyBackupSubDirectories();
        deleteBackupsWhichExistInOtherButNotInMain();
        cleanupInvalidBackups();
    }

    /**
     * Remove backup directories that are empty (no inner content).
     */
    private void deleteEmptyBackupSubDirectories() {
        deleteEmptyDirectories(Paths.get(getBackupDirectory(BACKUP_ASYNC_MAIN_EXEC).getPath()));
        deleteEmptyDirectories(Paths.get(getBackupDirectory(BACKUP_ASYNC_OTHER_EXEC).getPath()));
    }

    /**
     * Example: if the main backups have subdirectories {A} and the other backups have {A, B}, only
     * other/B is deleted. A failed deletion is logged and the loop goes on.
     */
    private void deleteBackupsWhichExistInOtherButNotInMain() throws IOException {
        List<String> backupSubDirsMain = getSubDirs(getBackupDirectory(BACKUP_ASYNC_MAIN_EXEC).toPath());
        List<String> backupSubDirsOther = getSubDirs(getBackupDirectory(BACKUP_ASYNC_OTHER_EXEC).toPath());

        for (final String backupInOther : backupSubDirsOther) {
            if (!backupSubDirsMain.contains(backupInOther)) {
                try {
                    Tracer.warnf("Other execution data backup found for node '%s', but no corresponding main execution data. -> Deleting it...", backupInOther);
                    NioFileUtils.delete(Paths.get(getBackupDirectory(BACKUP_ASYNC_OTHER_EXEC).getPath()).resolve(backupInOther));
                } catch (IOException ex) {
                    Tracer.warn(ex);
                }
            }
        }
    }

    /**
     * A missing backup directory yields an empty list, so the comparison above still works on a
     * first start.
     */
    private List<String> getSubDirs(Path backupDirectory) throws IOException {
        if (!Files.isDirectory(backupDirectory)) {
            return Collections.<String>emptyList();
        }

        return NioFileUtils.list(backupDirectory, NioDirectoryOnlyFilter.FILTER);
    }

    private void cleanupInvalidBackups() throws IOException {
        Cache<String> invalidBackupStoresCache = getInvalidBackupStoresCache();
        for (CacheKey cacheKey : invalidBackupStoresCache.keySet()) {
            // Keys have the form "storageNode|sourceNode". The bar is quoted because, as a bare
            // regex, it would split between every character.
            String[] keyElements = cacheKey.getName().split(Pattern.quote("|"));
            // Only entries for backups stored on this node are handled. For example, key "n1|n2"
            // on n1 deletes the n2 subdirectories under both backup directories and then removes
            // the key.
            if (firstElementIsLocalNode(keyElements)) {
                String dataSourceNodeName = getDataSourceNodeName(keyElements);
                if (dataSourceNodeName != null) {
                    deleteDirIfExists(Paths.get(getBackupDirectory(BACKUP_ASYNC_MAIN_EXEC).getPath(), dataSourceNodeName));
                    deleteDirIfExists(Paths.get(getBackupDirectory(BACKUP_ASYNC_OTHER_EXEC).getPath(), dataSourceNodeName));
                }
                // The key is removed even when it has no source part, so malformed entries do not
                // linger.
                removeFromInvalidBackupStoresCache(cacheKey);
            }
        }
    }

    private void deleteDirIfExists(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return;
        }
        NioFileUtils.delete(dir);
    }

    private File getBackupDirectory(String backupDirName) {
        return new File(getLocalBinaryStoresBaseDir(), backupDirName);
    }

    /**
     * Overridable base directory under which all swap, backup and test-watch stores are placed.
     */
    protected File getLocalBinaryStoresBaseDir() {
        return LocalBinaryStore.getBinaryStoresBaseDir();
    }

    private boolean firstElementIsLocalNode(String[] keyElements) {
        return cacheManager.getNodeName().getName().equals(keyElements[0]);
    }

    private String getDataSourceNodeName(String[] keySegments) {
        return keySegments.length > 1 ? keySegments[1] : null;
    }

    /**
     * The try wraps the whole loop, so one failing subdirectory stops the rest from being checked;
     * the error is only logged.
     */
    private void deleteEmptyDirectories(Path baseDirectory) {
        if (Files.isDirectory(baseDirectory)) {
            try {
                for (final Path subDir : NioFileUtils.listPaths(baseDirectory, NioDirectoryOnlyFilter.FILTER)) {
                    NioFileUtils.deleteDirectoryIfEmpty(subDir);
                }
            } catch (final Exception ex) {
                Tracer.warn(ex);
            }
        }
    }

    /**
     * Reacts to a backup node change by moving backups off the old node, but only while the
     * controller is running. A ClassCastException that reaches here is logged instead of
     * propagated.
     */
    private class MyBackupNodeChangeListener extends BackupNodeChangeListener {
        public MyBackupNodeChangeListener(BackupNodeProvider backupNodeProvider) {
            super(backupNodeProvider);
        }

        @Override
        protected void onBackupNodeChange(NodeName oldNode) {
            if (isIbisControllerRunning()) {
                try {
                    changeBackupNode(oldNode);
                } catch (ClassCastException ex) {
                    Tracer.error("Tried to change backup node while backup mode is set to DB?!?");
                }
            }
        }
    }

    private void markNodeAsInvalidBackupNode(NodeName nodeWhereBackupIsStored, NodeName dataSourceNodeName) {
        // The value is an empty string; only the presence of the key matters.
        getInvalidBackupStoresCache().put(getInvalidBackupStoresKey(nodeWhereBackupIsStored, dataSourceNodeName), "");
    }

    private String removeFromInvalidBackupStoresCache(CacheKey invalidBackupStoresKey) {
        Cache<String> invalidBackupNodesCache = getInvalidBackupStoresCache();
        return invalidBackupNodesCache.remove(invalidBackupStoresKey);
    }

    private Cache<String> getInvalidBackupStoresCache() {
        // Fails at once with a named NullPointerException if the cache is not configured, instead
        // of later at a put or remove.
        Cache<String> invalidBackupStoresCache = cacheManager.getCache(CacheConfigurations.INVALID_BACKUP_STORES);
        if (invalidBackupStoresCache == null) {
            throw new NullPointerException("invalidBackupStoresCache");
        }
        return invalidBackupStoresCache;
    }

    private CacheKey getInvalidBackupStoresKey(NodeName nodeWhereBackupIsStored, NodeName dataSourceNodeName) {
        // Built by concatenating the two NodeName values with "|", storage node first. For
        // example, "n2|n1" stands for data from n1 that is backed up on n2.
        return CacheKey.cacheKey(nodeWhereBackupIsStored + "|" + dataSourceNodeName);
    }

    /**
     * Reached through DeleteInvalidBackupCallable on the storage node, and it acts only in
     * remote-backup mode. For example, on n2 with argument n1 it removes n1's main and other
     * backups, then the key "n2|n1".
     */
    public void removeBackupsOfNode(NodeName dataSourceNodeName) {
        if (asyncMainExecDataStore instanceof LocalWithRemoteBackupBinaryStore) {
            Tracer.debugf("Remove backups of node: '%s'", dataSourceNodeName.getName()); // otherwise cache is cleaned up on startup

            ((LocalWithRemoteBackupBinaryStore) asyncMainExecDataStore).getBackupBinaryStoresOnLocalNode().removeBackupOfNode(dataSourceNodeName);
            ((LocalWithRemoteBackupBinaryStore) asyncOtherExecDataStore).getBackupBinaryStoresOnLocalNode().removeBackupOfNode(dataSourceNodeName);

            // Backups were removed, so backup no longer exists!
            removeFromInvalidBackupStoresCache(getInvalidBackupStoresKey(cacheManager.getNodeName(), dataSourceNodeName));
        }
    }
}
