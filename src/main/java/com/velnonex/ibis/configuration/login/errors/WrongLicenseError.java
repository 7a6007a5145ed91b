/*
 * Shows the license exception held by the client class as an error and always blocks login; it
 * keeps no state of its own.
 */
package com.velnonex.ibis.configuration.login.errors;

import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.utils.IBISMessage;

import java.awt.Component;

public class WrongLicenseError implements LoginEntryValidationError {

	@Override
	public void showErrorMessage(final Component parent) {
		IBISMessage.getInstance().showError(parent, IBISClient.getWrongLicenseException());
	}

	@Override
	public boolean isError() {
		return true;
	}

}
