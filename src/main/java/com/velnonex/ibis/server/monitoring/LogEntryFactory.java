package com.velnonex.ibis.server.monitoring;

import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.backup.monitoring.TableDefinition;
import com.velnonex.ibis.server.datafacade.monitoring.QueueLogEntry;
import com.velnonex.ibis.server.datafacade.monitoring.QueueLogEntryImpl;
import com.velnonex.ibis.server.datafacade.monitoring.SystemLogEntry;
import com.velnonex.ibis.server.datafacade.monitoring.SystemLogEntryImpl;
import com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry;
import com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntryImpl;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

/**
 * Factory for creating log entry instances. All created {@link LogEntry}
 * implementations will contain a reference to a corresponding {@link
 * TableDefinition} instance
 * 
 */
public class LogEntryFactory{

  private final RecoverySettings ctx;

  /**
   * constructor
   * 
   * @param ctx
   */
  public LogEntryFactory(RecoverySettings ctx){
    this.ctx = ctx;
  }

  /**
   * Factory method for creating {@link SystemLogEntry} instances
   * 
   * @param columnValues
   *          the actual column values
   * @param tableDefinition
   *          the table definition corresponding to the column values
   * @return the created {@link SystemLogEntry}
   * @throws VelnonexException
   *           if the number of column values differs from the number of defined
   *           columns
   */
  public SystemLogEntry createSystemLogEntry(List<Object> columnValues,
      TableDefinition tableDefinition) throws VelnonexException{
    // The size check runs first, so a row whose value count doesn't match the table never reaches
    // the entry constructor. The queue and workflow factory methods below follow the same order.
    verifyArgumentsSize(columnValues, tableDefinition);
    return new SystemLogEntryImpl(columnValues, tableDefinition);
  }

  /**
   * Factory method for creating {@link QueueLogEntry} instances
   * 
   * @param columnValues
   *          the actual column values
   * @param tableDefinition
   *          the table definition corresponding to the column values
   * @return the created {@link QueueLogEntry}
   * @throws VelnonexException
   *           if the number of column values differs from the number of defined
   *           columns
   */
  public QueueLogEntry createQueuedLogEntry(List<Object> columnValues,
      TableDefinition tableDefinition) throws VelnonexException{
    verifyArgumentsSize(columnValues, tableDefinition);
    return new QueueLogEntryImpl(columnValues, tableDefinition);
  }

  /**
   * Factory method for creating {@link WorkflowLogEntry} instances
   * 
   * @param columnValues
   *          the actual column values
   * @param tableDefinition
   *          the table definition corresponding to the column values
   * @return the created {@link WorkflowLogEntry}
   * @throws VelnonexException
   *           if the number of column values differs from the number of defined
   *           columns
   */
  public WorkflowLogEntry createWorkflowLogEntry(List<Object> columnValues,
      TableDefinition tableDefinition) throws VelnonexException{
    verifyArgumentsSize(columnValues, tableDefinition);
    return new WorkflowLogEntryImpl(columnValues, tableDefinition);
  }

  /**
   * Only the counts are compared, not the types or order of the values. Example: a definition with
   * 5 columns and a list of 4 values throws an VelnonexException naming the table and both counts,
   * while 5 values pass. An empty list matches only a definition with no columns. A null list or
   * definition throws NullPointerException instead.
   */
  private void verifyArgumentsSize(List<Object> columnValues,
      TableDefinition tableDefinition) throws VelnonexException{
    if (columnValues.size() != tableDefinition.getTableColumns().size()){
      throw new VelnonexException("table definition of table "
          + tableDefinition.getTableName() + " defines "
          + tableDefinition.getTableColumns().size()
          + " columns but column data contains " + columnValues.size()
          + " values");
    }
  }

}
