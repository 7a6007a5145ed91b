/*
 * Copies the single selected local module under a new name entered in CopyModuleDialog.
 * createModuleCopyFile clones the module data as a new, non-favourite entry with an empty UID and
 * registers it in LocalModules. It then lets the module's editor plugin copy its own content and
 * adds the copy to both the workflow panel's drag-and-drop tree and the local module tree. perform
 * then saves the local modules and opens the copy in the editor. Copying is refused on a server
 * with a runtime license.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.dialogs.CopyModuleDialog;
import com.velnonex.ibis.configuration.module.plugins.I_IBISModuleEditorPlugin;
import com.velnonex.ibis.configuration.ui.tree.actions.CopyTreeNodesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public abstract class LocalModuleCopyAction extends CopyTreeNodesAction<ModuleTreeNode> {
    private static final IBISTracer Tracer = IBISTracer.getTracer(LocalModuleCopyAction.class);

    public LocalModuleCopyAction() {
        super(BasePanel.getLangString("CopyModule"));
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {

        // Checked before anything else, so no dialog opens under a runtime license.
        if (CurrentUser.isOnServerWithRuntimeLicense()){
            IBISMessage.getInstance().showInformation(BasePanel.getLangString("RuntimeLicense.Modules.NoCreate"));
            return;
        }
        // canPerform ensures there is exactly one selected node and that it is a module.
        ModuleTreeNode moduleTreeNode = getBaseTree().getSelectedNode();

        CopyModuleDialog dialog = new CopyModuleDialog(getBaseTree(), moduleTreeNode.getModuleData().getModuleName());
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);

        // Cancelling leaves all data and trees unchanged.
        if (!dialog.isCanceled()) {
            ModuleEditorPanel moduleEditorPanel = BasePanel.getModuleEditorPanel();
            String newModuleName = dialog.getModuleName();

            moduleEditorPanel.saveCurrentModule();

            ModuleTreeNode newModuleTreeNode  = createModuleCopyFile(newModuleName, moduleTreeNode);
            moduleEditorPanel.saveLocalModules();
            moduleEditorPanel.getLocalModuleTree().openModuleEditor(newModuleTreeNode);

            BasePanel.myIBISConfigurationSuite.setMenuAndToolBar(ModuleEditorPanel.class.getName());
        }
    }

    @Override
    public boolean canPerform() {
        // Multiple selections and non-module nodes such as groups or plugin nodes disable the
        // action.
        if (super.canPerform() && getBaseTree().getSelectedNodeCount() == 1) {
            return getBaseTree().getSelectedNode().isModule();
        }
        return false;
    }

    public static ModuleTreeNode createModuleCopyFile(String newModuleName, ModuleTreeNode moduleTreeNode){
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("createModuleCopyFile(newModuleName=" + newModuleName + ", moduleTreeNode=" + moduleTreeNode);
        }
        // The copy is made on a clone, so the settings below apply to the new entry rather than
        // the source module's data.
        ModuleData moduleData = (ModuleData) moduleTreeNode.getModuleData().clone();
        // The copy is forced to status "new" and gets an empty UID, so it carries no identity from
        // the source module.
        moduleData.setStatusForce("new");

        moduleData.actualizeLastUpdate();
        moduleData.setModuleName(newModuleName);
        moduleData.setModuleUId("");
        moduleData.setFavourite(false);
        LocalModules.getInstance().addModuleData(moduleData);

        I_IBISModuleEditorPlugin moduleEditorPlugin = BasePanel.getModuleEditorPanel().getModuleEditorPlugin(moduleData);
        // When there is no editor plugin for the module, only the module data is copied.
        if (moduleEditorPlugin != null) {
            moduleEditorPlugin.copy(moduleTreeNode, newModuleName);
        }

        // The workflow tree entry is keyed by user and plugin name, and the local tree entry by
        // user and user group. The local tree node is returned, and perform opens that node in the
        // editor.
        BasePanel.getWorkflowPanel().getLocalModulesTreeForDragAndDrop().addModuleTreeNode(moduleTreeNode.getUser(),
            moduleTreeNode.getPluginName(), moduleData, true);

        return BasePanel.getModuleEditorPanel().getLocalModuleTree().addModuleTreeNode(moduleTreeNode.getUser(),
            moduleTreeNode.getUserGroup(), moduleData, true);
    }
}
