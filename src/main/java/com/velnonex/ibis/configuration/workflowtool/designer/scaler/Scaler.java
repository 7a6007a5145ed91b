package com.velnonex.ibis.configuration.workflowtool.designer.scaler;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * Interface providing all the logic to scale all the documents elements (on the
 * {@link com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface}) and handle
 * the objects given from other documents elements inside.
 */
public interface Scaler {

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Class level (static) variables

	/** Default (no zoom) scale factor. */
	double DEFAULT_SCALE_FACTOR = 1d;  // 100%

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Public methods

	/**
	 * Sets a new scale factor.
	 * 
	 * @param scaleFactor The new scale factor.
	 */
	void setScaleFactor(double scaleFactor);

	/**
	 * Returns the current scale factor.
	 * 
	 * @return The current scale factor.
	 */
	double getScaleFactor();

	/**
	 * Creates a new instance of the given object class containing the given value
	 * scaled according to the {@link Scaler} current state.<br>
	 * <b>Note</b> that this method is used to update provided modified objects.
	 * In case new values are generated the caller will have to take care of
	 * generating the scale value.
	 * 
	 * @param p The object to scale / downscale.
	 * @return The fully scaled / downscaled object.
	 */
	Point       fromScreen(Point       p);

	/**
	 * Creates a new instance of {@link Point2D} containing the given object values 
	 * scaled according to the {@link Scaler} current state.<br>
	 * <b>Note</b> that this method is used to update provided modified objects and
	 * returns an object of type {@link Point2D} rather than a {@link MouseEvent}.
	 * The caller will have to take care of generating the expected value
	 * based on the result given by this method.
	 * 
	 * @param e The object to scale / downscale.
	 * @return The fully scaled / downscaled object.
	 */
	Point2D     fromScreen(MouseEvent  e);

	/**
	 * Creates a new instance of the given object class containing the given value
	 * scaled according to the {@link Scaler} current state.<br>
	 * <b>Note</b> that this method is used to update provided modified objects.
	 * In case new values are generated the caller will have to take care of
	 * generating the scale value.
	 * 
	 * @param rect The object to scale / downscale.
	 * @return The fully scaled / downscaled object.
	 */
	Rectangle   fromScreen(Rectangle   rect);

	/**
	 * Creates a new instance of the given object class containing the given value
	 * scaled according to the {@link Scaler} current state.<br>
	 * <b>Note</b> that this method is used to update provided modified objects.
	 * In case new values are generated the caller will have to take care of
	 * generating the scale value.
	 * 
	 * @param p The object to scale / downscale.
	 * @return The fully scaled / downscaled object.
	 */
	Point2D     toScreen(Point2D       p);

	/**
	 * Creates a new instance of the given object class containing the given value
	 * scaled according to the {@link Scaler} current state.<br>
	 * <b>Note</b> that this method is used to update provided modified objects.
	 * In case new values are generated the caller will have to take care of
	 * generating the scale value.
	 * 
	 * @param rect The object to scale / downscale.
	 * @return The fully scaled / downscaled object.
	 */
	Rectangle   toScreen(Rectangle   rect);

	/**
	 * Creates a new instance of the given object class containing the given value
	 * scaled according to the {@link Scaler} current state.<br>
	 * <b>Note</b> that this method is used to update provided modified objects.
	 * In case new values are generated the caller will have to take care of
	 * generating the scale value.
	 * 
	 * @param rect The object to scale / downscale.
	 * @param rectToZoom The destination object of this operation (if null given
	 *            a new one will be created).
	 * @return The fully scaled / downscaled object being the given destination
	 *         object handed over as a parameter.
	 */
	Rectangle   toScreen(Rectangle   rect, Rectangle   rectToZoom);
}
