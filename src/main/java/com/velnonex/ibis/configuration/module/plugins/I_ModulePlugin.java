package com.velnonex.ibis.configuration.module.plugins;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.utils.I_IBISClientPluginInterface;

/**
 * I_ModulePlugin
 */
public interface I_ModulePlugin extends I_IBISClientPluginInterface{

	/**
	 * Description: Returns the first wizard panel of the plugin.
	 *
	 * @return ModuleEditorWizardBasePanel ModulePropertyEditor
	 */
	public ModuleEditorWizardBasePanel getFirstWizardPanel();
}
