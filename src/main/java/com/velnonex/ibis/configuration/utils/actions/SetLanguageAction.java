/*
 * Switches the application language. perform maps the tag to a Locale and makes it the JVM
 * default. It then reloads the AWT resource bundle, stores the tag in the workspace Language
 * property and in two static language fields, and notifies observers with "TOOLSET_RESTART". An
 * unknown tag falls back to English for the locale, but the raw tag is still stored.
 */
package com.velnonex.ibis.configuration.utils.actions;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JComponent;

public class SetLanguageAction extends AbstractToolsetAction {

   private static final IBISTracer TRACER = IBISTracer.getTracer(SetLanguageAction.class);

   /**
    * Becomes true when perform receives a tag that differs from the previously saved Language
    * property; nothing here resets it to false.
    */
   public static boolean workbenchLanguageChanged = false;

   /** Map Language tag to Locale */
   private final Map<String, Locale> languageMap = Map.of(
      "de", Locale.GERMAN,
      "en", Locale.ENGLISH
   );

   private final String newLanguage;

   /**
    * @param actionName Name of the action
    * @param newLanguage New language tag
    */
   public SetLanguageAction(String actionName, String newLanguage) {
      // For example, actionName "Language" with tag "de" gives the label "Language (DE)"; a null
      // tag fails here.
      super(actionName + " (" + newLanguage.toUpperCase() + ")");
      this.newLanguage = newLanguage;

   }

   @Override
   public void perform(ActionEvent e) throws VelnonexException {
      // Any tag other than "de" or "en", for example "fr", gives Locale.ENGLISH.
      Locale.setDefault(languageMap.getOrDefault(newLanguage, Locale.ENGLISH));

      // Must run after setDefault, because the bundle is loaded for Locale.getDefault().
      reloadSwingLanguageResources();

      // This check must come before setProperty, which overwrites the stored value; in the other
      // order the flag could never be set.
      if (!newLanguage.equals(WorkSpace.getProperty(SystemUserOptions.Language).getStringValue())) {
         workbenchLanguageChanged = true;
      }
      IBISConfigurationSuite.myLanguageString = newLanguage;
      IBISUtilsHandler.myLanguageString = newLanguage;
      WorkSpace.setProperty(SystemUserOptions.Language, newLanguage);
      ObservationManager.notifySync("TOOLSET_RESTART");
      // Swing components created after this point pick up the newly chosen default locale.
      JComponent.setDefaultLocale(Locale.getDefault());
   }

   /**
    * Reloads resource bundle for swing ui components.
    */
   public static void reloadSwingLanguageResources() {
      try {
         Field field = Toolkit.class.getDeclaredField("resources");
         field.setAccessible(true);
         // Reflection replaces Toolkit's resources with the AWT bundle for the new default;
         // passing null as the target only works for a static field.
         field.set(null, ResourceBundle.getBundle("sun.awt.resources.awt", Locale.getDefault()));
      } catch (NoSuchFieldException | IllegalAccessException | java.lang.reflect.InaccessibleObjectException | MissingResourceException e) {
         // Any of these failures, including a refused module access, leaves the existing resources
         // in place and is only logged at debug level.
         TRACER.debug("Resource bundle for current locale is deprecated. We will use the default swing resources.");
      }
   }

}
