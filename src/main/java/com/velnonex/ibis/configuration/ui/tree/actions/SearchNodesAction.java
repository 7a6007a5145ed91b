/*
 * Finds the next or previous node in the decorated tree that matches a search string, then selects
 * it and scrolls to it. Each search builds a searcher that starts at the node after or before the
 * current selection, so repeated searches step past the last hit. searchTree runs the searcher and
 * moves the selection only when there is a hit. The exact variant needs the whole value to equal
 * the search string.
 */
package com.velnonex.ibis.configuration.ui.tree.actions;

import com.velnonex.ibis.configuration.ui.AbstractSearchAction;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.utils.StringUtil;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for search actions for {@link AbstractBaseTree} implementations.
 */
public abstract class SearchNodesAction extends AbstractSearchAction {
	
	@Override
	public void searchForward(String searchValue) {
		// Null or unset strings are ignored, so the selection stays where it is.
		if (StringUtil.isSet(searchValue))
			searchTree(getForwardListSearcher(searchValue));
	}

	@Override
	public void searchBackward(String searchValue) {
		if (StringUtil.isSet(searchValue))
			searchTree(getBackwardListSearcher(searchValue));
	}
	
	/**
	 * A null result means no match, and the selection is then left unchanged.
	 */
	private void searchTree(AbstractTreeSearcher searcher) {
		DefaultMutableTreeNode node = searcher.findSearchValueInTree();
		if (node != null) {
			TreeUIUtil.selectAndScrollTo(getBaseTree(), node);
		}
	}
	
	/**
	 * The scan starts at the node after the selection, so a search whose hit is already selected
	 * moves on to the next match instead of finding it again.
	 */
	public ForwardTreeSearcher getForwardListSearcher(final String searchValue) {
		DefaultMutableTreeNode node = TreeUtil.getNextNode(getBaseTree().getSelectedNode());
		return new ForwardTreeSearcher(node) {
			
			@Override
			public String getSearchValue() {
				return searchValue;
			}
			
			@Override
			public AbstractBaseTree<?> getBaseTree() {
				return SearchNodesAction.this.getBaseTree();
			}
		};
	}
	
	public BackwardTreeSearcher getBackwardListSearcher(final String searchValue) {
		// Mirror of the forward case: the scan starts at the node before the selection.
		DefaultMutableTreeNode node = TreeUtil.getPreviousNode(getBaseTree().getSelectedNode());
		return new BackwardTreeSearcher(node) {
			
			@Override
			public String getSearchValue() {
				return searchValue;
			}
			
			@Override
			public AbstractBaseTree<?> getBaseTree() {
				return SearchNodesAction.this.getBaseTree();
			}
		};
	}
	
	/**
	 * The decorated component must be an AbstractBaseTree; any other component fails here with a
	 * ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public AbstractBaseTree<? extends DefaultMutableTreeNode> getBaseTree() {
		return (AbstractBaseTree<? extends DefaultMutableTreeNode>) getDecoratedComponent();
	}
	
	public void searchForFullSearchValue(String searchValue) {
		if (StringUtil.isSet(searchValue))
			searchTree(getForwardListSearcherForExactSearchValue(searchValue));
	}
	
	private ForwardTreeSearcher getForwardListSearcherForExactSearchValue(final String searchValue) {
		DefaultMutableTreeNode node = TreeUtil.getNextNode(getBaseTree().getSelectedNode());
		return new ForwardTreeSearcher(node) {
			
			@Override
			public String getSearchValue() {
				return searchValue;
			}
			
			@Override
			public AbstractBaseTree<?> getBaseTree() {
				return SearchNodesAction.this.getBaseTree();
			}
			
			// Replaces the searcher's matching with a case-sensitive whole-string comparison, so
			// searching "abc" matches "abc" but not "abcd" or "ABC". A null on either side never
			// matches.
			@Override
			protected boolean isStringMatching(String value) {
				if (getSearchValue() == null || value == null) {
					return false;
				}
				return StringUtils.equals(value, getSearchValue());
			}
		};
	}
}
