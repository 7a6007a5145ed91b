/*
 * Returns the length that the store picked by storeID reports for binaryPath, boxed as a Long.
 */
package com.velnonex.ibis.server.datafacade.binarystore.distributed;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.utils.IBISTracer;

class BinaryLengthCallable extends AbstractBinaryPathCallable<Long> {

  private static final IBISTracer Tracer = IBISTracer.getTracer(BinaryLengthCallable.class);

  public BinaryLengthCallable(NodeName origin, BinaryStoresForRemoteAccess.StoreID storeID, BinaryPath binaryPath) {
    super(origin, storeID, binaryPath);
  }

  @Override
  protected String getName() {
    return "BinaryLengthCallable";
  }

  @Override
  public Long call(CacheManager cm) throws Exception {
    // An exception from the store lookup or from length is not caught here and propagates out of
    // call.
    return getBinaryStoreForRead(cm).length(binaryPath);
  }
}
