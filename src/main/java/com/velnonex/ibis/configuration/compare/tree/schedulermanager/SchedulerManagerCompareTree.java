/*
 * Builds a two-level tree from a map of compare results and wires in its model, selection mode and
 * a compare cell renderer. Each map key becomes a top-level node appended to the model's root.
 * Each inner list becomes a leaf that carries that list as its results. The edit, append, delete
 * and favourites actions are all turned off by returning null.
 */
package com.velnonex.ibis.configuration.compare.tree.schedulermanager;

import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.compare.tree.CompareTreeNodeRenderer;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AddFavouritesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.util.List;
import java.util.Map;

import javax.swing.tree.TreeSelectionModel;

public class SchedulerManagerCompareTree extends AbstractBaseTree<SchedulerManagerCompareTreeNode> {

    private final Map<String, List<List<CompareResult>>> schedulerManager;

    /**
     * Constructor for Scheduler Manager compare tree.
     *
     * @param schedulerManager - schedulerManager data to be displayed.
     */
    public SchedulerManagerCompareTree(Map<String, List<List<CompareResult>>> schedulerManager) {
        super(false, false, false, false);
        this.schedulerManager = schedulerManager;
        setTreeModel(new SchedulerManagerCompareTreeModel());
        // The panel later narrows this to single selection.
        getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        setCellRenderer(new CompareTreeNodeRenderer(ImageServer.getInstance().getImageIcon("16x16/colored/leaf_sysc_deactive_16.png")));
        buildSchedulerManagerCompareTree();
    }

    private void buildSchedulerManagerCompareTree() {
        // A null map leaves the tree with only its root.
        if (this.schedulerManager != null) {
            for (Map.Entry<String, List<List<CompareResult>>> sManager : this.schedulerManager.entrySet()) {
                SchedulerManagerCompareTreeNode parentNode = new SchedulerManagerCompareTreeNode(sManager.getKey());
                for (List<CompareResult> cmpResult : sManager.getValue()) {
                    // Children are attached before the parent is appended, so the parent enters
                    // the model complete.
                    addChildren(parentNode, cmpResult);
                }
                appendNode(parentNode);
            }
        }
    }

    private void addChildren(SchedulerManagerCompareTreeNode parentNode, List<CompareResult> info) {
        // Names the leaf after the first result's local value, or its remote value when the local
        // one is empty. For example, local "Nightly" gives "Nightly", while local "" and remote
        // "Backup" gives "Backup". The inner list must not be empty, because get(0) throws on an
        // empty list.
        String nodeName = !info.get(0).getLocalResult().isEmpty() ? info.get(0).getLocalResult() : info.get(0).getRemoteResult();
        SchedulerManagerCompareTreeNode childNode = new SchedulerManagerCompareTreeNode(nodeName);
        childNode.setResults(info);
        parentNode.add(childNode);
    }

    /**
     * This and the following getters return null, so this compare tree offers no favourites,
     * append, delete or edit actions.
     */
    @Override
    public AddFavouritesAction<ModuleTreeNode> getAddFavouritesAction() {
        return null;
    }

    @Override
    public AddFavouritesAction<ModuleTreeNode> getAddFavouritesListAction() {
        return null;
    }

    @Override
    public AddFavouritesAction<ModuleTreeNode> getRemoveFavouritesListAction() {
        return null;
    }

    @Override
    public AppendTreeNodeAction<SchedulerManagerCompareTreeNode> getAppendNodeAction() {
        return null;
    }

    @Override
    public DeleteTreeNodesAction<SchedulerManagerCompareTreeNode> getDeleteSelectedNodesAction() {
        return null;
    }

    @Override
    public EditTreeNodeAction<SchedulerManagerCompareTreeNode> getEditSelectedNodeAction() {
        return null;
    }

}
