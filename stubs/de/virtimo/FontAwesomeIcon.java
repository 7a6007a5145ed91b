// Stand-in for the maker's icon font library (de.virtimo), which no registry serves;
// an icon of the Font Awesome font given by its character (or the first character of a text).
package de.virtimo;

public class FontAwesomeIcon implements IconCode {
    private final char code;

    public FontAwesomeIcon(char code) {
        this.code = code;
    }

    public FontAwesomeIcon(String text) {
        if (text == null || text.isEmpty()) throw new IllegalArgumentException("An icon needs a character");
        this.code = text.charAt(0);
    }

    public char getIconCode() { return code; }

    public boolean equals(Object o) { return o instanceof FontAwesomeIcon && ((FontAwesomeIcon) o).code == code; }
    public int hashCode() { return code; }
}
