/*
 * Builds a read-only comparison tree from a map of group name to type name to one result list per
 * module. Each group becomes a group node under the root, each type a type node under its group,
 * and each result list a module leaf under its type. Type nodes also receive the first result of
 * each child list as their group results, which the panel shows when a type is selected. The tree
 * supplies no append, delete or edit actions.
 */
package com.velnonex.ibis.configuration.compare.tree.modules;

import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreeSelectionModel;

/**
 * Tree for the Compare-Tree Table
 */
public class ModulesCompareTree extends AbstractBaseTree<ModuleCompareTreeNode> {

    /**
     * Kept only to build the tree during construction; the tree keeps no other reference to it.
     */
    private final Map<String, Map<String, List<List<CompareResult>>>> modulesConf;

    /**
     * Constructs the compare tree for the given module configuration.
     *
     * @param modulesConf compare results grouped by module group and module type
     */
    public ModulesCompareTree(Map<String, Map<String, List<List<CompareResult>>>> modulesConf) {
        super(false, false, false, false);
        this.modulesConf = modulesConf;

        // The model and renderer have to be set before the tree is built, so appended nodes go
        // into this model and use the module icons.
        setTreeModel(new ModuleCompareTreeModel());
        this.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        setCellRenderer(new ModuleCompareTreeCellRenderer());

        buildServerConfigCompareTree();
    }

    /**
     * A null map leaves the tree with only its empty root. Group results are set here only on type
     * nodes, never on group nodes.
     */
    private void buildServerConfigCompareTree() {
        if (modulesConf != null) {
            for (Map.Entry<String, Map<String, List<List<CompareResult>>>> sConf : modulesConf.entrySet()) {
                String parentNodeName = sConf.getKey();
                ModuleCompareTreeNode parentNode = new ModuleGroupNode(parentNodeName);

                Map<String, List<List<CompareResult>>> value = sConf.getValue();

                for (Map.Entry<String, List<List<CompareResult>>> sConf1 : value.entrySet()) {

                    ModuleCompareTreeNode typeNode = new ModuleTypeNode(sConf1.getKey());
                    addChildren(typeNode, sConf1.getValue());
                    parentNode.add(typeNode);
                }

                appendNode(parentNode);
            }
        }
    }

    /**
     * Each inner list must be non-empty, because its first entry names the leaf and stands for it
     * in the type's summary. For info [[a1, a2], [b1]] two leaves are added and the type's group
     * results become [a1, b1].
     */
    private void addChildren(ModuleCompareTreeNode parentNode, List<List<CompareResult>> info) {
        List<CompareResult> typeNodeResult = new ArrayList<>();
        for (List<CompareResult> cm : info) {
            // rename name of header for Table
            for (CompareResult entryData : cm) {
                // Only the three names WFTypeName, WFGroupName and User (any case) are replaced by
                // their language-string text; the entries are changed in place, so the table shows
                // the same text later.
                if (entryData.getCompareName().equalsIgnoreCase("WFTypeName") || entryData.getCompareName().equalsIgnoreCase("WFGroupName") || entryData.getCompareName().equalsIgnoreCase("User")) {
                    entryData.setCompareName(BasePanel.getLangString(entryData.getCompareName()));
                }
            }
            // The leaf is named by the first entry's local value, or by its remote value when the
            // local one is not set, so a module present only remotely still gets a name.
            String nodeName = StringUtil.isSet(cm.get(0).getLocalResult()) ? cm.get(0).getLocalResult() : cm.get(0).getRemoteResult();
            typeNodeResult.add(cm.get(0));

            ModuleCompareTreeNode childNode = new ModuleNode(nodeName);
            childNode.setResults(cm);
            parentNode.add(childNode);
        }
        // Set once after the loop, so a type with an empty list gets an empty, non-null summary.
        parentNode.setGroupNodeResults(typeNodeResult);

    }

    /**
     * Returning null here and in the two overrides below gives the tree no append, delete or edit
     * action.
     */
    @Override
    public AppendTreeNodeAction<ModuleCompareTreeNode> getAppendNodeAction() {
        return null;
    }

    @Override
    public DeleteTreeNodesAction<ModuleCompareTreeNode> getDeleteSelectedNodesAction() {
        return null;
    }

    @Override
    public EditTreeNodeAction<ModuleCompareTreeNode> getEditSelectedNodeAction() {
        return null;
    }

}
