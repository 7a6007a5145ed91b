package com.velnonex.ibis.configuration.compare.tree.modules;

import com.velnonex.ibis.configuration.compare.CompareResult;

import java.util.List;

/**
 * Type Node Object of Compare Modules Tree
 */
public class ModuleTypeNode extends ModuleCompareTreeNode {

    /**
     * These fields hide the inherited ones. The overridden accessors keep every read and write on
     * this copy.
     */
    private List<CompareResult> results;
    private List<CompareResult> groupNodeResults;

    /**
     * @param userObject a user object for the treenode
     */
    public ModuleTypeNode(Object userObject) {
        super(userObject);
    }

    /**
     * @param userObject    a user object for the treenode
     * @param allowsChildren true iff this node is able to have children
     */
    public ModuleTypeNode(Object userObject, boolean allowsChildren) {
        super(userObject, allowsChildren);
    }


    public List<CompareResult> getResults() {
        return results;
    }

    public void setResults(List<CompareResult> results) {
        this.results = results;
    }

    public List<CompareResult> getGroupNodeResults() {
        // Holds the first row of each child module, set once when the tree is built.
        return groupNodeResults;
    }

    public void setGroupNodeResults(List<CompareResult> groupNodeResults) {
        this.groupNodeResults = groupNodeResults;
    }
}
