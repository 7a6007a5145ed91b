/*
 * Describes the PDF Toolbox to the configuration side by display name and component name. It
 * offers no wizard panel and keeps the module editor out of the wizard.
 */
package com.velnonex.ibis.plugins.pdftoolbox;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

public class PDFToolboxClient extends AbstractModulePlugin implements I_ModulePlugin {

    @Override
    public String getPluginName() {
        return "PDF Toolbox";
    }

    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        // Null means this plugin supplies no first wizard page.
        return null;
    }

    @Override
    public String getComponentName() {
        return "PDFToolboxClient";
    }

    @Override
    public boolean isShowModuleEditorInWizard() {
        return false;
    }
}
