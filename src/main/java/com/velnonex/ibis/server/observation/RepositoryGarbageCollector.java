/*
 * Schedules a repeating repository garbage collection on the observer engine's shared observation
 * timer. setUp cancels any earlier task and, if the timer exists, creates a fresh task whose first
 * delay comes from the configured start time and interval; tearDown only cancels. A change to
 * either the interval or the start property runs setUp again, so the schedule follows the
 * configuration. Each run skips the work when the controller is missing or shutting down, and it
 * logs any error instead of throwing it.
 */
package com.velnonex.ibis.server.observation;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.beans.PropertyChangeEvent;
import java.util.TimerTask;

/**
 * Garbage collector for the repository, run periodically on the observation timer.
 */
public class RepositoryGarbageCollector extends Observer {
    private static final IBISTracer Tracer = IBISTracer
            .getTracer(RepositoryGarbageCollector.class);
    /**
     * The one scheduled task, or null when nothing is scheduled. A cancelled TimerTask cannot be
     * scheduled again, so setUp always builds a new one after cancelling.
     */
    private TimerTask timerTask;

    @Override
    public void setUp() {
        Tracer.debug("Repository garbage collection setup");
        // Cancelling first keeps a repeated setUp from leaving two tasks running on the same
        // timer.
        cancelRunningTasks();
        if (getObserverEngine().getObservationTimer() == null) {
            return; //avoid null pointer exceptions
        }
        timerTask = new CollectGarbageTask();
        scheduleNextStart();
    }

    private void scheduleNextStart() {
        // The interval property is read in seconds and converted to the milliseconds that
        // Timer.schedule expects.
        long interval = ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryGCInterval).longValue() * 1000L;
        long firstStart = ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryGCStart).dateValue().getTime();
        long currentTime = System.currentTimeMillis();
        long nextStart = firstStart - currentTime;

        if (nextStart < 0) { // start time has already passed, increase the interval till it fits
            // Keeps the runs aligned to the configured start. For example, if the start was 250000
            // ms ago and the interval is 60000 ms, then 250000 % 60000 = 10000, so the next run
            // comes in 50000 ms.
            nextStart = interval - Math.abs(nextStart) % interval;
        }

        Tracer.debug("GC scheduler (ms) - next start " + nextStart + " interval: " + interval);
        getObserverEngine().getObservationTimer().schedule(timerTask, nextStart, interval);
    }

    @Override
    public void tearDown() {
        cancelRunningTasks();
    }

    private void cancelRunningTasks() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (ServerConfiguration.ServerRepositoryGCInterval.getName().equals(evt.getPropertyName())
                || ServerConfiguration.ServerRepositoryGCStart.getName().equals(evt.getPropertyName())) {
            // Rescheduling goes through setUp so that the old task is cancelled before the new
            // timing applies.
            setUp();
        }
    }


    private static class CollectGarbageTask extends TimerTask {
        @Override
        public void run() {
            try {
                if (!IBISController.isControllerCreated() || IBISController.shutdownInProgress()) {
                    Tracer.debug("Controller does not exist or shutting down in progress, skip action.");
                    return; // no garbage collection possible or necessary if controller is shutting down or does not exist
                }

                ServerComponentRegistry.getInstance().getRepositoryHandler().runGarbageCollection();
            } catch (Throwable t) { // do not propagate the exception, it would stop the scheduled garbage collection
                Tracer.warn("Error during repository garbage collection.");
                Tracer.warn(t);
            }
        }
    }
}
