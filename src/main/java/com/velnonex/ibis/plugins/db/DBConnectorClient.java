/*
 * Plugin entry for the database connector: it reports a display name and a component name,
 * describes what the connector can do as a new ConnectorFeatures object on each call, and creates
 * the connection settings wizard panel that module editing starts with.
 */
package com.velnonex.ibis.plugins.db;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.plugins.db.ui.module.DBConnectionSettingsModuleWizardPanel;

public class DBConnectorClient extends AbstractConnectorPlugin implements
		I_ConnectorPlugin {

	@Override
	public String getPluginName() {
		return "Database Connector";
	}

	/**
	 * @see I_ConnectorPlugin#getFeatures(com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler)
	 */
	@Override
	public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {
		// The property handler argument is never read, so every module gets the same feature set.
		ConnectorFeatures f = new ConnectorFeatures();
		
		f.setInputConnector(true);
		f.setOutputConnector(true);
		f.setMediumConnector(true);
		// The connector can be used as input, output and medium, but without a listener;
		// scheduling is optional.
		f.setListenerOption(ConnectorFeatures.NO);
		f.setRemoteConnectorSupported(true);
		f.setSchedulerOption(ConnectorFeatures.OPTIONAL);
		
		return f;
	}

	/**
	 * @see I_ConnectorPlugin#getFirstWizardPanel()
	 */
	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		// A new panel is built on each call, so no wizard state is kept between editing sessions.
		return new DBConnectionSettingsModuleWizardPanel();
	}

	@Override
	public String getComponentName() {
		return "DatabaseClient";
	}

	@Override
	public boolean isShowModuleEditorInWizard() {
		return false;
	}

}
