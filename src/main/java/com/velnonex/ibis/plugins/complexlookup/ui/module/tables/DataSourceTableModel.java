/*
 * Swing table model whose rows are DataSourceTableRow maps keyed by header name. Reads and writes
 * turn a column index into its header name and use it as the key. Every cell is editable.
 */
package com.velnonex.ibis.plugins.complexlookup.ui.module.tables;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;

import java.util.List;
import java.util.Vector;

/**
 * TableModel to edit source data
 *
 */

@SuppressWarnings("serial")
public class DataSourceTableModel extends AbstractBaseTableModel<DataSourceTableRow> {

	public DataSourceTableModel(String[] tableHeader) {
		super(tableHeader);		
	}
	
	/**
	 * Builds a new list from the header array on each call, so changing the list does not change
	 * the model's columns.
	 */
	public List<String> getColumnNames() {
		List<String> columnNameList = new Vector<String>(columnNames.length);
		for (String columnName : columnNames) {			
			columnNameList.add(columnName);
		}
		return columnNameList;
	}

	@Override
	public Class<DataSourceTableRow> getRowClass() {
		return DataSourceTableRow.class;
	}

	@Override
	public Object getValueAt(DataSourceTableRow row, int columnIndex) {
		return row.getValue(getColumnName(columnIndex));
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		DataSourceTableRow row = getRow(rowIndex);
		// Values are cast to String; the row ignores an unset column name, so such an edit is
		// dropped but still fires the update event.
		row.setValue(getColumnName(columnIndex), (String) value);
		fireTableCellUpdated(rowIndex, columnIndex);   
	}  

}
