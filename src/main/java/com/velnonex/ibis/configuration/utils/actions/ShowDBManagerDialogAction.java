/*
 * Action for system administrators only that builds the database manager MainDialog, sizes it,
 * positions it relative to its owner and shows it non-modally.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.db.MainDialog;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

/**
 * {@link AbstractToolsetAction} to display the database manager dialog
 */
public class ShowDBManagerDialogAction extends AbstractToolsetAction {

    private static final ImageIcon ICON = ImageServer.getInstance().getScaledImageIcon(Character.toString('\uf1c0'), 16, 16);
    private final Component parent;

    public ShowDBManagerDialogAction(Component parent) {
        super(BasePanel.getLangString("db.wizard.dialog.table.wizard.button"), ICON);
        this.parent = parent;
    }

    @Override
    public boolean canUseAction() {
        // On top of the base checks, the action also requires a system administrator.
        return super.canUseAction() && CurrentUser.isSystemAdministrator();
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        MainDialog dialog = new MainDialog(parent);
        // createDialog runs before pack, so packing sizes the dialog after its content has been
        // created.
        dialog.createDialog();
        dialog.pack();
        dialog.pack();
        // Non-modal is set before setVisible, so the call returns immediately and other windows
        // stay usable.
        dialog.setModal(false);
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
    }
}
