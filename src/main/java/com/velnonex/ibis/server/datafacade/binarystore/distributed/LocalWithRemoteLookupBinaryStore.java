/*
 * Serves binaries from a wrapped local store first and, when an entry is missing locally and the
 * cluster has more than one node, falls back to remote helpers inherited from
 * AbstractRemoteOpsBinaryStore. The constructor registers a provider under the store ID so other
 * nodes can read this node's local store, while every remote write request throws. Output streams
 * are always opened on the local store. Reads, existence checks, metadata and file removal try
 * locally and go remote only on a miss, unless SKIP_REMOTE_LOOKUP or SKIP_REMOTE_REMOVE is set.
 */
package com.velnonex.ibis.server.datafacade.binarystore.distributed;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.local.LocalBinaryStore;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * A {@link BinaryStore} that stores data on the local node and
 * allows to access data on remote nodes if not yet available locally.
 * Remote write requests to this store throw an {@link UnsupportedOperationException}.
 */
public class LocalWithRemoteLookupBinaryStore extends AbstractRemoteOpsBinaryStore {
    private static final IBISTracer Tracer = IBISTracer.getTracer(LocalWithRemoteLookupBinaryStore.class);

    private final LocalBinaryStore localBinaryStore;
    /**
     * Key under which the remote-access provider is registered; it is also returned to the base
     * class through getRemoteOpsBinaryStoreID.
     */
    private final BinaryStoresForRemoteAccess.StoreID storeID;


    public LocalWithRemoteLookupBinaryStore(CacheManager cacheManager, LocalBinaryStore localBinaryStore, BinaryStoresForRemoteAccess.StoreID storeID) {
        super(cacheManager);
        this.localBinaryStore = localBinaryStore;
        this.storeID = storeID;

        // Registration runs in the constructor, so other nodes can reach this store once it is
        // built. Remote readers get the plain local store, so a remote read never triggers a
        // further remote lookup from this node.
        BinaryStoresForRemoteAccess.registerBinaryStoreProvider(storeID, cacheManager, new BinaryStoresForRemoteAccess.RemoteAccessBinaryStoreProvider() {
            @Override
            public BinaryStore getBinaryStoreForRemoteRead() {
                return localBinaryStore;
            }

            @Override
            public LocalBinaryStore getBinaryStoreForRemoteWrite(NodeName requestOrigin) {
                throw new UnsupportedOperationException("no remote write operations supported");
            }
        });
    }

    @Override
    BinaryStoresForRemoteAccess.StoreID getRemoteOpsBinaryStoreID() {
        return storeID;
    }

    public LocalBinaryStore getLocalBinaryStore() {
        return localBinaryStore;
    }

    @Override
    public InputStream getInputStream(EnumSet<Flag> flags, BinaryPath binaryPath) throws IOException {
        Optional<InputStream> inputStreamOptional = localBinaryStore.getInputStreamIfEntryExists(flags, binaryPath);

        if (inputStreamOptional.isPresent()) {
            return inputStreamOptional.get();
        }
        else {
            // A cluster size of 1 means no other node can hold the entry, so the remote round trip
            // is skipped.
            if (cacheManager.getClusterSize() != 1 && !hasFlag(flags, Flag.SKIP_REMOTE_LOOKUP)) {
                return getInputStreamFromAnyNode(binaryPath);
            }
            else {
                // Reached on a local miss in a single-node cluster or when SKIP_REMOTE_LOOKUP is
                // set.
                throw new FileNotFoundException(binaryPath.getStringPath());
            }
        }
    }

    @Override
    public Optional<InputStream> getInputStreamIfEntryExists(EnumSet<Flag> flags, BinaryPath binaryPath) {
        Optional<InputStream> inputStreamOptional = localBinaryStore.getInputStreamIfEntryExists(flags, binaryPath);

        if (inputStreamOptional.isPresent()) {
            return inputStreamOptional;
        }
        else {
            if (cacheManager.getClusterSize() != 1 && !hasFlag(flags, Flag.SKIP_REMOTE_LOOKUP)) {
                // Unlike getInputStream, a miss everywhere yields Optional.empty instead of an
                // exception.
                return getInputStreamFromAnyNodeIfEntryExists(binaryPath);
            }
            else {
                return Optional.empty();
            }
        }
    }

    @Override
    public OutputStream getOutputStream(EnumSet<Flag> flags, BinaryPath binaryPath) throws IOException {
        return localBinaryStore.getOutputStream(flags, binaryPath);
    }

    @Override
    public OutputStream getOutputStream(EnumSet<Flag> flags, BinaryPath binaryPath, boolean append) throws IOException {
        return localBinaryStore.getOutputStream(flags, binaryPath, append);
    }

    @Override
    public boolean contains(EnumSet<Flag> flags, BinaryPath binaryPath) {
        if (localBinaryStore.contains(flags, binaryPath)) {
            return true;
        }

        if (cacheManager.getClusterSize() != 1 && !hasFlag(flags, Flag.SKIP_REMOTE_LOOKUP)) {
            // The entry counts as present if any owner node is found for the path.
            return locateBinaryPathOwner(binaryPath) != null;
        }

        return false;
    }

    @Override
    public boolean remove(EnumSet<Flag> flags, BinaryPath binaryPath) {
        boolean removed = localBinaryStore.remove(flags, binaryPath);

        // Remote removal is tried only when the local remove returned false, so an entry found
        // locally is not also removed on other nodes. This path checks SKIP_REMOTE_REMOVE, not
        // SKIP_REMOTE_LOOKUP.
        if (!removed) {
            if (cacheManager.getClusterSize() != 1 && !hasFlag(flags, Flag.SKIP_REMOTE_REMOVE)) {
                removed = removeOnAnyNode(binaryPath);

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("remove: entry not found in local store; removing it on remote nodes returned " + removed +
                            "; path: " + binaryPath);
                }
            }
        }

        return removed;
    }

    @Override
    public void removeDirectoryIfEmpty(EnumSet<Flag> flags, BinaryPath binaryPath) {
        localBinaryStore.removeDirectoryIfEmpty(flags, binaryPath);

        // Unlike remove, the remote attempt runs whatever happened locally, so both sides are
        // cleaned up.
        if (cacheManager.getClusterSize() != 1 && !hasFlag(flags, Flag.SKIP_REMOTE_REMOVE)) {
            removeDirectoryIfEmptyOnAnyNode(binaryPath);
        }
    }

    @Override
    public long lastModified(EnumSet<Flag> flags, BinaryPath binaryPath) {
        long lastModified = localBinaryStore.lastModified(flags, binaryPath);

        // The local store reports a missing entry as -1. For example, with a local result of -1, a
        // cluster of 3 and no skip flag, the value comes from a remote node; with a single node,
        // -1 is returned.
        if (lastModified == -1) {
            if (cacheManager.getClusterSize() != 1 && !hasFlag(flags, Flag.SKIP_REMOTE_LOOKUP)) {
                return getLastModifiedFromAnyNode(binaryPath);
            }
        }

        return lastModified;
    }

    @Override
    public long length(EnumSet<Flag> flags, BinaryPath binaryPath) {
        long length = localBinaryStore.length(flags, binaryPath);

        // Uses the same -1 miss rule as lastModified.
        if (length == -1) {
            if (cacheManager.getClusterSize() != 1 && !hasFlag(flags, Flag.SKIP_REMOTE_LOOKUP)) {
                return getLengthFromAnyNode(binaryPath);
            }
        }

        return length;
    }

    @Override
    public Collection<BinaryPath> getBinaryPaths(EnumSet<Flag> flags) {
        // A set removes duplicates when the same path exists locally and on remote nodes.
        Set<BinaryPath> binaryPaths = new HashSet<>();

        binaryPaths.addAll(localBinaryStore.getBinaryPaths(flags));

        // No cluster-size or flag check guards this call, so remote paths are gathered for any
        // flags.
        addBinaryPathsFromAllNodes(binaryPaths);

        return binaryPaths;
    }

    @Override
    protected IBISTracer getTracer() {
        return Tracer;
    }

    @Override
    public String toString() {
        // Produces, for example, "[LocalWithRemoteLookupBinaryStore name]" using the store ID's
        // name.
        return "[" + LocalWithRemoteLookupBinaryStore.class.getSimpleName() + " " + storeID.getName() + "]";
    }


}
