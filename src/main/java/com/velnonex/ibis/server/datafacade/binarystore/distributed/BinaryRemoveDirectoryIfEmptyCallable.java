/*
 * Asks the store resolved for storeID to remove the directory at binaryPath if it is empty.
 * Nothing is returned, so the caller learns only whether the call threw.
 */
package com.velnonex.ibis.server.datafacade.binarystore.distributed;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.utils.IBISTracer;

class BinaryRemoveDirectoryIfEmptyCallable extends AbstractBinaryPathCallable<Void> {

  private static final IBISTracer Tracer = IBISTracer.getTracer(BinaryRemoveDirectoryIfEmptyCallable.class);

  public BinaryRemoveDirectoryIfEmptyCallable(NodeName origin,
      BinaryStoresForRemoteAccess.StoreID storeID, BinaryPath binaryPath) {
    super(origin, storeID, binaryPath);
  }

  @Override
  protected String getName() {
    return "BinaryRemoveDirectoryIfEmptyCallable";
  }

  @Override
  public Void call(CacheManager cm) throws Exception {
    getBinaryStoreForRead(cm).removeDirectoryIfEmpty(binaryPath);
    // A CacheCallable<Void> must still return a value, and null is the only Void value.
    return null;
  }
}
