/*
 * Removes one binary path from the store resolved for storeID and returns the Boolean that the
 * store's remove gives.
 */
package com.velnonex.ibis.server.datafacade.binarystore.distributed;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.utils.IBISTracer;

class BinaryRemoveCallable extends AbstractBinaryPathCallable<Boolean> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(BinaryRemoveCallable.class);

    public BinaryRemoveCallable(NodeName origin, BinaryStoresForRemoteAccess.StoreID storeID, BinaryPath binaryPath) {
        super(origin, storeID, binaryPath);
    }

    @Override
    protected String getName() {
        return "BinaryRemoveCallable";
    }

    @Override
    public Boolean call(CacheManager cm) throws Exception {
        // The store comes from the same getBinaryStoreForRead lookup that the exists, length and
        // locate callables use, so removal hits the store those calls query.
        return getBinaryStoreForRead(cm).remove(binaryPath);
    }

}
