package com.velnonex.ibis.utils;

/**
 * Login failure exception. The no-argument constructor and getGenericException() use the key
 * "LoginFailure".
 */
public class VelnonexWrongUserOrPasswordException extends VelnonexException {

	private static final String ERROR_KEY_LOGIN_FAILURE = "LoginFailure";

	public VelnonexWrongUserOrPasswordException() {
		this(ERROR_KEY_LOGIN_FAILURE);
	}

	/**
	 * @param errorKey the error key, e.g. ERROR_KEY_LOGIN_FAILURE
	 */
	public VelnonexWrongUserOrPasswordException(String errorKey) {
		super(errorKey);
	}

	public VelnonexWrongUserOrPasswordException(String errorKey, String... params) {
        super(errorKey, params);
    }

	/**
	 * @return generic exception for invalid login or password
	 */
	public static VelnonexWrongUserOrPasswordException getGenericException() {
		return new VelnonexWrongUserOrPasswordException();
	}

}
