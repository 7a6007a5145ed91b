// Stand-in for the maker's icon font library (de.virtimo), which no registry serves;
// the font glyphs are not shipped, so every icon is drawn as a blank placeholder: a transparent image of the asked
// size with a thin frame in the asked colour.
package de.virtimo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconGenerator {

    public Image generateImage(IconCode iconCode, int width, int height, int fontSize, Color color) throws UnsupportedFontIconException {
        if (iconCode == null) throw new UnsupportedFontIconException("No icon given");
        if (width <= 0 || height <= 0 || fontSize <= 0) throw new UnsupportedFontIconException("Icon size too small: " + width + "x" + height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color == null ? Color.BLACK : color);
        int size = Math.min(fontSize, Math.min(width, height) - 2);
        g.drawRoundRect((width - size) / 2, (height - size) / 2, size - 1, size - 1, size / 4, size / 4);
        g.dispose();
        return image;
    }

    public Icon generateIcon(IconCode iconCode, int width, int height, int fontSize, Color color) throws UnsupportedFontIconException {
        return new ImageIcon(generateImage(iconCode, width, height, fontSize, color));
    }
}
