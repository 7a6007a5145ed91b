package com.velnonex.ibis.server.lifecyle;

import com.velnonex.ibis.utils.IBISTracer;

/**
 * Utility class for managing the lifecycle of an object
 */
public class LifecycleSupport
{
    protected static final IBISTracer Tracer = IBISTracer.getTracer(LifecycleSupport.class);

    /**
     * Every instance begins INSTANTIATED, so the first beginStartup is always allowed.
     */
    private LifecycleStatus lifecycleStatus = LifecycleStatus.INSTANTIATED;

    /** Pure for tracing */
    private final Lifecycle lifecycle;

    public LifecycleSupport(Lifecycle lifecycle)
    {
        if (lifecycle == null)
        {
            // Checked up front because the lifecycle appears in every IllegalStateException
            // message.
            throw new NullPointerException("lifecycle");
        }
        this.lifecycle = lifecycle;
    }

    /**
     * @return The current {@link LifecycleStatus} of this lifecycle
     */
    public LifecycleStatus getStatus()
    {
        return lifecycleStatus;
    }

    /**
     * Marks the beginning of an active lifecycle phase.
     * 
     * @throws IllegalStateException
     *             if the start is not allowed according to the current
     *             lifecycle state
     */
    public void beginStartup()
    {
        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("beginStartup:");
        }
        // A second beginStartup while STARTING or RUNNING throws.
        if (lifecycleStatus.startAllowed())
        {
            lifecycleStatus = LifecycleStatus.STARTING;
        }
        else
        {
            throw new IllegalStateException("Start container not allowed current status: " + lifecycleStatus + " "
                    + lifecycle);
        }
    }

    /**
     * Marks the end of the startup phase.
     * 
     */
    public void finishStartup()
    {
        if (Tracer.isDebugEnabled())
        {
            Tracer.debug("finishStartup:");
        }
        // Sets RUNNING without checking the current state, even when beginStartup was never
        // called.
        this.lifecycleStatus = LifecycleStatus.RUNNING;
    }

    /**
     * Marks the beginning of a stop lifecycle phase.
     * 
     * @throws IllegalStateException
     *             if the stop is not allowed according to the current lifecycle
     *             state
     */
    public void beginStop()
    {
        if (lifecycleStatus.stopAllowed())
        {
            // While STOPPING, a second beginStop throws until finishStop runs.
            lifecycleStatus = LifecycleStatus.STOPPING;
        }
        else
        {
            throw new IllegalStateException("Stop container not allowed current status: " + lifecycleStatus + " "
                    + lifecycle);
        }
    }

    /**
     * Marks the end of an stop lifecycle phase.
     * 
     */
    public void finishStop()
    {
        // Unconditional; since TERMINATED allows beginStartup, the whole cycle can repeat.
        this.lifecycleStatus = LifecycleStatus.TERMINATED;
    }
}
