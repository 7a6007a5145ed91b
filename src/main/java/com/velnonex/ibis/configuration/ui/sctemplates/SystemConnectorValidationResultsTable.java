/*
 * Wraps the validation results model in a BaseTable that offers no append, edit or delete-rows
 * actions; each of these getters returns null, so those actions are not available on this table.
 */
package com.velnonex.ibis.configuration.ui.sctemplates;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;

@SuppressWarnings("serial")
public class SystemConnectorValidationResultsTable extends BaseTable {

    /**
     * Package-private, so only code in this package, such as the results dialog, can build one.
     */
    SystemConnectorValidationResultsTable(SystemConnectorValidationResultsTableModel scTableModel) {

        setModel(scTableModel);
    }

    @Override
    public AppendRowsAction getAppendRowAction() {
        return null;
    }

    @Override
    public EditRowAction<?> getEditSelectedRowAction() {
        return null;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        return null;
    }

}
