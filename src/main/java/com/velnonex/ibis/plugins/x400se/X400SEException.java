package com.velnonex.ibis.plugins.x400se;

import com.velnonex.ibis.utils.VelnonexException;

/**
 * Exception class.
 */
class X400SEException extends VelnonexException {
	/**
	 * Constructor with throwable.
	 *
	 * @param ex 
	 */
	public X400SEException(final Throwable ex) {
		// Generic key used when wrapping unexpected exceptions, with the cause kept.
		super("X400SEConnectorError", ex);
	}

	/**
	 * Constructor with key.
	 *
	 * @param key 
	 */
	public X400SEException(final String key) {
		super(key);
	}

	/**
	 * Constructor with key and parameters.
	 *
	 * @param key 
	 * @param params 
	 */
	public X400SEException(final String key, final String[] params) {
		super(key, params);
	}

	/**
	 * Constructor with key and status.
	 *
	 * @param key 
	 * @param status 
	 */
	public X400SEException(final String key, final int status) {
		// The numeric status is passed as text together with the message looked up for it by
		// X400SEUtils.getErrorMessage.
		super(key, String.valueOf(status), X400SEUtils.getErrorMessage(status));
	}

	/**
	 * Constructor with key and throwable.
	 *
	 * @param key 
	 * @param ex 
	 */
	public X400SEException(final String key, final Throwable ex) {
		super(key, ex);
	}

	/**
	 * Constructor with status.
	 * @param status 
	 */
	public X400SEException(final int status) {
		super("X400SEConnectorError", String.valueOf(status), X400SEUtils.getErrorMessage(status));
	}
}
