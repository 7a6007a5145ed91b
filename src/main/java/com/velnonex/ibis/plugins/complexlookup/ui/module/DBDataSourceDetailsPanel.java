/*
 * Variant of the XML data source details panel for database sources: it creates a
 * DBDataSourceTable and adds the selected database table name, in parentheses, to the panel title.
 * A "table_name_changed" property event from the table updates that title while the user edits.
 * saveDataSource and setDataSource copy the table name between the DBDataSource and the table. The
 * casts rely on getDataSourceTable returning the DBDataSourceTable created here.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module;

import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DBDataSource;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DBMappingTableColumn;
import com.velnonex.ibis.plugins.complexlookup.ui.module.tables.DBDataSourceTable;
import com.velnonex.ibis.plugins.complexlookup.ui.module.tables.XMLDataSourceTable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class DBDataSourceDetailsPanel extends XMLDataSourceDetailsPanel {

	@Override
	protected XMLDataSourceTable createDataSourceTable() {
		final DBDataSourceTable table = new DBDataSourceTable();
		table.addPropertyChangeListener(new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// For example, a data source named "Orders" and a new table value "CUSTOMERS" give
				// the title "Orders (CUSTOMERS)".
				if (evt.getPropertyName().equals("table_name_changed")) {
					updateDataSourceTitle(createDataSourceTitle(getDataSourceName(), (String)evt.getNewValue()));
				}
			}
		});
		return table;
	}
	
	@Override
	protected String createDataSourceTitle() {
		String title = super.createDataSourceTitle();
		if (this.getDataSource() instanceof DBDataSource) {
			final String dataSourceName = ((DBDataSource)this.getDataSource()).getSelectedDBTable();
			return createDataSourceTitle(title, dataSourceName);
		}
		return title;
	}
	
	private String createDataSourceTitle(String title, String dataSourceName) {
		// String concatenation turns a null table name into the text "null", giving a title such
		// as "Orders (null)".
		return title + " (" + dataSourceName + ")";
	}
	
	@Override
	public void saveDataSource(AbstractDataSource<? extends DBMappingTableColumn> dataSource) {
		// The superclass saves the common settings first, and then the table name is copied from
		// the table into the DBDataSource.
		super.saveDataSource(dataSource);
		if (dataSource instanceof DBDataSource) {
			((DBDataSource)dataSource).setSelectedDBTable(((DBDataSourceTable)this.getDataSourceTable()).getTableName());
		}
	}
	
	@Override
	public void setDataSource(AbstractDataSource<? extends DBMappingTableColumn> dataSource) {
		super.setDataSource(dataSource);
		// The table receives both the selected table name and the data source model, and only for
		// DBDataSource instances.
		if (dataSource instanceof DBDataSource) {
			final DBDataSource model = (DBDataSource) dataSource;
			((DBDataSourceTable)this.getDataSourceTable()).setTableName(model.getSelectedDBTable());
			((DBDataSourceTable)this.getDataSourceTable()).setDataSource(model);
		}
	}
}
