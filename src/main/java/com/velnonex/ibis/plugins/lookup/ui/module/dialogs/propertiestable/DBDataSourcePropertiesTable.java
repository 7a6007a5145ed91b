/*
 * Builds the column table on the in/out model and revalidates and repaints it on every model
 * change.
 */
package com.velnonex.ibis.plugins.lookup.ui.module.dialogs.propertiestable;

import com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.propertiestables.DBDatasourcePropertiesTable;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class DBDataSourcePropertiesTable extends DBDatasourcePropertiesTable {

	public DBDataSourcePropertiesTable() {
		
		DBDataSourcePropertiesTableModel model = new DBDataSourcePropertiesTableModel();
		setModel(model);
		model.addTableModelListener(new TableModelListener() {

			@Override
			public void tableChanged(TableModelEvent e) {
				// A row flag setter can clear the other flag of the same row, while the model
				// fires an update only for the edited cell, so the whole table is repainted.
				revalidate();
				repaint();
			}
		});
		
		// define fixed size of in/out columns
		getColumnModel().getColumn(0).setMaxWidth(50);
		getColumnModel().getColumn(1).setMaxWidth(50);

	}
		
}
