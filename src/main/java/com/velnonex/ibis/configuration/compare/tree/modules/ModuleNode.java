package com.velnonex.ibis.configuration.compare.tree.modules;

import com.velnonex.ibis.configuration.compare.CompareResult;

import java.util.List;

/**
 * Leaf of the compare tree, one per module; its results hold every row of that module.
 */
public class ModuleNode extends ModuleCompareTreeNode {

    /**
     * These fields, not the inherited ones, back the overridden accessors below.
     */
    private List<CompareResult> results;
    private List<CompareResult> groupNodeResults;

    /**
     * @param userObject a user object for the treenode
     */
    public ModuleNode(Object userObject) {
        super(userObject);
    }

    /**
     * @param userObject    a user object for the treenode
     * @param allowsChildren true iff this node is able to have children
     */
    public ModuleNode(Object userObject, boolean allowsChildren) {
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
