package com.velnonex.ibis.configuration.workflowtool.designer.scaler;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * Abstract implementation of a {@link Scaler} implementing all the logic.<br>
 * The only difference in the implementations are the classes handling the zoom factor.
 */
public abstract class AbstractScaler
implements Scaler {

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Class level (static) variables

	/** Smallest zoom factor. */
	private static final double MIN_SCALE_FACTOR = 0.3d;  // 30%
	/** Largest zoom factor. */
	private static final double MAX_SCALE_FACTOR = 3d;  // 300%
	/** The value by which the zoom factor is increased / decreased. */
	private static final double SCALE_INCREMENT  = 0.1d;  //  10%

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Public methods

	/**
	 * Returns whether the scale factor is at its default value.
	 * 
	 * @return true / false whether the scale factor is at its default value.
	 */
	public boolean isDefaultScaleFactor() {
		// Exact comparison: only a factor of exactly 1.0 counts as default, and only then do the
		// conversions skip rounding and clamping.
		return (getScaleFactor() == DEFAULT_SCALE_FACTOR);
	}

	/**
	 * Zooms the document content in.
	 * 
	 * @return true / false whether the zoom-in was performed.
	 */
	public boolean zoomIn() {
		// Only the current factor is checked, so a step taken just below 3.0 can leave the factor
		// up to one increment above it.
		if (getScaleFactor() < MAX_SCALE_FACTOR) {
			setScaleFactor(getScaleFactor() + SCALE_INCREMENT);
			return true;
		}
		return false;
	}

	/**
	 * Zooms the document content out.
	 * 
	 * @return true / false whether the zoom-out was performed.
	 */
	public boolean zoomOut() {
		// Likewise a step taken just above 0.3 can end up to 0.1 below it; one step from a factor
		// above 0.3 still stays above 0.2.
		if (getScaleFactor() > MIN_SCALE_FACTOR) {
			setScaleFactor(getScaleFactor() - SCALE_INCREMENT);
			return true;
		}
		return false;
	}

	/**
	 * Resets the document content zoom to the default state.
	 * 
	 * @return true / false whether the zoom-reset was performed.
	 */
	public boolean zoomReset() {
		if (!isDefaultScaleFactor()) {
		    setScaleFactor(DEFAULT_SCALE_FACTOR);
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.workflowtool.designer.scaler.Scaler#fromScreen(java.awt.Point)
	 */
	public Point fromScreen(final Point p) {
		if (p == null) {
			return null;
		}
		// The argument is never modified; a copy is returned even at the default factor.
		final Point result = (Point)p.clone();
		if (!isDefaultScaleFactor()) {
		    result.setLocation(downscale(p.getX()), downscale(p.getY()));
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.workflowtool.designer.scaler.Scaler#fromScreen(java.awt.event.MouseEvent)
	 */
	public Point2D fromScreen(final MouseEvent e) {
		if (e == null) {
			return null;
		}
		if (isDefaultScaleFactor()) {
			return new Point2D.Double(e.getX(), e.getY());
		}
		return new Point2D.Double(downscale(e.getX()), downscale(e.getY()));
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.workflowtool.designer.scaler.Scaler#fromScreen(java.awt.Rectangle)
	 */
	public Rectangle fromScreen(final Rectangle rect) {
		if (rect == null) {
			return null;
		}
		final Rectangle result = (Rectangle)rect.clone();
		if (!isDefaultScaleFactor()) {
		    // The downscaled values are whole numbers, so setFrame stores them unchanged. Width
		    // and height are scaled on their own, so the right edge may differ by one from
		    // downscaling x + width.
		    result.setFrame(downscale(rect.x), downscale(rect.y), downscale(rect.width), downscale(rect.height));
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.workflowtool.designer.scaler.Scaler#toScreen(java.awt.geom.Point2D)
	 */
	public Point2D toScreen(final Point2D p) {
		if (p == null) {
			return null;
		}
		final Point2D result = (Point2D)p.clone();
		if (!isDefaultScaleFactor()) {
		    result.setLocation(upscale(p.getX()), upscale(p.getY()));
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.workflowtool.designer.scaler.Scaler#toScreen(java.awt.Rectangle)
	 */
	public Rectangle toScreen(final Rectangle rect) {
		if (rect == null) {
			return null;
		}
		final Rectangle result = (Rectangle)rect.clone();
		if (!isDefaultScaleFactor()) {
		    result.setFrame(upscale(rect.x), upscale(rect.y), upscale(rect.width), upscale(rect.height));
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.configuration.workflowtool.designer.scaler.Scaler#toScreen(java.awt.Rectangle,java.awt.Rectangle)
	 */
	public Rectangle toScreen(final Rectangle rect, final Rectangle rectToZoom) {
		if (rect == null) {
			return null;
		}
		// The destination is overwritten and returned; at the default factor it just receives the
		// source bounds.
		Rectangle reusable = rectToZoom;
		if (reusable == null) {
			// No destination given - create a new one
			reusable = new Rectangle();
		}
		if (isDefaultScaleFactor()) {
		    reusable.setFrame(rect.x, rect.y, rect.width, rect.height);
		} else {
		    reusable.setFrame(upscale(rect.x), upscale(rect.y), upscale(rect.width), upscale(rect.height));
		}
		return reusable;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Private methods

    /**
     * Downscales a given {@link Double} value for the Scaler (rounded, never negative).
     * 
     * @param value The value to downscale.
     * @return The downscaled value.
     * 
     * @see #upscale(double)
     */
    private double downscale(double value) {
        // Rounds half up and clamps at zero. Example: 25 at factor 2.0 gives floor(12.5 + 0.5) =
        // 13; -10 gives 0, so coordinates left of or above the origin collapse onto it.
        return Math.max(0.0d, StrictMath.floor((value / getScaleFactor()) + 0.5d));
    }

    /**
     * Upscales a given {@link Double} value for the Scaler (rounded, never negative).
     * 
     * @param value The value to upscale.
     * @return The upscaled value.
     * 
     * @see #downscale(double)
     */
    private double upscale(double value) {
        // Example: 7 at factor 1.5 gives floor(10.5 + 0.5) = 11. Negative input becomes 0.
        return Math.max(0.0d, StrictMath.floor((value * getScaleFactor()) + 0.5d));
    }
}
