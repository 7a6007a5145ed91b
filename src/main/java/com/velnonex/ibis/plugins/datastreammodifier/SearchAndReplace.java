/*
 * Holds one search-and-replace pair both as the configured text and as bytes built by convert,
 * which parses a space-separated list of numbers.
 */
package com.velnonex.ibis.plugins.datastreammodifier;

import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

public class SearchAndReplace {

  //-----------------------------------------------------------------------------------------------------------------------
  // static fields
  //-----------------------------------------------------------------------------------------------------------------------

  public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

  //-----------------------------------------------------------------------------------------------------------------------
  // fields
  //-----------------------------------------------------------------------------------------------------------------------

  byte[] search;
  /**
   * Package-private so the modifier reads the byte arrays directly; both are set once in the
   * constructor.
   */
  byte[] replace;
  String searchHexValue;
  String replaceHexValue;

  //-----------------------------------------------------------------------------------------------------------------------
  // public methods
  //-----------------------------------------------------------------------------------------------------------------------

  public SearchAndReplace(String searchValue, String replaceValue) {
    super();
    this.searchHexValue = searchValue;
    this.replaceHexValue = replaceValue;
    // An unparsable token makes Integer.decode throw NumberFormatException, which fails
    // construction.
    search = convert(searchValue);
    replace = convert(replaceValue);
  }

  //-----------------------------------------------------------------------------------------------------------------------
  // static public methods
  //-----------------------------------------------------------------------------------------------------------------------

  /**
   * Converts a space separated list of numbers (e.g. "0x0A 0x0D") into bytes.
   */
  public static byte[] convert(String searchValue) {

    if (searchValue != null) {

      List<String> values = StringUtil.explode(" ", searchValue);

      if (values != null && !values.isEmpty()) {

        // The array is sized for every token, but empty tokens from repeated spaces are skipped.
        // Only the first bytesCnt slots are filled and then copied out.
        byte[] bytes = new byte[values.size()];

        int bytesCnt = 0;

        for (String value : values) {
          if (value != null && !value.isEmpty()) {
            // Integer.decode accepts forms such as 0x0A, #0A, 012 (octal) and 10. byteValue keeps
            // the low 8 bits, so 255 becomes -1 and 0x1FF becomes 0xFF.
            bytes[bytesCnt] = Integer.decode(value).byteValue();
            bytesCnt++;
          }
        }
        if (bytesCnt > 0) {
          byte[] resultBytes = new byte[bytesCnt];
          System.arraycopy(bytes, 0, resultBytes, 0, bytesCnt);
          return resultBytes;
        }
      }
    }
    // A null input, or one with no non-empty tokens, returns the shared empty array, so the result
    // is never null.
    return EMPTY_BYTE_ARRAY;
  }

  public String getSearchHexValue() {
    return searchHexValue;
  }

  public String getReplaceHexValue() {
    return replaceHexValue;
  }
}
