/*
 * Registers the CSV Adapter plugin with the module configuration: it supplies a display name, the
 * component name CSVClient, and a new CSVAdapterModuleWizardPanel as the first wizard step on each
 * call.
 */
package com.velnonex.ibis.plugins.csv;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.csv.ui.wizards.module.CSVAdapterModuleWizardPanel;

/**
 * 
 * A client for the CSV Adapter plugin
 *
 */
public class CSVAdapterClient extends AbstractModulePlugin implements
		I_ModulePlugin {

	public CSVAdapterClient() {
		super();
	}

	public String getPluginName() {
		return "CSV Adapter";
	}
	
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return new CSVAdapterModuleWizardPanel();
	}

	@Override
	public String getComponentName() {
		return "CSVClient";
	}

    /**
     * Returning false tells the wizard not to show the module editor.
     */
    public boolean isShowModuleEditorInWizard() {
        return false;
    }
}
