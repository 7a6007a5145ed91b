/*
 * Table model over WebApplicationTitleTableRow objects with two untitled columns. Column 0 is the
 * row's key, and every other column index maps to its value.
 */
package com.velnonex.ibis.plugins.webapplication.ui.module;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;

public class WebApplicationTitleTableModel extends AbstractBaseTableModel<WebApplicationTitleTableRow>{

    private static final int ROW_KEY = 0;
    
    public WebApplicationTitleTableModel() {
        // Two empty strings give two columns with blank headers.
        super(new String[] {"", ""});
    }

    @Override
    public Object getValueAt(WebApplicationTitleTableRow row,
            int columnIndex) {
        // Any column index other than 0 returns the value, not only index 1.
        switch(columnIndex) {
            case ROW_KEY:
                return row.getKey();
            default:
                return row.getValue();
        }
    }

    @Override
    public Class<WebApplicationTitleTableRow> getRowClass() {
        return WebApplicationTitleTableRow.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Every cell of every row is editable.
        return true;
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        // Values are stored as strings via String.valueOf: setValueAt(42, 0, 1) sets the value of
        // row 0 to "42", and a null becomes the text "null".
        WebApplicationTitleTableRow row = getRow(rowIndex);
        switch(columnIndex) {
            case ROW_KEY:
                row.setKey(String.valueOf(value));
                break;
            default:
                row.setValue(String.valueOf(value));
        }
    }

}
