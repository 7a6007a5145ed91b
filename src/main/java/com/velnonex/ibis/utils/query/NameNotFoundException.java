package com.velnonex.ibis.utils.query;

/**
 * A NameNotFoundException can be thrown if a provided name (e.g. for a query or
 * procedure) could not be resolved into a proper SQL statement
 */
public class NameNotFoundException extends ValidationException{

	/**
	 * The key and parameters are passed unchanged to ValidationException.
	 */
	public NameNotFoundException (String errorKey, String... errorParameters) {
		super(errorKey, errorParameters);
	}

}
