/*
 * Stores binary entries in a local store and mirrors every write to a backup node in the cluster.
 * It also keeps, in a backup directory, the copies that other nodes send here. Reads, contains,
 * lastModified and length look in the local store first, then in those per-origin backup stores,
 * then on other cluster nodes. Remote lookup happens only when the cluster has more than one node
 * and SKIP_REMOTE_LOOKUP is absent. Writes, removals and stream closes hold a static read lock
 * shared by all instances. A backup-node shift takes the write lock through
 * acquireLockBeforeBackupShift and releaseLockAfterBackupShift, which must be called as a pair, so
 * the shift waits for those operations to finish and blocks new ones.
 */
package com.velnonex.ibis.server.datafacade.binarystore.distributed;

import static com.velnonex.ibis.server.datafacade.binarystore.BinaryStore.Flag.SKIP_REMOTE_LOOKUP;
import static com.velnonex.ibis.server.datafacade.binarystore.BinaryStore.Flag.SKIP_REMOTE_REMOVE;
import static com.velnonex.ibis.server.datafacade.binarystore.BinaryStore.Flag.SKIP_REMOTE_REMOVE_BEFORE_WRITE;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cluster.RemoteOperationsLoggingUtil;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore.Flag;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStoreWrapperFactory;
import com.velnonex.ibis.server.datafacade.binarystore.local.LocalBinaryStore;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.output.TeeOutputStream;

/**
 * LocalWithRemoteBackupBinaryStore
 *
 * Adapter for distributed binary stores which combines a local {@link BinaryStore}
 * with a remote backup. If an entry is not found in the local store,
 * a search of the binary stores on other cluster nodes is initiated.
 *
 */
public class LocalWithRemoteBackupBinaryStore extends AbstractRemoteOpsBinaryStore {

    private static final IBISTracer Tracer = IBISTracer.getTracer(LocalWithRemoteBackupBinaryStore.class);

    private final String storeName;
    private final LocalBinaryStore localBinaryStore;
    /**
     * Holds the entries that other nodes wrote here as their backups, one store per origin node,
     * all under the backup directory.
     */
    private final BackupBinaryStoresOnLocalNode backupBinaryStoresOnLocalNode;
    private final BackupNodeProvider backupNodeProvider;
    /**
     * Derived from the store name, for example "images" gives "imagesBAK". The same ID is used
     * both to register this node's provider and to address remote writes, so every node must build
     * it from the same store name.
     */
    private final BinaryStoresForRemoteAccess.StoreID backupBinaryStoreID;

    // lock to ensure an atomic switch of backup nodes
    private static final ReentrantReadWriteLock copyEntriesToNewBackupNodeLock = new ReentrantReadWriteLock();

    /**
     * Construct instance
     *
     * @param backupDirectory
     *            Directory to be used for backups from other cluster nodes.
     *            Created if it does not exist.
     */
    private LocalWithRemoteBackupBinaryStore(String storeName,
                                              BackupNodeProvider backupNodeProvider,
                                              File backupDirectory,
                                              CacheManager cacheManager,
                                              LocalBinaryStore localBinaryStore) throws IOException {
        // The cache manager kept by the parent supplies the cluster size that every lookup below
        // checks before going remote.
        super(cacheManager);
        Tracer.debugf("LocalWithRemoteBackupBinaryStore constructor; backupDirectory = %s, storeName = %s", backupDirectory, storeName);

        // Checked before any use, because the directory is both created and handed to the
        // per-origin backup stores.
        if (backupDirectory == null)
            throw new NullPointerException("backupDirectory");

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("Init distributed binary store with backup dir " + backupDirectory.getAbsolutePath());
        }

        // A missing directory is created together with any missing parents; the result of mkdirs
        // is not checked here.
        if (!backupDirectory.isDirectory()) {
            backupDirectory.mkdirs();
        }

        this.storeName = storeName;
        this.localBinaryStore = localBinaryStore;
        backupBinaryStoreID = getBackupStoreID(storeName);
        this.backupNodeProvider = backupNodeProvider;
        backupBinaryStoresOnLocalNode = new BackupBinaryStoresOnLocalNode(backupDirectory);
    }

    /**
     * Construct and register instance for remote access
     *
     * @param storeName
     *            Name for store registration
     * @param backupNodeProvider
     *            Provides the {@link NodeName} of the backup node to be used
     *            for writing backup files
     * @param backupDirectory
     *            Directory to be used for backups from other cluster nodes.
     *            Created if it does not exist.
     * @param cacheManager
     *            The cache manager used for determining the cluster size
     */
    public static LocalWithRemoteBackupBinaryStore createAndRegisterForRemoteAccess(String storeName,
                                                                                    BackupNodeProvider backupNodeProvider,
                                                                                    File backupDirectory,
                                                                                    CacheManager cacheManager,
                                                                                    LocalBinaryStore localBinaryStore) throws IOException {
        // Passes no wrapper factory, so remote reads are served by the flag-restricted store
        // undecorated.
        return createAndRegisterForRemoteAccess(
                storeName,
                backupNodeProvider,
                backupDirectory,
                cacheManager,
                localBinaryStore,
                null);
    }

    public static LocalWithRemoteBackupBinaryStore createAndRegisterForRemoteAccess(String storeName,
                                                                                    BackupNodeProvider backupNodeProvider,
                                                                                    File backupDirectory,
                                                                                    CacheManager cacheManager,
                                                                                    LocalBinaryStore localBinaryStore,
                                                                                    BinaryStoreWrapperFactory factoryToCreateDecoratedBinaryStoreForRemoteRead) throws IOException {

        Tracer.debugf("createAndRegisterForRemoteAccess: storeName = %s, backupDirectory = %s", storeName, backupDirectory);
        LocalWithRemoteBackupBinaryStore store = new LocalWithRemoteBackupBinaryStore(storeName, backupNodeProvider, backupDirectory, cacheManager, localBinaryStore);
        // Registration happens only after construction, because the provider's initializer calls
        // withFlags on this instance and reads its backup stores.
        store.registerInstanceForRemoteAccess(factoryToCreateDecoratedBinaryStoreForRemoteRead);
        return store;
    }

    private void registerInstanceForRemoteAccess(final BinaryStoreWrapperFactory factoryToCreateDecoratedBinaryStoreForRemoteRead) {

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("registerInstanceForRemoteAccess:");
        }

        // The provider lets other nodes read from and write to this node under the backup store
        // ID. Reads carry SKIP_REMOTE_LOOKUP and SKIP_REMOTE_REMOVE, so a request from another
        // node is answered only from this node's local and backup stores and does not start a
        // lookup of its own on further nodes.
        BinaryStoresForRemoteAccess.registerBinaryStoreProvider(getRemoteOpsBinaryStoreID(), getCacheManager(), new BinaryStoresForRemoteAccess.RemoteAccessBinaryStoreProvider() {

            final BinaryStore thisBinaryStoreNoRemoteOps;

            {
                // Runs once, when the provider is created, so every remote read shares one flagged
                // (and possibly decorated) store.
                BinaryStore flaggedLocalWithRemoteBak = withFlags(SKIP_REMOTE_LOOKUP, SKIP_REMOTE_REMOVE);
                thisBinaryStoreNoRemoteOps = null != factoryToCreateDecoratedBinaryStoreForRemoteRead ?
                    factoryToCreateDecoratedBinaryStoreForRemoteRead.createBinaryStoreWrapper(flaggedLocalWithRemoteBak) :
                    flaggedLocalWithRemoteBak;
            }

            @Override
            public BinaryStore getBinaryStoreForRemoteRead() {
                return thisBinaryStoreNoRemoteOps;
            }

            @Override
            public LocalBinaryStore getBinaryStoreForRemoteWrite(NodeName requestOrigin) {
                // Remote writes are routed by origin node, so backups from different nodes stay in
                // separate stores and can be removed or listed per origin.
                return backupBinaryStoresOnLocalNode.getBackupBinaryStore(requestOrigin);
            }
        });
    }

    /**
     * Static so other code can derive the ID from a store name alone, without an instance.
     */
    public static BinaryStoresForRemoteAccess.StoreID getBackupStoreID(String storeName) {
        return new BinaryStoresForRemoteAccess.StoreID(storeName + "BAK");
    }

    @Override
    BinaryStoresForRemoteAccess.StoreID getRemoteOpsBinaryStoreID() {
        return backupBinaryStoreID;
    }

    public BinaryStore getLocalBinaryStore() {
        return localBinaryStore;
    }

    /**
     * Asked anew on each call, because the provider can return a different node after a backup
     * shift.
     */
    NodeName getBackupNode() {
        return backupNodeProvider.getBackupNode();
    }

    @Override
    public InputStream getInputStream(EnumSet<Flag> flags, BinaryPath binaryPath) throws IOException {
            
        IBISTracer tracer = Tracer;
        if (tracer.isDebugEnabled())
            tracer.debug("getInputStream: binaryPath = " + binaryPath);

        // Order matters: an entry written on this node is in the local store; an entry backed up
        // here for another node is in the backup stores. Only after both miss is another node
        // asked.
        Optional<InputStream> inputStreamOptional = localBinaryStore.getInputStreamIfEntryExists(flags, binaryPath);
        if (inputStreamOptional.isPresent())
            return inputStreamOptional.get();

        inputStreamOptional = backupBinaryStoresOnLocalNode.getInputStreamIfEntryExists(flags, binaryPath);
        if (inputStreamOptional.isPresent())
            return inputStreamOptional.get();

        // With one node, or when remote lookup is suppressed, nothing else can hold the entry, so
        // the miss is reported as FileNotFoundException carrying the path string.
        if (cacheManager.getClusterSize() == 1 || hasFlag(flags, SKIP_REMOTE_LOOKUP)) {
            throw new FileNotFoundException(binaryPath.getStringPath());
        }

        if (tracer.isDebugEnabled())
            tracer.debug("getInputStream: entry not found in local store - means that it must have been written from another node, lookup on another node ...");

        return getInputStreamFromAnyNode(binaryPath);
    }

    @Override
    public Optional<InputStream> getInputStreamIfEntryExists(EnumSet<Flag> flags, BinaryPath binaryPath) {
            
        IBISTracer tracer = Tracer;
        if (tracer.isDebugEnabled())
            tracer.debug("getInputStreamIfEntryExists: binaryPath = " + binaryPath);

        // Same lookup order as getInputStream, but a miss at every level ends in an empty Optional
        // instead of an exception.
        Optional<InputStream> inputStreamOptional = localBinaryStore.getInputStreamIfEntryExists(flags, binaryPath);
        if (inputStreamOptional.isPresent())
            return  inputStreamOptional;

        inputStreamOptional = backupBinaryStoresOnLocalNode.getInputStreamIfEntryExists(flags, binaryPath);
        if (inputStreamOptional.isPresent())
            return  inputStreamOptional;

        if (cacheManager.getClusterSize() == 1 || hasFlag(flags, SKIP_REMOTE_LOOKUP)) {
            return Optional.empty();
        }

        if (tracer.isDebugEnabled())
            tracer.debug("getInputStreamIfEntryExists: entry not found in local store - means that it must have been written from another node, lookup on another node ...");

        return getInputStreamFromAnyNodeIfEntryExists(binaryPath);
    }

    @Override
    public OutputStream getOutputStream(EnumSet<Flag> flags, BinaryPath binaryPath)
            throws IOException {
        // A plain write truncates, so the overload below first removes any older copy.
        return getOutputStream(flags, binaryPath, false);
    }

    @Override
    public OutputStream getOutputStream(EnumSet<Flag> flags, BinaryPath binaryPath, boolean append) throws IOException {
        if (Tracer.isDebugEnabled())
            Tracer.debug("getOutputStream: binaryPath =  " + binaryPath);

        // A truncating write removes the existing entry from the local store, the local backups
        // and, unless SKIP_REMOTE_REMOVE is in the flags, from other nodes. This keeps a stale
        // copy from surviving elsewhere. Appends skip the removal so the existing content is kept.
        if (!append && !hasFlag(flags, SKIP_REMOTE_REMOVE_BEFORE_WRITE))
            remove(flags, binaryPath);

        // The remote stream is given the provider and records the node it targets. close() later
        // compares that node with the current backup node to detect a shift during the write.
        RemoteNodeChunkOutputStream remoteNodeOutputStream = new RemoteNodeChunkOutputStream(getRemoteOpsBinaryStoreID(), cacheManager, backupNodeProvider, binaryPath, append);
        return new LocalAndRemoteBackupOutputStream(binaryPath, append, remoteNodeOutputStream);
    }

    @Override
    public boolean contains(EnumSet<Flag> flags, BinaryPath binaryPath) {
        if (Tracer.isDebugEnabled())
            Tracer.debug("contains: binaryPath = " + binaryPath);

        // A null path is treated as absent rather than passed to the stores.
        if (binaryPath == null)
            return false;

        if (localBinaryStore.contains(flags, binaryPath))
            return true;

        // A non-null result means some origin's backup store on this node holds the path.
        BinaryStore backupBinaryStoreWithPath = backupBinaryStoresOnLocalNode.getBinaryStoreWithPath(flags, binaryPath);
        if (null != backupBinaryStoreWithPath)
            return true;

        if (cacheManager.getClusterSize() == 1 || hasFlag(flags, SKIP_REMOTE_LOOKUP)) {
            return false;
        }

        return isContainedOnAnyNode(binaryPath);
    }

    @Override
    public boolean remove(EnumSet<Flag> flags, BinaryPath binaryPath) {
        // The read lock lets removals and writes run together but keeps them out while a backup
        // shift holds the write lock. A removal therefore cannot miss an entry that is being
        // copied to the new backup node.
        copyEntriesToNewBackupNodeLock.readLock().lock();
        try {
            return removeInternal(flags, binaryPath);
        }
        finally {
            copyEntriesToNewBackupNodeLock.readLock().unlock();
        }
    }

    private boolean removeInternal(EnumSet<Flag> flags, BinaryPath binaryPath) {

        if (binaryPath == null)
            return false;

        // Both removals always run, so the local store and the per-origin backups are both cleared
        // even when the first one finds the entry.
        boolean removedLocally = localBinaryStore.remove(flags, binaryPath);
        boolean removedRemotely = backupBinaryStoresOnLocalNode.remove(flags, binaryPath);

        NodeName backupNodeToUse = getBackupNode();

        if (hasFlag(flags, SKIP_REMOTE_REMOVE)) {
            if (Tracer.isDebugEnabled())
                Tracer.debug("remove: skipping remote remove; removedLocally=" + removedLocally + "; " +
                        "removedFromLocalBackupStores=" + removedRemotely + "; path: " + binaryPath);

            return removedLocally || removedRemotely;
        }

        // When the entry was in both places, the remote result is left as true. Other nodes are
        // still cleared, but only if there are other nodes.
        if (removedLocally && removedRemotely) {
            if (cacheManager.getClusterSize() > 1) {
                Tracer.warn("remove: entry found in local store *and* in backup store on this node: " + binaryPath.getStringPath());
                removeOnAnyNode(binaryPath);
            }
        } else if (removedLocally)
            removedRemotely = removeOnNode(binaryPath, backupNodeToUse);
        else
            removedRemotely = removedRemotely | removeOnAnyNode(binaryPath);

        // A mismatch means one side lacked the entry. For example, removed locally but not on the
        // backup node gives the first warning. The single-node case reports the local backup store
        // instead of a remote node.
        if (removedLocally != removedRemotely) {
            if (removedLocally)
                Tracer.warn("remove: not found on remote node (but was removed from local node): " + binaryPath.getStringPath());
            else if (cacheManager.getClusterSize() > 1)
                Tracer.warn("remove: not found on local node (but was removed from remote node): " + binaryPath.getStringPath());
            else
                Tracer.warn("remove: not found in local store (but was removed from backup on the same node): " + binaryPath.getStringPath());
        }
        else {
            if (Tracer.isDebugEnabled())
                Tracer.debug("remove: " + (removedLocally ? "removed" : "not found") + " in local store and on remote node: " + binaryPath.getStringPath());
        }

        // True when the entry was removed anywhere.
        return removedLocally || removedRemotely;
    }

    @Override
    public void remove(EnumSet<Flag> flags, Iterable<BinaryPath> binaryPaths) {
        copyEntriesToNewBackupNodeLock.readLock().lock();
        try {
            removeInternal(flags, binaryPaths);
        }
        finally {
            copyEntriesToNewBackupNodeLock.readLock().unlock();
        }
    }

    /**
     * Unlike the single-path removal, the batch form returns no result and sends remote removals
     * only to the current backup node, never to any node.
     */
    private void removeInternal(EnumSet<Flag> flags, Iterable<BinaryPath> binaryPaths) {

        if (Tracer.isDebugEnabled())
            Tracer.debug("remove: binaryPaths = " + binaryPaths);

        localBinaryStore.remove(flags, binaryPaths);
        backupBinaryStoresOnLocalNode.remove(flags, binaryPaths);

        NodeName backupNodeToUse = getBackupNode();

        if (hasFlag(flags, SKIP_REMOTE_REMOVE)) {
            return;
        }

        removeOnNode(binaryPaths, backupNodeToUse);
    }

    @Override
    public void removeDirectoryIfEmpty(EnumSet<Flag> flags, BinaryPath binaryPath) {

        if (Tracer.isDebugEnabled())
            Tracer.debug("removeDirectoryIfEmpty: binaryPath = " + binaryPath);

        if (binaryPath == null)
            return;

        // Both local stores are tidied first. Unlike the lookups, the remote step here does not
        // check the cluster size, only SKIP_REMOTE_REMOVE.
        localBinaryStore.removeDirectoryIfEmpty(flags, binaryPath);
        backupBinaryStoresOnLocalNode.removeDirectoryIfEmpty(flags, binaryPath);

        if (hasFlag(flags, SKIP_REMOTE_REMOVE)) {
            return;
        }

        removeDirectoryIfEmptyOnAnyNode(binaryPath);
    }

    @Override
    public long lastModified(EnumSet<Flag> flags, BinaryPath binaryPath) {

        if (Tracer.isDebugEnabled())
            Tracer.debug("lastModified: binaryPath = " + binaryPath);

        // -1 signals "not found"; any value of 0 or more counts as a hit at each level.
        if (binaryPath == null)
            return -1;

        long lastModified = localBinaryStore.lastModified(flags, binaryPath);
        if (lastModified >= 0)
            return lastModified;

        lastModified = backupBinaryStoresOnLocalNode.lastModified(flags, binaryPath);
        if (lastModified >= 0)
            return lastModified;

        if (cacheManager.getClusterSize() == 1 || hasFlag(flags, SKIP_REMOTE_LOOKUP)) {
            return -1;
        }

        lastModified = getLastModifiedFromAnyNode(binaryPath);
        return lastModified;
    }

    @Override
    public long length(EnumSet<Flag> flags, BinaryPath binaryPath) {

        if (binaryPath == null)
            return -1;

        // Same layered lookup as lastModified, with -1 meaning not found at that level.
        long length = localBinaryStore.length(flags, binaryPath);
        if (length >= 0) {

            if (Tracer.isDebugEnabled())
                Tracer.debug("length: returning " + length + " (from localBinaryStore); binaryPath = " + binaryPath);

            return length;
        }

        length = backupBinaryStoresOnLocalNode.length(flags, binaryPath);
        if (length >= 0) {

            if (Tracer.isDebugEnabled())
                Tracer.debug("length: returning " + length + " (from backupBinaryStoresOnLocalNode); binaryPath = " + binaryPath);

            return length;
        }

        if (cacheManager.getClusterSize() == 1 || hasFlag(flags, SKIP_REMOTE_LOOKUP)) {

            if (Tracer.isDebugEnabled())
                Tracer.debug("length: returning -1 (not found locally, no remote lookup to be done); binaryPath = " + binaryPath);

            return -1;
        }

        length = getLengthFromAnyNode(binaryPath);

        if (Tracer.isDebugEnabled())
            Tracer.debug("length: returning " + length + " (from getLengthFromAnyNode()); binaryPath = " + binaryPath);

        return length;
    }

    @Override
    public Collection<BinaryPath> getBinaryPaths(EnumSet<Flag> flags) {

        if (Tracer.isDebugEnabled())
            Tracer.debug("getBinaryPaths:");

        // A set merges duplicates, for example a path listed by both the local store and a backup
        // store.
        Set<BinaryPath> binaryPaths = new HashSet<>();
        binaryPaths.addAll(localBinaryStore.getBinaryPaths(flags));
        backupBinaryStoresOnLocalNode.addAllBinaryPaths(flags, binaryPaths);

        if (cacheManager.getClusterSize() == 1 || hasFlag(flags, SKIP_REMOTE_LOOKUP)) {
            return binaryPaths;
        }

        addBinaryPathsFromAllNodes(binaryPaths);
        return binaryPaths;
    }

    /**
     * The lock is static, so this blocks writes, removals and stream closes on every instance
     * until releaseLockAfterBackupShift is called by the same thread.
     */
    public static void acquireLockBeforeBackupShift() {
        copyEntriesToNewBackupNodeLock.writeLock().lock();
    }

    public static void releaseLockAfterBackupShift() {
        copyEntriesToNewBackupNodeLock.writeLock().unlock();
    }

    /**
     * Copies only this node's own entries, not the backups held for other nodes, to the target
     * node, and takes no lock itself. The first failing entry throws and leaves the remaining
     * entries uncopied.
     */
    public void copyLocalDataToNewBackupNodeNoLocks(NodeName targetNode) throws IOException {
        Tracer.debugf("copyLocalDataToNewBackupNodeNoLocks; targetNode=%s", targetNode);
        long time = System.currentTimeMillis();
        for (BinaryPath binaryPath : localBinaryStore.getBinaryPaths())
            copyEntryToNewBackupNode(binaryPath, targetNode);
        RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, System.currentTimeMillis() - time, "copyLocalDataToNewBackupNodeNoLocks");
        Tracer.debug("done with copyLocalDataToNewBackupNodeNoLocks");
    }

    /**
     * Writes straight to the given node rather than the provider's node, as a non-appending
     * stream, so the target's copy is overwritten.
     */
    private void copyEntryToNewBackupNode(BinaryPath binaryPath, NodeName targetNode) throws IOException {

            InputStream inputStream = localBinaryStore.getInputStream(binaryPath);
            RemoteNodeChunkOutputStream remoteNodeOutputStream = new RemoteNodeChunkOutputStream(getRemoteOpsBinaryStoreID(), cacheManager, targetNode, binaryPath, false);

            if (Tracer.isDebugEnabled())
                Tracer.debug("moving entry " + binaryPath.getStringPath() + " to new backup node " + targetNode);

            IBISPluginStreamUtils.readStream(inputStream, remoteNodeOutputStream, true);

            // The remote stream records a failure instead of throwing during the write, so the
            // failure is checked after the copy and rethrown with its cause.
            if (remoteNodeOutputStream.isStoreFailed())
                throw new IOException("moving entry " + binaryPath.getStringPath() + " to new backup node " + targetNode + " failed", remoteNodeOutputStream.getStoreException());
    }

    public BackupBinaryStoresOnLocalNode getBackupBinaryStoresOnLocalNode() {
        return backupBinaryStoresOnLocalNode;
    }

    @Override
    protected IBISTracer getTracer() {
        return Tracer;
    }

    @Override
    public String toString() {
        return "[LocalWithRemoteBackupBinaryStore " + storeName + " " + localBinaryStore + "]";
    }

    /**
     * Sends each write to the local store first and then to the backup node through the tee. Every
     * write and the close hold the shared read lock, so a backup shift can only happen between
     * calls, never inside one.
     */
    private class LocalAndRemoteBackupOutputStream extends OutputStream {

        private final OutputStream wrappedOutputStream;
        private final BinaryPath binaryPath;
        private final RemoteNodeChunkOutputStream remoteNodeOutputStream;
        private boolean closed = false;

        public LocalAndRemoteBackupOutputStream(BinaryPath binaryPath, boolean append, RemoteNodeChunkOutputStream remoteNodeOutputStream) throws IOException {

            this.binaryPath = binaryPath;
            this.remoteNodeOutputStream = remoteNodeOutputStream;

            // The local stream is opened here, at construction, so a failure to open it surfaces
            // from getOutputStream.
            wrappedOutputStream = new TeeOutputStream(localBinaryStore.getOutputStream(binaryPath, append), remoteNodeOutputStream);
        }

        @Override
        public void write(int b) throws IOException {
            copyEntriesToNewBackupNodeLock.readLock().lock();
            try
            {
                wrappedOutputStream.write(b);
            }
            finally {
                copyEntriesToNewBackupNodeLock.readLock().unlock();
            }
        }

        @Override
        public void write(byte[] b) throws IOException {
            copyEntriesToNewBackupNodeLock.readLock().lock();
            try
            {
                wrappedOutputStream.write(b);
            }
            finally {
                copyEntriesToNewBackupNodeLock.readLock().unlock();
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            copyEntriesToNewBackupNodeLock.readLock().lock();
            try
            {
                wrappedOutputStream.write(b, off, len);
            }
            finally {
                copyEntriesToNewBackupNodeLock.readLock().unlock();
            }
        }

        @Override
        public void flush() throws IOException {
            // Flush takes no lock, since it writes no new bytes.
            wrappedOutputStream.flush();
        }

        @Override
        public void close() throws IOException {
            if (closed)
                return;
            // Set before closing, so a second close returns at once even if the first one threw.
            closed = true;

            copyEntriesToNewBackupNodeLock.readLock().lock();
            try {
                wrappedOutputStream.close();
            }
            finally {
                copyEntriesToNewBackupNodeLock.readLock().unlock();
            }

            // the backup node changed while writing: copy the entry to the current backup node
            if (!remoteNodeOutputStream.getTargetNode().equals(backupNodeProvider.getBackupNode())) {

                Tracer.warn("Wrote onto old backup node '" + remoteNodeOutputStream.getTargetNode() + "'; copying data to new backup node");

                // The read lock was released above because a ReentrantReadWriteLock cannot upgrade
                // a read lock to a write lock; trying would deadlock. The write lock keeps other
                // writes and removals out while the whole entry is copied from the local store to
                // the current backup node.
                copyEntriesToNewBackupNodeLock.writeLock().lock();
                try {
                    copyEntryToNewBackupNode(binaryPath, backupNodeProvider.getBackupNode());
                }
                finally {
                    copyEntriesToNewBackupNodeLock.writeLock().unlock();
                }
            }
            else if (remoteNodeOutputStream.isStoreFailed())
                throw new IOException("writing entry " + binaryPath.getStringPath() + " to backup node " + remoteNodeOutputStream.getTargetNode() + " failed", remoteNodeOutputStream.getStoreException());
        }
    }
}
