/*
 * Exposes the XSLT converter as a module plugin built on the XSLT data mapper panel. It names its
 * component XSLTConverterClient and opens its wizard with an XSLTConverterPanel.
 */
package com.velnonex.ibis.plugins.xslt;

import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.xslt.XSLTDataMapperPanel;

/**
 * default conversion between two xml documents
 * */
public class IBISXMLXMLConverterClient extends XSLTDataMapperPanel
    implements I_ModulePlugin {
    
    public IBISXMLXMLConverterClient() {
        super();
    }
    
    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        return new XSLTConverterPanel();
    }
    
    public String getComponentName() {
        return "XSLTConverterClient";
    }

}
