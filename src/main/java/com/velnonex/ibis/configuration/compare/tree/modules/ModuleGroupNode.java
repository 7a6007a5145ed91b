package com.velnonex.ibis.configuration.compare.tree.modules;

import com.velnonex.ibis.configuration.compare.CompareResult;

import java.util.List;

/**
 * Group Node Object of Compare Modules Tree
 */
public class ModuleGroupNode extends ModuleCompareTreeNode {

    /**
     * These fields hide the ones in ModuleCompareTreeNode. Because the accessors are overridden as
     * well, callers holding a ModuleCompareTreeNode still read and write these copies.
     */
    private List<CompareResult> results;
    private List<CompareResult> groupNodeResults;

    /**
     * @param userObject a user object for the treenode
     */
    public ModuleGroupNode(Object userObject) {
        super(userObject);
    }

    /**
     * @param userObject    a user object for the treenode
     * @param allowsChildren true iff this node is able to have children
     */
    public ModuleGroupNode(Object userObject, boolean allowsChildren) {
        super(userObject, allowsChildren);
    }


    public List<CompareResult> getResults() {
        return results;
    }

    public void setResults(List<CompareResult> results) {
        this.results = results;
    }

    /**
     * ModulesCompareTree never sets this, so selecting a group lists no rows.
     */
    public List<CompareResult> getGroupNodeResults() {
        return groupNodeResults;
    }

    public void setGroupNodeResults(List<CompareResult> groupNodeResults) {
        this.groupNodeResults = groupNodeResults;
    }
}
