/*
 * Gives row-by-row access to one backed-up table: its definition, one row per call, and a row
 * count.
 */
package com.velnonex.ibis.server.backup.monitoring;

import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

public interface Reader {

	TableDefinition getTableDefinition();

	List<Object> readRow() throws VelnonexException;

	long getRowCount();

}
