/*
 * A WhitespaceCheck built with both constructor flags false, adding nothing else.
 */
package com.velnonex.ibis.server.unittest.model;

public class NoWhitespaceCheck extends WhitespaceCheck {

	public NoWhitespaceCheck() {
		super(false, false);
	}
}
