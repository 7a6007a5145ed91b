/*
 * Moves the single selected list entry one row down. perform runs only when canMoveDown holds:
 * more than one entry, exactly one selected, and that entry not last. moveDown shifts the entry in
 * the model, moves the selection with it and scrolls it into view. It then calls the
 * entryMovedDown hook.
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

/**
 * Subclasses supply the list and may override moveDown or the hook.
 */
public abstract class MoveListEntriesDownAction<T> extends AbstractToolsetAction {
    
    private static final ImageIcon ICON = ImageServer.getInstance().getScaledImageIcon(IconConstants.CONTEXT_MENU_ARROW_SOUTH, 16, 16);

    public MoveListEntriesDownAction() {
        super(BasePanel.getLangString("ConstraintsDiagram.action.moveRowDown"), ICON);
        // Alt plus the down arrow triggers the move.
        setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK));
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {

        // Move down entries in selected list
        if (isEnabled() && canMoveDown()) {
            int idx[] = getBaseList().getSelectedIndices();
            moveDown(idx);
        }
    }

    protected void moveDown(int[] idx) {
        // Only the first index is used; canMoveDown ensures there is just one.
        int selectedEntry = idx[0];
        // Checks the bound again so a direct moveDown call on the last row does nothing.
        if ( selectedEntry < getBaseList().getListModel().getSize() - 1) {
            getBaseList().getListModel().moveDown(selectedEntry);
            // Example: with row 1 selected in 4 entries, the entry moves to row 2, and the
            // selection follows it to row 2.
            getBaseList().getSelectionModel().setSelectionInterval(selectedEntry + 1, selectedEntry + 1);
            // The rectangle covers both swapped rows, the old one and the new one.
            getBaseList().scrollRectToVisible(getBaseList().getCellBounds(selectedEntry + 1, selectedEntry));
            entryMovedDown();
        }
    }
	
    /**
     * Selected index equal to count - 1 means the entry is already at the bottom.
     */
    public boolean canMoveDown() {
        return getBaseList().getEntryCount() > 1
                                && getBaseList().getSelectedEntryCount() == 1
                                && getBaseList().getSelectedIndex() != getBaseList().getEntryCount() - 1;
    }

    public abstract AbstractBaseList<T> getBaseList();

    protected void entryMovedDown() {
    }
}
