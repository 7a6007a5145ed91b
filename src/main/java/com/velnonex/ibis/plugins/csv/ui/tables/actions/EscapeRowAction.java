/*
 * Marks the selected rows of an adapter table as escaped, working on the model behind the table
 * that the subclass returns from getTable. The action can be used only when every selected row is
 * still unescaped, and it can run only when every selected row has a non-empty value. perform then
 * sets the flag on each row, refreshes the model once and selects the same rows again.
 */
package com.velnonex.ibis.plugins.csv.ui.tables.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.csv.ui.tables.AdapterTable;
import com.velnonex.ibis.plugins.csv.ui.tables.AdapterTableModel;
import com.velnonex.ibis.plugins.csv.ui.tables.AdapterTableRow;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import org.apache.commons.lang3.StringUtils;

public abstract class EscapeRowAction extends AbstractToolsetAction {

    public EscapeRowAction() {
        super(BasePanel.getLangString("CVSXMLAdapterEscapeRow"));
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        AdapterTableModel model = getAdapterTableModel();

        int[] rows = getTable().getSelectedRows();
        for (int i = 0; i < rows.length; i++) {
            model.getRow(rows[i]).setEscaped(true);
        }
        // One full refresh runs after all flags are set, and then the row indices captured
        // beforehand are selected again, so the user keeps the same selection.
        model.fireTableDataChanged();
        getTable().setSelectedRows(rows);
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            int[] rows = getTable().getSelectedRows();
            return containsContent(rows);
        }
        return false;
    }

    /**
     * Returns false for an empty selection, and returns false as soon as any selected row has a
     * null or empty value, since StringUtils.isEmpty treats both alike.
     */
    private boolean containsContent(int[] rows) {
        if (rows.length == 0) {
            return false;
        }
        AdapterTableModel model = getAdapterTableModel();
        for (int i = 0; i < rows.length; i++) {
            AdapterTableRow row = model.getRow(rows[i]);
            if (StringUtils.isEmpty(row.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false for an empty selection or as soon as any selected row is already escaped, so a
     * selection that mixes escaped and unescaped rows disables the action.
     */
    private boolean onlyUnEscapedRows(int[] rows) {
        if (rows.length == 0) {
            return false;
        }
        AdapterTableModel model = getAdapterTableModel();
        for (int i = 0; i < rows.length; i++) {
            if (model.getRow(rows[i]).isEscaped()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean canUseAction() {
        if (super.canUseAction()) {
            int[] rows = getTable().getSelectedRows();
            return onlyUnEscapedRows(rows);
        }
        return false;
    }

    private AdapterTableModel getAdapterTableModel() {
        return (AdapterTableModel) getTable().getBaseTableModel();
    }

    protected abstract AdapterTable getTable();
}
