package com.velnonex.ibis.configuration.utils.property;

import java.io.Serializable;

/**
 * All implementation to validate property objects
 */
public interface PropertyValidator extends Serializable {
	/**
	 * validation of objects
	 * @param value object which should be validated
	 * @return true if valid, false otherwise
	 */
	public boolean validate(Object value);
	
	/**
	 * Error message if validation fails
	 * @return error message
	 */
	public String getErrorMessage();
}
