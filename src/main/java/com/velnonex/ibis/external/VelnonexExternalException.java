/*
 * Checked exception that wraps a cause, a message, or both.
 */
package com.velnonex.ibis.external;

public class VelnonexExternalException extends Exception {

	public VelnonexExternalException(Exception ex) {
		super(ex);
	}

	public VelnonexExternalException(String msg) {
		super(msg);
	}

	public VelnonexExternalException(String msg, Exception ex) {
		super(msg, ex);
		// The cause's stack trace replaces this exception's own, so the trace points to where the
		// wrapped error arose.
		setStackTrace(ex.getStackTrace());
	}

	@SuppressWarnings("unused")
	protected VelnonexExternalException() {
	}
}
