/*
 * Connector plugin entry for the security token service: it names the plugin, opens its wizard
 * with a new SecurityTokenServicePanel and declares what kind of connector it is.
 */
package com.velnonex.ibis.plugins.webservice.wsx.trust;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.plugins.webservice.wsx.trust.panels.SecurityTokenServicePanel;

public class SecurityTokenServiceClient extends AbstractConnectorPlugin implements
      I_ConnectorPlugin {
   
   public SecurityTokenServiceClient() {
      super();
   }

   public String getPluginName() {
      return "Security Token Service";
   }

   public ModuleEditorWizardBasePanel getFirstWizardPanel() {
      return new SecurityTokenServicePanel();
   }

   /**
    * The result does not depend on propertyHandler: it always describes an input-only connector
    * that needs a listener, runs without a scheduler and cannot be remote.
    */
   public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {
      final ConnectorFeatures features = new ConnectorFeatures();

      features.setInputConnector(true);
      features.setMediumConnector(false);
      features.setOutputConnector(false);
      features.setListenerOption(ConnectorFeatures.MANDATORY);
      features.setRemoteConnectorSupported(false);
      features
            .setSchedulerOption(ConnectorFeatures.NO);

      return features;
   }

   public String getComponentName() {
      return "SecurityTokenServiceClient";
   }

   /**
    * Returning false keeps the module editor out of this plugin's wizard.
    */
   public boolean isShowModuleEditorInWizard() {
      return false;
   }
}
