/*
 * Describes the RabbitMQ connector to the module configuration framework: the roles it can play,
 * whether a listener or scheduler applies, its names, and the wizard panel that starts its setup.
 * getFeatures depends on the handler's input flag, and the other methods return fixed values.
 */
package com.velnonex.ibis.plugins.rabbitmq;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.plugins.rabbitmq.panels.RabbitMQConnectionPanel;

public class RabbitMQConnectorClient extends AbstractConnectorPlugin implements I_ConnectorPlugin {

  @Override
  public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {
    ConnectorFeatures features = new ConnectorFeatures();
    features.setInputConnector(true);
    features.setMediumConnector(false);
    features.setOutputConnector(true);
    features.setRemoteConnectorSupported(false);
    // An input connector is driven only by its listener, so the listener is mandatory; an output
    // connector takes neither a listener nor a scheduler.
    if (propertyHandler.isInputConnector()) {
      features.setListenerOption(ConnectorFeatures.MANDATORY);
      features.setSchedulerOption(ConnectorFeatures.NO);
    } else {
      features.setListenerOption(ConnectorFeatures.NO);
      features.setSchedulerOption(ConnectorFeatures.NO);
    }
    return features;
  }

  @Override
  public ModuleEditorWizardBasePanel getFirstWizardPanel() {
    return new RabbitMQConnectionPanel();
  }

  @Override
  public String getPluginName() {
    return RabbitMQConstants.PLUGIN_NAME;
  }

  @Override
  public String getComponentName() {
    return RabbitMQConstants.COMPONENT_NAME;
  }

  /**
   * Returning false keeps the generic module editor out of the wizard, so setup runs through the
   * panels that begin with the connection panel.
   */
  @Override
  public boolean isShowModuleEditorInWizard() {
    return false;
  }

}
