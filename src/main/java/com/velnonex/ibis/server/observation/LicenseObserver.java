/*
 * Runs a daily check, first ten seconds after setUp, comparing the license end time with the
 * clock. Within two weeks of the end it raises a LicenseTimeoutAlarm, which
 * Observer.fireAlarmEvent forwards only on the coordinator. Once the end time has passed it puts
 * every node into maintenance mode, writes a system log entry and records a LICENSE root cause.
 * While the license is still valid it clears that root cause. Configuration changes are ignored.
 */
package com.velnonex.ibis.server.observation;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISLogging;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;
import com.velnonex.ibis.server.observation.events.LicenseTimeoutAlarm;
import com.velnonex.ibis.servlets.StatusMaintenanceModeRootCauseHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.beans.PropertyChangeEvent;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.TimerTask;

/**
 * Observes the IBIS license end date.
 * 
 *
 */
public class LicenseObserver extends Observer {

    private static final IBISTracer Tracer = IBISTracer.getTracer(LicenseObserver.class);

    private TimerTask timerTask;
    /**
     * Delay in milliseconds before the first run; later runs follow every Observer.DAY.
     */
    public static final int TASK_EXECUTION_DELAY = 10000; // 10 sec

    /**
     * The systemLog argument is not kept; the system log entry is written through
     * ServerComponentRegistry's logging instead.
     */
    public LicenseObserver(IBISLogging systemLog) {

    }

    @Override
    public void setUp() {
        tearDown();
        if (getObserverEngine().getObservationTimer() == null) {
            return;
        }

        timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    Tracer.debug("Check license date");

                    if (!IBISController.isControllerCreated() || IBISController.shutdownInProgress()) {
                        Tracer.log("Controller does not exist or shutting down in progress, skip check.");
                        return;
                    }

                    long endTime = IBISController.getLicenseReader().getLicenseEndTime();
                    // Example: with the end 10 days ahead, endTime < now + 14 days holds, so the
                    // alarm fires but the expiry branch does not; at 3 days past the end both
                    // hold. The alarm therefore repeats on every daily run from two weeks before
                    // the end onward, expired or not.
                    long currentTime = System.currentTimeMillis();

                    // Notify when the license expires within the next two weeks
                    if (endTime < currentTime + 2 * WEEK) {
                        fireAlarmEvent(new LicenseTimeoutAlarm(this, new Date(endTime)));
                    }

                    // Set maintenance mode, if the license expired
                    if (endTime < currentTime) {
                        // Only the local node's state is checked, so a node already in maintenance
                        // does not repeat the cluster-wide switch, the log entry and the
                        // root-cause update on each daily run.
                        if (!ServerComponentRegistry.getInstance().getMaintenanceModeManager()
                                .isNodeMaintenanceMode(getCacheManager().getNodeName())) {
                            Tracer.debug("License timed out. Going into maintenance mode.");
                            try {
                                // Set maintenance mode for all nodes without license check
                                ServerComponentRegistry.getInstance().getMaintenanceModeManager()
                                        .setMaintenanceModeForAllNodesNoLicenseCheck(true);
                                ServerComponentRegistry.getInstance().getLogging()
                                        .logSystemError(
                                                IBISUtilsHandler.getLangString("AlarmLicenseTimeout_SystemLogKey"),
                                                IBISUtilsHandler.getLangString("AlarmLicenseTimeout"));
                                // times are in milliseconds, LocalDateTime expects seconds
                                StatusMaintenanceModeRootCauseHelper.getInstance().putOrReplaceMaintenanceModeRootCause(
                                        StatusMaintenanceModeRootCauseHelper.MaintenanceModeRootCauseFactory.newInstance(StatusMaintenanceModeRootCauseHelper.MaintenanceModeRootCauseTypes.LICENSE,
                                                LocalDateTime.ofEpochSecond(currentTime / 1000, 0, OffsetDateTime.now().getOffset()),
                                                LocalDateTime.ofEpochSecond(endTime / 1000, 0, OffsetDateTime.now().getOffset())));
                            } catch (VelnonexException e) {
                                // A failure skips the log entry and the root cause for this run;
                                // the next daily run tries again if the local node is still not in
                                // maintenance mode.
                                Tracer.error("error setting maintenance mode", e);
                            }
                        }
                    } else {
                        // Runs on every check while the license is valid, so a root cause left
                        // from an earlier expiry goes once a later end time is read; maintenance
                        // mode itself is not switched off here.
                        StatusMaintenanceModeRootCauseHelper.getInstance().removeMaintenanceRootCause(StatusMaintenanceModeRootCauseHelper.MaintenanceModeRootCauseTypes.LICENSE);
                    }

                    Tracer.debug("Check finished.");
                } catch (Throwable t) {
                    // Catching Throwable keeps the shared timer thread alive after a failed run.
                    Tracer.error(t);
                }
            }
        };
        // First execution shortly after startup, other task executions every
        // day

        getObserverEngine().getObservationTimer().schedule(timerTask, TASK_EXECUTION_DELAY, Observer.DAY);
    }

    @Override
    public void tearDown() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    }

    private CacheManager getCacheManager() {
        // Requires the data facade to be a CacheDataFacade; any other type makes the cast throw
        // ClassCastException, which the run's catch logs.
        return ((CacheDataFacade)ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager();
    }

}
