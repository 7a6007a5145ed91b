/*
 * Runs an edit-mode wizard for a complex lookup data source. The name and comment page is always
 * added, and a DBDataSource also gets the database connection page. finishWizard reads the
 * properties those pages saved into the shared wizard model and writes them back into the data
 * source object given to the constructor.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.wizards.editdatasource;

import com.velnonex.ibis.configuration.ui.wizard.DefaultWizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DBDataSource;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DBMappingTableColumn;
import com.velnonex.ibis.plugins.db.core.model.DBConnectionModel;

import java.awt.Dimension;
import java.util.List;

public class EditDataSourceWizard extends DefaultWizard {
	public static final String PANEL_EDIT_DATA_SOURCE = "EditDataSourcePanel";
	public static final String PANEL_EDIT_DB_DATA_SOURCE = "EditDBDataSourcePanel";

	private final AbstractDataSource<? extends DBMappingTableColumn> dataSource;
	
	public EditDataSourceWizard(AbstractDataSource<? extends DBMappingTableColumn> dataSource, List<String> dataSourceNameList) {
		super(WizardMode.EDIT);
		this.dataSource = dataSource;
		// The flag is passed to the first page so that its setNextPanel can chain to the database
		// page.
		boolean isDBDataSource = dataSource instanceof DBDataSource;

		addPanel(PANEL_EDIT_DATA_SOURCE, new EditDataSourceWizardPanel(dataSourceNameList, dataSource.getName(), dataSource.getComment(), isDBDataSource));
		
		if(isDBDataSource) {
			// The connector name is put into the model before the database page exists, so that
			// page's edit-mode preparation can preselect it.
			getModel().setProperty(EditDBDataSourceWizardPanel.PROPERTY_KEY_DBCNAME,
					((DBDataSource) dataSource).getReferenceName());
			
			addPanel(PANEL_EDIT_DB_DATA_SOURCE, 
					new EditDBDataSourceWizardPanel(this, ((DBDataSource)dataSource).getDBConnectionModel()));
		}
	}
	
	@Override
	protected Dimension getWizardSize() {
		return new Dimension(500, 500);
	}

	@Override
	protected String getWizardTitle() {
		return IBISComplexLookupClient.getLangString("EditDatasourceWizard.Title");
	}
	
	@Override
	protected void finishWizard() {
		dataSource.setName(getModel().getProperty(EditDataSourceWizardPanel.PROPERTY_KEY_NAME, ""));
		dataSource.setComment(getModel().getProperty(EditDataSourceWizardPanel.PROPERTY_KEY_DESCRIPTION, ""));
		
		if(dataSource instanceof DBDataSource) {
			DBDataSource dbDataSource = (DBDataSource)dataSource;
			// The connection is rebuilt from the wizard model, which holds the properties copied
			// there by EditDBDataSourceWizardPanel.savePanel.
			dbDataSource.setDBConnectionHandler(new DBConnectionModel(getModel()));
			// The key is removed when "Custom" was chosen, so the reference name becomes an empty
			// string.
			dbDataSource.setReferenceName(getModel().getProperty(EditDBDataSourceWizardPanel.PROPERTY_KEY_DBCNAME, ""));
		}
	}

	@Override
	public String getComponentName() {
		return "EditCLTDataSource";
	}

}
