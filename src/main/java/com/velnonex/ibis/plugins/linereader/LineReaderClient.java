/*
 * Registers the line reader with the module configuration tool: it supplies the plugin and
 * component names, opens the wizard on a new LineReaderPanel and keeps the module editor out of
 * the wizard.
 */
package com.velnonex.ibis.plugins.linereader;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

public class LineReaderClient extends AbstractModulePlugin implements
		I_ModulePlugin {

	public static final String PLUGIN_NAME = "Line Reader";
	
	@Override
	public String getPluginName() {
		return PLUGIN_NAME;
	}

	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return new LineReaderPanel();
	}

	@Override
	public String getComponentName() {
		return "LineReaderClient";
	}

	@Override
	public boolean isShowModuleEditorInWizard() {
		return false;
	}

}
