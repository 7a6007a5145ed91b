/*
 * Asks the store picked by storeID whether it holds binaryPath and returns that answer as a
 * Boolean. The base class keeps origin, storeID and binaryPath.
 */
package com.velnonex.ibis.server.datafacade.binarystore.distributed;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.utils.IBISTracer;

class BinaryExistsCallable extends AbstractBinaryPathCallable<Boolean> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(BinaryExistsCallable.class);

    public BinaryExistsCallable(NodeName origin, BinaryStoresForRemoteAccess.StoreID storeID, BinaryPath binaryPath) {
        super(origin, storeID, binaryPath);
    }

    @Override
    protected String getName() {
        return "BinaryExistsCallable";
    }

    @Override
    public Boolean call(CacheManager cm) throws Exception {
        // The store is looked up on the node running the callable, through the CacheManager given
        // to call, not at construction.
        return getBinaryStoreForRead(cm).contains(binaryPath);
    }
}
