package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * This action is used to switch between user groups for a user.
 * The user group name is passed as constructor parameter.
 */
public class SwitchToUserGroupAction extends AbstractToolsetAction {

    private final String userGroupName;

    public SwitchToUserGroupAction(String userGroupName) {
        // The group name itself serves as the action label.
        super(userGroupName);
        this.userGroupName = userGroupName;
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        // The login group is cleared before the new group is set. The toolset is then rebuilt last
        // so it shows the new group.
        CurrentUser.setLoginAdditionalUserGroup(null);
        CurrentUser.setAdditionalUserGroupToUse(userGroupName);
        BasePanel.myIBISConfigurationSuite.initializeToolset(true, false);
    }
}
