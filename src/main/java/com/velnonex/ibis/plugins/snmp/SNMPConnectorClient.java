/*
 * Describes the SNMP connector to the configuration side: it names the plugin and component,
 * supplies SNMPWizardPanel as the first wizard page without the module editor, and reports which
 * connector roles it supports.
 */
package com.velnonex.ibis.plugins.snmp;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;

public class SNMPConnectorClient extends AbstractConnectorPlugin implements I_ConnectorPlugin {

	public SNMPConnectorClient() {
		super();
	}

	@Override
	public String getPluginName() {
		return "SNMP Connector";
	}

	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return new SNMPWizardPanel();
	}

	/**
	 * Advertised as an input and medium connector, never output or listener, with remote use
	 * allowed; scheduling is optional for input modules and unavailable otherwise.
	 */
	@Override
	public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {
		ConnectorFeatures f = new ConnectorFeatures();
		f.setInputConnector(true);
		f.setOutputConnector(false);
		f.setMediumConnector(true);		
		f.setListenerOption(ConnectorFeatures.NO);
		f.setRemoteConnectorSupported(true);
		if (propertyHandler.isInputConnector()) {
			f.setSchedulerOption(ConnectorFeatures.OPTIONAL);
		} else {
			f.setSchedulerOption(ConnectorFeatures.NO);
		}

		return f;
	}

	@Override
	public String getComponentName() {
		return "SNMPClient";
	}

	@Override
	public boolean isShowModuleEditorInWizard() {
		return false;
	}

}
