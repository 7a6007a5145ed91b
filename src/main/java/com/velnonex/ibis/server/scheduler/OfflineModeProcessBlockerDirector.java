/*
 * Implements the director as no-ops for offline mode. Each of the three methods only writes a
 * debug trace and touches no cluster or scheduler, so block, resume and remove complete without
 * affecting any process.
 */
package com.velnonex.ibis.server.scheduler;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * Skips process blocking while the server is in offline mode.
 */
public class OfflineModeProcessBlockerDirector implements ProcessBlockerDirector {

    private static final IBISTracer Tracer = IBISTracer.getTracer(OfflineModeProcessBlockerDirector.class);

    @Override
    public void blockProcesses() throws VelnonexException {
        Tracer.debug("Skipping blocking of future processes as we are in offline mode.");
    }

    @Override
    public void resumeProcesses() throws VelnonexException {
        Tracer.debug("Skipping un-blocking of future processes as we are in offline mode.");
    }

    @Override
    public void removeProcesses() throws VelnonexException {
        Tracer.debug("Remove processes not necessary as we are in offline mode.");
    }
}
