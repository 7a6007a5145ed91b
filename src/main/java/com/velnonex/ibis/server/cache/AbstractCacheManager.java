/*
 * Manages cache-manager listeners and controls one garbage-collection job for this manager through
 * the scheduler supplied by the subclass. Membership changes reported by subclasses reach only
 * listeners that also implement MembershipListener. Starting collection registers the job if
 * needed and triggers it once, unless it is already running. Stopping interrupts the job if it is
 * registered. The nested callables let a CacheManager passed to them start or stop collection.
 * Scheduler errors are logged and never rethrown.
 */
package com.velnonex.ibis.server.cache;

import com.velnonex.ibis.server.cache.binary.BinaryGarbageCollectorDetail;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.scheduler.IBISScheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.quartz.SchedulerException;

public abstract class AbstractCacheManager implements CacheManager {

    private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractCacheManager.class);

    /**
     * Copy-on-write list, so listeners can be added or removed while an event is being delivered.
     */
    protected List<CacheManagerListener> listeners = new CopyOnWriteArrayList<CacheManagerListener>();

    /**
     * One job detail per manager; its key is used for every check, trigger and interrupt, so the
     * scheduler sees a single job for this manager.
     */
    private final BinaryGarbageCollectorDetail jobDetail = new BinaryGarbageCollectorDetail(this);

    @Override
    public void addListener(CacheManagerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(CacheManagerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void removeAllListeners() {
        listeners.clear();
    }

    protected abstract IBISScheduler getScheduler();

    /**
     * Listeners that are not MembershipListener instances are skipped.
     */
    protected void fireMemberLeft(NodeName nodeName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.warn("fireMemberLeft " + nodeName);
        }
        for (CacheManagerListener listener : listeners) {
            if (listener instanceof MembershipListener) {
                ((MembershipListener) listener).memberLeft(new MembershipEvent(nodeName));
            }
        }
    }

    protected void fireMemberJoined(NodeName nodeName) {
        if (Tracer.isDebugEnabled()) {
            Tracer.warn("fireMemberJoined " + nodeName);
        }
        for (CacheManagerListener listener : listeners) {
            if (listener instanceof MembershipListener) {
                ((MembershipListener) listener).memberJoined(new MembershipEvent(nodeName));
            }
        }
    }

    @Override
    public void startGarbageCollection() {
        Tracer.debug("startGarbageCollection");
        IBISScheduler scheduler = getScheduler();
        // With no scheduler, the start request is dropped with a warning.
        if (scheduler == null) {
            Tracer.warn("Unable to start GC, scheduler not available.");
            return;
        }
        try {
            // Avoids triggering a second run while a run is in progress.
            if (scheduler.checkRunning(jobDetail.getKey())) {
                Tracer.debug("Garbage collection already running.");
                return;
            }

            Tracer.debug("GC start");

            // will only add to the scheduler, if the key isn't registered
            scheduler.addIfAbsent(jobDetail);

            // and finally trigger the job once
            scheduler.triggerJob(jobDetail.getKey());

            Tracer.debug("GC finished");
        } catch (SchedulerException ex) {
            // Scheduler failures are logged, and the caller is not told that the start failed.
            Tracer.warn(ex);
        }
    }

    @Override
    public void stopGarbageCollection() {
        Tracer.debug("stopGarbageCollection");

        IBISScheduler scheduler = getScheduler();
        if (scheduler == null) {
            Tracer.debug("Unable to stop GC, scheduler not available.");
            return;
        }
        try {
            // A scheduler that is already shut down cannot interrupt jobs, so the method returns
            // early.
            if (scheduler.isShutdown()) {
                Tracer.debug("Scheduler already shut down.");
                return;
            }

            // Interrupts only if the job was registered; if collection never started, nothing is
            // done.
            if (scheduler.checkExists(jobDetail.getKey())) {
                Tracer.debug("GC stop");
                // cancel the running job
                scheduler.interrupt(jobDetail.getKey());

                Tracer.debug("GC stopped");
            }

        } catch (SchedulerException ex) {
            Tracer.warn(ex);
        }
    }

    @Override
    public void stop() {
        // Collection is stopped before the listeners are cleared.
        stopGarbageCollection();
        listeners.clear();
    }

    /**
     * Adapts startGarbageCollection to a CacheCallable; it ignores the result and always returns
     * null.
     */
    public static class StartDistributedGarbageCollector implements CacheCallable<Void> {

        private static final long serialVersionUID = -1L;

        @Override
        public Void call(CacheManager cm) throws Exception {
            cm.startGarbageCollection();
            return null;
        }
    }

    public static class StopDistributedGarbageCollector implements CacheCallable<Void> {

        private static final long serialVersionUID = -1L;

        @Override
        public Void call(CacheManager cm) throws Exception {
            cm.stopGarbageCollection();
            return null;
        }
    }

}
