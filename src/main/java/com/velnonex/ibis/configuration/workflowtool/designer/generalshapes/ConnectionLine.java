/*
 * Models a connector drawn as a polyline between two draw elements. It starts with one point at
 * the source's center and one at the target's center. Length, percentage positions, nearest points
 * and boundary points are found by walking consecutive point pairs, mostly sampling each segment
 * through PointOnLineIterator. The stroke is built lazily from line type and thickness and dropped
 * whenever either changes. Moves and reshapes of the end elements are forwarded to
 * ConnectionLineShapingTool with the affected side, and equality comes from a per-instance counter
 * value rather than from geometry.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.generalshapes;

import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.HoverableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.PointOnLineIterator;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.ArrowHead;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.PolyLine2D;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.DrawElementStrokes;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineShapingTool;

import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public abstract class ConnectionLine extends PolyLine2D implements ConnectionDrawElement,
        HoverableDrawElement, Cloneable, Serializable {

    /**
     * Shared counter consumed by generateLocalHash; each construction and each clone takes the
     * next value.
     */
    private static int internalId = 0;

    /**
     * Fixed identity used by hashCode and equals, so two lines with identical points and ends are
     * still unequal unless they share this value.
     */
    private int hash = ConnectionLine.generateLocalHash();

    private DrawElementValue drawElementValue;

    protected DrawElement source;

    protected DrawElement target;

    /**
     * Line type and thickness are the inputs for the cached stroke, and their setters clear that
     * cache when the value changes.
     */
    private int lineType = 1;

    private float lineThickness = 1.0f;

    /**
     * Cached result of DrawElementStrokes.createStroke; null means getStroke must build it again
     * on its next call.
     */
    private Stroke stroke = null;

    /**
     * Arrow type codes for each end: the source starts at 0 and the target at 1, and the setters
     * store any value as given.
     */
    private int sourceArrowType = 0;

    private int targetArrowType = 1;

    /**
     * is true if the junctures of this connection line have been set explicitly.
     */
    protected boolean manuallyModified = false;

    /**
     * When true, getJunctures reports the current points even if manuallyModified is false.
     */
    protected boolean connectionLineJuntures = false;

    /**
     * holds the current direction of the arrow head of this Connection Line.
     */
    protected ArrowHead.Direction currentSourceDirection = null;

    /**
     * Stored only through its setter; unlike getTargetArrowDirection it is not derived from the
     * points here.
     */
    protected ArrowHead.Direction currentTargetDirection = null;

    protected boolean shapingRunning = false;

    protected boolean hovered = false;

    /**
     * This flag is used to indicate if the current {@link ConnectionLine} has already been recomputed
     * in this drawing cycle.
     */
    public boolean alreadyRecomputed = false;

    /**
     * Both ends are required. Point 0 is placed at the source center and point 1 at the target
     * center, and the line starts as not manually modified. A null end raises
     * IllegalArgumentException before source or target is assigned.
     */
    public ConnectionLine(DrawElement source, DrawElement target) {
        if (source != null && target != null) {
            this.source = source;
            this.target = target;

            this.manuallyModified = false;
            this.setPN(0, source.getCenter(null));
            this.setPN(1, target.getCenter(null));
        } else {
            throw new IllegalArgumentException("null DrawElements are not allowed!");
        }
    }

    //
    // DrawElementValue functions
    //

    @Override
    public boolean hasDrawElementValue() {
        return this.drawElementValue != null;
    }

    @Override
    public void setDrawElementValue(DrawElementValue drawElementValue) {
        this.drawElementValue = drawElementValue;
    }

    @Override
    public DrawElementValue getDrawElementValue() {
        return this.drawElementValue;
    }

    @Override
    public void removeDrawElementValue() {
        this.drawElementValue = null;
    }

    //
    // Style and Stroke functions
    //

    @Override
    public boolean drawWithDropShadow() {
        return false;
    }

    public int getLineType() {
        return this.lineType;
    }

    /**
     * Changing the type clears the cached stroke so getStroke rebuilds it, while setting the same
     * value keeps the existing stroke.
     */
    public void setLineType(int lineType) {
        if (lineType != this.lineType) {
            this.lineType = lineType;
            this.stroke = null;
        }
    }

    public float getLineThickness() {
        return this.lineThickness;
    }

    /**
     * Same cache rule as setLineType, using exact float comparison.
     */
    public void setLineThickness(float lineThickness) {
        if (lineThickness != this.lineThickness) {
            this.lineThickness = lineThickness;
            this.stroke = null;
        }
    }

    /**
     * The first call after construction, or after a type or thickness change, creates the stroke;
     * later calls return that same object.
     */
    public Stroke getStroke() {
        if (this.stroke == null) {
            this.stroke = DrawElementStrokes.createStroke(this.lineType, this.lineThickness);
        }
        return this.stroke;
    }

    public int getSourceArrowType() {
        return this.sourceArrowType;
    }

    public void setSourceArrowType(int sourceArrowType) {
        this.sourceArrowType = sourceArrowType;
    }

    public int getTargetArrowType() {
        return this.targetArrowType;
    }

    public void setTargetArrowType(int targetArrowType) {
        this.targetArrowType = targetArrowType;
    }

    public boolean isShapingRunning() {
        return this.shapingRunning;
    }

    public void setShapingRunning(boolean justShaped) {
        this.shapingRunning = justShaped;
    }

    @Override
    public boolean isHovered() {
        return this.hovered;
    }

    @Override
    public void setHovered(boolean hovered) {
        this.hovered = hovered;
    }

    //
    // Shapable DrawElement functions
    //

    public boolean isManuallyModified() {
        return this.manuallyModified;
    }

    public void setManuallyModified(boolean modified) {
        this.manuallyModified = modified;
    }

    /**
     * An empty list means no explicit junctures; points are reported only once they were set
     * explicitly or connectionLineJuntures is on.
     */
    @Override
    public Collection<Point> getJunctures() {
        if (this.manuallyModified || this.connectionLineJuntures) {
            return this.getJuncturesForced();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns every current point regardless of the flags, as a new list of integer points. The
     * cast truncates toward zero, so (3.9, -1.5) becomes (3, -1).
     */
    public Collection<Point> getJuncturesForced() {
        ArrayList<Point> result = new ArrayList<>(this.getPointCount());
        for (int i = 0; i < this.getPointCount(); ++i) {
            result.add(new Point((int) this.getXN(i), (int) this.getYN(i)));
        }
        return result;
    }

    /**
     * A non-empty collection replaces the points in its iteration order, sizing storage first, and
     * marks the line as manually modified. Null or empty input only clears the flag and leaves the
     * existing points in place.
     */
    @Override
    public void setJunctures(Collection<Point> myJunctures) {
        if (myJunctures != null && !myJunctures.isEmpty()) {
            this.manuallyModified = true;
            // Copied into a list so the points can be read by index.
            ArrayList<Point> junctures = new ArrayList<>(myJunctures);
            this.allocate(junctures.size());
            for (int i = 0, numberOfJunctures = junctures.size(); i < numberOfJunctures; ++i) {
                this.setPN(i, junctures.get(i));
            }
        } else {
            this.manuallyModified = false;
        }
    }

    public void setConnectionLineJuntures(boolean connectionLineJuntures) {
        this.connectionLineJuntures = connectionLineJuntures;
    }

    /**
     * @return Current Source Arrow Direction.
     */
    public ArrowHead.Direction getCurrentSourceDirection() {
        return this.currentSourceDirection;
    }

    public void setCurrentSourceDirection(ArrowHead.Direction direction) {
        this.currentSourceDirection = direction;
    }

    /**
     * @return Current Target Arrow Direction.
     */
    public ArrowHead.Direction getCurrentTargetDirection() {
        return this.currentTargetDirection;
    }

    public void setCurrentTargetDirection(ArrowHead.Direction direction) {
        this.currentTargetDirection = direction;
    }

    /**
     * @return source arrow direction
     */
    public ArrowHead.Direction getSourceArrowDirection() {
        // Takes the first segment with its points swapped, second point then first, so the
        // direction is measured toward the source end; at least two points are needed.
        return ArrowHead.getArrowDirection(this.getPN(1), this.getPN(0));
    }

    /**
     * @return target arrow direction
     */
    public ArrowHead.Direction getTargetArrowDirection() {
        // Takes the last segment in line order, second-to-last point then last point, toward the
        // target end; at least two points are needed.
        return ArrowHead.getArrowDirection(this.getPN(this.getPointCount() - 2),
                this.getPN(this.getPointCount() - 1));
    }

    /**
     * @param connectionLineSide
     * @return arrow direction of the specified side
     */
    public ArrowHead.Direction getArrowDirection(ConnectionLineShapingTool.ConnectionLineSide connectionLineSide) {
        // Any side other than SOURCE, null included, is answered with the target direction.
        if (connectionLineSide == ConnectionLineShapingTool.ConnectionLineSide.SOURCE) {
            return this.getSourceArrowDirection();
        } else { // ConnectionLineSide.TARGET
            return this.getTargetArrowDirection();
        }
    }

    public boolean isShapeable() {
        return true;
    }

    //
    // Source functions
    //

    @Override
    public boolean isSource(DrawElement drawElement) {
        // Identity comparison, not equals; a null argument is never reported as the source, even
        // when no source is set.
        return drawElement != null && this.source == drawElement;
    }

    @Override
    public DrawElement getSource() {
        return this.source;
    }

    /**
     * Sets the source of the {@link ConnectionLine}.<br>
     * The parameter can be <code>null</code> to remove the source. The end of
     * the line will then remain at the old position of the source.
     *
     * @param drawElement
     * @return old source or <code>null</code>
     */
    @Override
    public DrawElement setAsSource(DrawElement drawElement) {
        // No points are touched here and the shaping tool is not notified.
        DrawElement oldSource = this.source;
        this.source = drawElement;
        return oldSource;
    }

    public boolean isPointNearSourceBoundary(Point2D pt, double tolerance) {
        Point2D sourceBoundaryPt = this.getSourceBoundaryPt();
        // Strict comparison, so a point exactly tolerance away is not near; false when no boundary
        // point is found.
        return sourceBoundaryPt != null && Point2D.distance(pt.getX(), pt.getY(), sourceBoundaryPt.getX(), sourceBoundaryPt.getY()) < tolerance;
    }

    public Point2D getSourceBoundaryPt() {
        // Walks from the first point toward the target and stops at the first point outside the
        // source, returning the source's connection point for it. It also stops at an inside point
        // that already equals its connection point. Null when every point is inside and differs
        // from its connection point.
        for (int i = 0; i < this.getPointCount(); ++i) {
            Point2D pt = this.getPN(i);
            Point2D boundaryPt = this.source.getConnection(pt,
                    new Point2D.Double());
            if (!this.source.contains(pt)) {
                return boundaryPt;
            } else if (pt.equals(boundaryPt)) {
                return boundaryPt;
            }
        }
        return null;
    }

    /**
     * Computes the distance from {@link #source} to <code>pointOnLine</code> as percentage value.
     * The <code>pointOnLine</code> parameter MUST lie on this line.
     *
     * @param pointOnLine
     *            point to compute the distance to
     * @return the distance from source to <code>pointOnLine</code>
     */
    public double getDistanceFromSourceInPercent(Point2D pointOnLine) {
        // If the point is not found, the -1 result passes through, e.g. -1 * 100 / 200 gives -0.5;
        // a zero-length line divides by zero and yields a non-finite value.
        double distanceFromSource = this.getDistanceFromSource(pointOnLine);
        double distance = this.getDistance();

        return (distanceFromSource * 100.0 / distance);
    }

    /**
     * Length along the line up to an exact match of pointOnLine among the points the iterator
     * yields per segment: earlier segment lengths plus the straight distance from the matching
     * segment's start. For segments (0,0)-(10,0) and (10,0)-(10,10), the point (10,4) gives 10 + 4
     * = 14. Returns -1.0 when no sampled point equals it.
     */
    public double getDistanceFromSource(Point2D pointOnLine) {
        double distance = 0.0;
        for (int i = 0; i < this.getPointCount() - 1; i++) {
            Point2D fromPt = this.getPN(i);
            Point2D toPt = this.getPN(i + 1);
            Iterator<Point2D> pointOnLineIterator = new PointOnLineIterator(fromPt, toPt);
            while (pointOnLineIterator.hasNext()) {
                Point2D currentPointOnLine = pointOnLineIterator.next();
                if (currentPointOnLine.equals(pointOnLine)) {
                    return distance + fromPt.distance(pointOnLine);
                }
            }
            distance += fromPt.distance(toPt);
        }
        return -1.0;
    }

    /**
     * Brute-force search over every sampled point of every segment. The -1 value marks that no
     * candidate is taken yet, and the strict comparison keeps the earliest of equally close
     * points. With fewer than two points the loop never runs and (0, 0) is returned.
     */
    public Point2D getClosestPointOnLine(Point2D outsidePoint) {
        Point2D result = new Point2D.Double();
        double bestDistance = -1.0;
        for (int i = 0; i < this.getPointCount() - 1; i++) {
            Point2D fromPt = this.getPN(i);
            Point2D toPt = this.getPN(i + 1);
            Iterator<Point2D> pointOnLineIterator = new PointOnLineIterator(fromPt, toPt);
            while (pointOnLineIterator.hasNext()) {
                Point2D currentPointOnLine = pointOnLineIterator.next();
                double currentPtDistance = outsidePoint.distance(currentPointOnLine);
                if (bestDistance == -1.0 || currentPtDistance < bestDistance) {
                    bestDistance = currentPtDistance;
                    result.setLocation(currentPointOnLine);
                }
            }
        }
        return result;
    }

    /**
     * Computes a point somewhere on the line whose distance to source is
     * <code>percentageFromSource</code> percent of the whole length of the
     * line.
     *
     * @param percentageFromSource
     * @return point on line
     */
    public Point2D getPointOnLineFromSourceInPercent(double percentageFromSource) {
        // Converts the percentage to a length, then takes the first segment whose cumulative end
        // reaches it. With segment lengths 30 and 40, 50 percent is 35: the first segment ends at
        // 30, so the second is chosen and a point 5 along it is looked up. Above 100 percent no
        // segment qualifies and null is returned.
        double fullDistance = this.getDistance();
        double percentageDistance = percentageFromSource * fullDistance / 100.0;
        double processedDistance = 0.0;

        for (int i = 0; i < this.getPointCount() - 1; i++) {
            Point2D fromPt = this.getPN(i);
            Point2D toPt = this.getPN(i + 1);
            double segmentDistance = fromPt.distance(toPt);

            if (percentageDistance <= processedDistance + segmentDistance) {
                // Rounded up to match getDistancePoint, which also rounds each sampled distance up
                // before comparing.
                return this.getDistancePoint(Math.ceil(percentageDistance - processedDistance),
                        fromPt, toPt);
            }
            processedDistance += segmentDistance;
        }
        return null;
    }

    /**
     * Returns a copy of the first sampled point whose distance from fromPt, rounded up, reaches
     * the requested distance; null if the segment's points run out first.
     */
    private Point2D getDistancePoint(double distance, Point2D fromPt, Point2D toPt) {
        Iterator<Point2D> pointOnLineIterator = new PointOnLineIterator(fromPt, toPt);
        while (pointOnLineIterator.hasNext()) {
            Point2D currentPointOnLine = pointOnLineIterator.next();
            double currentPtDistance = fromPt.distance(currentPointOnLine);
            if (Math.ceil(currentPtDistance) >= distance) {
                return (Point2D) currentPointOnLine.clone();
            }
        }
        return null;
    }

    /**
     * Computes the comprehensive length of this line.
     *
     * @return length of the line
     */
    public double getDistance() {
        // Sum of straight segment lengths; 0.0 for fewer than two points.
        double distance = 0.0;
        for (int i = 0; i < this.getPointCount() - 1; i++) {
            Point2D fromPt = this.getPN(i);
            Point2D toPt = this.getPN(i + 1);
            distance += fromPt.distance(toPt);
        }
        return distance;
    }

    //
    // Target functions
    //

    @Override
    public boolean isTarget(DrawElement drawElement) {
        return drawElement != null && this.target == drawElement;
    }

    @Override
    public DrawElement getTarget() {
        return this.target;
    }

    /**
     * Sets the target of the {@link ConnectionLine}.<br>
     * The parameter can be <code>null</code> to remove the target. The end of
     * the line will then remain at the old position of the target.
     *
     * @param drawElement
     * @return old target or <code>null</code>
     */
    @Override
    public DrawElement setAsTarget(DrawElement drawElement) {
        // No points are touched here and the shaping tool is not notified.
        DrawElement oldTarget = this.target;
        this.target = drawElement;
        return oldTarget;
    }

    public boolean isPointNearTargetBoundary(Point2D pt, double tolerance) {
        Point2D targetBoundaryPt = this.getTargetBoundaryPt();
        // Same strict tolerance rule as isPointNearSourceBoundary.
        return targetBoundaryPt != null && Point2D.distance(pt.getX(), pt.getY(), targetBoundaryPt.getX(), targetBoundaryPt.getY()) < tolerance;
    }

    public Point2D getTargetBoundaryPt() {
        // Mirrors getSourceBoundaryPt but walks backwards from the last point, so the first
        // qualifying point is the one nearest the target end.
        for (int i = this.getPointCount() - 1; i >= 0; --i) {
            Point2D pt = this.getPN(i);
            Point2D boundaryPt = this.target.getConnection(pt,
                    new Point2D.Double());
            if (!this.target.contains(pt)) {
                return boundaryPt;
            } else if (pt.equals(boundaryPt)) {
                return boundaryPt;
            }
        }
        return null;
    }

    @Override
    public boolean contains(double x, double y, double tolerance) {
        return super.contains(x, y, tolerance);
    }

    @Override
    public Rectangle2D getBounds2D(Rectangle2D rc) {
        return super.getBounds2D(rc);
    }

    @Override
    public ExtBounds getExtBounds() {
        // Wraps the inherited no-argument bounds in a new ExtBounds on each call.
        return new ExtBounds(this.getBounds2D());
    }

    @Override
    public Point2D getConnection(Point2D outsidePt, Point2D reusablePt) {
        // Finds the sampled point nearest to outsidePt and writes it into reusablePt, allocating
        // one only when a candidate is found and none was passed. With fewer than two points
        // reusablePt comes back as passed, possibly null; equally near points keep the earlier
        // one.
        double dist = Double.MAX_VALUE;

        for (int i = 0; i < this.getPointCount() - 1; i++) {
            Point2D fromPt = this.getPN(i);
            Point2D toPt = this.getPN(i + 1);
            Iterator<Point2D> pointOnLineIterator = new PointOnLineIterator(fromPt, toPt);
            while (pointOnLineIterator.hasNext()) {
                Point2D currentPointOnLine = pointOnLineIterator.next();
                double d = currentPointOnLine.distance(outsidePt);
                if (d < dist) {
                    dist = d;
                    if (reusablePt == null) {
                        reusablePt = new Point2D.Double();
                    }
                    reusablePt.setLocation(currentPointOnLine);
                }
            }
        }

        return reusablePt;
    }

    @Override
    public boolean intersects(double x, double y, double w, double h) {
        return super.intersects(x, y, w, h);
    }

    @Override
    public void translate(double x, double y) {
        super.translate(x, y);
    }

    @Override
    public void setBounds(double x, double y, double w, double h) {
        // this method makes no sense for ConnectionLines
        return;
    }

    /**
     * Routes to the four-argument setBounds, which does nothing, so this has no effect either;
     * from must be non-null because its fields are read.
     */
    @Override
    public void setBounds(ExtBounds from) {
        this.setBounds(from.x, from.y, from.width, from.height);
    }

    //
    // Event Handling
    //

    /**
     * Notifies the shaping tool about the move event of the source element.
     *
     * @param dx
     *            Movement in X-axis direction.
     * @param dy
     *            Movement in Y-axis direction.
     */
    public void sourceElementMoved(int dx, int dy) {
        // Both move handlers differ only in the side passed to ConnectionLineShapingTool, and this
        // line changes no state of its own before forwarding.
        ConnectionLineShapingTool.drawElementMoved(this, ConnectionLineShapingTool.ConnectionLineSide.SOURCE, dx, dy);
    }

    public void targetElementMoved(int dx, int dy) {
        ConnectionLineShapingTool.drawElementMoved(this, ConnectionLineShapingTool.ConnectionLineSide.TARGET, dx, dy);
    }

    /**
     * Shape changes pass both the old and new bounds of the end element, with the side marking
     * which end it is.
     */
    public void sourceElementShaped(ExtBounds oldExtBounds, ExtBounds newExtBounds) {
        ConnectionLineShapingTool.drawElementShaped(this, ConnectionLineShapingTool.ConnectionLineSide.SOURCE, oldExtBounds, newExtBounds);
    }

    public void targetElementShaped(ExtBounds oldExtBounds, ExtBounds newExtBounds) {
        ConnectionLineShapingTool.drawElementShaped(this, ConnectionLineShapingTool.ConnectionLineSide.TARGET, oldExtBounds, newExtBounds);
    }

    //
    // Miscellaneous
    //

    private static int generateLocalHash() {
        // Class hash code plus the post-incremented counter, so consecutive calls differ by one.
        return ConnectionLine.class.hashCode() + internalId++;
    }

    @Override
    public int hashCode() {
        return this.hash;
    }

    @Override
    public boolean equals(Object otherObject) {
        // Equal only to other ConnectionLine instances reporting the same hash, which neither
        // points nor ends affect.
        if (otherObject instanceof ConnectionLine) {
            return this.hash == otherObject.hashCode();
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return this.getClass() + "[source=" + this.source + ", target=" + this.target + ", manuallyModified=" + this.manuallyModified + "]@" + this.hashCode();
    }

    @Override
    public Object clone() {
        ConnectionLine obj = (ConnectionLine) super.clone();
        // A fresh hash gives the clone its own identity, so it is neither equal to nor hashed like
        // the original; the value object is replaced by its own clone.
        obj.hash = ConnectionLine.generateLocalHash();
        obj.drawElementValue = this.drawElementValue != null ? (DrawElementValue) this.drawElementValue.clone() : null;
        return obj;
    }

}
