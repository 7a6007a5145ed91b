package com.velnonex.ibis.plugins.lookup.ui.module.lists;

import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.AbstractDataSource;

/**
 * Stores all data for one row in the ProcessingRulePropertiesTable
 */
public class ProcessingRulePropertiesTableRow {

	/**
	 * A row starts unselected. Callers must call setUseTable(TRUE) to mark it as used.
	 */
	private Boolean fUseTable = Boolean.FALSE;

	private AbstractDataSource fDataSource;

	/**
	 * Create a new ProcessingRulePropertiesTableRow with the given AbstractDataSource.
	 */
	public ProcessingRulePropertiesTableRow(AbstractDataSource dataSource) {
		// dataSource must be non-null. The getters below read its values live and store no copies.
		this.fDataSource = dataSource;
	}

	/**
	 * @return the state of whether to use this datasource
	 */
	public Boolean getUseTable() {
		return fUseTable;
	}

	/**
	 * Set if to use this datasource.
	 */
	public void setUseTable(Boolean useTable) {
		this.fUseTable = useTable;
	}
	
	public String getTableName() {
		return fDataSource.getName();
	}
	
	public String getTableType() {
		return fDataSource.getType();
	}
	
	public String getTableComment() {
		return fDataSource.getDescription();
	}

}
