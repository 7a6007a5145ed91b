/*
 * Unchecked exception holding only a message, so methods that throw it need not declare it.
 */
package com.velnonex.ibis.utils.xpath.parser;

/**
 * A check after parsing found the parsed input not usable.
 */
public class PostParseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PostParseException(String message) {
		super(message);
	}
}
