package com.velnonex.ibis.server;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.workflow.CoordinatedClusterLock;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * Abstract class which wraps calls to obtain a lock in a wrapped cluster operation.
 */
public abstract class AbstractClusterLockCallable<T> implements CacheCallable<T> {
    private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractClusterLockCallable.class);

    /**
     * obtains a lock from the {@link CoordinatedClusterLock} before actually doing the operation by calling
     * {@link AbstractClusterLockCallable#call()}
     */
    @Override
    public T call(CacheManager cm) throws Exception {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("call: before lock, queueLength = " + CoordinatedClusterLock.lock.getQueueLength());
        }
        // Locked before the try, so the unlock in finally runs only after a successful lock, and
        // then even when call() throws. The lock is static, so all these callables run one at a
        // time.
        CoordinatedClusterLock.lock.lock();
        try {
            return call();
        } finally {
            CoordinatedClusterLock.lock.unlock();
            Tracer.debug("call: after unlock ");
        }
    }

    /**
     * Does the actual work while the cluster lock is held.
     */
    protected abstract T call() throws Exception;
}
