package com.velnonex.ibis.server.scheduler.processblocker.processidblocker;

import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.datafacade.BlockedProcessIdsDataFacade;
import com.velnonex.ibis.server.retry.RetryTask;
import com.velnonex.ibis.server.scheduler.processblocker.AbstractProcessBlocker;
import com.velnonex.ibis.server.timeout.TimeoutTask;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Date;

/**
 * Implements a blacklist of elements (process IDs) stored via a data facade.
 * Whenever a task (retry, time-out, processing data) wants to process, it will be
 * checked against the blacklist. If the process id of the task is in the list, it matches.
 * 
 */
public class ProcessIdBlocker extends AbstractProcessBlocker {
    private static final IBISTracer Tracer = IBISTracer.getTracer(ProcessIdBlocker.class);

    /**
     * Queried on every check and for the created date; this class keeps no copy of the blocked
     * IDs.
     */
    private final BlockedProcessIdsDataFacade blockedPIdFacade;

    /**
     * 
     * @param config
     *            the blocker config
     * @param blockedPIdFacade
     *            the DB accessor (data facade)
     */
    public ProcessIdBlocker(ProcessIdBlockerConfig config, BlockedProcessIdsDataFacade blockedPIdFacade) {
        super(config);
        this.blockedPIdFacade = blockedPIdFacade;
    }

    /**
     * @param processingData
     *            the data to check
     * @return return {@code true} when the processID of the process is on the list of blocked process IDs.
     */
    @Override
    public boolean matchesFilter(ProcessingData processingData) {
        return isProcessInList(processingData.getProcessId());
    }

    /**
     * @param retryTask
     *            the data to check
     * @return return {@code true} when the processID of the process is on the list of blocked process IDs.
     */
    @Override
    public boolean matchesFilter(RetryTask retryTask) {
        return isProcessInList(retryTask.getProcessId());
    }

    /**
     * @param timeoutTask
     *            the data to check
     * @return return {@code true} when the processID of the process is on the list of blocked process IDs.
     */
    @Override
    public boolean matchesFilter(TimeoutTask timeoutTask) {
        return isProcessInList(timeoutTask.getProcessId());
    }

    @Override
    public Date getCreatedDate() {
        // The created date is read from the facade for this operation rather than stamped when
        // this instance is built.
        return blockedPIdFacade.getCreatedDate(operationID);
    }


    /**
     * IDs arrive as strings but are looked up as longs. A non-numeric ID such as "abc" is logged
     * and counts as not blocked. A null ID also makes parseLong throw NumberFormatException, so it
     * is not blocked either.
     */
    private boolean isProcessInList(String pId) {
        try {
            return blockedPIdFacade.containsPid(operationID, Long.parseLong(pId));
        } catch (NumberFormatException ex) {
            Tracer.warn("Could not parse process id to long. Process id is '" + pId + "'", ex);
            return false;
        }
    }

    @Override
    public String toString() {
        return "[ProcessIdBlocker opID=" + operationID + "]";
    }
}
