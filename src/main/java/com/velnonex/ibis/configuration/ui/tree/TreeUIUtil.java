package com.velnonex.ibis.configuration.ui.tree;

import com.velnonex.ibis.configuration.ui.PersistablePathEnabledTreeNode;
import com.velnonex.ibis.configuration.ui.TreeNodeProcessor;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Static helpers for selecting, expanding, collapsing and finding nodes in a JTree, and for saving
 * and restoring its expanded and selected state. Most methods treat a null tree as a no-op.
 */
public class TreeUIUtil
{

	/**
	 * Delegates after building the node's path with TreeUtil.getTreePath.
	 */
	public static void selectAndScrollTo(
			JTree tree,
			DefaultMutableTreeNode nodeToScrollTo)
	{
		selectAndScrollTo(tree, TreeUtil.getTreePath(nodeToScrollTo));
	}

	public static void selectAndScrollTo(
			JTree tree,
			List<? extends DefaultMutableTreeNode> nodes)
	{
		selectAndScrollTo(tree, convertToTreePathArray(nodes));
	}

	/**
	 * Selects the node specified by <code>treePath</code>
	 * and scrolls the tree to the selected node.<br>
	 * 
	 * If <code>tree</code> is null, this method does nothing<br>
	 * The method removes any existing selection on the tree if the given treePath is null.
	 * 
	 * @param tree - the tree to select the treePath in.
	 * @param treePath - the tree path to select. 
	 */
	public static void selectAndScrollTo(
			JTree tree,
			TreePath treePath)
	{
		if (tree == null)
		{
			return;
		}

		// The old selection is cleared first, so a null path leaves nothing selected.
		removeSelection(tree);

		if (treePath == null)
		{
			return;
		}

		// Ancestors are expanded before selecting, so the path has a row that can be selected and
		// scrolled to.
		tree.makeVisible(treePath);
		tree.setSelectionPath(treePath);
		tree.scrollPathToVisible(treePath);
	}

	/**
	 * Selects the nodes specified by <code>treePaths</code>
	 * and scrolls the tree to the first selected node.<br>
	 * 
	 * If <code>tree</code> is null, this method does nothing<br>
	 * The method removes any existing selection on the tree if the given treePaths is null or empty.
	 * 
	 * @param tree - the tree to select the treePaths in.
	 * @param treePaths - the tree paths to select. 
	 */
	public static void selectAndScrollTo(
			JTree tree,
			TreePath[] treePaths)
	{
		if (tree == null)
		{
			return;
		}

		removeSelection(tree);

		// An empty list converted by convertToTreePathArray ends here as well, so it also clears
		// the selection.
		if (treePaths == null || treePaths.length == 0)
		{
			return;
		}
		// All paths are expanded, but only the first one is scrolled to.
		for (TreePath treePath : treePaths)
		{
			tree.makeVisible(treePath);
		}
		if (treePaths.length == 1)
		{
			tree.setSelectionPath(treePaths[0]);
		}
		else
		{
			tree.setSelectionPaths(treePaths);
		}
		tree.scrollPathToVisible(treePaths[0]);
	}

	/**
	 * Makes the specified <code>treeNode</code> visible, selects it in the tree
	 * and makes sure, that the node is really visible. This means that the tree
	 * will be scrolled/expanded such that the node is shown.<br>
	 * 
	 * If <code>tree</code> or <code>treeNode</code> is <code>null</code>, the method does nothing. 
	 * 
	 * @param tree - the tree to select the node in.
	 * @param treeNode - the node to select.
	 */
	public static void selectTreeNode(
			JTree tree,
			TreeNode treeNode)
	{
		if (tree == null || treeNode == null)
		{
			return;
		}
		// The tree's model must be a DefaultTreeModel, or this cast fails.
		DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();
		TreeNode[] treeNodeArray = treeModel.getPathToRoot(treeNode);
		TreePath treeNodePath = new TreePath(treeNodeArray);

		selectAndScrollTo(tree, treeNodePath);
	}

	/**
	 * Null-tolerant wrapper around JTree.clearSelection.
	 */
	public static void removeSelection(JTree tree)
	{
		if (tree == null)
		{
			return;
		}
		tree.clearSelection();
	}

	/**
	 * Entries are built with TreeUtil.getTreePath, in the same order as the list.
	 */
	private static TreePath[] convertToTreePathArray(List<? extends DefaultMutableTreeNode> nodes)
	{
		if (nodes == null)
		{
			// A null list gives null, which makes selectAndScrollTo only clear the selection.
			return null;
		}
		TreePath[] treePathes = new TreePath[nodes.size()];
		for (int i = 0; i < nodes.size(); i++)
		{
			treePathes[i] = TreeUtil.getTreePath(nodes.get(i));
		}
		return treePathes;
	}

	/**
	 * Makes all given TreePaths (or their nearest existing parents) shown in the tree. The matching paths
	 * are looked up in the tree by their names.<br>
	 * 
	 * Note: <code>treePaths</code> must not be <code>null</code>.
	 * 
	 * @param tree							The tree containing the TreePaths.
	 * @param treePaths					The TreePaths to make visible.
	 */
	public static void makeTreePathsVisible(
			JTree tree,
			TreePath[] treePaths)
	{
		for (TreePath oldTreePath : treePaths)
		{
			makeTreePathVisible(tree, oldTreePath);
		}
	}

	/**
	 * Makes the given TreePath (or its nearest existing parent) shown in the tree. The matching path
	 * is looked up in the tree by its names.<br>
	 * 
	 * Note: If <code>tree</code> or <code>oldTreePath</code> is <code>null</code>, <code>null</code> is returned.
	 * 
	 * @param tree							The tree containing the TreePath.
	 * @param oldTreePath					The TreePath to make visible.
	 * @return 								Returns the TreePath finally made visible, or null if none was found.
	 */
	public static TreePath makeTreePathVisible(
			JTree tree,
			TreePath oldTreePath)
	{
		if ((tree == null) || (oldTreePath == null))
		{
			return null;
		}
		// The path is matched by names and not by node identity, so paths saved before the model
		// was rebuilt can still be found.
		String[] oldTreePathAsStrings = convert(oldTreePath);

		TreePath newTreePath = TreeUtil.findTreePathByNames(tree, oldTreePathAsStrings);

		// No node matched this path, so the search retries one level up. Example: for [root, a, b]
		// with "b" removed, [root, a] is tried next. The recursion ends because the parent of a
		// one-element path is null.
		if (newTreePath == null)
		{
			newTreePath = makeTreePathVisible(tree, oldTreePath.getParentPath());
		}

		if (newTreePath != null)
		{
			tree.makeVisible(newTreePath);
		}

		return newTreePath;
	}

	/**
	 * Converts the TreePath specified by <code>treePath</code> to a set of comparable Strings.
	 * 
	 * @param treePath						The TreePath to convert.
	 * @return 								Returns the converted TreePath.
	 */
	private static String[] convert(TreePath treePath)
	{
		if (treePath != null)
		{
			int maxCounter = treePath.getPathCount();
			String[] path = new String[maxCounter];
			for (int counter = 0; counter < maxCounter; counter++)
			{
				Object pathComponent = treePath.getPathComponent(counter);
				// Nodes that supply a persistable path value use it as their name; all other nodes
				// use toString().
				if (pathComponent instanceof PersistablePathEnabledTreeNode)
				{
					path[counter] = ((PersistablePathEnabledTreeNode) pathComponent).getPersistablePathValue();
				}
				else
				{
					path[counter] = pathComponent.toString();
				}
			}
			return path;
		}

		return null;
	}

	/**
	 * Returns all expanded TreePath of the specified <code>tree</code>.
	 * 
	 * @param tree							The deployed resources tree to use for detecting the expanded TreePath.
	 * @return 								Returns the expanded TreePath.
	 */
	public static TreePath[] getExpandedTreePaths(JTree tree)
	{
		return getTreePaths(tree, true);
	}

	/**
	 * Returns all (visible or coded) TreePath of the specified <code>tree</code>.
	 * 
	 * @param tree							The deployed resources tree to use for detecting the (visible) TreePath.
	 * @param expandedTreePathsOnly			If true, only the expanded TreePaths are returned, else every (coded/expanded) TreePaths are returned.
	 * @return 								Returns the TreePath.
	 */
	public static TreePath[] getTreePaths(JTree tree, boolean expandedTreePathsOnly)
	{
		// tree must not be null.
		TreeNode rootTreeNode = (TreeNode) tree.getModel().getRoot();

		List<TreePath> treePathsList = new ArrayList<TreePath>();
		getTreePaths(tree, new TreePath(rootTreeNode), expandedTreePathsOnly, treePathsList);
		return treePathsList.toArray(new TreePath[treePathsList.size()]);
	}

	/**
	 * Internal tree recursion method to record expanded TreePath.
	 * 
	 * @param tree						The tree to use for detecting the (visible) TreePath.
	 * @param treePath					The TreePath to check.
	 * @param expandedTreePathsOnly		If true, only the expanded TreePaths are returned, else every (coded/expanded) TreePaths are returned.
	 * @param list						The list to record the expanded nodes in.
	 */
	private static void getTreePaths(JTree tree, TreePath treePath, boolean expandedTreePathsOnly, List<TreePath> list)
	{
		// JTree.isVisible is true when all ancestors are expanded, and the root is always visible.
		// So the root is always recorded, and a collapsed subtree is pruned at its first hidden
		// level. Paths are added parent first (pre-order).
		if (expandedTreePathsOnly && !tree.isVisible(treePath))
		{
			return;
		}
		list.add(treePath);
		TreeNode node = (TreeNode) treePath.getLastPathComponent();

		if (node.getChildCount() >= 0)
		{
			for (@SuppressWarnings("unchecked")
			Enumeration<TreeNode> e = (Enumeration<TreeNode>) node.children(); e.hasMoreElements();)
			{
				TreeNode n = e.nextElement();
				TreePath path = treePath.pathByAddingChild(n);
				getTreePaths(tree, path, expandedTreePathsOnly, list);
			}
		}
	}

	/**
	 * Collapses the whole tree.
	 * 
	 * @param tree the tree to collapse.<br> 
	 */
	public static void collapseAll(JTree tree)
	{
		// The root must be a DefaultMutableTreeNode, the same rule expandOrCollapse enforces for
		// every node.
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		expandOrCollapse(tree, new TreePath(root), false, null);
	}

	/**
	 * Expands the whole tree.
	 * 
	 * @param tree the tree to expand.<br> 
	 */
	public static void expandAll(JTree tree)
	{
		TreeNode rootTreeNode = (TreeNode) tree.getModel().getRoot();
		expandOrCollapse(tree, new TreePath(rootTreeNode), true, null);
	}

	/**
	 * Expands the path of /root/.../nodeToExpand of tree.
	 * 
	 * @param tree the tree to expand a certain path in.<br>
	 * @param treePathToExpand the path to expand.<br>
	 */
	public static void expand(JTree tree, TreePath treePathToExpand)
	{
		expandOrCollapse(tree, treePathToExpand, true, null);
	}

	/**
	 * Expands the path of /root/.../nodeToExpand of tree.
	 * 
	 * @param tree the tree to expand a certain path in.<br> 
	 * @param treePathToExpand the path to expand.<br>
	 * @param treeNodeProcessor 
	 * 					can be used to avoid processing all tree nodes.<br>
	 * 					This is useful for large tree structures, when detailed nodes should be ignored.<br>
	 * 					If <code>null</code> is given, all tree nodes are processed.
	 */
	public static void expand(JTree tree, TreePath treePathToExpand, TreeNodeProcessor<DefaultMutableTreeNode> treeNodeProcessor)
	{
		expandOrCollapse(tree, treePathToExpand, true, treeNodeProcessor);
	}

	/**
	 * Expands the path of /root/.../nodeToExpand of tree.
	 * 
	 * @param tree the tree to expand a certain path in.<br>
	 * @param nodeToExpand the tree node whose path should be expanded.<br>
	 */
	public static void expand(JTree tree, DefaultMutableTreeNode nodeToExpand)
	{
		expand(tree, TreeUtil.getTreePath(nodeToExpand));
	}

	/**
	 * Expands the node's path /root/.../nodes of tree.
	 * 
	 * @param tree the tree to expand a certain path in.<br>
	 * @param nodesToExpand the tree node whose path should be expanded.<br>
	 */
	public static void expand(JTree tree, List<? extends DefaultMutableTreeNode> nodesToExpand)
	{
		// nodesToExpand must not be null. An empty list changes nothing.
		List<TreePath> treePaths = new ArrayList<TreePath>(nodesToExpand.size());
		for (DefaultMutableTreeNode nodeToExpand : nodesToExpand)
		{
			treePaths.add(TreeUtil.getTreePath(nodeToExpand));
		}
		expandOrCollapse(tree, treePaths, true, null);
	}

	/**
	 * Collapses the path /root/.../pathToCollapse of tree.
	 * 
	 * @param tree the tree to collapse a certain path in.<br>
	 * @param pathToCollapse the path to collapse.<br>
	 */
	public static void collapse(JTree tree, TreePath pathToCollapse)
	{
		expandOrCollapse(tree, pathToCollapse, false, null);
	}

	/**
	 * Expands or collapse nodes in a certain list of TreePath.
	 * 
	 * @param tree the tree to expand a certain path in.<br>
	 * @param treePaths the paths to expand/collapse.<br>
	 * @param expand 
	 * 				if <code>true</code>, the given path's will be expanded.<br>
	 * 				if <code>false</code>, the given path's will be collapsed.<br>
	 */
	private static void expandOrCollapse(JTree tree, List<TreePath> treePaths, boolean expand, TreeNodeProcessor<DefaultMutableTreeNode> treeNodeProcessor)
	{
		if (tree == null || treePaths == null || treePaths.isEmpty())
		{
			return;
		}
		for (TreePath treePath : treePaths)
		{
			expandOrCollapse(tree, treePath, expand, treeNodeProcessor);
		}
	}

	/**
	 * Expands or collapse a certain TreePath.
	 * 
	 * @param tree the tree to expand a certain path in.<br>
	 * @param treePath the path to expand/collapse.<br>
	 * @param expand 
	 * 				if <code>true</code>, the given path's will be expanded.<br>
	 * 				if <code>false</code>, the given path's will be collapsed.<br>
	 */
	private static void expandOrCollapse(JTree tree, TreePath treePath, boolean expand, TreeNodeProcessor<DefaultMutableTreeNode> treeNodeProcessor)
	{
		if (tree == null || treePath == null)
		{
			return;
		}
		// Every node on the path must be a DefaultMutableTreeNode, or this cast fails.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
		
		// A rejected node is skipped along with its whole subtree, which keeps large trees from
		// being fully walked.
		if (treeNodeProcessor != null && !treeNodeProcessor.accepts(node)) {
			return;
		}

		TreeNode treeNode;
		// The child count is never negative, so children are always visited.
		if (node.getChildCount() >= 0)
		{
			// Children are handled before their parent. When collapsing, this clears the
			// remembered expanded state of the descendants, so reopening the parent later shows
			// them collapsed and not re-expanded.
			for (int i = 0; i < node.getChildCount(); i++)
			{
				treeNode = node.getChildAt(i);
				TreePath newTreePath = treePath.pathByAddingChild(treeNode);

				expandOrCollapse(tree, newTreePath, expand, treeNodeProcessor);
			}
		}
		if (expand)
		{
			tree.expandPath(treePath);
		}
		else
		{
			tree.collapsePath(treePath);
		}
	}

	/**
	 * Saves the current tree state, i.e. remembers the selected/expanded nodes for the given <code>tree</code>.
	 * The state is saved in a <code>TreeState</code> data object related to restoring the tree state through a
	 * call to <code>{@link #restoreTreeState(AbstractBaseTree, TreeState)}</code>.
	 * <br><br>
	 * If the tree state should finally be stored, for instance when saving some content, the stored data should
	 * be backuped in the meantime, because potential problems could happen during storage. This backup can be created
	 * by calling <code>{@link #saveTreeState(AbstractBaseTree)}</code>. In case the saving should fail, the backup
	 * can be restored by calling <code>{@link #restoreTreeState(AbstractBaseTree, TreeState)}</code>.
	 * 
	 * <br><br>
	 * Notes:
	 * If <code>tree</code> is null, an instance with empty paths is returned, such that within <code>{@link #restoreTreeState(AbstractBaseTree, TreeState)}</code> nothing
	 * happens.
	 * 
	 * @param tree the base tree for which the current node states should be stored.
	 * 
	 * @return a <code>TreeState</code> object, holding all relevant expanded/selected nodes stored within.
	 */
	public static TreeState saveTreeState(AbstractBaseTree<? extends DefaultMutableTreeNode> tree)
	{
		if (tree == null)
		{
			return new TreeState();
		}

		TreeState state = new TreeState();

		//if nothing is selected it might be, that the root node that is saved anyway is selected
		List<? extends DefaultMutableTreeNode> selectedTreeNodes = tree.getSelectedNodes();
		if (!selectedTreeNodes.isEmpty())
		{
			for (DefaultMutableTreeNode selectedTreeNode : selectedTreeNodes)
			{
				state.addSelectedNodePath(TreeUtil.convertToTreePath(selectedTreeNode));
			}
		}
		state.setExpandedTreePaths(TreeUIUtil.getExpandedTreePaths(tree));

		return state;
	}

	/**
	 * Restores the the current tree state, i.e. restores the selected/expanded nodes for the given <code>tree</code>.
	 * The restoring is done by using the provided <code>TreeState</code>. This should be retrieved by some
	 * preliminary call to <code>{@link #saveTreeState(AbstractBaseTree)}</code>. 
	 * <br><br>
	 * If the tree state should finally be stored, for instance when saving some content, the stored data should
	 * be backuped in the meantime, because potential problems could happen during storage. This backup can be created
	 * by calling <code>{@link #saveTreeState(AbstractBaseTree)}</code>. In case the saving should fail, the backup
	 * can be restored by calling <code>{@link #restoreTreeState(AbstractBaseTree, TreeState)}</code>.
	 * 
	 * @param tree the relevant tree for restoring the previously stored stored node states.
	 * @param state the <code>TreeState</code> instance, which includes the to be restored node states.
	 */
	public static void restoreTreeState(AbstractBaseTree<? extends DefaultMutableTreeNode> tree, TreeState state)
	{
		if (tree == null || state == null)
		{
			return;
		}

		// Expansion is restored before selection, so the final scroll lands on the selected nodes.
		TreeUIUtil.makeTreePathsVisible(tree, state.getExpandedTreePaths());
		selectAndScrollToSelectNodePaths(tree, state.getSelectedNodePaths());
	}
	
	/**
	 * Reselects nodes given as name paths, dropping any that no longer match, then scrolls to the
	 * first one found.
	 */
	public static void selectAndScrollToSelectNodePaths(JTree tree, List<String[]> selectedTreeNodePaths) {
		if (tree == null) {
			return;
		}
		
		// A null or empty list keeps the current selection as it is.
		if  (selectedTreeNodePaths != null && !selectedTreeNodePaths.isEmpty()) {
			//select the detected selected tree nodes
			List<TreePath> nodesToSelect = new Vector<TreePath>(selectedTreeNodePaths.size());
			for (String[] selectedTreeNodePath : selectedTreeNodePaths)
			{
				TreePath reselectedTreeNodePath = TreeUtil.findTreePathByNames(tree, selectedTreeNodePath);
				// Paths that can no longer be found are dropped. If none are found, the empty
				// array clears the selection.
				if (reselectedTreeNodePath != null)
				{
					nodesToSelect.add(reselectedTreeNodePath);
				}
			}
			selectAndScrollTo(tree, nodesToSelect.toArray(new TreePath[nodesToSelect.size()]));
		}
	}

	/**
	 * Finds and returns the treenode with the hierarchy described in
	 * <code>treePaths</code>, starting at the root node of <code>tree</code>.
	 * 
	 * Every String entry of <code>treePaths</code> is compared with the
	 * rendered name of the current node and its children.
	 * 
	 * Note:<br>
	 * <ul>
	 * <li>If <code>tree</code> is null or <code>treePaths</code> is null or
	 * empty, it returns null.</li>
	 * </ul>
	 * 
	 * @param tree
	 *            The tree to use.
	 * @param treePaths
	 *            The treePath describing a route for the tree node.
	 * @return Returns the deepest tree node matched along the route.
	 */
	public static DefaultMutableTreeNode findTreeNodeByNames(AbstractBaseTree<? extends DefaultMutableTreeNode> tree, String[] treePaths)
	{
		if (tree == null)
		{
			return null;
		}
		if (treePaths == null || treePaths.length == 0)
		{
			return null;
		}
		final DefaultMutableTreeNode node = tree.getRootNode();
		return findTreeNodeByName(tree, node, treePaths);
	}

	/**
	 * Finds and returns the treenode with the hierarchy described in
	 * <code>treePaths</code>, starting at <code>treeNode</code>.
	 * 
	 * Every String entry of <code>treePaths</code> is compared with the
	 * rendered name of the current node and its children.
	 * 
	 * Note:<br>
	 * <ul>
	 * <li><code>treePaths</code> must not be null.</li>
	 * </ul>
	 * 
	 * @param treePaths
	 *            The treePath describing a route for the tree node.
	 * @return Returns the deepest tree node matched along the route.
	 */
	public static DefaultMutableTreeNode findTreeNodeByName(AbstractBaseTree<? extends DefaultMutableTreeNode> tree, DefaultMutableTreeNode treeNode, String[] treePaths)
	{
		DefaultMutableTreeNode node = treeNode;
		// Each segment either stays on the current node or steps one level down. A segment that
		// matches nothing leaves the node unchanged. Example: ["Root", "A", "X"] with no child "X"
		// under "A" returns "A". An empty array returns treeNode.
		for (String path : treePaths)
		{
			node = findTreeNodeByName(tree, node, path);
		}
		return node;
	}

	/**
	 * Checks whether <code>parentTreeNode</code> itself matches <code>path</code>.
	 * If not, its direct children are compared with <code>path</code> and the
	 * first matching child is returned.
	 * 
	 * Note:<br>
	 * <ul>
	 * <li><code>parentTreenode</code> and <code>path</code> can not be
	 * null.</li>
	 * </ul>
	 * 
	 * @param parentTreeNode
	 *            The parent treenode/subtree to walk through.
	 * @param path
	 *            The String entry to find a match.
	 * @return Returns the matching treenode. If no matching treenode could be
	 *         found, it returns the given the <code>parentTreeNode</code>.
	 */
	private static DefaultMutableTreeNode findTreeNodeByName(AbstractBaseTree<? extends DefaultMutableTreeNode> tree, DefaultMutableTreeNode parentTreeNode, String path)
	{
		// A node that already matches the segment is kept, even if a child has the same name. This
		// lets the first segment match the start node itself, so ["Root", "A"] works when called
		// with the root.
		if (!isPath(tree, parentTreeNode, path))
		{
			for (int i = 0; i < parentTreeNode.getChildCount(); i++)
			{
				DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) parentTreeNode.getChildAt(i);
				if (isPath(tree, childNode, path))
				{
					return childNode;
				}
			}
		}
		return parentTreeNode;
	}

	/**
	 * True if the node's displayed name, or its toString() for non-JLabel renderers, equals path
	 * exactly.
	 */
	private static boolean isPath(AbstractBaseTree<? extends DefaultMutableTreeNode> tree, DefaultMutableTreeNode node, String path)
	{
		final TreeCellRenderer renderer = tree.getCellRenderer();
		// The node is rendered as unselected, collapsed, non-leaf, row 0 and without focus, so the
		// text is the same whatever the node's current state. A renderer that returns a JLabel
		// (DefaultTreeCellRenderer does) is matched by its displayed text, others by toString();
		// both comparisons are exact and case-sensitive.
		final Component renderedComponent = renderer.getTreeCellRendererComponent(tree, node, false, false, false, 0, false);
		if (renderedComponent instanceof JLabel)
		{
			final String nodeName = ((JLabel) renderedComponent).getText();
			return nodeName.equals(path);
		}
		else
		{
			return node.toString().equals(path);
		}
	}
}
