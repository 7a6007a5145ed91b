/*
 * Edit variant of the new-profile dialog: it keeps the same two name fields and validation, shows
 * its own title, and can prefill the names from a language-keyed map.
 */
package com.velnonex.ibis.configuration.profiles.toolset.tree.dialogs;

import java.awt.Component;
import java.util.List;
import java.util.Map;

public class EditToolsetProfileDialog extends NewToolsetProfileDialog {

   public EditToolsetProfileDialog(Component parent, List<String> existingProfileNames) {
      super(parent, existingProfileNames);
   }

   @Override
   protected String getDialogTitle() {
      return getLangString("EditProfileDialog.Title");
   }

   /**
    * Reads the same "de" and "en" keys that getProfileNames writes.
    */
   public void setDisplayNames(Map<String, String> displayNames) {
      setGermanProfileName(displayNames.get("de"));
      setEnglishProfileName(displayNames.get("en"));
   }
}
