/*
 * Toggles the favourite flag of local modules. It uses the tree node set on the action if there is
 * one, otherwise the tree selection. Each change is copied into the LocalModules store, saved, and
 * reflected in the workflow panel's favourite tree, followed by a message that can be suppressed.
 * The isFavourite constructor flag picks the label: true means remove, false means add. Its
 * negation is the value written to each module. With several nodes, only those whose flag
 * currently equals isFavourite are changed.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AddFavouritesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Adds the selected modules to the favourite tree or removes them from it.
 */

public abstract class LocalModuleAddFavouriteAction extends AddFavouritesAction<ModuleTreeNode> {

    private final AbstractBaseTree<ModuleTreeNode> moduleTree;
    /**
     * The favourite state the action expects the modules to have before it runs.
     * addFavSingleModule writes the opposite value.
     */
    private final boolean isFavourite;

    public LocalModuleAddFavouriteAction(AbstractBaseTree<ModuleTreeNode> moduleTree, boolean isFavourite) {
        super(BasePanel.getLangString(isFavourite ? "RemoveFavourite" : "AddFavourite"));
        this.moduleTree = moduleTree;
        this.isFavourite = isFavourite;
    }

    @Override
    public AbstractBaseTree<ModuleTreeNode> getBaseTree() {
        return this.moduleTree;
    }


    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        List<ModuleTreeNode> selectedNodes = getBaseTree().getSelectedNodes();

        //a tree node set on the action takes precedence over the tree selection
        if (getTreenode() != null) {
            List<ModuleTreeNode> nodeList = new ArrayList<ModuleTreeNode>(1);
            nodeList.add(0, getTreenode());
            selectedNodes = nodeList;
        }

        //If there is no node selected, Show a warning message. (avoid NullPointerException)
        if (selectedNodes.isEmpty()) {
            IBISMessage.getInstance().showWarning(getLangString("NoModuleIsSelected"), getLangString("NoModuleSelected"));
            return;
        }

        // A single node is always written, whatever its current flag. So an add action on a module
        // that is already a favourite leaves it a favourite and still shows the "added" message.
        if (selectedNodes.size() == 1) {
            if (addFavSingleModule(selectedNodes.get(0))) {
                // A second reload with no module, after the per-module reload inside
                // addFavSingleModule.
                ModuleEditorPanel.reloadFavouriteModuleTreeFromLocalFiles(BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop(), null, true);
                IBISMessage.getInstance().showInformationOrNotAgain(BasePanel.getWorkflowPanel(), null, null,
                            BasePanel.getLangString("AddToFavourite.done"), "HideInformationDialog.TestResults.AddToFavourite.Done");
            } else {
                IBISMessage.getInstance().showInformationOrNotAgain(BasePanel.getWorkflowPanel(), null, null,
                            BasePanel.getLangString("RemoveFromFavourite.done"), "HideInformationDialog.TestResults.RemoveFromFavourite.Done");
            }

        } else {
            boolean isAddedModules = false;
            for (ModuleTreeNode treeNode : selectedNodes) {
                // Only nodes in the expected state change. For example, an add action on three
                // nodes, one of them already a favourite, changes two.
                if (treeNode.getModuleData().isFavourite() == this.isFavourite) {
                    // Overwritten on each changed node, so it reflects the last one. If no node
                    // changed, it stays false and the "removed" message is shown.
                    isAddedModules = addFavSingleModule(treeNode);
                }
            }

            if (selectedNodes.size() > 1) {
                if (isAddedModules) {
                    ModuleEditorPanel.reloadFavouriteModuleTreeFromLocalFiles(BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop(), null, true);
                    IBISMessage.getInstance().showInformationOrNotAgain(BasePanel.getWorkflowPanel(), null, null,
                                BasePanel.getLangString("AddModulesToFavourite.done"), "HideInformationDialog.TestResults.AddToFavourite.Done");

                } else {
                    IBISMessage.getInstance().showInformationOrNotAgain(BasePanel.getWorkflowPanel(), null, null,
                                BasePanel.getLangString("RemoveModulesToFavourite.done"), "HideInformationDialog.TestResults.RemoveFromFavourite.Done");
                }
            }
        }
    }

    private boolean addFavSingleModule(ModuleTreeNode moduleTreeNode) {
        // isRemove records the flag before the change. The new flag comes from the action's
        // isFavourite field, not from inverting the module's current value.
        boolean isRemove = false;
        ModuleData moduleData = moduleTreeNode.getModuleData();

        isRemove = moduleData.isFavourite();
        moduleData.setFavourite(!isFavourite);


        // update the locally stored module data as well
        ModuleData localModuleData = LocalModules.getInstance().getModuleData(moduleData.getModuleKey());

        // When LocalModules has no entry for the module key, only the node's own data changes, but
        // the local modules are still saved.
        if (localModuleData != null) {
            localModuleData.setFromOther(moduleData);
        }

        BasePanel.getModuleEditorPanel().saveLocalModules();

        // Passes true when the module was not a favourite before the call.
        ModuleEditorPanel.reloadFavouriteModuleTreeFromLocalFiles(BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop(), moduleData, !isRemove);

        BasePanel.getWorkflowPanel().getTwfFavouriteModulesTreeForDragAndDrop().showTreeNode(moduleData.getModuleName());
        // True means the module is now a favourite. The caller uses this to choose between the
        // added and removed messages.
        return moduleData.isFavourite();
    }

    /**
     * Abstract hook left to subclasses; perform does not call it.
     */
    public abstract List<ModuleTreeNode> getModuleTreeNodes();
}
