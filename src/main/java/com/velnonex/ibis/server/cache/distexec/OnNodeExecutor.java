package com.velnonex.ibis.server.cache.distexec;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Runs a callable on one node. If that node is the local one, the callable runs directly in this
 * thread. Otherwise it goes through the executor service and this thread waits for the result.
 */
public class OnNodeExecutor<T> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(OnNodeExecutor.class);

    protected final CacheCallable<T> callable;
    protected final NodeName nodeName;
    protected long timeout;
    protected TimeUnit timeoutUnit;
    protected final DistributedExecutorService executorService;
    protected final CacheManager cacheManager;

    /**
     * A low level class for executing the given callable on the given
     * receiver node.
     *
     * A negative timeout is passed, so the task builder keeps its default operation timeout.
     * If a different timeout is necessary, use the constructor with the additional timeout parameters.
     */
    public OnNodeExecutor(CacheCallable<T> callable, NodeName nodeName) {
        this(callable, nodeName, -32768L, TimeUnit.MINUTES);
    }

    public OnNodeExecutor(CacheCallable<T> callable, NodeName nodeName, DistributedExecutorService executorService) {
        this(callable, nodeName, -32768L, TimeUnit.MINUTES, executorService, null);
    }

    /**
     * A low level class for executing the given callable on the given
     * receiver node.
     * <p>
     * Calls the specific constructor which allows user to provide the unit in which the provided timeout value
     * should be evaluated.
     *
     * @param nodeName receiver node
     */
    public OnNodeExecutor(CacheCallable<T> callable, NodeName nodeName, long timeout, TimeUnit timeoutUnit) {
        this(callable, nodeName, timeout, timeoutUnit, null, null);
    }

    /**
     * A low level class for executing the given callable on the given
     * receiver node.
     *
     * @param nodeName receiver node
     * @param timeout
     * @param timeoutUnit
     */
    public OnNodeExecutor(CacheCallable<T> callable, NodeName nodeName, long timeout, TimeUnit timeoutUnit, DistributedExecutorService executorService, CacheManager cacheManager) {
        if (callable == null) {
            throw new NullPointerException("Callable in OnNodeExecutor constructor");
        }
        if (nodeName == null) {
            throw new NullPointerException("NodeName in OnNodeExecutor constructor");
        }
        if (timeoutUnit == null) {
            throw new NullPointerException("TimeoutUnit in OnNodeExecutor constructor");
        }
        this.callable = callable;
        this.nodeName = nodeName;
        this.timeout = timeout;
        this.timeoutUnit = timeoutUnit;

        // use the given cacheManager or the current cacheManager from the datafacade else
        this.cacheManager = cacheManager != null ? cacheManager : ((CacheBasedDataFacade) ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager();

        // Must come after the cacheManager assignment, since the fallback reads this.cacheManager.
        this.executorService = executorService != null ? executorService : this.cacheManager.getExecutorService();
    }

    /**
     * Executes the callable on or from the receiver node and
     * returns the return value of the callable
     *
     * @return the return value of the callable
     */
    public T execute() throws VelnonexException {
        T returnValue;
        boolean receiverIsLocalNode = isExecuteOnLocalNode();
        try {
            if (receiverIsLocalNode) {
                // A local call bypasses the executor service, so no task timeout applies to it.
                returnValue = callable.call(cacheManager);
            } else {

                // execute callable on given nodeName and read result
                returnValue = callOnNode(callable);
            }
        } catch (Exception ex) {
            // catch the velnonex exceptions and re-throw them
            VelnonexException firstVelnonexException = (VelnonexException) getFirstVelnonexException(ex);

            if (firstVelnonexException == null) {
                Tracer.error("execute:", ex);
                throw new VelnonexException(receiverIsLocalNode ? "Error while executing (remote) operation on local node: " : "Error in call to remote node " + nodeName.getName() + ": ", ex);
            } else {
                Tracer.error("execute(2):", ex);
                throw firstVelnonexException;
            }
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("execute: returnValue = " + returnValue);
        }
        return returnValue;
    }

    /**
     * executes the requested operation (contained in the callable) on the requested node name
     *
     * @param callable
     * @return the result of the operation
     */
    protected T callOnNode(CacheCallable<T> callable) throws Exception {
        T returnValue;

        Tracer.debugf("callOnNode; nodeName=%s, callable=%s", nodeName, callable);

        // build a new task including callable and execute it on the given receiver node.
        DistributedTaskBuilder<T> builder = executorService.createDistributedTaskBuilder(callable);
        // A negative timeout leaves the builder's default in place; zero is passed on.
        if (timeout >= 0) {
            builder.timeout(timeout, timeoutUnit);
        }
        // Each call builds a new task, so the timeout covers one call, not a sequence of calls.
        Future<T> future = executorService.execute(nodeName, builder.build());

        // get operation result
        returnValue = future.get();

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("callOnNode: after remote call. returnValue = " + returnValue);
        }

        return returnValue;
    }

    protected boolean isExecuteOnLocalNode() {
        // Relies on NodeName.equals. A receiver equal to the local node runs in-process.
        return this.cacheManager.getNodeName().equals(nodeName);
    }

    /**
     * Returns the outermost VelnonexException in the cause chain, or null if there is none.
     */
    protected static Throwable getFirstVelnonexException(Throwable throwable) {
        if (throwable == null) {
            return null;
        } else if (throwable instanceof VelnonexException) {
            return throwable;
        } else {
            return getFirstVelnonexException(throwable.getCause());
        }
    }
}
