/*
 * Edits an existing data source in place. The constructor fills the general panel with the current
 * name and description, and adds a connection panel only for DB data sources. finishWizard writes
 * the model's values back onto the same object, so the caller sees the changes in the instance it
 * passed in, not in a new one.
 */
package com.velnonex.ibis.plugins.lookup.ui.module.wizards.datasource;

import com.velnonex.ibis.configuration.ui.wizard.DefaultWizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.plugins.complexlookup.ui.module.wizards.editdatasource.EditDBDataSourceWizardPanel;
import com.velnonex.ibis.plugins.complexlookup.ui.module.wizards.editdatasource.EditDataSourceWizardPanel;
import com.velnonex.ibis.plugins.db.core.model.DBConnectionModel;
import com.velnonex.ibis.plugins.lookup.IBISLookupClient;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.DBDataSource;

import java.awt.Dimension;
import java.util.List;

public class EditDataSourceWizard extends DefaultWizard {

  public static final String PANEL_EDIT_DATA_SOURCE = "EditDataSourcePanel";
  public static final String PANEL_EDIT_DB_DATA_SOURCE = "EditDBDataSourcePanel";
  /**
   * The instance passed in, which finishWizard changes directly.
   */
  private final AbstractDataSource dataSource;

  public EditDataSourceWizard(AbstractDataSource dataSource, List<String> dataSourceNameList) {
    super(WizardMode.EDIT);
    this.dataSource = dataSource;
    // Decides both the flag passed to the general panel and whether the connection panel is added.
    boolean isDBDataSource = (dataSource instanceof DBDataSource);
    addPanel(PANEL_EDIT_DATA_SOURCE, new EditDataSourceWizardPanel(dataSourceNameList, dataSource.getName(), dataSource.getDescription(), isDBDataSource));
    if (isDBDataSource) {
      // Seeds the model with the current reference name, so finishWizard writes it back unchanged
      // unless the model value is changed.
      getModel().setProperty("dbConnectorName", ((DBDataSource) dataSource).getReferenceName());
      addPanel(PANEL_EDIT_DB_DATA_SOURCE, new EditDBDataSourceWizardPanel(((DBDataSource) dataSource).getDBConnectionModel()));
    }
  }

  @Override
  protected Dimension getWizardSize() {
    return new Dimension(500, 500);
  }

  @Override
  protected String getWizardTitle() {
    return IBISLookupClient.getLangString("EditDatasourceWizard.Title");
  }

  @Override
  protected void finishWizard() {
    // Name and description come from the model; if a property is missing, the field is set to an
    // empty string.
    dataSource.setName(getModel().getProperty("datasource_name", ""));
    dataSource.setDescription(getModel().getProperty("datasource_description", ""));
    if (dataSource instanceof DBDataSource) {
      DBDataSource dbDataSource = (DBDataSource) dataSource;
      // The DB connection model is rebuilt from the wizard model on every finish, along with the
      // reference name.
      dbDataSource.setDBConnectionModel(new DBConnectionModel(getModel()));
      dbDataSource.setReferenceName(getModel().getProperty("dbConnectorName", ""));
    }
  }

  @Override
  public String getComponentName() {
    return "EditLTDatasource";
  }

}
