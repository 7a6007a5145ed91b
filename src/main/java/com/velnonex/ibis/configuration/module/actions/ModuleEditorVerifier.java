/*
 * Reports whether a module editor wizard for a given plugin is already open. It merges the four
 * open-wizard maps from BasePanel into one map and, only for a fixed set of plugin names, scans
 * the wizards for one whose model property "module_plugin_name" equals the requested name.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.configuration.module.wizard.StandardPanelsModuleEditorWizard;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

class ModuleEditorVerifier {

	private static final IBISTracer TRACER = IBISTracer.getTracer(ModuleEditorVerifier.class);

	public boolean hasModuleEditorOpen(final String pluginName) {
		TRACER.debug("hasModuleEditorOpen(pluginName=" + pluginName + ")");
		Map<String, StandardPanelsModuleEditorWizard> openWizardsMap = new HashMap<>();
		// The maps are merged in this order, so when two maps share a key the wizard from the
		// later map replaces the earlier one and only that wizard is checked.
		openWizardsMap.putAll(BasePanel.getOpenLocalWizardMap());
		openWizardsMap.putAll(BasePanel.getOpenServerViewWizardMap());
		openWizardsMap.putAll(BasePanel.getOpenServerEditWizardMap());
		openWizardsMap.putAll(BasePanel.getOpenNewWizardMap());

		if (!openWizardsMap.isEmpty()) {

			// A null or unset name, or a name outside the list below, gives false even when a
			// matching wizard is open.
			if (StringUtil.isSet(pluginName)) {
				if ("XSLT Converter".equals(pluginName)
						|| "Lookup Table".equals(pluginName)
						|| "Task Generator".equals(pluginName)
						|| "Complex Lookup Table".equals(pluginName)
						|| "CSV-XML Adapter".equals(pluginName)
						|| "XML-CSV Adapter".equals(pluginName)
						|| "EDI-XML Adapter".equals(pluginName)
						|| "XML-EDI Adapter".equals(pluginName)
						|| "Flat-XML Adapter".equals(pluginName)
						|| "XML-Flat Adapter".equals(pluginName)
						|| "Web Services Connector".equals(pluginName)) {

					for(Map.Entry<String, StandardPanelsModuleEditorWizard> entry: openWizardsMap.entrySet()){
						StandardPanelsModuleEditorWizard moduleEditorWizard = entry.getValue();
						String modulePluginName = moduleEditorWizard.getModel().getProperty("module_plugin_name");

						// Wizards whose model has no plugin name set are skipped rather than
						// compared.
						if (StringUtil.isSet(modulePluginName)) {
							if (modulePluginName.equals(pluginName)) {
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}
}
