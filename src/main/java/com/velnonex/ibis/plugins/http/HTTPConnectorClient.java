/*
 * Describes the HTTP connector plugin to the module configuration: its display and component
 * names, the wizard panel it opens with, and which roles, listener and scheduler options it offers
 * for the module being edited. The feature set depends on the role the property handler reports,
 * and the descriptions come from the shared resource bundle RES.
 */
package com.velnonex.ibis.plugins.http;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;

import java.util.Locale;

/**
 * Generic HTTP connector
 */
public class HTTPConnectorClient extends AbstractConnectorPlugin implements I_ConnectorPlugin {
	public HTTPConnectorClient() {
		// RES is one static instance shared by every HTTP panel, so this sets the locale for all
		// later lookups, including the descriptions in getFeatures.
		HTTPConnectorStatics.RES.setLocale(Locale.getDefault());
	}

    public String getPluginName() {
        return "HTTP Connector";
    }

    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        return new HTTPConnectorPanel();
    }

    @Override
	public ConnectorFeatures getFeatures(ModulePropertyHandler  propertyHandler) {
		ConnectorFeatures f = new ConnectorFeatures();

		f.setInputConnector(true);
		f.setOutputConnector(true);
		f.setMediumConnector(true);
		f.setRemoteConnectorSupported(true);

		// The input role is checked first, so a module flagged as input never reaches the medium
		// or output branch. For example, an input listener gets listener YES and scheduler NO.
		if (propertyHandler.isInputConnector()) {
			if (propertyHandler.isListenerConnector()) {
				f.setSchedulerOption(ConnectorFeatures.NO);
			} else {
				f.setSchedulerOption(ConnectorFeatures.OPTIONAL);
			}
			f.setListenerOption(ConnectorFeatures.YES);
		} else {
		    // Medium is tested before output, so a module reporting both gets NO for both listener
		    // and scheduler.
		    if(propertyHandler.isMediumConnector()) {
		        f.setListenerOption(ConnectorFeatures.NO);
		        f.setSchedulerOption(ConnectorFeatures.NO);
		    } else if(propertyHandler.isOutputConnector()) {
			    f.setListenerOption(ConnectorFeatures.NO);
			    f.setSchedulerOption(ConnectorFeatures.OPTIONAL);
		    }
		}

		f.setInputListenerDescription(HTTPConnectorStatics.RES.getString("InputListenerDescription"));
		f.setInputConnectorDescription(HTTPConnectorStatics.RES.getString("InputConnectorDescription"));
		f.setMediumAndOutputConnectorDescription(HTTPConnectorStatics.RES.getString("MediumAndOutputConnectorDescription"));

		return f;
	}

    public String getComponentName() {
        return "HTTPClient";
    }

    @Override
    public boolean isShowModuleEditorInWizard() {
        return false;
    }
}
