package com.velnonex.ibis.configuration.ui.tree;

import com.velnonex.ibis.utils.IBISTracer;

import java.awt.datatransfer.DataFlavor;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * 
 * This class implements the basic model for an ibis tree.
 *
 *
 * @param <T> the custom DefaultMutableTreeNode implementation used in the model
 */
public abstract class AbstractBaseTreeModel<T extends DefaultMutableTreeNode>
        extends DefaultTreeModel implements I_TreeModel<T> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractBaseTreeModel.class);

    /** a DataFlavour to use for dnd (and cut/paste operations) */
    private DataFlavor fDataFlavour;

    /**
     * Constructs a TreeModel with the given root.
     *
     * @param rootNode rootNode for the tree.
     */
    public AbstractBaseTreeModel(T rootNode) {
        super(rootNode);
    }

    public AbstractBaseTreeModel(T root, boolean asksAllowsChildren) {
        super(root, asksAllowsChildren);
    }

    /**
     * @return Returns the rootNode.
     */
    @SuppressWarnings("unchecked")
    public T getRootNode() {
        // Unchecked cast. It returns null after removeAllTreeNodes until a new root is set.
        return (T)getRoot();
    }

    /**
     * Appends a new node to parentNode (will be appended to the root node if null)
     *
     * @param parentNode parent node
     * @param childNode child node
     */
    @Override
    public void appendNode(DefaultMutableTreeNode parentNode, T childNode) {
        DefaultMutableTreeNode parent = parentNode;
        if (parent == null) { // nothing selected
            parent = getRootNode();
        }
        // Appends as the last child. With a null parentNode a root must exist, because
        // getChildCount is called on it.
        appendNode(parent, childNode, parent.getChildCount());
    }

    /**
     * appends a new <code>childnode</code> (will be appended to the root node if null)
     * to <code>parentNode</code> at <code>childIndex</code>
     *
     * @param parentNode the parent of the childNode
     * @param childNode child node to be inserted
     * @param childIndex index at which the childNode is inserted
     */
    public void appendNode(DefaultMutableTreeNode parentNode, T childNode, int childIndex) {
        DefaultMutableTreeNode parent = parentNode;
        if (parent == null) { // nothing selected
            parent = getRootNode();
        }
        // insertNodeInto fires a nodes-inserted event. childIndex must lie in 0..childCount of the
        // parent.
        insertNodeInto(childNode, parent, childIndex);
    }

    /**
     * Appends the given nodes nodes to parentNode
     *
     * @param parentNode parent node
     * @param childNodes child nodes
     */
    @Override
    public void appendNodes(DefaultMutableTreeNode parentNode, List<T> childNodes) {
        // Each node goes to the end, so the list order is kept among the new children.
        for (T childNode : childNodes) {
            appendNode(parentNode, childNode);
        }
    }

    @Override
    public void deleteAllNodes() {
        // This changes the root directly, so no TreeModelEvent is fired. Views show the change
        // only after a reload or structure change.
        getRootNode().removeAllChildren();
    }

    /**
     * Removes the given node from its parent
     *
     * @param node the node to remove from its parent
     */
    @Override
    public void deleteNode(T node) {
        if(node == null) {
            return;
        }
        TreeNode parent = node.getParent();
        // Roots and detached nodes are ignored, because removeNodeFromParent needs a parent.
        if(parent != null) {
            removeNodeFromParent(node);
        }
    }

    /**
     * Delete nodes;
     *
     * @param nodes Node list of nodes to delete
     */
    @Override
    public void deleteNodes(List<T> nodes) {
        for (T node : nodes) {
            deleteNode(node);
        }
    }

    /**
     * @return The Data flavor for this tree
     */
    @Override
    public DataFlavor getDataFlavour() {
        // Built lazily and cached. If building fails the field stays null, null is returned, and
        // the next call tries again.
        if (fDataFlavour == null) {
            try {
                // The JVM-local object reference type is restricted to the node class, so
                // transfers carry references inside this VM only.
                fDataFlavour = new DataFlavor(
                        DataFlavor.javaJVMLocalObjectMimeType + ";class=" + getNodeClass().getName());
            } catch (ClassNotFoundException e) {
                // as from getDataFlavour we cannot throw anything
                Tracer.error("getDataFlavor()", e);
            }
        }
        return fDataFlavour;
    }

    /**
     * Returns the corresponding <code>Class</code>
     *
     * @return Class
     */
    protected abstract Class<T> getNodeClass();

    /**
     * For each treePath get the corresponding node.
     *
     * @param treePathes TreePath[]
     * @return The nodes of the corresponding tree pathes
     */
    @Override
    public List<T> getNodes(TreePath[] treePathes) {
        // Holds one entry per path, including nulls where getNode finds no node. With the base
        // getNode every entry is null.
        List<T> nodeList = new Vector<T>(treePathes.length);

        for (TreePath treePath : treePathes) {
            T node = getNode(treePath);
            nodeList.add(node);
        }
        return nodeList;
    }

    /**
     * Get the node contained in the last treePathComponent.
     * The base implementation always returns null.
     *
     * @param treePath TreePath
     * @return null
     */
    @Override
    public T getNode(TreePath treePath) {
        // Subclasses override this. getNodes depends on it.
        return null;
    }

    /**
     * @param selectedNodes selected accounting nodes
     * @param additionalData possible additional data
     * 
     * @return Transferable
     */
    @Override
    public BaseTreeNodeTransferable<T> getTransferable(List<T> selectedNodes, Object additionalData) {
        return new BaseTreeNodeTransferable<T>(this, selectedNodes, additionalData);
    }

    /**
     * Return true if the root node has no children.
     *
     * @return True if the node is empty
     */
    @Override
    public boolean isEmpty() {
        // The root is null after removeAllTreeNodes.
        if (getRootNode() == null) {
            return true;
        } else {
            return (getRootNode().getChildCount() == 0);
        }
    }

    /**
     * move node downwards among sibling nodes
     *
     * @param nodeToMoveDown node to move down.
     */
    @Override
    public void moveDown(T nodeToMoveDown) {
        if (nodeToMoveDown == null) {
            return;
        }
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) nodeToMoveDown.getParent();

        if (parent == null) {
            return;
        }
        // Example: node at index 1 of 3 gives 2. After removal 2 children remain, so inserting at
        // 2 puts it last, after its former next sibling. The last child gives 3 >= 3 and stays
        // put.
        int childIdx = parent.getIndex(nodeToMoveDown) + 1;

        if (childIdx >= parent.getChildCount()) {
            return;
        }
        // Removal must come first. The index was computed before removal, and it accounts for the
        // shift of later siblings.
        deleteNode(nodeToMoveDown);
        appendNode(parent, nodeToMoveDown, childIdx);
    }

    /**
     * moves the node one level down, appending it to its preceding sibling
     * @param nodeToMoveLevelDown node to move down.
     */
    @Override
    public void moveLevelDown(T nodeToMoveLevelDown) {
        if (nodeToMoveLevelDown == null) {
            return;
        }
        T parent = (T)nodeToMoveLevelDown.getParent();

        if (parent == null) {
            return;
        }
        // The preceding sibling becomes the new parent. A first child has none, so nothing
        // happens.
        int childIndex = parent.getIndex(nodeToMoveLevelDown) - 1;
        if (childIndex < 0) {
            return;
        }
        T newParent = (T)parent.getChildAt(childIndex);
        if (newParent != null) {
            deleteNode(nodeToMoveLevelDown);
            // The node becomes the last child of its former preceding sibling.
            appendNode(newParent, nodeToMoveLevelDown);
        }
    }

    /**
     * moves the node to the next higher level
     *
     * @param nodeToMoveLevelUp node to move up.
     */
    @Override
    public void moveLevelUp(T nodeToMoveLevelUp) {
        if (nodeToMoveLevelUp == null) {
            return;
        }
        T parent = (T)nodeToMoveLevelUp.getParent();

        if (parent == null) {
            return;
        }
        T parentParent = (T)parent.getParent();
        if (parentParent == null) {
            // Children of the root cannot move up.
            return;
        }
        // Removing the node does not change the parent's index in the grandparent, so the index
        // computed next is still valid.
        deleteNode(nodeToMoveLevelUp);
        // Example: parent at index 0 of 2 gives 1, so the node is inserted directly after its old
        // parent. If the parent is last, the node is appended at the end instead.
        int childIndex = parentParent.getIndex(parent) + 1;
        if (childIndex >= parentParent.getChildCount()) {
            appendNode(parentParent, nodeToMoveLevelUp);
        } else {
            appendNode(parentParent, nodeToMoveLevelUp, childIndex);
        }
    }

    /**
     * move node upwards among sibling nodes
     *
     * @param nodeToMoveUp node to move up.
     */
    @Override
    public void moveUp(T nodeToMoveUp) {
        if (nodeToMoveUp == null) {
            return;
        }
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) nodeToMoveUp.getParent();

        if (parent == null) {
            return;
        }
        // Example: index 2 gives 1. After removal, inserting at 1 puts it before its former
        // previous sibling.
        int childIdx = parent.getIndex(nodeToMoveUp) - 1;

        if (childIdx < 0) {
            return;
        }
        deleteNode(nodeToMoveUp);
        appendNode(parent, nodeToMoveUp, childIdx);
    }

    /**
     * 
     * removes all the accounting tree nodes and deletes the root node. In order to rebuild the model a new root node
     * has to be attached.
     * 
     */
    public void removeAllTreeNodes() {
        // Fires a structure change with no root. Until setRoot is called again, appendNode with a
        // null parent and deleteAllNodes have no root to use.
        setRoot(null);
    }
}
