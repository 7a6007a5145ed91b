/*
 * Describes the IGUASU connector to the module configuration. It may act as an input, medium or
 * output connector and needs a listener only as input. It uses no scheduler or remote connector,
 * and configuration starts in its own wizard panel without showing the module editor.
 */
package com.velnonex.ibis.plugins.iguasu;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.plugins.iguasu.ui.IGUASUConnectorWizardPanel;

public class IGUASUConnectorClient extends AbstractConnectorPlugin implements I_ConnectorPlugin {

  public static final String PLUGIN_NAME = "IGUASU Connector";

  @Override
  public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {
    ConnectorFeatures features = new ConnectorFeatures();
    features.setInputConnector(true);
    features.setMediumConnector(true);
    features.setOutputConnector(true);

    // The input role is checked first, so it wins if several role flags are set; with none set,
    // the listener, scheduler and remote options keep the ConnectorFeatures defaults.
    if (propertyHandler.isInputConnector()) {
      features.setListenerOption(ConnectorFeatures.MANDATORY);
      features.setSchedulerOption(ConnectorFeatures.NO);
      features.setRemoteConnectorSupported(false);
    } else if (propertyHandler.isMediumConnector() || propertyHandler.isOutputConnector()) {
      features.setListenerOption(ConnectorFeatures.NO);
      features.setSchedulerOption(ConnectorFeatures.NO);
      features.setRemoteConnectorSupported(false);
    }
    return features;
  }

  @Override
  public ModuleEditorWizardBasePanel getFirstWizardPanel() {
    // A new panel is created on each call.
    return new IGUASUConnectorWizardPanel();
  }

  @Override
  public String getPluginName() {
    return PLUGIN_NAME;
  }

  @Override
  public String getComponentName() {
    return "IGUASUClient";
  }

  @Override
  public boolean isShowModuleEditorInWizard() {
    return false;
  }

}
