/*
 * Rewrites a string so it holds only letters, digits, '.', '_' and '-', and reverses that. Letters
 * and '_' pass through, digits and '.' too except at index 0, '/' becomes "_-", and any other
 * character becomes "_--" plus two hex digits.
 */
package com.velnonex.ibis.plugins.sap.base;

import com.velnonex.ibis.utils.StringUtil;

public class SAPEscaper {

	public static String escape(String tagName) {
		if (StringUtil.isNotSet(tagName)) {
			return tagName;
		}
		int ioffset = 0;
		int length = tagName.length();
		// Five chars per input char covers the longest expansion.
		char buffer[] = new char[length * 5];
		for (int i = 0; i < length; i++) {
			char c = tagName.charAt(i);
			if ((c >= 'A' && c <= 'Z' ||
					c >= 'a' && c <= 'z' ||
										c == '_')) {
				buffer[ioffset++] = c;
			} else if (i > 0 && (c >= '0' && c <= '9' || c == '.')) {
				buffer[ioffset++] = c;
			} else if (c == '/') {
				buffer[ioffset++] = '_';
				buffer[ioffset++] = '-';
			} else {
				buffer[ioffset++] = '_';
				buffer[ioffset++] = '-';
				buffer[ioffset++] = '-';
				// Example: a leading '1' becomes "_--31"; only the character's low byte is
				// encoded.
				buffer[ioffset++] = hex[(c >> 4) & 0xf];
				buffer[ioffset++] = hex[c & 0xf];
			}
		}

		return new String(buffer, 0, ioffset);
	}

	public static final char hex[] = { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public static String unescape(String tagName) {
		if (StringUtil.isNotSet(tagName)) {
			return tagName;
		}
		int i = 0, j = 0;
		int length = tagName.length();
		// Decodes in place, since j never passes i.
		char[] buffer = tagName.toCharArray();
		while (i < length) {
			if (buffer[i] == '_') {
				i++;
				if (i < length && buffer[i] == '-') {
					i++;
					if (i < length && buffer[i] == '-') {
						// ok, this really is an escaped char
						i++;
						// Expects two hex digits after "_--".
						buffer[j++] = (char) Integer.parseInt(new String(
								buffer, i, 2), 16);
						i += 2;
					} else {
						// This is a slash
						buffer[j++] = '/';
					}
				} else {
					// This is an escaped '_'
					buffer[j++] = '_';
				}
			} else {
				buffer[j++] = buffer[i++];
			}
		}
		return new String(buffer, 0, j);
	}
}
