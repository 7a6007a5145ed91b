package com.velnonex.ibis.configuration.login.errors;

import java.awt.Component;

/**
 * Result of checking a login entry: a message for the user, plus whether the login must stop.
 */
public interface LoginEntryValidationError {
	
	/**
	 * Notifies the user about a certain error and is implemented by the specific
	 * error implementations.
	 * 
	 * @param parent The {@code Component} which should be the parent of the error message.
	 */
	public void showErrorMessage(final Component parent);
	
	/**
	 * Returns whether the specified error should prevent the login process; you can compare
	 * it for example to a fatal error.
	 */
	public boolean isError();
	
}
