package com.velnonex.ibis.server.lifecyle;

/**
 * This interface may be useful, when the lifecycle of objects can be described
 * with the states defined by {@link LifecycleStatus}
 */
public interface Lifecycle
{
    /**
     * Returns the current status of this lifecycle
     */
    LifecycleStatus getStatus();

    /**
     * Triggers the start of this lifecycle.
     * 
     * @throws IllegalStateException
     *             if the current status does not allow start.
     */
    void start();

    /**
     * Triggers the stop of this lifecycle.
     * 
     * @throws IllegalStateException
     *             if the current status does not allow stop.
     */
    void stop();
}
