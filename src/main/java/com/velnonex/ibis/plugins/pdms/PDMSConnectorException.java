package com.velnonex.ibis.plugins.pdms;

/**
 * This type of Exception will be thrown when something 
 * in regard to the PDMS connector goes wrong.
 */
public class PDMSConnectorException extends Exception {
	/**
	 * Fixed serial version so serialized instances stay compatible across changes; keep it as is.
	 */
	private static final long serialVersionUID = -3028954445231016657L;

	/**
	 * Creates a new exception with null as its detail message.
	 */
	public PDMSConnectorException() {
		super();
	}

	/**
	 * Creates a new exception with the given message.
	 * @param message
	 */
	public PDMSConnectorException(String message) {
		super(message);
	}

	/**
	 * Creates a new exception with the specified cause.
	 * @param cause
	 */
	public PDMSConnectorException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructs a new exception with the specified detail message and cause.
	 * @param message
	 * @param cause
	 */
	public PDMSConnectorException(String message, Throwable cause) {
		// Keeps the archive or parse exception as the cause, so its stack trace stays available.
		super(message, cause);
	}
}
