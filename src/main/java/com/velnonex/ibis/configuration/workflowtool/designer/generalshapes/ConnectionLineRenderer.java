/*
 * Draws a diagram connection line between a source and a target element: a polyline of
 * axis-parallel segments with rounded or square corners, arrow heads at its ends and an optional
 * label. paintDrawElement drives the painting in a fixed order: line, source arrow, target arrow,
 * label, then a hook for subclasses. recomputeConnectionLineSegments lays out four points from the
 * two elements' extended bounds, and recomputeAsDiagonalLine handles lines that attach to other
 * lines. When the UseLineHops option is set, horizontal segments get small arcs where they cross
 * other lines. Before testing another line for crossings, getIntersectionPoints recomputes that
 * line through its own renderer if the line's alreadyRecomputed flag is not yet set. The label
 * objects, the bounds rectangles and the intersection point are reused by every call.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.generalshapes;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableWithOtherConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.MathUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.ArrowHead;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ConnectionLineTool;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.MultilineDiagramLabel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ConnectionLineRenderer extends DefaultDrawElementRenderer {

	public static enum CornerStyle {
		ORTHOGONAL, ROUND
	}

	/**
	 * Half the width of a line hop: the arc starts 5 px before the crossing x and ends 5 px after
	 * it, so a single hop spans 10 px.
	 */
	private static int LINE_HOP_WIDTH = 5;
	/**
	 * How far the peak of a line hop sits above or below the horizontal segment.
	 */
	private static int LINE_HOP_HEIGHT = 6;
	
	/**
	 * Upper bound for a rounded corner; computeDiameter uses half the segment length instead when
	 * a segment is shorter than twice this value (40 px).
	 */
	protected int DEFAULT_CORNER_DIAMETER = 20;
	public static final float DEFAULT_ARROW_HEAD_SIZE = 13;
	/**
	 * Margin added on every side of the union of source, target and line bounds in
	 * getDecoratedBounds.
	 */
	private static final double BOUNDS_EXTENSION = 27.0;

	/**
	 * Passed to getBounds2D as the target rectangle on each getDecoratedBounds call, then replaced
	 * by whatever that call returns.
	 */
	protected Rectangle2D connectionLineBounds;
	protected ArrowHead defaultArrowRenderer = new ArrowHead();
	/**
	 * The label and its bounds are reused by getDecoratedBounds and drawLabel; each of them sets
	 * the text again before reading the bounds.
	 */
	protected MultilineDiagramLabel connectionLineLabel = new MultilineDiagramLabel();
	protected Rectangle connectionLineLabelBounds = new Rectangle();
	protected Color connectionLineColor = Color.black;

	private CornerStyle cornerStyle = CornerStyle.ORTHOGONAL;
	/**
	 * findLineIntersection writes each crossing into this point, so it is overwritten for every
	 * candidate segment; LineHop copies the coordinates, so hops already recorded do not change.
	 */
	private Point2D.Double reusableIntersectionPt = new Point2D.Double();

	/**
	 * The public constructor uses rounded corners; subclasses pass ORTHOGONAL through the
	 * protected constructor to get square corners.
	 */
	public ConnectionLineRenderer() {
		this(CornerStyle.ROUND);
	}

	protected ConnectionLineRenderer(CornerStyle cornerStyle) {
		super(true);
		this.cornerStyle = cornerStyle;
	}

	/**
	 * 
	 * @param rectangleBounds This may be null. In this case a new Rectangle2D object is created and returned.
	 * @return A decorated bounding box. This may be the same instance as the provided rectangleBounds or a new one.
	 * 
	 */
	@Override
	public Rectangle2D getDecoratedBounds(Rectangle2D rectangleBounds) {
		Rectangle2D rcBounds = rectangleBounds;
		if(rcBounds == null) {
			rcBounds = new Rectangle2D.Double();
		}
		
		ConnectionLine connectionLine = (ConnectionLine)getDrawElement();
		DrawElement sourceDrawElement = connectionLine.getSource();
		DrawElement targetDrawElement = connectionLine.getTarget();
		Rectangle2D sourceBounds = sourceDrawElement.getBounds2D();
		Rectangle2D targetBounds = targetDrawElement.getBounds2D();
		// Example: if the union of source, target and line bounds is (100,50,200,80), growing by
		// 27 on each side gives (73,23,255,134); the width gets one extra pixel but the height
		// does not.
		connectionLineBounds = connectionLine.getBounds2D(connectionLineBounds);
		Rectangle2D.union(sourceBounds, targetBounds, rcBounds);
		Rectangle2D.union(connectionLineBounds, rcBounds, rcBounds);
		rcBounds.setRect(rcBounds.getX()-BOUNDS_EXTENSION, rcBounds.getY()-BOUNDS_EXTENSION, rcBounds.getWidth()+2*BOUNDS_EXTENSION+1, rcBounds.getHeight()+2*BOUNDS_EXTENSION);
		
		
		String label = getLabel();
		if(StringUtil.isSet(label)) {
			connectionLineLabel.setText(label);
			connectionLineLabel.getBounds(connectionLineLabelBounds);
			int width = connectionLineLabelBounds.width;
			int height = connectionLineLabelBounds.height;
			// The label is centred on a line point, so the box grows by half the label size on
			// each side. For a 60x20 label, x moves by -30, y by -10, and the width and height
			// grow by 60 and 20. With an odd width such as 61, the integer shift is 30 while the
			// growth is 61.
			rcBounds.setRect(rcBounds.getX()-width/2, rcBounds.getY()-height/2, rcBounds.getWidth()+width, rcBounds.getHeight()+height);
		}
		
		return rcBounds;
	}

	@Override
	public void paintDrawElement(Graphics2D g) {
		ConnectionLine connectionLine = (ConnectionLine) getDrawElement();
		if (connectionLine == null) {
			return;
		}

		// The paint is set once for the line and both arrows; drawLabel later sets the color to
		// white for the label background, so the label must be drawn after them.
		g.setPaint(getPaintColor(connectionLine));

		// The renderer's origin; each part subtracts it so that absolute model coordinates land in
		// the renderer's local space.
		double dx = getX();
		double dy = getY();

		drawConnectionLine(g, dx, dy, connectionLine);
		drawSourceArrow(g, dx, dy, connectionLine);
		drawTargetArrow(g, dx, dy, connectionLine);
		drawLabel(g, dx, dy, connectionLine);
		drawAdditionalStuff(g, dx, dy, connectionLine);
	}

	public void doRecomputeConnectionLineSegments(ConnectionLine connectionLine) {
		// The flag is set before the layout so that getIntersectionPoints, running for other
		// lines, does not lay out this line a second time.
		connectionLine.alreadyRecomputed = true;
		recomputeConnectionLineSegments(connectionLine);
	}

	protected void recomputeConnectionLineSegments(ConnectionLine connectionLine) {
		// Points the user has edited, or points that are being shaped at this moment, are kept as
		// they are.
		if (connectionLine.isManuallyModified() || connectionLine.isShapingRunning()) {
			return;
		}

		DrawElement sourceDrawElement = connectionLine.getSource();
		DrawElement targetDrawElement = connectionLine.getTarget();
		
		ExtBounds extSourceBounds = sourceDrawElement.getExtBounds();
		ExtBounds extTargetBounds = targetDrawElement.getExtBounds();
		// Every layout below uses four points: a start on the source, two bends and an end on the
		// target.
		connectionLine.allocate(4);

		// The target lies below the source with more than 17 px between them (arrow size 13 plus
		// 4): the line leaves the bottom centre of the source, runs horizontally at the y that
		// MathUtil.computeMid gives for the source bottom and the target top, and enters the top
		// centre of the target.
		if (extSourceBounds.bottom < extTargetBounds.y - 13.0 - 4.0) {
			connectionLine.setPN(0, extSourceBounds.centerX, extSourceBounds.bottom);
			connectionLine.setPN(1, extSourceBounds.centerX, MathUtil.computeMid(extSourceBounds.bottom, extTargetBounds.y));
			connectionLine.setPN(2, extTargetBounds.centerX, MathUtil.computeMid(extSourceBounds.bottom, extTargetBounds.y));
			connectionLine.setPN(3, extTargetBounds.centerX, extTargetBounds.y);
		} else if (extSourceBounds.centerX < extTargetBounds.centerX) {
			// Horizontal route, target to the right. The gap is halved and rounded up after
			// reserving 13 px for the arrow. Example: source right 100 and target x 160 give
			// ceil((160-113)/2) = 24, so the vertical bend runs at x = 124.
			double halfWay = Math.ceil((extTargetBounds.x - (extSourceBounds.right + 13.0))/2);
			if(halfWay > 0){
				double middleX = extSourceBounds.right + halfWay;
				connectionLine.setPN(0, extSourceBounds.right, extSourceBounds.centerY);
				connectionLine.setPN(1, middleX, extSourceBounds.centerY);
				connectionLine.setPN(2, middleX, extTargetBounds.centerY);
				connectionLine.setPN(3, extTargetBounds.x, extTargetBounds.centerY);
			} else {
				// The boxes are too close or overlap, so the line leaves the source's left edge,
				// runs 13 px beyond whichever left edge is further left, and enters the target
				// from its left. Example: left edges 80 and 120 give a bend at x = 67.
				double middleX = extSourceBounds.x < extTargetBounds.x ? extSourceBounds.x - 13.0 : extTargetBounds.x - 13.0;
				connectionLine.setPN(0, extSourceBounds.x, extSourceBounds.centerY);
				connectionLine.setPN(1, middleX, extSourceBounds.centerY);
				connectionLine.setPN(2, middleX, extTargetBounds.centerY);
				connectionLine.setPN(3, extTargetBounds.x, extTargetBounds.centerY);
			}
		} else {
			// Mirror of the case above for a target whose centre is not to the right of the
			// source: the gap between the target's right edge plus 13 and the source's left edge
			// is halved. The line leaves the source on its left edge and enters the target on its
			// right edge.
			double halfWay = Math.ceil((extSourceBounds.x - (extTargetBounds.right + 13.0))/2);
			if(halfWay > 0){
				double middleX = extSourceBounds.x - halfWay;
				connectionLine.setPN(0, extSourceBounds.x, extSourceBounds.centerY);
				connectionLine.setPN(1, middleX, extSourceBounds.centerY);
				connectionLine.setPN(2, middleX, extTargetBounds.centerY);
				connectionLine.setPN(3, extTargetBounds.right, extTargetBounds.centerY);
			} else {
				// If there is no room between them, the line loops around the right side, 13 px
				// past the larger of the two right edges, and enters the target from its right.
				double middleX = extTargetBounds.right > extSourceBounds.right ? extTargetBounds.right + 13.0 : extSourceBounds.right + 13.0;
				connectionLine.setPN(0, extSourceBounds.right, extSourceBounds.centerY);
				connectionLine.setPN(1, middleX, extSourceBounds.centerY);
				connectionLine.setPN(2, middleX, extTargetBounds.centerY);
				connectionLine.setPN(3, extTargetBounds.right, extTargetBounds.centerY);
			}
		}
	}

	/**
	 * Returns false and leaves the points as they are when neither end is a ConnectionLine.
	 * Otherwise it places two points: the anchor at the given percentage along the attached line,
	 * and the other element's connection point towards that anchor. If both ends are lines, the
	 * target block runs last and its points win.
	 */
	protected boolean recomputeAsDiagonalLine(ConnectableWithOtherConnectionLine connectionLine) {
		DrawElement sourceDrawElement = connectionLine.getSource();
		DrawElement targetDrawElement = connectionLine.getTarget();

		if (!(sourceDrawElement instanceof ConnectionLine) && !(targetDrawElement instanceof ConnectionLine)) {
			return false;
		}

		if (sourceDrawElement instanceof ConnectionLine) {
			ConnectionLine sourceConnectionLine = (ConnectionLine) sourceDrawElement;
			Point2D pol = sourceConnectionLine.getPointOnLineFromSourceInPercent(connectionLine.getPercentOnSourceConnectionLine());
			connectionLine.allocate(2);
			connectionLine.setPN(0, pol);
			connectionLine.setPN(1, connectionLine.getTarget().getConnection(pol, null));
		}

		if (targetDrawElement instanceof ConnectionLine) {
			ConnectionLine targetConnectionLine = (ConnectionLine) targetDrawElement;
			Point2D pol = targetConnectionLine.getPointOnLineFromSourceInPercent(connectionLine.getPercentOnTargetConnectionLine());
			connectionLine.allocate(2);
			connectionLine.setPN(0, connectionLine.getSource().getConnection(pol, null));
			connectionLine.setPN(1, pol);
		}
		
		// A line ending at the tool's virtual draw element is drawn from center to center
		if (targetDrawElement == ConnectionLineTool.virtualDrawElement) {
			// This is reached only when one end is a ConnectionLine, because of the early return
			// above, and it overrides the points set before it.
			connectionLine.allocate(2);
			connectionLine.setPN(0, connectionLine.getSource().getCenter(null));
			connectionLine.setPN(1, connectionLine.getTarget().getCenter(null));
		}

		return true;
	}

	protected void drawConnectionLine(Graphics2D g, double dx, double dy, ConnectionLine connectionLine) {
		// Any line type other than 1 swaps in the line's own stroke and restores the previous
		// stroke afterwards.
		boolean useSpecialStroke = (connectionLine.getLineType() != 1);
		java.awt.Stroke oldStroke = null;
		if (useSpecialStroke) {
			oldStroke = g.getStroke();
			g.setStroke(connectionLine.getStroke());
		}

		// The whole Graphics is shifted here so that the path can use absolute points directly;
		// drawArrow subtracts dx and dy itself instead.
		g.translate(-dx, -dy);
		if(cornerStyle == CornerStyle.ROUND){
			drawConnectionLineRoundCorners(g, connectionLine);
		} else {
			drawConnectionLineOrthogonalCorners(g, connectionLine);
		}
		g.translate(dx, dy);

		if (useSpecialStroke) {
			g.setStroke(oldStroke);
		}
	}
	
	/**
	 * Builds one path through the cleaned points, with a plain lineTo for vertical segments and
	 * hop-aware drawing for horizontal ones. A segment that is neither vertical nor horizontal
	 * adds nothing to the path, so the next lineTo starts from the last point that was drawn.
	 */
	protected void drawConnectionLineOrthogonalCorners(Graphics2D g, ConnectionLine connectionLine) {
		ArrayList<ConnectionLine> allConnectionLines = getDrawSurface().getModel().getConnectionLines();
		ArrayList<Point2D> clp = cleanConnectionLinePoints(connectionLine);
		GeneralPath path = new GeneralPath();
		path.moveTo((int)clp.get(0).getX(), (int)clp.get(0).getY());
		int pointCount = clp.size();
		for (int i = 0; i < pointCount-1; i++) {
			Point2D fromPt = clp.get(i);
			Point2D toPt = clp.get(i+1);
			
			boolean verticalSegment = fromPt.getX() == toPt.getX();
			boolean horizontalSegment = fromPt.getY() == toPt.getY();
			
			ArrayList<LineHop> intersectionPoints = null;
			// Line hops are computed only for horizontal segments, and only when the workspace
			// option is on; otherwise addHorizontalLineTo gets null and draws a straight line.
			if (horizontalSegment && WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.UseLineHops)) {
				intersectionPoints = getIntersectionPoints(connectionLine, fromPt, toPt, allConnectionLines);
			}
			
			if(verticalSegment) { 
				addVerticalLineTo(path, (int)toPt.getX(), (int)toPt.getY());
				
			} else if (horizontalSegment) {
				addHorizontalLineTo(path, intersectionPoints, (int)toPt.getX(), (int)toPt.getY());
			}
		}

		// The default hook returns null, which keeps the stroke chosen in drawConnectionLine.
		Stroke connectionLineStroke = getConnectionLineStroke();
		if (connectionLineStroke != null) {
			g.setStroke(connectionLineStroke);
		}
		g.draw(path);
	}

	/**
	 * Each corner is cut off: the segment stops half a diameter short of the bend, and a quadratic
	 * curve with its control point at the bend ends half a diameter along the next segment.
	 * Example: (0,0)->(0,100)->(200,100) gives a diameter of 20, so the path draws a line to
	 * (0,90) and a curve through (0,100) to (10,100).
	 */
	protected void drawConnectionLineRoundCorners(Graphics2D g, ConnectionLine connectionLine) {
		ArrayList<ConnectionLine> allConnectionLines = getDrawSurface().getModel().getConnectionLines();
		ArrayList<Point2D> clp = cleanConnectionLinePoints(connectionLine);
		GeneralPath path = new GeneralPath();
		path.moveTo((int)clp.get(0).getX(), (int)clp.get(0).getY());
		int pointCount = clp.size();
		for (int i = 0; i < pointCount-1; i++) {
			Point2D fromPt = clp.get(i);
			Point2D toPt = clp.get(i+1);

			// The last segment has no following point, so it gets no corner.
			Point2D nPt = (i + 2 >= pointCount) ? null : clp.get(i + 2);

			boolean verticalSegment = fromPt.getX() == toPt.getX();
			boolean horizontalSegment = fromPt.getY() == toPt.getY();
			
			ArrayList<LineHop> intersectionPoints = null;
			if (horizontalSegment && WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.UseLineHops)) {
				intersectionPoints = getIntersectionPoints(connectionLine, fromPt, toPt, allConnectionLines);
			}
			
			boolean hit = false;
			if (nPt != null) {
				// The diameter is 0 when an adjacent segment is 1 px long, because (int)1/2 is 0;
				// the segment is then drawn straight by the fallback below.
				int diameter = computeMinimumDiameter(fromPt, toPt, nPt);
				if (diameter > 0) {
					int halfDiameter = diameter / 2;

					if (verticalSegment) { 
						// The four cases pick the turn direction from the positions of fromPt and
						// nPt. If the two points share an x or a y, no case matches, hit stays
						// false, and the segment is drawn straight.
						if (fromPt.getX() < nPt.getX() && fromPt.getY() < nPt.getY()) {
							addVerticalLineTo(path, (int)toPt.getX(), (int)toPt.getY() - halfDiameter);
							path.quadTo((int)toPt.getX(), (int)toPt.getY(), (int)toPt.getX() + halfDiameter, (int)toPt.getY());
							hit = true;
						}
						if (fromPt.getX() < nPt.getX() && fromPt.getY() > nPt.getY()) {
							addVerticalLineTo(path, (int)toPt.getX(), (int)toPt.getY() + halfDiameter);
							path.quadTo((int)toPt.getX(), (int)toPt.getY(), (int) (toPt.getX() + halfDiameter), (int)toPt.getY());
							hit = true;
						}
						if (fromPt.getX() > nPt.getX() && fromPt.getY() < nPt.getY()) {
							addVerticalLineTo(path, (int)toPt.getX(), (int)toPt.getY() - halfDiameter);
							path.quadTo((int)toPt.getX(), (int)toPt.getY(), (int)toPt.getX() - halfDiameter, (int)toPt.getY());
							hit = true;
						}
						if (fromPt.getX() > nPt.getX() && fromPt.getY() > nPt.getY()) {
							addVerticalLineTo(path, (int)toPt.getX(), (int)toPt.getY() + halfDiameter);
							path.quadTo((int)toPt.getX(), (int)toPt.getY(), (int)toPt.getX() - halfDiameter, (int)toPt.getY());
							hit = true;
						}
					} else if (horizontalSegment) {
						if (fromPt.getX() < nPt.getX() && fromPt.getY() < nPt.getY()) {
							addHorizontalLineTo(path, intersectionPoints, (int)toPt.getX() - halfDiameter, (int)toPt.getY());
							path.quadTo((int)toPt.getX(), (int)toPt.getY(), (int)toPt.getX(), (int)toPt.getY() + halfDiameter);
							hit = true;
						}
						if (fromPt.getX() < nPt.getX() && fromPt.getY() > nPt.getY()) {
							addHorizontalLineTo(path, intersectionPoints, (int)toPt.getX() - halfDiameter, (int)toPt.getY());
							path.quadTo((int)toPt.getX(), (int)toPt.getY(), (int)toPt.getX(), (int)toPt.getY() - halfDiameter);
							hit = true;
						}
						if (fromPt.getX() > nPt.getX() && fromPt.getY() > nPt.getY()) {
							addHorizontalLineTo(path, intersectionPoints, (int)toPt.getX() + halfDiameter, (int)toPt.getY());
							path.quadTo((int)toPt.getX(), (int)toPt.getY(), (int)toPt.getX(), (int)toPt.getY() - halfDiameter);
							hit = true;
						}
						if (fromPt.getX() > nPt.getX() && fromPt.getY() < nPt.getY()) {
							addHorizontalLineTo(path, intersectionPoints, (int)toPt.getX() + halfDiameter, (int)toPt.getY());
							path.quadTo((int)toPt.getX(), (int)toPt.getY(), (int)toPt.getX(), (int)toPt.getY() + halfDiameter);
							hit = true;
						}
					}
				}
			}

			// Without a corner, any segment that is not horizontal, including a diagonal one, is
			// drawn with a plain lineTo.
			if (!hit) {				
				if(horizontalSegment) {
					addHorizontalLineTo(path, intersectionPoints, (int)toPt.getX(), (int)toPt.getY());
				} else {
					addVerticalLineTo(path, (int)toPt.getX(), (int)toPt.getY());
				}
			}
		}

		Stroke connectionLineStroke = getConnectionLineStroke();
		if (connectionLineStroke != null) {
			g.setStroke(connectionLineStroke);
		}
		g.draw(path);
	}

	/**
	 * Hook for subclasses; null means keep the current stroke.
	 */
	protected Stroke getConnectionLineStroke() {
		return null;
	}

	/**
	 * Returns null when nothing crosses the segment; otherwise it returns the crossings of other
	 * lines' axis-parallel segments with the horizontal segment fromPt-toPt, sorted in drawing
	 * order.
	 */
	private ArrayList<LineHop> getIntersectionPoints(ConnectionLine connectionLine, Point2D fromPt, Point2D toPt, ArrayList<ConnectionLine> allConnectionLines) {
		ArrayList<LineHop> intersectionPoints = null;

		if (allConnectionLines != null && !allConnectionLines.isEmpty()) {
			double x0 = fromPt.getX();
			double y0 = fromPt.getY();
			double x1 = toPt.getX();
			double y1 = toPt.getY();
			
			// One rectangle is reused for the bounds of every other line.
			Rectangle2D reusableBounds = new Rectangle2D.Double();

			for (ConnectionLine otherConnectionLine : allConnectionLines) {
				if (connectionLine != otherConnectionLine) {
					// If the bounding box of the other ConnectionLine does not touch the current ConnectionLine, then there is nothing to do.
					if (connectionLine.intersects(otherConnectionLine.getBounds2D(reusableBounds)) == false) {
						continue;
					}

					if (!otherConnectionLine.alreadyRecomputed) {
						// Recompute the ConnectionLine
						ConnectionLineRenderer otherConnectionLineRenderer = (ConnectionLineRenderer) getDrawSurface().getCurrentRendererWithoutSettingContext(otherConnectionLine);
						DrawSurface previousDrawSurface = otherConnectionLineRenderer.getDrawSurface();
						DrawElement previousDrawElement = otherConnectionLineRenderer.getDrawElement();
						otherConnectionLineRenderer.setContext(getDrawSurface(), otherConnectionLine);
						otherConnectionLineRenderer.doRecomputeConnectionLineSegments(otherConnectionLine);
						otherConnectionLineRenderer.setContext(previousDrawSurface, previousDrawElement);
					}

					int otherPointCount = otherConnectionLine.getPointCount();
					for (int h = 0; h < otherPointCount - 1; h++) {
						Point2D otherFromPt = otherConnectionLine.getPN(h);
						Point2D otherToPt = otherConnectionLine.getPN(h + 1);
						double x2 = otherFromPt.getX();
						double y2 = otherFromPt.getY();
						double x3 = otherToPt.getX();
						double y3 = otherToPt.getY();

						// Only axis-parallel segments of the other line whose end points are not close to this horizontal segment are considered
						if ((y0 != y1 || (y1 != y2 && y1 != y3))
								&& ((x2 == x3 || y2 == y3)
										&& !MathUtil.between(y2, y1 - 2, y1 + 2) && !MathUtil.between(y3, y1 - 2, y1 + 2))
								&& ConnectionLineIntersection.LineIntersection.INTERSECT == ConnectionLineIntersection.findLineIntersection(x0, y0, x1, y1, x2, y2, x3, y3, reusableIntersectionPt)) {
							// At this point the other segment is axis-parallel, neither of its end
							// points lies within 2 px of this segment's y, and
							// reusableIntersectionPt holds the crossing. A hop is added only if
							// findDrawElement, given that point and this line, returns a
							// ConnectionLine.
							DrawElement de = getDrawSurface().getLayerHandler().findDrawElement(reusableIntersectionPt, connectionLine);

							if (de instanceof ConnectionLine) {
								if (intersectionPoints == null) {
									intersectionPoints = new ArrayList<LineHop>(1);
								}
								
								// Add a line hop for the intersection point; its direction depends on where the intersection lies on the other segment
								if (MathUtil.between(reusableIntersectionPt.y-y3, 0, Math.abs((y2-y3)/2))) {
									// Example: an other segment from y2=100 to y3=0 crossed at
									// y=30 gives 30, which is inside the range 0 to 50 passed to
									// between, so the hop goes down. A crossing at y=80 on a
									// segment from 0 to 100 gives -20, so the hop goes up.
									intersectionPoints.add(new LineHop(false, reusableIntersectionPt.x, reusableIntersectionPt.y));
								} else {
									intersectionPoints.add(new LineHop(true, reusableIntersectionPt.x, reusableIntersectionPt.y));
								}
							}
						}
					}
				}
			}

			if (intersectionPoints != null) {
				// Sort the intersection points along the direction of the segment
				boolean left2rightSegment = fromPt.getX()<=toPt.getX();
				Collections.sort(intersectionPoints, new HorizontalIntersectionsComparator(left2rightSegment));
			}
		}

		return intersectionPoints;
	}

	/**
	 * A crossing point, and whether its arc bulges towards smaller y (toTop) or larger y.
	 */
	private static class LineHop {
		boolean toTop;
		double x;
		double y;
		
		private LineHop(boolean toTop, double x, double y) {
			this.toTop = toTop;
			this.x = x;
			this.y = y;
		}
	}
	
	private static class HorizontalIntersectionsComparator implements Comparator<LineHop> {
		private boolean left2rightSegment;
		
		private HorizontalIntersectionsComparator(boolean left2rightSegment) {
			this.left2rightSegment = left2rightSegment;
		}
		
		@Override
		public int compare(LineHop o1, LineHop o2) {
			int result = (o1.x == o2.x) ? 0 : ((o1.x < o2.x) ? -1 : 1);
			
			return left2rightSegment ? result : result*-1;
		}
	}

	// Draw a straight line from the last point added to the path to (toX, toY)
	private void addVerticalLineTo(GeneralPath path, int toX, int toY) {
		path.lineTo(toX, toY);
	}
	
	// Draw a straight line from the last point added to the path to (toX, toY)
	private void addHorizontalLineTo(GeneralPath path, ArrayList<LineHop> intersectionPoints, int toX, int toY) {
		// Hops are visited in sorted order. A hop opens with a straight line to 5 px before the
		// crossing and a curve up to the peak. Example for a segment from x=0 to x=100 at y=50
		// with one upward hop at x=40: lineTo(35,50), quadTo(35,44,40,44), quadTo(45,44,45,50),
		// then the final lineTo(100,50).
		if (intersectionPoints != null) {
			Point2D lastPathPt = path.getCurrentPoint();
			// The start x is read once; every hop is checked against the segment's start and end,
			// not against the last hop drawn.
			int lastPtX = (int) lastPathPt.getX();
			
			boolean lineHopIsOpen = false;
			Boolean openLineHopToTop = null;
			int numberOfIntersectionPoints = intersectionPoints.size();
			for (int i=0; i<numberOfIntersectionPoints; i++) {
				LineHop intersectionPoint = intersectionPoints.get(i);
				LineHop nextIntersectionPoint = ((i + 1 >= numberOfIntersectionPoints) ? null : intersectionPoints.get(i + 1));

				int intersectionPointX = (int) intersectionPoint.x;
				int intersectionPointY = (int) intersectionPoint.y;
				
				// While a hop is open, its direction overrides the direction of later hops, so
				// merged hops stay on one side of the line.
				boolean toTop = (!lineHopIsOpen && intersectionPoint.toTop) || (lineHopIsOpen && openLineHopToTop);

				int intersectionPointMaxY;
				int nextIntersectionPointMaxY;
				if(toTop){
					intersectionPointMaxY = intersectionPointY - LINE_HOP_HEIGHT;
					// With no next hop, this value is 0, but it is read only when a next hop
					// exists.
					nextIntersectionPointMaxY = (nextIntersectionPoint == null) ? 0 : ((int) nextIntersectionPoint.y) - LINE_HOP_HEIGHT;
				} else {
					intersectionPointMaxY = intersectionPointY + LINE_HOP_HEIGHT;
					nextIntersectionPointMaxY = (nextIntersectionPoint == null) ? 0 : ((int) nextIntersectionPoint.y) + LINE_HOP_HEIGHT;
				}

				int lineSegmentDirection = 0; /* 0 = undefined; 1 = right; 2 = left */
				if (lastPtX <= toX) {
					lineSegmentDirection = 1;
					// A hop closer than 5 px to either end of the segment is not opened, and
					// neither is a hop met while one is already open; the open hop's plateau
					// covers the latter.
					if (intersectionPointX - LINE_HOP_WIDTH > lastPtX && intersectionPointX + LINE_HOP_WIDTH < toX && !lineHopIsOpen) {
						lineHopIsOpen = true;
						openLineHopToTop = intersectionPoint.toTop;
						
						// Draw a straight line up to the line hop
						path.lineTo(intersectionPointX - LINE_HOP_WIDTH, intersectionPointY);
						// Draw a quadratic Bezier curve showing the line hop
						path.quadTo(intersectionPointX - LINE_HOP_WIDTH, intersectionPointMaxY, intersectionPointX, intersectionPointMaxY);
					}
				} else {
					lineSegmentDirection = 2;
					if (intersectionPointX + LINE_HOP_WIDTH < lastPtX && intersectionPointX - LINE_HOP_WIDTH > toX && !lineHopIsOpen) {
						lineHopIsOpen = true;
						openLineHopToTop = intersectionPoint.toTop;

						// Draw a straight line up to the line hop
						path.lineTo(intersectionPointX + LINE_HOP_WIDTH, intersectionPointY);
						// Draw a quadratic Bezier curve showing the line hop
						path.quadTo(intersectionPointX + LINE_HOP_WIDTH, intersectionPointMaxY, intersectionPointX, intersectionPointMaxY);
					}
				}

				if (lineSegmentDirection == 1) {
					// Hops closer than 10 px apart are merged into one plateau. Example: hops at
					// 40 and 48 give 43 < 45, so the path runs level to the peak over 48 instead
					// of closing. The hop at 48 then closes with a curve down to x = 53.
					if (nextIntersectionPoint != null && nextIntersectionPoint.x - LINE_HOP_WIDTH < intersectionPoint.x + LINE_HOP_WIDTH) {
						if (lineHopIsOpen) {
							path.lineTo((int) nextIntersectionPoint.x, nextIntersectionPointMaxY);
							lineHopIsOpen = true;
						}
					} else {
						if (lineHopIsOpen) {
							path.quadTo(intersectionPointX + LINE_HOP_WIDTH, intersectionPointMaxY, intersectionPointX + LINE_HOP_WIDTH, intersectionPointY);
							lineHopIsOpen = false;
							openLineHopToTop = null;
						}
					}
				} else if (lineSegmentDirection == 2) {
					if (nextIntersectionPoint != null && nextIntersectionPoint.x + LINE_HOP_WIDTH > intersectionPoint.x - LINE_HOP_WIDTH) {
						if (lineHopIsOpen) {
							path.lineTo((int) nextIntersectionPoint.x, nextIntersectionPointMaxY);
							lineHopIsOpen = true;
						}
					} else {
						if (lineHopIsOpen) {
							path.quadTo(intersectionPointX - LINE_HOP_WIDTH, intersectionPointMaxY, intersectionPointX - LINE_HOP_WIDTH, intersectionPointY);
							lineHopIsOpen = false;
							openLineHopToTop = null;
						}
					}
				}
			}
		}
		
		path.lineTo(toX, toY);
	}
	
	private static ArrayList<Point2D> cleanConnectionLinePoints(ConnectionLine connectionLine) {
		// Each point from getPN is truncated to whole pixels, and consecutive duplicates are
		// dropped, so that the vertical and horizontal tests in the draw methods compare exact
		// values.
		ArrayList<Point2D> clp = new ArrayList<Point2D>(connectionLine.getPointCount());
		int pointCount = connectionLine.getPointCount();
		for (int i = 0; i < pointCount; i++) {
			Point2D pt = connectionLine.getPN(i);
			pt.setLocation(((int) pt.getX()), ((int) pt.getY()));
			if (clp.isEmpty() || !pt.equals(clp.get(clp.size() - 1))) {
				clp.add(pt);
			}
		}
		
		if (clp.size() >= 3) {
			// All of the 'collinear' points are removed from the outermost Point2D list - except for its first and last element.
			for (int i = clp.size() - 1; i >= 2; i--) {
				Point2D pt1 = clp.get(i);
				Point2D pt2 = clp.get(i - 1);
				Point2D pt3 = clp.get(i - 2);
				if ( (pt1.getY() == pt2.getY() && pt2.getY() == pt3.getY()) || (pt1.getX() == pt2.getX() && pt2.getX() == pt3.getX()) ) {
					clp.remove(i - 1);
				}
			}
		}

		return clp;
	}
	
	private int computeMinimumDiameter(Point2D pt0, Point2D pt1, Point2D pt2) {
		// Example: (0,0)->(0,30)->(100,30) gives min(20, 15, 20) = 15, so the corner uses a half
		// diameter of 7.
		return (int)MathUtil.min(DEFAULT_CORNER_DIAMETER, computeDiameter(pt0, pt1), computeDiameter(pt1,pt2));
	}
	
	/**
	 * Returns half the segment length when an axis-parallel segment is shorter than 40 px, and 20
	 * otherwise, including for diagonal segments. The cast applies to d before the integer
	 * division, so a length of 31 gives 15.
	 */
	private int computeDiameter(Point2D rp1, Point2D rp2){
		if (rp1.getY() == rp2.getY()) {
			double d = Math.abs(rp1.getX() - rp2.getX());
			if (d < 2 * DEFAULT_CORNER_DIAMETER) {
				return (int) d / 2;
			}
		} else if (rp1.getX() == rp2.getX()) {
			double d = Math.abs(rp1.getY() - rp2.getY());
			if (d < 2 * DEFAULT_CORNER_DIAMETER) {
				return (int) d / 2;
			}
		}
		return DEFAULT_CORNER_DIAMETER;
	}

	protected void drawSourceArrow(Graphics2D g, double dx, double dy, ConnectionLine connectionLine) {
		// Any non-zero arrow type draws the arrow head at the first point, pointing away from the
		// second point; the type itself does not choose the shape here.
		if ((connectionLine != null) && (connectionLine.getSourceArrowType() != 0)) {
			drawArrow(g, dx, dy, connectionLine.getPN(1), connectionLine.getPN(0), true);
		}
	}

	protected void drawTargetArrow(Graphics2D g, double dx, double dy, ConnectionLine connectionLine) {
		if ((connectionLine != null) && (connectionLine.getTargetArrowType() != 0)) {
			// The arrow sits on the last point and takes its direction from the second-to-last
			// point, so the line needs at least two points.
			int points = connectionLine.getPointCount();
			drawArrow(g, dx, dy, connectionLine.getPN(points - 2), connectionLine.getPN(points - 1), false);
		}
	}

	protected void drawArrow(Graphics2D g, double dx, double dy, Point2D nextOuterPoint, Point2D modulePoint, boolean isSourceArrow) {
		// The position is converted to local coordinates by subtracting the origin. It is then
		// nudged half a pixel outwards along the arrow direction and 0.15 px across it; any other
		// direction gets no nudge.
		float arrowX = (float) (modulePoint.getX() - dx);
		float arrowY = (float) (modulePoint.getY() - dy);
		ArrowHead.Direction arrowDirection = ArrowHead.getArrowDirection(nextOuterPoint, modulePoint);
		switch (arrowDirection) {
		case NORTH:
			arrowY -= 0.5f;
			arrowX += 0.15f;
			break;
		case EAST:
			arrowX += 0.5f;
			arrowY += 0.15f;
			break;
		case SOUTH:
			arrowY += 0.5f;
			arrowX += 0.15f;
			break;
		case WEST:
			arrowX -= 0.5f;
			arrowY += 0.15f;
			break;
		default:
			break;
		}
		// The arrow shape is drawn around the local origin, so the Graphics is moved to the end
		// point and moved back afterwards.
		g.translate(arrowX, arrowY);
		if(isSourceArrow) {
			drawSourceArrow(g, arrowDirection);
		} else {
			drawTargetArrow(g, arrowDirection);
		}
		g.translate(-arrowX, -arrowY);
	}

	protected void drawSourceArrow(Graphics2D g, ArrowHead.Direction arrowDirection) {
		Shape arrow = defaultArrowRenderer.getArrow(arrowDirection);
		g.fill(arrow);
	}

	protected void drawTargetArrow(Graphics2D g, ArrowHead.Direction arrowDirection) {
		Shape arrow = defaultArrowRenderer.getArrow(arrowDirection);
		g.fill(arrow);
	}

	protected void drawLabel(Graphics2D g, double dx, double dy, ConnectionLine connectionLine) {
		String label = getLabel();
		if (StringUtil.isSet(label)) {
			connectionLineLabel.setText(label);
			connectionLineLabel.getBounds(connectionLineLabelBounds);
			int labelWidth = connectionLineLabelBounds.width;
			int labelHeight = connectionLineLabelBounds.height;

			Point2D pn1 = connectionLine.getPN(1);
			// The label is centred on the second point, which is the first bend in the four-point
			// layouts. Example: a point at (124.3, 60) with a zero origin and a 60x20 label gives
			// labelX = 125 - 30 = 95 and labelY = 50.
			int labelX = ((int) Math.ceil(pn1.getX() - dx)) - (labelWidth / 2);
			int labelY = ((int) Math.ceil(pn1.getY() - dy)) - (labelHeight / 2);
			drawLabel(g, connectionLineLabel, labelX, labelY, labelWidth, labelHeight);
		}
	}

	protected void drawLabel(Graphics2D g, MultilineDiagramLabel label, int labelX, int labelY, int labelWidth, int labelHeight) {
		// A coordinate of -1 in either axis skips drawing. The white box is 1 px larger on each
		// side and hides the line under the text; the label paints from its own origin, hence the
		// translation.
		if(labelX != -1 && labelY != -1) {
			g.setColor(Color.white);
			g.fillRect(labelX-1, labelY-1, labelWidth+2, labelHeight+2);
			g.translate(labelX, labelY);
			label.paint(g);
			g.translate(-labelX, -labelY);
		}
	}

	/**
	 * Empty hook that runs after the label; subclasses draw extra decorations here.
	 */
	protected void drawAdditionalStuff(Graphics2D g, double dx, double dy, ConnectionLine connectionLine) {
	}

	protected Color getPaintColor(ConnectionLine connectionLine) {
		// Rendering hint 1 uses the selection color and hint 2 the hover color. Otherwise a
		// hovered line gets a darker selection color, and any other line gets connectionLineColor,
		// which is black unless a subclass changes it.
		if (getRenderingHint() == 1) {
			return Colors.workflowSelectionColor;
		} else if (getRenderingHint() == 2) {
			return Colors.workflowHoverColor;
		} else if (connectionLine.isHovered()) {
			return Colors.workflowSelectionColor.darker();
		}
		return connectionLineColor;
	}
}
