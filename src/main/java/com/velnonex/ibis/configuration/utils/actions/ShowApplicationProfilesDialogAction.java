/*
 * Opens the application profiles dialog non-modally over the given parent. The action is usable
 * only when the base checks pass and ApplicationProfilePanel.canAdd() allows it.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.configuration.profiles.application.ApplicationProfilePanel;
import com.velnonex.ibis.configuration.profiles.application.dialogs.ApplicationProfilesDialog;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * {@link AbstractToolsetAction} to display {@link ApplicationProfilesDialog}
 */
public class ShowApplicationProfilesDialogAction extends AbstractToolsetAction {

    private final Component parent;

    public ShowApplicationProfilesDialogAction(Component parent) {
        super(BasePanel.getLangString("ApplicationProfiles"));
        this.parent = parent;
    }

    @Override
    public boolean canUseAction() {
        // Because && short-circuits, canAdd is evaluated only after the base check passes.
        return super.canUseAction() && ApplicationProfilePanel.canAdd();
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        ApplicationProfilesDialog dialog = new ApplicationProfilesDialog(parent);
        dialog.pack();
        dialog.pack();
        // Non-modal is set before setVisible, so setVisible returns at once and the rest of the
        // toolset stays usable while the dialog is open.
        dialog.setModal(false);
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
    }
}
