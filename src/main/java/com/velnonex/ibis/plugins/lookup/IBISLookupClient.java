/*
 * Plugs the lookup module panel into the module plugin framework and gives static access to
 * localized texts through one shared resource bundle, formatting one or more parameters into a
 * message when they are given.
 */
package com.velnonex.ibis.plugins.lookup;

import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.plugins.lookup.ui.module.LookupModulePanel;

import java.util.Locale;

public class IBISLookupClient extends LookupModulePanel implements I_ModulePlugin {
   
   /**
    * One bundle serves every instance and every static helper, so a locale set by any instance
    * applies to all of them.
    */
   private static final ResourceManager RM = ResourceManager.getInstance(IBISLookupClient.class, "bundle");
   
   public static String getLangString(String i18nKey)
   {
     return RM.getString(i18nKey);
   }

   public static String getLangString(String i18nKey, String param)
   {
     return RM.getMessage(i18nKey, param);
   }

   public static String getLangString(String i18nKey, Object[] params)
   {
     return RM.getMessage(i18nKey, params);
   }
   
   public IBISLookupClient() {
      // Resets the shared bundle to the JVM default locale each time an instance is constructed.
      RM.setLocale(Locale.getDefault());
   }
   
   @Override
   public ModuleEditorWizardBasePanel getFirstWizardPanel() {                
      return null;
   }

  @Override
  public String getComponentName() {
    return "LookupClient";
  }

}
