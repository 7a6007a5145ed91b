/*
 * Completes a Future once from another thread: a receiver calls messageReceived or errorReceived,
 * and threads blocked in get() wake on the shared monitor, which also guards every state change.
 */
package com.velnonex.ibis.plugins.as4.mediator;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future implementation, where a message can be placed to.
 */
public class GenericMessageFuture<T> implements Future<T> {

    private final Object monitor = new Object();
    private T response;
    private Exception exception;
    private boolean isCancelled;


    @Override
    public T get() throws InterruptedException, ExecutionException {
        try {
            // A timeout of 0 becomes Object.wait(0), which waits until notified, so this blocks
            // until the future is done.
            return get(0, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        synchronized (monitor) {
            if (!isDone()) {
                // Waits at most once; for example get(2, SECONDS) waits up to 2000 ms and throws
                // TimeoutException if the future is still not done.
                monitor.wait(unit.toMillis(timeout));
            }
            if (!isDone()) {
                throw new TimeoutException();
            }
            if (isCancelled) {
                throw new CancellationException();
            }
        }
        // An error takes precedence over a response when both were delivered.
        if (exception != null) {
            throw new ExecutionException(exception);
        }
        return response;
    }

    public void messageReceived(T response) {
        synchronized (monitor) {
            this.response = response;
            this.monitor.notifyAll();
        }
    }

    public void errorReceived(final Exception exception) {
        synchronized (monitor) {
            this.exception = exception;
            this.monitor.notifyAll();
        }
    }

    @Override
    public boolean cancel(final boolean mayInterruptIfRunning) {
        synchronized (monitor) {
            if (!isDone()) {
                isCancelled = true;
                this.monitor.notifyAll();
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean isCancelled() {
        return isCancelled;
    }

    @Override
    public boolean isDone() {
        // A null response does not count, so messageReceived(null) leaves the future pending.
        return response != null || exception != null || isCancelled;
    }
}
