/*
 * Collects a new data source's settings through a general panel and a database-connection panel,
 * then builds the data source when the wizard finishes. finishWizard reads the wizard model's
 * "datasource_type" property to choose between a DB and an XML data source, and fills name and
 * description from model properties. The result is read through getNewDataSourceEntry, which
 * returns null until finishWizard has run.
 */
package com.velnonex.ibis.plugins.lookup.ui.module.wizards.datasource;

import com.velnonex.ibis.configuration.ui.wizard.DefaultWizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.plugins.complexlookup.ui.module.wizards.editdatasource.EditDBDataSourceWizardPanel;
import com.velnonex.ibis.plugins.complexlookup.ui.module.wizards.newdatasource.AddDataSourceWizardPanel;
import com.velnonex.ibis.plugins.db.core.model.DBConnectionModel;
import com.velnonex.ibis.plugins.lookup.IBISLookupClient;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.DBDataSource;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.XMLDataSource;

import java.awt.Dimension;
import java.util.List;

public class AddDataSourceWizard extends DefaultWizard {

  public static final String PANEL_ADD_DATA_SOURCE = "AddDataSourcePanel";
  public static final String PANEL_ADD_DB_DATA_SOURCE = "AddDBDataSourcePanel";
  /**
   * Set only by finishWizard; stays null if the wizard never finishes.
   */
  private AbstractDataSource dataSource = null;

  public AddDataSourceWizard(List<String> dataSourceNameList) {
    super(WizardMode.NEW);
    addPanel(PANEL_ADD_DATA_SOURCE, new AddDataSourceWizardPanel(dataSourceNameList));
    addPanel(PANEL_ADD_DB_DATA_SOURCE, new EditDBDataSourceWizardPanel());
  }

  public AbstractDataSource getNewDataSourceEntry() {
    return this.dataSource;
  }

  @Override
  protected Dimension getWizardSize() {
    return new Dimension(500, 500);
  }

  @Override
  protected String getWizardTitle() {
    return IBISLookupClient.getLangString("AddDatasourceWizard.Title");
  }

  @Override
  protected void finishWizard() {
    // A missing type defaults to "xml". Any value other than "db" yields an XML data source.
    String dataSourceType = getModel().getProperty("datasource_type", "xml");
    if (dataSourceType.equals("db")) {
      DBDataSource dataSource = new DBDataSource();
      dataSource.setReferenceName(getModel().getProperty("dbConnectorName", ""));
      // The connection model is built from the whole wizard model.
      dataSource.setDBConnectionModel(new DBConnectionModel(getModel()));
      this.dataSource = dataSource;
    } else {
      this.dataSource = new XMLDataSource();
    }
    // Applied to either kind; a name or description missing from the model becomes an empty
    // string.
    this.dataSource.setName(getModel().getProperty("datasource_name", ""));
    this.dataSource.setDescription(getModel().getProperty("datasource_description", ""));
  }

  @Override
  public String getComponentName() {
    return "AddLTDatasource";
  }

}
