/*
 * Opens an LDAPTestResultDialog centered on screen as a modal dialog, waits until it closes and
 * then disposes it; a VelnonexException hides any dialog already built and is rethrown.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes.ldaptestdialog;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Action for displaying the {@link LDAPTestResultDialog}.
 * 
 * @see LDAPTestResultDialog
 */
public class ShowLDAPTestDialogAction extends AbstractToolsetAction {

   /**
    * Generated serial version SUID.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Overriding {@link AbstractToolsetAction#perform(java.awt.event.ActionEvent)}.
    */
   @Override
   public void perform(ActionEvent event) throws VelnonexException {
      
      LDAPTestResultDialog diag = null;
      try{
         diag = new LDAPTestResultDialog();
         diag.pack();
         diag.setLocationRelativeTo(null);
         // Modality is set before setVisible(true), so that call blocks until the user closes the
         // dialog and dispose runs only afterwards.
         diag.setModal(true);
         diag.setVisible(true);
         diag.dispose();
      }catch(VelnonexException ae){
         // diag is still null if the constructor threw, so only a dialog that was built gets
         // hidden.
         if(null != diag){
            diag.setVisible(false);
         }
         throw ae;
      }
      
   }
   
}
