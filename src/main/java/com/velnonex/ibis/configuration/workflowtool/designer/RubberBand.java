/*
 * Holds the selection rectangle drawn while dragging. initialize starts it at a point with zero
 * size, update replaces its bounds, and clear puts the origin back to (-1, -1). That origin marks
 * the band as inactive.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.utils.Colors;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 *
 * 'Gummi-Band' used for selection purposes
 *
 */
public class RubberBand {
	protected Rectangle rubberband;
	
	public RubberBand() {
		rubberband = new Rectangle(-1, -1, 0, 0);
		
	}
	
	public void initialize(int x, int y) {
		rubberband.setBounds(x, y, 0, 0);
	}
	
	public void update(int x, int y, int width, int height) {
		rubberband.setBounds(x, y, width, height);
	}
	
	public void clear() {
		rubberband.setBounds(-1, -1, 0, 0);
	}
	
	public Rectangle getBounds() {
		// Returns a copy, so callers cannot move the band by changing the result.
		return rubberband.getBounds();
	}
	public void draw(Graphics g) {
		// Nothing is drawn while either coordinate is -1, which is the cleared state.
		if (-1 != rubberband.x && -1 != rubberband.y) {
			g.setColor(Colors.workflowRubberbandColor);
			g.drawRect(rubberband.x, rubberband.y, rubberband.width, rubberband.height);			
		}
	}
}
