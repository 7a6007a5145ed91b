/*
 * Check-box tree node with a settable results list, which CompareTreeNodeRenderer.getResults reads
 * back to colour the node.
 */
package com.velnonex.ibis.configuration.compare.tree;

import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;

import java.util.List;

/**
 * Check-box tree node of the server configuration compare that carries the compare results of its entry.
 */
public class ServerConfigCompareTreeNode extends CheckBoxTreeNode {

	/**
	 * Null until setResults is called. The caller's list is stored as it is, so later changes to
	 * that list show up when the node is painted.
	 */
	private List<CompareResult> results;

	public ServerConfigCompareTreeNode(Object userObject) {
		super(userObject);
	}

	public ServerConfigCompareTreeNode(Object userObject, boolean allowsChildren) {
		super(userObject, allowsChildren);
	}

	public List<CompareResult> getResults() {
		return results;
	}

	public void setResults(List<CompareResult> results) {
		this.results = results;
	}
}
