/*
 * Shows portal capability data as a read-only grid of one row and three columns, with no append,
 * delete, edit or search actions.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.table.actions.SearchRowsAction;

import javax.swing.table.TableModel;

public class PortletCapabilitiesTable extends BaseTable {

    @Override
    public int getColumnCount() {
        // The table is fixed at three columns and one row, whatever the model holds, which matches
        // the vendor, version and url columns of PortletCapabilitiesTableModel.
        return 3;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    public PortletCapabilitiesTable(TableModel tableModel) {
        super(false, false, false);

        setModel(tableModel);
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
    public EditRowAction getEditSelectedRowAction() {
        return null;
    }

    @Override
    public SearchRowsAction getSearchRowsAction() {
        return null;
    }

    @Override
    public String getComponentName() {
        return "PortletCapabilities";
    }
}
