/*
 * Exposes the monitoring logs through one getter per log kind. Callers fetch a log object and work
 * with it directly. This interface keeps no state and requires no call order.
 */
package com.velnonex.ibis.server.datafacade;

import com.velnonex.ibis.server.datafacade.monitoring.AuditLog;
import com.velnonex.ibis.server.datafacade.monitoring.ConnectionLog;
import com.velnonex.ibis.server.datafacade.monitoring.EventLog;
import com.velnonex.ibis.server.datafacade.monitoring.KeyManagerLog;
import com.velnonex.ibis.server.datafacade.monitoring.QueueLog;
import com.velnonex.ibis.server.datafacade.monitoring.SchedulerLog;
import com.velnonex.ibis.server.datafacade.monitoring.SystemLog;
import com.velnonex.ibis.server.datafacade.monitoring.SystemStatisticsLog;
import com.velnonex.ibis.server.datafacade.monitoring.WorkflowLog;

/**
 * All nine getters take no arguments, so the implementation alone decides which log instance each
 * call returns.
 */
public interface MonitoringDataFacade {

  AuditLog getAuditLog();

  ConnectionLog getConnectionLog();

  EventLog getEventLog();

  KeyManagerLog getKeyManagerLog();

  SystemLog getSystemLog();

  QueueLog getQueueLog();

  SchedulerLog getSchedulerLog();

  SystemStatisticsLog getSystemStatisticsLog();

  WorkflowLog getWorkflowLog();
}
