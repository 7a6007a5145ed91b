package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.configuration.fonts.FontManager;

import java.awt.Dimension;

/**
 * Implement this interface on tab contents to define the tab icon.
 */
public interface TabWithIcon
{
	/**
	 * Returns the icon character representing this tab.
	 * 
	 * @return the icon character representing this tab.
	 */
	public Character getTabIconFileName();

	/**
	 * Returns the tab icon dimension.
	 * Defaults to a dimension with height and width equal to the
	 * larger font size (see {@link FontManager})
	 */
	public default Dimension getTabIconDimension()
	{
		// A square icon whose side is the larger font size for the argument 2. For example, a size
		// of 18 gives an 18 x 18 icon.
		int fontSize = new FontManager().getLargerFontSize(2);
		return new Dimension(fontSize, fontSize);
	}

}
