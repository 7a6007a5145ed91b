package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.plugins.I_IBISModuleEditorPlugin;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.dialogs.module.AbstractModuleListDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Tree action that puts the selected modules into edit mode and then switches to the module
 * editor. One selected node is handled directly with a question for each module. Several selected
 * nodes are handled as a batch in a progress dialog, with one shared question about overwriting
 * local copies.
 */
public abstract class EditTechnicalModuleAction extends EditTreeNodeAction<ModuleTreeNode> {
    private static final IBISTracer Tracer = IBISTracer.getTracer(EditTechnicalModuleAction.class);

    private final boolean askSwitchToModuleEditor;

    /**
     * Creates a new {@link EditTechnicalModuleAction} instance (depending
     * on selected nodes, single or multiple module editors are opened).
     *
     * @param askSwitchToModuleEditor whether to ask the user if he wants switch
     *            to the module editor (if a workflow is being edited) or not
     */
    public EditTechnicalModuleAction(boolean askSwitchToModuleEditor) {
        super(BasePanel.getLangString("EditModule"));
        this.askSwitchToModuleEditor = askSwitchToModuleEditor;
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        // Exactly one node takes the interactive single path. Any other count goes to the batch
        // path, which takes its first entry as the node to select at the end.
        List<ModuleTreeNode> nodesToEdit = getSelectedModuleTreeNodes();
        if (nodesToEdit.size() == 1) {
            editSingleModule(nodesToEdit.get(0));
        } else {
            editMultipleModules(nodesToEdit);
        }
    }

    /**
     * Opens a single edit dialog.
     *
     * @param nodeToEdit the {@link ModuleTreeNode} instance.
     */
    private void editSingleModule(ModuleTreeNode nodeToEdit) {
        if (nodeToEdit.getModuleData().isProtected()) {
            IBISMessage.getInstance().showInformation(getLangString("RuntimeLicense.ProtectedModule.NoEdit"));
        } else {
            if (setModuleInEditMode(nodeToEdit)) {
                switchToModuleEditor(nodeToEdit);
            }
        }
    }

    /**
     * Opens multiple edit dialogs (if there are multiple nodes to edit).
     *
     * @param nodesToEdit the list of T instances.
     */
    private void editMultipleModules(List<ModuleTreeNode> nodesToEdit) {
        //create dialog and check existing local nodes
        Component parent = getBaseTree();
        if (parent == null) {
            parent = BasePanel.myIBISConfigurationSuite;
        }
        // This is captured before getNodesToOverwrite changes the list, so it stays the first
        // selected node even if that node is moved out of nodesToEdit.
        ModuleTreeNode nodeToSelect = nodesToEdit.get(0);
        // Nodes that already have a local copy are removed from nodesToEdit here. Only the ones
        // the user ticks in the dialog are added back below.
        List<ModuleTreeNode> nodesOnLocalSide = getNodesToOverwrite(nodesToEdit);
        if (!nodesOnLocalSide.isEmpty()) {
            //sort module tree nodes
            Collections.sort(nodesOnLocalSide, new Comparator<ModuleTreeNode>() {
                @Override
                public int compare(ModuleTreeNode module1, ModuleTreeNode module2) {
                    // Null entries sort first. Otherwise names compare ignoring case, so "abc" and
                    // "ABC" are equal and keep their relative order, because Collections.sort is
                    // stable.
                    if (module1 == null && module2 == null) {
                        return 0;
                    } else if (module1 == null) {
                        return -1;
                    } else if (module2 == null) {
                        return 1;
                    } else {
                        return module1.getModuleData().getModuleName().compareToIgnoreCase(module2.getModuleData()
                                .getModuleName());
                    }
                }
            });
            AbstractModuleListDialog dialog = new OverwriteLocalModulesDialog(parent, nodesOnLocalSide);
            dialog.pack();
            dialog.pack();
            dialog.setLocationRelativeToOwner();
            dialog.setVisible(true);
            // Cancelling aborts the whole batch, including the modules that have no local copy.
            if (dialog.isCanceled()) {
                return;
            }
            nodesOnLocalSide = dialog.getSelectedModuleTreeNodes();
            // The confirmed local nodes are appended after the others, so the runnable processes
            // them last.
            nodesToEdit.addAll(nodesOnLocalSide); //Add the selected local nodes to the nodes to edit
        }
        //create progress dialog
        ProgressDialogRunnable runnable = new EditTechnicalModuleRunnable(nodesToEdit, nodeToSelect);
        ProgressDialog dialog = new ProgressDialog(parent, runnable) {
            @Override
            protected String getDialogTitle() {
                return EditTechnicalModuleAction.this.getLangString("EditTechnicalModule.Dialog.Title");
            }
        };
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
    }

    /**
     * Checks the nodes to edit and returns a list of nodes that have to be overwritten
     * (already exist as local nodes).
     *
     * @param nodesToEdit the list of nodes (input list gets modified!)
     * @return the list of nodes to overwrite (may be empty).
     */
    private List<ModuleTreeNode> getNodesToOverwrite(List<ModuleTreeNode> nodesToEdit) {
        List<ModuleTreeNode> nodesToOverwrite = new ArrayList<ModuleTreeNode>();
        for (ModuleTreeNode node : nodesToEdit) {
            if (existsLocalNode(node)) {
                nodesToOverwrite.add(node);
            }
        }
        nodesToEdit.removeAll(nodesToOverwrite);
        return nodesToOverwrite;
    }

    /**
     * Checks if there exists a local copy of the specified {@link ModuleTreeNode} or not.
     *
     * @param moduleTreeNode the {@link ModuleTreeNode} instance.
     * @return <code>true</code> if there exists a local copy, otherwise <code>false</code>.
     */
    private boolean existsLocalNode(ModuleTreeNode moduleTreeNode) {
        ModuleData moduleData = moduleTreeNode.getModuleData();
        // A new module always counts as having a local copy, so it always ends up in the overwrite
        // list and needs confirmation in the batch dialog.
        if (moduleData.isNew()) {
            return true;
        }
        return (BasePanel.getModuleEditorPanel().getLocalModuleTree().getModuleTreeNode(moduleData.getModuleName(), null) != null);
    }

    @Override
    public void editNode(ModuleTreeNode nodeToEdit) throws VelnonexException {
        // Uses the flag fixed at construction to decide whether the switch question is shown.
        editModule(nodeToEdit, this.askSwitchToModuleEditor);
    }

    @Override
    public boolean canPerform() {
        // A null or empty selection disables the action. Otherwise every selected node must be a
        // module that the current user has management rights for.
        if (getSelectedModuleTreeNodes() == null || getSelectedModuleTreeNodes().isEmpty()) {
            return false;
        } else {
            List<ModuleTreeNode> nodes = getSelectedModuleTreeNodes();
            for (ModuleTreeNode node : nodes) {
                if (!node.isModule() || !ModuleHelper.hasCurrentUserManagementRightsFor(node)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Gets the selected module tree nodes.
     *
     * @return the list of T instances.
     */
    protected List<ModuleTreeNode> getSelectedModuleTreeNodes() {
        return getBaseTree().getSelectedNodes();
    }

    /**
     * Creates a question if the module editor should be opened. Returns true if the user wants to open the editor.
     *
     * @return <code>true</code> if the module should be opened.
     */
    private static boolean showSwitchToModuleEditorQuestion() {
        // The answer is compared with JOptionPane.YES_OPTION. Any other result counts as No.
        return JOptionPane.YES_OPTION == IBISMessage.getInstance().showQuestion(BasePanel.getLangString("LeaveWindowAndChange"),
                BasePanel.getLangString("Question"), JOptionPane.YES_NO_OPTION);
    }

    /**
     * Opens the module editor for the ModuleTreeNode or its ModuleData, depending on the parameter.
     *
     * @param nodeToEdit a local module tree node
     * @param askSwitchToModuleEditor whether to ask the user if he wants to switch to the module editor
     *            if the workflow editor is active
     * @return true if the editor has been (at least tried to) opened
     */
    public static boolean editModule(ModuleTreeNode nodeToEdit, boolean askSwitchToModuleEditor) {
        // With askSwitchToModuleEditor false no question is shown. Answering No leaves everything
        // unchanged and returns false.
        if (!askSwitchToModuleEditor || showSwitchToModuleEditorQuestion()) {
            boolean inEditModeReturn = setModuleInEditMode(nodeToEdit);
            if (!inEditModeReturn) {
                return false;
            }
            switchToModuleEditor(nodeToEdit);
            return true;
        } else {
            return false;
        }
    }

    /**
     * This selects and opens the local node found by module name, not the node passed in. It must
     * therefore run after the module has a local copy. The steps run in this order: tree
     * selection, menu and toolbar, tab, editor.
     */
    static void switchToModuleEditor(ModuleTreeNode nodeToSelect) {
        ModuleTreeNode localModuleTreeNode = BasePanel.getModuleEditorPanel().getLocalModuleTree().
                getModuleTreeNode(nodeToSelect.getModuleData().getModuleName(), null);
        // update the tree selection
        BasePanel.getModuleEditorPanel().getLocalModuleTree().activateAutomaticEditWizard(localModuleTreeNode);
        // show the module editor
        BasePanel.myIBISConfigurationSuite.setMenuAndToolBar(ModuleEditorPanel.class.getName());
        BasePanel.getModuleEditorPanel().showLocalModuleTreeTabbedPane();
        // show the module editor with the module
        BasePanel.getModuleEditorPanel().getLocalModuleTree().openModuleEditor(localModuleTreeNode);
    }

    /**
     * Enables the edit mode for the specified module.
     *
     * @param moduleTreeNode the {@link ModuleTreeNode} instance.
     * @return <code>true</code> if the mode has been set successfully, otherwise <code>false</code>.
     */
    private static boolean setModuleInEditMode(ModuleTreeNode moduleTreeNode) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("setModuleInEditMode(moduleTreeNode=" + moduleTreeNode + ")");
        }
        // A null node, a non-module node or missing rights returns false without any message.
        if ((moduleTreeNode == null) || (!moduleTreeNode.isModule()) || (!ModuleHelper.hasCurrentUserManagementRightsFor(moduleTreeNode))) {
            return false;
        }
        ModuleData moduleData = moduleTreeNode.getModuleData();
        if (moduleData.isProtected()) {
            IBISMessage.getInstance().showInformation(BasePanel.getLangString("RuntimeLicense.ProtectedModule.NoEdit"));
            return false;
        }
        // The result follows the YES_NO_CANCEL answers. 0 (Yes) replaces the local copy with the
        // server module. 1 (No) keeps the local copy as it is. Anything else, such as 2 (Cancel),
        // aborts. A new module is forced to 1, so it is never downloaded. A module with no local
        // copy keeps 0, so it is downloaded without asking.
        int useServerModuleQuestionResult = 0;
        if (moduleData.isNew()) {
            useServerModuleQuestionResult = 1;
        } else if (null != BasePanel.getModuleEditorPanel().getLocalModuleTree().getModuleTreeNode(
                moduleData.getModuleName(), null)) {
            useServerModuleQuestionResult = IBISMessage.getInstance().showQuestion(
                    BasePanel.getLangString("EditModuleWarningOverwrite", moduleData.getModuleName()),
                    JOptionPane.YES_NO_CANCEL_OPTION);
        }
        if (0 != useServerModuleQuestionResult && 1 != useServerModuleQuestionResult) {
            return false;
        }
        return setModuleInEditMode(moduleTreeNode, (0 == useServerModuleQuestionResult));
    }

    /**
     * Enables the edit mode for the specified module.
     *
     * @param moduleTreeNode the {@link ModuleTreeNode}.
     * @param overwriteLocalModule specifies whether a local copy of the specified module
     *          should be created (if no local copy already exists).
     * @return <code>true</code> if the edit mode has been set, otherwise <code>false</code>.
     */
    static boolean setModuleInEditMode(ModuleTreeNode moduleTreeNode, boolean overwriteLocalModule) {
        // The protected check is repeated here because the batch runnable calls this overload
        // directly, without the checks in the private overload.
        ModuleData moduleData = moduleTreeNode.getModuleData();
        if (moduleData.isProtected()) {
            return false;
        }
        // Only modules that are not new are checked out. If another user holds the checkout (a
        // non-empty name that differs from the current user), the user must confirm before
        // continuing. A failing checkout shows the error and returns false before anything is
        // saved.
        if (!moduleData.isNew()) {
            String checkoutUserName;
            try {
                checkoutUserName = AbstractServerModuleEditAction.setModuleCheckoutUser(moduleTreeNode);
            } catch (VelnonexException e) {
                IBISMessage.getInstance().showError(e);
                return false;
            }
            if (!CurrentUser.getName().equals(checkoutUserName) && StringUtil.isSet(checkoutUserName)) {
                int res = IBISMessage.getInstance().showQuestion(
                        BasePanel.getLangString("EditModuleWarningAlreadyCheckedOut", checkoutUserName));
                if (res != JOptionPane.YES_OPTION) {
                    return false;
                }
            }
        }
        // The open module is saved before its local copy may be replaced. Local modules are saved
        // afterwards only if the overwrite did not fail.
        BasePanel.getModuleEditorPanel().saveCurrentModule();
        if (overwriteLocalModule) {
            if (!overwriteLocalModule(moduleTreeNode)) {
                return false;
            }
        }
        BasePanel.getModuleEditorPanel().saveLocalModules();
        return true;
    }

    /**
     * Gets called when the user wants to create a local module to override an already existing (local) module.
     *
     * @param moduleTreeNode the {@link ModuleTreeNode} instance.
     * @return <code>true</code> if the local module has been overwritten with the server copy, otherwise <code>false</code>.
     */
    private static boolean overwriteLocalModule(ModuleTreeNode moduleTreeNode) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("overwriteLocalModule()");
        }
        ModuleData moduleData = moduleTreeNode.getModuleData();
        // The server data is looked up by module key, and the plugin is chosen from the server
        // data. Without a plugin nothing is downloaded and the local lists stay untouched.
        ModuleData serverModuleData = ServerModules.getInstance().getModuleData(moduleData.getModuleKey());
        I_IBISModuleEditorPlugin moduleEditorPlugin = BasePanel.getModuleEditorPanel().getModuleEditorPlugin(
                serverModuleData);
        if (moduleEditorPlugin != null) {
            moduleEditorPlugin.download(moduleTreeNode);

            // add it or set the properties
            ModuleData localModuleData = LocalModules.getInstance().getModuleData(serverModuleData.getModuleKey());
            // An existing local ModuleData is updated in place rather than replaced. Otherwise a
            // clone of the server data is registered as the local module.
            if (localModuleData != null) {
                // we already have a module data
                localModuleData.setFromOther(serverModuleData);
            } else {
                // add it as local module
                localModuleData = (ModuleData) serverModuleData.clone();
                LocalModules.getInstance().addModuleData(localModuleData);
            }
            boolean showAddedModuleTreeNode = false;
            // The node is added to both the workflow drag-and-drop tree and the local module tree.
            // In both cases it is not shown (showAddedModuleTreeNode is false).
            BasePanel.getWorkflowPanel().getLocalModulesTreeForDragAndDrop().addModuleTreeNode(
                    moduleTreeNode.getUser(), moduleTreeNode.getUserGroup(),
                    localModuleData, showAddedModuleTreeNode);
            BasePanel.getModuleEditorPanel().getLocalModuleTree().addModuleTreeNode(moduleTreeNode.getUser(),
                    moduleTreeNode.getUserGroup(),
                    localModuleData, showAddedModuleTreeNode);
            return true;
        } else {
            Tracer.error("Could not get the module editor plugin.");
        }
        return false;
    }

    /**
     * Runnable for editing multiple module instances asynchronously.
     *
     * @see EditTechnicalModuleAction#editMultipleModules(List)
     */
    private static class EditTechnicalModuleRunnable extends ProgressDialogRunnable {

        private final List<ModuleTreeNode> selectedModuleTreeNodes;
        private final ModuleTreeNode nodeToSelect;

        /**
         * Creates a new <code>EditTechnicalModuleRunnable</code> instance.
         *
         * @param selectedModuleTreeNodes the list of T instances.
         * @param nodeToSelect the T to select at the end (if several modules are to be edit we select the first one).
         */
        public EditTechnicalModuleRunnable(List<ModuleTreeNode> selectedModuleTreeNodes, ModuleTreeNode nodeToSelect) {
            this.selectedModuleTreeNodes = selectedModuleTreeNodes;
            this.nodeToSelect = nodeToSelect;
        }

        @Override
        public int getMaximumStepSize() {
            // One progress step for each module in the batch.
            return this.selectedModuleTreeNodes.size();
        }

        @Override
        public void startProgress() {
            for (ModuleTreeNode moduleTreeNode : this.selectedModuleTreeNodes) {
                this.setNextStep(moduleTreeNode.getModuleData().getModuleName());
                // A false result does not stop the loop, so the remaining modules are still
                // processed.
                EditTechnicalModuleAction.setModuleInEditMode(moduleTreeNode, !moduleTreeNode.getModuleData().isNew());
                this.setNextStepFinished();
            }
            // The editor switch is queued with invokeLater. It runs on the Swing event thread
            // after all modules have been processed.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (EditTechnicalModuleRunnable.this.nodeToSelect != null) {
                        EditTechnicalModuleAction.switchToModuleEditor(EditTechnicalModuleRunnable.this.nodeToSelect);
                    }
                }
            });
        }
    }

    /**
     * Simple implementation of <code>AbstractModuleListDialog</code> for a list of modules
     * for which local module copies exist that get overwritten if editing our source
     * modules.
     *
     * @see AbstractModuleListDialog
     */
    private static class OverwriteLocalModulesDialog extends AbstractModuleListDialog {

        /**
         * Creates a new <code>OverwriteLocalModulesDialog</code> instance.
         *
         * @param owner the owner <code>Component</code>.
         * @param moduleTreeNodes the list of T instances.
         */
        public OverwriteLocalModulesDialog(Component owner, List<ModuleTreeNode> moduleTreeNodes) {
            super(owner, moduleTreeNodes);
        }

        @Override
        protected String getDialogDescription() {
            return getLangString("OverwriteLocalModulesDialog.Description");
        }

        @Override
        protected String getDialogTitle() {
            return getLangString("OverwriteLocalModulesDialog.Title");
        }

        @Override
        protected String getTableColumnSelectionName() {
            return getLangString("OverwriteLocalWorkflowsDialog.ColumnTitle.Selection");
        }
    }
}
