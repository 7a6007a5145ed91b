/*
 * Wraps a DBDatasourcePropertiesPanel in the XML datasource dialog. The overridden factory makes
 * the base class build the DB panel, and the accessors cast it back to pass on the table name, the
 * connection handler with its metadata document, and the column restriction.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.propertiestables;

import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.awt.Component;

import org.dom4j.Document;

/**
 * A Properties Dialog to collect Datasource DB column definition
 * Specific to Complex Lookup
 */
public class DBDataSourcePropertiesDialog extends XMLDataSourcePropertiesDialog {

	public DBDataSourcePropertiesDialog(Component parent, String tableName) {
		super(parent);

		getDBMappingTablePropertiesPanel().setTableName(tableName);
	}

	@Override
	protected XMLDatasourcePropertiesPanel createDatasourceValuesTablePropertiesPanel() {
		return new DBDatasourcePropertiesPanel("");
	}

	@Override
	protected String getDialogDescription() {
		return getLangString("LookupMetadataDescription");
	}

	public String getTableName() {
		return getDBMappingTablePropertiesPanel().getTableName();
	}

	public void setDBPropertyHandler(IBISPropertyHandler connectionHandler, Document metaData) {
		getDBMappingTablePropertiesPanel().setDBPropertyHandler(connectionHandler, metaData);
	}

	private DBDatasourcePropertiesPanel getDBMappingTablePropertiesPanel() {
		// The cast holds only while the factory above returns a DBDatasourcePropertiesPanel.
		return (DBDatasourcePropertiesPanel) getDatasourceValuesTablePropertiesPanel();
	}

	/**
	 * -1 lifts the exact-count check, leaving the panel's minimum of two used columns.
	 */
	public void setColumnSelectionRestriction(int columnRestriction) {
		((DBDatasourcePropertiesPanel) getDatasourceValuesTablePropertiesPanel()).setColumnSelectionRestriction(columnRestriction);
	}

	@Override
	public String getComponentName() {
		return "DBDatasourceProperties";
	}

}
