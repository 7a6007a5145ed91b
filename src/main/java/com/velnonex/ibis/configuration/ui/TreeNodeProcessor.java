/*
 * Predicate over Swing tree nodes of a chosen node type.
 */
package com.velnonex.ibis.configuration.ui;

import javax.swing.tree.DefaultMutableTreeNode;

public interface TreeNodeProcessor<T extends DefaultMutableTreeNode> {

    boolean accepts(final T treeNode);

}
