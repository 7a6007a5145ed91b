package com.velnonex.ibis.configuration.compare.tree.modules;

import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;

import java.util.List;

/**
 * Compare Modules Tree Node Object
 *
 */

public class ModuleCompareTreeNode extends CheckBoxTreeNode {

    /**
     * For a module leaf, every row of that module.
     */
    private List<CompareResult> results;
    /**
     * For a type node, the first row of each module below it. Group and leaf nodes leave this
     * null.
     */
    private List<CompareResult> groupNodeResults;

    /**
     * @param userObject a user object for the treenode
     */
    public ModuleCompareTreeNode(Object userObject) {
        super(userObject);
    }

    /**
     * @param userObject    a user object for the treenode
     * @param allowsChildren true iff this node is able to have children
     */
    public ModuleCompareTreeNode(Object userObject, boolean allowsChildren) {
        super(userObject, allowsChildren);
    }

    public List<CompareResult> getResults() {
        return results;
    }

    public void setResults(List<CompareResult> results) {
        this.results = results;
    }

    public List<CompareResult> getGroupNodeResults() {
        return groupNodeResults;
    }

    public void setGroupNodeResults(List<CompareResult> groupNodeResults) {
        this.groupNodeResults = groupNodeResults;
    }

}
