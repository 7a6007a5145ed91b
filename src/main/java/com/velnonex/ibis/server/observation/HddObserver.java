/*
 * Watches disk usage on a timer and turns overuse into maintenance-mode root causes and alarm
 * events. setUp and propertyChange both feed the AlarmSystem settings map into
 * setUpObserverConfiguration. It cancels the current task and then schedules one of two tasks: an
 * HddObservationTask that compares used space against a percentage or byte limit, or, when
 * monitoring is switched off, an HddMinimumMemoryObservationTask that checks free space against a
 * configured minimum in MB. Both tasks read figures from SystemInformationFactory and fire events
 * through the inherited fireAlarmEvent. The hddObservationTask field holds the single scheduled
 * task, and observeHD_SystemlogTimer limits system-log alarms to one per day.
 */
package com.velnonex.ibis.server.observation;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISLogging;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.management.SystemInformation;
import com.velnonex.ibis.server.management.SystemInformationFactory;
import com.velnonex.ibis.server.observation.events.DiskUsageAlarm;
import com.velnonex.ibis.server.observation.events.DiskUsageLoggingAlarm;
import com.velnonex.ibis.servlets.StatusMaintenanceModeRootCauseHelper;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.beans.PropertyChangeEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimerTask;

/**
 * Observer that checks the free disk space and sends Alarms if it falls short
 * of the given limit
 *
 */
public class HddObserver extends Observer {

    private static final IBISTracer TRACER = IBISTracer
            .getTracer(HddObserver.class);

    private TimerTask hddObservationTask;

    /**
     * Day of year (1 to 366) on which the last DiskUsageLoggingAlarm was fired. It starts at 0, so
     * the first alarm after startup is always logged.
     */
    private long observeHD_SystemlogTimer;

    private final ConfigurationDataFacade configurationDataFacade;

    public HddObserver(final ConfigurationDataFacade configurationDataFacade, final IBISLogging logger) {
        this.configurationDataFacade = configurationDataFacade;
    }

    @Override
    public void setUp() {
        setUpObserverConfiguration(ServerConfiguration
                .getProperty(ServerConfiguration.AlarmSystem));
    }

    @Override
    public void tearDown() {
        if (this.hddObservationTask != null) {
            this.hddObservationTask.cancel();
            this.hddObservationTask = null;
        }
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // Only a change of the AlarmSystem property reconfigures the observer; the new map
        // replaces the current settings and the task is rescheduled.
        if (ServerConfiguration.AlarmSystem.getName()
                .equals(event.getPropertyName())) {
            setUpObserverConfiguration((MapProperty) event.getNewValue());
        }
    }

    protected void setUpObserverConfiguration(final MapProperty configuration) {
        // Tearing down first means a reconfiguration replaces the running task rather than adding
        // another.
        tearDown();

        if (getObserverEngine().getObservationTimer() == null) {
            return;
        }

        // The AlarmSystemHD setting picks the mode: "nonMonitoring" switches the limit check off,
        // "Percentage" compares percent values, and any other value compares bytes.
        final boolean observeHDD = !configuration.get(ServerConfiguration.AlarmSystemHD)
                                                 .getStringValue()
                                                 .equals("nonMonitoring");
        if (observeHDD) {
            final int interval = configuration.get(
            		ServerConfiguration.AlarmSystemInterval).integerValue();
			final int usageLimit = configuration.get(
            		ServerConfiguration.AlarmSystemHDLimit).integerValue();
            final long usageLimitInBytes = configuration.get(
            		ServerConfiguration.AlarmSystemHDLimitInBytes).longValue();
            final boolean usePercentageType = configuration.get(ServerConfiguration.AlarmSystemHD)
                                                           .getStringValue()
                                                           .equals("Percentage");

            // These branches only log the settings; the task is dispatched below whether or not
            // the limits and interval are positive.
            if (usageLimit > 0 && interval > 0 && usePercentageType) {
                TRACER.debug("HD observation Interval:" + interval + "s " +
                        "Limit:" + usageLimit);
            } else if (usageLimitInBytes > 0 && interval > 0) {
                TRACER.debug("HD observation Interval:" + interval + "s " +
                        "Limit:" + configuration.get(ServerConfiguration.AlarmSystemHDLimitInBytes).getStringValue());
            }
            // Both limits are handed on, and the task uses only the one chosen by
            // usePercentageType.
            dispatchObservationTask(interval, usageLimit, usageLimitInBytes,
                    usePercentageType);
        } else {
            TRACER.debug("HddObserver DISABLED.");
            // With monitoring off, any HDD root cause left from an earlier check is cleared, so it
            // does not keep maintenance mode set.
            StatusMaintenanceModeRootCauseHelper.getInstance().removeMaintenanceRootCause(
                    StatusMaintenanceModeRootCauseHelper.MaintenanceModeRootCauseTypes.HDD);
            // The minimum-free-space check runs only when the file-and-disk interval is set above
            // zero; its value is used directly as a millisecond period.
            if (ServerConfiguration.IntervalFileAndDiskCheckInMilliSec != null
                    && (Long)ServerConfiguration.IntervalFileAndDiskCheckInMilliSec.getValue() > 0) {
                dispatchObservationTaskForMinMemory((Long)ServerConfiguration.IntervalFileAndDiskCheckInMilliSec
                        .getValue());
            }
        }
    }

    private void dispatchObservationTask(final int interval,
            final int hdlimit, final long usageLimitInBytes,
            final boolean usePercentageType) {
        this.hddObservationTask = new HddObservationTask(hdlimit, usageLimitInBytes,
                usePercentageType);
        // The interval is in seconds, so 300 gives a 300000 ms period. Multiplying by 1000L makes
        // the product a long, so large intervals do not overflow int. The first run waits 10000
        // ms.
        getObserverEngine().getObservationTimer()
                .schedule(this.hddObservationTask, 10000, interval * 1000L);
    }

    private void dispatchObservationTaskForMinMemory(final long interval) {
        this.hddObservationTask = new HddMinimumMemoryObservationTask();
        // Unlike the limit task's period, this one is already in milliseconds and is passed
        // unchanged.
        getObserverEngine().getObservationTimer()
                .schedule(this.hddObservationTask, 10000, interval);
    }


    protected void sendAlarmIfUsageLimitReached(final long usageLimitInBytes,
            final long currentUsageInBytes, final boolean usePercentageType) {
        // A null alarm means the limit was not exceeded or the MaintenanceSystemHD flag is off; in
        // that case nothing is fired.
        final DiskUsageAlarm alarm = createAlarmIfUsageLimitReached(
                usageLimitInBytes, currentUsageInBytes, usePercentageType);

        if (alarm != null) {
            //Prepare Alarms to log in System-Log, once per day
            if (this.observeHD_SystemlogTimer != new GregorianCalendar()
                    .get(Calendar.DAY_OF_YEAR)) {
                this.observeHD_SystemlogTimer = new GregorianCalendar()
                        .get(Calendar.DAY_OF_YEAR);
                final DiskUsageLoggingAlarm loggingAlarm = new DiskUsageLoggingAlarm(alarm.getSource(),
                        (Long)alarm.getLimitValue(), (Long)alarm.getCurrentValue(), alarm.getAlarmedNodeName());
                fireAlarmEvent(loggingAlarm);
            }
            fireAlarmEvent(alarm);
        }
    }

    protected DiskUsageAlarm createAlarmIfUsageLimitReached(final long usageLimit,
            final long currentUsage, final boolean usePercentageType) {
        // In byte mode the debug line shows whole gigabytes by integer division, e.g. 123456789012
        // bytes prints as 123GB.
        if (TRACER.isDebugEnabled() && usePercentageType) {
            TRACER.debug("HD observation: diskUsage:" + currentUsage + "% "
                    + "usageLimit:" + usageLimit + "%");
        } else if(TRACER.isDebugEnabled()) {
            TRACER.debug("HD observation: diskUsage:" + (currentUsage / 1000000000) + "GB "
                    + "usageLimit:" + (usageLimit / 1000000000) + "GB");
        }
        final boolean observerSystemHDCapacity = ServerConfiguration
                .getBoolProperty(ServerConfiguration.MaintenanceSystemHD);
        // The limit must be strictly exceeded: with a 90 percent limit, 91 raises an alarm and 90
        // does not. The MaintenanceSystemHD flag must also be on; otherwise no alarm is built
        // however full the disk is.
        if (currentUsage > usageLimit && observerSystemHDCapacity) {
            final String nodeName = configurationDataFacade.getNodeName().getName();
            final DiskUsageAlarm diskUsageAlarm = new DiskUsageAlarm(this, usageLimit, currentUsage, nodeName);
            // The HDD root cause carries the current usage and the limit. It is replaced on each
            // run over the limit, so it shows the latest figures.
            StatusMaintenanceModeRootCauseHelper.getInstance().putOrReplaceMaintenanceModeRootCause(
                    StatusMaintenanceModeRootCauseHelper.MaintenanceModeRootCauseFactory.newInstance(
                            StatusMaintenanceModeRootCauseHelper.MaintenanceModeRootCauseTypes.HDD, currentUsage,
                            usageLimit));
            return diskUsageAlarm;
        }
        // Any run that does not alarm clears the HDD root cause, so disk usage holds maintenance
        // mode only while it stays over the limit.
        StatusMaintenanceModeRootCauseHelper.getInstance().removeMaintenanceRootCause(
                StatusMaintenanceModeRootCauseHelper.MaintenanceModeRootCauseTypes.HDD);
        return null;
    }

    /**
     * Holds the limits captured at scheduling time; a configuration change builds a new task
     * instead of changing these values.
     */
    private class HddObservationTask extends TimerTask {
        private final int usageLimit;
        private final long usageLimitInBytes;
        private final boolean usePercentageType;

        public HddObservationTask(final int usageLimit, final long usageLimitInBytes, final boolean usePercentageType) {
            this.usageLimit = usageLimit;
            this.usageLimitInBytes = usageLimitInBytes;
            this.usePercentageType = usePercentageType;
        }

        @Override
        public void run() {
            try {
                // Checks are skipped before the controller exists and while it shuts down.
                if ((!IBISController.isControllerCreated()) ||
                        IBISController.shutdownInProgress()) {
                    TRACER.log("Controller does not exist or shutting " +
                            "down in progress, skip check.");
                    return;
                }
                final SystemInformation info = SystemInformationFactory
                        .getSystemInformation();
                // A null SystemInformation ends the run without touching the root cause or firing
                // alarms.
                if (info == null) {
                    TRACER.debug("No system information for OS found -> no " +
                            "alarming for HD");
                } else {
                    final int currentUsage = getCurrentUsage(info);
                    // Used space in bytes is total minus free, e.g. 500000000000 total with
                    // 125000000000 free gives 375000000000.
                    final long currentUsageInBytes = info.getTotalHardDiscSize()
                            - info.getFreeHardDiscSize(); // this should be the same currentUsage, but in Bytes
                    if (usePercentageType) {
                        sendAlarmIfUsageLimitReached(usageLimit, currentUsage, true);
                    } else {
                        sendAlarmIfUsageLimitReached(usageLimitInBytes, currentUsageInBytes, false);
                    }
                }
            } catch (final Throwable t) {
                // Catching Throwable keeps any failure in one run from escaping run; it is only
                // logged as a warning.
                TRACER.warn(t);
            }
        }

        /**
         * Calculates the percental usage of the HDD
         *
         * @param info - system information for the current OS...
         * @return - percental usage of the HDD
         */
        private int getCurrentUsage(final SystemInformation info) {
            // Example: 375000000000 used of 500000000000 gives 75.0, which rounds to 75.
            // Math.round rounds halves up, so 74.5 becomes 75.
            return (int) Math.round(((info.getTotalHardDiscSize() - info
                    .getFreeHardDiscSize())) * 100.0
                    / info.getTotalHardDiscSize());
        }
    }


    /**
     * Scheduled only while limit monitoring is off. It checks free space against
     * MinimumHardDiskSizeInMB instead of a usage limit.
     */
    private class HddMinimumMemoryObservationTask extends TimerTask {

        @Override
        public void run() {
            try {
                if ((!IBISController.isControllerCreated()) ||
                        IBISController.shutdownInProgress()) {
                    TRACER.log("Controller does not exist or shutting " +
                            "down in progress, skip check.");
                    return;
                }
                final SystemInformation info = SystemInformationFactory
                        .getSystemInformation();
                if (info == null) {
                    TRACER.debug("No system information for OS found -> no " +
                            "alarming for HD");
                } else {
                    final long currentUsageInBytes = info.getTotalHardDiscSize()
                            - info.getFreeHardDiscSize(); // this should be the same currentUsage, but in Bytes
                    // checkMinimumMemoryAvailability reads free space itself to decide whether to
                    // alarm; the used bytes passed here only feed the alarm and root-cause values.
                    sendAlarmIfMinimumBytesNotAvaialbe(currentUsageInBytes);
                }
            } catch (final Exception e) {
                TRACER.warn(e.getMessage());
            }
        }

        private void sendAlarmIfMinimumBytesNotAvaialbe(final long currentUsageInBytes) {
            // Divides by 1000000, so values are decimal megabytes, e.g. 2500000000 bytes gives
            // 2500.
            final long remainingInMB = currentUsageInBytes / 1000000;
            // On a true result the HDD root cause is set and the alarm is fired, again on every
            // run for which the check stays true.
            if(checkMinimumMemoryAvailability()) {
                final String nodeName = configurationDataFacade.getNodeName().getName();
                final DiskUsageAlarm diskUsageAlarm = new DiskUsageAlarm(this, remainingInMB, currentUsageInBytes,
                        nodeName);
                StatusMaintenanceModeRootCauseHelper.getInstance().putOrReplaceMaintenanceModeRootCause(
                        StatusMaintenanceModeRootCauseHelper.MaintenanceModeRootCauseFactory.newInstance(
                                StatusMaintenanceModeRootCauseHelper.MaintenanceModeRootCauseTypes.HDD, remainingInMB,
                                currentUsageInBytes));
                fireAlarmEvent(diskUsageAlarm);
            }
        }

    }

    /**
     * Returns true when an alarm is due: free space in decimal MB is at or below
     * MinimumHardDiskSizeInMB, or that setting is absent or not above zero. Example: 5000000000
     * bytes free is 5000 MB, so a minimum of 10000 gives true and a minimum of 4000 gives false.
     */
    public static  boolean checkMinimumMemoryAvailability() {
        final SystemInformation info = SystemInformationFactory
                .getSystemInformation();
        final long freeHardDiscSizeInBytes = info.getFreeHardDiscSize();
        // Compare the configured minimum hard disk size with the computed value, using MB
        final long remainingInMB = freeHardDiscSizeInBytes / 1000000;
        if (ServerConfiguration.MinimumHardDiskSizeInMB != null && (Long)ServerConfiguration.MinimumHardDiskSizeInMB
                .getValue() > 0) {
            final long minimumMemory = (Long)ServerConfiguration.MinimumHardDiskSizeInMB
                    .getValue();
            if (remainingInMB > minimumMemory) {
                return false;
            }
        }
        return true;
    }

}
