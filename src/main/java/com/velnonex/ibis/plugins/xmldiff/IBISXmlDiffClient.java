/*
 * Registers the XmlDiff plugin on the configuration side. It reports the plugin name "XmlDiff" and
 * the component name "XmlDiffClient", and it opens the module editor wizard with an
 * IBISXmlDiffPanel.
 */
package com.velnonex.ibis.plugins.xmldiff;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.xmldiff.panel.IBISXmlDiffPanel;

public class IBISXmlDiffClient extends AbstractModulePlugin implements I_ModulePlugin{

    @Override
    public String getPluginName() {
        return "XmlDiff";
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin#getFirstWizardPanel()
     */
    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        // A new panel is created on every call, so separate wizard sessions share no panel state.
        return new IBISXmlDiffPanel();
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin#isShowModuleEditorInWizard()
     */
    @Override
    public boolean isShowModuleEditorInWizard() {
        // Returning false here is the answer this plugin gives to whether the module editor is
        // shown inside the wizard.
        return false;
    }

    @Override
    public String getComponentName() {
        return "XmlDiffClient";
    }

}
