package com.velnonex.ibis.plugins.as4.utils;

/**
 * Thrown if a condition was not fulfilled within the given number of attempts.
 */
public class ConditionNotFulfilledException extends RuntimeException {

	/**
	 * The number of attempts allowed before giving up. The exception is unchecked, so callers need
	 * not declare it.
	 */
	private final int attempts;

	public ConditionNotFulfilledException(int attempts) {
		this.attempts = attempts;
	}
	
	/**
	 * Throw if there was an underlying exception during waiting, i.e. sleep interrupt etc.
	 * 
	 * @param attempts
	 * @param cause
	 */
	public ConditionNotFulfilledException(int attempts, Throwable cause) {
		super(cause);
		this.attempts = attempts;
	}
	
}
