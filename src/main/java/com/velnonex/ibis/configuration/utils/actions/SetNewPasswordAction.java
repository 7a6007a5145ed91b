/*
 * Opens the password change dialog for the given user. When that user is the one logged in, it
 * calls IBISClient.getInstance again with connection data that carries the new password.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.user.dialogs.ChangeUserPasswordDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Allow to change own password anytime
 *
 */
@SuppressWarnings("serial")
public class SetNewPasswordAction extends AbstractAction {

	private static IBISTracer Tracer = IBISTracer.getTracer(SetNewPasswordAction.class);

	private final String userName;

	public SetNewPasswordAction(String userName) {
		this.userName = userName;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// The third argument passes whether the current user is root.
		ChangeUserPasswordDialog dialog = new ChangeUserPasswordDialog(BasePanel.myIBISConfigurationSuite, userName, CurrentUser.isUserRoot());
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);
		if (!dialog.isCanceled()) {
			try {
				// For any other user, nothing more happens here once the dialog closes.
				if (userName.equals(CurrentUser.getName())) {
					String newPassword = dialog.getNewPassword1();
					final ConnectionData con = CurrentUser.getConnectionData().copy();
					// The password is set on the object returned by copy(), not on the instance
					// held by CurrentUser.
					con.setPassword(newPassword);
					IBISClient.getInstance(con, CurrentUser.getTargetURL(), false, false);
				}
			} catch(Exception ex) {
				// Any exception from this step is logged and shown to the user, and
				// actionPerformed does not rethrow it.
				Tracer.error("Execption caught ... " + ex);
				IBISMessage.getInstance().showError(ex);
			}
		}
	}

}
