/*
 * Copies the selected list entries to the system clipboard. perform reads the selected indices,
 * and copyEntries asks the list model to build a transferable for them. A subclass can attach
 * extra data through getCopyActionAdditionalData. The transferable is also passed as the clipboard
 * owner.
 */
package com.velnonex.ibis.configuration.ui.list.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.list.BaseListEntryTransferable;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * <p>
 * Copy list entries to the clipboard
 * </p>
 *
 */
public abstract class CopyListEntriesAction<T> extends AbstractToolsetAction {
    
    /**
     * Loaded once when the class is initialized and shared by every instance.
     */
    private static final ImageIcon ICON = ImageServer.getInstance()
                                            .getScaledImageIcon("16x16/colored/context-menu_mini-copy_16.png", 16, 16);

    public CopyListEntriesAction() {
        super(BasePanel.getLangString("Copy"), ICON);
        setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK));
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        if (isEnabled() && canCopy()) {
            // Here canCopy has already ensured that this array is non-empty.
            int idx[] = getBaseList().getSelectedIndices();
            copyEntries(idx);
        }

    }

    public abstract AbstractBaseList<T> getBaseList();

    public boolean canCopy() {
        // An empty selection disables copying, so an empty transferable is never built.
        return getBaseList().getSelectedIndices().length > 0;
    }

    protected void copyEntries(int[] idx) {
        Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Index array and additional data are handed to the model together; the default additional
        // data is null.
        BaseListEntryTransferable<?> transferable = getBaseList().getListModel().getTransferable(idx, getCopyActionAdditionalData(idx));
        systemClipboard.setContents(transferable, transferable);
    }

    /**
     * Override to add data for the transferable; the selected indices are passed in.
     */
    public Object getCopyActionAdditionalData(int[] selectedEntries) {
        return null;
    }
}
