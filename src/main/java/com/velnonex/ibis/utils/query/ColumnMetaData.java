package com.velnonex.ibis.utils.query;

import java.util.Objects;

/**
 * The meta data of one table column as the JDBC driver describes it (DatabaseMetaData.getColumns).
 */
public class ColumnMetaData {

	private String tableSchema;
	private String tableName;
	private String columnName;
	private int sqlType;
	private String typeName;
	private int columnSize;
	private int columnDecimal;
	private int nullable;
	private String isNullable;
	private String columnDefinition;
	private String remarks;

	public String getTableSchema() {
		return tableSchema;
	}

	public void setTableSchema(String tableSchema) {
		this.tableSchema = tableSchema;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public int getSqlType() {
		return sqlType;
	}

	public void setSqlType(int sqlType) {
		this.sqlType = sqlType;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getColumnSize() {
		return columnSize;
	}

	public void setColumnSize(int columnSize) {
		this.columnSize = columnSize;
	}

	public int getColumnDecimal() {
		return columnDecimal;
	}

	public void setColumnDecimal(int columnDecimal) {
		this.columnDecimal = columnDecimal;
	}

	public int getNullable() {
		return nullable;
	}

	public void setNullable(int nullable) {
		this.nullable = nullable;
	}

	public String getIsNullable() {
		return isNullable;
	}

	public void setIsNullable(String isNullable) {
		this.isNullable = isNullable;
	}

	public String getColumnDefinition() {
		return columnDefinition;
	}

	public void setColumnDefinition(String columnDefinition) {
		this.columnDefinition = columnDefinition;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ColumnMetaData)) {
			return false;
		}
		ColumnMetaData o = (ColumnMetaData) obj;
		return Objects.equals(tableSchema, o.tableSchema)
			&& Objects.equals(tableName, o.tableName)
			&& Objects.equals(columnName, o.columnName)
			&& sqlType == o.sqlType
			&& Objects.equals(typeName, o.typeName)
			&& columnSize == o.columnSize
			&& columnDecimal == o.columnDecimal
			&& nullable == o.nullable
			&& Objects.equals(isNullable, o.isNullable)
			&& Objects.equals(columnDefinition, o.columnDefinition)
			&& Objects.equals(remarks, o.remarks);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tableSchema, tableName, columnName, sqlType, typeName, columnSize, columnDecimal, nullable, isNullable, columnDefinition, remarks);
	}
}
