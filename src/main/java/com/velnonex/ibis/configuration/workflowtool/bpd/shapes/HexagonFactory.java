/*
 * Builds hexagons whose corners lie every 60 degrees around a center, starting 30 degrees off the
 * axis. createHexagon(width, height) starts from a fixed-radius hexagon at the origin, scales it
 * evenly to fit the box, then moves it to the box's center.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class HexagonFactory {

	public static Polygon createOtherHexagon(int mittelpunktX, int mittelpunktY, int radius) {

		Polygon result = new Polygon();

		// i runs from 0 to 6, so seven points are added; i = 6 gives theta = 2π + π/6, the same
		// corner as i = 0, which closes the outline. For i = 0, theta = π/6, giving x = 0.5·radius
		// and y ≈ 0.866·radius.
		for (int i = 0; i <= 6; i++) {
			double theta = 2.0 * Math.PI / 6 * (i + 0.5);  //offset so the hexagon is rotated by 30 degrees
			int xi = (int)Math.round(mittelpunktX + Math.sin(theta) * radius);
			int yi = (int)Math.round(mittelpunktY + Math.cos(theta) * radius);
			result.addPoint(xi,yi);
		}
		return result;
	}

	public static Shape createHexagon(int width, int height) {
		Shape result = createHexagon();
		result = scaleToSize(result, width, height);
		return translateToOrigin(result, width, height);

	}

	private static Polygon createHexagon() {
		Polygon result = new Polygon();
		int radius = 100;

		// Coordinates are rounded to int before scaling, and a radius of 100 keeps that rounding
		// error to at most 0.5 in 100.
		for (int i = 0; i <= 6; i++) {
			double theta = 2.0 * Math.PI / 6 * (i + 0.5);  //offset so the hexagon is rotated by 30 degrees
			int xi = (int)Math.round(Math.sin(theta) * radius);
			int yi = (int)Math.round(Math.cos(theta) * radius);
			result.addPoint(xi,yi);
		}
		return result;
	}

	private static Shape scaleToSize(Shape shape, int width, int height) {
		Rectangle2D scalingBounds = shape.getBounds2D();

        double sx = width / scalingBounds.getWidth();
        double sy = height / scalingBounds.getHeight();
        
        // The smaller factor scales both axes evenly so the whole hexagon fits. Example: the
        // radius-100 shape spans 200 × 174, so a 200 × 100 box gives sx = 1.0 and sy ≈ 0.575, and
        // m ≈ 0.575 yields about 115 × 100.
        double m = Math.min(sx, sy);

        AffineTransform toTile = new AffineTransform();
        toTile.scale(m, m);
		shape = toTile.createTransformedShape(shape);
		return shape;
	}

	private static Shape translateToOrigin(Shape shape, int width, int height) {
		Rectangle2D translationBounds = shape.getBounds2D();
		AffineTransform translationAffineTransform = new AffineTransform();
		// The shape's top-left corner is moved to 0,0 and then the shape is centered in the
		// leftover space. In the 200 × 100 example that is about (200 − 115) / 2 ≈ 42.5
		// horizontally and 0 vertically.
		translationAffineTransform.translate(-1d * translationBounds.getX(), -1d * translationBounds.getY());
		translationAffineTransform.translate((width - translationBounds.getWidth()) / 2d, (height - translationBounds.getHeight()) / 2d);
		shape = translationAffineTransform.createTransformedShape(shape);
		return shape;
	}
}
