/*
 * Action that undoes the last edit through an UndoableEdit supplied by the subclass, bound to
 * Ctrl+Z. canUseAction decides whether undo and redo apply at all, and canPerform requires canUndo
 * to be true. perform undoes the edit and then calls the undoPerformed hook, which does nothing
 * unless overridden and runs only if undo returns normally.
 */
package com.velnonex.ibis.configuration.xslt.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.undo.UndoableEdit;

/**
 * undoes the last action.
 * 
 * 
 */
public abstract class XsltUndoAction extends AbstractToolsetAction {

  private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(IconConstants.TOOLBAR_UNDO, 16, 16);

  protected XsltUndoAction() {
    super(BasePanel.getLangString("Undo"), ICON);
    // Passing true as the third argument triggers the shortcut on key release, not on key press.
    setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK, true));
  }

  @Override
  public boolean canUseAction() {
    return super.canUseAction() && useUndoRedo();
  }

  @Override
  public boolean canPerform() {
    return super.canPerform() && getUndoManager().canUndo();
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    getUndoManager().undo();
    undoPerformed();
  }

  protected void undoPerformed() {
    // NOP
  }

  protected abstract UndoableEdit getUndoManager();

  protected abstract boolean useUndoRedo();
}
