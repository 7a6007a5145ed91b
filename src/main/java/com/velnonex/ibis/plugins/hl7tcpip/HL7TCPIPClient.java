/*
 * Registers the HL7 TCP/IP connector with the configuration tool by giving its display name,
 * component name, first wizard page and feature set. getFeatures marks the connector as usable
 * remotely and in the input, output and medium roles, then sets the listener and scheduler options
 * from the role held by the property handler.
 */
package com.velnonex.ibis.plugins.hl7tcpip;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;

public class HL7TCPIPClient extends AbstractConnectorPlugin implements I_ConnectorPlugin
{

   @Override
   public String getPluginName()
   {
      return "HL7 TCP/IP Connector";
   }

   @Override
   public ModuleEditorWizardBasePanel getFirstWizardPanel()
   {
      return new HL7TCPIPClientWizardPanel();
   }

   @Override
   public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler)
   {
      ConnectorFeatures features = new ConnectorFeatures();
      features.setRemoteConnectorSupported(true);
      features.setInputConnector(true);
      features.setOutputConnector(true);
      features.setMediumConnector(true);
      // Only the input role gets a listener (YES) and an optional scheduler. The medium and output
      // branches set the same values, so every other role has both turned off.
      if (propertyHandler.isInputConnector())
      {
         features.setListenerOption(ConnectorFeatures.YES);
         features.setSchedulerOption(ConnectorFeatures.OPTIONAL);
      }
      else if (propertyHandler.isMediumConnector())
      {
         features.setListenerOption(ConnectorFeatures.NO);
         features.setSchedulerOption(ConnectorFeatures.NO);
      }
      else
      {
         features.setListenerOption(ConnectorFeatures.NO);
         features.setSchedulerOption(ConnectorFeatures.NO);
      }
      return features;
   }

   @Override
   public String getComponentName()
   {
      return "HL7TCPIPClient";
   }

   /**
    * Returning false keeps the module editor step out of this plugin's wizard.
    */
   @Override
   public boolean isShowModuleEditorInWizard()
   {
      return false;
   }
}
