package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Action for renaming a global variable on the server.
 */
public class RenameGlobalVariableAction extends AbstractToolsetAction {

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
    }

    public void renameGlobalVariable(String oldGlobalVariableName, String newGlobalVariableName) {

        // The request is sent as the current user: the old name identifies the variable, and the
        // new name is passed as the "renameGlobalVariable" argument.
        I_IBISClientInterface client = IBISClient.getBlockingInstance();
        try {
            client.modifyObject(CurrentUser.getName()
                    , oldGlobalVariableName
                    , "renameGlobalVariable"
                    , newGlobalVariableName
                    , null);
        } catch (VelnonexException e) {

            // The failure is printed and shown to the user, never rethrown, so callers cannot
            // tell whether the rename succeeded.
            e.printStackTrace();
            IBISMessage.getInstance().showError(e);
        }

    }

}
