/*
 * Counts database access failures in an atomic counter that a single scheduler thread drains at a
 * fixed rate. A database-not-reachable alarm is raised when failures arrive faster than they
 * drain. Each increase adds one until the count reaches the configured bucket size. The next
 * increase empties the counter and sends the alarm, tagged with this node's name, to the
 * observation engine. Draining starts only once startLeaking is called, and stopLeaking shuts the
 * executor down for good.
 */
package com.velnonex.ibis.server.database.bucket;

import com.velnonex.ibis.api.dberrorbucket.DbErrorBucketConfig;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.observation.ObservationEngine;
import com.velnonex.ibis.server.observation.events.DatabaseNotReachableAlarm;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.concurrent.NamedThreadFactory;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The LeakyErrorBucket counts data access failures. Events leak out of the
 * bucket at a fixed interval; if the bucket becomes full, a
 * {@link DatabaseNotReachableAlarm} is raised.
 */
public class LeakyErrorBucket implements ErrorBucket
{
    private static final IBISTracer Tracer = IBISTracer.getTracer(LeakyErrorBucket.class);

    private final AtomicInteger bucket = new AtomicInteger(0);
    private final DbErrorBucketConfig bucketConfig;
    private final LeakBucketThread leakingThread;
    private final ScheduledThreadPoolExecutor executor;

    /**
     * Create a new LeakyBucket
     *
     * @param bucketConfig bucket size, leak interval in seconds and number of events removed per interval
     */
    public LeakyErrorBucket(DbErrorBucketConfig bucketConfig)
    {
        this.bucketConfig = bucketConfig;
        // One worker thread is set up here, but nothing runs until startLeaking schedules the leak
        // task.
        executor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(LeakyErrorBucket.class));
        leakingThread = new LeakBucketThread(bucketConfig.reductionSize(), this);
    }

    public void startLeaking()
    {
        // An initial delay of 0 runs the first leak at once. With a fixed delay, each interval
        // counts from the end of the previous run. Scheduling after stopLeaking is rejected by the
        // executor.
        executor.scheduleWithFixedDelay(leakingThread, 0, bucketConfig.leakIntervalInSecs(), TimeUnit.SECONDS);
    }

    public void stopLeaking()
    {
        executor.shutdownNow();
    }

    @Override
    public int fillLevel()
    {
        return bucket.get();
    }

    /**
     * The bucket fill level is increased by one. If the bucket is already full,
     * it is emptied and a {@link DatabaseNotReachableAlarm} is raised.
     */
    public void increase()
    {
        // With a bucket size of 5, five failures raise the level to 5. The sixth failure empties
        // the bucket to 0 and raises the alarm instead of being counted.
        if (!isFull())
        {
            bucket.incrementAndGet();
        }
        else
        {
            handleFullBucket();
        }
    }

    /**
     * Synchronized on the bucket object, like remove, so the leak task cannot decrement while the
     * counter is being emptied.
     */
    protected synchronized void handleFullBucket()
    {
        Tracer.fatal("To much DataAccessResourceFailures occurred in watched time period .....");
        Tracer.fatal("Assuming database failure ....");

        // Empty the bucket
        while (bucket.decrementAndGet() > 0) { /**/ }

        sendDatabaseNotReachableEvent();
    }

    protected void sendDatabaseNotReachableEvent()
    {
        ObservationEngine observationEngine = ServerComponentRegistry.getInstance().getObservationEngine();
        DatabaseNotReachableAlarm databaseNotReachableAlarm = new DatabaseNotReachableAlarm(this,
            getNodeName());

        observationEngine.handleAlarmEvent(databaseNotReachableAlarm);
    }

    private String getNodeName()
    {
        // The node name is looked up from the configuration facade each time an alarm is sent, not
        // cached.
        ConfigurationDataFacade dataFacade = ServerComponentRegistry.getInstance().getDataFacade()
            .getConfigurationDataFacade();
        return dataFacade.getNodeName().getName();
    }


    public void removeEvents(int numberOfEventsToRemove)
    {
        // Traces only when the bucket holds events, so leak runs on an empty bucket produce no
        // output.
        if(Tracer.isDebugEnabled() && this.fillLevel() > 0)
        {
            Tracer.debug("remove " + numberOfEventsToRemove + " events from bucket ... level = " + fillLevel());
        }
        // Each remove stops at zero, so removing 3 from a level of 1 leaves 0 rather than -2.
        for (int i = 0; i < numberOfEventsToRemove; i++)
        {
            remove();
        }
    }

    private synchronized void remove()
    {
        if (bucket.get() > 0)
        {
            bucket.decrementAndGet();
        }
    }

    public boolean isFull()
    {
        return (bucket.get() >= this.bucketConfig.bucketSize());
    }

    /**
     * Scheduled task that holds the bucket and the configured reduction size, and leaks that many
     * events on every run.
     */
    static class LeakBucketThread implements Runnable
    {
        private final int eventsToRemove;
        private final LeakyErrorBucket bucket;
        public LeakBucketThread(int eventsToRemove, LeakyErrorBucket bucket)
        {
            super();
            this.eventsToRemove = eventsToRemove;
            this.bucket = bucket;
        }

        @Override
        public void run()
        {
            bucket.removeEvents(eventsToRemove);
        }

    }
}
