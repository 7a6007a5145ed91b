/*
 * Static helpers for Swing JTree views. They capture and restore which nodes are expanded, address
 * nodes by slash-separated label paths, and auto-scroll near the viewport edge. They also search
 * upward for a node or user object of a given class, reduce a selection to its topmost nodes, and
 * select with scrolling. Expansion state is captured in three forms, each with its own restore
 * method: TreePath enumerations (same model only), row numbers (same row layout), or label paths.
 * Label paths are built by getXPath and resolved by getTreeNode, so they still work after the
 * model is rebuilt, as long as labels and sibling order stay the same.
 */
package com.velnonex.ibis.configuration.utils;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Stack;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TreeUtil {

	/** Saves the currently expanded paths in a {@link JTree}.
	 * 
	 * @param tree The {@link JTree} to save.
	 * @return An {@link Enumeration} of all saved paths or null, if nothing was saved.
	 */
	public static Enumeration<TreePath> saveExpandedPaths(JTree tree) {
		// The walk starts at the model root. Swing returns null when the root itself is not
		// expanded, so callers must treat null as nothing saved.
		TreePath root = new TreePath(tree.getModel().getRoot());
		return tree.getExpandedDescendants(root);
	}
	
	/** Expand a {@link JTree} with saved paths from {@link TreeUtil#saveExpandedPaths(JTree)}.
	 * This must be used with the same tree model as before, in which {@link TreeUtil#saveExpandedPaths(JTree)} was used.
	 * 
	 * @param tree The {@link JTree} to expand
	 * @param paths Saved paths, may be null.
	 * 
	 * @see TreeUtil#saveExpandedPaths(JTree)
	 */
	public static void expandPaths(JTree tree, Enumeration<TreePath> paths) {
		// A null enumeration means nothing was saved, and the tree is left as it is.
		if (paths != null) {
			while (paths.hasMoreElements()) {
				TreePath treePath = paths.nextElement();
				// expandPath also makes the path viewable, so the order in which the enumeration
				// yields paths does not matter.
				tree.expandPath(treePath);
			}
		}
	}
	
	/** Saves the rows of the currently expanded paths in the given {@link JTree}.
	 * 
	 * @param tree Tree to save.
	 * @return The sorted rows of all expanded paths.
	 */
	public static Integer[] saveExpandedRows(JTree tree) {
		Enumeration<TreePath> paths = null;
		// Without a model, the root lookup in saveExpandedPaths would throw, so a tree without a
		// model yields an empty array.
		if (tree.getModel() != null) {
			paths = TreeUtil.saveExpandedPaths(tree);
		}
		List<Integer> rows = new ArrayList<Integer>();
		if (paths != null) {
			while (paths.hasMoreElements()) {
				TreePath treePath = paths.nextElement();
				rows.add(tree.getRowForPath(treePath));
			}
		}
		Integer[] rowsArray = rows.toArray(new Integer[rows.size()]);
		// The rows are sorted ascending so that expandRows can replay them from the top. Expanding
		// a row only shifts the rows below it, so each saved number points at the same node again
		// when the model is unchanged. Example: saved rows [0, 2] expand the root first, which
		// shows its children at rows 1 and 2, and then the second child.
		Arrays.sort(rowsArray);
		return rowsArray;
	}
	
	/**
	 * Expand rows in JTree.
	 * 
	 * This works best, if the model has not changed.
	 * The rows must be saved using {@link TreeUtil#saveExpandedRows(JTree)}.
	 * 
	 * @param tree The tree to use.
	 * @param rows Rows to expand in the tree.
	 */
	public static void expandRows(JTree tree, Integer[] rows) {
		// Each row index is resolved against the layout left by the expansions before it, which is
		// why the input must be sorted ascending.
		for (Integer row : rows) {
			tree.expandRow(row);
		}
	}
	
	/** Save the currently expanded paths as XPaths.
	 * This method is good to use, if the tree is expanded again after
	 * a tree model change.
	 * 
	 * @param tree Tree to save.
	 * @return List of saved xpaths.
	 */
	public static List<String> saveExpandedXPaths(JTree tree) {
		Enumeration<TreePath> paths = TreeUtil.saveExpandedPaths(tree);
		ArrayList<String> xPaths = new ArrayList<String>();
		if (paths != null) {
			while (paths.hasMoreElements()) {
				TreePath tp = paths.nextElement();
				Object component = tp.getLastPathComponent();
				// Expanded path ends that are not TreeNode instances contribute no entry, because
				// getXPath walks TreeNode parents.
				if (component instanceof TreeNode) {
					TreeNode treeNode = (TreeNode) component;
					String path = TreeUtil.getXPath(treeNode);
					xPaths.add(path);
				}
			}
		}
		return xPaths;
	}
	
	/** Expand the given tree by using the list of xPaths.
	 * 
	 * @param tree Tree to expand.
	 * @param xPaths Saved XPaths to expand.
	 * 
	 * @see #saveExpandedXPaths(JTree)
	 */
	public static void expandXPaths(JTree tree, List<String> xPaths) {
		TreeModel model = tree.getModel();
		if (model != null) {
			Object root = model.getRoot();
			// Only models whose root is a DefaultMutableTreeNode are restored, because each found
			// node is turned into a full path with DefaultMutableTreeNode.getPath below.
			if (root != null && root instanceof DefaultMutableTreeNode) {
				DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) root;
				// XPaths that no longer resolve in the changed model are dropped by getTreeNodes,
				// so stale entries have no effect.
				List<TreeNode> treeNodes = getTreeNodes(rootNode, xPaths);
				for (TreeNode treeNode : treeNodes) {
					if (treeNode != null) {
						TreePath treePath = new TreePath(((DefaultMutableTreeNode) treeNode).getPath());
						tree.expandPath(treePath);
					}
				}
			}
		}
	}
	
	/** Returns the TreeNodes below the given rootNode that correspond to the given paths.
	 * 
	 * The paths need to be conforming to the pattern returned by {@link #getXPath(TreeNode)}.
	 * 
	 * @param rootNode Node to search below.
	 * @param paths Paths to search for.
	 * @return List of TreeNodes identified by the paths. Paths that identify no TreeNode are skipped.
	 * 
	 * @see #getTreeNode(TreeNode, String)
	 * @see #getXPath(TreeNode)
	 * @see #getXPaths(Collection)
	 */
	public static List<TreeNode> getTreeNodes(TreeNode rootNode, Collection<String> paths) {
		ArrayList<TreeNode> treeNodes = new ArrayList<TreeNode>();
		// Each path is resolved on its own from the root. The result keeps input order minus
		// misses, and duplicate paths give duplicate entries.
		for (String xPath : paths) {
			TreeNode treeNode = getTreeNode(rootNode, xPath);
			if (treeNode != null) {
				treeNodes.add(treeNode);
			}
		}
		return treeNodes;
	}
	
	/** Returns the child of the given rootNode that corresponds to the given path.
	 * 
	 * The paths need to be conforming to the pattern returned by {@link #getXPath(TreeNode)}.
	 * 
	 * @param rootNode Node to search below.
	 * @param path Path to seach for.
	 * @return The TreeNode identified by the path or null, if the path was invalid.
	 * 
	 * @see #getTreeNodes(TreeNode, Collection)
	 * @see #getXPath(TreeNode)
	 * @see #getXPaths(Collection)
	 */
	public static TreeNode getTreeNode(TreeNode rootNode, String path) {
		//If the root is an empty string, ignore it.
		TreeNode runner = null;
		boolean first = true;
		// getXPath leaves out a root with an empty label. Such a root, when it has children, is
		// therefore treated as already matched, and the first path segment is looked up among its
		// children.
		if (rootNode != null && rootNode.toString().length() == 0 && rootNode.getChildCount() > 0) {
			runner = rootNode;
			first = false;
		} else {
			runner = rootNode;
		}
		String name = null;
		// Index 0 is taken to be the leading '/', so scanning and the first segment start at index
		// 1.
		int lastPos = 1;
		// idxStart and idxEnd bound the digits between '[' and ']' of the current segment. The
		// value -1 means the segment has no suffix, so position stays 0.
		int idxStart = -1;
		int idxEnd = -1;
		int position = 0;
		int len = path.length();
		// The loop stops as soon as a segment fails to match (runner is null). A path shorter than
		// two characters never enters the loop, so the start node itself is returned.
		for (int pos = 1; pos < len && runner != null; pos++) {
			if (path.charAt(pos) == '[') {
				idxStart = pos+1;
			} else if (path.charAt(pos) == ']') {
				idxEnd = pos;
			}
			// A segment ends at the next '/' or at the last character. In the second case the last
			// character belongs to the name, hence the end index pos+1.
			if (path.charAt(pos) == '/' || pos+1 == len) {
				if (idxStart != -1) {
					// Example: for "/cfg/a[1]", the second segment has idxStart 7 and idxEnd 8,
					// which gives position 1 and name "a".
					position = Integer.parseInt(path.substring(idxStart, idxEnd));
					name = path.substring(lastPos, idxStart-1);
				} else {
					name = path.substring(lastPos, pos+1 == len ? pos+1 : pos);
				}
				if (first) {
					//Root is already selected.
					first = false;
					// The first segment must equal the root's label; otherwise the whole path
					// resolves to null.
					if (!runner.toString().equals(name)) {
						runner = null;
						break;
					}
				} else {
					//Search for node below runner.
					int encounteredPos = -1;
					TreeNode child = null;
					// Counts equally named children from the left and stops once the count reaches
					// position. Example: with children a, b, a and segment a[1], index 0 gives
					// count 0 and index 2 gives count 1, so child stays at index 2.
					for(int childIdx = 0; childIdx < runner.getChildCount() && encounteredPos < position; childIdx++) {
						child = runner.getChildAt(childIdx);
						if (child.toString().equals(name)) {
							encounteredPos++;
						}
					}
					// If the children ran out before the count reached position, child is just the
					// last child visited, so the result is null.
					runner = encounteredPos == position ? child : null;
				}
				//Reset for new path.
				idxEnd = -1;
				idxStart = -1;
				lastPos = pos+1;
				position=0;
			}
		}
		
		return runner;
	}
	
	/** Returns the xpaths of all treeNodes in a list.
	 * 
	 * The XPath is unique for each TreeNode in a tree.
	 * 
	 * @param treeNodes Treenodes to create XPaths for.
	 * @return List of XPaths in the same order, as the given TreeNodes.
	 * 
	 * @see #getXPath(TreeNode)
	 * @see #getTreeNodes(TreeNode, Collection)
	 * @see #getTreeNode(TreeNode, String)
	 */
	public static List<String> getXPaths(Collection<? extends TreeNode> treeNodes) {
		ArrayList<String> xPaths = new ArrayList<String>();
		for (TreeNode treeNode : treeNodes) {
			xPaths.add(TreeUtil.getXPath(treeNode));
		}
		return xPaths;
	}
	
	/** Get the XPath like path for the given tree node.
	 * 
	 * In addition to the name of each element, the position is added if another
	 * element with the same name exists in the same level.
	 * 
	 * @param treeNode Node to create the XPath for. This node must have a parent except, if its a root note.
	 * @return XPath for the treeNode.
	 * 
	 * @see #getXPaths(Collection)
	 * @see #getTreeNodes(TreeNode, Collection)
	 * @see #getTreeNode(TreeNode, String)
	 */
	public static String getXPath(TreeNode treeNode) {
		// Segments are pushed from the leaf upward and popped afterwards, so the string reads from
		// the root down.
		Stack<String> stack = new Stack<String>();
		TreeNode parent = treeNode.getParent();
		while (parent != null && parent.toString() != null) {
			int position = 0;
			// position counts the earlier siblings with the same label, stopping at the node
			// itself by identity. The result therefore depends on both labels and sibling order.
			for(int i = 0; i < parent.getChildCount(); i++) {
				TreeNode child = parent.getChildAt(i);
				if (child == treeNode) {
					break;
				}
				if (child.toString().equals(treeNode.toString())) {
					position++;
				}
			}
			String name = treeNode.toString();
			// Only later duplicates get a suffix, and getTreeNode reads a bare name as position 0.
			// Example: under root "cfg" with children a, b, a, the third child gives "/cfg/a[1]"
			// and the first gives "/cfg/a".
			if (position > 0) {
				name += "["+position+"]";
			}
			stack.add(name);
			treeNode = parent;
			parent = treeNode.getParent();
		}
		String xPath = "";
		String name = treeNode.toString();
		// Here treeNode is the root. An empty or null root label is left out, which matches the
		// skip in getTreeNode.
		if (name != null && name.length() > 0) {
			xPath += "/" + treeNode.toString();
		}
		while(!stack.empty()) {
			xPath += "/" + stack.pop();
		}
		return xPath;
	}

	/** Auromatically scrolls the given tree to the current cursor location
	 * depending on the outer location.
	 * 
	 * @param tree Tree to scroll.
	 * @param cursorLocation Current location of the cursor.
	 */
	public static void autoscroll(JTree tree, Point cursorLocation)	{

		// A 15-pixel band along each edge of the visible area triggers scrolling.
		Insets insets = new Insets(15, 15, 15, 15);
		Rectangle outer = tree.getVisibleRect();
		Rectangle inner = new Rectangle(outer.x + insets.left,
		outer.y + insets.top,
		outer.width - (insets.left + insets.right),
		outer.height - (insets.top + insets.bottom));
		// Scrolling only happens while the cursor is inside the edge band or outside the visible
		// area.
		if (!inner.contains(cursorLocation)) {

			// A 30x30 square centred on the cursor is scrolled into view, so the view moves just
			// far enough to show 15 px beyond the cursor. Example: the visible rect
			// (0,100,200,300) gives inner (15,115,170,270). A cursor at (50,105) lies outside it,
			// and the square (35,90,30,30) scrolls the view up by 10 px.
			Rectangle scrollRect = new Rectangle(
			cursorLocation.x - insets.left,
			cursorLocation.y - insets.top,
			insets.left + insets.right,
			insets.top + insets.bottom);
			tree.scrollRectToVisible(scrollRect);
		}
	}
	
	/** Returns the user object from the current node and the parent nodes until the root.
	 * 
	 * @param treeNode The start treenode, where the search is started.
	 * @param userObjectClass The class of the user object that is searched.
	 * @return The userobject, found in this hierachy or null if nothing was found.
	 */
	public static <T> T getUserObjectInPath(TreeNode treeNode, Class<T> userObjectClass) {
		TreeNode runner = treeNode;
		while (runner != null) {
			// Only DefaultMutableTreeNode carries a user object here. Other node types are passed
			// over, but their parents are still searched.
			if (runner instanceof DefaultMutableTreeNode) {
				DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) runner;
				// isAssignableFrom also accepts subclasses and implementations, and the match
				// nearest the start node wins.
				if (currentNode.getUserObject() != null && userObjectClass.isAssignableFrom(currentNode.getUserObject().getClass())) {
					return userObjectClass.cast(currentNode.getUserObject());
				}
			}
			runner = runner.getParent();
		}
		return null;
	}
	
	/** Returns the user object from the current node and the parent nodes until the root.
	 * 
	 * @param treepath The treepath, that will be iterated falling down from leaf to the root.
	 * @param userObjectClass The class of the user object that is searched.
	 * @return The userobject, found in this hierachy or null if nothing was found.
	 */
	public static <T> T getUserObjectInPath(TreePath treepath, Class<T> userObjectClass) {
		// Runs from the last component, the leaf, toward index 0, the root. Only the nodes held in
		// the path are inspected, not their parent links.
		for (int i = treepath.getPathCount()-1; i >= 0; i--) {
			Object nodeObj = treepath.getPathComponent(i);
			if (nodeObj instanceof DefaultMutableTreeNode) {
				DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) nodeObj;
				if (currentNode.getUserObject() != null && userObjectClass.isAssignableFrom(currentNode.getUserObject().getClass())) {
					return userObjectClass.cast(currentNode.getUserObject());
				}
			}
		}
		return null;
	}
	
	
	/** Returns the node from the current node and the parent nodes until the root.
	 * 
	 * @param treeNode The start treenode, where the search is started.
	 * @param nodeClass The class of the node that is searched.
	 * @return The node, found in this hierachy or null if nothing was found.
	 */
	public static <T> T getNodeInPath(TreeNode treeNode, Class<T> nodeClass) {
		TreeNode runner = treeNode;
		while (runner != null) {
			// The start node itself is checked first, so it is returned when it already matches.
			if (nodeClass.isAssignableFrom(runner.getClass())) {
				return nodeClass.cast(runner);
			}
			runner = runner.getParent();
		}
		return null;
	}
	
	/** Returns the node from the current node and the parent nodes until the root.
	 * 
	 * @param treepath The treepath, that will be iterated falling down from leaf to the root.
	 * @param nodeClass The class of the node that is searched.
	 * @return The node, found in this hierachy or null if nothing was found.
	 */
	public static <T> T getNodeInPath(TreePath treepath, Class<T> nodeClass) {
		for (int i = treepath.getPathCount()-1; i >= 0; i--) {
			Object nodeObj = treepath.getPathComponent(i);
			if (nodeClass.isAssignableFrom(nodeObj.getClass())) {
				return nodeClass.cast(nodeObj);
			}
		}
		return null;
	}
	
	/** This method is intended to remove all unnessecary pathes out of a given "treePathes"-list.
 	 * Remove all TreePathes from the given list, that are "child" TreePathes.
	 * @param treePathes The List of Treepathes, that should be normalized.
	 * @return The cleaned up list of TreePathes.
	 */
	public static List<TreePath> normalizeHierarchy(Collection<TreePath> treePathes) {
		// The collection is copied into a new array, so the nulling done by the array overload
		// never touches the caller's collection.
		return normalizeHierarchy(treePathes.toArray(new TreePath[0]));
	}
	
	/**
	 * Keeps only paths whose last node has no ancestor among the other paths' last nodes, in input
	 * order. Removed entries are set to null in the given array, so a caller's own array is
	 * changed. Every last component must be a DefaultMutableTreeNode, or the cast throws
	 * ClassCastException.
	 */
	public static List<TreePath> normalizeHierarchy(TreePath [] treePathes) {
		List<TreePath> list = new ArrayList<>();
		
		for (int currentIndex = 0; currentIndex < treePathes.length; currentIndex++) {	
			if (treePathes[currentIndex] != null) {
				DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)treePathes[currentIndex].getLastPathComponent();	
				for (int ancestorIndex = 0; ancestorIndex < treePathes.length; ancestorIndex++) {
					if (treePathes[ancestorIndex] != null) {
						DefaultMutableTreeNode possibleAncestor = (DefaultMutableTreeNode)treePathes[ancestorIndex].getLastPathComponent();
						// isNodeAncestor counts a node as its own ancestor, so this identity check
						// keeps a node from removing itself. Two entries with the same last node
						// are therefore both kept.
						if (possibleAncestor != treeNode) {
							if (treeNode.isNodeAncestor(possibleAncestor)) {
								// Removal order does not matter. The topmost node of any chain is
								// never removed, so every descendant still finds it as an
								// ancestor. Example: for A, A/B and A/B/C, only A survives.
								treePathes[currentIndex] = null;
							}
						}
					}
				}
			}
		}
		for (int currentIndex = 0; currentIndex < treePathes.length; currentIndex++) {
			if (treePathes[currentIndex] != null) {
				list.add(treePathes[currentIndex]);
			}
		}
		return list;
	}
	
	/** This method is intended to remove all unnessecary nodes out of a given "nodes"-list.
		 * Remove all nodes from the given list, that are "child" nodes of other nodes in the list.
		 * @param nodes The collection of nodes, that should be normalized.
		 * @return The cleaned up list of nodes.
		 */
		public static List<?extends DefaultMutableTreeNode> normalizeNodesHierarchy(Collection<?extends DefaultMutableTreeNode> nodes){
			return normalizeNodesHierarchy(nodes.toArray(new DefaultMutableTreeNode[0]));
		}
		
		/**
		 * Same pruning as normalizeHierarchy, applied to nodes directly. The given array is also
		 * nulled in place.
		 */
		public static List<DefaultMutableTreeNode> normalizeNodesHierarchy(DefaultMutableTreeNode [] nodes) {
			List<DefaultMutableTreeNode> list = new ArrayList<>();
			
			for (int currentIndex = 0; currentIndex < nodes.length; currentIndex++) {	
				if (nodes[currentIndex] != null) {
					DefaultMutableTreeNode treeNode = nodes[currentIndex];	
					for (int ancestorIndex = 0; ancestorIndex < nodes.length; ancestorIndex++) {
						if (nodes[ancestorIndex] != null) {
							DefaultMutableTreeNode possibleAncestor = nodes[ancestorIndex];
							if (possibleAncestor != treeNode) {
								if (treeNode.isNodeAncestor(possibleAncestor)) {
									nodes[currentIndex] = null;
								}
							}
						}
					}
				}
			}
			for (int currentIndex = 0; currentIndex < nodes.length; currentIndex++) {
				if (nodes[currentIndex] != null) {
					list.add(nodes[currentIndex]);
				}
			}
			return list;
		}
	
	/** selects the given {@link TreePath} and also scrolls this element visible.
	 * @param tree The {@link JTree} to scroll to the wanted element.
	 * @param path The path to scroll to.
	 */
	public static void selectAndScrollTo(JTree tree, TreePath path) {
		if (path == null) {
			return;
		}
		if (tree == null) {
			return;
		}
		// Replaces any existing selection. scrollPathToVisible also expands the path's ancestors
		// so that the node can be shown.
		tree.setSelectionPath(path);
		tree.scrollPathToVisible(path);
	}

	public static void selectAndScrollTo(JTree tree, TreePath[] paths) {
		if (paths == null || paths.length == 0) {
			return;
		}
		if (tree == null) {
			return;
		}
		tree.setSelectionPaths(paths);
		// Only the first path is scrolled to, so the other selected paths may stay off screen.
		tree.scrollPathToVisible(paths[0]);
	}

	public static void selectAndScrollTo(JTree tree, DefaultMutableTreeNode nodeToScrollTo) {
		TreeUtil.selectAndScrollTo(tree, TreeUtil.convertToTreePath(nodeToScrollTo));
	}

	private static TreePath convertToTreePath(DefaultMutableTreeNode node) {
		// getPath runs from the root down to the node, which yields a full path the tree can
		// select.
		return new TreePath(node.getPath());
	}

	public static void selectAndScrollTo(JTree tree, List<?extends DefaultMutableTreeNode> list) {
		// An empty list becomes an empty array, which the array overload ignores, leaving the
		// selection unchanged.
		TreeUtil.selectAndScrollTo(tree, TreeUtil.convertToTreePathArray(list));
	}

	private static TreePath[] convertToTreePathArray(List<?extends DefaultMutableTreeNode> list) {
		TreePath[] treePathes = new TreePath[list.size()];
		for (int i = 0; i < list.size(); i++) {
			treePathes[i] = TreeUtil.convertToTreePath(list.get(i));
		}
		return treePathes;
	}

	public static boolean containsLastChild(List<?extends DefaultMutableTreeNode> nodes) {
		// An empty list gives false, and null elements count as not last.
		for (DefaultMutableTreeNode node : nodes) {
			if (TreeUtil.isLastChild(node)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isLastChild(DefaultMutableTreeNode node) {
		if (node == null) {
			return false;
		}
		TreeNode parent = node.getParent();
		if (parent != null) {
			int cnt = parent.getChildCount();
			int idx = parent.getIndex(node);

			// A parent-less node, such as the root, is never reported as the last child.
			return idx == (cnt - 1);
		} else {
			return false;
		}
	}
	
	public static boolean containsFirstChild(List<?extends DefaultMutableTreeNode> nodes) {
		for (DefaultMutableTreeNode node : nodes) {
			if (TreeUtil.isFirstChild(node)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isFirstChild(DefaultMutableTreeNode node) {
		if (node == null) {
			return false;
		}
		TreeNode parent = node.getParent();
		if (parent != null) {
			int idx = parent.getIndex(node);

			return idx == 0;
		} else {
			return false;
		}
	}
	
	public static boolean isRootPath(JTree tree, TreePath movedNodePath) {
		if ((tree == null) || (movedNodePath == null)) {
			return false;
		}
		// When the root is hidden, row 0 holds its first visible child. A path therefore counts as
		// the root path only while the root is shown.
		return tree.isRootVisible() && tree.getRowForPath(movedNodePath) == 0;
	}
}
