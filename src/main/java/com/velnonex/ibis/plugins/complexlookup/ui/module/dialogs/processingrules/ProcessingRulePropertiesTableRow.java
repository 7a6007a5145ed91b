/*
 * Table row that pairs one data source with a use flag that starts as FALSE. Name, type and
 * comment are not stored in the row. Each getter reads them from the data source when it is
 * called, so the row always shows the data source's current values.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.processingrules;

import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DBMappingTableColumn;

public class ProcessingRulePropertiesTableRow {

  private Boolean fUseTable = Boolean.FALSE;
  private AbstractDataSource<? extends DBMappingTableColumn> fDataSource;

  public ProcessingRulePropertiesTableRow(
      AbstractDataSource<? extends DBMappingTableColumn> dataSource) {
    fDataSource = dataSource;
  }

  public AbstractDataSource<? extends DBMappingTableColumn> getDataSource() {
    return fDataSource;
  }

  public String getTableComment() {
    return fDataSource.getComment();
  }

  public String getTableName() {
    return fDataSource.getName();
  }

  public String getTableType() {
  	return fDataSource.getTableType();
  }

  public Boolean getUseTable() {
    return fUseTable;
  }

  public void setUseTable(Boolean useTable) {
    fUseTable = useTable;
  }

}
