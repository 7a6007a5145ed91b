package com.velnonex.ibis.plugins.workflowconnector;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

/**
 * Module plugin for the Workflow Connector. Its wizard starts with WorkflowConnectorPanel, and the
 * module editor is not shown in the wizard.
 */
public class WorkflowConnectorClient extends AbstractModulePlugin implements I_ModulePlugin {

	/**
	 * Returns the name of the plugin.
	 * 
	 * @return The name of the plugin.
	 */
	@Override
	public String getPluginName() {
		return "Workflow Connector";
	}

	@Override
	public ModuleEditorWizardBasePanel getFirstWizardPanel()
	{
		// A new panel is created on every call.
		return new WorkflowConnectorPanel();
	}
	
	/**
	 * @return The component name of this plugin.
	 */
	@Override
	public java.lang.String getComponentName()
	{
		return "WorkflowConnectorClient";
	}
	
    @Override
    public boolean isShowModuleEditorInWizard() {
        return false;
    }

    
}
