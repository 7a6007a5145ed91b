package com.velnonex.ibis.server.utils.workflow.layout.horizontal;

import com.velnonex.ibis.server.utils.workflow.layout.horizontal.model.WorkflowElementPosition;
import com.velnonex.ibis.server.utils.workflow.layout.horizontal.model.WorkflowModulePosition;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Dimension;
import java.awt.Point;
import java.util.NoSuchElementException;
import java.util.Stack;

/**
 * Lays out workflow positions from left to right using two stacks. The top of the module stack is
 * the anchor for the next position. The element stack holds the open elements whose branches are
 * being laid out. reset() must run before any other method: both stacks start empty, and
 * lastElement() then throws NoSuchElementException.
 */
public class WorkflowPositioner {

	private static final IBISTracer TRACER = IBISTracer.getTracer(WorkflowPositioner.class);
	
	/** initial (x/y) position */
	private static final int INITIAL_POSX = 0;
	private static final int INITIAL_POSY = 50;
	
	/** horizontal indent for the creation of modules and workflow elements */
	private static final int INDENTX_MODULES = 50;
	private static final int INDENTX_WFELEMENTS = 75;
	/** vertical indent for the creation of branches */
	private static final int INDENTX_BRANCH = 35;
	
	private final Dimension fModuleSize =
			new Dimension(WorkflowModulePosition.MODULE_WIDTH, WorkflowModulePosition.MODULE_HEIGHT);
	
	/** lowest module point */
	private final Point fLowestPoint = new Point();

	/** stack of all open workflow elements */
	private Stack<WorkflowElementPosition> fWorkflowElementPositionStack = null;
	
	private Stack<WorkflowModulePosition> fWorkflowModulePositionStack = null;

	public WorkflowPositioner() {
		init();
	}
	
	/**
	 * Recalculates the size of the current workflow element
	 */
	public void branchFinished() {
		WorkflowElementPosition wfElement = getCurrentWFElementPosition();
		// The element's end grows to cover the branch end plus one module size. A branch end of
		// (200,130) gives at least (260,170). With no branch end yet, add returns null and the
		// element keeps its old end.
		Point branchEndPos = 
				WorkflowModulePosition.add(wfElement.getBranchEndPosition(), getModuleSize());
		wfElement.setEndPosition(getBranchEndPosition(wfElement.getEndPosition(), branchEndPos));
	}

	private int calculateNextModuleX(int positionX) {
		return positionX + INDENTX_MODULES;
	}
	
	
	private int calculateNextWFElementX(int positionX) {
		return positionX + INDENTX_WFELEMENTS;
	}
	
	public void closeBranch() {
		
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("closeBranch()");
		}
		
		WorkflowElementPosition wfElement = getCurrentWFElementPosition();
		
		// Pops every module placed in this branch until the element itself is back on top. Neither
		// class overrides equals, so this is an identity check. If the element is not on the
		// module stack, the loop empties it and lastElement throws.
		while (!wfElement.equals(fWorkflowModulePositionStack.lastElement() ) ){
			WorkflowModulePosition modulePos = fWorkflowModulePositionStack.pop();
			Point endPosition = modulePos.getEndPosition();
			Point newEndPoint = getBranchEndPosition(
					wfElement.getBranchEndPosition(), endPosition);
			wfElement.setBranchEndPosition(newEndPoint);
			setLowestPoint(newEndPoint);
		}	
		
		
	}
	
	public void closeExitBranch() {
		WorkflowElementPosition wfElement = getCurrentWFElementPosition();
		
		// Same as closeBranch, except the merged ends go to the exit branch end.
		while (!wfElement.equals(fWorkflowModulePositionStack.lastElement() ) ){
			WorkflowModulePosition modulePos = fWorkflowModulePositionStack.pop();
			Point endPosition = modulePos.getEndPosition();
			//exit branch of the current objects
			Point newEndPoint = getExitBranchEndPosition(
					wfElement.getExitBranchEndPosition(), endPosition);
			wfElement.setExitBranchEndPosition(newEndPoint);
			setLowestPoint(newEndPoint);
		}	
		
		
	}
	
	public WorkflowElementPosition closeProcessElement(){
		// Only the element stack is popped; the module stack keeps its top.
		return fWorkflowElementPositionStack.pop();
	}
	
	public void closeProcessExitBranch() {
		closeExitBranch();
	}
	
	public WorkflowElementPosition closeWorkflowElement() {
		
		WorkflowElementPosition wfElement = fWorkflowElementPositionStack.pop();
		// The element's full extent is the larger of its own end and its exit branch end. That
		// extent also widens the parent element's branch end.
		Point finalEndPosition = getBranchEndPosition(
				wfElement.getEndPosition(), wfElement.getExitBranchEndPosition());
		
		if (!fWorkflowElementPositionStack.isEmpty()) {
			WorkflowElementPosition parentWFElement = getCurrentWFElementPosition();			
			parentWFElement.setBranchEndPosition(
					getBranchEndPosition(
							parentWFElement.getBranchEndPosition(),
							finalEndPosition));
		}


		//All workflow modules should be closed on this object.
		fWorkflowModulePositionStack.pop();

		// Replaces the top of the module stack with the element. The next module in the enclosing
		// branch is then placed right of the element, not after the element's last inner module.
		// The close-branch loops leave the element on top, so the pop normally removes the element
		// itself.
		fWorkflowModulePositionStack.push(wfElement);

		
		setLowestPoint(finalEndPosition);

		return wfElement;
	}
	
	public void closeWorkflowModule() {
		// The module stays on the stack as the anchor for the next module. Its end extends the
		// current element's branch end and the lowest point.
		WorkflowModulePosition currentPos = getCurrentPosition();
		Point endPosition = currentPos.getEndPosition();
		
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("closeWorkflowModule(): end position=" + endPosition);
		}
		
		if (!fWorkflowElementPositionStack.isEmpty()) {
			WorkflowElementPosition wfElement = getCurrentWFElementPosition();					
			wfElement.setBranchEndPosition(
					getBranchEndPosition(wfElement.getBranchEndPosition(), endPosition));
		}
	
		setLowestPoint(endPosition);
	}

	private Point getBranchEndPosition(Point oldBranchEndPosition, Point newBranchEndPosition) {

		if (TRACER.isDebugEnabled()) {
			TRACER.debug("getBranchEndPosition()");

		}
		if ((oldBranchEndPosition == null) && (newBranchEndPosition == null)) {
			return null;
		} else if (oldBranchEndPosition == null) {
			return newBranchEndPosition;
		} else if (newBranchEndPosition == null) {
			return oldBranchEndPosition;
		}

		// Takes the larger value on each axis. (100,90) and (80,130) give (100,130), a point
		// neither input had. A null argument counts as absent, and two nulls give null.
		int newX = oldBranchEndPosition.x;
		if (newBranchEndPosition.x > oldBranchEndPosition.x) {
			newX = newBranchEndPosition.x;
		}
		int newY = oldBranchEndPosition.y;
		if (newBranchEndPosition.y > oldBranchEndPosition.y) {
			newY = newBranchEndPosition.y;
		}

		Point branchEndPosition = new Point(newX, newY);
		if (branchEndPosition.equals(oldBranchEndPosition)) {

			return branchEndPosition;
		}

		return branchEndPosition;
	}
	
	
	/**
	 * Throws NoSuchElementException when the module stack is empty, e.g. before reset().
	 */
	public WorkflowModulePosition getCurrentPosition() throws NoSuchElementException {
		return fWorkflowModulePositionStack.lastElement();
	}
	
	private WorkflowElementPosition getCurrentWFElementPosition() throws NoSuchElementException {
		return fWorkflowElementPositionStack.lastElement();
	}
	
	private Point getExitBranchEndPosition(Point oldExitBranchEndPosition, Point newExitBranchEndPosition) {
		if ((oldExitBranchEndPosition == null) && (newExitBranchEndPosition == null)) {
			return null;
		} else if (oldExitBranchEndPosition == null) {
			return newExitBranchEndPosition;
		} else if (newExitBranchEndPosition == null) {
			return oldExitBranchEndPosition;
		}
		
		int newX = oldExitBranchEndPosition.x;
		if (newExitBranchEndPosition.x > oldExitBranchEndPosition.x) {
			newX = newExitBranchEndPosition.x;
		}
		int newY = oldExitBranchEndPosition.y;
		if (newExitBranchEndPosition.y > oldExitBranchEndPosition.y) {
			newY = newExitBranchEndPosition.y;
		}
		
		Point exitBranchEndPosition = new Point(newX, newY);
		if (exitBranchEndPosition.equals(oldExitBranchEndPosition)) {
		
			return exitBranchEndPosition;
		}
		
		return exitBranchEndPosition;
	}
	
	private Point getLowestPoint() {
		return fLowestPoint;
	}

	public Dimension getModuleSize() {
		return fModuleSize;
	}

	private void init() {
		fWorkflowElementPositionStack = new Stack<WorkflowElementPosition>();
		fWorkflowModulePositionStack = new Stack<WorkflowModulePosition>();
	}

	public void openBranch() {
		
		if ( TRACER.isDebugEnabled() ) {
			TRACER.debug("openBranch()");
		}
		
		WorkflowElementPosition wfElement = getCurrentWFElementPosition();
		
		// The first branch starts 35 below the element's top edge. Later branches start 35 below
		// the deepest branch end so far. All use the element's x, so element start (75,50) gives
		// (75,85).
		Point startPosition = wfElement.getBranchStartPosition();
		int nextY = 0;
		//Check if this this the first branch
		if (startPosition == null) {
			//Set to the start position of the last 'workflow module'
			startPosition = wfElement.getStartPosition();
			//Compute new start point (the indentation between those are the same!). 
			nextY = startPosition.y + INDENTX_BRANCH;
		} else {
			Point endPos = wfElement.getBranchEndPosition();
			//Start a new branch below the previous one
			nextY = endPos.y + INDENTX_BRANCH;
		}
		
		Point branchStartPosition = new Point(startPosition.x, nextY);
		//Store the start position of the branch.
		wfElement.setBranchStartPosition(branchStartPosition);
		
		//Open new module
		WorkflowModulePosition nextPosition = new WorkflowModulePosition(branchStartPosition);
		// The pushed position only serves as an anchor. The first module of the branch starts 50
		// right of its right edge: (75,85) gives a first module at (185,85).
		fWorkflowModulePositionStack.push(nextPosition);
		
	}
	
	public void openExitBranch() {
		WorkflowElementPosition wfElement = getCurrentWFElementPosition();
		int nextY = 0;
		Point startPosition = wfElement.getExitBranchStartPosition();
		//Check if this this the first branch
		if (startPosition == null) {
			// exit branches are always placed below the current object. Thus the height
			// of the module does not need to be considered!
			//Set to the start position of the last 'workflow module'
			startPosition = wfElement.getStartPosition();
			Point endPosition = wfElement.getEndPosition();
			//Compute new start point (the indentation between those are the same!). 
			nextY = endPosition.y + INDENTX_BRANCH;
		} else {
			Point endPos = wfElement.getExitBranchEndPosition();			
			//Start a new branch below the previous one
			nextY = endPos.y + INDENTX_BRANCH;
		}
		
		Point exitBranchStartPosition = new Point(startPosition.x, nextY);
		//Store the start position of the branch.
		wfElement.setExitBranchStartPosition(exitBranchStartPosition);
		
		//Open new module
		WorkflowModulePosition nextPosition = new WorkflowModulePosition(exitBranchStartPosition);
		fWorkflowModulePositionStack.push(nextPosition);
	}
	
	/**
	 * Places the exit branch exactly as openExitBranch does.
	 */
	public void openProcessExitBranch() {
		WorkflowElementPosition wfElement = getCurrentWFElementPosition();
		int nextY = 0;
		Point startPosition = wfElement.getExitBranchStartPosition();
		//Check if this this the first branch
		if (startPosition == null) {
			// exit branches are always placed below the current object. Thus the height
			// of the module does not need to be considered!
			//Set to the start position of the last 'workflow module'
			startPosition = wfElement.getStartPosition();
			Point endPosition = wfElement.getEndPosition();
			//Compute new start point (the indentation between those are the same!). 
			nextY = endPosition.y + INDENTX_BRANCH;
		} else {
			Point endPos = wfElement.getExitBranchEndPosition();			
			//Start a new branch below the previous one
			nextY = endPos.y + INDENTX_BRANCH;
		}
		
		Point exitBranchStartPosition = new Point(startPosition.x, nextY);
		//Store the start position of the branch.
		wfElement.setExitBranchStartPosition(exitBranchStartPosition);
		
		//Open new module
		WorkflowModulePosition nextPosition = new WorkflowModulePosition(exitBranchStartPosition);
		fWorkflowModulePositionStack.push(nextPosition);
	}
	
	public void openWorkflowElement() {
		setNextWFElementPositionInBranch();
		// Order matters: the cast works only because the previous call pushed a
		// WorkflowElementPosition onto the module stack.
		WorkflowModulePosition currentPos = getCurrentPosition();
		fWorkflowElementPositionStack.push((WorkflowElementPosition) currentPos);
	}
	
	public void openWorkflowModule() {
		setNextModulePositionInBranch();
	}
	
	/**
	 * Recalculates the size of the process
	 */
	public void processFinished() {
		WorkflowElementPosition processElement = getCurrentWFElementPosition();
		// The process end is the lowest point plus one module size, e.g. (300,170) gives
		// (360,210).
		Point endPosition = WorkflowModulePosition.add(getLowestPoint(), getModuleSize());
		processElement.setEndPosition( endPosition);
	}
	
	public void reset() {
		fWorkflowElementPositionStack.clear();
		fWorkflowModulePositionStack.clear();
		fLowestPoint.setLocation(0, 0);
		// The root position sits on both stacks. Its end equals its start, so it has no width: the
		// first module starts at x 50 and the first element at x 75.
		Point initialPosition = new Point(INITIAL_POSX, INITIAL_POSY);
		WorkflowElementPosition firstModulePos = 
				new WorkflowElementPosition(initialPosition);
		firstModulePos.setEndPosition(initialPosition);
		fWorkflowModulePositionStack.push(firstModulePos);
		fWorkflowElementPositionStack.push(firstModulePos);
	}
	
	
	
	private void setLowestPoint(Point lowestPoint) {
		// if no new point is provided, the current lowest point is not changed
		// exit early in such a case
		if (lowestPoint == null) {
			return;
		}
		
		// no lowest point yet. use the new one
		if (fLowestPoint == null) {
			fLowestPoint.x = lowestPoint.x;
			fLowestPoint.y = lowestPoint.y;
			return;
		}
		
		// if there is already a point, compare it with the lowest point to
		// determine if the new point shows the lowest position of the
		// workflow
		if (lowestPoint.x > fLowestPoint.x) {
			fLowestPoint.x = lowestPoint.x; 
		}
		if(lowestPoint.y > fLowestPoint.y){
			fLowestPoint.y = lowestPoint.y;
		}
		
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("setLowestPoint(): lowest point=" + fLowestPoint);
		}
	}
	
	private void setNextModulePositionInBranch() {
		WorkflowModulePosition position = getCurrentPosition();
		Point endPosition = position.getUpperEndPosition();
		
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("setNextModulePositionInBranch(): end pos=" + endPosition);
		}
		
		// The next module starts 50 right of the current one's right edge, on its top line. A
		// module from (0,50) to (60,90) gives (110,50).
		int nextX = calculateNextModuleX(endPosition.x);
		
		Point nextStartPos = new Point(nextX, endPosition.y);
		
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("setNextModulePositionInBranch(): next start pos=" + nextStartPos);
		}
		
		WorkflowModulePosition nextPosition = new WorkflowModulePosition(nextStartPos);
			
		fWorkflowModulePositionStack.push(nextPosition);
		
	}
	
	private void setNextWFElementPositionInBranch() {
		WorkflowModulePosition position = getCurrentPosition();
		Point endPosition = position.getUpperEndPosition();
		
		// Elements are indented by 75 instead of 50, so the same module gives (135,50). This start
		// also feeds the lowest point.
		int nextX = calculateNextWFElementX(endPosition.x);
		
		Point nextPos = new Point(nextX, endPosition.y);
		
		setLowestPoint(nextPos);
		
		WorkflowElementPosition nextPosition = new WorkflowElementPosition(nextPos);
		
		fWorkflowModulePositionStack.push(nextPosition);		
	}

}
