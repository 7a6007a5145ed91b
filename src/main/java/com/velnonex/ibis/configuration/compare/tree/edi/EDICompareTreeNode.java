/*
 * Check-box node of the EDI compare tree. Its results list is read by
 * CompareTreeNodeRenderer.getResults to pick the leaf colour.
 */
package com.velnonex.ibis.configuration.compare.tree.edi;

import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;

import java.util.List;

/**
 * Check-box tree node of the EDI rule compare that carries the compare results of its rule.
 */
public class EDICompareTreeNode extends CheckBoxTreeNode {

	/**
	 * Null until setResults is called. The list is kept by reference, not copied, so the caller's
	 * later changes are seen.
	 */
	private List<CompareResult> results;

	public EDICompareTreeNode(Object userObject) {
		super(userObject);
	}

	public EDICompareTreeNode(Object userObject, boolean allowsChildren) {
		super(userObject, allowsChildren);
	}

	public List<CompareResult> getResults() {
		return results;
	}

	public void setResults(List<CompareResult> results) {
		this.results = results;
	}
}
