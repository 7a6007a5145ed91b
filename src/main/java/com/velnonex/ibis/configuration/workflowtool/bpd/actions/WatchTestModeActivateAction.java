package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDView;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Action which activates the watch test mode of the active BpdPanel
 * 
 */
public class WatchTestModeActivateAction extends AbstractToolsetAction
{

   private BPDView drawSurface;

   /**
    * contructor
    *
    * @param drawSurface
    */
   public WatchTestModeActivateAction (BPDView drawSurface) {
      this.drawSurface = drawSurface;

      setName(getLangString("ActivateWatchTestMode"));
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
      // Always acts on the BPDView passed to the constructor, not on whichever panel is active
      // when the action fires; that view switches itself into watch mode.
      drawSurface.activateWatchMode();

   }
}
