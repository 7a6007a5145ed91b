/*
 * Registers the multiplexer with the module editor under the plugin name "Multiplexer" and
 * component name "MultiplexerClient", with no wizard panel and the inherited no-properties panel.
 */
package com.velnonex.ibis.plugins.mux;

import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.IBISNoPropertiesPanel;

public class IBISMultiplexerClient extends IBISNoPropertiesPanel implements I_ModulePlugin {

	@Override
	public String getPluginName() {
		return "Multiplexer";
	}

	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return null;
	}

	@Override
	public String getComponentName() {
		return "MultiplexerClient";
	}

}
