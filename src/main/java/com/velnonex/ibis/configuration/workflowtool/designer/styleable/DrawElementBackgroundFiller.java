/*
 * Sets the fill colour or gradient paint on a Graphics2D before a styleable draw element's
 * background is drawn. A static initializer checks the Java specification version and looks up the
 * LinearGradientPaint and RadialGradientPaint constructors by reflection once. The paint factories
 * then build instances through those cached constructors and return null on any failure. The
 * element-based setPaint picks a solid colour or calls the coordinate-based setPaint, which maps
 * the fill style to gradient end points or a corner centre. When no paint results, the graphics
 * keeps whatever colour was set before.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.styleable;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFillStyle;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.StyleableDrawElement;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISVersion;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Class to fill in the background of a draw element.
 */
public class DrawElementBackgroundFiller {

	/**
	 * Must stay declared above the static block, because static initializers run in textual order
	 * and both init methods log their failures through it.
	 */
	private static IBISTracer Tracer = IBISTracer.getTracer(DrawElementBackgroundFiller.class);

	private static boolean isJDK15orLower = false;

	/**
	 * Stays null if the lookup fails; newInstance on null then throws, the catch logs it and
	 * createLinearGradientPaint returns null.
	 */
	private static Constructor linearGradientPaintConstructor;

	/**
	 * The CycleMethod NO_CYCLE constant, passed as the last radial constructor argument; remains
	 * null if it was not found.
	 */
	private static Object noCycleObject;
	private static Constructor radialGradientPaintConstructor;

	static {
		// Check the Java-version.
		IBISVersion javaVersion = IBISVersion.valueOf(System.getProperty("java.specification.version", ""));
		// True only when the parsed major is 1 and the minor is 5 or less, e.g. "1.5" gives true
		// and "1.6" gives false; a true value skips the gradient path in setPaint.
		isJDK15orLower = (javaVersion.getMajor() == 1) && (javaVersion.getMinor() <= 5);

		// Try to get the linear paint
		linearGradientPaintConstructor = null;
		initLinearGradientPaint();

		// Try to get the radial paint: CycleMethod.NO_CYCLE
		noCycleObject = null;
		radialGradientPaintConstructor = null;
		initRadialGradientPaint();
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// Public methods

	public static void setPaint(Graphics2D g, DrawSurface drawSurface, StyleableDrawElement drawElement) {
		// Sets a plain colour first; if the element is also a ChangeableBackgroundElement, the
		// block below overrides it.
		if (drawElement instanceof ChangeableBackgroundColorElement) {
			ChangeableBackgroundColorElement changeableBackgroundColorElement = (ChangeableBackgroundColorElement)drawElement;
			ChangeableColor background = changeableBackgroundColorElement.getChangeableBackgroundColor();
			g.setColor(background.getColor(drawSurface, changeableBackgroundColorElement));
		}

		if (drawElement instanceof ChangeableBackgroundElement) {
			ChangeableBackgroundElement changeableBackgroundElement = (ChangeableBackgroundElement)drawElement;

			ChangeableFillStyle fillStyle = changeableBackgroundElement.getFillStyle();
			// A solid fill uses the second colour, not the first.
			if (fillStyle.isSolid()) {
				g.setColor(fillStyle.getChangeableColor2().getColor(drawSurface, changeableBackgroundElement));
			} else {
				// Gradient paints are only available after JDK 1.5 - fall back to a solid color there
				if (isJDK15orLower) {
					// Falls back to the gradient's end colour so something is still drawn where no
					// gradient classes exist.
					g.setColor(fillStyle.getChangeableColor2().getColor(drawSurface, drawElement));
				} else {
					Rectangle bounds = drawElement.getBounds();
					// The gradient gets a fixed origin of (6,6); only its width and height come
					// from the element's bounds.
					setPaint(g, drawSurface, drawElement, 6, 6, bounds.width, bounds.height, fillStyle);
				}
			}
		}

	}

	public static void setPaint(Graphics2D      g,
			                    DrawSurface     drawSurface, 
			                    StyleableDrawElement drawElement,
			                    int             x,
			                    int             y,
			                    int             width,
			                    int             height, 
			                    ChangeableFillStyle fillStyle) {
		// Color for position [0] and position [1]
		Color color1 = fillStyle.getChangeableColor1().getColor(drawSurface, drawElement);
		Color color2 = fillStyle.getChangeableColor2().getColor(drawSurface, drawElement);

		// Linear fractions make colour1 start at 0 and colour2 arrive at 60% of the way; the
		// six-argument LinearGradientPaint constructor uses NO_CYCLE, so colour2 fills the
		// remaining 40%.
		float[] linearDist = {0.0f, 0.6f};
		float[] radialDist = {0.0f, 1.0f};
		Color[] colors =  {color1, color2};

		Paint paint = null;

		// Linear distributions are pretty easy
		if (fillStyle.isFillStyle(ChangeableFillStyle.LINEAR_LEFT_TO_RIGHT)) {
			// With x=6, y=6, width=100 this runs from (6,6) to (106,6).
			paint = createLinearGradientPaint(x, y, x + width, y, linearDist, colors);
		} else if (fillStyle.isFillStyle(ChangeableFillStyle.LINEAR_RIGHT_TO_LEFT)) {
			paint = createLinearGradientPaint(x + width, y, x, y, linearDist, colors);
		} else if (fillStyle.isFillStyle(ChangeableFillStyle.LINEAR_TOP_TO_BOTTOM)) {
			paint = createLinearGradientPaint(x, y, x, y + height, linearDist, colors);
		} else if (fillStyle.isFillStyle(ChangeableFillStyle.LINEAR_BOTTOM_TO_TOP)) {
			paint = createLinearGradientPaint(x, y + height, x, y, linearDist, colors);
		}

		// Radial distributions are more complex
		if (fillStyle.isFillStyle(ChangeableFillStyle.RADIAL_TOP_LEFT)) {
			Point2D centerPoint        = new Point2D.Float(x, y);
			// Integer division runs before the float conversion and height is not used, so x=6,
			// width=100 gives a radius of 53, and an odd sum drops the half.
			float   halfOfLargerLength = ((x + width) / 2);
			paint = createRadialGradientPaint(centerPoint, halfOfLargerLength, radialDist, colors);
		} else if (fillStyle.isFillStyle(ChangeableFillStyle.RADIAL_TOP_RIGHT)) {
			Point2D centerPoint        = new Point2D.Float(x + width, y);
			float   halfOfLargerLength = ((x + width) / 2);
			paint = createRadialGradientPaint(centerPoint, halfOfLargerLength, radialDist, colors);
		} else if (fillStyle.isFillStyle(ChangeableFillStyle.RADIAL_BOTTOM_LEFT)) {
			Point2D centerPoint        = new Point2D.Float(x, y + height);
			float   halfOfLargerLength = ((x + width) / 2);
			paint = createRadialGradientPaint(centerPoint, halfOfLargerLength, radialDist, colors);
		} else if (fillStyle.isFillStyle(ChangeableFillStyle.RADIAL_BOTTOM_RIGHT)) {
			Point2D centerPoint        = new Point2D.Float(x + width, y + height);
			float   halfOfLargerLength = ((x + width) / 2);
			paint = createRadialGradientPaint(centerPoint, halfOfLargerLength, radialDist, colors);
		}

		// Set new / keep found paint
		if (paint != null) {
			g.setPaint(paint);
		}
	}

	/////////////////////////////////////
	// General gradient painting methods

	private static Paint createLinearGradientPaint(float startX, float startY, float endX, float endY, float[] fractions, Color[] colors) {
		try {
			// The float values are autoboxed to Float; newInstance unboxes them for the float
			// parameters.
			Object[] arguments = {startX, startY, endX, endY, fractions, colors};
			return (Paint)linearGradientPaintConstructor.newInstance(arguments);
		} catch (Exception ex) {
			Tracer.error("Could not create the LinearGradientPaint instance!", ex);
		}
		return null;
	}

	private static void initLinearGradientPaint() {
		try {
			// These types must match the public constructor exactly, otherwise getConstructor
			// throws NoSuchMethodException, which is logged and leaves the constructor null.
			Class[] intArgsClass = new Class[] {Float.TYPE, Float.TYPE, Float.TYPE, Float.TYPE, float[].class, Color[].class};
			Class<?> linearGradientPaintClass = Class.forName("java.awt.LinearGradientPaint");
			linearGradientPaintConstructor = linearGradientPaintClass.getConstructor(intArgsClass);
		} catch (Exception ex) {
			Tracer.error("Could not initialize the LinearGradientPaint.", ex);
		}
	}

	private static Paint createRadialGradientPaint(Point2D centerPoint, float halfOfLargerLength, float[] fractions, Color[] colors) {
		try {
			// Argument order matches the five parameter types used in initRadialGradientPaint.
			Object[] arguments = {centerPoint, halfOfLargerLength, fractions, colors, noCycleObject};
			return (Paint)radialGradientPaintConstructor.newInstance(arguments);
		} catch (Exception ex) {
			Tracer.error("Could not create the RadialGradientPaint instance!", ex);
		}
		return null;
	}

	private static void initRadialGradientPaint() {
		try {
			// Try to get the CycleMethod by its canonical name
			Class<?> cycleMethodClass = null;
			// CycleMethod is a nested enum, so it is found among the declared classes by its
			// canonical name.
			Class<?> multipleGradientPaintClass = Class.forName("java.awt.MultipleGradientPaint");
			Class[] declClasses = multipleGradientPaintClass.getDeclaredClasses();
			for (Class declClass : declClasses) {
				if ("java.awt.MultipleGradientPaint.CycleMethod".equals(declClass.getCanonicalName())) {
					cycleMethodClass = declClass;

					// Try to get the constant CycleMethod.NO_CYCLE
					for (Object cycleMethodContant : cycleMethodClass.getEnumConstants()) {
						Method nameMethod = cycleMethodContant.getClass().getMethod("name");
						// name() is called reflectively because the enum type is only known at run
						// time.
						Object cycleMethodNameObject = nameMethod.invoke(cycleMethodContant, (Object[])null);
						String cycleMethodName = (String)cycleMethodNameObject;
						if (cycleMethodName.equals("NO_CYCLE")) {
							noCycleObject = cycleMethodContant;

							// We have the CycleMethod constant - now try to get the constructor using a class reference to the CycleMethod enum
							Class[] intArgsClass = new Class[] {Point2D.class, Float.TYPE, float[].class, Color[].class, cycleMethodClass};
							Class<?> radialGradientPaintClass = Class.forName("java.awt.RadialGradientPaint");
							radialGradientPaintConstructor = radialGradientPaintClass.getConstructor(intArgsClass);
							// Returning here skips the fallback lookup below once both the
							// constant and the constructor are set.
							return;
						}
					}
					// Reached when CycleMethod exists but has no NO_CYCLE constant; the fallback
					// below still tries the constructor.
					break;
				}
			}

			// Fall back to the constructor using the cycle method class found (if any)
			Class[] intArgsClass = new Class[] {Point2D.class, Float.TYPE, float[].class, Color[].class, cycleMethodClass};
			// Reached only when NO_CYCLE was not matched, so noCycleObject stays null for any
			// later radial paint.
			Class<?> radialGradientPaintClass = Class.forName("java.awt.RadialGradientPaint");
			radialGradientPaintConstructor = radialGradientPaintClass.getConstructor(intArgsClass);
		} catch (Exception ex) {
			Tracer.error("Could not initialize the RadialGradientPaint.", ex);
		}
	}

}
