package com.velnonex.ibis.configuration.wizards.deployments.module;

import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.WorkflowDeploymentModulesWizardPanel;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.DeploymentTable;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.ModuleDeploymentTableModel;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.ResourceSettingsTableModel;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.VariablesDeploymentTableModel;
import com.velnonex.ibis.server.repository.RemoteSystem;
import com.velnonex.ibis.server.workflow.deployment.ModuleVariableDeploymentData;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JPanel;

/**
 * the step from the wizard where the tables for the deployment properties for
 * remote systems and the deployment properties for the selected remote system
 * are shown for editing.
 */
public class ModuleDeploymentModulesWizardPanel extends WorkflowDeploymentModulesWizardPanel {


    /**
     * The workflow name is ignored; the group always gets the fixed module deployment title.
     */
    @Override
    protected String getGroupPanelTitle(String workflowName) {
        return getLangString("ModuleDeploymentModulesWizardPanel.GroupTitle");
    }


    @Override
    protected String getWorkflowName() {
        // Read from the wizard model. An unset module name yields an empty string rather than
        // null.
        return getModel().getProperty("module_name", "");
    }


    /**
     * Creates the main panel containing the necessary tables for the module
     * deployment.
     *
     * @param workflowName
     *          the name of the module
     * @param workflowModuleList
     *          List of UsedModules associated with each remote system.
     * @return the main panel with the necessary tables for the module deployment
     */
    @Override
    protected JPanel getWorkflowPanel(String workflowName,
            Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData> > > workflowModuleList) {

        // prepare columns to show in the tables
        List<String> rsList = new ArrayList<String>(getRemoteSystemList().size());
        // The column order follows getRemoteSystemList(). The same names, in the same order, are
        // given to all three models, so column i means the same remote system in every table.
        for (RemoteSystem rs : getRemoteSystemList()) {
            rsList.add(rs.getRemoteSystemName());
        }

        // create the actual models
        ModuleDeploymentTableModel systemConnectorsTableModel = new ModuleDeploymentTableModel(
                rsList.toArray(new String[rsList.size()]));
        // Each model is registered under the module name before it is filled, and the same name is
        // used for all three.
        addDeploymentTableModel(workflowName, systemConnectorsTableModel);
        VariablesDeploymentTableModel systemVariablesTableModel = new VariablesDeploymentTableModel(
                rsList.toArray(new String[rsList.size()]));
        addDeploymentTableModel(workflowName, systemVariablesTableModel);
        ResourceSettingsTableModel resourceSettingsTableModel = new ResourceSettingsTableModel(
                rsList.toArray(new String[rsList.size()]));
        addDeploymentTableModel(workflowName, resourceSettingsTableModel);

        // fill them based on the contained deploy list
        fillSystemTables(systemConnectorsTableModel, systemVariablesTableModel, resourceSettingsTableModel,
                workflowModuleList, workflowName);

        // create the real swing tables
        DeploymentTable systemConnectorsTable = new DeploymentTable(systemConnectorsTableModel);
        DeploymentTable systemVariablesTable = new DeploymentTable(systemVariablesTableModel);
        DeploymentTable resourceSettingsTable = new DeploymentTable(resourceSettingsTableModel);

        JPanel panel = new JPanel(new PropertyLayout(5, 5));
        // A table is added only if its model has rows, so empty groups are left out. If all three
        // are empty, the returned panel has no children.
        if (systemConnectorsTableModel.getRowCount() > 0) {
            DialogGroupPanel modulePropTablePanel = new DialogGroupPanel(getLangString("WorkflowDeploymentModulesWizardPanel.Panel.Title.ModuleProperties"));
            modulePropTablePanel.addAsRow(new TableDecorator(systemConnectorsTable,systemConnectorsTableModel.getRowCount()));
            // "FullRow" makes each group span the whole width of the PropertyLayout.
            panel.add(modulePropTablePanel, "FullRow");
        }

        if (systemVariablesTableModel.getRowCount() > 0) {
            DialogGroupPanel variableTablePanel = new DialogGroupPanel(getLangString("WorkflowDeploymentModulesWizardPanel.Panel.Title.Variables"));
            variableTablePanel.addAsRow(new TableDecorator(systemVariablesTable,systemVariablesTableModel.getRowCount()));
            panel.add(variableTablePanel, "FullRow");
        }

        if (resourceSettingsTable.getRowCount() > 0) {
            // The title of the resource settings group reuses the system diagram wizard's language
            // key.
            DialogGroupPanel resourceSettingsTablePanel = new DialogGroupPanel(getLangString("SystemDiagramDeploymentModulesWizardPanel.SDGroupTitle"));
            resourceSettingsTablePanel.addAsRow(new TableDecorator(resourceSettingsTable,resourceSettingsTableModel.getRowCount()));
            panel.add(resourceSettingsTablePanel, "FullRow");
        }

        return panel;
    }

}
