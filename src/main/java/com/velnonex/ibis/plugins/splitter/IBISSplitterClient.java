/*
 * Editor-side plugin entry that reports fixed plugin and component names, offers no wizard panel
 * by returning null, and takes its panel behaviour from IBISNoPropertiesPanel.
 */
package com.velnonex.ibis.plugins.splitter;

import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.IBISNoPropertiesPanel;

public class IBISSplitterClient extends IBISNoPropertiesPanel implements I_ModulePlugin {

	@Override
	public String getPluginName() {
		return "Splitter";
	}
	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return null;
	}

	@Override
	public String getComponentName() {
		return "SplitterClient";
	}
}
