/*
 * Registers the Livelink PDMS connector with the module configuration framework. The constructor
 * points the PDMSStatics.RES resources at the JVM default locale, and the overrides report a fixed
 * display name and component name, a PDMSPanel as the first wizard panel, and a feature set
 * describing a medium connector without listener that may run remotely.
 */
package com.velnonex.ibis.plugins.pdms;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;

import java.util.Locale;

public class PDMSClientPlugin extends AbstractConnectorPlugin implements I_ConnectorPlugin{

  public PDMSClientPlugin() {
    PDMSStatics.RES.setLocale(Locale.getDefault());
  }

  @Override
  public String getPluginName() {
    return "Livelink PDMS Connector";
  }

  @Override
  public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {
    ConnectorFeatures f = new ConnectorFeatures();
    f.setInputConnector(false);
    f.setMediumConnector(true);
    f.setOutputConnector(false);
    f.setListenerOption(ConnectorFeatures.NO);
    f.setRemoteConnectorSupported(true);
    // The scheduler option is set to OPTIONAL only when the handler reports an output connector;
    // otherwise it keeps whatever default ConnectorFeatures has.
    if (propertyHandler.isOutputConnector()){
      f.setSchedulerOption(ConnectorFeatures.OPTIONAL);
    }
    return f;
  }

  @Override
  public ModuleEditorWizardBasePanel getFirstWizardPanel() {
    return new PDMSPanel();
  }

  @Override
  public String getComponentName() {
    return "PDMSClient";
  }

  @Override
  public boolean isShowModuleEditorInWizard() {
    return false;
  }

}
