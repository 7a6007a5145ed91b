// Stand-in for the maker's icon font library (de.virtimo), which no registry serves;
// an icon of the icon font, named by its character.
package de.virtimo;

public interface IconCode {
    char getIconCode();
}
