/*
 * Describes the SAP connector to the module configuration side: its plugin name, first wizard
 * panel and component name. It also says which roles and triggers a module may use. getFeatures
 * allows input, medium and output roles and remote use, then sets the listener and scheduler
 * options from the role the module has.
 */
package com.velnonex.ibis.plugins.sap;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;

public class SapConnectorClient extends AbstractConnectorPlugin implements I_ConnectorPlugin{

	
	@Override
	public String getPluginName(){
		// clearAllSapCaches matches this exact string to find SAP modules.
		return "SAP Connector";
	}

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin#getFirstWizardPanel()
   */
  @Override
  public ModuleEditorWizardBasePanel getFirstWizardPanel() {
    return new SapConnectorPanel();
  }

  @Override
  public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {

    ConnectorFeatures f = new ConnectorFeatures();

    f.setInputConnector(true);
    f.setMediumConnector(true);
    f.setOutputConnector(true);

    f.setRemoteConnectorSupported(true);

    // Input connectors must use a listener and cannot be scheduled, medium connectors allow
    // neither, and output connectors have no listener and optional scheduling.
    if (propertyHandler.isInputConnector()) {
      f.setListenerOption(ConnectorFeatures.MANDATORY);
      f.setSchedulerOption(ConnectorFeatures.NO);
    }
    else if (propertyHandler.isMediumConnector()) {
      f.setListenerOption(ConnectorFeatures.NO);
      f.setSchedulerOption(ConnectorFeatures.NO);
    }
    else {
      f.setListenerOption(ConnectorFeatures.NO);
      f.setSchedulerOption(ConnectorFeatures.OPTIONAL);
    }

    return f;
  }

  @Override
  public String getComponentName() {
    return "SAPClient";
  }

  @Override
  public boolean isShowModuleEditorInWizard() {
    return false;
  }
	
}//end of class
