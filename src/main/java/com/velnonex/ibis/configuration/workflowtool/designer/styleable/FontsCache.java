package com.velnonex.ibis.configuration.workflowtool.designer.styleable;

import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFont;

import java.awt.Font;
import java.util.Hashtable;

/**
 * Holds a cache of the used fonts to guarantee to always get the same font instance for a 
 * font passed values.
 */
public class FontsCache {

	//////////////////////////////////////////////////////////////////////////////
	// Class level (static) variables

	private final static Font BASE_FONT = new Font(Font.DIALOG, Font.PLAIN, 11);

	/**
	 * Entries are never removed; the map grows by one font per distinct style and size pair.
	 */
	private static Hashtable<String, Font> fonts;

	//////////////////////////////////////////////////////////////////////////////
	// Constructors

	static {
		fonts = new Hashtable<String, Font>();
	}
	
	/**
	 * Constructor to avoid creating (non-used) instance.
	 */
	private FontsCache() {
		// Nothing to do here...
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// Public methods
	
	/**
	 * Returns the default font value (equal to a passed font with defaults only).
	 * 
	 * @return The default font for all StyleableDrawElements.
	 */
	public static Font getDefaultFont() {
		return BASE_FONT;
	}

	/**
	 * Returns the font of the given font data.
	 * 
	 * @param changeableFont Provider of the font data like style and size
	 * @return The font for the given font data, which is always the same object for the
	 *         same provided font data.
	 */
	public static Font getFont(final ChangeableFont changeableFont) {
		// changeableFont must not be null.
		return getFont(changeableFont.getStyle(), changeableFont.getSize());
	}

	/**
	 * Returns the font of the given style and size.
	 * 
	 * @param fontStyle The font style to use (provide bold | italic).
	 * @param fontSize The font size to use.
	 * @return The font for the given style and size.
	 */
	public static Font getFont(final int fontStyle, final int fontSize) {
		// Example: style 1 with size 12 gives the key "1@@@12".
		String key = new StringBuffer(String.valueOf(fontStyle)).append("@@@").
		                                                         append(String.valueOf(fontSize)).
																 toString();
		if (!fonts.containsKey(key)) {
			// The int size widens to float, selecting deriveFont(int, float). The derived font is
			// a new object, so getFont(PLAIN, 11) does not return BASE_FONT itself.
			fonts.put(key, BASE_FONT.deriveFont(fontStyle, fontSize));
		}
		
		return fonts.get(key);
	}
	
}
