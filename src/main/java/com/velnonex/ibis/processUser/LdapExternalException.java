/*
 * Carries an LDAP error code and string parameters alongside a standard external exception, so the
 * verifier can report a symbolic code rather than only a message. All three constructors reject a
 * null code after the superclass is built. When no parameters are passed, the varargs produce an
 * empty array.
 */
package com.velnonex.ibis.processUser;

import com.velnonex.ibis.external.VelnonexExternalException;

/**
 * Process user exception carrying an LDAP error code and its parameters.
 */
public class LdapExternalException extends VelnonexExternalException {
	
	private final ErrorCodes.LdapErrorCode errorCode;
	private final String[] parameters;
	
	
	public LdapExternalException(ErrorCodes.LdapErrorCode pErrorCode, Exception ex, String... parameters) {
		super(ex);
		if (pErrorCode == null) throw new IllegalArgumentException("Parameter 'errorCode' is null.");
		
		this.errorCode = pErrorCode;
		this.parameters = parameters;
	}
	
	public LdapExternalException(ErrorCodes.LdapErrorCode pErrorCode, String message, String... parameters) {
		super(message);
		if (pErrorCode == null) throw new IllegalArgumentException("Parameter 'errorCode' is null.");
		
		this.errorCode = pErrorCode;
		this.parameters = parameters;
	}
	
	public LdapExternalException(ErrorCodes.LdapErrorCode pErrorCode, String message, Exception ex, String... parameters) {
		super(message, ex);
		if (pErrorCode == null) throw new IllegalArgumentException("Parameter 'errorCode' is null.");
		
		// The cause's stack trace replaces this exception's own, so the trace points to where the
		// cause was thrown.
		this.setStackTrace(ex.getStackTrace());
		this.errorCode = pErrorCode;
		this.parameters = parameters;
	}

	public ErrorCodes.LdapErrorCode getErrorCode() {
		return errorCode;
	}
	
	public String[] getParameters() {
		return parameters;
	}
}
