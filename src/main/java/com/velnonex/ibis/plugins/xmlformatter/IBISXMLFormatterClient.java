/*
 * Registers the XML formatter with the module framework under a display name and a component name,
 * and uses XMLFormatterPanel as the first wizard panel.
 */
package com.velnonex.ibis.plugins.xmlformatter;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

public class IBISXMLFormatterClient extends AbstractModulePlugin implements I_ModulePlugin {

	@Override
	public String getPluginName() {
		return "XML Formatter";
	}

	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return new XMLFormatterPanel();
	}

	@Override
	public String getComponentName() {
		return "XMLFormatterClient";
	}

	@Override
	public boolean isShowModuleEditorInWizard()
	{
		return false;
	}

}
