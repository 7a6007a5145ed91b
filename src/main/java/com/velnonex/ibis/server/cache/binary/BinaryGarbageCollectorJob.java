package com.velnonex.ibis.server.cache.binary;

import com.velnonex.ibis.server.cache.Cache;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.utils.IBISTracer;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * The BinaryGarbageCollectorJob executes a {@link BinaryGarbageCollector} for every cache of the cache manager.
 */
@DisallowConcurrentExecution
public class BinaryGarbageCollectorJob implements InterruptableJob {

    /**
     * Type comment: A Quartz job that marks and then sweeps each cache of the manager in turn.
     * DisallowConcurrentExecution keeps Quartz from running this job detail twice at the same
     * time.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(BinaryGarbageCollectorJob.class);

    /**
     * Holds the collector for the cache being processed, so interrupt() can reach it. Null between
     * caches and after the run.
     */
    private BinaryGarbageCollector garbageCollector;

    /**
     * The property for the CacheManagerInstance
     */
    static final String PROPERTY_CACHEMANAGER = "cacheManager";

    /**
     * marks and removes cache elements of all caches of the cache manager.
     *
     * @param jobExecutionContext - the context must contain a cacheManager in its data map!
     * @throws JobExecutionException if the job fails
     */
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        Tracer.debug("execute()");
        CacheManager cacheManager = (CacheManager) jobExecutionContext.getJobDetail().getJobDataMap().get(PROPERTY_CACHEMANAGER);
        // A missing cacheManager entry in the data map fails here with a NullPointerException.
        for (Cache<?> cache : cacheManager.getCaches()) {
            BinaryGarbageCollector collector = new BinaryGarbageCollector(cache);
            garbageCollector = collector;
            // mark() must come before sweep(), or sweep() throws UnsupportedOperationException.
            collector.mark();
            collector.sweep();
            garbageCollector = null;
        }
        Tracer.debug("finished.");
    }

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        // Stops only the collector that is running. The loop in execute() still creates collectors
        // for the remaining caches.
        if (garbageCollector != null) {
            garbageCollector.stop();
            garbageCollector = null;
        }
    }
}
