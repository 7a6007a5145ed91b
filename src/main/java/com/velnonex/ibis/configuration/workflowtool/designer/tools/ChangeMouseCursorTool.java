package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.ui.ISCursor;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableSizeElement;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Procezz;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.event.MouseInputAdapter;

/**
 * <p>Changes the mouse cursors of the drawsurface.</p>
 * 
 * <p>Depend on the type of the DrawElement the mouse is above and the
 * position of the mouse on the DrawElement the cursor will be set to the suiting
 * cursor (dragging, resize).</p>
 */
public class ChangeMouseCursorTool extends AbstractTool
{
	private MouseHandler mouseHandler;
	
	public ChangeMouseCursorTool()
	{
		mouseHandler = new MouseHandler();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void install(DrawSurface drawSurface)
	{
		drawSurface.addMouseListener(mouseHandler);
		drawSurface.addMouseMotionListener(mouseHandler);
	}

	/**
	 * {@inheritDoc}
	 */
	public void uninstall(DrawSurface drawSurface)
	{
		drawSurface.removeMouseListener(mouseHandler);
		drawSurface.removeMouseMotionListener(mouseHandler);
	}
	
	
	/**
	 * <p>Adapter for mouse events which calculates the cursor to switch to.</p>
	 */
	protected class MouseHandler extends MouseInputAdapter
	{
		public void mouseMoved(MouseEvent e)
		{
			DrawSurface drawSurface = (DrawSurface)e.getSource();
			Point2D drawPoint = drawSurface.getScaler().fromScreen(e);
			DrawElement elem = drawSurface.getLayerHandler().findDrawElement(drawPoint);
			
			// A null result means no special cursor applies, so the default cursor is shown.
			Cursor cursor = getCursor(elem, drawPoint);
			if(cursor == null)
				cursor = ISCursor.DEFAULT_CURSOR;
			
			Cursor oldCursor = drawSurface.getCursor();
			// This compares references, so setCursor runs only when a different cursor instance is
			// chosen and repeated moves over the same spot do not reset the cursor.
			if (oldCursor != cursor)
				drawSurface.setCursor(cursor);
		}
	}
	
	//Helper methods:
	
	
	/**
	 * <p>Calculates the cursor for a given DrawElement and a given mouse position
	 * on the element.</p>
	 * @param elem The current DrawElement. Can be null.
	 * @param drawPoint The current mouse position in model coordinates
	 * @return The new Cursor to use. May be null.
	 */
	protected Cursor getCursor(DrawElement elem, Point2D drawPoint)
	{
		if(elem != null)
		{
			// The order of the branches sets priority: a PoolLane or a Procezz never reaches the
			// border-only or ChangeableSizeElement checks below.
			if(elem instanceof PoolLane)
			{
				return getPoolLaneCursor((PoolLane)elem, drawPoint);
			}
			else if (elem instanceof Procezz)
			{
				// A Procezz gets resize cursors on its borders but never the dragging cursor, so
				// its interior falls back to the default cursor.
				Cursor cursor = getChangeableSizeElementCursor(elem, drawPoint);
				//not draggable!
				if (cursor == ISCursor.DRAGGING_CURSOR) {
					return null;
				}
				else {
					return cursor;
				}
			}
			else if(DrawElementUtil.isBorderOnlyDraggableDrawElement(elem) && BorderDetector.isInDraggingArea(elem, drawPoint))
			{
				return ISCursor.DRAGGING_CURSOR;
			}
			else if(elem instanceof ChangeableSizeElement)
			{
				Cursor cursor = getChangeableSizeElementCursor(elem, drawPoint);
				//not draggable!
				if (DrawElementUtil.isBorderOnlyDraggableDrawElement(elem) && cursor == ISCursor.DRAGGING_CURSOR) {
					return null;
				}
				else {
					return cursor;
				}
			}
			else if(! DrawElementUtil.isBorderOnlyDraggableDrawElement(elem) && isDraggable(elem))
			{
				return ISCursor.DRAGGING_CURSOR;
			}
		}
		return null;
	}
	
	/**
	 * <p>Returns a suiting cursor for a given {@link PoolLane} and a given
	 * mouse position in drawpoint position.</p>
	 */
	protected Cursor getPoolLaneCursor(PoolLane poollane, Point2D drawPoint)
	{
		Pool pool = poollane.getPool();
		
		// The pool's own resize borders take precedence over the lane's borders.
		Cursor cursor = getChangeableSizeElementCursor(pool, drawPoint);
		// Over the pool interior the lane's own borders decide the cursor.
		if(cursor == null || cursor == ISCursor.DRAGGING_CURSOR)
		{
			BorderQuadrant location = BorderDetector.getBorderQuadrant(poollane, drawPoint);
			if(location.isAnyBorder())
			{
				// A lane can only be resized across the pool's direction: south border for
				// horizontal pools, east border for vertical ones. Its other borders fall through
				// to the dragging check.
				if(pool.isHorizontal())
				{
					if(location.isSouthBorder())
						return ISCursor.S_SHAPING_CURSOR;
				}
				else if(pool.isVertical())
				{
					if(location.isEastBorder())
						return ISCursor.E_SHAPING_CURSOR;
				}
			}
			if(BorderDetector.isInDraggingArea(poollane, drawPoint))
			{
				return ISCursor.DRAGGING_CURSOR;
			}
			return null;
		}
		return cursor;
	}
	
	/**
	 * <p>Returns a suiting cursor for a given {@link ChangeableSizeElement} and a given
	 * mouse position in drawpoint position.</p>
	 */
	protected Cursor getChangeableSizeElementCursor(DrawElement elem, Point2D drawPoint)
	{
		BorderQuadrant location = BorderDetector.getBorderQuadrant(elem, drawPoint);
		
		// Inside the element with no border hit, the element can be dragged.
		if(location.isNoBorder())
			return ISCursor.DRAGGING_CURSOR;
		else if(location.isNorthWestBorder())
			return ISCursor.NW_SHAPING_CURSOR;
		else if(location.isNorthBorder())
			return ISCursor.N_SHAPING_CURSOR;
		else if(location.isNorthEastBorder())
			return ISCursor.NE_SHAPING_CURSOR;
		else if(location.isWestBorder())
			return ISCursor.W_SHAPING_CURSOR;
		else if(location.isEastBorder())
			return ISCursor.E_SHAPING_CURSOR;
		else if(location.isSouthWestBorder())
			return ISCursor.SW_SHAPING_CURSOR;
		else if(location.isSouthBorder())
			return ISCursor.S_SHAPING_CURSOR;
		else if(location.isSouthEastBorder())
			return ISCursor.SE_SHAPING_CURSOR;

		// Reached only when the quadrant matches none of the cases above.
		return null;
	}
	
	/**
	 * Processes and connection lines are not draggable, and of the anchored
	 * draw elements only labels and pool lanes are.
	 */
	protected boolean isDraggable(DrawElement elem) {
		if (elem instanceof Procezz) {
			return false;
		}
		else if (elem instanceof ConnectionLine) {
			return false;
		}
		else if (elem instanceof AnchoredDrawElement) {
			// Any other anchored element cannot be dragged.
			if (!(elem instanceof ConnectionLineLabel) && !(elem instanceof ElementLabel)
					&&!(elem instanceof PoolLane)) {
				return false;
			}
			else {
				return true;
			}
		}		
		return true;
	}
}
