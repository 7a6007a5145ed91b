/*
 * Plugin for the JS Connector that tells the configuration tool how to handle the connector. It
 * reports the connector as output-only with no listener option. Its wizard starts on a
 * JSConnectorPropertyPanel, and the module editor is kept out of the wizard.
 */
package com.velnonex.ibis.plugins.jsconnector;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.ConnectorFeatures;
import com.velnonex.ibis.configuration.module.plugins.I_ConnectorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;

/**
 * Connector plugin for the JavaScript Connector
 *
 */
public class JSConnectorClient extends AbstractConnectorPlugin implements I_ConnectorPlugin {

	public JSConnectorClient() {
	    super();
	}
	
	@Override
	public String getPluginName() {
	    return "JS Connector";
	}

	@Override
	public ConnectorFeatures getFeatures(ModulePropertyHandler propertyHandler) {
		// A new feature object is built on every call, and the property handler is not read, so
		// the result is the same for every module.
		ConnectorFeatures f = new ConnectorFeatures();
		f.setInputConnector(false);
		f.setOutputConnector(true);
		// ConnectorFeatures.NO turns the listener option off, along with the input side.
		f.setListenerOption(ConnectorFeatures.NO);
		return f;
	}
	
	/**
	 * Called, when the plugin is loaded. This method should be used to register files (string ressourcen etc.)
	 */
	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return new JSConnectorPropertyPanel();
	}
	
	@Override
	public boolean isShowModuleEditorInWizard() {
	    return false;
	}
}
