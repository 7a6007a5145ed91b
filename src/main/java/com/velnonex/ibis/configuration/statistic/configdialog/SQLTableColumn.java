/*
 * Immutable holder for a table name, a column name and an int SQL type, all set once in the
 * constructor.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

public class SQLTableColumn  {

	private String tableName;
	private String columnName;
	private int sqlType;


	public SQLTableColumn(String tableName, String columnName,  int sqlType) {
		this.tableName = tableName;
		this.columnName = columnName;
		this.sqlType = sqlType;
	}
	
	public String getTableName() {
		return this.tableName;
	}
	
	
	public String getColumnName() {
		return this.columnName;
	}

	public int getSqlType() {
		return this.sqlType;
		
	}
}
