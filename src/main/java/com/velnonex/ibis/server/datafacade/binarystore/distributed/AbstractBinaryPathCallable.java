/*
 * Base for cluster tasks that run against one binary path in a named binary store. Each task
 * carries the node that asked for it (origin), a store ID and the path. On the node that runs it,
 * the store ID is resolved through BinaryStoresForRemoteAccess, with a read lookup or a write
 * lookup. Subclasses supply only the display name used in toString.
 */
package com.velnonex.ibis.server.datafacade.binarystore.distributed;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.local.LocalBinaryStore;

abstract class AbstractBinaryPathCallable<T> implements CacheCallable<T> {
    protected final NodeName origin;
    /**
     * Private, so subclasses reach it only through getStoreID(), which the store lookups below
     * also use.
     */
    private final BinaryStoresForRemoteAccess.StoreID storeID;
    protected final BinaryPath binaryPath;

    public AbstractBinaryPathCallable(NodeName origin, BinaryStoresForRemoteAccess.StoreID storeID,
                                      BinaryPath binaryPath) {
        this.origin = origin;
        this.storeID = storeID;
        this.binaryPath = binaryPath;
    }
    protected abstract String getName();

    public BinaryPath getBinaryPath() {
        return binaryPath;
    }

    public NodeName getOrigin() {
        return origin;
    }

    public BinaryStoresForRemoteAccess.StoreID getStoreID() {
        return storeID;
    }

    /**
     * The store ID alone picks the store for reads on the node where the task runs.
     */
    protected BinaryStore getBinaryStoreForRead(CacheManager cm) {
        return BinaryStoresForRemoteAccess.getBinaryStoreForRemoteRead(getStoreID(), cm);
    }

    protected LocalBinaryStore getBinaryStoreForWrite(CacheManager cm) {
        // Unlike the read lookup, this also passes origin, so the store returned for writes can
        // depend on which node sent the task.
        return BinaryStoresForRemoteAccess.getBinaryStoreForRemoteWrite(getStoreID(), cm, origin);
    }

    @Override
    public String toString() {
        // Leaves out origin, so log lines that print a callable show its name, store and path but
        // not the sending node.
        return getName() + "{" +
                "storeID=" + storeID.getName() +
                ", binaryPath=" + binaryPath +
                '}';
    }
}
