/*
 * Supplies the two read-only columns of the plugin table, both typed as String: an unnamed column
 * 0 left empty for the check icon, and column 1 with the entry name.
 */
package com.velnonex.ibis.configuration.utils.plugin;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;

public class PluginTableModel extends AbstractBaseTableModel<PluginJarTableEntry> {

    private static final int COLUMN_INDEX = 0;
    private static final int COLUMN_NAME = 1;

    public PluginTableModel() {
        // Column 0's header is blank; column 1 uses the localized name header.
        super(new String[] { "", BasePanel.getLangString("PluginJarUpdateTable.Header.Name") });
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class; // Only String values needed yet
    }

    @Override
    public Class<PluginJarTableEntry> getRowClass() {
        return PluginJarTableEntry.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false; // each cell is not editable
    }

    @Override
    public Object getValueAt(PluginJarTableEntry entry, int columnIndex) {
        switch (columnIndex) {
        case COLUMN_INDEX:
            return ""; // index always empty
        case COLUMN_NAME:
            // A null entry and any column beyond 1 yield an empty string rather than null.
            if (entry == null) {
                return "";
            }

            return entry.getName();
        default:
            return "";
        }
    }

}
