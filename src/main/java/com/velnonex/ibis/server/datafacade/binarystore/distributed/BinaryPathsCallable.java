/*
 * Lists every binary path of one store. Unlike the single-path callables it carries no binaryPath.
 * It resolves the store itself, through BinaryStoresForRemoteAccess.getBinaryStoreForRemoteRead,
 * from storeID and the CacheManager of the node running it.
 */
package com.velnonex.ibis.server.datafacade.binarystore.distributed;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Collection;

class BinaryPathsCallable implements CacheCallable<Collection<BinaryPath>> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(BinaryPathsCallable.class);

    private final NodeName origin;
    private final BinaryStoresForRemoteAccess.StoreID storeID;

    public BinaryPathsCallable(NodeName origin, BinaryStoresForRemoteAccess.StoreID storeID) {
        this.origin = origin;
        this.storeID = storeID;
    }

    @Override
    public Collection<BinaryPath> call(CacheManager cm) throws Exception {
        // The collection from getBinaryPaths is returned as is, with no filtering or copying here.
        return BinaryStoresForRemoteAccess.getBinaryStoreForRemoteRead(storeID, cm).getBinaryPaths();
    }
}
