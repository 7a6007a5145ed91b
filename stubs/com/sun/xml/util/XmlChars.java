// Stand-in for com.sun.xml.util.XmlChars (from the old Sun XML parser), which no package registry serves: the character
// classes of XML 1.0 names (letters, name characters, NCName characters).
package com.sun.xml.util;

public final class XmlChars {
    private XmlChars() {
    }

    /** A letter of XML 1.0 (BaseChar or Ideographic), approximated by Unicode letter categories. */
    public static boolean isLetter(char c) {
        switch (Character.getType(c)) {
            case Character.LOWERCASE_LETTER:
            case Character.UPPERCASE_LETTER:
            case Character.OTHER_LETTER:
            case Character.TITLECASE_LETTER:
            case Character.LETTER_NUMBER:
                return true;
            default:
                return false;
        }
    }

    /** A character that may appear in an XML name: a letter, digit, '.', '-', '_', ':', a combining char or extender. */
    public static boolean isNameChar(char c) {
        return isNCNameChar(c) || c == ':';
    }

    /** A name character other than ':'. */
    public static boolean isNCNameChar(char c) {
        if (isLetter(c) || c == '.' || c == '-' || c == '_' || c == '\u00b7') return true;
        switch (Character.getType(c)) {
            case Character.DECIMAL_DIGIT_NUMBER:
            case Character.COMBINING_SPACING_MARK:
            case Character.ENCLOSING_MARK:
            case Character.NON_SPACING_MARK:
            case Character.MODIFIER_LETTER:
                return true;
            default:
                return false;
        }
    }
}
