/*
 * Unchecked, so callers need not declare it; the second constructor keeps the underlying parse
 * error as the cause.
 */
package com.velnonex.ibis.plugins.json;

/**
 * Signals that a JSON input message is missing or cannot be parsed.
 */
public class InvalidJsonInputException extends RuntimeException {

    public InvalidJsonInputException(String message) {
        super(message);
    }

    public InvalidJsonInputException(String message, Throwable cause) {
        super(message, cause);
    }
}
