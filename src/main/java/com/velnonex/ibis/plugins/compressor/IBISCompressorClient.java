/*
 * Registers the compressor as a module plugin. On construction it sets the shared resource locale,
 * and it supplies a fresh CompressorPanel as the first wizard page.
 */
package com.velnonex.ibis.plugins.compressor;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

import java.util.Locale;

public class IBISCompressorClient extends AbstractModulePlugin implements I_ModulePlugin{

	public IBISCompressorClient() {
		// The locale is set here so that later getLangString lookups use the JVM default language.
		IBISCompressorUtils.RES.setLocale(Locale.getDefault());
	}
	
	@Override
	public String getPluginName() {
		return "Compressor";
	}

	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		return new CompressorPanel();
	}

	@Override
	public String getComponentName() {
		return "CompressorClient";
	}

	@Override
	public boolean isShowModuleEditorInWizard() {
		return false;
	}

}
