package com.velnonex.ibis.configuration.module.plugins;

import com.velnonex.ibis.configuration.form.XulWizardPanel;
import com.velnonex.ibis.configuration.module.plugins.utils.IBISPluginUtils;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

import java.io.InputStream;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * Abstraction class for all XUL based Client Plugins.
 * 
 * The first wizard panel and the plugin name are taken from the XUL document.
 */
public class AbstractXulPlugin extends AbstractModulePlugin {
	
	private Document xul;
	
	/**
	 * construct, providing the xul document
	 * 
	 * @param xulInputStream the input stream for the xul document
	 */
	public AbstractXulPlugin(InputStream xulInputStream) {
		this.xul = IBISPluginUtils.getDocumentUI(xulInputStream);
	}

	/**
	 * get the plugin name
	 * 
	 * Depending on the current locale, it will be taken from the Xul document.
	 */
	@Override
	public String getPluginName() {
		// Tries the attribute for the default locale's language first, e.g. "wizardPluginName.de",
		// then the plain "wizardPluginName". Returns null if neither is present.
		String name = xul.getRootElement().attributeValue("wizardPluginName." + Locale.getDefault().getLanguage());
		if (name == null) name = xul.getRootElement().attributeValue("wizardPluginName");
		return name;
	}
	
	/**
	 * get the first panel of the xul wizard
	 */
	public ModuleEditorWizardBasePanel getFirstWizardPanel() {
		// Wraps a copy of the root in a new document, so each panel gets its own tree and changes
		// never reach the held document.
		return new XulWizardPanel(DocumentHelper.createDocument(xul.getRootElement().createCopy()));
	}
	
	/**
	 * get the component name (for option dialog)
	 */
	@Override
	public String getComponentName() {
		return "XulClient";
	}
}
