/*
 * Turns disk usage and database reachability alarms into system-log entries. observationAssert
 * picks the message by event type. Disk values are shown as percentages or as whole gigabytes
 * depending on the HD alarm setting. When maintenance mode is configured for disk usage, the
 * DiskUsageAlarm is also inserted as an audit log entry under the root name. Other event types are
 * ignored, and property changes have no effect.
 */
package com.velnonex.ibis.server.observation;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISLogging;
import com.velnonex.ibis.server.log.IBISLogsDAO;
import com.velnonex.ibis.server.observation.events.DatabaseNotReachableAlarm;
import com.velnonex.ibis.server.observation.events.DatabaseNotReachableWithShutdownAlarm;
import com.velnonex.ibis.server.observation.events.DiskUsageAlarm;
import com.velnonex.ibis.server.observation.events.DiskUsageLoggingAlarm;
import com.velnonex.ibis.server.observation.events.ObservationEvent;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * the notificator writes observation alarms into the system log
 */
public class SystemLogNotificator implements ObservationListener, PropertyChangeListener {

    private final IBISLogging systemLogger;
    
    /**
     * Used as both user arguments of the maintenance-mode audit entry.
     */
    public static final String ADMIN_NAME = "root";
    public static final String ALARMDISKUSAGE = "AlarmDiskUsageAlarm_SystemLogKey";
    public static final String ALARMFILEREAD = "AlarmFileReadAlarm_SystemLogKey";
    
    public SystemLogNotificator(IBISLogging systemLogger) {
        this.systemLogger = systemLogger;
    }

    @Override
    public void observationAssert(ObservationEvent event) {
        if (event instanceof DiskUsageAlarm) {
            // Read on every event, so a change to the HD alarm setting applies to the next alarm
            // without reloading this listener.
            String usePercentageType = ServerConfiguration.getProperty(ServerConfiguration.AlarmSystem).
                    get(ServerConfiguration.AlarmSystemHD).getStringValue();
            String currentValue;
            String limitValue;

            // Any value other than exactly "Percentage" selects the gigabyte branch, which casts
            // both values to Long; other value types would throw ClassCastException there.
            if(usePercentageType.equals("Percentage")) {
                currentValue = event.getCurrentValue().toString() + "%";
                limitValue = event.getLimitValue().toString() + "%";
            }
            else {
                // Integer division truncates, so a value of 2,500,000,000 is shown as "2GB" and
                // anything below 1,000,000,000 as "0GB".
                currentValue = ((Long)event.getCurrentValue()/1000000000) + "GB";
                limitValue = ((Long)event.getLimitValue()/1000000000) + "GB";
            }
            boolean observerSystemHDCapacityMM = ServerConfiguration.getBoolProperty(ServerConfiguration.MaintenanceSystemHD);
            //maintenance mode is configured for disk usage alarms
            if (observerSystemHDCapacityMM)
            {
                // Uses the maintenance message instead of the plain one, and the same text then
                // goes into the audit log below.
                logSystemError(IBISUtilsHandler.getLangString(ALARMDISKUSAGE), IBISUtilsHandler.getLangString("AlarmDiskUsageAlarmMaintenance", currentValue, limitValue, ((DiskUsageAlarm) event).getAlarmedNodeName()));
                // Reaches the audit DAO through the controller's logger instance and writes the
                // entry with the current time in milliseconds.
                IBISLogsDAO logsDAO = IBISController.getInstance().getLoggerInstance().logsDAO;
                logsDAO.insertAuditLog(IBISUtilsHandler.getLangString(ALARMDISKUSAGE), "NodeMaintenanceModeMap", System.currentTimeMillis(), true, IBISUtilsHandler.getLangString("AlarmDiskUsageAlarmMaintenance", currentValue, limitValue, ((DiskUsageAlarm) event).getAlarmedNodeName()), ADMIN_NAME, ADMIN_NAME);
            }
            else
            {
                logSystemError(IBISUtilsHandler.getLangString(ALARMDISKUSAGE), IBISUtilsHandler.getLangString("AlarmDiskUsageAlarm", currentValue, limitValue, ((DiskUsageAlarm) event).getAlarmedNodeName()));
            }

        }
        else if (event instanceof DiskUsageLoggingAlarm) {
            
            // Formatted like DiskUsageAlarm, but the node name comes from
            // getAlarmedClusterNodeName and there is no maintenance-mode branch.
            String usePercentageType = ServerConfiguration.getProperty(ServerConfiguration.AlarmSystem).
                    get(ServerConfiguration.AlarmSystemHD).getStringValue();
            String currentValue;
            String limitValue;

            if(usePercentageType.equals("Percentage")) {
                currentValue = event.getCurrentValue().toString() + "%";
                limitValue = event.getLimitValue().toString() + "%";
            }
            else {
                currentValue = ((Long)event.getCurrentValue()/1000000000) + "GB";
                limitValue = ((Long)event.getLimitValue()/1000000000) + "GB";
            }
            logSystemError(IBISUtilsHandler.getLangString(ALARMDISKUSAGE), IBISUtilsHandler.getLangString("AlarmDiskUsageAlarm", currentValue, limitValue, ((DiskUsageLoggingAlarm) event).getAlarmedClusterNodeName()));
            
        }
        else if (event instanceof DatabaseNotReachableAlarm) {
            // Both database alarms share one system-log key and differ only in the message text.
            logSystemError(IBISUtilsHandler.getLangString("AlarmCacheDatabaseNotReachable_SystemLogKey"), IBISUtilsHandler.getLangString("AlarmCacheDatabaseNotReachable", ((DatabaseNotReachableAlarm) event).getAlarmedNodeName()));
        }
        else if (event instanceof DatabaseNotReachableWithShutdownAlarm){
            logSystemError(IBISUtilsHandler.getLangString("AlarmCacheDatabaseNotReachable_SystemLogKey"), IBISUtilsHandler.getLangString("AlarmCacheDatabaseNotReachableWithShutdown", ((DatabaseNotReachableWithShutdownAlarm) event).getAlarmedNodeName()));
        }
    }

    /**
     * Every entry from observationAssert goes through this protected method, so a subclass can
     * redirect where the entries are written.
     */
    protected void logSystemError(String error, String errorMessage) {
        systemLogger.logSystemError(error, errorMessage);
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        //currently nothing to do
    }

}
