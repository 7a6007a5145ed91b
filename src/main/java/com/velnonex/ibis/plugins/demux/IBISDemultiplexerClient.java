/*
 * Client-side descriptor for the demultiplexer plugin: it supplies the plugin and component names,
 * and getFirstWizardPanel returns null, so no wizard panel is offered.
 */
package com.velnonex.ibis.plugins.demux;

import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.IBISNoPropertiesPanel;

public class IBISDemultiplexerClient extends IBISNoPropertiesPanel implements
		I_ModulePlugin {
	
	public String getPluginName() {
		return "Demultiplexer";
	}

	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return null;
	}

	public String getComponentName() {
		return "DemultiplexerClient";
	}

}
