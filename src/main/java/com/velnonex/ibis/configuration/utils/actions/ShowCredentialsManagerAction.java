/*
 * Opens the credentials manager through UseMasterPasswordDialog.openNonModalDialog, bound to F8.
 * The owner is chosen when the action runs: the component given to the constructor, or otherwise
 * the component that holds keyboard focus.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.passwordmanager.UseMasterPasswordDialog;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * {@link AbstractToolsetAction} to display {@link UseMasterPasswordDialog} for display and edit of credentials.
 */
public class ShowCredentialsManagerAction extends AbstractToolsetAction {

    private static final ImageIcon ICON = ImageServer.getInstance().getScaledImageIcon(Character.toString('\uf084'), 16, 16);
    private final Component parent;

    /**
     * Without a fixed parent, each run takes its owner from whatever has focus at that moment.
     */
    public ShowCredentialsManagerAction() {
        this(null);
    }

    public ShowCredentialsManagerAction(Component parent) {
        super(BasePanel.getLangString("Alias.CredentialsManager", ICON));
        // The key is F8 with no modifier keys.
        KeyStroke appendRowKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0);
        setAcceleratorKey(appendRowKeyStroke);
        this.parent = parent;
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        // The parent is looked up when the action runs, not when it is built, so the no-argument
        // instance follows whichever window has focus at that time.
        UseMasterPasswordDialog.openNonModalDialog(getParent(), false, "CredentialManager");
    }

    private Component getParent() {
        if(parent != null) {
            return parent;
        }
        // This returns null when nothing in this application has focus.
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    }
}
