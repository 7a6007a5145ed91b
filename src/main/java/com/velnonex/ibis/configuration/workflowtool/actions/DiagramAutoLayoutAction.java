/*
 * Offers an auto-layout command for the workflow designer that forwards to the current draw
 * surface's own "AutoLayoutDiagram" action. Subclasses decide which surface is current and whether
 * it can be edited, and those two answers both gate and route the command.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public abstract class DiagramAutoLayoutAction extends AbstractToolsetAction {

  /**
   * Loaded once when the class initialises and shared by every instance.
   */
  private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon("16x16/autolayout.png", 16, 16);

  public DiagramAutoLayoutAction() {
    super(BasePanel.getLangString("AutoLayoutDiagram"), ICON);
  }

  @Override
  public boolean canUseAction() {
    // Usable only when the inherited check passes and the ShowAutoLayouter workbench option is on,
    // whatever state the surface is in.
    return super.canUseAction() && WorkSpace.getBooleanProperty(WorkbenchOptions.ShowAutoLayouter);
  }

  @Override
  public boolean canPerform() {
    return super.canPerform() && isEditableDrawSurface();
  }

  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    Action action = getCurrentDrawSurface().getActionMap().get("AutoLayoutDiagram");
    // If the surface has no action bound under that key, the command does nothing.
    if (action != null) {
      action.actionPerformed(e);
    }
  }

  protected abstract boolean isEditableDrawSurface();

  protected abstract DrawSurface getCurrentDrawSurface();
}
