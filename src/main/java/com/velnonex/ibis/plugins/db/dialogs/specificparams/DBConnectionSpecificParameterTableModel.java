/*
 * Exposes each parameter row as two columns, name and value, with headers taken from language
 * strings. Reads and writes map the column index to the row's name or value, and every cell is
 * editable.
 */
package com.velnonex.ibis.plugins.db.dialogs.specificparams;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;

public class DBConnectionSpecificParameterTableModel extends AbstractBaseTableModel<DBConnectionSpecificParameterTableRow> {
	
    public static final int COLUMN_NAME = 0;
    public static final int COLUMN_VALUE = 1;
    
    
	public DBConnectionSpecificParameterTableModel() {
		super(new String[] { BasePanel.getLangString("PropertyName"), BasePanel.getLangString("PropertyValue") });
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// The name column is editable as well; duplicate names are guarded by the table's
		// editingStopped, not here.
		return true;
	}

	@Override
	public Class<DBConnectionSpecificParameterTableRow> getRowClass() {
		return DBConnectionSpecificParameterTableRow.class;
	}

	public Object getValueAt(DBConnectionSpecificParameterTableRow row, int columnIndex) {
		 switch (columnIndex) {
         case COLUMN_NAME: return row.getName();
         case COLUMN_VALUE: return row.getValue();
       
         // Any column index other than 0 or 1 reads as an empty string.
         default: return "";
     }
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		DBConnectionSpecificParameterTableRow row = getRow(rowIndex);
		switch (columnIndex) {
        // The value is cast to String and written into the row object in place.
        case COLUMN_NAME: row.setName((String) aValue);
        	break;
        case COLUMN_VALUE: row.setValue((String)aValue);
        	break;
        // Writes to unknown column indices are ignored.
        default: break;
		}

	}

}
