/*
 * Configuration-side registration of the MIME-XML adapter: it names the plugin, supplies
 * MimeXmlPanel as the first wizard page for the adapter's three options and reports false for
 * showing the module editor in the wizard.
 */
package com.velnonex.ibis.plugins.mime;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

public class IBISMIMEXMLAdapterClient extends AbstractModulePlugin implements
        I_ModulePlugin {

    @Override
    public String getPluginName() {
        return "MIME-XML Adapter";
    }

    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        return new MimeXmlPanel();
    }

    @Override
    public String getComponentName() {
        return "MIMEXMLClient";
    }

    @Override
    public boolean isShowModuleEditorInWizard() {
        return false;
    }
}
