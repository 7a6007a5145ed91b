/*
 * Reports the exit plugin's plugin and component names and offers no wizard, since
 * getFirstWizardPanel returns null.
 */
package com.velnonex.ibis.plugins.exit;

import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.IBISNoPropertiesPanel;

public class IBISExitClient extends IBISNoPropertiesPanel implements I_ModulePlugin {

	public String getPluginName() {
		return "Exit";
	}

	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return null;
	}

	public String getComponentName() {
		return "ExitClient";
	}

}
