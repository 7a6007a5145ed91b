package com.velnonex.ibis.configuration.ui.components;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;

/**
 * Extends JComboBox to allow growing wider than default size if at least one
 * item is longer than combo box width. Max width is currently hard-coded to 350
 * px.
 * 
 */
public class IBISJWideComboBox<E> extends IBISJComboBox<E> {
	private static final String INDENT = "   ";
	private static final int SPACING = 15;
	private static final int MAX_WIDTH = 350;

	/**
	 * Reports at least the widest item width, so the width can exceed the laid-out width. The
	 * height is left as it is.
	 */
	@Override
	public Dimension getSize() {
		Dimension dim = super.getSize();
		// just needs to be wide enough; height is managed by superclass
		dim.width = Math.max(getWidestItemWidth(), dim.width);
		return dim;
	}

	/**
	 * Width is the indent plus the item text, taken for the widest item, plus 15 px, capped at 350
	 * px. E.g. a 9 px indent and 300 px text give 324. An empty list gives 15, and a null item
	 * throws.
	 */
	public int getWidestItemWidth() {
		int result = 0;
		int itemCount = getItemCount();
		Font font = getFont();
		FontMetrics fm = getFontMetrics(font);
		int indentWidth = fm.stringWidth(INDENT);
		for (int i = 0; i < itemCount; i++) {
			E item = getItemAt(i);
			int lineWidth = indentWidth
					+ fm.stringWidth(item.toString());
			result = Math.max(result, lineWidth);
		}
		result += SPACING;
		
		//Do not make the dialog gigantic!
        return Math.min(MAX_WIDTH, result);
	}
}
