/*
 * Leaf node for a single diagram. Its result list fills the table when it is selected and sets its
 * row color in the renderer.
 */
package com.velnonex.ibis.configuration.compare.tree.diagrams;

import com.velnonex.ibis.configuration.compare.CompareResult;

import java.util.List;

public class DiagramNode extends DiagramCompareTreeNode {

	/**
	 * Own storage behind the overridden accessors; the fields inherited from
	 * DiagramCompareTreeNode are not touched for this type.
	 */
	private  List<CompareResult> results;
	private List<CompareResult> groupNodeResults;

	public DiagramNode(Object userObject) {
		super(userObject);
	}

	public DiagramNode(Object userObject, boolean allowsChildren) {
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
