/*
 * Acts as a user whose name is fixed at construction: perform switches to that name and rebuilds
 * the toolset, with no dialog or check.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.event.ActionEvent;

public class HijackingAction extends AbstractToolsetAction {

	private final String hijackingUserName;
	
	public HijackingAction(String hijackingUserName) {
		super(hijackingUserName);
		this.hijackingUserName = hijackingUserName;
	}

	@Override
	public void perform(ActionEvent e) {
		// The identity changes first, then the additional user group is reset and cleared, and
		// only then is the toolset rebuilt under the new user.
		CurrentUser.hijackUser(hijackingUserName);
		CurrentUser.resetUsingAdditionalUserGroup();
		CurrentUser.setLoginAdditionalUserGroup(null);
		BasePanel.myIBISConfigurationSuite.initializeToolset(true, false);
	}

}
