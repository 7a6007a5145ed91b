/*
 * Writes rows from a reader into the monitoring queue log. Each column list is turned into a
 * QueueLogEntry by a LogEntryFactory built from the recovery settings, using the table definition
 * given at construction, and inserted at once.
 */
package com.velnonex.ibis.server.backup.process.error;

import com.velnonex.ibis.server.backup.RecoverySettings;
import com.velnonex.ibis.server.backup.monitoring.Importer;
import com.velnonex.ibis.server.backup.monitoring.TableDefinition;
import com.velnonex.ibis.server.datafacade.DataFacade;
import com.velnonex.ibis.server.datafacade.monitoring.QueueLogEntry;
import com.velnonex.ibis.server.monitoring.LogEntryFactory;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

public class ErrorLogsFacadeImporter implements Importer {
	
	private final LogEntryFactory logEntryFactory;
	private final DataFacade dataFacade;
	private final TableDefinition tableDefinition;

	public ErrorLogsFacadeImporter(RecoverySettings recoverySettings,
			DataFacade dataFacade, TableDefinition tableDefinition) {
		this.dataFacade = dataFacade;
		this.tableDefinition = tableDefinition;
		logEntryFactory = new LogEntryFactory(recoverySettings);
	}

	@Override
	public void importRow(List<Object> columnValues) throws VelnonexException {
		// The values must be in the order of tableDefinition, since the factory is given both the
		// list and the definition.
		QueueLogEntry queueLogEntry = logEntryFactory.createQueuedLogEntry(columnValues, tableDefinition);
		dataFacade.getMonitoringFacade().getQueueLog().insert(queueLogEntry);
	}

	/**
	 * Rows are inserted one by one in importRow, so nothing is left to flush at the end.
	 */
	@Override
	public void finish() throws VelnonexException {
	}

}
