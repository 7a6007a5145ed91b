/*
 * Action for system administrators only that forwards its event to a new
 * LaunchCompareWizardAction, which carries out the wizard launch.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.compare.wizard.LaunchCompareWizardAction;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Display the wizard to compare process models with process engine for deployment
 */
@SuppressWarnings("serial")
public class ShowCompareDeplomentWizardAction extends AbstractToolsetAction {

    public ShowCompareDeplomentWizardAction() {
        super(BasePanel.getLangString("CompareDeployProcessEngine"));
    }

    @Override
    public boolean canUseAction() {
        // Non-administrators get false even when the base check passes.
        return super.canUseAction() && CurrentUser.isSystemAdministrator();
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        // A new instance is created for each invocation and receives the same ActionEvent.
        LaunchCompareWizardAction action = new LaunchCompareWizardAction();
        action.actionPerformed(e);
    }
}
