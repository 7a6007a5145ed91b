/*
 * Toolset action that, when performed, switches the BPD view it was built with out of watch test
 * mode; its name comes from a language string lookup.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDView;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Action which deactivates the watch test mode of the active BpdPanel
 * 
 */
public class WatchTestModeDeactivateAction extends AbstractToolsetAction
{
   /**
    * Fixed at construction; a null view only fails, with a NullPointerException, when the action
    * runs.
    */
   private BPDView drawSurface;

   /**
    * contructor
    *
    * @param drawSurface
    */
   public WatchTestModeDeactivateAction (BPDView drawSurface) {
      this.drawSurface = drawSurface;
      setName(BasePanel.getLangString("DeactivateWatchTestMode"));
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.velnonex.ibis.configuration.ui.AbstractToolsetAction#perform(java.awt
    * .event.ActionEvent)
    */
   @Override
   public void perform (ActionEvent ae) throws VelnonexException {
      // The event is ignored; the whole effect is delegated to the view.
      drawSurface.deactivateWatchMode();
   }
}
