/*
 * Quartz job detail bound to one cache manager: both the job key and the job data come from that
 * instance, and the manager is stored under the job's PROPERTY_CACHEMANAGER key.
 */
package com.velnonex.ibis.server.cache.binary;

import com.velnonex.ibis.server.cache.CacheManager;

import org.quartz.JobKey;
import org.quartz.impl.JobDetailImpl;

/**
 * The job detail that runs the {@link BinaryGarbageCollectorJob} for one cache manager. It is
 * durable, so it stays registered between the runs that are triggered on demand.
 */
public class BinaryGarbageCollectorDetail extends JobDetailImpl {

    private static final long serialVersionUID = 1L;

    public BinaryGarbageCollectorDetail(CacheManager cacheManager) {
        // The name uses the manager's identity hash, so the same manager instance always gives the
        // same JobKey within the BinaryGarbageCollector group.
        setKey(new JobKey("BinaryGarbageCollector-" + System.identityHashCode(cacheManager), "BinaryGarbageCollector"));
        setJobClass(BinaryGarbageCollectorJob.class);
        setDurability(true);
        getJobDataMap().put(BinaryGarbageCollectorJob.PROPERTY_CACHEMANAGER, cacheManager);
    }
}
