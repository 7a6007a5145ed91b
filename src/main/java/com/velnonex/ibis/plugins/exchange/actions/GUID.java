/*
 * Converts between dashed GUID text and 32-character property set IDs. Both directions check the
 * format first, then apply one fixed set of character swaps that reverses the byte order of the
 * first three groups. The swaps are disjoint, so applying them twice restores the input, which
 * lets one flip serve both ways. When going back to a GUID, split re-inserts the dashes by group
 * length.
 */
package com.velnonex.ibis.plugins.exchange.actions;

import com.google.re2j.Pattern;
import com.velnonex.ibis.utils.StringUtil;

public class GUID
{

  public static boolean isGUID(String value) {
    // \w accepts any letter, digit or underscore, so only the 8-4-4-4-12 layout is checked, not
    // hex content.
    Pattern pattern = Pattern.compile("^\\w{8}-\\w{4}-\\w{4}-\\w{4}-\\w{12}$");

    return StringUtil.isSet(value) && pattern.matches(value);
  }

  /**
   * Converts a GUID into a property set ID by removing the dashes and swapping the byte order of the first groups.
   */
  public static String convertToPropertySetID(String guid) {
    if(isGUID(guid)) {
      // With the four dashes gone, a valid GUID leaves exactly 32 characters for flip.
      String result = guid.replaceAll("[{}-]", "");
      return flip(result);
    } else {
      throw new IllegalArgumentException("The input parameter (" +
            guid + ") must be in the format xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx");
    }
  }
  
  public static boolean isPropertySetID(String value) {
    return StringUtil.isSet(value) && value.matches("^\\w{32}$");
  }

  /**
   * Converts a property set ID back into a dashed GUID.
   */
  public static String convertToGUID(String propertySetID) {
    if(isPropertySetID(propertySetID)) {
      String result = flip(propertySetID);

      // The flipped 32 characters are cut as 8+4+4+4+12 = 32 and joined with dashes.
      return String.format("%s-%s-%s-%s-%s", split(result, 8, 4, 4, 4, 12));
    } else {
      throw new IllegalArgumentException("The input parameter (" +
            propertySetID + ") must have a length of 32 characters.");
    }
  }

  /**
   * Cuts value into consecutive pieces of the given lengths; their sum must not exceed value's
   * length or substring throws.
   */
  private static Object[] split(String value, int... groupLengths) {
    Object[] result = new Object[groupLengths.length];
    int pos = 0;

    for(int i=0; i<groupLengths.length; i++) {
      int length = groupLengths[i];

      result[i] = value.substring(pos, pos + length);
      pos += length;
    }

    return result;
  }

  /**
   * For group one "00062004" the four swaps reverse the hex pairs 00 06 20 04 into 04 20 06 00,
   * giving "04200600".
   */
  private static String flip(String toFlip) {
    CharFlipper flipper = new CharFlipper(toFlip);

    // swap pairs
    flipper.flip(1, 7);
    flipper.flip(2, 8);
    flipper.flip(3, 5);
    flipper.flip(4, 6);

    // Groups two and three hold two bytes each, so two swaps exchange them, e.g. "ABCD" becomes
    // "CDAB".
    flipper.flip(9, 11);
    flipper.flip(10, 12);

    flipper.flip(13, 15);
    flipper.flip(14, 16);

    return flipper.toString();
  }

  public static class CharFlipper {
    private char[] chars;

    public CharFlipper(String value) {
      chars = value.toCharArray();
    }

    /**
     * Positions are 1-based and shifted to array indexes; a position outside 1..length throws
     * ArrayIndexOutOfBoundsException.
     */
    public void flip(int msPos1, int msPos2) {
      int javaPos1 = msPos1 - 1;
      int javaPos2 = msPos2 - 1;

      char p1 = chars[javaPos1];
      char p2 = chars[javaPos2];

      chars[javaPos1] = p2;
      chars[javaPos2] = p1;
    }

    @Override
    public String toString() {
      return new String(chars);
    }
  }

  public static void main(String[] args) {
    String bspGUID = "00062004-0000-0000-C000-000000000046";
    System.out.println("bspGUID       = " + bspGUID);

    // The sample GUID becomes "0420060000000000C000000000000046", and converting that back
    // restores the original.
    String propertySetId = convertToPropertySetID(bspGUID);
    System.out.println("propertySetId = " + propertySetId);

    String guid = convertToGUID(propertySetId);
    System.out.println("guid          = " + guid);

    // Every group here repeats one letter, so flipping changes nothing and only the dashes are
    // added.
    System.out.println("test: " + convertToGUID("AAAAAAAABBBBCCCCDDDDEEEEEEEEEEEE"));
  }

}
