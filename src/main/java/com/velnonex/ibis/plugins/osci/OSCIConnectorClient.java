/*
 * Describes the OSCI connector to the module configuration: its display and component names, its
 * first wizard panel, and which connector options it offers for the selected mode.
 */
package com.velnonex.ibis.plugins.osci;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.plugins.osci.panels.OSCIConnectorPanel;

public class OSCIConnectorClient extends AbstractConnectorPlugin implements
		I_ConnectorPlugin {

	public String getPluginName() {
		return "OSCI Connector";
	}

	/**
	 * The supported modes are fixed as input and medium, not output. The options then depend on
	 * the mode the handler reports, checked in the order input, medium, output. Example: an input
	 * module gets scheduling YES with no listener and no remote connector, which matches the
	 * poller-only path of OSCIConnector. If no mode is set, only the three mode flags are
	 * assigned.
	 */
	public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {
		ConnectorFeatures features = new ConnectorFeatures();
		features.setInputConnector(true);
		features.setOutputConnector(false);
		features.setMediumConnector(true);
		if( propertyHandler.isInputConnector()) {
			features.setRemoteConnectorSupported(false);
			features.setListenerOption(ConnectorFeatures.NO);
			features.setSchedulerOption(ConnectorFeatures.YES);		
		} else {
			if( propertyHandler.isMediumConnector()) {
				features.setRemoteConnectorSupported(true);
				features.setListenerOption(ConnectorFeatures.NO);
				features.setSchedulerOption(ConnectorFeatures.NO);					
			} else {
				if( propertyHandler.isOutputConnector()) {
					features.setRemoteConnectorSupported(true);
					features.setListenerOption(ConnectorFeatures.NO);
					features.setSchedulerOption(ConnectorFeatures.OPTIONAL);	
				}
			}
		}
		return features;
	}

	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return new OSCIConnectorPanel();
	}

	public String getComponentName() {
		return "OSCIClient";
	}

	public boolean isShowModuleEditorInWizard() {
		return false;
	}
}
