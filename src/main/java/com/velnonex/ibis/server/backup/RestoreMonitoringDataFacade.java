/*
 * Wraps a MonitoringDataFacade so that entries written to the system, queue and workflow logs
 * first pass through a list of Modifier objects before they reach the wrapped logs. The audit,
 * connection, event, key manager, scheduler and statistics logs are handed out unchanged. Each
 * wrapping getter builds a new wrapper around the log that the wrapped facade returns and gives it
 * this facade's modifier list. All such wrappers therefore share one list instance and see any
 * later change to it.
 */
package com.velnonex.ibis.server.backup;

import com.velnonex.ibis.server.backup.restoreModifier.Modifier;
import com.velnonex.ibis.server.datafacade.MonitoringDataFacade;
import com.velnonex.ibis.server.datafacade.monitoring.AuditLog;
import com.velnonex.ibis.server.datafacade.monitoring.ConnectionLog;
import com.velnonex.ibis.server.datafacade.monitoring.EventLog;
import com.velnonex.ibis.server.datafacade.monitoring.KeyManagerLog;
import com.velnonex.ibis.server.datafacade.monitoring.QueueLog;
import com.velnonex.ibis.server.datafacade.monitoring.SchedulerLog;
import com.velnonex.ibis.server.datafacade.monitoring.SystemLog;
import com.velnonex.ibis.server.datafacade.monitoring.SystemStatisticsLog;
import com.velnonex.ibis.server.datafacade.monitoring.WorkflowLog;

import java.util.List;

public class RestoreMonitoringDataFacade implements MonitoringDataFacade {
    
    /**
     * Source of every log; the six pass-through getters return its logs directly.
     */
    private final MonitoringDataFacade monitoringDataFacade;
    private final List<Modifier> modifiers;
    
    public RestoreMonitoringDataFacade(MonitoringDataFacade monitoringDataFacade, List<Modifier> modifiers) {
        this.monitoringDataFacade = monitoringDataFacade;
        this.modifiers = modifiers;
    }

    @Override
    public AuditLog getAuditLog() {
        return monitoringDataFacade.getAuditLog();
    }

    @Override
    public ConnectionLog getConnectionLog() {
        return monitoringDataFacade.getConnectionLog();
    }

    @Override
    public EventLog getEventLog() {
        return monitoringDataFacade.getEventLog();
    }

    @Override
    public KeyManagerLog getKeyManagerLog() {
        return monitoringDataFacade.getKeyManagerLog();
    }

    @Override
    public SystemLog getSystemLog() {
        // A new wrapper is created on each call, but every wrapper targets the same underlying log
        // and the same modifier list.
        return new RestoreSystemLog(monitoringDataFacade.getSystemLog(), modifiers);
    }

    @Override
    public QueueLog getQueueLog() {
        return new RestoreQueueLog(monitoringDataFacade.getQueueLog(), modifiers);
    }

    @Override
    public SchedulerLog getSchedulerLog() {
        return monitoringDataFacade.getSchedulerLog();
    }

    @Override
    public SystemStatisticsLog getSystemStatisticsLog() {
        return monitoringDataFacade.getSystemStatisticsLog();
    }

    @Override
    public WorkflowLog getWorkflowLog() {
        return new RestoreWorkflowLog(monitoringDataFacade.getWorkflowLog(), modifiers);
    }

}
