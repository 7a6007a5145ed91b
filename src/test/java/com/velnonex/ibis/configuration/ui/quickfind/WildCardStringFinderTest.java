/*
 * Pins down isStringMatching. When the third argument is true the whole string must match; when it
 * is false the pattern may be found anywhere in the string. A * stands for any run of characters
 * and a ? for exactly one, and letter case counts.
 */
package com.velnonex.ibis.configuration.ui.quickfind;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WildCardStringFinderTest {

	private final WildCardStringFinder finder = new WildCardStringFinder();

	@Test
	void wholeStringMatchHonoursWildcards() {
		assertTrue(finder.isStringMatching("ORDER-2024.xml", "ORDER-*.xml", true));
		assertTrue(finder.isStringMatching("abc", "a?c", true));
		assertTrue(finder.isStringMatching("", "*", true));
		// The * in the string is ordinary text, which the pattern's * matches like any other run.
		assertTrue(finder.isStringMatching("a*b", "a*b", true));
		assertFalse(finder.isStringMatching("abcd", "a?c", true));
		assertFalse(finder.isStringMatching("xabc", "abc", true));
		// A ? needs exactly one character, and "ab" has none between a and b.
		assertFalse(finder.isStringMatching("ab", "a?b", true));
	}

	@Test
	void partialMatchFindsThePatternAnywhere() {
		assertTrue(finder.isStringMatching("my workflow name", "flow", false));
		assertTrue(finder.isStringMatching("my workflow name", "w*k?low", false));
		// An empty pattern is found in any string.
		assertTrue(finder.isStringMatching("anything", "", false));
		assertFalse(finder.isStringMatching("my workflow name", "flows", false));
		// Case counts: "Workflow" does not contain "workflow".
		assertFalse(finder.isStringMatching("Workflow", "workflow", false));
	}

	@Test
	void nullNeverMatches() {
		// Null on either side gives false rather than an exception.
		assertFalse(finder.isStringMatching(null, "*", true));
		assertFalse(finder.isStringMatching("a", null, false));
	}
}
