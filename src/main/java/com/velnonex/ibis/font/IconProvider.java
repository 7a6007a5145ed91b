package com.velnonex.ibis.font;

import de.virtimo.IconCode;
import de.virtimo.IconGenerator;
import de.virtimo.UnsupportedFontIconException;

import java.awt.Color;
import java.awt.Image;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Static helpers that render font icon glyphs as Swing icons. The private constructor prevents
 * instances.
 */
public class IconProvider {

    private IconProvider() {
    }

    private final static IconGenerator ICON_GENERATOR = new IconGenerator();

    /**
     * Method that provides an {@link ImageIcon} in black color based on the iconCode.
     *
     * @param iconCode   the code to retrive the icon font
     * @param iconWidth  the width of the icon
     * @param iconHeight the height of the icon
     * @return the generated icon, or null if the icon is not supported by the font
     */
    public static ImageIcon getImageIcon(IconCode iconCode, int iconWidth, int iconHeight) {

        return getImageIcon(iconCode, iconWidth, iconHeight, Color.BLACK);
    }

    /**
     * Method that provides an {@link ImageIcon} with the specified color based on the iconCode.
     *
     * @param iconCode   the code to retrive the icon font
     * @param iconWidth  the width of the icon
     * @param iconHeight the height of the icon
     * @param color      the color of the icon
     * @return the generated icon, or null if the icon is not supported by the font
     */
    public static ImageIcon getImageIcon(IconCode iconCode, int iconWidth, int iconHeight, Color color) {
        ImageIcon imageIcon = null;
        try {
            // Add 3 to the icons bounds to overcome icons will all padding inside
            iconWidth += 3;
            iconHeight += 3;
            // The bounds grow by 3 before the font size is derived. For example, 16x20 becomes
            // 19x23, and the font size is min(19, 23) - 4 = 15.
            int fontSize = calculateFontSize(iconWidth, iconHeight);
            Image imageIconFont = ICON_GENERATOR.generateImage(iconCode, iconWidth, iconHeight, fontSize, color);
            imageIcon = new ImageIcon(imageIconFont);
        } catch (UnsupportedFontIconException e) {
            // NOOP
        }
        // Stays null when the generator rejects the icon code, so callers must check for null.
        return imageIcon;
    }

    /**
     * Uses the same padding and sizing as getImageIcon, but reports an unsupported icon as an
     * empty Optional instead of null.
     */
    public static Optional<Icon> getIcon(IconCode iconCode, int iconWidth, int iconHeight, Color iconColor) {
        try {
            // Add 3 to the icons bounds to overcome icons will all padding inside
            iconWidth += 3;
            iconHeight += 3;
            int fontSize = calculateFontSize(iconWidth, iconHeight);
            Icon iconFont = ICON_GENERATOR.generateIcon(iconCode, iconWidth, iconHeight, fontSize, iconColor);
            return Optional.of(iconFont);
        } catch (UnsupportedFontIconException e) {
            return Optional.empty();
        }
    }

    private static int calculateFontSize(int width, int height) {
        // Nothing checks this value. For 1x1 input the padded bounds are 4x4, which gives font
        // size 0.
        return Math.min(width, height) - 4;
    }
}
