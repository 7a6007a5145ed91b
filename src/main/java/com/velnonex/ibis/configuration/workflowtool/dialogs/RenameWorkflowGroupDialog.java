/*
 * Shows the current workflow group name in a read-only field beside an editable copy, and checks
 * the new name on confirmation. The constructor makes two independent copies of the given name
 * before buildDialog, createInputPane binds each copy to its field, and validateDialog compares
 * what the fields hold. An empty default-language name is rejected with a warning. A name
 * identical to the old one in every language is rejected with an error. Anything else is accepted,
 * including a change only in letter case.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;

import javax.swing.JComponent;

public class RenameWorkflowGroupDialog extends AbstractDialog
{

   private TranslatableText oldWorkflowGroupName;
   private TranslatableText newWorkflowGroupName;

   private IBISTranslatableTextField oldWorkflowGroupNameTextField;
   private IBISTranslatableTextField newWorkflowGroupNameTextField;

   public RenameWorkflowGroupDialog(Component parent, TranslatableText oldWorkflowNameIn)
   {
      super(getTopParentFrame(parent));
      oldWorkflowGroupName = new TranslatableText(oldWorkflowNameIn);
       newWorkflowGroupName = new TranslatableText(oldWorkflowNameIn);

      buildDialog();
   }

   @Override
   protected String getDialogTitle()
   {
      return getLangString("RenameWorkflowGroupTitle");
   }

   protected String getDialogDescription()
   {
      return null;
   }

   public TranslatableText getOldWorkflowGroupName()
   {
      return oldWorkflowGroupName;
   }

   public TranslatableText getNewWorkflowGroupName()
   {
      return newWorkflowGroupName;
   }

   @Override
   protected JComponent getFirstFocusComponent()
   {
      return newWorkflowGroupNameTextField;
   }

   @Override
   protected boolean validateDialog()
   {
      String oldWorkflowGroupName = oldWorkflowGroupNameTextField.getTranslatableText().getDefaultLanguageText();
      String newWorkflowGroupName = newWorkflowGroupNameTextField.getTranslatableText().getDefaultLanguageText();

      //missing input
      if (StringUtil.isNotSet(newWorkflowGroupName))
      {
         // The warning is shown here, so returning false only keeps the dialog open.
         IBISMessage.getInstance().showWarning(BasePanel.getLangString("MissingInputWorkflowGroupName"), BasePanel.getLangString("MissingInput"));
         return false;
      }

      // The rename is refused only when both the default text and the whole translatable text
      // match. Changing just one translation, for example the French name, passes. The text is
      // selected first so the user can type over it.
      if(oldWorkflowGroupName.equals(newWorkflowGroupName) && oldWorkflowGroupNameTextField.getTranslatableText().equals(newWorkflowGroupNameTextField.getTranslatableText())){
         newWorkflowGroupNameTextField.getDefaultLanguageEditorComponent().selectAll();
          // Whatever showError returns becomes the validation result.
          return showError(newWorkflowGroupNameTextField, "WorkflowGroupNamesAreTheSame");
      }

      //alle sprachen gleich pruefen ? = nur dann ist rename -> evtl fehlt language!
      if(oldWorkflowGroupName.equalsIgnoreCase(newWorkflowGroupName) && !oldWorkflowGroupName.equals(newWorkflowGroupName))
      {
         //do nothing
      }

      return true;
   }

   @Override
   protected JComponent createInputPane()
   {
      //old name
      oldWorkflowGroupNameTextField = IBISComponentFactory.createTranslatableTextField(oldWorkflowGroupName, 25, false).withName("OldWorkflowGroupName");
      oldWorkflowGroupNameTextField.setEditable(false);
      // The field is not editable but stays enabled rather than disabled.
      oldWorkflowGroupNameTextField.setEnabled(true);

      //new name
      newWorkflowGroupNameTextField = IBISComponentFactory.createTranslatableTextField(newWorkflowGroupName, 25, false).withName("NewWorkflowGroupName");
      newWorkflowGroupNameTextField.getDefaultLanguageEditorComponent().selectAll();
      // These are the same input restrictions as in the workflow rename dialog: the character
      // filter, whitespace switched off, and a limit of 200 characters.
      newWorkflowGroupNameTextField.getDefaultLanguageEditorComponent().setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", getLangString("LimitedIdentifierString"));
      newWorkflowGroupNameTextField.getDefaultLanguageEditorComponent().setAllowWhitespaces(false);
      newWorkflowGroupNameTextField.getDefaultLanguageEditorComponent().setMaxChars(200);

      DialogPanel panel = new DialogPanel();
      panel.setBorder(INPUT_PANE_BORDER);

      panel.addAsRow("OldWorkflowGroupName", oldWorkflowGroupNameTextField);
      panel.addAsRow("NewWorkflowGroupName", newWorkflowGroupNameTextField);

      return panel;
   }

   public String getComponentName()
   {
      return "RenameWorkflowGroup";
   }
}
