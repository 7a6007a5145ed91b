/*
 * Decides whether a piece of work is held back by testing its workflow variables against the
 * configured filter. Each matchesFilter overload first obtains a property handler in its own way:
 * from the processing data or the async job cache, from the retry task, or from the wait variables
 * looked up by the timeout key. All three then pass that handler to matchesPropertyHandler. A
 * missing handler or a failed lookup yields false, so such work is not blocked.
 */
package com.velnonex.ibis.server.scheduler.processblocker.workflowvariableblocker;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.retry.RetryTask;
import com.velnonex.ibis.server.scheduler.processblocker.AbstractProcessBlocker;
import com.velnonex.ibis.server.timeout.TimeoutTask;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.RuntimeDataMatcher;

import java.io.IOException;
import java.util.Date;

/**
 * This blocker matches workflow variables against a filter. The blocker is
 * able to match an process data, retry, or timeouts
 * 
 */
public class WorkflowVariableBlocker extends AbstractProcessBlocker {

    private static final IBISTracer TRACER = IBISTracer.getTracer(WorkflowVariableBlocker.class);

    private final WorkflowVariableBlockerConfig config;
    private final Date createdDate;

    /**
     * Creates the Filter
     * 
     * @param config
     *            the filter configuration
     */
    public WorkflowVariableBlocker(WorkflowVariableBlockerConfig config) {
        super(config);
        this.config = config;
        // The creation time is taken when the blocker is built, and getCreatedDate returns it
        // unchanged.
        this.createdDate = new Date();
    }

    @Override
    public boolean matchesFilter(ProcessingData processingData) {
        IBISPropertyHandler wfsp = processingData.getWorkflowSystemProperties();
        // Only asynchronous work falls back to the job cache; in synchronous mode a missing
        // handler goes straight to the match and yields false.
        if (wfsp == null && !processingData.isSynchronousMode()) {
            TRACER.debug("matchesFilter: getting wfsp from cache... processingData=" + processingData);
            // An IOException is logged and leaves wfsp null, which the check below reports and
            // matchesPropertyHandler turns into false.
            try {
                wfsp = ServerComponentRegistry.getInstance().getDataFacade().getJobDataFacade()
                        .getWfspForAsyncJob(processingData);
            } catch (IOException e) {
                TRACER.warn("matchesFilter", e);
            }
            if (wfsp == null) {
                TRACER.warnf("matchesFilter: wfsp not found in cache; key=%s", processingData.getUniqueCacheKey());
            }
        }

        return matchesPropertyHandler(wfsp);
    }

    @Override
    public boolean matchesFilter(RetryTask retryTask) {
        // in retry we already have the wfsp
        return matchesPropertyHandler(retryTask.getWfsp());
    }

    @Override
    public boolean matchesFilter(TimeoutTask timeoutTask) {

        // The wait variables are read on every call using the task key; a read failure is logged
        // as an error and the task counts as not matching.
        try {
            // load the wait variables via the execution data facade
            IBISPropertyHandler ph = ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade()
                    .getWaitVariables(timeoutTask.getKey());
            return matchesPropertyHandler(ph);
        } catch (IOException ex) {
            TRACER.error(ex);
            return false;
        }
    }

    /**
     * Returns false for a null handler; otherwise a new RuntimeDataMatcher is built from the
     * config filter on each call and decides the result.
     */
    protected boolean matchesPropertyHandler(IBISPropertyHandler ph) {
        if (ph == null) {
            return false;
        }

        RuntimeDataMatcher matcher = new RuntimeDataMatcher(config.getFilter());
        return matcher.matches(ph);
    }

    @Override
    public Date getCreatedDate() {
        return createdDate;
    }

    @Override
    public String toString() {
        return "[WorkflowVariableBlocker opID=" + operationID + "]";
    }
}
