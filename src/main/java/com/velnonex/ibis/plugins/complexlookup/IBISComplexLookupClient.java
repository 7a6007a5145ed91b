/*
 * Plugs the complex lookup client into the module framework as a wizard panel with the fixed
 * component name "ComplexLookupClient". It also offers static lookups of localized strings from
 * the "bundle" resource of this class, plain or with message parameters.
 */
package com.velnonex.ibis.plugins.complexlookup;

import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.plugins.complexlookup.ui.module.ComplexLookupModuleWizardPanel;

import java.util.Locale;

public class IBISComplexLookupClient extends ComplexLookupModuleWizardPanel
    implements I_ModulePlugin
{

   private static final ResourceManager RM =
      ResourceManager.getInstance( IBISComplexLookupClient.class, "bundle" );

   public static String getLangString( final String i18nKey )
   {
      return RM.getString( i18nKey );
   }

   public static String getLangString( final String i18nKey, final String param )
   {
      return RM.getMessage( i18nKey, param );
   }

   public static String getLangString( final String i18nKey, final Object[] params )
   {
      return RM.getMessage( i18nKey, params );
   }

   public IBISComplexLookupClient()
   {
      // The resource manager is static and shared, so creating any instance switches every later
      // getLangString call to the JVM default locale.
      RM.setLocale(Locale.getDefault());
   }

   @Override
   public ModuleEditorWizardBasePanel getFirstWizardPanel()
   {
      return null;
   }

   @Override
   public String getComponentName()
   {
      return "ComplexLookupClient";
   }

}
