/*
 * Reports that the server is still starting up by passing the caught exception to the shared
 * message helper; isError always returns true, so login stops.
 */
package com.velnonex.ibis.configuration.login.errors;

import com.velnonex.ibis.configuration.utils.IBISMessage;

import java.awt.Component;

public class ServerNotYetStartedError implements LoginEntryValidationError {

	private final Exception exception;
	
	public ServerNotYetStartedError(final Exception exception) {
		this.exception = exception;
	}
	
	@Override
	public void showErrorMessage(final Component parent) {
		// The key is passed as it stands, with an empty first argument and no bundle lookup in
		// this class.
		IBISMessage.getInstance().showErrorByKey(parent, "", "ServerNotYetStarted", this.exception);
	}

	@Override
	public boolean isError() {
		return true;
	}

}
