/*
 * Removes several binary paths from one store in a single remote call. The paths travel inside the
 * callable. On the node running it, the store is resolved through getBinaryStoreForRemoteRead and
 * handed the whole Iterable at once. Unlike the single-path callables, this class implements
 * CacheCallable directly rather than extending the path base class.
 */
package com.velnonex.ibis.server.datafacade.binarystore.distributed;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.utils.IBISTracer;

class BinaryRemoveMultipleCallable implements CacheCallable<Void> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(BinaryRemoveMultipleCallable.class);

    private final NodeName origin;
    private final BinaryStoresForRemoteAccess.StoreID storeID;
    private final Iterable<BinaryPath> binaryPaths;

    public BinaryRemoveMultipleCallable(NodeName origin, BinaryStoresForRemoteAccess.StoreID storeID, Iterable<BinaryPath> binaryPaths) {
        // With debug enabled, the constructor walks binaryPaths once just to log it. The Iterable
        // must therefore be re-iterable for call to still see every path.
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("BinaryRemoveMultipleCallable: origin = " + origin + ", binaryPaths = " + binaryPathsToString(binaryPaths));
        }
        this.origin = origin;
        this.storeID = storeID;
        this.binaryPaths = binaryPaths;
    }

    /**
     * Joins each path's string form with a trailing semicolon. Paths a and b give "a;b;", and an
     * empty Iterable gives "".
     */
    String binaryPathsToString(Iterable<BinaryPath> binaryPaths) {
        StringBuilder builder = new StringBuilder();
        for (BinaryPath path : binaryPaths) {
            builder.append(path.getStringPath()).append(";");
        }
        return builder.toString();
    }

    @Override
    public Void call(CacheManager cm) throws Exception {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("call: origin = " + origin + ", binaryPaths = " + binaryPaths);
        }
        // All paths go to the store in one remove call rather than one call per path.
        BinaryStoresForRemoteAccess.getBinaryStoreForRemoteRead(storeID, cm).remove(binaryPaths);
        return null;
    }

    @Override
    public String toString() {
        return "BinaryRemoveMultipleCallable{" +
                ", origin=" + origin +
                ", storeID=" + storeID +
                '}';
    }
}
