// Stand-in for the maker's icon font library (de.virtimo), which no registry serves;
// thrown when an icon cannot be drawn.
package de.virtimo;

public class UnsupportedFontIconException extends Exception {
    public UnsupportedFontIconException(String message) {
        super(message);
    }
}
