/*
 * Warns that the entered password was wrong, using two localized texts from the errors bundle, and
 * always blocks login.
 */
package com.velnonex.ibis.configuration.login.errors;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.IBISMessage;

import java.awt.Component;

public class WrongPasswordError implements LoginEntryValidationError {

	private final ResourceManager bundle;
	
	public WrongPasswordError() {
		this.bundle = ResourceManager.getInstance(WrongPasswordError.class, "errors");
	}
	
	@Override
	public void showErrorMessage(final Component parent) {
		// The second text uses the same LoginInvalidInput key as the unknown-user and user-group
		// warnings.
		IBISMessage.getInstance().showWarning(parent, getLangString("WrongPassword"), getLangString("LoginInvalidInput"));
	}

	@Override
	public boolean isError() {
		return true;
	}
	
	private String getLangString(final String key) {
		return this.bundle.getString(key);
	}
	
}
