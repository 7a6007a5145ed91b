package com.velnonex.ibis.configuration.ui.quickfind;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.text.Position;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Specifies the search for <code>JTree</code> structure.
 *
 *
 */
@SuppressWarnings("serial")
public class TreeQuickFindAction extends AbstractQuickFindAction {

	/**
	 * Matches cached for currentSearchText. performSearch clears them each time the popup is
	 * opened.
	 */
	private List<TreePath> currentTreePaths = null;
	private int currentTreePathIdx = 0;
	private String currentSearchText = null;

	/**
	 * @param actionEvent The action event.
	 */
	@Override
	protected void performSearch(ActionEvent actionEvent) {
		super.performSearch(actionEvent);
		currentTreePaths = null;
		currentSearchText = null;
		currentTreePathIdx = 0;
	}

	/**
	 * @param jComponent      The tree to be searched.
	 * @param searchText      The search text.
	 * @param firstOccurrence The direction of the search, or <code>null</code>
	 *                        when the search text has changed.
	 *
	 * @return <code>true</code> if the search was successful.
	 */
	@Override
	@SuppressWarnings("BoxedBooleanExpression")
	public boolean handleKeyPress(JComponent jComponent, String searchText, Position.Bias firstOccurrence) {

		JTree tree = (JTree) jComponent;
		// If the search text intern is different from of previous search text, perform again
		if (currentTreePaths == null || currentSearchText == null || !currentSearchText.equalsIgnoreCase(searchText)) {
			// The model root must be a DefaultMutableTreeNode, or this cast throws.
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
			currentSearchText = searchText;
			currentTreePaths = searchForTreePaths(root, searchText);
			currentTreePathIdx = 0;
		}

		if (null != currentTreePaths && !currentTreePaths.isEmpty()) {
			// A null bias adds 0, so a fresh search selects index 0. A bias steps and wraps: with
			// 3 matches, 2 + 1 goes to 0 and 0 - 1 goes to 2.
			int increment = 0;
			if (firstOccurrence != null) {
				increment = firstOccurrence == Position.Bias.Forward ? 1 : -1;
			}
			currentTreePathIdx = currentTreePathIdx + increment;
			if (currentTreePathIdx < 0) {
				currentTreePathIdx = currentTreePaths.size() - 1;
			} else if (currentTreePathIdx > currentTreePaths.size() - 1) {
				currentTreePathIdx = 0;
			}

			TreePath treePath = currentTreePaths.get(currentTreePathIdx);
			tree.setSelectionPath(treePath);
			tree.scrollPathToVisible(treePath);
			return true;
		}
		return false;
	}

	/**
	 * Searches for tree paths, beginning at the specified starting point for
	 * nodes which match the specified search text.
	 *
	 * @param rootTreeNode The root node of the tree to be searched.
	 * @param searchText   The Keyword for the search.
	 * @return All <code>TreePath</code> which contain the search text (case
	 * sensitive or not). A list that is empty if no match was
	 * found.
	 */
	private List<TreePath> searchForTreePaths(DefaultMutableTreeNode rootTreeNode, String searchText) {
		List<TreePath> foundTreePaths = new ArrayList<>();
		// A null root or text gives an empty list, so handleKeyPress returns false.
		if (rootTreeNode != null && searchText != null) {
			searchForTreePaths(rootTreeNode, searchText, foundTreePaths);
		}
		return foundTreePaths;
	}

	/**
	 * Searches for tree paths, beginning at the specified starting point for
	 * nodes which match the specified search text.
	 *
	 * @param defaultMutableTreeNode The current tree node.
	 * @param searchText             The search text.
	 * @param foundTreePaths         Receives the matching tree paths.
	 */
	private void searchForTreePaths(DefaultMutableTreeNode defaultMutableTreeNode, String searchText, List<TreePath> foundTreePaths) {

		String searchTextInternal = searchText;
		// DefaultMutableTreeNode.toString() is null for a null user object. Such a node never
		// matches, but its children are still searched.
		String nodeAsString = defaultMutableTreeNode.toString();
		if (nodeAsString != null) {
			// When the flag is true, both sides are upper-cased, so the match ignores case.
			if (isPerformCaseSensitiveSearch()) {
				nodeAsString = nodeAsString.toUpperCase();
				searchTextInternal = searchTextInternal.toUpperCase();
			}

			WildCardStringFinder wildCardStringFinder = new WildCardStringFinder();
			if (wildCardStringFinder.isStringMatching(nodeAsString, searchTextInternal, false)) {
				foundTreePaths.add(new TreePath(defaultMutableTreeNode.getPath()));
			}

		}

		// Traverse children.
		@SuppressWarnings("unchecked")
		Enumeration<TreeNode> childs = defaultMutableTreeNode.children();
		while (childs.hasMoreElements()) {
			// Pre-order traversal lists a parent before its children, so F3 walks the tree from
			// top to bottom.
			searchForTreePaths((DefaultMutableTreeNode) childs.nextElement(), searchTextInternal, foundTreePaths);
		}
	}

}
