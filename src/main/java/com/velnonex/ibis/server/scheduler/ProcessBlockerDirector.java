package com.velnonex.ibis.server.scheduler;

import com.velnonex.ibis.utils.VelnonexException;

/**
 * A class which directs the blocking and unblocking of blocked processes.
 */
public interface ProcessBlockerDirector {

    /**
     * Install a process blocker on all cluster nodes.
     * @throws VelnonexException
     */
    void blockProcesses() throws VelnonexException;

    /**
     * Stop blocking processes that have been blocked with the current operation id.
     * @throws VelnonexException
     */
    void resumeProcesses() throws VelnonexException;

    /**
     * Remove all information related to the blocked processes that have been blocked with the current operation id.
     *
     * @throws VelnonexException
     */
    void removeProcesses() throws VelnonexException;

}
