/*
 * Warns that the entered user is unknown, using two localized texts from the errors bundle, and
 * always blocks login.
 */
package com.velnonex.ibis.configuration.login.errors;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.IBISMessage;

import java.awt.Component;

public class UserNotFoundError implements LoginEntryValidationError {

	private final ResourceManager bundle;
	
	public UserNotFoundError() {
		this.bundle = ResourceManager.getInstance(UserNotFoundError.class, "errors");
	}
	
	@Override
	public void showErrorMessage(final Component parent) {
		// The second text uses the same LoginInvalidInput key as the wrong-password and user-group
		// warnings; only the first key differs.
		IBISMessage.getInstance().showWarning(parent, getLangString("InvalidUser"), getLangString("LoginInvalidInput"));
	}

	@Override
	public boolean isError() {
		return true;
	}

	private String getLangString(final String key) {
		return this.bundle.getString(key);
	}
	
}
