package com.velnonex.ibis.server.cache.ispn;

import com.velnonex.ibis.server.cache.CacheKey;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.infinispan.Cache;
import org.infinispan.distribution.DistributionManager;
import org.infinispan.distribution.impl.DistributionManagerImpl;
import org.infinispan.factories.ComponentRegistry;
import org.infinispan.remoting.transport.Address;

class ISPNHelper {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ISPNHelper.class);

    /**
     * Shared deadline in milliseconds: 120000 ms is 2 minutes for all given caches together, not 2
     * minutes per cache.
     */
    private static final int WAIT_FOR_REHASH_TIMEOUT = 120000;
    /**
     * Poll interval in milliseconds between two checks of the rehash state.
     */
    private static final int WAIT_DURATION_BETWEEN_COMPLETED_REHASH_CHECKS = 20;

    /**
     * Busy waiting for all running rehash tasks to finish.
     * @param caches A number of ISPN caches. This method will wait for all of them
     * to check whether a rehash is completed (isRehashInProgress()) and will return
     * as soon as all caches have been checked.
     * @throws RuntimeException in case a timeout happens when waiting for rehash to
     *         complete.
     */
    public static void waitForRehashToComplete(Cache... caches) {
        // The deadline is set once before the loop, so a cache checked late gets only the time the
        // earlier caches left over.
        long giveUpTime = (System.currentTimeMillis() + WAIT_FOR_REHASH_TIMEOUT);
        for (Cache c : caches) {
            DistributionManagerImpl dmi = getDistributionManagerImpl(c);
            // A null distribution manager means there is nothing to wait for, so that cache is
            // skipped.
            if (dmi != null) {
              int waitIntervalsCount = 0;
              while (dmi.isRehashInProgress()) {
                  if (System.currentTimeMillis() > giveUpTime) {
                      String message = "Timed out waiting for rehash to complete in connection with "+c;
                      Tracer.error(message);
                      throw new RuntimeException(message);
                  } else if (waitIntervalsCount==0){
                  	// Logged only before the first park, so a long wait produces a single message
                  	// rather than one per interval.
                  	Tracer.debugf(
                  			"Waiting for rehash to complete for %s (parking thread and doing another check in intervals of %sms)...",
                  			c, WAIT_DURATION_BETWEEN_COMPLETED_REHASH_CHECKS);
                  	}
                  // schedule another check
                  LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(WAIT_DURATION_BETWEEN_COMPLETED_REHASH_CHECKS));
                  waitIntervalsCount++;
              }
	            // The reported time is intervals times 20 ms, e.g. 5 intervals report 100ms. It is
	            // an estimate, because parking may wake early or late and the time spent checking
	            // is not counted.
	            if (waitIntervalsCount>0) Tracer.debugf("Wait for rehash completed for %s (took %sms)", c,
	              		(WAIT_DURATION_BETWEEN_COMPLETED_REHASH_CHECKS*waitIntervalsCount));
            }
        }
    }

    /**
     * Busy waiting until the initial join sequence of all given caches is complete.
     * @throws RuntimeException in case a timeout happens while waiting.
     */
    public static void waitForInitRehashToComplete(Cache... caches) {
        // Same shared deadline as in waitForRehashToComplete: one budget across all caches.
        long giveUpTime = (System.currentTimeMillis() + WAIT_FOR_REHASH_TIMEOUT);
        for (Cache c : caches) {
            DistributionManagerImpl dmi = getDistributionManagerImpl(c);
            if (dmi != null) {
              int waitIntervalsCount = 0;
              while (!dmi.isJoinComplete()) {
                  if (System.currentTimeMillis() > giveUpTime) {
                      String message = "Timed out waiting for initial join sequence to complete in connection with "+c;
                      Tracer.error(message);
                      throw new RuntimeException(message);
                  } else if (waitIntervalsCount==0) {
                  	Tracer.debugf(
                  			"Waiting for init rehash to complete for %s (parking thread and doing another check in intervals of %sms)...",
                  			c, WAIT_DURATION_BETWEEN_COMPLETED_REHASH_CHECKS);
                  }
                  // schedule another check
                  LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(WAIT_DURATION_BETWEEN_COMPLETED_REHASH_CHECKS));
                  waitIntervalsCount++;
                }
              if (waitIntervalsCount>0) Tracer.debugf("Wait for init rehash completed for %s (took %sms)", c,
              			(WAIT_DURATION_BETWEEN_COMPLETED_REHASH_CHECKS*waitIntervalsCount));
            }
        }
    }

    /**
     * The cast assumes the registered DistributionManager is a DistributionManagerImpl. Any other
     * implementation fails here with a ClassCastException.
     */
    private static DistributionManagerImpl getDistributionManagerImpl(
            Cache c) {
        ComponentRegistry cr = c.getAdvancedCache().getComponentRegistry();
        return (DistributionManagerImpl) cr.getComponent(DistributionManager.class);

    }

    /**
     * Removes all keys whose primary owner is not the given address.
     */
    public static void filterKeysWithForeignOwners(Iterable<CacheKey> cacheKeys,
    		Address keysOwnerAddress, DistributionManager distributionManager) {

    	Tracer.debugf("filterKeysWithForeignOwners: owner=%s", keysOwnerAddress);

    	// If the owner or the manager is null, all keys are kept.
    	if (keysOwnerAddress==null || distributionManager==null) return;

    	Iterator<CacheKey> keysIterator = cacheKeys.iterator();
    	while (keysIterator.hasNext()) {
    		CacheKey cacheKey = keysIterator.next();
    		Address keyOwner = distributionManager.getPrimaryLocation(cacheKey);
    		// remove keys owned by other nodes
    		if (!(keysOwnerAddress).equals(keyOwner)) {
    			if (Tracer.isDebugEnabled()) Tracer.debug("filterKeysWithForeignOwners: Filter key="+cacheKey+", owner="+keyOwner);
    			// The iterable's iterator must support remove. Otherwise an
    			// UnsupportedOperationException ends the filtering partway.
    			keysIterator.remove();
    		}
    	}

    }

}
