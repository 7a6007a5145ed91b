package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Procezz;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * A rubber band selection tool. It selects all Drawelements (except connection lines)
 * lying completely inside the rubber band dragged with the left mouse button.
 */
public class RubberBandSelectionTool extends AbstractTool {
	
	private MouseHandler mouseHandler;
	
	private Point mousePressedPt;
	
	public RubberBandSelectionTool() {
		mouseHandler = new MouseHandler();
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
	
	private void reset() {
		mousePressedPt = null;
	}
	
	/**
	 * Returns true, if rubbering may start at the given point on the given drawelement
	 * @param drawElement the drawelement found at the point, or null
	 * @param modelPoint the point in model coordinates
	 * @return true, if rubbering may start
	 */
	protected boolean rubberingPossible(final DrawElement drawElement, final Point2D modelPoint) {
		boolean result = false;
		
		if (drawElement == null) {
			result = true;	
		}
		else if (drawElement instanceof Procezz) {
			// On a process, rubbering may start anywhere except on its border.
			if (BorderDetector.getBorderQuadrant(drawElement, modelPoint).isNoBorder()) {
				result = true;
			}
		}
		else if (DrawElementUtil.isBorderOnlyDraggableDrawElement(drawElement)) {
			// On border-only draggable elements, rubbering starts only off the border and outside
			// the dragging area. Every other kind of element blocks it.
			if (BorderDetector.getBorderQuadrant(drawElement, modelPoint).isNoBorder()) {
				if (!BorderDetector.isInDraggingArea(drawElement, modelPoint)) {
					result = true;
				}
			}
		}
		
		return result;
	}

	protected class MouseHandler extends MouseInputAdapter {
		
		private boolean shouldIgnore(final MouseEvent e) {
			// ignore all events, if some other tool has processed the event first
			if (e.isConsumed()) {
				return true;
			}
			// ignore all events, if at the same time some modifier buttons are pressed
			if (e.isShiftDown() || e.isControlDown() || e.isAltDown() || e.isMetaDown()) {
				return true;
			}
			// ignore all events, that are not single-clicks with the left-mouse-button
			if (!SwingUtilities.isLeftMouseButton(e) || (e.getClickCount() > 1)) {
				return true;
			}
			
			return false;
		}

		/* (non-Javadoc)
		 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
		 */
		public void mousePressed(final MouseEvent e) {
			if (shouldIgnore(e)) {
				return;
			}
			
			reset();
			
			final DrawSurface drawSurface = (DrawSurface)e.getSource();	

			final Point modelPoint = drawSurface.getScaler().fromScreen(e.getPoint());				
			DrawElement drawElement = drawSurface.getLayerHandler().findDrawElement(modelPoint);			
		
			if (rubberingPossible(drawElement, modelPoint)) {
				e.consume();
				
				// Starting a band clears any previous selection. The new selection is made on
				// release.
				drawSurface.getSelectionModel().removeAll();												
				
				mousePressedPt = modelPoint;
				drawSurface.getRubberBand().initialize(mousePressedPt.x, mousePressedPt.y);				
			}
			else {
				reset();
			}
		}
	
		/* (non-Javadoc)
		 * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
		 */
		public void mouseDragged(final MouseEvent e) {
			// mousePressedPt is null unless the press started a band, so drags after a rejected
			// press are ignored.
			if (shouldIgnore(e) || (mousePressedPt == null)) {
				return;
			}
			
			e.consume();
			
			final DrawSurface drawSurface = (DrawSurface)e.getSource();	
			
			final Point modelPoint = drawSurface.getScaler().fromScreen(e.getPoint());
			int x = modelPoint.x;
			int y = modelPoint.y;
			
			int w = 0;
			int h = 0;
			
			// Normalizes to a top-left origin with non-negative size. For example, pressed at
			// (100,50) and dragged to (40,80) gives x=40, y=50, w=60, h=30.
			if (mousePressedPt.x < x) {
				w = x - mousePressedPt.x;
				x = mousePressedPt.x;
			}
			else {
				w = mousePressedPt.x - x;
			}
			
			if (mousePressedPt.y < y) {
				h = y - mousePressedPt.y;
				y = mousePressedPt.y;
			}
			else {
				h = mousePressedPt.y - y;
			}			
			
			drawSurface.getRubberBand().update(x, y, w, h);
			drawSurface.repaint();
		}
		
		/* (non-Javadoc)
		 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
		 */
		public void mouseReleased(final MouseEvent e) {
			if (shouldIgnore(e) || (mousePressedPt == null)) {
				return;
			}
			
			e.consume();

			final DrawSurface drawSurface = (DrawSurface)e.getSource();

			// The bounds are read before clear() resets the band.
			Rectangle rubberBandBounds = drawSurface.getRubberBand().getBounds();
			
			drawSurface.getRubberBand().clear();
			drawSurface.repaint();
			
			DrawModel drawModel = drawSurface.getModel();
			
			ArrayList<DrawElement> drawElementsToSelect = new ArrayList<DrawElement>();
			
			for (DrawElement drawElement : drawModel.getDrawElements()) {
				if (!(drawElement instanceof ConnectionLine)) {
					// Only elements lying fully inside the band are selected; overlapping is not
					// enough.
					if (rubberBandBounds.contains(drawElement.getBounds())) {
						drawElementsToSelect.add(drawElement);
					}
				}
			}
				
			drawSurface.getSelectionModel().add(drawElementsToSelect);
			
			// Clearing the start point ends the gesture until the next accepted press.
			reset();
		}		
								
	}
	
}
