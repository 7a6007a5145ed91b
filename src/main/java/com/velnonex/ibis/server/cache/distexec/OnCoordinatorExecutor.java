package com.velnonex.ibis.server.cache.distexec;

import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;

import java.util.concurrent.TimeUnit;

/**
 * <p>Can be created with just a callable or also with timeout and timeoutUnit.</p>
 *
 * <p>Delegates the task execution to the coordinator node, waits
 * for the result (or error) and returns it.</p>
 *
 * <p>The coordinator node is determined when the executor is created.</p>
 *
 * @param <T>  the return type of the called operation (on the Coordinator node)
 */
public class OnCoordinatorExecutor<T> extends OnNodeExecutor<T> {

    public static final long DEFAULT_TIMEOUT_MINUTES_FOR_LOCKED_OPERATIONS = 30;

    public OnCoordinatorExecutor(CacheCallable<T> callable) {
        this(callable, null);
    }

    public OnCoordinatorExecutor(CacheCallable<T> callable, DistributedExecutorService executorService) {
        // The coordinator is looked up once, here. A later coordinator change does not redirect
        // this executor.
        super(callable, getCoordinator(), executorService);

        // use the default timeout for "locked"(cluster-wide) operations if the callable implements AbstractClusterLockCallable
        if (callable instanceof AbstractClusterLockCallable) {
            // Replaces the negative default only on this constructor path. The explicit-timeout
            // constructors keep the caller's value.
            timeout = DEFAULT_TIMEOUT_MINUTES_FOR_LOCKED_OPERATIONS;
            timeoutUnit = TimeUnit.MINUTES;
        }
    }

    public OnCoordinatorExecutor(CacheCallable<T> callable, long timeout, TimeUnit timeoutUnit) {
        super(callable, getCoordinator(), timeout, timeoutUnit);
    }

    public OnCoordinatorExecutor(CacheCallable<T> callable, long timeout, TimeUnit timeoutUnit, DistributedExecutorService executorService) {
        super(callable, getCoordinator(), timeout, timeoutUnit, executorService, null);
    }

    /**
     * Requires the data facade to be a CacheBasedDataFacade; otherwise the cast throws
     * ClassCastException.
     */
    private static NodeName getCoordinator() {
        return ((CacheBasedDataFacade) ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager().getCoordinator();
    }
}
