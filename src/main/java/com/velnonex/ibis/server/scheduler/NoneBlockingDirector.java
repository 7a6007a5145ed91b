package com.velnonex.ibis.server.scheduler;

import com.velnonex.ibis.utils.VelnonexException;

/**
 * A blocking director for the case that the blocker configuration does not block anything.
 */
public class NoneBlockingDirector implements ProcessBlockerDirector {

    /**
     * All three operations do nothing, so callers can run block, resume and remove
     * unconditionally.
     */
    @Override
    public void blockProcesses() throws VelnonexException {
        //does not block anything
    }

    @Override
    public void resumeProcesses() throws VelnonexException {
        //they are not stopped, thus cannot be resumed
    }

    @Override
    public void removeProcesses() throws VelnonexException {
        //nothing to remove
    }
}
