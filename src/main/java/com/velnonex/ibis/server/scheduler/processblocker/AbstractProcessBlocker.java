/*
 * Holds the shared state of a process blocker: its config, the operation id read from it once at
 * construction, and two lists of arrested process data and timeout tasks. The arrest methods
 * append to these lists in call order. Subclasses supply the filter checks and the creation date.
 */
package com.velnonex.ibis.server.scheduler.processblocker;

import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.timeout.TimeoutTask;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Provides basic functionality of a blocker.
 *
 */
public abstract class AbstractProcessBlocker implements ProcessBlocker
{
    private static final IBISTracer TRACER = IBISTracer.getTracer(AbstractProcessBlocker.class);

    private final ProcessBlockerConfig config;

    /**
     * A plain LinkedList with no locking, returned as is by the getter, so callers see and can
     * change the live list; duplicates are kept, as arrest appends without checking.
     */
    protected final List<ProcessingData> blockingSet;

    protected final List<TimeoutTask> blockingTimeoutTaskSet;

    /**
     * Copied from the config at construction, so it matches getConfiguration().getOperationId().
     */
    protected final UUID operationID;

    public AbstractProcessBlocker(ProcessBlockerConfig config)
    {
        this.config = config;
        operationID = config.getOperationId();
        blockingSet = new LinkedList<>();
        blockingTimeoutTaskSet = new LinkedList<>();
    }

    @Override
    public UUID getOperationId()
    {
        return operationID;
    }

    @Override
    public List<ProcessingData> getArrestedProcesses()
    {
        return blockingSet;
    }

    @Override
    public List<TimeoutTask> getArrestedTimeouts()
    {
        return blockingTimeoutTaskSet;
    }
    
    @Override
    public ProcessBlockerConfig getConfiguration()
    {
        return config;
    }
    
    @Override
    public void arrest(ProcessingData data)
    {
        blockingSet.add(data);
        // The guard skips building the message strings when debug tracing is off.
        if (TRACER.isDebugEnabled())
        {
            TRACER.debug("arrest: blocker = " + this + "; process to be arrested = " + data);
            TRACER.debug("arrest: new number of arrested processes: " + blockingSet.size());
        }
    }
    
    @Override
    public void arrest(TimeoutTask timeoutTask)
    {
        blockingTimeoutTaskSet.add(timeoutTask);
        if (TRACER.isDebugEnabled())
        {
            TRACER.debug("arrest: blocker = " + this + "; key of timeout to be arrested = " + timeoutTask.getTimeoutKey());
            TRACER.debug("arrest: new number of arrested timeout tasks: " + blockingTimeoutTaskSet.size());
        }
    }

    @Override
    public String toString()
    {
        return "[" + getClass().getSimpleName() + " opID=" + operationID + "]";
    }
}
