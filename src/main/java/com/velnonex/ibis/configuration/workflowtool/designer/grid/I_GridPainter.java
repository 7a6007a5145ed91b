package com.velnonex.ibis.configuration.workflowtool.designer.grid;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;

import java.awt.Graphics;

/**
 * Contract for painting the designer background before the diagram elements.
 */
public interface I_GridPainter {


	/**
	 * draws a grid below all diagram elements,
	 * if grid is activated in the setting.
	 */
	public void drawGrid(Graphics g, DrawSurface drawSurface);

	/**
	 * enables or disables the whole grid painting
	 * @param enabled either true or false
	 */
	public void setGridPaintingEnabled(boolean enabled);
}
