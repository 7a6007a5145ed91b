/*
 * Shows SystemConnection rows in a table that builds its own model and adds a row sorter over that
 * model.
 */
package com.velnonex.ibis.configuration.user;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;

import javax.swing.table.TableRowSorter;

public class SystemConnectionsTable extends BaseTable
{
    public SystemConnectionsTable()
    {
        super(false, false);
        SystemConnectionsTableModel tableModel = new SystemConnectionsTableModel();
        setBaseTableModel(tableModel);
        // The sorter wraps the same model instance that was just set, so sorting reorders the view
        // only.
        setRowSorter(new TableRowSorter<>(tableModel));
    }

    @Override
    public AppendRowsAction getAppendRowAction()
    {
        // Returning null from all three action getters gives this table no append, edit or delete
        // action.
        return null;
    }

    @Override
    public EditRowAction<?> getEditSelectedRowAction()
    {
        return null;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction()
    {
        return null;
    }
}
