package com.velnonex.ibis.server.log;

import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISTransactionManager;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * The QueueLogRefresher is used to update the queueLog to reflect the current
 * state of the queue.
 */
public class QueueLogRefresher {

    static final IBISTracer Tracer = IBISTracer.getTracer(QueueLogRefresher.class);

    /**
     * Updates the queueLog from the currently running and queued processes.
     */
    public void refresh() {
        Tracer.debug("refresh queue log");
        // Running processes are written first, then queued ones from the job data facade.
        IBISTransactionManager.getInstance().fillRunningProcesses();
        IBISCore.getAACJobDataFacade().fillQueuedProcesses();
    }
}
