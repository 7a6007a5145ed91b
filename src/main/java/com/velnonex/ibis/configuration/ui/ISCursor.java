/*
 * Shared cursor constants, each fetched once from the AWT predefined cursors when the class loads,
 * so callers reuse the same instances.
 */
package com.velnonex.ibis.configuration.ui;

import java.awt.Cursor;

/**
 *
 * Constants for an easier usage of predefined cursors.
 * 
 */
public class ISCursor {

	/**
	 * The move cursor doubles as the dragging cursor.
	 */
	public static final Cursor DRAGGING_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);

	public static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	/**
	 * The shaping cursors map one to one onto the resize cursors, named by compass edge or corner:
	 * N, S, E, W, NW, NE, SW, SE.
	 */
	public static final Cursor NW_SHAPING_CURSOR = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);

	public static final Cursor NE_SHAPING_CURSOR = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);

	public static final Cursor SW_SHAPING_CURSOR = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);

	public static final Cursor SE_SHAPING_CURSOR = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);

	public static final Cursor E_SHAPING_CURSOR = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);

	public static final Cursor W_SHAPING_CURSOR = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);

	public static final Cursor S_SHAPING_CURSOR = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);

	public static final Cursor N_SHAPING_CURSOR = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);

}
