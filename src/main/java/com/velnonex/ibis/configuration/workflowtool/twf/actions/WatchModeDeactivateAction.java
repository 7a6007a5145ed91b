/*
 * Turns watch mode off on the test draw surface handed to it, as a menu action labelled from the
 * "DeactivateWatchTestMode" language key.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTest;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class WatchModeDeactivateAction extends AbstractToolsetAction {
  
  private DrawPanelTest drawSurface;
  
  public WatchModeDeactivateAction(DrawPanelTest drawSurface) {
    super(BasePanel.getLangString("DeactivateWatchTestMode"));
    this.drawSurface = drawSurface; 
  }
  
  @Override
  public void perform(ActionEvent e) throws VelnonexException {
    // All work is left to the surface; the action event itself is never read.
    drawSurface.deactivateWatchMode();
  }

}
