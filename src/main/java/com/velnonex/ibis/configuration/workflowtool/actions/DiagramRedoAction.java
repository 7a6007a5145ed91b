/*
 * Redoes the last undone edit on the current diagram surface, plays an animation on it, saves all
 * local workflows and then lets the subclass finish through performComplete. Subclasses provide
 * the undo manager, the surface and whether that surface is editable.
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

public abstract class DiagramRedoAction extends AbstractToolsetAction {

  private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(IconConstants.TOOLBAR_REDO, 16, 16);

  protected DiagramRedoAction() {
    super(BasePanel.getLangString("Redo"), ICON);
    setAcceleratorKey(KeyStroke.getKeyStroke(BasePanel.getKeyMappingResources().getString("Redo")));
  }

  @Override
  public boolean canPerform() {
    // The undo manager is consulted only when the inherited check passes and the surface is
    // editable, so a non-editable surface disables redo even when undone edits remain.
    if (super.canPerform() && isEditableDrawSurface()) {
      UndoManager undoManager = getUndoManager();
      return undoManager.canRedo();
    } else {
      return false;
    }
  }

  @Override
  public void perform(ActionEvent event) throws VelnonexException {
    // The animation is built before redo() changes the surface, whereas the undo command builds it
    // afterwards.
    DrawSurfaceAnimation animation = new DrawSurfaceAnimation(getCurrentDiagramSurface(), 300);
    getUndoManager().redo();
    animation.playWhenEnabled();
    BasePanel.getWorkflowPanel().saveAllLocalWorkflows(true);

    performComplete();
  }

  protected abstract boolean isEditableDrawSurface();

  protected abstract DrawSurface getCurrentDiagramSurface();

  protected abstract UndoManager getUndoManager();

  protected abstract void performComplete();
}
