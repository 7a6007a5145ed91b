/*
 * Tracks which hoverable element lies under the mouse on a draw surface and keeps its hovered flag
 * set, so that at most one element is flagged at a time. install registers one handler for both
 * mouse and motion events. On each move the handler converts the screen point to model coordinates
 * and looks up the element there. It then switches flags through setHovered, using
 * lastHoveredDrawElement as the state carried from one move to the next.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.HoverableDrawElement;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

public class HoverTool extends AbstractTool {
		
	private MouseHandler mouseHandler;
	/**
	 * The element whose flag this tool last set to true, or null. Each move compares it by
	 * identity with the element found, so flags change only when the pointer crosses into a
	 * different element.
	 */
	private HoverableDrawElement lastHoveredDrawElement;	
				
	public HoverTool() {
		mouseHandler = new MouseHandler();
		lastHoveredDrawElement = null;
	}
	
	public void install(final DrawSurface drawSurface) {
		drawSurface.addMouseListener(mouseHandler);
		drawSurface.addMouseMotionListener(mouseHandler);
	}
	
	public void uninstall(final DrawSurface drawSurface) {
		drawSurface.removeMouseListener(mouseHandler);
		drawSurface.removeMouseMotionListener(mouseHandler);
		reset();		
	}
	
	/**
	 * Empty here; protected so a subclass can clear its own state when uninstall calls it.
	 */
	protected void reset() {								
	}
				
	private class MouseHandler extends MouseAdapter {
		
		/* (non-Javadoc)
		 * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
		 */
		public void mouseMoved(final MouseEvent e) {	
			final DrawSurface drawSurface = (DrawSurface)e.getSource();
			final Point2D modelPoint = drawSurface.getScaler().fromScreen(e);	
			
			DrawElement drawElement = drawSurface.getLayerHandler().findDrawElement(modelPoint);
			// An anchored element is replaced by its parent, so the parent is the one flagged. If
			// that parent is not hoverable, the else branch below clears the previous hover
			// instead.
			if (drawElement instanceof AnchoredDrawElement) {
				AnchoredDrawElement anchoredChild = (AnchoredDrawElement)drawElement;
				drawElement = anchoredChild.getParent();
			}
			
			if (drawElement instanceof HoverableDrawElement) {
				HoverableDrawElement hoverableDrawElement = (HoverableDrawElement)drawElement;
				
				// Moving within the same element changes nothing and triggers no repaint.
				if (lastHoveredDrawElement != hoverableDrawElement) {
					// set the previous element to 'not hovered'
					if (lastHoveredDrawElement != null) {
						setHovered(drawSurface, lastHoveredDrawElement, false);
					}
					
					// set current element to 'hovered'
					lastHoveredDrawElement = hoverableDrawElement;
					setHovered(drawSurface, hoverableDrawElement, true);
				}
			}
			else {
				// no hoverable-element is found, set the previous element to 'not hovered'
				if (lastHoveredDrawElement != null) {
					setHovered(drawSurface, lastHoveredDrawElement, false);
					lastHoveredDrawElement = null;
				}
			}										
		}							
	}
	
	protected void setHovered(final DrawSurface drawSurface, final HoverableDrawElement hoverableDrawElement, final boolean hoverFlag) {
		hoverableDrawElement.setHovered(hoverFlag);
		// Damaging after the flag change lets the repainted region show the new hovered state.
		drawSurface.damageDrawElement(hoverableDrawElement);
	}
}
