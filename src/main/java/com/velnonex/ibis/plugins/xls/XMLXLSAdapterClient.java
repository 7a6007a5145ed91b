package com.velnonex.ibis.plugins.xls;

import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.utils.IBISTracer;

/**
 * Configuration-side plugin for the XML-XLS adapter, supplying its display name, component name
 * and first wizard page.
 */
public class XMLXLSAdapterClient extends AbstractConnectorPlugin implements I_ModulePlugin {
    private static final IBISTracer Tracer = IBISTracer.getTracer(XMLXLSAdapterClient.class);

    /**
     * default constructor
     */
    public XMLXLSAdapterClient() {
        Tracer.debug("XMLXLSAdapterClient()");
    }

    /**
     * returns the name of the plugin.
     * 
     * @return the name of the plugin
     */
    @Override
    public String getPluginName() {
    	return "XML-XLS Adapter";
    }

    /**
     * returns the component name.
     * 
     * @return component name
     */
    @Override
    public String getComponentName() {
        return "XMLXSLClient";
    }


    /**
     * return the XML-XLS wizard
     * 
     * @return the XML-XLS wizard panel
     */
    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel() {
        // A new panel is built on every call, so no editor state carries over between openings.
        return new XMLXLSWizardPanel();
    }

    @Override
    public boolean isShowModuleEditorInWizard() {
        // Returning false keeps the module editor from being shown inside the wizard.
        return false;
    }
}
