/*
 * Maps each DBDatasourcePropertiesTableRow onto three columns: a Boolean use flag at index 0, the
 * column name and the data type. Only the use flag is editable, so rows change through setValueAt
 * from the checkbox or through setAllRowsChecked, which updates every row and fires a single
 * update event.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.propertiestables;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;

import java.util.List;

/**
 * Table Model without options to create or edit rows (fixed amount)
 */
public class DBDatasourcePropertiesTableModel extends AbstractBaseTableModel<DBDatasourcePropertiesTableRow> {

	// Column indexes
	private static final int COLUMN_USEROW = 0;
	private static final int COLUMN_NAME = 1;
	private static final int COLUMN_DATATYPE = 2;

	/**
	 * Creates a table with # (True/False) per default, Columname and Type
	 */
	public DBDatasourcePropertiesTableModel() {
		this(new String[] { "#", 
				IBISComplexLookupClient.getLangString("DBDatasourcePropertiesTableModel.Column.ColumnName"), 
				IBISComplexLookupClient.getLangString("DBDatasourcePropertiesTableModel.Column.DataType")});
	}
	
	/**
	 * Constructor setting the header of the Table
	 * @param tableHeader
	 */
	public DBDatasourcePropertiesTableModel(String[] tableHeader) {
		super(tableHeader);
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
			case COLUMN_USEROW:
				// The Boolean class makes Swing render and edit column 0 as a checkbox.
				return Boolean.class;
			default:
				return String.class;
		}
	}

	@Override
	public Class<DBDatasourcePropertiesTableRow> getRowClass() {
		return DBDatasourcePropertiesTableRow.class;
	}

	@Override
	public Object getValueAt(DBDatasourcePropertiesTableRow row, int columnIndex) {
		switch (columnIndex) {
			case COLUMN_USEROW:
				return row.isUseRow();
			case COLUMN_NAME:
				return row.getColumnName();
			case COLUMN_DATATYPE:
				return row.getColumnType();
			default:
				// Unknown column indexes show an empty string.
				return "";
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return columnIndex == COLUMN_USEROW; 
	}
	
	public void setAllRowsChecked(boolean checked) {
		List<DBDatasourcePropertiesTableRow> rowList = getRows();
		// Returns early on an empty list, since 0 to size - 1 would give the invalid range 0 to
		// -1.
		if (rowList.isEmpty()) return;
		
		for (DBDatasourcePropertiesTableRow row : rowList) {
			row.setUseRow(checked);
		}
		
		// One event over the whole range, for example rows 0 to 4 for five rows, repaints all
		// checkboxes at once.
		fireTableRowsUpdated(0, rowList.size() - 1);
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		DBDatasourcePropertiesTableRow row = getRow(rowIndex);
		switch (columnIndex) {
			case COLUMN_USEROW:
				row.setUseRow((Boolean) value);
				break;
			case COLUMN_NAME:
				row.setColumnName((String) value);
				break;
			case COLUMN_DATATYPE:
				row.setColumnType((String) value);
				break;
		}
	}
}
