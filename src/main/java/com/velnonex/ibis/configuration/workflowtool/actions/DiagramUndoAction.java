/*
 * Undoes the last edit through the subclass's undo manager, then animates the current diagram
 * surface, saves all local workflows and calls performComplete. Unlike the redo command, enabling
 * depends only on the inherited check and UndoManager.canUndo, not on whether the surface is
 * editable.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.animation.DrawSurfaceAnimation;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.undo.UndoManager;

public abstract class DiagramUndoAction extends AbstractToolsetAction {

  private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(IconConstants.TOOLBAR_UNDO, 16, 16);

  protected DiagramUndoAction() {
    super(BasePanel.getLangString("Undo"), ICON);
    setAcceleratorKey(KeyStroke.getKeyStroke(BasePanel.getKeyMappingResources().getString("Undo")));
  }

  @Override
  public boolean canPerform() {
    if (super.canPerform()) {
      UndoManager undoManager = getUndoManager();
      return undoManager.canUndo();
    } else {
      return false;
    }
  }

  @Override
  public void perform(ActionEvent event) throws VelnonexException {
    // UndoManager.undo throws CannotUndoException when nothing can be undone, so this relies on
    // canPerform having returned true.
    getUndoManager().undo();

    DrawSurfaceAnimation animation = new DrawSurfaceAnimation(getCurrentDiagramSurface(), 300);
    animation.playWhenEnabled();
    // The save runs before performComplete, so by the time the subclass hook runs it has already
    // happened.
    BasePanel.getWorkflowPanel().saveAllLocalWorkflows(true);

    performComplete();
  }

  protected abstract DrawSurface getCurrentDiagramSurface();

  protected abstract UndoManager getUndoManager();

  protected abstract void performComplete();
}
