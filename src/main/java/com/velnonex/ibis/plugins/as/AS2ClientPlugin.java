/*
 * Registers the AS2 connector with the module configuration wizard. It supplies the display name,
 * the component name, the first wizard panel, and a feature set that depends on whether the module
 * being edited is an input or an output connector.
 */
package com.velnonex.ibis.plugins.as;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.plugins.as.panels.AS2StartPanel;

public class AS2ClientPlugin extends AbstractConnectorPlugin implements I_ConnectorPlugin {

	@Override
	public String getPluginName() {
		return "AS2 Connector";
	}

	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return new AS2StartPanel();
	}

	@Override
	public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {
		ConnectorFeatures f = new ConnectorFeatures();
		f.setInputConnector(true);
		f.setOutputConnector(true);
		f.setMediumConnector(false);

		// An input connector must have a listener and cannot run remotely, while an output
		// connector takes no listener but may run remotely. A module that is neither keeps the
		// ConnectorFeatures defaults for these three options.
		if (propertyHandler.isInputConnector()) {
			f.setListenerOption(ConnectorFeatures.MANDATORY);
			f.setSchedulerOption(ConnectorFeatures.NO);
			f.setRemoteConnectorSupported(false);
		} else if (propertyHandler.isOutputConnector()) {
			f.setListenerOption(ConnectorFeatures.NO);
			f.setSchedulerOption(ConnectorFeatures.NO);
			f.setRemoteConnectorSupported(true);
		}

		return f;
	}

	@Override
	public String getComponentName() {
		return "AS2Client";
	}

	@Override
	public boolean isShowModuleEditorInWizard() {
		return false;
	}
}
