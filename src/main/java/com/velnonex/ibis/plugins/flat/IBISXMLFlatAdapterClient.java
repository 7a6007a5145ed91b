/*
 * Plugs the XML-Flat adapter into the Module Editor on top of the inherited flat editor panel,
 * supplying a fixed display name, a component name and the first wizard page.
 */
package com.velnonex.ibis.plugins.flat;

import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ruleeditor.FlatEditorModulePanel;
import com.velnonex.ibis.plugins.flat.ui.wizards.module.XMLFlatAdapterModuleWizardPanel;

/**
 * The client part of the XML-Flat adapter, providing the wizard pages.
 */
public class IBISXMLFlatAdapterClient extends FlatEditorModulePanel implements
		I_ModulePlugin
{
	public IBISXMLFlatAdapterClient()
	{
		super(4);
	}

	public String getPluginName()
	{
		return "XML-Flat Adapter";
	}

	public ModuleEditorWizardBasePanel getFirstWizardPanel()
	{
		// A new page is built on every call, and none is kept on this object.
		return new XMLFlatAdapterModuleWizardPanel();
	}

	public String getComponentName()
	{
		return "XMLFlatClient";
	}
}
