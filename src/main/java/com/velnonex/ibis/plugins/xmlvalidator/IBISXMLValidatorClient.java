/*
 * Registers the XML validator as a module plugin. It supplies the display name, the component name
 * and an XMLValidatorPanel as the first wizard page, and it asks the wizard not to show the module
 * editor.
 */
package com.velnonex.ibis.plugins.xmlvalidator;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

public class IBISXMLValidatorClient  extends AbstractModulePlugin 
    implements I_ModulePlugin {

    public String getPluginName() {
        return "XML Validator";
    }

    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        
        return new XMLValidatorPanel();
    }

    public boolean isShowModuleEditorInWizard() {
        return false;
    }

    public String getComponentName() {
        return "XMLValidatorClient";
    }
}
