/*
 * Moves the single selected list entry one row up. perform runs only when canMoveUp holds: more
 * than one entry, exactly one selected, and that entry not at row 0. moveUp shifts the entry in
 * the model, moves the selection with it and scrolls it into view. It then calls the entryMovedUp
 * hook.
 */
package com.velnonex.ibis.configuration.ui.list.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public abstract class MoveListEntriesUpAction<T> extends AbstractToolsetAction {
   
    private static final ImageIcon ICON = ImageServer.getInstance().getScaledImageIcon(IconConstants.CONTEXT_MENU_ARROW_NORTH, 16, 16);
    
    public MoveListEntriesUpAction() {
        super(BasePanel.getLangString("ConstraintsDiagram.action.moveRowUp"), ICON);
        // Alt plus the up arrow triggers the move.
        setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK));
   }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {

        // Move up entries in selected list
        if (isEnabled() && canMoveUp()) {
            int idx[] = getBaseList().getSelectedIndices();
            moveUp(idx);
        }
    }

    protected void moveUp(int[] idx) {
        // Only the first index is used; canMoveUp ensures there is just one.
        int selectedEntry = idx[0];
        // Checks the bound again so a direct moveUp call on row 0 does nothing.
        if (selectedEntry > 0) {
            getBaseList().getListModel().moveUp(selectedEntry);
            // Example: with row 2 selected, the entry moves to row 1 and the selection follows it
            // to row 1.
            getBaseList().getSelectionModel().setSelectionInterval(selectedEntry - 1, selectedEntry - 1);
            // The rectangle covers both swapped rows so the moved entry stays in view.
            getBaseList().scrollRectToVisible(getBaseList().getCellBounds(selectedEntry - 1, selectedEntry));
            entryMovedUp();
        }
    }

    public boolean canMoveUp() {
        return getBaseList().getEntryCount() > 1
                                && getBaseList().getSelectedEntryCount() == 1
                                && getBaseList().getSelectedIndex() != 0;
    }

    public abstract AbstractBaseList<T> getBaseList();

    protected void entryMovedUp() {
    }
}
