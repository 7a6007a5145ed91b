/*
 * Configuration-side registration of the Certificate Reader plugin: it names the plugin, sets the
 * wizard panel's shared resource bundle to the default locale, and offers no module editor or
 * first wizard panel.
 */
package com.velnonex.ibis.plugins.certificatereader;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

import java.util.Locale;

public class IBISCertificateReaderClient extends AbstractModulePlugin implements I_ModulePlugin {

	   public static final String PLUGIN_NAME = "Certificate Reader";

	  public IBISCertificateReaderClient() {
	    CertificateReaderWizardPanel.RES.setLocale(Locale.getDefault());
	  }

	  @Override
	  public ModuleEditorWizardBasePanel getFirstWizardPanel() {
	    return null;
	  }

	  @Override
	  public String getPluginName() {
	    // Same text as PLUGIN_NAME.
	    return "Certificate Reader";
	  }

	  @Override
	  public String getComponentName() {
	    return "CertificateReaderClient";
	  }

	  @Override
	  public boolean isShowModuleEditorInWizard() {
	    return false;
	  }
}
