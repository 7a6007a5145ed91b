/*
 * Zooms a draw surface out by looking up the "zoomOut" entry in the action map of the surface a
 * subclass supplies, then forwarding the event to it. canPerform only allows the action when that
 * surface exists, and perform relies on this because it uses the surface without a null check.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * Action that triggers a zoom operation
 */
public abstract class DiagramZoomOutAction extends AbstractToolsetAction {

  /**
   * Loaded and scaled once, when the class is initialised, and shared by every instance.
   */
  private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(IconConstants.TOOLBAR_MINUS, 16, 16);

  public DiagramZoomOutAction() {
    super(BasePanel.getLangString("ZoomOut"), ICON);
  }

  @Override
  public boolean canPerform() {
    if (super.canPerform()) {
      return getCurrentDrawSurface() != null;
    } else {
      return false;
    }
  }

  @Override
  public void perform(ActionEvent event) throws VelnonexException {
    DrawSurface drawSurface = getCurrentDrawSurface();

    // If the surface has no "zoomOut" action registered, perform does nothing.
    Action action = drawSurface.getActionMap().get("zoomOut");
    if (action != null) {
      action.actionPerformed(event);
    }
  }

  protected abstract DrawSurface getCurrentDrawSurface();
}
