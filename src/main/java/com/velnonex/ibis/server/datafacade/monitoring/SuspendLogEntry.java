/*
 * Suspend log row that adds nothing to the base entry beyond its value-count check against the
 * table columns.
 */
package com.velnonex.ibis.server.datafacade.monitoring;

import com.velnonex.ibis.server.backup.monitoring.TableDefinition;

import java.util.List;

public class SuspendLogEntry extends BaseLogsDBEntry {
    public SuspendLogEntry(List<Object> columnValues, TableDefinition tableDefinition) {
        super(columnValues, tableDefinition);
    }
}
