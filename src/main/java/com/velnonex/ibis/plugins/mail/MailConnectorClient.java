/*
 * Describes the mail connector to the plugin framework: its display and component names, its first
 * wizard panel and the features it offers.
 */
package com.velnonex.ibis.plugins.mail;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;

public class MailConnectorClient extends AbstractConnectorPlugin implements
		I_ConnectorPlugin {

	@Override
	public String getPluginName() {
		return "Mail Connector";
	}

	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return new MailConnectorWizardPanel();
	}
	
	@Override
	public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {
		// The connector works as input or output but not as medium, has no listener, and can run
		// remotely.
		ConnectorFeatures f = new ConnectorFeatures();
		f.setInputConnector(true);
		f.setOutputConnector(true);
		f.setMediumConnector(false);
		f.setListenerOption(ConnectorFeatures.NO);
		f.setRemoteConnectorSupported(true);
		// An input connector always needs a scheduler and an output connector may use one; if the
		// handler reports neither, no scheduler option is set here.
		if (propertyHandler.isInputConnector()) {
			f.setSchedulerOption(ConnectorFeatures.YES);
		} else if (propertyHandler.isOutputConnector()) {
			f.setSchedulerOption(ConnectorFeatures.OPTIONAL);
		}
		return f;
	}

	@Override
	public boolean isShowModuleEditorInWizard() {
		return false;
	}

	@Override
	public String getComponentName() {
		return "MailClient";
	}

}
