/*
 * Lets the user resize a pool by dragging one of its borders or corners on the draw surface. On
 * press it records the pool, the border quadrant hit, the union bounds of the pool's content
 * widened by the title area, the first and last lanes, the connected lines and the displaceable
 * elements, and stores their old values in an undoable edit. Each drag computes the pool bounds
 * again from the press-time bounds and the snapped pointer, clamped so the content stays inside,
 * and grows or shrinks the outer lane on that side. Release stores the new values, publishes the
 * edit, updates the model and clears the state. Drag and release rely on a press that found a pool
 * border.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.tools;

import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDUtil;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.Snapper;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableSizeElement;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.BorderDetector;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.BorderQuadrant;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.DisplaceableDrawElementsHandler;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.RectangularDrawElementShapingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableBoundsEdit;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

public class PoolShapingTool extends AbstractTool
{
	
	/**
	 * Pool under the pointer at press time; null while no border drag is in progress, which the
	 * drag and release handlers check first.
	 */
	private Pool pool;
	/**
	 * Both lanes stay null when the pool has no lanes, and the lane steps in mouseDragged are then
	 * skipped.
	 */
	private PoolLane firstPoolLane;
	private PoolLane lastPoolLane;
	private BorderQuadrant draggedBorderQuadrant = BorderQuadrant.NONE;
	/**
	 * Bounds at press time; every drag starts from these, so the new size depends on the total
	 * pointer offset, not on the previous drag step.
	 */
	private Rectangle2D initialPoolBounds;
	/**
	 * Union of the content bounds plus the title area, or null when there is nothing to keep
	 * inside the pool; limits how far each border can be pulled inward.
	 */
	private Rectangle poolChildsBounds = null;
	private MouseHandler mouseHandler = new MouseHandler();
	private List<ConnectionDrawElement> relatedConnectionLines = null;
	/**
	 * Last pointer position the displaceable handler accepted; gives the step-by-step dx and dy,
	 * while the pool bounds use the absolute position.
	 */
	private Point2D lastPoint;
	private DisplaceableDrawElementsHandler displaceableDrawElementsHandler = null;
	protected UndoableBoundsEdit undoableBoundsEdit = null;
	
	@Override
	public void install(DrawSurface diagram)
	{
		diagram.addMouseListener(mouseHandler);
		diagram.addMouseMotionListener(mouseHandler);
	}
	
	@Override
	public void uninstall(DrawSurface diagram)
	{
		diagram.removeMouseListener(mouseHandler);
		diagram.removeMouseMotionListener(mouseHandler);
		reset();
	}	
	
	/**
	 * Clears all per-gesture state; a null pool is how the handlers recognise that no resize is
	 * active.
	 */
	protected void reset()
	{
		pool = null;
		firstPoolLane = null;
		lastPoolLane = null;
		draggedBorderQuadrant = BorderQuadrant.NONE;
		undoableBoundsEdit = null;
		initialPoolBounds = null;
		poolChildsBounds = null;
		relatedConnectionLines = null;
		lastPoint = null;
		displaceableDrawElementsHandler = null;
	}
	

	protected class MouseHandler extends MouseInputAdapter
	{
		/**
		 * Only a plain, unconsumed single click with the left button, without Alt and not a popup
		 * trigger, can start or continue a resize.
		 */
		private boolean shouldIgnore(MouseEvent e)
		{
			if (e.isConsumed())
			{
				return true;
			}
			else if (e.isAltDown() || e.isPopupTrigger())
			{
				return true;
			}
			else if (! SwingUtilities.isLeftMouseButton(e) || e.getClickCount() > 1)
			{
				return true;
			}
			return false;
		}
		
		@Override
		public void mousePressed(MouseEvent e)
		{
			if (shouldIgnore(e))
			{
				return;
			}
			
			DrawSurface drawSurface = (DrawSurface)e.getSource();
			Point2D modelPoint = drawSurface.getScaler().fromScreen(e);
			pool = (Pool)drawSurface.getLayerHandler().findDrawElementByClass(modelPoint, Pool.class, true);
			if (pool == null)
			{
				reset();
				return;
			}
			
			// A press inside the pool but away from its border resets and returns before consuming
			// the event, so other listeners can still handle it.
			draggedBorderQuadrant = BorderDetector.getBorderQuadrant(pool, modelPoint);
			
			if (draggedBorderQuadrant.isNoBorder())
			{
				reset();
				return;
			}
			e.consume();
			
			lastPoint = modelPoint;
			displaceableDrawElementsHandler = new DisplaceableDrawElementsHandler(e, drawSurface, pool, draggedBorderQuadrant);
			relatedConnectionLines = drawSurface.getConnectedConnectionLines(pool);		

			// Without lanes the content is every child of the pool; with lanes the children of all
			// lanes are gathered into one list passed back into each call.
			ArrayList<PoolLane> poolLanes = pool.getPoolLanes();
			if (poolLanes.isEmpty())
			{
				firstPoolLane = null;
				lastPoolLane = null;
				ArrayList<DrawElement> poolChilds = drawSurface.getLayerHandler().getAllChildsOfGroupedDrawElement(pool, null);
				poolChildsBounds = drawSurface.getDecoratedUnionBounds(poolChilds, poolChildsBounds);
			}
			else
			{
				firstPoolLane = poolLanes.get(0);
				lastPoolLane = poolLanes.get(poolLanes.size() - 1);
				ArrayList<DrawElement> poolLaneChilds = null;
				for (PoolLane poolLane : poolLanes)
				{
					poolLaneChilds = drawSurface.getLayerHandler().getAllChildsOfGroupedDrawElement(poolLane, poolLaneChilds);
				}
				// The lanes are removed from the gathered list so their own extent does not stop
				// the pool from shrinking.
				BPDUtil.removePoolLanes(poolLaneChilds);
				poolChildsBounds = drawSurface.getDecoratedUnionBounds(poolLaneChilds, poolChildsBounds);
			}
			
			if (poolChildsBounds != null)
			{
				//reckon with the title area of the pool: the children bounds are extended by the pool title height
				int poolTitleHeight = pool.getPoolTitleHeight();
				// Example: a horizontal pool with title height 30 and content starting at x=200
				// gets x=170, so a west drag stops 30 units before the content and the title still
				// fits.
				if (pool.isHorizontal())
				{
					poolChildsBounds.x -= poolTitleHeight;
					poolChildsBounds.width += poolTitleHeight;
				}
				else if (pool.isVertical())
				{
					poolChildsBounds.y -= poolTitleHeight;
					poolChildsBounds.height += poolTitleHeight;
				}
			}
			
			// Old values are captured before any change so the edit can restore pool, outer lanes,
			// connection junctures and displaced elements together.
			undoableBoundsEdit = new UndoableBoundsEdit(drawSurface);
			undoableBoundsEdit.keepOldDrawElementValue(pool);
			undoableBoundsEdit.keepOldDrawElementValue(firstPoolLane);
			undoableBoundsEdit.keepOldDrawElementValue(lastPoolLane);
			undoableBoundsEdit.keepOldJunctures(relatedConnectionLines);
			displaceableDrawElementsHandler.keepOldBounds(undoableBoundsEdit);
			initialPoolBounds = pool.getBounds2D(initialPoolBounds);
		}
		
		@Override
		public void mouseDragged(MouseEvent e)
		{
			// Only pools that are ChangeableSizeElement are resized; a null pool means the press
			// did not hit a border.
			if (shouldIgnore(e) || pool == null || ! (pool instanceof ChangeableSizeElement))
			{
				return;
			}
			e.consume();
			DrawSurface drawSurface = (DrawSurface)e.getSource();
			
			// Do not display the icons containing in anchored elements if the bounds change. Only necessary for compound shapes
			if(pool instanceof CompoundDrawElement){
				pool.getAnchoredChildren().setIndicatorsVisible(drawSurface, false);
			}
			
			Point2D modelPoint = drawSurface.getScaler().fromScreen(e);
			// Snapping uses the press-time bounds, not the pool's current bounds.
			Snapper.getInstance().snapToGrid(initialPoolBounds, modelPoint);
			ExtBounds oldPoolBounds = pool.getExtBounds();
			ExtBounds extPoolChildsBounds = poolChildsBounds == null ? null : new ExtBounds(poolChildsBounds);
			
			double mpX = modelPoint.getX();
			double mpY = modelPoint.getY();
			double newPoolBoundsX = initialPoolBounds.getX();
			double newPoolBoundsY = initialPoolBounds.getY();
			double newPoolBoundsWidth = initialPoolBounds.getWidth();
			double newPoolBoundsHeight = initialPoolBounds.getHeight();
			// Each side clamps the pointer so the edge cannot pass the content. Example: initial
			// x=100, width=400, content x=170, pointer x=250 clamps to 170, giving width
			// 400+100-170=330 and x=170. A corner sets two sides, and the east and south widths
			// use the x or y already changed by west or north.
			if (draggedBorderQuadrant.isAnyWestSideBorder())
			{
				mpX = extPoolChildsBounds != null && mpX > extPoolChildsBounds.x ? extPoolChildsBounds.x : mpX;
				newPoolBoundsWidth += newPoolBoundsX - mpX;
				newPoolBoundsX = mpX;
			}
			if (draggedBorderQuadrant.isAnyNorthSideBorder())
			{
				mpY = extPoolChildsBounds != null && mpY > extPoolChildsBounds.y ? extPoolChildsBounds.y : mpY;
				newPoolBoundsHeight += newPoolBoundsY - mpY;
				newPoolBoundsY = mpY;
			}
			if (draggedBorderQuadrant.isAnySouthSideBorder())
			{
				mpY = extPoolChildsBounds != null && mpY < extPoolChildsBounds.bottom ? extPoolChildsBounds.bottom : mpY;
				newPoolBoundsHeight = mpY - newPoolBoundsY;
			}
			if (draggedBorderQuadrant.isAnyEastSideBorder())
			{
				mpX = extPoolChildsBounds != null && mpX < extPoolChildsBounds.right ? extPoolChildsBounds.right : mpX;
				newPoolBoundsWidth = mpX - newPoolBoundsX;
			}
			
			ExtBounds newPoolBounds = new ExtBounds(newPoolBoundsX, newPoolBoundsY, newPoolBoundsWidth, newPoolBoundsHeight);
			
			// Bounds are checked before any lane or element is touched, so a rejected step leaves
			// everything as it was.
			if (newPoolBounds.width < pool.getChangeableSizeDefaultValues().getMinWidth()
				|| newPoolBounds.height < pool.getChangeableSizeDefaultValues().getMinHeight()
				|| newPoolBounds.x <= 0 || newPoolBounds.y <= 0)
			{
				//either the pool gets too small, or it gets out of view in the top or left
				return;
			}
			
			if (oldPoolBounds.equals(newPoolBounds))
			{//nothing has changed
				return;
			}
			
			//we modify the widths or heights of the pool lanes (while at least keeping the position of the header)
			ExtBounds newFirstPoolLaneBounds = null;
			ExtBounds newLastPoolLaneBounds = null;
			if (firstPoolLane != null && lastPoolLane != null)
			{//both pool lanes exist
				if (pool.isHorizontal())
				{
					if (draggedBorderQuadrant.isAnyNorthSideBorder())
					{
						// dh is positive when the pool grows. Example: old height 300, new 340
						// gives dh=40; a first lane at y=100 with height 150 becomes y=60 with
						// height 190. Any lane height or width below 100 rejects the whole step.
						double dh = (oldPoolBounds.height - newPoolBounds.height) * (-1.0);
						Rectangle firstPoolLaneBounds = firstPoolLane.getBounds();
						if ((firstPoolLaneBounds.height + dh) < 100)
						{
							//the pool lane would get too small
							return;
						}
						newFirstPoolLaneBounds = new ExtBounds(firstPoolLaneBounds.x, firstPoolLaneBounds.y - dh, firstPoolLaneBounds.width, firstPoolLaneBounds.height + dh);
					}
					if (draggedBorderQuadrant.isAnySouthSideBorder())
					{
						// South changes only the height of the last lane, because its top stays
						// where it is.
						double dh = (oldPoolBounds.height - newPoolBounds.height) * (-1.0);
						Rectangle lastPoolLaneBounds = lastPoolLane.getBounds();
						if ((lastPoolLaneBounds.height + dh) < 100)
						{
							//the pool lane would get too small
							return;
						}
						newLastPoolLaneBounds = new ExtBounds(lastPoolLaneBounds.x, lastPoolLaneBounds.y, lastPoolLaneBounds.width, lastPoolLaneBounds.height + dh);
					}
				}
				// A vertical pool mirrors the horizontal case on the x axis: west moves and widens
				// the first lane, east widens the last.
				if (pool.isVertical())
				{
					if (draggedBorderQuadrant.isAnyWestSideBorder())
					{
						double dw = (oldPoolBounds.width - newPoolBounds.width) * (-1.0);
						Rectangle firstPoolLaneBounds = firstPoolLane.getBounds();
						if ((firstPoolLaneBounds.width + dw) < 100)
						{
							//the pool lane would get too small
							return;
						}
						newFirstPoolLaneBounds = new ExtBounds(firstPoolLaneBounds.x - dw, firstPoolLaneBounds.y, firstPoolLaneBounds.width + dw, firstPoolLaneBounds.height);
					}
					if (draggedBorderQuadrant.isAnyEastSideBorder())
					{
						double dw = (oldPoolBounds.width - newPoolBounds.width) * (-1.0);
						Rectangle lastPoolLaneBounds = lastPoolLane.getBounds();
						if ((lastPoolLaneBounds.width + dw) < 100)
						{
							//the pool lane would get too small
							return;
						}
						newLastPoolLaneBounds = new ExtBounds(lastPoolLaneBounds.x, lastPoolLaneBounds.y, lastPoolLaneBounds.width + dw, lastPoolLaneBounds.height);
					}
				}
			}
			
			// The step uses the snapped pointer but not the clamped one, and is measured from the
			// last accepted point.
			double dx = modelPoint.getX() - lastPoint.getX();
			double dy = modelPoint.getY() - lastPoint.getY();
			// If the handler refuses the move, nothing is applied and lastPoint is kept, so the
			// next drag is measured from the same point.
			if (displaceableDrawElementsHandler.move(dx, dy))
			{
				lastPoint = modelPoint;
				// Damage is requested while the pool still has its old bounds, and the repaint
				// follows after the new bounds are set.
				drawSurface.damageDrawElement(pool);
				if (firstPoolLane != null && newFirstPoolLaneBounds != null)
				{
					firstPoolLane.setBounds(newFirstPoolLaneBounds);
				}
				if (lastPoolLane != null && newLastPoolLaneBounds != null)
				{
					lastPoolLane.setBounds(newLastPoolLaneBounds);
				}
				pool.setBounds(newPoolBounds);
				// Manually routed connection lines are adjusted from the old and new pool bounds
				// of this step.
				RectangularDrawElementShapingTool.adjustManuallyModifiedConnectionLines(drawSurface, pool, relatedConnectionLines, oldPoolBounds, newPoolBounds);
				drawSurface.repaintDrawElement(pool);
			}
			
		}
		
		@Override
		public void mouseReleased(MouseEvent e)
		{
			// A release with no active resize is left unconsumed for other listeners.
			if (shouldIgnore(e) || pool == null)
			{
				return;
			}
			DrawSurface drawSurface = (DrawSurface)e.getSource();
			e.consume();
			
			// New values are recorded even if no drag step was accepted, and the edit is then
			// published with notifySync.
			undoableBoundsEdit.keepNewDrawElementValue(pool);
			undoableBoundsEdit.keepNewDrawElementValue(firstPoolLane);
			undoableBoundsEdit.keepNewDrawElementValue(lastPoolLane);
			undoableBoundsEdit.keepNewJunctures(relatedConnectionLines);
			displaceableDrawElementsHandler.keepNewBounds(undoableBoundsEdit);
			ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoableBoundsEdit);

			// Display the icons again in anchored compound elements ...
			if (pool instanceof CompoundDrawElement){
				pool.getAnchoredChildren().setIndicatorsVisible(drawSurface, true);
			}
			
			//update the model with the changed pool
			drawSurface.getModel().update(pool);
			
			// Reset comes last, because the steps above still need the pool, the lanes and the
			// edit.
			reset();
		}
	}	
	
}
