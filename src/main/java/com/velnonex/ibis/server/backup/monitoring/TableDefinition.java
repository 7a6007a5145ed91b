/*
 * Describes a table as a name plus an ordered column list, with a lower-cased name-to-position
 * index built once in the constructor. The index makes column lookups case-insensitive. The column
 * list is kept as passed, so later changes to that list are not reflected in the index.
 * copyWithRemovedColumn builds a new definition and a new index, leaving this one unchanged.
 */
package com.velnonex.ibis.server.backup.monitoring;

import com.velnonex.ibis.server.log.Migration;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TableDefinition {

	private static final IBISTracer Tracer = IBISTracer.getTracer(Migration.class);

	private final String tableName;
	private final List<TableColumn> tableColumns;
	private final Map<String, Integer> columnNameLCToColumnIndexMap;

	public TableDefinition(String tableName, List<TableColumn> tableColumns) {
		this.tableName = tableName;
		this.tableColumns = tableColumns;
		this.columnNameLCToColumnIndexMap = new HashMap<String, Integer>(tableColumns.size());
		initColumnNameLCToColumnIndexMap(tableColumns);
	}

	/**
	 * Every column matching case-insensitively is dropped and positions shift: columns [id,
	 * IS_BRANCH, msg] with "is_branch" give [id, msg], and "msg" moves from index 2 to 1.
	 */
	TableDefinition copyWithRemovedColumn(String columnToRemove) {
		List<TableColumn> copiedTableColumns = new ArrayList<TableColumn>(this.tableColumns);
		for (Iterator<TableColumn> tableColumnIterator = copiedTableColumns.iterator(); tableColumnIterator.hasNext();) {
			final TableColumn tableColumn = tableColumnIterator.next();
			if (tableColumn.getColumnName().equalsIgnoreCase(columnToRemove)) {
				tableColumnIterator.remove();
				Tracer.debugf("remove ignored column '%s' from TableDefinition '%s'", tableColumn.getColumnName(), tableName);
			}
		}
		return new TableDefinition(tableName, copiedTableColumns);
	}

	private void initColumnNameLCToColumnIndexMap(List<TableColumn> tableColumns) {
		int i = 0;
		for (TableColumn tableColumn : tableColumns) {
			// Names that differ only in case share one key, so the later column's position wins.
			columnNameLCToColumnIndexMap.put(tableColumn.getColumnName().toLowerCase(), i++);
		}
	}

	public String getTableName() {
		return tableName;
	}

	public List<TableColumn> getTableColumns() {
		return tableColumns;
	}

	public boolean containsColumn(String columnName) {
		return columnNameLCToColumnIndexMap.containsKey(columnName.toLowerCase());
	}

	/**
	 * Returns the zero-based position for any casing of a known name, or -1 for an unknown one.
	 */
	public int getColumnIndex(String columnName) {
		final String columnNameLC = columnName.toLowerCase();
		if(!columnNameLCToColumnIndexMap.containsKey(columnNameLC))
			return -1;
		return columnNameLCToColumnIndexMap.get(columnNameLC);
	}

}
