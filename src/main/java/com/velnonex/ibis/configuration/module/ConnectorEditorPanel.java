/*
 * Defines a module plugin for the property editor, with a localized display name, a fixed
 * component name, and no editor shown in the wizard.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;

public class ConnectorEditorPanel extends AbstractModulePlugin {

	@Override
	public String getPluginName() {
		return getLangString("PropertyEditor");
	}

	@Override
	public String getComponentName() {
		return "PropertyEditor";
	}

	@Override
	public boolean isShowModuleEditorInWizard() {
		return false;
	}
}
