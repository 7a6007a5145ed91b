/*
 * Abstract table action that acts on exactly one selected row. canPerform enables it only for a
 * single selection, and perform fetches that row from the table's base model, casts it to T and
 * hands it to showRow. Subclasses supply the table through getTable and the display logic through
 * showRow.
 */
package com.velnonex.ibis.configuration.repository.content.views.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

public abstract class ViewRowAction<T> extends AbstractToolsetAction {

    public ViewRowAction() {
        this(BasePanel.getLangString("View") + "...");
    }

    public ViewRowAction(String text) {
        this(text, ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_EDIT));
    }

    public ViewRowAction(String text, ImageIcon icon) {
        super(text, icon);
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            // Requiring exactly one selected row ensures that getSelectedRow in perform refers to
            // that one row and is not -1.
            return getTable().getSelectedRowCount() == 1;
        }
        return false;
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        // The table's selected index is passed to the model unchanged, and the generic cast is
        // unchecked, so a row of the wrong type would only fail where showRow uses it as T.
        T row = (T) getTable().getBaseTableModel().getRow(getTable().getSelectedRow());
        showRow(row);
    }

    protected abstract void showRow(T row);

    public abstract BaseTable getTable();
}
