/*
 * Immutable carrier of a data source name and a column's old and new name, handed to
 * structure-change listeners. All three values are set once in the constructor through private
 * setters, and the class exposes no way to change them afterwards.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.tables;

/**
 * Contains the old and new column name and the name of the source data table.
 */
public class DataSourceTableStructureEvent {
	
	private String fNewColumnName;
	private String fOldColumnName;
	private String fDataSourceName;
	
	/**
	 * The empty-string defaults are overwritten at once by the setters, so null arguments end up
	 * stored as null.
	 */
	public DataSourceTableStructureEvent(String dataSourceName, String oldColumnName, String newColumnName) {
		fNewColumnName = "";
		fOldColumnName = "";
		fDataSourceName = "";
		setDataSourceName(dataSourceName);
		setOldColumnName(oldColumnName);
		setNewColumnName(newColumnName);
	}
	
	private void setNewColumnName(String newColumnName) {
		this.fNewColumnName = newColumnName;
	}

	private void setOldColumnName(String oldColumnName) {
		this.fOldColumnName = oldColumnName;
	}

	private void setDataSourceName(String dataSourceName) {
		this.fDataSourceName = dataSourceName;
	}	
	
	public String getDataSourceName() {
		return fDataSourceName;
	}
	
	public String getNewColumnName() {
		return fNewColumnName;
	}

	public String getOldColumnName() {
		return fOldColumnName;
	}

}
