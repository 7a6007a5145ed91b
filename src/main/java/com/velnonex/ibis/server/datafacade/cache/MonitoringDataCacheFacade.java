/*
 * Implements MonitoringDataFacade without using any cache. The system, queue and workflow logs are
 * new wrapper objects, built on each call, around the logs DAO of the logging component found in
 * the server component registry. The audit, connection, event, key manager, scheduler and
 * statistics getters return null.
 */
package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.datafacade.MonitoringDataFacade;
import com.velnonex.ibis.server.datafacade.monitoring.AuditLog;
import com.velnonex.ibis.server.datafacade.monitoring.ConnectionLog;
import com.velnonex.ibis.server.datafacade.monitoring.EventLog;
import com.velnonex.ibis.server.datafacade.monitoring.KeyManagerLog;
import com.velnonex.ibis.server.datafacade.monitoring.QueueLog;
import com.velnonex.ibis.server.datafacade.monitoring.QueueLogImpl;
import com.velnonex.ibis.server.datafacade.monitoring.SchedulerLog;
import com.velnonex.ibis.server.datafacade.monitoring.SystemLog;
import com.velnonex.ibis.server.datafacade.monitoring.SystemLogImpl;
import com.velnonex.ibis.server.datafacade.monitoring.SystemStatisticsLog;
import com.velnonex.ibis.server.datafacade.monitoring.WorkflowLog;
import com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogImpl;

/**
 * Cache implementation of the MonitoringDataFacade
 */
public class MonitoringDataCacheFacade implements MonitoringDataFacade {

    /**
     * No state is kept; the cache manager argument is not stored.
     */
    public MonitoringDataCacheFacade(CacheManager cacheManager) {}

    @Override
    public AuditLog getAuditLog() {
        // Callers must handle null here, as they must for every other getter that returns null.
        return null;
    }

    @Override
    public ConnectionLog getConnectionLog() {
        return null;
    }

    @Override
    public EventLog getEventLog() {
        return null;
    }

    @Override
    public KeyManagerLog getKeyManagerLog() {
        return null;
    }

    @Override
    public SystemLog getSystemLog() {
        // The registry and its logging component are looked up at each call, not at construction,
        // and every call returns a new wrapper object.
        return new SystemLogImpl(ServerComponentRegistry.getInstance().getLogging().logsDAO);
    }

    @Override
    public QueueLog getQueueLog() {
        return new QueueLogImpl(ServerComponentRegistry.getInstance().getLogging().logsDAO);
    }

    @Override
    public WorkflowLog getWorkflowLog() {
        return new WorkflowLogImpl(ServerComponentRegistry.getInstance().getLogging().logsDAO);
    }

    @Override
    public SchedulerLog getSchedulerLog() {
        return null;
    }

    @Override
    public SystemStatisticsLog getSystemStatisticsLog() {
        return null;
    }

    /**
     * Nothing to clear, since this class holds no state.
     */
    public void clear() {
        // no-op
    }
}
