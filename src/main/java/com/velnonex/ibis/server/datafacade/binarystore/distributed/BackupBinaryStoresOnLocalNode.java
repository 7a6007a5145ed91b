/*
 * Keeps one uncached LocalBinaryStore per other node whose data is backed up here, each in a
 * subdirectory of the backup directory named after that node. At construction the existing
 * subdirectories are scanned into the map. Later stores are created on demand or dropped with
 * their directory. Writes to the map (creation and removal) go through one fair lock, while
 * lookups read the concurrent map without it. The query methods fan out over every backup store:
 * the single-answer ones stop at the first hit, and the remove methods visit all of them.
 */
package com.velnonex.ibis.server.datafacade.binarystore.distributed;

import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.local.LocalBinaryStore;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.filefilter.NioDirectoryOnlyFilter;
import com.velnonex.ibis.utils.io.nio.NioFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Contains a {@link LocalBinaryStore} for each node in the cluster
 * which is backed up onto the local node.
 **/
public class BackupBinaryStoresOnLocalNode {

    private static final IBISTracer Tracer = IBISTracer.getTracer(BackupBinaryStoresOnLocalNode.class);



    private final Map<NodeName, LocalBinaryStore> backupBinaryStores;
    /**
     * Fair lock that serializes the startup scan, on-demand creation and removal, so a store for a
     * node is never created twice or created halfway through a removal.
     */
    private final ReentrantLock backupInitLock;
    private final File backupDirectory;

    public BackupBinaryStoresOnLocalNode(File backupDirectory) throws IOException {
        if (Tracer.isDebugEnabled()) Tracer.debug("BackupBinaryStoresOnLocalNode: backupDirectory = " + backupDirectory);
        this.backupBinaryStores = new ConcurrentHashMap<>(0);
        this.backupInitLock = new ReentrantLock(true);
        this.backupDirectory = backupDirectory;
        // Runs in the constructor, so an I/O error while listing the directory makes construction
        // fail.
        initBackupBinaryStores();
    }

    private void initBackupBinaryStores() throws IOException {
        backupInitLock.lock();
        try {
            for (Path backupSubDirectory : getBackupDirSubDirs()) {
                // The subdirectory name becomes the node name, matching the directory that
                // getBackupBinaryStore creates and removeBackupOfNode deletes.
                NodeName nodeName = NodeName.nodeName(backupSubDirectory.getFileName().toString());
                Tracer.debugf("initBackupBinaryStores: found backup directory with data from node %s", nodeName);
                final LocalBinaryStore backupBinaryStore = LocalBinaryStore.newUnCachedLocalBinaryStore(backupSubDirectory.toFile());
                backupBinaryStores.put(nodeName, backupBinaryStore);
            }
        } finally {
            backupInitLock.unlock();
        }
    }

    public void removeBackupOfNode(NodeName nodeName) {
        backupInitLock.lock();
        try {
            final LocalBinaryStore backupBinaryStore = backupBinaryStores.get(nodeName);
            if (backupBinaryStore != null) {
                // Dropped from the map before clearing, so lock-free readers iterating values()
                // stop seeing the store before its contents go.
                backupBinaryStores.remove(nodeName);
                backupBinaryStore.clear();

                // Deletes the whole per-node directory, not just the entries that clear removed.
                // Errors are ignored, so a directory may remain.
                NioFileUtils.deleteQuietly(Paths.get(backupDirectory.getAbsolutePath(), nodeName.getName()));
            }
        } finally {
            backupInitLock.unlock();
        }
    }

    private List<Path> getBackupDirSubDirs() throws IOException {
        final Path basePath = backupDirectory.toPath();
        // A missing or non-directory backup location gives no stores instead of an error.
        if (!Files.isDirectory(basePath)) return Collections.emptyList();
        return NioFileUtils.listPaths(basePath, NioDirectoryOnlyFilter.FILTER);
    }

    public Set<NodeName> getAllBackupedNodes() {
        if (Tracer.isDebugEnabled()) Tracer.debug("getAllBackupedNodes: backupBinaryStores.size = " + backupBinaryStores.size());
        // Returns the map's live key view, so later additions or removals show up in it.
        return backupBinaryStores.keySet();
    }

    public LocalBinaryStore getBackupBinaryStore(NodeName nodeName) {
        if (Tracer.isDebugEnabled()) Tracer.debug("getBackupBinaryStore: nodeName = " + nodeName);
        LocalBinaryStore backupBinaryStore = backupBinaryStores.get(nodeName);
        // Double-checked: the lock-free read covers the common case, and the second read under the
        // lock stops two threads from each creating a store for the same node.
        if (backupBinaryStore == null) {
            backupInitLock.lock();
            try {
                backupBinaryStore = backupBinaryStores.get(nodeName);
                if (backupBinaryStore == null) {
                    backupBinaryStore = LocalBinaryStore.newUnCachedLocalBinaryStore(new File(backupDirectory, nodeName.getName()));
                    backupBinaryStores.put(nodeName, backupBinaryStore);
                }
            } finally {
                backupInitLock.unlock();
            }
        }
        return backupBinaryStore;
    }

    /**
     * Unlike getBackupBinaryStore, this never creates a store, so it is false for a node until the
     * scan or a getBackupBinaryStore call has added it.
     */
    public boolean existsBackupBinaryStore(NodeName nodeName) {
        return backupBinaryStores.containsKey(nodeName);
    }

    /**
     * Map order is unspecified. If several backups hold the path, which store is returned is
     * not defined. Returns null if none holds it.
     */
    public BinaryStore getBinaryStoreWithPath(EnumSet<BinaryStore.Flag> flags, BinaryPath binaryPath) {
        for (LocalBinaryStore backupBinaryStore : backupBinaryStores.values()) {
            if (backupBinaryStore.contains(flags, binaryPath)) return backupBinaryStore;
        }
        return null;
    }

    public Optional<InputStream> getInputStreamIfEntryExists(EnumSet<BinaryStore.Flag> flags, BinaryPath binaryPath) {
        for (LocalBinaryStore backupBinaryStore : backupBinaryStores.values()) {
            final Optional<InputStream> inputStreamOptional = backupBinaryStore.getInputStreamIfEntryExists(flags, binaryPath);
            if (inputStreamOptional.isPresent()) return inputStreamOptional;
        }
        return Optional.empty();
    }

    public boolean remove(EnumSet<BinaryStore.Flag> flags, BinaryPath binaryPath) {
        boolean removedRemotely = false;
        for (LocalBinaryStore backupBinaryStore : backupBinaryStores.values()) {
            // Uses |= rather than ||, so the remove runs on every backup store even after one has
            // returned true.
            removedRemotely |= backupBinaryStore.remove(flags, binaryPath);
        }
        return removedRemotely;
    }

    public void removeDirectoryIfEmpty(EnumSet<BinaryStore.Flag> flags, BinaryPath binaryPath) {
        for (LocalBinaryStore backupBinaryStore : backupBinaryStores.values()) {
            backupBinaryStore.removeDirectoryIfEmpty(flags, binaryPath);
        }
    }

    public void remove(EnumSet<BinaryStore.Flag> flags, Iterable<BinaryPath> binaryPaths) {
        for (LocalBinaryStore backupBinaryStore : backupBinaryStores.values()) {
            backupBinaryStore.remove(flags, binaryPaths);
        }
    }

    public long lastModified(EnumSet<BinaryStore.Flag> flags, BinaryPath binaryPath) {
        for (LocalBinaryStore backupBinaryStore : backupBinaryStores.values()) {
            final long lastModified = backupBinaryStore.lastModified(flags, binaryPath);
            // 0 counts as a valid timestamp. Only negative values mean "not here", and -1 is
            // returned if no store has the path.
            if (lastModified >= 0) return lastModified;
        }
        return -1;
    }

    public long length(EnumSet<BinaryStore.Flag> flags, BinaryPath binaryPath) {
        for (LocalBinaryStore backupBinaryStore : backupBinaryStores.values()) {
            final long length = backupBinaryStore.length(flags, binaryPath);
            if (length >= 0) return length;
        }
        return -1;
    }

    /**
     * Unions the paths of all backup stores into the caller's set. A path held by several nodes'
     * backups is added once.
     */
    public void addAllBinaryPaths(EnumSet<BinaryStore.Flag> flags, Set<BinaryPath> binaryPaths) {
        for (LocalBinaryStore backupBinaryStore : backupBinaryStores.values()) {
            binaryPaths.addAll(backupBinaryStore.getBinaryPaths(flags));
        }
    }




}
