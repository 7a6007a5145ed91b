package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.undoredo;

import javax.swing.undo.UndoableEdit;

/**
 * An {@link UndoableEdit} on an xsd bit that can be combined with an edit holding the related draw
 * model updates.
 */
public interface UndoableXsdBitEdit extends UndoableEdit
{

  /**
   * Sets the {@link UndoableEdit} which stores the draw model updates; it is undone or redone together
   * with this edit.
   * 
   * @param undoableDrawModelUpdatesEdit the edit holding the draw model updates
   */
  public void setUndoableDrawModelUpdatesEdit(UndoableEdit undoableDrawModelUpdatesEdit);

  /**
   * Can be used to skip the updates of the draw model and the draw surface after an undo or redo.
   * 
   * @param disable true to skip the updates
   */
  public void setDisableDrawModelUpdateAfterwards(boolean disable);

}
