package com.velnonex.ibis.server.cache.distexec;

import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.concurrent.TimeUnit;

/**
 * This is a special implementation of the OnNodeExecutor which retries the <em>callable</em> on the given node.<br/>
 * This is useful if an error occured which is caused by a network glitch and not an
 * application error.<br/>
 * You have to set the number of retries and the delays between each execution.
 *
 *
 * @param <T>
 */
public class RetryingOnNodeExecutor<T> extends OnNodeExecutor<T> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(RetryingOnNodeExecutor.class);

    /** 1s delay between retries */
    public static final int DELAY_1_SECOND = 1000;
    /** 3s delay between retries */
    public static final int DELAY_3_SECONDS = 3000;
    /** 5s delay between retries */
    public static final int DELAY_5_SECONDS = 5000;

    /**
     * Counts attempts, not retries: 1 means a single try. With 0 or less the loop never runs, and
     * a remote execution returns null without calling the node.
     */
    private int retryCount = 1;
    /**
     * In milliseconds. Thread.sleep rejects negative values with IllegalArgumentException.
     */
    private int delayBetweenRetries = DELAY_1_SECOND;

    /**
     * Constructor of the RetryingOnNodeExecutor.
     *
     * @param callable the callable that should be executed
     * @param nodeName the node that this <em>callable</em> should be executed on
     * @param retryCount The number of attempts. retryCount = 1 means that a
     *            re-try will not happen if the first attempt fails.
     * @param delayBetweenRetries The time of waiting between two retries in ms.
     */
    public RetryingOnNodeExecutor(CacheCallable<T> callable, NodeName nodeName, final int retryCount, final int delayBetweenRetries) {
        // The super constructor passes a negative timeout, so each attempt uses the builder's
        // configured operation timeout.
        super(callable, nodeName);
        this.retryCount = retryCount;
        this.delayBetweenRetries = delayBetweenRetries;
    }

    /**
     * Constructor of the RetryingOnNodeExecutor.
     *
     * @param callable the callable that should be executed
     * @param nodeName the node that this <em>callable</em> should be executed on
     * @param retryCount The number of attempts. retryCount = 1 means that a
     *            re-try will not happen if the first attempt fails.
     * @param delayBetweenRetries The time of waiting between two retries in ms.
     */
    public RetryingOnNodeExecutor(CacheCallable<T> callable, NodeName nodeName, DistributedExecutorService executorService, int retryCount, int delayBetweenRetries) {
        super(callable, nodeName, executorService);
        this.retryCount = retryCount;
        this.delayBetweenRetries = delayBetweenRetries;
    }

    /**
     * Constructor of the RetryingOnNodeExecutor.
     *
     * @param callable the callable that should be executed
     * @param nodeName the node that this <em>callable</em> should be executed on
     * @param timeout
     * @param timeoutUnit
     * @param retryCount The number of attempts. retryCount = 1 means that a
     *            re-try will not happen if the first attempt fails.
     * @param delayBetweenRetries The time of waiting between two retries in ms.
     */
    public RetryingOnNodeExecutor(CacheCallable<T> callable, NodeName nodeName, long timeout, TimeUnit timeoutUnit, final int retryCount, final int delayBetweenRetries) {
        super(callable, nodeName, timeout, timeoutUnit);
        this.retryCount = retryCount;
        this.delayBetweenRetries = delayBetweenRetries;
    }

    /**
     * Constructor of the RetryingOnNodeExecutor.
     *
     * @param callable the callable that should be executed
     * @param nodeName the node that this <em>callable</em> should be executed on
     * @param timeout
     * @param timeoutUnit
     * @param retryCount The number of attempts. retryCount = 1 means that a
     *            re-try will not happen if the first attempt fails.
     * @param delayBetweenRetries The time of waiting between two retries in ms.
     */
    public RetryingOnNodeExecutor(CacheCallable<T> callable, NodeName nodeName, long timeout, TimeUnit timeoutUnit, DistributedExecutorService executorService, CacheManager cacheManager, final int retryCount, final int delayBetweenRetries) {
        super(callable, nodeName, timeout, timeoutUnit, executorService, cacheManager);
        this.retryCount = retryCount;
        this.delayBetweenRetries = delayBetweenRetries;
    }

    @Override
    public T execute() throws VelnonexException {
        T returnValue;
        boolean receiverIsLocalNode = isExecuteOnLocalNode();
        try {
            returnValue = executeInternal(receiverIsLocalNode);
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
     * Executes the callable on or from the receiver node and returns the return value of the callable.
     * If any error occurs will not throw an exception and return null instead.
     *
     * @return callable result
     */
    public T executeIgnoreErrors() {
        // A callable that legitimately returns null cannot be told apart from a failure here.
        T returnValue = null;
        boolean receiverIsLocalNode = isExecuteOnLocalNode();
        try {
            returnValue = executeInternal(receiverIsLocalNode);
        } catch (Exception e) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("executeIgnoreErrors: remote call failed: " + e.getMessage());
            }
        }
        return returnValue;
    }

    private T executeInternal(boolean receiverIsLocalNode) throws Exception {
        if (receiverIsLocalNode) {
            // Local execution runs once; retries apply only to remote calls.
            return callable.call(cacheManager);
        } else {
            T returnValue = null;
            // in this part the retry stuff will happen
            for (int i = 0; i < retryCount; i++) {
                try {
                    returnValue = callOnNode(callable);

                    // Nothing has failed - so we can escape the loop!
                    break;
                } catch (Exception e) {
                    // we try for retryCount times so don't wait in the last
                    // attempt.
                    if (i < (retryCount - 1)) {
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("Call on remote node " + nodeName + " failed. " + e.getMessage());
                            Tracer.debug("Waiting for " + delayBetweenRetries + "ms and retrying remote call (attempt " + (i + 1) + ")");
                        }
                        // Sleeps in the calling thread. In the worst case the waits total
                        // (retryCount - 1) * delayBetweenRetries.
                        sleepMillis(delayBetweenRetries);
                    } else {
                        // Only the last attempt's exception propagates. Earlier ones are logged at
                        // debug level alone.
                        throw e;
                    }
                }
            }

            return returnValue;
        }
    }

    private void sleepMillis(int millis) {
        try {
            // An interrupt only cuts the current wait short, and the next attempt still runs.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // ignore
        }
    }
}
