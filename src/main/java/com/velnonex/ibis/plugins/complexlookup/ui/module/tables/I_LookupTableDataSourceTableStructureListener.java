package com.velnonex.ibis.plugins.complexlookup.ui.module.tables;

/**
 * Interface to observe changes in the structure of the source table
 */
public interface I_LookupTableDataSourceTableStructureListener {

	/**
	 * Receives the data source name and the old and new column name of a structure change.
	 */
	public void tableStructurChanged(DataSourceTableStructureEvent event);	
	
}
