/*
 * Keeps the start and end corners of one module box, with the end set to the start plus a fixed 60
 * by 40 size on construction. Callers may later overwrite either corner. Mixing corners gives the
 * top-right and bottom-left points: a start of (0,50) yields end (60,90), upper end (60,50) and
 * lower start (0,90).
 */
package com.velnonex.ibis.server.utils.workflow.layout.horizontal.model;

import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Dimension;
import java.awt.Point;

/**
 * contains all (start/end) positions for a single workflow modules
 * (position + size of module)
 */
public class WorkflowModulePosition {

	private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowModulePosition.class);
	
	public static final int MODULE_WIDTH = 60;
	public static final int MODULE_HEIGHT = 40;
	
	/**
	 * A null start gives null, and a null size gives back the same start object, not a copy.
	 */
	public static Point add(Point startPosition, Dimension dimension) {
		if (startPosition == null){
			return null;
		}
		if (dimension == null) {
			return startPosition;
		}
		
		int newX = startPosition.x + dimension.width;
		int newY = startPosition.y + dimension.height;
		
		return new Point(newX, newY);
	}
	
	private final Dimension fModuleSize = new Dimension(MODULE_WIDTH, MODULE_HEIGHT);
	private Point fStartPosition = null;
	private Point fEndPosition = null;
	
	public WorkflowModulePosition(Point initialPosition) {
		init(initialPosition);
	}

	public Point getEndPosition() {
		return fEndPosition;
	}
	
	/**
	 * Throws NullPointerException if either corner is null.
	 */
	public Point getLowerStartPosition() {
		int newX = getStartPosition().x;
		int newY = getEndPosition().y;
		return new Point(newX, newY);
	}
	
	protected Dimension getModuleSize() {
		return fModuleSize;
	}
	public Point getStartPosition() {
		return fStartPosition;
	}
	
	public Point getUpperEndPosition() {
		int newX = getEndPosition().x;
		int newY = getStartPosition().y;
		return new Point(newX, newY);
	}
	
	
	
	/**
	 * Runs from the constructor, and fModuleSize is already set because field initialisers run
	 * before the constructor body.
	 */
	private void init(Point position) {
		setStartPosition(position);
		setEndPosition(add(position, getModuleSize()));
	}
	
	public void setEndPosition(Point endPosition) {
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("setEndPosition(): end position=" + endPosition);
		}
		
		fEndPosition = endPosition;
	}

	public void setStartPosition(Point startPosition) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("setStartPosition(): start position=" + startPosition);
		}
		
		fStartPosition = startPosition;
	}
}
