/*
 * Collects the settings of a module deployment: which remote systems to deploy to, whether to
 * deactivate workflows and modules, and whether to rename or create the module for non-system
 * connections. The panel remembers which remote systems were selected or unselected last time.
 * loadRemoteSystems reads that list back from WorkSpace properties, and storeRemoteSystems
 * rewrites it. getAdditionalSettings must run before savePanel, because savePanel reads the two
 * checkboxes it creates. savePanel then writes the checkbox states, a module name and an
 * export-type string into the wizard model, using the given tree nodes and the tag and
 * repository-object choices stored by earlier panels.
 */
package com.velnonex.ibis.configuration.wizards.deployments.module;

import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.PluginGroupTreeNode;
import com.velnonex.ibis.configuration.module.PluginTreeNode;
import com.velnonex.ibis.configuration.module.UserGroupModulesTreeNode;
import com.velnonex.ibis.configuration.module.UserModulesTreeNode;
import com.velnonex.ibis.configuration.ui.GridBagConstraintsFactory;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.wizards.deployments.AbstractRemoteSystemsWizardPanel;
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
 * Wizard panel to select the remote systems for a module deployment.
 */
public class ModuleRemoteSystemsWizardPanel extends AbstractRemoteSystemsWizardPanel {

    /**
     * Wizard model keys written by savePanel; PROPERTY_KEY_EXPORT_TYPE holds the string built by
     * getExportType.
     */
    public static final String PROPERTY_KEY_DEACTIVE_WFS_AND_MODULES = "deactivate_wfs_modules";
    public static final String PROPERTY_KEY_MODULE_NAME = "module_name";
    public static final String PROPERTY_KEY_EXPORT_TYPE = "export_type";
    public static final String RENAME_CREATE_MODULE_FORNONSYSCONN = "rename_create_module_fornonsysconn";

    private IBISJCheckBox ckbRenameCreateModuleForNonSysConn;
    private IBISJCheckBox ckbDeactiveWFsModules;

    private final List<ModuleTreeNode> treeNodeList;

    /**
     * WorkSpace keys for the remembered remote systems: the first holds those that were selected,
     * the second those that were not, and "@@@" alone marks an empty list.
     */
    private static final String myLastISWFDeploy = "Last.IS.WF.Deploy";
    private static final String myLastRSWFDeploy = "Last.RS.WF.Deploy";

    public ModuleRemoteSystemsWizardPanel(List<ModuleTreeNode> aNodeList) {
        this.treeNodeList = aNodeList;
    }

    @Override
    protected JPanel getAdditionalSettings() {
        // Two rows: the deactivate checkbox, then a sub-grid holding the rename checkbox, its
        // label and an info button.
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("WorkflowDeploy.dialog.settingsTitle"));
        //Step 1 for DeactiveWFsModules
        this.ckbDeactiveWFsModules = IBISComponentFactory.createCheckBox(getLangString("ModuleDeployAlwaysDeactivate")).withName("DeactiveWFsModules");
        panel.addAsRow(this.ckbDeactiveWFsModules);

        //Step 2 for renameCreateModuleForNonSysConn
        this.ckbRenameCreateModuleForNonSysConn = IBISComponentFactory.createCheckBox().withName("RenameCreateModuleForNonSysConn");
        InfoButtonWithBalloonTip infoButton = new InfoButtonWithBalloonTip(getRenameCreateModuleForNonSysConnInfoDescription());
        MultilineLabel renameLabel = new MultilineLabel(getLangString("WorkflowDeploy.dialog.renameCreateModuleForNonSysConn"));
        JPanel checkBoxPanel = new JPanel(new GridBagLayout());
        checkBoxPanel.add(this.ckbRenameCreateModuleForNonSysConn, GridBagConstraintsFactory.create(0, 0, GridBagConstraints.WEST));
        // Only the label gets weight 1.0 with horizontal fill, so it takes the spare width and the
        // info button stays at the east edge.
        checkBoxPanel.add(renameLabel, GridBagConstraintsFactory.create(0, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 0, 4));
        checkBoxPanel.add(infoButton, GridBagConstraintsFactory.create(0, 2, GridBagConstraints.EAST));
        panel.addAsRow(checkBoxPanel);

        return panel;
    }

    @Override
    protected String[] getDescriptionType() {
        String[] types = new String[1];

        types[0] = getLangString("ModuleDeploy.Type.Modules");

        return types;
    }

    private String getExportType(String aTagName) {
        String exportTagIdentifier = "@@@NO_EXPORT_TAG";
        if (StringUtil.isSet(aTagName)) {
            exportTagIdentifier = "@@@EXPORT_TAG_" + aTagName;
        }

        String exportRepositoryReferencesIdentifier = "";
        boolean exportRepositoryObjects = getModel().getBoolProperty(ModuleTagListWizardPanel.PROPERTY_KEY_REPOSITORY_OBJECTS, true);
        if (exportRepositoryObjects) {
            exportRepositoryReferencesIdentifier += "@@@EXPORT_REPOSITORY";
        }

        // Expects at least one tree node, since get(0) on an empty list throws; the owner name is
        // read from the first node even when several are selected.
        String userOrUserGroupName = this.getTreeNodes().get(0).getOwnerName();
        String deployType = "module_export";
        // With several nodes the deploy type stays "module_export" and carries no owner name.
        if (this.getTreeNodes().size() == 1) {
            ModuleTreeNode moduleTreeNode = this.getTreeNodes().get(0);
            if (moduleTreeNode.isModule()) {
                deployType = "module_export";
            } else if (moduleTreeNode instanceof PluginTreeNode) {
                deployType = "module_plugin_export" + "@@@" + userOrUserGroupName;
            } else if (moduleTreeNode instanceof PluginGroupTreeNode) {
                deployType = "module_plugingroup_export" + "@@@" + userOrUserGroupName;
            } else if (moduleTreeNode instanceof UserModulesTreeNode || moduleTreeNode instanceof UserGroupModulesTreeNode) {
                deployType = "module_user_export" + "@@@" + userOrUserGroupName;
            } else {
                deployType = "module_group_export" + "@@@" + userOrUserGroupName;
            }
        }
        return deployType + exportTagIdentifier + exportRepositoryReferencesIdentifier;
    }

    private String getModuleName() {
        if (this.getTreeNodes().size() == 1) {
            ModuleTreeNode moduleTreeNode = this.getTreeNodes().get(0);
            if (moduleTreeNode.isModule()) {
                return moduleTreeNode.getModuleData().getModuleName();
            } else if (moduleTreeNode instanceof UserModulesTreeNode || moduleTreeNode instanceof UserGroupModulesTreeNode) {
                return moduleTreeNode.getOwnerName();
            } else {
                return moduleTreeNode.toString();
            }
        } else {
            List<String> moduleNamesContainer = new ArrayList<>();
            for (int i = 0; i < this.getTreeNodes().size(); i++) {
                ModuleTreeNode moduleTreeNode = this.getTreeNodes().get(i);
                moduleNamesContainer.add(moduleTreeNode.toString());
            }
            return StringUtil.implode("@@@", moduleNamesContainer);
        }
    }

    private List<ModuleTreeNode> getTreeNodes() {
        return treeNodeList;
    }

    @Override
    public List<RemoteSystem> loadRemoteSystems() {
        // A stored value of exactly "@@@" is the empty marker written by storeRemoteSystems, so it
        // is treated like an unset property.
        String lastSelectedIS = WorkSpace.getProperty(myLastISWFDeploy);
        if (StringUtil.isSet(lastSelectedIS) && lastSelectedIS.equalsIgnoreCase("@@@")) {
            lastSelectedIS = null;
        }

        String lastSelectedRS = WorkSpace.getProperty(myLastRSWFDeploy);
        if (StringUtil.isSet(lastSelectedRS) && lastSelectedRS.equalsIgnoreCase("@@@")) {
            lastSelectedRS = null;
        }

        List<RemoteSystem> rsList = new Vector<>();

        // Remembered selected systems are added first with the preselect flag true, then the
        // unselected ones with false.
        if (lastSelectedIS != null) {
            rsList.addAll(getRemoteSystemsPreselected(lastSelectedIS, true));
        }

        if (lastSelectedRS != null) {
            rsList.addAll(getRemoteSystemsPreselected(lastSelectedRS, false));
        }

        return rsList;
    }

    @Override
    public void savePanel() {
        // Store Settings To Model
        super.savePanel();

        // Both checkboxes must already exist, which getAdditionalSettings ensures.
        getModel().setProperty(PROPERTY_KEY_DEACTIVE_WFS_AND_MODULES, this.ckbDeactiveWFsModules.isSelected());
        getModel().setProperty(RENAME_CREATE_MODULE_FORNONSYSCONN, this.ckbRenameCreateModuleForNonSysConn.isSelected());

        String moduleName = getModuleName();
        getModel().setProperty(PROPERTY_KEY_MODULE_NAME, moduleName);

        // Reads "tag_name" from the wizard model, defaulting to an empty string, which
        // getExportType turns into "@@@NO_EXPORT_TAG".
        String tagName = getModel().getProperty("tag_name", "");
        getModel().setProperty(PROPERTY_KEY_EXPORT_TYPE, this.getExportType(tagName));
    }

    @Override
    protected void setNextPanel() {
        // Makes ModuleDeploymentModulesWizardPanel the panel that follows under the
        // "DeploymentWizardPanel" key.
        getSequenceManager().setNext("DeploymentWizardPanel", ModuleDeploymentModulesWizardPanel.class.getName());
    }

    @Override
    protected void storeRemoteSystems(List<RemoteSystem> allRemoteSystems) {
        // Both keys are reset to the empty marker first, so the stored lists hold only the current
        // systems.
        WorkSpace.setProperty(ModuleRemoteSystemsWizardPanel.myLastISWFDeploy, "@@@");
        WorkSpace.setProperty(ModuleRemoteSystemsWizardPanel.myLastRSWFDeploy, "@@@");

        // Iterates getRemoteSystems(), not the allRemoteSystems argument.
        for (RemoteSystem rs : getRemoteSystems()) {
            if (rs.isSelected()) {
                // Each entry is url, login, the password passed through
                // PropertyHelper.cipherPassword, and user-or-group, joined by "@@@"; entries are
                // joined by "@@@" too.
                String value = rs.getUrl() + "@@@" + rs.getLogin() + "@@@" + PropertyHelper.cipherPassword(rs.getPassword()) + "@@@" + rs.getUserOrGroup();
                String alreadySelected = WorkSpace.getProperty(myLastISWFDeploy);
                // While the property is still the marker, the first entry replaces it; later ones
                // are appended, e.g. "E1" then "E1@@@E2".
                if (!alreadySelected.equalsIgnoreCase("@@@")) {
                    value = alreadySelected + "@@@" + value;
                }
                WorkSpace.setProperty(myLastISWFDeploy, value);
            } else {
                String value = rs.getUrl() + "@@@" + rs.getLogin() + "@@@" + PropertyHelper.cipherPassword(rs.getPassword()) + "@@@" + rs.getUserOrGroup();
                String alreadySelected = WorkSpace.getProperty(myLastRSWFDeploy, "");
                if (!alreadySelected.equalsIgnoreCase("@@@")) {
                    value = alreadySelected + "@@@" + value;
                }
                WorkSpace.setProperty(myLastRSWFDeploy, value);
            }
        }

        // Persists the WorkSpace properties so loadRemoteSystems can find them in a later session.
        WorkSpace.saveProperties();
    }
}
