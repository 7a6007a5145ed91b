/*
 * Clears the escaped flag on the selected rows of the subclass's adapter table, mirroring the
 * escape action. It can be used only when every selected row is escaped, and it can run whenever
 * at least one row is selected, without the non-empty value check that the escape action makes.
 * perform resets the flags, fires one refresh and selects the same rows again.
 */
package com.velnonex.ibis.plugins.csv.ui.tables.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.csv.ui.tables.AdapterTable;
import com.velnonex.ibis.plugins.csv.ui.tables.AdapterTableModel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public abstract class UnEscapeRowAction extends AbstractToolsetAction {

    public UnEscapeRowAction() {
        super(BasePanel.getLangString("CVSXMLAdapterUnEscapeRow"));
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        AdapterTableModel model = getAdapterTableModel();

        int[] rows = getTable().getSelectedRows();
        for (int i = 0; i < rows.length; i++) {
            model.getRow(rows[i]).setEscaped(false);
        }
        // All flags are cleared before the single refresh, and the saved indices are selected
        // again afterwards.
        model.fireTableDataChanged();
        getTable().setSelectedRows(rows);
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            return getTable().getSelectedRowCount() > 0;
        }
        return false;
    }

    /**
     * Unlike the escape counterpart, an empty selection passes here and returns true; only
     * canPerform stops the action from running with nothing selected.
     */
    private boolean onlyEscapedRows(int[] rows) {
        AdapterTableModel model = getAdapterTableModel();
        for (int i = 0; i < rows.length; i++) {
            if (!model.getRow(rows[i]).isEscaped()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean canUseAction() {
        if (super.canUseAction()) {
            int[] rows = getTable().getSelectedRows();
            return onlyEscapedRows(rows);
        }
        return false;
    }

    private AdapterTableModel getAdapterTableModel() {
        return (AdapterTableModel) getTable().getBaseTableModel();
    }

    protected abstract AdapterTable getTable();
}
