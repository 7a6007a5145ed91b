package com.velnonex.ibis.server.backup.as4;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementations receive a value list that the caller clears after the call, so they must copy it
 * if they keep it. Values align with the definition map's iteration order.
 */
public interface AS4RestoreDatabaseHandler {

	/**
	 * takes the column definitions, with name and type and the column
	 * content, and then inserts it into the table
	 *
	 * @param columnDefinitions - map containing the column names and their
	 *                          types.
	 * @param columnsContent    - ordered string value list of the column
	 *                          values.
	 * @param tableName         - table name
	 */
	void insertRow(final Map<String, Integer> columnDefinitions, final List<String> columnsContent,
			final String tableName);

	void doSystemRestore(File as4BackupDirectory, Set<String> tablesToBeExcluded) throws VelnonexException;

}
