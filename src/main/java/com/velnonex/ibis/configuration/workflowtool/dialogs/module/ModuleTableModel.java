/*
 * Table model with three columns for each module entry: a tick box under a title the caller
 * supplies, then the module name and type under localized titles. Only the tick-box column is made
 * editable here. Edits to it write back into the entry's selection flag, and the other columns
 * fall through to AbstractBaseTableModel.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.module;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;

public class ModuleTableModel extends AbstractBaseTableModel<ModuleTableEntry> {

    /**
     * Column indices follow the order of the titles passed to the super constructor below.
     */
    static final int COLUMN_SELECTION = 0;

    private static final int COLUMN_NAME = 1;

    private static final int COLUMN_TYPE = 2;

    public ModuleTableModel(String selectedColumName) {
        super(new String[] { selectedColumName,
                BasePanel.getLangString("DiagramTable.ColumnTitle.DiagramName"),
                BasePanel.getLangString("DiagramTable.ColumnTitle.DiagramType") });
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Reporting Boolean makes a JTable render and edit this column as a check box rather than
        // as text.
        if (column == COLUMN_SELECTION) {

            return Boolean.class;
        } else {
            return super.getColumnClass(column);
        }
    }

    @Override
    public Class<ModuleTableEntry> getRowClass() {
        return null;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        if (columnIndex == COLUMN_SELECTION) {
            return true;
        } else {
            return super.isCellEditable(rowIndex, columnIndex);
        }
    }

    @Override
    public Object getValueAt(ModuleTableEntry row, int columnIndex) {
        // Any index other than 0, 1 or 2 yields an empty string.
        switch (columnIndex) {
            case COLUMN_SELECTION:
                return row.isSelected();
            case COLUMN_NAME:
                return row.getModuleName();
            case COLUMN_TYPE:
                return row.getType();
            default:
                return "";
        }
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        ModuleTableEntry row = getRow(rowIndex);
        switch (columnIndex) {
            case COLUMN_SELECTION:
                // A Boolean column's editor hands back a Boolean, so the cast holds for edits made
                // in the table. A null value is stored as given.
                row.setSelected((Boolean) aValue);
                break;
            default:
                super.setValueAt(aValue, rowIndex, columnIndex);
                break;
        }
    }

}
