package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.plugins.I_IBISModuleEditorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.module.wizard.StandardPanelsModuleEditorWizard;
import com.velnonex.ibis.configuration.repository.content.views.standard.wizards.RepositoryFileImporter;
import com.velnonex.ibis.configuration.servercalls.ReleaseModuleServerCall;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.workflowtool.utils.ModuleBlockedDetector;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;

/**
 * Opens the settings wizard for the single selected module. A module with a local copy is edited
 * directly. Otherwise a temporary copy of the server data is edited, and it becomes a local copy
 * only if the user changed something.
 */
public abstract class EditTechnicalModuleSettingsAction extends AbstractToolsetAction {

    /** the trace */
    private static final IBISTracer Tracer =
        IBISTracer.getTracer(EditTechnicalModuleSettingsAction.class);

    /** the panel to show */
    private final String panelToShow;

    /** constructor
     * Creates a new {@link EditTechnicalModuleSettingsAction}
     * @param panelToShow the panel to show  */
    protected EditTechnicalModuleSettingsAction(String panelToShow) {
        super(BasePanel.getLangString("EditModuleProperties"));
        this.panelToShow = panelToShow;
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        ModuleTreeNode moduleTreeNode = getSelectedModuleTreeNode();
        editModuleSettings(moduleTreeNode);
    }

    /**
     * Returns whether the current user has management rights for the selected module.
     *
     * @return <code>true</code> if the user has privileges to use this action, otherwise <code>false</code>.
     */
    @Override
    public boolean canUseAction() {
        if (super.canUseAction()) {
            ModuleTreeNode node = getSelectedModuleTreeNode();
            return ModuleHelper.hasCurrentUserManagementRightsFor(node);
        }
        return false;
    }

    /**
     * The action may only be performed on a selected module that is not blocked.
     *
     * @return <code>true</code> if the action is allowed to be performed, otherwise <code>false</code>.
     */
    @Override
    public boolean canPerform() {
        // Enabled only if the superclass allows it, the selection is a module node, and
        // ModuleBlockedDetector does not report the module as blocked.
        if (super.canPerform()) {
            if (getSelectedModuleTreeNode() != null) {
                ModuleTreeNode node = getSelectedModuleTreeNode();
                if (node.isModule()) {
                    ModuleBlockedDetector detector = new ModuleBlockedDetector(node.getModuleData());
                    return !detector.isBlocked();
                }
            }
        }
        return false;
    }

    /**
     * Gets the selected module tree node.
     *
     * @return the {@link ModuleTreeNode} or <code>null</code> if no module node is selected.
     */
    public abstract ModuleTreeNode getSelectedModuleTreeNode();

    /**
     * Gets the panel to show.
     *
     * @return the panel to show.
     */
    public String getPanelToShow() {
        return this.panelToShow;
    }

    /**
     * Opens the settings of the module.
     * The function does not verify that the module is locked or not.
     *
     * @param nodeToEdit the ModuleTreeNode instance.
     * @return <code>true</code> if the module editor is opened, otherwise <code>false</code>.
     */
    private boolean editModuleSettings(ModuleTreeNode nodeToEdit) {
        ModuleData moduleData = nodeToEdit.getModuleData();
        if (moduleData.isProtected()) {
            IBISMessage.getInstance().showInformation(getLangString("RuntimeLicense.ProtectedModule.NoEdit"));
            return false;
        }
        String moduleName = moduleData.getModuleName();
        String pluginName = moduleData.getPluginName();
        // If a server view or edit wizard is open for this module name, or an editor is open for
        // its plugin, nothing new is opened. An open local wizard for the same name is made
        // visible again instead.
        ModuleEditorVerifier verifier = new ModuleEditorVerifier();
        // block the settings dialog when a wizard or an editor for the module is open
        if (BasePanel.getOpenServerViewWizardMap().containsKey(moduleName) ||
            BasePanel.getOpenServerEditWizardMap().containsKey(moduleName) ||
            verifier.hasModuleEditorOpen(pluginName)) {
            // if module properties for module name are open, show the dialog and abort
            final StandardPanelsModuleEditorWizard moduleEditorWizardLocal = BasePanel.getOpenLocalWizardMap().get(moduleName);
            if (moduleEditorWizardLocal != null) {
                moduleEditorWizardLocal.getTopLevelAncestor().setVisible(true);
            }
            return false;
        }
        // An existing local copy is edited directly, without a checkout. Only the server path
        // below checks the module out.
        ModuleTreeNode localModuleTreeNode = BasePanel.getModuleEditorPanel().getLocalModuleTree().getModuleTreeNode(moduleName, null);
        if (null != localModuleTreeNode) {
            this.createOpenModuleEditorWizardAction().openModuleEditorWizardInEditMode(
                    localModuleTreeNode, false, getPanelToShow());
            return true;
        } else {
            Tracer.debug("editModule(): no local module exists yet - opening module wizard and creating local module copy afterwards if needed");
            return this.editServerModuleSettings(nodeToEdit, false, getPanelToShow());
        }
    }

    /**
     * Opens the settings of the module.
     *
     * @param nodeToEdit the {@link ModuleTreeNode} instance.
     * @param isServerCallForEdit <code>true</code> if the server call was performed to edit the module or otherwise <code>false</code>.
     * @param panelToShow the panel that should be shown first, if showing it will be possible
     * @return <code>true</code> if the module editor is opened, otherwise <code>false</code>.
     */
    public boolean editServerModuleSettings(ModuleTreeNode nodeToEdit, boolean isServerCallForEdit, String panelToShow) {
        String checkoutUserName;
        try {
            // The checkout is taken before any editing. A checkout held by another user needs
            // confirmation.
            checkoutUserName = ServerModuleEditAction.setModuleCheckoutUser(nodeToEdit);
        } catch (VelnonexException e) {
            IBISMessage.getInstance().showError(e);
            return false;
        }
        if (!CurrentUser.getName().equals(checkoutUserName) && StringUtil.isSet(checkoutUserName)) {
            int res = IBISMessage.getInstance().showQuestion(getLangString("EditModuleWarningAlreadyCheckedOut", new String[] {checkoutUserName}));
            if (res != JOptionPane.YES_OPTION) {
                return false;
            }
        }

        // Order matters: the plugin adapts the server properties, the data is cloned, the handler
        // is copied (or a new empty one is created), and modified values from the data are applied
        // last.
        ModuleData serverModuleData = ServerModules.getInstance().getModuleData(nodeToEdit.getModuleData().getModuleKey());
        //Get the Server Module Property Handler for the new Module Data
        ModulePropertyHandler serverModulePropertyHandler = ServerModules.getInstance().getModulePropertyHandler(serverModuleData);
        // if the plugin needs to adapt the module properties, do this now
        ServerModules.getInstance().adaptModulePropertiesForModuleEditor(serverModulePropertyHandler, serverModuleData);
        //create a temporary local copy of the server data, which acts as a dummy for the module editor
        ModuleData localModuleDataTmp = (ModuleData) serverModuleData.clone();
        ModulePropertyHandler localModulePropertyHandlerTmp = null;
        if (null != serverModulePropertyHandler) {
            localModulePropertyHandlerTmp = serverModulePropertyHandler.copy();
        } else {
            //handler is null -> create a new and empty one.
            localModulePropertyHandlerTmp = new ModulePropertyHandler();
        }
        //If the module data has modified properties, these should be applied to the property handler.
        localModulePropertyHandlerTmp.setPropertiesFrom(localModuleDataTmp);
        //detach the handler from any file
        localModulePropertyHandlerTmp.setFile(null);
        // let the user edit it in a module editor wizard
        this.createOpenModuleEditorWizardAction().openModuleEditorWizardInEditMode(localModuleDataTmp,
                localModulePropertyHandlerTmp, isServerCallForEdit, panelToShow);

        // if the user has no changes, do not create a local module copy
        if (!localModuleDataTmp.isModified()) {
            Tracer.debug("editModule(): properties not changed - no need to create local module");
            // The checkout is released only when the current user holds it. A checkout by another
            // user, which was confirmed above, is left alone.
            if (CurrentUser.getName().equals(checkoutUserName)) {
                releaseModuleCheckout(serverModuleData);
            }
            return false;
        }

        // additional task for JS Connector, as repository has to be used
        if (isServerCallForEdit && localModuleDataTmp.isModified() && nodeToEdit.getPluginName().equals("JS Connector")) {
            String targetDirectory = "";

            if (nodeToEdit.getOwner().isUserGroup()) {
                targetDirectory = nodeToEdit.getUserGroup();
            } else {
                targetDirectory = nodeToEdit.getUser();
            }

            if (localModulePropertyHandlerTmp != null && !localModulePropertyHandlerTmp.isEmpty()) {
                String fileSelect = localModulePropertyHandlerTmp.getProperty("JS.fileselect");
                if (fileSelect.equals("FileRadioButton")) {
                    String archivePath = localModulePropertyHandlerTmp.getProperty("JS.archive");
                    File file = new File(archivePath);
                    RepositoryFileImporter importer = new RepositoryFileImporter(file, "/Root/" + targetDirectory);

                    String filePath = "/Root/" + targetDirectory + "/" + file.getName();
                    localModulePropertyHandlerTmp.setProperty("JS.repopath", filePath);
                    localModulePropertyHandlerTmp.setProperty("JS.archive", "");

                    try {
                        importer.doImport();
                        // The selection switches to the repository only after the import succeeds.
                        // A failed import is only logged, and the local copy is still created.
                        localModulePropertyHandlerTmp.setProperty("JS.fileselect", "RepoRadioButton");
                    } catch (VelnonexException e) {
                        Tracer.error("Failed to write repository file: ", e);
                    }
                }
            }
        }

        /*
         * Save current module
         */
        BasePanel.getModuleEditorPanel().saveCurrentModule();

        // The plugin downloads the module before the handler is given the module's properties path
        // in the workspace and saved. After that the module is registered in LocalModules and both
        // trees, and the local modules are saved. Without a plugin nothing is saved locally and
        // false is returned.
        I_IBISModuleEditorPlugin moduleEditorPlugin = BasePanel.getModuleEditorPanel().getModuleEditorPlugin(
                serverModuleData);
        if (moduleEditorPlugin != null) {
            moduleEditorPlugin.download(nodeToEdit);
            localModulePropertyHandlerTmp.setFileName(WorkSpace.getModulePropertiesFilePath(nodeToEdit.getModuleData().getModuleName()));
            localModulePropertyHandlerTmp.save();
            // add it as local module
            LocalModules.getInstance().addModuleData(localModuleDataTmp);
            boolean showAddedModuleTreeNode = false;
            BasePanel.getWorkflowPanel().getLocalModulesTreeForDragAndDrop().addModuleTreeNode(nodeToEdit.getUser(), nodeToEdit.getUserGroup(), localModuleDataTmp, showAddedModuleTreeNode);
            ModuleTreeNode localModuleTreeNode = BasePanel.getModuleEditorPanel().getLocalModuleTree().
                                                        addModuleTreeNode(nodeToEdit.getUser(),
                                                                          nodeToEdit.getUserGroup(),
                                                                          localModuleDataTmp,
                                                                          showAddedModuleTreeNode);
            BasePanel.getModuleEditorPanel().saveLocalModules();
            BasePanel.getModuleEditorPanel().getLocalModuleTree().getTreeModel().nodeChanged(localModuleTreeNode);
            // The editor is reopened only if the new local node is the one currently selected.
            if (BasePanel.getModuleEditorPanel().getLocalModuleTree().getSelectedNode() == localModuleTreeNode) {
                BasePanel.getModuleEditorPanel().getLocalModuleTree().openModuleEditor(localModuleTreeNode);
            }

            return true;
        } else {
            Tracer.error("Could not get the module editor plugin.");
        }
        return false;
    }

    /**
     * Release lock of module
     *
     * @param moduleData The ModuleData of the module to release
     */
    private void releaseModuleCheckout(ModuleData moduleData) {
        // A failed release is only logged. The caller still returns false.
        try {
            ReleaseModuleServerCall call = new ReleaseModuleServerCall(moduleData);
            call.sendWithBlockingInstance();
        } catch (VelnonexException e) {
            Tracer.error("Releasing the module " + moduleData.getModuleName() + " failed: ", e);
        }
    }

    /**
     * Creates a new instance of the {@link OpenModuleEditorWizardAction}.
     *
     * @return the {@link OpenModuleEditorWizardAction} instance.
     */
    protected OpenModuleEditorWizardAction createOpenModuleEditorWizardAction() {
        // Protected factory so that subclasses can supply their own wizard action.
        return new OpenModuleEditorWizardAction();
    }
}
