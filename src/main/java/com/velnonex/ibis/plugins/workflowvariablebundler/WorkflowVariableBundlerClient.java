package com.velnonex.ibis.plugins.workflowvariablebundler;

import com.velnonex.ibis.configuration.module.plugins.AbstractModulePlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

/**
 * This module is used to store/restore a set of variables as a variable bundle.
 * Two modes are supported:
 * <code>ACTION_SAVE_VARIABLES</code> transforms all available variables into one
 * variable, the variable bundle.<br>
 * <code>ACTION_RESTORE_VARIABLES</code> transforms the variables of a given
 * variable bundle into variables
 */
public class WorkflowVariableBundlerClient extends AbstractModulePlugin implements I_ModulePlugin
{
    public static final String PLUGIN_NAME = "Workflow Variable Bundler";

    @Override
    public String getPluginName()
    {
        return PLUGIN_NAME;
    }

    @Override
    public ModuleEditorWizardBasePanel getFirstWizardPanel()
    {
        // Each call builds a fresh panel, so no UI state carries over between calls.
        return new WorkflowVariableBundlerWizardPanel();
    }

    @Override
    public String getComponentName()
    {
        // This returns the execution class's name, unlike PLUGIN_NAME, which is the display name.
        return "WorkflowVariableBundler";
    }

    @Override
    public boolean isShowModuleEditorInWizard()
    {
        return false;
    }

}
