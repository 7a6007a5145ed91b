/*
 * Client-side descriptor for the Joiner plugin. It extends IBISNoPropertiesPanel, names the plugin
 * Joiner and the component JoinerClient, and returns null instead of a first wizard panel.
 */
package com.velnonex.ibis.plugins.joiner;

import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.IBISNoPropertiesPanel;

public class IBISJoinerClient extends IBISNoPropertiesPanel implements I_ModulePlugin {
	@Override
	public String getPluginName() {
		return "Joiner";
	}

	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return null;
	}

	@Override
	public String getComponentName() {
		return "JoinerClient";
	}

}
