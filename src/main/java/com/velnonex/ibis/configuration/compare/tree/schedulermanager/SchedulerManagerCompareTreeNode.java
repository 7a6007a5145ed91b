/*
 * Extends DefaultMutableTreeNode rather than CheckBoxTreeNode, so CompareCheckBoxTreeCellRenderer
 * hands it to its base renderer without a check box. CompareTreeNodeRenderer.getResults still
 * reads its results.
 */
package com.velnonex.ibis.configuration.compare.tree.schedulermanager;

import com.velnonex.ibis.configuration.compare.CompareResult;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node of the scheduler manager compare; a leaf carries the compare results of one job.
 */
public class SchedulerManagerCompareTreeNode extends DefaultMutableTreeNode {

	/**
	 * Null until setResults is called, and kept by reference. Inner nodes can keep null here.
	 */
	private List<CompareResult> results;

	public SchedulerManagerCompareTreeNode(Object userObject) {
		super(userObject);
	}

	public SchedulerManagerCompareTreeNode(Object userObject, boolean allowsChildren) {
		super(userObject, allowsChildren);
	}

	public List<CompareResult> getResults() {
		return results;
	}

	public void setResults(List<CompareResult> results) {
		this.results = results;
	}
}
