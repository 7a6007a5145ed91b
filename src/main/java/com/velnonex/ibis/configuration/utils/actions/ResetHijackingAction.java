/*
 * Calls CurrentUser.switchBackHijacking and then re-initializes the toolset through the suite held
 * in BasePanel; the order makes the toolset rebuild after the switch, not before.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.event.ActionEvent;

public class ResetHijackingAction extends AbstractToolsetAction {

    public ResetHijackingAction() {
        super(BasePanel.getLangString("ResetHijacking"));

    }

    @Override
    public void perform(ActionEvent e) {
        CurrentUser.switchBackHijacking();
        // Rebuilding the toolset makes the UI reflect the user state set on the previous line.
        BasePanel.myIBISConfigurationSuite.initializeToolset(true, false);
    }

}
