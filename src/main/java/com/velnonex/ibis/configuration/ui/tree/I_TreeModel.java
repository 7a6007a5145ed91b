package com.velnonex.ibis.configuration.ui.tree;

import java.awt.datatransfer.DataFlavor;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * 
 * This interface provides basic methods which any ibis tree model should implement
 *
 *
 * @param <T> the custom DefaultMutableTreeNode implementation used in the model
 */
public interface I_TreeModel<T> extends TreeModel {

    /**
     * Appends the given nodes nodes to parentNode
     *
     * @param parentNode parent node
     * @param childNodes child nodes
     */
    void appendNodes(DefaultMutableTreeNode parentNode, List<T> childNodes);

    /**
     * Appends a new node to parentNode (will be appended to the root node if null)
     *
     * @param parentNode parent node
     * @param childNode child node
     */
    void appendNode(DefaultMutableTreeNode parentNode, T childNode);

    /**
     * Removes the nodes below the root. In AbstractBaseTreeModel the root itself stays.
     */
    void deleteAllNodes();

    /**
     * Delete nodes;
     *
     * @param nodes Node list of nodes to delete
     */
    void deleteNodes(List<T> nodes);

    /**
     * Removes the given node from its parent
     *
     * @param node the node to remove from its parent
     */
    void deleteNode(T node);

    /**
     * The flavor used for drag and drop and cut/paste of this model's nodes. It may be null when
     * it cannot be built.
     */
    DataFlavor getDataFlavour();

    /**
     * For each treePath get the corresponding node.
     *
     * @param treePathes TreePath[]
     * @return The nodes of the corresponding tree pathes
     */
    List<T> getNodes(TreePath[] treePathes);

    /**
     * Get the accounting node contained in the last treePathComponent
     *
     * @param treePath TreePath
     * @return The last PathComponent or null if treePath is null or
     *         does not contain a accounting node
     */
    T getNode(TreePath treePath);

    /**
     * @param selectedNodes selected accounting nodes
     * @param additionalData possible additional data
     *
     * @return Transferable
     */
    BaseTreeNodeTransferable<T> getTransferable(List<T> selectedNodes, Object additionalData);

    /**
     * Return true if the root node has no children.
     *
     * @return True if the node is empty
     */
    boolean isEmpty();

    /**
     * move node downwards among sibling nodes
     *
     * @param nodeToMoveDown node to move down.
     */
    void moveDown(T nodeToMoveDown);

    /**
     * move node upwards among sibling nodes
     *
     * @param nodeToMoveUp node to move up.
     */
    void moveUp(T nodeToMoveUp);

    /**
     * move node downwards on level between it's parent nodes
     * @param nodeToMoveLevelDown node to move down.
     */
    void moveLevelDown(T nodeToMoveLevelDown);

    /**
     * move node up a level between it's parent nodes
     *
     * @param nodeToMoveLevelUp node to move up.
     */
    void moveLevelUp(T nodeToMoveLevelUp);
}
