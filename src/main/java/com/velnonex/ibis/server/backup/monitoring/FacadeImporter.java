/*
 * Imports backup rows into the monitoring logs through a data facade instead of SQL. Each
 * importRow call compares the table definition's name, case-insensitively, with the system, queue
 * and workflow log names held in the mappings. It builds the matching entry with a LogEntryFactory
 * made from the recovery settings and inserts it into that log of the facade's monitoring facade.
 */
package com.velnonex.ibis.server.backup.monitoring;

import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.monitoring.QueueLogEntry;
import com.velnonex.ibis.server.datafacade.monitoring.SystemLogEntry;
import com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry;
import com.velnonex.ibis.server.monitoring.LogEntryFactory;
import com.velnonex.ibis.server.monitoring.MonitoringConfiguration;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;
import java.util.Map;

public class FacadeImporter implements Importer{
    private final DataFacade facade;
    private final TableDefinition tableDefinition;
    private final Map<MonitoringConfiguration.LogNameKey, String> mappings;

    private final LogEntryFactory logEntryFactory;

    /**
     * The recovery settings are used only to build the entry factory, and the single table
     * definition decides which log every row goes to.
     */
    public FacadeImporter(RecoverySettings ctx, DataFacade facade, Map<MonitoringConfiguration.LogNameKey, String> mappings, TableDefinition tableDefinition) {
      this.facade = facade;
      this.tableDefinition = tableDefinition;
      this.mappings = mappings;
      this.logEntryFactory = new LogEntryFactory(ctx);
    }

    @Override
    public void importRow(List<Object> columnValues) throws VelnonexException {
        String tableName = this.tableDefinition.getTableName();

        // Checks run in the order system, queue, workflow. A missing mapping yields null, which
        // equalsIgnoreCase treats as no match, and a table matching none is skipped without error.
        if (tableName.equalsIgnoreCase(this.mappings.get(MonitoringConfiguration.LogNameKey.SYSTEM_LOG))) {
            SystemLogEntry systemLogEntry = this.logEntryFactory.createSystemLogEntry(columnValues, this.tableDefinition);
            this.facade.getMonitoringFacade().getSystemLog().insert(systemLogEntry);
        }
        else if(tableName.equalsIgnoreCase(this.mappings.get(MonitoringConfiguration.LogNameKey.QUEUE_LOG))) {
            QueueLogEntry queueLogEntry = this.logEntryFactory.createQueuedLogEntry(columnValues, this.tableDefinition);
            this.facade.getMonitoringFacade().getQueueLog().insert(queueLogEntry);
        }
        else if(tableName.equalsIgnoreCase(this.mappings.get(MonitoringConfiguration.LogNameKey.WORKFLOW_LOG))) {
            WorkflowLogEntry workflowLogEntry = this.logEntryFactory.createWorkflowLogEntry(columnValues, this.tableDefinition);
            this.facade.getMonitoringFacade().getWorkflowLog().insert(workflowLogEntry);
        }
    }

  /**
   * Each row is inserted straight away in importRow, so nothing is left to flush here.
   */
  @Override
  public void finish() {
  }
}
