/*
 * Collects the remote systems and extra settings for a workflow deployment, then turns the chosen
 * workflow tree nodes into model properties for the next wizard step. savePanel is the main path.
 * It stores the two checkbox states, a name string built from the nodes, and an export-type
 * string. That string combines node owner and type data with the options
 * WorkflowTagListWizardPanel saved under the same model keys. Remote systems persist across runs
 * in two WorkSpace properties, one for selected and one for unselected systems: storeRemoteSystems
 * writes them and loadRemoteSystems reads them back with matching preselection.
 */
package com.velnonex.ibis.configuration.wizards.deployments.workflow;

import com.velnonex.ibis.configuration.ui.GridBagConstraintsFactory;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.wizards.deployments.AbstractRemoteSystemsWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.server.repository.RemoteSystem;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Wizard panel to select the remote systems for the workflow deployment and further deployment settings.
 *
 */
public class WorkflowRemoteSystemsWizardPanel extends AbstractRemoteSystemsWizardPanel {
    /**
     * Model key under which savePanel stores whether the "always deactivate" checkbox is ticked.
     */
    public static final String PROPERTY_KEY_DEACTIVE_WFS_AND_MODULES = "deactivate_wfs_modules";

    /** Property Key to save + load the workflow name (file).*/
    public static final String PROPERTY_KEY_WORKFLOW_NAME = "workflow_name";
    /** Property Key to save + load the export type.*/
    public static final String PROPERTY_KEY_EXPORT_TYPE = "export_type";

    /**
     * Model key under which savePanel stores the state of the rename/create-module checkbox.
     */
    public static final String RENAME_CREATE_MODULE_FORNONSYSCONN = "rename_create_module_fornonsysconn";

    /**
     * WorkSpace key holding the flattened entries of the remote systems that were selected at the
     * last store; the value "@@@" marks it as empty.
     */
    private final String myLastISWFDeploy = "Last.IS.WF.Deploy";
    /**
     * WorkSpace key holding the flattened entries of the remote systems that were not selected;
     * "@@@" marks it as empty.
     */
    private final String myLastRSWFDeploy = "Last.RS.WF.Deploy";

    private IBISJCheckBox ckbDeactiveWFsModules;
    private IBISJCheckBox ckbRenameCreateModuleForNonSysConn;
    /**
     * Nodes chosen for deployment; a list of exactly one takes the single-node paths below, any
     * other size takes the joined multi-node paths.
     */
    private final List<WorkflowTreeNode> treeNodes;

    public WorkflowRemoteSystemsWizardPanel(List<WorkflowTreeNode> treeNodes) {
        this.treeNodes = treeNodes;
    }

    /**
     * Builds the checkboxes that savePanel later reads, so it must run before savePanel or
     * savePanel fails with a NullPointerException.
     */
    @Override
    protected JPanel getAdditionalSettings() {
        // Settings: (de)activate Workflows + Modules
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("WorkflowDeploy.dialog.settingsTitle"));
        ckbDeactiveWFsModules = IBISComponentFactory.createCheckBox(getLangString("WorkflowDeployAlwaysDeactivate")).withName("DeactiveWFsModules");
        panel.addAsRow(ckbDeactiveWFsModules);
        // Created without text; its label and info button go with it into a nested GridBagLayout
        // panel, which is added as a single row.
        ckbRenameCreateModuleForNonSysConn = IBISComponentFactory.createCheckBox().withName("RenameCreateModuleForNonSysConn");
        InfoButtonWithBalloonTip infoButton = new InfoButtonWithBalloonTip(getRenameCreateModuleForNonSysConnInfoDescription());
        MultilineLabel renameLabel = new MultilineLabel(getLangString("WorkflowDeploy.dialog.renameCreateModuleForNonSysConn"));

        JPanel checkBoxPanel = new JPanel(new GridBagLayout());
        checkBoxPanel.add(ckbRenameCreateModuleForNonSysConn, GridBagConstraintsFactory.create(0, 0, GridBagConstraints.WEST));
        checkBoxPanel.add(renameLabel, GridBagConstraintsFactory.create(0, 1, 1d, 0d, GridBagConstraints.HORIZONTAL, 10, 0, 4));
        checkBoxPanel.add(infoButton, GridBagConstraintsFactory.create(0, 2, GridBagConstraints.EAST));
        panel.addAsRow(checkBoxPanel);

        return panel;
    }

    @Override
    protected String[] getDescriptionType() {
        // A single plural label, whatever the number of selected nodes.
        return new String[]{getLangString("WorkflowTagListWizardPanel.Type.Workflows")};
    }

    private String getExportType(String tagName) {
        String wfUser, wfType, wfExportType;
        // Cases export type:
        // User + usergroup: multi workflows in mixed types -> return
        // For all other folders: only workflows in one type exportable -> look into it only
        // including tag
        String exportTagIdentifier = "@@@NO_EXPORT_TAG";
        // An unset tag name keeps the NO_EXPORT_TAG marker; otherwise the tag name is appended to
        // the marker.
        if(StringUtil.isSet(tagName)) {
            exportTagIdentifier = "@@@EXPORT_TAG_" + tagName;
        }
        WorkflowTreeNode serverWorkflowTreeNode;
        // With one node, the user, type and export kind all come from that node alone.
        if(getTreeNodes().size() == 1) {
            serverWorkflowTreeNode =  getTreeNodes().get(0);
            wfUser = getWFUser(serverWorkflowTreeNode);
            wfType = getWFType(serverWorkflowTreeNode);
            wfExportType = getWFExportType(serverWorkflowTreeNode);
        } else {
            List<String> workflowUsers = new ArrayList<>();
            List<String> workflowTypes = new ArrayList<>();
            // Each top-level node adds one user entry, but a group folder adds one type entry per
            // child instead of its own type, so the two joined lists can differ in length.
            for(int i = 0;  i < getTreeNodes().size(); i++) {
                serverWorkflowTreeNode = getTreeNodes().get(i);
                workflowUsers.add(getWFUser(serverWorkflowTreeNode));
                if(serverWorkflowTreeNode.isWorkflowGroupFolder()) {
                    for(int j = 0; j < serverWorkflowTreeNode.getChildCount(); j++) {
                        // Children of group folders are cast to ServerWorkflowTreeNode; any other
                        // child type throws ClassCastException.
                        ServerWorkflowTreeNode childNode = (ServerWorkflowTreeNode)serverWorkflowTreeNode.getChildAt(j);
                        workflowTypes.add(getWFType(childNode));
                    }
                } else {
                    workflowTypes.add(getWFType(serverWorkflowTreeNode));
                }
            }
            // Entries are joined with "|", so for example owners u1 and u2 give "u1|u2" in the
            // user slot.
            wfUser = StringUtil.implode("|", workflowUsers);
            wfType = StringUtil.implode("|", workflowTypes);
            // In any case change it to workflow export if mulitple ones are selected.
            // Even if only one type is selected, but multiple groups and the user has selected 'all' types..
            wfExportType = "workflow_export";
        }

        // linked workflows (links and/or WF Connector?)
        boolean deployLinkedDiagrams = getModel().getBoolProperty(WorkflowTagListWizardPanel.PROPERTY_KEY_LINKED_DIAGRAMS, false);
        // These two flags and the later property reads use keys written by
        // WorkflowTagListWizardPanel.savePanel; if a key is absent, the default given here
        // applies.
        boolean deployWorkflowConnectorLinkedDiagrams = getModel().getBoolProperty(WorkflowTagListWizardPanel.PROPERTY_KEY_WFC_LINKED_DIAGRAMS, false);
        String linkedWFsAndWFConnectorWFsTypeIdentifier = "@@@NO_LINKED_EXPORT";
        if(deployLinkedDiagrams || deployWorkflowConnectorLinkedDiagrams) {
            // Both flags set gives LINK_AND_WFC; exactly one set gives LINK_WFS when it is the
            // linked-diagram flag and WFC_WFS when it is the connector flag; neither keeps
            // NO_LINKED_EXPORT.
            if(deployLinkedDiagrams && deployWorkflowConnectorLinkedDiagrams) {
                linkedWFsAndWFConnectorWFsTypeIdentifier = "@@@EXPORT_LINK_AND_WFC_WFS";
            } else {
                linkedWFsAndWFConnectorWFsTypeIdentifier = "@@@EXPORT_WFC_WFS";
                if(deployLinkedDiagrams) {
                    linkedWFsAndWFConnectorWFsTypeIdentifier = "@@@EXPORT_LINK_WFS";
                }
            }
        }

        // repository objects and unit tests
        String exportRepositoryReferencesIdentifier = "";
        // The repository marker is on by default, and the unit-test marker is appended after it,
        // so both can appear together.
        boolean exportRepositoryObjects = getModel().getBoolProperty("repository_objects", true);
        if(exportRepositoryObjects) {
            exportRepositoryReferencesIdentifier += "@@@EXPORT_REPOSITORY";
        }
        boolean exportUnitTests = getModel().getBoolProperty("unit_tests", false);
        if(exportUnitTests) {
            exportRepositoryReferencesIdentifier += "@@@EXPORT_UNITTESTS_REPOSITORY";
        }

        // export without messages
        String excludeInputOutputMessage = (!getModel().getBoolProperty("include_input_output_message", true)) ? "@@@EXCLUDE_INPUT_OUTPUT_MESSAGE" : "";

        // The linked and tag markers each begin with "@@@", so they attach directly to the type
        // slot without an extra separator.
        return wfExportType + "@@@" + wfUser + "@@@" + wfType + linkedWFsAndWFConnectorWFsTypeIdentifier + exportTagIdentifier + exportRepositoryReferencesIdentifier + excludeInputOutputMessage;
    }

    /**
     * Returns the tree nodes of which the workflows or folders were chosen for deployment.
     *
     * @return - a list of workflow tree nodes (will be workflows, user or usergroup folders)
     */
    private List<WorkflowTreeNode> getTreeNodes(){
        return this.treeNodes;
    }

    /**
     * Produces the value saved as the workflow name. One node gives its own name; several give
     * their names joined with "@@@", with each group folder replaced by the names of its children.
     */
    private String getWorkflowOrGroupOrTypeOrUserName() {
        if(getTreeNodes().size() == 1) {
            WorkflowTreeNode serverWorkflowTreeNode =  getTreeNodes().get(0);
            return getWorkflowOrGroupOrTypeOrUserName(serverWorkflowTreeNode);
        } else {
            List<String> workflowNames = new ArrayList<>();
            for(int i = 0;  i < getTreeNodes().size(); i++) {
                WorkflowTreeNode serverWorkflowTreeNode = getTreeNodes().get(i);
                if(serverWorkflowTreeNode.isWorkflowGroupFolder()) {
                    for(int j = 0; j < serverWorkflowTreeNode.getChildCount(); j++) {
                        ServerWorkflowTreeNode childNode = (ServerWorkflowTreeNode)serverWorkflowTreeNode.getChildAt(j);
                        workflowNames.add(getWorkflowOrGroupOrTypeOrUserName(childNode));
                    }
                } else {
                    workflowNames.add(getWorkflowOrGroupOrTypeOrUserName(serverWorkflowTreeNode));
                }
            }
            return StringUtil.implode("@@@",workflowNames);
        }
    }

    /**
     * Picks the name by node kind, checked in this order: workflow name, group folder name, folder
     * type for a type folder, owner name for a root user or usergroup folder; null if no kind
     * matches.
     */
    private String getWorkflowOrGroupOrTypeOrUserName(WorkflowTreeNode serverWorkflowTreeNode) {
        if(serverWorkflowTreeNode.isNodeWithWorkflowData()) {
            return serverWorkflowTreeNode.getWorkflow().getName();
        } else if(serverWorkflowTreeNode.isWorkflowGroupFolder()) {
            return serverWorkflowTreeNode.getFolderName();
        } else if(serverWorkflowTreeNode.isWorkflowTypeFolder()) {
            return serverWorkflowTreeNode.getFolderType();
        } else if(serverWorkflowTreeNode.isRootUserOrUsergroupFolder()) {
            return serverWorkflowTreeNode.getOwnerName();
        }
        return null;
    }

    /**
     * The workflow export type saying
     * - single workflow
     * - one type (all of the group/user)
     * - multiple types mixed in (user and usergroup folder)
     * of the given tree node
     *
     * @param serverWorkflowTreeNode the tree node with workflow information / folder names
     *
     * @return the workflow type
     */
    private String getWFExportType(WorkflowTreeNode serverWorkflowTreeNode) {
        String wfExportType;
        if(serverWorkflowTreeNode.isNodeWithWorkflowData()) {
            wfExportType = "workflow_export";
        } else if(serverWorkflowTreeNode.isWorkflowGroupFolder()) {
            wfExportType = "workflow_group_export";
        } else if(serverWorkflowTreeNode.isWorkflowTypeFolder()) {
            wfExportType = "workflow_type_export";
        } else if(serverWorkflowTreeNode.isRootUserOrUsergroupFolder()) {
            wfExportType = "workflow_user_export";
        } else {
            wfExportType = null;
        }
        return wfExportType;
    }

    /**
     * Group and type folders both report their folder type; a root user or usergroup folder
     * reports an empty type, since it can hold mixed types.
     */
    private String getWFType(WorkflowTreeNode serverWorkflowTreeNode) {
        String wfType;
        if(serverWorkflowTreeNode.isNodeWithWorkflowData()) {
            wfType = serverWorkflowTreeNode.getWorkflow().getType();
        } else if(serverWorkflowTreeNode.isWorkflowGroupFolder()) {
            wfType = serverWorkflowTreeNode.getFolderType();
        } else if(serverWorkflowTreeNode.isWorkflowTypeFolder()) {
            wfType = serverWorkflowTreeNode.getFolderType();
        } else if(serverWorkflowTreeNode.isRootUserOrUsergroupFolder()) {
            wfType = "";
        } else {
            wfType = null;
        }
        return wfType;
    }

    /**
     * Each recognised node kind yields its owner name; only an unrecognised node yields null.
     */
    private String getWFUser(WorkflowTreeNode serverWorkflowTreeNode) {
        String wfUser;
        if(serverWorkflowTreeNode.isNodeWithWorkflowData()) {
            wfUser = serverWorkflowTreeNode.getOwnerName();
        } else if(serverWorkflowTreeNode.isWorkflowGroupFolder()) {
            wfUser = serverWorkflowTreeNode.getOwnerName();
        } else if(serverWorkflowTreeNode.isWorkflowTypeFolder()) {
            wfUser = serverWorkflowTreeNode.getOwnerName();
        } else if(serverWorkflowTreeNode.isRootUserOrUsergroupFolder()) {
            wfUser = serverWorkflowTreeNode.getOwnerName();
        } else {
            wfUser = null;
        }
        return wfUser;
    }

    /**
     * Rebuilds the list from the two stored properties: selected entries come first and are passed
     * with preselection true, then unselected ones with false. A value of exactly "@@@" is treated
     * as having no entries.
     */
    @Override
    public List<RemoteSystem> loadRemoteSystems() {
        String lastUsedIS =  WorkSpace.getProperty(myLastISWFDeploy);
        // return null if old values are equal to @@@
        if ((StringUtil.isSet(lastUsedIS)) && (lastUsedIS.equalsIgnoreCase("@@@"))) {
            lastUsedIS = null;
        }

        String lastUsedRS = WorkSpace.getProperty(myLastRSWFDeploy);
        if ((StringUtil.isSet(lastUsedRS)) && (lastUsedRS.equalsIgnoreCase("@@@"))) {
            lastUsedRS = null;
        }

        List<RemoteSystem> rsList = new Vector<>();
        // add LastUsedIS RMs to the list
        if (lastUsedIS != null) {
            rsList.addAll(getRemoteSystemsPreselected(lastUsedIS, true));
        }
        // add LastUsedRS RSs to the list too
        if (lastUsedRS != null) {
            rsList.addAll(getRemoteSystemsPreselected(lastUsedRS, false));
        }

        return rsList;
    }

     /**
      * super.savePanel runs first, and then the values read from this panel and from earlier steps
      * are written into the model.
      */
     @Override
    public void savePanel() {
        super.savePanel();
         getModel().setProperty(PROPERTY_KEY_DEACTIVE_WFS_AND_MODULES, ckbDeactiveWFsModules.isSelected());
         getModel().setProperty(RENAME_CREATE_MODULE_FORNONSYSCONN,ckbRenameCreateModuleForNonSysConn.isSelected());
         getModel().setProperty(PROPERTY_KEY_WORKFLOW_NAME,getWorkflowOrGroupOrTypeOrUserName());
         // The tag name defaults to empty, which makes getExportType use the NO_EXPORT_TAG marker.
         String tagName = getModel().getProperty("tag_name","");
         getModel().setProperty(PROPERTY_KEY_EXPORT_TYPE, getExportType(tagName));

    }

    @Override
    protected void setNextPanel() {
        // The step after this one is WorkflowDeploymentModulesWizardPanel, registered under the
        // key "DeploymentWizardPanel".
        getSequenceManager().setNext("DeploymentWizardPanel", WorkflowDeploymentModulesWizardPanel.class.getName());
    }

    /**
     * Iterates getRemoteSystems() and saves the selected and unselected systems to their two
     * WorkSpace properties, then writes them to disk once with saveProperties.
     */
    @Override
    protected void storeRemoteSystems(List<RemoteSystem> allRemoteSystems) {
        // save the enabled/used/selected remote systems in the properties!

        // first delete old ones
        WorkSpace.setProperty(myLastISWFDeploy, "@@@");
        WorkSpace.setProperty(myLastRSWFDeploy, "@@@");

        for (RemoteSystem rs : getRemoteSystems()) {
            // depending on the type we add the entry at the end of one of the
            // properties
            if (rs.isSelected()) {
                // Each system is flattened to url@@@login@@@password@@@userOrGroup, with the
                // password passed through PropertyHelper.cipherPassword.
                String value = rs.getUrl() + "@@@" + rs.getLogin() + "@@@"
                        + PropertyHelper.cipherPassword(rs.getPassword())+ "@@@" + rs.getUserOrGroup();
                String alreadySelected = WorkSpace.getProperty(myLastISWFDeploy);
                // For the first entry the property still holds "@@@" and is replaced; later
                // entries are appended after an "@@@" separator, so two systems give
                // url1@@@…@@@ug1@@@url2@@@…@@@ug2.
                if (!alreadySelected.equalsIgnoreCase("@@@")) {
                    value = alreadySelected + "@@@" + value;
                }
                WorkSpace.setProperty(myLastISWFDeploy, value);

            } else {
                String value = rs.getUrl() + "@@@" + rs.getLogin() + "@@@"
                        + PropertyHelper.cipherPassword(rs.getPassword())+ "@@@" + rs.getUserOrGroup();
                String alreadySelected = WorkSpace.getProperty(myLastRSWFDeploy, "");
                if (!alreadySelected.equalsIgnoreCase("@@@")) {
                    value = alreadySelected + "@@@" + value;
                }
                WorkSpace.setProperty(myLastRSWFDeploy, value);

            }
        }
        WorkSpace.saveProperties();
    }
}
