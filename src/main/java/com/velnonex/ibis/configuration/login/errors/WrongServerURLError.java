/*
 * Reports a failed connection to the configured server address and picks one of four messages by
 * inspecting the stored exception. showErrorMessage first checks the exception type, then looks
 * for substrings in its message, and the first branch that matches wins. isError always blocks
 * login.
 */
package com.velnonex.ibis.configuration.login.errors;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;

public class WrongServerURLError implements LoginEntryValidationError {

	private final Exception exception;
	private final ResourceManager bundle;
	
	public WrongServerURLError(final Exception exception) {
		this.exception = exception;
		
		this.bundle = ResourceManager.getInstance(WrongServerURLError.class, "errors");
	}
	
	@Override
	public void showErrorMessage(final Component parent) {
		// Only VelnonexException messages are inspected. Any other exception gets the generic
		// invalid-URL text.
		if (this.exception instanceof VelnonexException) {
			showVelnonexExceptionErrorMessage((VelnonexException) this.exception, parent);
		} else {
			IBISMessage.getInstance().showErrorByKey(parent,"", getLangString("InvalidServerURL"), this.exception);
		}
	}

	private void showVelnonexExceptionErrorMessage(final VelnonexException exception, final Component parent) { 
		final String exceptionMessage = exception.getMessage();
		
		// Messages without the LoginFailed marker are shown as the exception itself, with no
		// localized text.
		if (exceptionMessage.contains("LoginFailed")) {
			showLoginFailedErrorMessage(exception, parent);
		} else {
			IBISMessage.getInstance().showError(parent, exception);
		}
	}
	
	private void showLoginFailedErrorMessage(final VelnonexException exception, final Component parent) {
		final String exceptionMessage = exception.getMessage();
		
		// The 404 check comes first, so a message that contains both 404 and 503 shows the
		// servlet-unavailable text.
		if (exceptionMessage.contains("HTTP Status 404")) {
			IBISMessage.getInstance().showErrorByKey(parent, getLangString("IBISServletNotAvailable"));
			return;
		}
		
		// Both 503 and 403 lead to the same not-started text, and the exception is attached to the
		// message.
		if (exceptionMessage.contains("503 Service Temporarily Unavailable") ||
			exceptionMessage.contains("403 Forbidden")) {
			
			IBISMessage.getInstance().showErrorByKey(parent, getLangString("LoginFailed"), getLangString("ServerNotStarted"), exception);
			return;
		}
		
		// Any other LoginFailed message falls back to showing the exception directly.
		IBISMessage.getInstance().showError(parent, exception);
	}
	
	@Override
	public boolean isError() {
		return true;
	}

	private String getLangString(final String key) {
		return this.bundle.getString(key);
	}
	
}
