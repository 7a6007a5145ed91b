/*
 * Configuration-side entry point for the REST connector. It supplies the plugin and component
 * names, the first wizard panel, and the features allowed for each connector role, with localized
 * descriptions taken from a class-wide resource bundle.
 */
package com.velnonex.ibis.plugins.rest;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.plugins.rest.ui.RESTConnectorPanel;

import java.util.Locale;

public class RESTConnectorClient extends AbstractConnectorPlugin implements I_ConnectorPlugin {

   private static final long serialVersionUID = 1L;

   /**
    * Shared by all instances and by the static getLangString methods, so every construction resets
    * the locale for every caller to the JVM default.
    */
   private static final ResourceManager RM = ResourceManager.getInstance(RESTConnectorClient.class, "bundle");

   public RESTConnectorClient() {
      RM.setLocale(Locale.getDefault());
   }

   /**
    * returns the translation for the given string according to the currently selected LANGUAGE
    */
   public static String getLangString(String i18nKey) {
      return RM.getString(i18nKey);
   }

   public static String getLangString(String i18nKey, String param1) {
      return RM.getMessage(i18nKey, param1);
   }

   public static String getLangString(String i18nKey, Object[] params) {
      return RM.getMessage(i18nKey, params);
   }

   public String getPluginName() {
      return "REST Connector";
   }

   public ModuleEditorWizardBasePanel getFirstWizardPanel() {
      return new RESTConnectorPanel();
   }

   /**
    * All three roles are offered. The first matching role then decides the settings: input needs a
    * listener and has no scheduler or remote support, medium has neither listener nor scheduler,
    * and output allows an optional scheduler. Medium and output both support remote use. If no
    * role matches, the ConnectorFeatures defaults stay.
    */
   public ConnectorFeatures getFeatures(ModulePropertyHandler moduleProperties) {
      ConnectorFeatures availableFeatures = new ConnectorFeatures();
      availableFeatures.setInputConnector(true);
      availableFeatures.setOutputConnector(true);
      availableFeatures.setMediumConnector(true);
      
      if (moduleProperties.isInputConnector()) {
          availableFeatures.setListenerOption(ConnectorFeatures.MANDATORY);
          availableFeatures.setSchedulerOption(ConnectorFeatures.NO);
          availableFeatures.setRemoteConnectorSupported(false);
      } else if (moduleProperties.isMediumConnector()) {
          availableFeatures.setListenerOption(ConnectorFeatures.NO);
          availableFeatures.setSchedulerOption(ConnectorFeatures.NO);
          availableFeatures.setRemoteConnectorSupported(true);
      } else if (moduleProperties.isOutputConnector()) {
          availableFeatures.setListenerOption(ConnectorFeatures.NO);
          availableFeatures.setSchedulerOption(ConnectorFeatures.OPTIONAL);
          availableFeatures.setRemoteConnectorSupported(true);
      }
      
      availableFeatures.setInputListenerDescription(getLangString("RESTConnector.Feature.InputListener"));
      availableFeatures.setMediumAndOutputConnectorDescription(getLangString("RESTConnector.Feature.MediumOutputConnector"));
      return availableFeatures;
   }

   public String getComponentName() {
      return "RESTClient";
   }

   @Override
   public boolean isShowModuleEditorInWizard() {
      return false;
   }
}
