/*
 * A connector plugin named WebServiceClient that inherits the web service editor panel and
 * declares its connector roles and options. getFeatures marks input, output and medium roles as
 * supported, then sets the listener option according to the role the property handler reports.
 * getFirstWizardPanel starts the module wizard with a WebServiceWizardPanel.
 */
package com.velnonex.ibis.plugins.webservice;

import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.webservice.WebServiceEditorPanel;

public class WebServiceClientPlugin extends WebServiceEditorPanel implements I_ConnectorPlugin {

    @Override
    public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {
        ConnectorFeatures f = new ConnectorFeatures();
        f.setInputConnector(true);
        f.setOutputConnector(true);
        f.setMediumConnector(true);
        // The listener is mandatory for input, absent for output and optional for medium. Each of
        // these roles gets no scheduler and no remote connector. If the handler reports none of
        // the three roles, the listener, scheduler and remote settings are left unset here.
        if (propertyHandler.isInputConnector()) {
            f.setListenerOption(ConnectorFeatures.MANDATORY);
            //hard coded values
            f.setSchedulerOption(ConnectorFeatures.NO);
            f.setRemoteConnectorSupported(false);
        } else if (propertyHandler.isOutputConnector()) {
            f.setListenerOption(ConnectorFeatures.NO);
            //hard coded values
            f.setSchedulerOption(ConnectorFeatures.NO);
            f.setRemoteConnectorSupported(false);
        } else if (propertyHandler.isMediumConnector()) {
            f.setListenerOption(ConnectorFeatures.OPTIONAL);
            //hard coded values
            f.setSchedulerOption(ConnectorFeatures.NO);
            f.setRemoteConnectorSupported(false);
        }
        // These descriptions are set whatever role the handler reports.
        f.setInputListenerDescription(getLangString("WebServiceConnector.InputListenerDescription"));
        f.setMediumAndOutputConnectorDescription(getLangString("WebServiceConnector.MediumAndOutputConnectorDescription"));
        f.setMediumListenerDescription(getLangString("WebServiceConnector.MediumListenerDescription"));
        return f;
    }

    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        // Builds a fresh panel on each call, so no wizard state is shared between runs.
        return new WebServiceWizardPanel();
    }
    
	@Override
	public String getComponentName() {
		return "WebServiceClient";
	}

}
