/*
 * Finds where two strings differ by scanning their common prefix from the front and their common
 * suffix from the back. It then formats both strings around the differing middle part and returns
 * them as a pair.
 */
package com.velnonex.ibis.utils;

import java.util.Objects;

/**
 * Compares an expected with an actual string and shows where they differ: the differing middle
 * part is put in brackets and the common prefix and suffix are cut to the context length, e.g.
 * "abcXdef" / "abcYdef" with context 2 give "...bc[X]de..." and "...bc[Y]de...".
 */
public class StringComparator {

  private static final int DEFAULT_CONTEXT_LENGTH = 20;
  private static final String ELLIPSIS = "...";

  private final int contextLength;
  private final String expected;
  private final String actual;

  public StringComparator(String expected, String actual) {
    this(DEFAULT_CONTEXT_LENGTH, expected, actual);
  }

  public StringComparator(int contextLength, String expected, String actual) {
    this.contextLength = contextLength;
    this.expected = expected;
    this.actual = actual;
  }

  public boolean areStringsEqual() {
    return Objects.equals(expected, actual);
  }

  public ComparatorDiff compare() {
    if (expected == null || actual == null || areStringsEqual()) {
      // Equal strings, or a null, come back whole without brackets; a null comes back as "null".
      return new ComparatorDiff(String.valueOf(expected), String.valueOf(actual));
    }
    int prefix = 0;
    int end = Math.min(expected.length(), actual.length());
    while (prefix < end && expected.charAt(prefix) == actual.charAt(prefix)) {
      prefix++;
    }
    int expectedSuffix = expected.length() - 1;
    int actualSuffix = actual.length() - 1;
    // Both suffix indexes must stay at or above the prefix, so the suffix and the prefix never
    // share a character. "aa" against "aaa" stops at once, giving "aa[]" and "aa[a]".
    while (actualSuffix >= prefix && expectedSuffix >= prefix
        && expected.charAt(expectedSuffix) == actual.charAt(actualSuffix)) {
      actualSuffix--;
      expectedSuffix--;
    }
    // In the example "abcXdef" / "abcYdef", the prefix is 3 and both suffix indexes end at 3, the
    // position of X and Y.
    return new ComparatorDiff(format(expected, prefix, expectedSuffix), format(actual, prefix, actualSuffix));
  }

  private String format(String source, int prefix, int suffix) {
    // The prefix keeps only its last contextLength characters, with "..." in front only when more
    // were cut.
    String start = (prefix > contextLength ? ELLIPSIS : "")
        + source.substring(Math.max(0, prefix - contextLength), prefix);
    int suffixStart = suffix + 1;
    // The suffix starts right after the differing part and is cut to contextLength characters,
    // with "..." marking any text that was cut.
    int suffixEnd = Math.min(suffixStart + contextLength, source.length());
    String endPart = source.substring(suffixStart, suffixEnd) + (suffixEnd < source.length() ? ELLIPSIS : "");
    return start + "[" + source.substring(prefix, suffixStart) + "]" + endPart;
  }

  /**
   * The expected and the actual string around their difference.
   */
  public static class ComparatorDiff {

    private final String expectedDiff;
    private final String actualDiff;

    ComparatorDiff(String expectedDiff, String actualDiff) {
      this.expectedDiff = expectedDiff;
      this.actualDiff = actualDiff;
    }

    public String getFormattedExpectedDiff() {
      return expectedDiff;
    }

    public String getFormattedAcutalDiff() {
      return actualDiff;
    }
  }
}
