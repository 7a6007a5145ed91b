/*
 * Runs the LDAP user import wizard and, when it finishes, refreshes the user panel on the event
 * thread and selects the imported user in the UsersTree that the subclass supplies. A cancelled or
 * unfinished wizard changes nothing in the view.
 */
package com.velnonex.ibis.configuration.user.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.user.trees.users.UsersTree;
import com.velnonex.ibis.configuration.user.wizards.LDAPUserImportWizard;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * action to start ldap import user wizard
 */
public abstract class LDAPUserImportAction extends AbstractToolsetAction {

    /**
     * default serial version uid
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance
     */
    public LDAPUserImportAction() {
        super(BasePanel.getLangString("LDAPUserImport"));
    }

    /**
     * Start wizard and update new user
     */
    public void perform(ActionEvent e)
            throws VelnonexException {

        final LDAPUserImportWizard w = new LDAPUserImportWizard();
        w.showWizard();

        // finished is read right after showWizard returns, so this branch only sees the wizard's
        // final state.
        if (w.finished()) {
            // show new user
            final IBISUserEntity entityToSelect = w.getUserEntity();
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    BasePanel.getUserPanel().refresh();
                    // A null entity from the wizard skips the selection, but the refresh still
                    // runs.
                    if (entityToSelect != null) {
                        getBaseTree().showUserNode(entityToSelect.getUserName());
                    }
                }
            });
        }
    }

    public abstract UsersTree getBaseTree();

    public boolean canImportUser() {
        // No condition is checked, so import is offered in every state.
        return true;
    }
}
