/*
 * Supplies the four table columns: input flag, output flag, column name and data type. Reads and
 * writes on the two flag columns go to the row's flag setters.
 */
package com.velnonex.ibis.plugins.lookup.ui.module.dialogs.propertiestable;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;
import com.velnonex.ibis.plugins.lookup.IBISLookupClient;

public class DBDataSourcePropertiesTableModel extends AbstractBaseTableModel<DBDataSourcePropertiesTableRow> {

	/**
	 * These indices must follow the order of the header strings in the constructor, and the table
	 * fixes the width of columns 0 and 1.
	 */
	public final static int COLUMN_IN = 0;
	public final static int COLUMN_OUT = 1;
	public final static int COLUMN_NAME = 2;
	public final static int COLUMN_DATATYPE = 3;
	
	public DBDataSourcePropertiesTableModel() {
		super(new String[] {
				IBISLookupClient.getLangString("DataSourceTableModel.Column.Input"),
				IBISLookupClient.getLangString("DataSourceTableModel.Column.Output"),
				IBISComplexLookupClient.getLangString("DBDatasourcePropertiesTableModel.Column.ColumnName"),
				IBISComplexLookupClient.getLangString("DBDatasourcePropertiesTableModel.Column.DataType")
		});
	}

	@Override
	public Class<DBDataSourcePropertiesTableRow> getRowClass() {
		return DBDataSourcePropertiesTableRow.class;
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		// Reporting Boolean lets the standard Swing table render and edit these cells as
		// checkboxes.
		case COLUMN_IN:
		case COLUMN_OUT:
			return Boolean.class;
		default:
			return super.getColumnClass(columnIndex);
		}
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		switch (columnIndex) {
		// Flag cells are always editable. Every other column defers to the base model's rule.
		case COLUMN_IN:
		case COLUMN_OUT:
			return true;
		default:
			return super.isCellEditable(rowIndex, columnIndex);
		}
	}
	
	@Override
	public Object getValueAt(DBDataSourcePropertiesTableRow row, int columnIndex) {
		switch (columnIndex) {
		case COLUMN_IN:
			return row.isColumnIn();
		case COLUMN_OUT:
			return row.isColumnOut();
		case DBDataSourcePropertiesTableModel.COLUMN_NAME:
			return row.getColumnName();
		case DBDataSourcePropertiesTableModel.COLUMN_DATATYPE:
			return row.getColumnType();
		default:
			return "";
		}
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		DBDataSourcePropertiesTableRow row = getRow(rowIndex);
		
		switch (columnIndex) {
		case COLUMN_IN:
			// Passes through the row setter, so checking one flag can clear the other flag and
			// change useRow.
			row.setIsColumnIn((Boolean)value);
			break;
		case COLUMN_OUT:
			row.setIsColumnOut((Boolean)value);
			break;
		case DBDataSourcePropertiesTableModel.COLUMN_NAME:
			row.setColumnName((String)value);
			break;
		case DBDataSourcePropertiesTableModel.COLUMN_DATATYPE:
			row.setColumnType((String)value);
			break;
		default:
			break;
		}
		// Only the edited cell is announced here, and the table's listener repaints the rest of
		// the table.
		fireTableCellUpdated(rowIndex, columnIndex);
	}
}
