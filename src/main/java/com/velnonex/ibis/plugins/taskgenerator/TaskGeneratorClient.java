/*
 * Editor-side plugin for the task generator that supplies a TaskGeneratorPanel as its first wizard
 * step and a fixed component name. Its static helpers look up localized strings through one
 * resource manager shared by the whole class.
 */
package com.velnonex.ibis.plugins.taskgenerator;

import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.tasklist.TaskListEditor;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;

import java.util.Locale;

public class TaskGeneratorClient extends TaskListEditor implements I_ModulePlugin {
	public static final String TENANT_PROPERTY_NAME = "ProcessTenant";
	
	private static final ResourceManager RM = ResourceManager.getInstance(TaskGeneratorClient.class, "bundle");

	public static String getLangString(String i18nKey) {
		return RM.getString(i18nKey);
	}
	public static String getLangString(String i18nKey, String param) {
		return RM.getMessage(i18nKey, param);
	}
	public static String getLangString(String i18nKey, Object[] params) {
		return RM.getMessage(i18nKey, params);
	}
	
	
	public TaskGeneratorClient() {
		// Sets the default locale on the static manager shared by every instance, so each
		// construction resets the language that all getLangString helpers use.
		RM.setLocale(Locale.getDefault());
	}
	
	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return new TaskGeneratorPanel();
	}

	@Override
	public boolean isShowModuleEditorInWizard() {
		return super.isShowModuleEditorInWizard();
	}
	
	@Override
	public String getComponentName() {
		return "TaskGeneratorClient";
	}
}
