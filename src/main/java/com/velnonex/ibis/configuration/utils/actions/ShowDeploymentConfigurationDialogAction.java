/*
 * Action for system administrators only that opens the deployment configuration XML editor through
 * ConfigurationXmlEditorDialog.openDialog. It passes the same "OpenIbisDeploy" key that supplies
 * its label.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ConfigurationXmlEditorDialog;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * {@link AbstractToolsetAction} to display deployment configuration dialog
 */
public class ShowDeploymentConfigurationDialogAction extends AbstractToolsetAction {

    private final Component parent;

    public ShowDeploymentConfigurationDialogAction(Component parent) {
        super(BasePanel.getLangString("OpenIbisDeploy"));
        this.parent = parent;
    }

    @Override
    public boolean canUseAction() {
        // On top of the base checks, the action also requires a system administrator.
        return super.canUseAction() && CurrentUser.isSystemAdministrator();
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        // The parent is passed on unchanged and is null if the constructor received null.
        ConfigurationXmlEditorDialog.openDialog("OpenIbisDeploy", parent);
    }
}
