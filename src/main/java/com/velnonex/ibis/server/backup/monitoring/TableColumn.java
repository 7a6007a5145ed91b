/*
 * Immutable column description holding a name and an int SQL type code, both set once in the
 * constructor.
 */
package com.velnonex.ibis.server.backup.monitoring;

/**
 * A column of a {@link TableDefinition}: its name and its SQL type from {@link java.sql.Types}.
 */
public class TableColumn {

	private final String columnName;
	/**
	 * Compare it with java.sql.Types constants such as Types.VARCHAR, not with type names.
	 */
	private final int columnType;

	public TableColumn(String columnName, int columnType) {
		this.columnName = columnName;
		this.columnType = columnType;
	}

	public String getColumnName() {
		return columnName;
	}

	public int getColumnType() {
		return columnType;
	}
}
