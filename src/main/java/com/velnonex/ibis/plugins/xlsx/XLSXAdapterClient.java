/*
 * Registers the XLSX adapter with the module editor. It supplies the plugin name shared with the
 * adapter through XLSXStatics and returns XLSXWizardPanel as the first wizard page. It also serves
 * localized strings to that panel from one shared resource bundle.
 */
package com.velnonex.ibis.plugins.xlsx;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;

import java.util.Locale;

public class XLSXAdapterClient extends AbstractModulePlugin implements I_ModulePlugin, XLSXStatics {

	private static final ResourceManager RES = ResourceManager.getInstance(XLSXAdapterClient.class, "bundle");

	public XLSXAdapterClient() {
		// RES is static, so each new client resets the shared bundle's locale to the JVM default.
		RES.setLocale(Locale.getDefault());
	}
	
	/**
	 * @param i18nKey the key of the text
	 * @return the resource string binded to the given key
	 */
	public static String getLangString(String i18nKey) {
		return RES.getString(i18nKey);
	}

	@Override
	public String getPluginName() {
		return PLUGIN_NAME;
	}

	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return new XLSXWizardPanel();
	}

	@Override
	public String getComponentName() {
		return "XSLXClient";
	}

    @Override
    public boolean isShowModuleEditorInWizard() {
        return false;
    }

}
