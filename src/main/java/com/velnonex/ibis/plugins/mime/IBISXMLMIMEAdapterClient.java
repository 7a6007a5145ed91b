/*
 * Configuration-side registration of the XML-MIME adapter, giving its plugin and component names
 * and reporting false for showing the module editor in the wizard.
 */
package com.velnonex.ibis.plugins.mime;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

public class IBISXMLMIMEAdapterClient extends AbstractModulePlugin implements
        I_ModulePlugin {

    @Override
    public String getPluginName() {
        return "XML-MIME Adapter";
    }

    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        // No wizard page is returned; the adapter reads no properties, so there are no options to
        // edit.
        return null;
    }

    @Override
    public String getComponentName() {
        return "XMLMIMEClient";
    }

    @Override
    public boolean isShowModuleEditorInWizard() {
        return false;
    }

}
