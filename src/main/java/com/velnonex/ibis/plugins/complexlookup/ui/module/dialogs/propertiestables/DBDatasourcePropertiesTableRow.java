/*
 * Holds one table row's state: whether the column is used, plus its name and type, which default
 * to false and empty strings until the panel fills them.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.propertiestables;

/**
 * Internal table row
 */
public class DBDatasourcePropertiesTableRow {
	
	private boolean fIsUseRow = false;
	private String fColumnName = "";
	private String fColumnType = "";

	public String getColumnName() {
		return fColumnName;
	}

	public String getColumnType() {
		return fColumnType;
	}

	public boolean isUseRow() {
		return fIsUseRow;
	}

	public void setColumnName(String columnName) {
		fColumnName = columnName;
	}

	public void setColumnType(String columnType) {
		fColumnType = columnType;
	}

	public void setUseRow(boolean useRow) {
		fIsUseRow = useRow;
	}

}
