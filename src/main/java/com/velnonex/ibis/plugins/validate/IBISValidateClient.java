/*
 * Client-side plugin entry for the Validate module: it supplies the plugin and component names and
 * the module's resource bundle. It offers no wizard panel and keeps the module editor out of the
 * wizard.
 */
package com.velnonex.ibis.plugins.validate;

import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.plugins.IBISNoPropertiesPanel;

import java.util.Locale;

/**
 * Client plugin for validation module
 * 
 */
public class IBISValidateClient extends IBISNoPropertiesPanel implements I_ModulePlugin {

	private static final long serialVersionUID = 1L;
	/**
	 * Static and shared by every instance and by getLangString; each new instance resets its
	 * locale to the JVM default.
	 */
	public static ResourceManager RES = ResourceManager.getInstance(IBISValidateClient.class, "bundle");

	/**
	 * Construct new validation module configuration panel
	 */
	public IBISValidateClient() {
		RES.setLocale(Locale.getDefault());
	}
	
	/**
	 * Get a string from the resource bundle
	 * @param i18nKey - the i18nKey
	 * @return the string
	 */
	public static String getLangString(String i18nKey) {
		return RES.getString(i18nKey);
	}

	@Override
	public String getPluginName() {
		return "Validate";
	}

	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		// No wizard panel is returned, which matches isShowModuleEditorInWizard returning false.
		return null;
	}

	@Override
	public String getComponentName() {
		return "ValidateClient";
	}

	@Override
	public boolean isShowModuleEditorInWizard() {
		return false;
	}

	
}
