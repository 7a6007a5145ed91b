/*
 * Collects a profile name in German and English through a two-tab input pane. It rejects the input
 * unless both names are filled and the English name is new. Tab order fixes the indices the focus
 * helpers use: German is tab 0 and English is tab 1. The constructor stores the existing names,
 * builds the dialog and then sets its title through the overridable getDialogTitle, so a
 * subclass's override supplies the title. Afterwards getProfileNames hands both names back keyed
 * by language code.
 */
package com.velnonex.ibis.configuration.profiles.toolset.tree.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;

public class NewToolsetProfileDialog extends AbstractDialog {

   private IBISJTextField fTxtEnglish;
   private IBISJTextField fTxtGerman;
   private IBISJTabbedPane tabbedPane;
   private List<String> fProfileNames;

   public NewToolsetProfileDialog(Component parent, List<String> existingProfileNames) {
      super(parent);
      // Kept by reference, so validation compares against whatever the list holds when it runs.
      fProfileNames = existingProfileNames;
      buildDialog();
      setTitle(getDialogTitle());
   }

   @Override
   protected JComponent createInputPane() {
      tabbedPane = IBISComponentFactory.createTabbedPane(1, 1).withName("Comments");
      tabbedPane.setBorder(INPUT_PANE_BORDER);

      // Adding German first makes it index 0 and English index 1, the indices that
      // focusGermanProfileName and focusEnglishProfileName select.
      addGermanTab(tabbedPane);
      addEnglishTab(tabbedPane);

      return tabbedPane;
   }

   private void addGermanTab(IBISJTabbedPane tabPane) {
      Locale languageLocale = new Locale("de");
      fTxtGerman = IBISComponentFactory.createTextField(30).withName("ProfileNameGerman");
      // Orientation follows the language's script direction, which is left-to-right for both
      // German and English.
      fTxtGerman.setComponentOrientation(ComponentOrientation.getOrientation(languageLocale));
      tabPane.addTab(languageLocale.getDisplayLanguage(), null, fTxtGerman);
   }

   private void addEnglishTab(IBISJTabbedPane tabPane) {
      Locale languageLocale = new Locale("en");
      fTxtEnglish = IBISComponentFactory.createTextField(30).withName("ProfileNameEnglish");
      fTxtEnglish.setComponentOrientation(ComponentOrientation.getOrientation(languageLocale));
      tabPane.addTab(languageLocale.getDisplayLanguage(), null, fTxtEnglish);
   }

   @Override
   public String getComponentName() {
      return "NewToolsetProfile";
   }

   @Override
   protected String getDialogDescription() {
      return ""; //$NON-NLS-1$
   }

   @Override
   protected String getDialogTitle() {
      return getLangString("NewToolsetProfileDialog.Title");
   }

   @Override
   protected JComponent getFirstFocusComponent() {
      // Switches to the German tab before returning its field, so the first focused field is also
      // the visible one.
      focusGermanProfileName();
      return fTxtGerman;
   }

   /**
    * Checks run in this order: German set, English set, English unique. The first failure selects
    * the offending tab, shows an error and returns false. Only the English name is compared with
    * existing names, ignoring case, so "Tools" is rejected when "tools" exists, while the German
    * name may repeat.
    */
   @Override
   protected boolean validateDialog() {
      if (!isGermanValueSet()) {
         focusGermanProfileName();
         IBISMessage.getInstance().showError(this, getLangString("NewToolsetDialog.Error.NoProfileNameSet"));
         return false;
      }
      if (!isEnglishValueSet()) {
         focusEnglishProfileName();
         IBISMessage.getInstance().showError(this, getLangString("NewToolsetDialog.Error.NoProfileNameSet"));
         return false;
      }
      String englishProfileName = getEnglishProfileName();
      for (String existingProfileName : fProfileNames) {
         if (englishProfileName.equalsIgnoreCase(existingProfileName)) {
            IBISMessage.getInstance().showError(this, getLangString("NewToolsetDialog.Error.ProfileNameAlreadyExists", new String[] {englishProfileName}));
            focusEnglishProfileName();
            return false;
         }
      }
      return true;
   }

   private void focusGermanProfileName() {
      tabbedPane.setSelectedIndex(0);
      ComponentUtils.requestFocus(fTxtGerman);
   }

   void focusEnglishProfileName() {
      tabbedPane.setSelectedIndex(1);
      ComponentUtils.requestFocus(fTxtEnglish);
   }

   private boolean isEnglishValueSet() {
      return StringUtil.isSet(fTxtEnglish.getText());
   }

   private boolean isGermanValueSet() {
      return StringUtil.isSet(fTxtGerman.getText());
   }

   String getGermanProfileName() {
      return fTxtGerman.getText();
   }

   /**
    * Blank or missing names are ignored, leaving the field's current text in place.
    */
   void setGermanProfileName(String name) {
      if (StringUtil.isSet(name)) fTxtGerman.setText(name);
   }

   public String getEnglishProfileName() {
      return fTxtEnglish.getText();
   }

   void setEnglishProfileName(String name) {
      if (StringUtil.isSet(name)) fTxtEnglish.setText(name);
   }

   public Hashtable<String, String> getProfileNames() {
      // Capacity 2 for the two entries; the keys "de" and "en" match those read by setDisplayNames
      // in the edit dialog.
      Hashtable<String, String> profileNames = new Hashtable<String, String>(2);
      profileNames.put("de", getGermanProfileName());
      profileNames.put("en", getEnglishProfileName());
      return profileNames;
   }


}
