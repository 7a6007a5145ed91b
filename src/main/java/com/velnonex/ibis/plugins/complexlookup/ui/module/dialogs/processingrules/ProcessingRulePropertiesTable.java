/*
 * Shows the data sources of a module model as table rows and lets the user add new ones through a
 * wizard. The table keeps the module model passed to its constructor and builds its own
 * ProcessingRulePropertiesTableModel for display. On append, the names of the existing data
 * sources go to the wizard. A returned entry becomes a checked row and is also added to the module
 * model, which then fires its data-source change. The delete and edit action getters both return
 * null.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.processingrules;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.ComplexLookupTableModel;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DBMappingTableColumn;
import com.velnonex.ibis.plugins.complexlookup.ui.module.wizards.newdatasource.AddDataSourceWizard;

import java.util.List;
import java.util.Vector;

public class ProcessingRulePropertiesTable extends BaseTable {

  /**
   * Keeps the table and the module model in step: both are updated from the single entry the
   * wizard returns.
   */
  class AppendDataSourceAction extends AppendRowsAction {
    @Override
    public void appendTableRow() {
      AddDataSourceWizard wizard =
          new AddDataSourceWizard(getAllDatasourceNames());
      wizard.showWizard(ComponentUtils.getTopParentFrame(ProcessingRulePropertiesTable.this));
      final AbstractDataSource<? extends DBMappingTableColumn> entry =
          wizard.getNewDataSourceEntry();
      // With no entry from the wizard, neither the table nor the module model is changed.
      if (entry == null) {
        return;
      }
      ProcessingRulePropertiesTableRow newRow =
          new ProcessingRulePropertiesTableRow(entry);
      // New rows start checked, although a row's own default for the flag is FALSE.
      newRow.setUseTable(Boolean.TRUE);
      ((ProcessingRulePropertiesTableModel) getModel()).appendRow(newRow);
      // The entry is added to the module model only after the row is appended, and the change is
      // fired last so listeners see the data source already in the list.
      getModuleModel().addDataSource(entry);
      getModuleModel().fireDataSourceChanged();
    }

  }

  private AppendDataSourceAction fAppendRowAction;
  private ComplexLookupTableModel fModuleModel;

  public ProcessingRulePropertiesTable(ComplexLookupTableModel model) {
    super(true, false);
    fModuleModel = model;
    setModel(new ProcessingRulePropertiesTableModel());
    // Widths are set after setModel so the columns exist; indexes 0 and 2 are the model's checkbox
    // and type columns.
    getColumnModel().getColumn(0).setMaxWidth(25);
    getColumnModel().getColumn(2).setMaxWidth(30);
  }

  /**
   * Names come out in the module model's list order; the Vector is pre-sized to that list's
   * length, so an empty model gives an empty list.
   */
  List<String> getAllDatasourceNames() {
    List<AbstractDataSource<? extends DBMappingTableColumn>> dataSourceList =
        getModuleModel().getDataSourceList();
    List<String> dataSourceNameList = new Vector<String>(dataSourceList.size());
    for (AbstractDataSource<? extends DBMappingTableColumn> datasource : dataSourceList) {
      dataSourceNameList.add(datasource.getName());
    }
    return dataSourceNameList;
  }
  
  ComplexLookupTableModel getModuleModel() {
    return fModuleModel;
  }

  @Override
  public AppendRowsAction getAppendRowAction() {
    // Created on first request and reused afterwards, so every caller gets the same action
    // instance.
    if (fAppendRowAction == null) {
      fAppendRowAction = new AppendDataSourceAction();
    }
    return fAppendRowAction;
  }

  @Override
  public DeleteRowsAction getDeleteSelectedRowsAction() {
    return null;
  }

  @Override
  public EditRowAction<?> getEditSelectedRowAction() {
    return null;
  }

  @Override
  public String getComponentName() {
    return "ProcessingRuleProperties";
  }

}
