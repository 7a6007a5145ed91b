/*
 * Adapts the generic clipboard behaviour to business-process diagrams. Pool lanes can be cut,
 * while other anchored elements are skipped. Deleting a lane detaches it from its pool and, if
 * other lanes remain, shrinks the pool by the lane's extent and shifts the elements below it.
 * Connection-line paths are then repaired, and old and new states are recorded in an
 * UndoablePoolEdit added to the delete edit. Cloning walks anchored children recursively so that
 * every nested child is paired with its clone.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.tools;

import com.velnonex.ibis.configuration.workflowtool.bpd.BPDUtil;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.bpd.undoredo.UndoablePoolEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ClipboardTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.DraggingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.OriginalAndDuplicateContainer;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.RectangularDrawElementShapingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableDeleteDrawElementEdit;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class BPDClipboardTool extends ClipboardTool {

	private static IBISTracer Tracer = IBISTracer.getTracer(BPDClipboardTool.class);
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void freeSpaceHandlingForDeletedDrawElement(DrawElement drawElement) {
	  // do nothing at all - BPDClipboardTool does not care about free space handling
	}

	{
      // This instance initializer sets the inherited flag for every BPDClipboardTool before any of
      // its methods runs.
      specialDeleteModeActive = true;
	}
	
	/**
	 * Null counts as skipped. The PoolLane test comes before the AnchoredDrawElement test, so a
	 * lane is cut even if it is also anchored, while any other anchored element is skipped and
	 * everything else is cut.
	 */
	@Override
	protected boolean skipCutting(DrawElement drawElement) {
		if (drawElement == null) {
			return true;
		}
		else if (drawElement instanceof PoolLane) {
			return false;
		} 
		else if (drawElement instanceof AnchoredDrawElement) {
			return true;
		}
		return false;
	}
	
	@Override
	protected void afterRemoveDrawElement(DrawModel model,
	  DrawElement drawElement, UndoableDeleteDrawElementEdit undoableEdit) {
	  if (drawElement instanceof PoolLane) {
        PoolLane poolLane = (PoolLane)drawElement;
        Pool pool = poolLane.getPool();
        
        // The pool's connection lines are captured before any change, so their junctures can be
        // stored as old state and adjusted once the pool has been resized.
        List<ConnectionDrawElement> poolRelatedConnectionLines = drawSurface.getConnectedConnectionLines(pool);
        UndoablePoolEdit undoablePoolEdit = new UndoablePoolEdit(drawSurface, poolLane.getParent());
        // These old-state snapshots must be taken before the lane is removed, because undo
        // restores exactly these values.
        undoablePoolEdit.keepOldDrawElementValues(BPDUtil.getPoolableHierarchy(poolLane.getParent()));
        undoablePoolEdit.keepOldPoolLanesOrder();
        undoablePoolEdit.keepOldJunctures(poolRelatedConnectionLines); 
        
        // before resizing pool and moving elements, remember current pool bounds
        ExtBounds oldExtPoolBounds = pool.getExtBounds();
        
        drawSurface.damageDrawElement(pool);

        Rectangle poolLaneBounds = poolLane.getBounds();
        
        // The children below the lane are collected while the lane is still attached, since the
        // lookup is made relative to it.
        ArrayList<DrawElement> childs2move = BPDUtil.getChildsBelowPoolLaneButWithoutTheLanes(drawSurface, poolLane, false);
        poolLane.getParent().getAnchoredChildren().removeChild(poolLane);
        
        // only do resizing if there are still other pool lanes after deleting poolLane
        if (!poolLane.getParent().getPoolLanes().isEmpty()) {
            // The shift is minus the deleted lane's extent along the stacking axis. For a
            // horizontal pool with a lane 120 high, dx=0 and dy=-120. That value goes to
            // adjustHeightOrWidth and also moves the collected children up by 120. If the pool is
            // neither horizontal nor vertical, both stay 0.
            int dx = 0, dy = 0;
            
            // first adjust height or width of the remaining pool lanes
            if (pool.isHorizontal()) {
                dx = 0;
                dy = poolLaneBounds.height * -1;
                BPDUtil.adjustHeightOrWidth(poolLane.getParent(), dy);
            } else if (pool.isVertical()) {
                dx = poolLaneBounds.width * -1;
                dy = 0;
                BPDUtil.adjustHeightOrWidth(poolLane.getParent(), dx);
            }
            // Re-lays out the anchored children after the lane sizes have changed.
            pool.getAnchoredChildren().arrange(pool);

            // now adjust possible manual adjusted ConnectionLine paths
            List<ConnectionLine> childs2moveRelatedConnectionLines = drawSurface.getConnectedConnectionLines(childs2move);
            // Old values are kept before the move and new values after it, so the undo edit can
            // restore these children and their line junctures.
            undoablePoolEdit.keepOldDrawElementValues(childs2move); 
            undoablePoolEdit.keepOldJunctures(childs2moveRelatedConnectionLines); 
            drawSurface.moveDrawElements(childs2move, dx, dy);
            DraggingTool.adjustManuallyModifiedConnectionLines(drawSurface, childs2moveRelatedConnectionLines, childs2move, dx, dy);
            undoablePoolEdit.keepNewDrawElementValues(childs2move); 
            undoablePoolEdit.keepNewJunctures(childs2moveRelatedConnectionLines);
        }
        
        // Comparing these new bounds with the bounds saved before the change drives the path
        // correction. This also runs when no lanes remain, in which case only the lane removal
        // changed the pool.
        ExtBounds newExtPoolBounds = pool.getExtBounds();
        
        // adjust proposed paths by the pool resizing
        RectangularDrawElementShapingTool.adjustManuallyModifiedConnectionLines(drawSurface, pool, poolRelatedConnectionLines, 
          oldExtPoolBounds, newExtPoolBounds);
        drawSurface.repaintDrawElement(pool);
        
        undoablePoolEdit.keepNewDrawElementValues(BPDUtil.getPoolableHierarchy(poolLane.getParent()));
        undoablePoolEdit.keepNewPoolLanesOrder();
        undoablePoolEdit.keepNewJunctures(poolRelatedConnectionLines);
        // Nesting the pool edit in the delete edit makes undoing the delete restore the pool
        // layout as well.
        undoableEdit.addOtherEdit(undoablePoolEdit);
      }
	}
	
        @Override
	protected void keepAssociationBetweenOriginalAndClone(
	  OriginalAndDuplicateContainer<DrawElement> assocDrawElementsAndClones,
	  DrawElement drawElement, DrawElement drawElementClone) {
	  // The parent call records the top-level pair first. For poolable elements, children are then
	  // paired by list index and the method recurses, so nested lanes at any depth are associated.
	  // For example, a pool with two lanes pairs each lane with its clone, then each lane's
	  // children.
	  super.keepAssociationBetweenOriginalAndClone(assocDrawElementsAndClones, drawElement, drawElementClone);
	  if (drawElement instanceof PoolableDrawElement) {
	    PoolableDrawElement original = (PoolableDrawElement)drawElement;
		PoolableDrawElement clone = (PoolableDrawElement)drawElementClone;
		AnchoredChildren originalAnchoredChildren = original.getAnchoredChildren();
		AnchoredChildren cloneAnchoredChildren = clone.getAnchoredChildren();
		// If either side has no children, or the counts differ, no child pairs are recorded for
		// this element.
		if (originalAnchoredChildren.existChildren() && cloneAnchoredChildren.existChildren()) {
		  ArrayList<AnchoredDrawElement> originalChilds = originalAnchoredChildren.getAllChildren();
		  ArrayList<AnchoredDrawElement> cloneChilds = cloneAnchoredChildren.getAllChildren();
		  if (originalChilds.size() == cloneChilds.size()) {
		    for (int i = 0; i < originalChilds.size(); i++) {
		      DrawElement originalChild = (DrawElement)originalChilds.get(i);
		      DrawElement cloneChild = (DrawElement)cloneChilds.get(i);
		      assocDrawElementsAndClones.keep(originalChild, cloneChild); 
		      keepAssociationBetweenOriginalAndClone(assocDrawElementsAndClones, originalChild, cloneChild);
		    }
		  }
		}
	  }
	}

}
