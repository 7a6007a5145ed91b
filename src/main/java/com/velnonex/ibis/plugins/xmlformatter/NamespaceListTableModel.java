/*
 * Table model whose rows are mutable StringBuffer objects, built with one localized column header,
 * with every cell editable.
 */
package com.velnonex.ibis.plugins.xmlformatter;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;

public class NamespaceListTableModel extends AbstractBaseTableModel<StringBuffer> {

	public NamespaceListTableModel() {
		super(BasePanel.getLangString("XMLFormatterDialog.Table.ColumnHeader"));
	}
	
	@Override
	public Class<StringBuffer> getRowClass() {
		return StringBuffer.class;
	}

	@Override
	public Object getValueAt(StringBuffer row, int columnIndex) {
		return row;
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;
	}
	
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// Edits the row in place: the buffer is cleared and the value's string form appended, so a
		// null value becomes "null" and holders of the same buffer see the new text.
		StringBuffer row = this.getRow(rowIndex);
		if(row.length() > 0)
			row.delete(0, row.length());
		row.append(aValue);
	}
	
}
