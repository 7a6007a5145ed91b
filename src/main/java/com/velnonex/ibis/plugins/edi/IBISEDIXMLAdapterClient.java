/*
 * Registers the EDI-to-XML module in the configuration UI as "EDI-XML Adapter", whose editor
 * wizard starts with a RuleAutoDetectionPanel titled with that name.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ruleeditor.RuleEditorModulePanel;
import com.velnonex.ibis.plugins.edi.ui.wizards.module.RuleAutoDetectionPanel;

public class IBISEDIXMLAdapterClient extends RuleEditorModulePanel implements I_ModulePlugin {

	public IBISEDIXMLAdapterClient() {
		// The XML-to-EDI client passes 2 here instead, which is the only difference in how the two
		// panels are constructed.
		super(1);
	}

	@Override
	public String getPluginName() {
		return "EDI-XML Adapter";
	}

	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return new RuleAutoDetectionPanel( getPluginName());
	}

	@Override
	public String getComponentName() {
		return "EDIXMLClient";
	}
}
