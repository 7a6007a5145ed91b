package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.dialogs.RenameWorkflowDialog;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.KeyStroke;

/**
 * Subclasses supply the selected tree node. The rename is offered only while that node is a
 * workflow that is still new (see canPerform).
 */
public abstract class LocalWorkflowRenameAction extends AbstractToolsetAction {

    private static final IBISTracer Tracer = IBISTracer.getTracer(LocalWorkflowRenameAction.class);

    /**
     * Key code 113 is KeyEvent.VK_F2 (112 + 1), with no modifiers.
     */
    public static final KeyStroke KEY_STROKE = KeyStroke.getKeyStroke(112 + 1, 0);

    /**
     * renaming local workflows
     */
    public LocalWorkflowRenameAction() {
        super(BasePanel.getLangString("RenameWorkflow"));
        setAcceleratorKey(KEY_STROKE);
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {

    	// This relies on canPerform having passed. A null node here would throw a
    	// NullPointerException.
    	WorkflowTreeNode workflowTreeNode = getWorkflowTreeNode();

        I_Workflow oldWorkflow = workflowTreeNode.getWorkflow();
        RenameWorkflowDialog myRenameDialog = new RenameWorkflowDialog(BasePanel.myIBISConfigurationSuite, oldWorkflow);
        myRenameDialog.pack();
        myRenameDialog.pack();
        myRenameDialog.setLocationRelativeToOwner();
        myRenameDialog.setVisible(true);

        if (!myRenameDialog.isCanceled()) {
            // Only reached when the dialog was not cancelled. Cancelling changes nothing.
            String newWorkfowName = myRenameDialog.getNewWorkflowName().toString();
            String oldWorkflowName = myRenameDialog.getOldWorkflowName().toString();

            renameWorkflow(workflowTreeNode, oldWorkflowName, newWorkfowName);
        }
    }

    /**
     * renames the model to workflowName and populates the event
     * to save the model with the given name
     * 
     * @param workflowTreeNode
     *            the WorkflowTreeNode
     * @param oldWorkflowName
     *            the old Name
     * @param workflowName
     *            the new Name
     */
    private void renameWorkflow(WorkflowTreeNode workflowTreeNode, String oldWorkflowName, String workflowName) {
        // The guard avoids building the message string when debug output is off.
        if(Tracer.isDebugEnabled()){
            Tracer.debug("renameWorkflow(oldWorkflowName="+oldWorkflowName+", new WorkflowName="+workflowName+")");
        }
    	// Order matters. Everything is saved first so the rename works on the latest content.
    	// Connector references are updated before the trees reload, and a second save follows. If
    	// any step throws, the earlier steps stay applied, and the exception is logged at info
    	// level and shown to the user.
    	try {
            //Save all workflows to have the latest versions
            BasePanel.getWorkflowPanel().saveAllLocalWorkflows(true);
            //start renaming
            BasePanel.getWorkflowPanel().renameWorkflowInLocalWorkflows(oldWorkflowName, workflowName);
            //adjust all references to the workflow in workflow connectors
            updateWFCReferences(oldWorkflowName, workflowName);
            //Reload the workflow trees to save the current expanded nodes
            BasePanel.getWorkflowPanel().forceTechnicalWorkflowsModelReload();
            // Saves again so the state after renaming and updating references is written.
            BasePanel.getWorkflowPanel().saveAllLocalWorkflows(true);
            //updates workflowname in global Variables
            GlobalVariableUtil.updateWorkflowNameInGlobalVariable(workflowName, oldWorkflowName, "");
            // The trees are refreshed last, after the global variables have been updated.
            BasePanel.getWorkflowPanel().refreshWorkflowTrees(true);
        } catch (Exception ex) {
            if(Tracer.isInfoEnabled()){
               Tracer.info("Renaming the diagram failed!.", ex);
            }
            IBISMessage.getInstance().showErrorByKey("RenameWorkflowFailed", ex);
        }
    }

    /**
     * Updates the workflow connector references from the old workflow name to
     * the new workflow name.
     * 
     * TODO implement references across projects!
     * 
     * @param oldWorkflowName
     *            The reference to replace
     * @param newWorkfowName
     *            The new reference
     */
    private void updateWFCReferences(String oldWorkflowName, String newWorkfowName) {
        Tracer.debug("updateWFCReferences(drawModel=...)");
        try {
            // Only workflows of type "technical" are scanned. Connectors in other workflows keep
            // the old name.
            Collection<I_Workflow> technicalWorkflows = BasePanel.getWorkflowPanel().getLocalWorkflowTree()
                    .getAllWorkflows(new String[] { "technical" }, "");
            //modules
            List<ModuleData> usedWorkflowConnectors = getAllUsedWorkflowConnectors(technicalWorkflows);
            //loop over all modules of technical workflows
            for (ModuleData usedWorkflowConnector : usedWorkflowConnectors) {
                // Each distinct connector module is visited once (see
                // getAllUsedWorkflowConnectors).
                ModulePropertyHandler modulePropertyHandler = LocalModules.getInstance().getModulePropertyHandler(
                        usedWorkflowConnector);
                //no handler, then handle next
                if (modulePropertyHandler == null) {
                    continue;
                }
                //get workflowname property
                String workflowName = modulePropertyHandler.getProperty("WorkflowName");
                //if the workflow name isn't the oldworkflowname, then handle next
                if (!oldWorkflowName.equalsIgnoreCase(workflowName)) {
                    // The match ignores case, so a connector pointing to "Order" is updated when
                    // "order" is renamed. A null property never matches and is skipped.
                    continue;
                }
                //set and save name, to rename the workflowconnector
                modulePropertyHandler.setProperty("WorkflowName", newWorkfowName);
                // Each connector is saved on its own. If a save throws, the remaining connectors
                // are left unchanged.
                modulePropertyHandler.save();
            }
        } catch (Exception ex) {
            // The failure is logged at debug level only, without the exception.
            Tracer.debugf("Updating of workflow connector references failed from %s to %s", oldWorkflowName,
                    newWorkfowName);
        }
    }

    /**
     * returns all workflow connector modules used in the workflows
     * 
     * @param technicalWorkflows
     *            Collection of technical workflows
     * @return List of module data objects
     */
    private List<ModuleData> getAllUsedWorkflowConnectors(Collection<I_Workflow> technicalWorkflows) {
        Tracer.debug("getAllUsedWorkflowConnectors(technicalWorkflows=...)");
        // contains() dedupes by equals, so a connector used in several workflows appears once.
        List<ModuleData> result = new ArrayList<ModuleData>();
        for (I_Workflow technicalWorkflow : technicalWorkflows) {
            Collection<I_WorkflowModule> workflowModules = technicalWorkflow
                    .getModules(ModuleSelectorFactory.onlyOfType("technical"));

            for (I_WorkflowModule workflowModule : workflowModules) {
                ModuleData moduleData = getModuleData(workflowModule);
                // Modules unknown both locally and on the server are skipped, as are modules that
                // are not "Workflow Connector" plugins.
                if (moduleData == null || !moduleData.isPlugin("Workflow Connector")) {
                    continue;
                }
                if (result.contains(moduleData) == false) {
                    result.add(moduleData);
                }
            }
        }
        return result;
    }

    /**
     * Returns the module data (meta info) for module
     * 
     * @param workflowModule
     *            the module to get to data for
     * @return null if module is not known
     */
    private ModuleData getModuleData(I_WorkflowModule workflowModule) {
        ModuleData moduleData = null;
        if (workflowModule != null) {
            // Local module data takes precedence; the server is only asked when nothing is found
            // locally. A null module yields null.
            moduleData = LocalModules.getInstance().getModuleData(workflowModule);
            if (moduleData == null) {
                moduleData = ServerModules.getInstance().getModuleData(workflowModule);
            }
        }
        return moduleData;
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            WorkflowTreeNode workflowTreeNode = getWorkflowTreeNode();
            if (workflowTreeNode != null && workflowTreeNode.isWorkflow()) {
                // Renaming is offered only for a selected workflow node whose workflow is new.
                return workflowTreeNode.getWorkflow().isNew();
            }
        }
        return false;
    }

    /**
     * @return the WorkflowTreeselectedNode
     */
    public abstract WorkflowTreeNode getWorkflowTreeNode();

}
