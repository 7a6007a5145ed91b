package com.velnonex.ibis.plugins.json;

/**
 * Signals that an input does not match the expected format.
 *
 */
public class InvalidXmlInputException extends RuntimeException {
    /**
     * This exception is unchecked. JSONAdapter.execute catches it and rethrows it as an
     * VelnonexException.
     */
    public InvalidXmlInputException(String message) {
        super(message);
    }

    public InvalidXmlInputException(String message, Throwable cause) {
        super(message, cause);
    }
}
