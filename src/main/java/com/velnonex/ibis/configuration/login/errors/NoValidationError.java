package com.velnonex.ibis.configuration.login.errors;

import java.awt.Component;

/**
 * Shows nothing and never blocks the login.
 */
public class NoValidationError implements LoginEntryValidationError {

	@Override
	public void showErrorMessage(Component parent) {
		// Don't show any messages since everything is fine.
	}

	@Override
	public boolean isError() {
		return false;
	}

}
