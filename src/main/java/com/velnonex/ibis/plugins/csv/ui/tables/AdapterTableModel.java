/*
 * Holds the adapter table's rows in two columns: a read-only ID and an editable value. IDs are
 * one-based positions kept in step with the rows. Appending numbers the new row count + 1, and
 * inserting, deleting or editing renumbers the affected rows.
 */
package com.velnonex.ibis.plugins.csv.ui.tables;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;

public class AdapterTableModel extends AbstractBaseTableModel<AdapterTableRow> {

    public static final int COLUMN_ID = 0;
    public static final int COLUMN_VALUE = 1;

    public AdapterTableModel() {
        // The ID column gets a blank header, and the value column gets a localized title.
        super(new String[] { " ", BasePanel.getLangString("AdapterFields") });
    }

    @Override
    public void deleteRows(int[] rowsIndex) {
        super.deleteRows(rowsIndex);
        updateRowIDs();
    }

    @Override
    public void insertRow(int rowIndex, AdapterTableRow row) {
        super.insertRow(rowIndex, row);
        updateRowIDs();
    }

    /**
     * Rewrites every ID as index + 1 and fires an update for each ID cell. For example, after
     * deleting the first of three rows, the rows numbered 2 and 3 become 1 and 2.
     */
    protected void updateRowIDs() {
        for (int i = 0; i < getRowCount(); i++) {
            AdapterTableRow row = getRow(i);
            row.setID(String.valueOf(i + 1));
            fireTableCellUpdated(i, COLUMN_ID);
        }
    }

    @Override
    public int appendRow(AdapterTableRow row) {
        // The ID is set before adding, while getRowCount still excludes the new row.
        row.setID(String.valueOf(getRowCount() + 1));
        return super.appendRow(row);
    }

    @Override
    public Class<AdapterTableRow> getRowClass() {
        return AdapterTableRow.class;
    }

    @Override
    public Object getValueAt(AdapterTableRow row, int columnIndex) {
        switch (columnIndex) {
        case COLUMN_ID:
            return row.getID();
        case COLUMN_VALUE:
            return row.getValue();
        default:
            return "";
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // The ID column is derived from position, so only the value column accepts edits.
        if (columnIndex == COLUMN_ID) {
            return false;
        }
        return true;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        final AdapterTableRow row = getRow(rowIndex);
        // Each edit also resets the row's ID to its position. The value is stored through
        // String.valueOf, so a null input becomes the text "null".
        row.setID(String.valueOf(rowIndex + 1));
        row.setValue((String.valueOf(aValue)));
        fireTableCellUpdated(rowIndex, columnIndex);
    }

}
