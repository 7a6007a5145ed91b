// Stand-in for the maker's icon font library (de.virtimo), which no registry serves;
// the named icons of the client, each with its own character in the font's private use area.
package de.virtimo;

public enum Icons implements IconCode {
    SAVE, REFRESH, FOLDER_OPEN, SEARCH, HELP, USER, PASTE, CUT, COPY, BELL, BARS, ZOOM_OUT, ZOOM_IN, VALIDATE, UN_DO,
    TRACE, RE_DO, PUBLISH, NEW, FORWARD, EDIT, BACK;

    public char getIconCode() { return (char) (0xE000 + ordinal()); }
}
