package com.velnonex.ibis.plugins.openoffice.api;

/**
 * Checked exception for office-level failures, such as an unsupported document type.
 */
public class OOException extends Exception {

	public OOException(String cause) {
		super(cause);
	}
	
	public OOException(Throwable t) {
		super(t);
	}
}
