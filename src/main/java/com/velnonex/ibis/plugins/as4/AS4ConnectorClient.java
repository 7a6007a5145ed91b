/*
 * Describes the AS4 connector to the configuration framework: its display name, component name and
 * connection capabilities, plus the first wizard panel that edits it.
 */
package com.velnonex.ibis.plugins.as4;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.plugins.as4.ui.AS4ConnectorPanel;

/**
 * AS4 Connector Client.
 * Provides the connector features and the wizard panel of the AS4 connector.
 */
public class AS4ConnectorClient extends AbstractConnectorPlugin implements I_ConnectorPlugin {

  @Override
  public String getPluginName() {return "AS4 Connector";}
    
  @Override
  public ConnectorFeatures getFeatures(final ModulePropertyHandler propertyHandler) {
      // The connector is offered for input, output and medium use, but not as a remote connector.
      ConnectorFeatures f = new ConnectorFeatures();

      f.setInputConnector(true);
      f.setOutputConnector(true);
      f.setMediumConnector(true);
      f.setRemoteConnectorSupported(false);
      
      // An input connector must use a listener, an output connector must not; neither uses a
      // scheduler. If neither direction is set, the listener and scheduler options keep the
      // ConnectorFeatures defaults.
      if (propertyHandler.isInputConnector()) {
    	  f.setListenerOption(ConnectorFeatures.MANDATORY);
    	  f.setSchedulerOption(ConnectorFeatures.NO);
      } else if (propertyHandler.isOutputConnector()) {
    	  f.setListenerOption(ConnectorFeatures.NO);
          f.setSchedulerOption(ConnectorFeatures.NO);
      }
      return f;
  }
  
  @Override
  public ModuleEditorWizardBasePanel getFirstWizardPanel() {
    // A new panel is created on every call.
    return new AS4ConnectorPanel();
  }

  @Override
  public String getComponentName() {
    return "AS4Client";
  }

  @Override
  public boolean isShowModuleEditorInWizard() {
    return false;
  }

}
