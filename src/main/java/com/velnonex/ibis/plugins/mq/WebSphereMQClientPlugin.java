/*
 * Describes the WebSphere MQ client connector to the module editor: its name, first wizard panel,
 * component name and features. getFeatures always declares input, medium, output and remote
 * support. It then sets the listener and scheduler options from the role the property handler
 * reports, and the wizard opens without the module editor.
 */
package com.velnonex.ibis.plugins.mq;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;

/**
 * Client plugin of the WebSphere MQ Connector: puts messages (output, medium) or gets them
 * (input, listener); configured in WebSphereMQWizardPanel.
 */
public class WebSphereMQClientPlugin extends AbstractConnectorPlugin implements I_ConnectorPlugin {

	@Override
	public String getPluginName() {
		return "WebSphere MQ Connector";
	}

	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return new WebSphereMQWizardPanel();
	}

	@Override
	public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {
		// A new features object on every call, so each call reflects the property handler's state
		// at that moment.
		final ConnectorFeatures f = new ConnectorFeatures();
		f.setInputConnector(true);
		f.setMediumConnector(true);
		f.setOutputConnector(true);
		f.setRemoteConnectorSupported(true);
		// Input is tested before medium and output, so a handler that reports more than one role
		// gets the input options. An input listener gets scheduler NO; an input without a listener
		// must be scheduled. If no role is reported, both options keep the ConnectorFeatures
		// defaults.
		if (propertyHandler.isInputConnector()) {
			f.setListenerOption(ConnectorFeatures.OPTIONAL);
			f.setSchedulerOption(propertyHandler.isListenerConnector() ? ConnectorFeatures.NO : ConnectorFeatures.MANDATORY);
		} else if (propertyHandler.isMediumConnector()) {
			f.setListenerOption(ConnectorFeatures.OPTIONAL);
			f.setSchedulerOption(ConnectorFeatures.NO);
		} else if (propertyHandler.isOutputConnector()) {
			f.setListenerOption(ConnectorFeatures.NO);
			f.setSchedulerOption(ConnectorFeatures.OPTIONAL);
		}
		return f;
	}

	@Override
	public String getComponentName() {
		return "WebSphereMQClient";
	}

	@Override
	public boolean isShowModuleEditorInWizard() {
		// false keeps the module editor out of the wizard, so configuration goes only through
		// WebSphereMQWizardPanel.
		return false;
	}
}
