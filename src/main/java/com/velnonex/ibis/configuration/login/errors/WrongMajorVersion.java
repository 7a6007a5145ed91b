/*
 * Warns that the server's major version does not match and always blocks login, unlike the
 * patch-version mismatch, which only warns and lets login continue.
 */
package com.velnonex.ibis.configuration.login.errors;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.IBISMessage;

import java.awt.Component;

public class WrongMajorVersion implements LoginEntryValidationError {

	private final ResourceManager bundle;
	
	public WrongMajorVersion() {
		this.bundle = ResourceManager.getInstance(WrongMajorVersion.class, "errors");
	}
	
	@Override
	public void showErrorMessage(final Component parent) {
		// Only one localized text is used here; the second argument is an empty string.
		IBISMessage.getInstance().showWarning(parent, getLangString("WrongISServerVersion"), "");
	}

	@Override
	public boolean isError() {
		return true;
	}

	private String getLangString(final String key) {
		return this.bundle.getString(key);
	}
	
}
