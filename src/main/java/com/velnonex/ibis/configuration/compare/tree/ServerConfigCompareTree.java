/*
 * Builds a two-level tree from a nested map: each outer key becomes a top-level node, and each
 * inner key becomes a child node that carries its list of CompareResult values. The two
 * constructors differ in three ways. The first uses a plain renderer and an unnamed root, and
 * passes the negated comparison flag to the base class. The second uses a checkbox renderer and a
 * root named "Server Configuration", and keeps the result table. Both allow discontiguous
 * selection, install the model, and only then build the nodes. The append, delete, edit and
 * favourites action getters all return null, so this tree supplies none of those actions.
 */
package com.velnonex.ibis.configuration.compare.tree;

import com.velnonex.ibis.configuration.admin.configuration.tree.ServerConfigurationCheckboxTreeCellRenderer;
import com.velnonex.ibis.configuration.admin.configuration.tree.ServerConfigurationTreeCellRenderer;
import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.ui.table.CheckboxColumnTable;
import com.velnonex.ibis.configuration.ui.tree.actions.AddFavouritesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.tree.TreeSelectionModel;

public class ServerConfigCompareTree extends ServerConfigCheckBoxTree {

    /**
     * Outer key is the top-level node name; the inner map holds child node names and their
     * results. May be null, in which case the tree stays empty.
     */
    private final Map<String, Map<String, List<CompareResult>>> serverConf;
    /**
     * Set only by the table-taking constructor; stays null when the first constructor is used.
     */
    private CheckboxColumnTable compareResultTable;

    public ServerConfigCompareTree(Map<String, Map<String, List<CompareResult>>> serverConf, boolean isComparison) {
        super(false, false, false, !isComparison);
        this.serverConf = serverConf;
        getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        setCellRenderer(new ServerConfigurationTreeCellRenderer());
        setTreeModel(new ServerConfigCompareTreeModel());
        buildServerConfigCompareTree();
    }

    public ServerConfigCompareTree(Map<String, Map<String, List<CompareResult>>> serverConf, CheckboxColumnTable compareResultTable) {
        super(false, false, false);
        this.serverConf = serverConf;
        this.compareResultTable = compareResultTable;
        getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        setCellRenderer(new ServerConfigurationCheckboxTreeCellRenderer());
        setTreeModel(new ServerConfigCompareTreeModel("Server Configuration"));
        buildServerConfigCompareTree();
    }

    private void buildServerConfigCompareTree() {
        if (serverConf != null) {
            // Top-level nodes are appended in the outer map's iteration order, each after its
            // children are attached.
            for (Entry<String, Map<String, List<CompareResult>>> entry : serverConf.entrySet()) {
                String parentNodeName = entry.getKey();
                ServerConfigCompareTreeNode parentNode = new ServerConfigCompareTreeNode(parentNodeName);
                Map<String, List<CompareResult>> value = entry.getValue();
                addChildren(parentNode, value);
                appendNode(parentNode);
            }
        }
    }

    private void addChildren(ServerConfigCompareTreeNode parentNode, Map<String, List<CompareResult>> info) {
        // Each inner entry becomes one leaf. For example, {"A": {"x": r1, "y": r2}} yields node A
        // with children x and y, holding r1 and r2. The inner map must not be null.
        for (Entry<String, List<CompareResult>> entry : info.entrySet()) {
            String nodeName = entry.getKey();
            List<CompareResult> value = entry.getValue();
            ServerConfigCompareTreeNode childNode = new ServerConfigCompareTreeNode(nodeName);
            childNode.setResults(value);
            parentNode.add(childNode);
        }
    }

    @Override
    public AppendTreeNodeAction<ServerConfigCompareTreeNode> getAppendNodeAction() {
        return null;
    }

    @Override
    public DeleteTreeNodesAction<ServerConfigCompareTreeNode> getDeleteSelectedNodesAction() {
        return null;
    }

    @Override
    public EditTreeNodeAction<ServerConfigCompareTreeNode> getEditSelectedNodeAction() {
        return null;
    }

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
}
