/*
 * Inserts a new lane into a pool or lane of a diagram as one undoable edit, placed at the end, as
 * a sub-lane, or beside an existing lane. The constructors fix the mode, the clicked lane and the
 * parent that will hold the new lane. perform creates the lane and snapshots the parent's
 * hierarchy, lane order and pool connection junctures into an UndoablePoolEdit. It then grows the
 * parent, places the lane and shifts any shapes the insertion displaced, or moves the parent's
 * children into the new lane. Last it re-routes the pool's connection lines, takes the
 * after-snapshots and posts the edit to the undo/redo observers.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDUtil;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.bpd.undoredo.UndoablePoolEdit;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.StyleableDrawElementUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.DraggingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.RectangularDrawElementShapingTool;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableDrawElementGroupingEdit;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class AddLaneAction extends AbstractToolsetAction
{
  /**
   * Above and Below place the new lane beside poolLane under the same parent, and for vertical
   * pools they mean left and right. Append and Sub put it inside parentOfNewLane and move that
   * parent's existing children into it.
   */
  public enum Mode
  {
    Append, Above, Below, Sub
  };

  private DrawSurface drawSurface;
  /**
   * The lane the menu was opened on; it is null in Append mode, and perform reads it only in the
   * Above and Below branches.
   */
  private PoolLane poolLane;
  /**
   * Receives the new lane as a child; its pool supplies the connection lines and bounds that are
   * tracked for undo and re-routing.
   */
  private PoolableDrawElement parentOfNewLane;
  private Mode mode;

  /**
   * Creates an action that appends a new lane to the given pool.
   */
  public AddLaneAction(DrawSurface drawSurface, Pool pool)
  {
    mode = Mode.Append;
    this.drawSurface = drawSurface;
    this.poolLane = null;
    this.parentOfNewLane = pool;
    setName(getLangString("BPD.ContextMenu.AppendLane"));
  }

  /**
   * Creates an action that adds a sub-lane inside the given lane, which becomes the parent; in
   * perform the lane's current contents are regrouped under the new sub-lane.
   */
  public AddLaneAction(DrawSurface drawSurface, PoolLane poolLane)
  {
    mode = Mode.Sub;
    this.drawSurface = drawSurface;
    this.poolLane = poolLane;
    this.parentOfNewLane = poolLane;
    setName(getLangString("BPD.ContextMenu.AddSubLane"));
  }

  /**
   * Creates an action that adds a new lane next to the given lane, according to the given mode.
   */
  public AddLaneAction(DrawSurface drawSurface, PoolLane poolLane, Mode mode)
  {
    this.mode = mode;
    this.drawSurface = drawSurface;
    this.poolLane = poolLane;
    // The new lane is a sibling of the clicked lane, so it shares that lane's parent.
    this.parentOfNewLane = poolLane.getParent();
    // Any mode other than Above falls to the Below or Right label. If the pool is neither
    // horizontal nor vertical, no name or icon is set.
    if (poolLane.getPool().isHorizontal())
    {
      if (mode == Mode.Above)
      {
        setName(getLangString("BPD.ContextMenu.AddLaneAbove"));
        setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/edit_add_lane_above_16.png"));
      }
      else
      {
        setName(getLangString("BPD.ContextMenu.AddLaneBelow"));
        setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/edit_add_lane_below_16.png"));
      }
    }
    else if (poolLane.getPool().isVertical())
    {
      if (mode == Mode.Above)
      {
        setName(getLangString("BPD.ContextMenu.AddLaneLeft"));
        setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/edit_add_lane_left_16.png"));
      }
      else
      {
        setName(getLangString("BPD.ContextMenu.AddLaneRight"));
        setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/edit_add_lane_right_16.png"));
      }
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void perform(ActionEvent e) throws VelnonexException
  {
    /*
     * Execute Lane Addition
     * ---------------------
     */
    Pool pool = parentOfNewLane.getPool();
    // Taken before anything changes, so the same lines get old and new junctures recorded and can
    // be re-routed from the old to the new pool bounds further down.
    List<ConnectionDrawElement> poolRelatedConnectionLines = drawSurface.getConnectedConnectionLines(pool);

    DrawElementValue newPoolLaneValue = new BPDDrawElementValue();
    newPoolLaneValue.getName().setDefaultLanguageText("Lane");
    PoolLane newPoolLane = new PoolLane(parentOfNewLane);
    newPoolLane.setDrawElementValue(newPoolLaneValue);
    StyleableDrawElementUtil.restoreServerDefaults(newPoolLane);
    drawSurface.addDrawElement(newPoolLane, null, false);

    // Every keepOld call here has a matching keepNew call after all geometry changes, so each
    // mutation must happen between the two sets of calls or undo will miss it.
    UndoablePoolEdit undoablePoolEdit = new UndoablePoolEdit(drawSurface, parentOfNewLane);
    undoablePoolEdit.poolLaneAdded(newPoolLane);
    undoablePoolEdit.keepOldDrawElementValues(BPDUtil.getPoolableHierarchy(parentOfNewLane));
    undoablePoolEdit.keepOldPoolLanesOrder();
    undoablePoolEdit.keepOldJunctures(poolRelatedConnectionLines);

    // Kept so the pool's connection lines can be moved by the difference between old and new
    // extended bounds once the pool has resized.
    ExtBounds oldExtPoolBounds = pool.getExtBounds();
    // beware of remaining Damage
    drawSurface.damageDrawElement(pool);

    // The parent grows along the stacking axis, by the new lane's height for a horizontal pool and
    // by its width for a vertical one.
    if (parentOfNewLane.getPoolLanes().size() >= 1) {
      if (pool.isHorizontal()) {
        BPDUtil.adjustHeightOrWidth(parentOfNewLane, newPoolLane.getHeight());
      }
      else if (pool.isVertical()) {
        BPDUtil.adjustHeightOrWidth(parentOfNewLane, newPoolLane.getWidth());
      }
    }

    // Inserting above shifts the clicked lane, so its contained shapes are moved by the same
    // offset. For example, if the lane moves from y=100 to y=220, then dy=120, dx=0, and every
    // collected shape moves 120 down. Their attached lines are adjusted, with old and new states
    // recorded around the move.
    if (mode == Mode.Above)
    {
      Rectangle oldOriginatingPoolLaneBounds = poolLane.getBounds();
      poolLane.addLaneAbove(newPoolLane);
      Rectangle newOriginatingPoolLaneBounds = poolLane.getBounds();
      // move subordinates
      int dx = newOriginatingPoolLaneBounds.x - oldOriginatingPoolLaneBounds.x;
      int dy = newOriginatingPoolLaneBounds.y - oldOriginatingPoolLaneBounds.y;
      ArrayList<DrawElement> childs2move = BPDUtil.getChildsBelowPoolLaneButWithoutTheLanes(drawSurface, poolLane, true);
      List<ConnectionLine> childs2moveRelatedConnectionLines = drawSurface.getConnectedConnectionLines(childs2move);
      undoablePoolEdit.keepOldDrawElementValues(childs2move);
      undoablePoolEdit.keepOldJunctures(childs2moveRelatedConnectionLines);
      drawSurface.moveDrawElements(childs2move, dx, dy);
      DraggingTool.adjustManuallyModifiedConnectionLines(drawSurface, childs2moveRelatedConnectionLines, childs2move, dx, dy);
      undoablePoolEdit.keepNewDrawElementValues(childs2move);
      undoablePoolEdit.keepNewJunctures(childs2moveRelatedConnectionLines);
    }
    else
    if (mode == Mode.Below)
    {
      // The clicked lane stays where it is; it is the lane formerly below it that gets pushed, so
      // that lane's offset is measured. If there was no lane below, nothing is moved.
      PoolLane prevPoolLaneBelow = poolLane.getPoolLaneBelow();
      Rectangle oldPrevPoolLaneBelowBounds = (prevPoolLaneBelow == null ? null : prevPoolLaneBelow.getBounds());
      poolLane.addLaneBelow(newPoolLane);
      if (prevPoolLaneBelow != null)
      {
        Rectangle newPrevPoolLaneBelowBounds = prevPoolLaneBelow.getBounds();
        // move subordinates
        int dx = newPrevPoolLaneBelowBounds.x - oldPrevPoolLaneBelowBounds.x;
        int dy = newPrevPoolLaneBelowBounds.y - oldPrevPoolLaneBelowBounds.y;
        ArrayList<DrawElement> childs2move = BPDUtil.getChildsBelowPoolLaneButWithoutTheLanes(drawSurface, newPoolLane, false);
        List<ConnectionLine> childs2moveRelatedConnectionLines = drawSurface.getConnectedConnectionLines(childs2move);
        undoablePoolEdit.keepOldDrawElementValues(childs2move);
        undoablePoolEdit.keepOldJunctures(childs2moveRelatedConnectionLines);
        drawSurface.moveDrawElements(childs2move, dx, dy);
        DraggingTool.adjustManuallyModifiedConnectionLines(drawSurface, childs2moveRelatedConnectionLines, childs2move, dx, dy);
        undoablePoolEdit.keepNewDrawElementValues(childs2move);
        undoablePoolEdit.keepNewJunctures(childs2moveRelatedConnectionLines);
      }
    }
    else
    if ((mode == Mode.Append) || (mode == Mode.Sub))
    {
      // regroup the existing children of the parent under the new lane
      final ArrayList<DrawElement> poolChilds = drawSurface.getLayerHandler().getAllChildsOfGroupedDrawElement(
              parentOfNewLane, null);
      // Without this the new lane would be assigned as a child of itself.
      poolChilds.remove(newPoolLane);
      final UndoableDrawElementGroupingEdit undoableDrawElementGroupingEdit = new UndoableDrawElementGroupingEdit(
              drawSurface);
      undoableDrawElementGroupingEdit.keepOldGrouping(poolChilds);
      undoablePoolEdit.addOtherEdit(undoableDrawElementGroupingEdit);
      for (final DrawElement poolChild : poolChilds) {
        drawSurface.getModel().assignToGroupedDrawElement(poolChild, newPoolLane);
      }
      undoableDrawElementGroupingEdit.keepNewGrouping(poolChilds);
      
      parentOfNewLane.appendLane(newPoolLane);
    }

    // Runs in every mode, so the new lane always ends up grouped under its parent before the layer
    // levels are recomputed.
    drawSurface.getModel().assignToGroupedDrawElement(newPoolLane, parentOfNewLane);
    drawSurface.getLayerHandler().updateLayerLevels();
    
    ExtBounds newExtPoolBounds = pool.getExtBounds();
    // Lines attached to the pool are adjusted from the bounds recorded before the insertion to the
    // current ones.
    RectangularDrawElementShapingTool.adjustManuallyModifiedConnectionLines(drawSurface, pool, poolRelatedConnectionLines, oldExtPoolBounds, newExtPoolBounds);
    // beware of left Damage
    drawSurface.repaintDrawElement(pool);

    // The hierarchy is read again here, so it now includes the new lane.
    undoablePoolEdit.keepNewDrawElementValues(BPDUtil.getPoolableHierarchy(parentOfNewLane));
    undoablePoolEdit.keepNewPoolLanesOrder();
    undoablePoolEdit.keepNewJunctures(poolRelatedConnectionLines);

    /*
     * Put into Undo/Redo-Buffer
     * -------------------------
     */
    ObservationManager.notifySync("WORKFLOW_UNDOREDO_ADD", undoablePoolEdit);
  }
}
