/*
 * A checkbox node that may carry a list of comparison results. It refuses to become selected
 * unless those results hold both a local and a remote value.
 */
package com.velnonex.ibis.configuration.compare.tree.keymanager;

import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

/**
 * Dedicated {@link CheckBoxTreeNode} implementation providing an additional {@link List} of {@link CompareResult}
 */
public class KeyManagerCompareTreeNode extends CheckBoxTreeNode {

	/**
	 * The tree builder sets this only on leaf nodes, so parent and root nodes keep null and select
	 * without the check below.
	 */
	private List<CompareResult> results;

	public KeyManagerCompareTreeNode(Object userObject) {
		super(userObject);
	}

	public KeyManagerCompareTreeNode(Object userObject, boolean allowsChildren) {
		super(userObject, allowsChildren);
	}

	public List<CompareResult> getResults() {
		return results;
	}

	public void setResults(List<CompareResult> results) {
		this.results = results;
	}

	@Override
	public void setSelected(boolean isSelected) {
		List<CompareResult> result = getResults();
		if (result != null) {
			boolean isLocalResultPresent = false;
			boolean isRemoteResultPresent = false;
			// Presence is tracked across the whole list, so one result with only a local value and
			// another with only a remote value together allow selection. An empty list leaves both
			// flags false and forces deselection.
			for (int i = 0; i < result.size(); i++) {
				if (StringUtil.isSet(result.get(i).getLocalResult())) {
					isLocalResultPresent = true;
				}
				if (StringUtil.isSet(result.get(i).getRemoteResult())) {
					isRemoteResultPresent = true;
				}
			}
			if (!isLocalResultPresent || !isRemoteResultPresent) {
				isSelected = false;
			}
		}
		super.setSelected(isSelected);
	}
}
