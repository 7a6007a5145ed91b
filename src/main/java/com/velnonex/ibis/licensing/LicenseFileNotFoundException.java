package com.velnonex.ibis.licensing;

import com.velnonex.ibis.utils.VelnonexException;

/**
 * Signals that the license.xml File was not found
 * 
 */
public class LicenseFileNotFoundException extends VelnonexException {

	private static final long serialVersionUID = 1L;

	/**
	 * Hands the error key and message parameters straight to VelnonexException.
	 */
	public LicenseFileNotFoundException(String errorKey, String... params) {
		super(errorKey, params);
	}

}
