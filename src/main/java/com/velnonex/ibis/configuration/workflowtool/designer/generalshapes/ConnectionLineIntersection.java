/*
 * Classifies how two line segments relate and writes their meeting point into a point the caller
 * supplies. Slopes and y-intercepts are computed first, with a vertical segment given a fixed huge
 * slope. Equal slopes lead to a parallel or overlap check. Otherwise the crossing of the two
 * infinite lines is computed, and each segment reports how far that point lies beyond its nearer
 * end. All double comparisons go through a small absolute tolerance.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.generalshapes;

import com.velnonex.ibis.configuration.workflowtool.designer.MathUtil;

import java.awt.geom.Point2D;

public class ConnectionLineIntersection {

    /**
     * Absolute tolerance for areEqual, so slopes differing by less than this are treated as
     * parallel.
     */
    private static final double LIMIT = 0.00001;

    /**
     * Slope assigned to a vertical segment, where the difference in x would be zero.
     */
    public static final double INFINITY = 10000000000.0; // 10^10

    /**
     * Outcomes: no meeting point, collinear with a shared stretch, lines meeting beyond at least
     * one segment's ends, or segments that cross.
     */
    public enum LineIntersection {
        LINES_ARE_PARALLEL, LINES_ARE_PARALLEL_AND_OVERLAPPING, INTERSECT_OUTSIDE_SEGMENTS, INTERSECT
    };

    /**
     * Segment one runs from (x0, y0) to (x1, y1) and segment two from (x2, y2) to (x3, y3). The
     * point is written for the overlap and both intersecting results and left untouched for plain
     * parallel, so reusableIntersectionPt must be non-null whenever such a result is possible.
     */
    public static LineIntersection findLineIntersection(double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3, Point2D.Double reusableIntersectionPt) {
        // A segment whose x values differ by less than the tolerance counts as vertical, e.g. (2,
        // 0)-(2.000001, 5).
        double a0 = areEqual(x0, x1) ? INFINITY : (y0 - y1) / (x0 - x1); // Steigung
                                                                          // der
                                                                          // ersten
                                                                          // Linie
        double a1 = areEqual(x2, x3) ? INFINITY : (y2 - y3) / (x2 - x3); // Steigung
                                                                         // der
                                                                         // zweiten
                                                                         // Linie
        double b0 = y0 - a0 * x0; // y-Achsen Abschnitt der ersten Linie
        double b1 = y2 - a1 * x2; // y-Achsen Abschnitt der zweiten Linie
        double x, y;

        // Equal slopes with differing intercepts never meet. For a vertical segment the intercept
        // is y0 - 10^10 * x0, e.g. -5 * 10^10 at (5, 0), which also depends on y0. Two vertical
        // segments therefore compare their x values instead and count as collinear only when
        // those nearly coincide.
        if (areEqual(a0, a1)) { // die beiden Linien sind parallel!
            if (areEqual(x0, x1) ? !areEqual(x0, x2) : !areEqual(b0, b1)) {
                return LineIntersection.LINES_ARE_PARALLEL; // die beiden Linien
                                                            // liegen zueinander
                                                            // parallel, haben
                                                            // also keinen
                                                            // Schnittpunkt
            } else { // die beiden Linien liegen zueinander parallel und
                     // vielleicht exakt aufeinander?
                double twoMiddle;
                // Collinear case: overlap is tested on y for vertical segments and on x otherwise.
                // The comparisons are strict, so segments that only touch end to end, such as x
                // ranges [0, 5] and [5, 10], are reported as plain parallel.
                if (areEqual(x0, x1)) {
                    if (Math.min(y0, y1) < Math.max(y2, y3) && Math.max(y0, y1) > Math.min(y2, y3)) {
                        // The sum of all four values minus the smallest and largest leaves the two
                        // middle ones, and their mean is the middle of the shared stretch.
                        twoMiddle = (y0 + y1 + y2 + y3) - MathUtil.min(y0, y1, y2, y3) - MathUtil.max(y0, y1, y2, y3);
                        y = twoMiddle / 2;
                        // Inverts the huge vertical slope: with x0 = 5, y0 = 0 and y = 3 this
                        // gives (3 + 5 * 10^10) / 10^10, about 5.0000000003, so x stays on the
                        // segment within tolerance.
                        x = (y - b0) / a0;
                    } else {
                        return LineIntersection.LINES_ARE_PARALLEL;
                    }
                } else {
                    if (Math.min(x0, x1) < Math.max(x2, x3) && Math.max(x0, x1) > Math.min(x2, x3)) {
                        // E.g. x ranges [0, 10] and [4, 20]: 34 - 0 - 20 = 14, halved to 7, the
                        // middle of the shared range [4, 10].
                        twoMiddle = (x0 + x1 + x2 + x3) - MathUtil.min(x0, x1, x2, x3) - MathUtil.max(x0, x1, x2, x3);
                        x = twoMiddle / 2;
                        y = a0 * x + b0;
                    } else {
                        return LineIntersection.LINES_ARE_PARALLEL;
                    }
                }
                reusableIntersectionPt.x = x;
                reusableIntersectionPt.y = y;
                return LineIntersection.LINES_ARE_PARALLEL_AND_OVERLAPPING;
            }
        }

        // X- und Y-Koordinate des Schnittpunktes berechnen
        if (areEqual(a0, INFINITY)) {
            x = x0;
            y = a1 * x + b1;
        } else if (areEqual(a1, INFINITY)) {
            x = x2;
            y = a0 * x + b0;
        } else {
            // Solves a0 * x + b0 = a1 * x + b1; for y = x and y = -x + 4 this is x = -(0 - 4) / (1
            // + 1) = 2, giving y = 2.
            x = -(b0 - b1) / (a0 - a1);
            y = a0 * x + b0;
        }
        // Stored before the range check, so callers also receive the point when it lies outside
        // the segments.
        reusableIntersectionPt.x = x;
        reusableIntersectionPt.y = y;

        // hier wird ueberprueft, ob der Schnittpunkt auch auf den beiden
        // Linienstuecken liegt.

        double distanceFrom1; // Abstand des Schnittpunktes von der Linie 1
        // The point already lies on both infinite lines, so comparing one coordinate with the
        // segment's span is enough: y for a vertical segment, x otherwise. Inside the span the
        // distance is 0, beyond it the distance to the nearer end.
        if (areEqual(x0, x1)) { // wenn x0 und x1 sich nicht voneinander
                                // unterscheiden, dann die Abfrage nach der Y-
                                // Koordinaten machen!
            if (y0 < y1) { // Ist y0 tatsaechlich der Start waehrend y1 das
                           // Ende ist, oder ist es anders herum?
                distanceFrom1 = y < y0 ? computeLineLength(x, y, x0, y0) : (y > y1 ? computeLineLength(x, y, x1, y1) : 0); // Schnittpunkt
                                                                                                                          // kann
                                                                                                                          // ausserhalb
                                                                                                                          // des
                                                                                                                          // Liniensegmentes
                                                                                                                          // liegen
            } else {
                distanceFrom1 = y < y1 ? computeLineLength(x, y, x1, y1) : (y > y0 ? computeLineLength(x, y, x0, y0) : 0); // Schnittpunkt
                                                                                                                            // kann
                                                                                                                            // ausserhalb
                                                                                                                            // des
                                                                                                                            // Liniensegmentes
                                                                                                                            // liegen
            }
        } else if (x0 < x1) { // ( Punkt (x0 | y0) der Startpunkt und Punkt (x1
                              // | y1) der Endpunkt ist, oder ist es anders
                              // herum?)
            distanceFrom1 = x < x0 ? computeLineLength(x, y, x0, y0) : (x > x1 ? computeLineLength(x, y, x1, y1) : 0); // Schnittpunkt
                                                                                                                        // kann
                                                                                                                        // ausserhalb
                                                                                                                        // des
                                                                                                                        // Liniensegmentes
                                                                                                                        // liegen
                                                                                                                        // oder
                                                                                                                        // er
                                                                                                                        // liegt
                                                                                                                        // Exakt
                                                                                                                        // auf
                                                                                                                        // einem
                                                                                                                        // Endpunkt
        } else {
            distanceFrom1 = x < x1 ? computeLineLength(x, y, x1, y1) : (x > x0 ? computeLineLength(x, y, x0, y0) : 0); // Schnittpunkt
                                                                                                                        // kann
                                                                                                                        // ausserhalb
                                                                                                                        // des
                                                                                                                        // Liniensegmentes
                                                                                                                        // liegen
                                                                                                                        // oder
                                                                                                                        // er
                                                                                                                        // liegt
                                                                                                                        // Exakt
                                                                                                                        // auf
                                                                                                                        // einem
                                                                                                                        // Endpunkt
        }

        double distanceFrom2; // Abstand des Schnittpunktes von der Linie 2
        // E.g. for (0, 0)-(4, 4) against (0, 4)-(1, 3) the lines meet at (2, 2), past x3 = 1, so
        // this distance is the square root of 2 and the result is outside the segments.
        if (areEqual(x2, x3)) {
            if (y2 < y3) {
                distanceFrom2 = y < y2 ? computeLineLength(x, y, x2, y2) : (y > y3 ? computeLineLength(x, y, x3, y3) : 0); // Schnittpunkt
                                                                                                                            // kann
                                                                                                                            // ausserhalb
                                                                                                                            // des
                                                                                                                            // Liniensegmentes
                                                                                                                            // liegen
            } else {
                distanceFrom2 = y < y3 ? computeLineLength(x, y, x3, y3) : (y > y2 ? computeLineLength(x, y, x2, y2) : 0); // Schnittpunkt
                                                                                                                            // kann
                                                                                                                            // ausserhalb
                                                                                                                            // des
                                                                                                                            // Liniensegmentes
                                                                                                                            // liegen
            }
        } else if (x2 < x3) {
            distanceFrom2 = x < x2 ? computeLineLength(x, y, x2, y2) : (x > x3 ? computeLineLength(x, y, x3, y3) : 0); // Schnittpunkt
                                                                                                                        // kann
                                                                                                                        // ausserhalb
                                                                                                                        // des
                                                                                                                        // Liniensegmentes
                                                                                                                        // liegen
        } else {
            distanceFrom2 = x < x3 ? computeLineLength(x, y, x3, y3) : (x > x2 ? computeLineLength(x, y, x2, y2) : 0); // Schnittpunkt
                                                                                                                        // kann
                                                                                                                        // ausserhalb
                                                                                                                        // des
                                                                                                                        // Liniensegmentes
                                                                                                                        // liegen
        }

        // Both distances use the tolerance, so a point past an end by less than it still counts as
        // a real intersection.
        if (areEqual(distanceFrom1, 0.0) && areEqual(distanceFrom2, 0.0)) {
            return LineIntersection.INTERSECT;
        } else {
            return LineIntersection.INTERSECT_OUTSIDE_SEGMENTS;
        }

    }

    /**
     * Euclidean distance between the two points.
     */
    private static double computeLineLength(double x0, double y0, double x1, double y1) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Strictly less than LIMIT: 1.0 and 1.000005 are equal, 1.0 and 1.00002 are not.
     */
    private static boolean areEqual(double a, double b) {
        return Math.abs(a - b) < ConnectionLineIntersection.LIMIT;
    }

}
