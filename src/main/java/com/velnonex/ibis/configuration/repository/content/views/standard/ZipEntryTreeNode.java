/*
 * Swing tree node that holds a string user object for the zip tree.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard;

import javax.swing.tree.DefaultMutableTreeNode;

public class ZipEntryTreeNode extends DefaultMutableTreeNode {

	public ZipEntryTreeNode(String object) {
	    super(object);
    }
}
