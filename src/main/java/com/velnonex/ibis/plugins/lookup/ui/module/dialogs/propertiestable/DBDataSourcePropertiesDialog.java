/*
 * Subclasses the complex-lookup DB datasource properties dialog so that it holds the lookup panel,
 * where the user marks one input column and one output column. Every column-name getter and setter
 * here forwards to that panel. The panel is reached by casting the panel the base dialog holds.
 */
package com.velnonex.ibis.plugins.lookup.ui.module.dialogs.propertiestable;

import com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.propertiestables.XMLDatasourcePropertiesPanel;

import java.awt.Component;

/**
 * Dialog used to show the properties panel of the datasource values table dialog.
 */
@SuppressWarnings("serial")
public class DBDataSourcePropertiesDialog extends
		com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.propertiestables.DBDataSourcePropertiesDialog {
	
	public DBDataSourcePropertiesDialog(Component parent,
			String tableName) {
		super(parent, tableName);
		// The panel is built with an empty table name by the factory below, so the real name is
		// pushed into it once the base constructor has returned.
		getDBDataSourcePropertiesPanel().setTableName(tableName);
		setColumnSelectionRestriction(2);
	}

	@Override
	protected XMLDatasourcePropertiesPanel createDatasourceValuesTablePropertiesPanel() {
		// The cast in getDBDataSourcePropertiesPanel depends on this override returning the lookup
		// panel type.
		return new DBDataSourcePropertiesPanel("");
	}

	private DBDataSourcePropertiesPanel getDBDataSourcePropertiesPanel() {
		return (DBDataSourcePropertiesPanel)getDatasourceValuesTablePropertiesPanel();
	}

	@Override
	public String getTableName() {
		return getDBDataSourcePropertiesPanel().getTableName();
	}

	public String getColumnNameIn() {
		return getDBDataSourcePropertiesPanel().getColumnNameIn();
	}

	public String getColumnNameOut() {
		return getDBDataSourcePropertiesPanel().getColumnNameOut();
	}
	
	public void setColumnNameIn(String tableColumnNameIn) {
		getDBDataSourcePropertiesPanel().setColumnNameIn(tableColumnNameIn);
	}
	
	public void setColumnNameOut(String tableColumnNameOut) {
		getDBDataSourcePropertiesPanel().setColumnNameOut(tableColumnNameOut);
	}

}
