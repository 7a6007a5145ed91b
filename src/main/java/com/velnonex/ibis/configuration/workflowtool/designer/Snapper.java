package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.utils.Singleton;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 *
 * snaps shape points to a grid of points -- depending on whether snap-to-grid has enabled and on the size of the grid  
 * 
 *  using the provided {@link WorkSpace} properties.
 */
public class Snapper implements PropertyChangeListener, Singleton {
	/**
	 * volatile is required for the double-checked locking in getInstance; without it another
	 * thread could see a partly built instance.
	 */
	private static volatile Snapper INSTANCE = null;

	private boolean snapToGrid;
	private int snapToGridSize;

	private Snapper() {
		// Current option values are read first, then the listeners below keep both fields up to
		// date when the options change.
		setSnapToGrid(WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.SnapToGrid));
		setSnapToGridSize(WorkSpace.getIntegerProperty(WorkbenchDiagramDesignerOptions.SnapToGridSize));

		//register as property change listener 
		WorkSpace.addPropertyChangeListener(WorkbenchDiagramDesignerOptions.SnapToGrid.getName(), this);
		WorkSpace.addPropertyChangeListener(WorkbenchDiagramDesignerOptions.SnapToGridSize.getName(), this);
	}

	/**
	 * Lazy-initialized singleton accessor
	 * 
	 * @return
	 */
	public static Snapper getInstance() {
		if (INSTANCE == null) {
			synchronized (Snapper.class) {
				if (INSTANCE == null)
					INSTANCE = new Snapper();
			}
		}
		return INSTANCE;
	}

	/**
	 * Changes pt in place and returns it. Coordinates are truncated to int first. Grid 10, base 0:
	 * x 23 gives low 20, high 30, 23-20=3<5, so 20; x 25 gives 5, not below 5, so 30. gridSize
	 * must be non-zero; the setter keeps it at least 1.
	 */
	private static Point2D snapToGrid(Point2D pt, int gridSize, int baseX, int baseY) {
		int x = (int) pt.getX();
		int y = (int) pt.getY();
		// get selected nearest grid point
		int x_low = x / gridSize * gridSize - baseX;
		int x_high = x_low + gridSize;
		int y_low = y / gridSize * gridSize - baseY;
		int y_high = y_low + gridSize;
		int halfGridSize = gridSize / 2;
		x = (x - x_low) < halfGridSize ? x_low : x_high;
		y = (y - y_low) < halfGridSize ? y_low : y_high;
		pt.setLocation(x, y);
		return pt;
	}

	/**
	 * snaps the passed point to the grid, determined by the passed base point, the Grid Size, if snap-to-grid has enabled and on the size of the grid. If snap2grid was disabled an unmodified
	 * passed point is returned
	 * 
	 * @param base
	 *            grid's base point that will be used to calculate the grid (e.g the origin point of a draw element)
	 * @param pt
	 *            graphical point that will be made absolute to base
	 * @return returns passed point or snapped to grid point , has always same instance as pt
	 */
	public Point2D snapToGrid(final Rectangle2D base, final Point2D pt) {
		if (isSnapToGrid()) {
			// The base remainder shifts the grid lines. For base.x 103 and grid 10 the remainder
			// is 3, so candidate x values are multiples of 10 minus 3: 17, 27, 37.
			final int remainderX = (int) base.getX() % snapToGridSize;
			final int remainderY = (int) base.getY() % snapToGridSize;
			snapToGrid(pt, snapToGridSize, remainderX, remainderY);
		}
		return pt;
	}
	
	/**
	 * snaps the passed point to the grid, determined the Grid Size, if snap-to-grid has enabled and on the size of the grid. If snap2grid was disabled an unmodified passed point is returned
	 * 
	 * 
	 * @param pt
	 *            graphical point that will be snapped
	 * @return returns passed point or snapped to grid point , has always same instance as pt
	 */
	public Point2D snapToGrid(final Point2D pt) {
		if (isSnapToGrid()) {
			snapToGrid(pt, snapToGridSize, 0, 0);
		}
		return pt;
	}

	/**
	 * snaps the center of the DrawElement to the drawSurface's grid 
	 * 
	 * @param drawElement
	 *            DrawElement whose position will be snapped to grid snap-to-grid is enabled and the gridsize > 1.
	 * @return dx double vector for x direction and y direction
	 */
	public Point2D snapToGrid(final DrawElement drawElement) {
		double dx = 0;
		double dy = 0;
		if (drawElement != null && isSnapToGrid()) {
			final Point2D center = drawElement.getCenter(null);
			// Cloned because snapToGrid changes its argument; otherwise center would already be
			// snapped and the delta would always be zero.
			final Point2D snappedCenter = snapToGrid((Point2D) center.clone());
			dx = snappedCenter.getX() - center.getX();
			dy = snappedCenter.getY() - center.getY();
			if (dx != 0 ||dy != 0) {
				drawElement.translate(dx, dy);
			}
		}
		// Returns (0,0) for a null element or when snapping is off.
		return new Point2D.Double(dx, dy);
	}

	/**
	 * calculates the distance of the drawElement's center to the drawSurface's grid
	 * 
	 * @param drawElement
	 * @return the delta to the snapped center, or null if there is none
	 */
	public Point getSnapToGridDelta(final DrawElement drawElement) {
		Point result = null;
		if (drawElement != null && isSnapToGrid()) {
			final Point2D center = drawElement.getCenter(null);
			final Point2D snappedCenter = snapToGrid((Point2D) center.clone());
			// ceil rounds a fractional delta upward: 2.5 gives 3 and -2.5 gives -2. Returns null,
			// not (0,0), when nothing moves.
			final int dx = (int) Math.ceil(snappedCenter.getX() - center.getX());
			final int dy = (int) Math.ceil(snappedCenter.getY() - center.getY());
			if (dx != 0 || dy != 0) {
				result = new Point(dx, dy);
			}
		}
		return result;
	}

	/**
	 * @return true if the command SnapToGrid is enabled
	 */
	public boolean isSnapToGrid() {
		// A grid of 1 snaps nothing, so it counts as off. This also keeps the divisor non-zero for
		// the callers.
		return (snapToGrid && snapToGridSize > 1);
	}

	/**
	 * @param use
	 *            true if the command SnapToGrid is used, false otherwise
	 */
	private void setSnapToGrid(boolean use) {
		this.snapToGrid = use;
	}

	/**
	 * @return the grid size that was used for snapping to the grid
	 */
	public int getSnapToGridSize() {
		return snapToGridSize;
	}

	/**
	 * @param size
	 *            set the grid size that needs to be used for snapping to the grid. Smallest grid size will be 1 pixel.
	 */
	private void setSnapToGridSize(int size) {
		// Clamped to 1 so the integer divisions in snapToGrid never divide by zero.
		this.snapToGridSize = size < 1 ? 1 : size;
	}

	/**
	 * calculates the movement based on the dragging shape's alignment and the dx,dy amounts which snapping to the grid
	 * 
	 * @param drawElement
	 * @param dx
	 * @param dy
	 * @return the horizontal and vertical delta of the snapped to grid dragging movement
	 */
	public Point getSnappedDeltaMovement(DrawElement drawElement, int dx, int dy) {
		// get alignment
		Point2D draggingAlignmentPt = drawElement.getCenter(null);
		// Alignment point is the left-top corner, or the left edge at centre height, or else the
		// centre.
		if (drawElement instanceof DraggingAlignedLeftTopDrawElement) {
			@SuppressWarnings("deprecation")
			final ExtBounds eb = drawElement.getExtBounds();
			draggingAlignmentPt.setLocation(eb.x, eb.y);
		} else if (drawElement instanceof DraggingAlignedLeftCenterDrawElement) {
			@SuppressWarnings("deprecation")
			final ExtBounds eb = drawElement.getExtBounds();
			draggingAlignmentPt.setLocation(eb.x, draggingAlignmentPt.getY());
		}
		// truncate the moved point to integer values to make snap2grid easier
		final Point2D p = new Point2D.Double((int) (draggingAlignmentPt.getX() + dx), (int) (draggingAlignmentPt.getY() + dy));
		// Snaps with base 0, or leaves p unchanged when snapping is off. Centre x 12.5, dx 6, grid
		// 10: p.x = (int)18.5 = 18, snapped to 20, and the returned dx is ceil(7.5) = 8.
		snapToGrid(p);
		dx = (int) Math.ceil(p.getX() - draggingAlignmentPt.getX());
		dy = (int) Math.ceil(p.getY() - draggingAlignmentPt.getY());
		return new Point(dx, dy);
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// The two checks are independent. Each re-reads WorkSpace instead of using the event's new
		// value.
		if (evt.getPropertyName().equals(WorkbenchDiagramDesignerOptions.SnapToGrid.getName())) {
			setSnapToGrid(WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.SnapToGrid));
		}
		if (evt.getPropertyName().equals(WorkbenchDiagramDesignerOptions.SnapToGridSize.getName())) {
			setSnapToGridSize(WorkSpace.getIntegerProperty(WorkbenchDiagramDesignerOptions.SnapToGridSize));
		}
	}

}
