package com.velnonex.ibis.configuration.login.errors;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.IBISMessage;

import java.awt.Component;

public class WrongUserGroupError implements LoginEntryValidationError {

	private final ResourceManager bundle;
	
	public WrongUserGroupError() {
		this.bundle = ResourceManager.getInstance(WrongUserGroupError.class, "errors");
	}
	
	@Override
	public void showErrorMessage(final Component parent) {
		// Always blocks the login. Shown as a warning sharing its second text with the
		// unknown-user and wrong-password cases.
		IBISMessage.getInstance().showWarning(parent, getLangString("MissingUserGroup"), getLangString("LoginInvalidInput"));
	}

	@Override
	public boolean isError() {
		return true;
	}

	private String getLangString(final String key) {
		return this.bundle.getString(key);
	}
	
}
