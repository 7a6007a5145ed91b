/*
 * Static numeric helpers: a range test whose bounds may come in either order, a midpoint, and
 * varargs min and max.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

/**
 * Small numeric helpers for the geometry of the designer.
 */
public final class MathUtil {

	private MathUtil() {
	}

	/** Whether value lies within [bound1, bound2] (the bounds in either order). */
	public static boolean between(double value, double bound1, double bound2) {
		// For example, between(5, 10, 0) tests 5 against [0, 10] and gives true; the bounds
		// themselves count as inside.
		return value >= Math.min(bound1, bound2) && value <= Math.max(bound1, bound2);
	}

	/** The middle between two coordinates. */
	public static double computeMid(double a, double b) {
		return (a + b) / 2.0;
	}

	/**
	 * With no other values, the first one is returned. Math.min makes a NaN anywhere among the
	 * arguments yield NaN.
	 */
	public static double min(double first, double... others) {
		double result = first;
		for (double d : others) {
			result = Math.min(result, d);
		}
		return result;
	}

	public static double max(double first, double... others) {
		double result = first;
		for (double d : others) {
			result = Math.max(result, d);
		}
		return result;
	}
}
