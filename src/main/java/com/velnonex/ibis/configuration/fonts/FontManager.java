/*
 * Registers bundled TrueType fonts from the classpath with the local graphics environment when
 * constructed. applyDefaultFont can then set a configured family as the font of every font-valued
 * Swing default in UIManager. The size helpers derive fonts from the font of a newly created
 * IBISJLabel. Construct the manager before applyDefaultFont so the bundled family is already
 * registered when its availability is checked.
 */
package com.velnonex.ibis.configuration.fonts;

import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public class FontManager {

    private static final IBISTracer TRACER = IBISTracer.getTracer(FontManager.class);

    public static final String LATO_FONT_FAMILY = "Lato";

    public FontManager() {
        // Only Lato is bundled; each key is a family name and each value a file name inside that
        // family's folder.
        loadFonts(Map.of(LATO_FONT_FAMILY, "Lato-Regular.ttf"));
    }
    private void loadFonts(Map<String, String> fontNames) {
        Set<Map.Entry<String, String>> entries = fontNames.entrySet();
        for (var entry : entries) {
            final String fontFile = entry.getValue();
            try {
                final Font font = loadInternalFont(entry.getKey(), fontFile);
                registerFont(font);
            } catch (IOException | FontFormatException e) {
                TRACER.warn("Skip loading font: " + fontFile, e);
            }
        }
    }

    private void registerFont(Font font) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        ge.registerFont(font);
    }

    private Font loadInternalFont(String fontFamily, String fontFileName) throws IOException, FontFormatException {
        // The family name in lower case is the folder: ("Lato", "Lato-Regular.ttf") gives
        // /com/velnonex/ibis/configuration/fonts/lato/Lato-Regular.ttf.
        var path = String.format("/com/velnonex/ibis/configuration/fonts/%s/%s", fontFamily.toLowerCase(), fontFileName);
        var stream = this.getClass().getResourceAsStream(path);
        // getResourceAsStream returns null for an absent resource; turning that into IOException
        // sends it to the log-and-skip path in loadFonts.
        if (stream == null) {
            throw new IOException("Font not found: " + path);
        }
        return Font.createFont(Font.TRUETYPE_FONT, stream);
    }

    public void applyDefaultFont() {
        // Family comes from the user options, Lato when unset; the size below defaults to 14.
        final String fontFamily = WorkSpace.getProperty(SystemUserOptions.DefaultFontType.getName(), LATO_FONT_FAMILY);
        // A family not known to the graphics environment leaves every UI font unchanged.
        if(isAvailableFont(fontFamily)) {
            int fontSize = WorkSpace.getIntegerProperty(SystemUserOptions.DefaultFontSize.getName(), 14);
            TRACER.infof("Default font: %s (size: %d)%n", fontFamily, fontSize);
            setUIFont(new FontUIResource(fontFamily, Font.PLAIN, fontSize));
        }
    }

    private boolean isAvailableFont(String fontFamily) {
        final List<String> availableFonts = getAllAvailableFonts();
        return availableFonts.contains(fontFamily);
    }

    private void setUIFont(FontUIResource fontUIResource) {
        var keys = UIManager.getDefaults().keys();
        while (keys.hasMoreElements()) {
            var key = keys.nextElement();
            var value = UIManager.get(key);
            // Only entries already holding a FontUIResource are replaced, and all of them get the
            // same family, PLAIN style and size, so bold or larger defaults become plain at the
            // chosen size.
            if (value instanceof FontUIResource) {
                UIManager.put(key , fontUIResource);
            }
        }
    }

    /**
     * Returned list is unmodifiable.
     */
    public List<String> getAllAvailableFonts() {
        return Arrays.stream(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())
            .collect(Collectors.toUnmodifiableList());
    }

    public Font getLargerFont(int deltaRelativeToDefaultSize) {
        int newSize = getLargerFontSize(deltaRelativeToDefaultSize);
        return getDefaultFont().deriveFont((float)newSize);
    }

    public Font getSmallerFont(int deltaRelativeToDefaultSize) {
        int newSize = getSmallerFontSize(deltaRelativeToDefaultSize);
        return getDefaultFont().deriveFont((float)newSize);
    }

    public Font getFontWithSize(int size) {
        return getDefaultFont().deriveFont((float)size);
    }

    private Font getDefaultFont() {
        return new IBISJLabel().getFont();
    }

    public int getDefaultFontSize() {
        return getDefaultFont().getSize();
    }

    /**
     * No upper bound, and a negative delta shrinks the size: default 14 with delta 4 gives 18.
     */
    public int getLargerFontSize(int deltaRelativeToDefaultSize) {
        return getDefaultFont().getSize() + deltaRelativeToDefaultSize;
    }

    public int getSmallerFontSize(int deltaRelativeToDefaultSize) {
        // Floored at 2: with a default of 14, delta 4 gives 10 and delta 20 gives 2.
        return Math.max(getDefaultFont().getSize() - deltaRelativeToDefaultSize, 2);
    }
}
