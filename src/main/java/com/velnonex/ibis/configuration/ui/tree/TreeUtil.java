package com.velnonex.ibis.configuration.ui.tree;

import com.velnonex.ibis.configuration.ui.LazyTreeNode;
import com.velnonex.ibis.configuration.ui.PersistablePathEnabledTreeNode;
import com.velnonex.ibis.configuration.ui.TreeNodeProcessor;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * This class provides utility methods for accessing tree data. These methods can be used from tree objects, but also if they are
 * decoupled to provide nicer overviews in an object oriented way.
 */
public final class TreeUtil {

    /**
     * Only static members, so this class is never instantiated.
     */
    private TreeUtil() {
    }

    /**
     * This method removes tree paths from the model that are given by a list of objects.
     * 
     * @param tree the tree that has to be affected by the removal.
     * @param paths all tree paths that have to be deleted from the tree.
     */
    public static void deleteTreePaths(AbstractBaseTree<?> tree, TreePath[] paths) {
        if (tree == null) {
            return;
        }

        if (paths == null || paths.length == 0) {
            return;
        }

        for (TreePath path : paths) {
            deletePath(tree, path);
        }
    }

    /**
     * This method removes the node at the end of the given tree path from the model.
     * 
     * @param tree the tree that has to be affected by the removal.
     * @param path the tree path whose last node has to be deleted from the tree.
     */
    private static void deletePath(AbstractBaseTree<? extends DefaultMutableTreeNode> tree, TreePath path) {
        if (path == null) {
            return;
        }
        
        // The last path component must be a DefaultMutableTreeNode, otherwise the cast throws.
        DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) path.getLastPathComponent();
        deleteTreeNode(tree, currentNode);
    }

    /**
     * This method removes tree nodes from the model that are given in a list of tree nodes.
     * 
     * @param tree the tree that has to be affected by the removal.
     * @param nodes all tree nodes that have to be deleted from the tree.
     */
    public static void deleteTreeNodes(AbstractBaseTree<? extends DefaultMutableTreeNode> tree,
            List<? extends DefaultMutableTreeNode> nodes) {
        if (tree == null) {
            return;
        }

        if (nodes == null || nodes.isEmpty()) {
            return;
        }

        for (DefaultMutableTreeNode node : nodes) {
            deleteTreeNode(tree, node);
        }
    }

    /**
     * This method removes a tree node from the model, if the node has a parent.
     * 
     * @param tree the tree that has to be affected by the removal.
     * @param node the tree node that has to be deleted from the tree.
     */
    public static void deleteTreeNode(AbstractBaseTree<? extends DefaultMutableTreeNode> tree,
            DefaultMutableTreeNode node) {
        if (tree == null) {
            return;
        }

        if (node == null) {
            return;
        }

        // Nodes without a parent, such as the root, are skipped and not removed. Only attached
        // nodes reach the model call.
        DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) node.getParent();
        if (parentNode != null) {
            // Removal goes through the tree's model and not through the node itself, so the model
            // can report the change.
            tree.getTreeModel().removeNodeFromParent(node);
        }
    }

    /**
     * This method checks if all nodes from a list of nodes have the same parent.
     * 
     * @param nodes all nodes that have to be checked by the method.
     * @return true, if all nodes are children of the same parent.
     */
    public static boolean havingSameParent(List<? extends DefaultMutableTreeNode> nodes) {
        // Throws on a null list. An empty list counts as not sharing a parent.
        if (nodes.isEmpty()) {
            return false;
        }
        
        DefaultMutableTreeNode node = nodes.get(0);
        if (node == null) {
            return false;
        }
        
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
        // A root node has no parent, so a list whose first node is the root never shares a parent.
        if (parent == null) {
            return false;
        }
        
        if (nodes.size() == 1) {
            return true;
        }
        
        for (int i = 1; i < nodes.size(); i++) {
            node = nodes.get(i);
            if (node == null) {
                return false;
            }
            // Every later node is checked against the first node's parent. Any null entry makes
            // the result false.
            if (!parent.isNodeChild(node)) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * This method checks if the given nodes contain the very first child of the parent of the first node.
     * 
     * @param nodes all nodes that have to be checked by the method.
     * @return true, if one of the nodes is the first child of the parent of the first node.
     */
    public static boolean containsFirstChild(List<? extends DefaultMutableTreeNode> nodes) {
        // The list must be non-empty and its first node must have a parent, because the parent is
        // taken from the first node only.
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) nodes.get(0).getParent();
        for (DefaultMutableTreeNode node : nodes) {
            // getIndex gives -1 for nodes that are not children of that parent, so such nodes
            // never count as the first child.
            int idx = parent.getIndex(node);
            if (idx == 0){
                return true;
            }
        }
        
        return false;
    }

    /**
     * This method checks if the first of the given nodes has a previous sibling.
     * 
     * @param nodes the nodes to be checked.
     * @return true, if the first node is not the first child of its parent.
     */
    public static boolean hasPreviousSibling(List<? extends DefaultMutableTreeNode> nodes) {
        DefaultMutableTreeNode node = nodes.get(0);
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node.getParent();
        // An index of 0 becomes -1 here. That means the first node is its parent's first child and
        // has no previous sibling. The first node must have a parent.
        int idx = parent.getIndex(node) - 1;
        if (idx < 0) {
            return false;
        }

        DefaultMutableTreeNode previousSibling = (DefaultMutableTreeNode) parent.getChildAt(idx);
        return previousSibling != null;
    }

    /**
     * This method checks if one of the given tree nodes is the direct or indirect parent of all other nodes.
     * 
     * @param nodes all tree nodes to be checked.
     * @return true, if only one of the given nodes contains all other given nodes.
     */
    public static boolean containsParentOfOtherNodes(List<? extends DefaultMutableTreeNode> nodes) {
        // Siblings under one parent never count as containing each other. An empty list also
        // returns false from havingSameParent, so nodes.get(0) below needs a non-empty list.
        if (havingSameParent(nodes)) {
            return false;
        }

        // If here, at least one node has another parent as its siblings.

        // select the very first node as the possible parent.
        DefaultMutableTreeNode parent = nodes.get(0);
        // Paths are joined with "/" and compared by whole path levels. Example: first node "Root/A",
        // then "Root/A/B" lies under "Root/A" and is accepted, giving true. A later "Root/X" or
        // "Root/AB" is neither above nor below it, giving false.
        String path = StringUtil.implode("/", convertToTreePath(parent));
        for (int i = 1; i < nodes.size(); i++) {
            DefaultMutableTreeNode node = nodes.get(i);
            String nodePath = StringUtil.implode("/", convertToTreePath(node));
            if (nodePath.equals(path) || nodePath.startsWith(path + "/")) {
                continue;
            }
            // A node higher up than the current candidate becomes the new candidate. Example: path
            // "Root/A" followed by node "Root" narrows path to "Root".
            if (path.startsWith(nodePath + "/")) {
                path = nodePath;
                continue;
            }
            
            if (!path.equals(nodePath)) {
                return false;
            }
        }

        return true;
    }

    /**
     * This method checks if the given parent node is a parent of all given child nodes.
     * 
     * @param parentNode the possible parent node. If null, false is given back.
     * @param childNodes all possible children of the parent. If null or empty, false is given back.
     * @return true, if all given childNodes are an immediate child of the the parent.
     */
    public static boolean isParentOfNodes(DefaultMutableTreeNode parentNode, List<? extends DefaultMutableTreeNode> childNodes) {
        if (parentNode == null || childNodes == null || childNodes.isEmpty()) {
            return false;
        }

        for (DefaultMutableTreeNode childNode : childNodes) {
            if (!parentNode.isNodeChild(childNode)) {
                return false;
            }
        }

        return true;
    }

    /**
     * This method checks if one of the given tree nodes is the direct or indirect parent of all other nodes and returns the parent in
     * this case. If no parent could be found, this answers with NULL. TODO: Currently the node is searched by its name within the tree
     * model. Find a stronger method for searching the parent node!
     * 
     * @param tree the tree the nodes are contained.
     * @param nodes the nodes to search the parent node for.
     * @return the parent node or null.
     */
    public static DefaultMutableTreeNode getParentOfOtherNodes(AbstractBaseTree<? extends DefaultMutableTreeNode> tree,
            List<? extends DefaultMutableTreeNode> nodes) {
        // First check the nodes for a shared parent / grandparent.
        if (havingSameParent(nodes)) {
            return null;
        }

        // Take the very first node as the possible parent.
        DefaultMutableTreeNode parent = nodes.get(0);
        // The array form is kept because the returned node is looked up by these names and not by
        // the node object itself.
        String[] parentPath = convertToTreePath(parent);
        String path = StringUtil.implode("/", parentPath);
        for (int i = 1; i < nodes.size(); i++) {
            DefaultMutableTreeNode node = nodes.get(i);
            String nodePath = StringUtil.implode("/", convertToTreePath(node));
            if (nodePath.equals(path) || nodePath.startsWith(path + "/")) {
                continue;
            }
            if (path.startsWith(nodePath + "/")) {
                path = nodePath;
                parentPath = convertToTreePath(node);
                continue;
            }
            
            if (!path.equals(nodePath)) {
                return null;
            }
        }

        // The lookup is by name, so it returns the first node in depth-first order whose path has
        // the same names.
        return (DefaultMutableTreeNode) TreeUtil.findTreeNodeByNames(tree, parentPath);
    }

    /**
     * This method delivers the tree path for the given tree node. This is a description of the current level. If the tree node contains
     * a persistable path, this path is used. Otherwise, the string value is used.
     * 
     * @param treeNode the tree node to be transformed into an artificial tree path. Can be null.
     * @return an array of strings, describing the tree path to this level.
     */
    public static String[] convertToTreePath(DefaultMutableTreeNode treeNode) {
        return convert(getTreePath(treeNode));
    }

    /**
     * This method converts a tree path into an array of strings.
     * 
     * @param treePath the tree path to be converted.
     * @return an array of Strings, the tree path consists of, or null, if no tree path was given.
     */
    public static String[] convert(TreePath treePath) {
        if (treePath != null) {
            int maxCounter = treePath.getPathCount();
            String[] path = new String[maxCounter];

            for (int counter = 0; counter < maxCounter; counter++) {
                Object pathComponent = treePath.getPathComponent(counter);
                
                // Each level uses the same naming rule as the name search. Example: root "Config"
                // with child "Adapters" gives {"Config", "Adapters"}.
                if (pathComponent instanceof PersistablePathEnabledTreeNode) {
                    path[counter] = ((PersistablePathEnabledTreeNode) pathComponent).getPersistablePathValue();
                } else {
                    path[counter] = pathComponent.toString();
                }
            }

            return path;
        } else {
            return null;
        }
    }

    /**
     * This method calculates the persistable path for this node. This is an internal method for the tree node to simplify its access
     * for the outer world. The persistable path is the "by name tree path" to this node.
     * 
     * @param treeNode the tree node to calculate the persistable tree path of. Can be null.
     * @return the tree path or null, if no tree node was given.
     */
    public static String getPersistablePath(DefaultMutableTreeNode treeNode) {
        if (treeNode != null) {
            TreePath treePath = getTreePath(treeNode);
            String[] treePathArray = convert(treePath);
            // Example: {"Config", "Adapters"} becomes "Config@@@Adapters". A name that itself
            // contains "@@@" would split into extra levels when read back.
            return StringUtil.implode("@@@", treePathArray);
        }
        return null;
    }

    /**
     * This method transforms the persistable path of a tree node into a string array. The persistable path is a collection of strings
     * separated by "@@@". Each String inside a persistable value can be an arbitrary string after an objects
     * toString() method. Since this tree was created from objects, each node has to be found by name to be able to combine all objects
     * associated with the nodes of a given path. The same is true, if a TreePath will be converted into an array of Strings, to have
     * objects associated to a TreePath - or cell as well.
     * 
     * @param persistableValue the tree path to a node. This can be null. The returned array is then null as well.
     * @return the array of strings, describing the tree path to the node. This is an array of names fitting to the so called ByName()
     *         paths.
     */
    public static String[] getPersistablePath(String persistableValue) {

        if (StringUtil.isSet(persistableValue)) {
            // This reverses getPersistablePath(DefaultMutableTreeNode). Only values accepted by
            // StringUtil.isSet are split; anything else returns null.
            List<String> treePathList = StringUtil.explode("@@@", persistableValue);
            return StringUtil.convertStringArray(treePathList);
        }
        return null;
    }

    /**
     * This static method calculates the tree path down to a node.
     * 
     * @param treeNode the node (of any level) to calculate the path of. Can be null. This method returns null in this case.
     * @return NULL or the tree path down to this node.
     */
    public static TreePath getTreePath(DefaultMutableTreeNode treeNode) {
        if (treeNode != null) {
            // getPath runs from the root down to this node, so index 0 of every converted path is
            // the root.
            TreeNode[] treeNodeArray = treeNode.getPath();
            return new TreePath(treeNodeArray);
        }
        return null;
    }

    /**
     * This method looks for a node inside the given tree model that has the same path as the given tree path. The search is done
     * case-sensitively.
     * 
     * @param treePathArray an array of Strings indicating each nodes by name in each level. The comparison is done case-sensitively.
     * @return the node at the given path or null, if no tree path is related to this node.
     */
    public static TreeNode findTreeNodeByNames(JTree tree, String[] treePathArray) {
        if (tree != null && treePathArray != null) {
            TreePath treePath = findTreePathByNames(tree, treePathArray);
            if (treePath != null) {
                return (TreeNode) treePath.getLastPathComponent();
            }
        }
        return null;
    }

    /**
     * This method looks for a tree path inside the given tree model that has the same path as the given tree path. The search is
     * performed by name. The search is done case-sensitively.
     * 
     * @param names an array of Strings indicating each nodes by name in each level. The comparison is done case-sensitively.
     * @return the tree path or null, if no tree node is on this path.
     */
    public static TreePath findTreePathByNames(JTree tree, String[] names) {
        TreeNode root = (TreeNode) tree.getModel().getRoot();
        // The search starts at the model's root with name comparison turned on. Passing null for
        // names throws, while findTreeNodeByNames checks for null before calling here.
        return findTreePathByNames(tree, new TreePath(root), names, 0, true);
    }

    /**
     * This method looks for a node inside the given tree model that has the same path as the given tree path. The comparison is
     * changeable. With byName set to true, the comparison is done by name (inside the PersistablePathEnabledTreeNode interface of the
     * tree node). If byName is set to false, the objects are compared directly.
     * 
     * @param tree the tree to find the node in. This is needed for loading children in lazy trees.
     * @param parent the path to the current node, assumed to be the parent of all objects.
     * @param objects an array of objects defining the tree hierarchy leading to a node.
     * @param depth the level this method was started at.
     * @param byName true = compare by name. false = compare directly.
     * @return the tree path to the node at the given path or null, if no such node exists.
     */
    private static TreePath findTreePathByNames(JTree tree, TreePath parent, Object[] objects, int depth, final boolean byName) {
        // Matches one level per call. The root is compared against names[0], so the array must
        // start with the root's name. Each deeper level compares a child against names[depth + 1].
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        Object object = node;

        // Names are built the same way as in convert(): the persistable path value if there is
        // one, otherwise toString(). This keeps paths made by convert() or getPersistablePath()
        // findable here.
        if (byName) {
            String name;
            if (object instanceof PersistablePathEnabledTreeNode) {
                name = ((PersistablePathEnabledTreeNode)object).getPersistablePathValue();
            } else {
                name = object.toString();
            }
            // A null persistable value is compared as an empty string, so equals() below always
            // has a non-null receiver.
            object = (name == null ? "" : name);
        }

        if (object.equals(objects[depth])) {
            // The last name has matched, so the current path is the result. Any children of that
            // node are not searched.
            if (depth == objects.length - 1) {
                return parent;
            } else {
                // Lazy nodes fill their children only on request. Without this call an unexpanded
                // branch would look empty and the search would miss it.
                if (node instanceof LazyTreeNode) {
                    ((LazyTreeNode) node).loadChildren(tree);
                }

                // If this tree node contains children, try to find the path inside the
                // children.
                if (node.getChildCount() >= 0) {
                    Enumeration<TreeNode> e = (Enumeration<TreeNode>) node.children();
                    while (e.hasMoreElements()) {
                        TreeNode child = e.nextElement();
                        TreePath path = parent.pathByAddingChild(child);
                        // Depth-first, first match wins. If two siblings have the same name, only
                        // the earlier one's subtree is searched first, and its result is returned
                        // when found.
                        TreePath result = findTreePathByNames(tree, path, objects, depth + 1, byName);
                        // Found a match
                        if (result != null) {
                            return result;
                        }
                    }
                }
            }
        }

        // No match at this branch
        return null;
    }

    /**
     * This method checks if the given tree path is the path to the root element.
     * 
     * @param tree the tree. If null, false is given back.
     * @param path the tree path to check. If null, false is given back.
     * @return true, if the given path is the path to the root element. If root elements are invisible, this always gives back false.
     */
    public static boolean isRootPath(JTree tree, TreePath path) {
        if (tree == null || path == null) {
            return false;
        }
        
        // If root is invisible, this path can not be a root path.
        if (!tree.isRootVisible()) {
            return false;
        }

        // Row 0 is the root only while the root is shown. With a hidden root, row 0 is its first
        // child, which is why the earlier check returns false.
        return tree.getRowForPath(path) == 0;
    }

    /**
     * This method extracts a node of a given type in the path of the given node
     *
     * @param node the node to start the search with
     * @param nodeClass the class of the wanted node
     * @return a instance of the wanted node or null if no node in path matches the class
     */
    public static <T> T getNodeInPath(TreeNode node, Class<T> nodeClass) {
        TreeNode currentNode = node;
        while (currentNode != null) {
            // The start node itself is tested first, then each ancestor upward, so the nearest
            // match wins. Subclasses of nodeClass also match.
            if (nodeClass.isAssignableFrom(currentNode.getClass())) {
                return nodeClass.cast(currentNode);
            }
            currentNode = currentNode.getParent();
        }

        return null;
    }

    /**
     * This method extracts a node of a given type in the given path
     * @param path the path to search in
     * @param nodeClass the class of the wanted node
     * @return a instance of the wanted node or null if no node in path matches the class
     */
    public static <T> T getNodeInPath(TreePath path, Class<T> nodeClass) {
        // The path is walked from its last component back to the root, so the deepest matching
        // component is returned.
        for (int i = path.getPathCount() - 1; i >= 0; i--) {
            Object nodeObj = path.getPathComponent(i);
            if (nodeClass.isAssignableFrom(nodeObj.getClass())) {
                return nodeClass.cast(nodeObj);
            }
        }

        return null;
    }

    /**
     * Gets the node with the given name.
     * 
     * @param tree The tree from which the node has to be fetched.
     * @param nameToFind The name of the node to be found.
     * @return The found node or null.
     */
    public static DefaultMutableTreeNode getNode(final JTree tree, final String nameToFind) {
        // The root is passed as the start node with checkParentNode set to true, so the root
        // itself can be returned.
        return getNode(tree, (DefaultMutableTreeNode) tree.getModel().getRoot(), nameToFind, true);
    }

    /**
     * Searches for a node with the given name below the given start node. If no start node is defined, the root node is the start
     * node. The searching algorithm is a breadth first search.
     * 
     * @param tree The tree from which the node has to be fetched.
     * @param parentNode The start node to start searching from.
     * @param nameToFind The name of the node to be found.
     * @param checkParentNode The parent node shall be checked for equality with the search criteria as well. This is suitable, if all
     *            child nodes shall be found that have the same name as their parent node.
     * @return The found node or null.
     */
    public static DefaultMutableTreeNode getNode(JTree tree, DefaultMutableTreeNode parentNode, final String nameToFind,
            boolean checkParentNode) {
        if (tree != null) {
            DefaultMutableTreeNode rootNode = parentNode;
            // With no start node, the root is used. In that case the equals check below never
            // matches, because parentNode stays null, so the root is always tested.
            if (rootNode == null) {
                rootNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
            }

            if (rootNode != null) {
                TreeNodeProcessor<DefaultMutableTreeNode> processor =
                        new TreeNodeProcessor<DefaultMutableTreeNode>() {

                            @Override
                            public boolean accepts(DefaultMutableTreeNode treeNode) {
                                Object userObject = treeNode.getUserObject();
                                // A node matches if either its user object's toString() or the
                                // node's own toString() equals the name exactly, with case
                                // counted.
                                if (userObject != null && userObject.toString().equals(nameToFind)) {
                                    return true;
                                }
                                if (treeNode.toString().equals(nameToFind)) {
                                    return true;
                                }
                                return false;
                            }
                        };

                // Breadth-first order means the match closest to the start node is returned. Among
                // nodes at the same depth, the first in child order wins.
                Enumeration<TreeNode> enumeration = rootNode.breadthFirstEnumeration();
                while (enumeration.hasMoreElements()) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();

                    // This is the parent node and the parent node shall be checked as well.
                    if (node.equals(parentNode)) {
                        // The start node is skipped unless checkParentNode is set. Its descendants
                        // are always tested.
                        if (checkParentNode) {
                            if (processor.accepts(node)) {
                                return node;
                            }
                        }
                    } else {
                        if (processor.accepts(node)) {
                            return node;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Gets the node with the help of a node processor, identifying the needed node.
     * 
     * @param tree The tree from which the node has to be fetched.
     * @param finder The node processor used to find the node.
     * @return The found node or null.
     */
    public static DefaultMutableTreeNode getNode(JTree tree,
            TreeNodeProcessor<? extends DefaultMutableTreeNode> finder) {
        return getNode(tree, null, finder);
    }

    /**
     * Gets the node with the help of a node processor, identifying the needed node.
     * 
     * @param tree The tree from which the node has to be fetched.
     * @param fromNode The start node from where to start the search.
     * @param finder The node processor used to find the node.
     * @return The found node or null.
     */
    public static DefaultMutableTreeNode getNode(JTree tree, DefaultMutableTreeNode fromNode, TreeNodeProcessor finder) {
        if (tree != null && finder != null) {
            DefaultMutableTreeNode rootNode = fromNode;
            if (rootNode == null) {
                rootNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
            }
            
            if (rootNode != null) {
                Enumeration<TreeNode> enumeration = rootNode.breadthFirstEnumeration();
                while (enumeration.hasMoreElements()) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
                    if (finder.accepts(node)) {
                        return node;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Gets multiple nodes with the given names.
     * 
     * @param tree The tree from which all nodes shall be fetched.
     * @param namesToFind The names of all nodes to fetch.
     * @return The found nodes. The order is the same as the list.
     */
    public static List<DefaultMutableTreeNode> getNodes(final JTree tree, final List<String> namesToFind) {
        // The empty result is the immutable Collections.emptyList(), so callers cannot add to it.
        if (namesToFind == null || namesToFind.isEmpty()) {
            return Collections.emptyList();
        }

        List<DefaultMutableTreeNode> result = new ArrayList<DefaultMutableTreeNode>(namesToFind.size());
        for (String nameToFind : namesToFind) {
            // Names that are not found add null. The result therefore always has the same size and
            // order as namesToFind.
            result.add(getNode(tree, nameToFind));
        }

        return result;
    }

    /**
     * Gets multiple nodes with the help of a node processor.
     * 
     * @param tree The tree from which all nodes shall be fetched.
     * @param finder The node processor used to determine all nodes.
     * @return The found nodes.
     */
    public static List<DefaultMutableTreeNode> getNodes(
            JTree tree, TreeNodeProcessor<? extends DefaultMutableTreeNode> finder) {
        return getNodes(tree, null, finder);
    }

    /**
     * Gets multiple nodes with the help of a node processor.
     * 
     * @param tree The tree from which all nodes shall be fetched.
     * @param fromNode The node from which to start the search. This node is included into the search, therefore it can be a result as
     *            well.
     * @param finder The node processor used to determine all nodes.
     * @return The found nodes.
     */
    public static List<DefaultMutableTreeNode> getNodes(JTree tree, DefaultMutableTreeNode fromNode, TreeNodeProcessor finder) {
        if (tree != null && finder != null) {
            DefaultMutableTreeNode rootNode = fromNode;
            if (rootNode == null) {
                rootNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
            }

            if (rootNode != null) {
                List<DefaultMutableTreeNode> result = new ArrayList<DefaultMutableTreeNode>();
                // The start node is included, and the results follow breadth-first order.
                Enumeration<TreeNode> enumeration = rootNode.breadthFirstEnumeration();
                while (enumeration.hasMoreElements()) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
                    if (!result.contains(node)) {
                        if (finder.accepts(node)) {
                            result.add(node);
                        }
                    }
                }
                return result;
            }
        }

        return Collections.emptyList();
    }

    /**
     * This method returns the immediate children of the given node.
     * 
     * @param parentNode the parent to start the action with. Can be null. The answer is then an empty list.
     * @return a list of immediate children.
     */
    public static <T extends DefaultMutableTreeNode> List<T> getChildNodes(DefaultMutableTreeNode parentNode) {
        if (parentNode != null) {
            List<T> children = new ArrayList<T>(parentNode.getChildCount());
            for (int i = 0; i < parentNode.getChildCount(); i++) {
                // The cast is unchecked. A child of another type fails only when the caller uses
                // it as T.
                @SuppressWarnings("unchecked")
                T child = (T) parentNode.getChildAt(i);
                children.add(child);
            }

            return children;
        }

        // The list is immutable when parentNode is null.
        return Collections.emptyList();
    }

    /**
     * This method returns the next node after this one in the tree.
     * The order is first child, next sibling, next sibling of an ancestor.
     *
     * @param treeNode the node to calculate the next one.
     * @return the node after this one in the tree or null.
     */
    public static DefaultMutableTreeNode getNextNode(DefaultMutableTreeNode treeNode) {
        if (treeNode != null) {
            // This gives pre-order traversal: descend first, and otherwise move to the next
            // sibling of this node or of its nearest ancestor that has one.
            DefaultMutableTreeNode firstChildNode = getFirstChildNode(treeNode);
            if (firstChildNode != null) {
                return firstChildNode;
            }

            // Returns null when the node is the last one in pre-order, meaning no node on the path
            // to the root has a later sibling.
            return getFollowingNode(treeNode);
        }

        return null;
    }

    /**
     * This method returns the previous node before this one in the tree.
     * The order is the last descendant of the previous sibling, then the parent.
     *
     * @param treeNode the node to calculate the previous one.
     * @return the node before this one in the tree or null.
     */
    public static DefaultMutableTreeNode getPreviousNode(DefaultMutableTreeNode treeNode) {
        if (treeNode != null) {
            // This reverses getNextNode. The previous node is the deepest last descendant of the
            // previous sibling. Without a previous sibling, it is the parent, which is null at the
            // root.
            DefaultMutableTreeNode child = getNodeBefore(treeNode);

            if (child == null) {
                return (DefaultMutableTreeNode) treeNode.getParent();
            }

            DefaultMutableTreeNode subChild = getLastChildNode(child);
            if (subChild == null) {
                return child;
            }

            return subChild;
        }

        return null;
    }

    /**
     * This method returns the node(!) in the same level as the given node, but with the lower index. If the given node is the lowest
     * child of its level already, this method returns null.
     *
     * @param treeNode the node to get the preceding node of.
     * @return the preceding node or null.
     */
    public static DefaultMutableTreeNode getNodeBefore(DefaultMutableTreeNode treeNode) {
        if (treeNode != null) {
            DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) treeNode.getParent();
            if (parentNode != null) {
                return (DefaultMutableTreeNode) parentNode.getChildBefore(treeNode);
            }
        }

        return null;
    }

    /**
     * This method finds the node that is most "far on the right", with the highest indent level.
     *
     * @param treeNode the node to get the last child node for.
     * @return the highest sub level of the given node or null.
     */
    public static DefaultMutableTreeNode getLastChildNode(DefaultMutableTreeNode treeNode) {
        if (treeNode != null) {
            // Follows the last child down level by level. Recursion depth equals the depth of the
            // subtree.
            if (treeNode.getChildCount() > 0) {
                DefaultMutableTreeNode lastChildNode = getLastChildNode(
                                (DefaultMutableTreeNode) treeNode.getLastChild());
                if (lastChildNode != null) {
                    return lastChildNode;
                }
            }
            // A leaf is its own last descendant, so the result is null only for a null argument.
            return treeNode;
        }

        return null;
    }

    /**
     * This method returns that node that is the direct successor on the next lower level.
     *
     * @param treeNode the node to calculate the following node for.
     * @return the new level node instance or null.
     */
    public static DefaultMutableTreeNode getFirstChildNode(DefaultMutableTreeNode treeNode) {
        if (treeNode != null && treeNode.getChildCount() > 0) {
            return (DefaultMutableTreeNode) treeNode.getFirstChild();
        }

        return null;
    }

    /**
     * This method returns the sibling node or node of the sibling parents,
     * iterating recursively upwards in the tree.
     *
     * @param treeNode the node to calculate the following node for.
     * @return the new level node instance or null.
     */
    public static DefaultMutableTreeNode getFollowingNode(DefaultMutableTreeNode treeNode) {
        if (treeNode != null) {
            DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) treeNode.getParent();
            if (parentNode != null) {
                // getChildAfter gives null for the last child. In that case the search continues
                // one level up.
                DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) parentNode.getChildAfter(treeNode);
                if (childNode != null) {
                    return childNode;
                }

                // Climbs until some ancestor has a later sibling. It stops at the root, because
                // the root has no parent.
                return getFollowingNode(parentNode);
            }
        }

        return null;
    }

    /**
     * This method returns the left sibling node of the given node.
     *
     * @param treeNode the reference node for the search.
     * @return the sibling node or null.
     */
    public static DefaultMutableTreeNode getPrecedingNode(DefaultMutableTreeNode treeNode) {
        if (treeNode != null) {
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) treeNode.getParent();
            if (parent != null) {
                // Gives the same result as getNodeBefore: null for the first child and for a node
                // without a parent.
                return (DefaultMutableTreeNode) parent.getChildBefore(treeNode);
            }
        }

        return null;
    }

}
