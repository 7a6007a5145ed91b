/*
 * A CellRendererPane that skips painting a renderer whose rectangle misses the clip region of the
 * graphics.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.CellRendererPane;

/**
 * The renderer pane of a draw surface, through which the renderer components of the draw
 * elements are painted. A renderer whose area lies wholly outside the clip of the graphics is not
 * painted at all, so repainting a small region of a large diagram stays cheap.
 */
public class DrawSurfaceRendererPane extends CellRendererPane {

	@Override
	public void paintComponent(Graphics g, Component c, Container p, int x, int y, int w, int h, boolean shouldValidate) {
		Rectangle clip = g.getClipBounds();
		// A null clip means no limit, so the renderer is painted. For example, with clip (0, 0,
		// 100, 100), a renderer at x = 150 with w = 20 returns here without painting.
		if (clip != null && !clip.intersects(x, y, w, h)) {
			return;
		}
		super.paintComponent(g, c, p, x, y, w, h, shouldValidate);
	}
}
