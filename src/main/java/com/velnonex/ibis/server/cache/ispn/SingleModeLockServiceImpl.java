package com.velnonex.ibis.server.cache.ispn;

import com.google.common.util.concurrent.Striped;
import com.velnonex.ibis.server.cache.LockService;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Use {@link Striped} to do implementation of in-memory striped locks to support in-site parallelization while using {@link ISPNCache} in single-site mode.
 */
class SingleModeLockServiceImpl implements LockService {

    /**
     * 20 stripes. The same key always maps to the same lock, but distinct keys may share a stripe
     * and then block each other.
     */
    private final Striped<Lock> stripedLock = Striped.lock(20);

    @Override
    public Lock getLock(String key) {
        return stripedLock.get(key);
    }

    @Override
    public String printLocks() {
        StringBuilder resultBuilder = new StringBuilder();
        int locksSize = stripedLock.size();
        for (int i = 0; i < locksSize; i++) {
            // Relies on Striped.lock creating ReentrantLock instances.
            ReentrantLock lock = (ReentrantLock) stripedLock.getAt(i);
            // Only stripes currently held are listed, by stripe index rather than by key. If
            // nothing is held, the result is an empty string.
            if (lock.isLocked()) {
                resultBuilder.append("lock ").append(i).append(": ").append(lock).append("; \n");
            }
        }
        return resultBuilder.toString();
    }

}
