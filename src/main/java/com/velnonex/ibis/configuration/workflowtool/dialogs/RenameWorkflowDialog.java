/*
 * Shows the workflow's current translatable name in a read-only field above an editable copy, and
 * on confirmation decides whether the edit is a rename. The constructor copies the name twice
 * before buildDialog, createInputPane binds each copy to its field, and validateDialog compares
 * what the two fields hold. A changed default-language name must pass
 * ServerWorkflows.validWorkflowName unless it differs only in letter case. An unchanged default
 * name is accepted only when some additional-language translation differs; otherwise the dialog
 * cancels itself.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.Component;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

public class RenameWorkflowDialog extends AbstractDialog
{

   private I_Workflow m_wf;
   private TranslatableText oldWorkflowName;
   private TranslatableText newWorkflowName;

   private IBISTranslatableTextField oldWorkflowNameTextField;
   private IBISTranslatableTextField newWorkflowNameTextField;

   /**
    * Old and new names start as separate copies, so editing the new one leaves the old one as the
    * baseline. Both are set before buildDialog, so the fields built there can bind to them.
    */
   public RenameWorkflowDialog(Component parent, I_Workflow wfIn)
   {
      super(getTopParentFrame(parent));
    m_wf = wfIn;
      oldWorkflowName = new TranslatableText(wfIn.getTranslatableName());
      newWorkflowName = new TranslatableText(wfIn.getTranslatableName());

      buildDialog();
   }

   @Override
   protected String getDialogTitle()
   {
      return getLangString("RenameWorkflowTitle");
   }

   protected String getDialogDescription()
   {
      return null;
   }

   public TranslatableText getOldWorkflowName()
   {
      return oldWorkflowName;
   }

   public TranslatableText getNewWorkflowName()
   {
      return newWorkflowName;
   }

   @Override
   protected JComponent getFirstFocusComponent()
   {
      return newWorkflowNameTextField;
   }

   @Override
   protected boolean validateDialog()
   {
      String oldWorkflowName = oldWorkflowNameTextField.getTranslatableText().getDefaultLanguageText();
      String newWorkflowName = newWorkflowNameTextField.getTranslatableText().getDefaultLanguageText();
      // There are three cases. A change in letter case only, such as "Order" to "order", is
      // accepted at once without the name check. Identical text goes on to the translation
      // comparison. Any other change must pass ServerWorkflows.validWorkflowName.
      if(oldWorkflowName.equalsIgnoreCase(newWorkflowName) && !oldWorkflowName.equals(newWorkflowName)){
        // fallthrough       
      }else if(oldWorkflowName.equalsIgnoreCase(newWorkflowName)){
        // alle sprachen gleich prüfen ? = nur dann ist rename -> evtl fehlt language!
        MapProperty oldTransl = oldWorkflowNameTextField.getTranslatableText().getAdditionalLanguagesAsMapProperty();
        MapProperty newTransl = newWorkflowNameTextField.getTranslatableText().getAdditionalLanguagesAsMapProperty();
        // The first call walks the new map's keys and the second walks the old map's keys, so an
        // added, changed or removed translation is found either way. For example, old {de:
        // "Auftrag"} and new {de: "Bestellung"} differ on "de".
        if(newTransl != null && (compareAdditionalLangListsHasDiff(oldTransl, newTransl, newTransl.getPropertyNames()))){          
        }else if(oldTransl != null && (compareAdditionalLangListsHasDiff(oldTransl, newTransl, oldTransl.getPropertyNames()))){
        }else{                                    
          // Nothing differs in any language, so the dialog cancels itself instead of reporting an
          // error. Returning false stops the confirm path.
          super.doCancelAction();
           return false;
        }
      }else if (!ServerWorkflows.validWorkflowName(newWorkflowName))
      {
          newWorkflowNameTextField.getDefaultLanguageEditorComponent().selectAll();
          requestFocus(newWorkflowNameTextField);
          return false;
      }
      return true;
   }

   /**
    * Prüf und erzeuge Rename für langs only : Return == true wenn dif entdeckt worden ist !
    */
   private boolean compareAdditionalLangListsHasDiff(MapProperty oldList,MapProperty newList, List<String> propertyNames){
    // A null or empty key list counts as no difference. The first mismatching key ends the loop.
    if(propertyNames != null && propertyNames.size()>0){
      Iterator<String> iter = propertyNames.iterator();      
      while(iter.hasNext()){
        String key = iter.next();
        // A missing map, a missing entry and a null value all count as "". A key that is absent on
        // one side and empty on the other is therefore not a difference.
        String valOld = oldList != null && oldList.get(key) != null && oldList.get(key).getStringValue() != null ? oldList.get(key).getStringValue() : "";
        String valNew = newList != null && newList.get(key) != null && newList.get(key).getStringValue() != null ? newList.get(key).getStringValue() : "";
        if(!valNew.equals(valOld)){
          return true;
        }
      }
    }
    return false;
   }

   @Override
   protected JComponent createInputPane()
   {
      // OLD NAME
      oldWorkflowNameTextField = IBISComponentFactory.createTranslatableTextField(oldWorkflowName, 25).withName("OldWorkflowName");
      oldWorkflowNameTextField.setEditable(false);

      // NEW NAME
      newWorkflowNameTextField =
            IBISComponentFactory.createTranslatableTextField(newWorkflowName, 25)
                  .withName("NewWorkflowName");
      newWorkflowNameTextField.getDefaultLanguageEditorComponent().selectAll();
      // The pattern matches a leading dot, or any run of characters other than letters, digits,
      // hyphen, underscore, dot and space. The message string is passed along with it.
      newWorkflowNameTextField.getDefaultLanguageEditorComponent().setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", getLangString("LimitedIdentifierString"));
      newWorkflowNameTextField.getDefaultLanguageEditorComponent().setAllowWhitespaces(false);
      newWorkflowNameTextField.getDefaultLanguageEditorComponent().setMaxChars(200);

      DialogPanel panel = new DialogPanel();
      panel.setBorder(INPUT_PANE_BORDER);

      panel.addAsRow("OldWorkflowName", oldWorkflowNameTextField);
      panel.addAsRow("NewWorkflowName", newWorkflowNameTextField);

      return panel;
   }

   public String getComponentName()
   {
      return "RenameWorkflow";
   }

   @Override
   public String getHelpIdentifier()
   {
      return "Renaming.Diagrams.Diagram.Groups.and.Modules";
   }
}
