/*
 * Opens the generic module-selection dialog limited to task-generator modules, starting from the
 * given module name. Two filters go to the superclass constructor. The first matches the plugin
 * name exactly. The second accepts module data whose type is blank or technical and that belongs
 * to that plugin.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleDataSelector;
import com.velnonex.ibis.configuration.module.PluginSelector;
import com.velnonex.ibis.configuration.module.dialogs.SelectModuleDialog;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;

public class SelectTaskGeneratorModuleDialog extends
		SelectModuleDialog {

	/**
	 * Static so it can be called inside the super(...) argument list, where instance methods
	 * cannot yet be used.
	 */
	private static PluginSelector getPluginSelector() {
		return new PluginSelector() {
			
			@Override
			public boolean select(String pluginName) {
				return "Task Generator".equals(pluginName);
			}
		};
	}

	private static ModuleDataSelector getModuleDataSelector() {
		return new ModuleDataSelector() {
			
			@Override
			public boolean accepts(ModuleData moduleData) {
				String moduleType = moduleData.getType();
				// A blank type counts as acceptable here. Example: type "Technical" or an unset
				// type goes on to the plugin check, while type "business" is rejected before
				// isPlugin is asked.
				return (StringUtil.isNotSet(moduleType) ||
						"technical".equalsIgnoreCase(moduleType)) &&
						moduleData.isPlugin("Task Generator");
			}
		};
	}
	
	public SelectTaskGeneratorModuleDialog(Component parent, String taskGeneratorModule) {
		super(parent, getPluginSelector(), getModuleDataSelector(), taskGeneratorModule);
	}
	
	@Override
	protected String getDialogTitle() {
		return getLangString("BPD.AdditionalTaskSettings.Task.AssignedTaskModule.Dialog.Title");
	}
	@Override
	protected String getDialogDescription() {
		return null;
	}

	@Override
	public String getComponentName() {
		return "SelectTaskGeneratorModule";
	}


}
