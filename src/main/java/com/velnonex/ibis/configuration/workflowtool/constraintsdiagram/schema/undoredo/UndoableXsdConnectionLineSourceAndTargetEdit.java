/*
 * Connection line source/target edit that also replays an attached xsd bits edit. After the base
 * class finishes its own post-undo or post-redo step, the related edit is undone or redone. Until
 * a related edit is set, only the base behaviour runs.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.undoredo.UndoableConnectionLineSourceAndTargetEdit;

import javax.swing.undo.UndoableEdit;

/**
 * Extends the {@link UndoableConnectionLineSourceAndTargetEdit} to also undo and redo a related edit
 * of xsd bits.
 */
public class UndoableXsdConnectionLineSourceAndTargetEdit extends UndoableConnectionLineSourceAndTargetEdit
{
  private static final long serialVersionUID = 1L;

  /**
   * Undone or redone after the base class steps; null means no xsd change goes with this line
   * edit.
   */
  private UndoableEdit relatedXsdBitsUndoableEdit;

  public UndoableXsdConnectionLineSourceAndTargetEdit(ConstraintsDiagramDrawSurface drawSurface)
  {
    super(drawSurface);
  }

  public void setRelatedXsdBitsUndoableEdit(UndoableEdit relatedXsdBitsUndoableEdit)
  {
    this.relatedXsdBitsUndoableEdit = relatedXsdBitsUndoableEdit;
  }

  @Override
  protected void postUndo()
  {
    super.postUndo();

    if (relatedXsdBitsUndoableEdit != null)
      relatedXsdBitsUndoableEdit.undo();
  }

  @Override
  protected void postRedo()
  {
    super.postRedo();

    if (relatedXsdBitsUndoableEdit != null)
      relatedXsdBitsUndoableEdit.redo();
  }
}
