/*
 * Shows an error dialog, titled with the "ErrorMessage" text, over the configuration suite's
 * parent frame; subclasses supply the message through getErrorMessage.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public abstract class ShowErrorMessageAction extends AbstractToolsetAction {

	public ShowErrorMessageAction() {
		super(BasePanel.getLangString("ShowErrorMessage"));
	}
	
	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		// If getErrorMessage throws, no dialog is shown and the exception leaves perform.
		final String errorMsg = getErrorMessage();
		
		IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite
				.getParentFrame(), getLangString("ErrorMessage"), errorMsg);
	}
	
	public abstract String getErrorMessage() throws VelnonexException;
	
}
