/*
 * Plugs the Flat-XML adapter into the Module Editor: it inherits the flat editor panel and
 * supplies a fixed display name, a component name and the first wizard page.
 */
package com.velnonex.ibis.plugins.flat;

import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ruleeditor.FlatEditorModulePanel;
import com.velnonex.ibis.plugins.flat.ui.wizards.module.FlatXMLAdapterModuleWizardPanel;

/**
 * Client part of the Flat-XML adapter for the Module Editor, providing the
 * wizard pages.
 */
public class IBISFlatXMLAdapterClient extends FlatEditorModulePanel implements
		I_ModulePlugin
{
	public IBISFlatXMLAdapterClient()
	{
		super(3);
	}

	public String getPluginName()
	{
		return "Flat-XML Adapter";
	}

	public ModuleEditorWizardBasePanel getFirstWizardPanel()
	{
		// Each call builds a fresh page, so no page state carries over between calls.
		return new FlatXMLAdapterModuleWizardPanel();
	}

	public String getComponentName()
	{
		return "FlatXMLClient";
	}
}
