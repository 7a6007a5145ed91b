/*
 * Supplies the lock guarding one binary path: thread-tagged paths get no real exclusion, while
 * every other path maps onto one of 20 shared striped locks.
 */
package com.velnonex.ibis.server.datafacade.binarystore;

import com.google.common.util.concurrent.Striped;
import com.velnonex.ibis.utils.DummyLock;

import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.StringUtils;

public class LockingStrategyForPathsWithNoThreadName implements BinaryStoreLockingStrategy {
    private final Striped<Lock> stripedLock = Striped.lock(20);

    @Override
    public Lock getLock(BinaryPath binaryPath) {
        String binaryPathValue = binaryPath.getStringPath();
        // A case-insensitive match on WThread or MThread returns a new DummyLock; other paths
        // share a stripe with equal paths.
        if (StringUtils.containsIgnoreCase(binaryPathValue, "WThread") || StringUtils.containsIgnoreCase(binaryPathValue, "MThread")) {
            return new DummyLock();
        } else {
            return stripedLock.get(binaryPath);
        }
    }
}
