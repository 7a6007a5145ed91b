/*
 * Moves the single selected row of the given BaseTable one place down in its model, then keeps
 * that row selected, scrolls it into view and tells the table through tableRowMoved. canPerform
 * guards the move, so perform can rely on exactly one row being selected and that row not being
 * the last.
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

public class MoveRowDownAction extends AbstractToolsetAction {
    
    private final BaseTable baseTable;
    
    public MoveRowDownAction(final BaseTable baseTable) {
        super(new BaseTableResourceBundle().getLangString("MoveRowDown.Action.Title"), ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_ARROW_SOUTH));
        this.baseTable = baseTable;
        KeyStroke moveRowDownKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK);
        setAcceleratorKey(moveRowDownKeyStroke);
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            // The last row has nothing below it to swap with, so, for example, with 5 rows only
            // rows 0 to 3 can move down; a table with one row is rejected too.
            return baseTable.getRowCount() > 1 && baseTable.getSelectedRowCount() == 1 && 
                   baseTable.getSelectedRow() != baseTable.getRowCount() - 1;
        }
        return false;
    }

    @Override
    public void perform(final ActionEvent ev) throws VelnonexException {
        moveRow();
        rowMoved();
    }

    protected void moveRow() {
        // Ends any cell edit in progress before the model moves rows under it.
        baseTable.stopCellEditing();
        int selectedRow = baseTable.getSelectedRow();
        baseTable.getBaseTableModel().moveDown(selectedRow);
        // The selection follows the moved row: row 2 moved down becomes row 3, so index
        // selectedRow + 1 is selected and scrolled to.
        baseTable.getSelectionModel().setSelectionInterval(selectedRow + 1, selectedRow + 1);
        baseTable.scrollRectToVisible(baseTable.getCellRect(selectedRow + 1, 0, true));        
    }
    
    protected void rowMoved() {
        baseTable.tableRowMoved();
    }
}
