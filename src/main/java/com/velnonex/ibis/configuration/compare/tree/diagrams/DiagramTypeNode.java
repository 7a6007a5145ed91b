/*
 * Top-level node named by a raw diagram type key, which the renderer swaps for a localized label.
 * It never receives results or summaries while the tree is built.
 */
package com.velnonex.ibis.configuration.compare.tree.diagrams;

import com.velnonex.ibis.configuration.compare.CompareResult;

import java.util.List;

public class DiagramTypeNode extends DiagramCompareTreeNode {

	/**
	 * The accessors below use only these fields, not the inherited ones.
	 */
	private  List<CompareResult> results;
	private List<CompareResult> groupNodeResults;

	public DiagramTypeNode(Object userObject) {
		super(userObject);
	}

	public DiagramTypeNode(Object userObject, boolean allowsChildren) {
		super(userObject, allowsChildren);
	}

	@Override
	public List<CompareResult> getResults() {
		return results;
	}
	@Override
	public void setResults(List<CompareResult> results) {
		this.results = results;
	}

	@Override
	public List<CompareResult> getGroupNodeResults() {
		return groupNodeResults;
	}
	@Override
	public void setGroupNodeResults(List<CompareResult> groupNodeResults) {
		this.groupNodeResults = groupNodeResults;
	}
}
