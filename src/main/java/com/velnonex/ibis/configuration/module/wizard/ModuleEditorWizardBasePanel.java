/*
 * Gives every module editor wizard page access to the wizard's shared ModulePropertyHandler and to
 * the module and plugin names held in it. getModuleEditorWizard casts the hosting wizard, so these
 * panels work only inside a ModuleEditorWizard. The warning reports that the properties are
 * configured in a system diagram whenever the wizard carries such a link.
 * moduleIsUsedInGroupWorkflow checks whether the module belongs to a workflow whose owner is not a
 * user.
 */
package com.velnonex.ibis.configuration.module.wizard;

import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.ui.wizard.WizardBasePanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.WorkflowSelectorFactory;

import java.util.Collection;

/**
 * 
 * Base class for the panels of the module editor wizard.
 * 
 */
public abstract class ModuleEditorWizardBasePanel extends WizardBasePanel {

    protected ModulePropertyHandler getModel() {
        return getModuleEditorWizard().getModel();
    }

    public ModuleEditorWizard getModuleEditorWizard() {
        // Throws ClassCastException when the panel is hosted by any other wizard.
        return (ModuleEditorWizard) getWizard();
    }

    public String getModuleName() {
        return getModel().getProperty("module_name");
    }

    public String getPluginGroupName() {
        return getModel().getProperty("module_plugin_group");
    }

    public String getPluginName() {
        return getModel().getProperty("module_plugin_name");
    }

    @Override
    public String getWarning() {
        // Without a system diagram link the base class warning is returned.
        LinkData linkData = getModuleEditorWizard().getSystemDiagramLinkData();
        if (linkData != null) {
            return getLangString("ModulePropertiesConfiguredInSDWarning", linkData.getTargetWorkflowName());
        }
        return super.getWarning();
    }

    /**
     * The visible view decides the check: with the workflow panel visible, only the open
     * workflow's owner is checked; otherwise, with the module editor showing a plugin, every
     * server workflow containing the module is checked. A missing owner never counts, and when
     * neither view applies the result is false.
     */
    public boolean moduleIsUsedInGroupWorkflow() {
        if (BasePanel.getWorkflowPanel().isVisible()) {
            DrawSurface ds = BasePanel.getWorkflowPanel().getCurrentDiagramSurface();
            if (ds != null && ds.getCurrentWorkflowTreeNode() != null) {
                String wfName = ds.getCurrentWorkflowTreeNode().getWorkflow().getName();
                WorkflowAndModuleOwner owner = ServerWorkflows.getInstance().getOwner(wfName);
                return owner != null && !owner.isUser();
            }
        }
        else if (BasePanel.getModuleEditorPanel().isVisible() && BasePanel.getModuleEditorPanel().getCurrentModuleEditorPlugin() != null) {
            ModuleTreeNode mtn = BasePanel.getModuleEditorPanel().getCurrentModuleEditorPlugin().getCurrentModuleTreeNode();
            // No selected module or no module data means no workflow can be checked.
            if (mtn == null || mtn.getModuleData() == null) {
                return false;
            }
            String moduleName = mtn.getModuleData().getModuleName();
            Collection<I_Workflow> workflowList = BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(WorkflowSelectorFactory.containsTechnicalModule(moduleName));
            for (I_Workflow wf : workflowList) {
                WorkflowAndModuleOwner owner = ServerWorkflows.getInstance().getOwner(wf.getName());
                if (owner != null && !owner.isUser()) {
                    return true;
                }
            }
        }
        return false;
    }

}
