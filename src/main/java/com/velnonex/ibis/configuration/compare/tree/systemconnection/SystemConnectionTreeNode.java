/*
 * Tree node for the compare tree that carries a list of CompareResult entries along with the check
 * box node behaviour it inherits. The tree builder stores raw results on type nodes and summary
 * entries on parent and root nodes. The panel reads these back when a node is selected.
 */
package com.velnonex.ibis.configuration.compare.tree.systemconnection;

import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;

import java.util.List;

public class SystemConnectionTreeNode extends CheckBoxTreeNode {

	/**
	 * Stored and returned by reference, not copied, so the tree builder appends parent summaries
	 * to it through getResults; it stays null until set.
	 */
	private List<CompareResult> results;
	private List<CompareResult> groupNodeResults;

    /**
     * Creates a tree node that has no parent or children. This node allows children.
     *
     * @param userObject
     *            the user object
     */
    public SystemConnectionTreeNode(final Object userObject) {
        super(userObject);
    }

    /**
     * Creates a tree node with no parent, no children, initialized with the specified user object, and that allows
     * children only if specified.
     * 
     * @param userObject
     *            - the object for this treenode
     * @param allowsChildren
     *            - whether the node allows children
     */
    public SystemConnectionTreeNode(Object userObject, boolean allowsChildren) {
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
