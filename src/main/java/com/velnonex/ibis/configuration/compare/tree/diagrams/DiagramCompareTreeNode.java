/*
 * Checkbox tree node carrying comparison results: a leaf holds its own result rows, and a group
 * holds one summary row per child.
 */
package com.velnonex.ibis.configuration.compare.tree.diagrams;

import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;

import java.util.List;

public class DiagramCompareTreeNode extends CheckBoxTreeNode {

	/**
	 * Result rows shown in the table when this node is a selected leaf.
	 */
	private  List<CompareResult> results;
	/**
	 * First result of each child, shown when a parent that has children is selected.
	 */
	private List<CompareResult> groupNodeResults;

	public DiagramCompareTreeNode(Object userObject) {
		super(userObject);
	}

	public DiagramCompareTreeNode(Object userObject, boolean allowsChildren) {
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

	/**
	 * Orders nodes by their string forms ignoring case, so "bpd" sorts before "Technical"; the
	 * tree's binary insertion relies on this order.
	 */
	public int compareTo(Object o) {
		return String.valueOf(this).compareToIgnoreCase(String.valueOf(o));
	}

}
