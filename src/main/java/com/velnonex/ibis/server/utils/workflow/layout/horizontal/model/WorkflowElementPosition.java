/*
 * Extends a module position with start and end points for normal branches and for exit branches,
 * all null until set. WorkflowPositioner reads a null start as no branch opened yet; otherwise it
 * places the next branch below the stored end point.
 */
package com.velnonex.ibis.server.utils.workflow.layout.horizontal.model;

import java.awt.Point;

/**
 * contains (start/end) positions for branches of a workflow element
 * workflow elements are: gateways and catch module
 */
public class WorkflowElementPosition extends WorkflowModulePosition {
	
	
	/**
	 * The start is the most recently opened branch's start, while the positioner grows the end to
	 * the larger x and larger y of the old and new points.
	 */
	private Point fBranchStartPosition = null;
	private Point fBranchEndPosition = null;
	
	/**
	 * Exit branches keep their own pair, so they are stacked below the element's end point apart
	 * from normal branches.
	 */
	private Point fExitBranchStartPosition = null;
	private Point fExitBranchEndPosition = null;

	/**
	 * 
	 * @param initialPosition The initial module position
	 */
	public WorkflowElementPosition(Point initialPosition) {
		super(initialPosition);
	}

	public Point getBranchEndPosition() {
		return fBranchEndPosition;
	}

	public Point getBranchStartPosition() {
		return fBranchStartPosition;
	}
	
	public Point getExitBranchEndPosition() {
		return fExitBranchEndPosition;
	}
	
	public Point getExitBranchStartPosition() {
		return fExitBranchStartPosition;
	}
	
	public void setBranchEndPosition(Point branchEndPosition) {
		fBranchEndPosition = branchEndPosition;
	}

	public void setBranchStartPosition(Point branchStartPosition) {
		fBranchStartPosition = branchStartPosition;
	}
	
	public void setExitBranchEndPosition(Point exitBranchEndPosition) {
		fExitBranchEndPosition = exitBranchEndPosition;
	}

	public void setExitBranchStartPosition(Point exitBranchStartPosition) {
		fExitBranchStartPosition = exitBranchStartPosition;
	}
}
