/*
 * Pastes entries from the system clipboard into the list. perform checks that the clipboard offers
 * the list model's data flavour, reads the transfer data and passes its additional data to
 * pasteAdditionalData. Only after that does it append the entries to the end of the model. If the
 * flavour is unsupported or reading fails, an error with a stack trace is shown and nothing is
 * appended.
 */
package com.velnonex.ibis.configuration.ui.list.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.list.AbstractBaseList;
import com.velnonex.ibis.configuration.ui.list.BaseListEntryTransferable;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * <p>
 * Paste list entries
 * </p>
 *
 */
public abstract class PasteListEntriesAction<T> extends AbstractToolsetAction {    
    
    private static final ImageIcon ICON = ImageServer.getInstance()
                                            .getScaledImageIcon("16x16/colored/context-menu_mini-paste_16.png", 16, 16);

    public PasteListEntriesAction() {
        super(BasePanel.getLangString("Paste"), ICON);
        setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK));
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        if (isEnabled() && canPaste()) {
            Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // If the flavour is missing, the paste quietly does nothing.
            if (systemClipboard.isDataFlavorAvailable(getBaseList().getListModel().getDataFlavour())) {
                // Passes null as the requestor when reading the contents.
                Transferable systemClipboardTransferable = systemClipboard.getContents(null);
                try {
                    // The cast relies on the model's flavour giving a TransferData.
                    BaseListEntryTransferable.TransferData transferData = (BaseListEntryTransferable.TransferData) systemClipboardTransferable.getTransferData(getBaseList()
                            .getListModel()
                            .getDataFlavour());
                    // Runs before appendEntries, so a subclass can apply the extra data before the
                    // new entries show up.
                    pasteAdditionalData(transferData.getAdditionalData());
                    // The entries are appended at the end, not at the current selection.
                    getBaseList().getListModel().appendEntries(transferData.getEntries());
                } catch (UnsupportedFlavorException ex) {
                    IBISMessage.getInstance().showErrorStackTrace(ex);
                } catch (IOException ex) {
                    IBISMessage.getInstance().showErrorStackTrace(ex);
                }
            }
        }
    }

    public abstract AbstractBaseList<T> getBaseList();

    public boolean canPaste() {
        // A missing list disables pasting, and so does a list that reports no clipboard content.
        return getBaseList() != null && getBaseList().isClipboardContentAvailable();
    }

    public void pasteAdditionalData(Object additionalData) {
    }
}
