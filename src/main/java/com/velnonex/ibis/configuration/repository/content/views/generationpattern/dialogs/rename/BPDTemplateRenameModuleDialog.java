/*
 * Rename dialog for generation-pattern templates that adds a module-name check to the inherited
 * validation: ModuleHelper collects its warnings into a buffer, and a rejected name is reported in
 * a warning message.
 */
package com.velnonex.ibis.configuration.repository.content.views.generationpattern.dialogs.rename;

import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.dialogs.RenameModuleDialog;
import com.velnonex.ibis.configuration.utils.IBISMessage;

import java.awt.Component;

public class BPDTemplateRenameModuleDialog extends RenameModuleDialog {

   public BPDTemplateRenameModuleDialog(Component parent, String oldName) {
      super(parent, oldName);
   }

   @Override
   protected boolean externalValidationCheck() {
      StringBuilder externalCheckwarnings = new StringBuilder();
      if (!ModuleHelper.validModuleName(getNewName(), externalCheckwarnings, true)) {
         IBISMessage.getInstance().showWarning(this, externalCheckwarnings.toString(), 
               getLangString("MissingInput"));
         // Selecting the rejected text and refocusing the field lets the user type a replacement
         // straight away.
         getNewNameTextField().selectAll();
         requestFocus(getNewNameTextField());
         return false;
      }

      return true;
   }
}
