/*
 * Cut works like copy followed by delete. The selected entries are wrapped in a transferable from
 * the list model and put on the system clipboard. They are then removed from the model, and
 * entriesCut is called last as a hook for subclasses. Extra data can be attached through
 * getAdditionalData.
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
 * Cut list entries
 * </p>
 *
 */
public abstract class CutListEntriesAction<T> extends AbstractToolsetAction {
    
    private static final ImageIcon ICON = ImageServer.getInstance()
                                            .getImageIcon("16x16/colored/context-menu_mini-cut_16.png");

    public CutListEntriesAction() {
        super(BasePanel.getLangString("Cut"), ICON);
        setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_DOWN_MASK));
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {

        if (isEnabled() && canCut()) {
            int[] selectedRIndices = getBaseList().getSelectedIndices();

            // canCut returns true by default, so an empty selection has to be caught here.
            if (selectedRIndices.length == 0) {
                return;
            }

            Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

            // The transferable is built before the entries are deleted, while the indices still
            // point at them.
            BaseListEntryTransferable<?> transferable = getBaseList().getListModel().getTransferable(selectedRIndices,
                                                                            getAdditionalData(selectedRIndices));

            systemClipboard.setContents(transferable, transferable);
            // Deletion happens only after the clipboard holds the data, so a cut never loses
            // entries before they are copied.
            getBaseList().getListModel().deleteEntries(selectedRIndices);
            entriesCut();
        }
    }

    public abstract AbstractBaseList<T> getBaseList();

    /**
     *
     * @return true if the selected entries may be cut
     */
    public boolean canCut() {
        return true;
    }

    /**
     * Hook that runs after the entries have left the model; the default does nothing.
     */
    protected void entriesCut() {
    }

    protected Object getAdditionalData(int[] selectedRows) {
        return null;
    }
}
