/*
 * Adds a clipboard check on top of the copy action it extends. canPerform passes only when the
 * copy action's own checks pass, the tree model names a data flavour, and the system clipboard
 * currently offers data of that flavour. Its accelerator is Ctrl+V and its action command is
 * paste.
 */
package com.velnonex.ibis.configuration.ui.tree.actions;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Pastes tree node(s)
 * with help of the system clipboard
 */
public abstract class PasteTreeNodesAction<T extends DefaultMutableTreeNode> extends CopyTreeNodesAction<T> {

    private static final long serialVersionUID = 1L;
    private final KeyStroke pasteKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK);
    private static final ImageIcon ICON =
        ImageServer.getInstance().getScaledImageIcon(IconConstants.CONTEXT_MENU_PASTE, 16,16);


    public PasteTreeNodesAction() {
        super(BasePanel.getLangString("Paste"), ImageServer.getInstance().getScaledImageIcon(IconConstants.CONTEXT_MENU_PASTE, 16, 16));
        setAcceleratorKey(pasteKeyStroke);
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            DataFlavor flavour = getBaseTree().getTreeModel().getDataFlavour();
            // Without a flavour from the model there is nothing to match against the clipboard, so
            // pasting stays disabled.
            if (flavour == null) {
                return false;
            }
            return getSystemClipboard().isDataFlavorAvailable(flavour);
        }
        return false;
    }

    @Override
    protected String getActionCommand() {
        return "paste";
    }

    private Clipboard getSystemClipboard() {
        // The clipboard is fetched from the default toolkit on every check rather than stored.
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }
}
