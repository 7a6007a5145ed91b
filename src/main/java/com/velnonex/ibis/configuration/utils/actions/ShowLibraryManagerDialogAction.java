/*
 * Toolset action that builds a new non-modal library manager dialog each time it runs, owned by
 * the component given at construction. It is offered only to system administrators.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.imports.library.LibraryManagerDialog;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * Action for opening the library manager window.
 */
public class ShowLibraryManagerDialogAction extends AbstractToolsetAction {

    private final Component parent;

    public ShowLibraryManagerDialogAction(Component parent) {
        super(BasePanel.getLangString("LibraryManager"));
        this.parent = parent;
    }

    @Override
    public boolean canUseAction() {
        // Both the inherited check and the system administrator check must pass, so either one
        // alone is enough to block the action.
        return super.canUseAction() && CurrentUser.isSystemAdministrator();
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        // A fresh dialog is created on every call; it is sized, made non-modal and positioned
        // before it becomes visible.
        LibraryManagerDialog dialog = new LibraryManagerDialog(parent);
        dialog.pack();
        dialog.pack();
        dialog.setModal(false);
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
    }

}
