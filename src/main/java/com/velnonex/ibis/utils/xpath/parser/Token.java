/*
 * Plain mutable record filled in by XPath's lexer: kind is one of the constants below, image the
 * exact source text, and the four position fields give the 1-based line and column of the first
 * and last character.
 */
package com.velnonex.ibis.utils.xpath.parser;

/**
 * A token of an XPath expression. Tokens are chained through {@link #next}; the white space and
 * comments before a token hang at its {@link #specialToken} (chained backwards through
 * specialToken, forwards through next).
 */
public class Token {

	/** kinds */
	public static final int EOF = 0;
	public static final int NAME = 1;
	public static final int STRING = 2;
	public static final int INTEGER = 3;
	public static final int DECIMAL = 4;
	public static final int DOUBLE = 5;
	public static final int SYMBOL = 6;
	/**
	 * SPECIAL tokens (white space, comments) are never linked between real tokens.
	 */
	public static final int SPECIAL = 7;

	public int kind;
	public int beginLine;
	public int beginColumn;
	public int endLine;
	public int endColumn;
	public String image;
	public Token next;
	public Token specialToken;

	@Override
	public String toString() {
		return image;
	}
}
