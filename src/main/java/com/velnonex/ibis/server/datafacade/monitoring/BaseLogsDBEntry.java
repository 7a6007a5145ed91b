/*
 * Holds one log table row as a list of column values paired with the table definition that names
 * those columns, and resolves a column name to its value through that definition.
 */
package com.velnonex.ibis.server.datafacade.monitoring;

import com.velnonex.ibis.server.backup.monitoring.TableDefinition;

import java.util.List;

public class BaseLogsDBEntry implements LogsDBEntry {

    private final TableDefinition tableDefinition;
    private final List<Object> columnValues;

    public BaseLogsDBEntry(List<Object> columnValues, TableDefinition tableDefinition) {
        // Rejects a row whose value count differs from the column count, e.g. 4 values for a
        // 5-column table, so every column has exactly one value by position.
        if (columnValues.size() != tableDefinition.getTableColumns().size()) {
            throw new IllegalArgumentException("size of columnValues (" + columnValues.size() + ") " +
                    "doesn't match size of table columns (" + tableDefinition.getTableColumns().size() + ")");
        }
        this.tableDefinition = tableDefinition;
        // The list is stored as passed in, so later changes to it by the caller show through this
        // entry.
        this.columnValues = columnValues;
    }

    @Override
    public List<Object> getColumnValues() {
        return columnValues;
    }

    @Override
    public TableDefinition getTableDefinition() {
        return tableDefinition;
    }

    @Override
    public Object getColumnValue(int columnIndex) {
        return columnValues.get(columnIndex);
    }

    @Override
    public Object getColumnValue(String columnName) {
        int columnIndex = tableDefinition.getColumnIndex(columnName);
        // An unknown column name yields null, the same result as a known column that holds null.
        if (columnIndex == -1) return null;
        return getColumnValue(columnIndex);
    }
}
