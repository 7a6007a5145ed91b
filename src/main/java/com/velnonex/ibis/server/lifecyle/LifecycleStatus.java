package com.velnonex.ibis.server.lifecyle;

public enum LifecycleStatus
{
    /** The lifecycle component is just instantiated */
    INSTANTIATED,

    /** The lifecycle component starts working */
    STARTING,

    /** The lifecycle component has started */
    RUNNING,

    /** The lifecycle component is about to terminate */
    STOPPING,

    /** The lifecycle component has terminated */
    TERMINATED;

    /**
     * 
     * @return true when the this status is in favour of a container start.
     */
    public boolean startAllowed()
    {
        // A terminated component may start again; STARTING, RUNNING and STOPPING may not.
        switch (this)
        {
        case INSTANTIATED:
            return true;
        case TERMINATED:
            return true;
        default:
            return false;
        }
    }

    /**
     * 
     * @return true when this state is in favour of a container stop.
     */
    public boolean stopAllowed()
    {
        // Only RUNNING allows a stop.
        switch (this)
        {
        case INSTANTIATED:
        case TERMINATED:
        case STOPPING:
        case STARTING:
            return false;
        default:
            return true;
        }
    }

    public boolean isRunning()
    {
        return this == RUNNING;
    }

    /**
     * INSTANTIATED also counts as starting, so a never-started component reports true here.
     */
    public boolean isStarting()
    {
        return this == STARTING || this == INSTANTIATED;
    }

    public boolean isTerminated()
    {
        return this == TERMINATED;
    }

    public boolean isStopping()
    {
        return this == STOPPING;
    }

}
