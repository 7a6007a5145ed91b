/*
 * Builds a two-step wizard that creates a new XML or database data source from values its panels
 * store in the shared wizard model. The constructor registers the type and name panel and the
 * database panel under the key constants, which the first panel uses to route the sequence.
 * finishWizard reads the stored type, name and description and builds the matching data source.
 * getNewDataSourceEntry then returns that data source, and returns null until finishWizard has
 * run.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.wizards.newdatasource;

import com.velnonex.ibis.configuration.ui.wizard.DefaultWizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DBDataSource;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DBMappingTableColumn;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.XMLDataSource;
import com.velnonex.ibis.plugins.complexlookup.ui.module.wizards.editdatasource.EditDBDataSourceWizardPanel;
import com.velnonex.ibis.plugins.db.core.model.DBConnectionModel;

import java.awt.Dimension;
import java.util.List;

public class AddDataSourceWizard extends DefaultWizard {

	public final static String PANEL_ADD_DATA_SOURCE = "AddDataSourcePanel";
	public final static String PANEL_ADD_DB_DATA_SOURCE = "AddDBDataSourcePanel";

	/**
	 * Set only by finishWizard, so it stays null if the wizard is never finished.
	 */
	private AbstractDataSource<? extends DBMappingTableColumn> dataSource = null;
	
	public AddDataSourceWizard(List<String> dataSourceNameList){

		super(WizardMode.NEW);
		addPanel(PANEL_ADD_DATA_SOURCE, new AddDataSourceWizardPanel(dataSourceNameList));
		addPanel(PANEL_ADD_DB_DATA_SOURCE, new EditDBDataSourceWizardPanel());
	
	}
	
	public AbstractDataSource<? extends DBMappingTableColumn> getNewDataSourceEntry(){
		return dataSource;
	}

	@Override
	protected Dimension getWizardSize() {
		return new Dimension(500, 500);
	}

	@Override
	protected String getWizardTitle() {
		return IBISComplexLookupClient.getLangString("AddDatasourceWizard.Title");
	}

	@Override
	protected void finishWizard() {
		// Falls back to XML when no type was stored, so any value other than "db" produces an
		// XMLDataSource.
		String dataSourceType = getModel().getProperty(
				AddDataSourceWizardPanel.PROPERTY_KEY_TYPE,
				AddDataSourceWizardPanel.DATASOURCE_TYPE_XML);

		if (dataSourceType.equals(AddDataSourceWizardPanel.DATASOURCE_TYPE_DB)) {
			DBDataSource dataSource = new DBDataSource();
			dataSource.setReferenceName(getModel().getProperty("dbConnectorName",""));
			// If getUseReference is false after the reference name is set, the connection settings
			// are built from the whole wizard model instead.
			if(!dataSource.getUseReference())
				dataSource.setDBConnectionHandler(new DBConnectionModel(getModel()));
			this.dataSource = dataSource;
		} else {  // xml
			this.dataSource = new XMLDataSource();
		}
		// Both types take the name and description, and each becomes an empty string when missing.
		this.dataSource.setName(getModel().getProperty("datasource_name",""));
		this.dataSource.setComment(getModel().getProperty("datasource_description",""));
	}
	
	public String getComponentName() {
		return "AddCLTDataSource";
	}
	
}
