/*
 * Registers the signature utility as a module plugin, giving its names and EDISignatureWizardPanel
 * as its first wizard page, without showing the module editor in the wizard.
 */
package com.velnonex.ibis.plugins.edisign;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

public class EDISignatureClient extends AbstractConnectorPlugin  implements I_ModulePlugin {



    public static final String PLUGIN_NAME = "EDI Signature Utility";

    public String getPluginName() {

        return PLUGIN_NAME;
    }



    /**
     * Each call returns a new panel instance.
     */
    public ModuleEditorWizardBasePanel getFirstWizardPanel() {

        return new EDISignatureWizardPanel();
    }

    public String getComponentName() {

        return "EDISignatureClient";
    }

    public boolean isShowModuleEditorInWizard() {

        return false;
    }
}
