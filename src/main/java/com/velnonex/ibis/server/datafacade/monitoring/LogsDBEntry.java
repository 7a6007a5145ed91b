/*
 * Read access to one log row: all its values, its table definition, and a single value by position
 * or by name.
 */
package com.velnonex.ibis.server.datafacade.monitoring;

import com.velnonex.ibis.server.backup.monitoring.TableDefinition;

import java.util.List;

public interface LogsDBEntry {

    List<Object> getColumnValues();

    TableDefinition getTableDefinition();

    Object getColumnValue(int columnIndex);

    Object getColumnValue(String columnName);
}
