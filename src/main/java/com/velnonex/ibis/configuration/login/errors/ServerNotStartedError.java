/*
 * Reports a login failure because the server is not running, showing the caught exception with a
 * localized title and text; isError always returns true, so login stops.
 */
package com.velnonex.ibis.configuration.login.errors;

import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.IBISMessage;

import java.awt.Component;

public class ServerNotStartedError implements LoginEntryValidationError {

	private final Exception exception;
	private final ResourceManager bundle;
	
	public ServerNotStartedError(final Exception exception) {
		this.exception = exception;
		
		this.bundle = ResourceManager.getInstance(ServerNotStartedError.class, "errors");
	}
	
	@Override
	public void showErrorMessage(final Component parent) {
		// Both texts are looked up in the errors bundle before being handed to showErrorByKey
		// along with the exception.
		IBISMessage.getInstance().showErrorByKey(parent, getLangString("LoginFailed"), getLangString("ServerNotStarted"), this.exception);
	}

	@Override
	public boolean isError() {
		return true;
	}

	private String getLangString(final String key) {
		return this.bundle.getString(key);
	}
	
}
