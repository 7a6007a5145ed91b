/*
 * Decides whether a string matches a pattern with '*' and '?' wildcards, using dynamic programming
 * over the pattern. It keeps one row of booleans per character of the value, and each row is built
 * from the previous one. A null value or pattern never matches.
 */
package com.velnonex.ibis.configuration.ui.quickfind;

/**
 * Matches strings against a search pattern with the wildcards '*' (any sequence of characters,
 * also none) and '?' (exactly one character). Case is compared as given; callers that ignore case
 * change both sides first.
 */
public class WildCardStringFinder {

	/**
	 * @param value            the string to test
	 * @param pattern          the search pattern with wildcards
	 * @param matchWholeString true when the pattern must match the whole value; false when it
	 *                         may match any part of it
	 * @return true when the value matches
	 */
	public boolean isStringMatching(String value, String pattern, boolean matchWholeString) {
		if (value == null || pattern == null) {
			return false;
		}
		// A substring search becomes a whole-string match by framing the pattern with '*': "ab"
		// becomes "*ab*", which matches "xaby".
		String p = matchWholeString ? pattern : "*" + pattern + "*";
		// matches[j]: the part of the value read so far matches the first j pattern characters
		boolean[] matches = new boolean[p.length() + 1];
		matches[0] = true;
		// Leading '*' characters match the empty start of the value, so an empty value matches "*"
		// and "**" but not "a".
		for (int j = 1; j <= p.length() && p.charAt(j - 1) == '*'; j++) {
			matches[j] = true;
		}
		for (int i = 0; i < value.length(); i++) {
			boolean[] next = new boolean[p.length() + 1];
			for (int j = 1; j <= p.length(); j++) {
				char pc = p.charAt(j - 1);
				if (pc == '*') {
					// A '*' either matches nothing more (next[j - 1], same value position) or
					// takes this character as well (matches[j], previous position).
					next[j] = next[j - 1] || matches[j];
				} else {
					next[j] = matches[j - 1] && (pc == '?' || pc == value.charAt(i));
				}
			}
			matches = next;
		}
		return matches[p.length()];
	}
}
