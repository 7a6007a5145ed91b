/*
 * Swing table for the module list dialog, backed by a ModuleTableModel whose first column holds
 * the tick boxes. It narrows that column and overrides BaseTable's append, delete and edit row
 * actions to return null.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.module;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;

public class ModuleTable extends BaseTable {

    public ModuleTable(String tableColumnSelectionName) {
        super(false, false);
        setModel(new ModuleTableModel(tableColumnSelectionName));
        // Column 0 is the selection column. Its width stays between 40 and 100 pixels, starting at
        // 70, so the name and type columns get the rest.
        getColumnModel().getColumn(0).setMinWidth(40);
        getColumnModel().getColumn(0).setPreferredWidth(70);
        getColumnModel().getColumn(0).setMaxWidth(100);
    }

    @Override
    public AppendRowsAction getAppendRowAction() {
        return null;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        return null;
    }

    @Override
    public EditRowAction<?> getEditSelectedRowAction() {
        return null;
    }

}
