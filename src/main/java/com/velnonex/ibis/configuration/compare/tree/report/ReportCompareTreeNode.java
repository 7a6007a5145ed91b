/*
 * Check-box tree node that also carries the list of compare results for its entry. ReportNode and
 * ReportCompareTreeUserNode extend it, and the cell renderer reads the list from report nodes to
 * pick colour and icon.
 */
package com.velnonex.ibis.configuration.compare.tree.report;

import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;

import java.util.List;

public class ReportCompareTreeNode extends CheckBoxTreeNode {

	/**
	 * Null until setResults is called; the renderer then skips colour and icon for a report node.
	 */
	protected List<CompareResult> results;
	
	public ReportCompareTreeNode(Object userObject) {
		super(userObject);
	}

	public ReportCompareTreeNode(Object userObject, boolean allowsChildren) {
		super(userObject, allowsChildren);
	}

	public void setResults(List<CompareResult> results) {
		this.results = results;
	}

	public List<CompareResult> getResults() {
		return this.results;
	}
}
