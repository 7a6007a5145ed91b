package com.velnonex.ibis.configuration.login.errors;

import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;

public class WrongPatchVersionError implements LoginEntryValidationError {

	private final VelnonexException exception;
	
	/**
	 * Creates a new {@code WrongPatchVersionError} with the specified exception
	 * which is shown to the user as a warning in order to notify him (or her) about
	 * a different patch version between the IBIS client and server.
	 */
	public WrongPatchVersionError(final VelnonexException exception) {
		this.exception = exception;
	}
	
	@Override
	public void showErrorMessage(final Component parent) {
		IBISMessage.getInstance().showWarning(parent, this.exception);
	}

	@Override
	public boolean isError() {
		// A patch-version mismatch only warns. Returning false lets the login continue after the
		// warning has been shown.
		return false;
	}

}
