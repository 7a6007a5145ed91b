package com.velnonex.ibis.server.scheduler.processblocker;

import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.retry.RetryTask;
import com.velnonex.ibis.server.timeout.TimeoutTask;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A blocker that can "arrest" process data, i.e. store the data and not start to work on it.
 *
 */
public interface ProcessBlocker
{
    /**
     * Return the operation id which started the blocking. I.e. the operation the processes are blocked for.
     * @return the operation id
     */
    UUID getOperationId();

    /**
     * Return all currently blocked processes.
     * @return the arrested process data
     */
    List<ProcessingData> getArrestedProcesses();

    /**
     * Return all currently active but "postponed" timeouts.
     * @return a {@link List} which contains the {@link com.velnonex.ibis.server.timeout.TimeoutTask}s that were arrested.
     */
    List<TimeoutTask> getArrestedTimeouts();

    /**
     * @return the configuration which was (and is) used to create the blocker.
     */
    ProcessBlockerConfig getConfiguration();

    /**
     * Arrest the given process data so that it is held back while the blocking lasts.
     * @param data the process data to arrest
     */
    void arrest(ProcessingData data);

    /**
     * Determine if the blocker would potentially block the execution of the given process data.
     * @param data
     * @return
     */
    boolean matchesFilter(ProcessingData data);

    /**
     * Determine if the blocker would potentially block the given timeout.
     * @param task
     * @return
     */
    boolean matchesFilter(TimeoutTask task);

    /**
     * Determine if the blocker would potentially block the given retry task.
     * @param task
     * @return
     */
    boolean matchesFilter(RetryTask task);

    /**
     * @return the point in time when this blocker was created
     */
    Date getCreatedDate();

    /**
     * Arrest the given timeout task so that it is held back while the blocking lasts.
     * @param timeoutTask the timeout task to arrest
     */
    void arrest(TimeoutTask timeoutTask);
}
