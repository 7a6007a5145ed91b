/*
 * Registers the Process Data Logger with the module configuration by giving its display and
 * component names, starting its editor at a ProcessLoggerPanel, and keeping the module editor
 * hidden in the wizard.
 */
package com.velnonex.ibis.plugins.processdatalogger;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

/**
 * A predefined client for the 'ProcessDataLogger' plugin
 *
 */
public class IBISProcessDataLoggerClient extends AbstractModulePlugin implements I_ModulePlugin{

	public String getPluginName() {
		return "Process Data Logger";
	}

	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return new ProcessLoggerPanel();
	}

	public String getComponentName() {
		return "ProcessDataLoggerClient";
	}

	public boolean isShowModuleEditorInWizard() {
		return false;
	}
}
