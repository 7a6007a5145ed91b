/*
 * Leaves the current server: it switches back to the previous one, restores the user group,
 * releases the client and rebuilds the toolset.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class LeaveServerAction extends AbstractToolsetAction {
	
	public LeaveServerAction() {
		super(BasePanel.getLangString("LeaveServer"));
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		CurrentUser.switchBackToPreviousServer();
		//Set the original user group;
		CurrentUser.resetUsingAdditionalUserGroup();
		// The client is released between the server switch and the toolset rebuild that logs in
		// again.
		IBISClient.release();
		//re- login
		BasePanel.myIBISConfigurationSuite.initializeToolset(true, false);
	}
	
}
