/*
 * Moves the single selected row of the given BaseTable one place up in its model, keeps it
 * selected and visible, and then calls tableRowMoved on the table. canPerform allows this only for
 * exactly one selected row that is not the first.
 */
package com.velnonex.ibis.configuration.ui.table.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.BaseTableResourceBundle;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * 
 * Action for moving a row up
 * 
 */
public class MoveRowUpAction extends AbstractToolsetAction {

    private final BaseTable baseTable;

    public MoveRowUpAction(final BaseTable baseTable) {
        super(new BaseTableResourceBundle().getLangString("MoveRowUp.Action.Title"), ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_NORTH));
        this.baseTable = baseTable;
        KeyStroke moveRowUpKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK);
        setAcceleratorKey(moveRowUpKeyStroke);
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            // Row 0 has nothing above it, so with 3 rows only rows 1 and 2 can move up.
            return baseTable.getRowCount() > 1 && baseTable.getSelectedRowCount() == 1 &&  baseTable.getSelectedRow() != 0;
        }
        return false;
    }

    @Override
    public void perform(final ActionEvent ev) throws VelnonexException {
        moveRow();
        rowMoved();
    }

    protected void moveRow() {
        // Any running cell edit is ended before rows are reordered.
        baseTable.stopCellEditing();
        int selectedRow = baseTable.getSelectedRow();
        baseTable.getBaseTableModel().moveUp(selectedRow);
        // Row 2 moved up becomes row 1, so selectedRow - 1 is the index that is selected and
        // scrolled to.
        baseTable.getSelectionModel().setSelectionInterval(selectedRow-1, selectedRow-1);
        baseTable.scrollRectToVisible(baseTable.getCellRect(selectedRow-1, 0, true));
    }
    
    /**
     * Subclasses may override moveRow or rowMoved to change either step on its own.
     */
    protected void rowMoved() {
        baseTable.tableRowMoved();
    }
    
}
