/*
 * Checked exception that XPath throws for unreadable input, lexing errors or unexpected tokens,
 * holding only a message.
 */
package com.velnonex.ibis.utils.xpath.parser;

/**
 * The XPath expression does not follow the XPath 2.0 grammar.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
