/*
 * Action that redoes the last undone edit through an UndoableEdit supplied by the subclass, bound
 * to Ctrl+Y. canUseAction decides whether undo and redo apply at all, and canPerform decides
 * whether a redo is possible right now. perform redoes the edit and then calls the redoPerformed
 * hook, which is empty here and runs only if redo returns normally.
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
 * redoes the last action
 * 
 * 
 */
public abstract class XsltRedoAction extends AbstractToolsetAction {

  private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(IconConstants.TOOLBAR_REDO, 16, 16);

  protected XsltRedoAction() {
    super(BasePanel.getLangString("Redo"), ICON);
    // The trailing true makes the shortcut fire when the key is released, not when it is pressed.
    setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK, true));
  }

  @Override
  public boolean canUseAction() {
    return super.canUseAction() && useUndoRedo();
  }

  @Override
  public boolean canPerform() {
    return super.canPerform() && getRedoManager().canRedo();
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    getRedoManager().redo();
    redoPerformed();
  }

  protected void redoPerformed() {
    // NOP
  }

  protected abstract UndoableEdit getRedoManager();

  protected abstract boolean useUndoRedo();
}
