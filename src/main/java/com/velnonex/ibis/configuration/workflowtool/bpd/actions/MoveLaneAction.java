/*
 * Swaps a pool lane with its neighbour in the same pool as an undoable edit, offered as a
 * context-menu action whose label and arrow icon depend on the pool's orientation. The constructor
 * records the lane, its parent and the direction, and perform dispatches on the mode and then
 * repaints. Each move gathers the child elements of both lanes and their connection lines, and
 * snapshots them into an UndoablePoolEdit. The lane then repositions itself, the children of each
 * lane are shifted by that lane's bounds change, the lines are adjusted, a second snapshot is
 * taken and the edit is published.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDUtil;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.bpd.undoredo.UndoablePoolEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.DraggingTool;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class MoveLaneAction extends AbstractToolsetAction {

  /**
   * Up and Down name the lane's place in the pool's order; in a vertical pool they are shown to
   * the user as left and right.
   */
  public enum Mode {Up, Down};

  private Mode mode;
  private DrawSurface drawSurface;
  /**
   * Captured once at construction and handed to each UndoablePoolEdit this action creates.
   */
  private PoolableDrawElement parentOfPoolLane;
  private PoolLane poolLane;

  /**
   * Label and icon follow the pool's orientation: up and down for horizontal pools, left and right
   * for vertical ones. A pool that reports neither orientation leaves the action without a name or
   * icon.
   */
  public MoveLaneAction( DrawSurface drawSurface, PoolLane poolLane, Mode mode ) {
    super();
    this.mode = mode;
    this.drawSurface = drawSurface;
    this.parentOfPoolLane = poolLane.getParent();
    this.poolLane = poolLane;
    if ( poolLane.getPool().isHorizontal() ) {
      if ( mode == Mode.Up ) {
        setName( getLangString( "BPD.ContextMenu.MoveLaneUp" ) );
        setIcon( ImageServer.getInstance().getImageIcon( IconConstants.CONTEXT_MENU_MINI_ARROW_UP ) );
      } else {
        setName( getLangString( "BPD.ContextMenu.MoveLaneDown" ) );
        setIcon( ImageServer.getInstance().getImageIcon( IconConstants.CONTEXT_MENU_MINI_ARROW_DOWN ) );
      }
    } else if ( poolLane.getPool().isVertical() ) {
      if ( mode == Mode.Up ) {
        setName( getLangString( "BPD.ContextMenu.MoveLaneLeft" ) );
        setIcon( ImageServer.getInstance().getImageIcon( IconConstants.CONTEXT_MENU_MINI_ARROW_LEFT ) );
      } else {
        setName( getLangString( "BPD.ContextMenu.MoveLaneRight" ) );
        setIcon( ImageServer.getInstance().getImageIcon( IconConstants.CONTEXT_MENU_MINI_ARROW_RIGHT ) );
      }
    }
  }

  /**
   * The repaint runs even when canMoveUp or canMoveDown refused the move. A null mode moves
   * nothing and only repaints.
   */
  public void perform( ActionEvent event ) throws VelnonexException {
    if ( mode == Mode.Up ) {
      performMoveUp();
    } else if ( mode == Mode.Down ) {
      performMoveDown();
    }
    drawSurface.repaintDrawSurface();
  }

  private void performMoveUp() {
    // Nothing happens unless the lane says it can move, so no empty undo edit is ever published.
    if ( this.poolLane.canMoveUp() ) {

      UndoablePoolEdit undoablePoolEdit = new UndoablePoolEdit( this.drawSurface,
                                                                this.parentOfPoolLane );

      final PoolLane poolLaneAbove = this.poolLane.getPoolLaneAbove();

      // The descendants of both lanes are gathered before the swap, because afterwards each group
      // must be shifted by its own lane's displacement.
      final ArrayList<DrawElement> poolLaneElements = this.drawSurface.getLayerHandler().getAllChildsOfGroupedDrawElement( this.poolLane, null );
      final ArrayList<DrawElement> poolLaneAboveElements = this.drawSurface.getLayerHandler().getAllChildsOfGroupedDrawElement( poolLaneAbove, null );

      // The lists pass through BPDUtil.removePoolLanes before the connection lines are looked up,
      // so the line search, the snapshots and the shifting all work on the filtered lists.
      BPDUtil.removePoolLanes( poolLaneElements );
      BPDUtil.removePoolLanes( poolLaneAboveElements );

      final List<ConnectionLine> poolLaneRelatedConnectionLines = this.drawSurface.getConnectedConnectionLines( poolLaneElements );
      final List<ConnectionLine> poolLaneAboveRelatedConnectionLines = this.drawSurface.getConnectedConnectionLines( poolLaneAboveElements );

      // Keep old drawElement values and junctures
      undoablePoolEdit.keepOldDrawElementValues( poolLaneElements );
      undoablePoolEdit.keepOldDrawElementValues( poolLaneAboveElements );

      // Old values, lane order and junctures must be recorded before moveUp changes anything;
      // recorded later, undo would restore the already moved state.
      undoablePoolEdit.keepOldPoolLanesOrder();

      undoablePoolEdit.keepOldJunctures( poolLaneRelatedConnectionLines );
      undoablePoolEdit.keepOldJunctures( poolLaneAboveRelatedConnectionLines );

      // Save old bounds for delta calculation
      final Rectangle plBeforeMoveBounds = this.poolLane.getBounds();
      final Rectangle plAboveBeforeMoveBounds = poolLaneAbove.getBounds();

      // Swap this pool lane with the pool lane above it
      this.poolLane.moveUp();

      // Save new bounds to calculate deltaX and deltaY
      final Rectangle plAfterMoveBounds = this.poolLane.getBounds();
      final Rectangle plAboveAfterMoveBounds = poolLaneAbove.getBounds();

      // Each delta is the after value minus the before value. For example, a lane whose bounds go
      // from y=200 to y=120 gives plDY=-80, so every element inside it moves 80 up along with it.
      final int plDX = plAfterMoveBounds.x - plBeforeMoveBounds.x;
      final int plDY = plAfterMoveBounds.y - plBeforeMoveBounds.y;

      final int plAboveDX = plAboveAfterMoveBounds.x - plAboveBeforeMoveBounds.x;
      final int plAboveDY = plAboveAfterMoveBounds.y - plAboveBeforeMoveBounds.y;

      // Move drawElements of all their pool lanes
      this.drawSurface.moveDrawElements( poolLaneElements, plDX, plDY );
      this.drawSurface.moveDrawElements( poolLaneAboveElements, plAboveDX, plAboveDY );

      // Lines are adjusted only after the elements have moved, and each group of lines uses the
      // same delta as the elements of its lane.
      DraggingTool.adjustManuallyModifiedConnectionLines( this.drawSurface, poolLaneRelatedConnectionLines, poolLaneElements, plDX, plDY );
      DraggingTool.adjustManuallyModifiedConnectionLines( this.drawSurface, poolLaneAboveRelatedConnectionLines, poolLaneAboveElements, plAboveDX, plAboveDY );

      // Keep new drawElement values and junctures
      undoablePoolEdit.keepNewDrawElementValues( poolLaneElements );
      undoablePoolEdit.keepNewDrawElementValues( poolLaneAboveElements );

      // The new snapshots are taken only once elements and lines are in their final places, which
      // gives the edit both ends of the change for undo and redo.
      undoablePoolEdit.keepNewPoolLanesOrder();

      undoablePoolEdit.keepNewJunctures( poolLaneRelatedConnectionLines );
      undoablePoolEdit.keepNewJunctures( poolLaneAboveRelatedConnectionLines );

      // The finished edit is passed synchronously to the WORKFLOW_UNDOREDO_ADD observers, so it is
      // registered before perform repaints.
      ObservationManager.notifySync( "WORKFLOW_UNDOREDO_ADD", undoablePoolEdit );
    }
  }

  /**
   * Mirrors performMoveUp with the lane below: the same snapshot, swap, shift and publish
   * sequence, driven by canMoveDown, getPoolLaneBelow and moveDown.
   */
  private void performMoveDown() {
    if ( this.poolLane.canMoveDown() ) {

      UndoablePoolEdit undoablePoolEdit = new UndoablePoolEdit( this.drawSurface,
                                                                this.parentOfPoolLane );

      final PoolLane poolLaneBelow = this.poolLane.getPoolLaneBelow();

      final ArrayList<DrawElement> poolLaneElements = this.drawSurface.getLayerHandler().getAllChildsOfGroupedDrawElement( this.poolLane, null );
      final ArrayList<DrawElement> poolLaneBelowElements = this.drawSurface.getLayerHandler().getAllChildsOfGroupedDrawElement( poolLaneBelow, null );

      BPDUtil.removePoolLanes( poolLaneElements );
      BPDUtil.removePoolLanes( poolLaneBelowElements );

      final List<ConnectionLine> poolLaneRelatedConnectionLines = this.drawSurface.getConnectedConnectionLines( poolLaneElements );
      final List<ConnectionLine> poolLaneBelowRelatedConnectionLines = this.drawSurface.getConnectedConnectionLines( poolLaneBelowElements );

      // Keep old drawElement values and junctures
      undoablePoolEdit.keepOldDrawElementValues( poolLaneElements );
      undoablePoolEdit.keepOldDrawElementValues( poolLaneBelowElements );

      undoablePoolEdit.keepOldPoolLanesOrder();

      undoablePoolEdit.keepOldJunctures( poolLaneRelatedConnectionLines );
      undoablePoolEdit.keepOldJunctures( poolLaneBelowRelatedConnectionLines );

      // Save old bounds for delta calculation
      final Rectangle plBeforeMoveBounds = this.poolLane.getBounds();
      final Rectangle plBelowBeforeMoveBounds = poolLaneBelow.getBounds();

      // Swap this pool lane with the pool lane below it
      this.poolLane.moveDown();

      // Save new bounds to calculate deltaX and deltaY
      final Rectangle plAfterMoveBounds = this.poolLane.getBounds();
      final Rectangle plBelowAfterMoveBounds = poolLaneBelow.getBounds();

      // Same arithmetic as the upward case: a lane going from y=120 to y=200 gives plDY=80, and
      // its children move 80 down.
      final int plDX = plAfterMoveBounds.x - plBeforeMoveBounds.x;
      final int plDY = plAfterMoveBounds.y - plBeforeMoveBounds.y;

      final int plBelowDX = plBelowAfterMoveBounds.x - plBelowBeforeMoveBounds.x;
      final int plBelowDY = plBelowAfterMoveBounds.y - plBelowBeforeMoveBounds.y;

      // Move drawElements of all their pool lanes
      this.drawSurface.moveDrawElements( poolLaneElements, plDX, plDY );
      this.drawSurface.moveDrawElements( poolLaneBelowElements, plBelowDX, plBelowDY );

      DraggingTool.adjustManuallyModifiedConnectionLines( this.drawSurface, poolLaneRelatedConnectionLines, poolLaneElements, plDX, plDY );
      DraggingTool.adjustManuallyModifiedConnectionLines( this.drawSurface, poolLaneBelowRelatedConnectionLines, poolLaneBelowElements, plBelowDX, plBelowDY );

      // Keep new drawElement values and junctures
      undoablePoolEdit.keepNewDrawElementValues( poolLaneElements );
      undoablePoolEdit.keepNewDrawElementValues( poolLaneBelowElements );

      undoablePoolEdit.keepNewPoolLanesOrder();

      undoablePoolEdit.keepNewJunctures( poolLaneRelatedConnectionLines );
      undoablePoolEdit.keepNewJunctures( poolLaneBelowRelatedConnectionLines );

      ObservationManager.notifySync( "WORKFLOW_UNDOREDO_ADD", undoablePoolEdit );
    }
  }

}
