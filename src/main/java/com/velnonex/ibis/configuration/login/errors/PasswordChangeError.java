/*
 * Handles a login that requires a new password by opening a password change dialog instead of
 * showing a plain message, so the dialog's outcome decides whether login is blocked.
 * showErrorMessage must run before isError or getNewPassword, because both values are only filled
 * from the dialog's state, which is read as soon as setVisible returns.
 */
package com.velnonex.ibis.configuration.login.errors;

import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.user.dialogs.ChangeUserPasswordDialog;
import com.velnonex.ibis.utils.I_IBISClientInterface;

import java.awt.Component;

public class PasswordChangeError implements LoginEntryValidationError {

	private final I_IBISClientInterface client;
	private final String username;
	private final ResourceManager bundle;
	
	/**
	 * Starts false, so a fresh instance does not block login; only a canceled dialog sets it to
	 * true, and nothing resets it afterwards.
	 */
	private boolean isError = false;
	private String newPassword;
	
	public PasswordChangeError(final I_IBISClientInterface client, final String username) {
		this.client = client;
		this.username = username;
		
		this.bundle = ResourceManager.getInstance(PasswordChangeError.class, "errors");
	}
	
	@Override
	public void showErrorMessage(Component parent) {
		// The client's initial-change flag picks the text set: true gives the initial title and
		// description, false the timed-out ones.
		final String dialogTitle = IBISClient.isForceInitialPasswordChange() ? getLangString("ChangePWD.initial.title") : getLangString("ChangePWD.timedout.title");
		final String dialogDescription = IBISClient.isForceInitialPasswordChange() ? getLangString("ChangePWD.initial.description") : getLangString("ChangePWD.timedout.description");
		
		final ChangeUserPasswordDialog dialog = new ChangeUserPasswordDialog(parent, this.client, this.username, dialogTitle, dialogDescription);
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);
		
		// Check if the process has been canceled; if that is the case,
		// set the error flag.
		if (dialog.isCanceled()) {
			this.isError = true;	
		}
		
		// Check to which password the user has changed
		// the previous password.
		this.newPassword = dialog.getNewPassword1();
	}
	
	/**
	 * Null until showErrorMessage has run; afterwards it holds whatever the dialog reports, which
	 * is also read when the dialog was canceled.
	 */
	public String getNewPassword() {
		return this.newPassword;
	}

	@Override
	public boolean isError() {
		return this.isError;
	}

	private String getLangString(final String key) {
		return this.bundle.getString(key);
	}
	
}
