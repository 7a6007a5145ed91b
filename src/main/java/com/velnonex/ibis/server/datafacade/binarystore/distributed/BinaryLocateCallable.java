/*
 * Checks one node for a binary. When that node's store holds binaryPath, the answer is the node's
 * own name, so the result tells where the binary lives.
 */
package com.velnonex.ibis.server.datafacade.binarystore.distributed;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;

class BinaryLocateCallable extends AbstractBinaryPathCallable<NodeName> {

    public BinaryLocateCallable(NodeName origin, BinaryStoresForRemoteAccess.StoreID storeID, BinaryPath binaryPath) {
        super(origin, storeID, binaryPath);
    }

    @Override
    protected String getName() {
        return "BinaryLocateCallable";
    }

    @Override
    public NodeName call(CacheManager cm) throws Exception {
        BinaryStore binaryStore = getBinaryStoreForRead(cm);
        if (binaryStore.contains(binaryPath)) {
            // cm belongs to the node running the callable, so this is the name of the node that
            // did the check.
            return cm.getNodeName();
        }
        // Absence is reported as null rather than as an exception, so callers must allow a null
        // result.
        return null;
    }
}
